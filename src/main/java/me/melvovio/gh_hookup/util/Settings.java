/*
 * Wraps the default SharedPreferences with typed save and get methods keyed by strings. Each save
 * writes one key through apply, which updates memory at once and writes to disk in the background.
 * removeRegistration drops a fixed set of sign-in keys in one edit.
 */
package me.melvovio.gh_hookup.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Local key-value settings in the app's default SharedPreferences.
 */
public class Settings {

    private final SharedPreferences preferences;

    public Settings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void save(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void save(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Getters return the default when the key is missing; reading a key stored under another type
     * throws ClassCastException.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * Forgets the saved sign-in progress, so sign-in starts again from the first step.
     */
    public void removeRegistration() {
        // All eight removals go into one editor and are applied together; keys that are absent are
        // ignored.
        preferences.edit()
                .remove("SET_REG_COMPLETE")
                .remove("SET_REG_COMPLETE_STATE")
                .remove("SET_REG_ENTERED_NUMBER")
                .remove("SET_REG_GENERATED_CODE")
                .remove("SET_REG_VALID_NUMBER")
                .remove("SET_REG_VERIFIED_NUMBER")
                .remove("REG_ENTERED_COUNTRY")
                .remove("REG_ENTERED_ISO")
                .apply();
    }
}
