package brivinex.scribe_r.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * DESCRIPTION:
 * Draws the icon of the video size preference: a dark rounded square with the name of the size
 * written on it (a name of two words, such as "Device Portrait", on two lines).
 */
public class DrawDrawable {

    /** Size of the icon in dp */
    private static final int ICON_SIZE_DP = 48;

    public Drawable createDrawable(Context context, String videoSize) {
        float density = context.getResources().getDisplayMetrics().density;
        int size = Math.round(ICON_SIZE_DP * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(Color.DKGRAY);
        float radius = 6 * density;
        canvas.drawRoundRect(new RectF(0, 0, size, size), radius, radius, background);

        String[] lines = videoSize.split(" ");
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextAlign(Paint.Align.CENTER);

        // The text is made as large as fits: at most 16dp, and narrow enough for the longest line.
        float padding = 4 * density;
        float maxTextSize = 16 * density;
        float textSize = maxTextSize;
        text.setTextSize(maxTextSize);
        for (int i = 0; i < lines.length; i++) {
            float width = text.measureText(lines[i]);
            if (width > size - 2 * padding) {
                textSize = Math.min(textSize, maxTextSize * (size - 2 * padding) / width);
            }
        }
        text.setTextSize(textSize);

        float lineHeight = textSize * 1.2f;
        float firstBaseline = size / 2f - (lines.length - 1) * lineHeight / 2f + textSize / 3f;
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], size / 2f, firstBaseline + i * lineHeight, text);
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
