/*
 * Shows AudioModel entries as RecyclerView rows, each with a cover, title, artist, size, duration
 * and checkbox, and records ticked rows in a MultiSelect keyed by list position. The constructor
 * turns selection mode on. Ticks come from each holder's checkbox listener, which toggles the
 * MultiSelect entry for the position the holder last bound; tapping a row only flips its checkbox.
 * A search string filters at bind time by collapsing rows that don't match to zero size, not by
 * removing them, so positions and selection indexes stay the same while filtering.
 */
package me.melvovio.gh_hookup.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.rey.material.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.util.MultiSelect;
import me.melvovio.gh_hookup.util.model.AudioModel;

import org.apache.commons.io.FileUtils;

public class AudioPickerAdapter extends RecyclerView.Adapter<AudioPickerAdapter.ViewHolder> {

    private Context mContext;
    private List<AudioModel> audioModels;
    private MultiSelect<AudioModel> multiSelect;
    /**
     * Trimmed, lower-cased query set by setSearchText, or null after clearSearchText; null or
     * empty lets every row show.
     */
    private String searchText;

    public AudioPickerAdapter(Context context) {
        this.mContext = context;
        this.audioModels = new ArrayList<>();
        this.multiSelect = new MultiSelect<>();
        this.multiSelect.setInSelectionMode(true);
    }

    public List<AudioModel> getAudioModelList() {
        return audioModels;
    }

    /**
     * The given list itself becomes the backing list, so later add() calls append to the caller's
     * list.
     */
    public void setAudioModelList(List<AudioModel> audioModelList) {
        this.audioModels = audioModelList;
        notifyDataSetChanged();
    }

    public void add(AudioModel model) {
        add(model, false);
    }

    /**
     * position is read before the append, so it is the new item's index; e.g. with 3 items the new
     * one is at 3. With select true the item is toggled into the selection only if that index is
     * not already selected, and the row is rebound to show the tick.
     */
    public void add(AudioModel model, boolean select) {
        int position = getItemCount();
        audioModels.add(model);
        notifyItemInserted(position);

        if (select && !multiSelect.isSelected(position)) {
            multiSelect.setInSelectionMode(true);
            multiSelect.toggleSelection(position, model);
            notifyItemChanged(position);
        }
    }

    public void setSelectionChangedListener(MultiSelect.OnSelectionChangedListener<AudioModel> listener) {
        multiSelect.setSelectionChangedListener(listener);
    }

    public List<AudioModel> getSelected() {
        return multiSelect.getSelectedItems();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_audio_selectable, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        AudioModel model = audioModels.get(position);

        viewHolder.audioModel = model;
        // Stored so this holder's checkbox listener toggles the MultiSelect entry for this row and
        // model.
        viewHolder.position = position;

        // searchText is already trimmed and lower-cased by setSearchText, so only the model side
        // is lower-cased here. A missing title or artist does not match.
        if (!TextUtils.isEmpty(searchText) &&
                (model.getTitle() == null || !model.getTitle().toLowerCase().contains(searchText)) &&
                (model.getArtist() == null || !model.getArtist().toLowerCase().contains(searchText))) {
            // Item does not match the search query so hide it.
            viewHolder.itemView.setVisibility(View.GONE);
            // Zero-size layout params make the hidden row take no space; the early return leaves
            // the other widgets as they were last bound.
            viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));

