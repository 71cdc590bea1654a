/*
 * Holds preference key strings and request codes, plus static helpers for the app's capture files
 * and screen size. setDisplaySize reads the physical screen size and stores it in the default
 * SharedPreferences under "WIDTH" and "HEIGHT", and the two getters read those values back. The
 * other helpers build timestamped capture names, percent-encode path text, check whether a video
 * file can be created in an output folder, and start MainActivity.
 */
package brivinex.scribe_r.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.Display;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import brivinex.scribe_r.views.activities.MainActivity;

public class Constants {

    public static final String VideoSize="pref_video_size";
    public static final String VideoDelay="pref_video_delay";
    public static final String AudioSize="pref_audio_size";
    public static final String ISRECORDAUDIO="pref_include_audio";
    public static final String ISENABLEANNOTATIONS="pref_use_annotations";
    public static final String ISREPLACETOOLS="pref_replace_settings";
    public static final String RECORDINGNAME="pref_filename";
    public static final String INPUTPATH="pref_inputpath";
    public static final String OUTPUTPATH="pref_outputpath";
    public static final String ISSAVEANNOTATIONS="pref_save_image_annotations";
    public static final String ISIMAGE="pref_image_slide";
    public static final String INPUTPATHPDF="pref_inputpath_pdf";
    public static final String INPUTPATHPDFURI="pref_inputpath_pdf_uri";
    public static final String OUTPUTPATHURI="pref_outputpath_uri";

    /**
     * Each value is written and committed on its own, so both are stored synchronously one after
     * the other.
     */
    public static void setDeviceRes(Context context, int Width, int Height) {
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("WIDTH", Width).commit();
        prefs.edit().putInt("HEIGHT", Height).commit();
    }

    /**
     * Gives 0 until setDeviceRes has stored a height, normally through setDisplaySize.
     */
    public static int getDeviceHeight(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("HEIGHT", 0);
    }

    public static int getDeviceWidth(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("WIDTH", 0);
    }

    public static String getName() {
        // "HH" is the 24-hour clock, so captures made twelve hours apart get different names.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("ddMMyyyyHHmmss");
        // The name is "Capture_" followed by day, month, year, hour, minute and second, so two
        // calls within the same second give the same name.
        String formattedDate = dateFormatter.format(new Date());

        String name = "Capture_" + formattedDate;
        return name;
    }

    /**
     * Percent-encodes each byte of an unsafe char's UTF-8 form as two hex digits, e.g. ' ' (32)
     * gives 32/16=2 and 32%16=0, so "%20".
     */
    public static String escapeURIPathParam(String input) {
        StringBuilder resultStr = new StringBuilder();
        for (char ch : input.toCharArray()) {
            if (isUnsafe(ch)) {
                for (byte b : String.valueOf(ch).getBytes(StandardCharsets.UTF_8)) {
                    resultStr.append('%');
                    resultStr.append(toHex((b & 0xFF) / 16));
                    resultStr.append(toHex((b & 0xFF) % 16));
                }
            } else {
                resultStr.append(ch);
            }
        }
        return resultStr.toString();
    }

    /**
     * Maps 0 to 9 onto '0' to '9' and 10 to 15 onto 'A' to 'F', e.g. 11 gives 'A'+1, which is 'B'.
     * Callers only pass 0 to 15, because (b & 0xFF) is at most 255.
     */
    private static char toHex(int ch) {
        return (char) (ch < 10 ? '0' + ch : 'A' + ch - 10);
    }

    /**
     * Chars above 128 count as unsafe, so they are encoded as their UTF-8 bytes, and so do the
     * space and the listed punctuation. Letters and digits pass through unchanged.
     */
    private static boolean isUnsafe(char ch) {
        if (ch > 128 || ch < 0)
            return true;
        return " %$&+,/:;=?@<>#%".indexOf(ch) >= 0;
    }

    public static void setDisplaySize(Context context, Display display) {
        // The new Point is a scratch object that the reflective call fills with the real size.
        getDisplaySizeV17(context, display, new Point());
    }
    /**
     * Request codes that tell apart the results of the PDF file picker and the output and input
     * folder pickers.
     */
    public static final int PICKPDFFILE_REQUEST_CODE=222;
    public static final int PICKOUTFOLDER_REQUEST_CODE=333;
    public static final int PICKINFOLDER_REQUEST_CODE=444;

    private static void getDisplaySizeV17(Context context, Display display, Point point) {

        try {
            // getRealSize is looked up by reflection, so any failure, whether the method is
            // missing or the invoke fails, reaches the catch, which stores 768 by 1360 instead.
            Method realSize = Display.class.getMethod("getRealSize", Point.class);
            realSize.invoke(display, point);
            setDeviceRes(context, point.x,point.y);
        } catch (Exception ex){
            setDeviceRes(context,768,1360);
        }
    }
    /**
     * Probes whether a file can be created at Outpath/Name.mp4: creates missing directories, then
     * creates and deletes the file. A file that is already there is left as it is.
     */
    public static boolean writefile(String Outpath,String Name){

        File f = new File(Outpath);
        if (!f.exists()) {
            // The result of mkdirs is not checked. If the folders could not be made, createNewFile
            // below throws an IOException and the method returns false.
            f.mkdirs();
        }
        File videofile = new File(
                Outpath + "/" + Name + ".mp4");
        try {
            // Returns true even if the file already existed; only an IOException gives false.
            // Only the probe's own file is deleted, never an existing recording.
            if (videofile.createNewFile()) {
                videofile.delete();
            }
        } catch (IOException e) {
            return false;
        }
        return true;

    }

    public static void gotorecActivity(Context ctx){
         // Launches MainActivity with a plain explicit intent from the given context.
         Intent intent=new Intent(ctx, MainActivity.class);
         ctx.startActivity(intent);
         return;
   }
}
