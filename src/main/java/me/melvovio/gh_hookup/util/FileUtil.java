/*
 * Static helpers with no shared state: Glide image loading with fallback drawables, download and
 * cache path building, MediaMetadataRetriever probes, a map-tile URL from coordinates, PDF and
 * bitmap conversions, and MediaStore and contacts queries. Download paths go from the root read
 * from Settings, to a kind folder, to a hex hash of the URL plus the file name. So one URL and
 * name give one file while the setting stays the same, and the folders are created on the way.
 */
package me.melvovio.gh_hookup.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.esafirm.imagepicker.model.Image;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.listener.SuccessCallback;
import me.melvovio.gh_hookup.util.model.AudioModel;

/**
 * File locations, media probes and Glide loading. Downloaded files live in
 * <download location>/Soul/<kind>/, named by a hash of their URL plus their own name.
 */
public class FileUtil {

    /**
     * An image that can't be loaded (e.g. no photo) shows no_picture rather than nothing.
     */
    public static void loadGlideImage(Context context, Object image, ImageView imageView) {
        // Glide.with binds the request to the given context's lifecycle.
        Glide.with(context).load(image).error(R.drawable.no_picture).into(imageView);
    }

    /**
     * Shows placeholder while loading and on failure; the callback, if any, hears whether the
     * image loaded.
     */
    public static void loadGlideImage(Context context, Object image, @DrawableRes int placeholder, ImageView imageView, SuccessCallback<Boolean> callback) {
        Glide.with(context).load(image).placeholder(placeholder).error(placeholder)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (callback != null) callback.success(false);
                        // Returning false in both callbacks lets Glide still put the image or the
                        // error drawable into the view; the callback only observes.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (callback != null) callback.success(true);
                        return false;
                    }
                }).into(imageView);
    }

    /**
     * The folder chosen in the storage settings (default: the app's external files folder), plus
     * "Soul".
     */
    public static File getDownloadDirectory(Context context) {
        String location = new Settings(context).getString("download_location", null);
        return new File(location != null ? new File(location) : context.getExternalFilesDir(null), "Soul");
    }

    private static File getLocation(Context context, String folder, String url, String name) {
        File directory = getFolder(context, folder);
        // Integer.toHexString treats the hash as unsigned. A hash of 255 with name "a.jpg" gives
        // "ff_a.jpg", and a negative hash gives eight hex digits.
        return new File(directory, Integer.toHexString(url.hashCode()) + "_" + name);
    }

    private static File getFolder(Context context, String folder) {
        File directory = new File(getDownloadDirectory(context), folder);
        // mkdirs also creates missing parents such as Soul; on an existing folder it changes
        // nothing, and the path is returned either way.
        directory.mkdirs();
        return directory;
    }

    public static File getImageFileLocation(Context context, String url, String name) {
        return getLocation(context, "Images", url, name);
    }

    public static File getVideoFileLocation(Context context, String url, String name) {
        return getLocation(context, "Videos", url, name);
    }

    public static File getDocumentLocation(Context context, String url, String name) {
        return getLocation(context, "Documents", url, name);
    }

    public static File getAudioRecordingLocation(Context context, String url, String name) {
        return getLocation(context, "Audio", url, name);
    }

    /**
     * The folder new voice recordings are written to.
     */
    public static File getAudioRecordingLocation(Context context) {
        return getFolder(context, "Recordings");
    }

    /**
     * Path of the app's second cache folder (on external storage when there is one).
     */
    public static String getCacheDir(Context context) {
        File directory = context.getExternalCacheDir();
        // Falls back to the internal cache when there is no external cache folder.
        return (directory != null ? directory : context.getCacheDir()).getAbsolutePath();
    }

    /**
     * A new path in the cache folder for a processed copy of the source file (same name).
     */
    public static String getTemporaryFile(Context context, String sourcePath) {
        // The millisecond prefix keeps copies of the same file apart: source "/x/clip.mp4" at time
        // 123 gives "123_clip.mp4".
        return new File(getCacheDir(context), System.currentTimeMillis() + "_" + FilenameUtils.getName(sourcePath)).getAbsolutePath();
    }

    public static File getTemporaryFile(Context context, long time, String name, String extension) {
        // The base name drops the old extension: time 5, name "voice.m4a" and extension "mp3" give
        // "5_voice.mp3".
        return new File(getCacheDir(context), time + "_" + FilenameUtils.getBaseName(name) + "." + extension);
    }

    /**
     * Duration in ms, 0 when unknown.
     */
    public static long getDurationOfVideo(Context context, File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.fromFile(file));
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata is a decimal string of ms; when it is missing the result is 0.
            return duration == null ? 0 : Long.parseLong(duration);
        } finally {
            release(retriever);
        }
    }

    public static boolean isVideoFile(String path) {
        return hasMimePrefix(path, "video/");
    }

    public static boolean isImageFile(String path) {
        return hasMimePrefix(path, "image/");
    }

    private static boolean hasMimePrefix(String path, String prefix) {
        // The check uses only the file extension; when no MIME type is found, both isVideoFile and
        // isImageFile are false.
        String mime = MimeUtils.guessMimeTypeFromExtension(FilenameUtils.getExtension(path));
        return mime != null && mime.startsWith(prefix);
    }

    /**
     * A map tile (zoom 15) that shows the point, from the tile server set in R.string.map_tile_url.
     */
    public static String getMapImage(Context context, double latitude, double longitude) {
        int zoom = 15, tiles = 1 << zoom;
        double lat = Math.toRadians(latitude);
        // This is the standard Web Mercator tile index. Latitude 0 and longitude 0 give x = 180 /
        // 360 × 32768 = 16384, and since log(tan 0 + 1 / cos 0) = 0, y = 16384 as well.
        int x = (int) ((longitude + 180) / 360 * tiles);
        int y = (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * tiles);
        // The format gets zoom, x and y in that order; Locale.ENGLISH keeps the digits ASCII.
        return String.format(Locale.ENGLISH, context.getString(R.string.map_tile_url), zoom, x, y);
    }

    public static List<String> toImagePathlist(List<Image> images) {
        List<String> paths = new ArrayList<>();
        for (Image image : images) paths.add(image.getPath());
        return paths;
    }

    public static void scanFile(Context context, File file) {
        // With no MIME types and no callback given, the scanner works out the types itself and
        // reports nothing back.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    public static Bitmap retrieveVideoFrameFromVideo(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.fromFile(new File(path)));
            return retriever.getFrameAtTime();
        } finally {
            release(retriever);
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            // The catch satisfies the checked IOException on release. A failed release is ignored,
            // so the probe's result or its own exception stands.
            retriever.release();
        } catch (IOException ignored) {
        }
    }

    /**
     * The bitmap as base64 WebP, for a data: URI.
     */
    public static String toBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 50 trades detail for a shorter string.
        bitmap.compress(Bitmap.CompressFormat.WEBP, 50, out);
        return TextUtil.toBase64String(out.toByteArray());
    }

    /**
     * Renders the first page of the PDF as a JPEG into out.
     */
    public static boolean generatePdfThumbnail(Context context, File pdf, File out) throws IOException {
        // Resources close in reverse order, so the page closes before the renderer and the
        // descriptor.
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor);
             PdfRenderer.Page page = renderer.openPage(0);
             OutputStream stream = new FileOutputStream(out)) {
            // The page size is in PDF points, so the bitmap has one pixel per point.
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            // A white fill keeps transparent page areas from turning black in the JPEG, which has
            // no alpha.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        }
    }

    public static Uri getFileProvider(Context context, File file) {
        // getUriForFile needs a provider registered with exactly this authority, the package name
        // plus ".provider".
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    /**
     * The music files in the device's media store.
     */
    public static List<AudioModel> getAudioListFromStorage(Context context) {
        List<AudioModel> list = new ArrayList<>();
        String[] columns = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE};
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE)) {
            // A null cursor yields an empty list.
            while (cursor != null && cursor.moveToNext()) {
                // Column indexes follow the columns array: 3 is ALBUM_ID, 4 DURATION and 5 SIZE.
                Uri cover = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), cursor.getLong(3));
                list.add(new AudioModel(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cover.toString(), cursor.getLong(4), cursor.getLong(5)));
            }
        }
        return list;
    }

    /**
     * The contact's photo as base64 (no data: prefix), or "" when it has none.
     */
    public static String getContactPhotoBase64(Context context, String contactId, boolean preferHighres) {
        ContentResolver resolver = context.getContentResolver();
        // contactId must be a decimal number; parseLong throws otherwise, and the IOException
        // catch does not cover that.
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri, preferHighres)) {
            // A contact without a photo gives a null stream and so ""; a read failure also returns
            // "".
            return in == null ? "" : TextUtil.toBase64String(IOUtils.toByteArray(in));
        } catch (IOException e) {
            return "";
        }
    }
}
