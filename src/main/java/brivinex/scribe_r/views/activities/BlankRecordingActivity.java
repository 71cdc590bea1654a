/*
 * Runs a blank whiteboard screen where the user draws, undoes, clears and saves screenshots while
 * the screen is recorded to a video file. The Start menu item prepares the shared MediaRecorder,
 * then shareScreen asks for screen-capture permission, and the answer arrives in onActivityResult.
 * From Android O on, that answer goes to MyForegroundService as intent extras, along with the
 * video size, density, rotation and output name. Below O, the activity builds the MediaProjection
 * and a virtual display that mirrors into the recorder's surface, and the recorder starts when the
 * countdown ends. The isRecording flag is shared by the stop button, onPause, onDestroy and the
 * projection callback, and each of them checks it before tearing the recording down.
 */
package brivinex.scribe_r.views.activities;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import brivinex.scribe_r.MyForegroundService;
import brivinex.scribe_r.R;
import brivinex.scribe_r.data.Constants;
import brivinex.scribe_r.views.CountDownAnimation;
import brivinex.scribe_r.views.MyRecordsDBHelper;
import brivinex.scribe_r.views.SaveScreenshots;
import brivinex.scribe_r.views.ShowSnack;
import brivinex.scribe_r.views.SystemUI;
import brivinex.scribe_r.views.Toasty;
import brivinex.scribe_r.views.adapters.ColorListAdapter;

public class BlankRecordingActivity extends AppCompatActivity {

    /**
     * Maps each Surface rotation constant to an orientation hint in degrees; it is filled by the
     * static block at the end of the class.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    /**
     * Request code that ties the capture request in shareScreen to its answer in onActivityResult,
     * which ignores any other request code.
     */
    private static final int PERMISSION_CODE = 1;
    RelativeLayout back;
    ImageView color;
    /**
     * Drawing surface whose paint colour, undo and clear are driven by the tool buttons below.
     */
    DrawView drawView;
    ImageView erase;
    /**
     * Shows the countdown before recording; startCountdown makes it visible and its end listener
     * hides it again.
     */
    TextView countdowntv;

    ImageView save;

    ImageView settings;
    ImageView stop;
    ImageView undo;
    private CountDownAnimation countDownAnimation;
    /**
     * Recording size in pixels, set from pref_video_size by setVideoSize; it feeds the virtual
     * display, the recorder and the service extras.
     */
    private int DISPLAY_HEIGHT;
    private int DISPLAY_WIDTH;
    /**
     * flag_first_recording stays true until the first countdown ends, so only the first recording
     * keeps the stored pref_filename; isRecordingStopped gates the open-recording dialog in
     * onResume.
     */
    private boolean flag_first_recording = true, isRecordingStopped = false;
    /**
     * Set when capture permission is granted and cleared by any stop path.
     */
    private boolean isRecording = false;
    /**
     * Toggle for the settings button: true means the next click shows the tool panels.
     */
    private boolean isVisible = true;
    private LinearLayout l_watermark;
    ListView l_colors;
    /**
     * Set only on the pre-O path; while it is null, shareScreen asks for capture permission again.
     */
    private MediaProjection mMediaProjection;
    private MediaProjectionCallback mMediaProjectionCallback;
    private MediaRecorder mMediaRecorder;
    private MediaProjectionManager mProjectionManager;
    private int mScreenDensity;
    private VirtualDisplay mVirtualDisplay;
    /**
     * Full path of the current video: output path, then file name, then .mp4.
     */
    private String outputfilename;
    private SharedPreferences preferences;
    /**
     * Display rotation read in initRecorder and passed to the service as the ROTATION extra.
     */
    private int rotation;
    private MyRecordsDBHelper recordsDb;
    private SaveScreenshots saveScreenshots;


    private ShowSnack showSnack;

