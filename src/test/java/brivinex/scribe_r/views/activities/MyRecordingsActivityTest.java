/*
 * Robolectric tests for the recordings list: rows built from database entries, then play, share,
 * delete, removal of missing files and pull to refresh. Further tests cover the empty message and
 * the drawer's video picker and help entries. Loads go through ShadowPausedAsyncTask; open
 * installs an executor that runs each task immediately, while one test queues tasks to replay two
 * overlapping loads. Entries are written with MyRecordsDBHelper and counted straight from
 * MyRecordingsDB by stored, and the list is checked against both. row reads view holders from the
 * RecyclerView, which returns only laid-out rows, so rows must be on screen in the configured
 * display.
 */
package brivinex.scribe_r.views.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executor;

import brivinex.scribe_r.R;
import brivinex.scribe_r.data.DB.MyRecordingsDB;
import brivinex.scribe_r.host.ExternalStorageProvider;
import brivinex.scribe_r.views.MyRecordsDBHelper;

/** My Recordings (J10) and Help (J11). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp-mdpi")
public class MyRecordingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listsRecordingsNewestFirstWithPlayShareDeleteAndRefresh() throws IOException {
        // the refresh starts when the spinner's animation ends, which needs real animations and drawing
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        // try/finally resets the static ShadowView switches so that later tests in the same JVM
        // run with the defaults.
        try {
            listPlayShareDeleteAndRefresh();
        } finally {
            ShadowView.setUseRealViewAnimations(false);
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    private void listPlayShareDeleteAndRefresh() throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "Rec");
        dir.mkdirs();
        // Two real files with different modification times; gone.mp4 gets a database entry but no
        // file.
        File first = video(dir, "first.mp4", 1600000000000L);
        File second = video(dir, "second.mp4", 1700000000000L);
        MyRecordsDBHelper db = new MyRecordsDBHelper();
        // Timestamps are passed as strings; the list is expected newest first by these values:
        // gone.mp4, then second.mp4, then first.mp4.
        db.insertintoDB(app, "first.mp4", dir.getPath() + "/", "1600000000000");
        db.insertintoDB(app, "second.mp4", dir.getPath() + "/", "1700000000000");
        db.insertintoDB(app, "gone.mp4", dir.getPath() + "/", "1800000000000");
        // the shadow retriever knows every opened file as a 5 s video
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // Every descriptor maps to the same key, so the metadata added below answers for
                // any file the activity opens.
                return "video";
            }
        });
        // A duration of 5000 ms is expected to appear in the rows as 00:05.
        ShadowMediaMetadataRetriever.addMetadata("video", MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");

        MyRecordingsActivity a = open();
        RecyclerView rv = a.findViewById(R.id.recyclerview);
        assertEquals(3, rv.getAdapter().getItemCount());
        // gone.mp4 has no file to read, so its duration text stays empty.
        assertRow(row(rv, 0), "gone.mp4", dir.getPath() + "/", "");
        assertRow(row(rv, 1), "second.mp4", dir.getPath() + "/", "00:05");
        assertRow(row(rv, 2), "first.mp4", dir.getPath() + "/", "00:05");
        // The upload date is the stored timestamp in the pattern used by date.
        assertEquals(date(1700000000000L), text(row(rv, 1), R.id.uploaddate));

        row(rv, 1).findViewById(R.id.play_layout).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // other apps get a content URI with read access, which reads the same file
        Uri content = Uri.parse("content://brivinex.scribe_r.fileprovider/root" + second.getCanonicalPath());
        // The path is canonical, as in the expected URI, so a symlinked storage path still
        // compares equal.
        assertEquals(content, play.getData());
        assertEquals("video/mp4", play.getType());
        // The bit test passes for any flag set that includes the read grant.
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver must return the file's own bytes, which proves that
        // the URI resolves to that file.
        assertReads(second, content);

        row(rv, 1).findViewById(R.id.share_layout).performClick();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps another intent in EXTRA_INTENT, and that intent carries the same
        // content URI in EXTRA_STREAM and also grants read access.
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(content, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // a row whose file is gone offers to drop the entry
        row(rv, 0).findViewById(R.id.play_layout).performClick();
        // Yes on the offer drops gone.mp4: three rows become two, both in the list and in the
        // table.
        answer(DialogAction.POSITIVE);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(2, stored());

        // delete asks first: No keeps it, Yes drops the row and the file
        row(rv, 0).findViewById(R.id.delete_layout).performClick();
        // second.mp4 is now row 0, since gone.mp4 was removed; No must leave its file in place.
        answer(DialogAction.NEGATIVE);
        assertTrue(second.exists());
        row(rv, 0).findViewById(R.id.delete_layout).performClick();
        answer(DialogAction.POSITIVE);
        assertFalse(second.exists());
        // Both the list and the table shrink to one entry, first.mp4.
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("first.mp4", text(row(rv, 0), R.id.filename));
        assertEquals(1, stored());

        // pull to refresh reloads from the database
        db.insertintoDB(app, "third.mp4", dir.getPath() + "/", "1900000000000");
        pull(a.findViewById(R.id.swipeRefreshLayout));
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("third.mp4", text(row(rv, 0), R.id.filename));
        assertEquals("first.mp4", text(row(rv, 1), R.id.filename));
    }

    @Test
    public void overlappingLoadsListEachRecordingOnce() {
        MyRecordsDBHelper db = new MyRecordsDBHelper();
        db.insertintoDB(app, "a.mp4", "/Rec/", "1600000000000");
        db.insertintoDB(app, "b.mp4", "/Rec/", "1700000000000");
        final ArrayList<Runnable> queued = new ArrayList<>();
        // Tasks are queued instead of run, so both loads are pending at the same moment.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        // the resume load is still running when the user leaves and comes back
        MyRecordingsActivity a = Robolectric.buildActivity(MyRecordingsActivity.class).setup().pause().resume().get();
        // Two loads are queued: one from the first resume and one from the resume after pause.
        assertEquals(2, queued.size());
        // Both loads run back to back on the test thread; idle then delivers their results, which
        // were posted to the main looper.
        for (Runnable r : queued) {
            r.run();
        }
        idle();
        // Two entries must give two rows, so the second load must not add to the rows of the
        // first.
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void noRecordingsSaysSo() {
        // No entries are inserted in this test, so the load finds an empty table.
        MyRecordingsActivity a = open();
        TextView message = a.findViewById(R.id.loading_textView);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("You do not have any recordings!", message.getText().toString());
    }

    @Test
    public void drawerOpensPickedVideoAndHelp() {
        // The folder is saved as a tree URI, which the picker is expected to use as its initial
        // location.
        Uri folder = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Rec");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_outputpath_uri", folder.toString()).commit();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the start recorded during launch, so the next read is the picker.
        shadowOf(m).clearNextStartedActivities();
        NavigationView nav = m.findViewById(R.id.nav_view);

        nav.getMenu().performIdentifierAction(R.id.nav_my_recording, 0);
        Intent pick = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("video/mp4", pick.getType());
        assertEquals(folder, pick.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        Uri video = DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Rec/talk.mp4");
        // receiveResult returns the document as if the picker had chosen it.
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video));
        // The chosen URI is passed on unchanged to a viewer, typed video/mp4.
        Intent player = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(video, player.getData());
        assertEquals("video/mp4", player.getType());

        nav.getMenu().performIdentifierAction(R.id.nav_my_help, 0);
        assertEquals(FAQActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the screen with its loads run in place, then lets the list lay out. */
    private MyRecordingsActivity open() {
        // Runs each task on the calling thread, so the load finishes within setup; idle then
        // delivers the posted results and layout.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
                r.run();
            }
        });
        MyRecordingsActivity a = Robolectric.buildActivity(MyRecordingsActivity.class).setup().get();
        idle();
        return a;
    }

    /**
     * Writes the file's name as its content, so every file has distinct bytes, then sets the
     * modification time.
     */
    private static File video(File dir, String name, long modified) throws IOException {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(name.getBytes());
        out.close();
        f.setLastModified(modified);
        return f;
    }

    private void assertReads(File f, Uri uri) throws IOException {
        // Opened through the app's content resolver, so the URI goes through its provider, not the
        // file system directly.
        InputStream in = app.getContentResolver().openInputStream(uri);
        assertArrayEquals(Files.readAllBytes(f.toPath()), in.readAllBytes());
        in.close();
    }

    private static View row(RecyclerView rv, int position) {
        // A position that is not laid out gives a null holder, and this line then throws
        // NullPointerException.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void assertRow(View row, String name, String folder, String duration) {
        assertEquals(name, text(row, R.id.filename));
        assertEquals(folder, text(row, R.id.pathname));
        assertEquals(duration, text(row, R.id.text_duration));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String date(long millis) {
        // Uses the test JVM's default locale and time zone.
        return new SimpleDateFormat("MMM dd, yyyy HH:mm").format(new Date(millis));
    }

    private static void answer(DialogAction which) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(which).performClick();
        idle();
    }

    private int stored() {
        // Counts rows directly in the table, independent of the list shown on screen.
        MyRecordingsDB db = new MyRecordingsDB(app).open();
        Cursor c = db.queryAll();
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    /** A finger dragged down from the top of the list, far enough to refresh. */
    private static void pull(SwipeRefreshLayout s) {
        // Every event shares the down time t and has a rising event time; the finger lands at y 10
        // in the middle of the width.
        long t = SystemClock.uptimeMillis();
        float x = s.getWidth() / 2f;
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Moves step 30 px from y 40 to y 1000, so 33 moves cover a 990 px drag before the lift.
        for (int y = 40; y <= 1000; y += 30) {
            s.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, 1000, 0));
        // Two seconds of looper time let the spinner animation run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
