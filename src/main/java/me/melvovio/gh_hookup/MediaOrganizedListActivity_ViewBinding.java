/*
 * Binds the media list screen's coordinator, toolbar, pager, bottom navigation, reply input area,
 * emoji and keyboard toggles, attachment button, voice record controls and content layout into the
 * activity's fields, and nulls all of them on unbind. The single-argument constructor reads from
 * the window's decor view, so it is usable only once the activity's content view exists. Each
 * lookup is required and raises an error quoting the field description when the id is absent or
 * the view has another class. A binder can be unbound only once.
 */
package me.melvovio.gh_hookup;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.fangxu.allangleexpandablebutton.AllAngleExpandableButton;
import com.tbuonomo.creativeviewpager.views.SoulPager;

import me.melvovio.gh_hookup.ui.views.record.RecordButton;
import me.melvovio.gh_hookup.ui.views.record.RecordView;

public class MediaOrganizedListActivity_ViewBinding implements Unbinder {
  /**
   * The bound activity; set to null by unbind so a repeat call can be detected.
   */
  private MediaOrganizedListActivity target;

  public MediaOrganizedListActivity_ViewBinding(MediaOrganizedListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MediaOrganizedListActivity_ViewBinding(MediaOrganizedListActivity target, View source) {
    this.target = target;

    // Lookups run in field order, and the first missing view stops the constructor, leaving the
    // later fields unset.
    target.coordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'coordinatorLayout'", CoordinatorLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.soulPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'soulPager'", SoulPager.class);
    target.meowBottomNavigation = Utils.findRequiredViewAsType(source, R.id.bottom_tabs, "field 'meowBottomNavigation'", MeowBottomNavigation.class);
    // wrapReplyInputOuter, wrapReplyInput, smileyButtonGroup and layoutChatPreview are stored as
    // plain Views, so any view class is accepted for their ids.
    target.wrapReplyInputOuter = Utils.findRequiredView(source, R.id.wrap_reply_input_outer, "field 'wrapReplyInputOuter'");
    target.wrapReplyInput = Utils.findRequiredView(source, R.id.wrap_reply_input, "field 'wrapReplyInput'");
    target.smileyButtonGroup = Utils.findRequiredView(source, R.id.smiley_btn_group, "field 'smileyButtonGroup'");
    target.buttonSmiley = Utils.findRequiredViewAsType(source, R.id.btn_smiley, "field 'buttonSmiley'", AppCompatImageButton.class);
    target.buttonKeyboard = Utils.findRequiredViewAsType(source, R.id.btn_keyboard, "field 'buttonKeyboard'", AppCompatImageButton.class);
    target.buttonAttachFile = Utils.findRequiredViewAsType(source, R.id.btn_attach_file, "field 'buttonAttachFile'", AllAngleExpandableButton.class);
    target.layoutChatPreview = Utils.findRequiredView(source, R.id.layout_chat_preview, "field 'layoutChatPreview'");
    target.soulEditText = Utils.findRequiredViewAsType(source, R.id.input_message, "field 'soulEditText'", AppCompatEditText.class);
    // The record view and button are the program's own classes from its record views package.
    target.recordView = Utils.findRequiredViewAsType(source, R.id.record_view, "field 'recordView'", RecordView.class);
    target.recordButton = Utils.findRequiredViewAsType(source, R.id.record_button, "field 'recordButton'", RecordButton.class);
    target.mainContentLayout = Utils.findRequiredViewAsType(source, R.id.main_content_layout, "field 'mainContentLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    MediaOrganizedListActivity target = this.target;
    // A repeat unbind throws here; otherwise the fields below are cleared so the activity stops
    // holding the views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.coordinatorLayout = null;
    target.toolbar = null;
    target.soulPager = null;
    target.meowBottomNavigation = null;
    target.wrapReplyInputOuter = null;
    target.wrapReplyInput = null;
    target.smileyButtonGroup = null;
    target.buttonSmiley = null;
    target.buttonKeyboard = null;
    target.buttonAttachFile = null;
    target.layoutChatPreview = null;
    target.soulEditText = null;
    target.recordView = null;
    target.recordButton = null;
    target.mainContentLayout = null;
  }
}
