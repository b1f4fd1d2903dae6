/*
 * Covers buying an issue from Play billing results, the upsell screens shown after a purchase or
 * subscription, and the events logged to the server. storeResult stands in for the Play screen: it
 * marks the product purchasing and passes parseResponseFromPlayStore a Purchase built from JSON
 * with the given token, and the fake server accepts only tokens registered through
 * addVerifiedPurchaseToken. upsellShown drains the started-activity queue looking for text in the
 * htmlContent extra. openInfo is also used by the download tests.
 */
package com.lanrevel.magcast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.GridView;

import com.android.billingclient.api.Purchase;
import com.lanrevel.magcast.activities.FullVersionActivity;
import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.constants.Constants;
import com.lanrevel.magcast.helpers.HttpRequestHelper;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.models.MCProduct;
import com.lanrevel.magcast.views.IssueSmallView;
import com.lanrevel.magcast.views.ProductInfoView;
import com.solnerix.badabebaibcebe.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Jobs 4 (buy an issue), 18 (upsell pop-ups) and 22 (event logging). */
@Config(qualifiers = "w800dp-h1280dp")
public class IssueStoreTest extends AppTestBase {

    @Test
    public void buyIssueFromInfoPanelThenStoreResultIsSavedAndDownloads() throws Exception {
        HomeViewActivity home = startHome();
        MCProduct issue2 = issue("2");
        openInfo(home, "2").findViewById(R.id.buyButton).performClick();
        waitFor(() -> shownDialogMessage() != null);
        // The buy button cannot start Play here, so a dialog appears and the issue stays at status
        // 0.
        assertEquals(home.getString(R.string.cant_start_purchase_process), shownDialogMessage());
        assertEquals(0, issue2.getStatus());

        // Registers the token so the server's check passes; the purchase is then saved and the
        // issue downloads.
        server.addVerifiedPurchaseToken("token-2");
        storeResult(home, issue2, "token-2");
        waitFor(() -> issue2.getStatus() == 2);
        assertTrue(issue2.isPurchased());
        assertTrue(server.requests().contains("POST /api/magazines/1042/products/android_purchase"));
    }

    @Test
    public void unverifiedStoreResultFailsThePurchase() throws Exception {
        HomeViewActivity home = startHome();
        MCProduct issue2 = issue("2");
        // "forged" was never registered, so purchasing ends without the issue becoming purchased.
        storeResult(home, issue2, "forged");
        waitFor(() -> !issue2.isPurchasing());
        assertFalse(issue2.isPurchased());
        assertEquals(0, issue2.getStatus());
    }

    @Test
    public void upsellPopUpOpensAfterIssuePurchase() throws Exception {
        HomeViewActivity home = startHome();
        server.addVerifiedPurchaseToken("token-2");
        storeResult(home, issue("2"), "token-2");
        // Each call takes only activities started since the previous one, so the wait keeps
        // looking until the upsell starts.
        waitFor(() -> upsellShown("Thanks for buying issue 2"));
    }

    @Test
    public void upsellPopUpOpensOnSubscription() {
        HomeViewActivity home = startHome();
        // The subscription product found by its magsub number 3 is bought through the home's
        // billing helper.
        MCPublisher.sharedPublisher(null).subscriptionProductWithMagsubNo(3).purchase(home.getPlayStoreBillingHelper());
        waitFor(() -> upsellShown("Welcome, subscriber"));
        assertEquals(1, MCPublisher.sharedPublisher(null).getMagazine().getSubscriptionStatus());
    }

