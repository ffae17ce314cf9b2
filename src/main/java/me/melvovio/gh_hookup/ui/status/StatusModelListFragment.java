/*
 * Shows the stories screen: the signed-in user's own stories in a header, and other users' stories
 * sorted into three lists (recent, viewed and muted). onCreateView binds the views, builds the
 * three adapters and then subscribes a child listener to the status database. Each added, changed
 * or removed child goes through renderStatusRowModel, which sends the user's own row to
 * renderSelfStories and every other row to parseStatusRowModel. parseStatusRowModel drops expired
 * stories (also deleting them from the database), unfinished ones and ones the story's filter
 * hides, then places the row in at most one list and removes it from the other two. The muted list
 * follows the muted_updates list in the host MainActivity's current user settings, which the
 * long-press dialogs edit and write back.
 */
package me.melvovio.gh_hookup.ui.status;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import me.melvovio.gh_hookup.MainActivity;
import me.melvovio.gh_hookup.MyStoriesActivity;
import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.StoriesViewerActivity;
import me.melvovio.gh_hookup.listener.OnFragmentInteractionListener;
import me.melvovio.gh_hookup.listener.SuccessCallback;
import me.melvovio.gh_hookup.ui.views.CircleStatusView;
import me.melvovio.gh_hookup.util.Client;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.TextUtil;
import me.melvovio.gh_hookup.util.model.StatusModel;
import me.melvovio.gh_hookup.util.model.StatusRowModel;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.model.UserSettingsModel;
import me.melvovio.gh_hookup.util.network.StatusDatabase;
import me.melvovio.gh_hookup.util.network.UserDatabase;

/**
 * Must be attached to a context that implements OnFragmentInteractionListener; the mute dialogs
 * and parseStatusRowModel also cast the context to MainActivity without a check.
 */
public class StatusModelListFragment extends Fragment {

    /**
     * Change kinds passed through the render methods and used as section keys in
     * getStatusRowModels. A child added maps to STATUS_RECENT, a child changed to STATUS_VIEWED
     * and a child removed to STATUS_MUTED. STATUS_MUTED is handled as removing the row from every
     * list, while RECENT and VIEWED both let parseStatusRowModel pick the list itself.
     */
    private static final int STATUS_RECENT = 0;
    private static final int STATUS_VIEWED = 1;
    private static final int STATUS_MUTED = 2;

    /**
     * Own-story header: this placeholder shows while the user has no live stories, and clicking it
     * opens the camera picker.
     */
    @BindView(R.id.wrap_self_empty)
    View wrapSelfEmpty;
    @BindView(R.id.wrap_self_stories)
    View wrapSelfStories;
    @BindView(R.id.image_profile)
    CircleImageView imageProfile;
    @BindView(R.id.image_preview)
    CircleImageView imagePreview;
    @BindView(R.id.wrap_text_content)
    View itemTextWrap;
    @BindView(R.id.text_content)
    AppCompatTextView itemText;
    @BindView(R.id.circle_border_count)
    CircleStatusView storiesCountCircle;
    @BindView(R.id.text_story_count)
    TextView storiesCountText;
    @BindView(R.id.btn_options)
    ImageButton btnOptions;

    /**
     * Section wrappers that toggleRecyclerViewVisibility hides whenever their list has no rows.
     */
    @BindView(R.id.wrap_recent_updates)
    View wrapRecent;
    @BindView(R.id.wrap_viewed_updates)
    View wrapViewed;
    @BindView(R.id.wrap_muted_updates)
    View wrapMuted;

    @BindView(R.id.list_status_recent)
    RecyclerView recyclerViewRecent;
    @BindView(R.id.list_status_viewed)
    RecyclerView recyclerViewViewed;
    @BindView(R.id.list_status_muted)
    RecyclerView recyclerViewMuted;

    private OnFragmentInteractionListener onFragmentInteractionListener;

    /**
     * One adapter per section. A row should sit in at most one of them, which is why every
     * placement also removes the row from the other two.
     */
    private StatusModelListAdapter recentListAdapter;
    private StatusModelListAdapter viewedListAdapter;
    private StatusModelListAdapter mutedListAdapter;

