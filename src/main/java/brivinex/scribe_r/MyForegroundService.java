/*
 * Records the screen to a file from a foreground service. onCreate posts the persistent
 * notification. onStartCommand reads the capture consent, display size, density, output file and
 * quality profile from the start intent, then prepares a MediaRecorder, mirrors the screen into
 * its input surface through a MediaProjection virtual display and starts recording. The
 * isRecording flag is shared by onDestroy and the projection's stop callback, so whichever runs
 * first stops the recorder and the other skips it.
 */
package brivinex.scribe_r;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.SparseIntArray;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.util.Calendar;

import brivinex.scribe_r.views.MyRecordsDBHelper;
import brivinex.scribe_r.views.Toasty;
import brivinex.scribe_r.views.activities.DummyActivity;

public class MyForegroundService  extends Service {

    /**
     * Cleared by whichever of onDestroy or the projection callback stops the recorder first, so
     * stop() runs at most once per recording.
     */
    private boolean isRecording = false;

    String outputfilename;

    private int DISPLAY_WIDTH;
    private int DISPLAY_HEIGHT;
    private int rotation;
    int mScreenDensity;
    /**
     * These hold the result code and data of the screen-capture consent, read from the "code" and
     * "data" extras and handed unchanged to getMediaProjection.
     */
    int mResultCode;
    Intent mResultData;

    private MediaRecorder mMediaRecorder;

    private MediaProjectionManager mProjectionManager;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;

