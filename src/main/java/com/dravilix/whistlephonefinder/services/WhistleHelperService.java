/*
 * Runs whistle listening in the background and raises the alarm. "start" builds an AudioRecorder
 * and WhistleDetector pair unless listening is already 1. The first whistle hit tears the pair
 * down and calls triggerAlert, which shows the notification and, according to saved settings,
 * loops the alarm sound, lights the torch and vibrates. "stop" ends listening, sound and vibration
 * and stops the service. "stopfromnotification" silences the alert, resumes listening and opens
 * MainActivity.
 */
package com.dravilix.whistlephonefinder.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dravilix.whistlephonefinder.activity.MainActivity;
import com.dravilix.whistlephonefinder.audio.AudioRecorder;
import com.dravilix.whistlephonefinder.audio.WhistleDetector;
import com.dravilix.whistlephonefinder.prefs.AppPrefs;

import java.io.IOException;

public class WhistleHelperService extends Service {
    private Context context;
    private AudioRecorder recorder;
    private WhistleDetector detector;
    /**
     * Static flag: 1 while a detector runs, otherwise 0. It lasts as long as the process, across
     * service instances, and stops "start" from building a second recorder.
     */
    public static int listening = 0;
    private Vibrator vibrator;
    private MediaPlayer player;

    private boolean volumeFull = true;
    private boolean flashEnabled = true;
    private boolean vibrateEnabled = true;
    private boolean soundEnabled = true;

    private static final String TAG = WhistleHelperService.class.getSimpleName();

    /**
     * Plays the selected alarm sound in a loop, raising the music volume to maximum if enabled.
     */
    private void playAlarm() {

        final int currentVolume;

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // With volumeFull, the music stream is raised to its maximum and currentVolume holds that
        // maximum. Otherwise currentVolume holds the present level. onCompletion sets the stream
        // back to currentVolume.
        if (!volumeFull)
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        else {
            currentVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        }


        // The player is kept between alarms. It is released by "stop", "stopfromnotification" or
        // onDestroy.
        if (player == null) {
            player = new MediaPlayer();
        }

        // Either the stored uri or the device's default ringtone, which may be null.
        Uri alarmUri = AppPrefs.getRingtoneUri(this);

        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // Failures are only logged, and execution continues to prepare() and start(). A null
            // uri (no sound chosen and no default ringtone) fails here too.
            player.setDataSource(getApplicationContext(), alarmUri);
        } catch (IllegalArgumentException e) {
            Log.e("sound", "Unable to Play music");
        } catch (NullPointerException e) {
            Log.e("sound", "Unable to Play music");
        } catch (SecurityException e) {
            Log.e("sound", "Unable to Play music");
        } catch (IllegalStateException e) {
            Log.e("sound", "Unable to Play music");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            player.prepare();
        } catch (IllegalStateException e) {
            Log.e("sound", "Unable to Play music");
        } catch (IOException e) {
            Log.e("sound", "Unable to Play music");
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.setLooping(true);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        // Plays on the music stream, the same stream whose volume was raised above.
        player.start();
    }

