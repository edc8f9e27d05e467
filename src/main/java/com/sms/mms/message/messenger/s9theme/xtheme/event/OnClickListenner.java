/*
 * Holds a nested callback interface that receives a clicked item's position.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.event;

public interface OnClickListenner {
    interface AdapterListenner {
        void OnClickItemListenner(int position);
    }
}
