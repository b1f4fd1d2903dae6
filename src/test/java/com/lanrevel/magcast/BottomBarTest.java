/*
 * Drives the shared bottom bar on the home and web view screens through clicks and checks what
 * each one starts: the settings panel expanding and collapsing, a mail intent, the privacy page
 * and the opt-in page. Other tests check that the mail still opens before any magazine has loaded,
 * that the bar ignores publisher updates while detached, and that the resources list shows each
 * row with its downloaded icon. Each test starts from the app state AppTestBase resets.
 */
package com.lanrevel.magcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.activities.ResourcesActivity;
import com.lanrevel.magcast.activities.WebViewActivity;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.solnerix.badabebaibcebe.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class BottomBarTest extends AppTestBase {

    @Test
    public void bottomBarOpensSettingsMailPrivacyAndOptIn() {
        HomeViewActivity home = startHome();
        View bar = home.findViewById(R.id.bottomBar);
        // The title is filled in after loading, so the test waits for it instead of reading it at
        // once.
        waitFor(() -> text(bar, R.id.magazineTitleTextView).equals("Solnerix Stub Magazine"));
        // The home button is hidden on the home screen itself.
        assertEquals(View.INVISIBLE, bar.findViewById(R.id.homeButton).getVisibility());
        View settings = bar.findViewById(R.id.settingsView);
        // Collapsed means a height of 0. A click sets WRAP_CONTENT at once, but the collapse is
        // checked only after a second of main-looper time.
        assertEquals(0, settings.getLayoutParams().height);
        bar.findViewById(R.id.settingsButton).performClick();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, settings.getLayoutParams().height);
        assertEquals("Four sample issues served by the local stand-in server.", text(bar, R.id.summaryTextView));
        bar.findViewById(R.id.settingsButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, settings.getLayoutParams().height);

        bar.findViewById(R.id.needHelpTextView).performClick();
        // The started intent carries the mail intent in its EXTRA_INTENT extra, as a chooser does.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"support@solnerix.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Whatever the recipient, the body includes a device id line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Device ID: android_"));

        bar.findViewById(R.id.privacyPolicy).performClick();
        // The privacy link opens a page whose address ends in the magazine id, 1042.
        assertEquals("https://privacy-host.example/privacy/1042", shadowOf(home).getNextStartedActivity().getDataString());

        bar.findViewById(R.id.optinButton).performClick();
        // startNext checks that the home screen asked for a WebViewActivity and builds that
        // activity from the same intent.
        WebViewActivity optin = startNext(home, WebViewActivity.class);
        assertTrue(shadowOf((WebView) optin.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data
                .contains("<h2>Stay informed</h2>"));
        View optinBar = optin.findViewById(R.id.bottomBar);
        // The opt-in screen hides its own opt-in button, and its home button finishes the screen.
        assertEquals(View.INVISIBLE, optinBar.findViewById(R.id.optinButton).getVisibility());
        optinBar.findViewById(R.id.homeButton).performClick();
        assertTrue(optin.isFinishing());
    }

    @Test
    public void needHelpBeforeTheMagazineLoadsStillOpensTheMail() {
        // a web view screen brought back by the system before the home screen loaded the magazine
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("htmlContent", "<p>Hi</p>");
        // Built directly from an intent without startHome, so the publisher has never loaded the
        // magazine.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        View bar = web.findViewById(R.id.bottomBar);
        bar.findViewById(R.id.settingsButton).performClick();
        bar.findViewById(R.id.needHelpTextView).performClick();
        Intent mail = shadowOf(web).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With nothing loaded there is no recipient address, yet the device id still appears in
        // the body.
        assertNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Device ID: android_"));
    }

    @Test
    public void barTakesPublisherUpdatesOnlyWhileAttached() {
        HomeViewActivity home = startHome();
        View bar = home.findViewById(R.id.bottomBar);
        // The bar is removed from and then re-added to its own parent, so being detached is the
        // only difference between the two broadcasts.
        ViewGroup parent = (ViewGroup) bar.getParent();
        TextView title = (TextView) bar.findViewById(R.id.magazineTitleTextView);
        parent.removeView(bar);
        // Cleared so that a stale title cannot pass for an update.
        title.setText("");
        // sendBroadcastSync delivers on this thread before it returns, so the check right after it
        // sees any effect.
        LocalBroadcastManager.getInstance(home).sendBroadcastSync(new Intent(MCPublisher.PUBLISHER_DID_UPDATE));
        assertEquals("", text(bar, R.id.magazineTitleTextView)); // let go of, not updated
        parent.addView(bar);
        LocalBroadcastManager.getInstance(home).sendBroadcastSync(new Intent(MCPublisher.PUBLISHER_DID_UPDATE));
        // Once attached again, the same broadcast refills the title.
        assertEquals("Solnerix Stub Magazine", text(bar, R.id.magazineTitleTextView));
    }

    @Test
    public void resourcesListShowsEachResourceWithItsIcon() {
        HomeViewActivity home = startHome();
        home.findViewById(R.id.resourcesButton).performClick();
        ResourcesActivity resources = startNext(home, ResourcesActivity.class);
        ListView list = (ListView) resources.findViewById(R.id.resourcesList);
        // The server's resources come to two rows.
        assertEquals(2, list.getAdapter().getCount());
        String rows = "";
        for (int i = 0; i < 2; i++) {
            // A null convertView makes the adapter build a fresh cell for each row.
            View cell = list.getAdapter().getView(i, null, list);
            rows += text(cell, R.id.titleTextView) + ": " + text(cell, R.id.descriptionTextView) + " ";
            ImageView icon = (ImageView) cell.findViewById(R.id.iconImageView);
            // Icons arrive from a background task, so the test waits until a bitmap drawable is
            // set.
            waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
            // A width of 64 shows that the downloaded icon was decoded and applied, not a
            // placeholder.
            assertEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        }
        assertEquals("Reader guide: How to read issues offline. Back issues: Where older issues are kept. ", rows);
        resources.findViewById(R.id.closeButton).performClick();
        assertTrue(resources.isFinishing());
    }

    /**
     * Returns the TextView's text as a String, or "null" if the text is null.
     */
    private static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }
}
