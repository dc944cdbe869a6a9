/*
 * Static helpers over the private "pref" SharedPreferences file, which holds a test flag, an
 * on/off state and an alarm sound uri. Each setter commits synchronously and returns whether the
 * write succeeded, and the boolean getters default to false. getRingtoneUri lays the stored uri
 * over the device's default ringtone.
 */
package com.dravilix.whistlephonefinder.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;

public class AppPrefs {

    public static boolean getTest(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        return prefs.getBoolean("test", false);
    }

    /**
     * Stores the uri's string form, which getRingtoneUri reads back through Uri.parse.
     */
    public static boolean setUri(Context context, Uri uri) {
        SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("uri", uri.toString());
        return editor.commit();
    }

    public static boolean setTest(Context context, boolean test) {
        SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("test", test);
        return editor.commit();
    }

    /**
     * Cleared by NotificationService when its notification is removed; false if it was never
     * written.
     */
    public static boolean getState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        return prefs.getBoolean("state", false);
    }
    public static boolean setState(Context context, boolean state) {
        SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("state", state);
        return editor.commit();
    }

    public static Uri getRingtoneUri(Context context){
        // The default is looked up through the application context, so the caller's own context
        // type does not matter for this lookup.
        Uri alarmUri = RingtoneManager.getActualDefaultRingtoneUri(context.getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
        RingtoneManager.getRingtone(context, alarmUri);
        SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // A saved "uri" takes precedence. The device's default ringtone is only the fallback when
        // none has been stored, and it is null when the device has none.
        String uri = prefs.getString("uri", null);
        if (uri != null) alarmUri = Uri.parse(uri);
        return alarmUri;
    }



}
