/*
 * Links SplashScreenActivity's six bound view fields to views located by id under a source view,
 * and nulls them on unbind. The single-argument constructor uses the activity window's decor view
 * as the source, so setContentView must already have run. Each lookup fails if the id is missing
 * or the view is not of the expected class, and the quoted field name says which. The target
 * reference is cleared first, so a second unbind throws IllegalStateException.
 */
package me.melvovio.gh_hookup;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.airbnb.lottie.LottieAnimationView;

import mehdi.sakout.fancybuttons.FancyButton;

public class SplashScreenActivity_ViewBinding implements Unbinder {
  private SplashScreenActivity target;

  @UiThread
  public SplashScreenActivity_ViewBinding(SplashScreenActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SplashScreenActivity_ViewBinding(SplashScreenActivity target, View source) {
    this.target = target;

    // Field names differ from the ids: logoImage is bound to gif_logo, and errorImage to
    // animation_view.
    target.logoImage = Utils.findRequiredViewAsType(source, R.id.gif_logo, "field 'logoImage'", AppCompatImageView.class);
    target.errorImage = Utils.findRequiredViewAsType(source, R.id.animation_view, "field 'errorImage'", LottieAnimationView.class);
    target.textResponse = Utils.findRequiredViewAsType(source, R.id.txt_response, "field 'textResponse'", AppCompatTextView.class);
    target.buttonRetry = Utils.findRequiredViewAsType(source, R.id.btn_retry, "field 'buttonRetry'", FancyButton.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.splashImage = Utils.findRequiredViewAsType(source, R.id.splash_image, "field 'splashImage'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SplashScreenActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.logoImage = null;
    target.errorImage = null;
    target.textResponse = null;
    target.buttonRetry = null;
    target.progressBar = null;
    target.splashImage = null;
  }
}
