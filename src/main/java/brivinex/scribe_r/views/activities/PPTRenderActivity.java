/*
 * Shows a deck of slide images from TinyDB as a full-screen background, lets the user draw
 * annotations over them with a DrawView, and records the screen while presenting. Slide
 * navigation, undo, erase, color choice and screenshot saving are click listeners set up in
 * onCreate; the navigation, reset and save listeners share current_SlideNo and imageSlides.
 * Recording starts from the options menu: initRecorder prepares the MediaRecorder, shareScreen
 * asks for screen capture permission, and onActivityResult either hands the grant to
 * MyForegroundService (O and later) or mirrors the screen into the recorder's surface through a
 * VirtualDisplay (earlier versions). A countdown comes before capture. Stopping or pausing ends a
 * recording in progress, and destroying the activity also releases the projection and the
 * recorder.
 */
package brivinex.scribe_r.views.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import brivinex.scribe_r.MyForegroundService;
import brivinex.scribe_r.R;
import brivinex.scribe_r.data.Constants;
import brivinex.scribe_r.data.TinyDB;
import brivinex.scribe_r.views.CountDownAnimation;
import brivinex.scribe_r.views.MyRecordsDBHelper;
import brivinex.scribe_r.views.SaveScreenshots;
import brivinex.scribe_r.views.ShowSnack;
import brivinex.scribe_r.views.SystemUI;
import brivinex.scribe_r.views.Toasty;
import brivinex.scribe_r.views.adapters.ColorListAdapter;

public class PPTRenderActivity extends AppCompatActivity {


