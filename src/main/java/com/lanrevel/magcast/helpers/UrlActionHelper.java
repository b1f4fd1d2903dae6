/*
 * Routes URLs tapped inside magazine pages to in-app actions, and creates a fresh instance for
 * every link followed inside a popup. performAction classifies the URL by prefix or suffix and
 * hands it to one private handler. The handlers cover issue purchase or download, subscription
 * purchase or listing, closing the activity, an HTML popup box, page navigation, mail, market
 * links, PDFs, and a WebViewActivity for everything else. Issue and subscription handlers look
 * products up through MCPublisher.sharedPublisher and report outcomes with MCAlertDialog.
 * Purchases cast the activity to BillingActivity, so it must implement that interface.
 */
package com.lanrevel.magcast.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;

import com.solnerix.badabebaibcebe.R;
import com.lanrevel.magcast.activities.BasePreviewActivity;
import com.lanrevel.magcast.activities.SubscriptionActivity;
import com.lanrevel.magcast.activities.WebViewActivity;
import com.lanrevel.magcast.customInterfaces.BillingActivity;
import com.lanrevel.magcast.models.MCMagazine;
import com.lanrevel.magcast.models.MCProduct;
import com.lanrevel.magcast.models.MCSubscriptionProduct;

import java.net.URLDecoder;

public class UrlActionHelper {

	public UrlActionHelper() {
		
	}
	
	public boolean performAction(String url, Activity activity, ViewGroup rootView) {
		boolean isFileUrl = url.startsWith("file:///");
		boolean isMcaUrl = url.startsWith("?mca_");
		boolean gotoPage = isFileUrl || isMcaUrl;
		boolean isMailto = url.startsWith("mailto:");
		boolean isMarket = url.startsWith("market://");
		boolean isPdf = url.endsWith(".pdf");
		boolean isHtmlData = url.startsWith("data:text/html;");
		
		if(gotoPage) {
			// Get the part after the last slash
			int lastSlashIndex = url.lastIndexOf('/');
			String page = url.substring(lastSlashIndex+1);
						
			boolean purchaseIssue = page.contains("mca_issue_purchase=");
			boolean downloadIssue = page.contains("mca_issue_download=");
			boolean purchaseSubscription = page.contains("mca_subscription_purchase=");
			boolean allSubscriptions = page.contains("mca_all_subscriptions");
			boolean goToHomeScreen = page.contains("mca_go_to_home_screen");
			boolean displayToolbar = page.contains("mca_display_toolbar=");
			
			// A plain page link carries no query. For example, "page4.html" passes both this test
			// and the .html test, while "page4.html?x=1" falls through to return false.
			boolean defaultAction = !page.contains("?");
			boolean isHtmlFile = page.endsWith(".html");
			
			// The first matching marker wins, so a query holding both purchase and download
			// markers only purchases.
			if(purchaseIssue) {
				startIssuePurchaseWithUrl(url, activity);
			} else if(downloadIssue) {
				startIssueDownloadWithUrl(url, activity);
			} else if(purchaseSubscription) {
				startSubscriptionPurchaseWithUrl(url, activity);
			} else if(allSubscriptions) {
				showAllSubscriptions(activity);
			}  else if(goToHomeScreen) {
				activity.finish();
			} else if(displayToolbar) {
				displayPopoverBox(url, activity, rootView);
			} else if(defaultAction && isHtmlFile) {
				// Go to page
				if(activity instanceof BasePreviewActivity) {
					// Jumps by filename within the open issue. In any other activity nothing
					// happens, but true is still returned.
					BasePreviewActivity previewActivity = (BasePreviewActivity) activity;
					previewActivity.goToPageWithFilename(page);
				}
			} else {
				return false;
			}
		} else if (isMailto) {
			mailToWithUrl(url, activity);
		} else if (isMarket) {
			openLinkInExternalBrowser(url, activity);
		} else if (isPdf) {
			openPdf(url, activity);
		} else if (isHtmlData) {
			// Don't do anything, as it will be handled locally
			return false;
		} else {
			// All other pages open in web view
			Intent intent = new Intent(activity, WebViewActivity.class);
			
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putBoolean("displayTopBar", true);
			bundle.putBoolean("displayBottomBar", false);

			intent.putExtras(bundle);
			
			activity.startActivity(intent);
		}
		
		return true;
	}
	
