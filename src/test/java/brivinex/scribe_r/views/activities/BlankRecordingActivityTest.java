/*
 * Drives BlankRecordingActivity under Robolectric, always reached from MainActivity through
 * chooseOutputFolder and done, with permissions granted and the test storage provider registered
 * before each test. Recording is followed through the start and stop records Robolectric keeps for
 * services. Then MyForegroundService is built from the very intent the board sent, and its
 * MediaRecorder shadow, the recordings database and the final toast are checked. The static
 * helpers done, chooseOutputFolder, stroke and recordTwiceThenLeave are package-visible, and
 * ImagesFlowTest calls recordTwiceThenLeave for the slides screen.
 */
package brivinex.scribe_r.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

import brivinex.scribe_r.MyForegroundService;
import brivinex.scribe_r.R;
import brivinex.scribe_r.data.DB.MyRecordingsDB;
import brivinex.scribe_r.host.ExternalStorageProvider;
import brivinex.scribe_r.host.FakeMediaProjection;

/**
 * J4 (the blank board) and J5 (recording), run from MainActivity with the output folder chosen.
 * The display is big enough for the default HD size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class BlankRecordingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The output folder chosen by chooseOutputFolder as "primary:Movies"; savedBoard and the
     * recording test look for the written files here.
     */
    private final File out = new File(Environment.getExternalStorageDirectory(), "Movies");

    @Before
    public void grantAndServe() {
        // Robolectric then reports these permissions as granted whenever the app checks them.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers the test provider under the same authority used to build the tree URIs below,
        // so those URIs have a provider behind them.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        // The folder must exist before it is chosen and before anything is written into it.
        out.mkdirs();
    }

    /** The folder picker's answer for Movies, given to the settings fragment shown in main. */
    static void chooseOutputFolder(MainActivity main) {
        // Runs pending main-thread work, such as fragment transactions, so the settings fragment
        // is in the container before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment settings = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Hands the fragment a folder-picker style result directly: RESULT_OK and a tree document
        // URI for Movies on the test provider.
        settings.onActivityResult(333, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Movies")));
    }

    /** Presses Done and opens the screen that Done started. */
    static <T extends Activity> ActivityController<T> done(MainActivity main, Class<T> screen) {
        shadowOf(main).clickMenuItem(R.id.done);
        // getNextStartedActivity consumes the recorded intent, so each call to done sees only what
        // this Done click started.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The screen is built from the intent MainActivity sent, so it gets whatever extras Done
        // attached.
        return Robolectric.buildActivity(screen, next).setup();
    }

    /** The start item, then the screen-capture consent granted: the recording service starts. */
    private static void record(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.start);
        // The start item must first ask for screen-capture consent through startActivityForResult;
        // that request is answered here with RESULT_OK and the fake projection data.
        Intent consent = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(consent, Activity.RESULT_OK, FakeMediaProjection.consentResult());
        // The consent reply is what starts the recording service, so the service start is checked
        // only after the result is delivered.
        assertEquals(MyForegroundService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    private static void assertServiceStopped() {
        // getNextStoppedService consumes the oldest unread stop, so each call matches exactly one
        // stop of the service.
        assertEquals(MyForegroundService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    /** Records and stops, records again (the screen stays), then leaves the screen, which ends it. */
    static void recordTwiceThenLeave(ActivityController<? extends Activity> screen) {
        Activity a = screen.get();
        // Trace: start, stop by button, start again; the screen must still be open after the
        // second start, and pausing it must produce the second stop.
        record(a);
        a.findViewById(R.id.imageView_stop).performClick();
        assertServiceStopped();
        record(a);
        assertFalse(a.isFinishing());
        // Pausing stands for leaving the screen, and that alone has to end the running recording.
        screen.pause();
        assertServiceStopped();
    }

    /** Draws a horizontal line at y from x=300 to x=600. */
    static void stroke(View board, float y) {
        // All three events share downTime t and are 10 ms apart, so they form one gesture; x=450
        // in the middle is where the tests sample pixels.
        long t = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 450, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 600, y, 0));
    }

    private ActivityController<BlankRecordingActivity> openBoard() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        chooseOutputFolder(main);
        return done(main, BlankRecordingActivity.class);
    }

    /** The single annotated PNG the board wrote into the output folder, decoded, then removed. */
    private Bitmap savedBoard() {
        // The PNG's name starts with the pref_filename value, followed by digits and
        // "_annotated.png".
        String name = prefs.getString("pref_filename", null);
        File[] files = out.listFiles((dir, f) -> f.matches(name + "_\\d+_annotated\\.png"));
        // Exactly one match is required; deleting the file after decoding keeps the count at one
        // for the next call.
        assertEquals(1, files.length);
        Bitmap png = BitmapFactory.decodeFile(files[0].getPath());
        files[0].delete();
        return png;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void boardDrawsInColoursUndoesSavesErasesAndToggles() {
        BlankRecordingActivity board = openBoard().get();
        // Opening the board shows one dialog and the watermark.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(View.VISIBLE, board.findViewById(R.id.l_watermark).getVisibility());

        ListView colours = board.findViewById(R.id.list_color);
        // The palette button shows the colour list, which has seven entries.
        board.findViewById(R.id.imageView_palette).performClick();
        assertEquals(View.VISIBLE, colours.getVisibility());
        assertEquals(7, colours.getAdapter().getCount());
        View drawView = board.findViewById(R.id.graphics);
        // Drawn before any colour is picked, so it uses the starting colour, black by the check
        // below.
        stroke(drawView, 40);
        // Picking entry 4 hides the list; the next stroke, at y=80, is red by the check below.
        colours.performItemClick(null, 4, 4);
        assertEquals(View.GONE, colours.getVisibility());
        stroke(drawView, 80);

        board.findViewById(R.id.imageView_save).performClick();
        Bitmap png = savedBoard();
        assertEquals(Color.BLACK, png.getPixel(450, 40));
        assertEquals(Color.RED, png.getPixel(450, 80));
        // y=60 lies between the two strokes and must keep the white background.
        assertEquals(Color.WHITE, png.getPixel(450, 60));

        // Undo removes only the last stroke, the red one at y=80.
        board.findViewById(R.id.imageView_undo).performClick();
        board.findViewById(R.id.imageView_save).performClick();
        assertEquals(Color.WHITE, savedBoard().getPixel(450, 80));

        // Erase writes the board out before clearing it: the PNG found right after still has the
        // black line, and the next save shows white there.
        board.findViewById(R.id.imageView_erase).performClick();
        assertEquals(Color.BLACK, savedBoard().getPixel(450, 40));
        board.findViewById(R.id.imageView_save).performClick();
        assertEquals(Color.WHITE, savedBoard().getPixel(450, 40));

        View top = board.findViewById(R.id.l_a), bottom = board.findViewById(R.id.l_b);
        // Three clicks on settings: the first shows the top bar, the second hides both bars, the
        // third shows the bottom bar.
        board.findViewById(R.id.settings).performClick();
        assertEquals(View.VISIBLE, top.getVisibility());
        board.findViewById(R.id.settings).performClick();
        assertEquals(View.INVISIBLE, top.getVisibility());
        assertEquals(View.INVISIBLE, bottom.getVisibility());
        board.findViewById(R.id.settings).performClick();
        assertEquals(View.VISIBLE, bottom.getVisibility());

        // From the landscape qualifiers, rotate asks for sensor portrait.
        shadowOf(board).clickMenuItem(R.id.rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, board.getRequestedOrientation());

        // The shown-dialog list spans the whole test, so a count still at one means this second
        // board, built from the same intent, showed no dialog.
        Robolectric.buildActivity(BlankRecordingActivity.class, board.getIntent()).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void recordingRunsInTheServiceAndEndsStored() throws Exception {
        // A delay of "2" gives the countdown traced below: "2", then "1" one second later, then
        // hidden after another second.
        prefs.edit().putString("pref_video_delay", "2").commit();
        BlankRecordingActivity board = openBoard().get();
        // The expected recording path is the output folder, the pref_filename value and ".mp4".
        String file = out.getPath() + "/" + prefs.getString("pref_filename", null) + ".mp4";

        shadowOf(board).clickMenuItem(R.id.start);
        // The top bar is hidden as soon as start is pressed, before consent is given.
        assertEquals(View.INVISIBLE, board.findViewById(R.id.l_a).getVisibility());
        Intent consent = shadowOf(board).getNextStartedActivityForResult().intent;
        // Matching the platform's screen-capture intent shows the consent request goes to the
        // system's own dialog.
        Intent expected = ((MediaProjectionManager) board.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .createScreenCaptureIntent();
        assertEquals(expected.getComponent(), consent.getComponent());
        Intent grant = FakeMediaProjection.consentResult();
        shadowOf(board).receiveResult(consent, Activity.RESULT_OK, grant);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyForegroundService.class.getName(), started.getComponent().getClassName());
        // The extras carry the recording size, output file, camcorder profile, display rotation
        // and density; 160 is the density of the mdpi qualifier.
        assertEquals(1360, started.getIntExtra("DWIDTH", 0));
        assertEquals(768, started.getIntExtra("DHEIGHT", 0));
        assertEquals(file, started.getStringExtra("OFILENAME"));
        assertEquals(CamcorderProfile.QUALITY_HIGH, started.getIntExtra("CAMPROFILE", -1));
        assertEquals(board.getWindowManager().getDefaultDisplay().getRotation(), started.getIntExtra("ROTATION", -1));
        assertEquals(160, started.getIntExtra("SD", 0));

        TextView countdown = board.findViewById(R.id.countdowntv);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals("2", countdown.getText().toString());
        // Advances the main looper's clock by one second, running the countdown's delayed step.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("1", countdown.getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, countdown.getVisibility());

        // Built from the started intent, so the service sees the same extras; startCommand passes
        // flags 0 and start id 1.
        ServiceController<MyForegroundService> service =
                Robolectric.buildService(MyForegroundService.class, started).create().startCommand(0, 1);
        // The recorder is read from the service's field, and its shadow exposes the output path
        // and state.
        ShadowMediaRecorder recorder = Shadow.extract(
                (MediaRecorder) ReflectionHelpers.getField(service.get(), "mMediaRecorder"));
        assertEquals(file, recorder.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // Tapping the foreground notification is set to open DummyActivity.
        PendingIntent tap = shadowOf(service.get()).getLastForegroundNotification().contentIntent;
        assertEquals(DummyActivity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());

        // Stopping from the board stops the service and shows the top bar again; destroying the
        // service then releases the recorder and ends the projection made from the fake grant.
        board.findViewById(R.id.imageView_stop).performClick();
        assertEquals(MyForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, board.findViewById(R.id.l_a).getVisibility());
        service.destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertFalse(IMediaProjection.Stub.asInterface(
                grant.getExtras().getBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION)).isValid());

        // The stored recording is a single row: title is the file name, path is the folder with a
        // trailing slash, and date is all digits.
        MyRecordingsDB db = new MyRecordingsDB(app).open();
        Cursor rows = db.queryAll();
        assertTrue(rows.moveToFirst());
        assertEquals(1, rows.getCount());
        assertEquals(new File(file).getName(), rows.getString(rows.getColumnIndex("title")));
        assertEquals(out.getPath() + "/", rows.getString(rows.getColumnIndex("path")));
        assertTrue(rows.getString(rows.getColumnIndex("date")).matches("\\d+"));
        rows.close();
        db.close();
        // The confirmation toast carries the full path of the stored file.
        assertTrue(ShadowToast.showedCustomToast("Recording Stopped and saved at " + file, R.id.toast_content));
    }

    @Test
    public void secondRecordingStartsAndLeavingTheBoardEndsIt() {
        recordTwiceThenLeave(openBoard());
    }

    @Test
    public void refusedConsentGoesBackToSettings() {
        BlankRecordingActivity board = openBoard().get();
        shadowOf(board).clickMenuItem(R.id.start);
        Intent consent = shadowOf(board).getNextStartedActivityForResult().intent;
        // A cancelled consent comes back with no data.
        shadowOf(board).receiveResult(consent, Activity.RESULT_CANCELED, null);

        // Refusal shows the toast, opens MainActivity again, finishes the board, and never starts
        // the service.
        assertTrue(ShadowToast.showedCustomToast("Screen Cast Permission Denied", R.id.toast_content));
        assertEquals(MainActivity.class.getName(),
                shadowOf(board).getNextStartedActivity().getComponent().getClassName());
        assertTrue(board.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
