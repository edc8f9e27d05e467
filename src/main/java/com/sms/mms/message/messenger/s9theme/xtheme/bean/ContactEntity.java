package com.sms.mms.message.messenger.s9theme.xtheme.bean;

import io.realm.RealmObject;

/**
 * Realm-persisted contact row; isDND defaults to false for newly created rows.
 */
public class ContactEntity extends RealmObject {
    public String phoneName;
    public String phoneNumber;
    public boolean isDND = false;

    public boolean realmGet$isDND() {
        return isDND;
    }

    public void realmSet$isDND(boolean isDND) {
        this.isDND = isDND;
    }

    public void realmSet$phoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public void realmSet$phoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
