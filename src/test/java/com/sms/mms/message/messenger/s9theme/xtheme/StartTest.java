/*
 * Boots the app, delivers the SMS given by the sms system property or a default list, starts
 * MainActivity, and checks the inbox against the installed theme. It also prints the decor view's
 * text and saves a PNG of it, so a command-line run can show what the start looks like. Native
 * graphics and a fixed 360x640 dp mdpi screen give the drawn view real pixels.
 */
package com.sms.mms.message.messenger.s9theme.xtheme;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sms.mms.message.messenger.s9theme.xtheme.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: SplashActivity installs the bundled theme and opens MainActivity with the inbox.
 * Also the README's start command (-Dtest=StartTest, -Dsms="number:text;number:text"): it prints
 * what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartTest {
    @Test
    public void splashInstallsThemeAndOpensThemedInbox() throws Exception {
        AppHost.boot();
        // Entries are split on ';' and empty ones skipped; each splits at its first ':', so the
        // text may itself contain colons.
        String sms = System.getProperty("sms",
                "+15550001111:Are we still on for lunch?;+15550002222:Running late;+15550001111:Table for two at noon");
        // A thread's row shows its newest text: the last one given for each number.
        Map<String, String> texts = new LinkedHashMap<>();
        for (String one : sms.split(";")) {
            if (!one.isEmpty()) {
                // put replaces the earlier text for a repeated number: with the default list,
                // +15550001111 ends as "Table for two at noon" and +15550002222 as "Running late".
                texts.put(one.substring(0, one.indexOf(':')), one.substring(one.indexOf(':') + 1));
                AppHost.deliverSms(one.substring(0, one.indexOf(':')), one.substring(one.indexOf(':') + 1));
            }
        }
        MainActivity main = AppHost.start().get();
        // The edit bar hides itself 500 ms after it is built and slides out in 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = main.getWindow().getDecorView();
        String shown = AppHost.screenText(screen);
        System.out.println("--- the screen shows ---\n" + shown + "------------------------");
        // Sized to the laid-out decor view; the quality of 100 has no effect for PNG, which is
        // lossless.
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        // A relative path, resolved against the test run's working directory.
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            png.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());

        // theme_path is used as a prefix, with the file name appended directly.
        assertTrue(new File(ContextSessionData.getInstance().theme_path + "theme.json").exists());
        JSONObject toolbar = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("toolbar").getJSONObject("inbox_toolbar");
        TextView title = (TextView) main.findViewById(R.id.inbox_toolbar).findViewById(R.id.tv_title);
        // The title's colour must equal the parsed tv_title_color of the theme's inbox_toolbar
        // entry.
        assertEquals(Color.parseColor(toolbar.getString("tv_title_color")), title.getCurrentTextColor());
        RecyclerView threads = (RecyclerView) main.findViewById(R.id.rv_sms);
        assertTrue(threads.getAdapter().getItemCount() >= 1);
        for (String text : texts.values()) {
            // Each number's newest text must appear on screen; the text doubles as the failure
            // message.
            assertTrue(text, shown.contains(text));
        }
        assertFalse(shown.contains("Read All"));
    }
}
