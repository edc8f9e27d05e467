/*
 * Handles an incoming SMS broadcast. onReceive joins the PDUs into one body, resolves a display
 * name, stores the message in the inbox only when this app is the default SMS app, and looks the
 * sender up in Realm. Senders without a ContactEntity get a notification from pushNoti, whose
 * custom view and reply button come from createRemote. Every delivered message also posts an
 * IncomingSmsMessageEvent on the EventBus. Sound and vibration follow the shared
 * ContextSessionData settings.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.receiver.delivery;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsMessage;
import android.widget.RemoteViews;

import com.sms.mms.message.messenger.s9theme.xtheme.ContextSessionData;
import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.activity.SplashActivity;
import com.sms.mms.message.messenger.s9theme.xtheme.bean.ContactEntity;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.setting.MySettingFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.smsUltils.SMSUltils;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.Ultility;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class IncomingSmsReceiver extends BroadcastReceiver {
    private Random random;

    public IncomingSmsReceiver() {
        random = new Random();
    }

    public static class IncomingSmsMessageEvent {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        Bundle bundle = intent.getExtras();
        if (bundle == null)
            return;

        // getDefaultSmsPackage can return null when no default app is set, so it is the argument.
        boolean isDefaultSMS = context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));

        // A long SMS arrives as several PDUs. Their bodies are concatenated in order, while
        // address ends up holding the last PDU's sender.
        Object[] pdus = (Object[]) bundle.get("pdus");
        SmsMessage messages[] = new SmsMessage[pdus.length];
        String smsBody = "";
        String address = "";
        for (int i = 0; i < messages.length; i++) {
            // The two-argument createFromPdu, used from API 23 on, needs the format extra, such as
            // "3gpp" or "3gpp2"; older releases offer only the one-argument form.
            String format = bundle.getString("format");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
            } else {
                messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
            }
            address = messages[i].getOriginatingAddress();
            smsBody += messages[i].getDisplayMessageBody();
        }

        // Only the first element, the contact name, is used. An empty name falls back to the raw
        // address, so the title shows the number instead.
        String[] namePhoto = SMSUltils.getNamePhoto(context, address);
        String name = namePhoto[0];
        if (name.equals("")) {
            name += address;
        }

        Uri message = null;

        // Since Android 4.4 only the default SMS app may write to the SMS provider. Otherwise no
        // row is inserted and message stays null.
        if (isDefaultSMS) {
            ContentValues ctv = new ContentValues();
            ctv.put(Telephony.TextBasedSmsColumns.ADDRESS, address);
            ctv.put(Telephony.TextBasedSmsColumns.BODY, smsBody);
            ctv.put(Telephony.TextBasedSmsColumns.DATE, System.currentTimeMillis());
            message = context.getContentResolver().insert(Uri.parse("content://sms/inbox"), ctv);
        }

        // Realm.init must precede getDefaultInstance. The query matches phoneNumber exactly, so
        // the same contact stored with a differently formatted number does not match.
        Realm.init(context);
        RealmQuery<ContactEntity> query = Realm.getDefaultInstance().where(ContactEntity.class);
        RealmResults<ContactEntity> contacts = query.equalTo("phoneNumber", address).findAll();
        // A notification is shown only when the sender is not a ContactEntity in Realm. When this
        // app is not the default, message is null and the intents carry no "uri".
        if (contacts.size() == 0)
            pushNoti(context, message, name, address, smsBody, message);

        Ultility.log("SMS coming ...");
        EventBus.getDefault().post(new IncomingSmsMessageEvent());
    }

    public void pushNoti(Context context, Uri uri, String from, String address, String smsBody, Uri message) {
        // nextInt(4) gives ids 0 to 3, so at most four of these notifications are shown at once. A
        // new one with a repeated id replaces the earlier one.
        int idnotif = random.nextInt(4);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        RemoteViews views = createRemote(context, R.layout.notif_small, from, address, smsBody, message, idnotif);
        builder.setContent(views);

        builder.setSmallIcon(R.drawable.ic_launcher);

        if (ContextSessionData.getInstance().soundOn) {
            Ultility.log("with sound_sound ...");
            // soundIndex selects an entry of MySettingFragment.SOUND_TYPE, which is appended to an
            // android.resource URI for this package. An index outside that array throws.
            Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + MySettingFragment.SOUND_TYPE[ContextSessionData.getInstance().soundIndex]);
            builder.setSound(sound);
        }

        if (ContextSessionData.getInstance().vibrateOn) {
            Ultility.log("with vibration ...");
            // The pattern alternates wait and vibrate times in milliseconds: wait 1 s, buzz 1 s,
            // pause 1 s, buzz 1 s, pause 1 s, about five seconds in all.
            long[] vibrateTime = {1000, 1000, 1000, 1000, 1000};
            builder.setVibrate(vibrateTime);
        }

        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("uri", uri == null ? null : uri.toString());
        intent.putExtra("idnoti", idnotif);
        // The notification's id is the request code, so each notification keeps its own intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, idnotif, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(idnotif, builder.build());
    }

    /**
     * Fills the given layout with the icon, sender name, body and current time. It also wires the
     * reply view to an action.reply broadcast carrying the sender, address, body, time, inbox uri
     * and notification id.
     */
    private RemoteViews createRemote(Context context, int layout, String from, String address, String smsBody, Uri message, int idnotif) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        views.setImageViewResource(R.id.ic, R.drawable.ic_launcher);
        views.setTextViewText(R.id.tv_title, from);
        views.setTextViewText(R.id.tv_body, smsBody);
        views.setTextViewText(R.id.tv_when, SMSUltils.fomatDate(System.currentTimeMillis()));

        Intent answerIntent = new Intent("action.reply");
        // The reply intent carries the SMS, so only this app receives it.
        answerIntent.setPackage(context.getPackageName());
        answerIntent.putExtra("title", from);
        answerIntent.putExtra("addr", address);
        answerIntent.putExtra("text", smsBody);
        answerIntent.putExtra("date", System.currentTimeMillis());
        answerIntent.putExtra("uri", message == null ? null : message.toString());
        answerIntent.putExtra("idnoti", idnotif);
        // FLAG_CANCEL_CURRENT with the notification's id as request code cancels only the reply
        // intent of a notification this one replaces.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, idnotif, answerIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.tv_reply, pendingIntent);
        return views;
    }

}
