/*
 * Shows the magazine's resources in a list whose rows come from a ResourcesListAdapter given this
 * activity, with a close button that ends the screen.
 */
package com.lanrevel.magcast.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.solnerix.badabebaibcebe.R;
import com.lanrevel.magcast.adapters.ResourcesListAdapter;

/**
 * The list of the magazine's resources.
 */
public class ResourcesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resources_view_activity);

        ListView resourcesList = (ListView) findViewById(R.id.resourcesList);
        resourcesList.setAdapter(new ResourcesListAdapter(this));

        Button closeButton = (Button) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends only this activity, so the screen that started it shows again.
                finish();
            }
        });
    }
}
