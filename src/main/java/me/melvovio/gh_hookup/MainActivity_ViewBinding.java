/*
 * Looks up the activity's toolbar, pager, bottom navigation, floating-button menu and content
 * views in a root view and stores them in the activity's fields, then clears those fields again on
 * unbind. The one-argument constructor uses the window's decor view as the root, so it must run
 * after the activity's content view is set or the lookups fail. Each lookup is required: a missing
 * view, or one of the wrong class, raises an error whose message uses the quoted field
 * description. An instance can be unbound only once.
 */
package me.melvovio.gh_hookup;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.tbuonomo.creativeviewpager.views.SoulPager;

import de.hdodenhof.circleimageview.CircleImageView;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind; null afterwards marks the bindings as cleared.
   */
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", SoulPager.class);
    target.meowBottomNavigation = Utils.findRequiredViewAsType(source, R.id.bottom_tabs, "field 'meowBottomNavigation'", MeowBottomNavigation.class);
    // The fab id resolves to the expanding menu that holds the three action buttons bound next,
    // not to a single button.
    target.floatingActionButton = Utils.findRequiredViewAsType(source, R.id.fab, "field 'floatingActionButton'", FloatingActionsMenu.class);
    target.fabText = Utils.findRequiredViewAsType(source, R.id.fab_text, "field 'fabText'", FloatingActionButton.class);
    target.fabGallery = Utils.findRequiredViewAsType(source, R.id.fab_gallery, "field 'fabGallery'", FloatingActionButton.class);
    target.fabCamera = Utils.findRequiredViewAsType(source, R.id.fab_camera, "field 'fabCamera'", FloatingActionButton.class);
    // Bound as a plain View with no type check, unlike the other fields.
    target.topPanel = Utils.findRequiredView(source, R.id.topPanel, "field 'topPanel'");
    target.toolbarImage = Utils.findRequiredViewAsType(source, R.id.toolbar_image, "field 'toolbarImage'", CircleImageView.class);
    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbarTitle'", TextView.class);
    target.toolbarSubtitle = Utils.findRequiredViewAsType(source, R.id.toolbar_subtitle, "field 'toolbarSubtitle'", TextView.class);
    target.buttonOptions = Utils.findRequiredViewAsType(source, R.id.btn_options, "field 'buttonOptions'", AppCompatImageButton.class);
    target.mainContentLayout = Utils.findRequiredViewAsType(source, R.id.main_content_layout, "field 'mainContentLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind call fails here instead of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.meowBottomNavigation = null;
    target.floatingActionButton = null;
    target.fabText = null;
    target.fabGallery = null;
    target.fabCamera = null;
    target.topPanel = null;
    target.toolbarImage = null;
    target.toolbarTitle = null;
    target.toolbarSubtitle = null;
    target.buttonOptions = null;
    target.mainContentLayout = null;
  }
}
