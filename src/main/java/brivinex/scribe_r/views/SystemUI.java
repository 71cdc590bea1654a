/*
 * Switches a window between immersive full screen and visible system bars by setting visibility
 * flags on the decor view it is given.
 */
package brivinex.scribe_r.views;

import android.view.View;

public class SystemUI {

    private View decorView;

    public SystemUI(View decorView) {
        this.decorView = decorView;
    }

    public void hideSystemUI() {
        // Add the immersive flags to the current visibility.

        int uiOptions = decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LOW_PROFILE |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }

    public void showSystemUI() {

        // All flags are replaced rather than some being cleared, which leaves only the layout
        // flags, so content keeps its full-screen layout while the bars come back.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

    }
}
