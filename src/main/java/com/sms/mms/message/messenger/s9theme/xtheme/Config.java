/*
 * Declares only an enum with the two values INBOX and MESSAGE_DETAIL.
 */
package com.sms.mms.message.messenger.s9theme.xtheme;

public class Config {
    public enum MAIN_TOOLBAR_TYPE {
        INBOX, MESSAGE_DETAIL
    }
}
