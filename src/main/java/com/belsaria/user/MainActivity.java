/*
 * Hosts the app's web UI in a WebView and connects it to Android notifications. onCreate
 * configures the view, derives the API address and the app's own origin from the stored server
 * URL, starts a self-rescheduling poll and loads the page. Each poll runs a WorkerThread that
 * queries the API and hands results back to the main thread, where unseen notifications go through
 * DownloadNotifTask, DirectNotifTask and showAndroidNotification. Deep links and notification taps
 * carry a target view and a login token that are injected into the page at once and again after
 * the next page load. The page calls back through the AndroidApp bridge, whose methods act only
 * while the shown page has the app's origin.
 */
package com.belsaria.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements Runnable, NotifReceiver {
    private WebView webView;
    /**
     * Channel id shared by setupNotificationChannel and the Android O builder in
     * showAndroidNotification; Android keeps a channel's sound and vibration as first created, so
     * later changes take effect only under a new id.
     */
    private static final String CHANNEL_ID = "ffd_user_sound_v1";
    /**
     * Poll period in milliseconds: run() reposts itself every 15000 ms, that is every 15 seconds.
     */
    static final long POLL_INTERVAL = 15000;
    /**
     * Main-looper handler that schedules this activity's own run(); onDestroy removes its
     * callbacks to end polling.
     */
    private Handler pollerHandler = new Handler(Looper.getMainLooper());
    /**
     * Sent as last_check with each poll; starts empty and is replaced only by the current_time of
     * a response that had notifications.
     */
    private String lastCheckTime = "";
    /**
     * Loaded from prefs in onCreate and replaced by setUserId; each poll sends it as both
     * google_id and telegram_id.
     */
    private String currentUserId = "";
    /**
     * Set once in onCreate to the server URL's directory plus api.php.
     */
    private String baseApiUrl = "";
    private String pendingToken = null; // pending deep link token
    private String appOrigin = ""; // origin of the app's own pages, the only ones that may use the bridge
    /**
     * Volatile because onPageStarted writes it on the UI thread while the bridge methods read it
     * on the WebView's JavaScript bridge thread.
     */
    private volatile String pageOrigin = ""; // origin of the page now shown
    /**
     * Static counter added to the time-based notification id so that ids taken in the same
     * millisecond differ.
     */
    private static int notificationCount = 0;

    // Reads the target view and login token from notification extras and deep links.
    private void handleIntentData(Intent intent) {
        if (intent == null) return;
        
        // Check if target_view extra exists (from notification click)
        String targetViewExtra = intent.getStringExtra("target_view");
        // An extra from a tapped notification is stored as pending even when webView is null, and
        // is also sent at once when the view exists, so it reaches both a page already showing and
        // one still loading.
        if (targetViewExtra != null && !targetViewExtra.isEmpty()) {
            pendingTargetView = targetViewExtra;
            if (webView != null) {
                webView.post(new ViewSwitchTask(webView, targetViewExtra));
            }
        }

        Uri data = intent.getData();
        if (data == null) return;

        // The view query parameter is stored only when webView exists; in onCreate this runs after
        // findViewById, so webView is set there.
        String targetViewStr = data.getQueryParameter("view");
        if (targetViewStr != null && !targetViewStr.isEmpty()) {
            if (webView != null) {
                pendingTargetView = targetViewStr;
                webView.post(new ViewSwitchTask(webView, targetViewStr));
            }
        }

        // The token parameter wins over access_token; the fragment is searched only when both are
        // absent.
        String token = data.getQueryParameter("token");
        if (token == null) {
            token = data.getQueryParameter("access_token");
        }

        if (token == null) {
            String fragmentData = data.getFragment();
            if (fragmentData != null && !fragmentData.isEmpty()) {
                // Example: fragment "/access_token=abc&x=1" loses its leading slash, splits into
                // "access_token=abc" and "x=1", and the first part yields "abc"; the first
                // matching part ends the search.
                if (fragmentData.startsWith("/")) {
                    fragmentData = fragmentData.substring(1);
                }
                // A part such as id_token=... contains token= but starts with neither prefix, so
                // it is skipped.
                if (fragmentData.contains("token=")) {
                    String[] parts = fragmentData.split("&");
                    for (String part : parts) {
                        if (part.startsWith("access_token=")) {
                            token = part.substring("access_token=".length());
                            break;
                        } else if (part.startsWith("token=")) {
                            token = part.substring("token=".length());
                            break;
                        }
                    }
                }
            }
        }

        // An empty token is ignored; otherwise it is kept for onPageFinishedCallback and also sent
        // to the page now.
        if (token != null && !token.isEmpty()) {
            pendingToken = token;
            if (webView != null) {
                webView.post(new TokenDispatchTask(webView, token));
            }
        }
    }

    // Inner task class for view switching
    static class ViewSwitchTask implements Runnable {
        private WebView view;
        private String targetView;

        public ViewSwitchTask(WebView v, String tv) {
            view  = v;
            targetView = tv;
        }

        public void run() {
            if (view != null && targetView != null) {
                // JSONObject.quote wraps the view name in double quotes and escapes quotes and
                // backslashes, so it reaches switchView as one string literal; nothing is called
                // when App.switchView is not a function.
                String js = "javascript:if(window.App&&typeof window.App.switchView==='function'){App.switchView(" + JSONObject.quote(targetView) + ");}";
                view.loadUrl(js);
            }
        }
    }

    static class TokenDispatchTask implements Runnable {
        private WebView view;
        private String token;

        public TokenDispatchTask(WebView v, String t) {
            view = v;
            token = t;
        }

        public void run() {
            if (view != null && token != null) {
                // Runs at once with no delay; onPageFinishedCallback repeats the hand-off 500 ms
                // after the next load using the pending copy.
                String js = "javascript:App.handleDeepLinkToken(" + JSONObject.quote(token) + ")";
                view.loadUrl(js);
            }
        }
    }

    /**
     * Cleared by onPageFinishedCallback as soon as it is used.
     */
    private String pendingTargetView = null; // pending view switch, applied once the page has loaded

    private void setupNotificationChannel() {
        // Channels exist only from Android O; on older versions showAndroidNotification sets
        // priority and sound on each notification instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Order & Topup Notifications";
            String description = "Notifications when diamond orders or announcements are published";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(Color.CYAN);
            channel.enableVibration(true);
            // The pattern alternates off and on times in milliseconds: start at once, vibrate 350,
            // pause 150, vibrate 350.
            long[] vibrationPattern = {0, 350, 150, 350};
            channel.setVibrationPattern(vibrationPattern);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // Resource URI of raw custom_notif built from the package name and resource id;
            // showAndroidNotification builds the same URI for devices before Android O.
            Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.custom_notif);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            channel.setSound(soundUri, audioAttributes);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is no
        // earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        
        // Enable popups and multiple windows
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        
        // Enable third-party cookies
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        // An HTTPS page will not load HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        
        // Strip the WebView markers from the User-Agent
        String originalUserAgent = settings.getUserAgentString();
        // Removes the "; wv" token and any "Version/" token followed by two dot-separated numbers
        // and trailing spaces.
        String cleanUserAgent = originalUserAgent.replace("; wv", "").replaceAll("Version\\/\\d+\\.\\d+\\s*", "");
        settings.setUserAgentString(cleanUserAgent);
        
        // JavaScript interface exposed to the app's own pages as "AndroidApp"
        webView.addJavascriptInterface(new WebAppInterface(this), "AndroidApp");
        
        // Opens Google sign-in, tel/mailto and Telegram links outside the WebView
        webView.setWebViewClient(new AppWebClient(this));
        
        // Forwards loading progress
        webView.setWebChromeClient(new AppChromeClient(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView; requesting a window feature after content is set makes the
        // platform throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // Status bar color
        Window window = getWindow();
        // setStatusBarColor has an effect only while this flag is set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#240360"));

        webView = findViewById(R.id.webView);
        webView.setBackgroundColor(Color.parseColor("#240360"));

        // Initialize Notifications
        setupNotificationChannel();

        // Request POST_NOTIFICATIONS permission on Android 13+ (Level 33+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The request is asynchronous; on Android 13 and later, notify posts nothing until the
            // user grants it.
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }

        // Setup configuration
        setupWebView();
        
        SharedPreferences prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // The server_url preference, when present, wins over the default_url resource.
        final String initialUrl = prefs.getString("server_url", getString(R.string.default_url));
        currentUserId = prefs.getString("current_user_id", "");

        // Compute API base URL
        int lastSlash = initialUrl.lastIndexOf('/');
        // Example: for a URL ending in /app/index.html everything up to and including the last
        // slash is kept, giving .../app/api.php; with no slash lastIndexOf is -1 and the result is
        // just api.php.
        baseApiUrl = initialUrl.substring(0, lastSlash + 1) + "api.php";
        // Both origins start equal; appOrigin stays fixed while AppWebClient.onPageStarted updates
        // pageOrigin on each navigation.
        appOrigin = pageOrigin = originOf(initialUrl);
        // Runs run() on a later turn of the main loop, starting the first poll and scheduling the
        // rest, so baseApiUrl must be set first; the intent handling that follows posts JavaScript
        // before any page has loaded, which is why it also keeps pending copies.
        pollerHandler.post(this);

        // Handle extras and deep links of the launching intent
        handleIntentData(getIntent());

        try {
            // Any exception from starting the service is swallowed so the page still loads.
            startService(new Intent(this, UserBackgroundService.class));
        } catch (Exception e) {}

        // Load only if nothing is loaded yet
        if (webView.getUrl() == null) {
            // A fresh WebView has a null URL, so the initial URL is loaded only when nothing is
            // shown yet.
            webView.loadUrl(initialUrl);
        }
    }

    static class WebAppInterface {
        private MainActivity activity;

        public WebAppInterface(MainActivity act) {
            activity = act;
        }

        /**
         * Compares, ignoring case, the origin recorded at the last onPageStarted with the app's
         * origin; each bridge method below does nothing when they differ.
         */
        private boolean fromAppPage() {
            return activity.appOrigin.equalsIgnoreCase(activity.pageOrigin);
        }

        /**
         * setUserId, setTelegramId and setGoogleId all store the id through the same
         * MainActivity.setUserId.
         */
        @JavascriptInterface
        public void setUserId(String id) {
            if (fromAppPage()) activity.setUserId(id);
        }

        @JavascriptInterface
        public void setTelegramId(String id) {
            if (fromAppPage()) activity.setUserId(id);
        }

        @JavascriptInterface
        public void setGoogleId(String id) {
            if (fromAppPage()) activity.setUserId(id);
        }

        @JavascriptInterface
        public void showNotification(String title, String body) {
            // An empty image URL makes DownloadNotifTask skip the download and post a text
            // notification.
            showNotificationWithImage(title, body, "");
        }

        @JavascriptInterface
        public void showNotificationWithImage(String title, String body, String imgUrl) {
            if (!fromAppPage()) return;
            // The image fetch runs on a new thread instead of the bridge thread; the notification
            // is posted later on the main thread.
            new DownloadNotifTask(activity, title, body, imgUrl).start();
        }

        @JavascriptInterface
        public void openExternalBrowser(String url) {
            if (!fromAppPage()) return;
            // The browser intent is started from the UI thread through OpenBrowserTask.
            activity.runOnUiThread(new OpenBrowserTask(activity, url));
        }
    }

    // Inner task to download bitmap in background
    static class DownloadNotifTask extends Thread {
        private Context context;
        private String title;
        private String body;
        private String imgUrl;

        public DownloadNotifTask(Context ctx, String t, String b, String img) {
            context = ctx;
            title = t;
            body = b;
            imgUrl = img;
        }

        public void run() {
            // Any failure (bad URL, timeout, data that is not an image) leaves bitmap null, and
            // the notification is still posted without a picture on the main thread through
            // DirectNotifTask.
            Bitmap bitmap = null;
            if (imgUrl != null && !imgUrl.isEmpty()) {
                try {
                    URL url = new URL(imgUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    // Connect and read timeouts of 5000 ms each bound the wait.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                } catch (Exception e) {
                    bitmap = null;
                }
            }
            // Show the notification with the downloaded bitmap on the UI thread
            new Handler(Looper.getMainLooper()).post(new DirectNotifTask(context, title, body, bitmap));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pollerHandler != null) {
            // Removes pending reposts of run(), ending the poll loop; a WorkerThread already
            // started still finishes and may post its result.
            pollerHandler.removeCallbacks(this);
        }
    }

    static class AppWebClient extends WebViewClient {
        private MainActivity activity;

        public AppWebClient(MainActivity act) {
            activity = act;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Records the origin of each navigation before it loads; the bridge checks against it.
            activity.pageOrigin = originOf(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            activity.onPageFinishedCallback();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null) return false;

            // Google sign-in pages open outside the WebView in a new task; if startActivity
            // throws, control falls through and the URL may still load in the WebView.
            if (url.contains("accounts.google.com") || url.contains("oauth2.googleapis.com")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    return true;
                } catch (Exception e) {}
            }

            // tel, mailto and tg links and any URL whose host is t.me go to another app; returning
            // false on failure lets the WebView try the URL itself.
            if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("tg:") || "t.me".equals(Uri.parse(url).getHost())) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            // Every other URL loads in the WebView.
            return false;
        }
    }

    // Runnable tasks to run handlers and UI updates on UI thread safely
    static class OpenBrowserTask implements Runnable {
        private MainActivity activity;
        private String url;

        public OpenBrowserTask(MainActivity act, String u) {
            activity = act;
            url = u;
        }

        public void run() {
            try {
                // A failure to open, such as no app handling the URL, is swallowed.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception e) {}
        }
    }

    static class DirectNotifTask implements Runnable {
        private Context context;
        private String title;
        private String body;
        private Bitmap bitmap;

        public DirectNotifTask(Context ctx, String t, String b, Bitmap bmp) {
            context = ctx;
            title = t;
            body = b;
            bitmap = bmp;
        }

        public void run() {
            showAndroidNotification(context, title, body, bitmap);
        }
    }

    /**
     * Builds and posts one notification whose tap reopens MainActivity with target_view set to
     * "notifications", read by handleIntentData through onNewIntent or onCreate.
     */
    static void showAndroidNotification(Context context, String title, String body, Bitmap bitmap) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a running activity, so its onNewIntent
        // receives the extra.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("target_view", "notifications");
        int pendingFlags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists only from API 23; earlier versions pass 0.
            pendingFlags = PendingIntent.FLAG_IMMUTABLE;
        }
        // Using the time as request code gives each notification its own PendingIntent instead of
        // reusing an earlier one with an equal intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, pendingFlags);

        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.custom_notif);

        Notification.Builder builder;
        // From Android O the channel supplies sound, importance and vibration; before that they
        // are set on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setSound(soundUri);
        }

        // Falls back to the app name when no title is given
        String notifTitle = title;
        if (notifTitle == null || notifTitle.isEmpty()) {
            notifTitle = context.getString(R.string.app_name);
        }

        builder.setSmallIcon(R.drawable.ic_launcher)
               .setContentTitle(notifTitle)
               .setContentText(body)
               .setAutoCancel(true)
               .setVibrate(new long[]{0, 350, 150, 350})
               .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
               .setContentIntent(pendingIntent);

        // BigPicture / LargeIcon support for images
        if (bitmap != null) {
            // Wide images (width at least 1.3 times the height) are shown as a big picture
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Example: 1000x700 gives a threshold of 910, so it becomes a big picture; 500x500
            // gives 650, so it becomes a large icon.
            if (width >= (int)(height * 1.3)) {
                Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle();
                bigPictureStyle.bigPicture(bitmap);
                bigPictureStyle.setBigContentTitle(notifTitle);
                bigPictureStyle.setSummaryText(body);
                builder.setStyle(bigPictureStyle);
            } else {
                // If icon-sized image, set as LargeIcon
                builder.setLargeIcon(bitmap);
                // If long text, add BigText style
                if (body != null && body.length() > 40) {
                    // Bodies over 40 characters get an expandable BigTextStyle so the full text
                    // can be read.
                    Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
                    bigTextStyle.bigText(body);
                    bigTextStyle.setBigContentTitle(notifTitle);
                    builder.setStyle(bigTextStyle);
                }
            }
        } else {
            if (body != null && body.length() > 40) {
                Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
                bigTextStyle.bigText(body);
                bigTextStyle.setBigContentTitle(notifTitle);
                builder.setStyle(bigTextStyle);
            }
        }

        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        // Notifications posted in the same millisecond keep ids of their own
        int notificationId = (int) System.currentTimeMillis() + notificationCount++;
        // Casting the millisecond time to int truncates it; the incremented static counter makes
        // two ids from the same millisecond differ by one.
        notificationManager.notify(notificationId, builder.build());
    }

    // Inner thread class for background polling
    static class WorkerThread extends Thread {
        private NotifReceiver receiver;
        private String baseApiUrl;
        private String userId;
        private String lastCheck;

        public WorkerThread(NotifReceiver rcv, String base, String id, String last) {
            receiver = rcv;
            baseApiUrl = base;
            userId = id;
            lastCheck = last;
        }

        public void run() {
            // Network, HTTP and JSON errors are all swallowed, and the next poll simply tries
            // again.
            try {
                // The same id is sent as google_id and telegram_id; each value is URL-encoded, and
                // an empty last_check goes as an empty parameter.
                String checkUrl = baseApiUrl + "?action=check_user_notifications" +
                                  "&google_id=" + Uri.encode(userId) +
                                  "&telegram_id=" + Uri.encode(userId) +
                                  "&last_check=" + Uri.encode(lastCheck);
                
                URL url = new URL(checkUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);

                // Any status other than 200 is dropped without reading the body.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    // Expects success true and a data object holding has_notifications,
                    // current_time and notifications; any other shape posts nothing.
                    JSONObject json = new JSONObject(response.toString());
                    if (json.optBoolean("success")) {
                        JSONObject data = json.optJSONObject("data");
                        if (data != null && data.optBoolean("has_notifications")) {
                            // A missing current_time keeps the previous lastCheck, so the next
                            // poll does not restart from empty.
                            String currentTime = data.optString("current_time", lastCheck);
                            JSONArray notifications = data.optJSONArray("notifications");
                            
                            // Post execution back to main UI thread runnable queue
                            new Handler(Looper.getMainLooper()).post(new NotifRunnable(receiver, currentTime, notifications));
                        }
                    }
                }
            } catch (Exception e) {}
        }
    }

    static class NotifRunnable implements Runnable {
        private NotifReceiver receiver;
        private String newTime;
        private JSONArray notifs;

        public NotifRunnable(NotifReceiver rcv, String t, JSONArray n) {
            receiver = rcv;
            newTime = t;
            notifs = n;
        }

        public void run() {
            // Runs on the main thread, so the receiver's state is changed only there.
            receiver.onNotificationReceived(newTime, notifs);
        }
    }

    static class AppChromeClient extends WebChromeClient {
        private MainActivity activity;

        public AppChromeClient(MainActivity act) {
            activity = act;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Forwards progress to onProgressCallback, which currently does nothing.
            activity.onProgressCallback(newProgress);
        }
    }

    public void onPageFinishedCallback() {
        // Apply the pending view switch once the page has loaded
        if (pendingTargetView != null && !pendingTargetView.isEmpty() && webView != null) {
            // Copied and cleared before use so a later page load does not switch again; the switch
            // runs inside the page after a 400 ms setTimeout and only when App.switchView is a
            // function.
            String targetView = pendingTargetView;
            pendingTargetView = null;
            String js = "javascript:setTimeout(function(){if(window.App&&typeof window.App.switchView==='function'){App.switchView(" + JSONObject.quote(targetView) + ");}}, 400);";
            webView.loadUrl(js);
        }

        // Hand the pending deep-link token to the page
        if (pendingToken != null && !pendingToken.isEmpty() && webView != null) {
            String tokenVal = pendingToken;
            pendingToken = null;
            // The token goes 500 ms after load, after the view switch, and only when
            // App.handleDeepLinkToken is a function.
            String js = "javascript:setTimeout(function(){if(window.App&&typeof window.App.handleDeepLinkToken==='function'){App.handleDeepLinkToken(" + JSONObject.quote(tokenVal) + ");}}, 500);";
            webView.loadUrl(js);
        }
    }

    public void onProgressCallback(int newProgress) {
    }

    @Override
    public void run() {
        // Each tick copies the URL, user id and last check time into a new WorkerThread, then
        // schedules the next tick 15 s later whether or not the previous request has finished.
        new WorkerThread(this, baseApiUrl, currentUserId, lastCheckTime).start();
        pollerHandler.postDelayed(this, POLL_INTERVAL);
    }

    static String originOf(String url) {
        Uri uri = Uri.parse(url);
        // Scheme plus authority, so a port stays part of the origin; a part Uri cannot find
        // becomes the text "null".
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this intent instead of the launching one.
        setIntent(intent);
        handleIntentData(intent);
    }

    public void setUserId(String id) {
        // Rejects null, empty, the two-character string "" and the text null; accepted ids lose
        // every double quote and surrounding space, so "\"123\"" is stored as 123.
        if (id != null && !id.isEmpty() && !id.equals("\"\"") && !id.equals("null")) {
            currentUserId = id.replace("\"", "").trim();
            SharedPreferences prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
            prefs.edit().putString("current_user_id", currentUserId).apply();

            // Start the background service once the user id is known
            try {
                // The service is started again for each accepted id; exceptions are swallowed.
                startService(new Intent(this, UserBackgroundService.class));
            } catch (Exception e) {}
        }
    }

    public void onNotificationReceived(String newTime, JSONArray notifs) {
        // The server's time becomes the last_check sent by the next poll.
        lastCheckTime = newTime;
        showNewNotifications(this, notifs);
    }

    // Shows each notification not yet seen; returns how many
    static int showNewNotifications(Context context, JSONArray notifs) {
        int shown = 0;
        // A null array shows nothing and returns 0.
        if (notifs == null) return shown;
        for (int i = 0; i < notifs.length(); i++) {
            // A malformed entry is skipped and the loop goes on with the next one.
            try {
                JSONObject obj = notifs.getJSONObject(i);
                String notifId = obj.optString("id", "");
                // A missing title uses a fixed default title; a missing body or image_url becomes
                // empty.
                String title = obj.optString("title", "\u099f\u09aa\u0986\u09aa \u09a8\u09cb\u099f\u09bf\u09ab\u09bf\u0995\u09c7\u09b6\u09a8");
                String body = obj.optString("body", "");
                String imageUrl = obj.optString("image_url", "");

                // Keys of already shown notifications are kept so none is shown twice
                SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
                // With an id the key is id_ plus the id, e.g. id_42; without one, title and body
                // are joined with an underscore, so identical text counts as the same
                // notification.
                String stableKey = notifId.isEmpty() ? (title + "_" + body) : ("id_" + notifId);
                String history = prefs.getString("seen_notif_keys", "");
                // Keys are stored in brackets in one string, e.g. "[id_41][id_42]", and matched
                // with their brackets so id_4 does not match id_42.
                if (!history.contains("[" + stableKey + "]")) {
                    // Once the history exceeds 500 characters only its last 300 are kept, so the
                    // oldest keys drop out and their notifications could be shown again.
                    if (history.length() > 500) history = history.substring(history.length() - 300);
                    prefs.edit().putString("seen_notif_keys", history + "[" + stableKey + "]").apply();

                    // Download bitmap and show rich notification
                    new DownloadNotifTask(context, title, body, imageUrl).start();
                    // Counts notifications handed to a download thread, including ones whose image
                    // later fails to load.
                    shown++;

                }
            } catch (Exception e) {}
        }
        return shown;
    }
}
