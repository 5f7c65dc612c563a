/*
 * Builds the settings list from the preferences XML and forwards clicks on three preferences,
 * found by key, to a Listener that the hosting activity supplies through setListener.
 */
package com.dravabex.sylvain.pimpmywall.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.dravabex.sylvain.pimpmywall.R;

public class PimpPreferenceFragment extends PreferenceFragment {

    /**
     * Null until setListener is called; each click handler checks it, so clicks that come before
     * then are dropped silently.
     */
    private Listener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findPreference calls below, which get null, and then throw, for any
        // key absent from R.xml.preferences.
        addPreferencesFromResource(R.xml.preferences);

        findPreference("pref_base_wallpaper")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (listener != null) {
                            listener.onSelectDefaultWallpaperRequested();
                        }
                        // Returning false leaves the click unhandled, so the preference's own
                        // click behaviour still runs after the listener call.
                        return false;
                    }
                });

        findPreference("pref_delete_account")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (listener != null) {
                            listener.onDeleteAccountRequested();
                        }
                        return false;
                    }
                });

        findPreference("pref_view_licenses")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (listener != null) {
                            listener.onLicensesRequested();
                        }
                        return false;
                    }
                });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {

        void onSelectDefaultWallpaperRequested();

        void onDeleteAccountRequested();

        void onLicensesRequested();
    }
}
