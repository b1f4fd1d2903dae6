/*
 * Checks the info panel that opens over home when an issue's cover or info icon is tapped: its
 * summary page and how its badges, buttons, spinner and progress bar follow the issue's state.
 * shown reduces a panel to a string of its visible items in a fixed order, so each state compares
 * as one value. Tests change MCProduct's private fields through set and then send the product's
 * update notification so the panel redraws. The last test reads getStatus and getPrice through the
 * same changes.
 */
package com.lanrevel.magcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.models.MCProduct;
import com.lanrevel.magcast.views.IssueSmallView;
import com.lanrevel.magcast.views.ProductInfoView;
import com.solnerix.badabebaibcebe.R;

import java.lang.reflect.Field;

import org.junit.Test;

public class IssueInfoTest extends AppTestBase {

    /**
     * Set by each test before open is called, since open looks up views through it.
     */
    private HomeViewActivity home;

    @Test
    public void infoPanelShowsTheIssueAndFollowsTheDownload() {
        home = startHome();
        ViewGroup main = (ViewGroup) home.findViewById(R.id.mainContainer);
        GridView grid = (GridView) home.findViewById(R.id.issuesList);
        // Grid children are only the cells laid out on screen, so the test waits until the first
        // two are there.
        waitFor(() -> grid.getChildCount() >= 2); // the first covers on screen: issues 1 and 3
        // The panel is added as the next child, so this count is both its index and the count once
        // it closes.
        int children = main.getChildCount();
        grid.getChildAt(0).findViewById(R.id.coverImageView).performClick();
        ProductInfoView free = (ProductInfoView) main.getChildAt(children);
        assertTrue(shadowOf((WebView) free.findViewById(R.id.productSummary)).getLastLoadData().data
                .contains("<body>The free first issue: every kind of in-page link.</body>"));
        assertEquals("F download", shown(free));
        // The grid is disabled while a panel is open.
        assertTrue(!grid.isEnabled());
        free.findViewById(R.id.downloadButton).performClick();
        waitFor(() -> issue("1").getStatus() == 2);
        // The status change reaches the panel only through its redraw, so the wait is on the
        // panel's state.
        waitFor(() -> shown(free).equals("F view archive"));
        free.findViewById(R.id.closeButton).performClick();
        // Closing removes the panel and enables the grid again.
        assertEquals(children, main.getChildCount());
        assertTrue(grid.isEnabled());

        grid.getChildAt(1).findViewById(R.id.infomag).performClick();
        // The second cell opens through its info icon instead of its cover; it is the special
        // issue, still to buy.
        assertEquals("S buy", shown((View) main.getChildAt(children)));
    }

    @Test
    public void panelButtonsAndProgressFollowTheStatus() throws Exception {
        home = startHome();
        assertEquals("P download", shown(open("4")));
        ProductInfoView panel = open("2");
        String html = shadowOf((WebView) panel.findViewById(R.id.productSummary)).getLastLoadData().data;
        // The HTML is the assertion message, so a failure shows the page; the summary must hold an
        // iframe and the paragraph after a closing div.
        assertTrue(html, html.contains("<iframe") && html.contains("</div><p>A paid issue with a short video.</p>"));
        assertEquals("buy", shown(panel));
        MCProduct paid = issue("2");
        paid.setPurchasing(true);
        // Purchasing alone adds the busy spinner next to buy.
        waitFor(() -> shown(panel).equals("buy busy"));
        paid.setPurchasing(false);
        paid.setPurchased(true);
        set(paid, "downloading", true);
        set(paid, "downloaded", 50L);
        set(paid, "fileSize", 200L);
        // Fields set by reflection change nothing on screen until this notification makes the
        // panel redraw.
        paid.sendProductDidUpdateNotification();
        waitFor(() -> shown(panel).equals("download busy progress"));
        // 50 of 200 bytes gives a progress of 25.
        assertEquals(25, ((ProgressBar) panel.findViewById(R.id.progressView)).getProgress());
        // The download button is shown but disabled while downloading.
        assertTrue(!panel.findViewById(R.id.downloadButton).isEnabled());
        set(paid, "downloading", false);
        paid.sendProductDidUpdateNotification();
        // With downloading cleared, a purchased issue not on the device shows download alone.
        waitFor(() -> shown(panel).equals("download"));
    }