    /**
     * Reads the default shared preferences, not the "pref" file used by AppPrefs. Each switch
     * defaults to true when unset.
     */
    private void loadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        volumeFull = prefs.getBoolean("volumefull", true);
        flashEnabled = prefs.getBoolean("flash", true);
        vibrateEnabled = prefs.getBoolean("vibrate", true);
        soundEnabled = prefs.getBoolean("playsound", true);
    }

    /**
     * Called from the detector's listener, so it runs on the detector's worker thread. The
     * notification is shown first, so the user can stop the alert from it.
     */
    public void triggerAlert() {
        Intent intent = new Intent(this, NotificationService.class);
        intent.setAction("com.dravilix.whistlephonefinder.action.show");
        startService(intent);

        if (soundEnabled) {
            playAlarm();
        }

        if (flashEnabled) {
            Intent flashOnIntent = new Intent(this, TorchHelperService.class);
            flashOnIntent.setAction("com.dravilix.whistlephonefinder.action.flashon");

            // Type 5 makes TorchHelperService keep the torch steadily lit until its one-minute
            // timeout or a stop.
            flashOnIntent.putExtra("alert_type", 5);
            startService(flashOnIntent);

        }
        if (vibrateEnabled) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            // Off and on durations in milliseconds, starting with a 0 ms wait: 700 ms of vibration
            // spread over 2500 ms. The repeat index -1 plays it once.
            long pattern[] = {0, 100, 1000, 300, 200, 100, 500, 200, 100};
            vibrator.vibrate(pattern, -1);
        }
    }


    public WhistleHelperService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for loadSettings, which reads preferences through it, and triggerAlert, which gets
        // the vibrator through it.
        context = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stopped from outside, the service still releases what it holds and clears listening.
        if (recorder != null) {
            recorder.stopRecording();
            recorder = null;
        }

        if (detector != null) {
            detector.halt();
            detector = null;
        }

        listening = 0;

        if (player != null) {
            player.release();
            player = null;
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int res;

        // A null intent (a sticky restart) or a missing action stops the service without a restart
        // request. Every other intent returns START_STICKY. The action checks below are separate
        // ifs, but each action string matches only one of them.
        if (intent == null) {
            stopSelf();
            res = START_NOT_STICKY;
        } else if (intent.getAction() == null) {
            stopSelf();
            res = START_NOT_STICKY;
        } else {

            res = START_STICKY;

            if (intent.getAction().equals("com.dravilix.whistlephonefinder.action.start")) {
                loadSettings();

                // recorder.start begins capture on its own short-lived thread before the detector
                // loop reads. listening is set before detector.start, so a repeated "start" finds
                // it already set.
                if (listening == 0) {
                    recorder = new AudioRecorder();
                    recorder.start();
                    detector = new WhistleDetector(recorder);
                    // Runs on the detector thread and halts that same detector; its loop ends once
                    // this call returns. It then raises the alert.
                    detector.setListener(new WhistleListener() {
                        public void onWhistle(int count) {
                            if (recorder != null) {
                                recorder.stopRecording();
                                recorder = null;
                            }

                            if (detector != null) {
                                detector.halt();
                                detector = null;
                            }
                            Log.e("thread", "****** Listening stopeed *********");
                            listening = 0;
                            triggerAlert();
                        }
                    });
                    listening = 1;
                    detector.start();
                }


            }

            // Besides listening, sound and the flag, also cancels vibration and drops foreground
            // state before stopping.
            if (intent.getAction().equals("com.dravilix.whistlephonefinder.action.stop")) {
                if (recorder != null) {
                    recorder.stopRecording();
                    recorder = null;
                }

                if (detector != null) {
                    detector.halt();
                    detector = null;
                }

                listening = 0;

                if (player != null) {
                    player.stop();
                    player.release();
                    player = null;
                }

                if (vibrator != null) {
                    vibrator.cancel();
                    vibrator = null;
                }


                stopForeground(true);
                stopSelf();
            }

            if (intent.getAction().equals("com.dravilix.whistlephonefinder.action.stopfromnotification")) {

                // Listening restarts only if it is not already running, with the same listener as
                // the start action.
                if (listening == 0) {
                    recorder = new AudioRecorder();
                    recorder.start();
                    detector = new WhistleDetector(recorder);
                    detector.setListener(new WhistleListener() {
                        public void onWhistle(int count) {
                            if (recorder != null) {
                                recorder.stopRecording();
                                recorder = null;
                            }

                            if (detector != null) {
                                detector.halt();
                                detector = null;
                            }
                            Log.e("thread", "****** Listening stopeed *********");
                            listening = 0;
                            triggerAlert();
                        }
                    });
                    listening = 1;
                    detector.start();
                }

                if (player != null) {
                    player.stop();
                    player.release();
                    player = null;
                }

                if (vibrator != null) {
                    vibrator.cancel();
                    vibrator = null;
                }

                Intent iMainActivity = new Intent(this, MainActivity.class);
                // An activity started from a service needs NEW_TASK; CLEAR_TASK replaces whatever
                // that task already held.
                iMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(iMainActivity);
            }

        }

        return res;
    }

    /**
     * Receives detector hits. count is the number of hits already in the window before this one.
     */
    public interface WhistleListener {
        public void onWhistle(int count);

    }
}
