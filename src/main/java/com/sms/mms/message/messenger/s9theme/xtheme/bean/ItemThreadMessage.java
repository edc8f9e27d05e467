/*
 * Serializable thread summary: threadId, body, date, read and hasAttach, plus arrays of recipient
 * ids, names, numbers and photo URIs.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.bean;

import java.io.Serializable;

public class ItemThreadMessage implements Serializable {
    public long threadId;
    public String body;
    public long date;
    public int read;
    public int hasAttach;
    public long[] recipient_ids;
    public String names[];
    public String numbers[];
    public String uriPhotos[];
}
