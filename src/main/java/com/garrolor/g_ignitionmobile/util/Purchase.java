/*
 * Holds one purchase record from the billing service. The raw INAPP_PURCHASE_DATA JSON and its
 * signature are kept as received, and the order ID and product ID are read out of the JSON when it
 * is constructed. The product ID is the key that Inventory stores it under.
 */
package com.garrolor.g_ignitionmobile.util;

import org.json.JSONException;
import org.json.JSONObject;

/*******************************************************************************
 * <pre>
 * Purchaseクラス
 * 説明 : 課金サービスが返した購入情報(INAPP_PURCHASE_DATA)
 * </pre>
 ******************************************************************************/

public class Purchase {

	/*
	 ****************************************
	 * フィールド
	 ****************************************
	 */
	/** アイテム種別 (inapp) */
	String mItemType;
	/** オーダーID */
	String mOrderId;
	/** 商品ID */
	String mSku;
	/** 購入情報のJSON */
	String mOriginalJson;
	/** 購入情報の署名(INAPP_DATA_SIGNATURE) */
	String mSignature;

	/*
	 ****************************************
	 * メソッド
	 ****************************************
	 */
	/**
	 * @param itemType アイテム種別
	 * @param jsonPurchaseInfo INAPP_PURCHASE_DATAのJSON
	 * @param signature INAPP_DATA_SIGNATURE
	 * @throws JSONException JSONでない、またはproductIdが無い場合
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		// A string that is not a JSON object throws JSONException here, which IabHelper reports as
		// a bad response.
		JSONObject o = new JSONObject(mOriginalJson);
		// optString gives an empty string when orderId is absent, while a missing productId throws
		// on the next line.
		mOrderId = o.optString("orderId");
		mSku = o.getString("productId");
		mSignature = signature;
	}

	/** オーダーID取得メソッド */
	public String getOrderId() { return mOrderId; }

	/** 商品ID取得メソッド */
	public String getSku() { return mSku; }

	/** 購入情報のJSON取得メソッド */
	public String getOriginalJson() { return mOriginalJson; }

	/** 署名取得メソッド */
	public String getSignature() { return mSignature; }

	@Override
	public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
