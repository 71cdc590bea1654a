/*
 * Host stand-in for a camera's recording profile: the host has no camera, so
 * CamcorderProfile.get(QUALITY_HIGH) would answer null. This Robolectric shadow answers a
 * 1080p / 30 fps H.264 + AAC profile instead, unless a test added its own with
 * ShadowCamcorderProfile.addProfile.
 */
package brivinex.scribe_r.host;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;

/**
 * Shadow of CamcorderProfile whose QUALITY_HIGH profile always exists (camera 0 when none is given).
 */
@Implements(CamcorderProfile.class)
public class ShadowCamcorderProfileHigh extends ShadowCamcorderProfile {

    @Implementation
    protected static CamcorderProfile get(int quality) {
        return get(0, quality);
    }

    @Implementation
    protected static CamcorderProfile get(int cameraId, int quality) {
        if (hasProfile(cameraId, quality)) {
            return ShadowCamcorderProfile.get(cameraId, quality);
        }
        if (quality != CamcorderProfile.QUALITY_HIGH) {
            return null;
        }
        return createProfile(30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4,
                MediaRecorder.VideoEncoder.H264, 17000000, 30, 1920, 1080,
                MediaRecorder.AudioEncoder.AAC, 96000, 2, 48000);
    }
}
