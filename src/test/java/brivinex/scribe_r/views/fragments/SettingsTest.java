/*
 * Robolectric tests that walk MainActivity's three settings screens as a paid user. They cover
 * default summaries and icons and how they follow changes, answers from the system document
 * pickers, the in-app FileBrowser fallbacks used when no picker activity resolves, and the checks
 * Done runs before starting a recording screen. Each test registers ExternalStorageProvider, so
 * tree and document URIs map onto folders that dir creates under emulated external storage. select
 * swaps the fragment through the drawer and returns it; answer and browse click a path preference
 * and then play the part of the picker or the browser; done clears old toasts first, so toast
 * checks see only its result.
 */
package brivinex.scribe_r.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.widget.ListView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import brivinex.scribe_r.R;
import brivinex.scribe_r.host.ExternalStorageProvider;
import brivinex.scribe_r.views.DrawDrawable;
import brivinex.scribe_r.views.activities.BlankRecordingActivity;
import brivinex.scribe_r.views.activities.FileBrowser;
import brivinex.scribe_r.views.activities.FileBrowserPDF;
import brivinex.scribe_r.views.activities.ImageSelectionActivity;
import brivinex.scribe_r.views.activities.MainActivity;
import brivinex.scribe_r.views.activities.PDFRenderActivity;

