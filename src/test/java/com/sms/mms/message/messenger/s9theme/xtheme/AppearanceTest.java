/*
 * Drives the app end to end under Robolectric with native graphics, so blurred bitmaps have real
 * pixels to read. Each test boots a new host and puts two solid-colour images in a gallery
 * provider. It then delivers one incoming text and stores one sent reply to the same number, so a
 * conversation has a bubble on each side, and starts the app and opens its settings. Tests reach
 * the screens by tapping rows. They read results both from the views and from a ContextSessionData
 * re-created with init, which shows what was saved to preferences rather than what is only in
 * memory.
 */
package com.sms.mms.message.messenger.s9theme.xtheme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.sms.mms.message.messenger.s9theme.xtheme.activity.MainActivity;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.MyInboxFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bubble colours and the chat background, from the settings screen to the inbox and a conversation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppearanceTest {
    private Application app;
    /**
     * Registered under the media authority; setUp adds red.png and then green.png to its images.
     */
    private Gallery gallery;
    private MainActivity main;
    /**
     * The first controller, kept so a test can recreate its activity.
     */
    private ActivityController<MainActivity> started;

    @Before
    public void setUp() throws Exception {
        app = AppHost.boot();
        gallery = Robolectric.buildContentProvider(Gallery.class).create("media").get();
        gallery.images.add(image("red.png", Color.RED));
        gallery.images.add(image("green.png", Color.GREEN));
        // The incoming message, drawn as the left bubble.
        AppHost.deliverSms("+15550002222", "Hello there");
        ContentValues sent = new ContentValues();
        sent.put("address", "+15550002222");
        sent.put("body", "Hi back");
        // The sent message to the same address, drawn as the right bubble of the same
        // conversation.
        app.getContentResolver().insert(Uri.parse("content://sms/sent"), sent);
        started = AppHost.start();
        main = started.get();
        // The settings icon on the inbox toolbar; every test starts from the settings screen this
        // opens.
        main.findViewById(R.id.inbox_toolbar).findViewById(R.id.imv_setting).performClick();
        AppHost.idle();
    }

    private File image(String name, int color) throws Exception {
        // A 30 × 50 bitmap filled with one colour, saved as a PNG in the app's external files
        // directory.
        Bitmap bitmap = Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private View open(int settingRow, String tag) {
        // Taps a row of the screen tagged SettingFragment and returns the view of the screen it
        // opens, found by tag; an unknown tag makes getView throw a NullPointerException.
        main.getSupportFragmentManager().findFragmentByTag("SettingFragment").getView().findViewById(settingRow).performClick();
        AppHost.idle();
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static void tap(View screen, int id) {
        screen.findViewById(id).performClick();
        AppHost.idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, checking the view itself first, and returns the first match or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks the colour of grid cell (column, row) in the colour picker the row opens. */
    private static int pick(View screen, int row, int column, int cell) {
        // row is the settings row's view id; column and cell are indexes into the picker's grid.
        tap(screen, row);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ColorPickerView picker = find(dialog.getWindow().getDecorView(), ColorPickerView.class);
        // The picker's width is split into 12 cells: a width of 600 gives 50 px cells, so column
        // 3, cell 2 is touched at (175, 125).
        float size = picker.getWidth() / 12f;
        // Only an ACTION_UP is dispatched, at the cell's centre.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, (column + 0.5f) * size, (cell + 0.5f) * size, 0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Returns the picker's selected colour after the dialog closes, so the checks compare with
        // what was actually picked rather than a guessed colour.
        return picker.getSelectedColor();
    }

    private static int preview(View screen, int id) {
        // The cast expects a preview whose background is a plain ColorDrawable; any other drawable
        // throws a ClassCastException.
        return ((ColorDrawable) screen.findViewById(id).getBackground()).getColor();
    }

    /** The bubble (background, text colour) of the conversation's message with this text. */
    private static int[] bubble(RecyclerView messages, String text) {
        // Only attached rows are searched, so the message must be on screen.
        for (int i = 0; i < messages.getChildCount(); i++) {
            View item = messages.getChildAt(i);
            TextView content = (TextView) item.findViewById(R.id.message_content);
            if (content.getText().toString().equals(text)) {
                GradientDrawable background = (GradientDrawable) item.findViewById(R.id.ll_message_container).getBackground();
                // The bubble's fill comes from the default of the GradientDrawable's colour state
                // list, and the text colour from the TextView.
                return new int[]{background.getColor().getDefaultColor(), content.getCurrentTextColor()};
            }
        }
        throw new AssertionError(text + " not shown");
    }

    private static View openConversation(MainActivity main) {
        ((RecyclerView) main.findViewById(R.id.rv_sms)).getChildAt(0).performClick();
        // Four idle calls, about 900 ms of sleeps in all, let the conversation load before the
        // fragment is read.
        for (int i = 0; i < 4; i++) {
            AppHost.idle();
        }
        return main.getSupportFragmentManager().findFragmentByTag(MainActivity.MESSAGE_DETAIL_FRAGMENT).getView();
    }

    @Test
    public void fourBubbleColoursShownInPreviewsAndConversationThenReset() {
        View screen = open(R.id.ll_bubble, "ChangeBubbleColorFragment");
        // Each row opens its own picker dialog; the returned colours are what the checks below
        // expect.
        int leftText = pick(screen, R.id.ll_left_bubble_text, 0, 11);
        int leftBg = pick(screen, R.id.ll_left_bubble, 3, 2);
        int rightText = pick(screen, R.id.ll_right_bubble_text, 0, 0);
        int rightBg = pick(screen, R.id.ll_right_bubble, 8, 5);
        assertEquals(leftText, preview(screen, R.id.left_bubble_text_view));
        assertEquals(leftBg, preview(screen, R.id.left_bubble_view));
        assertEquals(rightText, preview(screen, R.id.right_bubble_text_view));
        assertEquals(rightBg, preview(screen, R.id.right_bubble_view));
        tap(screen, R.id.imv_back);

        // The colours must reach a conversation opened after leaving the screen, not only the
        // previews.
        RecyclerView messages = (RecyclerView) openConversation(main).findViewById(R.id.rv_message_detail);
        assertEquals(leftBg, bubble(messages, "Hello there")[0]);
        assertEquals(leftText, bubble(messages, "Hello there")[1]);
        assertEquals(rightBg, bubble(messages, "Hi back")[0]);
        assertEquals(rightText, bubble(messages, "Hi back")[1]);

        screen = open(R.id.ll_bubble, "ChangeBubbleColorFragment");
        // Reset is checked on the previews for the backgrounds and on saved preferences for the
        // text colours.
        tap(screen, R.id.ll_reset_to_default);
        assertEquals(0xffe5e5ea, preview(screen, R.id.left_bubble_view));
        assertEquals(0xff007aff, preview(screen, R.id.right_bubble_view));
        // A fresh init re-reads preferences, so these checks pass only if the reset was saved,
        // with the values resetBubbleColorsToDefault sets.
        ContextSessionData.init(app);
        assertEquals(0xff000000, ContextSessionData.getInstance().bubble_left_text_color);
        assertEquals(0xffffffff, ContextSessionData.getInstance().bubble_right_text_color);
    }

    /** Confirms the picked image; Set Blur Radius (at radius) or Close; follows MainActivity's restart. */
    private void confirmBackground(Integer radius) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        AlertDialog blur = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A null radius means Close. Otherwise the seek bar is set one below the radius the tests
        // then expect to be saved: 4 for a radius of 5.
        if (radius != null) {
            ((SeekBar) blur.findViewById(R.id.sbBetVal)).setProgress(radius - 1);
        }
        blur.getButton(radius != null ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        // Confirming makes MainActivity finish and start itself again; the restart's intent is
        // taken from the finished activity.
        assertTrue(main.isFinishing());
        // The blurred picture can be ready before the first layout: the theme's own must not cover it then.
        ActivityController<MainActivity> restarted = Robolectric.buildActivity(MainActivity.class,
                shadowOf(main).getNextStartedActivity()).create().start().resume();
        main = restarted.get();
        shown(inbox());
        restarted.visible();
        AppHost.idle();
    }

    /** The colour in the middle of what an image view shows. */
    private static int shown(View screen) {
        ImageView overlay = (ImageView) screen.findViewById(R.id.imv_overlay);
        // Waits up to 20 idle calls, about 4.5 s of sleeps, for a decoded bitmap.
        for (int i = 0; i < 20 && !(overlay.getDrawable() instanceof BitmapDrawable); i++) {
            AppHost.idle();
        }
        Drawable drawable = overlay.getDrawable();
        if (drawable == null) {
            // No image at all reads as 0, transparent black, which near turns into black.
            return 0;
        }
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 10, 10);
        // Draws the drawable scaled into a 10 × 10 bitmap and reads the centre pixel (5, 5).
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(5, 5);
    }

    /** The colour rounded to full channels, e.g. a blurred red reads as Color.RED. */
    private static int near(int color) {
        // Each channel becomes 255 from 128 up and 0 below: (230, 40, 20) becomes (255, 0, 0),
        // which is Color.RED.
        return Color.rgb(Color.red(color) / 128 * 255, Color.green(color) / 128 * 255, Color.blue(color) / 128 * 255);
    }

    private View inbox() {
        // Returns the first MyInboxFragment found, or null if none is attached.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyInboxFragment) {
                return fragment.getView();
            }
        }
        return null;
    }

    @Test
    public void cameraPhotoBlurredBehindInboxAndConversation() throws Exception {
        // The background screen is also tagged ChangeBubbleColorFragment.
        View screen = open(R.id.ll_background, "ChangeBubbleColorFragment");
        tap(screen, R.id.ll_camera);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Writes the red image to the URI the app passed as EXTRA_OUTPUT, as a camera app would.
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Files.copy(gallery.images.get(0).toPath(), out);
        }
        // The screen is rebuilt (a rotation) while the camera is open.
        main = started.recreate().get();
        // The result goes to the recreated activity, which must still know where the photo was
        // written.
        shadowOf(main).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent());
        AppHost.idle();

        confirmBackground(5);
        ContextSessionData.init(app);
        // Expects the photo as a file URI of the gallery's third image, after red and green.
        assertEquals(Uri.fromFile(gallery.images.get(2)).toString(), ContextSessionData.getInstance().backgroundImageUri);
        assertEquals(5, ContextSessionData.getInstance().blurRadius);
        assertTrue(ContextSessionData.getInstance().customBackgroundOn);
        // The blurred red must show both behind the inbox and in a conversation.
        assertEquals(Color.RED, near(shown(inbox())));
        assertEquals(Color.RED, near(shown(openConversation(main))));
    }

    @Test
    public void libraryAndGalleryPicksThenSwitchOff() {
        View screen = open(R.id.ll_background, "ChangeBubbleColorFragment");
        tap(screen, R.id.ll_photo_library);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The row starts a chooser; the document picker intent is wrapped in its EXTRA_INTENT.
        Intent library = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, library.getAction());
        Uri green = Uri.parse("content://media/external/images/media/2");
        // The result is matched to the chooser intent, the one actually started for a result.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(green));
        AppHost.idle();
        confirmBackground(null);
        // The content URI is saved as given, while the gallery pick below saves a plain file path.
        assertEquals(green.toString(), ContextSessionData.getInstance().backgroundImageUri);
        assertEquals(Color.GREEN, near(shown(inbox())));

        main.findViewById(R.id.inbox_toolbar).findViewById(R.id.imv_setting).performClick();
        AppHost.idle();
        screen = open(R.id.ll_background, "ChangeBubbleColorFragment");
        RecyclerView grid = (RecyclerView) screen.findViewById(R.id.rv_gallery);
        // With the two images from setUp the grid reports two entries, and position 1 is expected
        // to give the red image's path.
        assertEquals(2, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.idle();
        confirmBackground(null);
        assertEquals(gallery.images.get(0).getPath(), ContextSessionData.getInstance().backgroundImageUri);
        assertEquals(Color.RED, near(shown(inbox())));

        main.findViewById(R.id.inbox_toolbar).findViewById(R.id.imv_setting).performClick();
        AppHost.idle();
        screen = open(R.id.ll_background, "ChangeBubbleColorFragment");
        // Turning the switch off shows switch_off at once; the saved flag is checked only after
        // leaving the screen.
        tap(screen, R.id.ll_background_enable);
        assertEquals(R.drawable.switch_off, shadowOf(((ImageView) screen.findViewById(R.id.imv_background_enable)).getDrawable()).getCreatedFromResId());
        tap(screen, R.id.imv_back);
        // Leaving the screen restarts MainActivity, as a background pick does.
        assertTrue(main.isFinishing());
        ContextSessionData.init(app);
        assertFalse(ContextSessionData.getInstance().customBackgroundOn);
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppHost.idle();
        // With the custom background off, the inbox must no longer show the red picture.
        assertNotEquals(Color.RED, near(shown(inbox())));
    }
}
