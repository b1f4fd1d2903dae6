/*
 * Models a subscription product: the constructor reads magsubNo and name from server JSON,
 * getStatus reduces two flags to a code, and purchase sends ids ending in subscriptionfree past
 * billing to a server call. That call ends in succesfullPurchase or failedToPurchase, which clear
 * purchasing and broadcast subscriptionStatusDidUpdate with the product id; a successful purchase
 * that was in progress also starts the download of the issue the shared publisher picks.
 */
package com.lanrevel.magcast.models;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solnerix.badabebaibcebe.R;
import com.lanrevel.magcast.constants.Constants;
import com.lanrevel.magcast.helpers.HttpRequestHelper;
import com.lanrevel.magcast.helpers.MCAlertDialog;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.helpers.PlayStoreBillingHelper;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MCSubscriptionProduct extends MCBaseProduct {
	
	public static final String SUBSCRIPTION_STATUS_UPDATED = "subscriptionStatusDidUpdate";
	
	private int magsubNo;
		
	private String name;
	
	private boolean purchased;
	
	private boolean hasPrice;
	
	public int getMagsubNo() {
		return magsubNo;
	}

	@Override
	public String getName() {
		return name;
	}
	
	// status: 0 = purchased, 1 = not purchased, 2 = purchasing
	public int getStatus() {
		// purchased wins over purchasing, so a finished purchase always reads 0.
		return this.purchased ? 0 : this.isPurchasing() ? 2 : 1;
	}
	
	
	public MCSubscriptionProduct(JSONObject jsonObject, Context context) {
		super(jsonObject, context);
		
		try {
			this.magsubNo = jsonObject.getInt("magsubNo");
		} catch (JSONException e) {}
		
		try {
			 this.name = jsonObject.getString("name");
			 // Rewrites the suffix, so monthly.subscription becomes monthlyandroid.subscription; a
			 // missing name key leaves name null.
			 this.name = name.replace(".subscription", "android.subscription");
		} catch (JSONException e) {}		
		
	}
	
	@Override
	public void setPrice(String price) {
		super.setPrice(price);
		// hasPrice only ever turns true here, marking that a store price has arrived.
		this.hasPrice = true;
	}

	@Override
	public String savePlayStorePurchaseUrl() {
		return Constants.SERVER_SUBSCRIPTION_URL + "/android_purchase";
	}

	@Override
	public void sendProductDidUpdateNotification() {
		Intent intent = new Intent(SUBSCRIPTION_STATUS_UPDATED);
		intent.putExtra("productId", this.getProductId());
		
		broadCastManager.sendBroadcast(intent);
	}
		
	@Override
	public void purchase(PlayStoreBillingHelper helper) {	
		
		// Free subscriptions never reach the base billing flow.
		if (this.isFree()) {
			this.saveFreeSubscriptionOnServer(helper);
		} else {
			super.purchase(helper);
		}
		
	}
	
	private void saveFreeSubscriptionOnServer(PlayStoreBillingHelper helper) {		
		// The helper's context must be an Activity, as it is cast to post alerts on the UI thread;
		// purchasing is set on the worker thread, not before it starts.
		final Activity context = (Activity)helper.getContext();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				purchasing = true;
				
				try {
					
					String urlString = Constants.SERVER_SUBSCRIPTION_URL + "/" + "free_subscription";
					
					ArrayList nameValuePairs = new ArrayList<>();		
					nameValuePairs.add(new BasicNameValuePair("productId", getProductId()));
					
					JSONObject jsonData = HttpRequestHelper.makePostRequest(urlString, nameValuePairs, context);
					
					// A null reply throws NullPointerException here, handled like a JSON error:
					// alert, then failedToPurchase.
					String resultString = jsonData.getString("status");
					if (resultString.equals("success")) {
						succesfullPurchase();
					} else {
						
						context.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								MCAlertDialog.showErrorWithText(context.getString(R.string.cannot_save_purchase), context);								
							}
						});
						
						failedToPurchase();
					}
					
				} catch (JSONException e) {
					
					context.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							MCAlertDialog.showErrorWithText(context.getString(R.string.cannot_save_purchase), context);								
						}
					});
					
					e.printStackTrace();
					failedToPurchase();
				} catch (NullPointerException e) {
					
					context.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							MCAlertDialog.showErrorWithText(context.getString(R.string.cannot_save_purchase), context);								
						}
					});
					
					e.printStackTrace();
					failedToPurchase();
				}
			}
		}).start();		
		
	}

	@Override
	public void succesfullPurchase() {
		// Only a purchase in progress triggers the issue download, and nothing downloads when the
		// publisher returns null.
		if (this.purchasing) {
			MCPublisher publisher = MCPublisher.sharedPublisher(this.context);
			MCProduct currentIssue = publisher.issueToDownloadAfterSubscription();
			if (currentIssue != null) {
				currentIssue.download();
			}		
		}
		
		this.purchasing = false;
		this.purchased = true;
		sendProductDidUpdateNotification();	
	}
	
	
	@Override
	public void failedToPurchase() {
		this.purchasing = false;
		sendProductDidUpdateNotification();
	}
	
	public boolean isHasPrice() {
		return hasPrice;
	}
	
	@Override
	public String getProductType() {
		return "subs";
	}
	
	public boolean isFree() {
		return this.getProductId().endsWith("subscriptionfree");
	}
	
	
}
