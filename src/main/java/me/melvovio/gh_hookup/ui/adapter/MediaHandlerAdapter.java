/*
 * Feeds a CreativeViewPager one page per media file path: a round thumbnail from
 * instantiateContentItem and a full editing view from instantiateHeaderItem. Videos get a trimmer
 * view whose chosen range and thumb positions are recorded per path. Images get a PhotoEditor with
 * brush, eraser, color, text, emoji and undo controls. Editing views and editors are cached by
 * file path, so a page requested again for a path reuses its view without setting it up twice, and
 * callers read results back through getTrimPositions and getPhotoEditors under the same path keys
 * as mediaList.
 */
package me.melvovio.gh_hookup.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.zagum.switchicon.SwitchIconView;
import com.lb.video_trimmer_library.interfaces.VideoTrimmingListener;
import com.rtugeek.android.colorseekbar.ColorSeekBar;
import com.tbuonomo.creativeviewpager.CreativeViewPager;
import com.tbuonomo.creativeviewpager.adapter.CreativePagerAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.TextStyleBuilder;
import ja.burhanrashid52.photoeditor.ViewType;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.melvovio.gh_hookup.MediaHandlerActivity;
import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.ui.emoji.EmojiListFragment;
import me.melvovio.gh_hookup.ui.text.TextEditorDialogFragment;
import me.melvovio.gh_hookup.ui.views.VideoTrimmerView;
import me.melvovio.gh_hookup.util.FileUtil;

import org.apache.commons.io.FilenameUtils;

/**
 * Responsible to display image/video file in {@link com.tbuonomo.creativeviewpager.CreativeViewPager} with
 * tabs in bottom.
 */
public class MediaHandlerAdapter implements CreativePagerAdapter, VideoTrimmingListener {

    private Context context;
    private List<String> mediaList;
    private int trimVideoMaxLength;
    /**
     * Per video path, the left and right pin indexes last reported by the trimmer's range
     * listener.
     */
    private Map<String, int[]> trimPositions = new HashMap<>();
    /**
     * Per video path, the thumb index and value last reported by the seek listener; both are
     * needed to restore the thumb when the page is requested again.
     */
    private Map<String, Integer> thumbIndexes = new HashMap<>();
    private Map<String, Float> thumbValues = new HashMap<>();
    /**
     * Per image path, {width, height} read from the file header; filled once per path by
     * parseImageDimensions.
     */
    private Map<String, int[]> imageDimensions = new HashMap<>();
    /**
     * Editing views by path; a hit means the view was already set up, and only the thumb position
     * is refreshed.
     */
    private Map<String, View> contentViews = new HashMap<>();
    private Map<String, PhotoEditor> photoEditors = new HashMap<>();
    private CreativeViewPager creativeViewPager;

    /**
     * Responsible to display image/video file in {@link com.tbuonomo.creativeviewpager.CreativeViewPager} with
     * tabs in bottom. This is the constructor method.
     *
     * @param context the {@link android.app.Activity}'s context
     * @param mediaList list of file paths to display
     * @param trimVideoMaxLength max duration time of video trimming in millisecond. Pass "-1" to preserve the video duration
     * @param creativeViewPager instance of {@link CreativeViewPager}
     */
    public MediaHandlerAdapter(Context context, List<String> mediaList, int trimVideoMaxLength, CreativeViewPager creativeViewPager) {
        this.context = context;
        this.mediaList = mediaList;
        this.trimVideoMaxLength = trimVideoMaxLength;
        this.creativeViewPager = creativeViewPager;
    }

    public Map<String, int[]> getTrimPositions() {
        return trimPositions;
    }

    public Map<String, PhotoEditor> getPhotoEditors() {
        return photoEditors;
    }

    @Override
    public int getCount() {
        return mediaList.size();
    }

    @Override
    public View instantiateContentItem(LayoutInflater layoutInflater, ViewGroup container, int position) {
        View view = layoutInflater.inflate(R.layout.item_media_handler_header, container, false);
        CircleImageView itemCreativeImage = view.findViewById(R.id.itemCreativeImage);

        // Every page, image or video, passes its path to FileUtil.loadGlideImage for the round
        // image.
        FileUtil.loadGlideImage(context, mediaList.get(position), itemCreativeImage);

        return view;
    }

