package com.video.player.floatingtubeplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity {

    // An 11-character video id after "v=" (first or later parameter), "youtu.be/" or "embed/".
    private static final Pattern YT_ID = Pattern.compile("(?:[?&]v=|youtu\\.be/|embed/)([\\w-]{11})(?![\\w-])");
    // The playlist parameter, returned with its "list=" key as RemoteView stores it.
    private static final Pattern PLAYLIST = Pattern.compile("[?&](list=[\\w-]+)");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, RemoteView.class));
    }

    public static String extractYTId(String url) {
        Matcher matcher = YT_ID.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    public static String getIDfromURL(String url) {
        return valueAfter(url, "v=");
    }

    public static String extractPlayList(String url) {
        Matcher matcher = PLAYLIST.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    public static String getListIDfromURL(String url) {
        String id = valueAfter(url, "list=");
        return id == null ? null : "list=" + id;
    }

    /**
     * What follows key up to the next "&" or the end, or null where key is missing.
     */
    private static String valueAfter(String url, String key) {
        int start = url.indexOf(key);
        if (start < 0) {
            return null;
        }
        start += key.length();
        int end = url.indexOf('&', start);
        return end < 0 ? url.substring(start) : url.substring(start, end);
    }
}
