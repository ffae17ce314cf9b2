/*
 * Shows the documents passed in through the fragment arguments as a list with section headers, or
 * an empty view when there are none. A tap opens a document. If the document is not yet in its
 * local location, Ion downloads it there first and the tap is replayed. A long press puts the
 * adapter into selection mode. The adapter then reports mode and selection changes to
 * onSelectionModeChanged and onSelectionChanged, which start the contextual bar and update its
 * menu and title. The bar's buttons forward, reply or delete through the hosting
 * MediaOrganizedListActivity, which resolves each adapter position with
 * getSharedDocumentReference.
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
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.airbnb.lottie.LottieAnimationView;
import com.fxn.utility.HeaderItemDecoration;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.melvovio.gh_hookup.MediaOrganizedListActivity;
import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.listener.OnAdapterItemClickListener;
import me.melvovio.gh_hookup.listener.OnAdapterItemLongClickListener;
import me.melvovio.gh_hookup.ui.media.adapter.SharedDocumentAdapter;
import me.melvovio.gh_hookup.util.DialogUtil;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.MimeUtils;
import me.melvovio.gh_hookup.util.MultiSelect;
import me.melvovio.gh_hookup.util.model.ChatModel;
import me.melvovio.gh_hookup.util.model.FileModel;
import me.melvovio.gh_hookup.util.model.SharedModel;

import org.apache.commons.io.FilenameUtils;

/**
 * Lists shared documents and switches into multi-select with a contextual action bar on long
 * press. Every activity call here passes POSITION_DOCUMENT; the links fragment passes
 * POSITION_LINK for the same calls.
 */
