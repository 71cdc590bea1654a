/*
 * Host stand-in for the system's external-storage documents provider
 * (com.android.externalstorage.documents), which answers the system folder and document pickers.
 * Tests register it with Robolectric.setupContentProvider(ExternalStorageProvider.class, AUTHORITY).
 */
package brivinex.scribe_r.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves Robolectric's external storage: document id "primary:relpath" is the file
 * Environment.getExternalStorageDirectory()/relpath. Picker answers are built with
 * DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:Movies") for a folder and
 * DocumentsContract.buildDocumentUri(AUTHORITY, "primary:Docs/talk.pdf") for a file.
 */
public class ExternalStorageProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private static final String[] DEFAULT_PROJECTION = {
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The file behind a document id.
     */
    public static File fileFor(String documentId) {
        // The text before the colon is dropped, so every root id resolves under the one storage
        // directory (an id with no colon is taken whole as the path), unlike the system provider,
        // which maps each root to its own volume.
        String relPath = documentId.substring(documentId.indexOf(':') + 1);
        return new File(Environment.getExternalStorageDirectory(), relPath);
    }

    /**
     * One row describing the document of a document URI (also one built on a tree); no row when it does not exist.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Every URI is answered as one document, with selection and sort order ignored, whereas
        // the system provider also serves roots, child listings and searches.
        String documentId = DocumentsContract.getDocumentId(uri);
        File file = fileFor(documentId);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DEFAULT_PROJECTION);
        if (!file.exists()) {
            return cursor;
        }
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(Document.COLUMN_MIME_TYPE, mimeType(file));
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        row.add(Document.COLUMN_FLAGS, flags(file));
        row.add(Document.COLUMN_SIZE, file.length());
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return mimeType(fileFor(DocumentsContract.getDocumentId(uri)));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    private static String mimeType(File file) {
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        }
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "application/octet-stream";
    }

    private static int flags(File file) {
        int flags = 0;
        if (file.canWrite()) {
            flags |= Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                    | Document.FLAG_SUPPORTS_RENAME;
            if (file.isDirectory()) {
                flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
            }
        }
        return flags;
    }
}
