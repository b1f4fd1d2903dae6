/*
 * Lists the publisher's issues for one folder. The folder codes 0–3 match the titles
 * FolderSelectAdapter gives its shifted positions. notifyDataSetChanged is overridden to rebuild
 * the filtered and reordered product list from the shared publisher before observers are told.
 * setFolderType calls it only when the folder actually changes. Rows report themselves disabled,
 * so none can be selected, and getView reuses recycled rows by giving them the new product.
 */
package com.lanrevel.magcast.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanrevel.magcast.constants.MCProductStatus;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.models.MCProduct;
import com.lanrevel.magcast.views.IssueSmallView;

import java.util.ArrayList;

public class IssuesListAdapter extends BaseAdapter {
	
	private Context context;
	private int folderType;
	private ArrayList<MCProduct> productsList;
	
	public IssuesListAdapter(Context context) {
		this.context = context;
		// Starting at -1 makes the following call with 0 count as a change, so the first list is
		// built during construction.
		this.folderType = -1;
		this.setFolderType(0);
	}
	
	protected void finalize() {
		Log.d("fin", "adapter fin");
	}
	
	public void setFolderType(int folderType) {
		if (this.folderType != folderType) {
			this.folderType = folderType;
			this.notifyDataSetChanged();
		}
	}
	
	public void notifyDataSetChanged() {
		MCPublisher publisher = MCPublisher.sharedPublisher(context);
		this.productsList = new ArrayList<MCProduct>();
		ArrayList<MCProduct> regList = new ArrayList<MCProduct>();
		ArrayList<MCProduct> specList = new ArrayList<MCProduct>();
		MCProduct prod;
		// Iteration stops at the first null issue, so any issues after it are left out of every
		// folder.
		for (int i = 0; i < publisher.numberOfIssues(); ++i) {
			prod = publisher.issueAtIndex(i);
			if (prod == null) {
				break;
			}
			boolean canAdd = false;
			// 0: all, 1: special, 2: subscribers only, 3: downloads
			switch (this.folderType) {
				case 0:
					canAdd = true;
					break;
			
				case 1:
					canAdd = prod.isSpecial();
					break;
					
				case 2:
					canAdd = prod.isSubscribersOnly();
					break;
					
				case 3:
					canAdd = (prod.getStatus() == MCProductStatus.MCProductStatusAvailable);
					break;
					
				default:
					canAdd = false;
					break;
			}
			// Invisible issues are hidden only while their status is not available; in any other
			// status they are listed.
			if (canAdd && prod.isInvisible() && prod.getStatus() == MCProductStatus.MCProductStatusNotAvailable) {
				canAdd = false;
			}
			if (canAdd) {
				if (prod.isSpecial()) {
					specList.add(prod);
				}
				else {
					regList.add(prod);
				}
			}
		}
		// Newest regular issue first, then special issues, then the remaining regular ones
		if (regList.size() > 0) {
			this.productsList.add(regList.get(0));
			regList.remove(0);
		}
		// Example: regular issues R1, R2 and special S1 give R1, S1, R2. With no regular issues
		// the list holds only the specials.
		this.productsList.addAll(specList);
		if (regList.size() > 0) {
			this.productsList.addAll(regList);
		}
		super.notifyDataSetChanged();
	}
	
	public int getCount() {
		return this.productsList.size();
	}
	
	public boolean areAllItemsEnabled() {
		return false;
	}

	public Object getItem(int position) {
		return null;
	}
	
	public boolean isEnabled(int position) {
		return false;
	}

	public long getItemId(int position) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		IssueSmallView view = (IssueSmallView)convertView;
		MCProduct prod = this.productsList.get(position);
		if (view == null) {
			view = new IssueSmallView(prod, context);
		}
		else {
			view.setProduct(prod);
		}
		return view;
	}

}
