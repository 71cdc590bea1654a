package brivinex.scribe_r.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import brivinex.scribe_r.R;
import brivinex.scribe_r.data.Representations.ImageSelectPositions;

/**
 * DESCRIPTION:
 * The adapter for the ordering screen: one row per chosen image, in the order the rows are shown.
 * DragController moves the rows through moveItem.
 */
public class ImageOrderingAdapter extends RecyclerView.Adapter<ImageOrderingAdapter.RecyclerViewHolders> {

    /** The context within in which the RecyclerView is created */
    private Context context;
    /** The images in the order shown */
    private ArrayList<ImageSelectPositions> itemList;

    /**
     * @param context  : The current context within which the recyclerview is created
     * @param itemList : The images to be ordered; this list is reordered in place
     */
    public ImageOrderingAdapter(Context context, ArrayList<ImageSelectPositions> itemList) {
        this.context = context;
        this.itemList = itemList;
    }

    @Override
    public RecyclerViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_list_row, parent, false);
        return new RecyclerViewHolders(layoutView);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolders holder, int position) {
        File img = new File(itemList.get(position).getPath());
        holder.name.setText(img.getName());
        Glide.with(context).load(img).into(holder.slideimage);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Moves the image at fromPosition to toPosition, shifting the ones between.
     */
    public void moveItem(int fromPosition, int toPosition) {
        ImageSelectPositions item = itemList.remove(fromPosition);
        itemList.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Returns the paths of the images in the order shown.
     */
    public ArrayList<String> reorderedImages() {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < itemList.size(); i++) {
            paths.add(itemList.get(i).getPath());
        }
        return paths;
    }

    /**
     * Stores the handles of the ui elements in each row
     */
    public final class RecyclerViewHolders extends RecyclerView.ViewHolder {
        private ImageView slideimage;
        private TextView name;

        public RecyclerViewHolders(View itemView) {
            super(itemView);
            slideimage = itemView.findViewById(R.id.slide_image);
            name = itemView.findViewById(R.id.name);
        }
    }
}
