/*
 * Backs content URIs with files from the app's log folder. openFile takes the URI's last segment,
 * has DeskJoinLog.logFile resolve it, and opens the result read-only; query, insert, delete and
 * update change nothing and return null or 0.
 */
package net.tellatia.deskjoinscreen;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the bug report's attachments, content://&lt;package&gt;.logs/&lt;file&gt;, read-only. Only
 * names that DeskJoinLog.logFile resolves are opened; readers get access through the URI grant.
 */
public final class LogFileProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Returning true reports the provider ready; it has no state to set up.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // getLastPathSegment decodes escapes, so a request for ..%2Fshared_prefs%2Fx.xml arrives
        // here as ../shared_prefs/x.xml, and logFile is what must refuse it.
        String name = uri.getLastPathSegment();
        File file = name == null ? null : DeskJoinLog.logFile(getContext(), name);
        if (file == null) throw new FileNotFoundException("No log file " + uri);
        // The requested mode is ignored; a "w" request still gets a read-only descriptor.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports text/plain, whatever the file.
        return "text/plain";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
