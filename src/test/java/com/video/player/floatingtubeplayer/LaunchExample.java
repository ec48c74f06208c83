package com.video.player.floatingtubeplayer;

import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app as Android would and prints what the overlay and the notification show. Not part
 * of the test run: see the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp")
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        RemoteView service = AppRun.launch().get();
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) AppRun.window().getLayoutParams();
        System.out.println("Overlay window: " + window.width + " x " + window.height + " at (" + window.x + ", " + window.y + ")");
        System.out.println("Player loaded: " + shadowOf(RemoteView.webView).getLastLoadedUrl());
        System.out.println("Notification: " + AppRun.nowPlaying(service));
    }
}
