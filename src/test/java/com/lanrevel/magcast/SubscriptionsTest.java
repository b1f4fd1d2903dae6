/*
 * Drives the subscription screens end to end under Robolectric: each test starts the home screen,
 * taps its subscribe button to open SubscriptionActivity, and then acts on the buttons that screen
 * places after the first child of mainContainer. The helpers find a button by its shown text, type
 * into fields and wait for the alert dialog a tap leads to, so each test reads as a user's steps.
 * Assertions check the screens, the request paths the server recorded and the subscription status
 * read back from the publisher that sharedPublisher(null) returns. The magazine object is fetched
 * again after a reload because a reload replaces it.
 */
package com.lanrevel.magcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanrevel.magcast.activities.CurrentSubscribersActivity;
import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.activities.SignInActivity;
import com.lanrevel.magcast.activities.SignUpActivity;
import com.lanrevel.magcast.activities.SubscriptionActivity;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.helpers.UserHelper;
import com.lanrevel.magcast.models.MCMagazine;
import com.lanrevel.magcast.models.MCSubscriptionProduct;
import com.lanrevel.magcast.models.magazineSettings.MCUpsellPagePopup;
import com.solnerix.badabebaibcebe.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 11-13: the subscriptions screen, current subscribers' bonus code, accounts. */
public class SubscriptionsTest extends AppTestBase {

    /**
     * Each call passes null, and the tests read the app's loaded magazine and products through
     * this publisher, so the app and the tests must see the same one.
     */
    private static MCPublisher publisher() {
        return MCPublisher.sharedPublisher(null);
    }

