/*
 * Shows a list of users, each with a checkbox, so that several can be chosen at once, and can
 * filter the rows by a search text. Selections live in a MultiSelect keyed by row position, so
 * add, remove and selectAll keep its positions in step with userModelList. Each bind records the
 * user and position in the holder, where the checkbox listener uses them to update the selection.
 * Each bind also starts an asynchronous settings load that decides whether the about text and
 * photo may appear. Rows that fail the search stay in the list but are collapsed to zero size.
 */
package me.melvovio.gh_hookup.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.rey.material.widget.CheckBox;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.listener.SimpleValueListener;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.MultiSelect;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.model.UserSettingsModel;
import me.melvovio.gh_hookup.util.network.SoulDatabase;
import me.melvovio.gh_hookup.util.network.UserDatabase;

public class SelectableUserListAdapter extends RecyclerView.Adapter<SelectableUserListAdapter.ViewHolder> {

    private static int TOP_POSITION = 0;
    private Context mContext;

    private List<UserModel> userModelList;
    private MultiSelect<UserModel> multiSelect;
    private String searchText;

    private UserDatabase userDatabase;

    public SelectableUserListAdapter(Context context) {
        mContext = context;
        userDatabase = new UserDatabase(mContext, true);

        userModelList = new ArrayList<>();

        multiSelect = new MultiSelect<>();
        // Selection mode is on from the start, and onBindViewHolder shows a box as checked only
        // while this mode is on.
        multiSelect.setInSelectionMode(true);
    }

    public void add(final UserModel userModel, boolean isPreSelected) {
        // The count before adding is the new item's index, and it is also the position used for
        // the pre-selection.
        int position = getItemCount();
        userModelList.add(userModel);
        notifyItemInserted(position);

        if (isPreSelected) {
            multiSelect.setInSelectionMode(true);
            // Checking first keeps the toggle from deselecting a position that is already
            // selected.
            if (!multiSelect.isSelected(position)) {
                multiSelect.toggleSelection(position, userModel);
                notifyItemChanged(position);
            }
        }
    }

    public void update(final UserModel userModel) {
        // Only the first user with a matching id is replaced, and the break ends the loop right
        // after the change.
        for (UserModel listed: userModelList) {
            if (listed.getId().equals(userModel.getId())) {
                int index = userModelList.indexOf(listed);
                userModelList.set(index, userModel);
                notifyItemChanged(index);
                break;
            }
        }
    }

    public void remove(final UserModel userModel) {
        for (UserModel listed: userModelList) {
            if (listed.getId().equals(userModel.getId())) {
                int index = userModelList.indexOf(listed);
                // remove from multi-select if already in it.
                if (multiSelect.isSelected(index)) {
                    multiSelect.toggleSelection(index, listed);
                }
                // The selections after it move up one position with their users.
                List<Integer> selected = multiSelect.getSelectedPositions();
                Collections.sort(selected);
                for (int position : selected) {
                    // With selections {1, 3, 4} and index 2 removed, positions 3 and 4 become 2
                    // and 3, giving {1, 2, 3}.
                    if (position > index) {
                        // The list still holds the removed user at this point, so get(position) is
                        // the user that will sit at position - 1 once the removal is done.
                        multiSelect.toggleSelection(position, userModelList.get(position));
                        multiSelect.toggleSelection(position - 1, userModelList.get(position));
                    }
                }
                // The list changes only after the selection shift, and the break leaves the
                // for-each before its iterator meets the removal.
                userModelList.remove(index);
                notifyItemRemoved(index);
                break;
            }
        }
    }

    public void clear() {
    }

    public void setSelectionChangedListener(MultiSelect.OnSelectionChangedListener<UserModel> listener){
        multiSelect.setSelectionChangedListener(listener);
    }

