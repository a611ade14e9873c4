/*
 * Wraps a remote website in a full-screen WebView, choosing what to show from a comma-separated
 * list of configuration URLs kept in preferences or app resources. A startup page cached in the
 * private file "home" is shown at once and refreshed in the background; without one, the
 * configuration is fetched on a worker thread. Worker threads hand results to the main thread
 * through messageHandler using integer codes, and the handler loads pages, saves the cache or
 * shows error panels and dialogs. The "appconfig" preferences hold the URL list, configuration and
 * app versions, the customer-service link and the download link, which checkVersion writes and the
 * UI reads.
 */
package co.melvezo.melvezo;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.vendor.app.res.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Holds the WebView, the error panel and navigation buttons, and the URL state those buttons and
 * the WebView callbacks share.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate to the most recently created activity.
     */
    public static MainActivity instance = null;
    private WebView webView = null;
    /**
     * Set only in onReceivedError; the refresh button reloads it.
     */
    private String failedUrl;
    /**
     * Pending Lollipop-and-later file chooser callback, completed in onActivityResult for request
     * code 100.
     */
    public ValueCallback<Uri[]> filePathCallback;
    private ValueCallback<Uri> uploadCallback;
    private ProgressBar progressBar;
    /**
     * Stays empty until a site has been chosen; the refresh button does nothing while it is empty.
     */
    private String mainUrl = "";
    /**
     * The first page seen whose URL contains "/m"; the back button loads it when the current page
     * is outside "/m".
     */
    private String fallbackUrl = "";
    private LinearLayout errorLayout = null;
    private LinearLayout bottomPanel = null;
    private Button refreshButton = null;
    private Button retryButton = null;
    private Button customerServiceButton = null;
    private ImageView versionButton = null;
    private ImageView backButton = null;
    private ImageView forwardButton = null;
    private ImageView homeButton = null;
    private ImageView reloadButton = null;
    /**
     * Once true, onPageFinished stops injecting the page-text script and fallbackUrl is fixed.
     */
    private Boolean mobilePageLoaded = false;

    /**
     * Blocking GET that returns the body decoded as UTF-8 on HTTP 200; any other status or any
     * exception returns the sentinel "ERROR". Callers compare against that sentinel, so a body
     * that is exactly "ERROR" also counts as a failure. Must run off the main thread, since
     * Android forbids network calls there.
     */
    public static String fetchText(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Only the connect phase is limited, to 5 seconds; reading the body has no timeout set
            // here.
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("content-encoding", "gzip");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("Content-type", "text/html; charset=UTF-8");
            conn.setRequestProperty("user-agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/49.0.2623.221 Safari/537.36 SE 2.X MetaSr 1.0");
            if (conn.getResponseCode() == 200) {
                InputStream inputStream = conn.getInputStream();
                byte[] data = StreamUtils.readBytes(inputStream);
                String text = new String(data, "UTF-8");
                inputStream.close();
                return text;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on success and on failure, so the connection is released on every path.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return "ERROR";
    }

    /**
     * Built with no looper argument on the thread that constructs the activity, the main thread,
     * so worker threads can post here to touch views. Each code is checked with its own if, but a
     * message carries one code, so at most one branch runs.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Sent after a domain passes the ck.html probe; mainUrl was already set by the worker.
            if (msg.what == 291) {
                webView.loadUrl(mainUrl);
            }
            // The object is an HTML configuration page. It is shown with an empty base URL and
            // also written to "home" so the next launch can show it without a network fetch.
            if (msg.what == 1929) {
                webView.loadDataWithBaseURL("", (String) msg.obj, "text/html", "UTF-8", "");
                saveFile("home", (String) msg.obj);
            }
            if (msg.what == 1110) { // 网站异常，无可以用的网站
                errorLayout.setVisibility(View.VISIBLE);
                TextView textView = findViewById(R.id.label2);
                textView.setText("网络异常，请选择其它线路");
                refreshButton.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
            }
            // Every configuration URL returned ERROR, so besides the panel the user is offered the
            // download dialog.
            if (msg.what == 17761) { // 无可用配置
                errorLayout.setVisibility(View.VISIBLE);
                TextView textView = findViewById(R.id.label2);
                textView.setText("配置网络异常，请关闭APP重启");
                refreshButton.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
                showUpdateDialog();
            }
            // Sent by PageSourceBridge when the loaded page text contains the marker phrase; the
            // retry button is shown so the user can re-run loadConfiguredUrl.
            if (msg.what == 770) { // 检测到合并通知
                errorLayout.setVisibility(View.VISIBLE);
                TextView textView = findViewById(R.id.label2);
                textView.setText("线路异常，请选择其它线路");
                refreshButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
            }
            if (msg.what == 2457) {
                showUpdateDialog();
            }
        }
    };

    /**
     * MODE_PRIVATE truncates any existing file, so each save replaces the previous content. Bytes
     * use the platform default charset.
     */
    private void saveFile(String path, String data) {
        try {
            FileOutputStream output = openFileOutput(path, MODE_PRIVATE);
            output.write(data.getBytes());
            output.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the whole file as a string, or an empty string when the file is missing or
     * unreadable, because FileNotFoundException is an IOException and is caught. onCreate treats
     * an empty result as having no cache.
     */
    private String readFile(String path) {
        FileInputStream input = null;
        BufferedReader reader = null;
        StringBuilder content = new StringBuilder();
        try {
            input = openFileInput(path);
            reader = new BufferedReader(new InputStreamReader(input));
            int ch;
            while ((ch = reader.read()) != -1) {
                content.append((char) ch);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return content.toString();
    }

    /**
     * Runs on a worker thread. It swaps app_new.php for app_ver.php and expects a body of at least
     * five "@"-separated fields: configuration version, URL list, customer-service URL, download
     * URL and app version. Shorter bodies, or ERROR, change nothing.
     */
    private void checkVersion(String url) {
        url = url.replace("app_new.php", "app_ver.php");
        String data = fetchText(url);
        if (!data.equals("ERROR")) {
            String[] info = data.split("@");
            if (info.length >= 5) {
                SharedPreferences prefs = getSharedPreferences("appconfig", MODE_PRIVATE);
                // Both values are read before any write below, so the comparison at the next step
                // uses the app version stored before this check.
                String configVer = prefs.getString("ver", "0");
                String localVer = prefs.getString("appver", "0");
                // Saves all five fields only when the configuration version changed. commit writes
                // synchronously, which is acceptable off the main thread.
                if (!configVer.equals(info[0])) { // 配置号有更新
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString("url", info[1]);
                    ed.putString("ver", info[0]);
                    ed.putString("appver", info[4]);
                    ed.putString("kfurl", info[2]);
                    ed.putString("downurl", info[3]);
                    ed.commit();
                }
                // Asks for an update only when an app version was stored before and differs from
                // the server's. Example: stored "0" on first run gives no prompt but saves the
                // server value; stored "V5" against "V6" posts 2457.
                if (!localVer.equals(info[4]) && !localVer.equals("0")) {
                    Message message = Message.obtain();
                    message.what = 2457;
                    messageHandler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Must run on the main thread, so worker threads reach it through message 2457.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("系统提示");
        builder.setMessage("您的APP版本过低，请下载最新版本");
        builder.setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences prefs = MainActivity.this.getSharedPreferences("appconfig", MODE_PRIVATE);
                // Falls back to the download URL in resources when the server never supplied one.
                String downurl = prefs.getString("downurl", MainActivity.this.getResources().getString(R.string.downurl));
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(downurl));
                MainActivity.this.startActivity(intent);
                SharedPreferences.Editor ed = prefs.edit();
                // Dropping ver and url makes the next checkVersion store fresh configuration, and
                // makes URL lookups fall back to the resource list meanwhile.
                ed.remove("ver");
                ed.remove("url");
                ed.commit();
            }
        });
        builder.setNegativeButton("关闭", null);
        builder.show();
    }

    /**
     * Shows the site from scratch. It is called from onCreate with no cache, from the retry button
     * and when the WebView navigates to about:blank. It must run on the main thread because the
     * direct branch calls webView.loadUrl.
     */
    private void loadConfiguredUrl() { // 重新获取配置，并打开配置网站
        SharedPreferences prefs = getSharedPreferences("appconfig", MODE_PRIVATE);
        String urls = prefs.getString("url", getResources().getString(R.string.url));
        // String.replace changes every "*" to the same six-character token, so each URL in the
        // list gets the same random value during one call.
        urls = urls.replace("*", randomToken());// 随机字符填充 *
        final String[] urlList = urls.split(",");
        final String firstUrl = urlList[0];
        // Only the first URL decides the mode; later entries serve only as fallbacks when it
        // returns ERROR.
        if (firstUrl.indexOf("app_new.php") != -1) {// 加载APP配置文件，可多备用
            new Thread() {
                public void run() {
                    String conf = fetchText(firstUrl);
                    // A body starting with "http" is read as a comma-separated domain list. Each
                    // domain is probed by appending "ck.html" directly, so entries need a trailing
                    // slash, and a domain counts as usable only if the probe body is exactly "1".
                    if (conf.startsWith("http")) {// firstUrl返回的是网站列表,多个以,分离
                        String[] domains = conf.split(",");
                        if (domains.length >= 1) {
                            for (int j = 0; j < domains.length; j++) {
                                if (fetchText(domains[j] + "ck.html").equals("1")) { // 检测线路是否可用
                                    // The first passing domain wins and the break skips the rest.
                                    // If none passes, conf ends up "" and the no-working-site
                                    // panel is shown.
                                    conf = domains[j];
                                    mainUrl = domains[j];
                                    messageHandler.sendEmptyMessage(291);
                                    break;
                                } else {
                                    conf = "";
                                }
                            }
                        }
                        if (conf.equals("")) {
                            messageHandler.sendEmptyMessage(1110);
                        }
                    } else {
                        if (conf.equals("ERROR")) {// 获取配置失败
                            boolean urlAllError = true;
                            // Fallbacks are tried in list order from index 1. The first one that
                            // is not ERROR is rendered as HTML and used for the version check, so
                            // the app_ver.php swap happens on that URL.
                            for (int i = 1; i < urlList.length; i++) {
                                conf = fetchText(urlList[i]);
                                if (!conf.equals("ERROR")) {
                                    Message message = Message.obtain();
                                    message.what = 1929;
                                    message.obj = conf;
                                    messageHandler.sendMessage(message);
                                    checkVersion(urlList[i]);
                                    urlAllError = false;
                                    break;
                                } else {// 获取到配置url也打不开
                                    urlAllError = true;
                                }
                            }
                            if (urlAllError) {
                                messageHandler.sendEmptyMessage(17761);// 无配置可用
                            }
                        } else { // 获取配置成功
                            // Any other body, not a domain list and not ERROR, is treated as an
                            // HTML page to render and cache.
                            Message message = Message.obtain();
                            message.what = 1929;
                            message.obj = conf;
                            messageHandler.sendMessage(message);
                            checkVersion(firstUrl);
                        }
                    }
                }
            }.start();
        } else {// 直接加载APP网站，不可以多备用
            // Without app_new.php the first URL is the site itself. No probing and no fallback
            // happen, and mainUrl is set so the refresh button works.
            mainUrl = firstUrl;
            webView.loadUrl(firstUrl);
        }
    }

    /**
     * Runs the same fetch order as loadConfiguredUrl on a worker thread, but only to find a URL
     * that answers and run checkVersion on it. The fetched body is discarded and the visible page
     * is left alone.
     */
    private void refreshConfig() { // 后台获取配置，并检查版本是否下载
        SharedPreferences prefs = getSharedPreferences("appconfig", MODE_PRIVATE);
        String urls = prefs.getString("url", getResources().getString(R.string.url));
        urls = urls.replace("*", randomToken());// 随机字符填充 *
        final String[] urlList = urls.split(",");
        final String firstUrl = urlList[0];
        new Thread() {
            public void run() {
                String conf = fetchText(firstUrl);
                if (conf.equals("ERROR")) {// 获取配置失败
                    for (int i = 1; i < urlList.length; i++) {
                        conf = fetchText(urlList[i]);
                        if (!conf.equals("ERROR")) {
                            checkVersion(urlList[i]);
                            break;
                        }
                    }
                } else {
                    checkVersion(firstUrl);
                }
            }
        }.start();
    }

    /**
     * Builds six distinct characters from 36 lowercase letters and digits. Math.random() * 36 lies
     * in [0, 36), so the cast always gives an index from 0 to 35.
     */
    private String randomToken() {// 随机字符串
        String token = "";
        char[] aChar = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i',
                'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};
        for (int i = 0; i < 6; i++) {
            char c = aChar[(int) (Math.random() * 36)];
            // A repeated character is rejected and i is stepped back, so the loop runs until six
            // different characters have been collected.
            if (token.contains(String.valueOf(c))) {
                i--;
            } else {
                token += c;
            }
        }
        return token;
    }

    /**
     * On Lollipop and later only request code 100 is handled, and parseResult turns the activity
     * result into the Uri array the web page expects. On older versions request code 2 feeds
     * uploadCallback, and any other code shows a toast.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 100 && filePathCallback != null) {
                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                // Cleared after delivery so the same callback is never answered twice.
                filePathCallback = null;
            }
        } else {
            if (requestCode == 2) {
                if (null != uploadCallback) {
                    // A cancelled pick or missing data gives null, which tells the page that
                    // nothing was selected.
                    Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();

                    uploadCallback.onReceiveValue(result);
                    uploadCallback = null;
                }
            } else {
                Toast.makeText(this.getBaseContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Asks for confirmation before finish.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("系统提示");
        builder.setMessage("是否要退出APP？");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        builder.setNegativeButton("否", null);
        builder.show();
    }

    /**
     * Exposed to page JavaScript as window.local_obj. getSource is called from a WebView
     * background thread, which is why it only posts a message instead of touching views.
     */
    final class PageSourceBridge {
        /**
         * The annotation is what makes the method callable from JavaScript on API 17 and later.
         */
        @JavascriptInterface
        public void getSource(String html) {
            if (html.indexOf("合并通知") != -1) {
                messageHandler.sendEmptyMessage(770);
            }
        }
    }

    /**
     * Hides the bottom navigation bar in landscape and shows it in portrait; other orientation
     * values leave it as it is.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bottomPanel.setVisibility(View.GONE);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            bottomPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, which is why these calls come
        // first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        instance = this;
        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progressBar1);
        errorLayout = findViewById(R.id.error_layout);
        bottomPanel = findViewById(R.id.bottomPanel);
        refreshButton = findViewById(R.id.btn_ref);
        // Reloads the URL that last failed with a network error and hides the error panel.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!mainUrl.equals("")) {
                    webView.loadUrl(failedUrl);
                    errorLayout.setVisibility(View.GONE);
                }
            }
        });
        retryButton = findViewById(R.id.btn_res);
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                loadConfiguredUrl();
                errorLayout.setVisibility(View.GONE);
            }
        });
        versionButton = findViewById(R.id.verBtn);
        versionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SharedPreferences prefs = getSharedPreferences("appconfig", MODE_PRIVATE);
                // Fixed label shown in the dialog; the other two values come from preferences,
                // with "V0" when nothing was stored.
                String app = "V5.0";// 当前APP版本号
                String appver = prefs.getString("appver", "V0");// 最新版本号
                String cpver = prefs.getString("ver", "V0");// 当前线路配置版本
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("系统提示");
                builder.setMessage("APP版本：" + app + "\n配置版本号：" + cpver + " / " + appver);
                builder.setPositiveButton("清除缓存", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
                        builder1.setTitle("系统提示");
                        builder1.setMessage("清除后需重启APP才能生效，是否继续？");
                        builder1.setPositiveButton("是", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Saving an empty string makes readFile return "", so the next
                                // launch rebuilds everything through loadConfiguredUrl. Clearing
                                // the preferences also drops the stored URL list and versions.
                                saveFile("home", "");
                                SharedPreferences prefs = getSharedPreferences("appconfig", MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.clear();
                                editor.commit();
                                finish();
                            }
                        });
                        builder1.setNegativeButton("否", null);
                        builder1.show();
                    }
                });
                builder.setNegativeButton("关闭", null);
                builder.show();
            }
        });
        SharedPreferences prefs = getSharedPreferences("appconfig", MODE_PRIVATE);
        // The button is wired only when a customer-service URL exists, stored or from resources.
        final String kfUrl = prefs.getString("kfurl", getResources().getString(R.string.kfurl));
        if (!kfUrl.equals("")) {
            customerServiceButton = findViewById(R.id.btn_kf);
            customerServiceButton.setVisibility(View.VISIBLE);
            customerServiceButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(kfUrl));
                    startActivity(intent);
                }
            });
        }
        backButton = findViewById(R.id.backBtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String current_url = webView.getUrl();
                // Inside the "/m" section the button walks back through history. Elsewhere it
                // returns to the first "/m" page seen, if any.
                if (current_url != null && current_url.indexOf("/m") != -1) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                } else {
                    if (!fallbackUrl.equals("")) {
                        webView.loadUrl(fallbackUrl);
                    }
                }
            }
        });
        forwardButton = findViewById(R.id.nextBtn);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                webView.goForward();
            }
        });
        homeButton = findViewById(R.id.homeBtn);
        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String current_url = webView.getUrl();
                if (current_url != null && current_url.indexOf("/m") != -1) {
                    String[] url = current_url.split("/m");
                    webView.loadUrl(url[0] + "/m/");
                }
            }
        });
        reloadButton = findViewById(R.id.refreshBtn);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                webView.reload();
            }
        });
        // Registered before any page loads so the script injected in onPageFinished can reach the
        // bridge.
        webView.addJavascriptInterface(new PageSourceBridge(), "local_obj");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Until a URL containing "/m" finishes loading, each finished page has its body
                // text sent to the bridge. The first "/m" page sets the flag and becomes
                // fallbackUrl, after which injection stops.
                if (!mobilePageLoaded) {
                    view.loadUrl("javascript:window.local_obj.getSource(document.getElementsByTagName('body')[0].innerText);");
                    mobilePageLoaded = url.indexOf("/m") != -1;
                    if (mobilePageLoaded) {
                        fallbackUrl = url;
                    }
                }
                super.onPageFinished(view, url);
                // Images were blocked in the settings so text loads first; they are unblocked once
                // each page finishes.
                view.getSettings().setBlockNetworkImage(false);
            }

            // Only host-lookup, connect and timeout errors replace the page with about:blank and
            // show the error panel with the failing URL and the refresh button. Other error codes
            // leave the page as it is.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                    view.loadUrl("about:blank");
                    failedUrl = failingUrl;
                    errorLayout.setVisibility(View.VISIBLE);
                    TextView textView = findViewById(R.id.label2);
                    textView.setText(failingUrl);
                    retryButton.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // cancel aborts the load for any certificate error.
                handler.cancel();
            }

            // about:blank restarts configuration loading and returns false so the WebView
            // continues. Other http(s) links that are not .apk stay inside the WebView. Every
            // other link, such as .apk downloads or other schemes, is handed to an external app as
            // a browsable VIEW intent.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("about:blank")) {
                    loadConfiguredUrl();
                    return false;
                } else {
                    if (url.startsWith("http") && url.indexOf(".apk") == -1) {
                        view.loadUrl(url);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing component and selector lets the system pick the handler from
                        // the URI alone.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.setData(Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            // Shows the alert as a native dialog and confirms the JsResult at once, so page script
            // continues without waiting for the user. The key listener consumes every key and the
            // dialog is not cancelable, so only the button closes it.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle("").setMessage(message).setPositiveButton("确定", null);
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        Log.v("onJsAlert", "keyCode==" + keyCode + "event=" + event);
                        return true;
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
                result.confirm();

                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is hidden at 100 and shown with the current value for anything below.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallbackLollipop, FileChooserParams fileChooserParams) {
                // A chooser that is still open is answered with null first; otherwise the earlier
                // page request would never complete.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }

                filePathCallback = filePathCallbackLollipop;

                // createIntent builds the picker from the page's accept types. Its result comes
                // back through onActivityResult with code 100.
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, 100);
                } catch (ActivityNotFoundException e) {
                    // Returning false after clearing the callback tells the WebView the chooser
                    // did not open.
                    filePathCallback = null;
                    Toast.makeText(MainActivity.this.getBaseContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }

                return true;
            }
        });
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBlockNetworkImage(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);

        // Appends markers to the default user agent so the server can detect the app.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + ";isapp=true;appver=1.00");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content only exists as a setting from Lollipop on; here http resources on
            // https pages are always blocked.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // A cached "home" value starting with "http" is loaded as a URL. Anything else is rendered
        // as cached HTML, and the background refresh then checks for newer configuration without
        // replacing the page.
        String data = readFile("home");
        if (!data.equals("")) {
            if (data.startsWith("http")) {// 加载配置文件中的链接进入网站
                mainUrl = data;
                webView.loadUrl(data);
            } else {
                webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
            }
            refreshConfig(); // 后台刷新配置
        } else {
            loadConfiguredUrl(); // 无缓存则重新获取所有配置并打开
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled here without calling super: it goes back in WebView history or,
        // at the first page, ends the whole process with System.exit(0).
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                System.exit(0);
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
