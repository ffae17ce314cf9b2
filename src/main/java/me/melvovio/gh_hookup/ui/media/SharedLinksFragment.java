/*
 * Shows the links passed in through the fragment arguments as a list with section headers, or an
 * empty view with the activity's link texts. A tap opens the link outside the app. A long press
 * puts the adapter into selection mode, and the adapter's reported changes start the contextual
 * bar and adjust its menu and title. The bar's buttons forward, reply or delete through the
 * hosting MediaOrganizedListActivity. Messages are looked up by the same position through
 * getSharedLinksReference.
 */
package me.melvovio.gh_hookup.ui.media;

import android.content.Context;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.airbnb.lottie.LottieAnimationView;
import com.fxn.utility.HeaderItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.melvovio.gh_hookup.MediaOrganizedListActivity;
import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.listener.OnAdapterItemClickListener;
import me.melvovio.gh_hookup.listener.OnAdapterItemLongClickListener;
import me.melvovio.gh_hookup.ui.media.adapter.SharedLinksAdapter;
import me.melvovio.gh_hookup.util.MultiSelect;
import me.melvovio.gh_hookup.util.TextUtil;
import me.melvovio.gh_hookup.util.model.ChatModel;
import me.melvovio.gh_hookup.util.model.LinkModel;
import me.melvovio.gh_hookup.util.model.SharedModel;

/**
 * Lists shared links with the same selection and action-mode flow as the document list. Every
 * activity call here passes POSITION_LINK.
 */
