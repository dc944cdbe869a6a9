/*
 * Captures 16-bit mono microphone audio at 44100 Hz and hands out 2048-byte frames, dropping quiet
 * ones. Callers construct it, call start (run only calls startRecording, so the thread ends at
 * once), then poll readFrame until stopRecording.
 */
package com.dravilix.whistlephonefinder.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioRecorder extends Thread {
    private AudioRecord record;
    private boolean recording;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int sampleRate = 44100;
    private int bufferSize = 2048;
    byte[] buffer;

    public AudioRecorder() {

        int minBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // The AudioRecord's own buffer uses the platform minimum size, separate from the 2048-byte
        // frames read below.
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, minBufSize);
        buffer = new byte[bufferSize];
    }

    public AudioRecord getRecord() {
        return record;
    }

    public void startRecording() {
        try {
            record.startRecording();
            recording = true;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stopRecording() {
        try {
            record.stop();
            recording = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Overwrites and returns the one shared buffer, so a frame holds only until the next call. The
     * 1024 absolute samples are summed, then divided by 2048 and by 2; a sum of 122880 gives 30
     * and the frame is returned, while anything under 30 gives null.
     */
    public byte[] readFrame() {

        record.read(buffer, 0, bufferSize);
        int avg = 0;
        for (int i = 0; i < bufferSize; i += 2) {

            // little-endian 16-bit sample
            short val = (short) ((buffer[i] & 0xFF) | buffer[i + 1] << 8);
            avg += Math.abs(val);
        }

        avg = avg / bufferSize / 2;

        return avg < 30 ? null : buffer;
    }

    public void run() {
        startRecording();
    }
}
