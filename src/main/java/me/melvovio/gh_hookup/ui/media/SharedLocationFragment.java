/*
 * Shows a list of shared locations in a two-column grid, or an empty-state panel when the list
 * handed in is null or empty. The list arrives through the fragment arguments and is read in
 * onCreate, and it drives both the adapter and the span lookup. A tap opens the location in a map
 * app. A long press enters selection mode, which starts an action mode on the hosting activity and
 * turns its pager off until selection ends. Reply, forward and delete go through the activity, and
 * delete redraws the empty state afterwards.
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
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.airbnb.lottie.LottieAnimationView;
import com.fxn.utility.HeaderItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.melvovio.gh_hookup.MediaOrganizedListActivity;
import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.listener.OnAdapterItemClickListener;
import me.melvovio.gh_hookup.listener.OnAdapterItemLongClickListener;
import me.melvovio.gh_hookup.ui.media.adapter.SharedLocationAdapter;
import me.melvovio.gh_hookup.util.MultiSelect;
import me.melvovio.gh_hookup.util.model.ChatModel;
import me.melvovio.gh_hookup.util.model.MapModel;
import me.melvovio.gh_hookup.util.model.SharedModel;

public class SharedLocationFragment extends Fragment implements OnAdapterItemClickListener<SharedLocationAdapter, MapModel>, OnAdapterItemLongClickListener<SharedLocationAdapter, MapModel>, MultiSelect.OnSelectionChangedListener<MapModel> {

    @BindView(R.id.list)
    RecyclerView recyclerView;
    @BindView(R.id.layout_empty_content)
    View layoutEmptyContent;
    @BindView(R.id.text_title)
    AppCompatTextView textTitle;
    @BindView(R.id.text_description)
    AppCompatTextView textDescription;
    LottieAnimationView lottieAnimationView;

    /**
     * Rows shown in the grid, header rows included; stays null when the fragment has no arguments.
     */
    private List<SharedModel> sharedLocationList;
    /**
     * Set in onAttach by a cast, so the fragment must be attached to a MediaOrganizedListActivity
     * or onAttach throws ClassCastException.
     */
    private MediaOrganizedListActivity activity;
    private SharedLocationAdapter sharedLocationAdapter;

    private Context context;
    /**
     * Non-null only while the selection action mode is open; onSelectionChanged relies on it to
     * update the menu and title.
     */
    private ActionMode actionMode;

    /**
     * The list is cast to ArrayList, so callers must pass an ArrayList or this throws
     * ClassCastException. The key must match the one read in onCreate.
     */
    public static Fragment newInstance(List<SharedModel> list) {
        SharedLocationFragment fragment = new SharedLocationFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("DATA_TYPE_MEDIA", (ArrayList<? extends Parcelable>) list);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sharedLocationList = getArguments().getParcelableArrayList("DATA_TYPE_MEDIA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shared_media, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With an empty list no adapter is built, so sharedLocationAdapter stays null.
        if (!redrawRecyclerLayout()) return;
        initRecyclerView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = (MediaOrganizedListActivity) context;
    }

    /**
     * Returns true only when there is at least one row, showing the grid; otherwise it shows the
     * panel with the activity's empty texts. It runs again after a delete so the panel follows the
     * new list size.
     */
    private boolean redrawRecyclerLayout() {
        if (sharedLocationList == null || sharedLocationList.size() <= 0) {
            layoutEmptyContent.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            // The POSITION_LOCATION here matches the one passed to forwardMessage and
            // clearInvalidHeaders below; keep them in step.
            textTitle.setText(activity.getEmptyTextTitle(MediaOrganizedListActivity.POSITION_LOCATION));
            textDescription.setText(activity.getEmptyTextDescription(MediaOrganizedListActivity.POSITION_LOCATION));
            return false;
        }
        else {
            layoutEmptyContent.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        return true;
    }

    private void initRecyclerView() {
        // Header rows span both columns. A header at position 0 fills one row, and the two items
        // after it share the next row.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        layoutManager
                .setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return sharedLocationList.get(position).isHeader() ? 2 : 1;
                    }
                });
        sharedLocationAdapter = new SharedLocationAdapter(context, sharedLocationList);
        sharedLocationAdapter.setOnAdapterItemClickListener(this);
        sharedLocationAdapter.setOnAdapterItemLongClickListener(this);
        sharedLocationAdapter.setSelectionChangedListener(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new HeaderItemDecoration(context, sharedLocationAdapter));
        recyclerView.setAdapter(sharedLocationAdapter);
    }

    private ChatModel getItem(int position) {
        return activity.getSharedLocationReference(position);
    }

    @Override
    public void onItemClick(SharedLocationAdapter adapter, MapModel data, int position) {
        // In selection mode a tap only toggles the item and no map opens.
        if (adapter.isInSelectionMode()) {
            adapter.toggleSelection(position, data);
            return;
        }

        // Locale.ENGLISH keeps a dot as the decimal separator, and %f prints six decimals, so a
        // latitude of 12.5 becomes "12.500000". In the geo URI, z sets the zoom and q carries the
        // URL-encoded address.
        String uriString = String.format(Locale.ENGLISH, "geo:%f,%f?z=14&q=%s", data.getLatitude(), data.getLongitude(), Uri.encode(data.getAddress()));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));

        // If no installed app handles the geo intent, startActivity throws, and a toast is shown
        // instead of a crash.
        try {
            startActivity(mapIntent);
        } catch (Exception e) {
            Toast.makeText(context, R.string.error_app_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onItemLongClick(SharedLocationAdapter adapter, MapModel data, int position) {
        // Only the first long press acts. It turns on selection mode, selects the pressed item and
        // returns true to consume the event. Later long presses return false.
        if (!adapter.isInSelectionMode()) {
            adapter.setInSelectionMode(true);
            adapter.toggleSelection(position, data);
            return true;
        }
        return false;
    }

    @Override
    public void onSelectionModeChanged(boolean selectionMode) {
        // toggleSoulPagerState gets false while selecting and true when selection ends.
        activity.toggleSoulPagerState(!selectionMode);
        if (selectionMode)
            actionMode = activity.startActionMode(actionModeListener);
        else
            activity.finishActionMode();
    }

    private ActionMode.Callback actionModeListener = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_shared_common, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_reply:
                    // Reply and forward use only the first selected position; onSelectionChanged
                    // hides both when more than one item is selected.
                    activity.replyMessage(getItem(sharedLocationAdapter.getSelectedPositions().get(0)));
                    sharedLocationAdapter.clearSelection();
                    break;
                case R.id.action_forward:
                    activity.forwardMessage(MediaOrganizedListActivity.POSITION_LOCATION, getItem(sharedLocationAdapter.getSelectedPositions().get(0)));
                    sharedLocationAdapter.clearSelection();
                    break;
                case R.id.action_delete:
                    List<Integer> selectedPositions = sharedLocationAdapter.getSelectedPositions();
                    Collections.sort(selectedPositions, (integer1, integer2) -> integer2 - integer1); //sort in descending order to preserve positions
                    // With positions 2 and 5 selected, the loop removes 5 and then 2. Removing 2
                    // first would shift the item at 5 down to 4, and the wrong row would be
                    // removed.
                    for (int i : selectedPositions) {
                        activity.removeSharedLocation(i);
                    }
                    sharedLocationAdapter.clearSelection();
                    // Header cleanup runs after every removal and before the redraw, so the empty
                    // check sees the list after both.
                    activity.clearInvalidHeaders(MediaOrganizedListActivity.POSITION_LOCATION);
                    redrawRecyclerLayout();
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears a selection that is still active when the mode is closed from outside, for
            // example by its close button.
            if (sharedLocationAdapter.isInSelectionMode())
                sharedLocationAdapter.clearSelection();
            actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is left unchanged here; item visibility is set in onSelectionChanged
            // instead.
            return false;
        }
    };

    @Override
    public void onSelectionChanged(int position, MapModel data, boolean selected, int count) {
        if (actionMode != null) {
            // Two or more selected items hide forward and reply, and a count of one or zero shows
            // them. The title formats the count, for example 3, into txt_selected_count.
            if (count > 1) {
                actionMode.getMenu().findItem(R.id.action_forward).setVisible(false);
                actionMode.getMenu().findItem(R.id.action_reply).setVisible(false);
            } else {
                actionMode.getMenu().findItem(R.id.action_forward).setVisible(true);
                actionMode.getMenu().findItem(R.id.action_reply).setVisible(true);
            }
            actionMode.setTitle(String.format(getString(R.string.txt_selected_count), count));
        }
    }

    @Override
    public void onClearSelection() {
        // Leaves selection mode once the selection is cleared, so the next tap opens the map
        // again.
        if (sharedLocationAdapter.isInSelectionMode())
            sharedLocationAdapter.setInSelectionMode(false);
    }
}
