/*
 * Runs a floating video player as an Android service. On creation it listens for screen and
 * user-present broadcasts, reads the current video or playlist ID from the "PlayingSong"
 * preferences, and adds an overlay window whose WebView loads a YouTube page. Touch listeners
 * drag, resize, enlarge to full screen ("locked"), shrink to a square mini player, open
 * MainActivity or stop the service. The WebView client writes every watched ID back to those
 * preferences, and each finished page starts an AsyncTask that fetches oEmbed data and a
 * thumbnail, then posts a foreground notification whose close button stops the service.
 */
package com.video.player.floatingtubeplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started (not bound) service owning one overlay window; the listeners below share videoLoder,
 * params and isLocked, so any size change must go through updateViewLayout with that same params
 * object.
 */
public class RemoteView extends Service {

    /**
     * Application context, set in onCreate and used for toasts and the notification builder.
     */
    private Context mContext;

    private RelativeLayout frame;
    private WindowManager windowManager;
    /**
     * Root overlay view added to the window manager; sizes are written to its layout params and
     * then applied with updateViewLayout.
     */
    private RelativeLayout videoLoder;

    /**
     * Serves three roles: the value of the CLOSEIT extra that stops the service, the close
     * PendingIntent's request code, and the foreground notification ID.
     */
    private static final int PAUSE = 20;

    /**
     * Static, so the reference outlives an instance; onDestroy detaches its client and stops
     * loading.
     */
    static WebView webView;
    private AudioManager audio;

    /**
     * The single window params object: dragging changes x and y, resizing changes width and
     * height, and every updateViewLayout call passes it.
     */
    private WindowManager.LayoutParams params;

    /**
     * True while the window fills the screen; dragging and resizing are refused then, and
     * setMusicPlayer or an unlock tap resets it.
     */
    private Boolean isLocked = false;
    boolean isMusicPlayer;
    LockScreenReceiver lockScreenReceiver;
    /**
     * Read side of the "PlayingSong" file; the editor below writes the same file, so IDs saved by
     * the WebView client are read by later page loads and oEmbed requests.
     */
    private SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    NotificationCompat.Builder notificationBuilder;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without extras, leaves the service running.
        if (intent != null && intent.getExtras() != null) {
            int killit = intent.getExtras().getInt("CLOSEIT");
            // getInt returns 0 when CLOSEIT is absent, so only the notification's close intent,
            // which carries PAUSE, stops the service; onDestroy then removes the overlay.
            if (killit == PAUSE) {
                this.stopSelf();
            }
        }
        return flags;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Lock Screen Stuff
        lockScreenReceiver = new LockScreenReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Registration here is paired with unregisterReceiver in onDestroy; unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        registerReceiver(lockScreenReceiver, filter);

        mContext = this.getApplicationContext();
        sharedPreferences = mContext.getSharedPreferences("PlayingSong", Activity.MODE_PRIVATE);
        // A separate editor on the same preferences file, kept for the commits done in
        // YoutubeWebViewClient.onLoadResource.
        editor = getApplicationContext().getSharedPreferences("PlayingSong", Activity.MODE_PRIVATE).edit();

        // Fetches title, author and thumbnail for the saved video (or the default ID when none is
        // saved); the notification posted in onPostExecute moves the service to the foreground.
        new startActivityNotif().execute("https://www.youtube.com/oembed?url=http://www.youtube.com/watch?v=" + sharedPreferences.getString("playingID", "P35eS__LG8g") + "&format=json");


        // Runs after the preferences are opened because the overlay's first URL is built from the
        // saved IDs.
        this.createyoutubeView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(lockScreenReceiver);
        if (videoLoder != null) {
            // Removes the overlay so the window does not stay on screen after the service ends.
            windowManager.removeView(videoLoder);
        }