            return;
        }

        // Reset view
        viewHolder.itemView.setVisibility(View.VISIBLE);
        // Recycled holders may have been collapsed by the branch above, so visibility and size are
        // restored for every matching row. The checkbox is set below after position is updated, so
        // the checked-change listener it may fire finds MultiSelect already agreeing and changes
        // nothing.
        viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Check whether selectable
        if (multiSelect.isInSelectionMode() && multiSelect.isSelected(position))
            viewHolder.itemCheckmark.setChecked(true);
        else
            viewHolder.itemCheckmark.setChecked(false);

        // Load cover image
        if (model.getCover() != null)
            Glide.with(mContext)
                    .load(model.getCover())
                    .error(R.drawable.ic_audio_black_24dp)
                    .placeholder(R.drawable.ic_audio_black_24dp)
                    .into(viewHolder.icon);
        else
            viewHolder.icon.setImageResource(R.drawable.ic_audio_black_24dp);

        // Set data
        viewHolder.title.setText(model.getTitle());
        viewHolder.artist.setText(model.getArtist());
        // Size is in bytes and shown in whole units by commons-io, rounding down; e.g. 5,500,000
        // bytes is about 5.2 MiB and shows as "5 MB".
        viewHolder.size.setText(FileUtils.byteCountToDisplaySize(model.getSize()));

        // Minutes are whole minutes, and seconds are what is left after removing them; e.g.
        // 215,000 ms gives 3 minutes and 215 - 180 = 35 seconds, shown as "3:35". Minutes are not
        // capped at 59, so 4,500,000 ms shows "75:00".
        String duration = String.format(Locale.ENGLISH, "%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(model.getDuration()),
                TimeUnit.MILLISECONDS.toSeconds(model.getDuration()) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(model.getDuration()))
        );

        viewHolder.duration.setText(duration);
        // A row tap only flips the checkbox; the selection itself changes in the holder's
        // checked-change listener.
        viewHolder.root.setOnClickListener(v -> viewHolder.itemCheckmark.setChecked(!viewHolder.itemCheckmark.isChecked()));
    }

    @Override
    public int getItemCount() {
        return audioModels.size();
    }

    /**
     * Selection mode is switched on only when there are items. Each unselected index is toggled
     * with its model and rebound, and indexes already selected are left alone.
     */
    public void selectAll() {
        if (!audioModels.isEmpty()) {
            multiSelect.setInSelectionMode(true);
        }

        for (int i = 0; i < audioModels.size(); i++) {
            if (!multiSelect.isSelected(i)) {
                multiSelect.toggleSelection(i, audioModels.get(i));
                notifyItemChanged(i);
            }
        }
    }

    public void clearSelection() {
        multiSelect.clearSelection();
        // Every row is rebound so every checkbox is unticked.
        notifyDataSetChanged();
    }

    public void setSearchText(String searchText) {
        // A null query throws NullPointerException; clearSearchText is the way to drop the filter.
        // Lower-casing uses the default locale, as the title and artist lowering in
        // onBindViewHolder does.
        this.searchText = Objects.requireNonNull(searchText).trim().toLowerCase();
        // Filtering happens in onBindViewHolder, so every row must be rebound to apply the new
        // query.
        notifyDataSetChanged();
    }

    public void clearSearchText() {
        this.searchText = null;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.item_icon)
        AppCompatImageView icon;
        @BindView(R.id.item_title)
        AppCompatTextView title;
        @BindView(R.id.item_artist)
        AppCompatTextView artist;
        @BindView(R.id.item_size)
        AppCompatTextView size;
        @BindView(R.id.item_duration)
        AppCompatTextView duration;
        @BindView(R.id.item_checkmark)
        CheckBox itemCheckmark;
        private View root;
        /**
         * position and audioModel hold what onBindViewHolder last bound, and the checkbox listener
         * acts on them.
         */
        int position;
        AudioModel audioModel;

        public ViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            ButterKnife.bind(this, itemView);

            // The entry is toggled only when its MultiSelect state differs from the new checkbox
            // state, so a setChecked call that already agrees with the selection leaves it
            // unchanged.
            itemCheckmark.setOnCheckedChangeListener((v, isChecked) -> {
                if (isChecked) {
                    if (!multiSelect.isSelected(position)) {
                        multiSelect.toggleSelection(position, audioModel);
                    }
                } else {
                    if (multiSelect.isSelected(position)) {
                        multiSelect.toggleSelection(position, audioModel);
                    }
                }
            });
        }
    }
}
