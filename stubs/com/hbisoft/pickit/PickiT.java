// Replacement for PickiT, which the registry does not serve: resolves a picked Uri to a file path. file:// and
// providers exposing a readable file give that file; any other content is copied into the app's cache dir under its
// display name, with progress.
package com.hbisoft.pickit;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PickiT {
    private final Context context;
    private final PickiTCallbacks callbacks;
    private final Handler main = new Handler(Looper.getMainLooper());

    public PickiT(Context context, PickiTCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /** Works on a background thread and reports through the callbacks. */
    public void getPath(Uri uri, int sdk) {
        callbacks.PickiTonStartListener();
        boolean drive = String.valueOf(uri.getAuthority()).startsWith("com.google.android.apps.docs");
        new Thread(() -> {
            try {
                String path = path(context, uri, this);
                boolean copied = !"file".equals(uri.getScheme()) && path.startsWith(context.getCacheDir().getPath());
                main.post(() -> callbacks.PickiTonCompleteListener(path, drive, copied && !drive, true, ""));
            } catch (Exception e) {
                main.post(() -> callbacks.PickiTonCompleteListener(null, drive, false, false, e.toString()));
            }
        }).start();
    }

    /** The file behind uri (blocking); progress goes to reporter when not null. Also used by the ImagePicker replacement. */
    public static String path(Context context, Uri uri, PickiT reporter) throws IOException {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        String name = "file_" + System.currentTimeMillis();
        long size = -1;
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex("_data");
                if (i >= 0 && c.getString(i) != null && new File(c.getString(i)).canRead()) return c.getString(i);
                i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (i >= 0 && c.getString(i) != null) name = new File(c.getString(i)).getName();
                i = c.getColumnIndex(OpenableColumns.SIZE);
                if (i >= 0 && !c.isNull(i)) size = c.getLong(i);
            }
        }
        File out = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            int n, last = -1;
            while ((n = in.read(buffer)) > 0) {
                os.write(buffer, 0, n);
                done += n;
                int percent = (int) (done * 100 / Math.max(size, done));
                if (reporter != null && size > 0 && percent != last) {
                    last = percent;
                    reporter.main.post(() -> reporter.callbacks.PickiTonProgressUpdate(percent));
                }
            }
        }
        return out.getAbsolutePath();
    }
}
