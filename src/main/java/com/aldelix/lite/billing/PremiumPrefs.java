/*
 * Persists the premium flag under the "is_premium" key in the default shared preferences, the same
 * store PrefsStore uses; the flag reads false until first set.
 */
package com.aldelix.lite.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PremiumPrefs {
    private Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor edit;

    public PremiumPrefs(Context ctx) {
        this.context = ctx;
    }

    public void setPremium(boolean value) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        edit = prefs.edit();
        edit.putBoolean("is_premium", value);
        // apply updates memory at once and writes to disk in the background, unlike commit.
        edit.apply();
    }

    public boolean isPremium() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("is_premium", false);
    }
}
