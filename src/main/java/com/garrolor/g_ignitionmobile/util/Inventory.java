package com.garrolor.g_ignitionmobile.util;

import java.util.HashMap;
import java.util.Map;

/*******************************************************************************
 * <pre>
 * Inventoryクラス
 * 説明 : 購入済みアイテムの一覧（商品IDごと）
 * </pre>
 ******************************************************************************/

public class Inventory {

	/*
	 ****************************************
	 * フィールド
	 ****************************************
	 */
	/** 商品ID → 購入情報 */
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/*
	 ****************************************
	 * メソッド
	 ****************************************
	 */
	Inventory() { }

	/**
	 * 購入情報取得メソッド
	 * @param sku 商品ID
	 * @return 購入情報。購入していない商品はnull
	 */
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

	/** 購入情報追加メソッド（IabHelperが課金サービスの応答から追加する） */
	void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
