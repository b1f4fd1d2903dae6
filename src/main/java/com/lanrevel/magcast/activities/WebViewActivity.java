/*
 * Shows a web page in a WebView, either loaded from a URL or rendered from an HTML string, both
 * passed as intent extras, with the top bar, bottom bar and close button toggled by other extras.
 * Pause, resume, stop and key events are forwarded to a PlayWebViewVideoHelper, which is attached
 * to the WebView before any content loads. The activity owns a PlayStoreBillingHelper that it
 * exposes through the BillingActivity interface, gives a fresh context on each resume and stops on
 * destroy. When HTML content is shown, link taps are first offered to UrlActionHelper; when a URL
 * was given, the WebView handles every navigation itself.
 */
package com.lanrevel.magcast.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.solnerix.badabebaibcebe.R;
import com.lanrevel.magcast.customInterfaces.BillingActivity;
import com.lanrevel.magcast.helpers.PlayStoreBillingHelper;
import com.lanrevel.magcast.helpers.PlayWebViewVideoHelper;
import com.lanrevel.magcast.helpers.UrlActionHelper;
import com.lanrevel.magcast.views.BottomBarView;

public class WebViewActivity extends BaseActivity implements BillingActivity {
    private String url;
    private String htmlContent;
    private ProgressBar activityView;
    private boolean displayBottomBar;
    private boolean displayCloseButton;
    private boolean displayTopBar;
    private PlayWebViewVideoHelper playVideoHelper;
    PlayStoreBillingHelper playStoreBillingHelper;

    private WebView webView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);
        Bundle params = getIntent().getExtras();
        // Defaults: bottom bar shown and close button hidden. The top bar uses getBoolean's
        // default of false.
        displayBottomBar = params.getBoolean("displayBottomBar",true);
        displayCloseButton = params.getBoolean("displayCloseButton",false);
        displayTopBar = params.getBoolean("displayTopBar");
        htmlContent = params.getString("htmlContent");
        url = params.getString("url");
        if(this.htmlContent!=null) {
            // Every <style> opening tag gets a rule that caps images at the view width. Content
            // without a literal <style> tag is left unchanged.
            htmlContent = htmlContent.replace("<style>", "<style>img {max-width: 100%;}");
        }
        // Both helpers exist before loadViewComponents, which hands the video helper the WebView.
        playStoreBillingHelper = new PlayStoreBillingHelper();
        playVideoHelper = new PlayWebViewVideoHelper();
        loadViewComponents();
    }

    @Override
    public void onPause() {
        super.onPause();
        playVideoHelper.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The video helper resumes before the billing helper gets this activity as its context.
        playVideoHelper.onResume();
        playStoreBillingHelper.setContext(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        playVideoHelper.onStop();
    }

    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
        // The video helper gets the key first; when it consumes the key, the default handling is
        // not run.
        return playVideoHelper.onKeyDown(pKeyCode, pEvent) || super.onKeyDown(pKeyCode, pEvent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("activity","On activity request Subscription activity "+requestCode+" "+resultCode);
        // A result for request code 1001 is only logged.
        if (requestCode == 1001) {
            Log.d("purchase","Received purchase result");
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        playStoreBillingHelper.stopService();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadViewComponents(){
        activityView = (ProgressBar)findViewById(R.id.activityView);
        BottomBarView bottomBar = (BottomBarView)findViewById(R.id.bottomBar);
        Button closeButton  = (Button)findViewById(R.id.closeButton);
        RelativeLayout topBar = (RelativeLayout)findViewById(R.id.topBar);
        webView = (WebView)findViewById(R.id.webView);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bottomBar.setParentActivity(this);
        if(displayTopBar){
            topBar.setVisibility(View.VISIBLE);
        }else{
            topBar.setVisibility(View.GONE);
        }
        if(displayBottomBar){
            bottomBar.setVisibility(View.VISIBLE);
        }else{
            bottomBar.setVisibility(View.GONE);
        }
        if(displayCloseButton){
            closeButton.setVisibility(View.VISIBLE);
        }else{
            closeButton.setVisibility(View.GONE);
        }
        Button doneButton = (Button)findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDomStorageEnabled(true);
        // Captured once, so the navigation rule below depends on whether this screen was opened
        // with a URL.
        final String currentUrl = url;
        webView.setWebViewClient(new WebViewClient(){
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // With a URL, this returns false and the WebView loads every link itself. With
                // inline HTML, UrlActionHelper may handle the link; otherwise the default
                // WebViewClient result applies.
                boolean result =  currentUrl == null && (new UrlActionHelper().performAction(url,WebViewActivity.this,webView) ||
                        super.shouldOverrideUrlLoading(view, url));
                return result;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view,url);
                // The progress indicator is hidden once a page finishes loading and is not shown
                // again here.
                activityView.setVisibility(View.INVISIBLE);
            }
        });
        playVideoHelper.setWebViewForVideoPlay(this, webView, null); //call before it loads
        if(url !=null){
            webView.loadUrl(url);
        }else {
            webView.loadDataWithBaseURL("file:///", htmlContent, "text/html; charset=utf-8", "utf-8", null);
        }
    }

    @Override
    public PlayStoreBillingHelper getPlayStoreBillingHelper() {
        // Returns the same helper whose context onResume sets, so callers through BillingActivity
        // purchase with this activity.
        return playStoreBillingHelper;
    }
}
