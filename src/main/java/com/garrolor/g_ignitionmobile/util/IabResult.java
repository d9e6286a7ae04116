package com.garrolor.g_ignitionmobile.util;

/*******************************************************************************
 * <pre>
 * IabResultクラス
 * 説明 : アプリ内課金処理の結果（レスポンスコードとメッセージ）
 * </pre>
 ******************************************************************************/

public class IabResult {

	/*
	 ****************************************
	 * フィールド
	 ****************************************
	 */
	/** レスポンスコード (0 = BILLING_RESPONSE_RESULT_OK) */
	int mResponse;
	/** メッセージ */
	String mMessage;

	/*
	 ****************************************
	 * メソッド
	 ****************************************
	 */
	public IabResult(int response, String message) {
		mResponse = response;
		// The code is kept in the message, so a logged result shows why it failed.
		if (message == null || message.trim().length() == 0) {
			mMessage = "response: " + response;
		} else {
			mMessage = message + " (response: " + response + ")";
		}
	}

	/** メッセージ取得メソッド */
	public String getMessage() { return mMessage; }

	/** 成功判定メソッド */
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

	/** 失敗判定メソッド */
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() { return "IabResult: " + getMessage(); }
}
