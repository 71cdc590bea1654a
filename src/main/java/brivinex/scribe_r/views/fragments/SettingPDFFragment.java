/*
 * Shows and edits video, audio and PDF-input settings stored in the default shared preferences.
 * onCreate inflates the screen, writes a freshly generated file name, and fills summaries and
 * icons, including the annotations toggle. Two pickers are wired up, one for a PDF to read and one
 * for an output folder. Both results arrive in onActivityResult, which resolves a path through
 * FileUtils, stores it with its URI and refreshes that summary; on failure it stores "/" and shows
 * a message instead. A change listener, registered only between onResume and onPause, keeps
 * summaries and icons in step with later edits.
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
import brivinex.scribe_r.views.activities.FileBrowserPDF;
import brivinex.scribe_r.views.activities.FileUtils;

/**
 * Acts as its own preference-change listener, so the registration in onResume and the removal in
 * onPause must stay paired.
 */
public class SettingPDFFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener{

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
     * Resolves both the picked PDF and the picked folder to path strings; a null result is treated
     * as failure.
     */
    private FileUtils fileUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are inflated here in onCreate, so onCreatePreferences stays empty and
        // findPreference works from this point on.
        addPreferencesFromResource(R.xml.settings_pdf);
        drawDrawable = new DrawDrawable();
        name = Constants.getName();
        fileUtils= new FileUtils(getActivity());

        // Replaces any earlier file name with the new one on each creation; commit writes
        // synchronously, so the next line reads the new value.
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

        // Annotations count as enabled unless turned off; the disabled edit icon appears only for
        // a stored false.
        if(getPreferenceManager().getSharedPreferences().getBoolean("pref_use_annotations", true)){
            findPreference("pref_use_annotations").setIcon(getActivity().getDrawable(R.drawable.ic_edit_black_48dp));
        } else {
            findPreference("pref_use_annotations").setIcon(getActivity().getDrawable(R.drawable.ic_edit_black_disable_48dp));
        }

