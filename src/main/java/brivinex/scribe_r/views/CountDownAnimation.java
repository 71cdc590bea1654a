package brivinex.scribe_r.views;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/**
 * DESCRIPTION:
 * Counts down in a TextView, one number a second (for 3: "3", "2", "1"), and then tells the
 * listener that the count has ended.
 */
public class CountDownAnimation {

    private final TextView textView;
    private final int startCount;
    private int currentCount;
    private CountDownListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Called when the count down has ended. */
    public interface CountDownListener {
        void onCountDownEnd(CountDownAnimation animation);
    }

    /**
     * @param textView   : the view that shows the numbers
     * @param startCount : the number of seconds to count down from
     */
    public CountDownAnimation(TextView textView, int startCount) {
        this.textView = textView;
        this.startCount = startCount;
    }

    /**
     * Shows the first number and counts down from it. With a count of 0 or less the listener is
     * called at once, on the next pass of the main looper. The listener is read when the count
     * ends, so it may be set after start().
     */
    public void start() {
        handler.removeCallbacks(countDown);
        currentCount = startCount;
        textView.setVisibility(View.VISIBLE);
        if (currentCount > 0) {
            textView.setText(String.valueOf(currentCount));
            handler.postDelayed(countDown, 1000);
        } else {
            handler.post(countDown);
        }
    }

    public void setCountDownListener(CountDownListener listener) {
        this.listener = listener;
    }

    private final Runnable countDown = new Runnable() {
        @Override
        public void run() {
            currentCount--;
            if (currentCount > 0) {
                textView.setText(String.valueOf(currentCount));
                handler.postDelayed(this, 1000);
            } else if (listener != null) {
                listener.onCountDownEnd(CountDownAnimation.this);
            }
        }
    };
}
