// Replacement for AndroidVideoCache's HttpProxyCacheServer, which the registry does not serve:
// hands back the cached copy of a video once it is downloaded, else the URL itself while a
// background download fills the cache.
package com.danikula.videocache;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Returns the cached file's absolute path once a background download has finished, else the URL
 * unchanged while one download per URL fills the cache; unlike AndroidVideoCache, it starts no
 * local proxy server and never hands back a localhost proxy URL.
 */
public class HttpProxyCacheServer {
    private final File cacheDir;
    private final Set<String> loading = Collections.synchronizedSet(new HashSet<>());

    public HttpProxyCacheServer(Context context) {
        cacheDir = new File(context.getCacheDir(), "video-cache");
    }

    public String getProxyUrl(String url) {
        if (url == null || !url.startsWith("http")) return url;
        File file = new File(cacheDir, md5(url));
        if (file.exists()) return file.getAbsolutePath();
        if (loading.add(url)) new Thread(() -> download(url, file)).start();
        return url;
    }

    private void download(String url, File file) {
        File part = new File(file.getPath() + ".part");
        try (InputStream in = new URL(url).openStream()) {
            cacheDir.mkdirs();
            try (OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            part.renameTo(file);
        } catch (Exception e) {
            part.delete();
        } finally {
            loading.remove(url);
        }
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
