package com.lanrevel.magcast;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;

import com.lanrevel.magcast.activities.HomeViewActivity;
import com.solnerix.badabebaibcebe.R;

import org.junit.Test;

public class HomeTest extends AppTestBase {

    @Test
    public void homeListsTheMagazineIssues() {
        HomeViewActivity home = startHome();
        GridView issues = (GridView) home.findViewById(R.id.issuesList);
        assertEquals(4, issues.getAdapter().getCount());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.offlineIndicator).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.bottomBar).getVisibility());
    }
}
