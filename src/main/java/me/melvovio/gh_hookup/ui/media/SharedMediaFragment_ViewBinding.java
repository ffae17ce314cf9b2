/*
 * Looks up each bound view by id in the inflated layout and assigns it to the matching field of
 * the fragment. findRequiredView and findRequiredViewAsType throw with the given field description
 * when a view is missing or has the wrong type. unbind sets those fields to null and works only
 * once per binding.
 */
package me.melvovio.gh_hookup.ui.media;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.airbnb.lottie.LottieAnimationView;

import me.melvovio.gh_hookup.R;

public class SharedMediaFragment_ViewBinding implements Unbinder {
  private SharedMediaFragment target;

  public SharedMediaFragment_ViewBinding(SharedMediaFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'recyclerView'", RecyclerView.class);
    target.layoutEmptyContent = Utils.findRequiredView(source, R.id.layout_empty_content, "field 'layoutEmptyContent'");
    target.lottieAnimationView = Utils.findRequiredViewAsType(source, R.id.animation_view, "field 'lottieAnimationView'", LottieAnimationView.class);
    target.textTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'textTitle'", AppCompatTextView.class);
    target.textDescription = Utils.findRequiredViewAsType(source, R.id.text_description, "field 'textDescription'", AppCompatTextView.class);
  }

  @Override
  public void unbind() {
    SharedMediaFragment target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.layoutEmptyContent = null;
    target.lottieAnimationView = null;
    target.textTitle = null;
    target.textDescription = null;
  }
}
