/*
 * Feeds a RecyclerView with a mixed list of date headers and shared links, and supplies the
 * sticky-header callbacks that HeaderItemDecoration uses to draw the current section header over
 * the list. Each row's type comes from SharedModel.isHeader(). onCreateViewHolder inflates a
 * header or a link layout from that type, and onBindViewHolder fills either the header text or the
 * link's thumbnail, title, description, URL and selection overlay. Selection state lives in a
 * MultiSelect keyed by adapter position, and the toggle and clear methods pair each change with a
 * redraw. The list passed in is held by reference, so remove() changes the caller's list too.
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
import me.melvovio.gh_hookup.util.model.LinkModel;
import me.melvovio.gh_hookup.util.model.SharedModel;

public class SharedLinksAdapter extends RecyclerView.Adapter<SharedLinksAdapter.ViewHolder> implements HeaderItemDecoration.StickyHeaderInterface {

    private OnAdapterItemClickListener<SharedLinksAdapter, LinkModel> onAdapterItemClickListener;
    private OnAdapterItemLongClickListener<SharedLinksAdapter, LinkModel> onAdapterItemLongClickListener;

    private Context context;
    /**
     * Held by reference from the constructor; remove() and every position lookup work on this same
     * list.
     */
    private List<SharedModel> sharedModelList;
    /**
     * Tracks selected rows by adapter position, each together with its LinkModel.
     */
    private MultiSelect<LinkModel> multiSelect;

    public SharedLinksAdapter(Context context, List<SharedModel> sharedModelList) {
        this.context = context;
        this.multiSelect = new MultiSelect<>();
        setMediaList(sharedModelList);
    }

    public void setOnAdapterItemClickListener(OnAdapterItemClickListener<SharedLinksAdapter, LinkModel> onAdapterItemClickListener) {
        this.onAdapterItemClickListener = onAdapterItemClickListener;
    }

    public void setOnAdapterItemLongClickListener(OnAdapterItemLongClickListener<SharedLinksAdapter, LinkModel> onAdapterItemLongClickListener) {
        this.onAdapterItemLongClickListener = onAdapterItemLongClickListener;
    }

    public void setSelectionChangedListener(MultiSelect.OnSelectionChangedListener<LinkModel> listener) {
        multiSelect.setSelectionChangedListener(listener);
    }

    public void toggleSelection(int position, LinkModel item) {
        multiSelect.toggleSelection(position, item);
        // Only this row is redrawn, so its selection overlay updates without rebinding the rest.
        notifyItemChanged(position);
    }

    public void clearSelection() {
        multiSelect.clearSelection();
        // Any number of rows may have been selected, so every row is rebound to hide their
        // overlays.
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
    public SharedLinksAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 comes from getItemViewType for header rows; any other type gets the link row
        // layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType == 0 ? R.layout.item_list_header_date : R.layout.item_list_shared_link, parent, false);
        return new SharedLinksAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SharedLinksAdapter.ViewHolder holder, final int position) {
        SharedModel sharedModel = sharedModelList.get(position);
        holder.position = position;

        if (sharedModel.isHeader()) {
            holder.textHeader.setText(sharedModel.getHeaderText());
            // Header rows drop any click listener that a recycled link row may have left on this
            // view.
            holder.itemRoot.setOnClickListener(null);
        } else {
            // MultiSelect is queried by adapter position, so the overlay follows the position that
            // was toggled.
            holder.selectedWrap.setVisibility(multiSelect.isSelected(position) ? View.VISIBLE : View.GONE);

            final LinkModel linkModel = sharedModel.getLinkModel();

            // A successful load crops the image to fill the thumbnail; otherwise CENTER_INSIDE
            // keeps the whole ic_link_black_24dp drawable visible.
            FileUtil.loadGlideImage(context, linkModel.getImage(), R.drawable.ic_link_black_24dp, holder.imageThumbnail, success -> {
                if (success) {
                    holder.imageThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    holder.imageThumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
            });

            holder.textTitle.setText(linkModel.getTitle());
            // TextUtils.isEmpty treats null and "" alike, so either shows the no-description
            // string instead of a blank line.
            holder.textDescription.setText(TextUtils.isEmpty(linkModel.getDescription()) ?
                    context.getString(R.string.txt_no_description) : linkModel.getDescription());
            holder.textUrl.setText(linkModel.getUrl());

            // The lambda passes this bind's model, and its position in the list at click time, to the
            // listener.
            if (onAdapterItemClickListener != null) {
                holder.itemRoot.setOnClickListener(v -> onAdapterItemClickListener.onItemClick(this, linkModel, sharedModelList.indexOf(sharedModel)));
            }

            if (onAdapterItemLongClickListener != null) {
                // Mirrors the click binding; the listener's boolean return decides whether the
                // long press is consumed.
                holder.itemRoot.setOnLongClickListener(v -> onAdapterItemLongClickListener.onItemLongClick(this, linkModel, sharedModelList.indexOf(sharedModel)));
            }
        }
    }

    @Override
    public int getItemCount() {
        return sharedModelList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Must stay in step with onCreateViewHolder, which treats 0 as the header layout.
        return sharedModelList.get(position).isHeader() ? 0 : 1;
    }

    private void setMediaList(List<SharedModel> sharedModelList) {
        this.sharedModelList = sharedModelList;
        notifyDataSetChanged();
    }

    // Remove the RecyclerView item at the given position
    public void remove(int position) {
        // Every later row shifts up by one. The click lambdas look up positions with indexOf, so
        // they still report the new index.
        sharedModelList.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getHeaderPositionForItem(int itemPosition) {
        // Walks backward from itemPosition to the nearest header at or above it. For rows [header,
        // link, link, header, link], item 2 returns 0 and item 4 returns 3. If no header turns up
        // by index 0, the result is 0. itemPosition must be a valid index.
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
        // The view is inflated from getHeaderLayout, so that layout must contain txt_header.
        AppCompatTextView textHeader = header.findViewById(R.id.txt_header);
        textHeader.setText(sharedModelList.get(headerPosition).getHeaderText());
    }

    @Override
    public boolean isHeader(int itemPosition) {
        return sharedModelList.get(itemPosition).isHeader();
    }

    @Override
    public int getHeaderLayout(int headerPosition) {
        // The floating header has its own layout, separate from the in-list header row.
        return R.layout.item_list_header_date_scroll;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        int position = -1;
        View itemRoot;

        @BindView(R.id.txt_header)
        AppCompatTextView textHeader;

        @BindView(R.id.image_thumbnail)
        AppCompatImageView imageThumbnail;

        @BindView(R.id.txt_title)
        AppCompatTextView textTitle;

        @BindView(R.id.txt_description)
        AppCompatTextView textDescription;

        @BindView(R.id.txt_url)
        AppCompatTextView textUrl;

        @BindView(R.id.selected_wrap)
        View selectedWrap;

        /**
         * ButterKnife.bind fills the annotated fields from itemRoot. On a header row the link
         * fields may stay null, so onBindViewHolder only touches textHeader there.
         */
        public ViewHolder(View itemRoot) {
            super(itemRoot);
            this.itemRoot = itemRoot;
            ButterKnife.bind(this, itemRoot);
        }
    }
}
