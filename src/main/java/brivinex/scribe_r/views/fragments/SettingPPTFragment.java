/*
 * Settings screen for video recording: it loads the preferences from XML, shows the current file
 * name, video size, audio quality, delay, audio and annotation choices as summaries and icons, and
 * lets the user pick input and output folders. Folder picks go through the system document-tree
 * picker and come back in onActivityResult, which turns the tree URI into a filesystem path,
 * checks it, and stores it in shared preferences. The change listener is registered only between
 * onResume and onPause, so onResume re-reads the path summaries that may have changed while the
 * screen was paused.
 */
package brivinex.scribe_r.views.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import brivinex.scribe_r.R;
import brivinex.scribe_r.data.Constants;
import brivinex.scribe_r.views.DrawDrawable;
import brivinex.scribe_r.views.Toasty;
import brivinex.scribe_r.views.activities.FileBrowser;
import brivinex.scribe_r.views.activities.FileUtils;
import brivinex.scribe_r.views.activities.ImageSelectionActivity;

public class SettingPPTFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Recording name taken from Constants; it is used as the shown file name and as the file name
     * written when testing an output folder.
     */
    private String name;
    /**
     * Builds the icon for the current video size value.
     */
    private DrawDrawable drawDrawable;
    /**
     * Converts picked document URIs into filesystem paths; created in onCreate.
     */
    private FileUtils fileUtils;

    /**
     * Left empty because the preference XML is loaded in onCreate through
     * addPreferencesFromResource.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Path keys are not handled by onSharedPreferenceChanged, so their summaries are refreshed
        // here, showing "/" when no folder was stored.
        Preference pathPref = findPreference("pref_inputpath");
        pathPref.setSummary(getPreferenceManager().getSharedPreferences()
                .getString("pref_inputpath", "/"));
        pathPref = findPreference("pref_outputpath");
        pathPref.setSummary(getPreferenceManager().getSharedPreferences()
                .getString("pref_outputpath", "/"));

    }

    private void setOutSummary() {
        Preference pathPref = findPreference("pref_outputpath");
        pathPref.setSummary(getPreferenceManager().getSharedPreferences()
                .getString("pref_outputpath", "/"));
    }

    private void setOutputPath(String outputPath) {

        // commit writes synchronously, so the summary setter called next reads the new path back.
        getPreferenceManager().getSharedPreferences()
                .edit()
                .putString("pref_outputpath", outputPath)
                .commit();
    }

    private void setOutputPathUri(Uri outputPathUri) {

        // Kept as a string next to pref_outputpath; it is written only when an output folder
        // passes the write test.
        getPreferenceManager().getSharedPreferences()
                .edit()
                .putString("pref_outputpath_uri", outputPathUri.toString())
                .commit();
    }

    private void setINSummary() {
        Preference pathPref = findPreference("pref_inputpath");
        pathPref.setSummary(getPreferenceManager().getSharedPreferences()
                .getString("pref_inputpath", "/"));
    }

    private void setINPath(String inPath) {

        getPreferenceManager().getSharedPreferences()
                .edit()
                .putString("pref_inputpath", inPath)
                .commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered here to match the registration in onResume, so no listener runs on a paused
        // screen.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_ppt);

        fileUtils = new FileUtils(getActivity());
        drawDrawable = new DrawDrawable();
        name = Constants.getName();

        // Overwrites any stored file name with Constants.getName() each time the fragment is
        // created.
        getPreferenceManager().getSharedPreferences()
                .edit()
                .putString("pref_filename", name)
                .commit();
        Preference namePref = findPreference("pref_filename");
        // Shown with the ".mp4" extension appended, e.g. a name "rec1" displays as "rec1.mp4".
        namePref.setSummary(getPreferenceManager().getSharedPreferences().getString("pref_filename", name) + ".mp4");

        // Defaults "HD" and "HIGH" apply when the user never chose a value.
        String aspect = getPreferenceManager().getSharedPreferences().getString("pref_video_size", "HD");
        String audioQ = getPreferenceManager().getSharedPreferences().getString("pref_audio_size", "HIGH");
        Preference qualityPref = findPreference("pref_video_size");
        qualityPref.setSummary(getVidSummary(aspect));
        qualityPref = findPreference("pref_audio_size");
        qualityPref.setSummary(audioQ);
        String delay = getPreferenceManager().getSharedPreferences().getString("pref_video_delay", "3");
        qualityPref = findPreference("pref_video_delay");
        qualityPref.setSummary(delay + "s");


        // The icon is drawn from the video size value itself, the same value whose label goes into
        // the summary.
        findPreference("pref_video_size").setIcon(drawDrawable.createDrawable(getActivity(), getPreferenceManager().getSharedPreferences().getString("pref_video_size", "HD")));

        // Both switches default to on, so a missing value shows the enabled icon.
        if (getPreferenceManager().getSharedPreferences().getBoolean("pref_include_audio", true)) {
            findPreference("pref_include_audio").
                    setIcon(getActivity().getDrawable(R.drawable.ic_mic_black_48dp));
        } else {
            findPreference("pref_include_audio").
                    setIcon(getActivity().getDrawable(R.drawable.ic_mic_off_black_48dp));
        }
        if (getPreferenceManager().getSharedPreferences().getBoolean("pref_use_annotations", true)) {
            findPreference("pref_use_annotations").
                    setIcon(getActivity().getDrawable(R.drawable.ic_edit_black_48dp));
        } else {
            findPreference("pref_use_annotations").
                    setIcon(getActivity().getDrawable(R.drawable.ic_edit_black_disable_48dp));
        }

        Preference pref = findPreference("pref_inputpath");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                try {
                    // The picker answers in onActivityResult under this request code; an
                    // ActivityNotFoundException means no app handles the action.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // The fallback browser gets Type 1 for input and Type 2 for output.
                    startActivityForResult(intent, Constants.PICKINFOLDER_REQUEST_CODE);
                } catch (ActivityNotFoundException ex) {
                    // No document tree picker available, fall back to the built-in browser
                    Intent fileIntent = new Intent(getActivity(), FileBrowser.class);
                    fileIntent.putExtra("Type", 1);
                    startActivity(fileIntent);
                }
                // Returning true marks the click as handled, so no further default handling runs.
                return true;
            }

        });


        // Same flow as the input folder, but with the output request code and browser Type 2.
        pref = findPreference("pref_outputpath");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, Constants.PICKOUTFOLDER_REQUEST_CODE);
                } catch (ActivityNotFoundException ex) {
                    // No document tree picker available, fall back to the built-in browser
                    Intent fileIntent = new Intent(getActivity(), FileBrowser.class);
                    fileIntent.putExtra("Type", 2);
                    startActivity(fileIntent);
                }
                return true;
            }

        });


    }

    /* Handle a changing preference. If you change a preference using methods, this function will be called */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each branch updates only the summary or icon for its own key; keys not listed, including
        // both folder paths, are ignored here.
        if (key.equals("pref_video_size")) {
            Preference customPref = findPreference(key);
            // Same label and icon logic as onCreate, so changing the size updates both at once.
            String aspect = sharedPreferences.getString(key, getString(R.string.HD));
            customPref.setSummary(getVidSummary(aspect));
            customPref.setIcon(drawDrawable.createDrawable(getActivity(), aspect));
        } else if (key.equals("pref_filename")) {
            Preference namePref = findPreference(key);
            // Falls back to the current name field if the key was removed.
            namePref.setSummary(sharedPreferences.getString(key, name) + ".mp4");
        } else if (key.equals("pref_include_audio")) {

            Preference audioPref = findPreference(key);
            boolean setting = sharedPreferences.getBoolean(key, true);
            if (setting) {
                audioPref.setIcon(getActivity().getDrawable(R.drawable.ic_mic_black_48dp));
            } else {
                audioPref.setIcon(getActivity().getDrawable(R.drawable.ic_mic_off_black_48dp));
            }
        } else if (key.equals("pref_use_annotations")) {

            Preference annotPref = findPreference(key);
            boolean setting = sharedPreferences.getBoolean(key, true);
            if (setting) {
                annotPref.setIcon(getActivity().getDrawable(R.drawable.ic_edit_black_48dp));
            } else {
                annotPref.setIcon(getActivity().getDrawable(R.drawable.ic_edit_black_disable_48dp));
            }
        } else if (key.equals("pref_video_delay")) {

            Preference delayPref = findPreference(key);
            // The fallback for a missing delay comes from a string resource and is shown with an
            // "s" suffix, e.g. "5" becomes "5s".
            String setting = sharedPreferences.getString(key, getString(R.string.pref_delay_summary));
            delayPref.setSummary(setting + "s");

        } else if (key.equals("pref_audio_size")) {

            Preference audioPref = findPreference(key);
            String setting = sharedPreferences.getString(key, "HIGH");
            audioPref.setSummary(setting);

        }

    }

    /**
     * Maps a stored video size value to its display label, ignoring case, so "hd" and "HD" both
     * give the HD label. The two device options build a label from the screen size at call time,
     * and landscape swaps width and height: a screen 1080 wide and 1920 high gives "Device
     * Landscape (1920W X 1080H)". Any value not listed gets the HD+ label.
     */
    private String getVidSummary(String aspect) {

        if (aspect.equalsIgnoreCase("SVGA"))
            return getString(R.string.aspect_svga);
        if (aspect.equalsIgnoreCase("WSVGA"))
            return getString(R.string.aspect_wsvga);
        if (aspect.equalsIgnoreCase("XGA"))
            return getString(R.string.aspect_xga);
        if (aspect.equalsIgnoreCase("XGA+"))
            return getString(R.string.aspect_xga_);
        if (aspect.equalsIgnoreCase("WXGA"))
            return getString(R.string.aspect_wxga);
        if (aspect.equalsIgnoreCase("SXGA"))
            return getString(R.string.aspect_sxga);
        if (aspect.equalsIgnoreCase("HD"))
            return getString(R.string.aspect_HD);
        if (aspect.equalsIgnoreCase("Device Portrait"))
            return "Device Portrait (" + Constants.getDeviceWidth(getActivity()) + "W X " + Constants.getDeviceHeight(getActivity()) + "H)";
        if (aspect.equalsIgnoreCase("Device Landscape"))
            return "Device Landscape (" + Constants.getDeviceHeight(getActivity()) + "W X " + Constants.getDeviceWidth(getActivity()) + "H)";
        if (aspect.equalsIgnoreCase("HD+"))
            return getString(R.string.aspect_HD_);

        return getString(R.string.aspect_HD_);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);


        Activity activity = getActivity();
        // A cancelled picker returns here, so the lines below only run when the picker sent back a
        // result.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        Uri treeUri = intent.getData();
        // Converts the tree URI into the document URI of the picked folder itself, which the path
        // lookup and the stored output URI both use.
        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                DocumentsContract.getTreeDocumentId(treeUri));
        DocumentFile selectedFolder = DocumentFile.fromTreeUri(activity, treeUri);
        // May be null when the folder cannot be mapped to a filesystem path; both branches below
        // check for that.
        String dirPath = fileUtils.getPath(docUri);

        switch (requestCode) {
            case Constants.PICKOUTFOLDER_REQUEST_CODE:

                // An output folder is accepted only if it is a writable directory, maps to a path,
                // and Constants.writefile succeeds there with the recording name; any failure
                // resets the output path to "/".
                if (selectedFolder.isDirectory() && selectedFolder.canWrite()) {
                    if (dirPath == null || !Constants.writefile(dirPath, name)) {
                        Toasty.makeText(activity, "No Write permissions to this folder, please select another folder", -1);
                        setOutputPath("/");
                        setOutSummary();
                    } else {
                        // Ensures a trailing slash so that file names can be appended directly,
                        // e.g. "/storage/emulated/0/Movies" becomes "/storage/emulated/0/Movies/".
                        if (dirPath.charAt(dirPath.length() - 1) != '/')
                            dirPath += '/';
                        setOutputPath(dirPath);
                        // Stored only on success, so after a failed pick the earlier URI stays in
                        // preferences while the path shows "/".
                        setOutputPathUri(docUri);
                        setOutSummary();
                    }
                } else {
                    Toasty.makeText(activity, "No Write permissions to this folder, please select another folder", -1);
                    setOutputPath("/");
                    setOutSummary();
                }
                break;
            case Constants.PICKINFOLDER_REQUEST_CODE:
                // An input folder only needs to be readable; on failure the stored input path is
                // left unchanged rather than reset.
                if (selectedFolder.isDirectory() && selectedFolder.canRead()) {
                    if (dirPath == null) {
                        Toasty.makeText(activity, "No Write permissions for this folder, please select another folder", -1);
                    } else {
                        if (dirPath.charAt(dirPath.length() - 1) != '/')
                            dirPath += '/';
                        setINPath(dirPath);
                        setINSummary();
                        // After a good input pick, the image selection screen opens right away
                        // with the normalized folder path in the "DIRPATH" extra.
                        Intent imgIntent = new Intent(activity, ImageSelectionActivity.class);
                        imgIntent.putExtra("DIRPATH",dirPath);
                        startActivity(imgIntent);
                    }
                } else {
                    Toasty.makeText(activity, "No Write permissions for this folder, please select another folder", -1);
                }
                break;
        }
    }
}