public class SharedLinksFragment extends Fragment
    implements OnAdapterItemClickListener<SharedLinksAdapter, LinkModel>,
    OnAdapterItemLongClickListener<SharedLinksAdapter, LinkModel>,
    MultiSelect.OnSelectionChangedListener<LinkModel> {

  @BindView(R.id.list)
  RecyclerView recyclerView;
  @BindView(R.id.layout_empty_content)
  View layoutEmptyContent;

  LottieAnimationView lottieAnimationView;
  @BindView(R.id.text_title)
  AppCompatTextView textTitle;
  @BindView(R.id.text_description)
  AppCompatTextView textDescription;
  /**
   * Read from the arguments in onCreate; it stays null without arguments and is then shown as
   * empty.
   */
  private List<SharedModel> sharedLinksList;
  private Context context;
  /**
   * Built only when there are links, so it remains null after an empty first draw.
   */
  private SharedLinksAdapter sharedLinksAdapter;
  private MediaOrganizedListActivity activity;
  /**
   * Non-null only between onSelectionModeChanged starting the bar and onDestroyActionMode ending
   * it.
   */
  private ActionMode actionMode;
  private ActionMode.Callback actionModeListener = new ActionMode.Callback() {
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      mode.getMenuInflater().inflate(R.menu.menu_shared_common, menu);
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // False means the menu is left untouched here; onSelectionChanged sets item visibility
      // instead.
      return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      switch (item.getItemId()) {
        case R.id.action_forward:
          // Forward and reply are hidden when more than one item is selected, so get(0) is
          // normally the only selected position.
          activity.forwardMessage(
              MediaOrganizedListActivity.POSITION_LINK,
              getItem(sharedLinksAdapter.getSelectedPositions().get(0))
          );
          sharedLinksAdapter.clearSelection();

          break;
        case R.id.action_reply:
          activity.replyMessage(
              getItem(sharedLinksAdapter.getSelectedPositions().get(0))
          );
          sharedLinksAdapter.clearSelection();
          break;
        case R.id.action_delete:
          // For a selection of [0, 3], the order [3, 0] keeps position 0 valid after the item at 3
          // is gone.
          List<Integer> selectionPositions = sharedLinksAdapter.getSelectedPositions();
          // Remove from the highest position down so earlier removals don't shift later ones
          Collections.sort(selectionPositions, (i1, i2) -> i2 - i1);

          for (int position : selectionPositions) {
            activity.removeSharedLinks(position);
          }
          // The selection is then cleared, link headers left without items are dropped, and the
          // layout is re-checked for an empty list.
          sharedLinksAdapter.clearSelection();
          activity.clearInvalidHeaders(MediaOrganizedListActivity.POSITION_LINK);
          redrawRecyclerLayout();
          break;
      }
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // Closing the bar while still selecting clears the adapter's selection.
      if (sharedLinksAdapter.isInSelectionMode()) {
        sharedLinksAdapter.clearSelection();
      }
      actionMode = null;
    }
  };

  public static Fragment newInstance(List<SharedModel> sharedLinks) {
    SharedLinksFragment fragment = new SharedLinksFragment();
    Bundle args = new Bundle();
    // Needs an ArrayList of Parcelable models, or a ClassCastException is thrown; the key is read
    // back in onCreate.
    args.putParcelableArrayList("DATA_TYPE_MEDIA", (ArrayList<? extends Parcelable>) sharedLinks);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      sharedLinksList = getArguments().getParcelableArrayList("DATA_TYPE_MEDIA");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_shared_media, container, false);
    // Fills the @BindView fields through SharedLinksFragment_ViewBinding before
    // redrawRecyclerLayout uses them.
    ButterKnife.bind(this, rootView);
    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // With no links, initRecyclerView is skipped and no adapter exists.
    if (!redrawRecyclerLayout()) {
      return;
    }

    initRecyclerView();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
    // Throws ClassCastException unless the host is a MediaOrganizedListActivity.
    this.activity = (MediaOrganizedListActivity) context;
  }

  /**
   * Returns false, after filling the empty view with the activity's texts for POSITION_LINK, when
   * there are no links.
   */
  private boolean redrawRecyclerLayout() {
    if (sharedLinksList == null || sharedLinksList.size() <= 0) {
      layoutEmptyContent.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.GONE);
      textTitle.setText(activity.getEmptyTextTitle(MediaOrganizedListActivity.POSITION_LINK));
      textDescription.setText(activity.getEmptyTextDescription(MediaOrganizedListActivity.POSITION_LINK));
      return false;
    }
    layoutEmptyContent.setVisibility(View.GONE);
    recyclerView.setVisibility(View.VISIBLE);
    return true;
  }

  private void initRecyclerView() {
    sharedLinksAdapter = new SharedLinksAdapter(context, sharedLinksList);
    sharedLinksAdapter.setOnAdapterItemClickListener(this);
    sharedLinksAdapter.setOnAdapterItemLongClickListener(this);
    sharedLinksAdapter.setSelectionChangedListener(this);
    recyclerView.setLayoutManager(new LinearLayoutManager(context));
    // The decoration draws the section headers using the adapter.
    recyclerView.addItemDecoration(new HeaderItemDecoration(context, sharedLinksAdapter));
    recyclerView.setAdapter(sharedLinksAdapter);
  }


  private ChatModel getItem(int position) {
    // Relies on adapter positions matching positions in the activity's link list.
    return activity.getSharedLinksReference(position);
  }

  @Override
  public void onItemClick(SharedLinksAdapter adapter, LinkModel linkModel, int position) {
    // In selection mode a tap toggles the link instead of opening it.
    if (adapter.isInSelectionMode()) {
      adapter.toggleSelection(position, linkModel);
      return;
    }

    // When openExternalUrl returns false, the user sees the app-not-found toast.
    if (!TextUtil.openExternalUrl(context, linkModel.getUrl())) {
      Toast.makeText(context, R.string.error_app_not_found, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public boolean onItemLongClick(SharedLinksAdapter adapter, LinkModel linkModel, int position) {
    // The first long press enters selection mode with that link selected and is consumed; later
    // ones return false.
    if (!adapter.isInSelectionMode()) {
      adapter.setInSelectionMode(true);
      adapter.toggleSelection(position, linkModel);
      return true;
    }
    return false;
  }

  @Override
  public void onSelectionModeChanged(boolean inSelectionMode) {
    // toggleSoulPagerState gets false while links are being selected and true afterwards.
    activity.toggleSoulPagerState(!inSelectionMode);
    if (inSelectionMode) {
      actionMode = activity.startActionMode(actionModeListener);
    } else {
      activity.finishActionMode();
    }
  }

  @Override
  public void onSelectionChanged(int position, LinkModel messageModel, boolean isSelected, int itemCount) {
    if (actionMode != null) {
      // Hide if selection mode has more then 1 item
      if (itemCount > 1) {
        actionMode.getMenu().findItem(R.id.action_forward).setVisible(false);
        actionMode.getMenu().findItem(R.id.action_reply).setVisible(false);
      } else {
        actionMode.getMenu().findItem(R.id.action_forward).setVisible(true);
        actionMode.getMenu().findItem(R.id.action_reply).setVisible(true);
      }

      // For two selected links, the title is txt_selected_count formatted with 2.
      actionMode.setTitle(String.format(getString(R.string.txt_selected_count), itemCount));
    }
  }

  @Override
  public void onClearSelection() {
    // Turns selection mode off after a cleared selection, but only when it was on.
    if (sharedLinksAdapter.isInSelectionMode()) {
      sharedLinksAdapter.setInSelectionMode(false);
    }
  }
}
