/*
 * Tests MainActivity under Robolectric against a loopback HTTP server whose answers each test sets
 * per path in bodies, checking what the activity loads, shows and stores. serve starts the server
 * before each test and logs every requested path into requests, and stop shuts it down after.
 * launch writes the config url into the appconfig preferences and then builds the activity, so a
 * test must fill bodies and preferences before calling it. The activity's background fetches are
 * observed by polling through waitFor, which sleeps and drains the main looper between checks. The
 * shadow web view records loads, history and clients so that assertions can read them.
 */
package co.melvezo.melvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.vendor.app.res.R;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Read on the server's handler thread while tests edit it, even between launches, hence a
     * concurrent map; keys are request paths without query strings.
     */
    private final Map<String, String> bodies = new ConcurrentHashMap<>(); // path -> answer; others 404
    /**
     * Appended on the handler thread and polled on the test thread, so a copy-on-write list keeps
     * both views consistent.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * Kept so a test can drive later lifecycle steps such as destroy or a configuration change;
     * each launch replaces it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Shadow of the activity's web view, from which tests read the last loaded URL or HTML,
     * history moves and the installed clients.
     */
    private ShadowWebView web;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, so each test gets its own server without
        // clashes.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            String body = bodies.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A missing path answers 404 with length -1, meaning no body; a known one answers 200
            // with its UTF-8 byte length, so multibyte text like the fetchText body arrives whole.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Delay 0 stops at once and frees the port before the next test's server starts.
        server.stop(0);
    }

    private static SharedPreferences prefs() {
        // The same file the activity reads, opened with mode 0 (private); tests seed and inspect
        // the keys url, ver, appver, kfurl and downurl here.
        return RuntimeEnvironment.getApplication().getSharedPreferences("appconfig", 0);
    }

    private static void cacheHome(String page) throws Exception {
        // The app-private file named home, which the first test expects the activity to show as
        // its cached page at start.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("home", 0)) {
            out.write(page.getBytes());
        }
    }

    private void launch(String url) {
        // commit rather than apply, so the url is written before the activity reads it during
        // setup.
        prefs().edit().putString("url", url).commit();
        // setup runs the activity through create, start and resume, so anything the activity does
        // synchronously at start can be asserted right after.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about 5 seconds, draining queued main-thread work each round
        // so results posted from background threads get delivered.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // Fails the test if the condition still does not hold once the rounds run out.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Used where the expected outcome is that nothing changes, so there is no state to poll;
     * seeing the request arrive and then waiting 300 ms gives the reply time to be handled before
     * absence is asserted.
     */
    private void waitForRequest(String path) throws InterruptedException { // then let the thread finish
        waitFor(() -> requests.contains(path));
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was made or the latest one was dismissed, so a test can assert that
        // no dialog is up.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * which is a DialogInterface button constant such as BUTTON_POSITIVE; the looper is drained
     * afterwards so the click's effects run before the next assertion.
     */
    private static void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.label2)).getText().toString();
    }

    private WebView webView() {
        return (WebView) activity.findViewById(R.id.webview);
    }

    private String page() {
        // HTML the activity rendered from text instead of a URL, or null if it never did so.
        return web.getLastLoadDataWithBaseURL() == null ? null : web.getLastLoadDataWithBaseURL().data;
    }

    private Intent started() {
        // Pops the next intent from the shadow's queue, so a second call returns the one started
        // after it.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsCachedHomeAndRefreshesConfigInBackground() throws Exception {
        // The script holds a // comment followed by a newline, and the test expects the cached
        // text to reach the web view unchanged.
        String cached = "<script>// line comment\nshow();</script>\n<p>cached</p>";
        cacheHome(cached);
        bodies.put("/app_new.php", "<p>new</p>");
        bodies.put("/app_ver.php", "2@u@k@d@1.00");
        launch(base + "/app_new.php");
        // Asserted right after setup, before any request is answered, so the cached page must be
        // shown synchronously.
        assertEquals(cached, page());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        WebSettings settings = webView().getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.supportZoom());
        // With no appver stored in preferences, the agent suffix still ends in appver=1.00.
        assertTrue(settings.getUserAgentString().endsWith(";isapp=true;appver=1.00"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        // ver is the first @-separated field of app_ver.php; once it is stored the page is still
        // the cached one, so the fetched app_new.php body did not replace it.
        waitFor(() -> "2".equals(prefs().getString("ver", null)));
        assertEquals(cached, page());
    }

    @Test
    public void unreachableConfigShowsConfigErrorAndUpdateDialog() throws Exception {
        // Port 1 on loopback has no listener here, so the config fetch fails.
        launch("http://127.0.0.1:1/app_new.php");
        waitFor(() -> dialogMessage() != null);
        assertEquals(View.VISIBLE, visibility(R.id.error_layout));
        assertEquals("配置网络异常，请关闭APP重启", label());
        assertEquals("您的APP版本过低，请下载最新版本", dialogMessage());
    }

    @Test
    public void siteListOpensFirstUsableSiteElseShowsNetworkError() throws Exception {
        // A comma-separated list of site roots; each is probed through its ck.html, where a body
        // of 1 marks it usable. a answers 0, so b, the first to answer 1, is opened even though c
        // would also pass.
        bodies.put("/app_new.php", base + "/a/," + base + "/b/," + base + "/c/");
        bodies.put("/a/ck.html", "0");
        bodies.put("/b/ck.html", "1");
        bodies.put("/c/ck.html", "1");
        launch(base + "/app_new.php");
        waitFor(() -> web.getLastLoadedUrl() != null);
        assertEquals(base + "/b/", web.getLastLoadedUrl());
        bodies.put("/app_new.php", base + "/c/"); // a single site
        launch(base + "/app_new.php");
        waitFor(() -> web.getLastLoadedUrl() != null);
        assertEquals(base + "/c/", web.getLastLoadedUrl());
        // Now a answers 0 and b and c answer 404, so no site passes and the network panel shows
        // with the refresh button but not the reset button.
        bodies.remove("/b/ck.html");
        bodies.remove("/c/ck.html");
        launch(base + "/app_new.php");
        waitFor(() -> visibility(R.id.error_layout) == View.VISIBLE);
        assertEquals("网络异常，请选择其它线路", label());
        assertEquals(View.VISIBLE, visibility(R.id.btn_ref));
        assertEquals(View.GONE, visibility(R.id.btn_res));
    }

    @Test
    public void configPageIsShownAndCached() throws Exception {
        bodies.put("/app_new.php", "<p>home</p>");
        launch(base + "/app_new.php");
        waitFor(() -> page() != null);
        assertEquals("<p>home</p>", page());
        // The second launch points at a path that answers 404, so the page it shows at once must
        // be the one cached by the first launch.
        controller.pause().stop().destroy();
        launch(base + "/offline/app_new.php");
        assertEquals("<p>home</p>", page());
    }

    @Test
    public void firstBackupConfigThatAnswersIsShownAndVersionChecked() throws Exception {
        bodies.put("/b2/app_new.php", "<p>two</p>");
        bodies.put("/b3/app_new.php", "<p>three</p>");
        bodies.put("/b2/app_ver.php", "5@u@k@d@1.00");
        // b1 answers 404, so b2's page is shown; the version file is then read beside the config
        // that answered, which is why b2's ver of 5 is stored.
        launch(base + "/b1/app_new.php," + base + "/b2/app_new.php," + base + "/b3/app_new.php");
        waitFor(() -> "5".equals(prefs().getString("ver", null)));
        assertEquals("<p>two</p>", page());
    }

    @Test
    public void directSiteIsOpened() {
        // A url not ending in app_new.php is loaded as the site itself, already during setup.
        launch(base + "/site/");
        assertEquals(base + "/site/", web.getLastLoadedUrl());
    }

    @Test
    public void newVersionIsStoredAndOutdatedAppOffersDownload() throws Exception {
        prefs().edit().putString("appver", "1.00").commit();
        bodies.put("/app_new.php", "<p>home</p>");
        // Five @-separated fields: ver, a site URL, kfurl, downurl and appver. The stored 1.00 is
        // below 2.00, so the download dialog appears.
        bodies.put("/app_ver.php", "7@" + base + "/site/@http://kf/@http://down/app.apk@2.00");
        launch(base + "/app_new.php");
        waitFor(() -> dialogMessage() != null);
        assertEquals("您的APP版本过低，请下载最新版本", dialogMessage());
        assertEquals("7", prefs().getString("ver", null));
        assertEquals("http://kf/", prefs().getString("kfurl", null));
        assertEquals("2.00", prefs().getString("appver", null));
        // Accepting opens downurl and clears ver and url, so the next start fetches the config
        // again, while downurl itself stays stored.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse("http://down/app.apk"), started().getData());
        assertNull(prefs().getString("ver", null));
        assertNull(prefs().getString("url", null));
        assertEquals("http://down/app.apk", prefs().getString("downurl", null));
    }

    @Test
    public void shortVersionReplyChangesNothing() throws Exception {
        prefs().edit().putString("appver", "1.00").commit();
        bodies.put("/app_new.php", "<p>home</p>");
        // Only four fields, so the reply is ignored: nothing is stored and no dialog shows.
        bodies.put("/app_ver.php", "7@u@k@d");
        launch(base + "/app_new.php");
        waitForRequest("/app_ver.php");
        assertNull(prefs().getString("ver", null));
        assertNull(dialogMessage());
    }

    @Test
    public void unknownAppVersionStoresConfigWithoutUpdateDialog() throws Exception {
        bodies.put("/app_new.php", "<p>home</p>");
        // With no appver stored, a remote 2.00 still stores the config but raises no dialog.
        bodies.put("/app_ver.php", "7@u@k@d@2.00");
        launch(base + "/app_new.php");
        waitFor(() -> "7".equals(prefs().getString("ver", null)));
        // ver being set does not mean the reply handling has finished, so wait for it before
        // asserting that no dialog came.
        waitForRequest("/app_ver.php");
        assertNull(dialogMessage());
    }

    @Test
    public void errorPanelButtonsReloadFailedUrlAndConfig() {
        launch(base + "/site/");
        WebViewClient client = web.getWebViewClient();
        // -2 is ERROR_HOST_LOOKUP, which shows the error panel; btn_ref then reloads the failed
        // URL and btn_res the configured site, each hiding the panel.
        client.onReceivedError(webView(), -2, "", base + "/site/p");
        click(R.id.btn_ref);
        assertEquals(base + "/site/p", web.getLastLoadedUrl());
        assertEquals(View.GONE, visibility(R.id.error_layout));
        client.onReceivedError(webView(), -2, "", base + "/site/p");
        click(R.id.btn_res);
        assertEquals(base + "/site/", web.getLastLoadedUrl());
        assertEquals(View.GONE, visibility(R.id.error_layout));
    }

    @Test
    public void refreshButtonWaitsUntilSiteIsKnown() throws Exception {
        bodies.put("/app_new.php", "<p>home</p>");
        launch(base + "/app_new.php");
        waitFor(() -> page() != null);
        // The config gave a page, not a site, so btn_ref has nothing to reload: the blank page the
        // error loaded stays and the panel stays up.
        web.getWebViewClient().onReceivedError(webView(), -2, "", base + "/p");
        click(R.id.btn_ref);
        assertEquals("about:blank", web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(R.id.error_layout));
    }

    @Test
    public void versionInfoClearsCacheAndSettings() throws Exception {
        prefs().edit().putString("ver", "3").putString("appver", "2.0").commit();
        // Any non-empty content, so that emptying of the home file can be seen afterwards.
        cacheHome(base);
        launch(base + "/site/");
        click(R.id.verBtn);
        // The app's own version, then the stored ver and appver joined by a slash.
        assertEquals("APP版本：V5.0\n配置版本号：3 / 2.0", dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("清除后需重启APP才能生效，是否继续？", dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Confirming twice wipes all preferences, truncates the home file to zero length and
        // finishes the activity.
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(0, RuntimeEnvironment.getApplication().getFileStreamPath("home").length());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void customerServiceButtonShowsOnlyWithKfUrl() {
        launch(base + "/site/");
        assertEquals(View.GONE, visibility(R.id.btn_kf));
        prefs().edit().putString("kfurl", "http://kf/").commit();
        launch(base + "/site/");
        assertEquals(View.VISIBLE, visibility(R.id.btn_kf));
        click(R.id.btn_kf);
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://kf/"), intent.getData());
    }

    @Test
    public void navigationBarAndOrientation() {
        launch(base + "/app_new.php"); // no page yet: back and home do nothing
        click(R.id.backBtn);
        click(R.id.homeBtn);
        assertNull(web.getLastLoadedUrl());
        launch(base + "/s/");
        // A finished page under /m/ becomes the home used by the back and home buttons, as the
        // next assertions show.
        web.getWebViewClient().onPageFinished(webView(), base + "/s/m/");
        webView().loadUrl(base + "/s/other");
        // Without history, back loads that home URL instead of calling goBack.
        click(R.id.backBtn);
        assertEquals(base + "/s/m/", web.getLastLoadedUrl());
        webView().loadUrl(base + "/s/m/a");
        web.pushEntryToHistory(base + "/s/m/");
        web.pushEntryToHistory(base + "/s/m/a");
        // With history entries present, back calls goBack once and next calls goForward once.
        click(R.id.backBtn);
        assertEquals(1, web.getGoBackInvocations());
        click(R.id.nextBtn);
        assertEquals(1, web.getGoForwardInvocations());
        webView().loadUrl(base + "/s/m/a/b");
        click(R.id.homeBtn);
        assertEquals(base + "/s/m/", web.getLastLoadedUrl());
        click(R.id.refreshBtn);
        assertEquals(1, web.getReloadInvocations());
        // Landscape hides the bottom bar and portrait shows it again, each after a configuration
        // change.
        RuntimeEnvironment.setQualifiers("land");
        controller.configurationChange(activity.getResources().getConfiguration());
        assertEquals(View.GONE, visibility(R.id.bottomPanel));
        RuntimeEnvironment.setQualifiers("port");
        controller.configurationChange(activity.getResources().getConfiguration());
        assertEquals(View.VISIBLE, visibility(R.id.bottomPanel));
    }

    @Test
    public void pageWatchSendsTextUntilMobilePageAndFlagsMergeNotice() {
        launch(base + "/s/");
        WebViewClient client = web.getWebViewClient();
        client.onPageFinished(webView(), base + "/s/");
        // Before a /m/ page has finished, each finished page gets a javascript: URL that hands its
        // text to the bridge, and network images stay enabled.
        assertTrue(web.getLastLoadedUrl().startsWith("javascript:window.local_obj.getSource("));
        assertFalse(webView().getSettings().getBlockNetworkImage());
        client.onPageFinished(webView(), base + "/s/m/");
        webView().loadUrl(base + "/s/m/x");
        client.onPageFinished(webView(), base + "/s/m/x");
        // After the /m/ page, finishing another page injects nothing, so the last load is the page
        // itself.
        assertEquals(base + "/s/m/x", web.getLastLoadedUrl());
        // The bridge is registered under the name local_obj, the same one the injected script
        // calls.
        MainActivity.PageSourceBridge bridge = (MainActivity.PageSourceBridge) web.getJavascriptInterface("local_obj");
        bridge.getSource("ordinary page");
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, visibility(R.id.error_layout));
        // Text containing this notice switches the panel to the line-error message with reset
        // shown and refresh hidden; ordinary text leaves the panel hidden.
        bridge.getSource("关于合并通知");
        ShadowLooper.idleMainLooper();
        assertEquals("线路异常，请选择其它线路", label());
        assertEquals(View.VISIBLE, visibility(R.id.btn_res));
        assertEquals(View.GONE, visibility(R.id.btn_ref));
    }

    @Test
    public void loadFailuresShowErrorPanelAndSslErrorsCancel() {
        launch(base + "/s/");
        WebViewClient client = web.getWebViewClient();
        // -1 is ERROR_UNKNOWN, which leaves the site loaded and the panel hidden; -8,
        // ERROR_TIMEOUT, blanks the view and puts the failed URL in the label.
        client.onReceivedError(webView(), -1, "", base + "/s/x");
        assertEquals(base + "/s/", web.getLastLoadedUrl());
        assertEquals(View.GONE, visibility(R.id.error_layout));
        client.onReceivedError(webView(), -8, "", base + "/s/y");
        assertEquals("about:blank", web.getLastLoadedUrl());
        assertEquals(base + "/s/y", label());
        assertEquals(View.VISIBLE, visibility(R.id.btn_ref));
        SslErrorHandler handler = new SslErrorHandler();
        // The shadow handler records cancel calls; a null SslError is enough for the client to
        // cancel.
        client.onReceivedSslError(webView(), handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
    }

    @Test
    public void linksStayInsideOrOpenOutside() {
        launch(base + "/s/");
        WebViewClient client = web.getWebViewClient();
        // A link under the site is loaded in the view and reported handled.
        assertTrue(client.shouldOverrideUrlLoading(webView(), base + "/s/page"));
        assertEquals(base + "/s/page", web.getLastLoadedUrl());
        // An .apk link is sent out as a browsable VIEW intent instead of being loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView(), base + "/s/app.apk"));
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse(base + "/s/app.apk"), intent.getData());
        // From here starting an activity fails unless something resolves the intent, yet the link
        // is still reported handled.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView(), "unhandled://link")); // no app for it
        // about:blank is left to the web view, so the last loaded URL does not change.
        assertFalse(client.shouldOverrideUrlLoading(webView(), "about:blank"));
        assertEquals(base + "/s/", web.getLastLoadedUrl());
    }

    @Test
    public void alertBecomesDialogAndProgressBarFollowsLoad() {
        launch(base + "/s/");
        WebChromeClient chrome = web.getWebChromeClient();
        // A result whose receiver does nothing, enough to read back whether it was confirmed.
        JsResult result = new JsResult(r -> { });
        assertTrue(chrome.onJsAlert(webView(), base, "hello", result));
        assertEquals("hello", dialogMessage());
        assertEquals("确定", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The alert is confirmed at once rather than after the dialog button is pressed.
        assertTrue(result.getResult());
        ProgressBar bar = activity.findViewById(R.id.progressBar1);
        // Progress below 100 shows the bar at that value; 100 hides it.
        chrome.onProgressChanged(webView(), 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome.onProgressChanged(webView(), 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void fileInputOpensChooserOrToastsWithoutOne() {
        launch(base + "/s/");
        // Minimal parameters whose createIntent gives a GET_CONTENT intent for any type, the only
        // member the test relies on.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
            }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
        assertTrue(web.getWebChromeClient().onShowFileChooser(webView(), value -> { }, params));
        // The chooser is started for a result with request code 100, which the result handling
        // matches on.
        assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // When nothing resolves the chooser intent, the call returns false and a toast says so.
        assertFalse(web.getWebChromeClient().onShowFileChooser(webView(), value -> { }, params));
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyGoesBackAndBackActionAsksBeforeLeaving() {
        launch(base + "/s/");
        web.pushEntryToHistory(base + "/s/");
        web.pushEntryToHistory(base + "/s/m/");
        assertTrue(webView().canGoBack()); // with no history the back key calls System.exit
        // With history, the back key calls goBack once and reports the key handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
        // onBackPressed asks first and finishes only once the positive button is pressed.
        activity.onBackPressed();
        assertEquals("是否要退出APP？", dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fetchTextGivesBodyOfOkAnswerElseError() {
        bodies.put("/t", "体");
        // Static, so it runs without an activity; the multibyte body checks that the text decodes
        // intact.
        assertEquals("体", MainActivity.fetchText(base + "/t"));
        // A 404 gives the literal ERROR instead of a body.
        assertEquals("ERROR", MainActivity.fetchText(base + "/missing"));
    }

    @Test
    public void starInConfigUrlBecomesRandomToken() throws Exception {
        launch(base + "/*/app_new.php");
        waitFor(() -> !requests.isEmpty());
        // The star in the config URL is replaced by six lowercase letters or digits in the first
        // request made.
        assertTrue(requests.get(0).matches("/[0-9a-z]{6}/app_new\\.php"));
    }
}
