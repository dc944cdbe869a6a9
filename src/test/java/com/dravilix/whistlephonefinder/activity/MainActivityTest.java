/*
 * Robolectric tests of the main screen: launching it and requesting permissions, the snackbar path
 * when a rationale is due, the service toggle with its detour through the overlay permission
 * screen, the share and rate intents, and back on each screen. Started services and activities are
 * read back from the shadow application and activity in the order they were queued, so each check
 * consumes the next intent.
 */
package com.dravilix.whistlephonefinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.dravilix.whistlephonefinder.Mic;
import com.dravilix.whistlephonefinder.R;
import com.dravilix.whistlephonefinder.prefs.AppPrefs;
import com.dravilix.whistlephonefinder.services.NotificationService;
import com.dravilix.whistlephonefinder.services.TorchHelperService;
import com.dravilix.whistlephonefinder.services.WhistleHelperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Prefix of every action string the app's services receive; tests append the verb, such as
     * start or stop.
     */
    private static final String ACTION = "com.dravilix.whistlephonefinder.action.";

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Checks an intent the app sent by its target class name and its action; a null action is
     * compared as null.
     */
    private void assertStarted(Intent intent, Class<?> component, String action) {
        assertEquals(component.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
    }

    @Test
    public void launcherOpensTheMainScreenAndAsksForPermissions() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        for (int id : new int[]{R.id.toggleButtonService, R.id.buttonTestService, R.id.imageButtonShare,
                R.id.imageButtonRate, R.id.imageButtonSettings}) {
            // isShown needs the view and every ancestor to be visible and attached, so this proves
            // the buttons are on screen.
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals(6, ((LinearLayout) activity.findViewById(R.id.adViewBottom)).getChildCount());
        // With no permissions granted, setup asks for all three at once, in this order, under one
        // request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0x1f4, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void rationaleAsksThroughTheSnackbarAction() {
        // With a rationale due for the camera, the activity shows a snackbar instead of asking
        // right away.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        MainActivity activity = open();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Running the queued main looper work lets the snackbar appear before its action is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(0x1f4, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void toggleSwitchesListeningOnAndOff() {
        // The permissions are granted up front, so no request or snackbar gets in the way of the
        // toggle.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.toggleButtonService);

        toggle.performClick();
        // The first tap sends the user to the overlay permission screen and starts no service
        // until that result comes back.
        ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertNull(shadowOf(app).getNextStartedService());
        // Even a cancelled result turns listening on, stores the state and starts the whistle
        // service.
        shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        assertTrue(AppPrefs.getState(activity));
        assertStarted(shadowOf(app).getNextStartedService(), WhistleHelperService.class, ACTION + "start");

        toggle.performClick();
        // Turning off needs no permission screen; it queues stop for the whistle service, removal
        // of the notification and a stop of the torch service, checked in that order.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(AppPrefs.getState(activity));
        assertStarted(shadowOf(app).getNextStartedService(), WhistleHelperService.class, ACTION + "stop");
        assertStarted(shadowOf(app).getNextStartedService(), NotificationService.class, ACTION + "removenotification");
        assertStarted(shadowOf(app).getNextStoppedService(), TorchHelperService.class, null);

        AppPrefs.setState(activity, true);
        // A pause and resume reads the stored state back into the toggle.
        controller.pause().resume();
        assertTrue(toggle.isChecked());
    }

    @Test
    public void shareOffersTheStoreLinkInAChooser() {
        MainActivity activity = open();
        activity.findViewById(R.id.imageButtonShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent as its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is the localised subject string, a space, and then the store page link
        // with the package id.
        assertEquals(activity.getString(R.string.sharesub_text)
                        + " https://play.google.com/store/apps/details?id=com.dravilix.whistlephonefinder",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensTheStorePage() {
        MainActivity activity = open();
        activity.findViewById(R.id.imageButtonRate).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Opens the market scheme page for this package id.
        assertEquals("market://details?id=com.dravilix.whistlephonefinder", rate.getDataString());
    }

    @Test
    public void backFinishesEachScreen() {
        // Pausing the choreographer stops animation frames, so the screens can be set up without
        // their animations advancing.
        ShadowChoreographer.setPaused(true);
        // TestActivity listens as soon as it starts, so the microphone needs a source; silence
        // gives it nothing to hear.
        Mic.play(Mic.SILENCE);
        for (Class<? extends Activity> screen : Arrays.asList(MainActivity.class, SettingsActivity.class, TestActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            controller.get().onBackPressed();
            assertTrue(screen.getSimpleName(), controller.get().isFinishing());
            // Takes each screen through pause, stop and destroy before the next one starts.
            controller.pause().stop().destroy();
        }
    }
}
