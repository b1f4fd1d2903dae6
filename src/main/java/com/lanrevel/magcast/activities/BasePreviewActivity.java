/*
 * Base screen for reading one issue. It finds the issue from the launching intent, or else from
 * the issue number it saved last time, and sets up billing and embedded-video helpers that the
 * lifecycle callbacks keep informed. A subclass sets the layout and calls loadViewComponents,
 * which hides the top bar and thumbnail strip until a long press toggles them. Page changes
 * reported through setCurrentPageIndex are saved per issue and logged to analytics. If a subclass
 * calls enableSwitchToDisplayType before finish, the caller gets the chosen display type and the
 * issue number as the activity result.
 */
package com.lanrevel.magcast.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.solnerix.badabebaibcebe.R;
import com.lanrevel.magcast.customInterfaces.BillingActivity;
import com.lanrevel.magcast.helpers.HttpRequestHelper;
import com.lanrevel.magcast.helpers.MCAnalyticsHelper;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.helpers.MCServicesHelper;
import com.lanrevel.magcast.helpers.PlayStoreBillingHelper;
import com.lanrevel.magcast.helpers.PlayWebViewVideoHelper;
import com.lanrevel.magcast.models.MCProduct;

import org.json.JSONException;

public abstract class BasePreviewActivity extends FragmentActivity implements BillingActivity {

    public static final int REQUEST_CODE = 10000;

    /**
     * Distance in pixels from the touch-down point beyond which a pending long press is cancelled.
     */
    private static final double ignoreMoveDistance = 10;

    private RelativeLayout topBar;
    protected View thumbnailsContainerView;
    protected ViewPager contentView;
    protected MCProduct product;
    PlayStoreBillingHelper playStoreBillingHelper;
    protected boolean hasThumbnailsView;

    boolean switchDisplayType;
    int switchToDisplayType;

    private int currentPageIndex;
    private PlayWebViewVideoHelper playVideoHelper;
    final Handler handler = new Handler();

    /**
     * Posted 700 ms after a single-finger touch-down by dispatchTouchEvent, and runs onLongClick
     * unless a move or a lift has removed it first.
     */
    Runnable mLongPressed = new Runnable() {
        public void run() {
            onLongClick();
        }
    };

    private float startXPoint, startYPoint;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activity-private preferences hold the last opened issue number, so the screen can be
        // rebuilt when the intent carries no extras.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);

        Bundle bundle = getIntent().getExtras();
        // With no extras, bundle is null and getString throws, which sends control to the fallback
        // in the catch block.
        try {
            String issueNo = bundle.getString("issueNo");
            if (issueNo != null)
                product = MCPublisher.sharedPublisher(this).issueWithIssueNo(issueNo);
            else
                finish();
        }
        catch (NullPointerException e) {
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            for (StackTraceElement s:stackTraceElements)
                Log.e("PreviewActivity exc",s.toString());

            // The empty default means nothing was saved, so the screen closes.
            String issueNo = sp.getString("issueNo","");
            Log.d("app","No issue no activity is exception "+issueNo);
            if (issueNo.length() != 0)
                product = MCPublisher.sharedPublisher(this).issueWithIssueNo(issueNo);
            else
                finish();
        }

        // Storing the resolved issue here is what the fallback above reads on a later launch.
        if (product != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("issueNo", product.getIssueNo());
            editor.apply();
        }
        else
            finish();


        playStoreBillingHelper = new PlayStoreBillingHelper();