    private MediaProjectionCallback mMediaProjectionCallback;
    /**
     * Maps each Surface rotation constant, 0 to 3, to a degree value for setOrientationHint.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    private SharedPreferences spf;
    private int cam_profile;
    @Override
    public void onCreate() {
        super.onCreate();

        spf = PreferenceManager.getDefaultSharedPreferences(this);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // Notification channels exist only from API 26, and the id "default" must match the one
        // the builder uses below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("default","notifications", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("App Notification");
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Intent intent = new Intent(this, DummyActivity.class);
        // Tapping the notification opens DummyActivity; newer Android versions require every
        // PendingIntent to state its mutability, here FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this,"default")
                .setContentTitle("Recorder Service")
                .setContentText("ScreenRecording is in progress")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .build();
        startForeground(1,notification);

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, so no binding is offered.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {

            mProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            // A null intent makes this first read throw NullPointerException, which lands in the
            // "Unknown Error" catch with nothing recorded.
            mResultCode = intent.getIntExtra("code", -1);
            mResultData = intent.getParcelableExtra("data");
            // Width and height must be sent, because their default of 0 reaches setVideoSize and
            // the virtual display unchanged.
            DISPLAY_WIDTH = intent.getIntExtra("DWIDTH", 0);
            DISPLAY_HEIGHT = intent.getIntExtra("DHEIGHT", 0);
            rotation = intent.getIntExtra("ROTATION",90);
            mScreenDensity = intent.getIntExtra("SD",90);
            outputfilename = intent.getStringExtra("OFILENAME");
            cam_profile = intent.getIntExtra("CAMPROFILE",CamcorderProfile.QUALITY_HIGH);
            mMediaRecorder = new MediaRecorder();

            // This must run before createVirtualDisplay, because the recorder's input surface
            // exists only after prepare().
            initRecorders();
            mMediaProjectionCallback = new MediaProjectionCallback();
            // These steps still run if initRecorders failed. An unprepared recorder makes
            // getSurface or start throw IllegalStateException, which is caught below.
            mMediaProjection = mProjectionManager.getMediaProjection(mResultCode, mResultData);
            // A null Handler delivers onStop on the calling thread's looper, the main thread for a
            // service.
            mMediaProjection.registerCallback(mMediaProjectionCallback, null);

            mVirtualDisplay = createVirtualDisplay();

            // The flag is set only once start() has returned, so onDestroy and onStop never call
            // stop() on a recorder that did not start.
            mMediaRecorder.start();
            isRecording = true;
        }
        catch (SecurityException e) {
            Toasty.makeText(this,"Security Error",-1);
        }
        catch(NullPointerException e){
            Toasty.makeText(this,"Unknown Error",-1);
        }
        catch (IllegalStateException e){
            Toasty.makeText(this,"Invalid Video Size Error",-1);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private VirtualDisplay createVirtualDisplay() {
        // AUTO_MIRROR copies the default display into the recorder's surface at the given size and
        // density; the name is only a label.
        return mMediaProjection.createVirtualDisplay("MainActivity",
                DISPLAY_WIDTH, DISPLAY_HEIGHT, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaRecorder.getSurface(), null /*Callbacks*/, null
                /*Handler*/);
    }

    private void initRecorders(){
        try {

            // The audio source must be set before setOutputFormat. The same preference guards the
            // audio encoder below, so encoder settings are applied only when a source exists.
            if(spf.getBoolean("pref_include_audio",true)) {
              mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

            CamcorderProfile profile = CamcorderProfile.get(cam_profile);

            mMediaRecorder.setOutputFile(outputfilename);

            mMediaRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if(spf.getBoolean("pref_include_audio",true)) {

                // The default, HIGH, fixes stereo AAC at 48 kHz and 156000 bit/s; any other value
                // takes codec, channels, bit rate and sample rate from the CamcorderProfile.
                if(spf.getString("pref_audio_size","HIGH").equals("HIGH")) {
                    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    mMediaRecorder.setAudioChannels(2);
                    mMediaRecorder.setAudioSamplingRate(48000);
                    mMediaRecorder.setAudioEncodingBitRate(156000);
                }
                else{
                    mMediaRecorder.setAudioEncoder(profile.audioCodec);
                    mMediaRecorder.setAudioChannels(profile.audioChannels);
                    mMediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
                    mMediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
                }

            }


            // Video bit rate and frame rate always come from the profile, whatever the audio mode.
            mMediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
            mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);



            // The lookup key is the rotation extra plus 90, which matches no ROTATION_* key (0 to
            // 3), so the hint is the SparseIntArray default of 0: the virtual display already
            // mirrors the screen the way it stands.
            int rotationNo = ORIENTATIONS.get(rotation + 90);
            mMediaRecorder.setOrientationHint(rotationNo);
            mMediaRecorder.prepare();

        } catch (IOException e) {
            // prepare() throws IOException when the output file cannot be opened.
            // stopForeground(true) only removes the notification, and the service keeps running.
            Toasty.makeText(this,"Failed to initialize, please try to save recording under a different folder or try changing video resolution",-1);
            stopForeground(true);
        }
        catch(IllegalStateException e){
            Toasty.makeText(this,"Screencast Permission Denied",-1);
            stopForeground(true);
        }
    }

    private void stopScreenSharing() {
        // With no display this returns without touching the projection; onDestroy calls
        // destroyMediaProjection itself for that case.
        if (mVirtualDisplay == null) {
            return;
        }
        mVirtualDisplay.release();
        destroyMediaProjection();
    }

    private void destroyMediaProjection() {
        if (mMediaProjection != null) {
            // Unregistering first keeps stop() from calling back into
            // MediaProjectionCallback.onStop.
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
            // Clearing the field first makes destroyMediaProjection skip unregister and stop,
            // since the projection has already ended.
            mMediaProjection = null;
            stopScreenSharing();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(isRecording) {
            isRecording = false;
            mMediaRecorder.stop();
            mMediaRecorder.reset();
            MyRecordsDBHelper myRecordsDBHelper = new MyRecordsDBHelper();
            // The record joins the path and filename preferences by plain concatenation, so the
            // path needs a trailing separator: "/sdcard/Movies/" and "Capture" give
            // "/sdcard/Movies/Capture.mp4", and the defaults give "/Capture.mp4".
            String filename = spf.getString("pref_filename","Capture")+".mp4";
            String outputfilepath = spf.getString("pref_outputpath","/");
            String created =""+Calendar.getInstance().getTimeInMillis();
            myRecordsDBHelper.insertintoDB(MyForegroundService.this,filename,outputfilepath,created);
            String outputpath =   outputfilepath + filename;
            Toasty.makeText(MyForegroundService.this,"Recording Stopped and saved at "+outputpath,0);
        }
        // The display, the projection and the recorder are released whether or not a recording
        // ran; after a failed start some of them may not exist.
        stopScreenSharing();
        destroyMediaProjection();
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
        }
    }
}
