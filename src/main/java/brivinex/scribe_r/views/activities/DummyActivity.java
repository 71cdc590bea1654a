package brivinex.scribe_r.views.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * DESCRIPTION:
 * Opened by the recording notification. It closes at once, which brings the task with the
 * recording screen back to the front.
 */
public class DummyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
