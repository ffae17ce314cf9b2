/*
 * Fills StoriesViewerFragment's view fields from the inflated layout by id, and nulls them again
 * on unbind.
 */
package me.melvovio.gh_hookup.ui.stories;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.borjabravo.readmoretextview.ReadMoreTextView;

import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.ui.views.StoriesProgressView;

public class StoriesViewerFragment_ViewBinding implements Unbinder {
    private StoriesViewerFragment target;

    public StoriesViewerFragment_ViewBinding(StoriesViewerFragment target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing or the view has the wrong type, and the error
        // message names the field.
        target.statusContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'statusContainer'", FrameLayout.class);
        target.storiesProgressView = Utils.findRequiredViewAsType(source, R.id.stories_progress, "field 'storiesProgressView'", StoriesProgressView.class);
        target.buttonReply = Utils.findRequiredView(source, R.id.btn_reply, "field 'buttonReply'");
        target.buttonViews = Utils.findRequiredView(source, R.id.btn_views, "field 'buttonViews'");
        target.textContent = Utils.findRequiredViewAsType(source, R.id.text_content, "field 'textContent'", ReadMoreTextView.class);
        target.textViews = Utils.findRequiredViewAsType(source, R.id.text_views, "field 'textViews'", AppCompatTextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        StoriesViewerFragment target = this.target;
        // Unbinding works once; the target is cleared first, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.statusContainer = null;
        target.storiesProgressView = null;
        target.buttonReply = null;
        target.buttonViews = null;
        target.textContent = null;
        target.textViews = null;
    }
}
