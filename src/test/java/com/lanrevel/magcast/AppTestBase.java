package com.lanrevel.magcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.helpers.GCMHelper;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.helpers.MCServicesHelper;
import com.lanrevel.magcast.models.MCProduct;
import com.lanrevel.magcast.models.magazineSettings.MCSplashPage;
import com.lanrevel.magcast.models.magazineSettings.MCUpsellPagePopup;
import com.lanrevel.stubserver.StubServer;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app under Robolectric against the stub server, which starts once on loopback; the
 * app's process-wide singletons are cleared before each test, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StubServer server;

    /** The last of the publisher's start, done and failed broadcasts that the app has handled. */
    private static String lastLoadBroadcast;

    @Before
    public void startServerAndResetApp() throws Exception {
        // Starts once for the whole run, on a free port (0). The property must be set before
        // Constants loads, because its addresses are read only then.
        if (server == null) {
            server = StubServer.start(0, Paths.get("stubs/server/data"));
            System.setProperty("magcast.server.url", server.baseUrl());
        }
        // Waits before clearing anything, because a leftover thread could rebuild a singleton
        // right after it was cleared.
        waitForLeftoverWork();
        server.reset();
        // The fields are found by name through reflection. Renaming any of them makes every test
        // fail at setup.
        setStatic(MCPublisher.class, "sharedPublisher", null);
        setStatic(GCMHelper.class, "gcmHelper", null);
        setStatic(MCServicesHelper.class, "servicesHelper", null);
        setStatic(MCSplashPage.class, "hasFired", false);
        ((List<?>) getStatic(MCUpsellPagePopup.class, "firedUpsellPages")).clear();
        // Clearing the manager's instance drops every receiver that earlier tests registered. The
        // receiver below must therefore be registered after this line.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        lastLoadBroadcast = null;
        IntentFilter filter = new IntentFilter(MCPublisher.PUBLISHER_STARTED_TO_UPDATE);
        filter.addAction(MCPublisher.PUBLISHER_DID_UPDATE);
        filter.addAction(MCPublisher.PUBLISHER_FAILED_TO_UPDATE);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lastLoadBroadcast = intent.getAction();
            }
        }, filter);
    }

    /**
     * Waits until no other thread runs the app's code, while the main looper runs what they post:
     * an earlier test's threads would otherwise make the publisher again after the reset, with
     * their own (old) context.
     */
    private static void waitForLeftoverWork() throws InterruptedException {
        // Gives up after 20 seconds without failing. Three quiet checks in a row, about 20 ms
        // apart, count as done.
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = appThreadRunning() ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    private static boolean appThreadRunning() {
        Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
        // The test thread always runs this class's code, so it is left out.
        threads.remove(Thread.currentThread());
        for (StackTraceElement[] stack : threads.values()) {
            for (StackTraceElement frame : stack) {
                // Any frame in the app's package counts, test classes included.
                if (frame.getClassName().startsWith("com.lanrevel.magcast.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Starts the launcher screen as the host does and waits until the magazine has loaded. */
    protected HomeViewActivity startHome() {
        ActivityController<HomeViewActivity> controller = Robolectric.buildActivity(HomeViewActivity.class).setup();
        waitFor(AppTestBase::loaded);
        return controller.get();
    }

    /**
     * True once the publisher is ready and the app has handled the broadcast that ends the load
     * (the publisher sets ready just before it sends that broadcast).
     */
    protected static boolean loaded() {
        // A failed load counts as loaded too; only the start broadcast is excluded.
        return MCPublisher.sharedPublisher(null).isReady() && lastLoadBroadcast != null
                && !lastLoadBroadcast.equals(MCPublisher.PUBLISHER_STARTED_TO_UPDATE);
    }

    /** The issue the publisher holds under that issue number. */
    protected static MCProduct issue(String issueNo) {
        return MCPublisher.sharedPublisher(null).issueWithIssueNo(issueNo);
    }

    /** Downloads an issue the device may have, as the info panel's download button does. */
    protected static MCProduct downloadIssue(String issueNo) {
        final MCProduct product = issue(issueNo);
        product.download();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return product.getStatus() == 2;
            }
        });
        return product;
    }

    /** Starts the activity that the given one asked the host to start, as the host would. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> type) {
        // Robolectric only records the start. The next screen is built here from that same intent,
        // so it receives the intent's extras.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The message of the dialog shown last, or null when none is shown. */
    protected static String shownDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that was dismissed counts as none.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    protected static void waitFor(Callable<Boolean> condition) {
        // Fails the test after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Exceptions from the condition, and interruptions of the sleep, surface as test
            // failures.
            throw new AssertionError(e);
        }
        fail("timed out waiting");
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
