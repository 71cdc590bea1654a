package brivinex.scribe_r.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import brivinex.scribe_r.views.adapters.ImageOrderingAdapter;

/**
 * DESCRIPTION:
 * Lets the rows of the image ordering list be dragged: a long press on a row picks it up, the
 * overlay shows a picture of the row under the finger while it moves, and on release the row is
 * moved in the adapter to the place of the row under the finger.
 */
public class DragController implements RecyclerView.OnItemTouchListener {

    private final RecyclerView recyclerView;
    private final ImageView overlay;
    private final GestureDetector gestureDetector;

    private boolean isDragging = false;
    /** The row being dragged and its adapter position */
    private View draggedRow;
    private int fromPosition;
    /** Distance from the top of the row to the finger when the drag started */
    private float touchOffsetY;

    public DragController(RecyclerView recyclerView, ImageView overlay) {
        this.recyclerView = recyclerView;
        this.overlay = overlay;
        gestureDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                startDrag(e);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (isDragging) {
            // Once a row is picked up, the list hands every further event to onTouchEvent.
            onTouchEvent(rv, e);
            return true;
        }
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!isDragging) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveOverlay(e.getY());
                break;
            case MotionEvent.ACTION_UP:
                drop(e.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /** Picks up the row under the long press and shows its picture in the overlay. */
    private void startDrag(MotionEvent e) {
        View row = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
            return;
        }
        int position = recyclerView.getChildAdapterPosition(row);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        Bitmap snapshot = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(snapshot));

        draggedRow = row;
        fromPosition = position;
        touchOffsetY = e.getY() - row.getTop();
        isDragging = true;

        overlay.setImageBitmap(snapshot);
        overlay.setVisibility(View.VISIBLE);
        row.setVisibility(View.INVISIBLE);
        moveOverlay(e.getY());
    }

    /**
     * Places the overlay so that the picture of the row stays under the finger; y is in the
     * coordinates of the list.
     */
    private void moveOverlay(float y) {
        int[] listLocation = new int[2];
        int[] overlayLocation = new int[2];
        recyclerView.getLocationInWindow(listLocation);
        overlay.getLocationInWindow(overlayLocation);
        // The overlay's place without its translation, in window coordinates
        float overlayTop = overlayLocation[1] - overlay.getTranslationY();
        float overlayLeft = overlayLocation[0] - overlay.getTranslationX();
        overlay.setTranslationY(listLocation[1] + y - touchOffsetY - overlayTop);
        overlay.setTranslationX(listLocation[0] + draggedRow.getLeft() - overlayLeft);
    }

    /** Moves the dragged row to the place of the row under y, then ends the drag. */
    private void drop(float y) {
        float x = draggedRow.getLeft() + draggedRow.getWidth() / 2f;
        View target = recyclerView.findChildViewUnder(x, y);
        int toPosition = RecyclerView.NO_POSITION;
        if (target != null) {
            toPosition = recyclerView.getChildAdapterPosition(target);
        } else if (recyclerView.getChildCount() > 0) {
            // Released past the last row: the row goes to the end.
            View last = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
            if (y >= last.getBottom()) {
                toPosition = recyclerView.getChildAdapterPosition(last);
            }
        }
        endDrag();
        if (toPosition != RecyclerView.NO_POSITION && toPosition != fromPosition) {
            ((ImageOrderingAdapter) recyclerView.getAdapter()).moveItem(fromPosition, toPosition);
        }
    }

    /** Hides the overlay and shows the dragged row again. */
    private void endDrag() {
        isDragging = false;
        overlay.setVisibility(View.GONE);
        overlay.setImageDrawable(null);
        overlay.setTranslationX(0);
        overlay.setTranslationY(0);
        draggedRow.setVisibility(View.VISIBLE);
        draggedRow = null;
    }
}
