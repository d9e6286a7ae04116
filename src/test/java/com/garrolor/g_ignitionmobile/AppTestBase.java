package com.garrolor.g_ignitionmobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.host.Phone;
import com.garrolor.g_ignitionmobile.service.BlePeriodicService;

import net.sqlcipher.Cursor;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Runs a test in the app's host. Robolectric makes a new Application for each test but keeps the
 * app's static singletons: they are cleared after each test, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@After
	public void clearProcessState() throws Exception {
		setStatic(SQLiteDbHelper.class, "sInstance", null);
		setStatic(MobileApplication.class, "appDeviceManager", null);
		setStatic(BlePeriodicService.class, "activeService", null);
	}

	/** Clicks as a user does: past the app's double-click guard, then lets the main looper run. */
	protected static void click(View view) {
		Phone.tap(view);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** First column of the first row of a query on the app's database, or null. */
	protected static String queryFirst(String sql, String... args) {
		Cursor cursor = SQLiteDbHelper.getInstance(MobileApplication.getContext()).getReadableDatabase().rawQuery(sql, args);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