    @Override
    public View instantiateHeaderItem(LayoutInflater layoutInflater, ViewGroup container, int position) {
        String filePath = mediaList.get(position);
        boolean cachedView = true;
        // A cached view skips all setup below, which keeps its listeners, editor and edits across
        // repeated requests.
        View view = contentViews.get(filePath);

        if (view == null) {
            view = layoutInflater.inflate(R.layout.item_media_handler_content, container, false);
            contentViews.put(filePath, view);
            cachedView = false;
        }

        PhotoEditorView imageView = view.findViewById(R.id.media_item_image);
        VideoTrimmerView videoView = view.findViewById(R.id.media_item_video);
        View toolbarPanel = view.findViewById(R.id.toolbar_panel);
        // The type is decided from the path by FileUtil.isVideoFile on every call, cached or not,
        // because the thumb restore below needs it.
        boolean isVideo = FileUtil.isVideoFile(filePath);

        // Just initialize views if new created
        if (!cachedView) {
            if (isVideo) {
                videoView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                toolbarPanel.setVisibility(View.GONE);

                // The trim output goes to the app cache folder under the source file's own name;
                // e.g. a source named clip.mp4 maps to clip.mp4 in the cache directory.
                File file = getTargetFile(filePath);

                if (trimVideoMaxLength != -1) {
                    videoView.setMaxDurationInMs(trimVideoMaxLength);
                } else {
                    // With -1 the limit becomes the video's full length from
                    // FileUtil.getDurationOfVideo, cast to int milliseconds.
                    videoView.setMaxDurationInMs((int) FileUtil.getDurationOfVideo(context, new File(filePath)));
                }

                videoView.setDestinationFile(file);
                videoView.setVideoURI(Uri.fromFile(new File(filePath)));
                videoView.setVideoInformationVisibility(true);
                // The adapter itself receives trimming events; its VideoTrimmingListener methods
                // at the end of the class are empty.
                videoView.setOnK4LVideoListener(this);
                // Each range change replaces this path's stored pair with a new array.
                videoView.setOnRangeUpdatedListener((leftPinIdx, rightPinIdx) -> {
                    int[] positions = {leftPinIdx, rightPinIdx};
                    trimPositions.put(filePath, positions);
                });
                // A report where neither thumbIndex nor value is -1 is a thumb move and is stored.
                // Otherwise isStart marks the start or end of a drag, and the pager is disabled
                // during the drag so the gesture does not change page.
                videoView.setOnSeekListener((isStart, thumbIndex, value) -> {
                    if (thumbIndex != -1 && value != -1) {
                        thumbIndexes.put(filePath, thumbIndex);
                        thumbValues.put(filePath, value);
                    } else {
                        creativeViewPager.setPagerEnabled(!isStart);
                    }
                });
            } else {
                imageView.setVisibility(View.VISIBLE);
                toolbarPanel.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);

                // Load image
                FileUtil.loadGlideImage(context, filePath, imageView.getSource());

                // Only images get a PhotoEditor, so getPhotoEditors has no entry for video paths.
                initializePhotoEditor(filePath, view, imageView);
            }
        }

        // Update progress information
        if (isVideo && thumbIndexes.containsKey(filePath) && thumbValues.containsKey(filePath)) {
            // Runs on every request, cached view included, once the seek listener has stored both
            // index and value for this path.
            videoView.getRangeSeekBarView().setThumbValue(thumbIndexes.get(filePath), thumbValues.get(filePath));
        }

