package brivinex.scribe_r.views.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import brivinex.scribe_r.R;
import brivinex.scribe_r.views.Toasty;
import brivinex.scribe_r.views.adapters.FileBrowserAdapter;

/**
 * DESCRIPTION:
 * The in-app folder browser, used when the device has no system folder picker. It starts at the
 * external storage folder; tapping a folder (shown as "name/") opens it and "../" goes back up.
 * Extra "Type": 1 chooses the images folder (done opens ImageSelectionActivity), 2 chooses the
 * output folder (done stores it as pref_outputpath and its URI as pref_outputpath_uri).
 */
public class FileBrowser extends AppCompatActivity {

    /** The folder the browser starts in and does not go above */
    protected String root;
    /** The folder shown */
    protected String currentPath;
    /** What is chosen: 1 the images folder, 2 the output folder */
    protected int type;

    /** Names shown in the list, and the paths of those entries, index-aligned */
    private List<String> item;
    private List<String> path;

    private TextView pathText;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser);

        type = getIntent().getIntExtra("Type", 2);
        getSupportActionBar().setTitle(getBrowserTitle());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pathText = findViewById(R.id.file_browser_path);
        listView = findViewById(R.id.file_browser_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = new File(path.get(position));
                if (file.isDirectory()) {
                    if (file.canRead()) {
                        getDir(file.getPath());
                    } else {
                        Toasty.makeText(FileBrowser.this, "This folder can not be read", -1);
                    }
                } else {
                    onFileClick(file);
                }
            }
        });

        root = Environment.getExternalStorageDirectory().getPath();
        getDir(root);
    }

    /**
     * Lists the folder: "../" first when it is not the starting folder, then its folders as
     * "name/" and the files that showFile accepts, each sorted by name.
     */
    protected void getDir(String dirPath) {
        currentPath = dirPath;
        pathText.setText(dirPath);

        item = new ArrayList<String>();
        path = new ArrayList<String>();
        File f = new File(dirPath);

        if (!dirPath.equals(root)) {
            item.add("../");
            path.add(f.getParent());
        }

        File[] files = f.listFiles();
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                item.add(files[i].getName() + "/");
                path.add(files[i].getPath());
            }
        }
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isDirectory() && showFile(files[i])) {
                item.add(files[i].getName());
                path.add(files[i].getPath());
            }
        }

        listView.setAdapter(new FileBrowserAdapter(this, item, path));
    }

    /** The title of the screen */
    protected String getBrowserTitle() {
        return type == 1 ? "Choose Images Folder" : "Choose Output Folder";
    }

    /** Whether a file of the folder is listed; this browser lists every file */
    protected boolean showFile(File file) {
        return true;
    }

    /** Called when a listed file is tapped; this browser chooses folders only, so nothing happens */
    protected void onFileClick(File file) {

    }

    /** Whether the done item is shown, to choose the folder shown */
    protected boolean choosesFolder() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (choosesFolder()) {
            getMenuInflater().inflate(R.menu.menu_settings, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up goes to the parent folder, and leaves the browser from the starting folder.
            if (currentPath.equals(root)) {
                finish();
            } else {
                getDir(new File(currentPath).getParent());
            }
            return true;
        } else if (id == R.id.done) {
            String folder = currentPath.endsWith("/") ? currentPath : currentPath + "/";
            if (type == 1) {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString("pref_inputpath", folder).commit();
                Intent imgIntent = new Intent(this, ImageSelectionActivity.class);
                imgIntent.putExtra("DIRPATH", folder);
                startActivity(imgIntent);
            } else {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString("pref_outputpath", folder)
                        .putString("pref_outputpath_uri", Uri.fromFile(new File(folder)).toString()).commit();
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
