/*
 * Turns a thrown exception into an error report and posts it as form fields to the error-log
 * endpoint. The public sendError renders the stack trace as text and fills an MCErrorEntity. The
 * private overload then adds a device identifier, the app name and a device description, taken
 * from the publisher singleton and Build, and hands the fields to HttpRequestHelper. Because it
 * calls MCPublisher.sharedPublisher(context), reporting an error can be what first creates the
 * publisher.
 */
package com.lanrevel.magcast.helpers;

import android.content.Context;
import android.os.Build;

import com.solnerix.badabebaibcebe.R;
import com.lanrevel.magcast.constants.Constants;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Used for error logging
 */
public class MCErrorLog {

    /**
     * Sends an error built from a thrown exception.
     */
    public static void sendError(Throwable e, Context context)
    {
        MCErrorEntity errorEntity = new MCErrorEntity();
        // The stack trace is printed through a PrintWriter into a StringWriter so it can be sent
        // as plain text.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String sStackTrace = sw.toString(); // stack trace as a string
        errorEntity.code = "Exception";
        // The description is the localized message, a newline, then the full trace. If
        // getLocalizedMessage returns null, string concatenation puts the text "null" before the
        // trace.
        errorEntity.description = e.getLocalizedMessage()+ "\n" + sStackTrace;
        errorEntity.name = e.getMessage();
        sendError(errorEntity, context);
    }

    private static void sendError(final MCErrorEntity errorEntity, Context context)
    {
        // Passes the context so a report sent before the publisher exists can still build it.
        MCPublisher publisher = MCPublisher.sharedPublisher(context);
        errorEntity.deviceToken = publisher.getDeviceToken();

        // A null or empty registration id falls back to the "android_"-prefixed id from
        // getDeviceId.
        if (errorEntity.deviceToken == null || errorEntity.deviceToken.length() == 0){
            errorEntity.deviceToken = publisher.getDeviceId();
        }



        // The string resource is only a default; a loaded magazine with a non-null name replaces
        // it.
        String appName = context.getString(R.string.app_name);

        if (publisher.getMagazine() != null && publisher.getMagazine().getName() != null){
            appName = publisher.getMagazine().getName();
        }

        // Model description plus OS release, e.g. "Samsung SM-G991B" followed by a space and
        // Build.VERSION.RELEASE.
        errorEntity.device = getDeviceName() + " " + Build.VERSION.RELEASE;

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("device_token",errorEntity.deviceToken));
        params.add(new BasicNameValuePair("error_code",errorEntity.code));
        params.add(new BasicNameValuePair("error_description", errorEntity.description));
        params.add(new BasicNameValuePair("error_name", errorEntity.name));
        params.add(new BasicNameValuePair("error_app_name", appName));
        params.add(new BasicNameValuePair("error_device", errorEntity.device));

        HttpRequestHelper.makePostRequest(Constants.ERROR_LOG_URL,params, context);
    }

    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The startsWith check is case-sensitive. Manufacturer "Google" with model "Google Pixel"
        // gives "Google Pixel", while manufacturer "samsung" with model "SM-G991B" gives "Samsung
        // SM-G991B".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Returns "" for null or empty input and upper-cases only the first character, leaving the
     * rest unchanged, e.g. "motorola" becomes "Motorola".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Plain holder for the report fields; the two sendError methods fill each one before posting.
     */
    static class MCErrorEntity {
        public String deviceToken;
        public String code;
        public String description;
        public String name;
        public String device;
    }

}
