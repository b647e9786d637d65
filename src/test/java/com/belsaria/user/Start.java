package com.belsaria.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webserver.WebServer;

// The start command (README): the app on Robolectric as a phone runs it, against the stand-in
// server on stubs/example, for the user given as -DuserId. Not part of the test command.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        WebServer server = new WebServer(Paths.get("stubs/example"), 0);
        MainActivityTest.prefs("server_url", server.url());
        MainActivity activity = MainActivityTest.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        MainActivityTest.page(activity).setUserId(System.getProperty("userId", "u1"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(UserBackgroundService.class, service).create().startCommand(0, 1);
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("page: " + shadowOf(MainActivityTest.webView(activity)).getLastLoadedUrl());
        for (Notification n : MainActivityTest.posted()) {
            System.out.println("notification: " + MainActivityTest.title(n) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        server.stop();
    }
}
