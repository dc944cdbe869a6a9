/*
 * Test screen that listens for a whistle while in the foreground and asks the user to confirm once
 * one is heard. onResume starts an AudioRecorder and a WhistleDetector that reads from it, and
 * onPause and onDestroy tear both down through stopDetection. A detected whistle tears them down
 * too and shows ConfirmDialogFragment. Its confirm button sets the test flag in AppPrefs and
 * closes this screen. Meanwhile a looping tada animation plays on the whistle icon.
 */
package com.dravilix.whistlephonefinder.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.ImageView;

import com.dexati.adclient.AdManager;
import com.dravilix.whistlephonefinder.R;
import com.dravilix.whistlephonefinder.animation.AnimationComposer;
import com.dravilix.whistlephonefinder.animation.AnimationType;
import com.dravilix.whistlephonefinder.audio.AudioRecorder;
import com.dravilix.whistlephonefinder.audio.WhistleDetector;
import com.dravilix.whistlephonefinder.prefs.AppPrefs;
import com.dravilix.whistlephonefinder.services.WhistleHelperService;

public class TestActivity extends AppCompatActivity implements ConfirmDialogFragment.ConfirmListener {

    private WhistleDetector detector;
    private AudioRecorder recorder;

    /**
     * Static, so all instances share it: 0 means idle and 1 means listening; onResume sets 1 and
     * each teardown sets 0.
     */
    public static int listeningState = 0;
    public static int dismissCount = 0;

    private AnimationComposer.ComposerTarget whistleAnimation;

    private void showConfirmDialog()
    {
        // Show Dialog Fragment
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance();
        confirmDialog.show(ft, "dialog");
    }


    /**
     * Each field is nulled after it is stopped, so a second call, or a call after onWhistle has
     * torn down, only resets the state.
     */
    private void stopDetection() {

        // Stop audio recording.
        if (recorder != null) {
            recorder.stopRecording();
            recorder = null;
        }

        if (detector != null) {
            detector.halt();
            detector = null;
        }

        listeningState = 0;

    }

    @Override
    public void onDialogConfirmed()
    {
        // MainActivity reads this flag in onResume to hide its test button.
        AppPrefs.setTest(this,true);
        finish();

    }

    @Override
    public void onBackPressed() {
        if (AdManager.isInterstitialReady(getApplication()))
            AdManager.showInterstitial();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageView whistleImage = (ImageView) findViewById(R.id.imageViewWhistle);

        // Loops the tada animation on the whistle icon without end (-1), 2500 ms per run, until
        // onDestroy stops it.
        whistleAnimation = AnimationComposer.create(AnimationType.Tada)
                .duration(2500)
                .repeatCount(-1)
                .playOn(whistleImage);

        if (AdManager.isInterstitialReady(getApplication()))
            AdManager.showInterstitial();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopDetection();
        // Cancelling the animator set also ends the endless repeat started in onCreate.
        whistleAnimation.stop();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // No dialog can be shown once the screen is left, so listening stops until onResume.
        stopDetection();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts listening only when idle, so resuming while already listening does not create a
        // second recorder. onPause has stopped any earlier listening.
        if (listeningState == 0) {
            listeningState = 1;
            // Initialize audio recorder to use thread. Start listening.
            recorder = new AudioRecorder();
            recorder.start();

            // Initialize Whistle detector to use thread.
            detector = new WhistleDetector(recorder);

        // The detector calls this when it hears a whistle; it repeats stopDetection's teardown
        // inline and then shows the confirm dialog.
        detector.setListener(new WhistleHelperService.WhistleListener() {

                @Override
                public void onWhistle(int count) {

                    // Stop audio recording.
                    if (recorder != null) {
                        recorder.stopRecording();
                        recorder = null;
                    }

                    if (detector != null) {
                        detector.halt();
                        detector = null;
                    }

                    Log.e("thread", "****** Listening stopeed *********");

                    listeningState = 0;

                    showConfirmDialog();
                }
            });

            detector.start();

        }
    }

}
