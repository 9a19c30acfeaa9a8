package cn.evvaza.maoxin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Minimal FileProvider exposing ONLY our app's APKs to other apps so they can install.
 *
 *   • /update/<name>   → update-downloads cache (cache/update/<name>)
 *   • /downloads/<name> → Environment.DIRECTORY_DOWNLOADS/<name>
 *
 * Security model:
 *   - <name> must be a bare filename made only of [A-Za-z0-9._-] and must end with .apk.
 *     This both whitelists the file type and blocks any path traversal — there is no ".."
 *     and no "/" inside an accepted name.
 *   - Read-only: openFile() rejects any write mode.
 */
public class ApkShareProvider extends ContentProvider {

    /** Authority under which this provider serves its content URIs. */
    public static final String AUTHORITY = "cn.evvaza.maoxin.apkshare";

    /** Build the content URI for an update-cache APK (or null if unsafe). */
    public static Uri uriForUpdate(String name) { return baseUriFor("update", name); }

    /** Build the content URI for an APK in the public downloads directory (or null if unsafe). */
    public static Uri uriFor(String name) { return baseUriFor("downloads", name); }

    /** p = "update"|"downloads"; returns null unless name is a bare ".apk" filename. */
    private static Uri baseUriFor(String p, String name) {
        if (name == null) return null;
        try {
            name = name.trim();
            if (name.isEmpty() || !name.toLowerCase().endsWith(".apk")) return null;   // type whitelist
            for (char c : name.toCharArray()) {
                boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                        || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-';
                if (!ok) return null;                                     // blocks '/' and all traversal
            }
            if (name.contains("..")) return null;
            return Uri.parse("content://" + AUTHORITY + "/" + p + "/" + name);
        } catch (Exception e) {
            return null;
        }
    }

    private File fileFor(Context ctx, Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (name == null) throw new FileNotFoundException();
        File root;
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (path.startsWith("/update/")) {
            // Re-derive the canonical update URI; must match exactly (defeats segment tricks).
            Uri expect = uriForUpdate(name);
            if (expect == null || !expect.equals(uri)) throw new FileNotFoundException();
            root = new File(ctx.getCacheDir(), "update");
        } else {
            Uri expect = uriFor(name);
            if (expect == null || !expect.equals(uri)) throw new FileNotFoundException();
            root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }
        File f = new File(root, name);
        // Defense-in-depth: the resolved file must be a direct child of the root directory.
        try {
            if (!f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
                throw new FileNotFoundException();
        } catch (FileNotFoundException fe) {
            throw fe;
        } catch (Exception e) {
            throw new FileNotFoundException();
        }
        if (!f.isFile()) throw new FileNotFoundException();
        return f;
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (mode != null && mode.contains("w")) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(fileFor(getContext(), uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sortOrder) {
        try {
            File f = fileFor(getContext(), uri);
            if (proj == null) proj = new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            MatrixCursor c = new MatrixCursor(proj);
            Object[] row = new Object[proj.length];
            for (int i = 0; i < proj.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(proj[i])) row[i] = f.getName();
                else if (OpenableColumns.SIZE.equals(proj[i])) row[i] = f.length();
                else row[i] = null;
            }
            c.addRow(row);
            return c;
        } catch (Exception e) { return null; }
    }

    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String sel, String[] args) { return 0; }
}
