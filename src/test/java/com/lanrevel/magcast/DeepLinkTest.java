/*
 * Drives the home screen through opened links and checks the fake server and the default
 * preferences for what each link must leave behind: an unlocked issue, a stored code with its
 * subscription verdict, or a user code with an install event. open hands the link to home as an
 * ACTION_VIEW intent. dtcCheck removes the stored verdict before every check, so waiting for the
 * key to come back means this check has finished. The term table and the two error-report tests
 * call the publisher and the error log directly.
 */
package com.lanrevel.magcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.constants.Constants;
import com.lanrevel.magcast.helpers.MCErrorLog;
import com.lanrevel.magcast.helpers.MCPublisher;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Jobs 20, 21 and 23: deep links, the DTC subscription check, error reports. */
public class DeepLinkTest extends AppTestBase {

    /**
     * Product ids in the assertions are this prefix plus the issue number, e.g. ID + "2" for issue
     * 2.
     */
    private static final String ID = "com.solnerix.badabebaibcebe.issue";

    /** Launches home as the host does for a link the user opened, and waits for the load. */
    private static HomeViewActivity open(String link) {
        // The link travels as the intent's data URI, the form in which another app hands a link to
        // the activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        HomeViewActivity home = Robolectric.buildActivity(HomeViewActivity.class, intent).setup().get();
        // Returns only after the first catalog load, so callers assert against issues that are
        // already built.
        waitFor(AppTestBase::loaded);
        return home;
    }

    /**
     * The codes, the verdict and the stored expiry all live in the application's default
     * preferences.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the home's DTC check for the code and waits until it has stored its verdict. */
    private static boolean dtcCheck(HomeViewActivity home, String history, boolean firstTime) {
        server.addDtcHistory("C1", history);
        // The key has to be removed first, or a verdict left by an earlier check would end the
        // wait at once and be returned as this check's result.
        prefs().edit().remove("DTCSubscriptionStatus").commit();
        home.checkDtcApi("C1", firstTime);
        waitFor(() -> prefs().contains("DTCSubscriptionStatus"));
        return prefs().getBoolean("DTCSubscriptionStatus", false);
    }

    @Test
    public void validationCodeLinkUnlocksTheIssue() {
        server.addValidationCode("XYZ", ID + "2");
        open("badabebaibcebe://open?validationCode=XYZ");
        // The success dialog and status 3 on issue 2 show that the server's product id was matched
        // to a local issue; issue 3 staying at 0 shows that only the linked issue changed.
        assertEquals("Purchase Successfully Unlocked", shownDialogMessage());
        assertEquals(3, issue("2").getStatus());
        assertEquals(0, issue("3").getStatus());
    }

    @Test
    public void otaiCodeLinkStoresTheCodeAndChecksDtc() {
        server.addDtcHistory("OT1", "[{\"created_at\":\"2026-02-15\",\"expires_at\":\"2099-01-01\"}]");
        open("badabebaibcebe://open?otaiCode=OT1"); // a fresh install: no catalog cached yet
        assertEquals("OT1", prefs().getString("DTCCode", null));
        // With nothing cached the check still runs, and the request must reach the server before
        // the verdict appears.
        waitFor(() -> server.requests().contains("POST /dtc/purchase-history/OT1"));
        waitFor(() -> prefs().contains("DTCSubscriptionStatus"));
        assertTrue(prefs().getBoolean("DTCSubscriptionStatus", false));
    }

    @Test
    public void customerEmailLinkStoresTheUserCodeAndLogsTheInstall() {
        open("badabebaibcebe://open/camp42?customer-email=ann&~id=77");
        String userCode = prefs().getString(Constants.EVENT_USER_CODE, "");
        // The path segment and the ~id value are joined with a double underscore, camp42 and 77
        // giving camp42__77; the customer-email value takes no part in it.
        assertEquals("camp42__77", userCode);
        waitFor(() -> !server.events().isEmpty());
        Map<String, String> event = server.events().get(0);
        assertEquals("android_app_installed", event.get("event_code"));
        // The install event carries the same magazine id, 1042, that the catalog requests use in
        // their paths.
        assertEquals("1042", event.get("publication_id"));
        assertEquals("camp42__77", event.get("user_code"));
    }

