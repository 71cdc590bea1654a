/*
 * Runs the image-slides flow end to end under Robolectric with native graphics, so real PNG and
 * JPEG files written by image() decode and pixels can be read. Folders are chosen through answer()
 * on the Images settings screen. Lists filled by background loading are awaited with waitFor or,
 * in one test, run by hand from a paused AsyncTask executor. TinyDB's "IMAGES" list carries the
 * selection between screens and is checked after each Done. The portrait test reuses
 * BlankRecordingActivityTest.recordTwiceThenLeave on the slides screen.
 */
package brivinex.scribe_r.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import brivinex.scribe_r.R;
import brivinex.scribe_r.data.TinyDB;
import brivinex.scribe_r.host.ExternalStorageProvider;

/**
 * J7: images folder chosen in the Images settings -> ImageSelectionActivity -> Done ->
 * ImagesOrderingActivity -> PPTRenderActivity, on a 1280x720 display.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesFlowTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File ext = Environment.getExternalStorageDirectory();

    @Test
    public void chosenImagesAreOrderedAndPresented() throws Exception {
        File pics = new File(ext, "Pics");
        pics.mkdirs();
        // Each image has its own width (a 30, b 40, c 50), so the width of the slide's background
        // shows which image is on screen.
        File b = image(pics, "b.png", 40, 30);
        File a = image(pics, "a.jpg", 30, 40);
        File c = image(pics, "c.png", 50, 20);
        // The text file must not be listed, which is why three rows are expected.
        new File(pics, "notes.txt").createNewFile();
        File out = new File(ext, "Out");
        out.mkdirs();
        MainActivity main = openImagesSettings();
        // The output folder is answered first; for this key answer returns null because no screen
        // opens.
        answer(main, "pref_outputpath", "Out");
        ImageSelectionActivity sel = answer(main, "pref_inputpath", "Pics");

        final RecyclerView rv = sel.findViewById(R.id.recyclerview);
        // The adapter is set only once loading ends.
        waitFor(() -> rv.getAdapter() != null);
        assertEquals(3, rv.getAdapter().getItemCount());
        // Sorting installs a new adapter, so comparing against this reference tells when the
        // sorted list has arrived.
        final RecyclerView.Adapter<?> unsorted = rv.getAdapter();
        shadowOf(sel).clickMenuItem(R.id.sort_name);
        waitFor(() -> rv.getAdapter() != unsorted);
        assertEquals(Arrays.asList("a.jpg", "b.png", "c.png"), names(sel, rv));

        // Cleared so the toast check below sees only what Done produces.
        ShadowToast.reset();
        // Done with nothing selected shows a toast and stays.
        shadowOf(sel).clickMenuItem(R.id.done);
        assertTrue(ShadowToast.showedCustomToast("Select some image files to proceed", R.id.toast_content));
        // After sorting, rows 2, 1, 1 and 0 are c, b, b and a: the second tap on b drops it,
        // leaving c then a. They are stored in tap order, not display order.
        card(rv, 2).performClick();
        card(rv, 1).performClick();
        card(rv, 1).performClick(); // a second tap drops b again
        assertEquals("1 selected", sel.getSupportActionBar().getTitle().toString());
        card(rv, 0).performClick();
        assertEquals("2 selected", sel.getSupportActionBar().getTitle().toString());
        shadowOf(sel).clickMenuItem(R.id.done);
        assertTrue(sel.isFinishing());
        assertEquals(Arrays.asList(c.getPath(), a.getPath()), new TinyDB(app).getList("IMAGES"));

        shadowOf(main).clickMenuItem(R.id.done);
        // Consumes the intent MainActivity's Done started and builds the ordering screen from it.
        ImagesOrderingActivity ord = next(main, ImagesOrderingActivity.class);
        final RecyclerView orv = ord.findViewById(R.id.recyclerview);
        waitFor(() -> orv.getAdapter() != null);
        assertEquals(Arrays.asList("c.png", "a.jpg"), names(ord, orv));
        // Dragging row 1 (a) over row 0 swaps the two rows, and Done stores the new order.
        drag(orv, 1, 0);
        assertEquals(Arrays.asList("a.jpg", "c.png"), names(ord, orv));
        shadowOf(ord).clickMenuItem(R.id.done);
        assertEquals(Arrays.asList(a.getPath(), c.getPath()), new TinyDB(app).getList("IMAGES"));

        PPTRenderActivity ppt = next(ord, PPTRenderActivity.class);
        // Measures and lays out the window at 1280x720 so the views have sizes for the saved-PNG
        // and snapshot checks.
        layout(ppt);
        View back = ppt.findViewById(R.id.background);
        TextView page = ppt.findViewById(R.id.text_pageno);
        DrawView dv = ppt.findViewById(R.id.graphics);
        // Page 1 is a, 30 wide; moving right shows c, 50 wide.
        assertEquals(30, background(back).getWidth());
        assertEquals("1/2", page.getText().toString());
        ppt.findViewById(R.id.imageView_right).performClick();
        assertEquals("2/2", page.getText().toString());
        assertEquals(50, background(back).getWidth());
        // Moving right wrote the page that was left, named after its image, sized like the
        // background view; save writes the current page.
        assertSaved(new File(out, "a_annotated.png"), back);
        ppt.findViewById(R.id.imageView_save).performClick();
        assertSaved(new File(out, "c_annotated.png"), back);
        // Right on the last page stays on 2/2.
        ppt.findViewById(R.id.imageView_right).performClick();
        assertEquals("2/2", page.getText().toString());
        ppt.findViewById(R.id.imageView_left).performClick();
        assertEquals("1/2", page.getText().toString());
        assertEquals(30, background(back).getWidth());

        ppt.findViewById(R.id.imageView_right).performClick();
        // Drawing on page 2 leaves a non-transparent pixel at (100, 100); reset goes back to page
        // 1 and image a and clears the drawing, so that pixel reads 0.
        stroke(dv);
        assertNotEquals(0, snapshot(dv).getPixel(100, 100));
        ppt.findViewById(R.id.imageView_image_reset).performClick();
        assertEquals("1/2", page.getText().toString());
        assertEquals(30, background(back).getWidth());
        assertEquals(0, snapshot(dv).getPixel(100, 100));
    }

    @Test
    public void aFolderWithoutImagesIsRefused() throws Exception {
        File docs = new File(ext, "Docs");
        docs.mkdirs();
        // A folder holding only a text file must make the selection screen finish with a toast.
        new File(docs, "notes.txt").createNewFile();
        ShadowToast.reset();
        final ImageSelectionActivity sel = answer(openImagesSettings(), "pref_inputpath", "Docs");
        waitFor(() -> sel.isFinishing());
        assertTrue(ShadowToast.showedCustomToast("No image files in this directory", R.id.toast_content));
    }

    /** Device Portrait on a portrait display sizes the recorder; slides record twice and stop when left. */
    @Test
    @Config(qualifiers = "w720dp-h1280dp-port-mdpi")
    public void portraitSlidesRecordTwiceAndStopWhenLeft() throws Exception {
        File pics = new File(ext, "Pics");
        pics.mkdirs();
        // With Device Portrait on a 720x1280 portrait display, the recorder is expected at 720 by
        // 1280.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_video_size", "Device Portrait").commit();
        // Called for its setup only: the purchase flag, permissions and storage provider; the
        // screen it returns is unused.
        openImagesSettings();
        // The image list is stored directly in TinyDB, and the slides screen is then built with no
        // extras.
        new TinyDB(app).putList("IMAGES", new ArrayList<>(Arrays.asList(image(pics, "a.png", 30, 40).getPath())));
        ActivityController<PPTRenderActivity> ppt = Robolectric.buildActivity(PPTRenderActivity.class).setup();
        BlankRecordingActivityTest.recordTwiceThenLeave(ppt);
        // Here the recorder is read from the slides screen's own field after the two recordings.
        ShadowMediaRecorder recorder = Shadow.extract(ReflectionHelpers.getField(ppt.get(), "mMediaRecorder"));
        assertEquals(720, recorder.getVideoWidth());
        assertEquals(1280, recorder.getVideoHeight());
    }

    @Test
    public void sortAndDoneBeforeTheLoadsFinish() throws Exception {
        File pics = new File(ext, "Early");
        pics.mkdirs();
        image(pics, "b.png", 40, 30);
        image(pics, "a.jpg", 30, 40);
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception that kills a thread is kept in crash[0] so the test can assert none
        // happened; the old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            final ArrayList<Runnable> queued = new ArrayList<>();
            // AsyncTask work is queued instead of run, so the test decides when each load runs
            // relative to menu clicks.
            ShadowPausedAsyncTask.overrideExecutor(queued::add);
            ImageSelectionActivity sel = Robolectric.buildActivity(ImageSelectionActivity.class,
                    new Intent(app, ImageSelectionActivity.class).putExtra("DIRPATH", pics.getPath())).setup().get();
            // Sort is pressed while the first load is still queued; it must not crash or leave the
            // list empty.
            shadowOf(sel).clickMenuItem(R.id.sort_name);
            // Runs the oldest queued task, and idling then delivers its result on the main thread.
            queued.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
            final RecyclerView rv = sel.findViewById(R.id.recyclerview);
            assertEquals(2, rv.getAdapter().getItemCount());
            // After the load, both images are listed and the progress bar is hidden.
            assertEquals(View.INVISIBLE, sel.findViewById(R.id.progressBar).getVisibility());
            final RecyclerView.Adapter<?> unsorted = rv.getAdapter();
            shadowOf(sel).clickMenuItem(R.id.sort_name);
            waitFor(() -> rv.getAdapter() != unsorted);
            assertEquals(Arrays.asList("a.jpg", "b.png"), names(sel, rv));
            assertNull(crash[0]);

            // Done on the ordering screen, before its load and with nothing stored, stays there
            ImagesOrderingActivity ord = Robolectric.buildActivity(ImagesOrderingActivity.class).setup().get();
            ShadowToast.reset();
            shadowOf(ord).clickMenuItem(R.id.done);
            // Done before the load shows "No image files".
            assertTrue(ShadowToast.showedCustomToast("No image files", R.id.toast_content));
            // After the load, with nothing stored, Done still neither finishes the screen nor
            // starts another.
            queued.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(ord).clickMenuItem(R.id.done);
            assertFalse(ord.isFinishing());
            assertNull(shadowOf(ord).getNextStartedActivity());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    /** MainActivity of a paid user with the permissions, showing the Images settings. */
    private MainActivity openImagesSettings() {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(app);
        // Sets the purchase flag under the key the app reads from its string resource.
        spf.edit().putBoolean(app.getString(R.string.PURCHASED), true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_images, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Clicks the folder preference and answers the folder picker with rel; returns the screen it opened, if any. */
    private ImageSelectionActivity answer(MainActivity main, String key, String rel) {
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Clicking the folder preference starts the picker; the result goes to MainActivity, which
        // delivers it to the fragment.
        f.findPreference(key).performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .setData(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:" + rel)));
        // Only the input-folder key opens ImageSelectionActivity.
        return key.equals("pref_inputpath") ? next(main, ImageSelectionActivity.class) : null;
    }

    private static <T extends Activity> T next(Activity from, Class<T> c) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Lets the background loading run until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 rounds of 10 ms sleep plus a main-looper idle, about five seconds, so
        // background results get delivered; the final assert fails if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void layout(Activity a) {
        View decor = a.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1280, 720);
    }

    /** The file names the list shows, top to bottom. */
    private static ArrayList<String> names(Activity a, RecyclerView rv) {
        // Layout comes first, so the RecyclerView has attached its rows as children; only attached
        // rows are read, in top-to-bottom order.
        layout(a);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static View card(RecyclerView rv, int row) {
        // The card is the row's clickable view.
        return rv.getChildAt(row).findViewById(R.id.card_view);
    }

    /** Long-presses row from and drops it over row to. */
    private static void drag(RecyclerView rv, int from, int to) {
        // x is the list's middle; the y values are the two rows' vertical centres.
        float x = rv.getWidth() / 2f;
        float y0 = center(rv.getChildAt(from)), y1 = center(rv.getChildAt(to));
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        // Holding for 600 ms passes Android's default 500 ms long-press timeout, which starts the
        // drag.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        long t2 = SystemClock.uptimeMillis();
        // Same downTime as the press, so move and release belong to the same gesture.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t2, MotionEvent.ACTION_MOVE, x, y1, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t2 + 10, MotionEvent.ACTION_UP, x, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static float center(View v) {
        return (v.getTop() + v.getBottom()) / 2f;
    }

    private static void stroke(View dv) {
        long t = SystemClock.uptimeMillis();
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150, 100, 0));
    }

    private static Bitmap snapshot(View v) {
        // A fresh ARGB_8888 bitmap starts fully transparent, so any pixel the view leaves undrawn
        // reads as 0.
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        return bmp;
    }

    private static Bitmap background(View back) {
        // The slide background has to be a BitmapDrawable for this cast to succeed.
        return ((BitmapDrawable) back.getBackground()).getBitmap();
    }

    private static void assertSaved(File png, View back) {
        Bitmap saved = BitmapFactory.decodeFile(png.getPath());
        // Only the size is compared: a saved page must match the background view's size, not the
        // source image's.
        assertEquals(back.getWidth(), saved.getWidth());
        assertEquals(back.getHeight(), saved.getHeight());
    }

    private static File image(File dir, String name, int w, int h) throws Exception {
        File f = new File(dir, name);
        FileOutputStream o = new FileOutputStream(f);
        // The format follows the extension: ".png" is written as PNG, anything else as JPEG at
        // quality 90.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(
                name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, o);
        o.close();
        return f;
    }
}
