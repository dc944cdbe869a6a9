/*
 * Preference screen hosting SettingsFragment, which loads pref_general, shows bound preferences'
 * values as summaries, and lets the user choose an audio file. A click on the chooseaudio
 * preference reaches this activity through AudioPickListener and opens a system content picker.
 * The chosen Uri comes back in onActivityResult and is stored with AppPrefs.
 * ThemedPreferenceActivity supplies the AppCompat action bar, and interstitial ads are shown on
 * entry and on back when ready.
 */
package com.dravilix.whistlephonefinder.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.Toast;

import com.dexati.adclient.AdManager;
import com.dravilix.whistlephonefinder.R;
import com.dravilix.whistlephonefinder.prefs.AppPrefs;

public class SettingsActivity extends ThemedPreferenceActivity  implements AudioPickListener{


    /**
     * Masks out the screen-size bits of screenLayout and treats xlarge or bigger as large;
     * onIsMultiPane uses this to pick the two-pane layout.
     */
    private static boolean isLargeScreen(Context c) {
        return (c.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    private void setupActionBar() {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * One listener is shared by all bound preferences. A ListPreference shows the entry label at
     * the new value's index, and a value not among its entry values gives index -1 and a null
     * summary. Other preferences show the value text. Returning true lets the change be saved.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = new
            Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object value) {
                    String str = value.toString();
                    if (preference instanceof ListPreference) {
                        ListPreference listPreference = (ListPreference) preference;
                        int index = listPreference.findIndexOfValue(str);
                        preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
                    } else {
                        preference.setSummary(str);
                    }
                    return true;
                }
            };

    private static void bindSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryUpdater);
        // Called once at bind time with the stored string, so the summary shows the saved value
        // before the user changes anything.
        summaryUpdater.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    @Override
    public void openAudioChooser()
    {
        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 0x1f5);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected boolean isValidFragment(String fragmentName) {

        // The platform asks this before loading a fragment named in the launching intent; any
        // class name not listed here is refused.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || SettingsFragment.class.getName().equals(fragmentName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful pick under 0x1f5 is stored; a cancelled picker returns RESULT_CANCELED
        // and leaves the stored Uri unchanged.
        if(requestCode == 0x1f5 && resultCode == RESULT_OK)
        {
           Uri fileUri = data.getData();
            Toast.makeText(this, "" + fileUri, Toast.LENGTH_SHORT).show();
            AppPrefs.setUri(this,fileUri);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Unlike MainActivity, back always proceeds after the interstitial, so the screen closes
        // either way.
        if (AdManager.isInterstitialReady(getApplication()))
            AdManager.showInterstitial();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();

        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();

        // With readAgain false, defaults from pref_general are written only the first time, so
        // values the user changed are not reset.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);

        if (AdManager.isInterstitialReady(getApplication()))
            AdManager.showInterstitial();
    }


    @Override
    public boolean onIsMultiPane() {
        return isLargeScreen(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up in the action bar returns to this activity's declared parent.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);
            // The chooseaudio key must exist in pref_general, otherwise findPreference returns
            // null here.
            bindSummary(findPreference("chooseaudio"));

            findPreference("chooseaudio").setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(
                                Preference preference) {
                            audioListener.openAudioChooser();
                            return true;
                        }
                    });
        }

        /**
         * Set in onAttach, which the framework runs before onCreate, so it is ready when the click
         * listener is installed.
         */
        public AudioPickListener audioListener;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                audioListener = (AudioPickListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement AudioPickListener");
            }
        }


        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Home pressed inside the fragment starts a new SettingsActivity.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