    DrawView drawView;
    ImageView undo, erase, stop,color,settings,save;
    RelativeLayout back;
    ListView l_colors;
    ImageView left, right;
    TextView pageNo;
    LinearLayout pageLayout,toolLayoutA,toolLayoutB;
    /**
     * Index into imageSlides of the slide on screen. The left and right handlers keep it between 0
     * and size-1, and reset sets it back to 0.
     */
    private int current_SlideNo = 0;
    private ArrayList<String> imageSlides;
    private TinyDB tb;
    ProgressBar progressBar;
    private ShowSnack showSnack;
    private SystemUI systemUI;
    private SaveScreenshots saveScreenshots;
    private SharedPreferences spf;
    /**
     * Toggled by the settings button. True means the next tap shows the tool layouts, and false
     * means it hides them.
     */
    private boolean  isVisible = true;
    Toolbar toolbar;
    private Intent service;
    private TextView countdowntv;
    private CountDownAnimation countDownAnimation;
    private MyRecordsDBHelper recordsDb;
    /**
     * True until the first countdown ends. While it is true, the output file uses the stored
     * pref_filename. After that, each new recording takes a fresh name from Constants.getName and
     * writes it back to pref_filename, so the stop handlers, which read pref_filename, log the
     * same name that was recorded.
     */
    private boolean flag_first_recording = true;
    /**
     * Target video size, set by setVideoSize from pref_video_size and used for the recorder, the
     * virtual display and the extras sent to the service.
     */
    private int DISPLAY_WIDTH,DISPLAY_HEIGHT;
    ImageView reset;
    /**
     * Display rotation captured in initRecorder and forwarded to the service as ROTATION.
     */
    private int rotation;
    /**
     * Request code for the screen capture intent; onActivityResult ignores results that carry any
     * other code.
     */
    private static final int PERMISSION_CODE = 1;
    private int mScreenDensity;
    /**
     * Sent to the service as CAMPROFILE. setVideoSize only ever assigns QUALITY_HIGH, the same as
     * this initial value.
     */
    private int cam_profile = CamcorderProfile.QUALITY_HIGH;
    private MediaProjectionManager mProjectionManager;
    private boolean isRecording=false;
    /**
     * Assigned only in the below-O branch of onActivityResult, so from O on it stays null and
     * shareScreen always asks for permission.
     */
    private MediaProjection mMediaProjection;
    private  String outputfilename;
    /**
     * A single recorder is created in onCreate, reused across recordings through reset(), and
     * released in onDestroy.
     */
    private MediaRecorder mMediaRecorder;
    private VirtualDisplay mVirtualDisplay;
    private MediaProjectionCallback mMediaProjectionCallback;
    /**
     * Maps Surface rotation constants to orientation hint degrees: ROTATION_0 to 90, ROTATION_90
     * to 0, ROTATION_180 to 270 and ROTATION_270 to 180.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pptrenderactivity);
        setTitle(null);
        //noinspection ConstantConditions
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        spf = PreferenceManager.getDefaultSharedPreferences(this);
        // Device Portrait locks the activity to sensor portrait. Every other video size, including
        // the HD default, locks it to sensor landscape, which matches the width-over-height sizes
        // set in setVideoSize.
        if(spf.getString("pref_video_size","HD").equals("Device Portrait")){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);}
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        tb = new TinyDB(this);
        drawView = findViewById(R.id.graphics);
        undo = findViewById(R.id.imageView_undo);
        erase = findViewById(R.id.imageView_erase);
        stop = findViewById(R.id.imageView_stop);
        back =  findViewById(R.id.background);
        color = findViewById(R.id.imageView_palette);
        l_colors = findViewById(R.id.list_color);
        pageLayout = findViewById(R.id.pageLayout);
        toolLayoutA = findViewById(R.id.l_a);
        toolLayoutB = findViewById(R.id.l_b);
        left =  findViewById(R.id.imageView_left);
        right = findViewById(R.id.imageView_right);
        pageNo = findViewById(R.id.text_pageno);
        progressBar = findViewById(R.id.progressBar);
        save = findViewById(R.id.imageView_save);
        settings = findViewById(R.id.settings);
        reset = findViewById(R.id.imageView_image_reset);
        countdowntv = findViewById(R.id.countdowntv);
        // Must run before any recording, because initRecorder and onActivityResult read
        // DISPLAY_WIDTH and DISPLAY_HEIGHT.
        setVideoSize(spf.getString("pref_video_size","HD"));
        saveScreenshots = new SaveScreenshots();
        showSnack = new ShowSnack();

        View decorView = getWindow().getDecorView();
        systemUI = new SystemUI(decorView);
        // Hidden here, hidden again at each countdown end, and shown again when a recording is
        // stopped.
        systemUI.hideSystemUI();

        // With annotations off, the drawing surface and the save, undo and color buttons are set
        // to GONE, so they take no space. The reset, erase and navigation buttons stay.
        if(spf.getBoolean("pref_use_annotations",true)){
            drawView.setVisibility(View.VISIBLE);
            save.setVisibility(View.VISIBLE);
            undo.setVisibility(View.VISIBLE);
            color.setVisibility(View.VISIBLE);
            // Seven entries, 0 to 6, one per color. The list position is what onItemClick switches
            // on, so the order here must match the switch below.
            ArrayList<Integer> colors = new ArrayList<Integer>() {
                {
                    add(0); add(1); add(2); add(3); add(4); add(5); add(6);}
            };

            ListAdapter cAdapter =  new ColorListAdapter( this,colors);
            l_colors.setAdapter(cAdapter);
        }
        else{
            drawView.setVisibility(View.GONE);
            save.setVisibility(View.GONE);
            undo.setVisibility(View.GONE);
            color.setVisibility(View.GONE);
        }


        // IMAGES must hold at least one slide path. get(0) on an empty list throws
        // IndexOutOfBoundsException, which the IOException catch does not cover. A file that
        // cannot be opened only prints the stack trace and leaves the background unset.
        imageSlides = tb.getList("IMAGES");
        try {

            InputStream ims = new FileInputStream( new File(imageSlides.get(0)));
            Bitmap bitmap = BitmapFactory.decodeStream(ims);
            ims.close();
            Drawable drawable = new BitmapDrawable(bitmap);
            back.setBackground(drawable);
            pageLayout.setVisibility(View.VISIBLE);
            current_SlideNo=0;
            // The counter is 1-based: with three slides, the first one reads 1/3.
            pageNo.setText(current_SlideNo+1+"/"+imageSlides.size());

        } catch (IOException e) {
            e.printStackTrace();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Density passed to the virtual display and, from O on, to the service.
        mScreenDensity = metrics.densityDpi;

        mMediaRecorder = new MediaRecorder();
        mProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

        // Saves the current slide before moving, even on the first slide, where no move happens.
        left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                progressBar.setVisibility(View.VISIBLE);
                if(spf.getBoolean("pref_save_image_annotations",true)) {
                    String imageName = imageSlides.get(current_SlideNo);
                    // Keeps the text from the last slash, which stays included, up to the last
                    // four characters, which assumes a three-letter extension: /data/slides/s1.png
                    // gives /s1. A path without a slash makes lastIndexOf return -1, and substring
                    // then throws.
                    String nameshort = imageName.substring(imageName.lastIndexOf("/"), imageName.length() - 4);
                    String scrshotName = saveScreenshots.getScrshotName(nameshort);
                    saveScreenshots.saveScreenshot(scrshotName,back,spf);
                }
                if(current_SlideNo>0){
                    current_SlideNo--;
                    // Annotations belong to one slide, so they are cleared before the next image
                    // is shown.
                    drawView.clearAllAnnotations();
                    try {


                        InputStream ims = new FileInputStream( new File(imageSlides.get(current_SlideNo)));
                        // load image as Drawable
                        Bitmap bitmap = BitmapFactory.decodeStream(ims);
                        ims.close();
                        Drawable drawable = new BitmapDrawable(bitmap);
                        back.setBackground(drawable);
                        pageNo.setText(current_SlideNo+1+"/"+imageSlides.size());

                    } catch (IOException e) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                }
                progressBar.setVisibility(View.INVISIBLE);
            }
        });

        right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                progressBar.setVisibility(View.VISIBLE);
                if(spf.getBoolean("pref_save_image_annotations",true)) {
                    String imageName = imageSlides.get(current_SlideNo);
                    String nameshort = imageName.substring(imageName.lastIndexOf("/"), imageName.length() - 4);
                    String scrshotName = saveScreenshots.getScrshotName(nameshort);
                    saveScreenshots.saveScreenshot(scrshotName,back,spf);
                }

                // Stops at the last index. With 3 slides, index 2 is the last one, and a tap there
                // only saves the screenshot.
                if(current_SlideNo<imageSlides.size()-1 ){
                    current_SlideNo++;
                    if(current_SlideNo==imageSlides.size()) {

                    } else{
                        drawView.clearAllAnnotations();

                        try {
                            InputStream ims = new FileInputStream( new File(imageSlides.get(current_SlideNo)));
                            // load image as Drawable
                            Bitmap bitmap = BitmapFactory.decodeStream(ims);
                            ims.close();
                            Drawable drawable = new BitmapDrawable(bitmap);
                            back.setBackground(drawable);
                            pageNo.setText(current_SlideNo+1+"/"+imageSlides.size());


                        } catch (IOException e) {
                            progressBar.setVisibility(View.INVISIBLE);

                        }
                    }

                }

                progressBar.setVisibility(View.INVISIBLE);
            }
        });

        // Each choice sets the paint color and hides the list again until the palette button
        // reopens it. Positions outside 0 to 6 do nothing.
        l_colors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position){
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
                }
            }
        });

        color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                l_colors.setVisibility(View.VISIBLE);

            }
        });

        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.onClickUndo();
            }
        });

        // Returns to the first slide without saving a screenshot of the current one, unlike the
        // arrow buttons.
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.clearAllAnnotations();
                current_SlideNo = 0;
                try {
                    InputStream ims = new FileInputStream( new File(imageSlides.get(current_SlideNo)));
                    // load image as Drawable
                    Bitmap bitmap = BitmapFactory.decodeStream(ims);
                    ims.close();
                    Drawable drawable = new BitmapDrawable(bitmap);
                    back.setBackground(drawable);
                    pageNo.setText(current_SlideNo+1+"/"+imageSlides.size());

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Below O, this button both starts and stops a recording. From O on, it only stops one,
        // and starting goes through the options menu.
        stop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (isRecording) {
                        stop.setBackgroundResource(R.drawable.ic_fiber_manual_record_black_24dp);
                        isRecording = false;
                        // stop() must come before reset(). reset() returns the recorder to its
                        // idle state, so initRecorder can configure it again. During the
                        // countdown the recorder has not started and stop() throws, which is
                        // ignored.
                        try {
                            mMediaRecorder.stop();
                        } catch (RuntimeException e) {
                        }
                        mMediaRecorder.reset();
                        stopScreenSharing();
                        getSupportActionBar().show();
                        settings.setVisibility(View.INVISIBLE);

                        // The database row uses the current pref_filename. initRecorder has
                        // already updated it to this recording's name when this was not the first
                        // recording.
                        recordsDb = new MyRecordsDBHelper();
                        String outputname = spf.getString("pref_filename", "Capture") + ".mp4";
                        String outputfolder = spf.getString("pref_outputpath", "/");
                        String  tstamp =  "" + Calendar.getInstance().getTimeInMillis();
                        recordsDb.insertintoDB(PPTRenderActivity.this, outputname, outputfolder, tstamp);
                        String saved = outputfolder + outputname;
                        showSnack.showSnack(PPTRenderActivity.this, saved);
                        systemUI.showSystemUI();
                        showLayouts(true);

                    } else {
                        // Starting prepares the recorder, then requests the projection. Capture
                        // itself begins in onActivityResult and the countdown.
                        stop.setBackgroundResource(R.drawable.ic_stop_black_24dp);
                        initRecorder();
                        shareScreen();
                    }
                }
                else{
                    if(isRecording){
                        stop.setBackgroundResource(R.drawable.ic_fiber_manual_record_black_24dp);
                        isRecording = false;
                        // From O on, the foreground service owns the capture, so stopping the
                        // service ends it. No database row is written on this path.
                        stopService(service);
                        getSupportActionBar().show();
                        settings.setVisibility(View.INVISIBLE);
                        showLayouts(true);
                    }
                }
            }
        });

        erase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.clearAllAnnotations();
            }
        });


        // Uses the same naming as the arrow buttons, but always saves, whatever
        // pref_save_image_annotations holds.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String imageName = imageSlides.get(current_SlideNo);
                String nameshort = imageName.substring(imageName.lastIndexOf("/"), imageName.length() - 4);
                String scrshotName = saveScreenshots.getScrshotName(nameshort);
                saveScreenshots.saveScreenshot(scrshotName,back,spf);
            }
        });

        // The settings button becomes a blank image, so the toast tells the user where the hidden
        // toggle is.
        if(spf.getBoolean("pref_replace_settings",false)){
            settings.setImageResource(R.drawable.empty_white_drawable);
            Toasty.makeText(this,"During a recording, click top right of this screen to open/close tools menu",1);
        }

        // isVisible starts true, so the first tap shows the tool layouts that starting a recording
        // hid, and the next tap hides them. The button itself is only visible while recording.
        settings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(isVisible){
                    showLayouts(isVisible);
                    isVisible = false;
                }
                else{
                    showLayouts(isVisible);
                    isVisible = true;
                }

            }
        });

        // The tools dialog appears only once. commit() writes the flag synchronously, so it is
        // already off before onCreate returns.
        if(spf.getBoolean("toolsdialog",true)){
            showSnack.showToolsDialog(this);
            spf.edit().putBoolean("toolsdialog",false).commit();

        }

    }

    /**
     * Maps the pref_video_size text, case-insensitively, to a width and height. HD, the default,
     * gives 1360 by 768, and any unknown text falls back to 640 by 360. The Device entries read
     * the screen through Constants, with width and height swapped for Device Landscape.
     */
    private void setVideoSize(String resolution) {

        if(resolution.equalsIgnoreCase("SVGA")){
            DISPLAY_WIDTH = 800;
            DISPLAY_HEIGHT = 600  ;
        }
        else if(resolution.equalsIgnoreCase("WSVGA")){
            DISPLAY_WIDTH = 1024;
            DISPLAY_HEIGHT = 600  ;
        }
        else if(resolution.equalsIgnoreCase( "XGA")){
            DISPLAY_WIDTH = 1024;
            DISPLAY_HEIGHT = 768 ;
        }
        else if(resolution.equalsIgnoreCase("XGA+")){
            DISPLAY_WIDTH = 1152;
            DISPLAY_HEIGHT = 864 ;
        }
        else if(resolution.equalsIgnoreCase("WXGA")){
            DISPLAY_WIDTH = 1280;
            DISPLAY_HEIGHT = 720 ;
        }
        else if(resolution.equalsIgnoreCase("SXGA")){
            DISPLAY_WIDTH = 1280;
            DISPLAY_HEIGHT = 1024 ;
        }
        else if(resolution.equalsIgnoreCase("HD")) {
            DISPLAY_WIDTH = 1360;
            DISPLAY_HEIGHT = 768;
        }

        else if(resolution.equalsIgnoreCase("Device Portrait")){

            DISPLAY_WIDTH =   Constants.getDeviceWidth(this);
            DISPLAY_HEIGHT = Constants.getDeviceHeight(this);
        }
        else if(resolution.equalsIgnoreCase("Device Landscape")){

            DISPLAY_WIDTH =   Constants.getDeviceHeight(this);
            DISPLAY_HEIGHT = Constants.getDeviceWidth(this);
        }
        else if(resolution.equalsIgnoreCase("HD+")) {
            DISPLAY_WIDTH = 1920;
            DISPLAY_HEIGHT = 1080;
        }
        else {
            DISPLAY_WIDTH = 640;
            DISPLAY_HEIGHT = 360;
            cam_profile = CamcorderProfile.QUALITY_HIGH;
        }


    }



