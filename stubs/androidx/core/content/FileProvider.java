// Stand-in for androidx.core.content.FileProvider: a ContentProvider serving the app's files as
// content://<authority>/<root>/<path>, with roots files, cache, external_files and external.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Roots here are the four fixed NAMES instead of being read from the provider's XML paths
 * meta-data as in AndroidX, and nothing checks that the provider is unexported and grants URI
 * permissions, which AndroidX enforces with SecurityException.
 */
public class FileProvider extends ContentProvider {
    private static final String[] NAMES = {"files", "cache", "external_files", "external"};

    private static File[] roots(Context context) {
        return new File[]{context.getFilesDir(), context.getCacheDir(),
                context.getExternalFilesDir(null), Environment.getExternalStorageDirectory()};
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            File[] roots = roots(context);
            int best = -1;
            String bestRoot = "";
            for (int i = 0; i < roots.length; i++) {
                if (roots[i] == null) continue;
                String root = roots[i].getCanonicalPath();
                if ((path.equals(root) || path.startsWith(root + "/")) && root.length() > bestRoot.length()) {
                    best = i;
                    bestRoot = root;
                }
            }
            if (best < 0) throw new IllegalArgumentException("Failed to find configured root that contains " + path);
            return new Uri.Builder().scheme("content").authority(authority)
                    .encodedPath("/" + NAMES[best] + Uri.encode(path.substring(bestRoot.length()), "/")).build();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        int slash = path.indexOf('/', 1);
        String name = slash < 0 ? path.substring(1) : path.substring(1, slash);
        for (int i = 0; i < NAMES.length; i++)
            if (NAMES[i].equals(name) && roots(getContext())[i] != null)
                return new File(roots(getContext())[i], slash < 0 ? "" : path.substring(slash + 1));
        throw new FileNotFoundException("Unable to find configured root for " + uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The projection is ignored and both columns always come back, where AndroidX returns only
        // the requested ones; an unknown root gives null here, while AndroidX throws
        // IllegalArgumentException.
        try {
            File file = fileFor(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        String ext = name == null || name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            return fileFor(uri).delete() ? 1 : 0;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }
}
