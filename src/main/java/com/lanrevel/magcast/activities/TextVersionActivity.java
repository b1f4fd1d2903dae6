/*
 * Shows a product's text version as a ViewPager of articles read from articles.xml inside a
 * textVersion folder, beside a vertical column of thumbnails that mirrors the pager. Turning pages
 * records the index through the base class and highlights the matching thumbnail; tapping a
 * thumbnail jumps the pager to that article. getArticles must run before the adapter is built and
 * before any thumbnail is highlighted, because it fills both the article list and the thumbnail
 * list. Font size is kept in the "MyPreferences" shared preferences under a key derived from the
 * page index key. It moves in steps of 20 between 100 and 200, and every change is announced with
 * the FONT_SIZE_CHANGED local broadcast.
 */
package com.lanrevel.magcast.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.solnerix.badabebaibcebe.R;
import com.lanrevel.magcast.adapters.TextVersionActivityPagerAdapter;
import com.lanrevel.magcast.entities.Article;
import com.lanrevel.magcast.helpers.MCAlertDialog;
import com.lanrevel.magcast.helpers.MCXmlParser;
import com.lanrevel.magcast.views.TextVersionThumbnailView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TextVersionActivity extends BasePreviewActivity{
    protected ScrollView thumbnailsContainerViewScrollView;
    private Button decreaseFontButton;
    private Button increaseFontButton;
    private LocalBroadcastManager broadCastManager;

    /**
     * Font sizes run 100, 120, 140, 160, 180, 200: six values, with 100 also the default when
     * nothing is stored.
     */
    private final int MIN_FONT_SIZE = 100;
    private final int MAX_FONT_SIZE = 200;
    private final int FONT_SIZE_CHANGE_STEP = 20;
    private TextVersionActivityPagerAdapter pagerAdapter;
    private ArrayList<Article> articlesList;
    private LinearLayout thumbnailsView;
    private ArrayList<TextVersionThumbnailView> thumbnailsViewsList;

    /**
     * Used only to delay the thumbnail re-highlight after a long click.
     */
    private Handler scrollHandler = new Handler();
    /**
     * Action of the local broadcast sent after every saved font size change.
     */
    public static final String FONT_SIZE_CHANGED =  "TextVersionFontSizeChanged";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_version_view_activity);
        broadCastManager = LocalBroadcastManager.getInstance(this);
        // product comes from the base class. Without it, none of the views are wired or loaded.
        if(product != null) {
            loadViewComponents();
        }
    }
    public void goToPageWithFilename(String url){
        // The adapter returns -1 when no article matches the filename; an error dialog is shown
        // instead of moving the pager.
        int page = pagerAdapter.getPageIndexWithFilename(url);
        if(page!=-1) goToPageWithIndex(page);
        else MCAlertDialog.showErrorWithText(getString(R.string.page_not_available),this);
    }

    private void goToPageWithIndex(int position){
        // contentView is the base class pager. ViewPager fires onPageSelected only when the
        // position actually changes.
        contentView.setCurrentItem(position);
    }

    protected void loadViewComponents(){
        // thumbnailsView must be found before prepareContentView, because getArticles adds
        // thumbnails into it.
        super.loadViewComponents();
        thumbnailsView = (LinearLayout) findViewById(R.id.thumbnailsView);
        thumbnailsContainerViewScrollView = (ScrollView)findViewById(R.id.thumbnailsContainerViewScrollView);
        prepareTopBarButtons();
        prepareContentView();
    }

    private void prepareTopBarButtons(){
        Button doneButton = (Button)findViewById(R.id.doneButton);
        Button printButton = (Button)findViewById(R.id.printButton);
        Button shareButton = (Button)findViewById(R.id.shareButton);
        Button textVersionButton = (Button)findViewById(R.id.textVersionButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Display type 1 hides the switch button; otherwise it calls enableSwitchToDisplayType(0)
        // and closes this screen.
        if(product.getDisplayType() == 1){
            textVersionButton.setVisibility(View.GONE);
        }else {
            textVersionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enableSwitchToDisplayType(0);
                    finish();
                }
            });
        }
        increaseFontButton = (Button)findViewById(R.id.increaseFontButton);
        increaseFontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard stops at the maximum. Example: 180 becomes 200, after which
                // updateFontsControls disables this button.
                int fontSize = getCurrentFontSize();
                if(fontSize < MAX_FONT_SIZE){
                    fontSize += FONT_SIZE_CHANGE_STEP;
                    setCurrentFontSize(fontSize);
                    updateFontsControls();
                }
            }
        });
        decreaseFontButton = (Button)findViewById(R.id.decreaseFontButton);
        decreaseFontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int fontSize = getCurrentFontSize();
                // Mirror of the increase handler. Example: 120 becomes 100, after which the
                // decrease button is disabled.
                if(fontSize > MIN_FONT_SIZE){
                    fontSize -= FONT_SIZE_CHANGE_STEP;
                    setCurrentFontSize(fontSize);
                    updateFontsControls();
                }
            }
        });
    }
    private void updateFontsControls(){
        int currentFontSize = getCurrentFontSize();
        // Compares for exact equality, which works because sizes move only in whole steps from
        // 100. It runs only after a button press.
        increaseFontButton.setEnabled(currentFontSize!=MAX_FONT_SIZE);
        decreaseFontButton.setEnabled(currentFontSize!=MIN_FONT_SIZE);
    }

    private void prepareContentView(){
        preparePagerAdapter();
        contentView = (ViewPager)findViewById(R.id.contentView);
        // Keeps up to three pages on each side of the current page in memory.
        contentView.setOffscreenPageLimit(3);
        contentView.setAdapter(pagerAdapter);
        contentView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the saved index and the highlighted thumbnail in step with swipes.
                setCurrentPageIndex(position);
                displayThumbnailSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The same preferences file also holds the font size keys.
        SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        /**
         * Gets the current page number
         */
        int currentPage = sharedPreferences.getInt(getCurrentPageIndexFieldName(), 0);
        goToPageWithIndex(currentPage);
        // Called directly because setCurrentItem on the page already shown, such as page 0, does
        // not trigger onPageSelected.
        displayThumbnailSelected(currentPage);
    }

    private void displayThumbnailSelected(int index){
        // Clearing every thumbnail first leaves at most one highlighted.
        for(TextVersionThumbnailView thumbView: thumbnailsViewsList){
            thumbView.deselect();
        }
        // An index past the loaded articles (none when articles.xml is missing or unreadable)
        // selects nothing.
        if(index >= thumbnailsViewsList.size()) return;
        thumbnailsViewsList.get(index).select();
        // Scrolls so the previous thumbnail's top sits at the top of the column, keeping one
        // thumbnail of context above the selection. For index 0 the scroll position is left
        // unchanged.
        if(index>0) {
            int pos = thumbnailsViewsList.get(index-1).getTop();
            thumbnailsContainerViewScrollView.setScrollY(pos);
        }
    }

    private void preparePagerAdapter(){
        getArticles();
        // Built only after getArticles has filled articlesList.
        pagerAdapter = new TextVersionActivityPagerAdapter(getSupportFragmentManager());
        pagerAdapter.setArticlesList(articlesList);
    }
    private void getArticles(){
        // Both lists start empty on each call, so a failed parse leaves no articles and no
        // thumbnail entries.
        articlesList = new ArrayList<>();
        thumbnailsViewsList = new ArrayList<>();
        FileInputStream inputStream = null;
        try {
            // A null content directory turns into the path "null/articles.xml"; the resulting
            // FileNotFoundException is caught below.
            String xmlPackagePath = getContentDirectoryPath() + "/articles.xml";
            File file = new File(xmlPackagePath);
            inputStream = new FileInputStream(file);
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, tag names are matched as plain names such as
            // "articles".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);
            parser.nextTag();
            // A root element other than articles raises XmlPullParserException, which is caught,
            // leaving the lists as filled so far.
            parser.require(XmlPullParser.START_TAG, null, "articles");
            int articleNumber = 1;
            MCXmlParser mcParser = new MCXmlParser();
            // Walks the root's direct children until the root's closing tag. Non-start events are
            // passed over, and elements other than article are skipped whole by MCXmlParser.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if(name.equals("article")){
                    // Article numbers map to zero-padded file names: article 1 gives
                    // /page001.html, article 12 gives /page012.html.
                    String filePath = getContentDirectoryPath() + String.format("/page%03d.html",articleNumber);
                    Article article = new Article(parser,filePath);
                    articlesList.add(article);
                    TextVersionThumbnailView thumbView = new  TextVersionThumbnailView(article,this);
                    thumbnailsView.addView(thumbView);
                    // Article n opens pager page n - 1. The final copy lets each listener keep its
                    // own index.
                    final int currentArticleIndex = articleNumber - 1;
                    thumbView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToPageWithIndex(currentArticleIndex);
                            hideBars();
                        }
                    });
                    thumbnailsViewsList.add(thumbView);
                    articleNumber ++;
                }else {
                    mcParser.skip(parser);
                }
            }
            inputStream.close();
            // Set only when the whole file parsed without an exception.
            hasThumbnailsView = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            try {
                // Covers the exception paths, where the close inside the try was never reached.
                if(inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    private String getContentDirectoryPath(){
        String structurePath = product.getDestinationPath();
        File packagePathFile = new File(structurePath);
        File[] candidateFiles = packagePathFile.listFiles();
        String resultPath = null;
        // listFiles returns null when the path is not a readable directory, which leaves the
        // result null.
        if(candidateFiles != null) for(File file:candidateFiles){
            if(file.isDirectory()){
                resultPath = file.getAbsolutePath()+"/textVersion";
            }
        }
        return resultPath;
    }

    @Override
    protected String getCurrentPageIndexFieldName(){
        // Appending "textVersion" separates this screen's saved page from the one the base class
        // stores.
        return super.getCurrentPageIndexFieldName()+"textVersion";
    }

    @Override
    public void onLongClick(){
        super.onLongClick();
        // One second after the base long-click handling, re-highlights and scrolls to the
        // thumbnail of the current page.
        scrollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int index = getCurrentPageIndex();
                displayThumbnailSelected(index);
            }
        },1000);
    }

    public int getCurrentFontSize(){
        // The font key is the page index key plus "textVersionFontSize", so font size is stored
        // per product's text version.
        String fontSizeFieldName = getCurrentPageIndexFieldName()+"textVersionFontSize";
        return getSharedPreferences("MyPreferences",MODE_PRIVATE).getInt(fontSizeFieldName,MIN_FONT_SIZE);
    }

    private void setCurrentFontSize(int fontSize){
        String fontSizeFieldName = getCurrentPageIndexFieldName()+"textVersionFontSize";
        SharedPreferences.Editor editor = getSharedPreferences("MyPreferences",MODE_PRIVATE).edit();
        editor.putInt(fontSizeFieldName,fontSize);
        // commit writes synchronously, so any receiver of the broadcast below reads the new size
        // from preferences.
        editor.commit();
        Intent intent = new Intent(FONT_SIZE_CHANGED);
        broadCastManager.sendBroadcast(intent);
    }
}
