/*
 * Plays one user's row of stories inside StoriesViewerActivity, with one timed segment per story
 * on a StoriesProgressView. onResume builds the segment durations and starts at the first story
 * the current user has not viewed. The progress listener then loads text, image or video content
 * into the container, and the bar stays paused until that content is ready. Touches go through a
 * GestureDetector: a press pauses, a release resumes through gestureOnUp, and a tap on the left or
 * right half goes back or skips. storyPosition is the shared cursor: onNext and onPrev move it,
 * and the other methods read it. Running past either end hands control to the activity's nextPage
 * or prevPage.
 */
package me.melvovio.gh_hookup.ui.stories;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.borjabravo.readmoretextview.ReadMoreTextView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.SoulApp;
import me.melvovio.gh_hookup.StoriesViewerActivity;
import me.melvovio.gh_hookup.emp.ViewsBottomSheet;
import me.melvovio.gh_hookup.ui.views.StoriesProgressView;
import me.melvovio.gh_hookup.util.Client;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.TextUtil;
import me.melvovio.gh_hookup.util.model.StatusModel;
import me.melvovio.gh_hookup.util.model.StatusRowModel;
import me.melvovio.gh_hookup.util.network.MessageDatabase;

public class StoriesViewerFragment extends Fragment {

    /**
     * Set in onCreate, so it refers to the most recently created fragment, not necessarily the one
     * on screen. Held weakly, so a closed viewer and its activity can still be collected.
     */
    private static WeakReference<StoriesViewerFragment> instance;

    /**
     * Null when no fragment has been created yet or the last one has been collected.
     */
    public static StoriesViewerFragment getInstance() {
        return instance == null ? null : instance.get();
    }


    @BindView(R.id.container)
    FrameLayout statusContainer;
    @BindView(R.id.stories_progress)
    public StoriesProgressView storiesProgressView;
    @BindView(R.id.btn_reply)
    View buttonReply;
    @BindView(R.id.btn_views)
    View buttonViews;
    @BindView(R.id.text_content)
    ReadMoreTextView textContent;
    @BindView(R.id.text_views)
    AppCompatTextView textViews;

    /**
     * Read once, when the fragment is constructed; it is matched against each story's views list.
     */
    private String userId = Client.getUid();
    /**
     * Index of this row, handed back to the activity in updateStatusRowModel.
     */
    private int positionInRow;

    private StoriesViewerActivity mContext;

    private GestureDetector mGestureDetector;
    private StatusRowModel statusRowModel;

    private VideoView videoStatus;
    /**
     * Index into statusRowModel.getStatusModels(); it can equal the list size once it moves past
     * the last story, which getCurrentStatusModel turns into null.
     */
    private int storyPosition = 0;

    /**
     * While true, a press does not pause and a release does not resume, so a tap cannot restart
     * the bar before the content is showing.
     */
    private boolean isLoadingContainer = true;
    /**
     * True while the keyboard is shown; it blocks tap navigation, resume on release, and resume
     * after video buffering.
     */
    private boolean isReplyBoxLoaded = false;
    private DisplayMetrics displayMetrics;
    /**
     * Video position in ms, saved in onDown and restored by gestureOnUp through seekTo.
     */
    private int currentPlaybackPosition = 0;

