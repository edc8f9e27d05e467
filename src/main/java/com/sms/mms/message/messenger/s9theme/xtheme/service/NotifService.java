/*
 * Watches notifications from other apps. For packages named in the "apps_fillter" preference that
 * carry a reply action, it cancels the original, posts a copy through NotiUltils and keeps the
 * item in listNotif under key.hashCode(). An "action.apps.reply" broadcast carrying that hash as
 * keycode looks the item up, checks overlay permission and opens the reply UI. It also counts
 * replies per key in the "notif" preferences. IS_RUNNING is true from onCreate until onDestroy.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.service;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.sms.mms.message.messenger.s9theme.xtheme.activity.PermissionActivity;
import com.sms.mms.message.messenger.s9theme.xtheme.bean.ItemNoti;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.NotiUltils;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.PermissionManager;

import java.util.HashMap;

public class NotifService extends NotificationListenerService {
    /**
     * Filled by onNotificationPosted and emptied by onNotificationRemoved; it lives only in
     * memory, so it starts empty each time the service is created.
     */
    public HashMap<Integer, ItemNoti> listNotif = new HashMap<>();

    private NotiUltils notiUltils;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public static boolean IS_RUNNING;
    private PermissionManager permissionManager;


    @Override
    public void onCreate() {
        super.onCreate();
        IS_RUNNING = true;
        Log.e("aaaaaaaaaa", "notification create");
        // One preferences file holds the per-key reply counts and the "isUse" and "apps_fillter"
        // settings.
        preferences = getSharedPreferences("notif", MODE_PRIVATE);
        editor = preferences.edit();
        notiUltils = new NotiUltils(this);
        permissionManager = new PermissionManager();

        IntentFilter filter = new IntentFilter();
        filter.addAction("action.apps.reply");
        // As in HeadlessSmsSendService: only this app's own reply intents reach the receiver.
        registerReceiver(receiver, filter, getPackageName() + ".permission.REPLY", null);

    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("action noti", action);
            switch (action) {
                case "action.apps.reply":
                    if (permissionManager.isMIUI()) {
                        if (!permissionManager.isMiuiAcessedDraw(NotifService.this)) {
                            showToastPermission();
                            return;
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(NotifService.this)) {
                            showToastPermission();
                            return;
                        }
                    }

                    // An unknown or missing keycode (default 0) finds no item, and the broadcast
                    // is ignored after the permission checks.
                    int keycode = intent.getIntExtra("keycode", 0);
                    ItemNoti item = listNotif.get(keycode);
                    Log.e("id get", keycode + "/" + item + "/" + listNotif.size() + "/" + listNotif.toString());
                    if (item != null) {

                        colseStatusbar();
                        // The count is read before saveCountKey adds one, so the flag is true only
                        // when three replies were already saved: replies one to three see 0, 1, 2
                        // (false), the fourth sees 3 (true), the fifth sees 4 (false).
                        notiUltils.pushReply(item, checkCountSave(item.key.hashCode()));
                        saveCountKey(item.key.hashCode());
                    }
                    break;

            }
        }
    };

    private void saveCountKey(int key) {
        int count = preferences.getInt(key + "", 0);
        count += 1;
        // Stored under the hash as a decimal string; commit writes before returning.
        editor.putInt(key + "", count).commit();
    }

    private boolean checkCountSave(int key) {
        int count = preferences.getInt(key + "", 0);
        return count == 3;
    }


    private void showToastPermission() {
        Intent intent = new Intent(this, PermissionActivity.class);
        intent.putExtra("access", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        Toast.makeText(this, "Permission denied, you want allow permission if use reply!", Toast.LENGTH_SHORT).show();
    }

    public void colseStatusbar() {
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        sendBroadcast(it);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Restarts only when "isUse" is true; it defaults to false.
        if (preferences.getBoolean("isUse", false))
            startService(new Intent(this, NotifService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        // Skips this app's own notifications, so the copies it posts are not handled again.
        if (sbn.getPackageName().equalsIgnoreCase(getPackageName())) return;
        if (!sbn.isOngoing()) {
            // This is a substring test on the stored list, so any package whose name appears
            // inside that string matches.
            if (preferences.getString("apps_fillter", NotiUltils.AppSupport)
                    .contains(sbn.getPackageName())) {
                NotificationCompat.Action actionRead = notiUltils.getRemoteAction(sbn.getNotification());
                // Without a reply action the original notification is left in place.
                if (actionRead == null) return;
                // The original is cancelled before the copy is posted, so the user sees only one.
                cancelNotification(sbn.getKey());
                final ItemNoti item = notiUltils.getItem(sbn, actionRead);
                notiUltils.pushNotif(item);
                listNotif.put(item.key.hashCode(), item);
                Log.e("put item", item.key.hashCode() + "/" + listNotif.toString());
            }
        }

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        // Only this app's copies are handled. The notification id is the map key, so an entry is
        // removed only when the copy was posted under the id key.hashCode().
        if (sbn.getPackageName().equals(getPackageName())) {
            int key = sbn.getId();
            Log.e("key del:", key + "/" + listNotif.toString());
            listNotif.remove(key);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        IS_RUNNING = false;
        // Undoes the registration from onCreate.
        unregisterReceiver(receiver);
        Log.e("aaaaaaaaaaaa", "servce destroy");
    }
}
