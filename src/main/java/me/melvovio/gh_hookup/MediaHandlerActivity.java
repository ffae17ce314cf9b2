/*
 * Lets the user review media files passed in the launching intent, add a caption per file, and
 * send processed copies back as the activity result. onCreate binds the views, reads the intent
 * extras, and finishes early when the receiver id or media list is missing; otherwise it wires the
 * caption watcher and the pager adapter. Captions live in captionMap keyed by file path and follow
 * the pager through currentPosition. Pressing send runs renderMediaList on a serial background
 * thread, which trims and transcodes videos, saves edited images, and returns parallel "media" and
 * "caption" lists to the caller.
 */
package me.melvovio.gh_hookup;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.TranscoderOptions;
import com.otaliastudios.transcoder.source.ClipDataSource;
import com.otaliastudios.transcoder.source.FilePathDataSource;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;
import com.tbuonomo.creativeviewpager.CreativeViewPager;

import ja.burhanrashid52.photoeditor.PhotoEditor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import me.melvovio.gh_hookup.ui.adapter.MediaHandlerAdapter;
import me.melvovio.gh_hookup.util.DialogUtil;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.network.UserDatabase;

import needle.Needle;
import needle.UiRelatedTask;

public class MediaHandlerActivity extends BaseActivity {
    @BindView(R.id.creativeViewPagerView)
    CreativeViewPager creativeViewPager;
    @BindView(R.id.input_caption)
    AppCompatEditText appCompatEditText;
    @BindView(R.id.fab_send)
    FloatingActionButton floatingActionButton;

    Context context;
    private UserDatabase userDatabase;
    /**
     * Replaced by the intent's list when present; a null or empty list makes verifyIntent finish
     * the activity.
     */
    List<String> mediaList = new ArrayList<>();
    private MediaHandlerAdapter mediaHandlerAdapter;
    DialogUtil dialogUtil;

    private String receiverId;
    /**
     * Caption per media file path; a path that appears twice in mediaList shares one entry.
     */
    Map<String, String> captionMap = new HashMap<>();

    private boolean isEnableCaption = true;
    boolean isTrimVideo = true;
    /**
     * Trim limit in milliseconds; -1 means none was given, and a 15000 ms default applies when no
     * trim positions were chosen.
     */
    int videoTrimMaxLength = -1;

    /**
     * Index of the page in view, which the caption watcher uses to pick the path to store under.
     */
    private int currentPosition = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must precede ButterKnife.bind, which looks the views up in that layout;
        // setupContext must precede verifyIntent, whose adapter setup uses context.
        setContentView(R.layout.activity_media_handler);
        ButterKnife.bind(this);

        setupContext();

        parseIntent(getIntent());

