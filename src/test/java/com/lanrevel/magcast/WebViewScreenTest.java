/*
 * Checks WebViewActivity through Robolectric's WebView shadow, which renders nothing: the tests
 * read what the view was last asked to load and call the WebViewClient's shouldOverrideUrlLoading
 * directly as a link tap. Intent extras choose between HTML content and a URL and which bars and
 * buttons show. The last test counts LocalBroadcastManager receivers by reflection to see the
 * screen register on setup and unregister on destroy.
 */
package com.lanrevel.magcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.activities.SubscriptionActivity;
import com.lanrevel.magcast.activities.WebViewActivity;
import com.lanrevel.magcast.helpers.PlayWebViewVideoHelper;
import com.solnerix.badabebaibcebe.R;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class WebViewScreenTest extends AppTestBase {

    @Test
    public void showsHtmlWithAppLinksOrAUrlWithPlainLinks() {
        HomeViewActivity home = startHome();
        home.findViewById(R.id.settingsButton).performClick();
        home.findViewById(R.id.optinButton).performClick();
        WebViewActivity optin = startNext(home, WebViewActivity.class);
        // The opt-in page shows HTML with only the bottom bar: no top bar and no close button.
        assertEquals(View.GONE, optin.findViewById(R.id.topBar).getVisibility());
        assertEquals(View.VISIBLE, optin.findViewById(R.id.bottomBar).getVisibility());
        assertEquals(View.GONE, optin.findViewById(R.id.closeButton).getVisibility());
        WebView web = (WebView) optin.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Stay informed"));
        // An app link in an HTML screen is taken over: true keeps the WebView from loading it, and
        // the subscriptions screen is started instead.
        assertTrue(tap(web, "file:///?mca_all_subscriptions"));
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(optin).getNextStartedActivity().getComponent().getClassName());

        String page = server.baseUrl() + "/files/sample.html";
        // A plain http link is also taken over, and opens another WebViewActivity that loads the
        // URL itself.
        assertTrue(tap(web, page));
        WebViewActivity site = startNext(optin, WebViewActivity.class);
        web = (WebView) site.findViewById(R.id.webView);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, site.findViewById(R.id.topBar).getVisibility());
        assertEquals(View.GONE, site.findViewById(R.id.bottomBar).getVisibility());
        // Drains intents already recorded so the null check below sees only what the next tap
        // starts.
        while (shadowOf(site).getNextStartedActivity() != null) { }
        // In a URL screen the app link is not taken over: false lets the WebView load it, and
        // nothing is started.
        assertFalse(tap(web, "file:///?mca_all_subscriptions"));
        assertNull(shadowOf(site).getNextStartedActivity());
        site.findViewById(R.id.doneButton).performClick();
        assertTrue(site.isFinishing());
    }

    @Test
    public void htmlContentGetsImageWidthAndCloseButton() {
        startHome();
        Intent intent = new Intent().putExtra("htmlContent", "<html><head><style>p {}</style></head><body></body></html>")
                .putExtra("displayBottomBar", false).putExtra("displayCloseButton", true);
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = (WebView) screen.findViewById(R.id.webView);
        assertEquals("file:///", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<style>img {max-width: 100%;}p {}"));
        assertEquals(View.GONE, screen.findViewById(R.id.topBar).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.bottomBar).getVisibility());
        screen.findViewById(R.id.closeButton).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aClosedScreenStopsListeningForVideoHides() throws Exception {
        startHome();
        int before = videoHideReceivers();
        ActivityController<WebViewActivity> screen = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("htmlContent", "<p></p>")).setup();
        // Setup adds one receiver for ON_HIDE_CUSTOM_VIEW and destroy removes it, so the count
        // goes back to its earlier value.
        assertEquals(before + 1, videoHideReceivers());
        screen.pause().stop().destroy();
        assertEquals(before, videoHideReceivers());
    }

    private static int videoHideReceivers() throws Exception {
        // LocalBroadcastManager keeps its action-to-receivers map in the private field mActions,
        // read here by reflection; an action with no entry counts as 0.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> receivers = ((Map<?, List<?>>) actions.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())))
                .get(PlayWebViewVideoHelper.ON_HIDE_CUSTOM_VIEW);
        return receivers == null ? 0 : receivers.size();
    }

    private static boolean tap(WebView web, String url) {
        // The returned boolean is the app's answer to whether it took over the URL instead of
        // letting the WebView load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }
}
