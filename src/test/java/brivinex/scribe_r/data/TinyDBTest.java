/*
 * One test runs a single TinyDB through an empty read, a put, an overwrite and clear(). A setting
 * is written to the app's default preferences first, so its survival after clear() can be checked.
 */
package brivinex.scribe_r.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * TinyDB's rules: lists keep their order, an absent list is empty, keys are independent, and
 * clear() drops the lists but not the app's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class TinyDBTest {

    @Test
    public void listsKeepOrderAndClearDropsOnlyTheLists() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() rather than apply(), so the value is stored before TinyDB is created and before
        // the last assertion reads it back.
        settings.edit().putString("pref_outputpath", "/out/").commit();
        TinyDB tb = new TinyDB(app);
        assertTrue(tb.getList("IMAGES").isEmpty());

        // The entries contain a comma, a space and double quotes, so the stored form must keep
        // such characters inside one entry without splitting or altering it.
        ArrayList<String> images = new ArrayList<>(Arrays.asList("/p/z, 2.png", "/p/a.jpg", "/p/\"m\".png"));
        tb.putList("IMAGES", images);
        tb.putList("OTHER", new ArrayList<>(Arrays.asList("/q/x.png")));
        // A fresh TinyDB has to read the list back from storage, which shows the list is not just
        // held in tb's memory.
        assertEquals(images, new TinyDB(app).getList("IMAGES"));
        tb.putList("IMAGES", new ArrayList<>(Arrays.asList("/p/a.jpg")));
        assertEquals(Arrays.asList("/p/a.jpg"), tb.getList("IMAGES"));
        assertEquals(Arrays.asList("/q/x.png"), tb.getList("OTHER"));

        tb.clear();
        assertTrue(tb.getList("IMAGES").isEmpty());
        assertTrue(tb.getList("OTHER").isEmpty());
        assertEquals("/out/", settings.getString("pref_outputpath", null));
    }
}
