package com.sms.mms.message.messenger.s9theme.xtheme.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Started by the reply services when the app may not draw over other apps: opens the system
 * screen for that permission and closes.
 */
public class PermissionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without "access" set to true it only closes.
        if (getIntent().getBooleanExtra("access", false)) {
            // The package: URI opens this app's own switch rather than the list of all apps.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }
        // Runs in both cases, so this activity never stays on screen.
        finish();
    }
}
