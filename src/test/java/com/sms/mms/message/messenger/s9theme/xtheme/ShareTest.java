/*
 * Tests the share panels of a conversation opened through OpenChat: the map panel's location link,
 * the YouTube search panel, and link preview cards in message bubbles. Native graphics and a fixed
 * 360x640 dp mdpi screen give the views a real layout, so rows and cards can be found and clicked.
 * Panel and preview data come from a server and arrive on other threads. The tests therefore idle
 * in bounded loops of at most 40 rounds until the expected rows or visibility appear. Each test
 * closes its chat afterwards.
 */
package com.sms.mms.message.messenger.s9theme.xtheme;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sms.mms.message.messenger.s9theme.xtheme.fragment.MessageDetailFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing from a conversation: my location as a map link, a YouTube video link; a URL's preview card. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ShareTest {
    /**
     * The link the map panel should insert; its daddr coordinates are the position placeDevice
     * sets.
     */
    private static final String MAP_LINK = "https://www.google.com/maps?saddr=My+Location&daddr=48.8584,2.2945";

    @Before
    public void boot() throws Exception {
        AppHost.boot();
    }

    @After
    public void close() {
        OpenChat.close();
    }

    private static void placeDevice() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8584);
        here.setLongitude(2.2945);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow reports 48.8584, 2.2945 as the last known GPS location, the same numbers as
        // in MAP_LINK.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private static String composed(MessageDetailFragment chat) {
        return ((EditText) chat.getView().findViewById(R.id.edt_message_input)).getText().toString();
    }

    /** Idles until the list shows rows (the server answers on other threads). */
    private static RecyclerView rows(RecyclerView list, int count) {
        // At most 40 idle rounds; the assert after the loop fails if the count never matches,
        // rather than looping forever.
        for (int i = 0; i < 40 && list.getAdapter().getItemCount() != count; i++) {
            AppHost.idle();
        }
        assertEquals(count, list.getAdapter().getItemCount());
        return list;
    }

    @Test
    public void mapPanelSharesMyLocationAsLink() throws Exception {
        placeDevice();
        MessageDetailFragment chat = OpenChat.open("+15550004444", "Where are you?");
        OpenChat.tap(chat, R.id.imv_map);
        // The share row writes the link into the message input; it is not sent.
        OpenChat.panel().findViewById(R.id.ll_share_location_container).performClick();
        AppHost.idle();
        assertTrue(composed(chat).contains(MAP_LINK));
    }

    /** After the user grants location, the map panel reads the location then. */
    @Test
    public void mapPanelTakesLocationAfterTheGrant() throws Exception {
        placeDevice();
        MessageDetailFragment chat = OpenChat.open("+15550004444", "Where are you?");
        Application app = RuntimeEnvironment.getApplication();
        // Denied before the panel opens, so the first tap on share requests the permission and
        // inserts nothing.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OpenChat.tap(chat, R.id.imv_map);
        View share = OpenChat.panel().findViewById(R.id.ll_share_location_container);
        share.performClick();
        AppHost.idle();
        assertEquals("", composed(chat));

        // The request code of the app's own permission request is reused so the result reaches the
        // handler that asked.
        int request = shadowOf(OpenChat.main).getLastRequestedPermission().requestCode;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The test grants the permission and delivers the result to the activity itself, as the
        // user's answer would.
        OpenChat.main.onRequestPermissionsResult(request, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.idle();
        // The same share view is tapped again, and the link now appears, so the location is read
        // after the grant and not only when the panel opened.
        share.performClick();
        AppHost.idle();
        assertTrue(composed(chat).contains(MAP_LINK));
    }

    @Test
    public void youtubeSearchInsertsTappedVideoLink() throws Exception {
        MessageDetailFragment chat = OpenChat.open("+15550005555", "Any good video?");
        OpenChat.tap(chat, R.id.imv_youtube);
        // With no search term, the panel lists 3 recommended videos.
        RecyclerView videos = rows((RecyclerView) OpenChat.panel().findViewById(R.id.rv_youtube), 3);
        EditText search = (EditText) OpenChat.panel().findViewById(R.id.edt_search_youtube);
        // Cleared while a search runs: the recommendations come back; a tap on a row in refresh does nothing.
        View row = videos.findViewHolderForAdapterPosition(0).itemView;
        search.setText("rain");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        search.setText("");
        // Tapped after the search was cleared, while the list refreshes; the input must stay
        // empty.
        row.performClick();
        rows(videos, 3);
        assertEquals(View.VISIBLE, videos.getVisibility());
        assertEquals("", composed(chat));
        search.setText("guitar");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The guitar search returns one video; the extra idle binds its row before its text is
        // read.
        rows(videos, 1);
        AppHost.idle();
        RecyclerView.ViewHolder video = videos.findViewHolderForAdapterPosition(0);
        assertTrue(AppHost.screenText(video.itemView).contains("Guitar basics"));
        video.itemView.performClick();
        AppHost.idle();
        // Tapping the row inserts that video's watch link into the input.
        assertTrue(composed(chat).contains("https://www.youtube.com/watch?v=vid0guit03"));
    }

    @Test
    public void urlInBubbleShowsPreviewCardAndOpens() throws Exception {
        String url = AppHost.server.getBaseUrl() + "/pages/card.html";
        MessageDetailFragment chat = OpenChat.open("+15550006666", "Lunch here? " + url);
        RecyclerView bubbles = (RecyclerView) chat.getView().findViewById(R.id.rv_message_detail);
        View bubble = bubbles.findViewHolderForAdapterPosition(0).itemView;
        TextView title = (TextView) bubble.findViewById(R.id.preview_title);
        // The card fills in only after the page is fetched; waits until the title shows, for at
        // most 40 rounds.
        for (int i = 0; i < 40 && title.getVisibility() != View.VISIBLE; i++) {
            AppHost.idle();
        }
        String card = AppHost.screenText(bubble.findViewById(R.id.preview_link));
        assertTrue(card, card.contains("Harbor Cafe") && card.contains("Fresh bread and coffee by the water"));

        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser for ACTION_VIEW on this url, so the link's click has an activity to
        // resolve.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(browse, browser);
        TextView text = (TextView) bubble.findViewById(R.id.message_content);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        Intent opened = shadowOf(OpenChat.main).getNextStartedActivity();
        // Other activities may be started first; the loop skips ahead to the first ACTION_VIEW
        // intent.
        while (!Intent.ACTION_VIEW.equals(opened.getAction())) {
            opened = shadowOf(OpenChat.main).getNextStartedActivity();
        }
        assertEquals(Uri.parse(url), opened.getData());
    }

    /** A link whose page can't be read shows no card. */
    @Test
    public void unreadableLinkShowsNoCard() throws Exception {
        MessageDetailFragment chat = OpenChat.open("+15550006666", "See " + AppHost.server.getBaseUrl() + "/pages/gone.html");
        View bubble = ((RecyclerView) chat.getView().findViewById(R.id.rv_message_detail)).findViewHolderForAdapterPosition(0).itemView;
        View loading = bubble.findViewById(R.id.loading);
        // Waits while the loading indicator shows; once it is gone, the whole preview container
        // must be GONE.
        for (int i = 0; i < 40 && loading.getVisibility() == View.VISIBLE; i++) {
            AppHost.idle();
        }
        assertEquals(View.GONE, bubble.findViewById(R.id.fl_content_container).getVisibility());
    }
}
