package brivinex.scribe_r.data.Representations;

/**
 * Represents an image and its position in a list: the adapter position for a selection, or an
 * id for the ordering screen.
 */
public class ImageSelectPositions {

    private int position;
    private String path;

    public ImageSelectPositions(int position, String path) {
        this.position = position;
        this.path = path;
    }

    public int getPosition() {
        return position;
    }

    public String getPath() {
        return path;
    }
}
