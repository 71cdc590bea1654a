package brivinex.scribe_r.views.activities;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * DESCRIPTION:
 * Turns the URIs handed back by the system pickers into file system paths.
 */
public class FileUtils {

    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";
    private static final String DOWNLOADS_AUTHORITY = "com.android.providers.downloads.documents";
    private static final String MEDIA_AUTHORITY = "com.android.providers.media.documents";

    private final Context context;

    public FileUtils(Context context) {
        this.context = context;
    }

    /**
     * Returns the file path of a document URI (single document, or a document inside a tree), a
     * content URI with a _data column, or a file URI; null when the URI cannot be resolved.
     * For example "content://com.android.externalstorage.documents/document/primary%3AMovies"
     * gives the external storage folder followed by "/Movies".
     */
    public String getPath(Uri uri) {
        String authority = uri.getAuthority();

        if (EXTERNAL_STORAGE_AUTHORITY.equals(authority)) {
            String docId = getDocumentId(uri);
            if (docId == null) {
                return null;
            }
            int colon = docId.indexOf(':');
            String volume = colon < 0 ? docId : docId.substring(0, colon);
            String path = colon < 0 ? "" : docId.substring(colon + 1);
            if ("primary".equalsIgnoreCase(volume)) {
                return Environment.getExternalStorageDirectory() + "/" + path;
            }
            // A removable volume is mounted under /storage with its id as the folder name.
            return "/storage/" + volume + "/" + path;
        } else if (DOWNLOADS_AUTHORITY.equals(authority)) {
            String docId = getDocumentId(uri);
            if (docId == null) {
                return null;
            }
            if (docId.startsWith("raw:")) {
                return docId.substring(4);
            }
            try {
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                return getDataColumn(contentUri, null, null);
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (MEDIA_AUTHORITY.equals(authority)) {
            String docId = getDocumentId(uri);
            if (docId == null) {
                return null;
            }
            String[] split = docId.split(":");
            if (split.length < 2) {
                return null;
            }
            Uri contentUri;
            if ("image".equals(split[0])) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(split[0])) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(split[0])) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                contentUri = MediaStore.Files.getContentUri("external");
            }
            return getDataColumn(contentUri, "_id=?", new String[]{split[1]});
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * The document id of a document URI, or null when the URI names no document (for example a
     * bare tree URI).
     */
    private static String getDocumentId(Uri uri) {
        try {
            return DocumentsContract.getDocumentId(uri);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Reads the _data column (the file path) of the first row the content resolver gives for the
     * URI, or null when there is none.
     */
    private String getDataColumn(Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = "_data";
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            // The provider may not exist, refuse access, or not know the column.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
