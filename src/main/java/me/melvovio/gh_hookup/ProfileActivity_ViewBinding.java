/*
 * Binds and releases ProfileActivity's view fields. The two-argument constructor looks up each
 * view by id under the given root, and the one-argument form uses the activity window's decor view
 * as that root. unbind nulls every field and can be called once.
 */
package me.melvovio.gh_hookup;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Holds the activity only between construction and unbind.
 */
public class ProfileActivity_ViewBinding implements Unbinder {
  private ProfileActivity target;

  public ProfileActivity_ViewBinding(ProfileActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ProfileActivity_ViewBinding(ProfileActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when a view is missing or of the wrong type, so a layout
    // change that drops or retypes one of these ids fails here, at bind time.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.imageUser = Utils.findRequiredViewAsType(source, R.id.image_user, "field 'imageUser'", CircleImageView.class);
    target.textName = Utils.findRequiredViewAsType(source, R.id.txt_name, "field 'textName'", AppCompatTextView.class);
    target.textOnline = Utils.findRequiredViewAsType(source, R.id.txt_online, "field 'textOnline'", AppCompatTextView.class);
    target.buttonBlock = Utils.findRequiredViewAsType(source, R.id.btn_block, "field 'buttonBlock'", FancyButton.class);
    target.buttonMessage = Utils.findRequiredViewAsType(source, R.id.btn_message, "field 'buttonMessage'", FancyButton.class);
    target.recyclerViewInfo = Utils.findRequiredViewAsType(source, R.id.list_info, "field 'recyclerViewInfo'", RecyclerView.class);
    // layoutWrapMedia is a plain View, so only its presence is checked, not its type.
    target.layoutWrapMedia = Utils.findRequiredView(source, R.id.layout_wrap_media, "field 'layoutWrapMedia'");
    target.buttonSharedMedia = Utils.findRequiredViewAsType(source, R.id.btn_shared_media, "field 'buttonSharedMedia'", FancyButton.class);
    target.textMediaCount = Utils.findRequiredViewAsType(source, R.id.txt_media_count, "field 'textMediaCount'", AppCompatTextView.class);
    target.recyclerViewMedia = Utils.findRequiredViewAsType(source, R.id.list_media, "field 'recyclerViewMedia'", RecyclerView.class);
    target.mainContentLayout = Utils.findRequiredViewAsType(source, R.id.main_content_layout, "field 'mainContentLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ProfileActivity target = this.target;
    // A second call throws, since the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes the one-shot check hold even if a later step fails.
    this.target = null;

    target.toolbar = null;
    target.imageUser = null;
    target.textName = null;
    target.textOnline = null;
    target.buttonBlock = null;
    target.buttonMessage = null;
    target.recyclerViewInfo = null;
    target.layoutWrapMedia = null;
    target.buttonSharedMedia = null;
    target.textMediaCount = null;
    target.recyclerViewMedia = null;
    target.mainContentLayout = null;
  }
}
