/*
 * Runs only when the shared publisher holds a device token: it posts a push-enabled flag, the
 * magazine id and the development flag to the push server on a new thread, without reading the
 * response.
 */
package com.lanrevel.magcast.helpers;

import android.content.Context;

import com.lanrevel.magcast.constants.Constants;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PushServiceHelper {
	public static void updateDeviceStatus(final Context context){
		
		if(MCPublisher.sharedPublisher(context).getDeviceToken() != null){
			Thread thread = new Thread(new Runnable(){
				
					@Override
					public void run() {
						final List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("pushNotificationsEnabled", "1"));
						params.add(new BasicNameValuePair("magazineId", "" + Constants.MAGAZINE_ID));
						params.add(new BasicNameValuePair("development", "" + Constants.DEVELOPMENT));
					
					
					// The request runs off the calling thread, and nothing here handles its result
					// or failure.
					HttpRequestHelper.makePostRequest(Constants.PUSH_NOTIFICATION_SERVER_URL, params, context);
				}
				
			});
			thread.start();
		}
	}
}
