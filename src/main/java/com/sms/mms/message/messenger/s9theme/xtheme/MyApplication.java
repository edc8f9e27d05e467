/*
 * Initialises Realm and then the settings singleton once per process, before any activity reads
 * ContextSessionData.
 */
package com.sms.mms.message.messenger.s9theme.xtheme;

import android.app.Application;

import io.realm.Realm;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
        ContextSessionData.init(this);
    }
}
