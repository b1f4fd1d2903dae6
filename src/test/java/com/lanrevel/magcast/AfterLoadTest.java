/*
 * Checks what the home screen has done once the magazine has loaded. It must have logged the home
 * screen view, be online, and, with no store present, have neither sent a purchase restore nor
 * marked an issue purchased or a subscription active. A second test checks that subscription
 * products are pruned once store prices are known.
 */
package com.lanrevel.magcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.helpers.MCPublisher;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AfterLoadTest extends AppTestBase {

    @Test
    public void homeLogsItsScreenViewAndRestoresNothingWithoutAStore() {
        HomeViewActivity home = startHome();
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").stream()
                .anyMatch(hit -> hit.msg.equals("UA-00000000-0 screenview: Home Page View")));
        // Lets a second of posted main-thread work run, so any restore step queued after the load
        // would already have reached the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(MCPublisher.sharedPublisher(home).isOnline());
        // No recorded request mentions android_purchase, so nothing was sent to save or restore a
        // purchase.
        assertFalse(server.requests().toString().contains("android_purchase"));
        assertFalse(issue("2").isPurchased());
        assertEquals(0, MCPublisher.sharedPublisher(home).getMagazine().getSubscriptionStatus());
    }

    @Test
    public void subscriptionsWithoutAStorePriceAreDroppedUnlessFree() {
        MCPublisher publisher = MCPublisher.sharedPublisher(startHome());
        assertEquals(3, publisher.numberOfSubscriptionProducts());
        // Only the first subscription gets a price. After the main looper runs for 100 ms, the
        // publisher has pruned its list.
        publisher.subscriptionProductWithMagsubNo(1).setPrice("2.99 USD"); // as the store's answer would
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Product 2 is gone while 1 and 3 stay in their order; 3 remains even though no price was
        // set for it here.
        assertEquals(2, publisher.numberOfSubscriptionProducts());
        assertEquals(1, publisher.subscriptionProductAtIndex(0).getMagsubNo());
        assertEquals(3, publisher.subscriptionProductAtIndex(1).getMagsubNo());
    }
}
