/*
 * Connects the activity's view fields to views found by id in a source view, and clears them again
 * in unbind. The one-argument constructor uses the window's decor view as that source. unbind
 * clears target first, so the object can be unbound only once.
 */
package me.melvovio.gh_hookup;

import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.radiobutton.MaterialRadioButton;

public class CustomPrivacySettingsActivity_ViewBinding implements Unbinder {
    /**
     * Held until unbind; null marks the bindings as cleared.
     */
    private CustomPrivacySettingsActivity target;

    public CustomPrivacySettingsActivity_ViewBinding(CustomPrivacySettingsActivity target) {
        // The activity binds after setContentView, so the layout's ids can be found in the decor
        // view.
        this(target, target.getWindow().getDecorView());
    }

    public CustomPrivacySettingsActivity_ViewBinding(CustomPrivacySettingsActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType fails when an id is missing or has the wrong type, and the quoted
        // field name identifies which field in that error.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.textTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'textTitle'", AppCompatTextView.class);
        target.textDescription = Utils.findRequiredViewAsType(source, R.id.text_description, "field 'textDescription'", AppCompatTextView.class);
        target.checkboxGroup = Utils.findRequiredViewAsType(source, R.id.checkbox_group, "field 'checkboxGroup'", RadioGroup.class);
        target.checkboxEveryone = Utils.findRequiredViewAsType(source, R.id.checkbox_everyone, "field 'checkboxEveryone'", MaterialRadioButton.class);
        target.checkboxMyContacts = Utils.findRequiredViewAsType(source, R.id.checkbox_my_contacts, "field 'checkboxMyContacts'", MaterialRadioButton.class);
        target.checkboxExcept = Utils.findRequiredViewAsType(source, R.id.checkbox_everyone_except, "field 'checkboxExcept'", MaterialRadioButton.class);
        target.checkboxOnly = Utils.findRequiredViewAsType(source, R.id.checkbox_only_share, "field 'checkboxOnly'", MaterialRadioButton.class);
        target.checkboxNone = Utils.findRequiredViewAsType(source, R.id.checkbox_none, "field 'checkboxNone'", MaterialRadioButton.class);
        target.fabDone = Utils.findRequiredViewAsType(source, R.id.fab_done, "field 'fabDone'", FloatingActionButton.class);
    }

    @Override
    public void unbind() {
        CustomPrivacySettingsActivity target = this.target;
        // A second unbind throws here instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling each field drops the activity's references to its views.
        target.toolbar = null;
        target.textTitle = null;
        target.textDescription = null;
        target.checkboxGroup = null;
        target.checkboxEveryone = null;
        target.checkboxMyContacts = null;
        target.checkboxExcept = null;
        target.checkboxOnly = null;
        target.checkboxNone = null;
        target.fabDone = null;
    }
}
