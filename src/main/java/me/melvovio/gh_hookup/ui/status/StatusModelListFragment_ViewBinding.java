/*
 * Connects the fragment's @BindView fields to views in an inflated layout and later clears them.
 * The constructor looks up every id in source and stores the view in the matching field.
 * ButterKnife's Utils helpers throw IllegalStateException, naming the field, when a required view
 * is absent. unbind sets the same fields back to null so the fragment no longer holds the views,
 * and it works only once per binding.
 */
package me.melvovio.gh_hookup.ui.status;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.ui.views.CircleStatusView;

public class StatusModelListFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound; it is set to null by unbind, which is how a second unbind is
   * detected.
   */
  private StatusModelListFragment target;

  public StatusModelListFragment_ViewBinding(StatusModelListFragment target, View source) {
    this.target = target;

    // Plain View fields need no cast, so they use findRequiredView.
    target.wrapSelfEmpty = Utils.findRequiredView(source, R.id.wrap_self_empty, "field 'wrapSelfEmpty'");
    target.wrapSelfStories = Utils.findRequiredView(source, R.id.wrap_self_stories, "field 'wrapSelfStories'");
    // The AsType lookups also cast, so a layout element of another class fails here rather than
    // where the field is first used.
    target.imageProfile = Utils.findRequiredViewAsType(source, R.id.image_profile, "field 'imageProfile'", CircleImageView.class);
    target.imagePreview = Utils.findRequiredViewAsType(source, R.id.image_preview, "field 'imagePreview'", CircleImageView.class);
    target.itemTextWrap = Utils.findRequiredView(source, R.id.wrap_text_content, "field 'itemTextWrap'");
    target.itemText = Utils.findRequiredViewAsType(source, R.id.text_content, "field 'itemText'", AppCompatTextView.class);
    target.storiesCountCircle = Utils.findRequiredViewAsType(source, R.id.circle_border_count, "field 'storiesCountCircle'", CircleStatusView.class);
    target.storiesCountText = Utils.findRequiredViewAsType(source, R.id.text_story_count, "field 'storiesCountText'", TextView.class);
    target.btnOptions = Utils.findRequiredViewAsType(source, R.id.btn_options, "field 'btnOptions'", ImageButton.class);
    target.wrapRecent = Utils.findRequiredView(source, R.id.wrap_recent_updates, "field 'wrapRecent'");
    target.wrapViewed = Utils.findRequiredView(source, R.id.wrap_viewed_updates, "field 'wrapViewed'");
    target.wrapMuted = Utils.findRequiredView(source, R.id.wrap_muted_updates, "field 'wrapMuted'");
    target.recyclerViewRecent = Utils.findRequiredViewAsType(source, R.id.list_status_recent, "field 'recyclerViewRecent'", RecyclerView.class);
    target.recyclerViewViewed = Utils.findRequiredViewAsType(source, R.id.list_status_viewed, "field 'recyclerViewViewed'", RecyclerView.class);
    target.recyclerViewMuted = Utils.findRequiredViewAsType(source, R.id.list_status_muted, "field 'recyclerViewMuted'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    StatusModelListFragment target = this.target;
    // A second call throws instead of doing nothing, which exposes a double unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field the constructor assigned is cleared here, so any field added there needs a
    // matching line here.
    target.wrapSelfEmpty = null;
    target.wrapSelfStories = null;
    target.imageProfile = null;
    target.imagePreview = null;
    target.itemTextWrap = null;
    target.itemText = null;
    target.storiesCountCircle = null;
    target.storiesCountText = null;
    target.btnOptions = null;
    target.wrapRecent = null;
    target.wrapViewed = null;
    target.wrapMuted = null;
    target.recyclerViewRecent = null;
    target.recyclerViewViewed = null;
    target.recyclerViewMuted = null;
  }
}
