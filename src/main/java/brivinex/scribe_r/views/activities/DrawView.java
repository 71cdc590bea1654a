package brivinex.scribe_r.views.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import brivinex.scribe_r.data.Representations.PathTracker;

/**
 * DESCRIPTION:
 * The board that is drawn on with a finger. Every finished stroke is kept with its colour, so the
 * last one can be undone and all can be cleared.
 */
public class DrawView extends View {

    /** Strokes closer than this to the last point are not added */
    private static final float TOUCH_TOLERANCE = 4;
    /** Width of a stroke in pixels */
    private static final float STROKE_WIDTH = 7;

    private final Paint mPaint = new Paint();
    /** The finished strokes, oldest first */
    private final ArrayList<PathTracker> paths = new ArrayList<>();
    /** The stroke being drawn, or null */
    private Path mPath;
    /** The colour of the next strokes */
    private int currentColor = Color.BLACK;
    private float mX, mY;

    public DrawView(Context context) {
        super(context);
        init();
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(STROKE_WIDTH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < paths.size(); i++) {
            mPaint.setColor(paths.get(i).getColor());
            canvas.drawPath(paths.get(i).getmPath(), mPaint);
        }
        if (mPath != null) {
            mPaint.setColor(currentColor);
            canvas.drawPath(mPath, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPath = new Path();
                mPath.moveTo(x, y);
                mX = x;
                mY = y;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPath != null && (Math.abs(x - mX) >= TOUCH_TOLERANCE || Math.abs(y - mY) >= TOUCH_TOLERANCE)) {
                    mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                    mX = x;
                    mY = y;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mPath != null) {
                    mPath.lineTo(x, y);
                    paths.add(new PathTracker(mPath, currentColor));
                    mPath = null;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mPath = null;
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Sets the colour of the strokes drawn from now on.
     */
    public void setPaint(int color) {
        currentColor = color;
    }

    /**
     * Removes the last finished stroke.
     */
    public void onClickUndo() {
        if (paths.size() > 0) {
            paths.remove(paths.size() - 1);
            invalidate();
        }
    }

    /**
     * Removes every stroke.
     */
    public void clearAllAnnotations() {
        paths.clear();
        mPath = null;
        invalidate();
    }
}