    @Test
    public void storedDtcCodeIsCheckedAtStart() {
        // The first start runs with no code stored; only the second start finds the code put in
        // below and must check it.
        startHome();
        server.addDtcHistory("C2", "[{\"created_at\":\"2026-02-15\",\"expires_at\":\"2099-01-01\"}]");
        prefs().edit().putString("DTCCode", "C2").commit();
        startHome();
        waitFor(() -> prefs().contains("DTCSubscriptionStatus"));
        assertTrue(prefs().getBoolean("DTCSubscriptionStatus", false));
        // A positive verdict also marks the magazine itself as subscribed, which the test reads as
        // status 1.
        assertEquals(1, MCPublisher.sharedPublisher(null).getMagazine().getSubscriptionStatus());
    }

    @Test
    public void dtcDatesAndTermLengths() {
        HomeViewActivity home = startHome();
        // An expiry far ahead gives true and caches the product ids; only issues 3 and 4 are in
        // the set.
        assertTrue(dtcCheck(home, "[{\"created_at\":\"2026-02-15\",\"expires_at\":\"2099-01-01\"}]", false));
        assertEquals(new HashSet<>(Arrays.asList(ID + "3", ID + "4")),
                prefs().getStringSet("CachedProducts", null));
        // Both dates in the past give false.
        assertFalse(dtcCheck(home, "[{\"created_at\":\"2020-01-01\",\"expires_at\":\"2021-01-01\"}]", false));

        // no dates: the first check stores today + the term's length, later checks compare with it
        long now = System.currentTimeMillis();
        // With no dates and firstTime true, the check stores an expiry and reports false.
        // Quarterly is 94 days, so the stored value is about now + 94 × 86400000 ms; dividing the
        // difference by one day's milliseconds gives 94, with one day of slack.
        assertFalse(dtcCheck(home, "[{\"subscription_term\":\"Quarterly\"}]", true));
        long days = (prefs().getLong("DtcExpirationDate", 0) - now) / 86400000L;
        assertEquals(94, days, 1);
        // A later check with the same history compares with the stored expiry, still ahead, so it
        // gives true.
        assertTrue(dtcCheck(home, "[{\"subscription_term\":\"Quarterly\"}]", false));
        // Moving the stored expiry one second into the past turns the same history into false.
        prefs().edit().putLong("DtcExpirationDate", now - 1000).commit();
        assertFalse(dtcCheck(home, "[{\"subscription_term\":\"Quarterly\"}]", false));

        MCPublisher publisher = MCPublisher.sharedPublisher(null);
        String[] terms = {"Weekly", "Monthly", "Bi-Monthly", "Quarterly", "Semi-Annual", "Semi-Annually",
                "Annual", "Two-Year", "Three-Year", "Fortnightly"};
        // Paired by index with terms: both spellings of the half-year term give 187, and
        // Fortnightly gives the same 32 as Monthly.
        int[] lengths = {8, 32, 63, 94, 187, 187, 366, 731, 1096, 32};
        for (int i = 0; i < terms.length; i++) {
            // The term is the assertion message, so a failure names the term that gave the wrong
            // length.
            assertEquals(terms[i], lengths[i], publisher.getLengthForTerm(terms[i]));
        }
    }

    @Test
    public void errorReportReachesTheServer() {
        HomeViewActivity home = startHome();
        MCErrorLog.sendError(new IllegalStateException("boom"), home);
        // get(0) is read with no wait, so the report must already be on the server when sendError
        // returns.
        Map<String, String> report = server.errorReports().get(0);
        assertEquals("Exception", report.get("error_code"));
        assertEquals("boom", report.get("error_name"));
        // The description starts with the message, a newline and then the stack trace, which must
        // include this test method's name.
        assertTrue(report.get("error_description").startsWith("boom\njava.lang.IllegalStateException: boom"));
        assertTrue(report.get("error_description").contains("errorReportReachesTheServer"));
        assertEquals("Solnerix Stub Magazine", report.get("error_app_name"));
        assertTrue(report.get("error_device").length() > 0);
        assertTrue(report.get("device_id").startsWith("android_"));
    }

    @Test
    public void errorReportSentBeforeTheAppLoadedReachesTheServer() {
        // The application context is passed and no home has been started, so sending must not need
        // an activity or a loaded catalog.
        MCErrorLog.sendError(new IllegalStateException("early"), RuntimeEnvironment.getApplication());
        assertEquals("early", server.errorReports().get(0).get("error_name"));
    }
}
