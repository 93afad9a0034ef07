/*
 * Holds a static Context and reads and writes first-use flags in the BalooPrefsName shared
 * preferences file. It also keeps a rate flag in a lazily built PrefsStore and supplies the Gson
 * used for profile JSON. setContext must be called first: with a null context each flag getter
 * returns false and each mark method does nothing.
 */
package com.aldelix.lite;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class BalooPrefs {
    /**
     * Built once, on the first getStore call, and kept, so later setContext calls do not change
     * the context it was built with.
     */
    private static PrefsStore store;
    public static Context context;
    public static void setContext(Context c){
        context = c;
    }

    public static boolean isUserEntered(){
        if(context != null){
            SharedPreferences prefs = context.getSharedPreferences("BalooPrefsName", Context.MODE_PRIVATE);
            // Defaults to false while the key is absent, as on a fresh install.
            return prefs.getBoolean("BalooHasUserEnteredBefore", false);
        }else {
            return false;
        }
    }

    public static boolean hasEnteredCall(){
        if(context != null){
            SharedPreferences prefs = context.getSharedPreferences("BalooPrefsName", Context.MODE_PRIVATE);
            return prefs.getBoolean("BalooHasUserEnteredCall", false);
        }else {
            return false;
        }
    }

    public static boolean hasSentMessage(){
        if(context != null){
            SharedPreferences prefs = context.getSharedPreferences("BalooPrefsName", Context.MODE_PRIVATE);
            return prefs.getBoolean("BalooHasSentMessageBefore", false);
        }else {
            return false;
        }
    }

    public static void markUserEntered(){
        if(context != null){
            SharedPreferences prefs = context.getSharedPreferences("BalooPrefsName", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("BalooHasUserEnteredBefore", true);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a read right after sees true.
            editor.apply();
        }
    }

    public static void markCallEntered(){
        if(context != null){
            SharedPreferences prefs = context.getSharedPreferences("BalooPrefsName", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("BalooHasUserEnteredCall", true);
            editor.apply();
        }
    }

    public static void markMessageSent(){
        if(context != null){
            SharedPreferences prefs = context.getSharedPreferences("BalooPrefsName", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("BalooHasSentMessageBefore", true);
            editor.apply();
        }
    }

    public static PrefsStore getStore(){
        if(store == null) {
            store = new PrefsStore(context);
        }
        return store;
    }

    public static Gson createGson(){
        GsonBuilder builder = new GsonBuilder();
        // Uses an unpadded month and day, a two-digit year, a 12-hour clock and an AM/PM marker.
        // Sender and receiver must both use this builder for Date fields to parse back.
        builder.setDateFormat("M/d/yy hh:mm a");
        return builder.create();
    }

    public static boolean hasShownRate(){
        return getStore().getBoolean("BalooShowedRate");
    }

    public static void markRateShown(){
        getStore().setBoolean("BalooShowedRate", true);
    }
}
