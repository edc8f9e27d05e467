/*
 * Mirrors notifications from other messaging apps inside this app and sends replies back through
 * their remote-input actions. getItem copies the text, icons and reply action from a
 * StatusBarNotification into an ItemNoti. pushNotif then reposts it with the layout built by
 * createRemote, using key.hashCode() both as the notification id and as the PendingIntent request
 * code. Taps fire an "action.apps.reply" broadcast that carries that code. pushReply shows a send
 * sheet that calls startSend and, on success, removes the entry from the service's listNotif and
 * cancels the same id. Sound and vibration are read from the ContextSessionData singleton each
 * time a notification is posted.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.ultility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.sms.mms.message.messenger.s9theme.xtheme.ContextSessionData;
import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.bean.ItemNoti;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.setting.MySettingFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.service.NotifService;
import com.sms.mms.message.messenger.s9theme.xtheme.smsUltils.SMSUltils;


public class NotiUltils {
    /**
     * These are keys into Notification.extras and match the framework's EXTRA_TITLE, EXTRA_TEXT,
     * EXTRA_SUB_TEXT and EXTRA_INFO_TEXT values. They are read through getString.
     */
    private final String TITLE = "android.title";
    /**
     * Holds the same package names as the constants below, joined by "|".
     */
    public static final String AppSupport =
            "com.whatsapp|" +
                    "jp.naver.line.android|" +
                    "com.google.android.talk|" +
                    "com.google.android.apps.messaging|" +
                    "com.google.android.gm|" +
                    "com.facebook.orca|" +
                    "org.telegram.messenger|" +
                    "com.viber.voip|" +
                    "com.skype.raider";
    public final String TEXT = "android.text";
    private final String SUBTEXT = "android.subText";
    private final String TEXTINFO = "android.infoText";

    public static final String WHATAPP = "com.whatsapp";
    public static final String LINE = "jp.naver.line.android";

    public static final String GG_TALK = "com.google.android.talk";
    public static final String GG_MESSAGING = "com.google.android.apps.messaging";
    public static final String GG_GM = "com.google.android.gm";
    public static final String FB = "com.facebook.orca";
    public static final String TELEGRAM = "org.telegram.messenger";
    public static final String VIBER = "com.viber.voip";
    public static final String SKYPE = "com.skype.raider";

    /**
     * The service serves as the Context for the dialog, intents and resources. It also owns
     * listNotif, which pushReply edits.
     */
    private NotifService context;
    private NotificationManager notificationManager;

    public NotiUltils(NotifService context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Shows a reply sheet over other windows. Sending requires non-empty trimmed text. On success,
     * it removes the tracked entry and cancels the notification keyed by key.hashCode(), matching
     * the id used in pushNotif; when the reply can't be handed on, the sheet stays with the text.
     */
    public void pushReply(ItemNoti itemNoti, boolean addMarket) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(R.layout.dialog_reply);
        TextView title = (TextView) dialog.findViewById(R.id.tv_title);
        TextView tv_addr = (TextView) dialog.findViewById(R.id.tv_addr);
        TextView tv_when = (TextView) dialog.findViewById(R.id.tv_when);
        TextView content = (TextView) dialog.findViewById(R.id.tv_text);
        final TextView tv_error = (TextView) dialog.findViewById(R.id.tv_err);
        ImageView im_pick_sticker = (ImageView) dialog.findViewById(R.id.im_pick);
        ImageView im_send = (ImageView) dialog.findViewById(R.id.im_send);
        ImageView im_icon = (ImageView) dialog.findViewById(R.id.im_ic);
        final EditText edt_reply = (EditText) dialog.findViewById(R.id.edt);
        LinearLayout linear = (LinearLayout) dialog.findViewById(R.id.lg);
        // getSmallIconFromPkg gives 0 for packages outside its switch, such as GG_TALK or
        // TELEGRAM. A 0 resource leaves the icon view empty.
        im_icon.setImageResource(itemNoti.icon);
        linear.setVisibility(View.VISIBLE);
        title.setText(itemNoti.title);
        tv_addr.setVisibility(View.GONE);
        content.setText(itemNoti.text);
        tv_when.setText(itemNoti.timePost);
        im_pick_sticker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        im_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a whitespace-only reply count as empty. In that case the error
                // label shows and the sheet stays open.
                String text = edt_reply.getText().toString().trim();
                if (text.isEmpty())
                    tv_error.setVisibility(View.VISIBLE);
                else {
                    // The store link for this app's own package follows the reply after a blank
                    // line.
                    if (addMarket)
                        text += "\n\nhttp://play.google.com/store/apps/details?id=" + context.getPackageName();
                    if (!startSend(itemNoti.action, text)) {
                        Toast.makeText(context, "Failed!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    context.listNotif.remove(Integer.valueOf(itemNoti.key.hashCode()));
                    notificationManager.cancel(itemNoti.key.hashCode());
                    dialog.dismiss();
                    Toast.makeText(context, "Success!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // A service has no activity window token, so the sheet needs a system window type to be
        // shown at all. This depends on the overlay permission being granted.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
    }


    /**
     * Fills every remote input of the action with the same reply text and fires its pending
     * intent. Actions without remote inputs are ignored. Returns whether the reply was handed on;
     * a cancelled intent is logged and gives false.
     */
    public boolean startSend(NotificationCompat.Action action, String replyBack) {
        if (action.getRemoteInputs() != null) {
            RemoteInput[] inputArr = action.getRemoteInputs();
            PendingIntent backIntent = action.actionIntent;
            Intent sendBack = new Intent();
            sendBack.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle resultBundle = new Bundle();
            // Every result key gets the same text, so an action with several inputs receives the
            // reply in each of them.
            for (RemoteInput rm : inputArr) {
                resultBundle.putCharSequence(rm.getResultKey(), replyBack);
            }
            // The results are packed into the fill-in intent's clip data. The receiving app reads
            // them there with RemoteInput.getResultsFromIntent.
            RemoteInput.addResultsToIntent(inputArr, sendBack, resultBundle);
            try {
                // The fill-in intent's extras are merged into the source app's intent before
                // delivery; 0 is the result code.
                backIntent.send(context, 0, sendBack);
                return true;
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reposting a source with the same key reuses the id, so the earlier notification is replaced
     * rather than a second one added.
     */
    public void pushNotif(ItemNoti noti) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        RemoteViews remoteViews = createRemote(noti);
        mBuilder.setContent(remoteViews);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        if (ContextSessionData.getInstance().soundOn) {
            Ultility.log("with sound_sound ...");
            mBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + context.getPackageName() + "/" + MySettingFragment.SOUND_TYPE[ContextSessionData.getInstance().soundIndex]));
        }
        if (ContextSessionData.getInstance().vibrateOn) {
            Ultility.log("with vibration ...");
            // The pattern begins with a delay: wait 1 s, buzz 1 s, pause 1 s, buzz 1 s, pause 1 s,
            // giving two one-second buzzes.
            mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }
        Intent intent = new Intent("action.apps.reply");
        intent.putExtra("keycode", noti.key.hashCode());
        // Intents that differ only in extras count as the same PendingIntent. Using the hash as
        // the request code keeps one per source, and FLAG_UPDATE_CURRENT refreshes its keycode
        // extra.
        mBuilder.setContentIntent(PendingIntent.getBroadcast(context, noti.key.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Maximum priority lets the notification pop up on versions that rank by priority rather
        // than by channel.
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationManager.notify(noti.key.hashCode(), mBuilder.build());
    }

    public RemoteViews createRemote(ItemNoti itemNoti) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notif_small);
        remoteViews.setTextViewText(R.id.tv_title, itemNoti.title);
        remoteViews.setTextViewText(R.id.tv_body, itemNoti.text);
        remoteViews.setTextViewText(R.id.tv_when, itemNoti.timePost);
        // When there is no large icon (getCircleBitmap returned null), the launcher bitmap stored
        // in larngIcon2 is used instead.
        if (itemNoti.larngIcon != null)
            remoteViews.setImageViewBitmap(R.id.ic, itemNoti.larngIcon);
        else {
            remoteViews.setImageViewBitmap(R.id.ic, itemNoti.larngIcon2);
        }
        Intent intent = new Intent("action.apps.reply");
        intent.putExtra("keycode", itemNoti.key.hashCode());
        Log.e("key put", itemNoti.key.hashCode() + "");
        // This uses the same action, extra and request code as the content intent in pushNotif. So
        // the reply button and a tap on the notification resolve to one PendingIntent and send the
        // same broadcast.
        remoteViews.setOnClickPendingIntent(R.id.tv_reply,
                PendingIntent.getBroadcast(context, itemNoti.key.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return remoteViews;
    }

    public ItemNoti getItem(StatusBarNotification sb, NotificationCompat.Action action) {
        Log.e("user id", sb.getUserId() + "");
        ItemNoti noti = new ItemNoti();
        Notification notification = sb.getNotification();
        Bundle extras = notification.extras;
        noti.count = notification.number;
        // Missing or non-String extras come back from getString as empty strings.
        noti.title = getString(extras, TITLE);
        noti.text = getString(extras, TEXT);
        noti.subtext = getString(extras, SUBTEXT);
        noti.textinfo = getString(extras, TEXTINFO);
        noti.action = action;
        noti.id = sb.getId();
        noti.key = sb.getKey();
        // timePost is the formatted time of this conversion, not the time the source app posted
        // its notification.
        noti.timePost = SMSUltils.fomatDate(System.currentTimeMillis());
        noti.pkg = sb.getPackageName();
        noti.pendingIntent = notification.contentIntent;
        noti.icon = getSmallIconFromPkg(noti.pkg);
        noti.bgColorNoti = notification.color;
        // From Marshmallow on, a large icon in the car extension takes precedence when present;
        // otherwise Notification.largeIcon is used. Either way the icon is cropped to a circle,
        // and it stays null when absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getLarge(notification) != null) {
            noti.larngIcon = getCircleBitmap(getLarge(notification));
        } else {
            noti.larngIcon = getCircleBitmap(notification.largeIcon);
        }
        // The cast requires ic_launcher to decode to a BitmapDrawable. This bitmap is the fallback
        // that createRemote uses.
        noti.larngIcon2 = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
        Log.e("Notif:",
                "\ntime:" + noti.timePost + "\ncount: " + noti.count + "\nid" + noti.id
                        + "\nicon:" + noti.icon
                        + "\nbg" + noti.bgColorNoti + "\nchatheads:" + noti.isChatHeads
                        + "\nheadup:" + noti.isHeadsUp
                        + "\nwake:" + noti.isWake
                        + "\npkg:" + noti.pkg);
        return noti;
    }

    /**
     * Returns the first wearable-extension action that has remote inputs, or null if there is
     * none. The notification's own action list is not searched.
     */
    public NotificationCompat.Action getRemoteAction(Notification notification) {
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender(notification);
        if (wearableExtender != null) {
            for (NotificationCompat.Action action : wearableExtender.getActions()) {
                if (action != null && action.getRemoteInputs() != null) {
                    String title = action.title.toString();
                    if (action.getRemoteInputs() != null) {
                        return action;
                    }
                }
            }
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private Bitmap getLarge(Notification notification) {
        // getLargeIcon gives null when the notification carries no car-extension icon, and
        // getCircleBitmap passes that null through.
        Notification.CarExtender carE = new Notification.CarExtender(notification);
        if (carE != null) {
            return getCircleBitmap(carE.getLargeIcon());
        }
        return null;
    }

    /**
     * Crops an icon to the oval inscribed in its bounds, which is a circle for square icons, and
     * leaves the corners transparent.
     */
    private Bitmap getCircleBitmap(Bitmap icon) {
        // Notifications without a large icon have nothing to crop
        if (icon == null) return null;
        final Bitmap output = Bitmap.createBitmap(icon.getWidth(),
                icon.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        // Under SRC_IN only the mask's alpha matters, so the red never shows.
        final int color = 0xffff0000;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, icon.getWidth(), icon.getHeight());
        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        // Starting from transparent keeps the pixels outside the oval clear after compositing.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);
        // SRC_IN keeps icon pixels only where the oval was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(icon, rect, rect, paint);
        return output;
    }

    /**
     * Maps a source package to a bundled icon. Unlisted packages, including GG_TALK and TELEGRAM,
     * get 0.
     */
    private int getSmallIconFromPkg(String pkg) {
        int iconRes = 0;
        switch (pkg) {
            case WHATAPP:
                iconRes = R.drawable.whatsapp;
                break;
            case LINE:
                iconRes = R.drawable.line;
                break;
            case GG_MESSAGING:
                iconRes = R.drawable.hangouts;
                break;
            case GG_GM:
                iconRes = R.drawable.gmail;
                break;
            case FB:
                iconRes = R.drawable.messenger;
                break;
            case VIBER:
                iconRes = R.drawable.viber;
                break;
            case SKYPE:
                iconRes = R.drawable.skype;
                break;
        }
        return iconRes;
    }

    /**
     * Bundle.getString returns null for a missing key and for a value stored as another type, such
     * as styled CharSequence text. Both cases are logged and return "", so callers never receive
     * null.
     */
    public String getString(Bundle extras, String key) {
        if (extras.getString(key) != null) {
            return extras.getString(key);
        } else Log.e("key" + key, "nnull");
        return "";
    }
}
