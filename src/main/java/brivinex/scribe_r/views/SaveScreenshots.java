/*
 * Renders a RelativeLayout into a bitmap and writes it as a PNG under the output folder taken from
 * preferences, showing a red toast if that fails; getScrshotName supplies a fallback file name.
 */
package brivinex.scribe_r.views;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.FileOutputStream;
import java.io.IOException;

import brivinex.scribe_r.data.Constants;

/**
 * Saves screenshots to the users directory.
 */
public class SaveScreenshots {

    /**
     * Draws the view at its current size, so it must already be laid out; a zero width or height
     * makes createBitmap throw, which saveScreenshot catches.
     */
    private Bitmap screenShot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    public void saveScreenshot(String file_name, RelativeLayout DrawingSpace, SharedPreferences io_settings) {

        String saving_path = io_settings.getString("pref_outputpath", "/");
        // The folder and name are joined directly, e.g. "/a/b/" and "lec1" give
        // "/a/b/lec1_annotated.png"; without the preference the folder is "/".
        String image_path = saving_path + file_name + "_annotated.png";

        FileOutputStream fout = null;
        try {

            fout = new FileOutputStream(image_path);
            Bitmap bmp = screenShot(DrawingSpace);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fout);
        } catch (Exception e) {
            e.printStackTrace();
            Toasty.makeText(DrawingSpace.getContext(), "Failed to save the annotations, please try to save under a different folder", -1);
        } finally {
            // fout stays null when the file could not be opened, so only an opened stream is
            // closed.
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


    }

    /**
     * name_from_bundle must be non-null; an empty one is replaced by Constants.getName().
     */
    public String getScrshotName(String name_from_bundle) {
        return (name_from_bundle.equals("")) ? Constants.getName() : name_from_bundle;
    }
}
