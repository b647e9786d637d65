package com.belsaria.user;

import org.json.JSONArray;

// Takes what WorkerThread polled, on the main thread: MainActivity and UserBackgroundService
interface NotifReceiver {
    void onNotificationReceived(String newTime, JSONArray notifs);
}
