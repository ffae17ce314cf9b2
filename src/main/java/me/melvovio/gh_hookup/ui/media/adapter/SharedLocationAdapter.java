/*
 * Feeds a RecyclerView with date headers and shared locations, and supplies the callbacks
 * HeaderItemDecoration needs to pin the current section header. getItemViewType,
 * onCreateViewHolder and onBindViewHolder follow one rule: a SharedModel whose isHeader() is true
 * becomes a header row, and anything else becomes a location row. A location row shows a map image
 * built from its coordinates, plus either its address or the raw latitude and longitude. Selection
 * is kept in a MultiSelect keyed by adapter position. The caller's list is held by reference, so
 * remove() edits it in place.
 */
package me.melvovio.gh_hookup.ui.media.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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
import me.melvovio.gh_hookup.util.model.MapModel;
import me.melvovio.gh_hookup.util.model.SharedModel;

public class SharedLocationAdapter extends RecyclerView.Adapter<SharedLocationAdapter.ViewHolder> implements HeaderItemDecoration.StickyHeaderInterface {

    private OnAdapterItemClickListener<SharedLocationAdapter, MapModel> onAdapterItemClickListener;
    private OnAdapterItemLongClickListener<SharedLocationAdapter, MapModel> onAdapterItemLongClickListener;

    private Context context;
    /**
     * Held by reference; remove() and every position lookup read this same list.
     */
    private List<SharedModel> sharedModelList;

    /**
     * Holds the selected rows by adapter position, each with its MapModel.
     */
    private MultiSelect<MapModel> multiSelect;

    public SharedLocationAdapter(Context context, List<SharedModel> sharedModelList) {
        this.context = context;
        this.multiSelect = new MultiSelect<>();
        setMediaList(sharedModelList);
    }

    public void setOnAdapterItemClickListener(OnAdapterItemClickListener<SharedLocationAdapter, MapModel> onAdapterItemClickListener) {
        this.onAdapterItemClickListener = onAdapterItemClickListener;
    }

    public void setOnAdapterItemLongClickListener(OnAdapterItemLongClickListener<SharedLocationAdapter, MapModel> onAdapterItemLongClickListener) {
        this.onAdapterItemLongClickListener = onAdapterItemLongClickListener;
    }

    public void setSelectionChangedListener(MultiSelect.OnSelectionChangedListener<MapModel> listener) {
        multiSelect.setSelectionChangedListener(listener);
    }

    public void toggleSelection(int position, MapModel item) {
        multiSelect.toggleSelection(position, item);
        // Redraws only this row so that its selection overlay changes.
        notifyItemChanged(position);
    }

    public void clearSelection() {
        multiSelect.clearSelection();
        // Rebinds every row, because any number of overlays may need hiding.
        notifyDataSetChanged();
    }

    public boolean isInSelectionMode() {
        return multiSelect.isInSelectionMode();
    }

    // Setter and getter for selection state
    public void setInSelectionMode(boolean inSelectionMode) {
        multiSelect.setInSelectionMode(inSelectionMode);
    }

    public List<Integer> getSelectedPositions() {
        return multiSelect.getSelectedPositions();
    }

