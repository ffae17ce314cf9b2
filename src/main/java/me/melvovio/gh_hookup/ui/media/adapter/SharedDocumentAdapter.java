/*
 * Shows shared files, grouped under header rows, in a RecyclerView and supplies the sticky-header
 * callbacks that HeaderItemDecoration uses. Header entries bind to the date header layout. File
 * entries show the extension, name, readable size, elapsed time and a tinted icon, and the
 * selected overlay replaces the icon wrapper. Selection lives in a MultiSelect keyed by adapter
 * position and is changed through the toggle and clear methods, which request rebinds. The public
 * getTimestamp and getDocumentColor methods feed the time and tint for each row, so a subclass can
 * override them.
 */
package me.melvovio.gh_hookup.ui.media.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fxn.utility.HeaderItemDecoration;

import java.util.Date;
import java.util.List;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.listener.OnAdapterItemClickListener;
import me.melvovio.gh_hookup.listener.OnAdapterItemLongClickListener;
import me.melvovio.gh_hookup.util.MultiSelect;
import me.melvovio.gh_hookup.util.TextUtil;
import me.melvovio.gh_hookup.util.model.FileModel;
import me.melvovio.gh_hookup.util.model.SharedModel;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class SharedDocumentAdapter extends RecyclerView.Adapter<SharedDocumentAdapter.ViewHolder> implements HeaderItemDecoration.StickyHeaderInterface {

    private Context context;
    /**
     * Held by reference, so remove() also shrinks the caller's list.
     */
    private List<SharedModel> sharedModelList;
    private MultiSelect<FileModel> multiSelect;
    private OnAdapterItemClickListener<SharedDocumentAdapter, FileModel> onAdapterItemClickListener;
    private OnAdapterItemLongClickListener<SharedDocumentAdapter, FileModel> onAdapterItemLongClickListener;

    /**
     * Protected, so it is created from this package or through a subclass.
     */
    protected SharedDocumentAdapter(Context context, List<SharedModel> sharedList) {
        this.context = context;
        multiSelect = new MultiSelect<>();
        setMediaList(sharedList);
    }

    public void setOnAdapterItemClickListener(OnAdapterItemClickListener<SharedDocumentAdapter, FileModel> onAdapterItemClickListener) {
        this.onAdapterItemClickListener = onAdapterItemClickListener;
    }

    public void setOnAdapterItemLongClickListener(OnAdapterItemLongClickListener<SharedDocumentAdapter, FileModel> onAdapterItemLongClickListener) {
        this.onAdapterItemLongClickListener = onAdapterItemLongClickListener;
    }

    public void setSelectionChangedListener(MultiSelect.OnSelectionChangedListener<FileModel> selectionChangedListener) {
        multiSelect.setSelectionChangedListener(selectionChangedListener);
    }

    public void toggleSelection(int pos, FileModel item) {
        multiSelect.toggleSelection(pos, item);
        // Rebinds this row so the icon and the selected overlay swap.
        notifyItemChanged(pos);
    }

    public void clearSelection() {
        multiSelect.clearSelection();
        notifyDataSetChanged();
    }

    public boolean isInSelectionMode() {
        return multiSelect.isInSelectionMode();
    }

    public void setInSelectionMode(boolean isInSelection) {
        multiSelect.setInSelectionMode(isInSelection);
    }

    public List<Integer> getSelectedPositions() {
        return multiSelect.getSelectedPositions();
    }

    @NonNull
    @Override
    public SharedDocumentAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        // Type 0 marks a header entry, matching getItemViewType.
        if (viewType == 0) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_header_date, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_shared_document, parent, false);
        }
        return new SharedDocumentAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SharedModel sharedModel = sharedModelList.get(position);
        // Stored on the holder; click callbacks instead look up the current index with indexOf.
        holder.position = position;

        if (sharedModel.isHeader()) {
            holder.textHeader.setText(sharedModel.getHeaderText());
            holder.itemRoot.setOnClickListener(null);
        } else {
            // A selected row hides the icon wrapper and shows the overlay, and an unselected row
            // does the reverse. Both are set on every bind because holders are recycled.
            boolean isSelected = multiSelect.isSelected(position);

            holder.imageIconWrap.setVisibility(isSelected ? View.GONE : View.VISIBLE);
            holder.selectedWrap.setVisibility(isSelected ? View.VISIBLE : View.GONE);

            FileModel fileModel = sharedModel.getFileModel();

            // The extension follows the last dot, so "report.pdf" shows "pdf" and a name with no
            // dot shows an empty string.
            holder.textExtension.setText(FilenameUtils.getExtension(fileModel.getName()));
            holder.textFilename.setText(fileModel.getName());
            // Sizes round down to whole units; 1536 bytes shows "1 KB".
            holder.textSize.setText(FileUtils.byteCountToDisplaySize(fileModel.getSize()));

            // getTimestamp returns the current time for every position here, so the elapsed time
            // is measured from the moment of binding.
            holder.textTime.setText(TextUtil.timeElapsed(context, getTimestamp(position)));

            // SRC_IN paints the icon's opaque pixels in the chosen colour and keeps its shape.
            holder.imageIcon.setColorFilter(getDocumentColor(position, fileModel), PorterDuff.Mode.SRC_IN);

            if (onAdapterItemClickListener != null) {
                // indexOf finds the first entry equal to this model when the click happens, so the
                // index stays correct after earlier rows are removed.
                holder.itemRoot.setOnClickListener(v -> onAdapterItemClickListener.onItemClick(SharedDocumentAdapter.this, fileModel, sharedModelList.indexOf(sharedModel)));
            }

            if (onAdapterItemLongClickListener != null) {
                holder.itemRoot.setOnLongClickListener(v -> onAdapterItemLongClickListener.onItemLongClick(SharedDocumentAdapter.this, fileModel, sharedModelList.indexOf(sharedModel)));
            }
        }
    }

    public long getTimestamp(int position) {
        // Ignores position and returns the current time in milliseconds.
        return new Date().getTime();
    }

    public int getDocumentColor(int position, FileModel fileModel) {
        // Returns the primary colour for every file and position.
        return ContextCompat.getColor(context, R.color.colorPrimary);
    }

    @Override
    public int getItemCount() {
        return sharedModelList.size();
    }

    @Override
    public int getItemViewType(int position) {
        boolean isHeader = sharedModelList.get(position).isHeader();
        return isHeader ? 0 : 1;
    }

    private void setMediaList(List<SharedModel> sharedModelList) {
        this.sharedModelList = sharedModelList;
        notifyDataSetChanged();
    }

    public void remove(int position) {
        sharedModelList.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getHeaderPositionForItem(int itemPosition) {
        // Walks back to the nearest header and returns 0 if none is found. For example, with
        // entries [H, D, H, D, D], item 4 gives 2. itemPosition must be a valid index.
        int headerPosition = 0;
        int position = itemPosition;
        do {
            if (isHeader(position)) {
                headerPosition = position;
                break;
            }
            position -= 1;
        } while (position >= 0);
        return headerPosition;
    }

    @Override
    public void bindHeaderData(View header, int headerPosition) {
        // Fills the pinned header view drawn by the decoration with the text of the header at
        // headerPosition.
        AppCompatTextView textHeader = header.findViewById(R.id.txt_header);
        SharedModel sharedModel = sharedModelList.get(headerPosition);
        textHeader.setText(sharedModel.getHeaderText());
    }

    @Override
    public boolean isHeader(int itemPosition) {
        return sharedModelList.get(itemPosition).isHeader();
    }

    @Override
    public int getHeaderLayout(int headerPosition) {
        // All pinned headers share one scroll layout, separate from the in-list header layout.
        return R.layout.item_list_header_date_scroll;
    }

    /**
     * Used for both layouts, so the fields of the layout that was not inflated remain null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View itemRoot;
        int position = -1;

        @BindView(R.id.txt_header)
        AppCompatTextView textHeader;
        @BindView(R.id.image_icon)
        AppCompatImageView imageIcon;
        @BindView(R.id.text_extension)
        AppCompatTextView textExtension;
        @BindView(R.id.text_filename)
        AppCompatTextView textFilename;
        @BindView(R.id.text_size)
        AppCompatTextView textSize;
        @BindView(R.id.text_time)
        AppCompatTextView textTime;
        @BindView(R.id.image_icon_wrap)
        View imageIconWrap;
        @BindView(R.id.selected_wrap)
        View selectedWrap;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            itemRoot = itemView;

            // Fills the @BindView fields through the matching ViewHolder_ViewBinding class.
            ButterKnife.bind(this, itemView);
        }
    }
}
