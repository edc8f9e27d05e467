/*
 * Drives the conversation screen's attachment features through the UI and checks the MMS that
 * reaches the radio. Native graphics and a fixed mdpi 360x640 screen make bitmaps real pixel data,
 * so bytes and widths can be compared. boot registers Gallery as the provider for the MediaStore
 * authority, and photo() adds files to its images list. Each test opens a chat through OpenChat,
 * picks an attachment, calls send(), then reads the newest image part back with sentImage(). close
 * ends the activity after each test.
 */
package com.sms.mms.message.messenger.s9theme.xtheme;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sms.mms.message.messenger.s9theme.xtheme.activity.MainActivity;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.MessageDetailFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.FileUltils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MMS from a conversation's more-feature panel: gallery, camera, handwriting GIF, emoji sticker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MmsTest {
    /**
     * The provider built in boot, which lists the files that photo() adds.
     */
    private Gallery gallery;
    /**
     * Set by openGallery or by each test; send() taps this fragment's send button.
     */
    private MessageDetailFragment chat;

    @Before
    public void boot() throws Exception {
        AppHost.boot();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Creating the provider with a ProviderInfo for MediaStore.AUTHORITY registers it, so
        // queries the app makes there reach Gallery.
        gallery = Robolectric.buildContentProvider(Gallery.class).create(info).get();
    }

    private byte[] photo(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // A solid blue 40x30 bitmap, saved as a PNG in the files directory.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect on the bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        gallery.images.add(file);
        // The bytes are read back from the file, so callers compare sent data with the exact file
        // on disk.
        return Files.readAllBytes(file.toPath());
    }

    private static int emojiWidth() throws Exception {
        // Decodes the first emoji asset directly to get the width that previews and stickers must
        // match.
        return BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getAssets().open("emoticons/emoji1.png")).getWidth();
    }

    private static void pickFirstEmoji(View panel) {
        ((ViewGroup) ((ViewGroup) panel.findViewById(R.id.emoticons_pager)).getChildAt(0)).getChildAt(0).performClick();
        AppHost.idle();
    }

    @After
    public void close() {
        OpenChat.close();
    }

    /** Taps send and waits for the radio to take the MMS (a drawing is encoded to a GIF first). */
    private void send() {
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        // Only the identity of the last-sent parameters is kept, and the loop below waits for it
        // to change.
        Object before = radio.getLastSentMultimediaMessageParams();
        OpenChat.tap(chat, R.id.imv_send_btn);
        // Up to 40 idle rounds, stopping as soon as a new parameters object appears.
        for (int i = 0; i < 40 && radio.getLastSentMultimediaMessageParams() == before; i++) {
            AppHost.idle();
        }
        // Fails if 40 rounds pass without a new MMS send.
        assertNotSame(before, radio.getLastSentMultimediaMessageParams());
    }

    /** The newest image part in the MMS store: its content type (into type[0]) and its bytes. */
    private static byte[] sentImage(String[] type) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Only parts with an image content type are read, newest first by descending _id.
        try (Cursor part = resolver.query(Uri.parse("content://mms/part"), new String[]{"_id", "ct"},
                "ct LIKE ?", new String[]{"image/%"}, "_id DESC")) {
            assertTrue(part.moveToFirst());
            type[0] = part.getString(1);
            // The bytes are read through the part's own content URI.
            return FileUltils.getBytes(resolver.openInputStream(Uri.parse("content://mms/part/" + part.getLong(0))));
        }
    }

    private RecyclerView openGallery() throws Exception {
        // An incoming SMS creates the thread. The camera button then opens the panel that holds
        // the gallery list.
        chat = OpenChat.open("+15550003333", "Send me a picture");
        OpenChat.tap(chat, R.id.imv_camera);
        return (RecyclerView) OpenChat.panel().findViewById(R.id.rv_gallery);
    }

    @Test
    public void galleryImageGoesOutAsMms() throws Exception {
        byte[] beach = photo("beach.png");
        // Position 0 is the camera header (see cameraPhotoGoesOutAsMms), so position 1 is the
        // first gallery image, beach.png.
        openGallery().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ll_item_gallery_top).performClick();
        AppHost.idle();
        // Left and opened again, the same picture picked anew goes out, labelled as the PNG it is.
        OpenChat.main.findViewById(R.id.imv_back).performClick();
        AppHost.idle();
        Store.row(OpenChat.main, 0).performClick();
        AppHost.idle();
        chat = OpenChat.main.messageDetailFragment;
        OpenChat.tap(chat, R.id.imv_camera);
        ((RecyclerView) OpenChat.panel().findViewById(R.id.rv_gallery)).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ll_item_gallery_top).performClick();
        AppHost.idle();
        send();
        String[] type = new String[1];
        // The sent part holds the file's bytes unchanged, and its content type is image/png.
        assertArrayEquals(beach, sentImage(type));
        assertEquals("image/png", type[0]);
        // The picture went out, so a plain text after it may be delayed.
        OpenChat.tap(chat, R.id.imv_delay);
        ((SeekBar) chat.getView().findViewById(R.id.sTime)).setProgress(2);
        OpenChat.tap(chat, R.id.tv_ok);
        assertEquals("2 minutes", ((TextView) chat.getView().findViewById(R.id.tv_time_delay)).getText().toString());
    }

    @Test
    public void cameraPhotoGoesOutAsMms() throws Exception {
        // Position 0 of the gallery list is the camera header.
        openGallery().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_header_camera).performClick();
        Intent camera = shadowOf(OpenChat.main).getNextStartedActivityForResult().intent;
        // Other activities started for a result are skipped until the image-capture intent is
        // found.
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction())) {
            camera = shadowOf(OpenChat.main).getNextStartedActivityForResult().intent;
        }
        byte[] shot = photo("shot.png");
        // The photo bytes are written to the Uri that the capture intent passed in EXTRA_OUTPUT.
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver()
                .openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(shot);
        }
        // The result carries no data intent, so the picture can only come from that output Uri.
        shadowOf(OpenChat.main).receiveResult(camera, Activity.RESULT_OK, null);
        AppHost.idle();
        send();
        assertArrayEquals(shot, sentImage(new String[1]));
    }

    @Test
    public void handwritingGoesOutAsGif() throws Exception {
        chat = OpenChat.open("+15550003333", "Draw me something");
        OpenChat.tap(chat, R.id.imv_hand_draw);
        View pad = OpenChat.panel().findViewById(R.id.hand_writing_canvas);
        // One stroke starts at (10,10), takes 20 moves of (+5,+3) each to (110,70), and lifts at
        // (110,70).
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 20; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 10 + 5 * i, 10 + 3 * i, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 110, 70, 0));
        OpenChat.panel().findViewById(R.id.im_paint_sent).performClick();
        // Two seconds of main-looper time pass after the paint-send tap, before send() is called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        send();
        String[] type = new String[1];
        byte[] gif = sentImage(type);
        assertEquals("image/gif", type[0]);
        // The first six bytes hold the GIF89a signature, confirming the drawing was encoded as a
        // GIF.
        assertEquals("GIF89a", new String(gif, 0, 6, "US-ASCII"));
        // The decoded GIF is 200 pixels wide.
        assertEquals(200, BitmapFactory.decodeByteArray(gif, 0, gif.length).getWidth());
    }

    @Test
    public void emojiStickerGoesOutAsMms() throws Exception {
        chat = OpenChat.open("+15550003333", "Send me a smile");
        OpenChat.tap(chat, R.id.imv_emoji);
        pickFirstEmoji(OpenChat.panel());
        ImageView preview = (ImageView) chat.getView().findViewById(R.id.imTabTextMms);
        // The preview's intrinsic width equals the emoji asset's width.
        assertEquals(emojiWidth(), preview.getDrawable().getIntrinsicWidth());
        send();
        String[] type = new String[1];
        byte[] sticker = sentImage(type);
        // The sticker goes out as image/jpeg and keeps the emoji asset's width.
        assertEquals("image/jpeg", type[0]);
        assertEquals(emojiWidth(), BitmapFactory.decodeByteArray(sticker, 0, sticker.length).getWidth());
    }

    /** The new-message panel loaded the emoji asset as a file path and its preview stayed blank. */
    @Test
    public void newMessageEmojiShowsItsPreview() throws Exception {
        // Compose starts from the main screen's new-message button instead of an open thread, so
        // the check runs on newMessageFragment's own views.
        MainActivity main = OpenChat.start();
        main.findViewById(R.id.imv_new_message).performClick();
        AppHost.idle();
        View compose = main.newMessageFragment.getView();
        compose.findViewById(R.id.imv_emoji).performClick();
        AppHost.idle();
        pickFirstEmoji(compose);
        ImageView preview = (ImageView) compose.findViewById(R.id.imTabTextMms);
        assertEquals(emojiWidth(), preview.getDrawable().getIntrinsicWidth());
    }
}
