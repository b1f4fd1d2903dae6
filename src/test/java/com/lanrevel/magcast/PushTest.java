/*
 * Checks push handling against the local server. On start, the device registers with its
 * ANDROID_ID as the token and reports push as enabled. Pushes are then simulated as broadcasts: a
 * plain message must become a notification, and a content-available one naming a product must
 * download that product and fetch the catalog again.
 */
package com.lanrevel.magcast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import com.lanrevel.magcast.models.MCProduct;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 19: device registration and push messages. */
public class PushTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceIsRegisteredForPushOnStart() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        startHome();
        // Registration and push status are separate requests, so the test waits until the server
        // has recorded both.
        waitFor(() -> !server.registrations().isEmpty() && !server.pushStatuses().isEmpty());
        Map<String, String> registration = server.registrations().get(0);
        assertEquals("abc123", registration.get("device_token"));
        // The device id is the ANDROID_ID with an "android_" prefix, so "abc123" becomes
        // "android_abc123".
        assertEquals("android_abc123", registration.get("device_id"));
        assertEquals("1", server.pushStatuses().get(0).get("pushNotificationsEnabled"));
        assertEquals("abc123", server.pushStatuses().get(0).get("device_token"));
    }

    @Test
    public void messageBecomesNotification() {
        startHome();
        // A content-available value of "0" marks a message meant only to be shown.
        push(Collections.singletonMap("message", "New issue out"), "0");
        waitFor(() -> notifications().size() == 1);
        assertEquals("New issue out", String.valueOf(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void contentAvailableMessageDownloadsProductAndRefreshes() {
        startHome();
        MCProduct issue1 = issue("1");
        push(Collections.singletonMap("productId", issue1.getProductId()), "1");
        // Status 2 is the downloaded state that the other tests also wait for, and two catalog
        // POSTs are expected by then.
        waitFor(() -> issue1.getStatus() == 2 && catalogRequests() == 2);
        // A content-available push still leaves exactly one notification behind.
        assertEquals(1, notifications().size());
    }

    private void push(Map<String, String> extras, String contentAvailable) {
        // Builds a push message the way it arrives from the platform: the receive action, the
        // app's package as category, and delivery as an ordered broadcast.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        for (Map.Entry<String, String> e : extras.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        intent.putExtra("content-available", contentAvailable);
        app.sendOrderedBroadcast(intent, null);
    }

    private List<Notification> notifications() {
        // Robolectric's shadow lists every notification posted so far in this test.
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static long catalogRequests() {
        // Only exact matches count, so both the method and the path for magazine 1042's product
        // list must agree.
        return server.requests().stream().filter(r -> r.equals("POST /api/v2/magazines/1042/products")).count();
    }
}
