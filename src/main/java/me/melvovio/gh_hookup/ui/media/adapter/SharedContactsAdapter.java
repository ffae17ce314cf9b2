/*
 * Shows shared contacts, grouped under header rows, in a RecyclerView and supplies the
 * sticky-header callbacks that HeaderItemDecoration uses. Each SharedModel is either a header,
 * bound to the date header layout, or a contact row with a photo, a name and a first phone number
 * or email, plus call and message buttons. Selection is held in a MultiSelect keyed by adapter
 * position; the toggle and clear methods change it and then request a rebind so the overlay
 * follows. Click and long-click listeners receive this adapter, the ContactModel and the row's
 * index at click time.
 */
package me.melvovio.gh_hookup.ui.media.adapter;

import android.content.Context;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fxn.utility.HeaderItemDecoration;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.listener.OnAdapterItemClickListener;
import me.melvovio.gh_hookup.listener.OnAdapterItemLongClickListener;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.MultiSelect;
import me.melvovio.gh_hookup.util.TextUtil;
import me.melvovio.gh_hookup.util.model.ContactModel;
import me.melvovio.gh_hookup.util.model.SharedModel;

public class SharedContactsAdapter extends RecyclerView.Adapter<SharedContactsAdapter.ViewHolder> implements HeaderItemDecoration.StickyHeaderInterface {

    private Context context;
    /**
     * Held by reference, not copied, so remove() also changes the caller's list.
     */
    private List<SharedModel> sharedModelList;
    private MultiSelect<ContactModel> multiSelect;
    private OnAdapterItemClickListener<SharedContactsAdapter, ContactModel> onAdapterItemClickListener;
    private OnAdapterItemLongClickListener<SharedContactsAdapter, ContactModel> onAdapterItemLongClickListener;

    public SharedContactsAdapter(Context context, List<SharedModel> sharedList) {
        this.context = context;
        // Created before setMediaList so the selection store exists from the first bind.
        multiSelect = new MultiSelect<>();
        setMediaList(sharedList);
    }

    public void setOnAdapterItemClickListener(OnAdapterItemClickListener<SharedContactsAdapter, ContactModel> onAdapterItemClickListener) {
        this.onAdapterItemClickListener = onAdapterItemClickListener;
    }

    public void setOnAdapterItemLongClickListener(OnAdapterItemLongClickListener<SharedContactsAdapter, ContactModel> onAdapterItemLongClickListener) {
        this.onAdapterItemLongClickListener = onAdapterItemLongClickListener;
    }

    public void setSelectionChangedListener(MultiSelect.OnSelectionChangedListener<ContactModel> selectionChangedListener) {
        multiSelect.setSelectionChangedListener(selectionChangedListener);
    }

    public void toggleSelection(int pos, ContactModel item) {
        multiSelect.toggleSelection(pos, item);
        // Rebinds only this row so its selected overlay matches the new state.
        notifyItemChanged(pos);
    }

    public void clearSelection() {
        multiSelect.clearSelection();
        // Any row may have been selected, so every visible row is rebound.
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
    public SharedContactsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        // Type 0 comes from getItemViewType for header entries, and any other type inflates the
        // contact row.
        if (viewType == 0) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_header_date, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_shared_contact, parent, false);
        }
        return new SharedContactsAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SharedModel sharedModel = sharedModelList.get(position);
        // The bind position is stored on the holder; click callbacks use indexOf instead, so they
        // report the row's current index after removals.
        holder.position = position;

        if (sharedModel.isHeader()) {
            holder.textHeader.setText(sharedModel.getHeaderText());
            // Header rows take no clicks.
            holder.itemRoot.setOnClickListener(null);
        } else {
            // The overlay shows only for positions the MultiSelect marks as selected. It is set on
            // every bind because recycled holders keep the previous row's visibility.
            holder.selectedWrap.setVisibility(multiSelect.isSelected(position) ? View.VISIBLE : View.GONE);

            ContactModel contactModel = sharedModel.getContactModel();

            if (contactModel.getPhoto() != null) {
                // The photo is held as a Base64 string and decoded to raw image bytes for the
                // Glide loader.
                byte[] thumbnail = Base64.decode(contactModel.getPhoto(), Base64.DEFAULT);

                FileUtil.loadGlideImage(context, thumbnail, holder.imageThumbnail);
            } else {
                // A recycled holder would otherwise keep the previous contact's image.
                holder.imageThumbnail.setImageResource(R.drawable.no_picture);
            }

            holder.textTitle.setText(contactModel.getName());

            // A phone number takes precedence over email. A contact with numbers shows the first
            // one and both buttons; with no numbers but one or more emails, it shows the first
            // email and only the message button, which opens an email. With neither, it shows a
            // prompt and hides both buttons.
            if (contactModel.getNumbers() != null
                    && !contactModel.getNumbers().isEmpty()) {
                String number = contactModel.getNumbers().get(0).getNumber();

                holder.textDetails.setText(number);
                holder.buttonCall.setVisibility(View.VISIBLE);
                holder.buttonMessage.setVisibility(View.VISIBLE);

                holder.buttonCall.setOnClickListener(v -> TextUtil.dialNumber(context, number));
                holder.buttonMessage.setOnClickListener(v -> TextUtil.messageNumber(context, number));
            } else if (contactModel.getEmails() != null
                    && !contactModel.getEmails().isEmpty()) {
                holder.textDetails.setText(contactModel.getEmails().get(0));

                holder.buttonCall.setVisibility(View.GONE);
                holder.buttonMessage.setVisibility(View.VISIBLE);

                holder.buttonMessage.setOnClickListener(v -> TextUtil.sendEmail(context, contactModel.getEmails().get(0)));
            } else {
                holder.textDetails.setText(R.string.txt_view_contact);
                holder.buttonCall.setVisibility(View.GONE);
                holder.buttonMessage.setVisibility(View.GONE);
            }

            if (onAdapterItemClickListener != null) {
                // indexOf returns the first entry equal to this model, looked up when the click
                // happens.
                holder.itemRoot.setOnClickListener(v -> onAdapterItemClickListener.onItemClick(SharedContactsAdapter.this, contactModel, sharedModelList.indexOf(sharedModel)));
            }

            // Listeners are attached only when one is registered at bind time.
            if (onAdapterItemLongClickListener != null) {
                holder.itemRoot.setOnLongClickListener(v -> onAdapterItemLongClickListener.onItemLongClick(SharedContactsAdapter.this, contactModel, sharedModelList.indexOf(sharedModel)));
            }
        }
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
        // Walks back from itemPosition to the nearest header and returns 0 if none is found. For
        // example, with entries [H, C, C, H, C], item 4 gives 3 and item 2 gives 0. itemPosition
        // must be a valid index.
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
        // Fills the pinned header view that the decoration draws, using the text of the header at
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
        // Every pinned header uses the same scroll layout, which differs from the in-list header
        // layout.
        return R.layout.item_list_header_date_scroll;
    }

    /**
     * One holder class serves both layouts, so the fields of the layout that was not inflated stay
     * null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The root view, which receives the row's click and long-click listeners.
         */
        View itemRoot;
        int position = -1;

        @BindView(R.id.txt_header)
        AppCompatTextView textHeader;
        @BindView(R.id.image_thumbnail)
        CircleImageView imageThumbnail;
        @BindView(R.id.txt_name)
        AppCompatTextView textTitle;
        @BindView(R.id.txt_details)
        AppCompatTextView textDetails;
        @BindView(R.id.btn_call)
        AppCompatImageButton buttonCall;
        @BindView(R.id.btn_message)
        AppCompatImageButton buttonMessage;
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
