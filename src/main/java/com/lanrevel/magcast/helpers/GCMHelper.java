/*
 * Keeps a device registration id in private preferences and registers with the app's server when
 * no valid one is stored. registerDevice must run first, since it sets the context the other
 * methods read; getRegistrationId treats a missing id, a changed app version or a passed expiry as
 * none. Registration then runs on a background task, which stores the device's ANDROID_ID with the
 * current version and a seven-day expiry before calling the server.
 */
package com.lanrevel.magcast.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.constants.Constants;

public class GCMHelper {
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * 1000 * 3600 * 24 * 7 = 604,800,000 ms, which still fits in int before widening to long.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7; // 7 days
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";

    public static final String EXTRA_MESSAGE = "message";

    static final String TAG = "GCMDemo";

    String regid;
    GoogleCloudMessaging gcm;
    Context context;

    private static GCMHelper gcmHelper;

    public static GCMHelper getSharedHelper() {
        if (gcmHelper == null) {
            gcmHelper = new GCMHelper();
        }
        return gcmHelper;
    }

    public void registerDevice(Context ctx) {
        context = ctx;

        // getRegistrationId reads preferences through the context assigned just above, so that
        // assignment must come first.
        regid = getRegistrationId();

        if (regid.length() == 0) {
            registerBackground();
            // the registration procedure will take care of setting the registration id once it is done.
        }
        // When registration was just started this still logs the empty id; the task assigns regid
        // later.
        Log.d(TAG, "Registration id " + regid);
        gcm = GoogleCloudMessaging.getInstance(ctx);
    }

    public String getRegistrationId() {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            Log.v(TAG, "Registration not found.");
            return "";
        }

        // A missing stored version reads as Integer.MIN_VALUE, so an entry saved without a version
        // counts as changed.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion || isRegistrationExpired()) {
            Log.v(TAG, "App version changed or registration expired.");
            return "";
        }
        return registrationId;
    }

    private SharedPreferences getGCMPreferences(Context context) {
        // The file name joins this activity's simple name with the magazine id, so each magazine
        // id keeps its own registration.
        String prefKey = HomeViewActivity.class.getSimpleName() + Constants.MAGAZINE_ID;
        return context.getSharedPreferences(prefKey,Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Turns the checked lookup failure into an unchecked exception that propagates to the
            // caller.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private boolean isRegistrationExpired() {
        SharedPreferences prefs = getGCMPreferences(context);

        // With no stored expiry the default -1 is below any current time, so the registration
        // counts as expired.
        long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        return System.currentTimeMillis() > expirationTime;
    }

    private void registerBackground() {

        (new RegisterDeviceOnGCM()).execute(null, null, null);
    }

    private class RegisterDeviceOnGCM extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Void... params) {

            regid = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // The id is saved before the server calls, so a failed post still leaves a fresh id and
            // expiry in place, and the push status carries it.
            setRegistrationId(context, regid);

            PushServiceHelper.updateDeviceStatus(context);


            HttpRequestHelper.makePostRequest(Constants.SERVER_USERS_URL,null ,context);

            return "";
        }

    }

    private void setRegistrationId(Context context, String registrationId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, registrationId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // Stored at time T, the id stays valid until T + 604,800,000 ms, seven days later.
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;

        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        // commit writes synchronously; here it runs on the task's background thread.
        editor.commit();
    }
}
