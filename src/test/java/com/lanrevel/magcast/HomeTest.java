/*
 * Starts home against the fake server and checks the issue grid and the offline indicator in
 * several cases: a normal load, the newer endpoint failing so the older products endpoint fills
 * the grid, no server but a catalog cached by an earlier run, and no server with nothing cached,
 * where a dialog offers a reload. The last test recreates the activity while the server is down
 * and checks that the offline state reaches only the new instance. badge turns a cell's badge
 * views into letters, so order and badges compare as one string.
 */
package com.lanrevel.magcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.views.IssueSmallView;
import com.solnerix.badabebaibcebe.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HomeTest extends AppTestBase {

    @Test
    public void homeListsTheMagazineIssues() {
        HomeViewActivity home = startHome();
        GridView issues = (GridView) home.findViewById(R.id.issuesList);
        assertEquals(4, issues.getAdapter().getCount());
        // With the server answering, the offline indicator stays hidden and the bottom bar is
        // shown.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.offlineIndicator).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.bottomBar).getVisibility());
    }

    @Test
    public void oldEndpointFillsTheGridWithCoversAndBadgesWhenTheNewOneFails() {
        // Every request whose path contains /api/v2/ fails, leaving the older products endpoint to
        // answer.
        server.setFailing("/api/v2/");
        HomeViewActivity home = startHome();
        GridView grid = (GridView) home.findViewById(R.id.issuesList);
        waitFor(() -> grid.getAdapter().getCount() == 4);
        assertTrue(server.requests().contains("POST /api/magazines/1042/products"));
        assertTrue(MCPublisher.sharedPublisher(home).isOnline());
        String shown = "";
        for (int i = 0; i < 4; i++) {
            IssueSmallView cell = (IssueSmallView) grid.getAdapter().getView(i, null, grid);
            // Each cell adds its issue number, then F, S or P for each visible badge, then a
            // space.
            shown += cell.getProduct().getIssueNo() + badge(cell, R.id.freeIssue, "F")
                    + badge(cell, R.id.specialIssue, "S") + badge(cell, R.id.privateIssue, "P") + " ";
            ImageView cover = (ImageView) cell.findViewById(R.id.coverImageView);
            // Covers arrive after the cell is made, so each cell waits for a bitmap before its
            // width, 120 pixels, is checked.
            waitFor(() -> cover.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) cover.getDrawable()).getBitmap() != null);
            assertEquals(120, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
        }
        // newest regular issue first, then the special ones, then the other regular ones
        assertEquals("1F 3S 2 4P ", shown);
    }

    @Test
    public void offlineHomeListsTheCachedIssues() throws Exception {
        startHome();
        // Kept so the text read back from the offline cache can be compared whole with what the
        // server sent.
        String summary = issue("3").getSummary(); // several hundred two-byte characters
        startServerAndResetApp(); // a new process, with the cache the first load saved
        // "/" makes every request fail, so only the cache saved by the first load can fill the
        // grid.
        server.setFailing("/");
        HomeViewActivity home = startHome();
        GridView grid = (GridView) home.findViewById(R.id.issuesList);
        waitFor(() -> home.findViewById(R.id.offlineIndicator).getVisibility() == View.VISIBLE
                && grid.getAdapter().getCount() == 4);
        assertFalse(MCPublisher.sharedPublisher(home).isOnline());
        assertEquals(summary, issue("3").getSummary());
    }

    @Test
    public void nothingLoadedAsksToReload() {
        server.setFailing("/");
        HomeViewActivity home = startHome();
        waitFor(() -> shownDialogMessage() != null);
        assertEquals(home.getString(R.string.cant_get_issue_from_server), shownDialogMessage());
        assertEquals(0, ((GridView) home.findViewById(R.id.issuesList)).getAdapter().getCount());
        // null stops the failures, so the reload started by the dialog's positive button can reach
        // the server.
        server.setFailing(null);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> MCPublisher.sharedPublisher(home).isOnline());
        waitFor(() -> ((GridView) home.findViewById(R.id.issuesList)).getAdapter().getCount() == 4);
    }

    @Test
    public void recreatedHomeLeavesNoReceiversBehind() {
        ActivityController<HomeViewActivity> controller = Robolectric.buildActivity(HomeViewActivity.class).setup();
        waitFor(AppTestBase::loaded);
        HomeViewActivity old = controller.get();
        server.setFailing("/");
        // The server fails before the recreate, so only the new instance's load goes offline; the
        // old instance must keep its indicator hidden.
        HomeViewActivity home = controller.recreate().get(); // as on rotation; the new one loads again
        waitFor(() -> home.findViewById(R.id.offlineIndicator).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, old.findViewById(R.id.offlineIndicator).getVisibility());
    }

    private static String badge(View cell, int id, String letter) {
        // A visible badge gives its letter, any other visibility an empty string.
        return cell.findViewById(id).getVisibility() == View.VISIBLE ? letter : "";
    }
}
