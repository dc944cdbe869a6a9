/*
 * Robolectric tests of the torch service, plus helpers the whistle service tests reuse.
 * flashWithTorch fakes a device flash, overlays lists the windows the service adds, and
 * createSurface plays the window system's part so the camera preview surface exists. The tests
 * cover a device with no flash, a camera held elsewhere, repeated flashon requests, and the timer
 * that stops the service once its timeout passes.
 */
package com.dravilix.whistlephonefinder.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.dravilix.whistlephonefinder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class TorchHelperServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A device with a camera flash that has a torch mode; gives the camera's parameters. */
    static Camera.Parameters flashWithTorch(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.release();
        return parameters;
    }

    static List<android.view.View> overlays(Application app) {
        // Robolectric's window manager shadow records each view added to it, so the service's
        // overlay shows up here.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The host creates the overlay's surface, as the window system does once it is laid out. */
    static void createSurface(Application app) {
        List<android.view.View> views = overlays(app);
        // The newest overlay's preview SurfaceView is used, so after repeated requests the latest
        // window is the one driven.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(
                views.get(views.size() - 1).findViewById(R.id.preview))).getFakeSurfaceHolder();
        // The creation callbacks run before the change event, the order a real surface follows.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 2, 2);
    }

    private ServiceController<TorchHelperService> flashOn() {
        // Built as a flashon request with alert_type 5 as an extra; create runs before the first
        // start command, which has start id 1.
        Intent intent = new Intent(app, TorchHelperService.class)
                .setAction("com.dravilix.whistlephonefinder.action.flashon").putExtra("alert_type", 5);
        return Robolectric.buildService(TorchHelperService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void withoutAFlashNoCameraIsOpened() {
        flashOn();
        // No flash feature was declared, so the service adds no overlay window.
        assertTrue(overlays(app).isEmpty());
    }

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class BusyCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Config(shadows = BusyCamera.class)
    @Test
    public void busyCameraStopsTheServiceAndItsOverlay() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ServiceController<TorchHelperService> torch = flashOn();
        // The service stops itself when the camera cannot be opened, and destroying it removes its
        // overlay window.
        assertTrue(shadowOf(torch.get()).isStoppedBySelf());
        torch.destroy();
        assertTrue(overlays(app).isEmpty());
    }

    @Test
    public void repeatedRequestsKeepOneOverlayAndOneTimer() {
        flashWithTorch(app);
        ServiceController<TorchHelperService> torch = flashOn().startCommand(0, 2);
        // A second flashon while the service runs reuses the one overlay.
        assertEquals(1, overlays(app).size());
        createSurface(app);
        Timer first = TorchHelperService.timer;
        createSurface(app);
        // A cancelled Timer rejects new tasks with IllegalStateException, so this proves the
        // second surface creation cancelled the first timer.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
        torch.destroy();
    }

    // Instrumented, the service reads the host's clock, which the test moves on.
    @Config(instrumentedPackages = "com.dravilix.whistlephonefinder.services")
    @Test
    public void timerStopsTheServiceOnceTheTimeoutHasPassed() throws Exception {
        Camera.Parameters parameters = flashWithTorch(app);
        ServiceController<TorchHelperService> torch = flashOn();
        createSurface(app);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        // Gives the timer thread time to run once; the clock has not moved, so the service must
        // still be running.
        Thread.sleep(200);
        assertFalse(shadowOf(torch.get()).isStoppedBySelf());

        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // Polls for up to two seconds, 100 times 20 ms, for the timer thread to see the later
        // time.
        for (int i = 0; i < 100 && !shadowOf(torch.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(torch.get()).isStoppedBySelf());
        torch.destroy();
    }
}
