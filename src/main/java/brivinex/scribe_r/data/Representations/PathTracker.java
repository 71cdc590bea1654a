/*
 * Holds a drawn Path together with the color int it is painted with; the constructor stores the
 * given Path reference and both values can be replaced through setters.
 */
package brivinex.scribe_r.data.Representations;

import android.graphics.Path;

/**
 * Represents a path and color pair.
 */
public class PathTracker {

    private Path mPath;
    private int color;

    public PathTracker(Path mPath, int color) {
        this.mPath = mPath;
        this.color = color;
    }

    public Path getmPath() {
        return mPath;
    }

    public void setmPath(Path mPath) {
        this.mPath = mPath;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
