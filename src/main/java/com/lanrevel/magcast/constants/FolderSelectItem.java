/*
 * A row view for the folder spinner that inflates its own layout and exposes only its title text.
 */
package com.lanrevel.magcast.constants;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnerix.badabebaibcebe.R;

/**
 * One row of the folder spinner.
 */
public class FolderSelectItem extends LinearLayout {

    private TextView titleTextView;

    public FolderSelectItem(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with this view as the root, so the layout's views become its children and the
        // findViewById below finds them.
        inflater.inflate(R.layout.folder_select_item, this);
        titleTextView = (TextView) findViewById(R.id.titleTextView);
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }
}
