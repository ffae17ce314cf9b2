/*
 * Shows shared media entries, passed in as fragment arguments, in a four-column grid with
 * full-width section headers, and lets the user open, multi-select, delete, reply to or forward
 * them. Tapping an image opens a swipeable viewer over every image entry. Tapping audio or video
 * downloads it to a local file on first use, then hands it to an external app. A long press turns
 * on the adapter's selection mode; the adapter reports this back through onSelectionModeChanged,
 * which starts an action mode on the host activity and disables its pager. Delete, reply and
 * forward pass adapter positions to the activity, and onAttach must run first because the empty
 * layout, dialogs and those actions use the context and activity it stores.
 */
package me.melvovio.gh_hookup.ui.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.airbnb.lottie.LottieAnimationView;
import com.fxn.utility.HeaderItemDecoration;
import com.koushikdutta.ion.Ion;
import com.stfalcon.imageviewer.StfalconImageViewer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.melvovio.gh_hookup.MediaOrganizedListActivity;
import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.listener.OnAdapterItemClickListener;
import me.melvovio.gh_hookup.listener.OnAdapterItemLongClickListener;
import me.melvovio.gh_hookup.ui.media.adapter.SharedMediaAdapter;
import me.melvovio.gh_hookup.util.DialogUtil;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.MimeUtils;
import me.melvovio.gh_hookup.util.MultiSelect;
import me.melvovio.gh_hookup.util.model.ChatModel;
import me.melvovio.gh_hookup.util.model.FileModel;
import me.melvovio.gh_hookup.util.model.SharedModel;

import org.apache.commons.io.FilenameUtils;