public class SharedDocumentFragment extends Fragment
    implements OnAdapterItemClickListener<SharedDocumentAdapter, FileModel>,
    OnAdapterItemLongClickListener<SharedDocumentAdapter, FileModel>,
    MultiSelect.OnSelectionChangedListener<FileModel> {

  @BindView(R.id.list)
  RecyclerView recyclerView;
  @BindView(R.id.layout_empty_content)
  View layoutEmptyContent;
  /**
   * Host activity, set in onAttach; every list operation goes through it, including lookups,
   * removals, forwarding, replying and the empty-state texts.
   */
  private MediaOrganizedListActivity activity;
  LottieAnimationView lottieAnimationView;
  @BindView(R.id.text_title)
  AppCompatTextView textTitle;
  @BindView(R.id.text_description)
  AppCompatTextView textDescription;
  /**
   * Read from the arguments in onCreate; it stays null when no arguments were given, and
   * redrawRecyclerLayout treats null as empty.
   */
  private List<SharedModel> sharedMediaList;
  private Context context;
  /**
   * Created only in initRecyclerView, so it stays null when the view was first drawn empty.
   */
  private SharedDocumentAdapter sharedDocumentAdapter;
  /**
   * Current contextual bar, set in onSelectionModeChanged and reset in onDestroyActionMode;
   * onSelectionChanged skips its menu updates while this is null.
   */
  private ActionMode actionMode;
  private ActionMode.Callback actionModeListener = new ActionMode.Callback() {
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      // Returning true lets the bar be created with the shared forward, reply and delete menu.
      mode.getMenuInflater().inflate(R.menu.menu_shared_common, menu);
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // False tells the framework the menu was not changed here; onSelectionChanged adjusts item
      // visibility instead.
      return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      switch (item.getItemId()) {
        case R.id.action_forward:
          // onSelectionChanged hides forward and reply once more than one item is selected, so
          // get(0) is normally the single selected position.
          activity.forwardMessage(
              MediaOrganizedListActivity.POSITION_DOCUMENT,
              getItem(sharedDocumentAdapter.getSelectedPositions().get(0))
          );
          sharedDocumentAdapter.clearSelection();
          break;
        case R.id.action_reply:
          activity.replyMessage(
              getItem(sharedDocumentAdapter.getSelectedPositions().get(0))
          );
          sharedDocumentAdapter.clearSelection();
          break;
        case R.id.action_delete:
          // Example: a selection of [1, 4, 2] is sorted to [4, 2, 1]; removing position 1 first
          // would move the item at 4 to position 3.
          List<Integer> selectionPositions = sharedDocumentAdapter.getSelectedPositions();
          // Remove from the highest position down so earlier removals don't shift later ones
          Collections.sort(selectionPositions, (i1, i2) -> i2 - i1);

          for (int position : selectionPositions) {
            activity.removeSharedDocument(position);
          }
          // After removal the selection is cleared and the document tab's empty headers are
          // dropped. redrawRecyclerLayout then re-checks sharedMediaList and switches to the empty
          // view if it holds nothing.
          sharedDocumentAdapter.clearSelection();
          activity.clearInvalidHeaders(MediaOrganizedListActivity.POSITION_DOCUMENT);
          redrawRecyclerLayout();
          break;
      }
      // Every click is reported as handled, including ids not matched above.
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // If the bar is closed while the adapter is still selecting, clearing the selection keeps
      // the list in step with the closed bar.
      if (sharedDocumentAdapter.isInSelectionMode()) {
        sharedDocumentAdapter.clearSelection();
      }
      actionMode = null;
    }
  };
  private DialogUtil dialogUtil;

  public static Fragment newInstance(List<SharedModel> itemMediaList) {
    SharedDocumentFragment fragment = new SharedDocumentFragment();
    Bundle args = new Bundle();
    // The cast requires the caller to pass an ArrayList, or a ClassCastException is thrown; the
    // key must match the one read in onCreate.
    args.putParcelableArrayList("DATA_TYPE_MEDIA", (ArrayList<? extends Parcelable>) itemMediaList);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      sharedMediaList = getArguments().getParcelableArrayList("DATA_TYPE_MEDIA");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_shared_media, container, false);
    // Fills the @BindView fields through SharedDocumentFragment_ViewBinding; this must happen
    // before redrawRecyclerLayout touches those views.
    ButterKnife.bind(this, rootView);
    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // With no items the adapter is never built, so sharedDocumentAdapter stays null.
    if (!redrawRecyclerLayout()) {
      return;
    }

    initRecyclerView();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
    // The cast throws ClassCastException unless the host is a MediaOrganizedListActivity.
    this.activity = (MediaOrganizedListActivity) context;
    this.dialogUtil = new DialogUtil(context);
  }

  /**
   * Returns true when there are items to list. Returns false after showing the empty view with the
   * activity's texts for POSITION_DOCUMENT.
   */
  private boolean redrawRecyclerLayout() {
    if (sharedMediaList == null || sharedMediaList.size() <= 0) {
      layoutEmptyContent.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.GONE);
      textTitle.setText(activity.getEmptyTextTitle(MediaOrganizedListActivity.POSITION_DOCUMENT));
      textDescription.setText(activity.getEmptyTextDescription(MediaOrganizedListActivity.POSITION_DOCUMENT));
      return false;
    }
    layoutEmptyContent.setVisibility(View.GONE);
    recyclerView.setVisibility(View.VISIBLE);
    return true;
  }

  private void initRecyclerView() {
    // The anonymous subclass lets each row ask the fragment, and through it the activity, for its
    // timestamp and icon color.
    sharedDocumentAdapter = new SharedDocumentAdapter(context, sharedMediaList) {
      @Override
      public long getTimestamp(int position) {
        ChatModel message = SharedDocumentFragment.this.getItem(position);
        // Messages without an id fall back to the adapter's own timestamp.
        if (message.getId() != null) {
          return message.getTimeStamp();
        }
        return super.getTimestamp(position);
      }

      @Override
      public int getDocumentColor(int position, FileModel model) {
        ChatModel message = SharedDocumentFragment.this.getItem(position);

        // Mark red if the document has not been downloaded
        File downloadedFile = FileUtil.getDocumentLocation(SharedDocumentFragment.this.context, model.getUrl(), model.getName());
        if (!downloadedFile.exists()) {
          return ContextCompat.getColor(SharedDocumentFragment.this.context, R.color.red);
        }
        return super.getDocumentColor(position, model);
      }
    };
    sharedDocumentAdapter.setOnAdapterItemClickListener(this);
    sharedDocumentAdapter.setOnAdapterItemLongClickListener(this);
    sharedDocumentAdapter.setSelectionChangedListener(this);
    recyclerView.setLayoutManager(new LinearLayoutManager(context));
    // The decoration is given the adapter itself so it can draw the section headers from it.
    recyclerView.addItemDecoration(new HeaderItemDecoration(context, sharedDocumentAdapter));
    recyclerView.setAdapter(sharedDocumentAdapter);
  }


  private ChatModel getItem(int position) {
    // Looks up the message in the activity's document list at the same position the adapter uses.
    return activity.getSharedDocumentReference(position);
  }

  @Override
  public void onItemClick(SharedDocumentAdapter adapter, FileModel model, int position) {
    // In selection mode a tap only toggles the item instead of opening it.
    if (adapter.isInSelectionMode()) {
      adapter.toggleSelection(position, model);
      return;
    }

    ChatModel message = getItem(position);
    File downloadedFile = FileUtil.getDocumentLocation(context, model.getUrl(), model.getName());
    // Download the document first, then open it once it is stored locally
    if (!downloadedFile.exists()) {
      dialogUtil.showProgress();
      Ion.with(context)
          .load(model.getUrl())
          .write(downloadedFile)
          .success(file -> {
            // Redrawing the row lets getDocumentColor drop the red mark now that the file exists.
            // The recursive call then finds the file and opens it.
            sharedDocumentAdapter.notifyItemChanged(position);
            onItemClick(adapter, model, position);
          })
          .fail(e -> Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show())
          .done((e, file) -> dialogUtil.hideProgress());
      return;
    }

    // The authority is the package name plus ".provider"; getUriForFile throws
    // IllegalArgumentException unless a FileProvider with that authority covers the file's
    // directory.
    Uri documentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", downloadedFile);
    // The MIME type is guessed from the extension of the document's name, not from the file's
    // contents.
    String mime = MimeUtils.guessMimeTypeFromExtension(FilenameUtils.getExtension(model.getName()));

    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
    viewIntent.setDataAndType(documentUri, mime);
    // The read-grant flag lets the receiving app open the content URI, and NEW_TASK starts that
    // app in its own task.
    viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      // Any failure to start, such as no app handling this type, is reported with a toast.
      startActivity(viewIntent);
    } catch (Exception e) {
      Toast.makeText(context, R.string.error_app_not_found, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public boolean onItemLongClick(SharedDocumentAdapter adapter, FileModel model, int position) {
    // Only the first long press enters selection mode and selects the item, returning true to
    // consume the press; later long presses return false.
    if (!adapter.isInSelectionMode()) {
      adapter.setInSelectionMode(true);
      adapter.toggleSelection(position, model);
      return true;
    }
    return false;
  }

  @Override
  public void onSelectionModeChanged(boolean inSelectionMode) {
    // toggleSoulPagerState receives false while items are being selected and true afterwards.
    activity.toggleSoulPagerState(!inSelectionMode);
    if (inSelectionMode) {
      // The returned mode is kept so onSelectionChanged can edit its menu and title.
      actionMode = activity.startActionMode(actionModeListener);
    } else {
      activity.finishActionMode();
    }
  }

  @Override
  public void onSelectionChanged(int position, FileModel messageModel, boolean isSelected, int itemCount) {
    if (actionMode != null) {
      // Hide if selection mode has more then 1 item
      if (itemCount > 1) {
        actionMode.getMenu().findItem(R.id.action_forward).setVisible(false);
        actionMode.getMenu().findItem(R.id.action_reply).setVisible(false);
      } else {
        actionMode.getMenu().findItem(R.id.action_forward).setVisible(true);
        actionMode.getMenu().findItem(R.id.action_reply).setVisible(true);
      }

      // The title is txt_selected_count formatted with the count, so three selected items pass 3.
      actionMode.setTitle(String.format(getString(R.string.txt_selected_count), itemCount));
    }
  }

  @Override
  public void onClearSelection() {
    // Selection mode is turned off after a cleared selection, but only if it was on.
    if (sharedDocumentAdapter.isInSelectionMode()) {
      sharedDocumentAdapter.setInSelectionMode(false);
    }
  }
}