    @Test
    public void eventsAreLoggedForUsersWithEventUserCode() throws Exception {
        HomeViewActivity home = startHome();
        // Events are logged only once this code is stored, and each then carries it as user_code.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putString(Constants.EVENT_USER_CODE, "camp__7").commit();
        downloadIssue("1");
        server.addVerifiedPurchaseToken("token-2");
        storeResult(home, issue("2"), "token-2");
        issue("1").view(home);
        // Showing page index 15 in the full view logs android_app_page_15_read.
        startNext(home, FullVersionActivity.class).setCurrentPageIndex(15);
        // Three events are expected: the free download, the purchase and the page read.
        waitFor(() -> server.events().size() == 3);
        Map<String, Map<String, String>> byCode = new LinkedHashMap<>();
        for (Map<String, String> e : server.events()) {
            assertEquals("camp__7", e.get("user_code"));
            // Events are keyed by code, so each code is checked once whatever order they arrive
            // in.
            byCode.put(e.get("event_code"), e);
        }
        assertTrue(byCode.containsKey("android_free_issue_download"));
        assertTrue(byCode.containsKey("android_app_page_15_read"));
        // The purchase event carries the product cost in its custom vars.
        assertTrue(byCode.get("android_purchase_issue").get("custom_vars").contains("product_cost__"));
    }

    @Test
    public void nothingIsLoggedWithoutEventUserCode() throws Exception {
        HomeViewActivity home = startHome();
        downloadIssue("1");
        server.addVerifiedPurchaseToken("token-2");
        storeResult(home, issue("2"), "token-2");
        MCProduct issue2 = issue("2");
        waitFor(() -> issue2.getStatus() == 2);
        issue("1").view(home);
        startNext(home, FullVersionActivity.class).setCurrentPageIndex(15);
        // Sent by hand last so the wait has an event to end on; finding it alone shows none of the
        // earlier actions logged anything.
        HttpRequestHelper.logEventWithEventCode("marker", home);
        waitFor(() -> !server.events().isEmpty());
        assertEquals(1, server.events().size());
        assertEquals("marker", server.events().get(0).get("event_code"));
    }

    @Test
    public void customVarsAreJoinedLowercasedAndHtmlEncoded() throws Exception {
        Map<String, String> vars = new LinkedHashMap<>();
        vars.put("Product Cost", "2.99");
        vars.put("Currency Code", "<EUR&>");
        // Keys are lowercased with spaces turned into underscores, key and value are joined by
        // "__" and pairs by "||", and values are lowercased and HTML-escaped: "<EUR&>" becomes
        // "&lt;eur&amp;&gt;".
        assertEquals("product_cost__2.99||currency_code__&lt;eur&amp;&gt;", HttpRequestHelper.formatCustomVars(vars));
    }

    /** Hands in a Play result for the product, as Play does while its purchase screen is open. */
    private static void storeResult(HomeViewActivity home, MCProduct product, String token) throws Exception {
        // Marked purchasing first, as during a purchase started from the app, before the result
        // arrives.
        product.setPurchasing(true);
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.solnerix.badabebaibcebe\",\"productId\":\""
                + product.getProductId() + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
        // Response code 0 and purchaseState 0 in the JSON make up the result the helper then
        // verifies with the server.
        home.getPlayStoreBillingHelper().parseResponseFromPlayStore(0, Collections.singletonList(new Purchase(json, "sig")));
    }

    private static boolean upsellShown(String text) {
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so one that is already read is
        // not found again.
        while ((intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            String html = intent.getStringExtra("htmlContent");
            if (html != null && html.contains(text)) {
                return true;
            }
        }
        return false;
    }

    static ProductInfoView openInfo(HomeViewActivity home, String issueNo) {
        GridView grid = (GridView) home.findViewById(R.id.issuesList);
        // Only cells laid out on screen are searched, so the issue has to be in view.
        for (int i = 0; i < grid.getChildCount(); i++) {
            IssueSmallView cell = (IssueSmallView) grid.getChildAt(i);
            // Compared by identity, so the cell has to hold the same MCProduct object the
            // publisher holds.
            if (cell.getProduct() == issue(issueNo)) {
                cell.findViewById(R.id.infomag).performClick();
            }
        }
        ViewGroup main = (ViewGroup) home.findViewById(R.id.mainContainer);
        // The panel is the last child added to the main container.
        return (ProductInfoView) main.getChildAt(main.getChildCount() - 1);
    }
}
