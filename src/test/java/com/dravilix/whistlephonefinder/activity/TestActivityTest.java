/*
 * Robolectric tests of the whistle test screen. It is opened from the main screen's test button,
 * hears a whistle from the fake microphone and animates the whistle image. Confirming in its
 * dialog records the test, so the main screen then hides that button. A second test checks that
 * listening stops on pause and returns on resume, and that destroying the screen freezes the
 * animation.
 */
package com.dravilix.whistlephonefinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dravilix.whistlephonefinder.Mic;
import com.dravilix.whistlephonefinder.R;
import com.dravilix.whistlephonefinder.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    /** Runs the main looper for the given time, frame by frame. */
    private static void play(int ms) {
        // Advances in 50 ms steps and rounds up, so play(1250) runs 25 steps and play(10) still
        // runs one.
        for (int t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void whistleOnTheTestScreenConfirmsTheTest() throws Exception {
        // Frames only advance through play, so the scale checks see exact times.
        ShadowChoreographer.setPaused(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.buttonTestService).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The main screen is paused so it can be resumed later to read the stored test result.
        main.pause();

        Mic.play(Mic.SILENCE, Mic.WHISTLE, Mic.SILENCE);
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class, intent);
        // Setup starts listening on its own threads; joining them means the whistle frame has been
        // heard before the asserts run.
        Mic.runAndJoin(controller::setup);
        TestActivity activity = controller.get();
        assertEquals(0, TestActivity.listeningState);

        View whistle = activity.findViewById(R.id.imageViewWhistle);
        play(1250);
        // The image is still grown after 1250 ms and again after 3850 ms, so the animation keeps
        // running.
        assertTrue(whistle.getScaleX() > 1);
        play(2600);
        assertTrue(whistle.getScaleX() > 1);

        ConfirmDialogFragment dialog = (ConfirmDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getView().findViewById(R.id.buttonGoodToGo).performClick();
        assertTrue(AppPrefs.getTest(activity));
        assertTrue(activity.isFinishing());

        main.resume();
        assertEquals(View.GONE, main.get().findViewById(R.id.buttonTestService).getVisibility());
    }

    @Test
    public void leavingTheScreenStopsListeningUntilItResumesAndClosingStopsTheAnimation() {
        ShadowChoreographer.setPaused(true);
        Mic.play(Mic.SILENCE);
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        controller.pause();
        assertEquals(0, TestActivity.listeningState);
        controller.resume();
        assertEquals(1, TestActivity.listeningState);

        View whistle = controller.get().findViewById(R.id.imageViewWhistle);
        play(1250);
        controller.pause().stop().destroy();
        // The rotation read after destroy must stay the same for another 600 ms.
        float rotation = whistle.getRotation();
        play(600);
        assertEquals(rotation, whistle.getRotation(), 0);
    }
}
