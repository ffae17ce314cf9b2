/*
 * Wires each widget of an audio list row into an AudioPickerAdapter.ViewHolder and releases those
 * references again. The constructor looks up six views by id in the row view and assigns them to
 * the holder's fields. unbind() nulls the same fields and works once per binding object, because a
 * second call throws.
 */
package me.melvovio.gh_hookup.ui.adapter;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rey.material.widget.CheckBox;

import me.melvovio.gh_hookup.R;

public class AudioPickerAdapter$ViewHolder_ViewBinding implements Unbinder {
    private AudioPickerAdapter.ViewHolder target;

    public AudioPickerAdapter$ViewHolder_ViewBinding(AudioPickerAdapter.ViewHolder target, View source) {
        this.target = target;

        // Each lookup throws, naming the field, if the id is missing or the view is of another
        // class, so the row layout must contain all six ids with matching widget types.
        target.icon = Utils.findRequiredViewAsType(source, R.id.item_icon, "field 'icon'", AppCompatImageView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.item_title, "field 'title'", AppCompatTextView.class);
        target.artist = Utils.findRequiredViewAsType(source, R.id.item_artist, "field 'artist'", AppCompatTextView.class);
        target.size = Utils.findRequiredViewAsType(source, R.id.item_size, "field 'size'", AppCompatTextView.class);
        target.duration = Utils.findRequiredViewAsType(source, R.id.item_duration, "field 'duration'", AppCompatTextView.class);
        target.itemCheckmark = Utils.findRequiredViewAsType(source, R.id.item_checkmark, "field 'itemCheckmark'", CheckBox.class);
    }

    @Override
    public void unbind() {
        AudioPickerAdapter.ViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target before nulling the fields makes any later unbind() call fail the check
        // above instead of touching the holder again.
        this.target = null;

        target.icon = null;
        target.title = null;
        target.artist = null;
        target.size = null;
        target.duration = null;
        target.itemCheckmark = null;
    }
}
