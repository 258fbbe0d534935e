/*
 * Wraps two private preference files: "Settings" for user toggles and "SavedInformation" for the
 * signed-in user's data. Each getInstance call builds a new wrapper; all state lives in the
 * preference files. Defaults differ by getter: false for booleans, null for Settings strings, and
 * "" for SavedInformation strings.
 */
package fentara.me.vpn.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's settings and the "SavedInformation" preferences that hold the
 * signed-in user's data.
 */
public class PreferenceManager {

    public static final String SOUND = "sound";
    /** Path of the sound played on connect; empty or unset means the bundled sound. */
    public static final String SOUNDFILE = "soundfile";
    /**
     * Read by VpnConnectService when a connection drops.
     */
    public static final String RECONNECT = "reconnect";

    private final SharedPreferences settings;
    private final SharedPreferences mSettings;

    private PreferenceManager(Context context) {
        settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // This is the same file that VpnConnectService opens directly for "username" and "ch".
        mSettings = context.getSharedPreferences("SavedInformation", Context.MODE_PRIVATE);
    }

    public static PreferenceManager getInstance(Context context) {
        return new PreferenceManager(context);
    }

    public boolean getBooleanFromSettings(String key) {
        return settings.getBoolean(key, false);
    }

    public String getStringFromSettings(String key) {
        // Returns null when unset, unlike getStringFromMSettings, which returns "".
        return settings.getString(key, null);
    }

    public void storeBooleanToSettings(String key, boolean value) {
        // apply() is asynchronous on disk but visible to later reads at once.
        settings.edit().putBoolean(key, value).apply();
    }

    public void storeStringToSettings(String key, String value) {
        settings.edit().putString(key, value).apply();
    }

    public void storeToMSettings(String key, String value) {
        mSettings.edit().putString(key, value).apply();
    }

    public String getStringFromMSettings(String key) {
        // The "" default lets callers test isEmpty() without a null check, as APiUrlHelper does
        // for "api_url".
        return mSettings.getString(key, "");
    }
}
