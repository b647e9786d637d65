/*
 * Robolectric tests of UserBackgroundService against a WebServer whose folder holds FOR_U1, using
 * MainActivityTest's helpers for prefs, posting and awaiting. setUp gives every MediaPlayer a 300
 * ms length and records each one created, so a test can count the sounds played and follow each
 * player's state.
 */
package com.belsaria.user;

import static com.belsaria.user.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import webserver.WebServer;

@RunWith(RobolectricTestRunner.class)
public class UserBackgroundServiceTest {
    // Newer than any last_check, so that every round gets the same reply
    static final String FOR_U1 = "[{\"id\":\"7\",\"user_id\":\"u1\",\"time\":\"2999-01-01 00:00:00\",\"title\":\"Paid\",\"body\":\"b\"},"
            + "{\"user_id\":\"u1\",\"time\":\"2999-01-01 00:00:00\",\"title\":\"\",\"body\":\"No id\"}]";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    WebServer server;
    final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        prefs("current_user_id", "u1");
        server = serve(folder, FOR_U1, 0);
        // A 300 ms length with no preparation delay lets a started player complete within the one
        // second that the first test idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // Started as MainActivity starts it: twice, for one poll loop
    void startService() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserBackgroundService.class);
        Robolectric.buildService(UserBackgroundService.class, intent).create().startCommand(0, 1).startCommand(0, 2);
    }

    @Test
    public void servicePostsEachNotificationOnceWithTheSound() throws Exception {
        startService();
        await(() -> posted().size() == 2);
        // The entry with an empty title is posted under Belsaria, as the sorted list shows.
        assertEquals(List.of("Belsaria", "Paid"), List.of(title(posted().get(0)), title(posted().get(1))).stream().sorted().toList());
        // Only one player for two notifications: the sound plays once for a reply that has
        // anything new, not once per notification.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // The next round gets both notifications again, since their time is later than any
        // current_time; the test expects no new post and no new player, so the repeated reply must
        // count as nothing new.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.POLL_INTERVAL));
        await(null);
        assertEquals(2, posted().size());
        assertEquals(1, players.size());
    }

    @Test
    public void serviceLeavesWhatTheActivityShowed() throws Exception {
        // The activity polls first and posts both notifications; the service's own round then
        // posts nothing and plays no sound, so what counts as already shown holds across the
        // activity and the service.
        launch(new Intent(Intent.ACTION_MAIN));
        await(() -> posted().size() == 2);
        startService();
        await(null);
        assertEquals(2, posted().size());
        assertTrue(players.isEmpty());
    }
}
