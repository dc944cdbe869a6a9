/*
 * Checks AnimationComposer's repeat count: a value below -1 is rejected, and zero plays the tada
 * effect exactly once and leaves the view at rest.
 */
package com.dravilix.whistlephonefinder.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AnimationComposerTest {

    /** Runs the main looper for the given time, frame by frame. */
    private static void play(int ms) {
        // Steps the main looper 50 ms at a time, rounding the total up to a whole step.
        for (int t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test(expected = RuntimeException.class)
    public void repeatCountBelowMinusOneThrows() {
        AnimationComposer.create(AnimationType.Tada).repeatCount(-2);
    }

    @Test
    public void repeatCountZeroPlaysOnce() {
        // With the choreographer paused, only the looper steps drive the animation.
        ShadowChoreographer.setPaused(true);
        View view = new View(RuntimeEnvironment.getApplication());
        AnimationComposer.create(AnimationType.Tada).duration(1000).repeatCount(0).playOn(view);
        play(700);
        // At 700 ms into a 1000 ms run the view is in its grown phase; by 1700 ms the run has
        // ended and no repeat has started.
        assertTrue(view.getScaleX() > 1);
        play(1000);
        assertEquals(1, view.getScaleX(), 0);
        assertEquals(0, view.getRotation(), 0);
    }
}
