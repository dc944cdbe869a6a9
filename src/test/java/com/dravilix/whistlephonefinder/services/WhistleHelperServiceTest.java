/*
 * Robolectric tests of the listening service from end to end. It reads the fake microphone, and on
 * a whistle it queues a notification show and a torch flashon, plays the ringtone at full music
 * volume and vibrates. handOn takes the starts that one service queues for another from the shadow
 * application, in order, and delivers them to a real controller, so the whole chain runs. The
 * After method leaves listening stopped and destroys the torch if one was started.
 */
package com.dravilix.whistlephonefinder.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.dravilix.whistlephonefinder.Mic;
import com.dravilix.whistlephonefinder.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WhistleHelperServiceTest {
    private static final String ACTION = "com.dravilix.whistlephonefinder.action.";
    /**
     * Default ringtone for these tests, registered with the media player shadow so it can be
     * prepared and played.
     */
    private static final Uri RINGTONE = Uri.parse("content://media/internal/audio/media/7");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every MediaPlayer shadow created during a test, in creation order; players.get(0) is the
     * first one created.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    private Camera.Parameters camera;
    private ServiceController<WhistleHelperService> whistle;
    private ServiceController<NotificationService> notification;
    private ServiceController<TorchHelperService> torch;

    @Before
    public void setUpDevice() {
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, RINGTONE);
        // MediaInfo gives a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RINGTONE), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // As on a device, a call in the wrong state fails.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        // Every test runs on a device with a flash that has a torch mode.
        camera = TorchHelperServiceTest.flashWithTorch(app);
    }

    @After
    public void stopListening() {
        // Every test must have set whistle, since this stop runs unconditionally.
        whistle.withIntent(intent("stop")).startCommand(0, 9);
        if (torch != null) {
            torch.destroy();
        }
    }

    private static Intent intent(String action) {
        return new Intent().setAction(ACTION + action);
    }

    /**
     * Takes the next start the app queued, checks its target and action, then hands it to the
     * running service or creates a new one. New services get start id 1 and running ones get 2.
     */
    private <T extends Service> ServiceController<T> handOn(Class<T> service, String action, ServiceController<T> running) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        assertEquals(ACTION + action, intent.getAction());
        return running != null ? running.withIntent(intent).startCommand(0, 2)
                : Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /** Starts listening and waits until the microphone's frames have been heard. */
    private void listen() throws InterruptedException {
        whistle = Robolectric.buildService(WhistleHelperService.class, intent("start")).create();
        // The start command launches listening threads; joining them means listening has finished,
        // here by hearing the whistle.
        Mic.runAndJoin(() -> whistle.startCommand(0, 1));
    }

    private void alert() throws InterruptedException {
        // A whistle followed by silence, so the very first frame is a hit.
        Mic.play(Mic.WHISTLE, Mic.SILENCE);
        listen();
        notification = handOn(NotificationService.class, "show", null);
        torch = handOn(TorchHelperService.class, "flashon", null);
        // Gives the torch overlay its surface, as the window system would.
        TorchHelperServiceTest.createSurface(app);
    }

    @Test
    public void hearsTheWhistleFrameAndNoneBefore() throws Exception {
        Mic mic = Mic.play(Mic.NOISE, Mic.SILENCE, Mic.WHISTLE, Mic.SILENCE);
        listen();
        // Noise and silence are not heard; listening stops right after the third frame, so exactly
        // three frames are read.
        assertEquals(3, mic.framesRead());
        assertEquals(0, WhistleHelperService.listening);
        // The hit queued a notification show as the first started service.
        handOn(NotificationService.class, "show", null);
    }

    @Test
    public void whistleSetsOffTheAlerts() throws Exception {
        alert();
        assertEquals(0, WhistleHelperService.listening);
        Notification shown = shadowOf(notification.get()).getLastForegroundNotification();
        // The notification is kept in the foreground with id 101 and marked ongoing.
        assertEquals(101, shadowOf(notification.get()).getLastForegroundNotificationId());
        assertEquals(Notification.FLAG_ONGOING_EVENT, shown.flags & Notification.FLAG_ONGOING_EVENT);

        // The first player plays the default ringtone.
        assertEquals(DataSource.toDataSource(app, RINGTONE), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The music stream was raised to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getFlashMode());
        assertTrue(vibrator.isVibrating());
        // The vibrator runs the service's fixed pattern.
        assertArrayEquals(new long[]{0, 100, 1000, 300, 200, 100, 500, 200, 100}, vibrator.getPattern());
    }

    @Test
    public void withoutAnySoundTheOtherAlertsStillRun() throws Exception {
        // With no ringtone URI at all, the sound setup must not stop the flash and the vibration.
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, null);
        alert();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getFlashMode());
        assertTrue(vibrator.isVibrating());
    }

    @Test
    public void destroyReleasesTheMicrophoneAndTheAlarm() throws Exception {
        alert();
        // A new start after the alert resumes listening.
        whistle.withIntent(intent("start")).startCommand(0, 2);
        assertEquals(1, WhistleHelperService.listening);
        whistle.destroy();
        assertEquals(0, WhistleHelperService.listening);
        // Destroy stops listening and releases the player, which reaches END.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void notificationTapStopsTheAlerts() throws Exception {
        alert();
        // Sending the tap's intent queues three starts, consumed below in order: close for the
        // notification, stopfromnotification for listening and stop for the torch.
        shadowOf(notification.get()).getLastForegroundNotification().contentIntent.send();
        handOn(NotificationService.class, "close", notification);
        handOn(WhistleHelperService.class, "stopfromnotification", whistle);
        handOn(TorchHelperService.class, "stop", torch);

        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertTrue(vibrator.isCancelled());
        // After a stop from the notification, the service is listening again.
        assertEquals(1, WhistleHelperService.listening);
        // The main screen is opened as well.
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(shadowOf(torch.get()).isStoppedBySelf());
        assertTrue(shadowOf(notification.get()).isForegroundStopped());
        assertTrue(shadowOf(notification.get()).isStoppedBySelf());
    }

    @Test
    public void startWithoutIntentOrActionStopsTheService() {
        whistle = Robolectric.buildService(WhistleHelperService.class).create();
        // Returns not sticky both for a null intent and for an intent with no action, and the
        // service stops itself.
        assertEquals(Service.START_NOT_STICKY, whistle.get().onStartCommand(null, 0, 1));
        assertEquals(Service.START_NOT_STICKY, whistle.get().onStartCommand(new Intent(), 0, 2));
        assertTrue(shadowOf(whistle.get()).isStoppedBySelf());
    }

    @Test
    public void secondStartWhileListeningOpensNoSecondRecorder() throws Exception {
        Mic mic = Mic.play(Mic.SILENCE);
        whistle = Robolectric.buildService(WhistleHelperService.class, intent("start")).create()
                .startCommand(0, 1).startCommand(0, 2);
        whistle.withIntent(intent("stop")).startCommand(0, 3);
        // The first sleep lets the reading loop notice the stop; the count must then hold across
        // the second.
        Thread.sleep(50);
        int read = mic.framesRead();
        Thread.sleep(50);
        assertEquals("frames read after stop", read, mic.framesRead());
    }

    @Test
    public void alertsStayOffWhenTheirSettingsAreOff() throws Exception {
        // Turns all three alert switches off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("playsound", false)
                .putBoolean("flash", false).putBoolean("vibrate", false).commit();
        Mic.play(Mic.WHISTLE, Mic.SILENCE);
        listen();
        handOn(NotificationService.class, "show", null);
        // Only the notification is started; no torch start follows, no player is created and
        // nothing vibrates.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(players.isEmpty());
        assertFalse(vibrator.isVibrating());
    }
}
