/*
 * Keeps a user's sign-in state and reports account operations by local broadcast. Sign-in, sign-up
 * and password reset each POST form parameters from a new thread through
 * HttpRequestHelper.makePostRequest. The JSON reply is then read for "status" and "result". A
 * successful sign-in or sign-up stores the user id, returned password and an authenticated flag in
 * the "MyPreferences" file, which the getters and signOut read or clear. Callers learn the outcome
 * only by registering LocalBroadcastManager receivers for the public action strings, and failures
 * carry the text under NOTIFICATION_MESSAGE.
 */
package com.lanrevel.magcast.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanrevel.magcast.constants.Constants;
import com.lanrevel.magcast.models.MCMagazine;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserHelper {
	
	// Authentication data
	private static String AUTHENTICATED_KEY = "UserIsAuthenticatedKey";
	/**
	 * Preference keys inside "MyPreferences" that signIn, signUp and signOut write and the getters
	 * read.
	 */
	private static String AUTHENTICATED_PASSWORD_KEY = "UserAuthenticatedPasswordKey";
	private static String AUTHENTICATED_USER_ID_KEY = "UserAuthenticatedUserIdKey";
	
	// Notification constants
	public static String SIGNED_OUT = "UserIsSignedOutNotification";
	/**
	 * Broadcast action names that receivers must match. Only the two failure actions carry an
	 * extra, under NOTIFICATION_MESSAGE.
	 */
	public static String SIGNED_IN = "UserIsSignedInNotification";
	public static String FAILED_TO_SIGN_IN = "UserFailedToSignInNotification";
	public static String RESETED_PASSWORD = "UserResetedPasswordNotification";
	public static String FAILED_TO_RESET_PASSWORD = "UserFailedToResetPasswordNotification";
	public static String NOTIFICATION_MESSAGE = "message";
	
	
	/**
	 * Obtained once from the constructor's context and used for every broadcast.
	 */
	protected LocalBroadcastManager broadCastManager;
	
	public UserHelper(Context context) {
		broadCastManager = LocalBroadcastManager.getInstance(context);
	}
	
	public boolean isAuthenticated(Context context) {
		// Get settings
		SharedPreferences preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		// Get flag, indicating is authenticated
		boolean authenticated = preferences.getBoolean(AUTHENTICATED_KEY, false);
		// Return
		return authenticated;
	}
	
	/**
	 * Returns 0 when no user id has been stored, including after signOut removes it.
	 */
	public Integer getUserId(Context context) {
		// Get settings
		SharedPreferences preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		// Get user id
		Integer userId = preferences.getInt(AUTHENTICATED_USER_ID_KEY, 0);
		// Return
		return userId;
	}

	/**
	 * Returns an empty string when nothing is stored.
	 */
	public String getPassword(Context context) {
		// Get settings
		SharedPreferences preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		// Get password
		String password = preferences.getString(AUTHENTICATED_PASSWORD_KEY, "");
		// Return
		return password;
	}
	
	/**
	 * Returns at once; the outcome arrives later as a SIGNED_IN or FAILED_TO_SIGN_IN broadcast
	 * sent from the worker thread.
	 */
	public void signIn(String email, String password, final Context context) {
		// Create url and params
		final String url = Constants.SERVER_USERS_URL+"/signIn";
		// Create post data
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", password));
		// Run thread
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Make post request
				JSONObject result = HttpRequestHelper.makePostRequest(url, params, context);
				// Parse response
				parseSignInResponse(result, context);
			}
		});
		thread.start();
	}
	
	/**
	 * Shares the sign-in parser, so a successful sign-up also stores credentials and broadcasts
	 * SIGNED_IN.
	 */
	public void signUp(String name, String email, String password, final Context context) {
		// Create url and params
		final String url = Constants.SERVER_USERS_URL+"/signUp";
		// Create post data
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("password", password));
		// Run thread
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Make post request
				JSONObject result = HttpRequestHelper.makePostRequest(url, params, context);
				// Parse response
				parseSignInResponse(result, context);
			}
		});
		thread.start();
	}
	
	/**
	 * Expects {"status":"success","result":{"userId":…,"password":…}} or
	 * {"status":"error","result":"message"}. Any other status or a null reply reports "Server
	 * error", and a missing field reports the JSON exception's message.
	 */
	private void parseSignInResponse(JSONObject result, Context context) {
		// Check if there is a valid response
		if(result == null) {
			sendUserFailedToSignInNotification("Server error");
			return;
		}
		// Parse response for success or error
		try {
			String status = result.getString("status");
			if(status.equals("success")) {
				JSONObject signInReturn = result.getJSONObject("result");
				// Get data
				Integer userId = signInReturn.getInt("userId");
				String password = signInReturn.getString("password");
				// Save data and authenticated flag in settings
				SharedPreferences preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(AUTHENTICATED_USER_ID_KEY, userId);
				editor.putString(AUTHENTICATED_PASSWORD_KEY, password);
				editor.putBoolean(AUTHENTICATED_KEY, true);
				// apply() updates the in-memory preferences at once and writes to disk in the
				// background, so later getters see the new values.
				editor.apply();
				// Send success notification
				sendUserSignedInNotification();
			} else if(status.equals("error")) {
				String message = result.getString("result");
				sendUserFailedToSignInNotification(message);
			} else {
				sendUserFailedToSignInNotification("Server error");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			sendUserFailedToSignInNotification(e.getLocalizedMessage());
		}
	}
	
	public void signOut(Context context) {
		// Save data and authenticated flag in settings
		SharedPreferences preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(AUTHENTICATED_USER_ID_KEY);
		editor.remove(AUTHENTICATED_PASSWORD_KEY);
		// The flag is set to false rather than removed; isAuthenticated gives false either way.
		editor.putBoolean(AUTHENTICATED_KEY, false);
		editor.apply();
		
		// Send success notification
		sendUserSignedOutNotification();
	}
	
	/**
	 * Like signIn, this only starts a thread; results come back as RESETED_PASSWORD or
	 * FAILED_TO_RESET_PASSWORD broadcasts.
	 */
	public void resetPassword(String email, final Context context) {
		// Create url and params
		final String url = Constants.SERVER_USERS_URL+"/resetPassword";
		// Create post data
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		// Run thread
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Make post request
				JSONObject result = HttpRequestHelper.makePostRequest(url, params, context);
				// Parse response
				parseResetPasswordResponse(result);
			}
		});
		thread.start();		
	}
	
	/**
	 * Uses the same status/result shape as the sign-in parser, but a success needs no "result"
	 * field.
	 */
	private void parseResetPasswordResponse(JSONObject result) {
		// Check if there is a valid response
		if(result == null) {
			sendUserFailedToResetPasswordNotification("Server error");
			return;
		}
		// Parse response for success or error
		try {
			String status = result.getString("status");
			if(status.equals("success")) {
				// Send success notification
				sendUserResetedPassword();
			} else if(status.equals("error")) {
				String message = result.getString("result");
				sendUserFailedToResetPasswordNotification(message);
			} else {
				sendUserFailedToResetPasswordNotification("Server error");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			sendUserFailedToResetPasswordNotification(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Sign-in also sends MAGAZINE_STATUS_CHANGED, so receivers of magazine status refresh after a
	 * user signs in. Sign-out sends no such second broadcast.
	 */
	private void sendUserSignedInNotification() {
		Intent intent = new Intent(SIGNED_IN);
		broadCastManager.sendBroadcast(intent);
		
		// Also send another broadcast notification that magazine status changed
		intent = new Intent(MCMagazine.MAGAZINE_STATUS_CHANGED);
		broadCastManager.sendBroadcast(intent);
	}
	
	private void sendUserSignedOutNotification() {
		Intent intent = new Intent(SIGNED_OUT);
		broadCastManager.sendBroadcast(intent);
	}
	
	private void sendUserFailedToSignInNotification(String message) {
		Intent intent = new Intent(FAILED_TO_SIGN_IN);
		intent.putExtra(NOTIFICATION_MESSAGE, message);
		broadCastManager.sendBroadcast(intent);
	}
	
	private void sendUserResetedPassword() {
		Intent intent = new Intent(RESETED_PASSWORD);
		broadCastManager.sendBroadcast(intent);
	}
	
	private void sendUserFailedToResetPasswordNotification(String message) {
		Intent intent = new Intent(FAILED_TO_RESET_PASSWORD);
		intent.putExtra(NOTIFICATION_MESSAGE, message);
		broadCastManager.sendBroadcast(intent);
	}
}
