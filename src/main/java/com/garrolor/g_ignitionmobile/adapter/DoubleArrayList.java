/*
 * Holds one list row's main text, icon bitmap and sub text. There are no setters, so the getters
 * return exactly what the constructor received, null included.
 */
package com.garrolor.g_ignitionmobile.adapter;

import android.graphics.Bitmap;

/**
 * storeボタンのListViewの項目データ
 */
public class DoubleArrayList {
	private String mainText = null;
	private Bitmap icon = null;
	private String subText = null;
	public DoubleArrayList(String mainText, Bitmap icon,String subText) {
		this.mainText = mainText;
		this.icon = icon;
		this.subText = subText;
	}
	public String getMainText() {
		return mainText;
	}
	public Bitmap getIcon() {
		return icon;
	}
	public String getSubText() {
		return subText;
	}
}
