/*
 * Host stand-in for a device's MediaRecorder state rules. Robolectric's recorder keeps its state
 * but takes every call in any state; a device's throws IllegalStateException for a call out of
 * order. This one keeps those rules for the calls that begin and end a recording.
 */
package brivinex.scribe_r.host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Sources may be set only before the output format, start() only once prepared, and stop() only
 * while recording.
 */
@Implements(MediaRecorder.class)
public class ShadowStrictMediaRecorder extends ShadowMediaRecorder {

    @Implementation
    @Override
    protected void setAudioSource(int source) {
        require("setAudioSource", STATE_INITIAL, STATE_INITIALIZED);
        super.setAudioSource(source);
    }

    @Implementation
    @Override
    protected void setVideoSource(int source) {
        require("setVideoSource", STATE_INITIAL, STATE_INITIALIZED);
        super.setVideoSource(source);
    }

    @Implementation
    @Override
    protected void start() {
        require("start", STATE_PREPARED);
        super.start();
    }

    @Implementation
    @Override
    protected void stop() {
        require("stop", STATE_RECORDING);
        super.stop();
    }

    private void require(String call, int... states) {
        for (int state : states) {
            if (getState() == state) {
                return;
            }
        }
        throw new IllegalStateException(call + " called in an invalid state: " + getState());
    }
}