public class SharedMediaFragment extends Fragment implements
        OnAdapterItemClickListener<SharedMediaAdapter, FileModel>,
        OnAdapterItemLongClickListener<SharedMediaAdapter, FileModel>,
        MultiSelect.OnSelectionChangedListener<FileModel> {

    /**@RecyclerView**/
    @BindView(R.id.list) RecyclerView recyclerView;

    /**@Vars**/
    private Context context;
    /**
     * Set in onAttach by casting the context, so any other host class makes attachment throw
     * ClassCastException.
     */
    private MediaOrganizedListActivity activity;
    /**
     * Read from the arguments in onCreate and stays null without them, which shows the empty
     * layout; entries are either headers or items wrapping a FileModel, and the same list drives
     * the adapter and the span lookup.
     */
    private List<SharedModel> sharedMediaList;

    /**@Adapter**/
    private SharedMediaAdapter sharedMediaAdapter;
    /**
     * Non-null only between starting the action mode in onSelectionModeChanged and
     * onDestroyActionMode; onSelectionChanged skips menu and title updates while it is null.
     */
    private ActionMode actionMode;
    /**
     * Rebuilt by findImagesInMedia on each image tap, holding a local path or the remote URL for
     * every image entry in list order.
     */
    private List<String> sharedImageList;

    /**@EmptyLayout**/
    @BindView(R.id.layout_empty_content) View layoutEmptyContent;
    @BindView(R.id.animation_view) LottieAnimationView lottieAnimationView;
    @BindView(R.id.text_title) AppCompatTextView textTitle;
    @BindView(R.id.text_description) AppCompatTextView textDescription;

    /**@Alert**/
    private DialogUtil dialogUtil;

    /**
     * Create instance
     */
    public static Fragment newInstance(List<SharedModel> sharedModels) {
        Fragment fragment = new SharedMediaFragment();
        Bundle args = new Bundle();
        // The cast needs the caller to pass an ArrayList, since any other List implementation
        // throws ClassCastException here; the key must match the one read in onCreate.
        args.putParcelableArrayList("DATA_TYPE_MEDIA", (ArrayList<? extends Parcelable>) sharedModels);
        fragment.setArguments(args);
        return fragment;
    }

    public SharedMediaFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Stays null when the key is absent, and redrawRecyclerLayout treats that like an
            // empty list.
            sharedMediaList = getArguments().getParcelableArrayList("DATA_TYPE_MEDIA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_shared_media, container, false);

        // Fills the @BindView fields through SharedMediaFragment_ViewBinding, which throws if a
        // required id is missing from the layout.
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With a null or empty list only the empty layout is shown and no adapter is created.
        if (!redrawRecyclerLayout()) return;
        initRecyclerView();
    }

    /**
     * Returns true and shows the grid when the list has items; otherwise shows the empty layout
     * with the activity's texts for POSITION_MEDIA and returns false.
     */
    private boolean redrawRecyclerLayout() {
        if (sharedMediaList != null && sharedMediaList.size() > 0) {
            layoutEmptyContent.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            return true;
        } else {
            layoutEmptyContent.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

            // The texts come from the activity keyed by the media tab position, which is why
            // onAttach must have run before the view is drawn.
            textTitle.setText(activity.getEmptyTextTitle(MediaOrganizedListActivity.POSITION_MEDIA));
            textDescription.setText(activity.getEmptyTextDescription(MediaOrganizedListActivity.POSITION_MEDIA));

            return false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = (MediaOrganizedListActivity)context;
        // Supplies the progress dialog shown while a tapped audio or video file downloads.
        dialogUtil = new DialogUtil(context);
    }

    private void initRecyclerView() {
        layoutEmptyContent.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        // Four columns per row, which the span lookup below fills either with one header or with
        // single-span items.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The position indexes sharedMediaList directly, so adapter positions must match
                // list indexes; for example, a header followed by five items gives one full-width
                // row, then a row of four items and a row of one.
                return sharedMediaList.get(position).isHeader() ? 4 : 1; // HEADER will use 4 spans.
            }
        });

        // Reads a video's length from the local file once it has been downloaded, and otherwise
        // falls back to the adapter's own value.
        sharedMediaAdapter = new SharedMediaAdapter(context, sharedMediaList) {
            @Override
            public long getDurationOfVideo(int position) {
                SharedModel sharedModel = sharedMediaList.get(position);
                FileModel fileModel = sharedModel.getFileModel();

                // The path comes from the URL and name, as in openMediaFile, so a file downloaded
                // on tap is found here after the cell is refreshed.
                File localFile = FileUtil.getVideoFileLocation(context, fileModel.getUrl(), fileModel.getName());
                if (localFile.exists()) {
                    // The duration in milliseconds is divided by 1000 with integer division. For
                    // example, 83500 gives 83 whole seconds.
                    return FileUtil.getDurationOfVideo(context, localFile) / 1000;
                } else {
                    return super.getDurationOfVideo(position);
                }
            }
        };
        sharedMediaAdapter.setOnAdapterItemClickListener(this);
        sharedMediaAdapter.setOnAdapterItemLongClickListener(this);
        sharedMediaAdapter.setSelectionChangedListener(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new HeaderItemDecoration(context, sharedMediaAdapter));
        recyclerView.setAdapter(sharedMediaAdapter);
    }

    /**
     * Maps an adapter position to a ChatModel through the activity for reply and forward.
     */
    private ChatModel getItem(int position) {
        return activity.getSharedMediaReference(position);
    }

    @Override
    public void onItemClick(SharedMediaAdapter adapter, FileModel model, int position) {
        // While selecting, a tap only toggles that item and never opens it.
        if (adapter.isInSelectionMode()) {
            adapter.toggleSelection(position, model);
            return;
        }
        // Only these type strings are handled; any other type does nothing on tap.
        switch (model.getType()) {
            case "SOUL_FILE_TYPE_IMAGE":
                // A view holder exists only while the row is laid out, so a null result skips the
                // viewer; its image is where the viewer's opening transition starts.
                SharedMediaAdapter.ViewHolder imageItem = (SharedMediaAdapter.ViewHolder) recyclerView.findViewHolderForLayoutPosition(position);
                if (imageItem != null) {
                    launchStfalcon(imageItem.getItemImage(), model);
                }
            break;

            case "SOUL_FILE_TYPE_AUDIO":
            case "SOUL_FILE_TYPE_VIDEO":
                openMediaFile(model, position);
            break;
        }
    }

    private void openMediaFile(FileModel model, int position) {
        final File localFile;
        // Audio and video use different local locations, both derived from the URL and the file
        // name.
        if (model.getType().equals("SOUL_FILE_TYPE_AUDIO")) {
            localFile = FileUtil.getAudioRecordingLocation(context, model.getUrl(), model.getName());
        } else {

            localFile = FileUtil.getVideoFileLocation(context, model.getUrl(), model.getName());
        }
        // On first tap the file is downloaded with Ion. Success refreshes the cell and calls
        // onItemClick again, which now finds the file and opens it. done hides the progress on
        // both success and failure.
        if (!localFile.exists()) {
            dialogUtil.showProgress();

            Ion.with(context)
                    .load(model.getUrl())
                    .write(localFile)
                    .success(it -> {
                        sharedMediaAdapter.notifyItemChanged(position);
                        onItemClick(sharedMediaAdapter, model, position);
                    })
                    .fail(it -> Toast.makeText(context, it.getMessage(), Toast.LENGTH_SHORT).show())
                    .done((e, result) -> dialogUtil.hideProgress());
        } else {
            // The authority is the package name plus ".provider", which must match a FileProvider
            // declared for the app, or this call throws.
            Uri downloadedUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", localFile);
            String fileExtension = FilenameUtils.getExtension(model.getName());
            // The MIME type is guessed from the name's extension; for example, "clip.mp4" gives
            // the extension "mp4".
            String mimeType = MimeUtils.guessMimeTypeFromExtension(fileExtension);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(downloadedUri, mimeType);
            // The read grant lets the receiving app open the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                startActivity(intent);
            } catch (Exception exception) {
                // Reached when no installed app can open the file.
                Toast.makeText(context, R.string.error_app_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Launch image viewer
     */
    private void launchStfalcon(View imageItem, FileModel fileModel) {
        // Must run before the builder, because it rebuilds sharedImageList and returns the tapped
        // image's index within it.
        int position = findImagesInMedia(fileModel);
        new StfalconImageViewer.Builder<>(context, sharedImageList, this::loadStfalconImage)
                .withTransitionFrom((ImageView) imageItem)
                .withBackgroundColor(this.getResources().getColor(R.color.white))
                .withStartPosition(position)
                .show(true);
    }

    /**
     * Load selected image
     */
    private void loadStfalconImage(ImageView imageView, String url) {
        // Shows the placeholder centered while loading; the callback's flag then picks FIT_CENTER
        // when true and keeps CENTER_INSIDE when false.
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        FileUtil.loadGlideImage(context, url, R.drawable.ic_image_black_24dp, imageView, it -> {
            if (!it) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        });
    }

    /**
     * Builds the viewer's list while counting only image entries. For example, [header, video,
     * image A, header, image B] gives [A, B], and tapping B returns 1. If the model is not found,
     * it returns 0.
     */
    private int findImagesInMedia(FileModel fileModel) {
        sharedImageList = new ArrayList<>();
        int count = 0;
        int position = 0;
        for (SharedModel sharedModel : sharedMediaList) {
            if (sharedModel.isHeader()) continue;

            if (!sharedModel.getFileModel().getType().equals("SOUL_FILE_TYPE_IMAGE")) {
                continue;
            }
            // Compares references, so the tapped model must be the same object held in the list.
            if (sharedModel.getFileModel() == fileModel) {
                position = count;
            }

            final File localFile = FileUtil.getImageFileLocation(context, sharedModel.getFileModel().getUrl(), sharedModel.getFileModel().getName());

            // A downloaded copy is used in preference to the remote URL.
            if (localFile.exists()) {
                sharedImageList.add(localFile.getAbsolutePath());
            } else {
                sharedImageList.add(sharedModel.getFileModel().getUrl());
            }
            count++;
        }

        return position;
    }

    @Override
    public boolean onItemLongClick(SharedMediaAdapter adapter, FileModel model, int position) {
        // A long press only starts selection; once in selection mode it returns false and leaves
        // the selection alone.
        if (!adapter.isInSelectionMode()) {
            adapter.setInSelectionMode(true);
            adapter.toggleSelection(position, model);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onSelectionModeChanged(boolean isInSelectionMode) {
        // Disable the pager when in selection mode, otherwise enable it.
        activity.toggleSoulPagerState(!isInSelectionMode);

        if (isInSelectionMode) {
            // The returned mode is kept so onSelectionChanged can update its menu and title.
            actionMode = activity.startActionMode(actionModeListener);
        } else {
            // Closing the action mode leads to onDestroyActionMode, which clears any remaining
            // selection.
            activity.finishActionMode();
        }
    }

    @Override
    public void onSelectionChanged(int position, FileModel model, boolean isSelected, int count) {

        if (actionMode != null) {
            if (count > 1) {
                // More than one item selected, disable forward and reply
                actionMode.getMenu().findItem(R.id.action_forward).setVisible(false);
                actionMode.getMenu().findItem(R.id.action_reply).setVisible(false);
            } else {
                // Less than two items selected, enable forward and reply
                actionMode.getMenu().findItem(R.id.action_forward).setVisible(true);
                actionMode.getMenu().findItem(R.id.action_reply).setVisible(true);
            }

            // The count is formatted into txt_selected_count, so selecting three items passes 3
            // into that string.
            actionMode.setTitle(String.format(getString(R.string.txt_selected_count), count));
        }
    }

    /**
     * Builds the shared menu and passes each chosen action to the activity using the adapter's
     * selected positions.
     */
    private ActionMode.Callback actionModeListener = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_shared_common, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            int id = menuItem.getItemId();
            switch (id) {
                case R.id.action_delete:
                    // Sorting descending turns [2, 7, 5] into [7, 5, 2], so removing 7 first does
                    // not shift 5 or 2.
                    List<Integer> positions = sharedMediaAdapter.getSelectedPositions();
                    // Remove from the end so earlier positions stay valid
                    Collections.sort(positions, (lhs, rhs) -> rhs - lhs);

                    for (int position : positions) {
                        activity.removeSharedMedia(position);
                    }
                    sharedMediaAdapter.clearSelection();
                    // After removal, headers left without items are dropped and the layout is
                    // redrawn, showing the empty state when nothing remains.
                    activity.clearInvalidHeaders(MediaOrganizedListActivity.POSITION_MEDIA);
                    redrawRecyclerLayout();
                break;

                case R.id.action_reply:
                    // Reply and forward use only the first selected position; onSelectionChanged
                    // shows these actions only when at most one item is selected.
                    activity.replyMessage(getItem(sharedMediaAdapter.getSelectedPositions().get(0)));
                    sharedMediaAdapter.clearSelection();
                break;

                case R.id.action_forward:
                    activity.forwardMessage(MediaOrganizedListActivity.POSITION_MEDIA, getItem(sharedMediaAdapter.getSelectedPositions().get(0)));
                    sharedMediaAdapter.clearSelection();
                break;
            }

            // Every menu click is reported as handled, whatever its id.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Also reached when the user closes the mode with back or done, so any selection still
            // held is cleared here before the mode reference is dropped.
            if (sharedMediaAdapter.isInSelectionMode()) {
                sharedMediaAdapter.clearSelection();
            }
            actionMode = null;
        }
    };

    @Override
    public void onClearSelection() {
        // Leaves selection mode once the adapter reports that its selection was cleared.
        if (sharedMediaAdapter.isInSelectionMode()) {
            sharedMediaAdapter.setInSelectionMode(false);
        }
    }

}
