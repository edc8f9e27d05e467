/*
 * Handles the broadcast raised when an MMS send finishes. Only the MMS_SENT action is acted on:
 * its content_uri is resolved through SMSUltils.getInfoMmsSend, and the resulting int array is
 * posted on the EventBus as the same SmsResultMessageEvent that SMS sends use, so one subscriber
 * serves both.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sms.mms.message.messenger.s9theme.xtheme.smsUltils.SMSUltils;

import org.greenrobot.eventbus.EventBus;

public class MmsSendStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "com.klinker.android.messaging.MMS_SENT": {
                String uri = intent.getStringExtra("content_uri");
                updateMms(context, uri);
                break;
            }
        }
    }

    private void updateMms(Context context, String uri) {
        int[] idAndBox = SMSUltils.getInfoMmsSend(context, Uri.parse(uri));
        EventBus.getDefault().post(new SmsSendStatusReceiver.SmsResultMessageEvent(idAndBox));
    }
}
