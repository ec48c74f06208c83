package com.video.player.floatingtubeplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Pauses the floating player when the screen goes off and resumes it when the screen comes back
 * on or the user unlocks.
 */
public class LockScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            RemoteView.webView.onPause();
        } else {
            RemoteView.webView.onResume();
        }
    }
}
