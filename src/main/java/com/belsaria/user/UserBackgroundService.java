/*
 * Runs a poll loop on the main looper's Handler. Each run reads the server URL and user id from
 * app_prefs, starts a MainActivity.WorkerThread with the last check time, and schedules itself
 * again after MainActivity.POLL_INTERVAL. Replies come back through onNotificationReceived, which
 * keeps the new time for the next round. When MainActivity.showNewNotifications reports more than
 * zero shown, it plays the custom_notif sound once.
 */
package com.belsaria.user;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONArray;

// Polls api.php for the stored user while the app is away, and shows what is new with a sound
public class UserBackgroundService extends Service implements Runnable, NotifReceiver {
    private Handler pollerHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts empty, and each reply's time replaces it, so every round passes on the time from the
     * round before.
     */
    private String lastCheckTime = "";
    private boolean polling = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One poll loop, however often the service is started
        if (!polling) {
            polling = true;
            pollerHandler.post(this);
        }
        return START_STICKY;
    }

    @Override
    public void run() {
        SharedPreferences prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        String pageUrl = prefs.getString("server_url", getString(R.string.default_url));
        String baseApiUrl = pageUrl.substring(0, pageUrl.lastIndexOf('/') + 1) + "api.php";
        String userId = prefs.getString("current_user_id", "");
        new MainActivity.WorkerThread(this, baseApiUrl, userId, lastCheckTime).start();
        pollerHandler.postDelayed(this, MainActivity.POLL_INTERVAL);
    }

    public void onNotificationReceived(String newTime, JSONArray notifs) {
        lastCheckTime = newTime;
        if (MainActivity.showNewNotifications(this, notifs) > 0) {
            MediaPlayer player = MediaPlayer.create(this, R.raw.custom_notif);
            if (player != null) {
                player.setOnCompletionListener(new SoundReleaseListener());
                player.start();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending run ends the loop, but it does not stop a WorkerThread that has
        // already started.
        pollerHandler.removeCallbacks(this);
    }
}
