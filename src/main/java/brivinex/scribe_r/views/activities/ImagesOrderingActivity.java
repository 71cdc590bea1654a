/*
 * Shows the image paths stored under IMAGES in a TinyDB as a draggable list and saves their new
 * order. onCreate creates the store and starts GetImageFiles. Its background step wraps each
 * stored path, and its main-thread step installs an ImageOrderingAdapter when there is at least
 * one path. Tapping done reads the adapter's order back, writes it under IMAGES and moves on to
 * PPTRenderActivity.
 */
package brivinex.scribe_r.views.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import brivinex.scribe_r.R;
import brivinex.scribe_r.data.Representations.ImageSelectPositions;
import brivinex.scribe_r.data.TinyDB;
import brivinex.scribe_r.views.DragController;
import brivinex.scribe_r.views.Toasty;
import brivinex.scribe_r.views.adapters.ImageOrderingAdapter;

public class ImagesOrderingActivity extends AppCompatActivity
{
    private RecyclerView rcv;
    private ProgressBar pb;

    private String dirPath;
    /**
     * Stays null until a load finishes with at least one image, which is why the done action
     * checks it before use.
     */
    ImageOrderingAdapter imgOrderingAdapter;
    private ArrayList<ImageSelectPositions> imageFiles = new ArrayList<ImageSelectPositions>();

    private TinyDB tb;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_ordering_layout);

        rcv = findViewById(R.id.recyclerview);
        ImageView overlay = findViewById(R.id.overlay);
        pb = findViewById(R.id.progressBar);


        getSupportActionBar().setTitle("Presentation Order");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rcv.setLayoutManager(new LinearLayoutManager(this));
        // Touch events on the list go to DragController, which is also handed the overlay view.
        // The activity keeps no other reference to the overlay.
        rcv.addOnItemTouchListener(new DragController(rcv, overlay));

        // This must exist before the task starts, because doInBackground reads the list from it.
        tb = new TinyDB(this);

        new ImagesOrderingActivity.GetImageFiles().execute("");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            case R.id.done:

                // The adapter is set only when at least one image was loaded, so without it (no
                // images, or the load still running) the screen stays open with the load's toast.
                if(imgOrderingAdapter == null)
                {
                    Toasty.makeText(this, "No image files", -1);
                    break;
                }
                ArrayList<String> items = imgOrderingAdapter.reorderedImages();

                if(items.size()>0)
                {
                    TinyDB tb = new TinyDB(this);
                    // The store is cleared, then given only the reordered list under IMAGES. That
                    // is the same key the loader reads, so the next screen sees the new order.
                    tb.clear();
                    tb.putList("IMAGES", items);
                }

                // This runs even when the reordered list was empty, and then the store is left as
                // it was. Calling finish keeps back navigation from returning here.
                Intent i = new Intent(this, PPTRenderActivity.class);
                startActivity(i);
                finish();


                break;
        }

        return super.onOptionsItemSelected(item);
    }

    class GetImageFiles extends AsyncTask<String, String, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
            if(imageFiles.size()>0)
            {
                imageFiles.clear();
            }
            rcv.setAdapter(null);
        }
        @Override
        protected String doInBackground(String... params) {

            // This runs on a worker thread. onPostExecute reads imageFiles only after this
            // returns, so the two threads do not touch the list at once.
            ArrayList<String> selectedImages = tb.getList("IMAGES");

            for (int i = 0; i < selectedImages.size(); i++)
            {
                // Each path gets a number counting up from 100 in stored order, so the third path
                // gets 102.
                imageFiles.add(new ImageSelectPositions(100+i, selectedImages.get(i)));
            }


            return null;
        }

        @Override
        protected void onPostExecute(String  result)
        {
            super.onPostExecute(result);
            pb.setVisibility(View.INVISIBLE);
            if(imageFiles.size() > 0)
            {
                imgOrderingAdapter = new ImageOrderingAdapter(ImagesOrderingActivity.this, imageFiles);
                rcv.setAdapter(imgOrderingAdapter);
            }
            else
            {
                Toasty.makeText(ImagesOrderingActivity.this, "No image files", -1);
            }
        }


    }
}
