/*
 * Robolectric tests of the settings screen. It is reached from the main screen's settings button
 * and shows the alert switches on by default. It stores a sound picked through a content chooser,
 * ignores a cancelled pick and accepts only its own fragment classes.
 */
package com.dravilix.whistlephonefinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;

import com.dravilix.whistlephonefinder.R;
import com.dravilix.whistlephonefinder.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * A media URI used as the picked sound; it only needs to differ from the default ringtone set
     * below.
     */
    private static final Uri SONG = Uri.parse("content://media/external/audio/media/42");

    private final Application app = RuntimeEnvironment.getApplication();

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static PreferenceFragment fragment(SettingsActivity activity) {
        // The preference fragment is added in the activity's content container, so it is found by
        // that id.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps chooseaudio and gives the chooser's intent. */
    private static Intent chooseAudio(SettingsActivity activity) {
        PreferenceFragment fragment = fragment(activity);
        // performClick takes the screen holding the preference and fires its click handling, which
        // starts the chooser for a result.
        fragment.findPreference("chooseaudio").performClick(fragment.getPreferenceScreen());
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void settingsButtonOpensThePreferencesAndUpGoesBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.imageButtonSettings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertNotNull(fragment(activity).findPreference("chooseaudio"));
        for (String key : new String[]{"volumefull", "flash", "vibrate", "playsound"}) {
            assertNotNull(fragment(activity).findPreference(key));
            // The fallback passed is false, so reading true proves each switch's stored default is
            // on.
            assertTrue(prefs.getBoolean(key, false));
        }

        // The home item must be handled, and the parent declared for the activity must be the main
        // screen.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(activity).getComponent().getClassName());
    }

    @Test
    public void chosenSoundIsStoredAndWinsOverTheDefaultRingtone() {
        // A device default ringtone is set first, so the test can show that the picked sound is
        // preferred over it.
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE,
                Uri.parse("content://media/internal/audio/media/7"));
        SettingsActivity activity = open();
        Intent chooser = chooseAudio(activity);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        assertEquals("audio/*", chooser.getType());

        // An OK result carrying the song's URI as its data is what stores the sound.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(SONG));
        // The activity toasts the stored URI as text.
        assertEquals(SONG.toString(), ShadowToast.getTextOfLatestToast());
        assertEquals(SONG, AppPrefs.getRingtoneUri(activity));
        // Clearing the device default leaves the stored pick in force.
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, null);
        assertEquals(SONG, AppPrefs.getRingtoneUri(activity));
    }

    @Test
    public void pickWithoutResultOkStoresNothing() {
        SettingsActivity activity = open();
        shadowOf(activity).receiveResult(chooseAudio(activity), Activity.RESULT_CANCELED, new Intent().setData(SONG));
        // Checks the raw preferences file named pref for the uri key, so a cancelled pick writes
        // nothing at all.
        assertFalse(app.getSharedPreferences("pref", Context.MODE_PRIVATE).contains("uri"));
    }

    @Test
    public void onlyItsTwoFragmentClassesAreValid() {
        SettingsActivity activity = open();
        // Both the framework's PreferenceFragment and the nested SettingsFragment are accepted,
        // but a plain Fragment is not.
        assertTrue(activity.isValidFragment(PreferenceFragment.class.getName()));
        assertTrue(activity.isValidFragment(SettingsActivity.SettingsFragment.class.getName()));
        assertFalse(activity.isValidFragment(Fragment.class.getName()));
    }
}
