/*
 * Robolectric tests that build MainActivity and check the first screen, the pro offer and ad
 * visibility for unpaid and paid users, and the rate prompt thresholds. Each test seeds shared
 * preferences before calling start, because the activity reads them during setup. Tests that reach
 * Done also call readyToRecord first, which adds the output folder and granted permissions. The
 * helpers nav, shown and idle work together: nav drives the drawer, idle drains the main looper so
 * posted fragment transactions and dialog dismissals land, and shown then reads whatever fragment
 * sits in the container.
 */
package brivinex.scribe_r.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.google.android.material.navigation.NavigationView;

import org.codechimp.apprater.AppRater;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import brivinex.scribe_r.R;
import brivinex.scribe_r.data.Constants;
import brivinex.scribe_r.host.ExternalStorageProvider;
import brivinex.scribe_r.views.fragments.SettingBlankFragment;
import brivinex.scribe_r.views.fragments.SettingPDFFragment;
import brivinex.scribe_r.views.fragments.SettingPPTFragment;

/** Start (J1), pro purchase (J8), ads (J9) and the rate prompt (J13), run from the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preference store the activity reads; Robolectric gives each test a fresh
     * application, so a test is unpaid unless it writes PURCHASED itself.
     */
    private final SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void startShowsBlankSettingsStoresDisplayAndAsksPermissions() {
        MainActivity a = start();
        assertEquals("Blank Settings", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        SettingBlankFragment f = (SettingBlankFragment) shown(a);
        // Seven rows are expected in the blank settings list, so adding or removing a preference
        // on that screen changes this count.
        assertEquals(7, f.getListView().getAdapter().getItemCount());
        // Startup must have stored a positive display size, which Constants hands back through
        // these getters.
        assertTrue(Constants.getDeviceWidth(a) > 0);
        assertTrue(Constants.getDeviceHeight(a) > 0);
        // Only the last permission request is read, so both permissions must be asked for in that
        // single request.
        List<String> asked = Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.RECORD_AUDIO));
        assertTrue(asked.contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test
    public void unpaidSeesAdsAndProDialog() {
        // This runs before start so that the later Done click finds a folder, a size and the
        // permissions.
        readyToRecord();
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.separator).getVisibility());

        // Yes: billing never got ready (no store), so nothing is bought and the screen stays
        nav(a, R.id.nav_pdf);
        // The latest dialog is the pro offer that appears when a paid screen is picked while
        // PURCHASED is unset.
        MaterialDialog pro = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(pro.isShowing());
        pro.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertFalse(pro.isShowing());
        // No activity starts and PURCHASED stays false, so Yes launched no purchase flow in this
        // environment.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(spf.getBoolean(a.getString(R.string.PURCHASED), false));
        assertEquals("Blank Settings", a.getSupportActionBar().getTitle().toString());
        assertTrue(shown(a) instanceof SettingBlankFragment);
        assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());

        // No: back to the blank board, which Done then opens
        nav(a, R.id.nav_images);
        pro = (MaterialDialog) ShadowDialog.getLatestDialog();
        pro.getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        assertFalse(pro.isShowing());
        assertTrue(shown(a) instanceof SettingBlankFragment);
        // Done is clicked while the blank screen is still selected, so it opens the blank
        // recording board.
        shadowOf(a).clickMenuItem(R.id.done);
        assertEquals(BlankRecordingActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // onPurchasesUpdated is called directly with a built result and a null purchase list; each
        // failure code maps to its own toast text.
        a.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals("User has cancelled the purchase", ShadowToast.getTextOfLatestToast());
        a.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), null);
        assertEquals("There was an error with this purchase", ShadowToast.getTextOfLatestToast());
        assertFalse(spf.getBoolean(a.getString(R.string.PURCHASED), false));
    }

    @Test
    public void paidOpensProSettingsWithoutAdsOrWatermark() {
        // The flag is written with commit rather than apply, so it is stored before the activity
        // reads it during setup.
        spf.edit().putBoolean(app.getString(R.string.PURCHASED), true).commit();
        readyToRecord();
        MainActivity a = start();
        assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.separator).getVisibility());

        nav(a, R.id.nav_pdf);
        // With PURCHASED set, picking PDF shows no dialog, so the latest dialog stays null.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("PDF Settings", a.getSupportActionBar().getTitle().toString());
        assertTrue(shown(a) instanceof SettingPDFFragment);
        nav(a, R.id.nav_images);
        assertEquals("Images Settings", a.getSupportActionBar().getTitle().toString());
        assertTrue(shown(a) instanceof SettingPPTFragment);
        nav(a, R.id.nav_blank);
        assertEquals("Blank Settings", a.getSupportActionBar().getTitle().toString());

        shadowOf(a).clickMenuItem(R.id.done);
        Intent board = shadowOf(a).getNextStartedActivity();
        // The intent that Done produced is given to a real BlankRecordingActivity, which checks
        // that the paid board hides the watermark layout.
        BlankRecordingActivity b = Robolectric.buildActivity(BlankRecordingActivity.class, board).setup().get();
        assertEquals(View.GONE, b.findViewById(R.id.l_watermark).getVisibility());
    }

    @Test
    public void ratePromptShowsOncePastBothThresholds() {
        // One day in milliseconds, used to backdate the first launch.
        long day = 24L * 60 * 60 * 1000;
        SharedPreferences rater = app.getSharedPreferences(AppRater.PREFS_NAME, 0);
        // The launch count is set two below LAUNCHES_UNTIL_PROMPT and the first launch one day
        // past DAYS_UNTIL_PROMPT; the test expects no prompt after one start and a prompt after
        // the second.
        rater.edit().putLong(AppRater.KEY_LAUNCH_COUNT, AppRater.LAUNCHES_UNTIL_PROMPT - 2)
                .putLong(AppRater.KEY_FIRST_LAUNCH, System.currentTimeMillis() - (AppRater.DAYS_UNTIL_PROMPT + 1) * day)
                .commit();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        start();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());

        // enough launches, but not enough days since the first one
        rater.edit().putLong(AppRater.KEY_LAUNCH_COUNT, 20).putLong(AppRater.KEY_FIRST_LAUNCH, System.currentTimeMillis()).commit();
        start();
        // assertSame shows that the third start created no new alert dialog.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    private MainActivity start() {
        // setup runs create, start and resume; idle then drains anything posted, and the recorded
        // start is cleared so later getNextStartedActivity calls see only what the test triggers.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(a).clearNextStartedActivities(); // the permission request
        return a;
    }

    /** An existing output folder chosen, a size any display takes, the permissions granted. */
    private void readyToRecord() {
        // A Rec folder under emulated external storage is created so the existing-folder check
        // passes; the path gets a trailing slash, the form SettingsTest shows the settings screen
        // storing.
        File out = new File(Environment.getExternalStorageDirectory(), "Rec");
        out.mkdirs();
        // The tree URI names the same folder through ExternalStorageProvider, so the path string
        // and the URI agree.
        spf.edit().putString("pref_outputpath", out.getPath() + "/")
                .putString("pref_outputpath_uri", DocumentsContract.buildTreeDocumentUri(
                        ExternalStorageProvider.AUTHORITY, "primary:Rec").toString())
                .putString("pref_video_size", "SVGA").commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    }

    private static void nav(MainActivity a, int id) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static Fragment shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static BillingResult result(int code) {
        // A result carrying only a response code is enough to reach the error branches of
        // onPurchasesUpdated.
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static void idle() {
        // Runs every task that is due on the paused main looper, including posted fragment
        // transactions and dialog callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
