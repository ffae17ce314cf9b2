// Replacement for Android-Image-Cropper's CropImageView, which the registry does not serve: shows a whole image with a
// crop window that can be moved (drag inside) and resized (drag a corner, keeping the aspect ratio when one is set).
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import java.io.InputStream;

public class CropImageView extends View {
    public enum Guidelines { ON }

    public enum CropShape { RECTANGLE, OVAL }

    private static final int MAX_SIDE = 2048;

    float aspect; // width / height of the window, 0 for free
    boolean oval;
    boolean guidelines;
    boolean overlay = true;

    private Bitmap bitmap;
    private int sample = 1; // the loaded bitmap is the image scaled down by this
    private Rect pending; // crop rect in image pixels, applied once the image is laid out
    private final RectF image = new RectF(); // where the bitmap is drawn
    private final RectF window = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();
    private final float dp = getResources().getDisplayMetrics().density;
    private boolean moving, resizing;
    private float lastX, lastY, fixedX, fixedY, signX, signY;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Decodes on a background thread, scaled to at most 2048 px a side and turned upright by its EXIF orientation. */
    public void setImageUriAsync(Uri uri) {
        new Thread(() -> {
            Bitmap b = null;
            int s = 1;
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(in, null, o);
                }
                while (Math.max(o.outWidth, o.outHeight) / s > MAX_SIDE) s *= 2;
                o = new BitmapFactory.Options();
                o.inSampleSize = s;
                try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                    b = BitmapFactory.decodeStream(in, null, o);
                }
                try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                    int degrees = new ExifInterface(in).getRotationDegrees();
                    if (b != null && degrees != 0) b = transformed(b, degrees, 1);
                }
            } catch (Exception ignored) {
                // b stays as far as it got; nothing is shown when the image cannot be read
            }
            Bitmap loaded = b;
            int sampleSize = s;
            post(() -> {
                bitmap = loaded;
                sample = sampleSize;
                layoutImage();
            });
        }).start();
    }

    /** Sets the window to rect, given in image pixels. */
    public void setCropRect(Rect rect) {
        pending = rect;
        layoutImage();
    }

    /** The window in view coordinates. */
    public RectF getCropWindowRect() {
        return new RectF(window);
    }

    /** The window in image pixels, or null before the image is shown. */
    public Rect getCropRect() {
        if (bitmap == null) return null;
        RectF r = bitmapRect();
        return new Rect(Math.round(r.left * sample), Math.round(r.top * sample), Math.round(r.right * sample), Math.round(r.bottom * sample));
    }

    /** The part of the image inside the window; for an oval window the pixels outside the oval are transparent. */
    Bitmap getCroppedImage() {
        if (bitmap == null) return null;
        Rect r = new Rect();
        bitmapRect().round(r);
        if (!r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) return null;
        Bitmap out = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
        if (!oval) return out;
        Bitmap masked = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(masked);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawOval(new RectF(0, 0, r.width(), r.height()), p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(out, 0, 0, p);
        return masked;
    }

    /** Rotates the image by degrees and/or mirrors it (scaleX -1); the window starts over. */
    void transform(int degrees, int scaleX) {
        if (bitmap == null) return;
        bitmap = transformed(bitmap, degrees, scaleX);
        pending = null;
        layoutImage();
    }

    private static Bitmap transformed(Bitmap b, int degrees, int scaleX) {
        Matrix m = new Matrix();
        m.postRotate(degrees);
        m.postScale(scaleX, 1);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }

    private RectF bitmapRect() {
        float f = bitmap.getWidth() / image.width();
        return new RectF((window.left - image.left) * f, (window.top - image.top) * f,
                (window.right - image.left) * f, (window.bottom - image.top) * f);
    }

    private void layoutImage() {
        if (bitmap == null || getWidth() == 0) return;
        float s = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * s, h = bitmap.getHeight() * s;
        image.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        if (pending != null) {
            float f = s / sample;
            window.set(image.left + pending.left * f, image.top + pending.top * f, image.left + pending.right * f, image.top + pending.bottom * f);
            window.intersect(image);
        } else {
            // the largest window of the aspect ratio, centred
            float ww = aspect > 0 ? Math.min(w, h * aspect) : w, wh = aspect > 0 ? ww / aspect : h;
            window.set(image.centerX() - ww / 2, image.centerY() - wh / 2, image.centerX() + ww / 2, image.centerY() + wh / 2);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        layoutImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY(), slop = 24 * dp, min = 48 * dp;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (bitmap == null) return false;
                boolean right = Math.abs(x - window.right) < Math.abs(x - window.left);
                boolean bottom = Math.abs(y - window.bottom) < Math.abs(y - window.top);
                resizing = Math.hypot(x - (right ? window.right : window.left), y - (bottom ? window.bottom : window.top)) < slop;
                moving = !resizing && window.contains(x, y);
                signX = right ? 1 : -1;
                signY = bottom ? 1 : -1;
                fixedX = right ? window.left : window.right;
                fixedY = bottom ? window.top : window.bottom;
                getParent().requestDisallowInterceptTouchEvent(resizing || moving);
                break;
            case MotionEvent.ACTION_MOVE:
                if (moving) {
                    window.offset(Math.max(image.left - window.left, Math.min(image.right - window.right, x - lastX)),
                            Math.max(image.top - window.top, Math.min(image.bottom - window.bottom, y - lastY)));
                } else if (resizing) {
                    float w = Math.abs(x - fixedX), h = Math.abs(y - fixedY);
                    float maxW = signX > 0 ? image.right - fixedX : fixedX - image.left;
                    float maxH = signY > 0 ? image.bottom - fixedY : fixedY - image.top;
                    if (aspect > 0) {
                        w = Math.min(Math.max(Math.max(w, h * aspect), min), Math.min(maxW, maxH * aspect));
                        h = w / aspect;
                    } else {
                        w = Math.min(Math.max(w, min), maxW);
                        h = Math.min(Math.max(h, min), maxH);
                    }
                    window.set(Math.min(fixedX, fixedX + signX * w), Math.min(fixedY, fixedY + signY * h),
                            Math.max(fixedX, fixedX + signX * w), Math.max(fixedY, fixedY + signY * h));
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moving = resizing = false;
                break;
        }
        lastX = x;
        lastY = y;
        return moving || resizing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        canvas.drawBitmap(bitmap, null, image, paint);
        if (!overlay) return;
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(image, Path.Direction.CW);
        if (oval) path.addOval(window, Path.Direction.CW);
        else path.addRect(window, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * dp);
        canvas.drawRect(window, paint);
        if (guidelines) {
            paint.setStrokeWidth(dp);
            for (int i = 1; i < 3; i++) {
                float gx = window.left + window.width() * i / 3, gy = window.top + window.height() * i / 3;
                canvas.drawLine(gx, window.top, gx, window.bottom, paint);
                canvas.drawLine(window.left, gy, window.right, gy, paint);
            }
        }
    }
}
