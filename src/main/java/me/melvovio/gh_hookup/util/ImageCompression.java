/*
 * Turns an image file into encoded bytes whose longer side is at most a given size. Both public
 * entry points call compress. It first reads only the bounds and picks a power-of-two sample size
 * for a cheaper decode. It then shrinks the result with a Matrix, optionally rotates it by the
 * EXIF angle, and encodes it at the given format and quality.
 */
package me.melvovio.gh_hookup.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Re-encodes images for upload: a JPEG of at most 1280 px, or a small WebP thumbnail. A result of
 * null means the file is not a decodable image.
 */
public class ImageCompression {

    public ImageCompression(Context context) {
    }

    public byte[] compressImage(File file) {
        return compress(file, 1280, Bitmap.CompressFormat.JPEG, 80, true);
    }

    public byte[] createThumbnail(File file) {
        return createThumbnail(file, true);
    }

    /**
     * @param useExifOrientation turn the picture upright as its EXIF data says (camera photos).
     */
    public byte[] createThumbnail(File file, boolean useExifOrientation) {
        return compress(file, 96, Bitmap.CompressFormat.WEBP, 50, useExifOrientation);
    }

    private byte[] compress(File file, int maxSide, Bitmap.CompressFormat format, int quality, boolean useExifOrientation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        options.inSampleSize = 1;
        // Doubles the sample size only while the next halving would still leave the longer side at
        // or above maxSide, so the Matrix does the last shrink; a 4000x3000 photo at 1280 stops at
        // 2 and decodes about 2000x1500.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) return null;
        // Never enlarges: the 2000 px side above gives 0.64 and a 1280x960 result, while an 800 px
        // image keeps scale 1.
        float scale = Math.min(1f, (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        if (useExifOrientation) matrix.postRotate(rotation(file));
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return out.toByteArray();
    }

    private static int rotation(File file) {
        try {
            return new ExifInterface(file.getPath()).getRotationDegrees();
        } catch (IOException e) {
            return 0;
        }
    }
}
