/*
 * Tests the recorder and the whistle detector on fake microphone input. A quiet frame yields null
 * and a loud one a buffer. The detector reports each whistle together with how many hits came
 * shortly before it.
 */
package com.dravilix.whistlephonefinder.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dravilix.whistlephonefinder.Mic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    @Test
    public void readFrameGivesNullForAQuietFrameAndTheBufferForALoudOne() {
        Mic.play(Mic.SILENCE, Mic.NOISE);
        AudioRecorder recorder = new AudioRecorder();
        recorder.startRecording();
        assertNull(recorder.readFrame());
        assertNotNull(recorder.readFrame());
    }

    @Test
    public void hitsReachTheListenerWithTheCountBeforeThemAndAgeOutOfTheWindow() throws Exception {
        // Whistles at frames 0, 1, 5 and 9 give the counts 0, 1, 0, 0. The second whistle sees the
        // first, while the frames in between age the earlier hits out, and noise frames never
        // count.
        Mic mic = Mic.play(Mic.WHISTLE, Mic.WHISTLE, Mic.SILENCE, Mic.SILENCE, Mic.SILENCE,
                Mic.WHISTLE, Mic.NOISE, Mic.NOISE, Mic.NOISE, Mic.WHISTLE, Mic.SILENCE);
        AudioRecorder recorder = new AudioRecorder();
        recorder.startRecording();
        WhistleDetector detector = new WhistleDetector(recorder);
        List<Integer> counts = new CopyOnWriteArrayList<>();
        detector.setListener(counts::add);
        detector.start();
        // Twenty reads cover all eleven frames, after which the last silence repeats.
        mic.awaitRead(20);
        detector.halt();
        assertEquals(Arrays.asList(0, 1, 0, 0), counts);
    }
}