    @Override
    public SharedLocationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 from getItemViewType means a header; every other type gets the location layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType == 0 ? R.layout.item_list_header_date : R.layout.item_list_shared_location, parent, false);
        return new SharedLocationAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SharedLocationAdapter.ViewHolder holder, final int position) {
        SharedModel sharedModel = sharedModelList.get(position);
        holder.position = position;

        if (sharedModel.isHeader()) {
            holder.textHeader.setText(sharedModel.getHeaderText());
            // Clears any click listener that a recycled location row may have left here.
            holder.itemRoot.setOnClickListener(null);
        } else {
            holder.selectedWrap.setVisibility(multiSelect.isSelected(position) ? View.VISIBLE : View.GONE);

            final MapModel mapModel = sharedModel.getMapModel();
            // The map image is derived from the coordinates alone; the address plays no part in
            // it.
            String mapImage = FileUtil.getMapImage(context, mapModel.getLatitude(), mapModel.getLongitude());

            // A successful load crops the map to fill the thumbnail; otherwise CENTER_INSIDE shows
            // the whole ic_location_on_black_24dp drawable.
            FileUtil.loadGlideImage(context, mapImage, R.drawable.ic_location_on_black_24dp, holder.imageThumbnail, success -> {
                if (success) {
                    holder.imageThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    holder.imageThumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
            });


            // A present address wins. A null or empty one falls back to txt_lat_long filled with
            // the latitude and then the longitude, formatted in the default locale.
            if (!TextUtils.isEmpty(mapModel.getAddress())) {
                holder.textDescription.setText(mapModel.getAddress());
            } else {
                String latLongString = String.format(context.getString(R.string.txt_lat_long), mapModel.getLatitude(), mapModel.getLongitude());
                holder.textDescription.setText(latLongString);
            }

            if (onAdapterItemClickListener != null) {
                // indexOf finds the row's current position at click time, so removals made after
                // this bind are reflected.
                holder.itemRoot.setOnClickListener(v -> onAdapterItemClickListener.onItemClick(this, mapModel, sharedModelList.indexOf(sharedModel)));
            }

            if (onAdapterItemLongClickListener != null) {
                // The listener's boolean result decides whether the long press is consumed.
                holder.itemRoot.setOnLongClickListener(v -> onAdapterItemLongClickListener.onItemLongClick(this, mapModel, sharedModelList.indexOf(sharedModel)));
            }
        }
    }

    @Override
    public int getItemCount() {
        return sharedModelList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Must match onCreateViewHolder, where 0 selects the header layout.
        return sharedModelList.get(position).isHeader() ? 0 : 1;
    }

    private void setMediaList(List<SharedModel> sharedModelList) {
        this.sharedModelList = sharedModelList;
        notifyDataSetChanged();
    }

    // Remove the RecyclerView item at the given position
    public void remove(int position) {
        sharedModelList.remove(position);
        // Later rows shift up by one; notifyItemRemoved updates just this change instead of the
        // whole list.
        notifyItemRemoved(position);
    }

    @Override
    public int getHeaderPositionForItem(int itemPosition) {
        // Scans back from itemPosition to the closest header at or before it. With [header,
        // location, header, location, location], item 4 gives 2 and item 1 gives 0. Reaching index
        // 0 with no header yields 0.
        int headerPosition = 0;
        int i = itemPosition;
        while (true) {
            if (isHeader(i)) {
                headerPosition = i;
                break;
            }
            if (--i < 0) {
                headerPosition = 0;
                break;
            }
        }
        return headerPosition;
    }

    @Override
    public void bindHeaderData(View header, int headerPosition) {
        // The header view is inflated from getHeaderLayout, which must contain txt_header.
        AppCompatTextView textHeader = header.findViewById(R.id.txt_header);
        textHeader.setText(sharedModelList.get(headerPosition).getHeaderText());
    }

    @Override
    public boolean isHeader(int itemPosition) {
        return sharedModelList.get(itemPosition).isHeader();
    }

    @Override
    public int getHeaderLayout(int headerPosition) {
        // Every header position uses this same layout, which is separate from the in-list header
        // row.
        return R.layout.item_list_header_date_scroll;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        int position = -1;
        View itemRoot;

        @BindView(R.id.txt_header)
        AppCompatTextView textHeader;

        @BindView(R.id.image_thumbnail)
        AppCompatImageView imageThumbnail;

        @BindView(R.id.txt_description)
        AppCompatTextView textDescription;

        @BindView(R.id.selected_wrap)
        View selectedWrap;

        /**
         * ButterKnife.bind fills the annotated fields from itemRoot. On a header row the location
         * fields may be null, which is why onBindViewHolder only sets textHeader there.
         */
        public ViewHolder(View itemRoot) {
            super(itemRoot);
            this.itemRoot = itemRoot;
            ButterKnife.bind(this, itemRoot);
        }
    }
}
