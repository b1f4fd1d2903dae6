/*
 * Rewrites a page's HTML so it lays out at the fixed DEFAULT_PAGE_WIDTH and is then scaled to the
 * screen width, and sizes an ImageView behind the page. onCreateView finds the image and gives it
 * a default DEFAULT_PAGE_HEIGHT frame. prepareHtmlContent first fixes the viewport, then centres
 * the content vertically with injected CSS and turns YouTube object embeds into iframes. It then
 * copies the #content rule's background colour and height onto that image. onResume sets the
 * WebView's initial zoom to the same factor. getScaling divides the current screen width by
 * DEFAULT_PAGE_WIDTH, and every size here is converted with it.
 */
package com.lanrevel.magcast.views;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solnerix.badabebaibcebe.R;
import com.lanrevel.magcast.constants.Constants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint({"ValidFragment", "DefaultLocale"})
public class FullVersionPageFragment extends BasePageFragment {

    ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  super.onCreateView(inflater, container, savedInstanceState);

        // Sets the field that prepareHtmlContent later colours and resizes.
        imageView = rootView.findViewById(R.id.imageView);

        DisplayMetrics metrics = getDisplayMetrics();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(metrics.widthPixels, Constants.DEFAULT_PAGE_HEIGHT);
        // The top margin centres the frame vertically: on a 1920-pixel-high screen with a
        // 1000-pixel page height it is (1920 - 1000) / 2 = 460.
        params.setMargins(0, (metrics.heightPixels - Constants.DEFAULT_PAGE_HEIGHT)/2, 0, 0);
        imageView.setLayoutParams(params);

        return  view;
    }

    @Override
    protected String prepareHtmlContent(String content) {
        // The base class's preparation runs first, so the replacements below work on its output.
        content = super.prepareHtmlContent(content);


        // Both viewport spellings, with and without the stray slash, are rewritten to a fixed
        // DEFAULT_PAGE_WIDTH layout width so the page is laid out at one width and scaled.
        content = content.replace("<meta name=\"viewport\" content=\"width=device-width/\" >",
                "<meta name=\"viewport\" content=\"width=" + Constants.DEFAULT_PAGE_WIDTH + ", target-densitydpi=device-dpi\" >");

        content = content.replace("<meta name=\"viewport\" content=\"width=device-width\" >",
                "<meta name=\"viewport\" content=\"width=" + Constants.DEFAULT_PAGE_WIDTH + ", target-densitydpi=device-dpi\" >");

        // Set height
        DisplayMetrics metrics = getDisplayMetrics();
        content = content.replace("<style type=\"text/css\">", "<style type=\"text/css\">" +
                "#contentAlignment {" +
                "height: " + (int)(metrics.heightPixels / getScaling()) + "px;" +
                "display: table-cell; vertical-align: middle;}");

        // Wraps #content in the alignment cell; the wrapper is closed just before </body>.
        content = content.replace("<div id=\"content\"", "<div id='contentAlignment'><div id=\"content\"");
        content = content.replace("</body>", "</div></body>");

        // Replace YouTube
        String oPhrase = "<object width='([0-9]+)px' height='([0-9]+)px'><param name='movie' value='(http://www\\.youtube\\.com[^']+).+?</object>";
        String nPhrase = "<iframe width='%spx' height='%spx' src='%s' frameborder='0' allowfullscreen></iframe>";

        // The extra outer group makes group 1 the whole object tag, so groups 2 to 4 are width,
        // height and URL.
        Pattern p1 = Pattern.compile("(" + oPhrase + ")");
        Matcher m1 = p1.matcher(content);
        while(m1.find()) {
            String oText = m1.group(1);
            String width = m1.group(2);
            String height = m1.group(3);
            String url = m1.group(4);
            if (url.contains("youtube")) {
                // For example, a URL ending in /v/ID?version=3&hl=en becomes /embed/ID?hl=en, the
                // iframe embed form.
                url = url.replace("/v/", "/embed/").replace("version=3&", "");
                String nText = String.format(nPhrase, width, height, url);
                // Replacing the matched text in content does not disturb m1, which keeps scanning
                // the string it was created with.
                content = content.replace(oText, nText);
            }
        }


        // White unless the #content rule declares a background-color that parseColor reads.
        imageView.setBackgroundColor(Color.WHITE);
        // Find background-color parameter in #content div
        Pattern p2 = Pattern.compile("#content\\s*\\{[^\\}]*?background-color\\s*:\\s*([^;}]*?)\\s*;");
        Matcher m2 = p2.matcher(content);
        if(m2.find()) {
            String color = m2.group(1);
            if (color.length() == 4) {
                // Expands shorthand hex, so #abc becomes #aabbcc, because parseColor accepts only
                // full forms.
                color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) +  color.charAt(2) + color.charAt(3) + color.charAt(3);
            }
            if (color.contains("##")) {
                color = color.replace("##", "#");
            }

            if (color != null) {
                Log.d("EE",color);
                try {
                    int background = Color.parseColor(color);
                    imageView.setBackgroundColor(background);
                } catch (IllegalArgumentException e) {
                    // rgb() and colour names that parseColor does not know keep the white frame
                }
            }
        }


        // Find height parameter in #content div
        Pattern p3 = Pattern.compile("#content\\s*\\{[^\\}]*?(?<![\\w-])height\\s*:\\s*([0-9.]+)px;");
        Matcher m3 = p3.matcher(content);
        if(m3.find()) {
            String height = m3.group(1);
            // CSS pixels become screen pixels via the scaling factor: on a screen twice
            // DEFAULT_PAGE_WIDTH wide, 400px gives 800 pixels. The negative lookbehind keeps names
            // such as max-height from matching.
            int contentHeight = (int)(Float.parseFloat(height) * getScaling());

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(metrics.widthPixels, contentHeight);
            // Centres the resized frame the same way onCreateView centres the default one.
            params.setMargins(0, (metrics.heightPixels - contentHeight)/2, 0, 0);
            imageView.setLayoutParams(params);
        }

        return content;
    }

    @Override
    protected void webViewFinishedToLoad() {
        super.webViewFinishedToLoad();
    }

    @Override
    public void onResume() {
        // WebView settings
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Scale is a percentage, so a scaling factor of 1.5 gives 150.
        int initialScale = (int)(getScaling() * 100);
        webView.setInitialScale(initialScale);

        // The settings are applied before the base resume runs.
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private float getScaling() {
        DisplayMetrics metrics = getDisplayMetrics();
        // The float cast keeps the fraction; integer division would round a factor such as 1.5
        // down to 1.
        return (float)metrics.widthPixels / Constants.DEFAULT_PAGE_WIDTH;
    }

    private DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        // Reads the live display each call, so values follow rotation. It needs parentActivity to
        // be set.
        parentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
