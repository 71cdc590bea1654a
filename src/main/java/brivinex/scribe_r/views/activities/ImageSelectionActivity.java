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
     * After loading this is the same list object as imageFiles, so sorting it also reorders
     * imageFiles.
     */
    private ArrayList<String> res;
    /**
     * Created during activity construction, so it handles messages on the main thread. The sort
     * thread signals here because views may only be changed on that thread.
     */
    private Handler handler1 = new Handler()
    {
        // Ignores the message contents and rebuilds the adapter from the current order of res.
        public void handleMessage(Message msg)
        {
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

        rcv = (RecyclerView)findViewById(R.id.recyclerview);
        pb = (ProgressBar)findViewById(R.id.progressBar);

        getSupportActionBar().setTitle("Presentation Slides Selection");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        rcv.setLayoutManager(new LinearLayoutManager(this));

        try {
            dirPath = getIntent().getStringExtra("DIRPATH");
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
            // Sorts res in place by case-insensitive name off the main thread, then posts to
            // handler1 to redraw. For example, "b.png" lands between "A.png" and "C.png".
            case R.id.sort_name: //sort by filename

                pb.setVisibility(View.VISIBLE);

                new Thread(new Runnable()
                {
                    public void run()
                    {

                        Collections.sort(res, new Comparator<String>() {
                            @Override
                            public int compare(String lhs, String rhs) {
                                return lhs.compareToIgnoreCase(rhs);
                            }
                        });

                        handler1.sendEmptyMessage(0);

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
        protected String doInBackground(String... f_url) {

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
         * The suffix must be all lowercase or all uppercase, so "a.Jpg" is rejected. No dot is
         * required, so "xjpg" is accepted. Directories with such names pass too.
         */
        private boolean isImage(File f)
        {
            boolean isImage = false;
            // true when the name ends with a jpg, jpeg or png extension
            if (f.getName().endsWith("jpg")
                    || f.getName().endsWith("JPG")
                    || f.getName().endsWith("jpeg")
                    || f.getName().endsWith("JPEG")
                    || f.getName().endsWith("png")
                    || f.getName().endsWith("PNG"))
            {
                isImage = true;
            }
            return isImage;
        }

        @Override
        protected void onPostExecute(String  file_url)
        {
            super.onPostExecute(file_url);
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
