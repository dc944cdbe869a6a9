/*
 * Lets a preference fragment ask its host activity to open an audio picker.
 */
package com.dravilix.whistlephonefinder.activity;

public interface AudioPickListener {
    void openAudioChooser();
}
