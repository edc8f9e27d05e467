/*
 * Keeps one process-wide settings object. init builds it from the application context. The
 * constructor fills in defaults, then overlays whatever SharedPreferences holds, and reloads a
 * saved theme folder from disk. Callers change the public fields directly, and the changes stay in
 * memory until overwritePrefData writes every key at once, so a later init discards anything
 * unsaved. getInstance returns null until init has run.
 */
package com.sms.mms.message.messenger.s9theme.xtheme;

import android.content.Context;
import android.content.SharedPreferences;

import com.sms.mms.message.messenger.s9theme.xtheme.ultility.FileUltils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;

/**
 * Settings and the current theme, saved in SharedPreferences. MyApplication creates it with the
 * application context, so every component of the process reads the saved values.
 */
public class ContextSessionData {
    private static final String PREF_NAME = "session_data";
    private static final String THEME_FILE = "theme.json";
    /**
     * Null until init; each init replaces it with a fresh copy read from preferences.
     */
    private static ContextSessionData instance;

    private Context context;
    public String theme_path = "";
    /**
     * Stays an empty object until a theme file parses, and keeps the last parsed theme when a
     * later one fails.
     */
    public JSONObject jsonThemeFile = new JSONObject();
    public boolean soundOn;
    public boolean vibrateOn;
    public int soundIndex;
    public boolean appOn;
    public boolean customBackgroundOn;
    public String backgroundImageUri = "";
    /**
     * The default of 10 is set only here, so resetToDefault leaves the blur radius as it is.
     */
    public int blurRadius = 10;
    public int bubble_left_bg_color;
    public int bubble_left_text_color;
    public int bubble_right_bg_color;
    public int bubble_right_text_color;

    public static ContextSessionData getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance = new ContextSessionData(context.getApplicationContext());
    }

    private ContextSessionData(Context context) {
        this.context = context;
        // Defaults go in first because each getX below passes the current field as its fallback,
        // so a key never saved keeps its default; appOn, customBackgroundOn and backgroundImageUri
        // fall back to false, false and the empty string.
        resetToDefault();
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        soundOn = pref.getBoolean("soundOn", soundOn);
        vibrateOn = pref.getBoolean("vibrateOn", vibrateOn);
        soundIndex = pref.getInt("soundIndex", soundIndex);
        appOn = pref.getBoolean("appOn", appOn);
        customBackgroundOn = pref.getBoolean("customBackgroundOn", customBackgroundOn);
        backgroundImageUri = pref.getString("backgroundImageUri", backgroundImageUri);
        blurRadius = pref.getInt("blurRadius", blurRadius);
        bubble_left_bg_color = pref.getInt("bubble_left_bg_color", bubble_left_bg_color);
        bubble_left_text_color = pref.getInt("bubble_left_text_color", bubble_left_text_color);
        bubble_right_bg_color = pref.getInt("bubble_right_bg_color", bubble_right_bg_color);
        bubble_right_text_color = pref.getInt("bubble_right_text_color", bubble_right_text_color);
        String path = pref.getString("theme_path", "");
        if (!path.equals("")) {
            changeTheme(path);
        }
    }

    /**
     * folder ends with a separator and holds theme.json and the theme's images. A theme that
     * cannot be read keeps the previous JSON.
     */
    public void changeTheme(String folder) {
        // Set before the read, so after a failed read the image checks look in the new folder
        // while jsonThemeFile still holds the old theme.
        theme_path = folder;
        try {
            FileInputStream in = new FileInputStream(folder + THEME_FILE);
            // Reads the whole stream and decodes it as UTF-8; a missing file or invalid JSON lands
            // in the catch.
            jsonThemeFile = new JSONObject(new String(FileUltils.getBytes(in), "UTF-8"));
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The theme has a main background image, bg.jpg. */
    public boolean usedMainBackground() {
        return new File(theme_path + "bg.jpg").exists();
    }

    /** The theme has a toolbar image, toolbar_background.png. */
    public boolean usedToolbarBackground() {
        return new File(theme_path + "toolbar_background.png").exists();
    }

    public void overwritePrefData() {
        // apply updates the in-memory preferences at once and writes the file in the background.
        // theme_path is saved here too, so a theme set with changeTheme survives a restart only
        // after this call.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("theme_path", theme_path)
                .putBoolean("soundOn", soundOn)
                .putBoolean("vibrateOn", vibrateOn)
                .putInt("soundIndex", soundIndex)
                .putBoolean("appOn", appOn)
                .putBoolean("customBackgroundOn", customBackgroundOn)
                .putString("backgroundImageUri", backgroundImageUri)
                .putInt("blurRadius", blurRadius)
                .putInt("bubble_left_bg_color", bubble_left_bg_color)
                .putInt("bubble_left_text_color", bubble_left_text_color)
                .putInt("bubble_right_bg_color", bubble_right_bg_color)
                .putInt("bubble_right_text_color", bubble_right_text_color)
                .apply();
    }

    /**
     * Changes memory only; call overwritePrefData to keep the defaults.
     */
    public void resetToDefault() {
        soundOn = true;
        vibrateOn = true;
        soundIndex = 0;
        resetBubbleColorsToDefault();
    }

    public void resetBubbleColorsToDefault() {
        // Opaque ARGB values, each with the alpha byte 0xff.
        bubble_left_bg_color = 0xffe5e5ea;
        bubble_left_text_color = 0xff000000;
        bubble_right_bg_color = 0xff007aff;
        bubble_right_text_color = 0xffffffff;
    }
}
