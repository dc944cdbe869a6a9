/*
 * Stands in for the microphone behind Robolectric's shadow AudioRecord, which reads whatever
 * source play installs. Each read fills the buffer from the next short frame, low byte first, and
 * advances a counter that tests poll through framesRead or awaitRead. runAndJoin lets a test wait
 * until the listening threads an action started have ended.
 */
package com.dravilix.whistlephonefinder;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Feeds the microphone: each 2048-byte frame read is the next of the given frames (16-bit mono
 * at 44100 Hz), and the last one again once they run out.
 */
public class Mic implements ShadowAudioRecord.AudioRecordSource {
    public static final short[] WHISTLE = new short[1024];
    public static final short[] SILENCE = new short[1024];
    public static final short[] NOISE = new short[1024];

    static {
        Random random = new Random(1);
        for (int i = 0; i < 1024; i++) {
            // A 2500 Hz sine at about half of full scale, over 1024 samples, which is the 2048
            // bytes one read takes.
            WHISTLE[i] = (short) (16000 * Math.sin(2 * Math.PI * 2500 * i / 44100));
            // Seed 1 makes the noise the same on every run.
            NOISE[i] = (short) (random.nextGaussian() * 8000);
        }
    }

    private final short[][] frames;
    private volatile int read;

    private Mic(short[][] frames) {
        this.frames = frames;
    }

    public static Mic play(short[]... frames) {
        final Mic mic = new Mic(frames);
        ShadowAudioRecord.setSourceProvider(record -> mic);
        return mic;
    }

    @Override
    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        short[] frame = frames[Math.min(read, frames.length - 1)];
        for (int i = 0; i < size / 2; i++) {
            // Little-endian, so a sample of 300 gives the bytes 44 then 1.
            data[offset + 2 * i] = (byte) frame[i];
            data[offset + 2 * i + 1] = (byte) (frame[i] >> 8);
        }
        read++;
        return size;
    }

    public int framesRead() {
        return read;
    }

    /** Waits until the given number of frames has been read. */
    public void awaitRead(int count) throws InterruptedException {
        // Returns after at most 1000 sleeps of 10 ms, even if the count was never reached.
        for (int i = 0; i < 1000 && read < count; i++) {
            Thread.sleep(10);
        }
    }

    /** Runs the action, then waits for the threads that it started to end. */
    public static void runAndJoin(Runnable action) throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only joins threads that are new since the snapshot and carry the default Thread-
            // name, each for at most ten seconds.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
    }
}
