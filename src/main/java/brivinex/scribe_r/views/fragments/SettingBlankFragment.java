/*
 * Shows and edits recording settings stored in the default shared preferences. onCreate inflates
 * the screen from XML, writes a freshly generated file name, and fills each summary and icon from
 * the stored values. While the fragment is resumed, it listens for preference changes and
 * refreshes the matching summary or icon; it stops listening on pause. Tapping the output path
 * opens the system folder picker. onActivityResult checks the chosen folder, stores both a file
 * path and a document URI, and refreshes the summary. It stores "/" instead when the folder cannot
 * be used.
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

/**
 * Acts as its own preference-change listener, so the registration in onResume and the removal in
 * onPause must stay paired.
 */
public class SettingBlankFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * Builds the video-size icon from the stored size string, both at creation and on each size
     * change.
     */
    private DrawDrawable drawDrawable;
    /**
     * Name generated once per fragment creation; it is the default file name and the fallback in
     * the change listener.
     */
    private String name;
    /**
     * Turns a document URI into a path string; onActivityResult treats a null result as an
     * unusable folder.
     */
    private FileUtils fileUtils;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are inflated here in onCreate, so onCreatePreferences stays empty and
        // findPreference works from this point on.
        addPreferencesFromResource(R.xml.settings_blank);
        drawDrawable = new DrawDrawable();
        name = Constants.getName();
        fileUtils= new FileUtils(getActivity());

        // Replaces any earlier file name with the new one each time the fragment is created;
        // commit writes synchronously, so the read on the next line already sees it.
        getPreferenceManager().getSharedPreferences().edit().putString("pref_filename", name).commit();
        // The summary is the stored name plus an extension, e.g. a name of "rec_1" shows as
        // "rec_1.mp4".
        findPreference("pref_filename").setSummary(getPreferenceManager().getSharedPreferences().getString("pref_filename", name) + ".mp4");

        // "HD" and "HIGH" apply only when nothing has been stored yet.
        String videoSize = getPreferenceManager().getSharedPreferences().getString("pref_video_size", "HD");
        String audioSize = getPreferenceManager().getSharedPreferences().getString("pref_audio_size", "HIGH");

        findPreference("pref_video_size").setSummary(getVidSummary(videoSize));

        findPreference("pref_audio_size").setSummary(audioSize);

        // The delay is stored as a string and shown with a seconds suffix, e.g. "3" becomes "3s".
        String videoDelay = getPreferenceManager().getSharedPreferences().getString("pref_video_delay", "3") ;
        findPreference("pref_video_delay").setSummary(videoDelay + "s");

        //Set icons
        findPreference("pref_video_size").setIcon(drawDrawable.createDrawable(getActivity(),getPreferenceManager().getSharedPreferences().getString("pref_video_size", "HD")));

        // Audio counts as included unless it was turned off, so an unset value shows the
        // microphone icon.
        if(getPreferenceManager().getSharedPreferences().getBoolean("pref_include_audio", true)){
            findPreference("pref_include_audio").setIcon(getActivity().getDrawable(R.drawable.ic_mic_black_48dp));
        } else {
            findPreference("pref_include_audio").setIcon(getActivity().getDrawable(R.drawable.ic_mic_off_black_48dp));
        }

        //Output path
        findPreference("pref_outputpath").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {


                try {
                    // Asks the system for a directory tree; the choice comes back to
                    // onActivityResult under PICKOUTFOLDER_REQUEST_CODE.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);


                    startActivityForResult(intent, Constants.PICKOUTFOLDER_REQUEST_CODE);
                }catch (ActivityNotFoundException e){
                    // When no app handles the tree picker, the in-app browser opens instead; it is
                    // started without a request code, so its choice never passes through
                    // onActivityResult.
                    Intent intent = new Intent(getActivity(), FileBrowser.class);
                    intent.putExtra("Type", 2);
                    startActivity(intent);
                }
                return true;
            }
        });
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Summaries react only to changes made while the screen is visible; setSummary then
        // rereads a path that may have changed while paused.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        setSummary();
    }

    /**
     * The output path summary reads "/" until a folder has been accepted.
     */
    private void setSummary(){
        findPreference("pref_outputpath").setSummary(getPreferenceManager().getSharedPreferences().getString("pref_outputpath", "/"));
    }
    /**
     * The change listener has no branch for the path keys, so callers refresh the summary
     * themselves through setSummary after writing.
     */
    private void setOutputPath(String data){getPreferenceManager().getSharedPreferences().edit().putString("pref_outputpath", data).commit();}
    private void setOutputPathUri(Uri data){getPreferenceManager().getSharedPreferences().edit().putString("pref_outputpath_uri", data.toString()).commit();}

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys without a branch, such as the output path keys, are ignored here.
        if (key.equals("pref_video_size")) {
            Preference connectionPref = findPreference(key);
            // Set summary to be the user-description for the selected value
            String videoSize = sharedPreferences.getString(key, getString(R.string.HD));
            connectionPref.setSummary(getVidSummary(videoSize));
            connectionPref.setIcon(drawDrawable.createDrawable(getActivity(),videoSize));
        } else if (key.equals("pref_filename")) {
            findPreference(key).setSummary(sharedPreferences.getString(key, name)+".mp4");
        } else if(key.equals("pref_include_audio")){
            Preference audioPref = findPreference(key);
            if(sharedPreferences.getBoolean(key, true)){
                audioPref.setIcon(getActivity().getDrawable(R.drawable.ic_mic_black_48dp));
            } else {
                audioPref.setIcon(getActivity().getDrawable(R.drawable.ic_mic_off_black_48dp));
            }
        }  else if (key.equals("pref_video_delay")) {
            // Falls back to the delay summary resource text when no value is stored, then appends
            // "s".
            findPreference(key).setSummary(sharedPreferences.getString(key, getString(R.string.pref_delay_summary))+"s");
        } else if (key.equals("pref_audio_size")) {
            findPreference(key).setSummary(sharedPreferences.getString(key, "HIGH"));
        }
    }

    /**
     * Matches case-insensitively and returns a display label; any value not listed gets the same
     * label as "HD+". Device sizes come from Constants: with a width of 1080 and a height of 2340,
     * "Device Portrait" gives "Device Portrait (1080W X 2340H)", while "Device Landscape" swaps
     * them to "Device Landscape (2340W X 1080H)".
     */
    private String getVidSummary(String vidSize){
        if(vidSize.equalsIgnoreCase("SVGA")){
            return getString(R.string.aspect_svga);
        }else if(vidSize.equalsIgnoreCase("WSVGA")){
            return getString(R.string.aspect_wsvga);
        }else if(vidSize.equalsIgnoreCase("XGA")){
            return getString(R.string.aspect_xga);
        }else if(vidSize.equalsIgnoreCase("XGA+")){
            return getString(R.string.aspect_xga_);
        }else if(vidSize.equalsIgnoreCase("WXGA")) {
            return getString(R.string.aspect_wxga);
        }else if(vidSize.equalsIgnoreCase("SXGA")) {
            return getString(R.string.aspect_sxga);
        }else if(vidSize.equalsIgnoreCase("HD")){
            return getString(R.string.aspect_HD);
        } else if(vidSize.equalsIgnoreCase("Device Portrait")) {
            return "Device Portrait (" + Constants.getDeviceWidth(getActivity()) + "W X "+ Constants.getDeviceHeight(getActivity()) +"H)";
        } else if(vidSize.equalsIgnoreCase("Device Landscape")) {
            return "Device Landscape (" + Constants.getDeviceHeight(getActivity()) + "W X "+ Constants.getDeviceWidth(getActivity()) +"H)";
        } else if(vidSize.equalsIgnoreCase("HD+")){
            return getString(R.string.aspect_HD_);
        } else{
            return getString(R.string.aspect_HD_);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves the stored path unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == Constants.PICKOUTFOLDER_REQUEST_CODE) {
            Uri treeUri = data.getData();
            // The write grant is persisted before the folder is checked, so it stays held even
            // when the folder is then rejected.
            requireContext().getContentResolver().takePersistableUriPermission(data.getData(),
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Builds a document URI for the root of the picked tree; this URI, not the tree URI,
            // is converted to a path and stored.
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                    DocumentsContract.getTreeDocumentId(treeUri));

            DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), treeUri);

            // Both checks must pass; a folder that is not a directory or is read-only resets the
            // path to "/".
            if(pickedDir.isDirectory() && pickedDir.canWrite()){
                String outpath= fileUtils.getPath(docUri);
                String fname= getPreferenceManager().getSharedPreferences().getString("pref_filename", Constants.getName());
                // The folder is accepted only if its path resolves and Constants.writefile returns
                // true for it and the current file name; && skips writefile when the path is null.
                if(outpath!=null && Constants.writefile(outpath, fname)){
                    // Ensures a trailing slash so a file name can be appended directly, e.g.
                    // "/storage/emulated/0/Movies" becomes "/storage/emulated/0/Movies/".
                    if(outpath.charAt(outpath.length()-1)!='/'){
                        outpath+='/';
                    }
                    setOutputPath(outpath);
                    setOutputPathUri(docUri);
                    setSummary();
                } else{
                    // Only the path resets here; the stored URI key keeps whatever value it had
                    // before.
                    Toasty.makeText(getActivity(), "No Write permissions to this folder, please select another folder", -1);
                    setOutputPath("/");
                    setSummary();
                }
            } else{
                Toasty.makeText(getActivity(), "No Write permissions to this folder, please select another folder", -1);
                setOutputPath("/");
                setSummary();
            }
        }

    }

}
