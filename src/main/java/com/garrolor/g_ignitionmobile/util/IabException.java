/*
 * Exception for in-app billing failures that carries an IabResult; every constructor funnels into
 * the (IabResult, Exception) one, building the result from a response code and message when none
 * is given.
 */
package com.garrolor.g_ignitionmobile.util;

/*******************************************************************************
 * <pre>
 * IabExceptionクラス
 * 説明 : アプリ内課金用例外クラス
 * </pre>
 ******************************************************************************/

public class IabException extends Exception {

	/*
	 ****************************************
	 * フィールド
	 ****************************************
	 */
	IabResult mResult;

	/*
	 ****************************************
	 * メソッド
	 ****************************************
	 */
	public IabException(IabResult r) {
		this(r, null);
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	public IabException(IabResult r, Exception cause) {
		// The result must be non-null, since its message becomes the exception message before it
		// is stored.
		super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/** 結果取得メソッド */
	public IabResult getResult() { return mResult; }
}
