/*
 * Lights the camera flash in torch mode from a background service. The camera is given a preview
 * surface inside a tiny system overlay. A "flashon" request adds the overlay and opens the camera;
 * once the surface is ready its callback turns the torch on, starts a 50 ms timer and starts the
 * preview. Each tick applies a flash-count limit in modes 1 and 3, a one-minute timeout counted
 * from the last turn-on, and an optional on/off cycle, and the limits stop the service. onDestroy
 * removes the overlay and releases the camera. The camera, preview and timer are static and shared
 * by every instance.
 */
package com.dravilix.whistlephonefinder.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.dravilix.whistlephonefinder.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TorchHelperService extends Service {

    /**
     * Static, so startTimer and stopTimer also cancel a timer left by any earlier instance.
     */
    protected static Timer timer;
    private static SurfaceView preview = null;
    private static SurfaceHolder previewHolder = null;
    private static Camera camera = null;
    private static boolean inPreview = false;
    private Context context;

    private WindowManager windowManager;
    private LayoutInflater layoutInflater;
    private View overlayView;
    /**
     * Set by turnOn only when it actually switches to torch mode. tick measures both the timeout
     * and the on phase from it.
     */
    private long lastOnTime;
    /**
     * Set by turnOff only when it actually switches the flash off; tick measures the off phase
     * from it.
     */
    private long lastOffTime;
    private boolean active = true;
    /**
     * Gates the on/off cycle in tick. While it is false the torch stays lit until the timeout.
     */
    private boolean strobing = false;
    private int onDurationMs = 500;
    private int offDurationMs = 500;
    private int maxFlashCount = 5;
    private int timeoutMinutes = 1;
    /**
     * Set for each request from the "alert_type" extra. Modes 1 and 3 cap turn-ons at
     * maxFlashCount, and mode 5 skips the on/off cycle.
     */
    private int torchMode = 2;
    private boolean torchOn = true;
    private long pollIntervalMs = 50;
    private int flashOnCount = 0;

    public TorchHelperService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = TorchHelperService.this;
    }

    /**
     * Stops the timer before releasing the camera, so no later tick calls turnOn or turnOff on it.
     * Failures while removing the overlay are ignored.
     */
    @Override
    public void onDestroy() {

        stopTimer();

        if (overlayView != null) {
            try {
                windowManager.removeView(overlayView);
            } catch (Exception ex) {
            }
        }

        if(camera != null) {
            camera.setPreviewCallback(null);

            if (inPreview) {
                camera.stopPreview();
            }

            inPreview = false;
            camera.release();
        }

        // Clearing the static reference lets a later startFlash on a new instance open the camera
        // again.
        camera = null;


        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int res = START_NOT_STICKY;

        Bundle extras = intent.getExtras();

        if(extras == null)
            stopSelf();

        // "stop" does no flash work itself; stopSelf leads to onDestroy, which does the cleanup.
        // Any other action leaves the service running.
        if (intent.getAction() == null) {
            stopSelf();
        } else if (intent.getAction().equals("com.dravilix.whistlephonefinder.action.stop")) {
            stopForeground(true);
            stopSelf();
        } else if (intent.getAction().equals("com.dravilix.whistlephonefinder.action.flashon")) {
            res = START_NOT_STICKY;
            // WhistleHelperService sends mode 5, which keeps the torch lit without counting
            // flashes.
            torchMode = extras.getInt("alert_type");
            try {
                // A failure to open the camera or to add the overlay stops the service, and
                // onDestroy removes the overlay.
                startFlash();
            } catch (Exception ex) {
                stopSelf();
            }
        }

        return res;
    }

    @Override
    public boolean stopService(Intent name) {

        stopTimer();
        return super.stopService(name);
    }

    /**
     * The overlay surface drives the camera. surfaceCreated binds the preview display first;
     * surfaceChanged then lights the torch and starts the timer and the preview. Both callbacks do
     * nothing while no camera is open.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            if (camera != null) {
                turnOn();
                startTimer();
                camera.startPreview();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            previewHolder = holder;
            if (camera != null) {
                try {
                    camera.setPreviewDisplay(previewHolder);
                } catch (Throwable t) {
                    Log.e("KM", "Exception in setPreviewDisplay()", t);
                }

            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    /**
     * Without a flash feature nothing is opened and no surface callback fires, so the timer never
     * starts. While this service's overlay is up, a further request keeps it and its camera.
     */
    private void startFlash() {
        boolean isFlash = context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);

        if (isFlash && overlayView == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            // Inflated with no parent, so the layout params set below and those given to addView
            // decide its size.
            overlayView = layoutInflater.inflate(R.layout.camera_surface, null);
            preview = (SurfaceView) overlayView.findViewById(R.id.preview);
            previewHolder = preview.getHolder();
            previewHolder.addCallback(surfaceCallback);
            previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            // A 2 by 2 pixel surface is enough for the camera to have a preview target and stays
            // practically invisible.
            ViewGroup.LayoutParams surfaceParams = preview.getLayoutParams();
            surfaceParams.height = 2;
            surfaceParams.width = 2;
            preview.setLayoutParams(surfaceParams);

            // A full-screen system overlay that takes neither touches nor focus, so the device
            // stays usable while it is shown.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = 0;
            params.y = 100;

            windowManager.addView(overlayView, params);

            // Camera.open() takes the first back-facing camera and returns null if there is none;
            // the surface callbacks then skip the torch.
            camera = Camera.open();
        }

        torchOn = true;
    }

    /**
     * Replaces any running timer. The first tick runs at once, then one every pollIntervalMs.
     */
    public void startTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();
        timer.schedule(new FlashTask(), 0, pollIntervalMs);
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private class FlashTask extends TimerTask {
        public void run() {
            tick();
        }

        /**
         * Runs on the Timer's thread. None of the limit checks returns, so the rest of the tick
         * still runs after stopSelf.
         */
        private void tick() {
            long elapsedMs = System.currentTimeMillis() - lastOnTime;

            if(torchMode == 3 || torchMode == 1) {
                if (flashOnCount >= maxFlashCount) {
                    stopTimer();
                    stopSelf();
                }
            }

            if(strobing == false) {
                // timeoutMinutes 1 gives 60000 ms. The first tick more than 60 s after the last
                // effective turnOn stops the timer and the service.
                if (elapsedMs - timeoutMinutes * 60 * 1000 >= 0) {
                    stopTimer();
                    stopSelf();
                }
            }

            if (torchMode != 5) {
                if(strobing == true) {
                    // time to turn off the flash
                    if (torchOn && elapsedMs - onDurationMs >= 0) {
                        turnOff();

                    } else {
                        elapsedMs = System.currentTimeMillis() - lastOffTime;

                        if (torchOn == false && elapsedMs - offDurationMs >= 0) {

                            turnOn();
                        }
                    }
                }
            }
        }
    }


    /**
     * Sets torchOn even when the parameters or flash modes are unavailable. lastOnTime and
     * flashOnCount change only when the mode really switches to torch, so a torch already lit is
     * neither recounted nor retimed.
     */
    public void turnOn() {
        if (camera == null) {
            Toast.makeText(TorchHelperService.this,
                    "Camera not found", Toast.LENGTH_LONG);
            return;

        } else {

            torchOn = true;

            Camera.Parameters parameters = camera.getParameters();

            if (parameters == null) {
                return;
            }

            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes == null) {
                return;
            }

            String flashMode = parameters.getFlashMode();
            Log.i("KM", "Flash mode: " + flashMode);
            Log.i("KM", "Flash modes: " + flashModes);
            if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
                // Turn on the flash
                if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                    lastOnTime = System.currentTimeMillis();
                    flashOnCount++;
                } else {
                    Log.e("KM", "FLASH_MODE_TORCH not supported");

                }
            }
        }
    }
    /**
     * Does nothing unless torchOn is set. lastOffTime is updated only when the mode really
     * switches to off.
     */
    public void turnOff() {
        if (torchOn) {
            torchOn = false;
            if (camera != null) {
                final Camera.Parameters params = camera.getParameters();
                if (params != null) {
                    List<String> flashModes = params.getSupportedFlashModes();
                    String flashMode = params.getFlashMode();

                    if (flashModes != null) {
                        Log.i("KM", "Flash mode: " + flashMode);
                        Log.i("KM", "Flash modes: " + flashModes);
                        if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
                            // Turn off the flash
                            if (flashModes
                                    .contains(Camera.Parameters.FLASH_MODE_OFF)) {
                                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                camera.setParameters(params);
                                lastOffTime = System.currentTimeMillis();
                            } else {
                                Log.e("KM", "FLASH_MODE_OFF not supported");

                            }
                        }
                    }
                }
            }
        }
    }


}
