/*
 * Records the outcome of an SMS send. onReceive maps the broadcast's result code to a stored
 * status. updateStatus writes that status to the message row named by the message_uri extra, marks
 * the row read, then posts the row id and status on the EventBus.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.sms.mms.message.messenger.s9theme.xtheme.ultility.Ultility;

import org.greenrobot.eventbus.EventBus;

public class SmsSendStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String message;
        // Status stored for failed sends
        int result = 32;
        // Every listed failure code keeps the default status 32 and differs only in the logged
        // text. An unknown code stores -10 and logs a null message. Success stores RESULT_OK,
        // which is -1.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                message = "Message Sent Successfully !";
                result = Activity.RESULT_OK;
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                message = "Error.";
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                message = "Error: Radio off.";
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                message = "Error: Null PDU.";
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                message = "Error: No service.";
                break;
            default:
                message = null;
                result = -10;
                break;
        }
        Ultility.log("SMSSendStatusReceiver " + message);
        Uri uri = Uri.parse(intent.getStringExtra("message_uri"));
        updateStatus(context, result, uri);
    }

    private void updateStatus(Context context, int result, Uri uri) {
        if (uri == null)
            return;
        ContentValues cv = new ContentValues();
        cv.put("status", result);
        cv.put(Telephony.TextBasedSmsColumns.READ, 1);
        String segments[] = uri.toString().split("/");
        int idSms = Integer.parseInt(segments[segments.length - 1]);
        context.getContentResolver().update(uri, cv, null, null);
        EventBus.getDefault().post(new SmsResultMessageEvent(new int[]{idSms, result}));
    }

    /**
     * Marks the first row returned from the outbox as sent and read, matched by its _id; with no
     * rows, nothing changes.
     */
    private void markFirstAsSent(Context context) {
        Cursor outbox = context.getContentResolver().query(Uri.parse("content://sms/outbox"), null, null, null, null);
        if (outbox != null && outbox.moveToFirst()) {
            int index = outbox.getColumnIndex("_id");
            String id = outbox.getString(index);
            ContentValues values = new ContentValues();
            values.put("type", Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT);
            values.put(Telephony.TextBasedSmsColumns.READ, 1);
            context.getContentResolver().update(Uri.parse("content://sms/outbox"), values, "_id=" + id, null);
            outbox.close();
        }
    }

    /**
     * For SMS sends, listid holds exactly two values: the row id, then the status. MMS sends fill
     * it from SMSUltils.getInfoMmsSend instead.
     */
    public static class SmsResultMessageEvent {
        public SmsResultMessageEvent(int[] listid) {
            this.listid = listid;
        }

        public int[] listid;
    }

}
