/*
 * Assigns MessageActivity's view fields from its layout and later clears them. The one-argument
 * constructor uses the window's decor view as the root. The two-argument constructor looks up each
 * view by id under that root and stores it in the matching field. unbind drops the activity
 * reference and nulls the same fields, so a binding can be cleared only once.
 */
package me.melvovio.gh_hookup;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fangxu.allangleexpandablebutton.AllAngleExpandableButton;
import com.google.android.material.appbar.AppBarLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import me.melvovio.gh_hookup.ui.views.KeyboardSensitiveCoordinatorLayout;
import me.melvovio.gh_hookup.ui.views.record.RecordButton;
import me.melvovio.gh_hookup.ui.views.record.RecordView;

public class MessageActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind; a null value marks the bindings as cleared, which is what
   * unbind checks.
   */
  private MessageActivity target;

  /**
   * The decor view is the root of the activity's window, so the views set through setContentView
   * lie beneath it; the content view must already be set before this runs, or the required lookups
   * fail.
   */
  public MessageActivity_ViewBinding(MessageActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Every lookup here is required: the Butterknife helpers throw if the id is missing under
   * source, and the quoted field name goes into that error message. The AsType variant also casts
   * the found view to the given class and fails if it is of another type.
   */
  public MessageActivity_ViewBinding(MessageActivity target, View source) {
    this.target = target;

    target.coordinatorLayout = Utils.findRequiredViewAsType(source, R.id.container, "field 'coordinatorLayout'", KeyboardSensitiveCoordinatorLayout.class);
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'appBarLayout'", AppBarLayout.class);
    target.buttonBack = Utils.findRequiredViewAsType(source, R.id.btn_back, "field 'buttonBack'", AppCompatImageButton.class);
    target.toolbarImage = Utils.findRequiredViewAsType(source, R.id.toolbar_image, "field 'toolbarImage'", CircleImageView.class);
    target.toolbarImageSmall = Utils.findRequiredViewAsType(source, R.id.toolbar_image_small, "field 'toolbarImageSmall'", CircleImageView.class);
    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbarTitle'", AppCompatTextView.class);
    target.toolbarSubtitle = Utils.findRequiredViewAsType(source, R.id.toolbar_subtitle, "field 'toolbarSubtitle'", AppCompatTextView.class);
    // Fields bound with findRequiredView are plain View references, so no cast is checked for
    // them.
    target.noConnectionWrap = Utils.findRequiredView(source, R.id.no_connection_wrap, "field 'noConnectionWrap'");
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'recyclerView'", RecyclerView.class);
    target.wrapReplyInput = Utils.findRequiredView(source, R.id.wrap_reply_input, "field 'wrapReplyInput'");
    target.layoutChatPreview = Utils.findRequiredView(source, R.id.layout_chat_preview, "field 'layoutChatPreview'");
    target.layoutLinkPreview = Utils.findRequiredView(source, R.id.layout_link_preview, "field 'layoutLinkPreview'");
    target.layoutTypingPreview = Utils.findRequiredView(source, R.id.layout_typing_preview, "field 'layoutTypingPreview'");
    target.smileyButtonGroup = Utils.findRequiredView(source, R.id.smiley_btn_group, "field 'smileyButtonGroup'");
    target.buttonSmiley = Utils.findRequiredViewAsType(source, R.id.btn_smiley, "field 'buttonSmiley'", AppCompatImageButton.class);
    target.buttonKeyboard = Utils.findRequiredViewAsType(source, R.id.btn_keyboard, "field 'buttonKeyboard'", AppCompatImageButton.class);
    target.buttonAttachFile = Utils.findRequiredViewAsType(source, R.id.btn_attach_file, "field 'buttonAttachFile'", AllAngleExpandableButton.class);
    target.soulEditText = Utils.findRequiredViewAsType(source, R.id.input_message, "field 'soulEditText'", AppCompatEditText.class);
    target.recordView = Utils.findRequiredViewAsType(source, R.id.record_view, "field 'recordView'", RecordView.class);
    target.recordButton = Utils.findRequiredViewAsType(source, R.id.record_button, "field 'recordButton'", RecordButton.class);
    target.mainContentLayout = Utils.findRequiredViewAsType(source, R.id.main_content_layout, "field 'mainContentLayout'", LinearLayout.class);
  }

  /**
   * Clears the activity's view references so they are not held after the views are no longer used;
   * the fields nulled here mirror those assigned in the constructor.
   */
  @Override
  public void unbind() {
    MessageActivity target = this.target;
    // The guard runs before this.target is cleared, so a first call passes and any later call
    // throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.coordinatorLayout = null;
    target.appBarLayout = null;
    target.buttonBack = null;
    target.toolbarImage = null;
    target.toolbarImageSmall = null;
    target.toolbarTitle = null;
    target.toolbarSubtitle = null;
    target.noConnectionWrap = null;
    target.recyclerView = null;
    target.wrapReplyInput = null;
    target.layoutChatPreview = null;
    target.layoutLinkPreview = null;
    target.layoutTypingPreview = null;
    target.smileyButtonGroup = null;
    target.buttonSmiley = null;
    target.buttonKeyboard = null;
    target.buttonAttachFile = null;
    target.soulEditText = null;
    target.recordView = null;
    target.recordButton = null;
    target.mainContentLayout = null;
  }
}
