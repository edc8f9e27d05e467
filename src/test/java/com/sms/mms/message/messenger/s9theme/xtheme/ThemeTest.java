/*
 * Tests the theme list loaded from the server, downloading a theme, applying it, and the zip
 * unpacking beneath both. openThemes walks from the inbox toolbar through settings to
 * ThemeFragment's grid. tapTheme opens a cell's dialog and checks its title, and changeTheme
 * confirms and returns the intent MainActivity restarts with. Applying a theme finishes
 * MainActivity, so the test builds a fresh one from that intent and reads the saved theme path by
 * re-initialising ContextSessionData.
 */
package com.sms.mms.message.messenger.s9theme.xtheme;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sms.mms.message.messenger.s9theme.xtheme.activity.MainActivity;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.setting.MyThemeFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.helper.MyHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Themes: the server's list, download, apply; the zip unpacking they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppHost.boot();
    }

    private static RecyclerView openThemes(MainActivity main) {
        main.findViewById(R.id.inbox_toolbar).findViewById(R.id.imv_setting).performClick();
        AppHost.idle();
        main.getSupportFragmentManager().findFragmentByTag("SettingFragment").getView().findViewById(R.id.ll_theme).performClick();
        AppHost.idle();
        RecyclerView grid = (RecyclerView) main.getSupportFragmentManager().findFragmentByTag("ThemeFragment")
                .getView().findViewById(R.id.rv_theme);
        // The server's list arrives asynchronously; waits up to 40 rounds for an adapter and at
        // least two laid-out cells.
        for (int i = 0; i < 40 && (grid.getAdapter() == null || grid.getChildCount() < 2); i++) {
            AppHost.idle();
        }
        return grid;
    }

    private static AlertDialog tapTheme(RecyclerView grid, int position, String expectedTitle) {
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppHost.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The title shows which path a tap took: the download question for a theme not yet
        // unpacked, "Are you sure" for one whose folder exists.
        assertEquals(expectedTitle, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /** The answer of Change Theme: MainActivity finishes and starts again. */
    private static Intent changeTheme(AlertDialog dialog, MainActivity main) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(main.isFinishing());
        // The restart intent, which callers use to build the next MainActivity.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void serverListShowsEachThemeWithItsThumbnail() {
        RecyclerView grid = openThemes(AppHost.start().get());
        // Thumbnails load after the list does; waits up to 20 rounds for the second cell's image.
        for (int i = 0; i < 20 && ((ImageView) grid.getChildAt(1).findViewById(R.id.imv_theme_thumbnail)).getDrawable() == null; i++) {
            AppHost.idle();
        }
        assertEquals(2, grid.getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) {
            RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(i);
            // Cells show the server's names in order: theme_1 at position 0, theme_2 at position
            // 1.
            assertEquals("theme_" + (i + 1), ((TextView) cell.itemView.findViewById(R.id.tv_theme_name)).getText().toString());
            assertNotNull(((ImageView) cell.itemView.findViewById(R.id.imv_theme_thumbnail)).getDrawable());
        }
    }

    @Test
    public void downloadApplyAndApplyDownloadedAtOnce() throws Exception {
        MainActivity main = AppHost.start().get();
        RecyclerView grid = openThemes(main);
        tapTheme(grid, 1, "Would you like to download the theme?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Folder where theme 2 is unpacked, used as a prefix: file names are appended to it
        // directly.
        String folder = MyThemeFragment.setUpFolderLink(app, 2);
        AlertDialog confirm = null;
        for (int i = 0; i < 40 && confirm == null; i++) {
            AppHost.idle();
            AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // The download is done once the latest dialog becomes the "Are you sure" confirm;
            // until then confirm stays null.
            confirm = "Are you sure".equals(shadowOf(latest).getTitle()) ? latest : null;
        }
        // The downloaded zip lies in the folder that holds the theme folder.
        File zip = new File(new File(folder).getParent(), "Theme_2.zip");
        assertTrue(zip.isFile());
        assertTrue(new File(folder + "theme.json").isFile());
        assertTrue(new File(folder + "bg.jpg").isFile());

        main = Robolectric.buildActivity(MainActivity.class, changeTheme(confirm, main)).setup().get();
        AppHost.idle();
        JSONObject theme = new JSONObject(new String(Files.readAllBytes(new File(folder + "theme.json").toPath()), "UTF-8"));
        int titleColor = Color.parseColor(theme.getJSONObject("toolbar").getJSONObject("inbox_toolbar").getString("tv_title_color"));
        assertEquals(titleColor, ((TextView) main.findViewById(R.id.inbox_toolbar).findViewById(R.id.tv_title)).getCurrentTextColor());
        ContextSessionData.init(app);
        // A fresh session read from preferences proves the applied path was saved.
        assertEquals(folder, ContextSessionData.getInstance().theme_path);

        assertTrue(zip.delete());
        // Makes theme 1 current again so that theme 2 can be applied a second time.
        ContextSessionData.getInstance().changeTheme(MyThemeFragment.setUpFolderLink(app, 1));
        grid = openThemes(main);
        // With the zip deleted but the folder kept, theme 2 goes straight to "Are you sure", and
        // applying uses the unpacked folder.
        Intent restart = changeTheme(tapTheme(grid, 1, "Are you sure"), main);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(folder, ContextSessionData.getInstance().theme_path);
        // Applying did not download the zip again.
        assertFalse(zip.exists());

        // Theme 1's download fails (its zip can't be written): the dialog closes, the theme is not taken as downloaded.
        assertTrue(new File(zip.getParent(), "Theme_1.zip").mkdir());
        grid = openThemes(Robolectric.buildActivity(MainActivity.class, restart).setup().get());
        tapTheme(grid, 0, "Would you like to download the theme?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The latest dialog after confirming is the download's progress dialog; waits up to 20
        // rounds for it to close.
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 20 && progress.isShowing(); i++) {
            AppHost.idle();
        }
        assertFalse(progress.isShowing());
        // Theme 1 still asks to download, so the failed attempt did not mark it as downloaded.
        tapTheme(grid, 0, "Would you like to download the theme?");
    }

    @Test
    public void unpackZipWritesUnderTheFolderAndRefusesEntriesOutsideIt() throws Exception {
        File dir = new File(app.getFilesDir(), "themes");
        dir.mkdirs();
        // Copies the stub server's theme_2.zip from the project directory; it unpacks into a
        // theme_2 folder.
        Files.copy(new File("stubs/server/themes/theme_2.zip").toPath(), new File(dir, "a.zip").toPath());
        // unpackZip takes the folder with a trailing '/' and the zip's name inside it, and returns
        // true on success.
        assertTrue(MyHelper.unpackZip(dir + "/", "a.zip"));
        assertTrue(new File(dir, "theme_2/theme.json").isFile());
        assertTrue(new File(dir, "theme_2/ic_back.png").isFile());

        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "b.zip")))) {
            // An entry whose name climbs out of the target folder with "..".
            out.putNextEntry(new ZipEntry("../escaped.json"));
            out.write('x');
        }
        // The unpack is refused with false, and nothing is written in the folder's parent.
        assertFalse(MyHelper.unpackZip(dir + "/", "b.zip"));
        assertFalse(new File(app.getFilesDir(), "escaped.json").exists());
    }
}
