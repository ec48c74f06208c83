/*
 * Checks the foreground notification the service posts for the playing video, using the titles and
 * authors the local oEmbed server returns. AppRun.launch waits for the first fetch and runs what
 * it posted, so the notification can be read right after launch. A test that drives the web client
 * by hand has to call awaitFetches again before it reads the notification. AppRun reads the
 * notification by inflating its content views into a FrameLayout.
 */
package com.video.player.floatingtubeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import oembed.OembedServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp")
public class NotificationTest {

    @Test
    public void nowPlayingNotificationShowsTheStoredVideo() throws Exception {
        RemoteView service = AppRun.launch().get();
        // 20 is the foreground id; the close intent later carries the same 20 in its CLOSEIT
        // extra.
        assertEquals(20, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Morning Piano Session by Quiet Keys", AppRun.nowPlaying(service));
    }

    @Test
    public void fetchLeavesNoConnectionToTheServerOpen() throws Exception {
        AppRun.launch();
        // The machine's TCP sockets: none to the oEmbed server may stay established after the fetch.
        String server = String.format(":%04X", Integer.getInteger(OembedServer.PORT_PROPERTY));
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
            // Where a table does not exist, the loop reads an empty list and checks nothing.
            for (String line : Files.exists(Paths.get(table)) ? Files.readAllLines(Paths.get(table)) : new ArrayList<String>()) {
                String[] socket = line.trim().split("\\s+");
                // Column 2 is the remote address and column 3 the state, where "01" means
                // established. The header row never matches, and the line itself is the failure
                // message.
                assertFalse(line, socket[2].endsWith(server) && socket[3].equals("01"));
            }
        }
    }

    @Test
    public void unknownVideoPostsNoNotification() throws Exception {
        // The id is committed before launch so the new service reads it. The server answers it
        // with 404, and the service must then post nothing yet keep running.
        AppRun.application().getSharedPreferences("PlayingSong", 0).edit().putString("playingID", "unknown0000").commit();
        RemoteView service = AppRun.launch().get();
        assertNull(AppRun.nowPlaying(service));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void notificationFollowsTheVideoThatPlays() throws Exception {
        RemoteView service = AppRun.launch().get();
        WebViewClient client = shadowOf(RemoteView.webView).getWebViewClient();
        // The id is stored by onLoadResource and the page is finished before awaitFetches, so the
        // fetch for the new video has run when the notification is read.
        client.onLoadResource(RemoteView.webView, "https://m.youtube.com/watch?v=kY2r9JpW0aQ");
        client.onPageFinished(RemoteView.webView, "https://m.youtube.com/watch?v=kY2r9JpW0aQ");
        AppRun.awaitFetches();
        assertEquals("City Lights Live by Night Owls Band", AppRun.nowPlaying(service));
    }

    @Test
    public void closeButtonStopsTheServiceAndOtherStartsDoNot() throws Exception {
        ServiceController<RemoteView> controller = AppRun.launch();
        // Start ids 2 and 3 follow the 1 used by launch; a start without CLOSEIT must leave the
        // service running.
        controller.withIntent(new Intent(AppRun.application(), RemoteView.class)).startCommand(0, 2);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        // The click fires the button's pending intent, which Robolectric records as a started
        // service, so the test delivers it back through startCommand.
        AppRun.notificationViews(controller.get()).findViewById(R.id.notifClose).performClick();
        Intent close = shadowOf(AppRun.application()).getNextStartedService();
        assertEquals(20, close.getIntExtra("CLOSEIT", 0));
        controller.withIntent(close).startCommand(0, 3);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
