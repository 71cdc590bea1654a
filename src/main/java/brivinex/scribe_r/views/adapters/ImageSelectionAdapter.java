package brivinex.scribe_r.views.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import brivinex.scribe_r.R;
import brivinex.scribe_r.data.Representations.ImageSelectPositions;

/**
 * DESCRIPTION:
 * The adapter for the slide selection activity(or screen) that has multi select capabilities
 */

public class ImageSelectionAdapter extends RecyclerView.Adapter<ImageSelectionAdapter.RecyclerViewHolders> {

    /** The context within in which the RecyclerView is created */
    private Context context;
    /**The list of image items to be displayed */
    private List<String> itemList;
    /**The multi selected items*/
   private  ArrayList<ImageSelectPositions> selecteditemList;

    /**
     * Constructor for the ImageSelectionAdapter that builds a recycler view with the given items
     * @param context : The current context within which the recyclerview is created
     * @param itemList : The list of image Items to be displayed
     */
    public ImageSelectionAdapter(Context context, List<String> itemList) {
        this.itemList = itemList;
        this.context = context;
        // Selection starts empty on each construction, so a new adapter forgets every earlier
        // pick.
        this.selecteditemList = new ArrayList<>();
    }
    @Override
    public ImageSelectionAdapter.RecyclerViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent drops the row root's layout params.
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_list_row, null);
        return new ImageSelectionAdapter.RecyclerViewHolders(layoutView);
    }

    /**
     * Sets the viewholder according to the initialization of the view holder
     * @param holder : collection of ui elements
     * @param posi : the current position of the item being populated
     */
    @Override
    public void onBindViewHolder(ImageSelectionAdapter.RecyclerViewHolders holder, final int posi) {

        File img = new File(itemList.get(posi));
        holder.name.setText(img.getName());
        Glide.with(context).load(img).into(holder.slideimage);
        // The background is reset first because holders are recycled; without it a reused card
        // would keep the previous item's selected shade.
        holder.cd.setCardBackgroundColor(Color.WHITE);


        // Selection is matched by adapter position, so if itemList is reordered or shrunk the
        // marks stay on the old positions.
        for(int i=0; i<selecteditemList.size();i++){
            if(posi==selecteditemList.get(i).getPosition()) {
                holder.cd.setCardBackgroundColor(Color.DKGRAY);
                break;
            }
        }
        holder.cd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The loop below finds the index of posi in the selection list, so a second tap on
                // the same card removes it instead of adding a duplicate.
                boolean flag = false;
                int position = 0;
                for (int i=0; i<selecteditemList.size();i++){
                    if(posi==selecteditemList.get(i).getPosition()) {
                        flag=true;
                        position=i;
                        break;
                    }
                }
                if (flag == false) {
                    // The selection keeps the order in which cards were tapped, and selectedImages
                    // returns paths in that same order.
                    selecteditemList.add(new ImageSelectPositions(posi, itemList.get(posi)));
                    ((AppCompatActivity) context).getSupportActionBar().setTitle(selecteditemList.size() + " selected");
                    // A fresh tap shows LTGRAY, while a rebind of a selected card shows DKGRAY, so
                    // the shade differs until the row is rebound.
                    holder.cd.setCardBackgroundColor(Color.LTGRAY);
                } else {
                    // This index is the place in the selection list, not the adapter position.
                    selecteditemList.remove(position);
                    // With nothing selected the title falls back to "Slide Selection"; otherwise
                    // it shows the count, e.g. "2 selected".
                    if (selecteditemList.size() == 0) {
                        ((AppCompatActivity) context).getSupportActionBar().setTitle("Slide Selection");
                    } else
                        ((AppCompatActivity) context).getSupportActionBar().setTitle(selecteditemList.size() + " selected");
                    holder.cd.setCardBackgroundColor(Color.WHITE);
                }
            }
        });

    }
    /**
     * Returns the total number of items in the recycler view
     * @return the total count of itemlists in the recycler view items
     */
    @Override
    public int getItemCount() {
        return  this.itemList.size();
    }
    /**
     * Returns the list of selected images from the recycler view
     */

    public ArrayList<String> selectedImages(){

        // A new list is built on each call, so callers may change it without touching the
        // selection.
        ArrayList<String> paths = new ArrayList<>();

        for(int i = 0; i< selecteditemList.size(); i++) {
            paths.add(selecteditemList.get(i).getPath());
        }
        return paths;
    }

    /**
     * Stores the handles of the ui elements in each row in the recycler view
     */
    public final class RecyclerViewHolders extends RecyclerView.ViewHolder  {
        private ImageView slideimage;
        private CardView cd;
        private TextView name;

        public RecyclerViewHolders(View itemView) {
            super(itemView);
            slideimage = itemView.findViewById(R.id.slide_image);
            cd = itemView.findViewById(R.id.card_view);
            name = itemView.findViewById(R.id.name);
        }
    }

}
