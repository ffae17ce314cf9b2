/*
 * Shows a flat list of date headers and shared media files in a RecyclerView, with a sticky date
 * header and multi-selection. Each SharedModel is either a header (view type 0) or a file (view
 * type 1). getItemViewType picks the layout, and onBindViewHolder fills in either the header text
 * or the thumbnail, tint, video mark and selection overlay. Selection state lives in a MultiSelect
 * keyed by adapter position, and every change is followed by a notify call so the overlay is
 * redrawn. The sticky-header methods walk the same list to find and bind the header above the top
 * row.
 */
package me.melvovio.gh_hookup.ui.media.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fxn.utility.HeaderItemDecoration;

import java.util.List;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.listener.OnAdapterItemClickListener;
import me.melvovio.gh_hookup.listener.OnAdapterItemLongClickListener;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.MultiSelect;
import me.melvovio.gh_hookup.util.TextUtil;
import me.melvovio.gh_hookup.util.model.FileModel;
import me.melvovio.gh_hookup.util.model.SharedModel;

public class SharedMediaAdapter
    extends RecyclerView.Adapter<SharedMediaAdapter.ViewHolder>
    implements HeaderItemDecoration.StickyHeaderInterface {
  private Context context;
  private OnAdapterItemClickListener<SharedMediaAdapter, FileModel> onAdapterItemClickListener;
  private OnAdapterItemLongClickListener<SharedMediaAdapter, FileModel>
      onAdapterItemLongClickListener;

  /**
   * The list is kept by reference, not copied. remove() edits it in place, and its indices are the
   * adapter positions.
   */
  private List<SharedModel> sharedModelList;
  private MultiSelect<FileModel> multiSelect;

  public SharedMediaAdapter(Context context, List<SharedModel> sharedModelList) {
    this.context = context;
    this.multiSelect = new MultiSelect<>();
    setMediaList(sharedModelList);
  }

  public void setOnAdapterItemClickListener(
      OnAdapterItemClickListener<SharedMediaAdapter, FileModel> onAdapterItemClickListener) {
    this.onAdapterItemClickListener = onAdapterItemClickListener;
  }

  public void setOnAdapterItemLongClickListener(
      OnAdapterItemLongClickListener<SharedMediaAdapter, FileModel>
          onAdapterItemLongClickListener) {
    this.onAdapterItemLongClickListener = onAdapterItemLongClickListener;
  }

  public void setSelectionChangedListener(
      MultiSelect.OnSelectionChangedListener<FileModel> listener) {
    multiSelect.setSelectionChangedListener(listener);
  }

  /**
   * Redraws only the toggled row, so its selection overlay matches the new state.
   */
  public void toggleSelection(int position, FileModel data) {
    multiSelect.toggleSelection(position, data);
    notifyItemChanged(position);
  }

  /**
   * Selected rows may be anywhere in the list, so every row is rebound.
   */
  public void clearSelection() {
    multiSelect.clearSelection();
    notifyDataSetChanged();
  }

  public boolean isInSelectionMode() {
    return multiSelect.isInSelectionMode();
  }

  public void setInSelectionMode(boolean inSelectionMode) {
    multiSelect.setInSelectionMode(inSelectionMode);
  }

  public List<Integer> getSelectedPositions() {
    return multiSelect.getSelectedPositions();
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // View type 0 gets the date header layout, and any other type gets the media cell.
    View view =
        inflater.inflate(
            (viewType == 0) ? R.layout.item_list_header_date : R.layout.item_list_shared_media,
            parent,
            false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, final int position) {
    SharedModel sharedModel = sharedModelList.get(position);
    holder.position = position;
    int viewType = getItemViewType(position);
    if (viewType == 0) {
      holder.textHeader.setText(sharedModel.getHeaderText());
    } else {
      // Visibility is set on every bind, not only when the row is selected, because recycled
      // holders keep the last row's state. The video mark is reset the same way and shown again
      // only for videos.
      holder.selectedWrap.setVisibility(
          multiSelect.isSelected(position) ? View.VISIBLE : View.GONE);
      holder.wrapVideo.setVisibility(View.GONE);

      final FileModel fileModel = sharedModel.getFileModel();

      // Type strings are compared ignoring case, so "soul_file_type_image" also matches.
      if (fileModel.getType().equalsIgnoreCase("SOUL_FILE_TYPE_IMAGE")) {
        holder.itemRoot.setBackgroundResource(R.color.quantum_grey500);

        FileUtil.loadGlideImage(
            context,
            fileModel.getThumbnail(),
            R.drawable.ic_image_black_24dp,
            holder.itemImage,
            isCenterCrop -> {
              if (isCenterCrop) {
                holder.itemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
              } else {
                holder.itemImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
              }
            });
      } else if (fileModel.getType().equalsIgnoreCase("SOUL_FILE_TYPE_VIDEO")) {
        holder.itemRoot.setBackgroundResource(R.color.quantum_orange200);
        holder.wrapVideo.setVisibility(View.VISIBLE);

        // A value of -1 hides the time label. Any value of 0 or more is shown as the text returned
        // by TextUtil.secondsToTime.
        final long durationOfVideo = getDurationOfVideo(position);
        if (durationOfVideo > -1) {
          holder.textTime.setVisibility(View.VISIBLE);
          holder.textTime.setText(TextUtil.secondsToTime(durationOfVideo));
        } else {
          holder.textTime.setVisibility(View.GONE);
        }

        String thumbnail;
        // A video with an empty or null thumbnail falls back to its URL as the image source.
        if (!TextUtils.isEmpty(fileModel.getThumbnail())) {
          thumbnail = fileModel.getThumbnail();
        } else {
          thumbnail = fileModel.getUrl();
        }
        FileUtil.loadGlideImage(
            context,
            thumbnail,
            R.drawable.ic_videocam_black_24dp,
            holder.itemImage,
            isCenterCrop -> {
              if (isCenterCrop) {
                holder.itemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
              } else {
                holder.itemImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
              }
            });
      } else if (fileModel.getType().equalsIgnoreCase("SOUL_FILE_TYPE_AUDIO")) {
        holder.itemRoot.setBackgroundResource(R.color.quantum_bluegrey300);
        // Audio has no picture, so a fixed icon is drawn, fitted inside the cell.
        holder.itemImage.setImageResource(R.drawable.ic_audio_black_24dp);
        holder.itemImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      }

      // set adapter item click event listener
      if (onAdapterItemClickListener != null) {
        holder.itemRoot.setOnClickListener(
            v -> onAdapterItemClickListener.onItemClick(this, fileModel, sharedModelList.indexOf(sharedModel)));
      }

      if (onAdapterItemLongClickListener != null) {
        holder.itemRoot.setOnLongClickListener(
            v -> onAdapterItemLongClickListener.onItemLongClick(this, fileModel, sharedModelList.indexOf(sharedModel)));
      }
    }
  }

  @Override
  public int getItemCount() {
    return sharedModelList.size();
  }

  @Override
  public int getItemViewType(int position) {
    final SharedModel sharedModel = sharedModelList.get(position);
    return sharedModel.isHeader() ? 0 : 1;
  }

  private void setMediaList(final List<SharedModel> sharedModelList) {
    this.sharedModelList = sharedModelList;

    notifyDataSetChanged();
  }

  public void remove(int position) {
    this.sharedModelList.remove(position);
    notifyItemRemoved(position);
  }

  @Override
  public int getHeaderPositionForItem(int itemPosition) {
    // Walks back from the item to the nearest header. With headers at 0 and 5, item 7 checks 7,
    // then 6, then 5, and returns 5. A header returns its own position. If no header is found, the
    // result falls back to 0.
    int headerPosition = 0;
    int i = itemPosition;
    while (i >= 0) {
      if (isHeader(i)) {
        headerPosition = i;
        break;
      }
      i -= 1;
    }
    return headerPosition;
  }

  @Override
  public int getHeaderLayout(int headerPosition) {
    // The pinned header uses its own layout, which must contain txt_header, because bindHeaderData
    // sets text on that view without a null check.
    return R.layout.item_list_header_date_scroll;
  }

  @Override
  public void bindHeaderData(View header, int headerPosition) {
    final AppCompatTextView textHeader = header.findViewById(R.id.txt_header);
    textHeader.setText(sharedModelList.get(headerPosition).getHeaderText());
  }

  @Override
  public boolean isHeader(int itemPosition) {
    return sharedModelList.get(itemPosition).isHeader();
  }

  /**
   * Returns -1, meaning no known duration, which makes onBindViewHolder hide the time label.
   */
  public long getDurationOfVideo(int position) {
    return -1;
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.item_image)
    AppCompatImageView itemImage;

    @BindView(R.id.txt_header)
    AppCompatTextView textHeader;

    @BindView(R.id.txt_time)
    AppCompatTextView textTime;

    @BindView(R.id.wrap_video)
    View wrapVideo;

    @BindView(R.id.selected_wrap)
    View selectedWrap;

    View itemRoot;
    /**
     * Set to the bound position on each bind, and stays -1 until the first bind.
     */
    int position = -1;

    public ViewHolder(@NonNull View itemRoot) {
      super(itemRoot);
      // itemRoot is taken from the constructor argument rather than bound by id. It is the whole
      // row, and it receives the click listeners and the background colour.
      this.itemRoot = itemRoot;
      ButterKnife.bind(this, itemRoot);
    }

    public AppCompatImageView getItemImage() {
      return itemImage;
    }
  }
}