/**
 * J2 settings screens, J3 Done checks and J12 in-app browsers, run from MainActivity on a
 * 1280x720 display (stored HEIGHT 720: HD fits, HD+ does not).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(app);
    private final File ext = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() {
        // Without this registration, the tree and document URIs built by tree would not resolve to
        // folders.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        spf.edit().putBoolean(app.getString(R.string.PURCHASED), true).commit();
    }

    @Test
    public void eachSettingsScreenShowsItsValuesAndFollowsChanges() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // All three screens share the same stored preferences, so each pass restores the defaults
        // before the next one.
        int[] screens = {R.id.nav_blank, R.id.nav_pdf, R.id.nav_images};
        for (int screen : screens) {
            PreferenceFragmentCompat f = select(a, screen);
            // The file name is generated at startup with a Capture_ prefix, and its summary adds
            // .mp4.
            assertEquals(spf.getString("pref_filename", null) + ".mp4", summary(f, "pref_filename"));
            assertTrue(spf.getString("pref_filename", "").startsWith("Capture_"));
            assertEquals("HD (1360 x 768)", summary(f, "pref_video_size"));
            // The icon is compared pixel by pixel with a fresh DrawDrawable rendering for the same
            // size.
            assertTrue(sameIcon(f, "pref_video_size", "HD"));
            assertEquals("HIGH", summary(f, "pref_audio_size"));
            assertEquals("3s", summary(f, "pref_video_delay"));
            assertTrue(icon(f, "pref_include_audio", R.drawable.ic_mic_black_48dp));

            ((ListPreference) f.findPreference("pref_video_size")).setValue("SVGA");
            assertEquals("SVGA (800 x 600)", summary(f, "pref_video_size"));
            assertTrue(sameIcon(f, "pref_video_size", "SVGA"));
            assertFalse(sameIcon(f, "pref_video_size", "HD"));
            ((ListPreference) f.findPreference("pref_video_delay")).setValue("10");
            assertEquals("10s", summary(f, "pref_video_delay"));
            ((ListPreference) f.findPreference("pref_audio_size")).setValue("LOW");
            assertEquals("LOW", summary(f, "pref_audio_size"));
            ((TwoStatePreference) f.findPreference("pref_include_audio")).setChecked(false);
            assertTrue(icon(f, "pref_include_audio", R.drawable.ic_mic_off_black_48dp));
            // Only the PDF and images screens carry the annotations switch.
            if (screen != R.id.nav_blank) {
                assertTrue(icon(f, "pref_use_annotations", R.drawable.ic_edit_black_48dp));
                ((TwoStatePreference) f.findPreference("pref_use_annotations")).setChecked(false);
                assertTrue(icon(f, "pref_use_annotations", R.drawable.ic_edit_black_disable_48dp));
                ((TwoStatePreference) f.findPreference("pref_use_annotations")).setChecked(true);
            }
            // back to the defaults for the next screen
            ((ListPreference) f.findPreference("pref_video_size")).setValue("HD");
            ((ListPreference) f.findPreference("pref_video_delay")).setValue("3");
            ((ListPreference) f.findPreference("pref_audio_size")).setValue("HIGH");
            ((TwoStatePreference) f.findPreference("pref_include_audio")).setChecked(true);
            assertTrue(icon(f, "pref_include_audio", R.drawable.ic_mic_black_48dp));
        }
    }

    @Test
    public void pickerAnswersSetThePaths() throws Exception {
        File rec = dir("Movies/Rec");
        File pdf = new File(dir("Docs"), "talk.pdf");
        pdf.createNewFile();
        File pics = dir("Pics");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] screens = {R.id.nav_blank, R.id.nav_pdf, R.id.nav_images};
        for (int screen : screens) {
            PreferenceFragmentCompat f = select(a, screen);
            // For an existing folder, the path is stored as a file path with a trailing slash, and
            // the URI as a document URI built from the tree.
            answer(a, f, "pref_outputpath", tree("Movies/Rec"));
            assertEquals(rec + "/", spf.getString("pref_outputpath", null));
            assertEquals(rec + "/", summary(f, "pref_outputpath"));
            assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree("Movies/Rec"), "primary:Movies/Rec").toString(),
                    spf.getString("pref_outputpath_uri", null));
            // Clears earlier toasts so the check below sees the rejection's toast.
            ShadowToast.reset();
            // Missing was never created, so the write check fails and both the path and the
            // summary fall back to "/".
            answer(a, f, "pref_outputpath", tree("Missing"));
            assertTrue(toast("No Write permissions to this folder, please select another folder"));
            assertEquals("/", spf.getString("pref_outputpath", null));
            assertEquals("/", summary(f, "pref_outputpath"));
        }
        PreferenceFragmentCompat f = select(a, R.id.nav_pdf);
        Uri pdfUri = DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Docs/talk.pdf");
        answer(a, f, "pref_inputpath_pdf", pdfUri);
        // A PDF document URI is stored both as a plain file path and as the original URI string.
        assertEquals(pdf.getPath(), spf.getString("pref_inputpath_pdf", null));
        assertEquals(pdfUri.toString(), spf.getString("pref_inputpath_pdf_uri", null));
        assertEquals(pdf.getPath(), summary(f, "pref_inputpath_pdf"));

        f = select(a, R.id.nav_images);
        // Choosing an image folder goes straight on to ImageSelectionActivity, with the folder in
        // DIRPATH.
        answer(a, f, "pref_inputpath", tree("Pics"));
        assertEquals(pics + "/", spf.getString("pref_inputpath", null));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(pics + "/", next.getStringExtra("DIRPATH"));
    }

    @Test
    public void withoutSystemPickersTheInAppBrowsersSetThePaths() throws Exception {
        File rec = dir("Movies/Rec");
        File pdf = new File(dir("Docs"), "talk.pdf");
        pdf.createNewFile();
        File pics = dir("Pics");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With checkActivities on, starting an intent that no activity handles throws, so the
        // preferences must fall back to the in-app browsers.
        shadowOf(app).checkActivities(true);

        // The output folder browser is expected with Type 2, the image folder and PDF browsers
        // with Type 1.
        FileBrowser b = browse(a, select(a, R.id.nav_blank), "pref_outputpath", FileBrowser.class, 2);
        // Entries are matched by exact name; folders end with a slash.
        tap(b, "Movies/");
        tap(b, "Rec/");
        shadowOf(b).clickMenuItem(R.id.done);
        assertTrue(b.isFinishing());
        assertEquals(rec + "/", spf.getString("pref_outputpath", null));
        // An answer from the browser stores a file URI in place of a document URI.
        assertEquals(Uri.fromFile(rec).toString(), spf.getString("pref_outputpath_uri", null));

        b = browse(a, select(a, R.id.nav_images), "pref_inputpath", FileBrowser.class, 1);
        tap(b, "Pics/");
        shadowOf(b).clickMenuItem(R.id.done);
        assertEquals(pics + "/", spf.getString("pref_inputpath", null));
        Intent next = shadowOf(b).getNextStartedActivity();
        assertEquals(ImageSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(pics + "/", next.getStringExtra("DIRPATH"));

        b = browse(a, select(a, R.id.nav_pdf), "pref_inputpath_pdf", FileBrowserPDF.class, 1);
        tap(b, "Docs/");
        // Tapping a PDF finishes the browser without a Done click.
        tap(b, "talk.pdf");
        assertTrue(b.isFinishing());
        assertEquals(pdf.getPath(), spf.getString("pref_inputpath_pdf", null));
        assertEquals(Uri.fromFile(pdf).toString(), spf.getString("pref_inputpath_pdf_uri", null));
    }

    @Test
    public void doneChecksEachRuleBeforeOpeningTheRecordingScreen() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Permissions are not granted yet, so Done shows a toast and opens this package's app
        // details settings.
        done(a);
        assertTrue(toast("You need to give the app Record Audio, post Notifications permissions to proceed"));
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        done(a);
        // No output folder has been stored yet.
        assertTrue(toast("Please choose an existing folder to save the video recording"));
        File rec = dir("Movies/Rec");
        answer(a, select(a, R.id.nav_blank), "pref_outputpath", tree("Movies/Rec"));
        // The stored path remains but the folder is gone, so the same toast appears again.
        rec.delete();
        done(a);
        assertTrue(toast("Please choose an existing folder to save the video recording"));
        rec.mkdirs();
        // HD+ is refused on this 720 high display, while HD passes and Done opens the blank board.
        spf.edit().putString("pref_video_size", "HD+").commit();
        done(a);
        assertTrue(toast("Please select lower video resolution for your device"));
        spf.edit().putString("pref_video_size", "HD").commit();
        done(a);
        assertEquals(BlankRecordingActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A fresh activity keeps the stored folder, size and granted permissions, so the PDF and
        // images screens fail only on their own inputs.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        select(a, R.id.nav_pdf);
        done(a);
        assertTrue(toast("PDF File you selected does not exist, please choose again"));
        select(a, R.id.nav_images);
        done(a);
        assertTrue(toast("Please choose some images to proceed"));
        File pdf = new File(dir("Docs"), "talk.pdf");
        pdf.createNewFile();
        answer(a, select(a, R.id.nav_pdf), "pref_inputpath_pdf", DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Docs/talk.pdf"));
        done(a);
        assertEquals(PDFRenderActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private PreferenceFragmentCompat select(MainActivity a, int navId) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navId, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The cast fails if the container holds anything other than a preference fragment.
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Clicks the preference and answers the system picker it opened with uri. */
    private void answer(MainActivity a, PreferenceFragmentCompat f, String key, Uri uri) {
        // The click must start a picker; receiveResult returns uri to the activity as an OK
        // result, and idle runs the work that follows.
        f.findPreference(key).performClick();
        Intent picker = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the preference with no system picker: the in-app browser of the type opens. */
    private <T extends FileBrowser> T browse(MainActivity a, PreferenceFragmentCompat f, String key, Class<T> c, int type) {
        f.findPreference(key).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), next.getComponent().getClassName());
        // The extra defaults to 0 here, so a missing Type fails the check.
        assertEquals(type, next.getIntExtra("Type", 0));
        return Robolectric.buildActivity(c, next).setup().get();
    }

    private void tap(FileBrowser b, String name) {
        ListView list = b.findViewById(R.id.file_browser_list);
        // Matches list items by equals, so the name must be exact, including a folder's trailing
        // slash.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                // A null view is enough for performItemClick to run the list's item click listener
                // for position i.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private void done(MainActivity a) {
        // Resets toasts first, so a toast check right after done sees only what this click
        // produced.
        ShadowToast.reset();
        shadowOf(a).clickMenuItem(R.id.done);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File dir(String rel) {
        File d = new File(ext, rel);
        d.mkdirs();
        return d;
    }

    private static Uri tree(String rel) {
        // Tree URIs under the provider's authority use the primary: prefix, followed by a path
        // relative to external storage.
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:" + rel);
    }

    private static String summary(PreferenceFragmentCompat f, String key) {
        return String.valueOf(f.findPreference(key).getSummary());
    }

    private static boolean icon(PreferenceFragmentCompat f, String key, int res) {
        Drawable d = f.findPreference(key).getIcon();
        // Constant states match when both drawables come from the same resource, which tells the
        // two mic and edit icons apart.
        return d.getConstantState().equals(f.requireContext().getDrawable(res).getConstantState());
    }

    /** Whether the video size icon is the one DrawDrawable draws for size. */
    private static boolean sameIcon(PreferenceFragmentCompat f, String key, String size) {
        Bitmap shown = ((BitmapDrawable) f.findPreference(key).getIcon()).getBitmap();
        // sameAs is true only when size, pixel format and every pixel match.
        return shown.sameAs(((BitmapDrawable) new DrawDrawable().createDrawable(f.requireContext(), size)).getBitmap());
    }

    private static boolean toast(String text) {
        return ShadowToast.showedCustomToast(text, R.id.toast_content);
    }
}
