/*
 * Shows a PDF one page at a time behind a drawing layer, so the user can annotate each page and
 * record the screen as video. A PdfRenderer opened from a stored content URI renders each page
 * into a screen-sized bitmap. Turning a page can first save a screenshot of the annotated view,
 * then clears the annotations. Recording needs the screen capture grant. On API 26 and up, the
 * grant and video settings go to a foreground service. Below that, the activity itself owns a
 * MediaProjection and a VirtualDisplay that feeds the MediaRecorder surface, and it starts the
 * recorder when a countdown ends. The stop button, onPause and onDestroy end a recording, and some
 * of these paths log its name, path and time in the records database.
 */
package brivinex.scribe_r.views.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.pdf.PdfRenderer;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import java.io.IOException;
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

/**
 * Holds the renderer state, the recording objects and the UI flags that its framework callbacks
 * and click listeners share on the main thread.
 */
public class PDFRenderActivity extends AppCompatActivity {

    /**
     * Request code for the screen capture intent; onActivityResult ignores results that carry any
     * other code.
     */
    private static final int PERMISSION_CODE = 1;
    /**
     * Maps Surface rotation constants to degree values; initRecorder reads it when it sets the
     * recorder's orientation hint.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    /**
     * Recording size in pixels, filled by setVideoSize from pref_video_size; it sizes the virtual
     * display and the recorder, and is passed to the service.
     */
    private int DISPLAY_HEIGHT;
    private int DISPLAY_WIDTH;
    RelativeLayout back;
    ImageView color;
    private CountDownAnimation countDownAnimation;
    private TextView countdowntv;
    /**
     * The single page open on renderer; it must be closed before the next openPage call, and
     * closeRenderer closes it on destroy.
     */
    private PdfRenderer.Page currentPage;
    private MyRecordsDBHelper recordsDb;
    DrawView drawView;
    ImageView erase;
    private LinearLayout toolsLayoutA;
    private LinearLayout toolsLayoutB;
    ListView l_colors;
    ImageView left;
    private MediaProjection mMediaProjection;
    private MediaProjectionCallback mMediaProjectionCallback;
    private MediaRecorder mMediaRecorder;
    private MediaProjectionManager mProjectionManager;
    private int mScreenDensity;
    private VirtualDisplay mVirtualDisplay;
    /**
     * Full output path, rebuilt from preferences on each start, by initRecorder and by
     * onActivityResult on API 26 and up.
     */
    private String outputfilename;
    private LinearLayout pageLayout;
    TextView pageNo;
    ProgressBar progressBar;
    ImageView pdfView;
    private LinearLayout pdfll;
    PdfRenderer renderer;
    ImageView reset;
    ImageView right;
    /**
     * Display rotation stored by initRecorder; onActivityResult sends this stored value to the
     * service as ROTATION.
     */
    private int rotation;
    ImageView save;
    private SaveScreenshots saveScreenshots;
    /**
     * Real screen size in pixels from getDisplayMetrics; displayPDF uses it as the page bitmap
     * size.
     */
    private int screen_height;
    private int screen_width;
    /**
     * Intent of the foreground service, created in onActivityResult on API 26 and up; stopService
     * is called with this same intent.
     */
    private Intent service;
    ImageView settings;
    private ShowSnack showSnack;
    private SharedPreferences preferences;
    ImageView stop;
    private SystemUI systemUI;
    private TinyDB tinyDb;
    Toolbar toolbar;
    ImageView undo;
    /**
     * Set true only in onActivityResult after the capture grant; the stop button, onPause and the
     * projection callback clear it.
     */
    private boolean isRecording = false;
    /**
     * Zero-based index of the shown page; the label shows it plus one.
     */
    private int current_SlideNo = 0;
    /**
     * Toggled by the settings button; it holds the value that the next click passes to
     * showLayouts.
     */
    private boolean isVisible = true;
    /**
     * True until the first countdown ends. While it is true, the output name is pref_filename as
     * stored; after that, each start generates a new name and writes it back to pref_filename.
     */
    private boolean flag_first_recording = true;
    /**
     * Camera profile constant sent to the service as CAMPROFILE.
     */
    private int cam_profile = CamcorderProfile.QUALITY_HIGH;

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: preferences are read before initViews, which uses them, and
        // getDisplayMetrics and loadPDF run before displayPDF, which needs the screen size and the
        // renderer.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdfrenderactivity);
        setTitle(null);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        preferences=PreferenceManager.getDefaultSharedPreferences(this);

