/*
 * Binds SettingsActivity's seven view fields to views found by id under a root view, and sets them
 * back to null on unbind. The one-argument constructor uses the activity window's decor view as
 * that root. A binding can be unbound only once.
 */
package me.melvovio.gh_hookup;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jcminarro.roundkornerlayout.RoundKornerLinearLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import me.melvovio.gh_hookup.ui.views.FrissonView;

public class SettingsActivity_ViewBinding implements Unbinder {
  private SettingsActivity target;

  public SettingsActivity_ViewBinding(SettingsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
    this.target = target;

    // Every lookup here is required. A missing id, or a view that is not of the named class, fails
    // immediately, and the quoted field name is given in the message.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // Several field names differ from their ids: toolbarImage reads image_user, frissonView reads
    // wave_head, and textToolbarTitle and textToolbarAbout read text_user_name and
    // text_user_about. Layout edits must keep these ids.
    target.toolbarImage = Utils.findRequiredViewAsType(source, R.id.image_user, "field 'toolbarImage'", CircleImageView.class);
    target.buttonChangeImage = Utils.findRequiredViewAsType(source, R.id.button_change_image, "field 'buttonChangeImage'", RoundKornerLinearLayout.class);
    target.frissonView = Utils.findRequiredViewAsType(source, R.id.wave_head, "field 'frissonView'", FrissonView.class);
    target.textToolbarTitle = Utils.findRequiredViewAsType(source, R.id.text_user_name, "field 'textToolbarTitle'", AppCompatTextView.class);
    target.textToolbarAbout = Utils.findRequiredViewAsType(source, R.id.text_user_about, "field 'textToolbarAbout'", AppCompatTextView.class);
    target.mainContentLayout = Utils.findRequiredViewAsType(source, R.id.main_content_layout, "field 'mainContentLayout'", ConstraintLayout.class);
  }

  @Override
  public void unbind() {
    SettingsActivity target = this.target;
    // Because target is nulled first, calling unbind twice throws IllegalStateException rather
    // than clearing fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.toolbarImage = null;
    target.buttonChangeImage = null;
    target.frissonView = null;
    target.textToolbarTitle = null;
    target.textToolbarAbout = null;
    target.mainContentLayout = null;
  }
}
