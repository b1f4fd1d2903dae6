/*
 * Reads issue 1 end to end on Robolectric. The issue is downloaded and opened from the home grid
 * into the full version, and the reader switches between full and text versions by handing its
 * finished result back to home, which then starts the other reader. The tests check paging,
 * thumbnails, per-issue font sizes, how page HTML is prepared and what each kind of link does.
 * Helpers at the bottom find a page's WebView through its fragment's "url" argument and feed hrefs
 * to that WebView's client as a tap would. Work the app posts, such as long presses, font reloads
 * and hiding video, only happens once the main looper is idled or advanced.
 */
package com.lanrevel.magcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.lanrevel.magcast.activities.FullVersionActivity;
import com.lanrevel.magcast.adapters.FullVersionActivityPagerAdapter;
import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.activities.SubscriptionActivity;
import com.lanrevel.magcast.activities.TextVersionActivity;
import com.lanrevel.magcast.activities.WebViewActivity;
import com.lanrevel.magcast.helpers.UrlActionHelper;
import com.lanrevel.magcast.models.MCProduct;
import com.lanrevel.magcast.views.IssueSmallView;
import com.solnerix.badabebaibcebe.R;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class ReaderTest extends AppTestBase {

    /**
     * The full version has three pages, each with a thumbnail. Long presses toggle the top bar and
     * the thumbnail strip, a thumbnail jumps to its page and hides the strip, and the cover button
     * goes back to page 0.
     */
    @Test
    public void readsTheFullVersion() {
        HomeViewActivity home = startHome();
        downloadIssue("1");
        FullVersionActivity full = openIssue1(home);
        ViewPager pager = (ViewPager) full.findViewById(R.id.contentView);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(html(full, "page001.html").contains("Issue 1 &middot; page 1"));
        LinearLayout thumbs = (LinearLayout) full.findViewById(R.id.thumbnailsView);
        assertEquals(3, thumbs.getChildCount());
        ImageView thumb = (ImageView) thumbs.getChildAt(2).findViewById(R.id.thumbnailImageView);
        // The third thumbnail must hold a decoded bitmap, not just an empty drawable.
        assertNotNull(((BitmapDrawable) thumb.getDrawable()).getBitmap());
        View topBar = full.findViewById(R.id.topBar), strip = full.findViewById(R.id.thumbnailsContainerView);
        longPress(full);
        assertEquals(View.VISIBLE, topBar.getVisibility());
        assertEquals(View.VISIBLE, strip.getVisibility());
        longPress(full);
        assertEquals(View.GONE, topBar.getVisibility());
        // A third long press shows the strip again so that its thumbnail can be tapped.
        longPress(full);
        thumbs.getChildAt(1).findViewById(R.id.thumbnailImageView).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, strip.getVisibility());
        full.findViewById(R.id.cover).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(tapLink(full, "page001.html", "page003.html"));
        assertEquals(2, pager.getCurrentItem());
        full.findViewById(R.id.doneButton).performClick();
        assertTrue(full.isFinishing());

        // A new launch starts at index 2, the page the previous session ended on, so the reading
        // position outlives the activity.
        full = openIssue1(home);
        pager = (ViewPager) full.findViewById(R.id.contentView);
        assertEquals(2, pager.getCurrentItem());
        full.findViewById(R.id.textVersionButton).performClick();
        // The reader finishes itself on the text-version button. Home only learns which version to
        // open from the result it gets back, so that result is delivered before the next started
        // activity is read.
        returnResult(home, full);
        TextVersionActivity text = startNext(home, TextVersionActivity.class);
        assertEquals("1", text.getProduct().getIssueNo());
    }

    /**
     * The text version pages by article and lists article titles as thumbnails. Raising the font
     * reloads the open page, and the new size is kept for later launches.
     */
    @Test
    public void readsTheTextVersion() {
        HomeViewActivity home = startHome();
        downloadIssue("1");
        TextVersionActivity text = openText(home);
        ViewPager pager = (ViewPager) text.findViewById(R.id.contentView);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(html(text, "page002.html").contains("<h2>Second story</h2>"));
        LinearLayout thumbs = (LinearLayout) text.findViewById(R.id.thumbnailsView);
        assertEquals("Second story", ((TextView) thumbs.getChildAt(1).findViewById(R.id.titleTextView)).getText());
        thumbs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, thumbs.getChildAt(1).findViewById(R.id.bulletOnImageView).getVisibility());
        text.findViewById(R.id.increaseFontButton).performClick();
        // The font change reaches the WebView through posted work, so the looper is idled before
        // the last loaded URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(page(text, "page002.html")).getLastLoadedUrl().contains("fontSize='120%'"));
        text.findViewById(R.id.textVersionButton).performClick();
        returnResult(home, text);
        FullVersionActivity full = startNext(home, FullVersionActivity.class);
        assertEquals("1", full.getProduct().getIssueNo());
        text = openText(home);
        // A page built after the change carries the saved size in its CSS, while the page that was
        // already open got it through a loaded URL.
        assertTrue(html(text, "page001.html").contains("font-size: 120%"));
    }

    /**
     * Both readers must open with zero pages, not fail, when the text version's articles.xml is
     * gone or the whole issue folder has been moved away.
     */
    @Test
    public void readersWithoutArticlesOrIssueFolderOpenEmpty() throws Exception {
        HomeViewActivity home = startHome();
        MCProduct issue = downloadIssue("1");
        Path folder = Paths.get(issue.getDestinationPath());
        Files.delete(folder.resolve("issue1/textVersion/articles.xml"));
        // Calling the product directly reaches the text version without passing through the full
        // reader.
        issue.viewTextVersion(home);
        TextVersionActivity text = startNext(home, TextVersionActivity.class);
        assertEquals(0, ((ViewPager) text.findViewById(R.id.contentView)).getAdapter().getCount());
        Files.move(folder, folder.resolveSibling("moved"));
        issue.viewTextVersion(home);
        text = startNext(home, TextVersionActivity.class);
        assertEquals(0, ((ViewPager) text.findViewById(R.id.contentView)).getAdapter().getCount());
        issue.viewFullVersion(home);
        FullVersionActivity full = startNext(home, FullVersionActivity.class);
        assertEquals(0, ((ViewPager) full.findViewById(R.id.contentView)).getAdapter().getCount());
    }

    /**
     * Two text readers are built from the same intent. The first is destroyed before the second
     * changes the font, so only the live page may take the new size.
     */
    @Test
    public void closedTextVersionTakesNoFontChanges() {
        HomeViewActivity home = startHome();
        downloadIssue("1");
        FullVersionActivity full = openIssue1(home);
        full.findViewById(R.id.textVersionButton).performClick();
        returnResult(home, full);
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<TextVersionActivity> closed = Robolectric.buildActivity(TextVersionActivity.class, intent).setup();
        WebView old = page(closed.get(), "page001.html");
        closed.pause().stop().destroy();
        TextVersionActivity text = Robolectric.buildActivity(TextVersionActivity.class, intent).setup().get();
        text.findViewById(R.id.increaseFontButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(page(text, "page001.html")).getLastLoadedUrl().contains("fontSize='120%'"));
        // The destroyed reader's WebView stays at about:blank, so the font change did not reach
        // it.
        assertEquals("about:blank", shadowOf(old).getLastLoadedUrl());
    }

    /**
     * The font moves in steps of 20 between 100 and 200. Five increases give 120, 140, 160, 180
     * and 200, after which the button is disabled and a further click changes nothing.
     */
    @Test
    public void fontSizeStaysWithin100And200PerIssue() {
        HomeViewActivity home = startHome();
        downloadIssue("1");
        TextVersionActivity text = openText(home);
        View up = text.findViewById(R.id.increaseFontButton), down = text.findViewById(R.id.decreaseFontButton);
        for (int size = 120; size <= 200; size += 20) {
            up.performClick();
            assertEquals(size, text.getCurrentFontSize());
        }
        assertFalse(up.isEnabled());
        up.performClick();
        assertEquals(200, text.getCurrentFontSize());
        // The size is saved per issue, under a key that contains the issue number "1".
        assertEquals(200, text.getSharedPreferences("MyPreferences", 0).getInt("currentPageIndex1textVersiontextVersionFontSize", 0));
        // Five decreases would reach 100; the sixth shows that the floor holds.
        for (int i = 0; i < 6; i++) {
            down.performClick();
        }
        assertEquals(100, text.getCurrentFontSize());
        assertFalse(down.isEnabled());
        assertTrue(up.isEnabled());
    }

    /**
     * The page file is first edited with an altered viewport, a three-digit colour and an 800px
     * height. The page's HTML is still rewritten to a fixed 768-wide viewport and wrapped in the
     * alignment and content divs.
     */
    @Test
    public void pagesAreOrderedAndTheirHtmlPrepared() throws Exception {
        HomeViewActivity home = startHome();
        Path page2 = Paths.get(downloadIssue("1").getDestinationPath(), "issue1", "page002.html");
        Files.write(page2, new String(Files.readAllBytes(page2), "UTF-8").replace("device-width", "device-width/")
                .replace("#ffffff", "#abc").replace("1024px", "800px").getBytes("UTF-8"));
        FullVersionActivity full = openIssue1(home);
        FullVersionActivityPagerAdapter pages = (FullVersionActivityPagerAdapter)
                ((ViewPager) full.findViewById(R.id.contentView)).getAdapter();
        for (int i = 0; i < 3; i++) {
            // Pages come back ordered by file name, page001 to page003.
            assertTrue(pages.getHtmlPages().get(i).endsWith("/page00" + (i + 1) + ".html"));
        }
        assertEquals(2, pages.getPageIndexWithFilename("page003.html"));
        // An unknown file gives -1, and a link to it shows the page-not-available dialog instead
        // of moving the pager.
        assertEquals(-1, pages.getPageIndexWithFilename("page009.html"));
        assertTrue(tapLink(full, "page001.html", "page009.html"));
        assertEquals(full.getString(R.string.page_not_available), shownDialogMessage());

        String html = html(full, "page002.html");
        assertTrue(html.contains("<meta name=\"viewport\" content=\"width=768, target-densitydpi=device-dpi\" >"));
        assertTrue(html.contains("<div id='contentAlignment'><div id=\"content\">"));
        assertTrue(html.contains("</div></div></body>"));
        View frame = ((View) page(full, "page002.html").getParent()).findViewById(R.id.imageView);
        // The short form #abc expands to #aabbcc.
        assertEquals(Color.parseColor("#aabbcc"), ((ColorDrawable) frame.getBackground()).getColor());
        int width = full.getResources().getDisplayMetrics().widthPixels;
        // Page height in 768-wide page units is scaled to the screen; on a screen 720 px wide, 800
        // * (720 / 768) = 750 px.
        assertEquals((int) (800 * (width / 768f)), frame.getLayoutParams().height);
    }

    /**
     * Page 2's style block also holds color, line-height and width. The frame must take only
     * background-color and height from it, so "color: #000" does not replace the background and
     * "line-height: 20px" is not read as the height.
     */
    @Test
    public void pageFrameReadsColorAndHeightAmongOtherProperties() throws Exception {
        HomeViewActivity home = startHome();
        Path dir = Paths.get(downloadIssue("1").getDestinationPath(), "issue1");
        String css = "background-color: #abc; color: #000;\n  line-height: 20px;\n  height: 800px; width: 768px;";
        for (String name : new String[] {"page001.html", "page002.html"}) {
            String html = new String(Files.readAllBytes(dir.resolve(name)), "UTF-8");
            Files.write(dir.resolve(name), html.replace("background-color: #ffffff;\n  height: 1024px;",
                    name.equals("page002.html") ? css : "background-color: rgb(1, 2, 3);").getBytes("UTF-8"));
        }
        FullVersionActivity full = openIssue1(home);
        View frame = ((View) page(full, "page002.html").getParent()).findViewById(R.id.imageView);
        assertEquals(Color.parseColor("#aabbcc"), ((ColorDrawable) frame.getBackground()).getColor());
        int width = full.getResources().getDisplayMetrics().widthPixels;
        assertEquals((int) (800 * (width / 768f)), frame.getLayoutParams().height);
        frame = ((View) page(full, "page001.html").getParent()).findViewById(R.id.imageView);
        // Page 1's rgb() background is not taken up, so its frame falls back to white.
        assertEquals(Color.WHITE, ((ColorDrawable) frame.getBackground()).getColor());
    }

    @Test
    public void accentedPageReadsBackIntact() throws Exception {
        HomeViewActivity home = startHome();
        Path page2 = Paths.get(downloadIssue("1").getDestinationPath(), "issue1", "page002.html");
        // two runs of two-byte characters, one byte apart: one of them straddles a 1 KB boundary
        String text = "\u00e9".repeat(600) + "x" + "\u00e9".repeat(600);
        // The run is inserted ahead of the first heading, and the prepared HTML must contain it
        // unchanged, with no character broken where the file's bytes are split.
        Files.write(page2, new String(Files.readAllBytes(page2), "UTF-8").replace("<h1>", "<p>" + text + "</p><h1>").getBytes("UTF-8"));
        assertTrue(html(openIssue1(home), "page002.html").contains(text));
    }

    @Test
    public void pageLinksDoWhatTheirKindSays() {
        HomeViewActivity home = startHome();
        downloadIssue("1");
        FullVersionActivity full = openIssue1(home);
        // Buying issue 2 with no store available shows a dialog and must not leave the issue
        // marked as purchasing.
        assertTrue(tapLink(full, "page001.html", "?mca_issue_purchase=2"));
        assertEquals(full.getString(R.string.cant_start_purchase_process), shownDialogMessage());
        assertFalse(issue("2").isPurchasing());
        // with no store prices the paid subscriptions are dropped 100 ms after the load
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(tapLink(full, "page001.html", "?mca_subscription_purchase=1"));
        assertEquals(full.getString(R.string.cant_find_product), shownDialogMessage());
        // A download link starts the download and says so in a dialog, and the test then waits for
        // the issue to reach status 2.
        assertTrue(tapLink(full, "page001.html", "?mca_issue_download=2"));
        assertEquals(full.getString(R.string.issue_is_downloading), shownDialogMessage());
        waitFor(() -> issue("2").getStatus() == 2);
        assertTrue(tapLink(full, "page002.html", "?mca_all_subscriptions"));
        assertEquals(SubscriptionActivity.class.getName(), next(full).getComponent().getClassName());

        // The content is URL-encoded HTML. It includes a tooltip span whose data-href points to
        // page003.html, and the popup must render that span as an ordinary link.
        String note = "?mca_display_toolbar=&content=%3Cb%3EEditor%27s%20note%3C%2Fb%3E%20%3Cspan%20class%3D%22"
                + "mca_tooltiplink%22%20data-href%3D%22page003.html%22%3EGo%20to%20page%203%3C%2Fspan%3E";
        assertTrue(tapLink(full, "page002.html", note));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        WebView noteView = (WebView) popup.getContentView().findViewById(R.id.webView);
        assertTrue(shadowOf(noteView).getLastLoadDataWithBaseURL().data.contains("<a href=\"page003.html\">Go to page 3</a>"));
        // A link tapped inside the popup pages the main reader and does not navigate the popup's
        // own WebView.
        assertTrue(tapLink(noteView, "page003.html"));
        assertEquals(2, ((ViewPager) full.findViewById(R.id.contentView)).getCurrentItem());

        // A mailto link becomes a send intent, with the address as the recipient and the
        // percent-decoded subject.
        assertTrue(tapLink(full, "page003.html", "mailto:editor@solnerix.example?subject=Issue%201"));
        Intent mail = next(full);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("editor@solnerix.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Issue 1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String market = "market://details?id=com.solnerix.badabebaibcebe";
        assertTrue(tapLink(full, "page003.html", market));
        assertEquals(market, next(full).getDataString());
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").stream()
                .anyMatch(log -> log.msg.endsWith("Issue 1 - Page 2 - Link: " + market)));
        assertTrue(tapLink(full, "page003.html", server.baseUrl() + "/files/sample.pdf"));
        Intent pdf = next(full);
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        // A web link that is not a PDF opens in the in-app web view with the top bar on and the
        // bottom bar off.
        assertTrue(tapLink(full, "page003.html", server.baseUrl() + "/files/sample.html"));
        Intent web = next(full);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/files/sample.html", web.getStringExtra("url"));
        assertTrue(web.getBooleanExtra("displayTopBar", false));
        assertFalse(web.getBooleanExtra("displayBottomBar", true));
        assertTrue(tapLink(full, "page002.html", "?mca_go_to_home_screen"));
        assertTrue(full.isFinishing());
    }

    /**
     * The link helper is tested on its own against the home screen. Issue 1 is already bought and
     * downloaded, and issue 99 does not exist, so each link leads to its own dialog.
     */
    @Test
    public void linkRulesByKindAndStatus() {
        HomeViewActivity home = startHome();
        ViewGroup root = (ViewGroup) home.findViewById(R.id.mainContainer);
        UrlActionHelper links = new UrlActionHelper();
        String page = "file:///data/issue1/page001.html";
        assertTrue(links.performAction(page + "?mca_issue_purchase=1", home, root));
        assertEquals(home.getString(R.string.issue_is_already_purchased), shownDialogMessage());
        assertTrue(links.performAction(page + "?mca_issue_download=1", home, root));
        assertEquals(home.getString(R.string.issue_is_already_downloaded), shownDialogMessage());
        assertTrue(links.performAction(page + "?mca_issue_download=99", home, root));
        assertEquals(home.getString(R.string.cant_find_product), shownDialogMessage());
        assertTrue(links.performAction("?mca_all_subscriptions", home, root));
        assertEquals(SubscriptionActivity.class.getName(), next(home).getComponent().getClassName());
        // Drains every started activity so that the later null check only sees what the remaining
        // links start.
        while (next(home) != null) { }
        // A plain link to another page is reported as handled.
        assertTrue(links.performAction("file:///data/issue1/page002.html", home, root));
        // A query that is not an mca action, an image file and a data URL are all left to the
        // WebView, and none of them starts anything or finishes home.
        assertFalse(links.performAction(page + "?utm=1", home, root));
        assertFalse(links.performAction("file:///data/issue1/images/thumb001.png", home, root));
        assertFalse(links.performAction("data:text/html;charset=utf-8,<p>", home, root));
        assertNull(next(home));
        assertFalse(home.isFinishing());
    }

    /**
     * A video shown from a page moves into the full-screen container and disables the cover. Back
     * dismisses the video, not the reader.
     */
    @Test
    public void videoFromAPageShowsFullScreenUntilBack() {
        HomeViewActivity home = startHome();
        downloadIssue("1");
        FullVersionActivity full = openIssue1(home);
        WebView web = page(full, "page001.html");
        View video = new View(full), cover = full.findViewById(R.id.cover);
        boolean[] hidden = {false};
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        View container = full.findViewById(R.id.videoPresentationContainer);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertSame(container, video.getParent());
        assertFalse(cover.isEnabled());
        // While the video is showing, a long press does not bring the top bar back.
        longPress(full);
        assertEquals(View.GONE, full.findViewById(R.id.topBar).getVisibility());
        assertTrue(full.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The hide callback and the view cleanup run as posted work, so they are only visible
        // after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hidden[0]);
        assertEquals(View.GONE, container.getVisibility());
        assertNull(video.getParent());
        assertTrue(cover.isEnabled());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertFalse(full.isFinishing());
    }

    /**
     * Robolectric removes the intent it returns, so each call yields the next started activity.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens issue 1 in full and switches to its text version, as a reader does. */
    private static TextVersionActivity openText(HomeViewActivity home) {
        FullVersionActivity full = openIssue1(home);
        full.findViewById(R.id.textVersionButton).performClick();
        returnResult(home, full);
        return startNext(home, TextVersionActivity.class);
    }

    private static FullVersionActivity openIssue1(HomeViewActivity home) {
        // The first child of the grid must be issue 1, so the test fails early if the grid order
        // changes.
        GridView grid = (GridView) home.findViewById(R.id.issuesList);
        IssueSmallView issue = (IssueSmallView) grid.getChildAt(0);
        assertEquals("1", issue.getProduct().getIssueNo());
        issue.findViewById(R.id.coverImageView).performClick();
        return startNext(home, FullVersionActivity.class);
    }

    /**
     * Robolectric does not pass a finished activity's result back by itself. The reader's own
     * intent stands in for the request, along with its result code and data.
     */
    private static void returnResult(Activity home, Activity reader) {
        assertTrue(reader.isFinishing());
        shadowOf(home).receiveResult(reader.getIntent(), shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
    }

    /**
     * Sends a single ACTION_DOWN with no ACTION_UP. Advancing 750 ms passes the platform's
     * long-press timeout, so the long press fires.
     */
    private static void longPress(Activity activity) {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
    }

    /** The WebView of the page whose file has that name. */
    private static WebView page(FragmentActivity activity, String name) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getString("url").endsWith("/" + name)) {
                return (WebView) f.getView().findViewById(R.id.webView);
            }
        }
        throw new AssertionError("no page " + name);
    }

    private static String html(FragmentActivity activity, String name) {
        // This is the HTML the reader prepared and handed to the WebView, not the file on disk.
        return shadowOf(page(activity, name)).getLastLoadDataWithBaseURL().data;
    }

    /** Hands a link of the page to its WebViewClient as the WebView would, resolved on the page's URL. */
    private static boolean tapLink(FragmentActivity activity, String name, String href) {
        return tapLink(page(activity, name), href);
    }

    /**
     * The result is whether the WebView's client consumed the URL.
     */
    private static boolean tapLink(WebView web, String href) {
        String base = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
        // An href with a colon (mailto:, market:, http:) is used as is. One starting with "?" is
        // added to the full page URL, so ".../issue1/page001.html" becomes
        // ".../issue1/page001.html?mca_issue_purchase=2". Any other href replaces the last path
        // segment, giving ".../issue1/page003.html".
        String url = href.contains(":") ? href : href.startsWith("?") ? base + href : base.substring(0, base.lastIndexOf('/') + 1) + href;
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }
}
