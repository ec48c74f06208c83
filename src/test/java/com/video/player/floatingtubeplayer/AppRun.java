package com.video.player.floatingtubeplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import oembed.OembedServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Does Android's part for the tests and the launch example: launches MainActivity, starts the
 * service it asked for, and waits for the oEmbed fetches that the service starts.
 */
final class AppRun {

    private AppRun() {
    }

    static ServiceController<RemoteView> launch() throws Exception {
        OembedServer.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(application()).getNextStartedService();
        ServiceController<RemoteView> service = Robolectric.buildService(RemoteView.class, started).create().startCommand(0, 1);
        awaitFetches();
        return service;
    }

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** The overlay's root view, or null once it is removed. */
    static View window() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(application().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            if (view.findViewById(R.id.tray_opener) != null) {
                return view;
            }
        }
        return null;
    }

    /** A finger down on view at (100, 100), moved to (toX, toY) and lifted there. */
    static void gesture(View view, float toX, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
    }

    static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Waits for every oEmbed fetch started so far, then runs what they posted to the main thread. */
    static void awaitFetches() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("oEmbed fetch did not finish");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The foreground notification's views as they show, or null where there is none. */
    static View notificationViews(RemoteView service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification == null ? null : notification.contentView.apply(application(), new FrameLayout(application()));
    }

    /** The foreground notification's title and author as its views show them, or null. */
    static String nowPlaying(RemoteView service) {
        View views = notificationViews(service);
        if (views == null) {
            return null;
        }
        return ((TextView) views.findViewById(R.id.notifTitle)).getText() + " by "
                + ((TextView) views.findViewById(R.id.notifAuthor)).getText();
    }
}