	/**
	 * Takes everything after the last '?' and strips the marker. For example,
	 * "...?mca_issue_purchase=12" gives "12".
	 */
	private void startIssuePurchaseWithUrl(String url, Activity activity) {
		int lastIndex = url.lastIndexOf('?');
		String issueNoString = url.substring(lastIndex+1);
		issueNoString = issueNoString.replace("mca_issue_purchase=", "");
		
		MCPublisher publisher = MCPublisher.sharedPublisher(activity);
		MCProduct product = publisher.issueWithIssueNo(issueNoString);
		
		// Status 0 starts a purchase through the activity's billing helper. Status 4 is silently
		// ignored, any other status shows the already-purchased alert, and a null lookup shows the
		// not-found error.
		if(product!=null && product.getStatus() == 0) {
			// Start purchase
			product.purchase(((BillingActivity)activity).getPlayStoreBillingHelper());
		} else if(product!=null && product.getStatus() == 4) {
			// Nothing to do for this status
		} else if(product != null) {
			// Product is already purchased
			MCAlertDialog.showAlert(activity.getString(R.string.thank_you), activity.getString(R.string.issue_is_already_purchased), activity);
		} else {
			// Product is not found
			String message = activity.getString(R.string.cant_find_product);
			MCAlertDialog.showErrorWithText(message, activity);
		}
	}
	
	private void startIssueDownloadWithUrl(String url, Activity activity) {
		int lastIndex = url.lastIndexOf('?');
		String issueNoString = url.substring(lastIndex+1);
		issueNoString = issueNoString.replace("mca_issue_download=", "");
		
		MCPublisher publisher = MCPublisher.sharedPublisher(activity);
		MCProduct product = publisher.issueWithIssueNo(issueNoString);
		
		// Only status 0 triggers a free download and the "downloading" alert. Every other found
		// status reports the issue as already downloaded.
		if(product!=null && product.getStatus() == 0) {
			// Start download
			product.downloadForFree();
			// Show message that download started
			MCAlertDialog.showAlert(activity.getString(R.string.thank_you), activity.getString(R.string.issue_is_downloading), activity);
		} else if(product != null) {
			MCAlertDialog.showAlert(activity.getString(R.string.thank_you), activity.getString(R.string.issue_is_already_downloaded), activity);
		} else {
			// Product is not found
			String message = activity.getString(R.string.cant_find_product);
			MCAlertDialog.showErrorWithText(message, activity);
		}
	}
	
	private void startSubscriptionPurchaseWithUrl(String url, Activity activity) {
		int lastIndex = url.lastIndexOf('?');
		String magsubNoString = url.substring(lastIndex+1);
		magsubNoString = magsubNoString.replace("mca_subscription_purchase=", "");
		
		MCPublisher publisher = MCPublisher.sharedPublisher(activity);
		MCMagazine magazine = publisher.getMagazine();
		// The value after the marker must be an integer. For example, "…=3" gives 3, while a
		// non-numeric value makes parseInt throw a NumberFormatException out of performAction.
		MCSubscriptionProduct subscriptionProduct = publisher.subscriptionProductWithMagsubNo(Integer.parseInt(magsubNoString));
		
		// The choice rests on the magazine's subscription status, not the product's. Status 1
		// shows "subscribed" even when no product was found, and any status other than 0 or 1 ends
		// in the not-found error.
		if(subscriptionProduct != null && magazine.getSubscriptionStatus() == 0) {
			// Start purchase of subscription
			subscriptionProduct.purchase(((BillingActivity)activity).getPlayStoreBillingHelper());
		} else if(magazine.getSubscriptionStatus() == 1) {
			// You are subscribed now
			MCAlertDialog.showAlert(activity.getString(R.string.thank_you), activity.getString(R.string.you_are_subscribed), activity);
		} else {
			// Product is not found
			String message = activity.getString(R.string.cant_find_product);
			MCAlertDialog.showErrorWithText(message, activity);
		}
	}
	
	private void showAllSubscriptions(Activity activity) {
		MCMagazine magazine = MCPublisher.sharedPublisher(activity).getMagazine();
		// A subscribed user (status 1) gets the message through the error dialog instead of the
		// subscription list.
		if(magazine.getSubscriptionStatus() == 1) {
			// You are subscribed now
			String message = activity.getString(R.string.you_are_subscribed);
			MCAlertDialog.showErrorWithText(message, activity);
		} else {
			// Display all subscriptions
			Intent intent = new Intent(activity, SubscriptionActivity.class);
			activity.startActivity(intent);
		}
	}
	
