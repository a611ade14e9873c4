/*
 * Launches MainActivity under Robolectric with whatever config is already stored, then waits until
 * the web view has loaded a URL or HTML, or the error panel shows. It then prints each outcome
 * that holds, plus a dialog if one is still showing.
 */
package co.melvezo.melvezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import co.vendor.app.res.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, not a test: launches MainActivity as the system would and prints what it shows.
 * Run `mvn -q test -Dtest=Start`, with the config server of stubs/ running for a site to open.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws InterruptedException {
        // Nothing seeds preferences here, so the activity starts from its stored or default
        // config.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webview));
        View errorLayout = activity.findViewById(R.id.error_layout);
        // Up to 400 rounds of 25 ms, about 10 seconds, draining the main looper each round so
        // background results arrive; it stops at the first visible outcome.
        for (int i = 0; i < 400 && webView.getLastLoadedUrl() == null && webView.getLastLoadDataWithBaseURL() == null
                && errorLayout.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // The checks are independent, so a run that loaded a page and also raised an error or
        // dialog prints every one.
        if (webView.getLastLoadedUrl() != null) {
            System.out.println("WebView URL: " + webView.getLastLoadedUrl());
        }
        if (webView.getLastLoadDataWithBaseURL() != null) {
            System.out.println("WebView page: " + webView.getLastLoadDataWithBaseURL().data);
        }
        if (errorLayout.getVisibility() == View.VISIBLE) {
            System.out.println("Error panel: " + ((TextView) activity.findViewById(R.id.label2)).getText());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog is skipped, so only one still on screen is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        }
    }
}
