package brivinex.scribe_r.views.activities;

import android.net.Uri;

import androidx.preference.PreferenceManager;

import java.io.File;

/**
 * DESCRIPTION:
 * The in-app PDF browser, used when the device has no system document picker. It lists folders
 * and PDF files; tapping a PDF stores it as the input PDF (pref_inputpath_pdf and its file URI as
 * pref_inputpath_pdf_uri) and closes the browser. Extra "Type" is 1.
 */
public class FileBrowserPDF extends FileBrowser {

    @Override
    protected String getBrowserTitle() {
        return "Choose PDF";
    }

    @Override
    protected boolean showFile(File file) {
        return file.getName().toLowerCase().endsWith(".pdf");
    }

    @Override
    protected void onFileClick(File file) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("pref_inputpath_pdf", file.getPath())
                .putString("pref_inputpath_pdf_uri", Uri.fromFile(file).toString())
                .commit();
        finish();
    }

    @Override
    protected boolean choosesFolder() {
        return false;
    }
}
