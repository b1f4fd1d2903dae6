/*
 * Plays a WebView's HTML5 full-screen video inside the activity's videoPresentationContainer.
 * While the video shows, it hides the web view and optional control icons and disables the rest of
 * mainContainer, and it restores them when the video is hidden. The outer helper does not touch
 * the inner client directly: it sends local broadcasts, and the client listens for
 * ON_HIDE_CUSTOM_VIEW while its web view is attached to a window. The client writes the outer
 * fields videoViewDisplayed, videoPresentationContainer and videoViewCallback, which inCustomView
 * reads. Until setWebViewForVideoPlay receives an activity, every broadcast is dropped.
 */
package com.lanrevel.magcast.helpers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnerix.badabebaibcebe.R;

public class PlayWebViewVideoHelper
{
	public static final String ON_RESUME = "PlayWebViewVideoHelper_OnResume";
	public static final String ON_PAUSE = "PlayWebViewVideoHelper_OnPause";
	public static final String ON_HIDE_CUSTOM_VIEW = "PlayWebViewVideoHelper_OnHideCustomView";
	public static final String ON_GO_BACK = "PlayWebViewVideoHelper_OnGoBack";
	
	private Activity activity;
	private FrameLayout videoPresentationContainer;
	private WebChromeClient.CustomViewCallback videoViewCallback;
	/**
	 * Set to true by onShowCustomView and back to false by onHideCustomView, which both run in the
	 * inner client.
	 */
	private boolean videoViewDisplayed;
	
	/**
	 * A null activity installs nothing, and sendBroadcast then does nothing.
	 */
	public void setWebViewForVideoPlay(Activity activityIn, WebView webView, View controlsIconsView)
	{
		this.activity = activityIn;
		
		if (null != activity)
		{
			VideoPlayWebChromeClient videoPlayWebChromeClient = new VideoPlayWebChromeClient();
			videoPlayWebChromeClient.setViewToHide(controlsIconsView);
			// setWebView must come before startBroadcastReceive, which attaches its listener to
			// this web view.
			videoPlayWebChromeClient.setWebView(webView);
			videoPlayWebChromeClient.startBroadcastReceive(activity);
			webView.setWebChromeClient(videoPlayWebChromeClient);
		}
	}
	
	public boolean inCustomView() {
        return videoViewDisplayed;
    }
	
	public void hideCustomView() {
		sendBroadcast(ON_HIDE_CUSTOM_VIEW);
	}
	
	public void onPause() {
		sendBroadcast(ON_PAUSE);
    }
	
	public void onResume() {
		sendBroadcast(ON_RESUME);
    }
	
	public void onStop()
	{
		Log.d("webview", "webview on stop");
		// The hide is requested by broadcast, and LocalBroadcastManager delivers it later on the
		// main thread, not during this call.
		if (inCustomView()) {
            hideCustomView();
        }
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
       
		// Returning true consumes the back key only while a video is shown; otherwise the caller
		// handles it normally.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && inCustomView()) {		
    	    	// hide video
        		hideCustomView();
    			return true;
    	}
    			
    	return false;
   }
	
	private void sendBroadcast(final String action)
	{
		if (null != activity)
		{
			Intent intent = new Intent(action);
	        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		}
	}
	
	class VideoPlayWebChromeClient extends WebChromeClient {
	    
		private View viewToHide;
		private View videoView;
		private WebView webView;
		
		public void setViewToHide(View view) {
			viewToHide = view;
		}
		
		public void setWebView(WebView webViewIn) {
			webView = webViewIn;
		}
		
		public void startBroadcastReceive(final Activity activityIn) {
			// Listens only while the web view is in a window, so a finished or recreated screen
			// lets go of its client.
			View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) {
					LocalBroadcastManager.getInstance(activityIn).registerReceiver(onHideCustomViewReceiver,
							new IntentFilter(ON_HIDE_CUSTOM_VIEW));
				}

				@Override
				public void onViewDetachedFromWindow(View v) {
					LocalBroadcastManager.getInstance(activityIn).unregisterReceiver(onHideCustomViewReceiver);
				}
			};
			webView.addOnAttachStateChangeListener(listener);
			// The attach listener fires only on later changes, so an already attached web view
			// registers the receiver right away.
			if (webView.isAttachedToWindow()) {
				listener.onViewAttachedToWindow(webView);
			}
	    }
		
		@Override
	    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
	       Log.d("webview", "webview on show video");
	    	// The requested orientation is ignored; both overloads use the same handling.
	    	onShowCustomView(view, callback);    
	    }

	    @Override
	    public void onShowCustomView(View view, CustomViewCallback callback) {
	    	
	    	Log.d("webview", "webview on show video");
	    	
	    	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    	
	        // Only one custom view is shown at a time; a second one is dismissed at once through
	        // its own callback.
	        if (videoView != null) {
	            callback.onCustomViewHidden();
	            return;
	        }

	        videoView = view;
	        webView.setVisibility(View.GONE);

	        videoViewDisplayed = true;
	        
	        // Add the video view to the video presentation container.
	        videoPresentationContainer = (FrameLayout) activity.findViewById(R.id.videoPresentationContainer);
	        videoPresentationContainer.setVisibility(View.VISIBLE);
	        videoPresentationContainer.addView(view);
	        
	        videoViewCallback = callback;
	        
	        if (null != viewToHide)
	        	viewToHide.setVisibility(View.INVISIBLE);
	     
	        // Disables everything in mainContainer except the video container and its children.
	        PlayWebViewVideoHelper.enableDisableViewGroup((ViewGroup) activity.findViewById(R.id.mainContainer), false, videoPresentationContainer);
	    }

	    @Override
	    public void onHideCustomView() {
	    	
	        super.onHideCustomView();
	        
	        // Without a showing video, only the base class handling runs.
	        if (videoView == null)
	        	return;

	        webView.setVisibility(View.VISIBLE);
	        videoPresentationContainer.setVisibility(View.GONE);

	        // Hide the video view, remove it, and show the non-video view.
	        videoView.setVisibility(View.GONE);
	        videoPresentationContainer.removeView(videoView);
	        // Tells the WebView that its full-screen view is gone, after the view has been removed
	        // from the container.
	        videoViewCallback.onCustomViewHidden();

	        if (null != viewToHide)
	        	viewToHide.setVisibility(View.VISIBLE);
	        
	        PlayWebViewVideoHelper.enableDisableViewGroup((ViewGroup) activity.findViewById(R.id.mainContainer), true, videoPresentationContainer);
	        
	        videoView = null;
	        videoViewDisplayed = false;
	        // The activity returns to portrait, and the page is then reloaded.
	        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        
	        
	        // refresh the webview
	        Log.d("webview", "reload webview");
	        webView.reload();
	    }
	    
	    private BroadcastReceiver onHideCustomViewReceiver = new BroadcastReceiver() {
	    	@Override
	        public void onReceive(Context context, Intent intent) {
	    		onHideCustomView();
	        } 
	    };
	}
	
	/**
	 * Recurses into nested groups. The exception view and its whole subtree are skipped, so the
	 * video container keeps its enabled state while its siblings are toggled.
	 */
	public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled, View exception) {
		int childCount = viewGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = viewGroup.getChildAt(i);

			if (view != exception) {
				view.setEnabled(enabled);
				if (view instanceof ViewGroup) {
					enableDisableViewGroup((ViewGroup) view, enabled, exception);
				}
			}
		}
	}
	

}
