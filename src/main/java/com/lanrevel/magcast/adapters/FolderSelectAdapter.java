/*
 * Builds the rows of the folder spinner. There is always an "all" row and a downloads row, plus a
 * special row and a subscribers-only row when the shared publisher reports such issues. getCount
 * and getView both ask the publisher on every call, so row count and titles match only while the
 * publisher's answers stay the same between calls.
 */
package com.lanrevel.magcast.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import com.solnerix.badabebaibcebe.R;
import com.lanrevel.magcast.constants.FolderSelectItem;
import com.lanrevel.magcast.helpers.MCPublisher;

public class FolderSelectAdapter extends BaseAdapter implements SpinnerAdapter {
	
	private Context context;
	
	public FolderSelectAdapter(Context context) {
		super();
		this.context = context;
	}
	
	public int getCount() {
		MCPublisher publisher = MCPublisher.sharedPublisher(context);
		int count = 2;
		if (publisher.hasSpecialIssues()) {
			count++;
		}
		if (publisher.hasSubscribersOnlyIssues()) {
			count++;
		}
		return count;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Creates a new row view on every call and ignores convertView, then turns the visible
	 * position into one of four fixed folder slots.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		FolderSelectItem view = new FolderSelectItem(this.context);
		String title = "";
		MCPublisher publisher = MCPublisher.sharedPublisher(context);
		// Skip folders that are hidden so the position maps to the right title
		if (position >= 1 && !publisher.hasSpecialIssues()) {
			position++;
		}
		// Example with neither optional folder: count is 2, and position 1 becomes 2 above and
		// then 3 here, so the row gets the downloads title.
		if (position >= 2 && !publisher.hasSubscribersOnlyIssues()) {
			position++;
		}
		switch (position) {
		case 0:
			title = this.context.getString(R.string.all);
			break;
		case 1:
			title = this.context.getString(R.string.special);
			break;
		case 2:
			title = this.context.getString(R.string.private_issues);
			break;
		case 3:
			title = this.context.getString(R.string.downloads);
			break;
		default:
			title = "";
			break;
		}
		view.setTitle(title);
		return view;
	}

}
