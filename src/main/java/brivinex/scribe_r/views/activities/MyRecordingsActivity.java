/*
 * Lists the rows of MyRecordingsDB and reloads them whenever the screen resumes or the user swipes
 * to refresh. Each reload is a new GetData task. onPreExecute shows the spinner and clears the
 * list view, and doInBackground opens the database and copies every row into the task's own list.
 * onPostExecute then shows either an adapter over that list or a no-recordings message, and turns
 * the swipe indicator off.
 */
package brivinex.scribe_r.views.activities;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import brivinex.scribe_r.R;
import brivinex.scribe_r.data.DB.MyRecordingsDB;
import brivinex.scribe_r.data.Representations.MyRecordings;
import brivinex.scribe_r.views.adapters.MyRecordingsAdapter;

public class MyRecordingsActivity extends AppCompatActivity
{
    private RecyclerView rv;
    private ProgressBar pb;
    private TextView loading_textView;

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_layout);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("My Recordings");

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        rv = findViewById(R.id.recyclerview);
        pb = findViewById(R.id.progressBar);
        loading_textView = findViewById(R.id.loading_textView);

        rv.setLayoutManager(new LinearLayoutManager(this));

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // A swipe starts a fresh load, and the refresh indicator it shows is cleared in
                // that load's onPostExecute.
                new GetData().execute("");

            }
        });

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // onResume also runs right after onCreate, so this one call covers the first load as well
        // as each return to the screen.
        new GetData().execute("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, so the superclass handler is never reached.
        return true;
    }



    private class GetData extends AsyncTask<String, String, String>
    {
        // Each load has its own list and database object, so overlapping loads do not share them.
        private final ArrayList<MyRecordings> recordings = new ArrayList<>();
        private MyRecordingsDB db;

        public void onPreExecute()
        {
            super.onPreExecute();

            pb.setVisibility(View.VISIBLE);
            // The empty-list message stays hidden until this load has decided whether it is
            // needed.
            loading_textView.setVisibility(View.INVISIBLE);

            // The task's own list starts empty, so rows are not duplicated across reloads.
            if (recordings != null)
            {
                recordings.clear();
            }

            // Detaching the adapter clears rows from any earlier load while this one runs.
            rv.setAdapter(null);

            // A fresh DB object per load, held by this task. It is opened in doInBackground and
            // closed there after the cursor.
            db = new MyRecordingsDB(MyRecordingsActivity.this);


        }

        @Override
        protected String doInBackground(String... params)
        {

            db.open();

            Cursor cursor = db.queryAll();
            // On an empty result moveToFirst returns false and the loop is skipped, leaving the
            // list empty for the message in onPostExecute. Otherwise the loop advances getCount
            // times and reads columns 1 to 3 of each row; column 0 is not read.
            if(cursor.moveToFirst())
            {
                for (int i = 0; i < cursor.getCount(); i++)
                {
                    MyRecordings recording = new MyRecordings(cursor.getString(1), cursor.getString(2), cursor.getString(3));
                    recordings.add(recording);

                    cursor.moveToNext();
                }
            }

            // The cursor is closed before the database it came from.
            cursor.close();
            db.close();

            return null;

        }
        @Override
        public void onPostExecute(String result)
        {
            super.onPostExecute(result);

            pb.setVisibility(View.INVISIBLE);
            if(recordings.size() == 0)
            {
                loading_textView.setVisibility(View.VISIBLE);
                loading_textView.setText("You do not have any recordings!");
            }
            else
            {
                loading_textView.setVisibility(View.INVISIBLE);
                MyRecordingsAdapter adapter = new MyRecordingsAdapter(recordings, MyRecordingsActivity.this);

                rv.setAdapter(adapter);
            }

            // This runs for both outcomes and for either trigger, so the indicator is switched off
            // after each completed load.
            swipeRefreshLayout.setRefreshing(false);

        }
    }


}
