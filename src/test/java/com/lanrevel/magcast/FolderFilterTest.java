/*
 * Checks that the folder spinner on home filters the issue grid, comparing the spinner rows'
 * titles and the issue numbers the grid adapter lists after each choice. pick chooses a row as a
 * user would, through setSelection and an idle main looper; choose calls the app's listener
 * directly. The second is used after hasFolders has flipped two private publisher flags by
 * reflection, because which rows exist, and so what each position means, depends on those flags.
 */
package com.lanrevel.magcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.views.IssueSmallView;
import com.solnerix.badabebaibcebe.R;

import java.lang.reflect.Field;

import org.junit.Test;

public class FolderFilterTest extends AppTestBase {

    private Spinner folders;
    private GridView grid;

    private void open() {
        HomeViewActivity home = startHome();
        folders = (Spinner) home.findViewById(R.id.folderSelect);
        grid = (GridView) home.findViewById(R.id.issuesList);
        // Setup ends once all four issues are in the grid, so every filter starts from the full
        // list.
        waitFor(() -> grid.getAdapter().getCount() == 4);
    }

    @Test
    public void foldersFilterTheGrid() {
        open();
        // Each title is followed by one space, hence the trailing space.
        assertEquals("All Special Subscribers only Downloads ", titles());
        assertEquals("3", pick(1));
        assertEquals("4", pick(2));
        // Downloads is empty until an issue is downloaded; after issue 1 is, it lists just that
        // issue.
        assertEquals("", pick(3));
        // All gives back the full grid order, 1, 3, 2, 4.
        assertEquals("1324", pick(0));
        downloadIssue("1");
        assertEquals("1", pick(3));
    }

    @Test
    public void hiddenFoldersShiftThePositions() throws Exception {
        open();
        // With both flags off only All and Downloads remain, so position 1 now means Downloads and
        // lists nothing.
        hasFolders(false, false);
        assertEquals("All Downloads ", titles());
        assertEquals("", choose(1));
        // With only the special flag on, Special moves to position 1 and Downloads to 2.
        hasFolders(true, false);
        assertEquals("All Special Downloads ", titles());
        assertEquals("3", choose(1));
        assertEquals("", choose(2));
        hasFolders(false, true);
        assertEquals("All Subscribers only Downloads ", titles());
        assertEquals("4", choose(1));
        assertEquals("", choose(2));
    }

    // as a user's tap on a spinner row
    private String pick(int position) {
        folders.setSelection(position);
        // Runs the pending main-looper work so the selection listener has filtered the grid before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails here if the spinner did not take the position, rather than reading an unchanged
        // grid.
        assertEquals(position, folders.getSelectedItemPosition());
        return listed();
    }

    // the app's listener, as the spinner calls it
    private String choose(int position) {
        // Calls the listener with the position alone, so rows changed under the spinner by
        // hasFolders are tested without rebuilding it.
        folders.getOnItemSelectedListener().onItemSelected(folders, null, position, 0);
        return listed();
    }

    private String listed() {
        String issues = "";
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each cell is made fresh by the adapter; the issue numbers are joined with no
            // separator, e.g. "1324" for the full grid.
            issues += ((IssueSmallView) grid.getAdapter().getView(i, null, grid)).getProduct().getIssueNo();
        }
        return issues;
    }

    private String titles() {
        String titles = "";
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            titles += ((TextView) folders.getAdapter().getView(i, null, folders).findViewById(R.id.titleTextView)).getText() + " ";
        }
        return titles;
    }

    private static void hasFolders(boolean special, boolean subscribersOnly) throws Exception {
        MCPublisher publisher = MCPublisher.sharedPublisher(null);
        for (String name : new String[] {"hasSpecialIssues", "hasSubscribersOnlyIssues"}) {
            Field field = MCPublisher.class.getDeclaredField(name);
            field.setAccessible(true);
            // Each field takes the argument picked by its name, special for hasSpecialIssues and
            // subscribersOnly for the other.
            field.setBoolean(publisher, name.contains("Special") ? special : subscribersOnly);
        }
    }
}
