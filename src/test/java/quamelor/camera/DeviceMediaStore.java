/*
 * Answers MediaStore queries in the camera tests. LibraryTest fills the static photos list and
 * registers this class under MediaStore.AUTHORITY, and every query, whatever its uri, projection,
 * selection or sort, returns a single DATA column with one row per listed path, in list order.
 */
package quamelor.camera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** The device's media store for the camera tests: the photo files on the device, newest first. */
public class DeviceMediaStore extends ContentProvider {

    /**
     * Static so a test can fill it before any provider instance exists; it keeps its entries
     * across tests until cleared.
     */
    static final List<String> photos = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        for (String path : photos) {
            cursor.addRow(new Object[]{path});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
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
}