    public List<UserModel> getSelected() {
        return multiSelect.getSelectedItems();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.item_list_users_selectable, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int i) {
        final UserModel userModel = userModelList.get(i);
        // The holder keeps the user and position from this bind, because its checkbox listener and
        // the settings callbacks read them later.
        holder.userModel = userModel;
        holder.position = i;

        // Rows that don't match are collapsed to zero size instead of removed, so positions and
        // selections stay aligned with the list. searchText is already trimmed and lowercased, and
        // a missing name or email does not match.
        if(!TextUtils.isEmpty(searchText) &&
                (userModel.getName() == null || !userModel.getName().toLowerCase().contains(searchText)) &&
                (userModel.getEmail() == null || !userModel.getEmail().toLowerCase().contains(searchText))) {
            holder.itemView.setVisibility(View.GONE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            return;
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Setting the box to match the stored selection does not change the selection, since the
        // checkbox listener toggles only when the two disagree.
        if (multiSelect.isInSelectionMode() && multiSelect.isSelected(i)) {
            holder.itemCheckmark.setChecked(true);
        } else {
            holder.itemCheckmark.setChecked(false);
        }

        holder.itemUsername.setText(userModel.getName());

        // An empty about hides the line, and the default picture shows until the settings allow
        // the photo. These don't wait for the settings.
        if(TextUtils.isEmpty(userModel.getAbout())) {
            holder.itemUserabout.setVisibility(View.GONE);
        }

        // Clearing cancels any Glide request still pending for this view from an earlier bind
        // before the default picture is set.
        Glide.with(mContext).clear(holder.itemImage);
        holder.itemImage.setImageResource(R.drawable.no_picture);

        // Settings load asynchronously for each bind. The about text and photo appear only when
        // the privacy checks allow them, and only while the holder still shows this user.
        userDatabase.loadUserSettings(userModel.getId(), new SimpleValueListener() {
            @Override
            public void onSnapshot(DataSnapshot snapshot) {
                UserSettingsModel userSettingsModel = UserDatabase.settingsModel(snapshot);

                if(!TextUtils.isEmpty(userModel.getAbout())) {
                    SoulDatabase.aboutCanBeShown(userModel.getId(), userSettingsModel, userDatabase, show -> {
                        if(holder.userModel != userModel) return;
                        if(show) {
                            holder.itemUserabout.setVisibility(View.VISIBLE);
                            holder.itemUserabout.setText(userModel.getAbout());
                        } else {
                            holder.itemUserabout.setVisibility(View.GONE);
                        }
                    });
                }

                if(!TextUtils.isEmpty(userModel.getPhoto())) {
                    SoulDatabase.pictureCanBeShown(userModel.getId(), userSettingsModel, userDatabase, show -> {
                        if(show && holder.userModel == userModel) {
                            FileUtil.loadGlideImage(mContext, userModel.getPhoto(), holder.itemImage);
                        }
                    });
                }
            }
        });

        // Clicking on the item only toggles the checkmark; the checkmark's listener updates the
        // multi-select.
        holder.root.setOnClickListener(view -> holder.itemCheckmark.setChecked(!holder.itemCheckmark.isChecked()));
    }

    @Override
    public int getItemCount() {
        return userModelList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private View root;
        private UserModel userModel;
        /**
         * Stays -1 until the first bind sets the row position. The checkbox listener uses it as
         * the MultiSelect key.
         */
        private int position = -1;

        @BindView(R.id.text_user_name)
        AppCompatTextView itemUsername;
        @BindView(R.id.image_user)
        CircleImageView itemImage;
        @BindView(R.id.item_checkmark)
        CheckBox itemCheckmark;
        @BindView(R.id.text_user_about)
        AppCompatTextView itemUserabout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            root = itemView;
            ButterKnife.bind(this, itemView);
            // Checking the box selects position and unchecking deselects it. The isSelected checks
            // stop a matching or repeated state from toggling twice.
            itemCheckmark.setOnCheckedChangeListener((checkBox, isChecked) -> {
                if(isChecked) {
                    if(!multiSelect.isSelected(position)) {
                        multiSelect.toggleSelection(position, userModel);
                    }
                } else {
                    if(multiSelect.isSelected(position)) {
                        multiSelect.toggleSelection(position, userModel);
                    }
                }
            });
        }
    }

    public void selectAll() {
        // Selection mode is entered only when there is something to select. Every row is then
        // selected, including rows hidden by the search text.
        if(!userModelList.isEmpty()) {
            multiSelect.setInSelectionMode(true);
        }

        for(int i = 0 ; i < userModelList.size(); i++) {
            if (!multiSelect.isSelected(i)) {
                multiSelect.toggleSelection(i, userModelList.get(i));
                // Only rows whose selection changed are redrawn.
                notifyItemChanged(i);
            }
        }
    }

    public void clearSelection() {
        multiSelect.clearSelection();
        // A full refresh, so each visible checkbox is rebound unchecked.
        notifyDataSetChanged();
    }

    public void setSearchText(String searchText) {
        // A null argument throws at once. The stored text is trimmed and lowercased to match the
        // checks in onBindViewHolder, so "  Ann " becomes "ann", and the full refresh reapplies
        // the filter to every row.
        this.searchText = Objects.requireNonNull(searchText).trim().toLowerCase();
        notifyDataSetChanged();
    }

    public void clearSearchText() {
        // With null, TextUtils.isEmpty is true in onBindViewHolder, so every row is shown again at
        // full size.
        this.searchText = null;
        notifyDataSetChanged();
    }
}
