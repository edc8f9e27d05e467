package com.sms.mms.message.messenger.s9theme.xtheme;

import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** AppHost's radio on a one-SIM phone: the default SmsManager names the SMS subscription itself (the SDK 35 one asks the absent ISms service, so divideMessage throws). */
@Implements(SmsManager.class)
public class SimRadio extends AppHost.ShadowRadio {
    @Implementation
    protected int getSubscriptionId() {
        return SubscriptionManager.getDefaultSmsSubscriptionId();
    }
}
