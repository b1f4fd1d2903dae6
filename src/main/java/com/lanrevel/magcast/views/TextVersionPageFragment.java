/*
 * A text-version page fragment that adapts the base page HTML and follows live font size changes.
 * prepareHtmlContent edits the base markup by plain string replacement, adding width-based video
 * sizes, a white body background, a bundled font face and the activity's current font size. While
 * the fragment is attached, a local broadcast receiver reapplies the font size to the loaded page
 * by running a script in its WebView. The host must be a TextVersionActivity, since both paths
 * cast parentActivity to it.
 */
package com.lanrevel.magcast.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnerix.badabebaibcebe.R;
import com.lanrevel.magcast.activities.TextVersionActivity;

@SuppressLint("ValidFragment")
public class TextVersionPageFragment extends BasePageFragment {

    /**
     * Sets the element with id content to the current size in percent, so 120 becomes
     * fontSize='120%'; nothing happens when no webView is found.
     */
    private BroadcastReceiver fontSizeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final TextVersionActivity activity = (TextVersionActivity) parentActivity;
            WebView webView = (WebView) rootView.findViewById(R.id.webView);
            if (webView != null) {
                String function = "javascript:(function() {" +
                                    "document.getElementById('content').style.fontSize='" + activity.getCurrentFontSize() + "%';" +
                                "})()";
                webView.loadUrl(function);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered on attach and removed in onDetach, so font changes reach only pages that are
        // currently attached.
        LocalBroadcastManager.getInstance(parentActivity).registerReceiver(fontSizeChangedReceiver, new IntentFilter(TextVersionActivity.FONT_SIZE_CHANGED));
    }

    @Override
    public void onDetach() {
        LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(fontSizeChangedReceiver);
        super.onDetach();
    }

    @Override
    protected String prepareHtmlContent(String content) {
        content = super.prepareHtmlContent(content);
        // Each replace takes effect only if the base markup contains the exact text searched for,
        // such as "body {" or the marked font-size line; otherwise the content passes through
        // unchanged.
        content = content.replace("body {", "@media screen and (max-width: 1023px) {iframe,video {width:476px !important;height: 268px !important;}}@media screen and (max-width: 599px) {iframe,video {width:320px !important;height: 191px !important;}}@media screen and (max-width: 350px) {iframe,video {width:210px !important;height: 129px !important;}}"+"body { background: #fff;");
        content = content.replace("<style type=\"text/css\">", "<style type=\"text/css\">@font-face {font-family: \"LucidaGrande\";src: url(\"file:///android_asset/fonts/LucidaGrande.ttc\");}");
        content = content.replace("font-size: 100%; // content font size", "font-size: " + ((TextVersionActivity)parentActivity).getCurrentFontSize() + "%; // content font size");
        content = content.replace("text-rendering: optimizeLegibility;", "");
        return content;
    }

}