    private StatusDatabase statusDatabase;
    private UserDatabase userDatabase;

    /**
     * Context of the inflated view, set in onCreateView; used for the dialogs, the intents and the
     * MainActivity casts.
     */
    private Context mContext;

    public StatusModelListFragment() {
        // Required empty public constructor
    }

    public static StatusModelListFragment newInstance() {
        return new StatusModelListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_status_model_list, container, false);
        // Fills the @BindView fields; it must come first because every later step touches them.
        ButterKnife.bind(this, view);
        mContext = view.getContext();

        // Both databases must exist before listStatus subscribes, since the first events are
        // rendered through them.
        userDatabase = new UserDatabase(mContext);
        statusDatabase = new StatusDatabase(mContext);

        setupComponents();

        // The adapters are created before subscribing so that incoming children have lists to go
        // into.
        initRecyclerView();
        listStatus();

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so this check guarantees the adapters built there get
        // a non-null listener.
        if (context instanceof OnFragmentInteractionListener) {
            onFragmentInteractionListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next onCreateView adds the listener again for its new views.
        statusDatabase.removeChildEventListener(childEventListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onFragmentInteractionListener = null;

        // statusDatabase is only created in onCreateView, which may not have run before detach,
        // hence the null check.
        if (statusDatabase != null)
            statusDatabase.removeChildEventListener(childEventListener);
    }

    private void initRecyclerView() {
        recentListAdapter = new StatusModelListAdapter(mContext, onFragmentInteractionListener);
        viewedListAdapter = new StatusModelListAdapter(mContext, onFragmentInteractionListener);
        mutedListAdapter = new StatusModelListAdapter(mContext, onFragmentInteractionListener);

        // A long press on a recent or viewed row offers to mute its user; a long press on a muted
        // row offers to unmute.
        recentListAdapter.setOnAdapterItemLongClickListener((adapter, item, position) -> showStoryMuteDialog(adapter, item, position));
        viewedListAdapter.setOnAdapterItemLongClickListener((adapter, item, position) -> showStoryMuteDialog(adapter, item, position));
        mutedListAdapter.setOnAdapterItemLongClickListener((adapter, item, position) -> showStoryUnmuteDialog(adapter, item, position));

        renderRecyclerView(recyclerViewRecent, recentListAdapter);
        renderRecyclerView(recyclerViewViewed, viewedListAdapter);
        renderRecyclerView(recyclerViewMuted, mutedListAdapter);

        wrapSelfEmpty.setOnClickListener(v -> {
            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).showCameraPicker();
            }
        });
    }

    /**
     * Loads the row owner's profile and, if a record exists, shows a confirm dialog naming them.
     * Nothing is shown when the record is missing or the read is cancelled. Returns true straight
     * away, before the profile arrives.
     */
    private boolean showStoryMuteDialog(StatusModelListAdapter adapter, StatusRowModel item, int position) {

        userDatabase.getUserInfo(item.getUserId(), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                UserModel user = dataSnapshot.getValue(UserModel.class);
                if (user == null) return;
                new AlertDialog.Builder(mContext).setTitle(String.format(getString(R.string.txt_mute_stories), user.getName()))
                        .setMessage(String.format(getString(R.string.msg_mute_stories), user.getName()))
                        .setNegativeButton(R.string.txt_cancel, null)
                        .setPositiveButton(R.string.txt_mute, (dialog, which) -> {
                            // Edits the settings object held by MainActivity, so the re-render
                            // below sees the change without waiting for the database.
                            UserSettingsModel userSettings = ((MainActivity) mContext).getCurrentUserSettings();
                            // The contains check keeps muted_updates free of duplicates when the
                            // user was already muted.
                            if (!userSettings.getMuted_updates().contains(item.getUserId())) {
                                userSettings.getMuted_updates().add(item.getUserId());
                            }

                            // Writes the whole list to the current user's muted_updates setting,
                            // not just the added id.
                            userDatabase.updateUserSettingsSingle(userDatabase.getUid(), "muted_updates",
                                    userSettings.getMuted_updates());

                            // Re-rendered as STATUS_RECENT: the id is now in muted_updates, so
                            // parseStatusRowModel moves the row into the muted list and out of the
                            // other two.
                            renderStatusRowModel(item, STATUS_RECENT);
                        }).show();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


        return true;
    }

    /**
     * Mirrors showStoryMuteDialog: it fetches the profile, confirms, and takes the user out of
     * muted_updates.
     */
    private boolean showStoryUnmuteDialog(StatusModelListAdapter adapter, StatusRowModel item, int position) {

        userDatabase.getUserInfo(item.getUserId(), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                UserModel user = dataSnapshot.getValue(UserModel.class);
                if (user == null) return;
                new AlertDialog.Builder(mContext).setTitle(String.format(getString(R.string.txt_unmute_stories), user.getName()))
                        .setMessage(String.format(getString(R.string.msg_unmute_stories), user.getName()))
                        .setNegativeButton(R.string.txt_cancel, null)
                        .setPositiveButton(R.string.txt_unmute, (dialog, which) -> {

                            UserSettingsModel userSettings = ((MainActivity) mContext).getCurrentUserSettings();
                            // List.remove(Object) drops one occurrence; an id that is not in the
                            // list leaves it unchanged.
                            userSettings.getMuted_updates().remove(item.getUserId());

                            userDatabase.updateUserSettingsSingle(userDatabase.getUid(), "muted_updates",
                                    userSettings.getMuted_updates());

                            // The re-render puts the row back in recent or viewed, depending on
                            // whether every story has been seen.
                            renderStatusRowModel(item, STATUS_RECENT);
                        }).show();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        return true;
    }

    @SuppressWarnings("rawtypes")
    private void renderRecyclerView(RecyclerView view, StatusModelListAdapter adapter) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, true);
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);

        // With change animations off, update() redraws an existing row in place instead of
        // cross-fading it whenever the row changes.
        if (view.getItemAnimator() != null && view.getItemAnimator() instanceof SimpleItemAnimator)
            ((SimpleItemAnimator) view.getItemAnimator()).setSupportsChangeAnimations(false);

        view.setLayoutManager(layoutManager);
        view.setAdapter(adapter);
    }

    /**
     * Returns the rows of one section; any type other than VIEWED or MUTED, including unknown
     * values, yields the recent rows.
     */
    public List<StatusRowModel> getStatusRowModels(int type) {
        switch (type) {
            case STATUS_VIEWED:
                return viewedListAdapter.getStatusRowModels();
            case STATUS_MUTED:
                return mutedListAdapter.getStatusRowModels();
            default:
            case STATUS_RECENT:
                return recentListAdapter.getStatusRowModels();
        }
    }

    /* #########################################*/
    /* #############   DATABASE   ##############*/
    /* ######################################*/

    // Firebase ChildEventListener for Status
    private ChildEventListener childEventListener = new ChildEventListener() {
        // Each child of the status node is one user's row, keyed by that user's id.
        // renderStatusRowModel(DataSnapshot) falls back to that key when the value is missing.
        @Override
        public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
            renderStatusRowModel(dataSnapshot, STATUS_RECENT);
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
            // Changes come in as STATUS_VIEWED, which parseStatusRowModel handles like RECENT: it
            // reapplies filters and view counts and picks the list itself.
            renderStatusRowModel(dataSnapshot, STATUS_VIEWED);
        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
            // A removal comes in as STATUS_MUTED, which takes the row out of every list, or shows
            // the empty header for the user's own row.
            renderStatusRowModel(dataSnapshot, STATUS_MUTED);
        }

        // Reordering and listener cancellation change nothing on screen.
        @Override
        public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };

    private void listStatus() {
        // Registered once per created view; onDestroyView and onDetach unregister it.
        statusDatabase.addChildEventListener(childEventListener);
    }

    // A missing or empty snapshot is rendered as a removal of that user's row
    private void renderStatusRowModel(@NonNull DataSnapshot dataSnapshot, int changeType) {
        // getValue returns null for a snapshot with no data, which the check below catches.
        StatusRowModel statusRowModel = dataSnapshot.getValue(StatusRowModel.class);

        // Example: deleting a user's node arrives as a snapshot with no children, so a bare row
        // carrying only the key as its user id is rendered as STATUS_MUTED, whatever changeType
        // was passed in.
        if (!dataSnapshot.exists() || !dataSnapshot.hasChildren() || statusRowModel == null) {
            StatusRowModel zeroStatusRowModel = new StatusRowModel();
            zeroStatusRowModel.setUserId(dataSnapshot.getKey());
            renderStatusRowModel(zeroStatusRowModel, STATUS_MUTED);
            return;
        }

        renderStatusRowModel(statusRowModel, changeType);
    }

    private void renderStatusRowModel(StatusRowModel statusRowModel, final int changeType) {

        // A null current user id drops the event; a row without a user id is dropped too, since
        // spotting the own row needs it.
        String uid = Client.getUid();
        if (uid == null) return;
        if (statusRowModel == null) return;
        if (statusRowModel.getUserId() == null) return;

        // The user's own row only drives the header and never enters the three lists.
        if (statusRowModel.getUserId().equals(uid)) {
            renderSelfStories(statusRowModel, changeType);
        } else {
            // amIContact is passed as true here, so CONTACTS-filtered stories pass the contact
            // check for every viewer.
            parseStatusRowModel(statusRowModel, true, uid, changeType);
        }
    }

    private void isContactExists(String userId, String statusUserId, SuccessCallback<Boolean> onSuccess) {
        userDatabase.isContactExists(userId, statusUserId, onSuccess);
    }

    /**
     * Filters the row's story list in place, then files the row under one section by mute state
     * and view count, and refreshes the section headers.
     */
    private void parseStatusRowModel(StatusRowModel statusRowModel, boolean amIContact, String uid, int changeType) {

        // A row with no stories at all leaves all three lists, for any change type.
        if (statusRowModel.getStatusModels().isEmpty()) {
            recentListAdapter.remove(statusRowModel, true);
            viewedListAdapter.remove(statusRowModel, true);
            mutedListAdapter.remove(statusRowModel, true);
            toggleRecyclerViewVisibility();
            return;
        }

        // Cleaning is skipped for STATUS_MUTED, because that row is removed from every list below
        // anyway.
        if (changeType != STATUS_MUTED) {
            // These hold the stored positions of expired stories, the expired stories themselves,
            // and live stories this viewer may not see.
            List<Integer> indexesExpired = new ArrayList<>();
            List<StatusModel> statusExpired = new ArrayList<>();
            List<StatusModel> statusToRemove = new ArrayList<>();

            for (StatusModel statusModel : statusRowModel.getStatusModels()) {
                if (StatusDatabase.statusExpired(statusModel.getAdded())) {
                    // Indexes are taken before anything is removed, so they are positions in the
                    // row as received and go to removeStories unchanged; indexOf gives the first
                    // equal element.
                    indexesExpired.add(statusRowModel.getStatusModels().indexOf(statusModel));
                    statusExpired.add(statusModel);

                    continue;
                }

                // Stories not yet marked completed are hidden from other viewers but stay in the
                // database.
                if (!statusModel.isCompleted()) {
                    statusToRemove.add(statusModel);
                    continue;
                }

                // CONTACTS hides a story from non-contacts, ONLY shows it just to ids in its
                // filter list, and EXCEPT hides it from ids in that list; any other type is shown
                // to all. Example: ONLY with list [a, b] seen by uid c removes the story.
                switch (statusModel.getFilterType()) {
                    case "CONTACTS":
                        if (!amIContact && !statusExpired.contains(statusModel)) {
                            statusToRemove.add(statusModel);
                        }
                        break;
                    case "ONLY":
                        if (!statusModel.getFilterList().contains(uid) && !statusExpired.contains(statusModel)) {
                            statusToRemove.add(statusModel);
                        }
                        break;
                    case "EXCEPT":
                        if (statusModel.getFilterList().contains(uid) && !statusExpired.contains(statusModel)) {
                            statusToRemove.add(statusModel);
                        }
                        break;
                }
            }

            // Expired stories are deleted both locally and in the database; hidden ones are
            // dropped only from this local copy.
            if (!statusExpired.isEmpty()) {
                statusRowModel.getStatusModels().removeAll(statusExpired);
                statusDatabase.removeStories(statusRowModel.getUserId(), indexesExpired);
            }

            if (!statusToRemove.isEmpty())
                statusRowModel.getStatusModels().removeAll(statusToRemove);

            // If filtering left nothing, the row leaves every list, the same as an empty row.
            if (statusRowModel.getStatusModels().isEmpty()) {
                mutedListAdapter.remove(statusRowModel, true);
                recentListAdapter.remove(statusRowModel, true);
                viewedListAdapter.remove(statusRowModel, true);
                toggleRecyclerViewVisibility();
                return;
            }
        }

        // Read from MainActivity's current settings, the same object the mute dialogs edit.
        boolean isMuted_updates = ((MainActivity) mContext).getCurrentUserSettings().getMuted_updates().contains(statusRowModel.getUserId());

        switch (changeType) {
            case STATUS_MUTED:
                recentListAdapter.remove(statusRowModel, true);
                viewedListAdapter.remove(statusRowModel, true);
                mutedListAdapter.remove(statusRowModel, true);
                break;
            case STATUS_VIEWED:
            case STATUS_RECENT:
                // Muted users go to the muted list however much of their content has been viewed.
                if (isMuted_updates) {
                    mutedListAdapter.update(statusRowModel);
                    recentListAdapter.remove(statusRowModel, true);
                    viewedListAdapter.remove(statusRowModel, true);
                } else {
                    // Counts the stories whose views list contains this user.
                    int viewsCounter = 0;
                    for (StatusModel statusModel : statusRowModel.getStatusModels()) {
                        if (statusModel.getViews().contains(uid)) {
                            viewsCounter = viewsCounter + 1;
                        }
                    }

                    // Example: with 3 stories and 2 viewed, 2 != 3, so the row goes to recent;
                    // once all 3 are viewed it moves to viewed.
                    if (viewsCounter == statusRowModel.getStatusModels().size()) {
                        viewedListAdapter.update(statusRowModel);
                        recentListAdapter.remove(statusRowModel, true);
                        mutedListAdapter.remove(statusRowModel, true);
                    } else {
                        recentListAdapter.update(statusRowModel);
                        viewedListAdapter.remove(statusRowModel, true);
                        mutedListAdapter.remove(statusRowModel, true);
                    }
                }
                break;
        }

        // Runs after every placement so that the section headers follow the current list sizes.
        toggleRecyclerViewVisibility();
    }

    /**
     * Shows each section wrapper only while its adapter holds at least one row.
     */
    private void toggleRecyclerViewVisibility() {
        if (recentListAdapter.getItemCount() < 1) { // 8 == GONE
            wrapRecent.setVisibility(View.GONE);
        } else { // 0 == VISIBLE
            wrapRecent.setVisibility(View.VISIBLE);
        }
        if (viewedListAdapter.getItemCount() < 1) {
            wrapViewed.setVisibility(View.GONE);
        } else {
            wrapViewed.setVisibility(View.VISIBLE);
        }
        if (mutedListAdapter.getItemCount() < 1) {
            wrapMuted.setVisibility(View.GONE);
        } else {
            wrapMuted.setVisibility(View.VISIBLE);
        }
    }

    /* #########################################*/
    /* ##########   SELF STATUS   ##############*/
    /* #######################################*/

    private void renderSelfStories(StatusRowModel statusRowModel, int changeType) {

        if (changeType == STATUS_MUTED) { // Node removed or emptied, so no stories saved
            wrapSelfEmpty.setVisibility(View.VISIBLE);
            wrapSelfStories.setVisibility(View.GONE);
            return;
        }

        // Holds the row's story list; the checks below read it after expired stories have been
        // removed from the row.
        List<StatusModel> statusModels = statusRowModel.getStatusModels();

        List<Integer> indexesExpired = new ArrayList<>();
        List<StatusModel> statusExpired = new ArrayList<>();
        for (StatusModel statusModel : statusRowModel.getStatusModels()) {
            // Null entries are skipped here and in the counting loop below.
            if (statusModel == null) continue;

            // Expired own stories are removed from the row and deleted in the database by their
            // positions before removal, as for other users.
            if (StatusDatabase.statusExpired(statusModel.getAdded())) {
                indexesExpired.add(statusRowModel.getStatusModels().indexOf(statusModel));
                statusExpired.add(statusModel);
            }
        }
        if (!statusExpired.isEmpty()) {
            statusRowModel.getStatusModels().removeAll(statusExpired);
            statusDatabase.removeStories(statusRowModel.getUserId(), indexesExpired);
        }

        // With no live stories left, the header falls back to the placeholder that opens the
        // camera.
        if (statusModels.isEmpty()) {
            wrapSelfEmpty.setVisibility(View.VISIBLE);
            wrapSelfStories.setVisibility(View.GONE);
            return;
        }

        wrapSelfEmpty.setVisibility(View.GONE);
        wrapSelfStories.setVisibility(View.VISIBLE);

        // One ring portion per story, null entries included. Completed stories are painted grey
        // and the rest are counted as still sending.
        storiesCountCircle.setPortionsCount(statusModels.size());

        int pendingCount = 0;
        for (int j = 0; j < statusModels.size(); j++) {
            if (statusModels.get(j) == null) continue;
            if (statusModels.get(j).isCompleted()) {
                storiesCountCircle.setPortionColorForIndex(j, mContext.getResources().getColor(R.color.grey));
            } else {
                pendingCount++;
            }
        }
        storiesCountCircle.requestLayout();

        // While any story is still sending, the caption shows that count (for example 2 pending);
        // otherwise it shows the time since the row was last updated.
        if (pendingCount > 0)
            storiesCountText.setText(String.format(getString(R.string.txt_sending_count), pendingCount));
        else
            storiesCountText.setText(TextUtil.timeElapsed(mContext, statusRowModel.getUpdated()));

        // The last list element is previewed. Text stories are drawn with their own background
        // colour; other types load their data as an image.
        StatusModel lastStatus = statusModels.get(statusModels.size() - 1);

        if (!lastStatus.getType().equals("STATUS_TEXT")) {
            imagePreview.setVisibility(View.VISIBLE);
            itemTextWrap.setVisibility(View.GONE);

            FileUtil.loadGlideImage(mContext, lastStatus.getData(), imagePreview);
        } else {
            itemTextWrap.setVisibility(View.VISIBLE);
            imagePreview.setVisibility(View.GONE);

            // Color.parseColor throws IllegalArgumentException when the stored colour string
            // cannot be parsed.
            itemText.setBackgroundColor(Color.parseColor(lastStatus.getColor()));
            itemText.setText(lastStatus.getData());
        }

        // The viewer gets a one-row list starting at position 0, so it plays only the user's own
        // stories.
        wrapSelfStories.setOnClickListener(v -> {
            ArrayList<StatusRowModel> statusRowModelList = new ArrayList<>();
            statusRowModelList.add(statusRowModel);

            Intent intent = new Intent(mContext, StoriesViewerActivity.class);
            intent.putExtra("DATA_POSITION", 0);
            intent.putParcelableArrayListExtra("SOUL_DATA_TYPE_STATUS_ROW_LIST", statusRowModelList);

            startActivity(intent);
        });

        // The options button opens the screen listing the user's own stories.
        btnOptions.setOnClickListener(v -> {
            startActivity(new Intent(mContext, MyStoriesActivity.class));
        });
    }

    /* #########################################*/
    /* #############   IMPLEMENT   #############*/
    /* #######################################*/

    private void setupComponents() {
    }
}
