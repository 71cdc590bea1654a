/*
 * Host stand-in for the system's screen-capture session (the hidden IMediaProjection binder that
 * the screen-capture consent dialog hands back), which the host lacks.
 */
package brivinex.scribe_r.host;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * A granted screen-capture session. {@link #consentResult()} builds the Intent the consent dialog
 * answers with, so that MediaProjectionManager.getMediaProjection(RESULT_OK, data) returns a working
 * MediaProjection; its stop() reaches the app's MediaProjection.Callback.onStop.
 */
public class FakeMediaProjection extends IMediaProjection.Stub {

    private final List<IMediaProjectionCallback> callbacks = new ArrayList<IMediaProjectionCallback>();
    private boolean stopped;
    private int taskId = -1;
    private ActivityOptions.LaunchCookie launchCookie;

    /**
     * The consent result data of a new session, for onActivityResult(code, RESULT_OK, data).
     */
    public static Intent consentResult() {
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION,
                new FakeMediaProjection().asBinder());
    }

    @Override
    public void start(IMediaProjectionCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Ends the session and tells every registered callback.
     */
    @Override
    public void stop() throws RemoteException {
        stopped = true;
        for (IMediaProjectionCallback callback : new ArrayList<IMediaProjectionCallback>(callbacks)) {
            callback.onStop();
        }
        callbacks.clear();
    }

    @Override
    public boolean canProjectAudio() {
        return false;
    }

    @Override
    public boolean canProjectVideo() {
        return true;
    }

    @Override
    public boolean canProjectSecureVideo() {
        return false;
    }

    @Override
    public int applyVirtualDisplayFlags(int flags) {
        return flags;
    }

    @Override
    public void registerCallback(IMediaProjectionCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void unregisterCallback(IMediaProjectionCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public ActivityOptions.LaunchCookie getLaunchCookie() {
        return launchCookie;
    }

    @Override
    public int getTaskId() {
        return taskId;
    }

    @Override
    public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
        launchCookie = cookie;
    }

    @Override
    public void setTaskId(int id) {
        taskId = id;
    }

    @Override
    public boolean isValid() {
        return !stopped;
    }

    @Override
    public void notifyVirtualDisplayCreated(int displayId) {
    }
}
