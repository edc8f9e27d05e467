/*
 * Overrides the PushReceiver broadcast handler with an empty onReceive, so incoming MMS pushes are
 * accepted and ignored.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.receiver.delivery;

import android.content.Context;
import android.content.Intent;

import com.android.mms.transaction.PushReceiver;

public class IncomingMmsReceiver extends PushReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

    }
}
