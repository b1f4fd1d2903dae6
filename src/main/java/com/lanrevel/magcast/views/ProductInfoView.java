/*
 * Shows one product's cover, HTML summary, badges and the action buttons that fit its current
 * status. The constructor inflates the layout and calls loadViewComponents, which finds the child
 * views, wires the buttons to the product, sets up the summary WebView and registers a local
 * receiver for product status broadcasts. setProduct must run before any button is tapped, because
 * the click handlers use the product field directly. setProduct loads the cover on a background
 * task, fills the summary and calls productStatusUpdated, which shares previousStatus with later
 * broadcast-driven calls so the views are reset only when the status changes. onDetachedFromWindow
 * destroys the WebView and unregisters the receiver.
 */
package com.lanrevel.magcast.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnerix.badabebaibcebe.R;
import com.lanrevel.magcast.constants.MCProductStatus;
import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.activities.SubscriptionActivity;
import com.lanrevel.magcast.helpers.MCAnalyticsHelper;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.models.MCMagazine;
import com.lanrevel.magcast.models.MCProduct;

import java.util.HashMap;
import java.util.Map;

/**
 * The view that displays a product's information.
 */
public class ProductInfoView extends RelativeLayout {

    private ProgressBar activityIndicator;
    private Button archiveButton;
    private Button buyButton;
    private Button closeButton;
    private ImageView coverImageView;
    private Button downloadButton;
    private ImageView freeIssue;
    /**
     * Read once from the shared publisher in loadViewComponents; productStatusUpdated checks its
     * subscription status again on each update.
     */
    private MCMagazine magazine;
    private ImageView privateIssue;
    /**
     * Null until setProduct runs; the broadcast receiver checks for null, but the button handlers
     * do not.
     */
    private MCProduct product;
    private WebView productSummary;
    private ProgressBar progressView;
    private ImageView specialIssue;
    private Button subscriptionButton;
    private Button viewButton;

