/*
 * A content provider exposes exactly one path, /cloud9-update.apk, backed by the file Updater.file
 * returns, so the installer can read the download through a content URI. Every request goes
 * through file, which rejects other paths and a missing download. openFile hands out a read-only
 * descriptor. query reports the display name and byte size that openable-content consumers ask
 * for. insert, delete and update change nothing.
 */
package tv.dramerel.player;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the downloaded update to the package installer as a read-only content: URI.
 */
public final class UpdateFiles extends ContentProvider {
    public boolean onCreate() { return true; }

    /**
     * Answers the archive type for every URI, including paths file would reject.
     */
    public String getType(Uri u) { return "application/vnd.android.package-archive"; }

    /**
     * Rechecked on every call, so a download deleted after the URI was shared gets
     * FileNotFoundException rather than a stale file.
     */
    private File file(Uri u) throws FileNotFoundException {
        if (!"/cloud9-update.apk".equals(u.getPath()))
            throw new FileNotFoundException("no such file");
        File f = Updater.file(getContext());
        if (!f.isFile()) throw new FileNotFoundException("no update downloaded");
        return f;
    }

    public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted. "rw", "w" and "rwt" are refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("read only");
        return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Ignores projection, selection and sort order and always returns one row with both columns.
     * It returns null when the path is wrong or nothing is downloaded.
     */
    public Cursor query(Uri u, String[] projection, String selection, String[] args, String sort) {
        try {
            File f = file(u);
            MatrixCursor c = new MatrixCursor(new String[] {
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            c.addRow(new Object[] { "cloud9-update.apk", f.length() });
            return c;
        } catch (FileNotFoundException gone) {
            return null;
        }
    }

    public Uri insert(Uri u, ContentValues values) { return null; }
    public int delete(Uri u, String selection, String[] args) { return 0; }
    public int update(Uri u, ContentValues values, String selection, String[] args) { return 0; }
}
