/*
 * Displays one page in a WebView, reading its source through the content resolver. onCreateView
 * inflates the layout, takes the page URI from the "url" argument and configures the WebView. It
 * also registers the WebView for video playback with the host BasePreviewActivity and routes link
 * taps through UrlActionHelper. onResume and configuration changes call loadPageHtml, which runs
 * the source through prepareHtmlContent and loads it with the page URI as base. Subclasses can
 * change the HTML in prepareHtmlContent and react in webViewFinishedToLoad, which runs after each
 * page finishes loading.
 */
package com.lanrevel.magcast.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.solnerix.badabebaibcebe.R;
import com.lanrevel.magcast.activities.BasePreviewActivity;
import com.lanrevel.magcast.helpers.HtmlHelper;
import com.lanrevel.magcast.helpers.UrlActionHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

@SuppressLint({"ValidFragment", "SetJavaScriptEnabled"})
public abstract class BasePageFragment extends Fragment {
    protected ViewGroup rootView;
    // URI string read from the "url" argument; it is both opened through the content resolver and
    // used as the WebView base URL.
    protected String pageUrl;
    protected Activity parentActivity;
    protected WebView webView;

    // Both attach overloads store the host, so it is set whichever one the framework calls;
    // onCreateView later replaces it with getActivity().
    @Override
    public void onAttach(Activity activity) {
        parentActivity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            parentActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container no view is built and the fields stay null, so onResume skips loading.
        if(container == null) {
            return null;
        }

        rootView = (ViewGroup) inflater.inflate(R.layout.preview_page_view, container, false);
        // The fragment must be created with arguments holding a "url" entry.
        pageUrl = getArguments().getString("url");
        parentActivity = getActivity();

        webView = rootView.findViewById(R.id.webView);
        // IMPORTANT SHOULD BE FIRST BEFORE OTHER SETTINGS
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);

        // enabling full screen videos for fullscreen videos
        BasePreviewActivity basePreviewActivity = (BasePreviewActivity)this.parentActivity;
        basePreviewActivity.getPlayVideoHelper().setWebViewForVideoPlay(this.parentActivity, webView, null);

        // set this to avoid chrome dialog in webview after load a url (like dialogs available in Chrome)
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                webViewFinishedToLoad();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("magcast url load", url);
                // could this URL trigger an action in the parent preview activity?
                UrlActionHelper helper = new UrlActionHelper();
                // performAction returns true when it handled the URL, which is then not loaded;
                // otherwise the default client answer lets the WebView load it.
                if (!helper.performAction(url, parentActivity, rootView)) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    return true;
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        if(webView!=null) {
            // Replaces the page before the view goes away, so its scripts and media stop running.
            webView.loadUrl("about:blank");
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips loading when onCreateView returned without a view or no URL was given.
        if (pageUrl != null && parentActivity != null && webView != null) {
            loadPageHtml();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads without the onResume checks; a null page URL or WebView ends in loadPageHtml's
        // NullPointerException catch, so only a stack trace is printed.
        loadPageHtml();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view,savedInstanceState);
    }

    protected void loadPageHtml() {
        // read the page source, prepare its html and load it into the webview
        try {
            InputStream it = parentActivity.getContentResolver().openInputStream(Uri.parse(pageUrl));
            byte[] buff = new byte[1024];
            int read;
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // Copies the stream in 1024-byte chunks until read returns -1 at the end of the
            // stream.
            while( (read = it.read(buff)) != -1) {
                content.write(buff, 0, read);
            }
            it.close();
            // Decoding once, after all bytes are buffered, keeps multi-byte UTF-8 characters that
            // straddle chunk borders intact.
            String html = prepareHtmlContent(content.toString("UTF-8"));

            // Using the page URI as base lets relative links and resources in the HTML resolve
            // against the page's location.
            webView.loadDataWithBaseURL(pageUrl, html, "text/html", "utf-8", null);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    // Default preparation; subclasses override it to change the HTML before it is loaded.
    protected String prepareHtmlContent(String content) {
        return HtmlHelper.prepareAppHtml(content);
    }

    // Empty hook called from onPageFinished each time a page in the WebView finishes loading.
    protected void webViewFinishedToLoad() {

    }
}