    /**
     * Each status broadcast carries the changed product's id in the "productId" extra, and only a
     * broadcast for the product shown here refreshes the views; updates for other products are
     * ignored.
     */
    private BroadcastReceiver productsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String productId = intent.getStringExtra("productId");
            if (product != null && productId.equals(product.getProductId())) {
                productStatusUpdated(); // update the views
            }
        }
    };

    /**
     * The status applied on the last productStatusUpdated call; starting at -1 makes the first
     * call reset the views whenever the product's status is not -1.
     */
    private int previousStatus = -1;

    /**
     * The code casts this to HomeViewActivity and to Activity, so this view must be created with a
     * HomeViewActivity as its context.
     */
    private Context parentContext;

    public ProductInfoView(Context context) {
        super(context);

        // inflate the xml
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating into this view attaches the layout's children, which loadViewComponents then
        // looks up by id.
        inflater.inflate(R.layout.product_info_view, this);

        // Must be set before loadViewComponents, which uses it for the publisher lookup and the
        // activity cast.
        this.parentContext = context;

        loadViewComponents();
    }

    /**
     * Sets the listener for tapping on the close button.
     *
     * @param listener
     */
    public void setOnCloseButtonClickListener(OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    /**
     * Runs once, from the constructor: it looks up the children, wires the buttons, configures the
     * summary WebView and starts listening for status broadcasts.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void loadViewComponents() {

        // find the UI elements
        activityIndicator = (ProgressBar) findViewById(R.id.activityIndicator);
        archiveButton = (Button) findViewById(R.id.archiveButton);
        buyButton = (Button) findViewById(R.id.buyButton);
        closeButton = (Button) findViewById(R.id.closeButton);
        coverImageView = (ImageView) findViewById(R.id.coverImageView);
        downloadButton = (Button) findViewById(R.id.downloadButton);
        freeIssue = (ImageView) findViewById(R.id.freeIssue);
        specialIssue = (ImageView) findViewById(R.id.specialIssue);
        privateIssue = (ImageView) findViewById(R.id.privateIssue);
        productSummary = (WebView) findViewById(R.id.productSummary);
        progressView = (ProgressBar) findViewById(R.id.progressView);
        subscriptionButton = (Button) findViewById(R.id.subscribeButton);
        viewButton = (Button) findViewById(R.id.viewButton);

        // set up the views
        progressView.setMax(100);

        // hide the subscription button if user is a subscriber
        magazine = MCPublisher.sharedPublisher(parentContext).getMagazine();
        // The check is made only here, so a subscription change after construction does not hide
        // or re-show the button.
        if (magazine.getSubscriptionStatus() == 1) {
            subscriptionButton.setVisibility(View.GONE);
        }

        assignActionsForButtons();

        // set the html content
        WebSettings webSettings = productSummary.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(false);

        // Hands the summary WebView and this view to the activity's video helper;
        // onDetachedFromWindow later passes three nulls to release them.
        HomeViewActivity activity = (HomeViewActivity) parentContext;
        activity.getPlayVideoHelper().setWebViewForVideoPlay(activity, productSummary, this);

        // register the observer for product status changes
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(productsUpdateReceiver, new IntentFilter(MCProduct.PRODUCT_STATUS_UPDATED));
    }

    /**
     * Each handler acts on whatever product is set at tap time; purchase goes through the billing
     * helper of the hosting HomeViewActivity.
     */
    private void assignActionsForButtons() {
        archiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                product.archive(parentContext);
            }
        });

        buyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // getContext() returns the context given to the constructor, the same object held
                // in parentContext.
                HomeViewActivity activity = (HomeViewActivity) getContext();
                product.purchase(activity.getPlayStoreBillingHelper());
            }
        });

        downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                product.download();
            }
        });

        subscriptionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = (Activity) parentContext;
                activity.startActivity(new Intent(activity, SubscriptionActivity.class));
            }
        });

        viewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                product.view((Activity) parentContext);
            }
        });
    }

    /**
     * Sets the MCProduct that this view will display the information for.
     *
     * @param product
     */
    public void setProduct(MCProduct product) {
        this.product = product;
        // The task reads the product field on a background thread, so the field is assigned before
        // the task starts.
        new ImageLoadingTask().execute();

        // set the html content
        String summary = this.product.getSummary().replaceAll("\n", "<br/>");
        // Newlines became <br/> tags above so line breaks survive as HTML. The media queries size
        // embedded iframes and videos by screen width; a 400px-wide screen matches both max-width
        // 609px and 559px, and the later rule wins, giving 340 by 191. When the product has video
        // HTML it is centered above the summary paragraph; otherwise the summary is the whole
        // body.
        String htmlContent = "<html>" +
                "<meta name=\"viewport\" content=\"width=device-width\">" +
                "<head>" +
                "<style>" +
                "body {padding: 0px;margin: 0px;font-family: Helvetica;font-size: 15px;background:transparent;width: 100%}" +
                "@media screen and (min-width: 690px) {iframe,video {width:690px !important;height:388px !important;}}" +
                "@media screen and (max-width: 609px) {iframe,video {width:580px !important;height:326px !important;}}" +
                "@media screen and (max-width: 559px) {iframe,video {width:340px !important;height: 191px !important;}}" +
                "@media screen and (max-width: 334px) {iframe,video {width:230px !important;height: 129px !important;}}" +
                "</style>" +
                "</head><body>" +
                (this.product.getVideoHtml().length() != 0 ? "<div style=\"text-align: center;\">" + this.product.getVideoHtml() + "</div><p>" + summary + "</p>" : summary) +
                "</body></html>";
        // loadData reads its data as URL-encoded, so % and # in the content are escaped
        productSummary.loadData(htmlContent.replace("%", "%25").replace("#", "%23"), "text/html; charset=utf-8", "utf-8");

        // set the visibility of the labels
        if (this.product.isSpecial()) {
            // Each badge is set both ways, and INVISIBLE rather than GONE, so setting another
            // product clears the old badges and keeps their layout space.
            specialIssue.setVisibility(View.VISIBLE);
        } else {
            specialIssue.setVisibility(View.INVISIBLE);
        }
        if (this.product.isSubscribersOnly()) {
            privateIssue.setVisibility(VISIBLE);
        } else {
            privateIssue.setVisibility(View.INVISIBLE);
        }
        if (this.product.isFree()) {
            freeIssue.setVisibility(View.VISIBLE);
        } else {
            freeIssue.setVisibility(View.INVISIBLE);
        }

        // Applies the product's current status right away instead of waiting for a broadcast.
        productStatusUpdated();

        // log the event
        MCAnalyticsHelper.logEvent("Info " + this.product.getName(), true, getContext());

        // Price and currency code are collected into a map only to be written to the info log
        // under the tag ContentValues.
        Map<String, Object> flurryEventParams = new HashMap<String, Object>();
        flurryEventParams.put("product cost", product.getRawPrice());
        flurryEventParams.put("currency code", product.getCurrencyCode());
        Log.i("ContentValues", "~~~~~~~ setProduct: " + flurryEventParams);
    }

    // ------------------------------------------------------
    // Progress updates
    // ------------------------------------------------------

    public void productStatusUpdated() {

        // read once: a download thread may change the status while the views are set
        int status = product.getStatus();

        // reset the visibility of all components if the status has changed
        if (previousStatus != status) {
            // A reset disables and hides every action control and restores the download button's
            // blue look, its text and zero progress, so the switch below only turns on what the
            // new status needs.
            archiveButton.setEnabled(false);
            buyButton.setEnabled(false);
            downloadButton.setEnabled(false);
            viewButton.setEnabled(false);
            activityIndicator.setVisibility(View.GONE);
            archiveButton.setVisibility(View.GONE);
            buyButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
            viewButton.setVisibility(View.GONE);

            progressView.setProgress(0);
            downloadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.layer_button_download));
            downloadButton.setTextColor(getResources().getColor(R.color.blue));
            downloadButton.setText(R.string.download);
        }

        // set the visibility based on current status
        switch (status) {

            case MCProductStatus.MCProductStatusNotAvailable:

                // subscribers-only products show the download button instead of the buy button
                if (product.isSubscribersOnly()) {
                    downloadButton.setEnabled(true);
                    downloadButton.setVisibility(View.VISIBLE);
                } else {
                    buyButton.setEnabled(true);
                    buyButton.setVisibility(View.VISIBLE);
                }
                break;

            // While purchasing, the buy button stays visible but disabled, next to the spinner.
            case MCProductStatus.MCProductStatusPurchasing:

                activityIndicator.setVisibility(View.VISIBLE);
                buyButton.setVisibility(View.VISIBLE);
                break;

            // Download is offered only if the product was bought or the magazine's subscription
            // status is 1; the spinner and the buy button are hidden either way.
            case MCProductStatus.MCProductStatusIsSubscriberOnly:

                // show download button
                if (product.isPurchased() || magazine.getSubscriptionStatus() == 1) {
                    downloadButton.setEnabled(true);
                    downloadButton.setVisibility(View.VISIBLE);
                }

                activityIndicator.setVisibility(View.GONE);
                buyButton.setVisibility(View.GONE);
                break;

            case MCProductStatus.MCProductStatusDownloading:

                activityIndicator.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.VISIBLE);

                // Progress is the downloaded share scaled to the bar's max of 100; for example,
                // 250 of 1000 gives 100 * 250 / 1000 = 25. The zero checks avoid dividing by zero
                // and leave the bar at its last value.
                if (product.getDownloaded() != 0 && product.getFileSize() != 0) {
                    int progressVal = (int) (progressView.getMax() * product.getDownloaded() / product.getFileSize());
                    progressView.setProgress(progressVal);
                }

                // The dark style is applied only on entering this status, because repeated
                // progress broadcasts arrive with the same status and the reset restores the blue
                // style on leaving it.
                if (previousStatus != status) {
                    downloadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.layer_button_dark));
                    downloadButton.setTextColor(Color.parseColor("#666666"));
                }
                break;

            case MCProductStatus.MCProductStatusAvailable:

                archiveButton.setEnabled(true);
                archiveButton.setVisibility(View.VISIBLE);
                viewButton.setEnabled(true);
                viewButton.setVisibility(View.VISIBLE);

                break;

            case MCProductStatus.MCProductStatusPurchased:
                downloadButton.setEnabled(true);
                downloadButton.setVisibility(View.VISIBLE);
                break;

            // Any other status leaves every action control hidden, as the reset left it.
            default:
                break;
        }

        // Stored after the switch, so both checks above compare against the status of the previous
        // call.
        previousStatus = status;
    }

    /**
     * Task to asynchronously load the cover image for the product.
     */
    private class ImageLoadingTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Written on the background thread in doInBackground and read on the UI thread in
         * onProgressUpdate.
         */
        Bitmap bitmap;

        @Override
        protected Void doInBackground(Void... params) {
            // get cover image
            bitmap = product.getCoverBitmap();
            // publishProgress hands control to onProgressUpdate on the UI thread, where the bitmap
            // can be set on the view.
            publishProgress(1);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // A null cover leaves the image view unchanged.
            if (bitmap != null) {
                coverImageView.setImageBitmap(bitmap);
            }
        }
    }


    // ------------------------------------------------------
    // Clean up
    // ------------------------------------------------------

    @Override
    protected void onDetachedFromWindow() {
        // Stops the page, blanks it, drops its clients, removes the WebView and destroys it before
        // nulling the field, so setProduct must not run on this view after it is detached.
        productSummary.stopLoading();
        productSummary.loadUrl("about:blank");
        productSummary.reload();
        productSummary.setWebChromeClient(null);
        productSummary.setWebViewClient(null);
        removeView(productSummary);
        productSummary.removeAllViews();
        productSummary.clearHistory();
        productSummary.onPause();
        productSummary.destroy();
        productSummary = null;

        HomeViewActivity activity = (HomeViewActivity) parentContext;
        activity.getPlayVideoHelper().setWebViewForVideoPlay(null, null, null);

        // un-register the observer
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(productsUpdateReceiver);

        super.onDetachedFromWindow();
    }

}
