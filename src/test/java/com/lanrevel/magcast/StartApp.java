/*
 * Runs the app for a look rather than as a check. It starts the local server on the port from
 * "magcast.port" (default 8089), serving files from stubs/server/data, and points the app at it
 * through the "magcast.server.url" system property. It then builds the home activity and lets it
 * load. Next it prints the title, the visible texts, each issue with its flags, the offline
 * indicator and any activity started on top. Finally it draws the window into a PNG. Native
 * graphics mode makes the drawing produce real pixels, and the qualifiers fix the screen at 411 x
 * 731 dp at xhdpi, which is 822 x 1462 px.
 */
package com.lanrevel.magcast;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.models.MCProduct;
import com.lanrevel.magcast.views.IssueSmallView;
import com.lanrevel.stubserver.StubServer;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): Robolectric is the host. It starts the stub server, launches
 * the launcher activity, lets it load, prints what the screen shows and saves it as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(Integer.getInteger("magcast.port", 8089), Paths.get("stubs/server/data"));
        // The property must be set before the activity is built so that the app reads the local
        // server's address.
        System.setProperty("magcast.server.url", server.baseUrl());
        HomeViewActivity activity = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
        // Each of 150 rounds runs posted work and then sleeps 20 ms so that background requests
        // can post their results. In total this allows about 3 seconds of loading.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getTitle() + " ===");
        print(root);
        GridView issues = (GridView) activity.findViewById(com.solnerix.badabebaibcebe.R.id.issuesList);
        for (int i = 0; i < issues.getAdapter().getCount(); i++) {
            // Asking the adapter for a fresh view at each position covers issues that are not laid
            // out on screen.
            MCProduct issue = ((IssueSmallView) issues.getAdapter().getView(i, null, issues)).getProduct();
            System.out.println("Issue: " + issue.getName() + ", " + issue.getFormattedDate() + (issue.isFree() ? ", free" : "")
                    + (issue.isSpecial() ? ", special" : "") + (issue.isSubscribersOnly() ? ", subscribers only" : ""));
        }
        if (activity.findViewById(com.solnerix.badabebaibcebe.R.id.offlineIndicator).isShown()) {
            System.out.println("Offline indicator shown");
        }
        Intent opened = shadowOf(activity).peekNextStartedActivity();
        if (opened != null) {
            System.out.println("Opened on top: " + opened.getComponent().getShortClassName());
        }
        // The bitmap takes the decor view's laid-out size, so the PNG matches the whole window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("magcast.screenshot", "target/home-screen.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen saved to " + file);
        server.stop();
    }

    private static void print(View view) {
        // A view that is hidden or has no height is skipped together with everything under it.
        if (!view.isShown() || view.getHeight() == 0) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "Button: " : "Text: ") + ((TextView) view).getText());
        }
        // The grid's children are not walked, because the issues are printed from its adapter
        // instead.
        if (view instanceof ViewGroup && !(view instanceof GridView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
