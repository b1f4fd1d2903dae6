/*
 * Shows the shared publisher's resources as list rows. The count and each resource are read from
 * the publisher on every call, so this adapter caches nothing.
 */
package com.lanrevel.magcast.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.models.MCResource;
import com.lanrevel.magcast.views.ResourceCell;

public class ResourcesListAdapter extends BaseAdapter {
	
	private Context context;
	
	public ResourcesListAdapter(Context context) {
		this.context = context;
	}
	
	public int getCount() {
		return MCPublisher.sharedPublisher(context).numberOfResources();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * A recycled convertView still shows the previous row's data, so title, description and icon
	 * URL are all set again for this position.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ResourceCell view = (ResourceCell)convertView;
		if (view == null) {
			view = new ResourceCell(this.context);
		}
		MCResource resource = MCPublisher.sharedPublisher(this.context).resourceAtIndex(position);
		view.setDescription(resource.getDescription());
		view.setIconImageUrl(resource.getImagePath());
		view.setTitle(resource.getTitle());
		return view;
	}

}
