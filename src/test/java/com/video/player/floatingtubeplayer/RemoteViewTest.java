/*
 * Drives the floating overlay with touches on its buttons and checks the window's layout params,
 * the toasts and the web view. setUp launches the app before each test, so each one starts from
 * the default 720 x 540 window. Every AppRun gesture puts the finger down at (100, 100). A gesture
 * to (toX, toY) therefore moves by (toX - 100, toY - 100). Tapping imglock toggles full screen,
 * and while it is on, dragging and resizing are refused with a toast.
 */
package com.video.player.floatingtubeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp")
public class RemoteViewTest {

    /**
     * Kept so tests can reach the service, destroy it or rotate it.
     */
    private ServiceController<RemoteView> controller;
    private View window;

    @Before
    public void setUp() throws Exception {
        controller = AppRun.launch();
        window = AppRun.window();
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    private void assertSize(int width, int height) {
        assertEquals(width + " x " + height, params().width + " x " + params().height);
    }

    private View view(int id) {
        return window.findViewById(id);
    }

    /**
     * Full screen is expected to fill the display's height less the status bar height that the
     * service itself reports.
     */
    private int fullScreenHeight() {
        return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels - controller.get().getStatusBarHeight();
    }

    @Test
    public void createdServiceFloatsThePlayerOfTheStoredVideo() throws Exception {
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, params().type);
        assertSize(720, 540);
        assertEquals(81, view(R.id.options).getLayoutParams().height);
        // With empty preferences the service loads this embed URL for P35eS__LG8g.
        assertEquals("http://www.youtube.com/embed/P35eS__LG8g?modestbranding=1&autohide=1&showinfo=0&controls=1",
                shadowOf(RemoteView.webView).getLastLoadedUrl());

        // Destroying first lets the second launch create a service that reads the new preferences;
        // a playlist is loaded as a watch URL with the list before the video id.
        controller.destroy();
        AppRun.application().getSharedPreferences("PlayingSong", 0).edit().putString("playingID", "kY2r9JpW0aQ")
                .putString("PlayListID", "list=PLabc").putBoolean("isPlaylist", true).commit();
        AppRun.launch();
        assertEquals("https://www.youtube.com/watch?list=PLabc&v=kY2r9JpW0aQ", shadowOf(RemoteView.webView).getLastLoadedUrl());
    }

    @Test
    public void dragMovesTheWindowUnlessFullScreen() {
        // Moving by (40, 60) leaves the window at x 40 and y 60, and dragging the close button
        // drags instead of stopping the service.
        AppRun.gesture(view(R.id.imgclose), 140, 160);
        assertEquals(40, params().x);
        assertEquals(60, params().y);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        // In full screen, a larger drag leaves x and y unchanged and shows a toast instead.
        AppRun.tap(view(R.id.imglock));
        AppRun.gesture(view(R.id.imgclose), 300, 300);
        assertEquals(40, params().x);
        assertEquals(60, params().y);
        assertEquals("Exit Full Screen To Move", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockTogglesFullScreen() {
        AppRun.tap(view(R.id.imglock));
        assertSize(1080, fullScreenHeight());
        assertTrue(fullScreenHeight() < 1920);
        assertEquals(R.drawable.lock, shadowOf(((ImageView) view(R.id.imglock)).getDrawable()).getCreatedFromResId());

        AppRun.tap(view(R.id.imglock));
        assertSize(720, 540);
        assertEquals(R.drawable.unlock, shadowOf(((ImageView) view(R.id.imglock)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void musicPlayerIsASquareWithoutVideo() {
        // Music mode shrinks the window to a 150 x 150 square, hides the video and disables
        // resizing; tapping the music view restores all three.
        AppRun.tap(view(R.id.imgmusic));
        assertSize(150, 150);
        assertEquals(View.GONE, view(R.id.content_container).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.music).getVisibility());
        assertFalse(view(R.id.resize).isEnabled());

        AppRun.tap(view(R.id.music));
        assertSize(720, 540);
        assertEquals(View.VISIBLE, view(R.id.content_container).getVisibility());
        assertTrue(view(R.id.resize).isEnabled());
    }

    @Test
    public void closeStopsTheServiceAndDestroyRemovesTheWindow() {
        // A tap on close stops the service. Destroying it then removes the window and replaces the
        // web client.
        AppRun.tap(view(R.id.imgclose));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        controller.destroy();
        assertNull(AppRun.window());
        assertFalse(shadowOf(RemoteView.webView).getWebViewClient() instanceof RemoteView.YoutubeWebViewClient);
    }

    @Test
    public void resizeFollowsTheFingerAndMinimisesSmallWindows() {
        // The finger moves by (60, 40), so 720 x 540 grows to 780 x 580.
        AppRun.gesture(view(R.id.resize), 160, 140);
        assertSize(780, 580);

        // A move of (0, -400) would bring the height from 580 to 180; instead the window is
        // minimised to the square with the video hidden.
        AppRun.gesture(view(R.id.resize), 100, -300);
        assertEquals("Window is Minimised", ShadowToast.getTextOfLatestToast());
        assertSize(150, 150);
        assertEquals(View.GONE, view(R.id.content_container).getVisibility());
    }

    @Test
    public void resizeIsRefusedInFullScreenWithOneToastAGesture() {
        // Two moves in one gesture still raise one toast; ShadowToast counts every toast in the
        // test, so the count of 1 also shows the lock tap raises none.
        AppRun.tap(view(R.id.imglock));
        View resize = view(R.id.resize);
        AppRun.touch(resize, MotionEvent.ACTION_DOWN, 100, 100);
        AppRun.touch(resize, MotionEvent.ACTION_MOVE, 150, 150);
        AppRun.touch(resize, MotionEvent.ACTION_MOVE, 200, 200);
        AppRun.touch(resize, MotionEvent.ACTION_UP, 200, 200);
        assertSize(1080, fullScreenHeight());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Exit Full Screen To Move", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationRefillsFullScreenOrRestoresTheVideoSize() {
        // In landscape, full screen takes the rotated 1920 pixel width. After unlocking and
        // resizing to 780 x 580, a turn back to portrait restores 720 x 540.
        AppRun.tap(view(R.id.imglock));
        rotate("+land");
        assertSize(1920, fullScreenHeight());

        AppRun.tap(view(R.id.imglock));
        AppRun.gesture(view(R.id.resize), 160, 140);
        rotate("+port");
        assertSize(720, 540);
    }

    /**
     * Changing qualifiers does not notify the service, so the test passes it the new configuration
     * itself.
     */
    private void rotate(String orientation) {
        RuntimeEnvironment.setQualifiers(orientation);
        controller.get().onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    }

    @Test
    public void lockScreenPausesAndResumesThePlayer() {
        // sendBroadcast queues delivery on the main looper, so it is idled before the web view is
        // checked.
        AppRun.application().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(RemoteView.webView).wasOnPauseCalled());
        assertFalse(shadowOf(RemoteView.webView).wasOnResumeCalled());

        // Any action other than screen off resumes the player, so USER_PRESENT resumes it.
        AppRun.application().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(RemoteView.webView).wasOnResumeCalled());

        // Once the service is destroyed, no receiver for ACTION_SCREEN_OFF may stay registered.
        controller.destroy();
        assertFalse(shadowOf(AppRun.application()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
    }
}
