package brivinex.scribe_r.views.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

import brivinex.scribe_r.R;
import brivinex.scribe_r.data.TinyDB;
import brivinex.scribe_r.views.Toasty;
import brivinex.scribe_r.views.adapters.ImageSelectionAdapter;

/**
 * Lists the jpg, jpeg and png files of one directory for selection. Done stores the chosen paths
 * in TinyDB under "IMAGES" and returns them as the activity result.
 */
public class ImageSelectionActivity extends AppCompatActivity
{
    private RecyclerView rcv;
    private ProgressBar pb;
    private ProgressDialog pd;
    ImageSelectionAdapter imgSelectionAdapter;
    private ArrayList<String> imageFiles = new ArrayList<String>();
    private String dirPath;

    /**
     * After loading this is the same list object as imageFiles. A sort replaces it with a sorted
     * copy, so the list an adapter shows is never reordered in place.
     */
    private ArrayList<String> res;
    /**
     * Created during activity construction, so it handles messages on the main thread. The sort
     * thread signals here because views may only be changed on that thread.
     */
    private Handler sortHandler = new Handler()
    {
        // Takes the sorted copy carried by the message as res and rebuilds the adapter from it.
        public void handleMessage(Message msg)
        {
            res = (ArrayList<String>) msg.obj;
            pb.setVisibility(View.INVISIBLE);
            if(res.size()>0)
            {
                imgSelectionAdapter = new ImageSelectionAdapter(ImageSelectionActivity.this, res);
                rcv.setAdapter(imgSelectionAdapter);
            }
            else
            {
                Toasty.makeText(ImageSelectionActivity.this, "No image files in this directory", -1);
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_selection_layout);

        rcv = findViewById(R.id.recyclerview);
        pb = findViewById(R.id.progressBar);

        getSupportActionBar().setTitle("Presentation Slides Selection");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        rcv.setLayoutManager(new LinearLayoutManager(this));

        try {
            // A missing extra throws here, so the catch falls back to the stored input path.
            dirPath = Objects.requireNonNull(getIntent().getStringExtra("DIRPATH"));
        }catch (NullPointerException e)
        {
            dirPath = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_inputpath", "/");
        }

        new GetImageFiles().execute("");


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_selection, menu);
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
            // The adapter is still null when no files were loaded. The NullPointerException this
            // causes is reported below as an empty directory.
            case R.id.done:

                try
                {
                    ArrayList<String> items = imgSelectionAdapter.selectedImages();

                    if(items.size()>0)
                    {
                        // ImagesOrderingActivity reads this "IMAGES" list to build its ordering
                        // screen.
                        TinyDB tb = new TinyDB(this);
                        tb.putList("IMAGES", items);

                        Intent i = new Intent();
                        i.putExtra("IMAGES", imgSelectionAdapter.selectedImages());
                        setResult(Activity.RESULT_OK, i);
                        finish();
                    }
                    else
                    {
                        Toasty.makeText(this, "Select some image files to proceed", -1);
                    }
                }catch (NullPointerException e)
                {
                    Toasty.makeText(this, "No image files in this directory", -1);
                }

                break;
            // Sorts a copy of res by case-insensitive name off the main thread, then hands it to
            // sortHandler to redraw. For example, "b.png" lands between "A.png" and "C.png".
            case R.id.sort_name: //sort by filename

                // Until the load has finished there is nothing to sort, so the tap is ignored.
                if (res == null) break;

                pb.setVisibility(View.VISIBLE);

                final ArrayList<String> sorted = new ArrayList<>(res);
                new Thread(new Runnable()
                {
                    public void run()
                    {

                        Collections.sort(sorted, new Comparator<String>() {
                            @Override
                            public int compare(String lhs, String rhs) {
                                return lhs.compareToIgnoreCase(rhs);
                            }
                        });

                        sortHandler.obtainMessage(0, sorted).sendToTarget();

                    }
                }).start();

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
            // Clears before loading so a repeated run does not append duplicate paths.
            if(imageFiles.size()>0)
            {
                imageFiles.clear();
            }
            rcv.setAdapter(null);
        }
        @Override
        protected String doInBackground(String... params) {

            try{
                // A null dirPath makes new File throw NullPointerException. listFiles returns null
                // for a missing or unreadable directory. Both reach the empty catch, so
                // onPostExecute sees no files, shows a toast and finishes.
                File listDir = new File(dirPath);

                File[] files = listDir.listFiles();

                // Files appear in the order listFiles returns them until a sort is requested.
                for (int i = 0; i < files.length; i++)
                {
                    // Get the individual file
                    File file = files[i];
                    if(isImage(file))
                    {

                        imageFiles.add(file.getAbsolutePath());
                    }
                }
            }
            catch (NullPointerException e) {}



            return null;
        }
        /**
         * Only files pass, not directories. The suffix is matched in any letter case, so "a.Jpg"
         * is accepted. No dot is required, so "xjpg" is accepted.
         */
        private boolean isImage(File f)
        {
            boolean isImage = false;
            String name = f.getName().toLowerCase(Locale.ROOT);
            // true when a file's name ends with a jpg, jpeg or png extension
            if (f.isFile()
                    && (name.endsWith("jpg")
                    || name.endsWith("jpeg")
                    || name.endsWith("png")))
            {
                isImage = true;
            }
            return isImage;
        }

        @Override
        protected void onPostExecute(String  result)
        {
            super.onPostExecute(result);
            pb.setVisibility(View.INVISIBLE);
            // Unlike the sort path, an empty result here also closes the activity.
            if(imageFiles.size() > 0)
            {
                res = imageFiles;
                imgSelectionAdapter = new ImageSelectionAdapter(ImageSelectionActivity.this, imageFiles);
                rcv.setAdapter(imgSelectionAdapter);
            }
            else
            {
                Toasty.makeText(ImageSelectionActivity.this, "No image files in this directory", -1);
                ImageSelectionActivity.this.finish();
            }
        }


    }
}
