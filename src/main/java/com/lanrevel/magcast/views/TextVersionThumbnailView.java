/*
 * A row view for one article in the text-version list, showing its author and title with a pair of
 * bullet images that mark selection. select and deselect swap which of the two bullets is visible.
 */
package com.lanrevel.magcast.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnerix.badabebaibcebe.R;
import com.lanrevel.magcast.entities.Article;

public class TextVersionThumbnailView extends RelativeLayout {

	private TextView authorTextView;
	private ImageView bulletImageView;
	private ImageView bulletOnImageView;
	private TextView titleTextView;
	
	/**
	 * This constructor inflates nothing, so the fields stay null and select or deselect cannot be
	 * used on a view built this way.
	 */
	public TextVersionThumbnailView(Context context) {
		super(context);
	}
	public TextVersionThumbnailView(Article article, Context context) {
		super(context);
		
		// inflate the xml
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.text_version_thumbnail_view, this);
		
		// find the views
		authorTextView = (TextView) findViewById(R.id.authorTextView);
		bulletImageView = (ImageView) findViewById(R.id.bulletImageView);
		bulletOnImageView = (ImageView) findViewById(R.id.bulletOnImageView);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		
		// set the content
		authorTextView.setText(article.getAuthor());
		titleTextView.setText(article.getTitle());
	}
	
	public void select() {
		// INVISIBLE keeps both bullets' layout space, so switching between them does not shift the
		// row.
		bulletImageView.setVisibility(View.INVISIBLE);
		bulletOnImageView.setVisibility(View.VISIBLE);
	}
	
	public void deselect() {
		bulletImageView.setVisibility(View.VISIBLE);
		bulletOnImageView.setVisibility(View.INVISIBLE);
	}
}
