/*
 * Lists profile details as rows of icon, title and description, with an optional click callback.
 * Items come from the list given to the constructor or are appended through add. Each bind fills
 * the row from its ProfileItem, shows a muted placeholder when the description is empty, and wires
 * the listener if one is set.
 */
package me.melvovio.gh_hookup.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.listener.OnAdapterItemClickListener;
import me.melvovio.gh_hookup.util.model.ProfileItem;

public class ProfileInfoAdapter extends RecyclerView.Adapter<ProfileInfoAdapter.ViewHolder> {

    private Context context;
    private int defaultColor;
    private int mutedColor;
    private List<ProfileItem> profileItemList;

    private OnAdapterItemClickListener<ProfileInfoAdapter, ProfileItem> onAdapterItemClickListener;

    public ProfileInfoAdapter(Context context) {
        this(context, new ArrayList<>());
    }

    public ProfileInfoAdapter(Context context, List<ProfileItem> profileItemList) {
        this.context = context;
        // The list is kept by reference, so changes the caller makes to it reach the adapter
        // without going through add.
        this.profileItemList = profileItemList;

        // Both colours are resolved once here, and rows only switch between them.
        defaultColor = context.getResources().getColor(R.color.dark_gray);
        mutedColor = context.getResources().getColor(R.color.gray);
    }

    public void add(ProfileItem profileItem) {
        profileItemList.add(profileItem);
        // After appending, the new item's index is the count minus one, for example 4 for the
        // fifth item.
        notifyItemInserted(getItemCount() - 1);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).
              inflate(R.layout.item_list_profile_info, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int i) {
        ProfileItem profileItem = profileItemList.get(i);
        holder.imageIcon.setImageResource(profileItem.getIcon());
        holder.textTitle.setText(profileItem.getTitle());

        // TextUtils.isEmpty treats null and an empty string alike, so both show the not-available
        // text in the muted colour.
        if (!TextUtils.isEmpty(profileItem.getDescription())) {
            holder.textDescription.setText(profileItem.getDescription());
            holder.textDescription.setTextColor(defaultColor);
        } else {
            holder.textDescription.setText(R.string.txt_not_available);
            holder.textDescription.setTextColor(mutedColor);
        }

        // The listener is read at bind time, so rows bound before setOnAdapterItemClickListener
        // get no click until they are bound again. The callback receives the adapter, the item and
        // the position from this bind.
        if (onAdapterItemClickListener != null) {
            holder.itemView.setOnClickListener(view -> onAdapterItemClickListener
                  .onItemClick(ProfileInfoAdapter.this, profileItem, i));
        }
    }

    @Override
    public int getItemCount() {
        return profileItemList.size();
    }

    public void setOnAdapterItemClickListener(OnAdapterItemClickListener<ProfileInfoAdapter, ProfileItem> onAdapterItemClickListener) {
        this.onAdapterItemClickListener = onAdapterItemClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.image_icon)
        AppCompatImageView imageIcon;
        @BindView(R.id.txt_title)
        AppCompatTextView textTitle;
        @BindView(R.id.txt_description)
        AppCompatTextView textDescription;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }
    }
}
