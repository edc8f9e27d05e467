/*
 * Plain holder for two image URI strings, uriTop and uriBottom.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.bean;

public class ItemGridViewGallery {
    public String uriTop;
    public String uriBottom;
}
