/*
 * Turns incoming push intents into notifications and product downloads. Send errors and
 * server-side deletions are posted as a notification that opens the home screen; other messages
 * either post their message text or, when content-available and naming a product, start a
 * background task that finds or fetches the product, calls download(), notifies and reloads the
 * product list. onReceive stores the context in a field that the notification code and that task
 * both read.
 */
package com.lanrevel.magcast.helpers;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.solnerix.badabebaibcebe.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.constants.Constants;
import com.lanrevel.magcast.models.MCProduct;

import org.json.JSONException;
import org.json.JSONObject;

public class MCBroadcastReceiver extends BroadcastReceiver {

    /**
     * A fixed id, so each new notification replaces the one before it.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    Context ctx;

    static final String TAG = "GCMDemo";

    @Override
    public void onReceive(Context context, Intent intent) {

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

        ctx = context;

        // The message type tells the error and deleted-messages intents apart from ordinary data
        // messages, which fall to the last branch.
        String messageType = gcm.getMessageType(intent);

        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            sendNotification("Send error: " + intent.getExtras().toString());
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            sendNotification("Deleted messages on server: " +
                    intent.getExtras().toString());
        } else {
// If it's a regular GCM message, do some work.
            Log.d(TAG, "Received notification " + intent.getExtras().toString());
            // A message without the content-available key defaults to "1" and takes the content
            // path; if it also lacks productId, nothing is shown.
            if (intent.getExtras().getString("content-available", "1").equals("1")) {
                receivedContentAvailableMessage(intent.getExtras());
            } else {
                sendNotification(intent.getExtras().getString("message"));
            }

        }

        // Marks the broadcast as handled for an ordered-broadcast sender; it runs before any
        // background task finishes.
        setResultCode(Activity.RESULT_OK);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        PackageManager packageManager =ctx.getApplicationContext().getPackageManager();
        ApplicationInfo applicationInformation = null;
        try {
            applicationInformation = packageManager.getApplicationInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // If the package lookup fails, the title falls back to "(unknown)".
        final String applicationName = (String) (applicationInformation != null ? packageManager.getApplicationLabel(applicationInformation) : "(unknown)");

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(applicationName)
                        .setContentText(msg);

        Intent resultIntent = new Intent(ctx, HomeViewActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
        // Adding the parent stack lets Back from the opened screen follow the parents declared for
        // HomeViewActivity.
        stackBuilder.addParentStack(HomeViewActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, updating its extras in
        // place instead of making one per notification.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.getNotification());

    }

    private void receivedContentAvailableMessage(Bundle bundle){

        if (bundle.getString("productId", null) != null){

            new OnContentAvailableAsyncTask().execute(bundle);

        }

    }

    private class OnContentAvailableAsyncTask extends AsyncTask<Bundle, Integer, Void> {

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Bundle... params) {

            String productId = params[0].getString("productId");

            MCPublisher publisher = MCPublisher.sharedPublisher(ctx);
            // A null result leads to fetching the product from the server.
            MCProduct newProduct = publisher.issueWithProductId(productId);

            if (newProduct == null) {
                JSONObject productResponse = HttpRequestHelper.makePostRequest(Constants.SERVER_PRODUCTS_URL + "/" + productId, null, ctx);

                if (productResponse == null) {
                    Log.d(TAG, "Failed to retrieve product info from server");
                    return null;
                }

                try {
                    // getString throws JSONException when status is absent, so a reply without it
                    // ends the task like a failed one.
                    if (productResponse.getString("status").equals("success")) {
                        JSONObject productJson = productResponse.getJSONObject("result");
                        newProduct = new MCProduct(productJson, ctx);
                    } else {
                        Log.d(TAG, "Failed to retrieve product info from server");
                        return null;
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "Failed to retrieve product info from server");
                    return null;
                }

            }

            // Reached only with a product in hand, either found locally or built from the server's
            // result object.
            newProduct.download();
            // The notification text defaults to an empty string when the message extra is absent.
            sendNotification(params[0].getString("message",""));

            // The product list is reloaded from the server after download() returns.
            publisher.requestProductsFromServer(new PlayStoreBillingHelper());

            return null;
        }

    }

}