    /**
     * Camcorder profile whose video bit rate, frame rate and, unless audio is HIGH, audio settings
     * are copied into the recorder; it is also sent to the service as CAMPROFILE.
     */
    private int cam_profile = CamcorderProfile.QUALITY_HIGH;


    private LinearLayout toolsPanelTop;
    private LinearLayout toolsPanelBottom;

    Toolbar toolbar;
    private SystemUI systemUI;
    /**
     * Intent that starts MyForegroundService on O and up, kept so the same intent can stop it; it
     * is null until the first granted capture on that path.
     */
    private Intent service;

    /**
     * Reads the preferences for orientation and video size, finds the views, sets every listener,
     * and creates the recorder and the projection manager once for the activity's life.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.blankrecordingactivity);
        //initialize admob
        MobileAds.initialize(BlankRecordingActivity.this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        //clear title
        setTitle(null);

        //init and show toolbar
        toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        //determine orientation
        if(preferences.getString("pref_video_size","HD").equals("Device Portrait")){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);}
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }


        drawView = findViewById(R.id.graphics);
        undo = findViewById(R.id.imageView_undo);
        erase = findViewById(R.id.imageView_erase);
        stop = findViewById(R.id.imageView_stop);
        back = findViewById(R.id.background);
        color = findViewById(R.id.imageView_palette);
        l_colors = findViewById(R.id.list_color);
        toolsPanelTop = findViewById(R.id.l_a);
        toolsPanelBottom = findViewById(R.id.l_b);
        l_watermark = findViewById(R.id.l_watermark);
        countdowntv = findViewById(R.id.countdowntv);

        save = findViewById(R.id.imageView_save);
        settings = findViewById(R.id.settings);

        // Must run before any recording, because DISPLAY_WIDTH and DISPLAY_HEIGHT are read by
        // initRecorder, createVirtualDisplay and onActivityResult.
        setVideoSize(preferences.getString("pref_video_size","HD"));
        saveScreenshots = new SaveScreenshots();
        showSnack = new ShowSnack();

        View decorView = getWindow().getDecorView();
        systemUI = new SystemUI(decorView);
        // Positions 0 to 6 match the cases of the colour click listener below.
        ArrayList<Integer> arrayList = new ArrayList<Integer>() {{
            add(0);
            add(1);
            add(2);
            add(3);
            add(4);
            add(5);
            add(6);
        }};

        l_colors.setAdapter(new ColorListAdapter(BlankRecordingActivity.this, arrayList));

        systemUI.hideSystemUI();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The density is used for the virtual display and is sent to the service as SD.
        mScreenDensity = metrics.densityDpi;

        // One recorder is reused for every recording. initRecorder resets it to the initial state
        // before configuring it again; onDestroy releases it.
        mMediaRecorder = new MediaRecorder();
        mProjectionManager = (MediaProjectionManager) getSystemService
                (Context.MEDIA_PROJECTION_SERVICE);


        l_colors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Each of the seven positions sets one colour and closes the list; any other
                // position does nothing and leaves the list open.
                switch (i) {
                    case 0:
                        drawView.setPaint(Color.BLACK);
                        l_colors.setVisibility(View.GONE);
                        break;
                    case 1:
                        drawView.setPaint(Color.GRAY);
                        l_colors.setVisibility(View.GONE);
                        break;
                    case 2:
                        drawView.setPaint(Color.BLUE);
                        l_colors.setVisibility(View.GONE);
                        break;
                    case 3:
                        drawView.setPaint(Color.GREEN);
                        l_colors.setVisibility(View.GONE);
                        break;
                    case 4:
                        drawView.setPaint(Color.RED);
                        l_colors.setVisibility(View.GONE);
                        break;
                    case 5:
                        drawView.setPaint(Color.YELLOW);
                        l_colors.setVisibility(View.GONE);
                        break;
                    case 6:
                        drawView.setPaint(Color.MAGENTA);
                        l_colors.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        });

        color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The palette button only opens the list; choosing a colour closes it.
                l_colors.setVisibility(View.VISIBLE);
            }
        });

        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawView.onClickUndo();
            }
        });

        // Below O this button both stops and restarts a recording; from O on it only stops one,
        // and a click while not recording does nothing.
        stop.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (isRecording) {
                        stop.setBackgroundResource(R.drawable.ic_fiber_manual_record_black_24dp);
                        isRecording = false;
                        isRecordingStopped = true;

                        // stop() throws RuntimeException when no valid data was received, for
                        // example when stopping right after starting, or during the countdown. It
                        // is swallowed so reset and the rest of the cleanup still run.
                        try{mMediaRecorder.stop();}catch (RuntimeException r) {

                        }
                        mMediaRecorder.reset();
                        stopScreenSharing();

                        //show action bar after stopping recording
                        getSupportActionBar().show();
                        settings.setVisibility(View.INVISIBLE);

                        // Stores the finished file by name, folder and creation time. The name
                        // comes from pref_filename, which initRecorder has already replaced for
                        // the second and later recordings.
                        recordsDb = new MyRecordsDBHelper();
                        String filename = preferences.getString("pref_filename", "Capture") + ".mp4";
                        String outputpath = preferences.getString("pref_outputpath", "/");
                        // The record's date is the current time in milliseconds, as a string.
                        String created = "" + Calendar.getInstance().getTimeInMillis();
                        recordsDb.insertintoDB(BlankRecordingActivity.this, filename, outputpath, created);
                        showLayouts(true);
                        isRecordingStopped = false;


                    } else {
                        // Restarting takes the same steps as the Start menu item: prepare the
                        // recorder, then share the screen, which asks for permission again when no
                        // projection is held.
                        stop.setBackgroundResource(R.drawable.ic_stop_black_24dp);
                        initRecorder();
                        shareScreen();
                    }
                } else {
                    if (isRecording) {
                        stop.setBackgroundResource(R.drawable.ic_fiber_manual_record_black_24dp);
                        isRecording = false;
                        isRecordingStopped = true;
                        // The service owns the recording on this path, so stopping it ends the
                        // recording; no database row is written here.
                        stopService(service);


                        //show action bar after stopping recording
                        getSupportActionBar().show();
                        settings.setVisibility(View.INVISIBLE);

                        showLayouts(true);
                        isRecordingStopped = false;
                    }
                }
            }
        });

        erase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the board before clearing it, so each erase leaves a screenshot named
                // pref_filename, an underscore and the current time in whole seconds.
                String time = Long.valueOf(System.currentTimeMillis() / 1000).toString();
                saveScreenshots.saveScreenshot(preferences.getString("pref_filename", "Capture")+"_"+time, back, preferences);
                drawView.clearAllAnnotations();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same naming as erase, so two saves within one second get the same name.
                String time = Long.valueOf(System.currentTimeMillis() / 1000).toString();
                saveScreenshots.saveScreenshot(preferences.getString("pref_filename","Capture")+"_"+time, back, preferences);

            }
        });

        // With this preference the settings icon becomes an empty image, so the button stays
        // clickable while it looks blank.
        if (preferences.getBoolean("pref_replace_settings", false)) {
            settings.setImageResource(R.drawable.empty_white_drawable);
            Toasty.makeText(BlankRecordingActivity.this, "During a recording, click top right of this screen to open/close tools menu", 1);
        }

        // Settings is visible only while recording; clicks alternate between showing and hiding
        // both tool panels, starting with showing.
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isVisible) {
                    showLayouts(isVisible);
                    isVisible = false;
                } else {
                    showLayouts(isVisible);
                    isVisible = true;
                }
            }
        });

        // The watermark is hidden only when the purchased flag is stored as true.
        if (preferences.getBoolean(getString(R.string.PURCHASED), false)) {
            l_watermark.setVisibility(View.GONE);
        } else {
            l_watermark.setVisibility(View.VISIBLE);
        }

        // The tools dialog appears only while the flag is true; commit writes false at once, so
        // the dialog shows a single time.
        if(preferences.getBoolean("toolsdialog",true)){
            showSnack.showToolsDialog(BlankRecordingActivity.this);
            preferences.edit().putBoolean("toolsdialog",false).commit();
        }


    }


    /**
     * Used from Android 13 on; offers to open the saved video through the stored tree URI instead
     * of a file path.
     */
    void showRecordingDialog33() {
        String filename = preferences.getString("pref_filename", "Capture") + ".mp4";
        String outputpath = preferences.getString("pref_outputpath", "/");
        String pathuri = preferences.getString("pref_outputpath_uri", "/");
        new MaterialDialog.Builder(BlankRecordingActivity.this)
                .title("Open Recording")
                .content(filename + " has been saved. Do you want to open it?")
                .positiveText(android.R.string.yes)
                .negativeText(android.R.string.no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // %2F is an encoded slash, so the file name is added inside the URI string
                        // as a child of the chosen folder.
                        Uri pathuri2 = Uri.parse(pathuri+"%2F"+filename);
                        Intent intent = new Intent(Intent.ACTION_VIEW, pathuri2);
                        intent.setDataAndType(pathuri2, "video/mp4");

                        try {
                            // Without an app that plays video, startActivity throws
                            // ActivityNotFoundException, which becomes a toast.
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {

                            Toasty.makeText(BlankRecordingActivity.this, "Please download a Videoplayer to play this recording", -1);

                        }
                        dialog.cancel();


                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Offers to open the last recording only when isRecordingStopped is set, and clears the flag
     * first so the dialog appears once per stop.
     */
    @Override
    protected void onResume() {

        super.onResume();
        String filename = preferences.getString("pref_filename", "Capture") + ".mp4";
        String outputpath = preferences.getString("pref_outputpath", "/");
        String pathuri = preferences.getString("pref_outputpath_uri", "/");
        String ofn = outputpath + filename;
        File output = new File(ofn);
        if (isRecordingStopped) {

            isRecordingStopped = false;



            //API 33 and up save to the chosen tree uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                showRecordingDialog33();
            } else {

                if (output.exists()) {
                    new MaterialDialog.Builder(BlankRecordingActivity.this)
                            .title("Open Recording")
                            .content(filename + " has been saved. Do you want to open it?")
                            .positiveText(android.R.string.yes)
                            .negativeText(android.R.string.no)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse("file://" + ofn), "video/mp4");

                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {

                                        Toasty.makeText(BlankRecordingActivity.this, "Please download a Videoplayer to play this recording", -1);

                                    }
                                    dialog.cancel();


                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }
        }

    }

    /**
     * Maps a size name, ignoring case, to a width and height. For example, WXGA gives 1280 by 720
     * and any unknown name gives 640 by 360. Device Portrait takes the device width and height as
     * they are, and Device Landscape swaps them.
     */
    private void setVideoSize(String videosize) {

        if (videosize.equalsIgnoreCase("SVGA")) {
            DISPLAY_WIDTH = 800;
            DISPLAY_HEIGHT = 600;
        } else if (videosize.equalsIgnoreCase("WSVGA")) {
            DISPLAY_WIDTH = 1024;
            DISPLAY_HEIGHT = 600;
        } else if (videosize.equalsIgnoreCase("XGA")) {
            DISPLAY_WIDTH = 1024;
            DISPLAY_HEIGHT = 768;
        } else if (videosize.equalsIgnoreCase("XGA+")) {
            DISPLAY_WIDTH = 1152;
            DISPLAY_HEIGHT = 864;
        } else if (videosize.equalsIgnoreCase("WXGA")) {
            DISPLAY_WIDTH = 1280;
            DISPLAY_HEIGHT = 720;
        } else if (videosize.equalsIgnoreCase("SXGA")) {
            DISPLAY_WIDTH = 1280;
            DISPLAY_HEIGHT = 1024;
        } else if (videosize.equalsIgnoreCase("HD")) {
            DISPLAY_WIDTH = 1360;
            DISPLAY_HEIGHT = 768;
        } else if (videosize.equalsIgnoreCase("Device Portrait")) {
            DISPLAY_WIDTH = Constants.getDeviceWidth(this);
            DISPLAY_HEIGHT = Constants.getDeviceHeight(this);
        } else if (videosize.equalsIgnoreCase("Device Landscape")) {
            DISPLAY_WIDTH = Constants.getDeviceHeight(this);
            DISPLAY_HEIGHT = Constants.getDeviceWidth(this);
        } else if (videosize.equalsIgnoreCase("HD+")) {
            DISPLAY_WIDTH = 1920;
            DISPLAY_HEIGHT = 1080;
        } else {
            DISPLAY_WIDTH = 640;
            DISPLAY_HEIGHT = 360;
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen ends an active recording and stores it in the records database. From
        // O on the service records; below O the recorder has not started during the countdown.
        if (isRecording) {
            stop.setBackgroundResource(R.drawable.ic_fiber_manual_record_black_24dp);
            isRecording = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopService(service);
            } else {
                try{mMediaRecorder.stop();}catch (RuntimeException r) {

                }
                mMediaRecorder.reset();
            }
            // On O and up this activity never sets mVirtualDisplay, so stopScreenSharing returns
            // at once there.
            stopScreenSharing();

            //show action bar after stopping recording
            getSupportActionBar().show();

            settings.setVisibility(View.INVISIBLE);
            recordsDb = new MyRecordsDBHelper();
            String filename = preferences.getString("pref_filename", "Capture") + ".mp4";
            String outputpath = preferences.getString("pref_outputpath", "/");
            String created = "" + Calendar.getInstance().getTimeInMillis();
            // Unlike the stop button, this path stores a row on every Android version.
            recordsDb.insertintoDB(this, filename, outputpath, created);
            String savedpath = outputpath + filename;
            Toasty.makeText(this, "Recording Stopped and saved at " + savedpath, 0);


            // Shows the system bars again, since the user is leaving the screen.
            systemUI.showSystemUI();

        }

    }

    /**
     * On O and up it stops the service only when PendingIntent.getBroadcast for the service intent
     * returns non-null. Below O it stops and resets the recorder, ends sharing and stores a row,
     * in the same way as the stop button.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRecording) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent launchService = new Intent(getApplicationContext(), MyForegroundService.class);
                int flag;
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // FLAG_IMMUTABLE exists from API 23 (M), so it is added only from that level.
                    flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                } else {
                    flag = PendingIntent.FLAG_UPDATE_CURRENT;
                }

                boolean isWorking = (PendingIntent.getBroadcast(getApplicationContext(), 0,
                        launchService,
                        flag) != null);
                if (isWorking) {
                    stopService(service);
                }


            } else {
                isRecording = false;
                mMediaRecorder.stop();
                mMediaRecorder.reset();
                stopScreenSharing();

                //show action bar after stopping recording
                getSupportActionBar().show();

                settings.setVisibility(View.INVISIBLE);

                recordsDb = new MyRecordsDBHelper();
                String filename = preferences.getString("pref_filename", "Capture") + ".mp4";
                String outputpath = preferences.getString("pref_outputpath", "/");
                String created = "" + Calendar.getInstance().getTimeInMillis();
                recordsDb.insertintoDB(this, filename, outputpath, created);
                String savedpath = outputpath + filename;
                Toasty.makeText(getApplicationContext(), "Recording Stopped and saved at " + savedpath, 0);
            }

        }
        // The projection and the recorder are released whether or not a recording was running.
        destroyMediaProjection();
        mMediaRecorder.release();
        isRecording = false;

    }


    /**
     * A denial shows a toast, calls Constants.gotorecActivity and finishes. A grant marks
     * recording as started, hides the action bar and shows the settings button, then either hands
     * off to the service or builds the projection here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != PERMISSION_CODE) {
            return;
        }


        if (resultCode != RESULT_OK) {
            Toasty.makeText(this, "Screen Cast Permission Denied", -1);
            Constants.gotorecActivity(BlankRecordingActivity.this);
            finish();
            return;
        }
        isRecording = true;
        getSupportActionBar().hide();
        settings.setVisibility(View.VISIBLE);
        stop.setBackgroundResource(R.drawable.ic_stop_black_24dp);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (resultCode != 0) {
                if (flag_first_recording) {
                    // The first recording keeps pref_filename. Later ones get a new name from
                    // Constants.getName, written back to pref_filename so the database row and the
                    // open dialog use it.
                    outputfilename = preferences.getString("pref_outputpath", "/") + preferences.getString("pref_filename", "Capture") + ".mp4";
                } else {
                    String filename = Constants.getName();
                    preferences.edit().putString("pref_filename", filename).commit();
                    outputfilename = preferences.getString("pref_outputpath", "/") + filename + ".mp4";
                }
                service = new Intent(this, MyForegroundService.class);
                service.putExtra("code", resultCode);
                service.putExtra("data", data);
                // In landscape the size is sent as it is; in portrait, Device Portrait is sent
                // with width and height swapped and every other size is sent unswapped.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    service.putExtra("DWIDTH", DISPLAY_WIDTH);
                    service.putExtra("DHEIGHT", DISPLAY_HEIGHT);
                } else {
                    if (preferences.getString("pref_video_size", "HD").equals("Device Portrait")) {
                        service.putExtra("DWIDTH", DISPLAY_HEIGHT);
                        service.putExtra("DHEIGHT", DISPLAY_WIDTH);
                    } else {
                        service.putExtra("DWIDTH", DISPLAY_WIDTH);
                        service.putExtra("DHEIGHT", DISPLAY_HEIGHT);
                    }
                }
                service.putExtra("SD", mScreenDensity);
                service.putExtra("OFILENAME", outputfilename);
                service.putExtra("ROTATION", rotation);
                service.putExtra("CAMPROFILE", cam_profile);


                // The countdown runs alongside the service; on this path its end only hides the
                // text, restores the immersive mode and clears flag_first_recording.
                startForegroundService(service);
                //countdown animation here
                startCountdown();
            }

        } else {

            try {
                mMediaProjectionCallback = new MediaProjectionCallback();
                // The callback is registered before the virtual display is built, so a projection
                // stopped from outside reaches MediaProjectionCallback.
                mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
                mMediaProjection.registerCallback(mMediaProjectionCallback, null);
                // This works only because initRecorder prepared the recorder before shareScreen
                // asked for permission, since the display renders into the recorder's surface.
                mVirtualDisplay = createVirtualDisplay();

                startCountdown();
            } catch (IllegalStateException i) {
                Toasty.makeText(this, "Failed to get surface", -1);
            }

        }

    }

    /**
     * Shows the countdown for pref_video_delay seconds, 3 by default; a stored value that is not a
     * whole number makes parseInt throw NumberFormatException.
     */
    private void startCountdown() {
        countdowntv.setVisibility(View.VISIBLE);
        int delay=Integer.parseInt(preferences.getString("pref_video_delay","3"));
        countDownAnimation = new CountDownAnimation(countdowntv, delay);
        countDownAnimation.start();
        countDownAnimation.setCountDownListener(new CountDownAnimation.CountDownListener() {
            @Override
            public void onCountDownEnd(CountDownAnimation animation) {
                countdowntv.setText("Start");
                countdowntv.setVisibility(View.GONE);
                // After the first countdown ends, every later recording takes a fresh name.
                flag_first_recording = false;
                systemUI.hideSystemUI();

                // From O on, MyForegroundService does the recording, so only older versions start
                // the recorder here, unless the recording was stopped during the countdown.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && isRecording)
                    mMediaRecorder.start();
            }
        });

    }

    /**
     * Without a projection, it asks for capture permission and leaves the rest to
     * onActivityResult. While a projection is still held, it mirrors into a new virtual display
     * and starts the recorder at once, with no countdown.
     */
    private void shareScreen() {
        if (mMediaProjection == null) {
            startActivityForResult(mProjectionManager.createScreenCaptureIntent(), PERMISSION_CODE);
            return;
        }
        mVirtualDisplay = createVirtualDisplay();
        mMediaRecorder.start();
    }

    /**
     * Releases the virtual display, then the projection; it returns without a toast when no
     * virtual display exists.
     */
    private void stopScreenSharing() {

        if (mVirtualDisplay == null) {
            return;
        }
        mVirtualDisplay.release();
        Toasty.makeText(getBaseContext(), "Recording stopped", 0);
        destroyMediaProjection();

    }

    /**
     * Mirrors the screen at DISPLAY_WIDTH by DISPLAY_HEIGHT and the screen density into the
     * recorder's input surface. The recorder must already be prepared with the SURFACE video
     * source, because getSurface is valid only after prepare.
     */
    private VirtualDisplay createVirtualDisplay() {

        return mMediaProjection.createVirtualDisplay("MainActivity",
                DISPLAY_WIDTH, DISPLAY_HEIGHT, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaRecorder.getSurface(), null , null);


    }

    /**
     * Configures the shared recorder in the order MediaRecorder requires: sources, output format,
     * output file, size and encoders, rates, orientation hint, and prepare last.
     */
    private void initRecorder() {
        try {
            // From O on the service records, so a recorder prepared by an earlier start was never
            // started; reset() returns it to the initial state before it is configured again.
            mMediaRecorder.reset();

            // The audio source is set only when audio is included, and the audio encoder settings
            // below follow the same preference.
            if (preferences.getBoolean("pref_include_audio", true)) {

                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);

            }
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            if (flag_first_recording) {
                outputfilename = preferences.getString("pref_outputpath", "/") + preferences.getString("pref_filename", "Capture") + ".mp4";
            } else {
                String filename = Constants.getName();
                preferences.edit().putString("pref_filename", filename).commit();
                outputfilename = preferences.getString("pref_outputpath", "/") + filename + ".mp4";
            }

            // The QUALITY_HIGH profile supplies the video bit rate and frame rate, and also the
            // audio settings when pref_audio_size is not HIGH.
            CamcorderProfile camcorderProfile = CamcorderProfile.get(cam_profile);
            mMediaRecorder.setOutputFile(outputfilename);


            //change size if user chose portrait
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mMediaRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);
            } else {
                if (preferences.getString("pref_video_size", "HD").equals("Device Portrait")) {
                    // Device Portrait already holds the portrait size.
                    mMediaRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);
                } else {
                    mMediaRecorder.setVideoSize(DISPLAY_HEIGHT, DISPLAY_WIDTH);
                }
            }
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);


            if (preferences.getBoolean("pref_include_audio", true)) {

                // HIGH audio means AAC, 2 channels, 48000 Hz and 156000 bits per second.
                if (preferences.getString("pref_audio_size", "HIGH").equals("HIGH")) {

                    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                    mMediaRecorder.setAudioChannels(2);
                    mMediaRecorder.setAudioSamplingRate(48000);
                    mMediaRecorder.setAudioEncodingBitRate(156 * 1000);
                } else {

                    mMediaRecorder.setAudioEncoder(camcorderProfile.audioCodec);

                    mMediaRecorder.setAudioChannels(camcorderProfile.audioChannels);
                    mMediaRecorder.setAudioEncodingBitRate(camcorderProfile.audioBitRate);
                    mMediaRecorder.setAudioSamplingRate(camcorderProfile.audioSampleRate);
                }
            }
            mMediaRecorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate);
            mMediaRecorder.setVideoFrameRate(camcorderProfile.videoFrameRate);


            // The rotation is also stored in the field so that onActivityResult can pass it to the
            // service.
            rotation = getWindowManager().getDefaultDisplay().getRotation();
            int orientation = ORIENTATIONS.get(rotation + 90);
            mMediaRecorder.setOrientationHint(orientation);
            mMediaRecorder.prepare();


        } catch (IOException e) {
            e.printStackTrace();
            Toasty.makeText(getApplicationContext(), "Failed to initialize, please try to save recording under a different folder or try changing video resolution", -1);
            Constants.gotorecActivity(BlankRecordingActivity.this);
            finish();

        } catch (IllegalStateException i) {
            Toasty.makeText(getApplicationContext(), "Screencast Permission Denied", -1);
            systemUI.showSystemUI();
            Constants.gotorecActivity(BlankRecordingActivity.this);
            finish();


        }
    }

    /**
     * Unregisters the callback before stopping, so this stop does not run
     * MediaProjectionCallback.onStop; the field is null afterwards, so shareScreen asks for
     * permission next time.
     */
    private void destroyMediaProjection() {
        if (mMediaProjection != null) {
            mMediaProjection.unregisterCallback(mMediaProjectionCallback);

            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);


        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Start prepares the recorder before shareScreen, because the virtual display needs its
     * surface, and hides the tool panels for the recording.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.start:
                initRecorder();

                shareScreen();
                showLayouts(false);
                break;

            case R.id.rotate:

                // Rotate switches between sensor portrait and sensor landscape; square, undefined
                // and any other value fall back to landscape. A toast suggests the video size that
                // suits the new orientation.
                switch (getResources().getConfiguration().orientation) {

                    case Configuration.ORIENTATION_PORTRAIT:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

                        if (preferences.getString("pref_video_size","HD").equals("Device Portrait")) {
                            Toasty.makeText(BlankRecordingActivity.this, "For best results , please use the Device Landscape video resolution", 1);
                        }
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                        if (preferences.getString("pref_video_size","HD").equals("Device Portrait")) {
                            //do nothing
                        } else {
                            Toasty.makeText(BlankRecordingActivity.this, "For best results , please use the Device Portrait video resolution", 1);
                        }
                        break;
                    case Configuration.ORIENTATION_SQUARE:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        break;
                    case  Configuration.ORIENTATION_UNDEFINED:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        break;
                    default:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        break;
                }
                break;
            case android.R.id.home:
                // Home calls Constants.gotorecActivity and finishes this activity.
                Constants.gotorecActivity(BlankRecordingActivity.this);
                finish();
                break;
            default:
                break;

        }


        return super.onOptionsItemSelected(item);
    }


    /**
     * true shows both tool panels; false makes them INVISIBLE, so they keep their space in the
     * layout.
     */
    private void showLayouts(boolean flag) {

        if (flag) {
            toolsPanelTop.setVisibility(View.VISIBLE);
            toolsPanelBottom.setVisibility(View.VISIBLE);
        } else {
            toolsPanelTop.setVisibility(View.INVISIBLE);
            toolsPanelBottom.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The default back handling runs first; only when not recording does it also call
     * Constants.gotorecActivity and finish.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(!isRecording){
            Constants.gotorecActivity(BlankRecordingActivity.this);
            finish();
        }
    }


    /**
     * Runs when the projection stops from outside this class's own stop. It stops the recorder if
     * a recording is running, then clears mMediaProjection before stopScreenSharing so that
     * destroyMediaProjection does not stop it a second time.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            if (isRecording) {
                isRecording = false;
                mMediaRecorder.stop();
                mMediaRecorder.reset();

            }
            mMediaProjection = null;
            stopScreenSharing();
        }
    }


    static {
        // Rotation 0 maps to 90 degrees, 90 to 0, 180 to 270 and 270 to 180.
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }
}
