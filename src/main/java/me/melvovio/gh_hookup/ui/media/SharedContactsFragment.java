/*
 * Lists shared contacts, passed in as parcelable SharedModel items, inside the host
 * MediaOrganizedListActivity, and shows an empty-state message when there are none. A tap opens
 * the contact viewer. A long press enters multi-select mode, which starts an action mode and stops
 * the host pager from paging. The action mode forwards or replies to the first selected item, or
 * deletes all selected items through the host, which reads items back by adapter position.
 * ButterKnife binds the views in onCreateView, so they can only be used from then on.
 */
package me.melvovio.gh_hookup.ui.media;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.airbnb.lottie.LottieAnimationView;
import com.fxn.utility.HeaderItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.melvovio.gh_hookup.ContactViewerActivity;
import me.melvovio.gh_hookup.MediaOrganizedListActivity;
import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.listener.OnAdapterItemClickListener;
import me.melvovio.gh_hookup.listener.OnAdapterItemLongClickListener;
import me.melvovio.gh_hookup.ui.media.adapter.SharedContactsAdapter;
import me.melvovio.gh_hookup.util.MultiSelect;
import me.melvovio.gh_hookup.util.model.ChatModel;
import me.melvovio.gh_hookup.util.model.ContactModel;
import me.melvovio.gh_hookup.util.model.SharedModel;