        // Only "Device Portrait" locks the screen to sensor portrait; every other size, including
        // "Device Landscape", gets sensor landscape.
        String pref = preferences.getString("pref_video_size", "HD");
        if(pref.equals("Device Portrait")){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        showSnack=new ShowSnack();
        tinyDb=new TinyDB(this);
        getDisplayMetrics();
        initViews();
        setVideoSize(preferences.getString("pref_video_size", "HD"));
        loadPDF();
        // openPage throws IllegalArgumentException when page 0 is out of range, as in a document
        // with no pages; a null renderer is handled inside displayPDF instead.
        try {
            displayPDF(0);// show the first page on the screen when the activity is loaded
        }catch (IllegalArgumentException e){
            Toasty.makeText(this,"Cannot display PDF (Invalid Format)",-1);
            finish();
        }

        // Created after initViews, but the listeners that use it run only on a click, by which
        // time it is set.
        saveScreenshots = new SaveScreenshots();

        View decorView = getWindow().getDecorView();
        systemUI = new SystemUI(decorView);
        systemUI.hideSystemUI();

        //screen density for the virtual display
        DisplayMetrics metrics = new DisplayMetrics();
        // The density in dpi is used for the virtual display below API 26 and is sent to the
        // service as SD.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenDensity = metrics.densityDpi;
        // One recorder is kept for the activity's lifetime; initRecorder resets it before
        // configuring it again, and onDestroy releases it.
        mMediaRecorder = new MediaRecorder();
        // Supplies the capture permission intent and, below API 26, the MediaProjection built from
        // the grant.
        mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    //set video size
    private void setVideoSize(String video_size) {
        // Matching ignores case, and any value not listed falls to 640x360. For example, "HD"
        // gives 1360x768 and "XGA" gives 1024x768.
        if(video_size.equalsIgnoreCase("SVGA")){
            DISPLAY_WIDTH = 800;
            DISPLAY_HEIGHT= 600;
        } else if(video_size.equalsIgnoreCase("WSVGA")){
            DISPLAY_WIDTH = 1024;
            DISPLAY_HEIGHT= 600;
        }else if(video_size.equalsIgnoreCase("XGA")){
            DISPLAY_WIDTH = 1024;
            DISPLAY_HEIGHT = 768;
        }else if(video_size.equalsIgnoreCase("XGA+")){
            DISPLAY_WIDTH = 1152;
            DISPLAY_HEIGHT = 864;
        }else if(video_size.equalsIgnoreCase("WXGA")){//720p
            DISPLAY_WIDTH =  1280;
            DISPLAY_HEIGHT=720;
        }else if(video_size.equalsIgnoreCase("SXGA")){
            DISPLAY_WIDTH =  1280;
            DISPLAY_HEIGHT=1024;
        }
        else if(video_size.equalsIgnoreCase("HD")){
            DISPLAY_WIDTH =  1360;
            DISPLAY_HEIGHT=768;
        }
        else if(video_size.equalsIgnoreCase("Device Portrait")){
            // Device Portrait takes width and height from the Constants helpers in that order, and
            // Device Landscape below takes them swapped.
            DISPLAY_WIDTH = Constants.getDeviceWidth(this);
            DISPLAY_HEIGHT = Constants.getDeviceHeight(this);
        }
        else if(video_size.equalsIgnoreCase("Device Landscape")){
            DISPLAY_WIDTH = Constants.getDeviceHeight(this);
            DISPLAY_HEIGHT = Constants.getDeviceWidth(this);
        }
        else if(video_size.equalsIgnoreCase("HD+")){//1080p
            DISPLAY_WIDTH =  1920;
            DISPLAY_HEIGHT=1080;
        }
        else{//360p
            DISPLAY_WIDTH =640;
            DISPLAY_HEIGHT=360;
            // Only the fallback sets cam_profile, to the same value it already starts with.
            cam_profile = CamcorderProfile.QUALITY_HIGH;
        }
    }

    /**
     * Binds every view first, because the listeners and the visibility rules below use the fields.
     */
    private void initViews() {
        drawView = findViewById(R.id.graphics);
        undo = findViewById(R.id.imageView_undo);
        erase = findViewById(R.id.imageView_erase);
        stop = findViewById(R.id.imageView_stop);
        color = findViewById(R.id.imageView_palette);
        l_colors = findViewById(R.id.list_color);
        pageLayout = findViewById(R.id.pageLayout);
        toolsLayoutA = findViewById(R.id.l_a);
        toolsLayoutB = findViewById(R.id.l_b);
        settings = findViewById(R.id.settings);
        left = findViewById(R.id.imageView_left);
        right = findViewById(R.id.imageView_right);
        pageNo = findViewById(R.id.text_pageno);
        progressBar = findViewById(R.id.progressBar);
        save = findViewById(R.id.imageView_save);
        pdfView = findViewById(R.id.pdf_background);
        pdfll = findViewById(R.id.pdfLinearLayout);
        back = findViewById(R.id.background);
        reset = findViewById(R.id.imageView_pdf_reset);
        countdowntv = findViewById(R.id.countdowntv);

        // With annotations off, the drawing layer and its buttons are GONE, and the color list
        // never gets an adapter.
        boolean use_annotations=preferences.getBoolean("pref_use_annotations",true);
        if (use_annotations){
            drawView.setVisibility(View.VISIBLE);
            save.setVisibility(View.VISIBLE);
            undo.setVisibility(View.VISIBLE);
            color.setVisibility(View.VISIBLE);

            //colors list
            ArrayList<Integer> colorList = new ArrayList<Integer>() {
                {
                    add(0);
                    add(1);
                    add(2);
                    add(3);
                    add(4);
                    add(5);
                    add(6);

                }
            };

            // The positions 0 to 6 given to the adapter must stay in step with the switch in the
            // list's click listener, which maps each position to a color.
            ColorListAdapter cla = new ColorListAdapter(this, colorList);
            l_colors.setAdapter(cla);
        }else{
            drawView.setVisibility(View.GONE);
            save.setVisibility(View.GONE);
            undo.setVisibility(View.GONE);
            color.setVisibility(View.GONE);
        }



        //clicking left button
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                progressBar.setVisibility(View.VISIBLE);

                String pdf_name=preferences.getString("pref_inputpath_pdf","Capture.pdf");
                boolean save_image=preferences.getBoolean("pref_save_image_annotations",true);
                if (save_image){
                    // The caption runs from the last '/' up to the last four characters, so
                    // "docs/Lecture.pdf" gives "/Lecture": the slash is kept and ".pdf" is
                    // dropped.
                    String caption_img= pdf_name.substring(pdf_name.lastIndexOf("/"), pdf_name.length()-4);
                    String name_img=saveScreenshots.getScrshotName(caption_img);
                    // The screenshot is saved before the index changes, so it holds the page being
                    // left with its annotations. Index 2 gives the suffix "_page2". It is also
                    // saved on the first page, where no move follows.
                    saveScreenshots.saveScreenshot(name_img + "_page" + current_SlideNo, back, preferences);
                }

                if (current_SlideNo > 0) {
                    current_SlideNo = current_SlideNo - 1;
                    // The drawing layer is shared by all pages, so strokes are cleared before the
                    // next page is drawn.
                    drawView.clearAllAnnotations();
                    displayPDF(current_SlideNo);
                }
                progressBar.setVisibility(View.INVISIBLE);
            }
        });

        //clicking right button
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                progressBar.setVisibility(View.VISIBLE);
                //get pdf name
                String pdf_name = preferences.getString("pref_inputpath_pdf", "Capture.pdf");
                // The page count bounds the move below. For example, with 5 pages, index 3 moves
                // to 4, and at index 4 nothing changes apart from the screenshot.
                int noOfPages = renderer.getPageCount();
                boolean save_image = preferences.getBoolean("pref_save_image_annotations", true);
                if (save_image) {
                    String caption_img = pdf_name.substring(pdf_name.lastIndexOf("/") , pdf_name.length()-4);
                    String name_img = saveScreenshots.getScrshotName(caption_img);
                    saveScreenshots.saveScreenshot(name_img + "_page" + current_SlideNo, back, preferences);
                }

                if (current_SlideNo < noOfPages - 1) {
                    current_SlideNo = current_SlideNo + 1;
                    if (current_SlideNo == noOfPages) {
                    } else {
                        drawView.clearAllAnnotations();
                        displayPDF(current_SlideNo);
                    }
                }
                progressBar.setVisibility(View.INVISIBLE);
            }
        });

        //colorlist
        l_colors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Each position sets a paint color and closes the list; a position outside 0 to 6
                // does nothing and leaves the list open.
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

                }
            }
        });

        //open color selection
        color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list stays open until a color is picked.
                l_colors.setVisibility(View.VISIBLE);
            }
        });

        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.onClickUndo();
            }
        });

        //reset to delete all annotations and go back to the first page
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                // Clears strokes and jumps to index 0, but saves no screenshot, unlike the arrow
                // buttons.
                drawView.clearAllAnnotations();
                current_SlideNo = 0;
                displayPDF(current_SlideNo);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });

        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API 26 this button both starts and stops recording. On API 26 and up it
                // only stops one, since starting goes through the menu.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    //below oreo
                    if (isRecording) {
                        stop.setBackgroundResource(R.drawable.ic_fiber_manual_record_black_24dp);
                        isRecording = false;
                        // stop before reset; reset returns the recorder to its idle state so
                        // sources can be set again on the next start. During the countdown the
                        // recorder has not started and stop() throws, which is ignored.
                        try {
                            mMediaRecorder.stop();
                        } catch (RuntimeException e) {
                        }
                        mMediaRecorder.reset();
                        // Releases the virtual display and the projection, so the next start asks
                        // for the capture grant again.
                        stopScreenSharing();
                        getSupportActionBar().show();
                        settings.setVisibility(View.INVISIBLE);
                        //save record to DB
                        recordsDb = new MyRecordsDBHelper();
                        // The logged name is read from pref_filename. Later starts write their
                        // generated name there first, so the record matches the file written.
                        String name = preferences.getString("pref_filename", "Capture") + ".mp4";
                        String path = preferences.getString("pref_outputpath", "/");
                        // The record's date is the current time in milliseconds as text.
                        String created = Calendar.getInstance().getTimeInMillis() + "";
                        recordsDb.insertintoDB(PDFRenderActivity.this, name, path, created);
                        String fullpath = path + name;
                        showSnack.showSnack(PDFRenderActivity.this, fullpath);//success message
                        showLayouts(true);
                    } else {
                        //start recording
                        stop.setBackgroundResource(R.drawable.ic_stop_black_24dp);
                        // initRecorder prepares the recorder. shareScreen then asks for the grant
                        // if no projection exists, or starts recording at once.
                        initRecorder();
                        shareScreen();
                    }
                }else{
                    if (isRecording) {
                        stop.setBackgroundResource(R.drawable.ic_fiber_manual_record_black_24dp);
                        isRecording = false;

                        // The service owns the recorder here, so the activity only stops it and
                        // restores the UI.
                        stopService(service);
                        getSupportActionBar().show();
                        settings.setVisibility(View.INVISIBLE);
                        showLayouts(true);
                    }
                }
            }
        });

        //show or hide the tools layouts
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showLayouts gets the value from before the flip. The first click (true) shows
                // the tools and stores false, and the next click hides them.
                if(isVisible){
                    showLayouts(isVisible);
                    isVisible =false;
                }else{
                    showLayouts(isVisible);
                    isVisible =true;
                }
            }
        });

        // The icon becomes an empty drawable, but the button stays clickable, which is what the
        // toast tells the user.
        if (preferences.getBoolean("pref_replace_settings", false)) {
            settings.setImageResource(R.drawable.empty_white_drawable);
            Toasty.makeText(this, "During a recording, click top right of this screen to open/close tools menu", 1);
        }
        if(preferences.getBoolean("toolsdialog",true)){
            showSnack.showToolsDialog(this);
            // The flag is written at once with commit, so the tools dialog appears only on the
            // first launch.
            preferences.edit().putBoolean("toolsdialog",false).commit();
        }

        // Clear all annotations
        erase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawView.clearAllAnnotations();
            }
        });

        // save screenshot
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same naming as the page buttons, using the current zero-based page index.
                String pdf_name = preferences.getString("pref_inputpath_pdf", "Capture.pdf");
                String caption_img = pdf_name.substring(pdf_name.lastIndexOf("/"),pdf_name.length()-4);
                String name_img = saveScreenshots.getScrshotName(caption_img);
                saveScreenshots.saveScreenshot(name_img + "_page" + current_SlideNo, back, preferences);
            }
        });
    }

    private void loadPDF() {
        // Reads the stored content URI. If opening fails, renderer stays null, and displayPDF's
        // NullPointerException handler closes the activity. A file the renderer refuses is closed.
        Uri pdfUri = Uri.parse(preferences.getString("pref_inputpath_pdf_uri", "/"));
        // Declared outside the try so that the catch can close it. On success, PdfRenderer takes
        // ownership of the descriptor and closes it when the renderer is closed.
        ParcelFileDescriptor file = null;
        try {
            file = getContentResolver().openFileDescriptor(pdfUri, "r");
            renderer = new PdfRenderer(file);
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (file != null) file.close();
            } catch (IOException ignored) {
            }
        }
    }

    //To display the page in parameter
    private void displayPDF(int pageNo) {
        try {
            // Close currentpage if not already closed. This is necessary before
            // opening or creating another page with the renderer
            if (currentPage != null) {
                currentPage.close();
            }

            //opening new page from renderer
            currentPage = renderer.openPage(pageNo);

            //converting page to bitmap
            Bitmap bitmap = Bitmap.createBitmap(screen_width, screen_height, Bitmap.Config.ARGB_8888);
            // The bitmap has the full screen size, not the page's aspect ratio, and with a null
            // clip and transform the page is scaled to fit it. For a 1080x2340 screen, ARGB_8888
            // takes 1080*2340*4 = 10,108,800 bytes per page.
            currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            // Set the bitmap in the ImageView
            pdfView.setImageBitmap(bitmap);

            //update the pageNo
            upDatePageCountText(pageNo);
        }catch (NullPointerException e){
            Toasty.makeText(this, "Cannot display PDF (Invalid Format)", -1);
            finish();

        }
    }

    /**
     * A recording in progress is stopped and logged when the activity is paused, so it does not
     * keep running in the background. On API 26 and up that means stopping the service.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Code to handle when the app goes to the background
        if (isRecording) {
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
            // Does nothing on API 26 and up, where the activity never creates a virtual display.
            stopScreenSharing();
            getSupportActionBar().show();
            settings.setVisibility(View.INVISIBLE);

            //store time,name and path into Db
            recordsDb = new MyRecordsDBHelper();
            String name = preferences.getString("pref_filename", "Capture") + ".mp4";
            String path = preferences.getString("pref_outputpath", "/");
            String created = Calendar.getInstance().getTimeInMillis() + "";
            recordsDb.insertintoDB(this, name, path, created);
            String fullpath = path + name;
            Toasty.makeText(this, "Recording stopped and saved at " + fullpath, 0);
            // Brings back the system bars that the countdown end hides.
            systemUI.showSystemUI();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRecording) {
            // On API 26 and up, only the service started for this recording is stopped; nothing is
            // logged here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
                Intent launchService = new Intent(getApplicationContext(), MyForegroundService.class);

                boolean isWorking = (PendingIntent.getBroadcast(getApplicationContext(), 0,
                        launchService,
                        flags) != null);

                if (isWorking)
                {
                    stopService(service);
                }

            } else {
                //below oreo version
                mMediaRecorder.stop();
                // Below API 26, the recorder and projection are shut down and the record is logged
                // before the shared cleanup below.
                mMediaRecorder.reset();
                stopScreenSharing();
                getSupportActionBar().show();

                settings.setVisibility(View.INVISIBLE);
                //store the time,name and path into Db
                recordsDb = new MyRecordsDBHelper();
                String name = preferences.getString("pref_filename", "Capture") + ".mp4";
                String path = preferences.getString("pref_outputpath", "/");
                String created = Calendar.getInstance().getTimeInMillis() + "";
                recordsDb.insertintoDB(this, name, path, created);
                String fullpath = path + name;
                Toasty.makeText(getApplicationContext(), "Recording Stopped and saved at " + fullpath, 0);
            }
        }
        // The projection and the recorder are released and the renderer closed on every destroy,
        // whether or not a recording was running.
        destroyMediaProjection();
        // The recorder cannot be used after release; onDestroy is its last use.
        mMediaRecorder.release();
        isRecording = false;
        try {
            closeRenderer();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finish();
    }

    //returns after permission is asked
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the capture grant request is handled here.
        if (requestCode != PERMISSION_CODE) {
            return;
        }
        // A denied grant returns to the recordings screen and closes this activity.
        if (resultCode != RESULT_OK) {
            Toasty.makeText(this, "Screen Cast Permission Denied", -1);
            Constants.gotorecActivity(this);
            finish();
            return;
        }
        // The UI enters recording mode before the branch: the action bar and tools are hidden and
        // the settings button is shown.
        isRecording = true;
        getSupportActionBar().hide();
        showLayouts(false);
        settings.setVisibility(View.VISIBLE);
        stop.setBackgroundResource(R.drawable.ic_stop_black_24dp);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (resultCode == 0) {
                return;
            }

            // First recording uses the stored name; later ones use a generated name, written to
            // pref_filename so that the logged record matches.
            if (flag_first_recording) {
                outputfilename = preferences.getString("pref_outputpath", "/") + preferences.getString("pref_filename", "Capture") + ".mp4";
            } else {
                String outputPath = preferences.getString("pref_outputpath", "/");
                String fileName=Constants.getName();
                preferences.edit().putString("pref_filename",fileName).commit();
                outputfilename = outputPath + fileName + ".mp4";
            }

            service = new Intent(this, MyForegroundService.class);

            service.putExtra("code", resultCode);
            service.putExtra("data", data);

            //pass the orientation according to the resolution
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                service.putExtra("DWIDTH",DISPLAY_WIDTH);
                service.putExtra("DHEIGHT",DISPLAY_HEIGHT);
            } else {
                if (!preferences.getString("pref_video_size", "HD").equals("Device Portrait")) {
                    service.putExtra("DWIDTH", DISPLAY_WIDTH);
                    service.putExtra("DHEIGHT", DISPLAY_HEIGHT);
                }else{
                    //portrait orientation
                    service.putExtra("DWIDTH", DISPLAY_HEIGHT);
                    service.putExtra("DHEIGHT", DISPLAY_WIDTH);
                }
            }

            service.putExtra("SD", mScreenDensity);
            service.putExtra("OFILENAME", outputfilename);
            service.putExtra("ROTATION", rotation);

            service.putExtra("CAMPROFILE", cam_profile);
            //start service
            startForegroundService(service);
            // On API 26 and up, the countdown only drives the UI; the activity does not start a
            // recorder when it ends.
            startCountDown();

        }else {
            //below oreo

            mMediaProjectionCallback = new MediaProjectionCallback();
            // The callback is registered so that a projection stopped from elsewhere shuts the
            // recorder down.
            mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
            mMediaProjection.registerCallback(mMediaProjectionCallback, null);
            // The recorder is already prepared by initRecorder, so its surface exists; recording
            // itself starts when the countdown ends.
            mVirtualDisplay = createVirtualDisplay();

            startCountDown();
        }
    }

    private void startCountDown(){
        countdowntv.setVisibility(View.VISIBLE);

        // The delay is stored as text; a non-numeric value makes parseInt throw
        // NumberFormatException. The default "3" counts three seconds.
        int time = Integer.parseInt(preferences.getString("pref_video_delay","3"));
        countDownAnimation = new CountDownAnimation(countdowntv, time);
        countDownAnimation.start();
        countDownAnimation.setCountDownListener(new CountDownAnimation.CountDownListener() {
            @Override
            public void onCountDownEnd(CountDownAnimation animation) {
                countdowntv.setText("Start");
                countdowntv.setVisibility(View.GONE);
                // From here on, each later start gets a generated file name.
                flag_first_recording = false;
                systemUI.hideSystemUI();
                // A recording stopped during the countdown is not started.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && isRecording) {
                    mMediaRecorder.start();
                }
            }
        });
    }

    //method called when we need to start recording ie start the record button is pressed
    //and also used internally within the activity
    private void shareScreen() {
        // The first start has no projection, so it asks for the grant and returns;
        // onActivityResult then takes over.
        if (mMediaProjection == null) {
            //start the dialog to ask for screenrecording access
            startActivityForResult(mProjectionManager.createScreenCaptureIntent(), PERMISSION_CODE);
            return;
        }
        mVirtualDisplay = createVirtualDisplay();
        mMediaRecorder.start();
    }

    private void stopScreenSharing() {
        // With no virtual display there is nothing to release, and the projection is left as it
        // is.
        if (mVirtualDisplay == null) {
            return;
        }
        mVirtualDisplay.release();
        Toasty.makeText(getBaseContext(), "Recording stopped", 1);
        destroyMediaProjection();
    }

    private VirtualDisplay createVirtualDisplay() {
        // The recorder's surface exists only after prepare, so initRecorder must have run before
        // this call.
        return mMediaProjection.createVirtualDisplay("MainActivity",
                DISPLAY_WIDTH, DISPLAY_HEIGHT, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaRecorder.getSurface(), null /*Callbacks*/, null
                /*Handler*/);
    }

    private void initRecorder() {
        try {
            // On API 26 and up the service records, so a recorder prepared by an earlier start was
            // never started; reset() returns it to the initial state before it is configured again.
            mMediaRecorder.reset();
            // MediaRecorder needs this order: sources, then the output format, then the file, size
            // and encoders, then prepare.
            if (preferences.getBoolean("pref_include_audio", true)) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
            }


            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

            if (flag_first_recording) {
                outputfilename = preferences.getString("pref_outputpath", "/") + preferences.getString("pref_filename", "Capture") + ".mp4";

            } else {
                String outputPath = preferences.getString("pref_outputpath", "/");
                String fileName=Constants.getName();
                preferences.edit().putString("pref_filename",fileName).commit();
                outputfilename = outputPath + fileName + ".mp4";
            }

            // Always QUALITY_HIGH here. It supplies the video bitrate and frame rate, and the
            // audio settings when pref_audio_size is not "HIGH".
            CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            mMediaRecorder.setOutputFile(outputfilename);

            // Landscape uses width by height. Portrait with other sizes swaps them, so HD becomes
            // 768x1360.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mMediaRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);
            } else {
                if (!preferences.getString("pref_video_size", "HD").equals("Device Portrait")) {
                    mMediaRecorder.setVideoSize(DISPLAY_HEIGHT, DISPLAY_WIDTH);
                } else {
                    // Device Portrait already holds the portrait size.
                    mMediaRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);
                }
            }

            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            if (preferences.getBoolean("pref_include_audio", true)) {
                if (preferences.getString("pref_audio_size", "HIGH").equals("HIGH")) {
                    //choosing advanced settings for audio recording
                    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    mMediaRecorder.setAudioChannels(2);
                    mMediaRecorder.setAudioSamplingRate(48000);
                    // 156 * 1000 gives 156,000 bits per second for 48 kHz stereo AAC.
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
            // Stored in the field so that onActivityResult can send it to the service.
            rotation = getWindowManager().getDefaultDisplay().getRotation();
            int orientation = ORIENTATIONS.get(rotation + 90);
            mMediaRecorder.setOrientationHint(orientation);
            // prepare must succeed before getSurface is used in createVirtualDisplay.
            mMediaRecorder.prepare();

        } catch (IOException e) {
            e.printStackTrace();
            Toasty.makeText(getApplicationContext(), "Failed to initialize, please try to save recording under a different folder or try changing video resolution", -1);
            Constants.gotorecActivity(this);
            finish();
        } catch (IllegalStateException ex) {
            Toasty.makeText(getApplicationContext(), "Screencast Permission Denied", -1);
            systemUI.showSystemUI();
            finish();
        }
    }

    private void destroyMediaProjection() {
        // The null check makes repeated calls harmless; onDestroy calls this even when
        // stopScreenSharing already has.
        if (mMediaProjection != null) {
            // Unregistering first means that the stop below does not call back into
            // MediaProjectionCallback.
            mMediaProjection.unregisterCallback(mMediaProjectionCallback);
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            if (isRecording) {
                isRecording = false;
                mMediaRecorder.stop();
                mMediaRecorder.reset();
            }
            // Cleared first so that the destroyMediaProjection call inside stopScreenSharing skips
            // stopping it again.
            mMediaProjection = null;
            stopScreenSharing();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds the rotate and start items.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Rotate flips the requested orientation but leaves DISPLAY_WIDTH and DISPLAY_HEIGHT as
        // they are, so a toast hints at the matching Device size.
        switch (item.getItemId()) {

            case R.id.rotate:
                switch (getResources().getConfiguration().orientation) {
                    case Configuration.ORIENTATION_LANDSCAPE:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        String pref = preferences.getString("pref_video_size", "HD");
                        if(!pref.equals("Device Portrait")){
                            Toasty.makeText(this,"For best results , please use the Device Portrait video resolution",1);
                        }
                        break;
                    case Configuration.ORIENTATION_PORTRAIT:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        pref = preferences.getString("pref_video_size", "HD");
                        if(!pref.equals("Device Portrait")){
                            //no need to show
                        }else{
                            Toasty.makeText(this,"For best results , please use the Device Landscape video resolution",1);
                        }
                        break;
                    case Configuration.ORIENTATION_UNDEFINED:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        break;
                    default:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                break;

            case R.id.start:
                // Menu start: prepare the recorder, get or ask for the projection, and hide the
                // tools.
                initRecorder();
                shareScreen();
                showLayouts(false);
                break;
            case android.R.id.home:
                // The up arrow returns to the recordings screen and closes this activity.
                Constants.gotorecActivity(this);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //To update the page displayed
    private void upDatePageCountText(int temp_page_no) {
        // Index 0 of a 12-page document shows "1/12".
        int pageCount = renderer.getPageCount();
        pageNo.setText((temp_page_no + 1) + "/" + pageCount);
    }

    private void showLayouts(boolean chk) {
        // INVISIBLE keeps the toolbars' space, so the page does not shift when they hide.
        if (chk) {
            toolsLayoutA.setVisibility(View.VISIBLE);
            toolsLayoutB.setVisibility(View.VISIBLE);
        } else {
            toolsLayoutA.setVisibility(View.INVISIBLE);
            toolsLayoutB.setVisibility(View.INVISIBLE);
        }
    }

    //close the renderer
    private void closeRenderer() throws IOException {
        // The open page is closed before the renderer, which must have no page open when it
        // closes.
        if (null != currentPage) {
            currentPage.close();
        }
        if (null != renderer) {
            renderer.close();
        }
    }

    //To get dimensions of phone's screen
    private void getDisplayMetrics() {
        // Starts with the metrics size, then replaces it with getRealSize through reflection,
        // which includes the system bar areas. If the call fails, the metrics values stay.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        screen_width = outMetrics.widthPixels;
        screen_height = outMetrics.heightPixels;
        try {
            Point realSize = new Point();
            Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
            screen_width = realSize.x;
            screen_height = realSize.y;
        } catch (Exception ex) {
        }

    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first; the return to the recordings screen happens only
        // when no recording is running.
        super.onBackPressed();
        if (!isRecording) {
            Constants.gotorecActivity(this);
            finish();
        }
    }

}
