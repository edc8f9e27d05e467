/*
 * Mutable holder for one message row, with int constants for the content kind (SMS, MMS image, MMS
 * audio) and for the type box codes 1 to 5.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.bean;

public class ItemMessageEntity {
    public static final int IS_SMS = 0;
    public static final int IS_MMS_IMG = 1;
    public static final int IS_MMS_AUDIO = 2;
    public static final int INBOX = 1;
    public static final int SENT = 2;
    public static final int DRAFT = 3;
    public static final int OUTBOX = 4;
    public static final int FAILED = 5;
    public long id;
    public long threadId;
    public String body;
    public int read;
    public long date;
    public int type;
    public int status;
    public boolean isResending = false;

    /**
     * True for every type except INBOX (1), so DRAFT, OUTBOX, FAILED and any unlisted value all
     * count.
     */
    public boolean isMe() {
        return this.type != INBOX;
    }

    public int typeMMS;
    public byte[] dataMMS;
}
