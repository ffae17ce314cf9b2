// Replacement for PhotoEditor's PhotoEditorView (the served 3.0.2 does not fit the app's calls): the source image,
// a brush layer above it, and the added texts and emojis above that.
package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class PhotoEditorView extends FrameLayout {
    private final ImageView source;
    final Brush brush;

    public PhotoEditorView(Context context) {
        this(context, null);
    }

    public PhotoEditorView(Context context, AttributeSet attrs) {
        // Here attrs only reaches FrameLayout, whereas the library's view also reads a source
        // image from its photo_src attribute.
        super(context, attrs);
        source = new ImageView(context);
        source.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(source, new LayoutParams(-1, -1));
        brush = new Brush(context);
        addView(brush, new LayoutParams(-1, -1));
    }

    public ImageView getSource() {
        return source;
    }

    /** Where the image is shown, in this view's coordinates (the whole view while it has no image). */
    RectF imageRect() {
        RectF r = new RectF(0, 0, getWidth(), getHeight());
        if (source.getDrawable() == null) return r;
        RectF shown = new RectF(source.getDrawable().getBounds());
        source.getImageMatrix().mapRect(shown);
        shown.offset(source.getLeft() + source.getPaddingLeft(), source.getTop() + source.getPaddingTop());
        return shown.intersect(r) ? shown : r;
    }

    /** Strokes drawn by touch while drawing; eraser strokes clear what is under them. */
    static class Brush extends View {
        final List<Pair<Path, Paint>> strokes = new ArrayList<>();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float dp = getResources().getDisplayMetrics().density;
        boolean drawing;
        int color = Color.BLACK;
        Runnable onStroke;

        Brush(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            setMode(false, false);
        }

        void setMode(boolean drawing, boolean eraser) {
            this.drawing = drawing;
            paint.setXfermode(eraser ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
            paint.setStrokeWidth((eraser ? 24 : 8) * dp);
            paint.setColor(color);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (!drawing) return false;
            float x = e.getX(), y = e.getY();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    Path path = new Path();
                    path.moveTo(x, y);
                    path.lineTo(x, y);
                    strokes.add(new Pair<>(path, new Paint(paint)));
                    break;
                case MotionEvent.ACTION_MOVE:
                    strokes.get(strokes.size() - 1).first.lineTo(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    onStroke.run();
                    break;
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int layer = canvas.saveLayer(new RectF(0, 0, getWidth(), getHeight()), null);
            for (Pair<Path, Paint> stroke : strokes) canvas.drawPath(stroke.first, stroke.second);
            canvas.restoreToCount(layer);
        }
    }
}
