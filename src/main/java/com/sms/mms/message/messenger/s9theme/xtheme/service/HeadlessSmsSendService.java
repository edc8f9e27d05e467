/*
 * Runs in the background to send SMS through the klinker Transaction library, holding timed sends
 * and showing an overlay reply sheet when one of this app's notifications asks for a reply. Bound
 * clients reach the instance through Mybinder and call addMessDelay or delMessDelay, which share
 * listDelay, a map from message id to the Handler holding that pending send. onCreate must run
 * first: it creates transaction, notificationManager and permissionManager and registers the
 * receiver. The receiver checks overlay permission, then pushReply builds the dialog from the
 * intent's extras and sends the typed text. The service restarts itself on task removal and asks
 * to be recreated via START_STICKY.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.design.widget.BottomSheetDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Transaction;
import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.activity.PermissionActivity;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.MessageDetailFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.smsUltils.SMSUltils;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.PermissionManager;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class HeadlessSmsSendService extends Service {
    /**
     * Set to every broadcast the receiver gets, before the permission checks, so it still holds
     * the reply intent when the permission screen opens instead of the dialog.
     */
    public static Intent preIntent;

    private com.klinker.android.send_message.Settings settings;
    private Transaction transaction;

    private NotificationManager notificationManager;

    /**
     * Entries are added by addMessDelay and removed when the send fires or delMessDelay cancels
     * it, so a present key means the send is still pending.
     */
    public HashMap<Integer, Handler> listDelay = new HashMap<>();

    private PermissionManager permissionManager;

    /**
     * Each call makes its own Handler on the calling thread's Looper, so it must be called from a
     * thread that has one, such as the main thread. A second call with the same id replaces the
     * map entry, and the earlier Handler is no longer reachable through listDelay.
     */
    public void addMessDelay(final int id, final String address, final String text, int minute) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The stored row for this id is deleted and OnChangIdSend is posted with the id
                // before the text goes out as a new message.
                getContentResolver().delete(Uri.parse("content://sms"), "_id=?", new String[]{"" + id});
                EventBus.getDefault().post(new MessageDetailFragment.OnChangIdSend(id));
                Message message = new Message(text, address);
                transaction.sendNewMessage(message, Transaction.NO_THREAD_ID);
                // Dropping the entry after firing makes a later delMessDelay for this id report
                // failure.
                listDelay.remove(id);

            }
        }, minute * 1000 * 60);
        listDelay.put(id, handler);
    }

    public void delMessDelay(int id) {
        Handler handler = listDelay.get(id);
        if (handler != null) {
            // A null token clears everything queued on this Handler, which holds only this one
            // runnable.
            handler.removeCallbacksAndMessages(null);
            listDelay.remove(id);
            Toast.makeText(this, "Delete success delay!", Toast.LENGTH_SHORT).show();
        } else Toast.makeText(this, "Failed!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("service create", "run");
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        settings = new com.klinker.android.send_message.Settings();
        transaction = new Transaction(this, settings);
        // The library broadcasts this action for sent SMS, so a receiver for it can learn the send
        // status.
        Intent intent = new Intent("com.sms.mms.message.messenger.s9theme.xtheme.sms_status");
        transaction.setExplicitBroadcastForSentSms(intent);
        permissionManager = new PermissionManager();

        IntentFilter filter = new IntentFilter();
        filter.addAction("action.reply");
        // Only senders holding this app's signature permission reach the receiver: the reply
        // intents of this app's own notifications.
        registerReceiver(receiver, filter, getPackageName() + ".permission.REPLY", null);
    }

    @Override
    public void onDestroy() {
        // Undoes the registration from onCreate; skipping it leaks the receiver.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void showToastPermission() {
        Intent intent = new Intent(this, PermissionActivity.class);
        intent.putExtra("access", true);
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        Toast.makeText(this, "Permission denied, you want allow permission if use reply!", Toast.LENGTH_SHORT).show();
    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            preIntent = intent;
            final String action = intent.getAction();
            Log.e("action form", action);
            switch (action) {
                case "action.reply":
                    colseStatusbar();
                    // On MIUI the MIUI overlay check and the Android check below must both pass.
                    if (permissionManager.isMIUI()) {
                        if (!permissionManager.isMiuiAcessedDraw(HeadlessSmsSendService.this)) {
                            showToastPermission();
                            return;
                        }
                    }
                    // canDrawOverlays exists from API 23; older versions go straight to the
                    // dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(HeadlessSmsSendService.this)) {
                            showToastPermission();
                            return;
                        }
                    }

                    pushReply(intent);
                    break;

            }
        }
    };


    private void pushReply(Intent intent) {
        // Missing extras give idnoti 0, null strings, and the current time as the date.
        int idnoti = intent.getIntExtra("idnoti", 0);
        String title = intent.getStringExtra("title");
        String addr = intent.getStringExtra("addr");
        String text = intent.getStringExtra("text");
        String date = SMSUltils.fomatDate(intent.getLongExtra("date", System.currentTimeMillis()));

        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.dialog_reply);
        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        TextView tvAddr = dialog.findViewById(R.id.tv_addr);
        TextView tvWhen = dialog.findViewById(R.id.tv_when);
        TextView tvText = dialog.findViewById(R.id.tv_text);
        TextView tv_error = dialog.findViewById(R.id.tv_err);
        ImageView imPick = dialog.findViewById(R.id.im_pick);
        ImageView imSend = dialog.findViewById(R.id.im_send);
        EditText editText = dialog.findViewById(R.id.edt);

        tvTitle.setText(title);
        // When the title is the address itself, the address line would repeat it, so it is hidden.
        if (title.equals(addr)) tvAddr.setVisibility(View.GONE);
        else {
            tvAddr.setVisibility(View.VISIBLE);
            tvAddr.setText(addr);
        }
        tvText.setText(text);
        tvWhen.setText(date);

        imPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        imSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = editText.getText().toString().trim();
                // Whitespace-only text counts as empty: the error shows and the dialog stays open.
                if (text.isEmpty()) tv_error.setVisibility(View.VISIBLE);
                else {
                    // Removes the notification the reply came from, using the id passed in the
                    // intent.
                    notificationManager.cancel(idnoti);
                    tv_error.setVisibility(View.GONE);
                    Message message = new Message(text, addr);
                    transaction.sendNewMessage(message, Transaction.NO_THREAD_ID);
                    dialog.dismiss();
                    editText.setText("");


                }

            }
        });
        // A service has no activity window, so the dialog needs a system window type to appear
        // over other apps; this relies on the overlay permission checked in the receiver.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();


    }

    public void colseStatusbar() {
        // Collapses the notification shade so the reply dialog is not hidden behind it.
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        sendBroadcast(it);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Starts the service again when the app is swiped from recents.
        startService(new Intent(this, HeadlessSmsSendService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // getService hands bound clients this instance so they can call addMessDelay and
        // delMessDelay directly.
        return new Mybinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the system kills the service it recreates it with a null intent, which this method
        // does not read.
        return START_STICKY;
    }

    public class Mybinder extends Binder {
        public HeadlessSmsSendService getService() {
            return HeadlessSmsSendService.this;
        }
    }


}