    /** Lets the ~100 ms after the load pass, in which the publisher drops unpriced subscriptions. */
    private static void idle100ms() {
        // 150 ms of fake main-looper time leaves 50 ms of margin over the ~100 ms pass, so its
        // delayed task has run before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    /** Home's subscribe button, as the user taps it. */
    private static SubscriptionActivity openSubscriptions(HomeViewActivity home) {
        // In Robolectric a tap that starts an activity only records the intent; startNext then
        // brings up the SubscriptionActivity that the tap asked for.
        home.findViewById(R.id.subscribeButton).performClick();
        return startNext(home, SubscriptionActivity.class);
    }

    /**
     * Starts at index 1, so the container's first child is left out and the list holds the buttons
     * after it in screen order; tap relies on the same offset, and a child that is not a Button
     * throws ClassCastException.
     */
    private static List<String> buttons(SubscriptionActivity screen) {
        ViewGroup box = (ViewGroup) screen.findViewById(R.id.mainContainer);
        List<String> texts = new ArrayList<>();
        for (int i = 1; i < box.getChildCount(); i++) {
            texts.add(((Button) box.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static void tap(SubscriptionActivity screen, String text) {
        ViewGroup box = (ViewGroup) screen.findViewById(R.id.mainContainer);
        // The text must be one that buttons(screen) lists: indexOf gives -1 for any other, which
        // makes the index 0 and taps the skipped first child.
        box.getChildAt(1 + buttons(screen).indexOf(text)).performClick();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps a button and waits for the dialog it leads to; returns that dialog's message. */
    private static String tapForDialog(Activity screen, int id) {
        // ShadowAlertDialog.reset() clears Robolectric's record of the latest dialog, so a dialog
        // from an earlier tap is not taken for this tap's answer.
        ShadowAlertDialog.reset();
        screen.findViewById(id).performClick();
        waitFor(() -> shownDialogMessage() != null);
        return shownDialogMessage();
    }

    private static void pressOk() {
        // Idling the main looper after the click lets work the handler posted, such as finishing
        // the screen, run before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForReload() {
        waitFor(AppTestBase::loaded);
    }

    @Test
    public void takingTheFreeSubscriptionThanksClosesAndHidesSubscribe() {
        // setup() runs create, start, resume and makes the activity visible; the controller is
        // kept so home can be sent to the background and brought back later.
        ActivityController<HomeViewActivity> controller = Robolectric.buildActivity(HomeViewActivity.class).setup();
        HomeViewActivity home = controller.get();
        // The load and then the ~100 ms cleanup must both be over, or the list below could still
        // hold products that the cleanup drops.
        waitForReload();
        idle100ms();
        SubscriptionActivity screen = openSubscriptions(home);
        // Home is paused and stopped as it would be beneath the subscriptions screen; the restart
        // below checks what it shows on return.
        controller.pause().stop();
        // With no product priced, the free trial comes first; the next test shows that a priced
        // product is listed ahead of it.
        assertEquals(Arrays.asList("Free trial subscription", "Current subscribers", "Sign up", "Sign in"), buttons(screen));

        ShadowAlertDialog.reset();
        tap(screen, "Free trial subscription");
        waitFor(() -> shownDialogMessage() != null);
        assertEquals("You have subscribed successfully.", shownDialogMessage());
        // The free trial goes to the server's free_subscription endpoint, which in StubServer
        // grants only product ids that are listed and end in subscriptionfree.
        assertTrue(server.requests().contains("POST /api/magazines/1042/subscriptions/free_subscription"));
        pressOk();
        assertTrue(screen.isFinishing());

        controller.restart().start().resume();
        // The subscribe button is already hidden on return, before any reload has finished.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.subscribeButton).getVisibility());
        waitForReload();
        // Waiting for issue 1 to reach status 2 lets the reload's work finish, and the button must
        // still be hidden after it.
        waitFor(() -> issue("1").getStatus() == 2);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.subscribeButton).getVisibility());
    }

    @Test
    public void aPricedSubscriptionIsListedButItsPurchaseCannotStart() {
        HomeViewActivity home = startHome();
        // The price, leading spaces included, is set before the 100 ms pass, so this product
        // survives it and is listed as Yearly subscription ahead of the free trial.
        publisher().getSubscriptionProducts().get(1).setPrice("     49.99 USD");
        idle100ms();
        SubscriptionActivity screen = openSubscriptions(home);
        assertEquals(Arrays.asList("Yearly subscription", "Free trial subscription"), buttons(screen).subList(0, 2));

        ShadowAlertDialog.reset();
        tap(screen, "Yearly subscription");
        // The message is read right after the tap with no waiting, so the failure dialog is shown
        // during the click itself.
        assertEquals("Can't start the purchase process.", shownDialogMessage());
        // The failed start changes nothing: the product keeps status 1 and the magazine stays at
        // 0.
        assertEquals(1, publisher().subscriptionProductAtIndex(0).getStatus());
        assertEquals(0, publisher().getMagazine().getSubscriptionStatus());
    }

    @Test
    public void bonusCodeShowsTheServersVerdict() {
        HomeViewActivity home = startHome();
        idle100ms();
        SubscriptionActivity screen = openSubscriptions(home);
        tap(screen, "Current subscribers");
        CurrentSubscribersActivity form = startNext(screen, CurrentSubscribersActivity.class);

        // An empty form is refused before any request: no recorded path ends in /subscriptions.
        assertEquals("Please fill in the required fields.", tapForDialog(form, R.id.submitButton));
        assertTrue(server.requests().stream().noneMatch(r -> r.endsWith("/subscriptions")));
        type(form, R.id.bonusCodeEditText, "NOPE");
        // The unknown code does reach the server; its error text is shown unchanged and the status
        // stays 0.
        assertEquals("Invalid bonus code", tapForDialog(form, R.id.submitButton));
        assertEquals(0, publisher().getMagazine().getSubscriptionStatus());

        // Only codes added this way are accepted by the stub's bonus-code endpoint, which then
        // grants a subscription to this device.
        server.addBonusCode("GIFT");
        type(form, R.id.bonusCodeEditText, "GIFT");
        assertEquals("You have subscribed successfully.", tapForDialog(form, R.id.submitButton));
        assertEquals(1, publisher().getMagazine().getSubscriptionStatus());
        // After the grant the app also asks for issue 1 through the products/<id> route.
        assertTrue(server.requests().contains("POST /api/magazines/1042/products/com.solnerix.badabebaibcebe.issue1"));
        pressOk();
        assertTrue(form.isFinishing());
        waitFor(() -> issue("1").getStatus() == 2);

        // the server now counts this device as subscribed: a reload's magazine says so by itself
        MCMagazine before = publisher().getMagazine();
        // A fresh magazine object from this request proves that status 1 now comes from the
        // catalog, where StubServer sets status from its subscription records, and not from the
        // object the bonus code updated.
        publisher().requestProductsFromServer(home.getPlayStoreBillingHelper());
        waitForReload();
        assertTrue(publisher().getMagazine() != before);
        assertEquals(1, publisher().getMagazine().getSubscriptionStatus());
    }

    @Test
    public void signInResetPasswordAndSignOut() {
        // The account is not a subscriber, so the status 1 seen after sign-in cannot come from the
        // server's subscriber flag.
        server.addAccount("ann@example.com", "secret", "Ann", false);
        HomeViewActivity home = startHome();
        idle100ms();
        SubscriptionActivity screen = openSubscriptions(home);
        tap(screen, "Sign in");
        SignInActivity form = startNext(screen, SignInActivity.class);

        type(form, R.id.emailEditText, "ann@example.com");
        type(form, R.id.passwordEditText, "wrong");
        assertEquals("Wrong email or password.", tapForDialog(form, R.id.signInButton));
        // The same email is known to the server, yet the dialog shows the app's own text and not
        // the server's reset message.
        assertEquals("A new password has been sent to your e-mail address.", tapForDialog(form, R.id.resetPasswordButton));
        type(form, R.id.emailEditText, "nobody@example.com");
        // For an unknown email the server's message, naming the address, is shown as it is.
        assertEquals("No account is registered with nobody@example.com.", tapForDialog(form, R.id.resetPasswordButton));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.signOutButton).getVisibility());

        // Only requests after this count are searched below, so the v2 products POST found there
        // is the reload after sign-in.
        int loads = server.requests().size();
        type(form, R.id.emailEditText, "ann@example.com");
        type(form, R.id.passwordEditText, "secret");
        form.findViewById(R.id.signInButton).performClick();
        waitFor(form::isFinishing);
        // Signing in finishes the subscriptions screen beneath the form as well.
        assertTrue(screen.isFinishing());
        waitForReload();
        assertTrue(server.requests().subList(loads, server.requests().size()).contains("POST /api/v2/magazines/1042/products"));
        assertTrue(new UserHelper(home).isAuthenticated(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.signOutButton).getVisibility());
        // The account is not a subscriber, so the signed-in state alone gives status 1, as
        // eachSubscriptionSourceRaisesTheStatus also shows.
        assertEquals(1, publisher().getMagazine().getSubscriptionStatus());

        home.findViewById(R.id.signOutButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Sign-out is checked right after idling; the sign-out button is checked as hidden only
        // after the reload has run.
        assertTrue(!new UserHelper(home).isAuthenticated(home));
        waitForReload();
        assertEquals(View.INVISIBLE, home.findViewById(R.id.signOutButton).getVisibility());
    }

    @Test
    public void signUpSignsInWithTheNewAccount() {
        // The email already exists, so the first sign-up attempt meets the server's duplicate
        // check, which in StubServer ignores letter case.
        server.addAccount("ann@example.com", "secret", "Ann", false);
        HomeViewActivity home = startHome();
        idle100ms();
        SubscriptionActivity screen = openSubscriptions(home);
        tap(screen, "Sign up");
        SignUpActivity form = startNext(screen, SignUpActivity.class);

        type(form, R.id.nameEditText, "Ann");
        type(form, R.id.emailEditText, "ann@example.com");
        type(form, R.id.passwordEditText, "pw");
        assertEquals("An account with this email already exists.", tapForDialog(form, R.id.signUpButton));

        // Only the email changes; name and password keep the text typed above.
        type(form, R.id.emailEditText, "bob@example.com");
        form.findViewById(R.id.signUpButton).performClick();
        waitFor(form::isFinishing);
        assertTrue(screen.isFinishing());
        waitForReload();
        assertTrue(new UserHelper(home).isAuthenticated(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.signOutButton).getVisibility());
    }

    @Test
    public void eachSubscriptionSourceRaisesTheStatus() {
        HomeViewActivity home = startHome();
        idle100ms();
        MCMagazine magazine = publisher().getMagazine();
        assertEquals(0, magazine.getSubscriptionStatus());

        // The DTC flag alone raises the status to 1.
        magazine.updateDTCSubscriptionStatus(true);
        assertEquals(1, magazine.getSubscriptionStatus());
        magazine.updateDTCSubscriptionStatus(false);
        // Both the flag and the stored status are cleared before checking 0, so neither source is
        // left raised.
        magazine.setSubscriptionStatus(0);
        assertEquals(0, magazine.getSubscriptionStatus());

        // Writing the sign-in key straight into MyPreferences raises the status with no call on
        // the magazine, so the status follows that preference.
        home.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putBoolean("UserIsAuthenticatedKey", true).commit();
        assertEquals(1, magazine.getSubscriptionStatus());
        new UserHelper(home).signOut(home);
        magazine.setSubscriptionStatus(0);
        assertEquals(0, magazine.getSubscriptionStatus());
        // The magazine is fetched again after the reload because a reload replaces the object.
        shadowOf(Looper.getMainLooper()).idle();
        waitForReload();

        magazine = publisher().getMagazine();
        assertEquals(0, magazine.getSubscriptionStatus());
        MCSubscriptionProduct free = publisher().subscriptionProductAtIndex(0);
        // Completing the free product by hand sets the product to 0 and the magazine to 1; the DTC
        // preference still reads false, since the default true is not returned.
        free.succesfullPurchase();
        assertEquals(0, free.getStatus());
        assertEquals(1, magazine.getSubscriptionStatus());
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(home).getBoolean("DTCSubscriptionStatus", true));
    }

    @Test
    public void aReloadedMagazineTellsOfEachStatusChangeOnceAndAPopUpWithoutIssueShowsOnce() throws Exception {
        HomeViewActivity home = startHome();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(home);
        // A SIGNED_IN broadcast leads to a reload, which is awaited before the popup and receiver
        // are set up.
        manager.sendBroadcast(new Intent(UserHelper.SIGNED_IN));
        waitForReload();
        // NoIssuePopUp is the marker the loop below looks for in each started activity's
        // htmlContent.
        new MCUpsellPagePopup(new JSONObject("{displayCondition: onSubscription, status: active, content: NoIssuePopUp}"))
                .setContext(home);
        // A one-element array lets the anonymous receiver update the count.
        int[] changes = {0};
        manager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes[0]++;
            }
        }, new IntentFilter(MCMagazine.MAGAZINE_STATUS_CHANGED));
        MCMagazine.updateDTCSubscriptionStatus(home, true);
        // Two SUBSCRIPTION_STATUS_UPDATED broadcasts, each followed by idling, must give exactly 2
        // MAGAZINE_STATUS_CHANGED broadcasts, and the popup must be started only once across them.
        for (int i = 0; i < 2; i++) {
            manager.sendBroadcast(new Intent(MCSubscriptionProduct.SUBSCRIPTION_STATUS_UPDATED));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, changes[0]);
        int shown = 0;
        // Drains every activity start recorded on the application; String.valueOf turns a missing
        // extra into "null", so contains is never called on null.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            shown += String.valueOf(i.getStringExtra("htmlContent")).contains("NoIssuePopUp") ? 1 : 0;
        }
        assertEquals(1, shown);
    }
}
