/*
 * Base for view animations built on one AnimatorSet: subclasses fill the set in animate, playOn
 * resets the view and then calls animate, and play starts the set with the stored duration.
 */
package com.dravilix.whistlephonefinder.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.Interpolator;

public abstract class BaseAnimator {
  private long duration = 1000;
  private AnimatorSet animatorSet;

  public BaseAnimator() {
    animatorSet = new AnimatorSet();
  }

  public BaseAnimator setDuration(long duration) {
    this.duration = duration;
    return this;
  }

  public BaseAnimator addAnimatorListener(Animator.AnimatorListener l) {
    animatorSet.addListener(l);
    return this;
  }

  public BaseAnimator setInterpolator(Interpolator interpolator) {
    animatorSet.setInterpolator(interpolator);
    return this;
  }

  public void play() {
    start();
  }

  protected abstract void animate(View target);

  public BaseAnimator setDelay(long delay) {
    getAnimatorSet().setStartDelay(delay);
    return this;
  }

  public BaseAnimator playOn(View target) {
    resetView(target);
    animate(target);

    return this;
  }

  // Many animator with same animation
  public void restart() {
    // The set is replaced by a copy that is then started, so getAnimatorSet and later listeners
    // work on the copy from then on.
    animatorSet = animatorSet.clone();
    start();
  }

  // Do real animation
  public void start() {
    // Duration is applied at every start, so setDuration takes effect on the next start.
    animatorSet.setDuration(duration);
    animatorSet.start();
  }

  /**
   * Puts every transform back to neutral, so each run begins from the view's plain state.
   */
  public void resetView(View view) {
    ViewCompat.setAlpha(view, 1);
    ViewCompat.setScaleX(view, 1);
    ViewCompat.setScaleY(view, 1);
    ViewCompat.setTranslationX(view, 0);
    ViewCompat.setTranslationY(view, 0);
    ViewCompat.setRotation(view, 0);
    ViewCompat.setRotationY(view, 0);
    ViewCompat.setRotationX(view, 0);
  }

  public AnimatorSet getAnimatorSet() {
    return animatorSet;
  }

}