        return view;
    }

    /**
     * Necessary settings to let we draw on photo.
     *
     * @param filePath absolute file path
     * @param view content view
     * @param photoEditorView view that will be used to initialize {@link PhotoEditor}
     */
    private void initializePhotoEditor(String filePath, View view, PhotoEditorView photoEditorView) {
        parseImageDimensions(filePath);

        // The typeface is read from the app assets each time an image page is first set up;
        // Typeface.createFromAsset throws if the asset is missing.
        Typeface textTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/exo.ttf");
        SwitchIconView btnUndo = view.findViewById(R.id.btn_undo);

        PhotoEditor photoEditor = new PhotoEditor.Builder(context, photoEditorView)
                .setPinchTextScalable(true)
                .setDefaultTextTypeface(textTypeface)
                .build();
        photoEditor.setOnPhotoEditorListener(new OnPhotoEditorListener() {
            @Override
            public void onEditTextChangeListener(View rootView, String text, int colorCode) {

            }

            @Override
            public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
                // Undo looks enabled only while the editor reports at least one added view; e.g.
                // removing the last one gives numberOfAddedViews 0 and turns undo off.
                btnUndo.setIconEnabled((numberOfAddedViews > 0), true);
            }

            @Override
            public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {
                btnUndo.setIconEnabled((numberOfAddedViews > 0), true);
            }

            @Override
            public void onStartViewChangeListener(ViewType viewType) {

            }

            @Override
            public void onStopViewChangeListener(ViewType viewType) {

            }
        });

        // Stored under the same path key as contentViews, so the editor stays paired with its
        // cached view.
        photoEditors.put(filePath, photoEditor);
        initializePhotoToolbar(filePath, view, photoEditor);
    }

    /**
     * Initialize the toolbar for the image media item.
     *
     * @param filePath absolute file path
     * @param view content view
     * @param photoEditor editor for the image
     */
    private void initializePhotoToolbar(String filePath, View view, PhotoEditor photoEditor) {
        SwitchIconView btnBrush = view.findViewById(R.id.btn_brush);
        SwitchIconView btnText = view.findViewById(R.id.btn_text);
        SwitchIconView btnSmiley = view.findViewById(R.id.btn_smiley);
        SwitchIconView btnUndo = view.findViewById(R.id.btn_undo);

        View toolbarBrush = view.findViewById(R.id.toolbar_brush);
        SwitchIconView btnEraser = view.findViewById(R.id.btn_brush_eraser);
        SwitchIconView btnBrushColor = view.findViewById(R.id.btn_brush_color);
        ColorSeekBar colorSeekBar = view.findViewById(R.id.color_slider);

        // The brush click goes to a MediaHandlerAdapterClickListener built with this adapter, the
        // editor and every control the click changes.
        btnBrush.setOnClickListener(new MediaHandlerAdapterClickListener(this, photoEditor, btnBrush, btnText,
                btnSmiley, btnEraser, btnBrushColor, colorSeekBar, toolbarBrush));

        // An enabled eraser icon means erasing is on. A click then returns to brush drawing and
        // shows the color button again. Otherwise erasing starts, the color icon is reset, and the
        // color button and slider are hidden.
        btnEraser.setOnClickListener(v -> {
            if (btnEraser.isIconEnabled()) {
                photoEditor.setBrushDrawingMode(true);
                btnEraser.setIconEnabled(false, true);
                btnBrushColor.setVisibility(View.VISIBLE);
            } else {
                photoEditor.brushEraser();
                btnEraser.setIconEnabled(true, true);
                btnBrushColor.setIconEnabled(false);
                btnBrushColor.setVisibility(View.GONE);
                colorSeekBar.setVisibility(View.GONE);
            }
        });

        // The color icon state tracks whether the slider is shown, so each click toggles both
        // together.
        btnBrushColor.setOnClickListener(v -> {
            if (btnBrushColor.isIconEnabled()) {
                colorSeekBar.setVisibility(View.GONE);
                btnBrushColor.setIconEnabled(false, true);
            } else {
                colorSeekBar.setVisibility(View.VISIBLE);
                btnBrushColor.setIconEnabled(true, true);
            }
        });

        // Each slider change is applied as the brush color at once.
        colorSeekBar.setOnColorChangeListener((position, colorBarPosition, color) -> photoEditor.setBrushColor(color));

        btnUndo.setOnClickListener(v -> photoEditor.undo());

        // Casts context to MediaHandlerActivity, as does the emoji button below, so the adapter
        // must be built with that activity as its context. The text icon stays on while the dialog
        // is open; each confirmed text is added in its chosen color.
        btnText.setOnClickListener(v -> {
            btnText.setIconEnabled(true, true);
            final TextEditorDialogFragment textEditorDialogFragment =
                    TextEditorDialogFragment.show((MediaHandlerActivity) context);

            textEditorDialogFragment.setOnTextEditorListener((inputText, colorCode) -> {
                TextStyleBuilder textStyleBuilder = new TextStyleBuilder();
                textStyleBuilder.withTextColor(colorCode);
                photoEditor.addText(inputText, textStyleBuilder);
            });
            textEditorDialogFragment.setOnDismissListener(dialogInterface -> btnText.setIconEnabled(false, true));
        });

        // The emoji icon stays on while the list is shown, and each picked emoji is passed to
        // photoEditor.addEmoji.
        btnSmiley.setOnClickListener(v -> {
            btnSmiley.setIconEnabled(true, true);
            EmojiListFragment emojiList = new EmojiListFragment();
            emojiList.setEmojiListener(photoEditor::addEmoji);
            emojiList.setOnDismissListener(dialogInterface -> btnSmiley.setIconEnabled(false, true));
            emojiList.show(((MediaHandlerActivity) context).getSupportFragmentManager(), "emoji_dialog");
        });
    }

    /**
     * Brush button click, forwarded by {@link MediaHandlerAdapterClickListener}.
     */
    void onPhotoToolbarClick(PhotoEditor photoEditor, SwitchIconView btnBrush, SwitchIconView btnText,
                             SwitchIconView btnSmiley, SwitchIconView btnEraser, SwitchIconView btnBrushColor,
                             ColorSeekBar colorSeekBar, View toolbarBrush, View v) {
        // brushDrawableMode is the state before the click, and every step below flips from it.
        // E.g. false turns brush drawing on and disables the pager, hides text and smiley, and
        // shows the color button and brush toolbar; true does the reverse.
        Boolean brushDrawableMode = photoEditor.getBrushDrawableMode();
        btnBrush.setIconEnabled(!brushDrawableMode, true);
        photoEditor.setBrushDrawingMode(!brushDrawableMode);
        // Eraser and color icons are reset without animation in both directions, and the color
        // slider is hidden.
        btnEraser.setIconEnabled(false);
        btnBrushColor.setIconEnabled(false);

        // Disable swipe to next
        creativeViewPager.setPagerEnabled(brushDrawableMode);

        // Hide/show other buttons
        btnText.setVisibility(!brushDrawableMode? View.GONE : View.VISIBLE);
        btnSmiley.setVisibility(!brushDrawableMode? View.GONE : View.VISIBLE);
        colorSeekBar.setVisibility(View.GONE);
        btnBrushColor.setVisibility(brushDrawableMode? View.GONE : View.VISIBLE);

        // Show/hide brush toolbar
        toolbarBrush.setVisibility(brushDrawableMode? View.GONE : View.VISIBLE);
    }

    /**
     * Only the header is decoded (inJustDecodeBounds), so no pixels are loaded; if decoding fails,
     * BitmapFactory leaves width and height at -1, and that pair is stored.
     */
    private void parseImageDimensions(String filePath) {
        if (imageDimensions.containsKey(filePath)) {
            return;
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opt);
        int[] dimension = {opt.outWidth, opt.outHeight};
        imageDimensions.put(filePath, dimension);
    }

    private File getTargetFile(String filePath) {
        File cacheDir = new File(FileUtil.getCacheDir(context));
        String filename = FilenameUtils.getName(filePath);
        return new File(cacheDir, filename);
    }

    /**
     * Returns false, and requestBitmapAtPosition below returns null for every position.
     */
    @Override
    public boolean isUpdatingBackgroundColor() {
        return false;
    }

    @Override
    public Bitmap requestBitmapAtPosition(int position) {
        return null;
    }

    /**
     * The four trimming callbacks are empty, so trim start, viewing errors, preparation and
     * finished trims change nothing in this adapter.
     */
    @Override
    public void onTrimStarted() {

    }

    @Override
    public void onErrorWhileViewingVideo(int what, int extra) {

    }

    @Override
    public void onVideoPrepared() {

    }

    @Override
    public void onFinishedTrimming(Uri uri) {

    }
}
