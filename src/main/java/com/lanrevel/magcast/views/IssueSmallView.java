/*
 * Displays one MCProduct as a cover tile with badges and a spinner and progress bar that track its
 * status. Taps either open the product or overlay a ProductInfoView. A local broadcast receiver
 * listens for PRODUCT_STATUS_UPDATED and refreshes the tile when the productId matches. It is
 * registered when the layout loads, dropped on detach and registered again on attach, with
 * receiverRegistered tracking which state applies. setProduct switches the tile to a new product:
 * it cancels the previous cover download and loading task, then starts an AsyncTask on the thread
 * pool that fetches the cover bitmap and sets it on the UI thread.
 */
package com.lanrevel.magcast.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnerix.badabebaibcebe.R;
import com.lanrevel.magcast.constants.MCProductStatus;
import com.lanrevel.magcast.helpers.PlayWebViewVideoHelper;
import com.lanrevel.magcast.models.MCProduct;

public class IssueSmallView extends RelativeLayout {

    private ProgressBar activityIndicator;
    private ImageView coverImageView;

    private ImageLoadingTask imageLoadingTask;
    private ImageView specialIssue;
    private ImageView freeIssue;
    private ImageView infoImageView;
    private ImageView privateIssue;

    private ProgressBar progressView;
    protected MCProduct product;

    private boolean productInfoViewDisplayed;
    private boolean receiverRegistered;