	private void mailToWithUrl(String url, Activity activity) {
		// MailTo splits the recipient, subject, body and cc from the URL. If no mail app can take
		// the intent, the exception is only printed.
		MailTo mt = MailTo.parse(url);
		try {
			activity.startActivity(newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc()));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private void openLinkInExternalBrowser(String url, Activity activity) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			activity.startActivity(intent);
			// Register action in analytics
			if(activity instanceof BasePreviewActivity) {
				BasePreviewActivity previewActivity = (BasePreviewActivity) activity;
				int pageNo = previewActivity.getCurrentPageIndex();
				MCAnalyticsHelper.logEvent("Issue "+previewActivity.getProduct().getIssueNo()+" - Page "+pageNo+" - Link: "+url, false, activity);
			}
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * If no app can view PDFs, it falls back to a plain ACTION_VIEW on the same URL. That path
	 * also logs analytics, so a failed PDF open that the browser handles is logged once, from the
	 * fallback.
	 */
	private void openPdf(String url, Activity activity) {
        try
        {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            
            // Register action in analytics
			if(activity instanceof BasePreviewActivity) {
				BasePreviewActivity previewActivity = (BasePreviewActivity) activity;
				int pageNo = previewActivity.getCurrentPageIndex();
				MCAnalyticsHelper.logEvent("Issue "+previewActivity.getProduct().getIssueNo()+" - Page "+pageNo+" - Link: "+url, false, activity);
			}
        }
        catch (ActivityNotFoundException e)	{
            // Try to open it in external browser
            openLinkInExternalBrowser(url, activity);
        }
    }
	
	private Intent newEmailIntent(String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // A missing cc leaves EXTRA_CC null rather than an array with a null entry.
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[] { cc });
        intent.setType("message/rfc822");
        return intent;
    }
	
	private void displayPopoverBox(String url, final Activity activity, ViewGroup parent) {
		// Remove mca_display_toolbar part and get query
		int lastIndex = url.lastIndexOf('?');
		String query = url.substring(lastIndex+1);
		// For "...?mca_display_toolbar=&content=Hi%20there", query becomes "content=Hi%20there".
		// The removal needs the marker to be followed immediately by '&'.
		query = query.replace("mca_display_toolbar=&", "");
		// Parse query and get content
		String[] elements = query.split("&");
		
		String content = "";
		
		// Entries without '=' are skipped. The limit of 2 keeps any '=' inside the value, and if
		// "content" repeats, the last one wins.
		for(String line: elements) {
			String[] keyValue = line.split("=", 2);
			if(keyValue.length == 2) {
				if(keyValue[0].equals("content")) {
					content = keyValue[1];
				}
			}
		}
		
		// Decode and replace %xx with real value
		try {
			// If decoding throws, the catch leaves content as it was at that point. Content that
			// is still encoded or unwrapped is then shown as-is.
			content = URLDecoder.decode(content, "UTF-8");
			// Change all <span class="mca_tooltiplink" to <a
			content = content.replaceAll("<span class=\"mca_tooltiplink\"", "<a");
			// replaceAll treats its first argument as a regex, and every closing span becomes
			// </a>, not only the tooltip ones.
			content = content.replaceAll("</span>", "</a>");
			// Change all data-href to href
			content = content.replaceAll("data-href", "href");
			// Add style to body
			content = "<style>div { color: white; } a { color: #2479bb; }</style><div>"+content+"</div>";
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// Create popup window
		final int  INSIGHT_POPUP_HEIGHT = ViewGroup.LayoutParams.WRAP_CONTENT;
		final int  INSIGHT_POPUP_WIDTH = ViewGroup.LayoutParams.MATCH_PARENT;

		LayoutInflater            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View                popupView = inflater.inflate(R.layout.info_box_popup, null);
		final PopupWindow         popupWindow = new PopupWindow(popupView, INSIGHT_POPUP_WIDTH, INSIGHT_POPUP_HEIGHT);

		Button dismissButton = (Button) popupView.findViewById(R.id.dismiss);
		dismissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
			}
		});
		
		// Create web view
		WebView contentWebView = (WebView) popupView.findViewById(R.id.webView);
		// Links tapped in the popup run through a new helper on the same activity and root view.
		// Returning true stops the popup's WebView from navigating itself.
		contentWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Perform url action
				UrlActionHelper helper = new UrlActionHelper();
				helper.performAction(url, activity, parent);
				
				return true;
			}
		});

		// An alpha of 1 out of 255 makes the WebView background nearly transparent, so the popup
		// layout shows through.
		contentWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
		// Passing the tapped URL as the base lets relative links in the content resolve against
		// the page's location.
		contentWebView.loadDataWithBaseURL(url, content, "text/html", "utf-8", null);
		
		// The popup spans the parent's width at the bottom and stays until the dismiss button is
		// pressed.
		popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}
}
