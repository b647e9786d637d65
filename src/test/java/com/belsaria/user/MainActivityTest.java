/*
 * Robolectric tests of MainActivity: launching with plain, deep-link and notification intents, the
 * JavaScript bridge registered as AndroidApp, the WebViewClient's handling of links, back
 * navigation, and polling against a local WebServer. The static helpers set and read app_prefs,
 * start a WebServer on a temporary folder, launch the activity, and reach its WebView, its bridge
 * and the posted notifications; UserBackgroundServiceTest reuses them through a static import.
 * @Config installs RecordingWebView as WebView's shadow so a test can read every URL loaded, and
 * await runs the main looper while worker threads do their requests.
 */
package com.belsaria.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import webserver.WebServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Only tests that start a server set this, so tearDown frees its port; it stays null
     * otherwise.
     */
    WebServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void prefs(String key, String value) {
        // commit writes before it returns, so an activity or service started right after reads the
        // value.
        context().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    static String pref(String key) {
        // Gives null when the key was never written, which lets pageNamesTheUser show that a
        // rejected id stored nothing.
        return context().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString(key, null);
    }

    // The stand-in, for the app, on a folder with this notifications file
    static WebServer serve(TemporaryFolder folder, String notifications, int port) throws Exception {
        // Written before the server starts; the server reads this file again on every api.php
        // request, so tests can rewrite it between poll rounds.
        Files.writeString(folder.getRoot().toPath().resolve("notifications.json"), notifications);
        WebServer server = new WebServer(folder.getRoot().toPath(), port);
        // The service derives api.php from this page URL by replacing its last segment, so both
        // point at the same folder.
        prefs("server_url", server.url() + "index.html");
        return server;
    }

    static MainActivity launch(Intent intent) {
        // setup takes the activity through create, start and resume, so its WebView and bridge
        // exist when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    static MainActivity.WebAppInterface page(MainActivity activity) {
        // The object the activity registered under the name AndroidApp; tests call its methods
        // directly, as the page's JavaScript would.
        return (MainActivity.WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("AndroidApp");
    }

    // Keeps every URL that the WebView was given, javascript: calls included
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> urls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            // Calling super keeps ShadowWebView's own record, so getLastLoadedUrl still works next
            // to this list.
            super.loadUrl(url);
        }
    }

    static List<String> loaded(WebView webView) {
        return ((RecordingWebView) Shadow.extract(webView)).urls;
    }

    static List<Notification> posted() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    // Runs the main looper while the pollers' threads work, until done (or, with null, for a while)
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of a 20 ms sleep each, so about two seconds or more; with null, it
        // always runs all of them.
        for (int i = 0; i < 100 && (done == null || !done.getAsBoolean()); i++) {
            // Runnables posted to the main looper run only when it is idled, so this is what
            // delivers results that worker threads post back.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails the test if the condition still does not hold after the last round.
        if (done != null) assertTrue(done.getAsBoolean());
    }

    @Test
    public void launchOpensTheServerPageAndStartsTheService() throws Exception {
        // An empty array, so the launch starts polling but has nothing to post.
        server = serve(folder, "[]", 0);
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        WebView webView = webView(activity);
        assertEquals(server.url() + "index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertFalse(webView.getSettings().getUserAgentString().contains("; wv"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertEquals(0xFF240360, activity.getWindow().getStatusBarColor());
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel's sound URI ends in the raw resource id, so that channel plays custom_notif.
        assertTrue(manager.getNotificationChannel("ffd_user_sound_v1").getSound().toString().endsWith("/" + R.raw.custom_notif));
        // Launching alone starts UserBackgroundService, even though no user id is stored in this
        // test.
        assertEquals(UserBackgroundService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void launchWithoutServerUrlOpensTheDefaultUrl() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // With no server_url in app_prefs, the WebView loads the default URL.
        assertEquals("http://localhost:8080/", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void deepLinkSwitchesViewAndHandsTokenAgainOncePageLoaded() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("belsaria://open?view=orders&token=t1"))).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = webView(activity);
        List<String> urls = loaded(webView);
        // A view link first loads a switchView call and then hands over the token, so these are
        // the last two URLs loaded.
        assertTrue(urls.toString(), urls.get(urls.size() - 2).contains("App.switchView(\"orders\")"));
        assertEquals("javascript:App.handleDeepLinkToken(\"t1\")", urls.get(urls.size() - 1));

        // Once the page finishes loading, both calls are sent again, with the view switch wrapped
        // in a setTimeout that first checks that window.App.switchView is a function.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "x");
        String again = String.join("\n", urls.subList(urls.size() - 2, urls.size()));
        assertTrue(again, again.contains("setTimeout(function(){if(window.App&&typeof window.App.switchView==='function'){App.switchView(\"orders\")"));
        assertTrue(again, again.contains("App.handleDeepLinkToken(\"t1\")"));

        // The token can also come from the fragment: #access_token=t2&x=1 yields t2 with the rest
        // dropped, and #/token=t3 yields t3.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("belsaria://login#access_token=t2&x=1")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:App.handleDeepLinkToken(\"t2\")", shadowOf(webView).getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("belsaria://login#/token=t3")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:App.handleDeepLinkToken(\"t3\")", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void notificationTapSwitchesToItsView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity activity = controller.get();
        // A notification tap arrives as an intent carrying target_view, and the page is switched
        // to that view.
        controller.newIntent(new Intent(context(), MainActivity.class).putExtra("target_view", "notifications"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().contains("App.switchView(\"notifications\")"));
    }

    @Test
    public void pageNamesTheUser() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Values that name no one, such as the text null, an empty string or a JSON empty string,
        // store no user id and start no service.
        page(activity).setTelegramId("null");
        page(activity).setGoogleId("");
        page(activity).setUserId("\"\"");
        assertNull(pref("current_user_id"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // A quoted JSON string is unquoted, so "\"u7\"" stores u7 and starts the service to poll
        // for that user.
        page(activity).setUserId("\"u7\"");
        assertEquals("u7", pref("current_user_id"));
        assertEquals(UserBackgroundService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // a page of another site, once followed, gets no use of the bridge
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://other.example/", null);
        page(activity).setUserId("u8");
        assertEquals("u7", pref("current_user_id"));
    }

    @Test
    public void pageShowsNotifications() throws Exception {
        // Serves the image files that the notifications below fetch by URL.
        server = new WebServer(Paths.get("stubs/example"), 0);
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // An empty title falls back to Belsaria, and this long body gets BigTextStyle.
        page(activity).showNotification("", "A body that is longer than forty characters, so big text.");
        await(() -> posted().size() == 1);
        Notification text = posted().get(0);
        assertEquals("Belsaria", title(text));
        assertEquals(Notification.BigTextStyle.class.getName(), text.extras.getString(Notification.EXTRA_TEMPLATE));
        // The tap opens MainActivity on the notifications view, which
        // notificationTapSwitchesToItsView follows further.
        Intent tap = shadowOf(text.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("notifications", tap.getStringExtra("target_view"));

        // A wide image is shown as a big picture, while a square one gets no style and only the
        // large icon, as the loop below checks.
        page(activity).showNotificationWithImage("Wide", "short", server.url() + "wide.png");
        await(() -> posted().size() == 2);
        page(activity).showNotificationWithImage("Square", "short", server.url() + "square.png");
        await(() -> posted().size() == 3);
        for (Notification n : posted()) {
            if (title(n).equals("Wide")) {
                assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
            } else if (title(n).equals("Square")) {
                assertNull(n.extras.getString(Notification.EXTRA_TEMPLATE));
                assertNotNull(n.getLargeIcon());
            }
        }
    }

    @Test
    public void pageOpensTheBrowserAndLeavesOutsideLinks() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // Clears what the launch started, so the next started activity is the one the bridge call
        // opens.
        shadowOf(activity).clearNextStartedActivities();
        page(activity).openExternalBrowser("https://example.com/a");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/a", browser.getDataString());

        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Each of these three outside URLs is taken out of the WebView and handed to a started
        // activity, while a URL on the default page's host returns false and stays in the WebView.
        for (String url : new String[] {"https://t.me/belsaria", "tel:+8801700000000", "https://accounts.google.com/o/oauth2"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
            assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
        }
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/shop"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backGoesBackInTheWebViewElseLeaves() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        // With history available, a back press calls goBack once and the activity stays open;
        // without history, it finishes.
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Two notifications for u1 and one for u2; with u1 stored, the test expects only One and Two
     * to be posted.
     */
    static final String U1_U2 = "[{\"id\":\"1\",\"user_id\":\"u1\",\"time\":\"2026-01-01 10:00:00\",\"title\":\"One\",\"body\":\"b\"},"
            + "{\"id\":\"2\",\"user_id\":\"u1\",\"time\":\"2026-01-02 10:00:00\",\"title\":\"Two\",\"body\":\"b\"},"
            + "{\"id\":\"3\",\"user_id\":\"u2\",\"time\":\"2026-01-03 10:00:00\",\"title\":\"Other\",\"body\":\"b\"}]";

    @Test
    public void activityPollsForTheUsersNotifications() throws Exception {
        prefs("current_user_id", "u1");
        server = serve(folder, U1_U2, 0);
        launch(new Intent(Intent.ACTION_MAIN));
        await(() -> posted().size() == 2);
        // Titles are compared sorted, so the order of posting does not matter.
        assertEquals(List.of("One", "Two"), List.of(title(posted().get(0)), title(posted().get(1))).stream().sorted().toList());

        // older than the reply's current_time, so the next request leaves it out
        Files.writeString(folder.getRoot().toPath().resolve("notifications.json"),
                U1_U2.replace("]", ",{\"id\":\"4\",\"user_id\":\"u1\",\"time\":\"2026-01-04 10:00:00\",\"title\":\"Old\",\"body\":\"b\"}]"));
        // Advancing the clock by one POLL_INTERVAL lets the next round run, and it passes the last
        // reply's current_time as the last check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.POLL_INTERVAL));
        // Nothing new is expected, so await(null) gives the worker thread its full time before the
        // count is checked.
        await(null);
        assertEquals(2, posted().size());
    }

    @Test
    public void pollingShowsNothingOnAFailedReplyAndGoesOn() throws Exception {
        int port;
        // Takes a free port and closes it again, so the first poll finds nothing listening there
        // and fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        prefs("current_user_id", "u1");
        prefs("server_url", "http://127.0.0.1:" + port + "/");
        launch(new Intent(Intent.ACTION_MAIN));
        await(null);
        // A failed request posts nothing, yet the loop goes on, as the next rounds show.
        assertEquals(0, posted().size());

        // A server now answers on that port, but "not json" does not parse, so the reply has
        // success false and still nothing is posted.
        server = serve(folder, "not json", port);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.POLL_INTERVAL));
        await(null);
        assertEquals(0, posted().size());

        // Once valid content is in place, the following round posts u1's two notifications, so the
        // loop went on through both failures.
        Files.writeString(folder.getRoot().toPath().resolve("notifications.json"), U1_U2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.POLL_INTERVAL));
        await(() -> posted().size() == 2);
    }
}
