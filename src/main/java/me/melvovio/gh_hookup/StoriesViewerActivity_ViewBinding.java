/*
 * Assigns the activity's annotated view fields from a layout and clears them again;
 * ButterKnife.bind(activity) creates this binding. Each lookup by id fails at once if the view is
 * missing, and typed lookups also check the class, naming the quoted field in the error. unbind
 * nulls every field and the stored target, so a second call throws IllegalStateException.
 */
package me.melvovio.gh_hookup;

import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fangxu.allangleexpandablebutton.AllAngleExpandableButton;

import de.hdodenhof.circleimageview.CircleImageView;

import me.melvovio.gh_hookup.ui.views.record.RecordButton;
import me.melvovio.gh_hookup.ui.views.record.RecordView;

public class StoriesViewerActivity_ViewBinding implements Unbinder {
    private StoriesViewerActivity target;

    public StoriesViewerActivity_ViewBinding(StoriesViewerActivity target) {
        // Searches the window's decor view, so it works only after setContentView, which the
        // activity calls before binding.
        this(target, target.getWindow().getDecorView());
    }

    public StoriesViewerActivity_ViewBinding(StoriesViewerActivity target, View source) {
        this.target = target;

        target.coordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'coordinatorLayout'", CoordinatorLayout.class);
        target.toolbarImage = Utils.findRequiredViewAsType(source, R.id.toolbar_image, "field 'toolbarImage'", CircleImageView.class);
        target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbarTitle'", AppCompatTextView.class);
        target.toolbarSubtitle = Utils.findRequiredViewAsType(source, R.id.toolbar_subtitle, "field 'toolbarSubtitle'", AppCompatTextView.class);
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);
        // Untyped lookups are used for fields declared as plain View.
        target.wrapReplyInput = Utils.findRequiredView(source, R.id.wrap_reply_input, "field 'wrapReplyInput'");
        target.smileyButtonGroup = Utils.findRequiredView(source, R.id.smiley_btn_group, "field 'smileyButtonGroup'");
        target.buttonSmiley = Utils.findRequiredViewAsType(source, R.id.btn_smiley, "field 'buttonSmiley'", AppCompatImageButton.class);
        target.buttonKeyboard = Utils.findRequiredViewAsType(source, R.id.btn_keyboard, "field 'buttonKeyboard'", AppCompatImageButton.class);
        target.buttonAttachFile = Utils.findRequiredViewAsType(source, R.id.btn_attach_file, "field 'buttonAttachFile'", AllAngleExpandableButton.class);
        target.soulEditText = Utils.findRequiredViewAsType(source, R.id.input_message, "field 'soulEditText'", AppCompatEditText.class);
        target.recordView = Utils.findRequiredViewAsType(source, R.id.record_view, "field 'recordView'", RecordView.class);
        target.recordButton = Utils.findRequiredViewAsType(source, R.id.record_button, "field 'recordButton'", RecordButton.class);
    }

    @Override
    public void unbind() {
        StoriesViewerActivity target = this.target;

        // The target is the marker of a live binding; once cleared, unbind cannot run again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before the fields, so a repeated call fails at the check above
        // instead of nulling fields twice.
        this.target = null;

        target.coordinatorLayout = null;
        target.toolbarImage = null;
        target.toolbarTitle = null;
        target.toolbarSubtitle = null;
        target.viewPager = null;
        target.wrapReplyInput = null;
        target.smileyButtonGroup = null;
        target.buttonSmiley = null;
        target.buttonKeyboard = null;
        target.buttonAttachFile = null;
        target.soulEditText = null;
        target.recordView = null;
        target.recordButton = null;
    }
}
