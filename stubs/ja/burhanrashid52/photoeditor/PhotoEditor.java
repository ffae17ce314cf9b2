// Replacement for PhotoEditor (ja.burhanrashid52; the served 3.0.2 has no getEmojis and another listener): brush and
// eraser drawing, movable (and pinch-scalable) texts and emojis, undo, and saving the edited image to a file.
package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoEditor {
    private final Context context;
    private final PhotoEditorView view;
    private final boolean pinchTextScalable;
    private final Typeface textTypeface;
    // every edit in order (a text or emoji view, or a brush stroke), for undo
    private final List<Pair<ViewType, Object>> added = new ArrayList<>();
    private OnPhotoEditorListener listener;

    private PhotoEditor(Builder builder) {
        context = builder.context;
        view = builder.view;
        pinchTextScalable = builder.pinchTextScalable;
        textTypeface = builder.textTypeface;
        view.brush.onStroke = () -> add(ViewType.BRUSH_DRAWING, view.brush.strokes.get(view.brush.strokes.size() - 1));
    }

    public interface OnSaveListener {
        void onSuccess(@NonNull String imagePath);

        void onFailure(@NonNull Exception exception);
    }

    public static class Builder {
        private final Context context;
        private final PhotoEditorView view;
        private boolean pinchTextScalable;
        private Typeface textTypeface;

        public Builder(Context context, PhotoEditorView view) {
            this.context = context;
            this.view = view;
        }

        public Builder setPinchTextScalable(boolean scalable) {
            pinchTextScalable = scalable;
            return this;
        }

        public Builder setDefaultTextTypeface(Typeface typeface) {
            textTypeface = typeface;
            return this;
        }

        public PhotoEditor build() {
            return new PhotoEditor(this);
        }
    }

    public void setOnPhotoEditorListener(OnPhotoEditorListener listener) {
        this.listener = listener;
    }

    public void setBrushDrawingMode(boolean drawing) {
        view.brush.setMode(drawing, false);
    }

    public Boolean getBrushDrawableMode() {
        return view.brush.drawing;
    }

    public void brushEraser() {
        view.brush.setMode(true, true);
    }

    public void setBrushColor(int color) {
        view.brush.color = color;
        view.brush.paint.setColor(color);
    }

    public void addText(String text, TextStyleBuilder style) {
        TextView textView = newTextView(text, 30, ViewType.TEXT);
        if (textTypeface != null) textView.setTypeface(textTypeface);
        style.applyStyle(textView);
    }

    public void addEmoji(String emoji) {
        newTextView(emoji, 56, ViewType.EMOJI);
    }

    /** Takes back the last edit. */
    public void undo() {
        if (added.isEmpty()) return;
        Pair<ViewType, Object> last = added.remove(added.size() - 1);
        if (last.second instanceof View) view.removeView((View) last.second);
        else view.brush.strokes.remove(last.second);
        view.brush.invalidate();
        listener.onRemoveViewListener(last.first, added.size());
    }

    /** True while there is no edit. */
    public boolean isCacheEmpty() {
        return added.isEmpty();
    }

    /** Renders the image with its edits, cut to where the image is shown, to path (PNG for .png, else JPEG). */
    public void saveAsFile(String path, OnSaveListener onSaveListener) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            RectF r = view.imageRect();
            Bitmap.createBitmap(bitmap, (int) r.left, (int) r.top, (int) r.width(), (int) r.height()).compress(
                    path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
            onSaveListener.onSuccess(path);
        } catch (Exception e) {
            onSaveListener.onFailure(e);
        }
    }

    /** Emoji characters for the picker: faces, nature, food, activities, animals and transport. */
    public static ArrayList<String> getEmojis(Context context) {
        // The context argument is ignored here and the list is built from fixed code-point ranges,
        // unlike the library, which reads its emoji list from a string-array resource through the
        // context.
        int[] ranges = {0x1F600, 0x1F64F, 0x1F300, 0x1F320, 0x1F337, 0x1F37C, 0x1F380, 0x1F393, 0x1F3A0, 0x1F3C4,
                0x1F400, 0x1F43E, 0x1F680, 0x1F6C5};
        ArrayList<String> emojis = new ArrayList<>();
        for (int i = 0; i < ranges.length; i += 2) {
            for (int c = ranges[i]; c <= ranges[i + 1]; c++) emojis.add(new String(Character.toChars(c)));
        }
        return emojis;
    }

    private void add(ViewType type, Object edit) {
        added.add(new Pair<>(type, edit));
        // This stub calls the listener on every edit with no null check, so
        // setOnPhotoEditorListener has to run before the first edit or stroke; the library skips
        // the callback when no listener is set.
        listener.onAddViewListener(type, added.size());
    }

    /** A text centred on the image that can be dragged, and pinched when scalable. */
    private TextView newTextView(String text, int sizeSp, ViewType type) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setGravity(Gravity.CENTER);
        ScaleGestureDetector pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(0.3f, Math.min(10f, textView.getScaleX() * detector.getScaleFactor()));
                textView.setScaleX(scale);
                textView.setScaleY(scale);
                return true;
            }
        });
        float[] last = new float[2];
        textView.setOnTouchListener((v, e) -> {
            if (pinchTextScalable) pinch.onTouchEvent(e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    listener.onStartViewChangeListener(type);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (e.getPointerCount() == 1) {
                        v.setTranslationX(v.getTranslationX() + e.getRawX() - last[0]);
                        v.setTranslationY(v.getTranslationY() + e.getRawY() - last[1]);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    listener.onStopViewChangeListener(type);
                    break;
            }
            last[0] = e.getRawX();
            last[1] = e.getRawY();
            return true;
        });
        view.addView(textView, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        add(type, textView);
        return textView;
    }
}
