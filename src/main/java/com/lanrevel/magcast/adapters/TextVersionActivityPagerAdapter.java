package com.lanrevel.magcast.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lanrevel.magcast.entities.Article;
import com.lanrevel.magcast.views.TextVersionPageFragment;

import java.util.ArrayList;

public class TextVersionActivityPagerAdapter extends FragmentStatePagerAdapter {
	
	private ArrayList<Article> articlesList;

	public TextVersionActivityPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	/**
	 * Returns the index of the first article whose full path contains filename as a substring, or
	 * -1 when none does.
	 */
	public int getPageIndexWithFilename(String filename) {
		int i = 0;
		for (i=0;i<this.articlesList.size();i++) {
			if (this.articlesList.get(i).getFullPath().contains(filename)) {
				return i;
			}
		}
		return -1;
	}
	
	public void setArticlesList(ArrayList<Article> articlesList) {
		this.articlesList = articlesList;
	}
	
	@Override
	public Fragment getItem(int position) {
		return this.loadPage(position);
	}
	
	private TextVersionPageFragment loadPage(int page) {
		String url  = "file:///"+this.articlesList.get(page).getFullPath();
		TextVersionPageFragment fragment = new TextVersionPageFragment();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public int getCount() {
		return this.articlesList.size();
	}

}
