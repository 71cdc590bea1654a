/*
 * Shows the help screen's questions and answers from its layout, titled "Help", with an up arrow
 * in the action bar that closes the screen.
 */
package brivinex.scribe_r.views.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import brivinex.scribe_r.R;

/**
 * DESCRIPTION:
 * The help screen: questions and answers about making recordings, opened from the drawer.
 */
public class FAQActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq_layout);
        getSupportActionBar().setTitle("Help");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow reports android.R.id.home; finishing closes this screen, and any other item
        // goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
