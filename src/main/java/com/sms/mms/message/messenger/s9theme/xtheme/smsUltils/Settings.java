/*
 * Reads three MMS strings from the default shared preferences into one cached object, using the
 * empty string for any missing key, and serves them through getters.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.smsUltils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The MMS APN values that klinker's ApnUtils.initDefaultApns writes to the default preferences.
 */
public class Settings {
    private static Settings sSettings;
    private String mmsc;
    private String mmsProxy;
    private String mmsPort;

    public static Settings get(Context context) {
        return get(context, false);
    }

    /**
     * Loads once and keeps the values; forceReload reads the preferences again.
     */
    public static Settings get(Context context, boolean forceReload) {
        // After the first load the cached values win, so later preference changes show only when
        // forceReload is true.
        if (sSettings == null || forceReload) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            Settings settings = new Settings();
            settings.mmsc = sharedPreferences.getString("mmsc_url", "");
            settings.mmsProxy = sharedPreferences.getString("mms_proxy", "");
            settings.mmsPort = sharedPreferences.getString("mms_port", "");
            // The new object is published only after all three fields are set.
            sSettings = settings;
        }
        return sSettings;
    }

    public String getMmsc() {
        return mmsc;
    }

    public String getMmsProxy() {
        return mmsProxy;
    }

    public String getMmsPort() {
        return mmsPort;
    }
}