        if (webView != null) {
            // Swapping in a plain WebViewClient first means clearing the page no longer triggers
            // YoutubeWebViewClient, which would write preferences and start another notification
            // task.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl("");
            webView.stopLoading();
        }

    }

    private void createyoutubeView() {

        windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        LayoutInflater layoutInflater = LayoutInflater.from(this);

        // Inflated with a null root, so its layout params are set explicitly on the next line.
        videoLoder = (RelativeLayout) layoutInflater.inflate(R.layout.video_player, null);


        // The overlay window below is TYPE_PHONE and not focusable, so key input keeps going to
        // whatever is behind it; it starts at MATCH_PARENT and is resized right after addView.
        videoLoder.setLayoutParams(new RelativeLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
        // Window parameters for the floating overlay
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        frame = (RelativeLayout) videoLoder.findViewById(R.id.frame);

        frame.setVisibility(View.INVISIBLE);

        webView = (WebView) videoLoder.findViewById(R.id.tray_opener);
        // This client logs navigations and saves the IDs of watch pages into the preferences.
        webView.setWebViewClient(new YoutubeWebViewClient());
        //Set useragent to mimic android
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");
        webView.setWebChromeClient(new WebChromeClient());
        // JavaScript is turned on so the loaded page's scripts run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true); // Enable caching

        // Hardware layer on KitKat and later, software layer below
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        if (sharedPreferences.getBoolean("isPlaylist", false)) {
            webView.loadUrl("https://www.youtube.com/watch?" + sharedPreferences.getString("PlayListID", "list=PL2E2FA6F41120FD6D") + "&v=" + sharedPreferences.getString("playingID", ""));
        } else {
            // A single video uses the embed page with controls shown and branding and info hidden.
            webView.loadUrl("http://www.youtube.com/embed/" + sharedPreferences.getString("playingID", "P35eS__LG8g") + "?modestbranding=1&autohide=1&showinfo=0&controls=1");
        }
        // Top-left gravity makes params.x and params.y offsets from the screen's top-left corner,
        // which MovingView relies on.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.windowAnimations = android.R.style.Animation_Translucent;

        windowManager.addView(videoLoder, params);


        // Both sizes come from the screen width: for widthPixels 1080 the window is 720 wide and
        // 540 high.
        int screenWidth = (int) (Resources.getSystem().getDisplayMetrics().widthPixels / 1.5);
        int screenHeight = Resources.getSystem().getDisplayMetrics().widthPixels / 2;

        videoLoder.getLayoutParams().width = screenWidth;
        videoLoder.getLayoutParams().height = screenHeight;
        // The options bar gets 15% of the smaller side: 540 < 720, so (int)(540 * 1.5) / 10 = 810
        // / 10 = 81 px.
        if (screenHeight < screenWidth) {
            videoLoder.findViewById(R.id.options).getLayoutParams().height = (int) (screenHeight * 1.5) / 10;
        } else {
            videoLoder.findViewById(R.id.options).getLayoutParams().height = (int) (screenWidth * 1.5) / 10;
        }
        videoLoder.findViewById(R.id.options).setBackgroundResource(R.drawable.border);
        windowManager.updateViewLayout(videoLoder, params);

        Display display = windowManager.getDefaultDisplay();
        final Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        }

        try {

            // Each view gets its own MovingView, so drag start points are tracked per view; a
            // short tap runs that view's action in ACTION_UP, and a longer movement only drags.
            videoLoder.findViewById(R.id.imggotoapp).setOnTouchListener(new MovingView());
            videoLoder.findViewById(R.id.music).setOnTouchListener(new MovingView());

            videoLoder.findViewById(R.id.imglock).setOnTouchListener(new MovingView());
            videoLoder.findViewById(R.id.imgmusic).setOnTouchListener(new MovingView());
            videoLoder.findViewById(R.id.imgclose).setOnTouchListener(new MovingView());
            // The resize handle takes a different listener that changes width and height instead
            // of position.
            videoLoder.findViewById(R.id.resize).setOnTouchListener(new ResizeTouchListener());
            videoLoder.setOnTouchListener(new MovingView());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shrinks to a square mini player whose side is "minifloatsize" from the "SettingsOfApp"
     * preferences (150 px by default), showing the music view over the whole window and hiding
     * content_container.
     */
    private void setMusicPlayer() {
        int size = getApplicationContext().getSharedPreferences("SettingsOfApp", Activity.MODE_PRIVATE).getInt("minifloatsize", 150);
        // Leaving full screen here means a minimized window can be dragged again.
        isLocked = false;
        ((ImageView) videoLoder.findViewById(R.id.imglock)).setImageResource(R.drawable.unlock);
        videoLoder.getLayoutParams().height = size;
        videoLoder.getLayoutParams().width = size;
        videoLoder.findViewById(R.id.music).setVisibility(View.VISIBLE);
        videoLoder.findViewById(R.id.music).getLayoutParams().height = size;
        videoLoder.findViewById(R.id.music).getLayoutParams().width = size;
        videoLoder.findViewById(R.id.content_container).setVisibility(View.GONE);
        windowManager.updateViewLayout(videoLoder, params);
        // A disabled view does not pass touches to its OnTouchListener, so the mini player cannot
        // be resized; setVideoPlayer re-enables the handle.
        videoLoder.findViewById(R.id.resize).setEnabled(false);
        isMusicPlayer = false;
    }

    /**
     * Restores the default video layout (720 by 540 for a 1080 px wide screen) and leaves the mini
     * player; it does not touch isLocked, so callers clear it themselves.
     */
    private void setVideoPlayer() {
        int screenWidth = (int) (Resources.getSystem().getDisplayMetrics().widthPixels / 1.5);
        int screenHeight = Resources.getSystem().getDisplayMetrics().widthPixels / 2;
        videoLoder.getLayoutParams().width = screenWidth;
        videoLoder.getLayoutParams().height = screenHeight;
        // The options height is recomputed only when it is under 50 px, so a larger height set
        // earlier is kept.
        if (videoLoder.findViewById(R.id.options).getLayoutParams().height < 50) {
            if (screenHeight < screenWidth) {
                videoLoder.findViewById(R.id.options).getLayoutParams().height = (int) (screenHeight * 1.5) / 10;
            } else {
                videoLoder.findViewById(R.id.options).getLayoutParams().height = (int) (screenWidth * 1.5) / 10;
            }
        }
        videoLoder.findViewById(R.id.music).setVisibility(View.GONE);
        videoLoder.findViewById(R.id.content_container).setVisibility(View.VISIBLE);
        windowManager.updateViewLayout(videoLoder, params);
        videoLoder.findViewById(R.id.resize).setEnabled(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On either orientation, a locked window is refilled from the current display metrics;
        // otherwise the default video size is restored, which also leaves mini player mode.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (isLocked) {
                videoLoder.getLayoutParams().width = Resources.getSystem().getDisplayMetrics().widthPixels;
                // Full-screen height leaves out the status bar; params.x and params.y are not
                // reset here.
                videoLoder.getLayoutParams().height = Resources.getSystem().getDisplayMetrics().heightPixels - getStatusBarHeight();
                windowManager.updateViewLayout(videoLoder, params);
            } else {
                setVideoPlayer();
            }

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (isLocked) {
                videoLoder.getLayoutParams().width = Resources.getSystem().getDisplayMetrics().widthPixels;
                videoLoder.getLayoutParams().height = Resources.getSystem().getDisplayMetrics().heightPixels - getStatusBarHeight();
                windowManager.updateViewLayout(videoLoder, params);
            } else {
                setVideoPlayer();
            }

        }
    }

    /**
     * Looks up the platform's status_bar_height dimension; getIdentifier returns 0 when it is
     * absent, and then 0 is returned.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Drag-or-tap listener: ACTION_DOWN records the window position and raw touch point,
     * ACTION_MOVE moves the window by the finger's offset, and ACTION_UP treats small movement as
     * a tap on the view's button.
     */
    public class MovingView implements View.OnTouchListener {
        private int initialX;
        private int initialY;
        private float initialTouchX;
        private float initialTouchY;
        private float zoomX;
        private float zoomY;
        private float initialX2;
        private float initialY2;
        WindowManager.LayoutParams windowParams = params;
        int dragOffset = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Masking drops the pointer index, so actions from multi-touch gestures still match
            // the cases below.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {


                case MotionEvent.ACTION_DOWN:


                    initialX = params.x;
                    initialY = params.y;

                    // Raw screen coordinates are used because the view moves under the finger, so
                    // view-relative coordinates would drift during a drag.
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();

                    // Consuming ACTION_DOWN is what makes the view receive the later MOVE and UP
                    // events.
                    return true;
                case MotionEvent.ACTION_UP:


                    // Movement over 30 px on either axis counts as a drag: down at (100,100) and
                    // up at (125,100) is a tap, up at (131,100) is a drag. A drag while locked
                    // only shows a toast, since ACTION_MOVE did not move the window.
                    if (initialTouchX + 30 < event.getRawX() || initialTouchX - 30 > event.getRawX() || initialTouchY + 30 < event.getRawY() || initialTouchY - 30 > event.getRawY()) {
                        if (isLocked) {
                            Toast.makeText(mContext, "Exit Full Screen To Move", Toast.LENGTH_LONG).show();
                        }
                    } else {

                        switch (v.getId()) {
                            case R.id.imglock:
                                // Locking fills the screen width and the height below the status
                                // bar without changing x or y; unlocking returns to the default
                                // video size.
                                if (!isLocked) {
                                    ((ImageView) videoLoder.findViewById(R.id.imglock)).setImageResource(R.drawable.lock);
                                    videoLoder.getLayoutParams().width = Resources.getSystem().getDisplayMetrics().widthPixels;
                                    videoLoder.getLayoutParams().height = Resources.getSystem().getDisplayMetrics().heightPixels - getStatusBarHeight();
                                    windowManager.updateViewLayout(videoLoder, params);
                                    isLocked = true;
                                } else {
                                    ((ImageView) videoLoder.findViewById(R.id.imglock)).setImageResource(R.drawable.unlock);
                                    setVideoPlayer();
                                    isLocked = false;
                                }
                                break;
                            case R.id.imggotoapp:
                                Intent startMain = new Intent(RemoteView.this, MainActivity.class);
                                // An activity started from a service context needs
                                // FLAG_ACTIVITY_NEW_TASK.
                                startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(startMain);
                                break;
                            case R.id.imgmusic:
                                setMusicPlayer();

                                break;
                            case R.id.music:
                                // Tapping the mini player's music view restores the video layout.
                                setVideoPlayer();
                                break;

                            case R.id.imgclose:
                                // Stopping the service runs onDestroy, which removes the overlay
                                // and unregisters the receiver.
                                stopSelf();
                                break;


                        }

                    }

                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!isLocked) {
                        Log.w("MOVE VIDEO", "X=" + params.x + " Y=" + params.y);
                        // New position is start plus finger offset: window at (50,80), down at raw
                        // (300,400), moved to (360,380) gives x=110, y=60.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                        windowManager.updateViewLayout(videoLoder, params);
                    }
                    return true;

            }
            // Other actions, such as ACTION_CANCEL, are not consumed.
            return false;
        }

    }

    /**
     * Limits the "Exit Full Screen To Move" toast to once per resize gesture while locked;
     * ACTION_UP resets it.
     */
    Boolean exitToastShown = false;

    /**
     * Drag-to-resize listener for the resize handle: width and height follow the finger's offset
     * from where the touch began.
     */
    class ResizeTouchListener implements View.OnTouchListener {

        float initialWidth, initialHeight;
        float initialTouchX, initialTouchY;

        /**
         * The size check runs on every event before the switch, so once either side drops under
         * 200 px the next touch switches to the mini player and the event is not consumed.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Too small to resize: fall back to the mini player
            if (videoLoder.getLayoutParams().height < 200 || videoLoder.getLayoutParams().width < 200) {
                Toast.makeText(mContext, "Window is Minimised", Toast.LENGTH_LONG).show();
                setMusicPlayer();
                return false;
            }
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:

                    // The starting size is read from the shared params, which the later MOVE
                    // events add to.
                    initialWidth = params.width;
                    initialHeight = params.height;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    Log.w("init touch", "X=" + initialTouchX + " Y=" + initialTouchY);
                    Log.w("init height", "X=" + initialWidth + " Y=" + initialHeight);

                    return true;
                case MotionEvent.ACTION_UP:
                    exitToastShown = false;
                    // Reapplies the final size and clears the toast flag for the next gesture.
                    windowManager.updateViewLayout(videoLoder, params);
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if (!isLocked) {
                        // Size is the starting size plus the finger offset: 720 by 540 dragged by
                        // (+100, -40) becomes 820 by 500.
                        params.width = (int) (initialWidth + (int) (event.getRawX() - initialTouchX));
                        params.height = (int) (initialHeight + (int) (event.getRawY() - initialTouchY));
                        Log.w("init touch", "X=" + event.getRawX() + " Y=" + event.getRawY());
                        Log.w("height", "X=" + params.width + " Y=" + params.height);
                        // The options bar is resized only while under 70 px; for 820 by 500, 500 <
                        // 820 gives (int)(500 * 1.5) / 10 = 75 px.
                        if (videoLoder.findViewById(R.id.options).getLayoutParams().height < 70) {
                            if (params.height < params.width) {
                                videoLoder.findViewById(R.id.options).getLayoutParams().height = (int) (params.height * 1.5) / 10;
                            } else {
                                videoLoder.findViewById(R.id.options).getLayoutParams().height = (int) (params.width * 1.5) / 10;
                            }
                        }
                        windowManager.updateViewLayout(videoLoder, params);
                    } else if (!exitToastShown) {
                        exitToastShown = true;
                        Toast.makeText(mContext, "Exit Full Screen To Move", Toast.LENGTH_LONG).show();
                    }

                    return true;

            }

            return false;

        }
    }

    /**
     * Client that saves the video and playlist IDs of watch URLs the page loads, and refreshes the
     * notification after every page finishes.
     */
    class YoutubeWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Log.w("URL override", url + " is loading");


            // The default WebViewClient result lets the WebView load the URL itself instead of
            // handing it to another app.
            return super.shouldOverrideUrlLoading(webView, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {

            Log.w("onLoad URL", url);
            // Every loaded resource is checked; only watch URLs with a v= parameter update the
            // saved IDs.
            if (url.contains("youtube.com/watch") && url.contains("v=")) {
                String idBy = null;
                String idList = null;
                // For URLs with a list, extractPlayList and extractYTId are tried first, with
                // getListIDfromURL and getIDfromURL used when they return null.
                if (url.contains("list")) {
                    idList = MainActivity.extractPlayList(url);
                    Log.w("idList", "Reg=" + idList);
                    if (idList == null) {
                        idList = MainActivity.getListIDfromURL(url);
                    }


                    idBy = MainActivity.extractYTId(url);
                    Log.w("IDBy", "Reg=" + idBy);
                    if (idBy == null) {
                        idBy = MainActivity.getIDfromURL(url);
                    }

                }
                // Without a playlist ID the video ID is worked out again and saved as a single
                // video, clearing playlist mode.
                if (idList == null) {

                    idBy = MainActivity.extractYTId(url);
                    Log.w("IDBy", "Reg=" + idBy);
                    if (idBy == null) {
                        idBy = MainActivity.getIDfromURL(url);
                    }
                    editor.putString("playingID", idBy);
                    editor.putBoolean("isPlaylist", false);

                    // commit writes at once, so the next oEmbed request and the next overlay
                    // creation read the new ID.
                    editor.commit();
                } else {
                    editor.putString("playingID", idBy);
                    editor.putString("PlayListID", idList);
                    // Playlist mode makes the next createyoutubeView load the watch URL with both
                    // IDs instead of the embed page.
                    editor.putBoolean("isPlaylist", true);
                    Log.w("DATA", "playID=" + idBy + "\nPlaylistID" + idList);
                    editor.commit();
                }
            }


            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            Log.w("URL onPageFinished", url + " is loading");
            // Each finished page fetches metadata for the saved playingID, so the notification
            // follows the video the user moved to.
            new startActivityNotif().execute("https://www.youtube.com/oembed?url=http://www.youtube.com/watch?v=" + sharedPreferences.getString("playingID", "P35eS__LG8g") + "&format=json");
            super.onPageFinished(view, url);
        }

    }


    /**
     * Raw AsyncTask taking one URL string and returning the oEmbed body, or null when the request
     * fails; the thumbnail field carries the bitmap from the background thread to onPostExecute.
     */
    class startActivityNotif extends AsyncTask {
        Bitmap thumbnail;
        InputStream input;

        private startActivityNotif() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a worker thread, since network calls on the main thread throw
            // NetworkOnMainThreadException.
            return fetchOembed((String) params[0]);
        }

        @Override
        protected void onPostExecute(Object string) {
            // Runs on the main thread, where the notification is built and startForeground is
            // called.
            showNotification((String) string);

        }

        /**
         * Reads the whole response into a string, parses thumbnail_url, then downloads and decodes
         * that image into thumbnail. A JSONException skips only the thumbnail and still returns
         * the body; a bad URL or an IOException, including one during the thumbnail download, ends
         * with null.
         */
        protected String fetchOembed(String... params) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(params[0]);

                // Create the request, and open the connection
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.connect();

                // Read the input stream into a String
                InputStream inputStream = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
                    // But it does make debugging a *lot* easier if you print out the completed
                    // buffer for debugging.

                    buffer.append(line + "\n");
                    Log.d("Response: ", "> " + line);

                }
                String r = buffer.toString();
                // The thumbnail is fetched only for a non-empty body.
                if (r != null && !r.equals("") && !r.isEmpty()) {

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(r);
                        HttpURLConnection connection = (HttpURLConnection) new URL(jsonObject.getString("thumbnail_url")).openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        input = connection.getInputStream();
                        // decodeStream returns null when the bytes cannot be decoded, leaving the
                        // notification icon bitmap null.
                        thumbnail = BitmapFactory.decodeStream(input);
                        input.close();
                        connection.disconnect();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return buffer.toString();


            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // Network failure: no response, fall through to null
            } finally {
                // The finally block disconnects and closes the reader on every path, including the
                // return inside try.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }

            }
            return null;
        }

        /**
         * Posts the foreground notification from the oEmbed JSON; a null or empty body, or missing
         * "title" or "author_name", returns without one.
         */
        protected void showNotification(String json) {
            // build the foreground notification

            super.onPostExecute(json);


            if (json != null && !json.equals("") && !json.isEmpty()) {

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(json);
                    // notification title
                    String title = jsonObject.getString("title");
                    String author = jsonObject.getString("author_name");
                    RemoteViews remote = new RemoteViews(getPackageName(), R.layout.notif_widget);

                    notificationBuilder = new NotificationCompat.Builder(mContext).setContent(remote);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        notificationBuilder.setSmallIcon(R.drawable.logo);
                    } else {
                        notificationBuilder.setSmallIcon(R.drawable.logo);
                    }

                    // The close button restarts this service with CLOSEIT set to PAUSE, which
                    // onStartCommand turns into stopSelf.
                    final Intent closeintent = new Intent(getApplicationContext(), RemoteView.class);
                    closeintent.putExtra("CLOSEIT", PAUSE);
                    PendingIntent pIntent = PendingIntent.getService(getApplicationContext(), PAUSE, closeintent, 0);
                    remote.setOnClickPendingIntent(R.id.notifClose, pIntent);
                    // Uses the bitmap fetchOembed stored in this task's field before onPostExecute
                    // ran.
                    remote.setImageViewBitmap(R.id.notifIcon, thumbnail);
                    remote.setTextViewText(R.id.notifAuthor, author);
                    remote.setTextViewText(R.id.notifTitle, title);

                    // The ID stays the same on every call, so each new notification replaces the
                    // one posted before.
                    startForeground(PAUSE, notificationBuilder.build());


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

    }

}
