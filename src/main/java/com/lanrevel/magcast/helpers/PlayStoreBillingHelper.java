/*
 * Connects to Google Play Billing, loads store prices into the publisher's issue and subscription
 * products, launches purchases, and sends bought or restored purchases to the server. Each product
 * object is told whether its purchase succeeded or failed. setContext starts the client and must
 * come first: startService builds it from the current context, and most methods do nothing or
 * defer while billingClient or context is null. If a price load finds no client or context,
 * delayedLoadFromPlayStore marks it, and HandleBillingSetupFinished later reloads from the
 * publisher's lists. Purchase results come back asynchronously through purchasesUpdatedListener
 * into parseResponseFromPlayStore, which hands known products to savePurchaseOnServer on a new
 * thread.
 */
package com.lanrevel.magcast.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.solnerix.badabebaibcebe.R;
import com.lanrevel.magcast.models.MCBaseProduct;
import com.lanrevel.magcast.models.MCProduct;
import com.lanrevel.magcast.models.MCSubscriptionProduct;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBillingHelper {
	
    /**
     * Replaced by a new client on every startService, and still set after stopService ends its
     * connection, so a non-null value does not prove a live connection.
     */
    private BillingClient billingClient;
	/**
	 * Cast to Activity in purchaseProduct, because launchBillingFlow needs an Activity;
	 * stopService sets it to null.
	 */
	Context context;
	/**
	 * Set when retrieveProductsFromStore had no client or context, and cleared once a load runs;
	 * only HandleBillingSetupFinished reads it.
	 */
	boolean delayedLoadFromPlayStore;
	
	public Context getContext(){
		return context;
	}

	/**
	 * The order matters: stopService sets context to null, so the new context is assigned after
	 * it, and startService reads it through getContext. Passing the same context again does
	 * nothing.
	 */
	public void setContext(Context contextIn) {
		if(context != contextIn)
		{
			Log.d("play store", "Start service with activity");
			stopService();
			context = contextIn;
        	startService();
		}
	}

	public void startService() {

		// Every purchase update from this client goes to purchasesUpdatedListener.
		billingClient = BillingClient.newBuilder(getContext()).setListener(purchasesUpdatedListener)
			.enablePendingPurchases().build();
		
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Any other setup result leaves a deferred price load waiting until a later
				// successful setup.
				if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
					// The BillingClient is ready. You can query purchases here.
					HandleBillingSetupFinished();
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				// Reconnect to Google Play right away.
				HandleBillingServiceDisconnected();	
			}
		});
		
	}
	
	 public void HandleBillingSetupFinished() {
		if(delayedLoadFromPlayStore)
		{
			MCPublisher publisher = MCPublisher.sharedPublisher(context);
			retrieveProductsFromStore(publisher.getProducts(),publisher.getSubscriptionProducts());
		}
	}
	
	/**
	 * A disconnect builds a whole new client through startService, replacing the reference to the
	 * old one.
	 */
	public void HandleBillingServiceDisconnected()
	{
		startService();
	}
	
	/**
	 * Keeps billingClient but clears context, so a later retrieveProductsFromStore defers instead
	 * of querying.
	 */
	public void stopService() {
		if(billingClient != null) {
			billingClient.endConnection();
		}
		context = null;
		
		
	}
	
	public void retrieveProductsFromStore(final ArrayList<MCProduct> products, final ArrayList<MCSubscriptionProduct> subscriptionProducts){
		
		final ArrayList<String> skuList = prepareSkuList(products,subscriptionProducts);
		
		if ((null != billingClient) && (null != context))
		{
			delayedLoadFromPlayStore = false;
			
			final int MAX_ITEMS_PER_REQUEST = 20;
			// The ids are split into batches of at most 20; for example, 45 ids give ceil(2.25) =
			// 3 batches of 20, 20 and 5, and an empty list gives 0 batches and no query.
			int numberOfRuns = (int) Math.ceil((double) skuList.size()/MAX_ITEMS_PER_REQUEST);
			
			for (int runId = 0; runId < numberOfRuns; runId++) 
			{
				ArrayList<String> skuListPartial = new ArrayList<String>();
				
				for (int i=0; i<MAX_ITEMS_PER_REQUEST; i++)
				{
					int id = runId * MAX_ITEMS_PER_REQUEST + i;
					if (id >= skuList.size())
						break;
					
					skuListPartial.add(skuList.get(id));
				}
				
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", skuListPartial);
		        
				try {

					// retrieve details of in-app products
					SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
					// Each query carries one product type, so every batch is sent twice, once as
					// INAPP here and once as SUBS below. The two replies arrive asynchronously in
					// any order, and each one updates both full product lists.
					params.setSkusList(skuListPartial).setType(BillingClient.SkuType.INAPP);
					
				    billingClient.querySkuDetailsAsync(params.build(),new SkuDetailsResponseListener() {
		                @Override
		                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
		                    // Process the result.
		                	if(billingResult.getResponseCode()==0) {
		                		parsePlayStoreResponse(products,subscriptionProducts,skuDetailsList);
		                    }
		                }
		            });
				}
				catch (NullPointerException e) {
					e.printStackTrace();
				}
				
				// retrieve details of subscription products
				try {

					SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
					params.setSkusList(skuListPartial).setType(BillingClient.SkuType.SUBS);
					
				    billingClient.querySkuDetailsAsync(params.build(),new SkuDetailsResponseListener() {
		                @Override
		                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
		                    // Process the result.
		                	if(billingResult.getResponseCode()==0) {
		                		parsePlayStoreResponse(products,subscriptionProducts,skuDetailsList);
		                    }
		                }
		            });
				}
				catch (NullPointerException e) {
					e.printStackTrace();
				}
			
			}
		}
		else {
			// The SKU list above is built but unused on this path; HandleBillingSetupFinished
			// rebuilds it from the publisher later.
			delayedLoadFromPlayStore = true;
		}	
	}
	
	public void restorePurchases() {
		
		// Subscriptions are restored only when the magazine's subscription status is 0, but issues
		// are always restored.
		if (MCPublisher.sharedPublisher(context).getMagazine().getSubscriptionStatus() == 0)
		{
			restoreSubscriptions();			
		}
		
		restoreIssues();
	}
	
	private void restoreSubscriptions(){
		restoreProducts(BillingClient.SkuType.SUBS, null);
	}
	
	private void restoreIssues(){
		restoreProducts(BillingClient.SkuType.INAPP, null);
	}

	/**
	 * Returns silently when there is no context or client, so nothing is restored and no failure
	 * is reported.
	 */
	private void restoreProducts(String productType, String pageToken)
	{
		
		if ((context == null) || (billingClient == null))
			return;
		
		billingClient.queryPurchasesAsync(productType, new PurchasesResponseListener() {
			
			@Override
			public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
					@NonNull List<Purchase> list) {
				
				// the response code tells if the query succeeded
				int responseCode = billingResult.getResponseCode();

		        if (responseCode == BillingClient.BillingResponseCode.OK) {
		             
			        // context is read when the callback runs, not when the query was sent.
			        MCPublisher publisher = MCPublisher.sharedPublisher(context);
			        Log.d("restore", "Restore products with type " + productType + " response code " + responseCode + " purchase data list size " + list.size());
			        MCSubscriptionProduct subscriptionProduct;
			        MCProduct product;
			        // save each restored purchase of a known product on the server
			        for (int index = 0; index < list.size(); index++) {

	                	
	                	 List<String> skus;
	                	 String sku;
	 					
	        			 Purchase purchase = list.get(index);
	                	 String signature = purchase.getSignature() ;
	                	 skus = purchase.getSkus();
	                	 // Only the first SKU of each purchase is used to find the matching
	                	 // product.
	                	 sku = skus.get(0);
	                	 
	                	 Log.d("restore", "Subscription restore " + purchase + " sku " + sku + " signature " + signature);
	                	
	                	 if (productType.equals(BillingClient.SkuType.SUBS)) {
	                	 
	                		 subscriptionProduct = publisher.subscriptionProductWithProductId(sku);
	                		 
		                	 if (subscriptionProduct != null) {			    				

		                		savePurchaseOnServer(purchase,signature,subscriptionProduct);
					
		 					}
	                	 }
	                	 else {	                	
	                		 product = publisher.issueWithProductId(sku);
		                	 // An issue purchase is sent to the server only when the product is
		                	 // known and its getStatus() is 0.
		                	 if (product != null && product.getStatus()==0) {
		                		 
		                		 savePurchaseOnServer(purchase,signature,product);

		 					}
	                	 }
		 			}
			        
			        
					if (pageToken != null)
						restoreProducts(productType, pageToken);
		        }
			}
		});
	
	}
	
	/**
	 * An empty details list changes nothing, and the price and currency read here are only logged.
	 */
	private void parsePlayStoreResponse(ArrayList<MCProduct> products, ArrayList<MCSubscriptionProduct> subscriptionProducts, List<SkuDetails> productDetails) {
		int numberOfDetails = productDetails.size();
		 if(numberOfDetails > 0)

		 {
			for (SkuDetails skuDetails : productDetails) {

				try {
					String price = skuDetails.getPrice();
					String currencyCode = skuDetails.getPriceCurrencyCode();
					Log.i("GCMDemo", "~~~~~ parsePlayStoreResponse: " + price);

					setPriceForProduct(products, subscriptionProducts, skuDetails);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void setPriceForProduct(ArrayList<MCProduct> products, ArrayList<MCSubscriptionProduct> subscriptionProducts, SkuDetails skuDetails) throws JSONException {
		String sku = skuDetails.getSku();
		// Micros are millionths of the currency unit, so 4990000 gives 4.99 as a float.
		float priceFloat = (float) skuDetails.getPriceAmountMicros() / (float) 1000000;
		String currencyCode = skuDetails.getPriceCurrencyCode();
		// "%10.2f" pads to ten characters, so 4.99 with EUR becomes "      4.99 EUR".
		// String.format uses the default locale, which can print a comma as the decimal separator.
		String priceWithCurrencyCodeString = String.format("%10.2f",priceFloat) + " " + currencyCode;
		
		// Only the first product with a matching id is updated in each list; an id present in both
		// lists updates one entry in each.
		for (MCProduct product : products) {
            if (sku.equals(product.getProductId())) {
            	product.setPrice(priceWithCurrencyCodeString);
            	product.setRawPrice(String.format("%.2f", priceFloat));
            	product.setCurrencyCode(currencyCode);
            	product.setSkuDetails(skuDetails);
     			break;
     		}
		}
		
		for (MCSubscriptionProduct subscriptionProduct : subscriptionProducts) {
			if (sku.equals(subscriptionProduct.getProductId())) {
				subscriptionProduct.setPrice(priceWithCurrencyCodeString);
				subscriptionProduct.setRawPrice(String.format("%.2f", priceFloat));
				subscriptionProduct.setCurrencyCode(currencyCode);
				subscriptionProduct.setSkuDetails(skuDetails);
     			break;
     		}
		}
	}
	
	/**
	 * Issue ids come first, then subscription ids; duplicates are kept and queried twice.
	 */
	private ArrayList<String> prepareSkuList(ArrayList<MCProduct> products, ArrayList<MCSubscriptionProduct> subscriptionProducts) {
		ArrayList<String> skuList = new ArrayList<String>();
		
		for (MCProduct product : products) {
           skuList.add(product.getProductId());
		}
		
		for (MCSubscriptionProduct subscriptionProduct : subscriptionProducts) {
			skuList.add(subscriptionProduct.getProductId());
		}
		
		return skuList;
	}
	
	private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // Every update is forwarded, including failures and cancellations, whose purchase
                // list can be null.
                parseResponseFromPlayStore(billingResult.getResponseCode(), purchases);
        }
    };
    
	/**
	 * There are three outcomes. When offline, it shows a dialog whose Reload button asks the
	 * publisher to request products again. When there is no client, it shows an error. Otherwise
	 * it launches the Play purchase screen, and the result arrives later through
	 * purchasesUpdatedListener.
	 */
	public void purchaseProduct(MCBaseProduct product) {	
		
		final MCPublisher publisher = MCPublisher.sharedPublisher(context);
		
		if (publisher.isOnline() == false)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getString(R.string.error));
			builder.setMessage(context.getString(R.string.cant_get_issue_from_server));
			
			builder.setPositiveButton(context.getString(R.string.reload), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					publisher.requestProductsFromServer(PlayStoreBillingHelper.this);
				}});
			AlertDialog alert = builder.create();
			alert.show();
			
			// No single product is blamed here, so every issue and subscription product receives
			// failedToPurchase.
			failedToPurchaseWithoutKnowingTheProduct();
			
			return;
		}
		
		if (null == billingClient)
		{
			MCAlertDialog.showErrorWithText(context.getString(R.string.check_play_store_setup),context);
			failedToPurchaseWithoutKnowingTheProduct();
			return;
		}
		
		try {
			BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(product.getSkuDetails()).build();
			
			billingClient.launchBillingFlow((Activity) context, purchaseParams);
			
		} 
		catch (Exception e) {
			MCAlertDialog.showErrorWithText(context.getString(R.string.cant_start_purchase_process),context);
			product.failedToPurchase();
		}
	}
	
	public void parseResponseFromPlayStore(int responseCode , List<Purchase> purchases) {
		// Play Store sends no purchase list when the purchase was cancelled or failed
		if (purchases == null)
		{
			failedToPurchaseWithoutKnowingTheProduct();
			return;
		}
		// handle each purchase returned by Play Store
		for (Purchase purchaseData : purchases) {
			final String signature = purchaseData.getSignature(); 	// get the signature sent back from the server
			// A purchase with no SKUs fails all products and returns, so later purchases in the
			// same list are not handled.
			if (purchaseData.getSkus().size() == 0)
			{
				failedToPurchaseWithoutKnowingTheProduct();
				
				Log.d("purchase", "Purchase extend data" + purchaseData.getSkus().size());
				return;
			}
			
			final String productId = purchaseData.getSkus().get(0);
			
			Log.d("purchase token", "purchase token " + purchaseData.getPurchaseToken()
	            + " result code " + responseCode);
			
			MCPublisher publisher = MCPublisher.sharedPublisher(context);
			// Issues are searched before subscriptions, and the analytics event is logged for
			// whichever matches, before the response code is checked.
			MCBaseProduct currentProduct = publisher.issueWithProductId(productId);
			String purchaseTrackedString;
			if (currentProduct != null) {
				purchaseTrackedString = "Buy " + currentProduct.getName();
				MCAnalyticsHelper.logEvent(purchaseTrackedString, true, context);
	        }

			if (currentProduct == null) 
			{
				currentProduct = publisher.subscriptionProductWithProductId(productId);
				if (currentProduct != null) {
					purchaseTrackedString = "Subscribe " + currentProduct.getName();
					MCAnalyticsHelper.logEvent(purchaseTrackedString, true, context);
		        }
			}

			if (currentProduct == null) 
			{
				Log.d("purchase", "product wasn't found");
				// An unknown product returns from the whole loop, skipping the remaining
				// purchases, and no product is told of failure.
				return;
			}
			
			
			// Codes -1 and 0 both send the purchase to the server; any other code fails this
			// product.
			if (responseCode == -1 || responseCode == 0)
			{
				final MCBaseProduct finalCurrentProduct = currentProduct;
				// The server save runs on a new thread, so this callback returns without waiting
				// for the request.
				new Thread(new Runnable() {
		
					@Override
					public void run() {
						savePurchaseOnServer(purchaseData, signature, finalCurrentProduct);
					}
					
				}).start();
			}
			else
			{
				// the purchase didn't succeed
				currentProduct.failedToPurchase();
			}
		}
		
	}
	
	/**
	 * Optionally logs a branch analytics event chosen by product type ("subs" or "inapp"). It then
	 * posts the signature and the purchase's original JSON to the product's save URL. A "success"
	 * status calls succesfullPurchase, and any other status or a JSONException calls
	 * failedToPurchase. A NullPointerException is only printed, and the product then receives
	 * neither call.
	 */
	private void savePurchaseOnServer(Purchase purchaseData, String signature, MCBaseProduct currentProduct)
	{
		try {
						
			Map<String, String> data = new HashMap<String, String>();
			// The raw price and currency code come from setPriceForProduct, so a product whose
			// prices never loaded sends whatever values it held before.
			data.put("product cost", currentProduct.getRawPrice());
			data.put("currency code", currentProduct.getCurrencyCode());
			try {
				if (MCPublisher.sharedPublisher(context).isHasBranchUserCode(context)) {
					if (currentProduct.getProductType().equals("subs")) {
						HttpRequestHelper.logEventWithEventCodeAndCustomVars("android_purchase_subscription", data, context);
						Log.i("GCMDemo", "savePurchaseOnServer: ANDROID_PURCHASE_SUBSCRIPTION");
					} else if (currentProduct.getProductType().equals("inapp")) {
						HttpRequestHelper.logEventWithEventCodeAndCustomVars("android_purchase_issue", data, context);
						Log.i("GCMDemo", "savePurchaseOnServer: ANDROID_PURCHASE_ISSUE");
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// send the purchase to the server
			String urlString = currentProduct.savePlayStorePurchaseUrl();
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("signature", signature));
			params.add(new BasicNameValuePair("responseData", purchaseData.getOriginalJson()));
			
			JSONObject jsonObject = HttpRequestHelper.makePostRequest(urlString, params,context);
			String status = jsonObject.getString("status");
			Log.d("Server response", "Server response " + jsonObject);
			
			if (status.equals("success"))
			{
				currentProduct.succesfullPurchase();
			}
			else
			{
				currentProduct.failedToPurchase();
			}
			
		}  catch (JSONException e) {
			e.printStackTrace();
			currentProduct.failedToPurchase();
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Walks every issue and subscription product by index through the shared publisher and marks
	 * each one failed.
	 */
	private void failedToPurchaseWithoutKnowingTheProduct()
	{	
		Log.d("purchase", "purchase failed without knowing the product");
		
		MCPublisher publisher = MCPublisher.sharedPublisher(context);
		
		int numberOfIssues = publisher.numberOfIssues();
		for (int i=0; i < numberOfIssues; i++)
		{
			publisher.issueAtIndex(i).failedToPurchase();
		}
		
		int numberOfSubscriptionProducts = publisher.numberOfSubscriptionProducts();
		for (int i=0; i < numberOfSubscriptionProducts; i++)
		{
			publisher.subscriptionProductAtIndex(i).failedToPurchase();
		}
		
	}
	
}
