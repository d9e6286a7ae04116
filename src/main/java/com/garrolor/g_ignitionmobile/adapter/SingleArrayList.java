/*
 * Holds one list row's main text and icon bitmap; with no setters, the getters return exactly what
 * the constructor received, null included.
 */
package com.garrolor.g_ignitionmobile.adapter;

import android.graphics.Bitmap;

/**
 * storeボタンのListViewの項目データ
 */
public class SingleArrayList {

	private String mainText = null;
	private Bitmap icon = null;
	public SingleArrayList(String mainText, Bitmap icon) {
		this.mainText = mainText;
		this.icon = icon;
	}
	public String getMainText() {
		return mainText;
	}
	public Bitmap getIcon() {
		return icon;
	}
}
