/*
 * Binds the six view fields of a status list row holder to views looked up by id under a given
 * root view, and clears those fields again on unbind.
 */
package me.melvovio.gh_hookup.ui.status;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.ui.views.CircleStatusView;
import me.melvovio.gh_hookup.ui.views.RelativeTimeView;

/**
 * Keeps the holder it bound so that unbind can null the same fields, and uses a null holder to
 * mark bindings as already cleared.
 */
public class StatusModelListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private StatusModelListAdapter.ViewHolder target;

  /**
   * Each lookup is required: if the id is not found under source, or the view has the wrong type,
   * Utils throws, using the quoted field name in the message; itemTextWrap is the only field left
   * as a plain View.
   */
  public StatusModelListAdapter$ViewHolder_ViewBinding(StatusModelListAdapter.ViewHolder target, View source) {
    this.target = target;

    target.imageUser = Utils.findRequiredViewAsType(source, R.id.image_user, "field 'imageUser'", CircleImageView.class);
    target.itemTextWrap = Utils.findRequiredView(source, R.id.wrap_text_content, "field 'itemTextWrap'");
    target.itemText = Utils.findRequiredViewAsType(source, R.id.text_content, "field 'itemText'", AppCompatTextView.class);
    target.circleBorderCount = Utils.findRequiredViewAsType(source, R.id.circle_border_count, "field 'circleBorderCount'", CircleStatusView.class);
    target.textUserName = Utils.findRequiredViewAsType(source, R.id.text_user_name, "field 'textUserName'", TextView.class);
    target.textUserTime = Utils.findRequiredViewAsType(source, R.id.text_user_time, "field 'textUserTime'", RelativeTimeView.class);
  }

  @Override
  public void unbind() {
    StatusModelListAdapter.ViewHolder target = this.target;
    // A second call to unbind throws, because the first call sets target to null before clearing
    // the fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageUser = null;
    target.itemTextWrap = null;
    target.itemText = null;
    target.circleBorderCount = null;
    target.textUserName = null;
    target.textUserTime = null;
  }
}