        //Input path
        findPreference("pref_inputpath_pdf").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {

                    // Opens the system document picker limited to openable PDF files; the choice
                    // returns under PICKPDFFILE_REQUEST_CODE.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/pdf");
                    startActivityForResult(intent, Constants.PICKPDFFILE_REQUEST_CODE);

                }catch (ActivityNotFoundException e){
                    // When no app handles the document picker, the in-app PDF browser opens
                    // instead; it has no request code, so its choice never reaches
                    // onActivityResult.
                    Intent intent = new Intent(getActivity(), FileBrowserPDF.class);
                    intent.putExtra("Type", 1);
                    startActivity(intent);
                }
                return true;
            }
        });

        findPreference("pref_outputpath").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {


                try {
                    // This tree request adds no grant flags, and the folder branch of
                    // onActivityResult takes no persistable grant.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, Constants.PICKOUTFOLDER_REQUEST_CODE);
                }catch (ActivityNotFoundException e){
                    // Same fallback as for the PDF, using the folder browser; its choice also
                    // bypasses onActivityResult.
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
        // Both path summaries are reread on every resume, since a picker or browser may have
        // changed them while the fragment was paused.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        findPreference("pref_inputpath_pdf").setSummary(getPreferenceManager().getSharedPreferences().getString("pref_inputpath_pdf", "/"));
        findPreference("pref_outputpath").setSummary(getPreferenceManager().getSharedPreferences().getString("pref_outputpath", "/"));
    }

    /**
     * The output path summary reads "/" until a folder has been accepted.
     */
    private void setOutSummary(){
        findPreference("pref_outputpath").setSummary(getPreferenceManager().getSharedPreferences().getString("pref_outputpath", "/"));
    }
    /**
     * The change listener has no branch for the path keys, so each write here is followed by an
     * explicit summary refresh.
     */
    private void setOutputPath(String data){getPreferenceManager().getSharedPreferences().edit().putString("pref_outputpath", data).commit();}
    private void setINPDFSummary(){
        findPreference("pref_inputpath_pdf").setSummary(getPreferenceManager().getSharedPreferences().getString("pref_inputpath_pdf", "/"));
    }
    /**
     * Stores the resolved file path; its URI goes in a separate key through setINPDFPathUri.
     */
    private void setINPDFPath(String data){getPreferenceManager().getSharedPreferences().edit().putString("pref_inputpath_pdf", data).commit();}
    private void setINPDFPathUri(Uri data){getPreferenceManager().getSharedPreferences().edit().putString("pref_inputpath_pdf_uri", data.toString()).commit();}
    /**
     * The URI is stored in string form next to the path it was resolved to.
     */
    private void setOutPathUri(Uri data){getPreferenceManager().getSharedPreferences().edit().putString("pref_outputpath_uri", data.toString()).commit();}

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys without a branch, such as the path keys, are ignored here.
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
        }  else if (key.equals("pref_use_annotations")) {
            // Mirrors the icon choice made in onCreate, so both must use the same default of true.
            Preference annotPref = findPreference(key);
            if (sharedPreferences.getBoolean(key, true)) {
                annotPref.setIcon(getActivity().getDrawable(R.drawable.ic_edit_black_48dp));
            } else {
                annotPref.setIcon(getActivity().getDrawable(R.drawable.ic_edit_black_disable_48dp));
            }
        }else if (key.equals("pref_video_delay")) {
            // Falls back to the delay summary resource text when no value is stored, then appends
            // "s".
            findPreference(key).setSummary(sharedPreferences.getString(key, getString(R.string.pref_delay_summary))+"s");
        } else if (key.equals("pref_audio_size")) {
            findPreference(key).setSummary(sharedPreferences.getString(key, "HIGH"));
        }
    }

    /**
     * Matches case-insensitively and returns a display label; any value not listed gets the same
     * label as "HD+". With a device width of 1080 and a height of 2340, "Device Portrait" gives
     * "Device Portrait (1080W X 2340H)", while "Device Landscape" swaps them to "Device Landscape
     * (2340W X 1080H)".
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
        // A cancelled or failed pick leaves both stored paths unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }


        if (requestCode == Constants.PICKOUTFOLDER_REQUEST_CODE) {
            Uri treeUri  = data.getData();
            // Builds a document URI for the root of the picked tree; the path is resolved from it
            // before the folder is checked.
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
            DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), treeUri);
            String outpath= fileUtils.getPath(docUri);

            // Both checks must pass; a folder that is not a directory or is read-only resets the
            // output path to "/".
            if(pickedDir.isDirectory() && pickedDir.canWrite()){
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
                    setOutPathUri(docUri);
                    setOutSummary();
                } else{
                    // Only the path resets here; the stored output URI key keeps whatever value it
                    // had before.
                    Toasty.makeText(getActivity(), "No Write permissions to this folder, please select another folder", -1);
                    setOutputPath("/");
                    setOutSummary();
                }
            } else{
                Toasty.makeText(getActivity(), "No Write permissions to this folder, please select another folder", -1);
                setOutputPath("/");
                setOutSummary();
            }

        }else if (requestCode == Constants.PICKPDFFILE_REQUEST_CODE) {
            // Resolves the picked PDF to a path; when this gives null, no read grant is taken and
            // the failure branch runs.
            String inpath= fileUtils.getPath(data.getData());
            if(inpath!=null){
                // The persistable grant keeps the PDF readable after the app restarts.
                requireContext().getContentResolver().takePersistableUriPermission(data.getData(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The path and the URI are stored under separate keys and the summary is refreshed
                // by hand, because the change listener ignores this key.
                setINPDFPath(inpath);
                setINPDFPathUri(data.getData());
                setINPDFSummary();
            } else{
                // Only the path resets to "/"; the stored PDF URI key keeps its previous value.
                Toasty.makeText(getActivity(), "No Read permissions to this folder, please select another folder", -1);
                setINPDFPath("/");
                setINPDFSummary();
            }
        }

    }


}