    /**
     * Leaving the screen ends a recording in progress, records the file in the database and shows
     * where it was saved. From O on that means stopping the service.
     */
    @Override
    public void onPause(){
        super.onPause();
        if(isRecording) {
            stop.setBackgroundResource(R.drawable.ic_fiber_manual_record_black_24dp);
            isRecording = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopService(service);
            } else {
                // During the countdown the recorder has not started and stop() throws.
                try {
                    mMediaRecorder.stop();
                } catch (RuntimeException e) {
                }
                mMediaRecorder.reset();
            }
            // Below O, this releases the virtual display and the projection. From O on,
            // mVirtualDisplay is never set in this activity, so the call returns at once.
            stopScreenSharing();
            getSupportActionBar().show();
            settings.setVisibility(View.INVISIBLE);

            // Unlike the stop button's O branch, this path logs the file to the database on every
            // version.
            recordsDb = new MyRecordsDBHelper();
            String outputname = spf.getString("pref_filename", "Capture") + ".mp4";
            String outputfolder = spf.getString("pref_outputpath", "/");
            String tstamp = ""+ Calendar.getInstance().getTimeInMillis();
            recordsDb.insertintoDB(PPTRenderActivity.this,outputname,outputfolder,tstamp);
            String saved = outputfolder+outputname;
            Toasty.makeText(this,"Reocrding stopped and saved at "+saved,0);
            systemUI.showSystemUI();


        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(isRecording) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                Intent launchService = new Intent(getApplicationContext(), MyForegroundService.class);

                // FLAG_IMMUTABLE exists from M on, so it is only added there.
                int flag = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flag |= PendingIntent.FLAG_IMMUTABLE;

                boolean isWorking = PendingIntent.getBroadcast(getApplicationContext(), 0, launchService,
                        flag) != null;

                if (isWorking) stopService(service);

            } else {
                isRecording = false;
                mMediaRecorder.stop();
                mMediaRecorder.reset();
                stopScreenSharing();
                getSupportActionBar().show();
                settings.setVisibility(View.INVISIBLE);

                recordsDb = new MyRecordsDBHelper();
                String outputname = spf.getString("pref_filename", "Capture") + ".mp4";
                String outputfolder = spf.getString("pref_outputpath", "/");
                String tstamp = "" + Calendar.getInstance().getTimeInMillis();
                recordsDb.insertintoDB(PPTRenderActivity.this, outputname, outputfolder, tstamp);
                String saved = outputfolder + outputname;
                Toasty.makeText(getApplicationContext(), "Recording Stopped and saved at " + saved, 0);
            }
        }
        // Always runs, so no projection or recorder outlives the activity.
        destroyMediaProjection();
        // After release() the recorder cannot be reused, so this comes after every other use and
        // runs only here.
        mMediaRecorder.release();
        isRecording = false;

    }

    /**
     * Registered on the projection only below O and called when the projection session ends.
     * mMediaProjection is cleared first, so destroyMediaProjection inside stopScreenSharing skips
     * it, and the next shareScreen asks for permission again.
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

    /**
     * Receives the screen capture result requested by shareScreen. A denial calls
     * Constants.gotorecActivity and finishes. A grant marks recording as started, hides the action
     * bar and shows the settings toggle before the version-specific path runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PERMISSION_CODE) { return; }

        if (resultCode != Activity.RESULT_OK) {
            Toasty.makeText(this, "Screen Cast Permission Denied", -1);
            Constants.gotorecActivity(PPTRenderActivity.this);
            finish();
            return;
        }
        isRecording = true;
        getSupportActionBar().hide();
        settings.setVisibility(View.VISIBLE);
        stop.setBackgroundResource(R.drawable.ic_stop_black_24dp);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (resultCode != 0) {
                // Uses the same naming rule as initRecorder. The chosen name ends up in
                // pref_filename, which the stop paths read when logging.
                if (flag_first_recording){
                    outputfilename = spf.getString("pref_outputpath", "/") + spf.getString("pref_filename", "Capture") +".mp4";
                }
                else{

                    String name = Constants.getName();
                    spf.edit().putString("pref_filename",name).commit();
                    outputfilename = spf.getString("pref_outputpath","/") + name +".mp4";
                }

                service = new Intent(this, MyForegroundService.class);
                service.putExtra("code", resultCode);
                service.putExtra("data", data);
                // Sizes sent to the service: landscape sends width and height as set, and portrait
                // with Device Portrait swaps them. Other sizes in portrait go unswapped, so HD is
                // still sent as 1360 by 768.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    service.putExtra("DWIDTH", DISPLAY_WIDTH);
                    service.putExtra("DHEIGHT",DISPLAY_HEIGHT);
                }
                else{ if(spf.getString("pref_video_size","HD").equals("Device Portrait")){
                    service.putExtra("DWIDTH", DISPLAY_HEIGHT);
                    service.putExtra("DHEIGHT",DISPLAY_WIDTH);

                }else{ service.putExtra("DWIDTH", DISPLAY_WIDTH);
                    service.putExtra("DHEIGHT",DISPLAY_HEIGHT);}

                }
                // The service receives everything it needs to build its own recorder, because from
                // O on this activity's recorder is only prepared, never started.
                service.putExtra("SD", mScreenDensity);
                service.putExtra("OFILENAME",outputfilename);
                service.putExtra("ROTATION",rotation);
                service.putExtra("CAMPROFILE",cam_profile);
                startForegroundService(service);
                startCountDown();
            }

        } else {

            // Below O, the projection is used here directly. Its callback is registered and the
            // screen is mirrored onto the prepared recorder's surface, and the countdown then
            // starts the recorder.
            mMediaProjectionCallback = new MediaProjectionCallback();
            mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
            mMediaProjection.registerCallback(mMediaProjectionCallback, null);
            mVirtualDisplay = createVirtualDisplay();
            startCountDown();

        }
    }

    /**
     * pref_video_delay must hold an integer string; any other text makes parseInt throw. When the
     * countdown ends, flag_first_recording is cleared so later recordings get fresh names. Below
     * O, recording only starts at that point, unless it was stopped during the countdown.
     */
    private void startCountDown() {
        countdowntv.setVisibility(View.VISIBLE);
        int time = Integer.parseInt(spf.getString("pref_video_delay","3"));
        countDownAnimation = new CountDownAnimation(countdowntv, time);
        countDownAnimation.start();
        countDownAnimation.setCountDownListener(new CountDownAnimation.CountDownListener() {
            @Override
            public void onCountDownEnd(CountDownAnimation animation) {
                countdowntv.setText("Start");
                countdowntv.setVisibility(View.GONE);
                flag_first_recording = false;
                systemUI.hideSystemUI();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && isRecording) mMediaRecorder.start();

            }
        });
    }

    /**
     * Takes a ToggleButton; any other view makes the cast throw. Turning it off stops and resets
     * the recorder, tears down the display and prepares the recorder again, so the next check can
     * share at once.
     */
    public void onToggleScreenShare(View view) {
        if (((ToggleButton) view).isChecked()) {
            shareScreen();
        } else {
            mMediaRecorder.stop();
            mMediaRecorder.reset();
            stopScreenSharing();
            initRecorder();
        }
    }

    /**
     * Without a projection, this only asks for capture permission and returns, and
     * onActivityResult continues from there. With a projection still held, it mirrors the screen
     * and starts the recorder at once, with no countdown, so initRecorder must already have
     * prepared it.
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
     * Returns without touching the projection when no virtual display exists. onDestroy still
     * destroys the projection in that case.
     */
    private void stopScreenSharing() {
        if (mVirtualDisplay == null) {
            return;
        }
        mVirtualDisplay.release();
        Toasty.makeText(getBaseContext(),"Recording stopped",1);
        destroyMediaProjection();
    }

    /**
     * Mirrors the screen onto the recorder's input surface at DISPLAY_WIDTH by DISPLAY_HEIGHT. It
     * needs a non-null projection and a prepared recorder, because a surface video source only
     * provides a surface after prepare().
     */
    private VirtualDisplay createVirtualDisplay() {
        return mMediaProjection.createVirtualDisplay("MainActivity",
                DISPLAY_WIDTH, DISPLAY_HEIGHT, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaRecorder.getSurface(), null /*Callbacks*/, null /*Handler*/);
    }

    /**
     * Configures the recorder in the order MediaRecorder requires: sources, then output format,
     * then output file, size and encoders, then prepare(). Video bit rate and frame rate always
     * come from the QUALITY_HIGH profile.
     */
    private void initRecorder() {
        try {
            // From O on the service records, so a recorder prepared by an earlier start was never
            // started; reset() returns it to the initial state before it is configured again.
            mMediaRecorder.reset();
            // The audio source must be set before the output format. When audio is off, it is
            // skipped entirely, and so are the audio encoder settings below.
            if(spf.getBoolean("pref_include_audio",true))
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            String outputfile;
            if (flag_first_recording){
                outputfile = spf.getString("pref_outputpath", "/") + spf.getString("pref_filename", "Capture") +".mp4";
            }
            else{

                String name = Constants.getName();
                spf.edit().putString("pref_filename",name).commit();
                outputfile = spf.getString("pref_outputpath","/") + name +".mp4";
            }
            CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            mMediaRecorder.setOutputFile(outputfile);
            // Landscape uses the size as set. In portrait, Device Portrait keeps it and other
            // sizes are swapped, so HD records at 768 by 1360.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                mMediaRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);
            else{
                if(spf.getString("pref_video_size","HD").equals("Device Portrait")){
                    // Device Portrait already holds the portrait size.
                    mMediaRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);
                }else{
                    mMediaRecorder.setVideoSize(DISPLAY_HEIGHT, DISPLAY_WIDTH);
                }
            }
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if(spf.getBoolean("pref_include_audio",true)) {
                // HIGH fixes AAC stereo at 48000 Hz and 156000 bit/s. Any other value takes the
                // codec, channels, bit rate and sample rate of the QUALITY_HIGH profile.
                if (spf.getString("pref_audio_size", "HIGH").equals("HIGH")) {
                    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    mMediaRecorder.setAudioChannels(2);
                    mMediaRecorder.setAudioSamplingRate(48000);
                    mMediaRecorder.setAudioEncodingBitRate(156000);
                } else {

                    mMediaRecorder.setAudioEncoder(profile.audioCodec);
                    mMediaRecorder.setAudioChannels(profile.audioChannels);
                    mMediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
                    mMediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
                }
            }

            mMediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
            mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);


            // Stored for the service, which receives it as ROTATION.
            rotation = getWindowManager().getDefaultDisplay().getRotation();
            int orientation = ORIENTATIONS.get(rotation + 90);
            mMediaRecorder.setOrientationHint(orientation);
            mMediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            Toasty.makeText(getApplicationContext(),"Failed to initialize, please try to save recording under a different folder or try changing video resolution",-1);
            Constants.gotorecActivity(PPTRenderActivity.this);
            finish();
        } catch (IllegalStateException e){
            Toasty.makeText(getApplicationContext(),"Screencast Permission Denied",-1);
            systemUI.showSystemUI();
            finish();
        }
    }

    /**
     * Unregisters the callback before stop(), so onStop does not run this teardown a second time,
     * and then drops the reference. Does nothing when no projection is held.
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

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // start prepares the recorder, requests capture and hides the tool layouts. rotate flips
        // between sensor portrait and sensor landscape and suggests the matching Device
        // resolution. home calls Constants.gotorecActivity and finishes.
        switch (item.getItemId()){
            case R.id.start:
                initRecorder();
                shareScreen();
                showLayouts(false);
                break;
            case R.id.rotate:
                switch (getResources().getConfiguration().orientation) {
                    // An undefined or unexpected orientation falls back to sensor landscape.
                    case Configuration.ORIENTATION_UNDEFINED:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                        if(!spf.getString("pref_video_size","HD").equals("Device Portrait")){
                            Toasty.makeText(this,"For best results , please use the Device Portrait video resolution",1);

                        }

                        break;
                    case Configuration.ORIENTATION_PORTRAIT:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

                        if(spf.getString("pref_video_size","HD").equals("Device Portrait")){
                            Toasty.makeText(this,"For best results , please use the Device Landscape video resolution",1);
                        }
                        break;
                    default:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        break;
                }
                break;

            case android.R.id.home:

                Constants.gotorecActivity(PPTRenderActivity.this);
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);


    }

    /**
     * INVISIBLE rather than GONE keeps the rows' space reserved while they are hidden.
     */
    private void showLayouts(boolean b) {
        if(b){ toolLayoutA.setVisibility(View.VISIBLE);
            toolLayoutB.setVisibility(View.VISIBLE);}
        else{
            toolLayoutA.setVisibility(View.INVISIBLE);
            toolLayoutB.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();
        if(!isRecording) {
            Constants.gotorecActivity(PPTRenderActivity.this);
            finish();}
    }
}