    BroadcastReceiver productsUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String productId = intent.getStringExtra("productId");
            // Broadcasts arriving before setProduct, or for other products, are ignored.
            if (product != null && productId.equals(product.getProductId())) {
                productStatusUpdated();
            }
        }
    };

    private Context parentContext;

    /**
     * Issue small view constructors
     */

    public IssueSmallView(Context context) {
        super(context);
        // Every constructor keeps the context, which displayProductInfo passes to ProductInfoView.
        parentContext = context;
        loadLayout();
    }

    public IssueSmallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parentContext = context;
        loadLayout();
    }

    public IssueSmallView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parentContext = context;
        loadLayout();
    }

    /**
     * The layout is loaded before setProduct because setProduct writes to the child views found
     * there.
     */
    public IssueSmallView(MCProduct product, Context context) {
        super(context);
        parentContext = context;
        loadLayout();
        setProduct(product);
    }

    public Context getParentContext() {
        return parentContext;
    }

    @Override
    protected void finalize() {
        Log.d("fin","dd");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only after a detach: the registration from loadViewComponents still holds on the first
        // attach.
        if (!receiverRegistered) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(productsUpdateReceiver, new IntentFilter(MCProduct.PRODUCT_STATUS_UPDATED));
            receiverRegistered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pairs with the registration in loadViewComponents and onAttachedToWindow so a detached
        // view stops receiving status updates.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(productsUpdateReceiver);
        receiverRegistered = false;
        super.onDetachedFromWindow();
    }

    /**
     * Inflates into this view itself, so the children found next are its own. Every constructor
     * calls this, which makes the child fields non-null before any other method runs.
     */
    protected void loadLayout() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.issue_small_view,this);
        loadViewComponents();
    }

    protected void loadViewComponents() {

        // Registered on every layout load, removed on detach and registered again on attach.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(productsUpdateReceiver, new IntentFilter(MCProduct.PRODUCT_STATUS_UPDATED));
        receiverRegistered = true;

        activityIndicator = (ProgressBar) findViewById(R.id.activityIndicator);
        coverImageView = (ImageView) findViewById(R.id.coverImageView);
        freeIssue = (ImageView) findViewById(R.id.freeIssue);
        infoImageView = (ImageView) findViewById(R.id.infomag);
        specialIssue = (ImageView) findViewById(R.id.specialIssue);
        progressView = (ProgressBar) findViewById(R.id.progressView);
        privateIssue = (ImageView) findViewById(R.id.privateIssue);

        activityIndicator.setVisibility(INVISIBLE);

        progressView.setVisibility(INVISIBLE);
        // Progress is counted out of 100, the scale productStatusUpdated uses to compute
        // percentages.
        progressView.setMax(100);
    }

    public MCProduct getProduct() {
        return product;
    }

    public void setProduct(MCProduct product) {

        // Reset so an overlay left flagged for the previous product cannot block opening one for
        // the new product.
        productInfoViewDisplayed = false;

        if (this.product != null) {
            // Stops fetching the old product's cover, because it will no longer be shown.
            this.product.cancelCoverDownload();
        }

        this.product = product;

        if (imageLoadingTask != null) {
            // Cancelling the old task means a slow load for the previous product cannot overwrite
            // the new cover.
            imageLoadingTask.cancel(true);
        }

        // Clears the previous cover so it does not stay visible while the new one loads.
        coverImageView.setImageBitmap(null);

        // A new task is created on each call because an AsyncTask can execute only once. The
        // thread pool lets several tiles load at the same time.
        imageLoadingTask = new ImageLoadingTask();
        imageLoadingTask.executeOnExecutor(ImageLoadingTask.THREAD_POOL_EXECUTOR);

        // The product must be non-null here, since its flags are read directly.
        if (this.product.isSpecial()) {
            specialIssue.setVisibility(VISIBLE);
        } else {
            specialIssue.setVisibility(INVISIBLE);
        }

        if (this.product.isSubscribersOnly()) {
            privateIssue.setVisibility(VISIBLE);
        } else{
            privateIssue.setVisibility(INVISIBLE);
        }

        if (this.product.isFree()) {
            freeIssue.setVisibility(VISIBLE);
        } else{
            freeIssue.setVisibility(INVISIBLE);
        }

        // Syncs the indicators with the current status straight away instead of waiting for the
        // next broadcast.
        productStatusUpdated();

        coverImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listeners read the product field when the tap happens, so they follow later
                // setProduct calls. Only an available product opens; any other status shows the
                // info overlay.
                if (product.getStatus() == MCProductStatus.MCProductStatusAvailable) {
                    product.view((Activity)getContext());
                } else {
                    displayProductInfo();
                }
            }
        });

        infoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                displayProductInfo();
            }
        });

    }

    /**
     * The flag stops repeated taps from stacking overlays. The view's context must be an Activity
     * whose layout has a RelativeLayout with id mainContainer. Other views are disabled, with the
     * overlay passed as the one to leave enabled, while it is open. Closing removes it, enables
     * the container again and clears the flag.
     */
    private void displayProductInfo() {
        if (productInfoViewDisplayed) return;
        productInfoViewDisplayed = true;

        final ProductInfoView productInfoView = new ProductInfoView(parentContext);
        final RelativeLayout contentLayout = (RelativeLayout)((Activity)getContext()).findViewById(R.id.mainContainer);
        contentLayout.addView(productInfoView);
        productInfoView.setProduct(product);

        PlayWebViewVideoHelper.enableDisableViewGroup(contentLayout, false, productInfoView);

        productInfoView.setOnCloseButtonClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                contentLayout.removeView(productInfoView);

                PlayWebViewVideoHelper.enableDisableViewGroup(contentLayout, true, null);
                productInfoViewDisplayed = false;
            }
        });
    }

    public void productStatusUpdated() {
        progressView.setVisibility(INVISIBLE);


        // Downloading shows the spinner and download progress; not available, available and
        // purchased hide the spinner; purchasing ends with it visible.
        switch (product.getStatus()) {
            case MCProductStatus.MCProductStatusNotAvailable:
                activityIndicator.setVisibility(INVISIBLE);
                break;
            case MCProductStatus.MCProductStatusDownloading:
                if (activityIndicator.getVisibility() != VISIBLE) {
                    activityIndicator.setVisibility(VISIBLE);
                }

                progressView.setVisibility(VISIBLE);
                // Checking both values for zero avoids dividing by zero. Multiplying before
                // dividing keeps integer precision: 2500 of 10000 bytes gives 2500 * 100 / 10000 =
                // 25.
                if (product.getDownloaded() != 0 && product.getFileSize() != 0) {
                    int prog = (int) ((product.getDownloaded() * progressView.getMax()) / product.getFileSize());
                    progressView.setProgress(prog);
                }

                break;
            case MCProductStatus.MCProductStatusAvailable:
                activityIndicator.setVisibility(INVISIBLE);
                break;
            case MCProductStatus.MCProductStatusPurchased:
                activityIndicator.setVisibility(INVISIBLE);
                break;
            case MCProductStatus.MCProductStatusPurchasing:
                activityIndicator.setVisibility(INVISIBLE);
                activityIndicator.setVisibility(VISIBLE);
                break;
            default:
                break;
        }

    }


    /**
     * Runs on the thread pool and reads the outer product field when it runs, not when it is
     * created.
     */
    private class ImageLoadingTask extends AsyncTask<Void, Integer, Void> {
        Bitmap bitmap;

        @Override
        protected Void doInBackground(Void... params) {
            bitmap = IssueSmallView.this.product.getCoverBitmap();
            if (bitmap != null) {
                // Prepares the bitmap's drawing data on the background thread so the first draw on
                // the UI thread has less to do.
                bitmap.prepareToDraw();
            }

            if (isCancelled()) {
                bitmap = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Only a task that was not cancelled may set the cover.
            if (bitmap != null && !isCancelled()) {
                coverImageView.setImageBitmap(bitmap);
            }
            // The task drops its own reference once the image view holds the bitmap.
            bitmap = null;
        }
    }
}