        verifyIntent();
    }

    private void setupContext() {
        context = this;
        userDatabase = new UserDatabase(this);
        dialogUtil = new DialogUtil(this);
    }

    /**
     * Each extra replaces its field only when present, so absent extras keep the defaults declared
     * above.
     */
    private void parseIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if (intent.hasExtra("DATA_MEDIA_USER_ID")) {
            receiverId = intent.getStringExtra("DATA_MEDIA_USER_ID");
        }

        if (intent.hasExtra("DATA_MEDIA_LIST")) {
            mediaList = intent.getStringArrayListExtra("DATA_MEDIA_LIST");
        }

        if (intent.hasExtra("DATA_MEDIA_CAPTION")) {
            isEnableCaption = intent.getBooleanExtra("DATA_MEDIA_CAPTION", isEnableCaption);
        }

        if (intent.hasExtra("DATA_MEDIA_TRIM_MEDIA")) {
            isTrimVideo = intent.getBooleanExtra("DATA_MEDIA_TRIM_MEDIA", isTrimVideo);
        }

        if (intent.hasExtra("DATA_MEDIA_MAX_LENGTH")) {
            videoTrimMaxLength = intent.getIntExtra("DATA_MEDIA_MAX_LENGTH", videoTrimMaxLength);
        }
    }

    private void verifyIntent() {
        // finish() does not end onCreate, so these returns keep the listeners and adapter from
        // being set up on a closing activity.
        if (TextUtils.isEmpty(receiverId) || mediaList == null) {
            finish();
            return;
        }

        if (mediaList.isEmpty()) {
            finish();
            return;
        }

        if (isEnableCaption) {
            appCompatEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Stores the trimmed text under the path of the page now shown, so
                    // currentPosition must already point at the page being captioned.
                    captionMap.put(mediaList.get(currentPosition),
                            Objects.requireNonNull(appCompatEditText.getText()).toString().trim());
                }
            });
        } else {
            // With captions off, captionMap stays empty, so every caption sent back is "".
            appCompatEditText.setEnabled(false);
        }

        floatingActionButton.setOnClickListener((v) -> renderMediaList());

        initViewPager();
    }

    private void initViewPager() {
        mediaHandlerAdapter = new MediaHandlerAdapter(context, mediaList, videoTrimMaxLength, creativeViewPager);
        // currentPosition is updated before setText because setText fires the caption watcher; in
        // the reverse order the new page's text would overwrite the previous page's caption. The
        // watcher also stores "" for a visited page that had no caption.
        creativeViewPager.setOnPageChangedListener((position) -> {
            currentPosition = position;

            String mediaFilepath = mediaList.get(position);

            if (captionMap.containsKey(mediaFilepath)) {
                appCompatEditText.setText(captionMap.get(mediaFilepath));
            } else {
                appCompatEditText.setText("");
            }
        });
        creativeViewPager.setCreativeViewPagerAdapter(mediaHandlerAdapter);
    }

    private void renderMediaList() {
        // Both maps are read from the adapter on the UI thread before the background work starts,
        // and both are keyed by file path.
        Map<String, int[]> trimPositionMap = mediaHandlerAdapter.getTrimPositions();
        Map<String, PhotoEditor> filePhotoEditorMap = mediaHandlerAdapter.getPhotoEditors();

        dialogUtil.showProgress();

        // serially() queues this task behind any earlier one on a single background thread; doWork
        // runs there and thenDoUiRelatedWork runs on the UI thread with its result.
        Needle.onBackgroundThread().serially().execute(new UiRelatedTask<Map<String, List<String>>>() {
            @Override
            protected Map<String, List<String>> doWork() {
                final List<String> mediaListSrc = new ArrayList<>();
                final List<String> captionListSrc = new ArrayList<>();

                for (String mediaFilepath : mediaList) {
                    // A fresh latch per file holds the loop until that file's asynchronous save or
                    // transcode reports back, so files finish one at a time and outputs keep the
                    // input order.
                    final CountDownLatch latch = new CountDownLatch(1);

                    if (FileUtil.isVideoFile(mediaFilepath)) // Video File
                    {
                        String temporaryFile = FileUtil.getTemporaryFile(context, mediaFilepath);

                        FilePathDataSource filePathDataSource = new FilePathDataSource(mediaFilepath);

                        TranscoderOptions.Builder builder;

                        if (isTrimVideo) {
                            int trimStartPosition = 0;
                            int trimEndPosition;

                            // Saved positions are milliseconds; the *1000L below turns them into
                            // the microseconds ClipDataSource takes.
                            int[] seekbarPositions = trimPositionMap.get(mediaFilepath);

                            if (seekbarPositions != null) {
                                trimStartPosition = seekbarPositions[0];
                                trimEndPosition = seekbarPositions[1];
                            } else {
                                // Without saved positions the clip runs from 0 to the smaller of
                                // the limit and the duration: with no limit (-1) and a 40000 ms
                                // video, end = min(15000, 40000) = 15000, giving 0 to 15,000,000
                                // µs; an 8000 ms video keeps its full length.
                                trimEndPosition = Math.min(videoTrimMaxLength > -1 ? videoTrimMaxLength : 15000,
                                        getVideoDuration(mediaFilepath));
                            }

                            ClipDataSource clipDataSource = new ClipDataSource(filePathDataSource,
                                    trimStartPosition * 1000L, trimEndPosition * 1000L);

                            // fraction(0.5F) scales the output video to half the source size, in
                            // both branches.
                            builder = Transcoder.into(temporaryFile)
                                    .addDataSource(clipDataSource)
                                    .setVideoTrackStrategy(DefaultVideoStrategy.fraction(0.5F).build());
                        } else {
                            builder = Transcoder.into(temporaryFile)
                                    .addDataSource(filePathDataSource)
                                    .setVideoTrackStrategy(DefaultVideoStrategy.fraction(0.5F).build());
                        }

                        // Every outcome counts the latch down to release the loop, but only
                        // completion adds output, so a failed or cancelled video is left out of
                        // both lists and they stay equal in length.
                        builder.setListener(new TranscoderListener() {
                            @Override
                            public void onTranscodeProgress(double progress) {
                            }

                            @Override
                            public void onTranscodeCompleted(int successCode) {
                                mediaListSrc.add(temporaryFile);
                                captionListSrc.add(captionMap.containsKey(mediaFilepath) ? captionMap.get(mediaFilepath) : "");
                                latch.countDown();
                            }

                            @Override
                            public void onTranscodeCanceled() {
                                latch.countDown();
                            }

                            @Override
                            public void onTranscodeFailed(@NonNull Throwable exception) {
                                latch.countDown();
                            }
                        });

                        Transcoder.getInstance().transcode(builder.build());
                    } else {
                        // Image File
                        PhotoEditor photoEditor = filePhotoEditorMap.get(mediaFilepath);

                        // Only images changed in the editor are saved to a new file; untouched
                        // images, or those without an editor, pass through by their original path.
                        if (photoEditor != null && !photoEditor.isCacheEmpty()) {
                            String temporaryFile = FileUtil.getTemporaryFile(context, mediaFilepath);

                            // The save is posted to the UI thread while this background thread
                            // waits on the latch; a failed save drops the image like a failed
                            // transcode.
                            runOnUiThread(() -> photoEditor.saveAsFile(temporaryFile, new PhotoEditor.OnSaveListener() {
                                @Override
                                public void onSuccess(@NonNull String imagePath) {
                                    mediaListSrc.add(temporaryFile);
                                    captionListSrc.add(captionMap.containsKey(mediaFilepath) ? captionMap.get(mediaFilepath) : "");

                                    latch.countDown();
                                }

                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    latch.countDown();
                                }
                            }));
                        } else {
                            mediaListSrc.add(mediaFilepath);
                            captionListSrc.add(captionMap.containsKey(mediaFilepath) ? captionMap.get(mediaFilepath) : "");
                            latch.countDown();
                        }
                    }

                    try {
                        // An interruption is only logged; the loop then continues with the next
                        // file.
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The lists are parallel: index i of "caption" belongs to index i of "media".
                Map<String, List<String>> stringListMap = new HashMap<>();
                stringListMap.put("media", mediaListSrc);
                stringListMap.put("caption", captionListSrc);

                return stringListMap;
            }

            @Override
            protected void thenDoUiRelatedWork(Map<String, List<String>> mediaData) {
                dialogUtil.hideProgress();

                List<String> mediaListSrc = mediaData.get("media");
                List<String> captionListSrc = mediaData.get("caption");

                // A result is returned when at least one file came through; failed items are
                // absent from both lists.
                if (mediaListSrc != null && !mediaListSrc.isEmpty()) {
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("DATA_MEDIA_LIST", (ArrayList<String>) mediaListSrc);
                    // The caption list goes through putExtra's Serializable overload, while the
                    // media list uses putStringArrayListExtra.
                    intent.putExtra("DATA_MEDIA_CAPTION", (ArrayList<String>) captionListSrc);

                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // No setResult is called on this path, so the caller receives RESULT_CANCELED.
                    Toast.makeText(context, "Unable to send files",
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    /**
     * Returns the duration in milliseconds from the file's metadata. Long.parseLong throws when
     * that metadata is absent; the retriever is released either way.
     */
    final int getVideoDuration(String filePath) {
        int timeInMillisec = 0;
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(context, Uri.fromFile(new File(filePath)));

            String duration = metaRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);

            // The metadata is a millisecond count; the int cast holds for clips under about 24.8
            // days (Integer.MAX_VALUE ms).
            timeInMillisec = (int) Long.parseLong(duration);
        } finally {
            try {
                metaRetriever.release();
            } catch (IOException ignored) {
                // declared by the newer SDK; nothing to release then
            }
        }
        return timeInMillisec;
    }

}
