/*
 * Shows a purchased issue page by page in a ViewPager, with a horizontal thumbnail strip and a top
 * bar of navigation buttons. Once the base class has found the product, loadViewComponents builds
 * the buttons, then the thumbnails from each page folder's thumbnail.xml, then the pager, which
 * reopens at the page index saved for this issue. Selecting a page saves and logs it through
 * setCurrentPageIndex and scrolls the strip to follow. Tapping a thumbnail jumps to its page and
 * hides the bars. A long press toggles the bars through the base class and re-centres the strip a
 * second later.
 */
package com.lanrevel.magcast.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.solnerix.badabebaibcebe.R;
import com.lanrevel.magcast.adapters.FullVersionActivityPagerAdapter;
import com.lanrevel.magcast.entities.Thumbnail;
import com.lanrevel.magcast.helpers.MCAlertDialog;
import com.lanrevel.magcast.helpers.MCXmlParser;
import com.lanrevel.magcast.views.FullVersionThumbnailView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FullVersionActivity extends BasePreviewActivity {
    private FullVersionActivityPagerAdapter pagerAdapter;
    private LinearLayout thumbnailsView;
    private ArrayList<FullVersionThumbnailView> thumbnailsViewsList;
    protected HorizontalScrollView thumbnailsContainerViewScrollView;
    private Handler scrollHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.full_version_view_activity);

        // Skipped when the base class found no issue, since every builder below reads product.
        if (product != null)
            loadViewComponents();
    }

    @Override
    protected void finalize() {
        Log.d("fin", "destroy full preview");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The adapter returns -1 for an unknown file name, which shows an error alert instead of
     * changing the page.
     */
    public void goToPageWithFilename(String pageFileName) {
        int pageIndex = this.pagerAdapter.getPageIndexWithFilename(pageFileName);

        if (pageIndex != -1)
            goToPageWithIndex(pageIndex);
        else
            MCAlertDialog.showErrorWithText(getString(R.string.page_not_available), this);
    }

    private void goToPageWithIndex(int pageIndex) {
        contentView.setCurrentItem(pageIndex);
    }

    protected void loadViewComponents() {
        super.loadViewComponents();

        thumbnailsView = (LinearLayout) findViewById(R.id.thumbnailsView);

        thumbnailsContainerViewScrollView = (HorizontalScrollView) findViewById(R.id.thumbnailsContainerViewScrollView);

        prepareTopBarButtons();
        prepareThumbnails();
        prepareContentView();
    }

    private void prepareTopBarButtons() {
        Button done = (Button) findViewById(R.id.doneButton);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // All Issues closes the screen the same way Done does.
        Button magazineButton = (Button) findViewById(R.id.allIssues);
        magazineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button cover = (Button) findViewById(R.id.cover);
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToPageWithIndex(0);
            }
        });

        Button printButton = (Button) findViewById(R.id.printButton);
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        Button share = (Button) findViewById(R.id.shareButton);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        Button textVersionButton = (Button) findViewById(R.id.textVersionButton);
        // Display type 0 hides the text-version button. Otherwise the button asks the base class
        // to report display type 1 to the caller and then closes the screen.
        if (product.getDisplayType() == 0)
            textVersionButton.setVisibility(View.INVISIBLE);
        else
            textVersionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enableSwitchToDisplayType(1);
                    finish();
                }
            });
    }

    private void prepareContentView() {
        this.pagerAdapter = new FullVersionActivityPagerAdapter(getSupportFragmentManager());
        pagerAdapter.setProduct(product);

        this.contentView = (ViewPager) findViewById(R.id.contentView);
        // Keeps one page on each side of the current page alive.
        contentView.setOffscreenPageLimit(1);
        contentView.setAdapter(pagerAdapter);

        contentView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {}

            @Override
            public void onPageSelected(final int pageIndex) {
                    setCurrentPageIndex(pageIndex);
                    displayThumbnailSelected(pageIndex);
            }

            @Override
            public void onPageScrollStateChanged(int i) {}
        });

        // Reads the key written by setCurrentPageIndex, so the issue reopens where the reader left
        // it, or at 0, the cover, when nothing was saved.
        SharedPreferences sp = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        int startingIndex = sp.getInt(getCurrentPageIndexFieldName(), 0);
        goToPageWithIndex(startingIndex);

        pagerAdapter.notifyDataSetChanged();
        contentView.invalidate();
    }

    // Scrolls the thumbnail strip so the selected page sits near its centre
    private void displayThumbnailSelected(final int pageIndex) {
        // Page 0 leaves the strip where it is.
        if (pageIndex > 0) {
            int width = thumbnailsContainerView.getWidth();
            int thumbnail_width = (int) convertDpToPixel(110, this);

            // The number of visible thumbnails minus one, halved, is how many sit to the left of
            // the selected one. For example, a 1100 px strip at 320 dpi has 220 px thumbnails, so
            // 5 fit; (5 - 1) / 2 = 2, so page 7 scrolls to thumbnail 5, at x = 1100.
            int newLocation = pageIndex - (width / thumbnail_width - 1)/2;
            thumbnailsContainerViewScrollView.setScrollX(newLocation * thumbnail_width);
        }
    }

    public static float convertDpToPixel(float dp,Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by density relative to the 160 dpi baseline; for example, 110 dp at 480 dpi is
        // 330 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Each subfolder of the issue folder must hold a thumbnail.xml whose thumbnails element lists
     * thumbnail entries. Each entry becomes a clickable strip view whose image sits in that
     * folder's images directory. A missing file or a parse error stops the whole scan and keeps
     * the views added so far.
     */
    private void prepareThumbnails() {
        this.thumbnailsViewsList = new ArrayList<FullVersionThumbnailView>();
        InputStream inputStream = null;

        try {
            File baseFolder = new File(product.getDestinationPath());
            File[] files = baseFolder.listFiles();
            // listFiles() returns null when the path is not a readable folder; then no thumbnails
            // are built.
            if (files != null) for (File file : files) {
                if (file.isDirectory()) {
                    String sPath = file.getPath();

                    String thumbnailsFileUrl = sPath + "/thumbnail.xml";
                    File thumbnailsFile = new File(thumbnailsFileUrl);

                    inputStream = new FileInputStream(thumbnailsFile);

                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(inputStream,null);
                    parser.nextTag();
                    parser.require(XmlPullParser.START_TAG,null,"thumbnails");
                    MCXmlParser xmlParser = new MCXmlParser();
                    // A 1-based index that restarts for every subfolder; a click maps it back to
                    // the 0-based page, so the third thumbnail opens page 2.
                    int thumbnailIndex = 1;

                    // Reads events until an end tag is returned; children other than thumbnail are
                    // passed to MCXmlParser.skip.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                            continue;
                        String name = parser.getName();
                        if (name.equals("thumbnail")) {
                            Thumbnail thumbnail = new Thumbnail(parser);

                            String imageUrl = file.getPath() + "/images/" + thumbnail.imagePath;

                            FullVersionThumbnailView image = new FullVersionThumbnailView(imageUrl, thumbnailIndex,this);
                            final int currentThumbnailIndex = thumbnailIndex;

                            image.setOnImageViewClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    goToPageWithIndex(currentThumbnailIndex - 1);
                                    hideBars();
                                }
                            });

                            thumbnailsView.addView(image);
                            this.thumbnailsViewsList.add(image);
                            thumbnailIndex++;
                        } else {
                            xmlParser.skip(parser);
                        }
                    }

                    inputStream.close();
                    // Set once a folder's file has been parsed in full, which lets showBars reveal
                    // the strip.
                    this.hasThumbnailsView = true;
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closes the stream if an exception cut the loop short before its own close;
                // closing a FileInputStream twice does no harm.
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLongClick() {
        super.onLongClick();

        // Re-centres the strip on the current page one second after the bars are toggled.
        scrollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
               displayThumbnailSelected(getCurrentPageIndex());
            }
        }, 1000);
    }
}
