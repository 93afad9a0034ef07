/*
 * Reads and writes boolean flags in the app's default shared preferences, fetching the preferences
 * object again on each call instead of keeping one from construction.
 */
package com.aldelix.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsStore {
    private Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PrefsStore(Context ctx) {
        this.context = ctx;
    }

    public void setBoolean(String key, boolean value) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();

        editor.putBoolean(key, value);
        // commit blocks until the write reaches storage and returns whether it succeeded, which is
        // ignored here; unset keys read back as false.
        editor.commit();
    }

    public boolean getBoolean(String key) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, false);
    }
}
