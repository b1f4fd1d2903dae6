package com.lanrevel.magcast.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lanrevel.magcast.models.MCProduct;
import com.lanrevel.magcast.views.FullVersionPageFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FullVersionActivityPagerAdapter extends FragmentStatePagerAdapter {
	
	private MCProduct product;
	private ArrayList<String> htmlPages;

	public FullVersionActivityPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	/**
	 * Scans only the first subdirectory that listFiles returns, one level deep, for names ending
	 * in ".html". The paths are sorted as strings, so "page10.html" comes before "page2.html".
	 */
	public ArrayList<String> getHtmlPages() {
		if (this.htmlPages == null) {
			this.htmlPages = new ArrayList<String>();
			File folder = new File(this.product.getDestinationPath());
			File[] files = folder.listFiles();
			// listFiles() returns null when the issue folder is missing or unreadable: no pages.
			if (files != null) for (File file : files) {
				if (file.isDirectory()) {
					files = file.listFiles();
					for (File file2 : files) {
						if (file2.getName().endsWith(".html")) {
							this.htmlPages.add(file2.getPath());
						}
					}
					Collections.sort(this.htmlPages);
					break;
				}
			}
		}
		return this.htmlPages;
	}
	
	/**
	 * Returns the index of the first page whose path contains filename as a substring, or -1 when
	 * none does.
	 */
	public int getPageIndexWithFilename(String filename) {
		int i = 0;
		for (i=0;i<this.htmlPages.size();i++) {
			if (this.htmlPages.get(i).contains(filename)) {
				return i;
			}
		}
		return -1;
	}
	
	public void setProduct(MCProduct product) {
		this.product = product;
	}
	
	@Override
	public Fragment getItem(int position) {
		return this.loadPage(position);
	}
	
	private FullVersionPageFragment loadPage(int page) {
		String url  = "file:///"+this.htmlPages.get(page);
		FullVersionPageFragment fragment = new FullVersionPageFragment();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public int getCount() {
		return this.getHtmlPages().size();
	}

}