    @Test
    public void cellInflatedFromALayoutOpensTheInfoPanel() {
        home = startHome();
        // Context and a null attribute set, the pair of arguments a layout inflater passes.
        IssueSmallView cell = new IssueSmallView(home, null); // the constructor a layout inflater calls
        cell.setProduct(issue("2"));
        cell.findViewById(R.id.coverImageView).performClick();
        ViewGroup main = (ViewGroup) home.findViewById(R.id.mainContainer);
        // The panel opened from this cell is the last child of the main container.
        assertEquals("buy", shown(main.getChildAt(main.getChildCount() - 1)));
    }

    @Test
    public void statusAndPriceText() throws Exception {
        startHome();
        MCProduct free = issue("1"), paid = issue("2"), special = issue("3"), subscribers = issue("4");
        assertEquals(3, free.getStatus());
        assertEquals("Free", free.getPrice());
        assertEquals(0, paid.getStatus());
        // With no store price available here, the paid issue's price is null.
        assertNull(paid.getPrice()); // no store price here
        assertEquals(0, special.getStatus());
        assertEquals("Special issue", special.getPrice());
        assertEquals(0, subscribers.getStatus());
        assertEquals("Subscribers only", subscribers.getPrice());
        paid.setPurchasing(true);
        // Purchasing gives status 4; once purchased, 3 and "Purchased".
        assertEquals(4, paid.getStatus());
        paid.setPurchasing(false);
        paid.setPurchased(true);
        assertEquals(3, paid.getStatus());
        assertEquals("Purchased", paid.getPrice());
        set(paid, "downloading", true);
        // A download in progress gives status 1, and the price text stays "Purchased".
        assertEquals(1, paid.getStatus());
        assertEquals("Purchased", paid.getPrice());
        downloadIssue("1");
        // Once downloaded the free issue shows status 2, and its price text stays "Free".
        assertEquals(2, free.getStatus());
        assertEquals("Free", free.getPrice());
    }

    // taps the info icon of the issue's grid cell (as the grid's adapter makes it); returns the panel
    private ProductInfoView open(String issueNo) {
        GridView grid = (GridView) home.findViewById(R.id.issuesList);
        waitFor(() -> grid.getAdapter().getCount() == 4);
        for (int i = 0; i < 4; i++) {
            // Cells come from the adapter rather than from the grid's children, so issues not laid
            // out on screen can be opened too.
            IssueSmallView cell = (IssueSmallView) grid.getAdapter().getView(i, null, grid);
            if (cell.getProduct().getIssueNo().equals(issueNo)) {
                cell.findViewById(R.id.infomag).performClick();
            }
        }
        ViewGroup main = (ViewGroup) home.findViewById(R.id.mainContainer);
        return (ProductInfoView) main.getChildAt(main.getChildCount() - 1);
    }

    // badges (free, special, subscribers-only), then the visible buttons, spinner and progress bar
    private static String shown(View panel) {
        String shown = "";
        int[] ids = {R.id.freeIssue, R.id.specialIssue, R.id.privateIssue, R.id.buyButton, R.id.downloadButton,
                R.id.viewButton, R.id.archiveButton, R.id.activityIndicator, R.id.progressView};
        // Button names start with a space, so badge letters join each other directly while buttons
        // are spaced; trim drops the leading space when no badge shows, e.g. "F" + " download"
        // gives "F download" and " buy" gives "buy".
        String[] names = {"F", "S", "P", " buy", " download", " view", " archive", " busy", " progress"};
        for (int i = 0; i < ids.length; i++) {
            shown += panel.findViewById(ids[i]).getVisibility() == View.VISIBLE ? names[i] : "";
        }
        return shown.trim();
    }

    private static void set(MCProduct product, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on MCProduct itself.
        Field field = MCProduct.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(product, value);
    }
}
