/*
 * A vertical view that shows a page image decoded from a file above the number it is given, and
 * forwards clicks on the image only.
 */
package com.lanrevel.magcast.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnerix.badabebaibcebe.R;

/**
 * A page's thumbnail with its page number, 110dp wide, in the full version's thumbnail strip.
 */
public class FullVersionThumbnailView extends LinearLayout {

    private ImageView thumbnailImageView;

    public FullVersionThumbnailView(String imagePath, int index, Context context) {
        super(context);
        setOrientation(VERTICAL);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.full_version_thumbnail_view, this);

        thumbnailImageView = (ImageView) findViewById(R.id.thumbnailImageView);
        TextView pageNumberTextView = (TextView) findViewById(R.id.pageNumberTextView);

        // Decoded on the calling thread at full size. A missing or unreadable file gives a null
        // bitmap, which leaves the image empty.
        thumbnailImageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        // The index is shown exactly as given, so a caller wanting numbers that start at 1 must
        // pass them that way.
        pageNumberTextView.setText(String.valueOf(index));
    }

    /**
     * Only the image takes the listener, not the page number below it.
     */
    public void setOnImageViewClickListener(OnClickListener listener) {
        thumbnailImageView.setOnClickListener(listener);
    }
}
