/*
 * Looks up the eight views of AddTextStoryActivity by id and assigns them to its fields, and
 * clears them again on unbind. ButterKnife.bind(this) in the activity builds this binder with the
 * window's decor view as the root.
 */
package me.melvovio.gh_hookup;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import me.melvovio.gh_hookup.ui.views.KeyboardSensitiveConstraintLayout;

public class AddTextStoryActivity_ViewBinding implements Unbinder {
  private AddTextStoryActivity target;

  public AddTextStoryActivity_ViewBinding(AddTextStoryActivity target) {
    // Searches the whole window, so views anywhere in the content layout are found.
    this(target, target.getWindow().getDecorView());
  }

  public AddTextStoryActivity_ViewBinding(AddTextStoryActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent from the layout or the view is not of the given
    // class. The quoted field name appears in that error.
    target.constraintLayout = Utils.findRequiredViewAsType(source, R.id.container, "field 'constraintLayout'", KeyboardSensitiveConstraintLayout.class);
    target.textContentHidden = Utils.findRequiredViewAsType(source, R.id.text_content_hidden, "field 'textContentHidden'", TextView.class);
    target.textContent = Utils.findRequiredViewAsType(source, R.id.text_content, "field 'textContent'", AppCompatEditText.class);
    target.buttonSmiley = Utils.findRequiredViewAsType(source, R.id.btn_smiley, "field 'buttonSmiley'", AppCompatImageButton.class);
    target.buttonKeyboard = Utils.findRequiredViewAsType(source, R.id.btn_keyboard, "field 'buttonKeyboard'", AppCompatImageButton.class);
    target.buttonFont = Utils.findRequiredViewAsType(source, R.id.btn_font, "field 'buttonFont'", AppCompatImageButton.class);
    target.buttonColor = Utils.findRequiredViewAsType(source, R.id.btn_color, "field 'buttonColor'", AppCompatImageButton.class);
    target.buttonSend = Utils.findRequiredViewAsType(source, R.id.fab_send, "field 'buttonSend'", FloatingActionButton.class);
  }

  @Override
  public void unbind() {
    AddTextStoryActivity target = this.target;
    // A second unbind throws instead of silently doing nothing, because the first call already
    // cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the activity's references to its views.
    target.constraintLayout = null;
    target.textContentHidden = null;
    target.textContent = null;
    target.buttonSmiley = null;
    target.buttonKeyboard = null;
    target.buttonFont = null;
    target.buttonColor = null;
    target.buttonSend = null;
  }
}
