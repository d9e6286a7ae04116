/*
 * Feeds a ViewPager from a list of ready-made views, each page's View serving as its own key.
 * instantiateItem adds and returns it, isViewFromObject compares by equals, and destroyItem
 * removes it.
 */
package com.garrolor.g_ignitionmobile.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * アイコン表示用のViewPagerアダプター
 */
public class StoreIconPagerAdapter extends PagerAdapter {
	private List<View> viewList;
	public StoreIconPagerAdapter(List<View> viewList) {
		this.viewList = viewList;
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A View can have only one parent, so destroyItem must remove the page before it is added
		// again, or addView throws IllegalStateException.
		container.addView(viewList.get(position));
		return this.viewList.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}


	@Override
	public int getCount() {
		return viewList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}
	
}
