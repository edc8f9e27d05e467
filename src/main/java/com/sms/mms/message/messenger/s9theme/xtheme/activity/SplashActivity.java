/*
 * Runs first-run setup behind a flag in its own preferences and clears that flag only after the
 * bundled zip unpacks, so a failed unpack is tried again on the next launch.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;

import com.sms.mms.message.messenger.s9theme.xtheme.ContextSessionData;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.setting.MyThemeFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.helper.MyHelper;

/**
 * Launcher. The first start installs the bundled theme (assets/theme/theme_1.zip) as theme 1 and
 * applies it; every start cancels the notification it was opened from and opens MainActivity.
 */
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences pref = getSharedPreferences("splash", MODE_PRIVATE);
        if (pref.getBoolean("first_start", true)) {
            MyHelper.copyAssets(this);
            // Target folder for the unpacked theme, inside the app's external files directory.
            String folder = getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()) + "/S9 SMS/";
            if (MyHelper.unpackZip(folder, "theme_1.zip")) {
                // setUpFolderLink gives the folder for theme 1, and overwritePrefData stores it so
                // the next start reloads it.
                ContextSessionData.getInstance().changeTheme(MyThemeFragment.setUpFolderLink(this, 1));
                ContextSessionData.getInstance().overwritePrefData();
                pref.edit().putBoolean("first_start", false).apply();
            }
        }
        // hasExtra guards the read, so the default of 0 is never used to cancel a notification.
        if (getIntent().hasExtra("idnoti")) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getIntent().getIntExtra("idnoti", 0));
        }
        startActivity(new Intent(this, MainActivity.class));
        // Finishing keeps the splash out of the back stack.
        finish();
    }
}
