/*
 * Shows a multi-line snackbar naming a recording file, with an Open action that hands the file to
 * a video player through an ACTION_VIEW intent, and separately shows the tools info dialog. Both
 * methods need an Activity, because the snackbar is attached to it and the intent is started from
 * it.
 */
package brivinex.scribe_r.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;

import brivinex.scribe_r.R;

/**
 * ShowSnack allows simple snackBar messages to be shown in text. Also allows to access dialogs
 * for showing the tool info.
 */
public class ShowSnack {

    public void showSnack(final Activity context, final String file) {

        Snackbar snackbar = Snackbar.with(context)
                .type(SnackbarType.MULTI_LINE)
                .text(file)
                .textColor(Color.WHITE)
                .actionLabel("Open")
                .actionColor(Color.BLUE)
                .actionListener(new ActionClickListener() {

                    @Override
                    public void onActionClicked(Snackbar snackbar) {

                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);

                        // The explicit video/mp4 type lets the system offer an app that plays MP4
                        // video for this URI.
                        intent.setDataAndType(Uri.parse("file://" + file), "video/mp4");
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toasty.makeText(context, "Please download a Videoplayer to play this recording", -1);
                        }
                    }
                });

        snackbar.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        SnackbarManager.show(snackbar, context);

    }

    public void showToolsDialog(Activity context) {


        // The true flag wraps the tools_dialog layout in a scroll view, and the OK button only
        // dismisses the dialog.
        new MaterialDialog.Builder(context)
                .customView(R.layout.tools_dialog, true)
                .positiveText(android.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build().show();
    }
}
