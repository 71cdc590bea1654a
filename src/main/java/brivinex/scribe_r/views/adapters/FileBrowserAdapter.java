package brivinex.scribe_r.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import brivinex.scribe_r.R;

/**
 * DESCRIPTION:
 * An Adapter for the files on the sd card of the device on the file browser
 */


public class FileBrowserAdapter extends ArrayAdapter<String> {
    /**
     * @item: List of names of the files to be displayed
     * @path: List of path names of the file to be displayed
     */
    private final List<String> item, path;
    /**
     * An inflater specifically for initializing a new view for the items
     **/
    private final LayoutInflater layoutInflater;

    /**
     * Constructs an adapter for the file Browser
     *
     * @param mContext Context within which the list is created
     * @param item      List of names of the file to be displayed
     * @param path      List of path names of the file to be displayed
     */

    public FileBrowserAdapter(Context mContext, List<String> item, List<String> path) {
        // The resource id 0 is unused, because getView inflates file_browser_list_item itself;
        // only item backs getCount and getItem.
        super(mContext, 0, item);
        this.item = item;
        // path is kept alongside item and is expected to stay index-aligned with it, though this
        // class never reads it.
        this.path = path;
        layoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with a null parent ignores the layout params of the row root.
            convertView = layoutInflater.inflate(R.layout.file_browser_list_item, null);
            ViewHolderItem viewHolder = new ViewHolderItem();
            viewHolder.tv = convertView.findViewById(R.id.desc_row);
            viewHolder.im = convertView.findViewById(R.id.img_row);
            convertView.setTag(viewHolder);
        }

        // Recycled rows always carry the holder set at first inflation, so the lookup is a cast
        // and not a second findViewById.
        ViewHolderItem holder = (ViewHolderItem) convertView.getTag();
        String name = getItem(position);
        initializeViews(name, holder);
        return convertView;
    }


    /**
     * Initialize the text view and the image-view by setting their corresponding properties and data
     * @param name       : Description or Name of the files
     * @param holder    : The handle for the viewholder( basically the text and image view
     */

    private void initializeViews(String name, ViewHolderItem holder) {
        holder.tv.setText(name);
        // A name ending in "/" is a folder and gets the folder icon; every other name gets the
        // generic file icon, and a null name throws here.
        if (name.endsWith(".pdf"))
            holder.im.setImageResource(R.drawable.ic_pdf);
        else if (name.endsWith("/"))
            holder.im.setImageResource(R.drawable.ic_folder);
        else
            holder.im.setImageResource(R.drawable.ic_file_black_24dp);
    }

    /**Stores the handles of the ui elements for the list items */
    class ViewHolderItem {
        TextView tv;
        ImageView im;
    }
}
