/*
 * Binds four views of SharedContactsFragment by id into its fields and clears them again on
 * unbind; ButterKnife.bind in the fragment creates this binding.
 */
package me.melvovio.gh_hookup.ui.media;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.melvovio.gh_hookup.R;

/**
 * Holds the fragment only from construction until unbind.
 */
public class SharedContactsFragment_ViewBinding implements Unbinder {

    private SharedContactsFragment target;

    @UiThread
    public SharedContactsFragment_ViewBinding(SharedContactsFragment target, View source) {
        this.target = target;

        // Each lookup throws IllegalStateException, naming the field in its message, when the view
        // is missing or has another type.
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'recyclerView'", RecyclerView.class);
        target.layoutEmptyContent = Utils.findRequiredView(source, R.id.layout_empty_content, "field 'layoutEmptyContent'");
        target.textTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'textTitle'", AppCompatTextView.class);
        target.textDescription = Utils.findRequiredViewAsType(source, R.id.text_description, "field 'textDescription'", AppCompatTextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SharedContactsFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Setting target to null first makes a second unbind throw rather than clear the fields
        // again.
        this.target = null;

        target.recyclerView = null;
        target.layoutEmptyContent = null;
        target.textTitle = null;
        target.textDescription = null;
    }
}
