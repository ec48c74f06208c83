/*
 * Checks that launching MainActivity starts the floating service, and how its four URL parsers and
 * the service's web client handle video and playlist URLs. Tests that touch the overlay or the web
 * client call AppRun.launch first. It starts the local oEmbed server, launches the activity,
 * creates the service from the intent the activity sent, and waits for the fetches. Only after
 * that do RemoteView.webView and the overlay window exist for the test to use. The parser test
 * calls the static methods directly and needs no launch.
 */
package com.video.player.floatingtubeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp")
public class MainActivityTest {

    @Test
    public void launchStartsTheFloatingPlayer() {
        // setup() runs the activity's creation, so onCreate has already called startService;
        // Robolectric records that intent instead of running the service, and
        // getNextStartedService hands it back.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(AppRun.application()).getNextStartedService();
        assertEquals(RemoteView.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void goToAppOpensMainActivityInANewTask() throws Exception {
        AppRun.launch();
        AppRun.tap(AppRun.window().findViewById(R.id.imggotoapp));
        Intent opened = shadowOf(AppRun.application()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // A service has no task of its own, so an activity started from it is only shown when
        // FLAG_ACTIVITY_NEW_TASK is set.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void webClientStoresTheVideoAndPlaylistThatPlay() throws Exception {
        AppRun.launch();
        WebViewClient client = shadowOf(RemoteView.webView).getWebViewClient();
        SharedPreferences playing = AppRun.application().getSharedPreferences("PlayingSong", 0);

        // getBoolean defaults to the opposite of the expected value, so a missing key fails the
        // assertion instead of passing by default.
        client.onLoadResource(RemoteView.webView, "https://m.youtube.com/watch?v=kY2r9JpW0aQ");
        assertEquals("kY2r9JpW0aQ", playing.getString("playingID", null));
        assertFalse(playing.getBoolean("isPlaylist", true));

        // The playlist is stored with its "list=" key, as extractPlayList returns it, and the flag
        // turns true.
        client.onLoadResource(RemoteView.webView, "https://m.youtube.com/watch?v=P35eS__LG8g&list=PLab_c-1&index=2");
        assertEquals("P35eS__LG8g", playing.getString("playingID", null));
        assertEquals("list=PLab_c-1", playing.getString("PlayListID", null));
        assertTrue(playing.getBoolean("isPlaylist", false));

        // "feature=playlist" holds no "list=" substring, so no playlist is found and the flag
        // falls back to false.
        client.onLoadResource(RemoteView.webView, "https://m.youtube.com/watch?v=kY2r9JpW0aQ&feature=playlist");
        assertEquals("kY2r9JpW0aQ", playing.getString("playingID", null));
        assertFalse(playing.getBoolean("isPlaylist", true));
    }

    @Test
    public void parsersFindIdsInEachFormAndFallBack() {
        assertEquals("kY2r9JpW0aQ", MainActivity.extractYTId("https://youtu.be/kY2r9JpW0aQ"));
        assertEquals("kY2r9JpW0aQ", MainActivity.extractYTId("http://www.youtube.com/embed/kY2r9JpW0aQ?controls=1"));

        // "short" has 5 characters where YT_ID needs 11, so extractYTId fails, while getIDfromURL
        // takes the text after "v=" up to "&". The list follows "#" rather than "?" or "&", so
        // PLAYLIST misses it, but valueAfter finds "list=" and takes "PLodd" to the end.
        String odd = "https://m.youtube.com/watch?v=short&app=desktop#list=PLodd";
        assertNull(MainActivity.extractYTId(odd));
        assertEquals("short", MainActivity.getIDfromURL(odd));
        assertNull(MainActivity.extractPlayList(odd));
        assertEquals("list=PLodd", MainActivity.getListIDfromURL(odd));

        // The URL holds neither "v=" nor "list=", so all four parsers return null.
        String none = "https://www.youtube.com/results?search_query=piano";
        assertNull(MainActivity.extractYTId(none));
        assertNull(MainActivity.getIDfromURL(none));
        assertNull(MainActivity.extractPlayList(none));
        assertNull(MainActivity.getListIDfromURL(none));
    }
}
