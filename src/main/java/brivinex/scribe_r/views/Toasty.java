/*
 * Builds and shows a short toast from the custom_toast layout, choosing its icon and background
 * from an action code, so callers can signal success, failure or plain information with one static
 * call.
 */
package brivinex.scribe_r.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import brivinex.scribe_r.R;

/**
 * Provides a thumbs up/thumbs down/info custom toast function
 */

public class Toasty {

    public static void makeText(Context context, String message, int action) {

        // The layout is inflated with no parent, and the view is handed to the toast through
        // setView below.
        View toastView = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);


        LinearLayout linearLayout = toastView.findViewById(R.id.toast_layout_background);
        ImageView toast_image = toastView.findViewById(R.id.toast_image);
        TextView toast_content = toastView.findViewById(R.id.toast_content);

        // set the image and background according to message type
        if (action == 0) {
            // action 0 means success (thumbs up on green), -1 means failure (thumbs down on red),
            // and any other value falls through to the info icon on black.
            toast_image.setImageResource(R.drawable.ic_thumb_up_24dp);
            linearLayout.setBackgroundResource(R.drawable.rounded_rectange_green);
        } else if (action == -1) {
            toast_image.setImageResource(R.drawable.ic_thumb_down_24dp);
            linearLayout.setBackgroundResource(R.drawable.rounded_rectange_red);
        } else {
            toast_image.setImageResource(R.drawable.ic_info_outline_white_24dp);
            linearLayout.setBackgroundResource(R.drawable.rounded_rectange_black);
        }

        toast_content.setText(message);

        Toast toast = new Toast(context);
        // The toast is centered on the screen and shifted 40 pixels down by the y offset.
        toast.setGravity(Gravity.CENTER, 0, 40);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastView);
        toast.show();
    }
}
