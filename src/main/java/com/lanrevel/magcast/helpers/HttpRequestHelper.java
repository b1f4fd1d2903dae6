/*
 * Sends requests to the app's servers. The two POST helpers block the calling thread, send form
 * fields and parse the reply as JSON, returning null on a bad URL, an I/O or HTTP error, or
 * unparsable JSON; one of them also appends the device's identifiers and, when a user is signed
 * in, the user's credentials. The two event loggers build a GET URL from the magazine id, a stored
 * user code and an event code and send it asynchronously, only logging the outcome.
 */
package com.lanrevel.magcast.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.lanrevel.magcast.constants.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestHelper {

    public static JSONObject makePostRequest(String url, List<NameValuePair> nameValuePairs, Context ctx){
        HttpClient httpClient = new DefaultHttpClient();
        // HttpPost parses the URL here, outside the try, so a malformed URL throws
        // IllegalArgumentException to the caller instead of returning null.
        HttpPost httpPost = new HttpPost(url);
        try {

            if (nameValuePairs == null){
                // A null list is replaced; a list passed in is appended to, so the caller's own
                // list gains the device and user fields.
                nameValuePairs = new ArrayList<NameValuePair>(1);
            }

            MCPublisher publisher = MCPublisher.sharedPublisher(ctx);
            nameValuePairs.add(new BasicNameValuePair("device_token",publisher.getDeviceToken()));
            nameValuePairs.add(new BasicNameValuePair("device_id",publisher.getDeviceId()));

            Log.i("GCMDemo","device_token: " + publisher.getDeviceToken());
            Log.i("GCMDemo","device_id: " + publisher.getDeviceId());


            UserHelper userHelper = new UserHelper(ctx);

            // Credentials are added only when UserHelper reports an authenticated user; otherwise
            // just the two device fields are sent.
            if (userHelper.isAuthenticated(ctx)){

                nameValuePairs.add(new BasicNameValuePair("user_id",userHelper.getUserId(ctx).toString()));
                nameValuePairs.add(new BasicNameValuePair("password",userHelper.getPassword(ctx)));

            }

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // BasicResponseHandler returns the body for status codes below 300 and throws
            // HttpResponseException, an IOException, for others, which ends in the null return.
            String result = httpClient.execute(httpPost, new BasicResponseHandler());
            return new JSONObject(result);
        } catch (MalformedURLException e) {
            Log.d("sender","Wrong URL error");
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("sender","IO error");
            e.printStackTrace();
        } catch (JSONException e) {
            Log.d("sender", "JSON parse error");
            e.printStackTrace();
        }
        return null;
    }


    public static JSONObject makeRegularPostRequest(String url, List<NameValuePair> nameValuePairs, Context ctx){
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        try {

            if (nameValuePairs == null){
                nameValuePairs = new ArrayList<NameValuePair>(1);
            }

            // Unlike makePostRequest, the fields are sent exactly as given, with nothing appended.
            Log.i("GCMDemo","params: " + nameValuePairs);

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            String result = httpClient.execute(httpPost, new BasicResponseHandler());
            return new JSONObject(result);
        } catch (MalformedURLException e) {
            Log.d("sender","Wrong URL error");
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("sender","IO error");
            e.printStackTrace();
        } catch (JSONException e) {
            Log.d("sender", "JSON parse error");
            e.printStackTrace();
        }
        return null;
    }


    public static void logEventWithEventCode(final String eventCode, Context ctx) throws JSONException {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A missing user code is null and concatenates as the text null in the query.
        String userCode = sharedPreferences.getString(Constants.EVENT_USER_CODE,null);
        // Values are concatenated without URL encoding, so the event code must already be safe in
        // a query string, and the base URL supplies the separator before publication_id.
        final String requestUrl = Constants.MAGSFAST_EVENTS_URL
                + "publication_id=" + Constants.MAGAZINE_ID
                + "&user_code=" + userCode
                + "&event_code=" + eventCode;

        Log.i("GCMDemo", "logEventWithEventCode: testing: " + requestUrl);

        OkHttpClient client = new OkHttpClient();
        // url() throws IllegalArgumentException at once if the built string is not a valid HTTP
        // URL.
        Request request = new Request.Builder()
                .url(requestUrl)
                .build();

        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()){
                    Log.i("GCMDemo","logEventWithEventCode: " + eventCode);
                }
                // Closing the response releases its connection whether or not the status was
                // successful.
                response.close();
            }
        };

        // enqueue returns at once; the callback runs later on an OkHttp worker thread.
        client.newCall(request).enqueue(callback);
    }

    public static void logEventWithEventCodeAndCustomVars(final String eventCode, Map<String, String> customVars, Context ctx) throws JSONException, UnsupportedEncodingException {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        String userCode = sharedPreferences.getString(Constants.EVENT_USER_CODE,null);
        String customVarsEncoded = formatCustomVars(customVars);

        // The formatted vars are URL-encoded as UTF-8, so their '&', ';' and '|' characters stay
        // inside this one parameter.
        final String requestUrl = Constants.MAGSFAST_EVENTS_URL
                + "publication_id=" + Constants.MAGAZINE_ID
                + "&user_code=" + userCode
                + "&event_code=" + eventCode
                + "&custom_vars=" + URLEncoder.encode(customVarsEncoded, "UTF-8");

        Log.i("GCMDemo", "logEventWithEventCode: testing: " + requestUrl);

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(requestUrl)
                .build();

        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()){
                    Log.i("GCMDemo","logEventWithEventCode: " + eventCode);
                }
                response.close();
            }
        };

        client.newCall(request).enqueue(callback);
    }

    /**
     * Joins entries as name__value separated by ||, in the map's iteration order; an empty map
     * gives an empty string. For {"Page Num": "3", "Title": "A&B"} it builds
     * Page_Num__3||Title__A&B, lowercases to page_num__3||title__a&b, then encodes to
     * page_num__3||title__a&amp;b.
     */
    public static String formatCustomVars(Map<String, String> customVars) throws UnsupportedEncodingException {
        String encodedVars = "";

        for (Map.Entry<String, String> entry : customVars.entrySet() ){
            // Only spaces in keys become underscores; values keep their spaces, and a null value
            // is written as null.
            String name = entry.getKey().replaceAll(" ","_");
            String value = entry.getValue();
            if (encodedVars.isEmpty()){
                // first variable
                encodedVars = name + "__" + value;
            }
            else{
                encodedVars += "||" + name + "__" + value;
            }
        }
        encodedVars = encodedVars.toLowerCase();
        // HTML entity encoding, not URL encoding: for example '&' becomes "&amp;", whose own '&'
        // would still split a query, so the caller URL-encodes the result.
        encodedVars = TextUtils.htmlEncode(encodedVars);

        return encodedVars;
    }

}
