/*
 * Singleton over the app's default SharedPreferences that reads and writes one boolean recording
 * whether the database still needs moving to SQLCipher.
 */
package com.garrolor.g_ignitionmobile.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garrolor.g_ignitionmobile.application.MobileApplication;

/**
 * 
 * Preferences.java
 * 
 * SharedPreferencesに関するUtility
 * 
 */
public class Preferences {
	
	/** SQLCipherの移行に使用するフラグのキー **/
	private static final String PREF_KEY_SQL_CIPHER_MIGRATE_FLAG = "PREF_KEY_SQL_CIPHER_MIGRATE_FLAG";
	
	private final SharedPreferences mSharedPreferences;
	
	/** インスタンス */
	private static final Preferences sInstance = new Preferences();
	
	/** コンストラクタ */
	private Preferences() {
		mSharedPreferences =  PreferenceManager.getDefaultSharedPreferences(MobileApplication.getContext());
	}
	
	/**
	 * インスタンスの取得
	 * @return インスタンスのReference
	 */
	public static Preferences getInstance() {
		return sInstance;
	}
	
	/**
	 * SQLCipherへ移行する必要があるかどうかのフラグチェック
	 * <p>
	 * SQLCipher未使用バージョンからのアップデートの場合
	 * データベースがあるにも関わらずこのフラグはない
	 * <p>
	 * @return フラグがない場合めtrue(Default)
	 */
	public boolean isNeedSqlCipherMigrate() {
		// A missing key reads as true, so a device with no stored flag reports that migration is
		// needed until false is written.
		return mSharedPreferences.getBoolean(PREF_KEY_SQL_CIPHER_MIGRATE_FLAG, true);
	}
	
	/**
	 * SQLCipher移行状態のフラグ更新
	 * 
	 * @param flag 設定を意味するフラグ
	 * @return 書き込み成功でtrue
	 */
	public boolean setNeedSqlCipherMigrate(boolean flag) {
		final SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(PREF_KEY_SQL_CIPHER_MIGRATE_FLAG, flag);
		// commit writes synchronously and returns whether the value was persisted.
		return editor.commit();
	}
}
