/*
 * Builds the tada effect for BaseAnimator from three ObjectAnimators played together on the
 * target. Each has ten keyframes spaced evenly over the run: the scale dips to 0.9, then holds at
 * 1.1 while the rotation swings between -3 and 3 degrees, and all three end at rest.
 */
package com.dravilix.whistlephonefinder.animation;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Shrinks the view a little, then grows it a little while it rocks left and right, and ends at
 * rest.
 */
public class TadaAnimator extends BaseAnimator {

  @Override
  protected void animate(View target) {
    getAnimatorSet().playTogether(
        ObjectAnimator.ofFloat(target, "scaleX", 1, 0.9f, 0.9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1),
        ObjectAnimator.ofFloat(target, "scaleY", 1, 0.9f, 0.9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1),
        ObjectAnimator.ofFloat(target, "rotation", 0, -3, -3, 3, -3, 3, -3, 3, -3, 0)
    );
  }
}
