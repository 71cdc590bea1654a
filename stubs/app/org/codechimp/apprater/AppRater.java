/*
 * Replaces the org.codechimp AppRater library, which is not served: a small working rate prompt
 * written for this app's single call, AppRater.app_launched(activity), once per launch.
 */
package org.codechimp.apprater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the app's launches and, once it has been used long enough, offers to rate it in the store.
 * The state lives in its own preferences file, {@link #PREFS_NAME}.
 */
public class AppRater {

    /** Preferences file holding the counters. */
    public static final String PREFS_NAME = "apprater";
    /** Key: number of launches since the first launch (or the last "Remind me later"). */
    public static final String KEY_LAUNCH_COUNT = "launch_count";
    /** Key: time (ms) of the first launch (or the last "Remind me later"). */
    public static final String KEY_FIRST_LAUNCH = "date_firstlaunch";
    /** Key: true once the user rated or declined; the prompt never shows again. */
    public static final String KEY_DONT_SHOW_AGAIN = "dontshowagain";

    /** Days that must pass since the first launch before the prompt shows. */
    public static final int DAYS_UNTIL_PROMPT = 3;
    /** Launches that must be counted before the prompt shows. */
    public static final int LAUNCHES_UNTIL_PROMPT = 7;

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private AppRater() {
    }

    /**
     * Counts one launch and shows the rate dialog when both thresholds are reached.
     *
     * @param context the launching Activity (the dialog is shown on it)
     */
    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return;
        }
        long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
        long now = System.currentTimeMillis();
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        SharedPreferences.Editor editor = prefs.edit();
        if (firstLaunch == 0) {
            firstLaunch = now;
            editor.putLong(KEY_FIRST_LAUNCH, firstLaunch);
        }
        editor.putLong(KEY_LAUNCH_COUNT, launchCount);
        editor.apply();

        if (launchCount >= LAUNCHES_UNTIL_PROMPT && now >= firstLaunch + DAYS_UNTIL_PROMPT * DAY_MILLIS) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        new AlertDialog.Builder(context)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy using " + appName + ", please take a moment to rate it. "
                        + "Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                        openStorePage(context);
                    }
                })
                .setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit()
                                .putLong(KEY_LAUNCH_COUNT, 0)
                                .putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())
                                .apply();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .show();
    }

    /**
     * Opens the app's page in the store app, or on the Play web site when no store app is installed.
     */
    private static void openStorePage(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