public class SharedContactsFragment extends Fragment
        implements OnAdapterItemClickListener<SharedContactsAdapter, ContactModel>,
        OnAdapterItemLongClickListener<SharedContactsAdapter, ContactModel>,
        MultiSelect.OnSelectionChangedListener<ContactModel> {

    @BindView(R.id.list)
    RecyclerView recyclerView;

    @BindView(R.id.layout_empty_content)
    View layoutEmptyContent;

    @BindView(R.id.text_title)
    AppCompatTextView textTitle;

    @BindView(R.id.text_description)
    AppCompatTextView textDescription;

    LottieAnimationView lottieAnimationView;

    private Context context;
    private MediaOrganizedListActivity activity;
    /**
     * Read from the fragment arguments and may stay null when there are none, which
     * redrawRecyclerLayout treats the same as an empty list.
     */
    private List<SharedModel> sharedContactsList;
    private SharedContactsAdapter sharedContactsAdapter;
    private ActionMode actionMode;

    public static Fragment newInstance(List<SharedModel> sharedData) {

        Fragment mediaFragment = new SharedContactsFragment();
        Bundle args = new Bundle();
        // The cast requires the caller to pass an ArrayList; any other List type throws
        // ClassCastException here.
        args.putParcelableArrayList("DATA_TYPE_MEDIA", (ArrayList<? extends Parcelable>) sharedData);

        mediaFragment.setArguments(args);

        return mediaFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sharedContactsList = getArguments().getParcelableArrayList("DATA_TYPE_MEDIA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shared_media, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // With an empty or null list the empty layout is shown and no adapter is created, so
        // sharedContactsAdapter stays null.
        if (!redrawRecyclerLayout()) {
            return;
        }

        initRecyclerView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must be a MediaOrganizedListActivity; attaching to any other context throws
        // ClassCastException.
        activity = (MediaOrganizedListActivity) context;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing after super drops everything the superclass saved, so a recreated fragment
        // rebuilds only from its arguments.
        outState.clear();
    }

    /**
     * Changes the visibility of the recycler view and the empty layout depending on whether the
     * shared contacts list contains elements.
     *
     * @return true if the shared contacts {@link List} is not null and contains
     * elements.
     */
    private boolean redrawRecyclerLayout() {

        if (sharedContactsList != null && sharedContactsList.size() > 0) {
            layoutEmptyContent.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            return true;
        } else {
            layoutEmptyContent.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            // The same POSITION_CONTACT is passed to forwardMessage and clearInvalidHeaders; keep
            // these values in step.
            textTitle.setText(activity.getEmptyTextTitle(MediaOrganizedListActivity.POSITION_CONTACT));
            textDescription.setText(activity.getEmptyTextDescription(MediaOrganizedListActivity.POSITION_CONTACT));
        }
        return false;
    }

    private void initRecyclerView() {

        // The fragment registers itself for taps, long presses and selection changes, and the
        // header decoration is given the same adapter.
        sharedContactsAdapter = new SharedContactsAdapter(context, sharedContactsList);
        sharedContactsAdapter.setOnAdapterItemClickListener(this);
        sharedContactsAdapter.setOnAdapterItemLongClickListener(this);
        sharedContactsAdapter.setSelectionChangedListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        HeaderItemDecoration headerItemDecoration = new HeaderItemDecoration(
                context, sharedContactsAdapter);
        recyclerView.addItemDecoration(headerItemDecoration);
        recyclerView.setAdapter(sharedContactsAdapter);
    }

    /**
     * Adapter positions are used directly as indexes into the host's shared contacts, so both
     * lists must stay in the same order.
     */
    private ChatModel getItem(int position) {
        return activity.getSharedContactReference(position);
    }

    //  SharedContactsAdapter listeners
    @Override
    public void onItemClick(SharedContactsAdapter adapter, ContactModel item, int position) {

        if (adapter.isInSelectionMode()) {
            adapter.toggleSelection(position, item);
        } else {

            // Outside selection mode the contact opens in ContactViewerActivity under the extra
            // key SOUL_DATA_TYPE_CONTACT.
            Intent intent = new Intent(context, ContactViewerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("SOUL_DATA_TYPE_CONTACT", item);
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(SharedContactsAdapter adapter, ContactModel item, int position) {

        // Only the first long press consumes the event by entering selection mode and selecting
        // the pressed row; later long presses return false.
        if (!adapter.isInSelectionMode()) {
            adapter.setInSelectionMode(true);
            adapter.toggleSelection(position, item);
            return true;
        }
        return false;
    }

    //  MultiSelect listeners
    @Override
    public void onSelectionModeChanged(boolean isInSelectionMode) {

        //  changes the current page scroll-ability
        activity.toggleSoulPagerState(!isInSelectionMode);

        // Entering selection mode starts the action mode and keeps it in actionMode, which
        // onSelectionChanged needs in order to update the menu; leaving selection mode asks the
        // host to finish it.
        if (isInSelectionMode) {
            actionMode = activity.startActionMode(actionModeListener);
        } else {
            activity.finishActionMode();
        }
    }

    @Override
    public void onSelectionChanged(int position, ContactModel item, boolean newSelectionState, int count) {

        if (actionMode != null) {

            // Forward and reply act only on the first selected position, so they are hidden once
            // two or more rows are selected and shown again when the count drops to one or zero.
            if (count > 1) {

                MenuItem itemForward = actionMode.getMenu().findItem(R.id.action_forward);
                itemForward.setVisible(false);

                MenuItem itemReply = actionMode.getMenu().findItem(R.id.action_reply);
                itemReply.setVisible(false);

            } else {

                MenuItem itemForward = actionMode.getMenu().findItem(R.id.action_forward);
                itemForward.setVisible(true);

                MenuItem itemReply = actionMode.getMenu().findItem(R.id.action_reply);
                itemReply.setVisible(true);

            }

            // The title puts the count into the txt_selected_count format string, for example 3
            // when three rows are selected.
            actionMode.setTitle(
                    String.format(
                            getString(R.string.txt_selected_count),
                            count));
        }
    }

    @Override
    public void onClearSelection() {
        if (sharedContactsAdapter.isInSelectionMode()) {
            sharedContactsAdapter.setInSelectionMode(false);
        }
    }

    private ActionMode.Callback actionModeListener = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_shared_common, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false reports that preparation changed nothing in the menu; item
            // visibility is changed in onSelectionChanged instead.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {

            switch (menuItem.getItemId()) {

                // Forward and reply read the first selected position, and onSelectionChanged shows
                // them only while at most one row is selected.
                case R.id.action_forward: {

                    activity.forwardMessage(
                            MediaOrganizedListActivity.POSITION_CONTACT,
                            getItem(sharedContactsAdapter.getSelectedPositions().get(0)));

                    sharedContactsAdapter.clearSelection();
                    break;
                }
                case R.id.action_reply: {

                    activity.replyMessage(getItem(sharedContactsAdapter.getSelectedPositions().get(0)));

                    sharedContactsAdapter.clearSelection();
                    break;
                }
                case R.id.action_delete: {

                    List<Integer> positions = sharedContactsAdapter.getSelectedPositions();
                    // Positions are sorted from highest to lowest so each removal leaves the lower
                    // ones valid: selections 1, 4 and 2 become 4, 2, 1, whereas removing 1 first
                    // would shift position 4 to 3.
                    Collections.sort(positions, (o1, o2) -> o2 - o1);

                    for (int pos : positions) {
                        // remove shared contact from list
                        activity.removeSharedContact(pos);
                    }

                    sharedContactsAdapter.clearSelection();
                    // After the removals the host clears invalid headers for the contacts page,
                    // and the layout is redrawn, which shows the empty state if no items are left.
                    activity.clearInvalidHeaders(MediaOrganizedListActivity.POSITION_CONTACT);
                    redrawRecyclerLayout();
                    break;
                }
            }
            // Every click, including an unmatched item id, is reported as handled.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs whenever the action mode closes, including by the back button, so the selection
            // is cleared and actionMode is reset to null; after that onSelectionChanged no longer
            // touches the menu.
            if (sharedContactsAdapter.isInSelectionMode()) {
                sharedContactsAdapter.clearSelection();
            }
            actionMode = null;
        }
    };
}
