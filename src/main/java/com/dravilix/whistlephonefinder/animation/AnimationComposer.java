/*
 * Builds and starts a view animation in one chain: create picks the animator type, the Builder
 * collects timing, repeat and pivot settings, and playOn starts it. prepare resets the view and
 * fills the animator through playOn, sets pivots, timing and listeners, adds a restart listener
 * when repeating, and starts the animator. The returned ComposerTarget is the handle used to stop
 * it.
 */
package com.dravilix.whistlephonefinder.animation;

import android.animation.Animator;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

public class AnimationComposer {

  private BaseAnimator animator;
  private long duration;
  private long delay;
  private Interpolator interpolator;
  private List<Animator.AnimatorListener> listeners = new ArrayList<>();
  private boolean repeat;
  private long repeatCount;
  private View target;
  private float pivotX;
  private float pivotY;

  private AnimationComposer(Builder builder) {
    animator = builder.animator;
    duration = builder.duration;
    delay = builder.delay;
    repeat = builder.repeat;
    repeatCount = builder.repeatCount;
    interpolator = builder.interpolator;
    pivotX = builder.pivotX;
    pivotY = builder.pivotY;
    listeners = builder.listeners;
    target = builder.target;
  }

  private BaseAnimator prepare() {
    // target must apply animation first, it will be recover to origin state by jumping .playOn(target)
    animator.playOn(target);
    // Float.MAX_VALUE means no pivot was given, so half the measured width is used instead, e.g.
    // 200 px gives 100. Before layout the measured width is 0, and the pivot is left unset: the
    // view then keeps its own centre.
    if (pivotX == Float.MAX_VALUE) {
      if (target.getMeasuredWidth() > 0) ViewCompat.setPivotX(target,target.getMeasuredWidth() / 2.f);
    } else {
      target.setPivotX(pivotX);
    }
    if (pivotY == Float.MAX_VALUE) {
      if (target.getMeasuredHeight() > 0) ViewCompat.setPivotY(target, target.getMeasuredHeight() / 2.f);
    } else {
      target.setPivotY(pivotY);
    }

    // Duration is only stored on the animator and applied at each start, while the delay goes to
    // the set at once.
    animator.setDuration(duration).setInterpolator(interpolator).setDelay(delay);

    if (listeners.size() > 0) {
      for (Animator.AnimatorListener l : listeners) {
        animator.addAnimatorListener(l);
      }
    }

    // startCount counts starts. With repeatCount 2, the end after the first start sees 1 < 2 and
    // restarts, and the end after the second start sees 2 and stops; -1 always restarts.
    if (repeat) {
      animator.addAnimatorListener(new Animator.AnimatorListener() {
        private long startCount = 0;

        @Override
        public void onAnimationStart(Animator animation) {
          startCount++;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          if (repeat && ( repeatCount == -1 || startCount < repeatCount)  ) {
            AnimationComposer.this.animator.restart();
          }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
          // When stop cancels the set, onAnimationEnd is also delivered and finds repeat false, so
          // the loop does not restart.
          repeatCount = 0;
          repeat = false;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
      });
    }

    animator.play();
    return animator;
  }

  public static Builder create(AnimationType animationType) {
    return new Builder(animationType);
  }

  public static final class ComposerTarget {
    private BaseAnimator animator;
    private View target;

    private ComposerTarget(BaseAnimator animator, View target) {
      this.target = target;
      this.animator = animator;
    }

    public void stop() {
      // getAnimatorSet returns the set currently running, including the copy made by restart, so
      // the live loop is the one cancelled.
      animator.getAnimatorSet().cancel();
    }
  }

  public static final class Builder {
    private BaseAnimator animator;
    private long duration = 1000;
    private long delay = 0;
    private Interpolator interpolator;
    private List<Animator.AnimatorListener> listeners = new ArrayList<>();
    private boolean repeat = false;
    private long repeatCount = 0;
    private View target;
    /**
     * Float.MAX_VALUE marks a pivot left unset; prepare then uses the view's measured centre.
     */
    private float pivotX = Float.MAX_VALUE;
    private float pivotY = Float.MAX_VALUE;

    private Builder(AnimationType animationType) {
      animator = animationType.newAnimator();
    }

    public Builder duration(long duration) {
      this.duration = duration;
      return this;
    }

    /**
     * repeat count to repeat animation. (-1 is infinite loop)
     *
     * @param repeatCount repeat count
     */
    public Builder repeatCount(int repeatCount) {
      if (repeatCount < -1) {
        throw new RuntimeException("Can not be less than -1, -1 is infinite loop");
      }
      // 0 turns repetition off, and any other allowed value turns it on.
      repeat = repeatCount != 0;
      this.repeatCount = repeatCount;
      return this;
    }

    public ComposerTarget playOn(View target) {
      this.target = target;
      // The animation starts at once; the returned handle is the only way to stop it.
      return new ComposerTarget(new AnimationComposer(this).prepare(), this.target);
    }
  }
}
