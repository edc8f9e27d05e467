/*
 * Serializable holder for one notification's display data: title, key, text and subtext strings,
 * two Bitmap icons, a resource icon id, count and background colour, display flags, and the
 * PendingIntents and action it carries.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.bean;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import java.io.Serializable;

public class ItemNoti implements Serializable {
    public int id;
    public String title, key, text, actionList, pkg;
    public String textinfo, subtext;
    public Bitmap larngIcon, larngIcon2;
    public int icon, count, bgColorNoti;
    public String timePost;
    public String textNotif;
    public boolean isWake;
    public boolean isChatHeads;
    public boolean isShowLock;
    public boolean isHeadsUp;
    public String nameApps;
    public PendingIntent pendingIntent;
    public NotificationCompat.Action action;
    public PendingIntent readIntent;
}
