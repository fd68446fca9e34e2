package com.lorriza.planner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Serves files from the app's cache/shared and cache/camera directories only.
 *
 * URIs must have the shape /dir/name with dir one of the two directories;
 * paths containing ".." are refused, and the canonical path is re-checked
 * against its directory before the existence test. Writes (modes containing
 * w or t) are accepted only under /camera/; everything else is read-only.
 */
public class ShotProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }

  private static final String[] DIRS = {"shared", "camera"};
  private static final String WRITABLE = "camera"; // the only directory that accepts writes

  private File fileOf(Uri uri) throws FileNotFoundException {
    return fileOf(uri, true);
  }

  private File fileOf(Uri uri, boolean mustExist)
      throws FileNotFoundException {
    String path = uri.getPath();
    if (path == null || path.contains("..")) throw new FileNotFoundException("bad path");
    String[] parts = path.split("/"); // ["", dir, name]
    if (parts.length != 3 || parts[1].isEmpty() || parts[2].isEmpty())
      throw new FileNotFoundException("shape");
    boolean known = false;
    for (String d : DIRS) if (d.equals(parts[1])) { known = true; break; }
    if (!known) throw new FileNotFoundException("dir");
    File parent = new File(getContext().getCacheDir(), parts[1]);
    File f = new File(parent, parts[2]);
    try {
      // canonical containment: a symlink must not make a whitelisted-looking
      // URI resolve outside its directory
      if (!f.getCanonicalPath().startsWith(parent.getCanonicalPath()))
        throw new FileNotFoundException("outside");
    } catch (Exception e) { throw new FileNotFoundException("unresolvable"); }
    // the existence test comes after the containment check, so a probe
    // cannot enumerate files outside the directory
    if (mustExist && !f.exists()) throw new FileNotFoundException("missing");
    return f;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    if (mode != null && (mode.contains("w") || mode.contains("t"))) {
      // the only writable directory is the camera hand-off cache;
      // cache/shared remains write-refused
      String path = uri.getPath() == null ? "" : uri.getPath();
      if (!path.startsWith("/" + WRITABLE + "/"))
        throw new FileNotFoundException("read-only");
      File f = fileOf(uri, false);
      File parent = f.getParentFile();
      if (parent != null && !parent.exists() && !parent.mkdirs())
        throw new FileNotFoundException("mkdir");
      return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_CREATE
          | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
    }
    return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String order) {
    try {
      File f = fileOf(uri, false);
      MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME,
          OpenableColumns.SIZE}, 1);
      c.addRow(new Object[]{f.getName(), f.length()});
      return c;
    } catch (FileNotFoundException e) { return null; }
  }

  @Override public String getType(Uri uri) {
    String path = uri.getPath() == null ? "" : uri.getPath();
    return path.toLowerCase(Locale.US).endsWith(".pdf") ? "application/pdf" : "image/jpeg";
  }
  // no inserts, deletes or updates
  @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri u, String w, String[] a) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri u, ContentValues v, String w, String[] a) { throw new UnsupportedOperationException(); }
}
