/*
 * Sets up the device around the app under Robolectric and offers the tests' entry points. boot
 * prepares a host server once per JVM, resets the event bus, creates the SMS and contacts
 * provider, makes the app the default SMS package, grants the permissions and binds the send
 * service; start then walks the launcher into MainActivity. deliverSms feeds a built SMS to the
 * receiver, idle drains the main looper between background waits, and screenText reads the visible
 * texts. boot must run before start or deliverSms, because the provider and service they reach are
 * created there.
 */
package com.sms.mms.message.messenger.s9theme.xtheme;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.sms.mms.message.messenger.s9theme.xtheme.activity.MainActivity;
import com.sms.mms.message.messenger.s9theme.xtheme.activity.SplashActivity;
import com.sms.mms.message.messenger.s9theme.xtheme.receiver.delivery.IncomingSmsReceiver;
import com.sms.mms.message.messenger.s9theme.xtheme.service.HeadlessSmsSendService;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;

import host.HostServer;
import host.SmsStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/** The host's part for the start and the tests: the device's stores, the radio, the servers, the user's grants. */
public final class AppHost {
    /**
     * Created on the first boot and then shared by every later test in the JVM.
     */
    public static HostServer server;
    public static SmsStoreProvider store;
    /**
     * Built once per boot; binding to HeadlessSmsSendService returns this instance's binder.
     */
    public static HeadlessSmsSendService sendService;

    /**
     * The radio: a one-SIM GSM line without IMS, so the platform splits texts itself (the SDK 35
     * SmsManager asks the absent ISms service for both).
     */
    @Implements(SmsManager.class)
    public static class ShadowRadio extends ShadowSmsManager {
        @Implementation
        protected boolean isImsSmsSupported() {
            return false;
        }

        @Implementation
        protected int getSubscriptionId() {
            // Answers with the default SMS subscription id, whatever subscription the manager was
            // made for.
            return SubscriptionManager.getDefaultSmsSubscriptionId();
        }
    }

    private AppHost() {
    }

    public static Application boot() throws Exception {
        if (server == null) {
            server = new HostServer(new File("stubs/server"));
            server.start();
            // Both host properties point at the one local server's base URL.
            System.setProperty("themes.host", server.getBaseUrl());
            System.setProperty("youtube.host", server.getBaseUrl());
        }
        // Each test is a new app process: the event bus of earlier ones, with their screens on it, is gone.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        // One provider answers all four authorities, which are separated by semicolons.
        info.authority = "mms-sms;sms;mms;com.android.contacts";
        store = Robolectric.buildContentProvider(SmsStoreProvider.class).create(info).get();
        // Makes the app the default SMS package as the platform sees it.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        // Reports the overlay permission as granted.
        ShadowSettings.setCanDrawOverlays(true);
        sendService = Robolectric.buildService(HeadlessSmsSendService.class).create().get();
        // bindService for this intent then connects to sendService's binder instead of creating a
        // new service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, HeadlessSmsSendService.class),
                new ComponentName(app, HeadlessSmsSendService.class), sendService.onBind(null));
        return app;
    }

    /** Starts the launcher as the user does and follows it into MainActivity. */
    public static ActivityController<MainActivity> start() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The intent SplashActivity started is reused, so any extras it set reach MainActivity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        return main;
    }

    /** Runs the main looper until the background tasks' results have come back to it. */
    public static void idle() {
        // Fifteen rounds with 15 ms sleeps give background threads about 225 ms in all to post
        // their results, and each round runs whatever they posted.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** An SMS as the radio delivers it: a 3GPP SMS-DELIVER PDU in an SMS_DELIVER intent. */
    public static void deliverSms(String from, String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // The plus only chooses the type-of-address byte. The digits are written without it, and
        // the length byte counts digits: 11 for +15550002222.
        String digits = from.replace("+", "");
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        // Digits go in swapped pairs, with an F filling an odd count: 15550002222 becomes
        // 15550002222F, and the pair 1,5 is written as 0x51.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write((Character.digit(padded.charAt(i + 1), 16) << 4) | Character.digit(padded.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x00);
        pdu.write(new byte[]{0x62, 0x21, 0x21, 0x21, 0x00, 0x00, 0x00});
        // stringToGsm7BitPacked writes the septet count first, then the packed text, which
        // together fill the user-data length and data.
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(body));
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        // The receiver is called directly, not through a broadcast, and then the looper is
        // drained.
        new IncomingSmsReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
        idle();
    }

    /** The texts the screen shows, in view order; views wholly outside the window are not seen. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        View window = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Only attached views are tested against the window: a view at x = -300 with width 300
        // ends at 0 and is skipped, while detached views are always read.
        if (view.isAttachedToWindow() && (at[0] >= window.getWidth() || at[1] >= window.getHeight()
                || at[0] + view.getWidth() <= 0 || at[1] + view.getHeight() <= 0)) {
            return;
        }
        // Empty texts are left out; each text ends with a newline, in depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
