/*
 * Plain holder for a single gallery image URI string.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.bean;

public class SingleItemGallery {
    public String imageUri;
}
