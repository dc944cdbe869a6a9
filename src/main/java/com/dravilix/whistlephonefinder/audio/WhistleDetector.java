/*
 * Polls an AudioRecorder for loud frames on a worker thread and runs each through the musicg
 * whistle check, keeping a count of whistles among the last three frames. Each positive frame
 * calls the listener; three positives in the window reset it. Call setListener before start, since
 * hits call the listener with no null check; halt ends the loop at its next pass.
 */
package com.dravilix.whistlephonefinder.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import com.musicg.api.WhistleApi;
import com.musicg.wave.WaveHeader;

import com.dravilix.whistlephonefinder.services.WhistleHelperService;

import java.util.LinkedList;

public class WhistleDetector extends Thread {

    private WhistleHelperService.WhistleListener listener;
    private volatile Thread worker;
    private AudioRecorder recorder;
    private WaveHeader waveHeader;
    private WhistleApi whistleApi;
    private int whistleCount;
    /**
     * Holds the last windowSize results, oldest first; whistleCount equals the number of true
     * entries.
     */
    private LinkedList<Boolean> recentHits = new LinkedList<Boolean>();
    private int resetCount = 0;
    private int windowSize = 3;
    private int threshold = 3; // How many positive observations

    public WhistleDetector(AudioRecorder recorder) {

        this.recorder = recorder;
        AudioRecord record = recorder.getRecord();

        // Header values come from the recorder's AudioRecord: 16 or 8 bits per sample, otherwise
        // 0; channels are 1 for mono, otherwise 0.
        int bitsPerSample = 0;
        if (record.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) {
            bitsPerSample = 16;
        } else if (record.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT) {
            bitsPerSample = 8;
        }
        int mono = 0;
        if (record.getChannelConfiguration() == AudioFormat.CHANNEL_IN_MONO) {
            mono = 1;
        }

        waveHeader = new WaveHeader();
        waveHeader.setChannels(mono);
        waveHeader.setBitsPerSample(bitsPerSample);
        waveHeader.setSampleRate(record.getSampleRate());
        whistleApi = new WhistleApi(waveHeader);

    }

    private void reset() {

        whistleCount = 0;
        recentHits.clear();

        for (int i = 0; i < windowSize; i++) {
            recentHits.add(false);
        }

    }

    public void halt() {
        worker = null;
    }

    public void setListener(WhistleHelperService.WhistleListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on the worker thread, so the listener is called there too. Each frame drops the oldest
     * result, decrementing whistleCount if that result was a hit, and appends the new one. A quiet
     * frame counts as a miss. Starting from an empty window, three whistle frames report 0, 1 and
     * 2 to the listener, reach 3 and reset.
     */
    public void run() {
        try {
            reset();
            Thread thisThread = Thread.currentThread();
            while (worker == thisThread) {
                byte[] buffer = recorder.readFrame();

                if (buffer != null) {

                    Log.e("whistle", " Whistle    "+ whistleCount);

                    boolean result = whistleApi.isWhistle(buffer);

                    if (recentHits.getFirst()) {
                        whistleCount--; // Too old hit
                    }

                    recentHits.removeFirst();

                    recentHits.add(result);

                    if (result) {
                        listener.onWhistle(whistleCount);
                        whistleCount++;
                    }

                    Log.e("whistle", " Whistle    "+ whistleCount);

                    if (whistleCount >= threshold) {
                        reset();
                        resetCount++;
                    }
                } else {

                    if (recentHits.getFirst()) {
                        whistleCount--; // Too old hit
                    }

                    recentHits.removeFirst();
                    recentHits.add(false);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wraps this object in a new Thread instead of starting itself; run loops only while worker
     * still names that thread.
     */
    public void start() {
        worker = new Thread(this);
        worker.start();
    }

}
