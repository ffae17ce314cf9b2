/*
 * Connects the views of one story row to the fields of a MyStoriesAdapter.ViewHolder, and later
 * disconnects them. The constructor finds each view in source by id, checks its class and stores
 * it in the holder. unbind clears the same seven fields and drops its reference to the holder, so
 * each binding can be undone only once.
 */
package me.melvovio.gh_hookup.ui.adapter;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rey.material.widget.ProgressView;

import de.hdodenhof.circleimageview.CircleImageView;

import me.melvovio.gh_hookup.R;

public class MyStoriesAdapter$ViewHolder_ViewBinding implements Unbinder {
  private MyStoriesAdapter.ViewHolder target;

  @UiThread
  public MyStoriesAdapter$ViewHolder_ViewBinding(MyStoriesAdapter.ViewHolder target, View source) {
    this.target = target;

    // A missing id, or a view of another class, makes this lookup throw with the quoted field name
    // in the message, so the row layout must contain all seven views.
    target.itemImage = Utils.findRequiredViewAsType(source, R.id.image_thumbnail, "field 'itemImage'", CircleImageView.class);
    target.itemTextWrap = Utils.findRequiredView(source, R.id.wrap_text_content, "field 'itemTextWrap'");
    target.itemText = Utils.findRequiredViewAsType(source, R.id.text_content, "field 'itemText'", AppCompatTextView.class);
    target.textViews = Utils.findRequiredViewAsType(source, R.id.text_views, "field 'textViews'", AppCompatTextView.class);
    target.textTime = Utils.findRequiredViewAsType(source, R.id.text_time, "field 'textTime'", AppCompatTextView.class);
    target.buttonDelete = Utils.findRequiredViewAsType(source, R.id.btn_delete, "field 'buttonDelete'", AppCompatImageButton.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MyStoriesAdapter.ViewHolder target = this.target;
    // A second call finds target already null and throws, so unbind may run only once per binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemImage = null;
    target.itemTextWrap = null;
    target.itemText = null;
    target.textViews = null;
    target.textTime = null;
    target.buttonDelete = null;
    target.progressBar = null;
  }
}
