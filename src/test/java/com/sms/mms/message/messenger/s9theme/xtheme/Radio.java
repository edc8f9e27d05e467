package com.sms.mms.message.messenger.s9theme.xtheme;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** AppHost's radio with a subscription: SDK 35's SmsManager.getDefault() asks the absent ISms service for it on every send. */
@Implements(SmsManager.class)
public class Radio extends AppHost.ShadowRadio {
    @Implementation
    protected int getSubscriptionId() {
        return 1;
    }
}
