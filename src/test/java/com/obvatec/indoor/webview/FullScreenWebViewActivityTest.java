/*
 * Robolectric tests for the full-screen web view screen, each started with an ACTION_VIEW intent
 * whose data is the URL. They check that an https page loads with the title bar shown and retitled
 * by the chrome client. A path containing Panorama must hide the title and show a loading panel
 * for a timed spell, and a non-HTTP scheme must only show a toast and load nothing. The back and
 * cancel buttons must each finish the activity.
 */
package com.obvatec.indoor.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FullScreenWebViewActivityTest {

    private FullScreenWebViewActivity activity;

    private void start(String url) {
        // The URL travels as the intent's data, which the activity reads during setup.
        activity = Robolectric.buildActivity(FullScreenWebViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
    }

    private View view(String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test
    public void aWebPageLoadsAndShowsItsTitle() {
        start("https://guide.example.com/hall/1");
        WebView webView = (WebView) view("webview");
        // The shadow records the last URL passed to loadUrl.
        assertEquals("https://guide.example.com/hall/1", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, view("title").getVisibility());
        assertEquals(View.GONE, view("btn_cancel").getVisibility());

        // Calls the registered chrome client directly, as the WebView would when a page reports
        // its title.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "一号展厅");
        assertEquals("一号展厅", ((TextView) view("title_text")).getText().toString());

        view("btn_back").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPanoramaHidesTheTitleAndShowsTheLoadingPanelForTwoAndAHalfSeconds() {
        start("http://guide.example.com/Panorama/hall");
        assertEquals(View.GONE, view("title").getVisibility());
        assertEquals(View.VISIBLE, view("btn_cancel").getVisibility());
        assertEquals(View.VISIBLE, view("loading_panel").getVisibility());

        // At 2.4 seconds the panel is still shown and by 2.6 it is gone, so it hides between the
        // two.
        shadowOf(Looper.getMainLooper()).idleFor(2400, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, view("loading_panel").getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, view("loading_panel").getVisibility());

        view("btn_cancel").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anythingButHttpOnlyToasts() {
        start("ftp://guide.example.com/hall");
        assertEquals("无效二维码", ShadowToast.getTextOfLatestToast());
        // Nothing is loaded for the rejected URL.
        assertNull(shadowOf((WebView) view("webview")).getLastLoadedUrl());
    }
}
