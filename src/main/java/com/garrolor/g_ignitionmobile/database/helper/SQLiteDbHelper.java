/*
 * Opens the app's SQLCipher-encrypted database through one shared helper instance. The constructor
 * installs a hook. Before the key is applied, the hook sets the cipher license and the default
 * key-derivation iteration count. After the key is applied, it runs a one-time format migration
 * when a stored preference asks for it. The constructor then loads the native libraries and loads
 * or creates a random passphrase kept in default SharedPreferences, which the no-argument getters
 * pass on to the library. onCreate builds the eleven tables, and onUpgrade adds the tables
 * introduced after schema version 1.
 */
package com.garrolor.g_ignitionmobile.database.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.database.table.ColorMode;
import com.garrolor.g_ignitionmobile.database.table.ControlSetting;
import com.garrolor.g_ignitionmobile.database.table.ErrorData;
import com.garrolor.g_ignitionmobile.database.table.ExportInfo;
import com.garrolor.g_ignitionmobile.database.table.IconSetting;
import com.garrolor.g_ignitionmobile.database.table.IconTransferInfo;
import com.garrolor.g_ignitionmobile.database.table.LicenseInfo;
import com.garrolor.g_ignitionmobile.database.table.LoginInfo;
import com.garrolor.g_ignitionmobile.database.table.MonitorProfile;
import com.garrolor.g_ignitionmobile.database.table.PurchaseDetailInfo;
import com.garrolor.g_ignitionmobile.database.table.PurchaseInfo;
import com.garrolor.g_ignitionmobile.util.Preferences;

import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class SQLiteDbHelper extends SQLiteOpenHelper
{
	private static final String TAG = SQLiteDbHelper.class.getSimpleName();

	private static volatile SQLiteDbHelper sInstance;

	/**
	 * Synchronized so that concurrent first callers build only one helper. The context from the
	 * first call builds it, and contexts passed later are ignored.
	 */
	public static synchronized SQLiteDbHelper getInstance(Context context)
	{
		if (null == sInstance)
		{
			sInstance = new SQLiteDbHelper(context);
		}
		return sInstance;
	}

	private SQLiteDbHelper(Context context)
	{
		// The database file name and schema version come from resources, so raising DB_VERSION is
		// what makes the library call onUpgrade on the next open.
		super(context, context.getString(R.string.DB_NAME), null, context.getResources().getInteger(R.integer.DB_VERSION),
				new SQLiteDatabaseHook()
				{
					private final String licenseKey = new String("YOUR_SQLCIPHER_LICENSE_KEY");
					private boolean setLicenseKeyFlag = false;
					private boolean setDefaultKdfIterationFlag = false;
					// Read once, when the hook is built; after that only migrateDb changes it.
					private boolean migrateFlag = Preferences.getInstance().isNeedSqlCipherMigrate();

					// Both settings must run before the key is applied, because they affect how
					// the passphrase is turned into a key.
					@Override
					public void preKey(SQLiteDatabase database) {
						setLicenseKey(database);
						setDefaultKdfIteration(database);
					}

					@Override
					public void postKey(SQLiteDatabase database) {
						migrateDb(database);
					}

					private void setLicenseKey(SQLiteDatabase database) {
						if (setLicenseKeyFlag) {
							return;
						}
						if (database == null) {
							return;
						}
						database.rawExecSQL("PRAGMA cipher_license = '" + licenseKey + "';");
						setLicenseKeyFlag = true;
					}

					private void setDefaultKdfIteration(SQLiteDatabase database) {
						if (setDefaultKdfIterationFlag) {
							return;
						}
						// Sets 64000 PBKDF2 iterations as the default for keys applied after this
						// statement.
						database.rawExecSQL("PRAGMA cipher_default_kdf_iter = 64000;");
						setDefaultKdfIterationFlag = true;
					}

					private void migrateDb(SQLiteDatabase database) {
						// マイグレーションが必要な場合のみ実行する
						if (!migrateFlag) {
							return;
						}
						if (database == null) {
							return;
						}
						boolean isMigrate = false;
						// SQLCipher's cipher_migrate upgrades a file written in an older SQLCipher
						// format and reports its outcome as the first column, where "0" means
						// success.
						Cursor cursor = database.rawQuery("PRAGMA cipher_migrate", new String[]{});
						if (cursor != null) {
							cursor.moveToFirst();
							String result = cursor.getString(0);
							if (!cursor.isClosed()) {
								cursor.close();
							}
							// if success
							if ("0".equals(result)) {
								isMigrate = true;
							}
						}
						// Only on success is the preference cleared and the in-memory flag
						// dropped, so later opens skip migration; on any other result both stay
						// set and the next open runs it again.
						if (isMigrate) {
							Preferences.getInstance().setNeedSqlCipherMigrate(false);
							migrateFlag = false;
						}
					}
				}
		);
		// The native SQLCipher libraries must be loaded before any database is opened, so this
		// runs in the constructor, ahead of every getter call.
		SQLiteDatabase.loadLibs(context);
		// 暗号化キーの準備
		generateEncryptKey(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Runs only when the file has no schema yet; each call issues its own CREATE statement on
		// the same handle.
		MonitorProfile.createTable(db);
		ControlSetting.createTable(db);
		LoginInfo.createTable(db);
		IconSetting.createTable(db);
		ExportInfo.createTable(db);
		ColorMode.createTable(db);
		LicenseInfo.createTable(db);
		PurchaseInfo.createTable(db);
		PurchaseDetailInfo.createTable(db);
		IconTransferInfo.createTable(db);
		ErrorData.createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only an upgrade that starts at version 1 does anything. For example, a move from 1 to 3
		// adds the four tables that onCreate also builds and then calls LoginInfo.doLogout.
		if (oldVersion == 1 && newVersion >= 2) {
			PurchaseInfo.createTable(db);
			PurchaseDetailInfo.createTable(db);
			IconTransferInfo.createTable(db);
			ErrorData.createTable(db);
			LoginInfo.doLogout(db);
		}
	}

	private static final String PREF_PARAM_ENCRYPT_KEY = "pref_param_encrypt_key";
	/**
	 * Passphrase for the encrypted file, set once in the constructor and used by both getters.
	 */
	private String mEncryptKey;

	/**
	 * 暗号化キーの生成
	 *
	 * @param context
	 */
	private void generateEncryptKey(Context context)
	{
		// 暗号化キーをSharedPreferencesで保存する
		SharedPreferences prefs
				= PreferenceManager.getDefaultSharedPreferences(context);
		// isEmpty treats both a missing entry and an empty one as absent, so either case leads to
		// a fresh key.
		mEncryptKey = prefs.getString(PREF_PARAM_ENCRYPT_KEY, null);
		if (TextUtils.isEmpty(mEncryptKey))
		{
			// 暗号化キー文字列(UUID)
			mEncryptKey = UUID.randomUUID().toString();

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREF_PARAM_ENCRYPT_KEY, mEncryptKey);
			// commit writes synchronously, so the key is stored before any database is created
			// with it; a key that was not kept would leave an existing file unopenable under a
			// newly generated one.
			editor.commit();
		}
	}

	/**
	 * Hides the library's passphrase-taking variants behind the usual no-argument calls by
	 * supplying the stored key.
	 */
	public synchronized SQLiteDatabase getReadableDatabase()
	{
		return getReadableDatabase(mEncryptKey);
	}

	public synchronized SQLiteDatabase getWritableDatabase()
	{
		return getWritableDatabase(mEncryptKey);
	}

}
