/*
 * Stand-in for the device's MediaStore provider (authority "media"), which Robolectric lacks: rows in
 * memory, bytes in files. Registered by the tests that save to the album.
 */
package cn.evvaza.maoxin.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceMediaStore extends ContentProvider {
  public final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
  private long seq;

  @Override public boolean onCreate() { return true; }

  public File file(Uri u) { return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(u)); }

  @Override public Uri insert(Uri uri, ContentValues v) {
    Uri u = ContentUris.withAppendedId(uri, ++seq);
    rows.put(u, new ContentValues(v));
    return u;
  }

  @Override public int update(Uri uri, ContentValues v, String s, String[] a) {
    ContentValues row = rows.get(uri);
    if (row == null) return 0;
    row.putAll(v);
    return 1;
  }

  @Override public int delete(Uri uri, String s, String[] a) { return rows.remove(uri) == null ? 0 : 1; }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (!rows.containsKey(uri)) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
  }

  /**
   * This stub ignores projection, selection and sort order and returns only a DATA column holding
   * a cache-file path, unlike MediaStore, which returns the requested columns.
   */
  @Override public Cursor query(Uri uri, String[] proj, String s, String[] a, String o) {
    MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
    if (rows.containsKey(uri)) c.addRow(new Object[]{file(uri).getAbsolutePath()});
    return c;
  }

  @Override public String getType(Uri uri) { return null; }
}
