package brivinex.scribe_r.data.Representations;

/**
 * Represents one stored recording: its file name, the folder it was saved in and its id, the
 * time of the recording in milliseconds as a string.
 */
public class MyRecordings {

    private String name;
    private String path;
    private String date;

    public MyRecordings(String name, String path, String date) {
        this.name = name;
        this.path = path;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getDate() {
        return date;
    }
}