    /**
     * Packs the row and its index into arguments, so they survive recreation; onCreate reads them
     * back under the same keys.
     */
    public static StoriesViewerFragment newInstance(StatusRowModel statusRowModel, int positionInRow) {
        StoriesViewerFragment fragment = new StoriesViewerFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("SOUL_DATA_TYPE_STATUS_ROW", statusRowModel);
        arguments.putInt("DATA_POSITION", positionInRow);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = new WeakReference<>(this);
        if (getArguments() != null) {
            statusRowModel = getArguments().getParcelable("SOUL_DATA_TYPE_STATUS_ROW");
            positionInRow = getArguments().getInt("DATA_POSITION");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stories_viewer, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Depends on statusRowModel from onCreate and on the views bound in onCreateView.
        initReplyBox();

        // Opens the viewers list for whichever story storyPosition points at when the button is
        // tapped.
        buttonViews.setOnClickListener(v -> {
            ViewsBottomSheet sheet = new ViewsBottomSheet(getCurrentStatusModel());
            sheet.show(mContext.getSupportFragmentManager(), sheet.getTag());
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // mContext, the gesture detector and displayMetrics are set only for this host, and the
        // rest of the fragment relies on them.
        if (context instanceof StoriesViewerActivity) {
            mContext = (StoriesViewerActivity) context;
            mGestureDetector = new GestureDetector(context, new StoryGestureDetector());
            displayMetrics = new DisplayMetrics();
            // The screen width is later split in half to tell back taps from forward taps.
            mContext.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The bar and video are torn down here, and onResume rebuilds them from scratch, so
        // returning starts again at the first unseen story rather than at the exact spot.
        pauseStories();
    }

    @Override
    public void onResume() {
        super.onResume();
        startStories();
    }

    private void initReplyBox() {
        // Other users get the reply button; the owner gets the views button, which updateTimestamp
        // can hide again while a story is still sending.
        if (!statusRowModel.getUserId().equals(Client.getUid())) {
            buttonReply.setOnClickListener(v -> mContext.showReplyBox());
            buttonViews.setVisibility(View.GONE);
        } else {
            buttonReply.setVisibility(View.GONE);
            buttonViews.setVisibility(View.VISIBLE);
        }
    }

    public void pauseStories() {
        if (videoStatus != null) {
            videoStatus.stopPlayback();
            // Clearing the reference makes onDown and gestureOnUp skip video handling.
            videoStatus = null;
        }

        if (storiesProgressView != null) {
            // The listener is removed before the bar is destroyed; startStories installs both
            // again.
            storiesProgressView.removeStoriesListener();
            storiesProgressView.destroy();
        }
    }

    public void startStories() {
        long[] progress;
        // One segment per list entry, null entries included.
        progress = new long[statusRowModel.getStatusModels().size()];

        boolean storyPositionFound = false;

        // Reset first, so that when every story is already seen, playback starts at 0.
        storyPosition = 0;

        int index = 0;
        for (StatusModel statusModel : statusRowModel.getStatusModels()) {
            if (statusModel == null) {
                // An empty slot keeps its place (a 0 ms segment), so later stories keep their index.
                index++;
                continue;
            }

            // Picks the first story whose views lack userId; for seen, seen, unseen, unseen it
            // starts at index 2.
            if (!statusModel.getViews().contains(userId) && !storyPositionFound) {
                storyPosition = index;
                storyPositionFound = true;
            }
            long duration = statusModel.getDuration();
            // A video longer than 500 ms uses its own length, so 12000 gives a 12 s segment; every
            // other story, including a 400 ms video, gets 3000 ms.
            if ("STATUS_VIDEO".equals(statusModel.getType()) && duration > 500) {
                progress[index] = statusModel.getDuration();
            } else progress[index] = 3 * 1000L;
            index++;
        }

        addListeners(progress);
        // Done before the bar starts, so the caption and subtitle match the starting story.
        updateTimestamp();

        if (storyPosition > 0) {
            storiesProgressView.startStories(storyPosition);
        } else {
            storiesProgressView.startStories();
        }
    }

    private void addListeners(long[] progress) {
        storiesProgressView.setStoriesCountWithDurations(progress);
        StoriesProgressView.StoriesListener storiesListener = new StoriesProgressView.StoriesListener() {
            @Override
            public void onStart() {
                // isDestroyed means the fragment is not visible, so callbacks that arrive while it
                // is hidden are dropped.
                if (isDestroyed()) return;

                isLoadingContainer = true;
                clearStatusContainer();
                // Held until a loader resumes it: text at once, an image after the Glide callback,
                // a video when rendering starts.
                storiesProgressView.pause();


                StatusModel statusModel = getCurrentStatusModel();
                // Null once the position has moved past the last story, or on an empty slot, whose
                // 0 ms segment runs out at once.
                if (statusModel == null) {
                    storiesProgressView.resume();
                    return;
                }

                //set reply listener
                mContext.setOnReplyStatusListener(message -> {
                    MessageDatabase messageDatabase = new MessageDatabase(mContext);
                    messageDatabase.sendStatus(statusRowModel.getUserId(), statusModel, message);
                    Toast.makeText(mContext, R.string.txt_sending_reply, Toast.LENGTH_SHORT).show();
                });

                mContext.setOnKeyboardShowHideListener(isShowing -> {
                    if (isShowing) {
                        isReplyBoxLoaded = true;
                        // Showing the keyboard reuses onDown to pause the video and the bar;
                        // hiding it clears the flag before gestureOnUp, otherwise the resume would
                        // be blocked.
                        new StoryGestureDetector().onDown(null);
                    } else {
                        mContext.hideReplyBox();
                        isReplyBoxLoaded = false;
                        gestureOnUp(null);
                    }
                });

                // Any type other than image or video is shown as text.
                switch (statusModel.getType()) {
                    case "STATUS_IMAGE":
                        loadImageStatus(statusModel);
                        break;

                    case "STATUS_VIDEO":
                        loadVideoStatus(statusModel);
                        break;

                    default:
                        loadTextStatus(statusModel);
                }
            }

            @Override
            public void onNext() {
                if (isDestroyed()) return;

                // Marks the finished story as viewed before the index moves on.
                updateStatusView();

                storyPosition++;
                updateTimestamp();
            }

            @Override
            public void onPrev() {
                if (isDestroyed()) return;

                // At the first story, going back passes control to the activity's previous page.
                if (storyPosition < 1) {
                    mContext.prevPage();
                } else {
                    storyPosition--;
                    updateTimestamp();
                }
            }

            @Override
            public void onComplete() {
                if (isDestroyed()) return;

                // Marks the last story as viewed; storyPosition is not advanced here because the
                // activity moves to the next row.
                updateStatusView();

                mContext.nextPage();
            }
        };

        storiesProgressView.setStoriesListener(storiesListener);
    }


    private void clearStatusContainer() {
        // Dropping the video reference keeps gestures from acting on a view that is being removed.
        videoStatus = null;
        statusContainer.removeAllViewsInLayout();
    }

    private void addStatusContainer(final View view) {
        statusContainer.addView(view);
    }


    private void loadTextStatus(StatusModel statusData) {
        View view = getLayoutInflater().inflate(R.layout.item_status_text, null);
        final TextView textStatus = view.findViewById(R.id.text_status);
        addStatusContainer(view);
        // Every event goes to the detector, and an ACTION_UP it does not consume goes to
        // gestureOnUp; returning true keeps this view receiving the rest of the gesture.
        view.findViewById(R.id.text_status).setOnTouchListener((v, event) -> {
            boolean isActionUp = event.getAction() == MotionEvent.ACTION_UP;
            if (!mGestureDetector.onTouchEvent(event) && isActionUp) {
                return gestureOnUp(event);
            }
            return true;
        });

        textStatus.setTypeface(mContext.getTypeface(statusData.getFont()));
        // getColor must be a form that Color.parseColor accepts, such as #RRGGBB, or it throws
        // IllegalArgumentException.
        textStatus.setBackgroundColor(Color.parseColor(statusData.getColor()));
        textStatus.setText(statusData.getData());
        // Text needs no loading, so the segment resumes at once.
        isLoadingContainer = false;
        storiesProgressView.resume();
    }

    private void loadImageStatus(final StatusModel statusData) {
        View view = getLayoutInflater().inflate(R.layout.item_status_image, null);
        final AppCompatImageView imageStatus = view.findViewById(R.id.image_status);
        final View progressBar = view.findViewById(R.id.progress_bar);
        addStatusContainer(view);
        imageStatus.setOnTouchListener((v, event) -> {
            boolean isActionUp = event.getAction() == MotionEvent.ACTION_UP;
            if (!mGestureDetector.onTouchEvent(event) && isActionUp) {
                return gestureOnUp(event);
            }
            return true;
        });


        // The callback resumes the bar whether loading succeeds or fails, but only a success marks
        // the story as viewed.
        FileUtil.loadGlideImage(mContext, statusData.getData(), R.drawable.ic_image_black_24dp, imageStatus, success -> {
            isLoadingContainer = false;
            progressBar.setVisibility(View.GONE);
            storiesProgressView.resume();
            if (success) {
                updateStatusView();
            }
        });
    }

    private void loadVideoStatus(final StatusModel statusData) {

        // A video under 500 ms shows nothing and just resumes, so it sits in an empty container
        // for its 3000 ms segment.
        if (statusData.getDuration() < 500) {
            storiesProgressView.resume();
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.item_status_video, null);
        videoStatus = view.findViewById(R.id.video_status);
        final AppCompatImageView imageStatus = view.findViewById(R.id.image_status);
        final View progressBar = view.findViewById(R.id.progress_bar);
        addStatusContainer(view);

        // The image view covers the video until the info listener hides it when rendering starts.
        FileUtil.loadGlideImage(mContext, statusData.getData(), R.drawable.ic_image_black_24dp, imageStatus, null);

        // The video is played through the proxy URL that the app returns for the story's data.
        String proxyUrl = SoulApp.getProxy(mContext).getProxyUrl(statusData.getData());
        videoStatus.setVideoPath(proxyUrl);
        videoStatus.setOnInfoListener(getOnInfoListener(imageStatus, progressBar));

        videoStatus.setOnTouchListener((v, event) -> {
            boolean isActionUp = event.getAction() == MotionEvent.ACTION_UP;
            if (!mGestureDetector.onTouchEvent(event) && isActionUp) {
                return gestureOnUp(event);
            }
            return true;
        });

        imageStatus.setOnTouchListener((v, event) -> {
            boolean isActionUp = event.getAction() == MotionEvent.ACTION_UP;
            if (!mGestureDetector.onTouchEvent(event) && isActionUp) {
                return gestureOnUp(event);
            }
            return true;
        });

        // On a playback error, the bar pauses, the fragment is marked as loading and the story is
        // skipped.
        videoStatus.setOnErrorListener((mp, what, extra) -> {
            storiesProgressView.pause();
            isLoadingContainer = true;
            Toast.makeText(mContext,
                    "Playback error", Toast.LENGTH_SHORT).show();
            storiesProgressView.skip();
            return false;
        });

        // Playback starts now, but the bar stays paused until the info listener reports rendering
        // start.
        videoStatus.start();
    }

    private MediaPlayer.OnInfoListener getOnInfoListener(
            final AppCompatImageView imageView,
            final View progressBar) {

        return (mp, what, extra) -> {

            // Buffering start shows the spinner and pauses the bar. Rendering start or buffering
            // end hides the spinner and cover, then resumes the bar, or pauses the video if the
            // reply box is open. A true return marks the event as handled.
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    isLoadingContainer = true;
                    progressBar.setVisibility(View.VISIBLE);
                    storiesProgressView.pause();
                    return true;
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    isLoadingContainer = false;
                    progressBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);

                    if (!isReplyBoxLoaded) {
                        storiesProgressView.resume();
                    } else {
                        videoStatus.pause();
                    }
                    return true;

                default:
                    return false;
            }
        };
    }

    private boolean isDestroyed() {
        // Fragment.isVisible needs the fragment to be added, not hidden, and its view attached and
        // visible.
        return !isVisible();

    }

    private void updateTimestamp() {
        StatusModel statusModel = getCurrentStatusModel();
        if (statusModel != null) {

            //set text
            if (!TextUtils.isEmpty(statusModel.getText())) {
                textContent.setVisibility(View.VISIBLE);
                textContent.setText(statusModel.getText());
            } else {
                textContent.setVisibility(View.GONE);
            }

            //set views
            textViews.setText(String.format(Locale.ENGLISH, "%d", statusModel.getViews().size()));

            // A story that is not yet completed shows the sending subtitle and keeps the views
            // button hidden.
            if (!statusModel.isCompleted()) {
                buttonViews.setVisibility(View.GONE);
                mContext.setToolbarSubtitle(getString(R.string.txt_sending));
            } else {
                if (statusRowModel.getUserId().equals(Client.getUid()))
                    buttonViews.setVisibility(View.VISIBLE);
                mContext.setToolbarSubtitle(TextUtil.timeElapsed(mContext, statusModel.getAdded()));
            }
        }
    }

    private void updateStatusView() {
        if (!statusRowModel.getUserId().equals(Client.getUid())) {
            // Only viewers other than the owner record views, and only a view that addView newly
            // added is pushed to the activity.
            StatusModel statusModel = statusRowModel.getStatusModels().get(storyPosition);

            //if the user seen now (an empty slot has no one to see)
            if (statusModel != null && statusModel.addView(userId)) {
                mContext.updateStatusRowModel(positionInRow, storyPosition, statusModel);
            }
        }
    }

    private StatusModel getCurrentStatusModel() {
        List<StatusModel> statusModels = statusRowModel.getStatusModels();
        // With three stories, positions 0 to 2 return an element and position 3 returns null.
        return storyPosition == statusModels.size() ? null : statusModels.get(storyPosition);
    }


    /**
     * Resumes after a release, except while content is loading or the reply box is open. A paused
     * video restarts from the position saved in onDown, and the bar paused there resumes with it.
     */
    private boolean gestureOnUp(MotionEvent event) {

        if (!isLoadingContainer && !isReplyBoxLoaded) {
            if (videoStatus != null && !videoStatus.isPlaying()) {
                videoStatus.seekTo(currentPlaybackPosition);
                videoStatus.start();
                storiesProgressView.resume();
            } else {
                storiesProgressView.resume();
            }
        }
        return true;
    }

    private boolean isTriggeredLeftClick(float x) {
        // At a width of 1080, x = 300 is a left tap (reverse), x = 800 is a right tap (skip), and
        // x = 540 is neither.
        return (int) x < displayMetrics.widthPixels / 2;
    }

    private boolean isTriggeredRightClick(float x) {
        return (int) x > displayMetrics.widthPixels / 2;
    }

    private class StoryGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Tap navigation is off while the reply box is open.
            if (isReplyBoxLoaded) return true;

            if (isTriggeredLeftClick(e.getX())) {
                storiesProgressView.reverse();
            } else if (isTriggeredRightClick(e.getX())) {
                storiesProgressView.skip();
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Returning false leaves a tap's release unhandled, so the touch listeners run
            // gestureOnUp and resume.
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // A press pauses only once content has loaded; the video position is saved before
            // pausing so that the release can resume from it.
            if (!isLoadingContainer) {
                if (videoStatus != null && videoStatus.isPlaying()) {
                    currentPlaybackPosition = videoStatus.getCurrentPosition();
                    videoStatus.pause();
                }
                storiesProgressView.pause();
            }
            // Returning true reports the down event as handled from the detector's onTouchEvent.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }
    }

}
