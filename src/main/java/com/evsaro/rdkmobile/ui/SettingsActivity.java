/*
 * Shows the preference screen from R.xml.preferences and keeps parts of it matched to stored
 * values. onCreate disables the encoder checkbox and marks it pro-only when no purchase data is
 * stored. It also fills the summaries for the app version, the database version with its radio
 * count, and the recording folder. While the activity is alive it listens to the default shared
 * preferences: turning the Wi-Fi option on starts BassPlayerService with a play command, and
 * changing any of the three encoder lists rewrites their summaries.
 */
package com.evsaro.rdkmobile.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.evsaro.rdkmobile.Environment;
import com.evsaro.rdkmobile.R;
import com.evsaro.rdkmobile.service.BassPlayerService;

import java.util.Locale;

public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Paired with the unregister call in onDestroy so no callbacks reach a destroyed activity.
        pref.registerOnSharedPreferenceChangeListener(this);

        // Disable useEncoder option if the pro version is not active.
        if (!isProVersionActive(this)) {
            final CheckBoxPreference checkBox = (CheckBoxPreference) findPreference(getString(R.string.pref_key_useEncoder));

            checkBox.setEnabled(false);
            checkBox.setTitle(checkBox.getTitle() + " (*PRO*)");
        }
        // Gives the encoder lists their summaries before any change has fired the listener.
        updateListPreferences();

        final Preference appVersionPref = findPreference("appVersion");
        appVersionPref.setSummary(String.format("v%s", getString(R.string.app_version)));

        // The radio count defaults to 0, and the version to the bundled R.string.app_db_version,
        // when nothing is stored; Locale.ENGLISH keeps the digits ASCII whatever the device
        // locale.
        final int radioCount = pref.getInt("appDBRadioCount", 0);
        final Preference dbVersionPref = findPreference("appDBVersion");
        dbVersionPref.setSummary(String.format(Locale.ENGLISH, "v%s / (%d radyo)",
                pref.getString("appDBVersion", getString(R.string.app_db_version)),
                radioCount)
        );

        final Preference recordingFolderPref = findPreference("appRecordingFolder");
        recordingFolderPref.setSummary(
                Environment.absoluteMusicPath()
        );
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Only whether a non-empty string is stored under QUERY_PURCHASED_DATA is checked, not what it
     * contains; a missing key yields the empty default and so false.
     */
    public static boolean isProVersionActive(Context ctx) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Pro version is active when purchase data has been stored
        final String value = pref.getString("QUERY_PURCHASED_DATA", "");

        return !value.isEmpty();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String pref) {
        // Only a switch to true acts; turning the option off starts nothing.
        if (pref.equals(getString(R.string.pref_key_useWifi))) {
            if (sharedPreferences.getBoolean(getString(R.string.pref_key_useWifi), false)) {
                final Context ctx = getApplicationContext();
                final Intent pushIntent = new Intent(ctx, BassPlayerService.class);
                pushIntent.setAction(BassPlayerService.Intents.ACTION_COMMAND_PLAY);
                ctx.startService(pushIntent);
            }
        }
        // A change to any of the three keys refreshes all three summaries.
        if (pref.equals(getString(R.string.pref_key_encoderType))
                || pref.equals(getString(R.string.pref_key_encoderSampleRate))
                || pref.equals(getString(R.string.pref_key_encoderBitRate))) {
            updateListPreferences();
        }
    }

    /**
     * Each summary is the label of the selected entry, a CRLF line break, then the fixed
     * description; getEntry gives null when no value matches, and String.format prints that as the
     * text null.
     */
    private void updateListPreferences() {
        final ListPreference lp = (ListPreference) findPreference(getString(R.string.pref_key_encoderType));
        lp.setSummary(String.format("%s\r\n%s", lp.getEntry(), getString(R.string.pref_summary_encoderType)));

        final ListPreference lp2 = (ListPreference) findPreference(getString(R.string.pref_key_encoderSampleRate));
        lp2.setSummary(String.format("%s\r\n%s", lp2.getEntry(), getString(R.string.pref_summary_encoderSampleRate)));

        final ListPreference lp3 = (ListPreference) findPreference(getString(R.string.pref_key_encoderBitRate));
        lp3.setSummary(String.format("%s\r\n%s", lp3.getEntry(), getString(R.string.pref_summary_encoderBitRate)));
    }
}
