package com.sms.mms.message.messenger.s9theme.xtheme;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sms.mms.message.messenger.s9theme.xtheme.activity.MainActivity;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.MessageDetailFragment;

import org.robolectric.android.controller.ActivityController;

/**
 * The user's way into a conversation: an SMS arrives, the app starts, the user taps the thread.
 * close() ends the activity, so its EventBus subscribers do not outlive the test.
 */
final class OpenChat {
    /**
     * Read directly by the tests to find views and fragments.
     */
    static MainActivity main;
    private static ActivityController<MainActivity> controller;

    private OpenChat() {
    }

    static MainActivity start() {
        controller = AppHost.start();
        main = controller.get();
        return main;
    }

    /** After AppHost.boot(). */
    static MessageDetailFragment open(String from, String body) throws Exception {
        AppHost.deliverSms(from, body);
        return openNewest();
    }

    static MessageDetailFragment openNewest() {
        RecyclerView threads = (RecyclerView) start().findViewById(R.id.rv_sms);
        // Position 0 is the newest thread, the one whose SMS arrived last.
        threads.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHost.idle();
        return main.messageDetailFragment;
    }

    static void tap(MessageDetailFragment chat, int id) {
        chat.getView().findViewById(id).performClick();
        AppHost.idle();
    }

    static View panel() {
        // The detail fragment's more-feature panel, which shows gallery, drawing pad or emoji.
        return main.messageDetailFragment.getView().findViewById(R.id.more_feature_view);
    }

    static void close() {
        // Tests that never started the activity call close too. Clearing the controller makes a
        // second close do nothing.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }
}
