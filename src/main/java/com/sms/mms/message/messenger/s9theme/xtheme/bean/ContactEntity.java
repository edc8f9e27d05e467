/*
 * Realm-stored contact record: phoneName, phoneNumber and an isDND flag, false by default.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.bean;

import io.realm.RealmObject;

public class ContactEntity extends RealmObject {
    public String phoneName;
    public String phoneNumber;
    public boolean isDND = false;
}