        playVideoHelper = new PlayWebViewVideoHelper();
    }

    protected void loadViewComponents() {
        thumbnailsContainerView = findViewById(R.id.thumbnailsContainerView);

        topBar = (RelativeLayout) findViewById(R.id.topBar);
        topBar.setVisibility(View.GONE);

        thumbnailsContainerView.setVisibility(View.GONE);
    }

    public abstract void goToPageWithFilename(String pageFileName);

    /**
     * Only after a display-type switch was requested does the caller get RESULT_OK with the target
     * display type and the issue number; for example, FullVersionActivity's text-version button
     * passes 1.
     */
    @Override
    public void finish() {
        if (switchDisplayType) {
            Intent intent = new Intent();
            intent.putExtra("displayType",switchToDisplayType);
            intent.putExtra("issueNo",product.getIssueNo());
            setResult(RESULT_OK,intent);
        }
        super.finish();
    }

    protected void enableSwitchToDisplayType(int displayType) {
        switchDisplayType = true;

        switchToDisplayType = displayType;
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    /**
     * Saves the index in MyPreferences under a per-issue key, the same key FullVersionActivity
     * reads to reopen at that page. For example, issue 42 at page 3 stores currentPageIndex42 = 3
     * and logs "Issue 42 - Page 3". Page 15 also sends a server event, but only for users with a
     * branch user code.
     */
    public void setCurrentPageIndex(int currentPageIndex) {
        this.currentPageIndex = currentPageIndex;

        if (currentPageIndex == 15 && MCPublisher.sharedPublisher(this).isHasBranchUserCode(this))
        {
            Log.i("~~~", "setCurrentPageIndex: PAGE 15 LOG~~~ ");
            try {
                HttpRequestHelper.logEventWithEventCode("android_app_page_15_read", this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        SharedPreferences sp = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(getCurrentPageIndexFieldName(), currentPageIndex);
        editor.apply();

        String eventSuffix = " - Page " + currentPageIndex;
        MCAnalyticsHelper.logEvent("Issue " + product.getIssueNo() + eventSuffix, false, this);
    }

    /**
     * Returns an empty string when no product is loaded, so reads with this key fall back to their
     * default value.
     */
    protected String getCurrentPageIndexFieldName() {
        return product != null ? "currentPageIndex" + product.getIssueNo() : "";
    }

    public MCProduct getProduct() {
        return product;
    }

    public PlayStoreBillingHelper getPlayStoreBillingHelper() {
        return playStoreBillingHelper;
    }

    public PlayWebViewVideoHelper getPlayVideoHelper() {
        return playVideoHelper;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("activity","On activity request Subscription activity "+requestCode + " "+resultCode);
        if (requestCode == 1001)
            Log.d("purchase","REceived purchase result");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d("activity", "Subscription activity destroy");
        // The billing helper is stopped here, and onResume gives it this activity as its context
        // again.
        playStoreBillingHelper.stopService();
    }

    @Override
    public void onPause() {
        super.onPause();
        getPlayVideoHelper().onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The services and the billing helper are given this activity each time it returns to the
        // foreground.
        MCServicesHelper.getInstance().updateContextForServices(this);
        playStoreBillingHelper.setContext(this);
        getPlayVideoHelper().onResume();
    }


    @Override
    public void onStop() {
        super.onStop();
        getPlayVideoHelper().onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The video helper gets the key first, and the default handling runs only if it did not
        // consume it.
        return getPlayVideoHelper().onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Assumes product is non-null and stores its issue number in the saved state.
        outState.putString("issueNo",product.getIssueNo());
    }

    // Detects a single-finger long press; moving too far or lifting the finger cancels it
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Only a one-finger touch starts the timer and records the starting point for the
                // move check.
                if (event.getPointerCount() == 1) {
                    handler.postDelayed(mLongPressed, 700);
                    startXPoint = event.getX();
                    startYPoint = event.getY();
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = startXPoint - event.getX();
                float dy = startYPoint - event.getY();
                // Straight-line distance from touch-down. For example, a drift of 6 px across and
                // 8 px down gives 10, which does not exceed the limit, so the long press stays
                // pending.
                double moveDistance = Math.sqrt((dx * dx) + (dy * dy));

                if (moveDistance > ignoreMoveDistance) {
                    handler.removeCallbacks(mLongPressed);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(mLongPressed);
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Does nothing while the video container is visible; otherwise it toggles both bars based on
     * the top bar's current visibility.
     */
    public void onLongClick() {
        if (((FrameLayout) findViewById(R.id.videoPresentationContainer)).getVisibility() == View.VISIBLE)
            return;

        if (topBar.getVisibility() == View.VISIBLE)
            hideBars();
        else
            showBars();
    }

    protected void hideBars() {
        thumbnailsContainerView.setVisibility(View.GONE);
        topBar.setVisibility(View.GONE);
    }

    /**
     * The thumbnail strip is shown only if the subclass found thumbnails; the top bar is always
     * shown.
     */
    protected void showBars() {
        if (hasThumbnailsView)
            thumbnailsContainerView.setVisibility(View.VISIBLE);
        topBar.setVisibility(View.VISIBLE);
    }
}
