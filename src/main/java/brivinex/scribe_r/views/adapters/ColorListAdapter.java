package brivinex.scribe_r.views.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;

import brivinex.scribe_r.R;

/**
 * DESCRIPTION:
 * An Adapter for the Colors Available for use in the app
 */

public class ColorListAdapter extends ArrayAdapter<Integer> {
    /**
     * An inflater specifically for initializing a new view for the items
     **/
    private final LayoutInflater layoutInflater;

    /**
     * Constructs a color list adapter
     * @param mContext : The context of the current frame or activity
     * @param colors : a list of colors to be displayed
     */
    public ColorListAdapter(Context mContext, ArrayList<Integer> colors) {
        // The resource id 0 is never used for inflation, because getView below inflates its own
        // layout for every row.
        super(mContext, 0,colors);
        layoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with a null parent drops the layout params of the root in color_list_item,
            // so the card takes the list's default row sizing.
            convertView = layoutInflater.inflate(R.layout.color_list_item, null);
            ViewHolderItem viewHolder = new ViewHolderItem();
            viewHolder.cd = convertView.findViewById(R.id.card_view);
            convertView.setTag(viewHolder);
        }
        // The tag is set only when the view is first inflated, so a recycled view must always
        // carry the ViewHolderItem created above.
        ViewHolderItem holder =  (ViewHolderItem)convertView.getTag();
        Integer colorIndex = getItem(position);
        initializeViews(colorIndex, holder);
        return convertView;
    }

    /**
     * Initialize the card background colors to the preset colours
     * @param colorIndex : The index of the preset color to be set on the card
     * @param holder : The handle on the card view
     */
    private void initializeViews(Integer colorIndex, ViewHolderItem holder) {
        // The list holds preset indices 0 to 6, not color values; unboxing a null entry here
        // throws a NullPointerException.
        switch(colorIndex){
            case 0:
                holder.cd.setCardBackgroundColor(Color.BLACK);
                break;
            case 1:
                holder.cd.setCardBackgroundColor(Color.GRAY);
                break;
            case 2:
                holder.cd.setCardBackgroundColor(Color.BLUE);
                break;
            case 3:
                holder.cd.setCardBackgroundColor(Color.GREEN);
                break;
            case 4:
                holder.cd.setCardBackgroundColor(Color.RED);
                break;
            case 5:
                holder.cd.setCardBackgroundColor(Color.YELLOW);
                break;
            case 6:
                holder.cd.setCardBackgroundColor(Color.MAGENTA);
                break;
            // Any other index leaves the card with whatever background a recycled view last had.
            default:
                break;
        }
    }

    /**
     * DESCRIPTION:
     * Stores the handlers on the ui elements within the card View
     */
    class ViewHolderItem {
        CardView cd;
    }
}
