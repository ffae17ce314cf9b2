package me.melvovio.gh_hookup.util;

import java.net.URLConnection;
import java.util.Locale;

public class MimeUtils {

    /**
     * The MIME type for a file extension (without the dot), or null when unknown.
     */
    public static String guessMimeTypeFromExtension(String extension) {
        return URLConnection.guessContentTypeFromName("." + extension.toLowerCase(Locale.ROOT));
    }
}
