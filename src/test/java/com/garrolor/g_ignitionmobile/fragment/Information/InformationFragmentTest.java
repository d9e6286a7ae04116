package com.garrolor.g_ignitionmobile.fragment.Information;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.MainActivity;
import com.garrolor.g_ignitionmobile.adapter.DoubleArrayList;
import com.garrolor.g_ignitionmobile.adapter.SingleArrayList;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.host.Phone;
import com.garrolor.g_ignitionmobile.host.WebPhone;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import standin.billing.PlayStore;
import standin.monitor.Monitor;
import standin.monitor.StandInMonitor;
import standin.web.WebStandIn;

public class InformationFragmentTest extends WebPhone {

	/** The icon set on sale at the web stand-in (once per run: its state outlives a test). */
	static int item;
	protected Monitor monitor;
	protected MainActivity main;

	/** The fragment keeps state in statics, which a new process would start afresh. */
	@After
	public void clearFragmentState() throws Exception {
		BillingServiceStandIn.OWNED_SKUS.clear();
		for (String name : new String[] {"isHoldFlg", "RESUME_MESSAGE_FLG", "SERVER_ERROR_FLG", "isChangeIconSet"}) {
			setStatic(InformationFragment.class, name, false);
		}
		setStatic(InformationFragment.class, "SEND_MODE", 0);
		setStatic(InformationFragment.class, "DEFAULT_SEND_FLG", 0);
		setStatic(InformationFragment.class, "purchasedIconset", "");
		setStatic(InformationFragment.class, "mobileID", "");
		setStatic(InformationFragment.class, "SEND_ICON_SETID_MAP", new HashMap<>());
	}

	static byte[] png(int colour) {
		Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** A list entry as the monitor keeps it: the text's bytes (a filter's first is its icon group), then zeros. */
	static byte[] entry(String text) {
		return Arrays.copyOf(text.getBytes(StandardCharsets.ISO_8859_1), 256);
	}

	/** The icon set "iconset.a" on sale, with five preview groups and its data rows. */
	static synchronized void sellIconSet() {
		if (item != 0) {
			return;
		}
		item = WebStandIn.addItem("iconset.a", "Set A", "lic");
		for (int g = 0; g < 5; g++) {
			WebStandIn.addThumbnail(item, g, "a" + g + "_1.png", png(0xFF0000FF + g), "a" + g + "_2.png", png(0xFF00FF00 + g));
		}
		// Page i: two colour pallets (type 0, with the page's checksum and layout), 32 image blocks (type 1).
		for (int type = 0; type < 2; type++) {
			for (int i = 0; i < 15; i++) {
				JsonObject row = new JsonObject();
				row.addProperty("data_type", type);
				row.addProperty("data_index", i);
				row.addProperty("data", hex(pageData(type, i)));
				// Page 14 uses pattern 2, which the stand-in monitor's model does not support.
				row.addProperty("animation_type", i == 14 ? "2" : "1");
				row.addProperty("custom_animation", "");
				row.addProperty("icon_layout", String.format("%02x%02x", i, type));
				row.addProperty("checksum", type == 0 ? hex(md5(pageData(0, i), pageData(1, i))) : "00");
				WebStandIn.addItemDetail(item, row);
			}
		}
	}

	static byte[] pageData(int type, int page) {
		byte[] b = new byte[type == 0 ? 1024 : 16384];
		Arrays.fill(b, (byte) (type * 0x40 + page));
		return b;
	}

	static String hex(byte[] bytes) {
		StringBuilder out = new StringBuilder();
		for (byte b : bytes) {
			out.append(String.format("%02x", b));
		}
		return out.toString();
	}

	static byte[] md5(byte[]... parts) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			for (byte[] part : parts) {
				md5.update(part);
			}
			return md5.digest();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the app with the monitor and Play bound, logs in if asked, and opens the Information tab. */
	protected InformationFragment openTab(boolean logIn) {
		sellIconSet();
		PlayStore.install(RuntimeEnvironment.getApplication());
		if (monitor == null) {
			monitor = StandInMonitor.install(RuntimeEnvironment.getApplication());
		}
		idle();
		main = start();
		if (logIn) {
			logIn(main, "info" + System.nanoTime() + "@example.com", "Info");
		}
		FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
		click(tabs.getTabWidget().getChildTabViewAt(3));
		InformationFragment info = (InformationFragment) shown();
		waitFor(() -> ((ListView) info.getView().findViewById(R.id.list_appli)).getAdapter() != null);
		return info;
	}

	protected Fragment shown() {
		return main.getSupportFragmentManager().findFragmentByTag("tab4").getChildFragmentManager().findFragmentById(R.id.container_framelayout);
	}

	static void execSQL(String sql, Object... args) {
		SQLiteDbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(sql, args);
	}

	/** Taps the switch a second after the last tap (the switch takes no faster taps). */
	static void flip(SwitchCompat button) {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		click(button);
	}

	/** Taps a list's row, waiting for the list to have it. */
	static void tapRow(ListView list, int position) {
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
		Phone.passClickGuard();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	static String row(ListView list, int position) {
		Object row = list.getAdapter().getItem(position);
		return row instanceof DoubleArrayList ? ((DoubleArrayList) row).getMainText() + "/" + ((DoubleArrayList) row).getSubText()
				: ((SingleArrayList) row).getMainText();
	}

	@Test
	public void openingTheTabReadsTheMonitorAndRestoresPurchases() {
		monitor = StandInMonitor.install(RuntimeEnvironment.getApplication());
		monitor.setEntry(0x0005, 0, entry("com.example.chat"));
		monitor.setEntry(0x0007, 0, entry("\u0002com.example.mail"));
		BillingServiceStandIn.OWNED_SKUS.add("iconset.a");

		InformationFragment info = openTab(false);

		assertEquals(Integer.toString(item), queryFirst("SELECT server_id FROM PurchaseInfo WHERE product_id = 'iconset.a'"));
		assertEquals("30", queryFirst("SELECT count(*) FROM PurchaseDetailInfo WHERE server_id = ?", Integer.toString(item)));
		assertEquals("0", queryFirst("SELECT icon_group_id FROM IconSetting WHERE app_id = 'com.example.chat'"));
		assertEquals("2", queryFirst("SELECT icon_group_id FROM IconSetting WHERE app_id = 'com.example.mail'"));
		assertEquals(5, info.file2Map2.get(Integer.toString(item)).size());
		assertTrue(((SwitchCompat) info.getView().findViewById(R.id.switch_notification)).isChecked());
		assertEquals("Icon set/Default", row(info.getView().findViewById(R.id.list_iconSet), 0));
		assertEquals("com.example.chat", row(info.getView().findViewById(R.id.list_appli), 0));
	}

	@Test
	public void opensBeforeTheMonitorsNotificationProfileIsStored() {
		sellIconSet();
		PlayStore.install(RuntimeEnvironment.getApplication());
		monitor = StandInMonitor.install(RuntimeEnvironment.getApplication());
		monitor.setEntry(0x0005, 0, entry("com.example.chat"));
		idle();
		main = start();
		// The top screen's read of the profile has not come back (or failed).
		execSQL("DELETE FROM T_MONITOR_PROFILE WHERE profile_type = 2");
		FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
		click(tabs.getTabWidget().getChildTabViewAt(3));
		InformationFragment info = (InformationFragment) shown();
		waitFor(() -> ((ListView) info.getView().findViewById(R.id.list_appli)).getAdapter() != null);

		assertEquals("com.example.chat", row(info.getView().findViewById(R.id.list_appli), 0));
		assertTrue(((SwitchCompat) info.getView().findViewById(R.id.switch_notification)).isChecked());
	}

	@Test
	public void notificationsSwitchOffAndOnAtTheMonitorAndAHeldTransferAsksStopOrHold() {
		// Off at the start: reading it leaves the switch as it was, and the first tap counts.
		monitor = StandInMonitor.install(RuntimeEnvironment.getApplication());
		monitor.set(0xFF16, 0x0002, 0);
		InformationFragment info = openTab(false);
		SwitchCompat notifications = info.getView().findViewById(R.id.switch_notification);

		flip(notifications);
		assertEquals(1, monitor.value(0xFF16, 0x0002));
		flip(notifications);
		assertEquals(0, monitor.value(0xFF16, 0x0002));
		flip(notifications);
		assertEquals(1, monitor.value(0xFF16, 0x0002));

		execSQL("UPDATE IconTransferInfo SET send_flg = 1, iconset_id = ?", item);
		flip(notifications);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.str_InformationFragment_transfer_switch), shadowOf(ask).getMessage().toString());
		click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(notifications.isChecked());
		assertEquals(1, monitor.value(0xFF16, 0x0002));
	}

	@Test
	public void choosesADownloadedIconSetThenTheDefault() {
		BillingServiceStandIn.OWNED_SKUS.add("iconset.a");
		InformationFragment info = openTab(true);

		tapRow(info.getView().findViewById(R.id.list_iconSet), 0);
		IconSetFragment sets = (IconSetFragment) shown();
		// Back from another app, the kept screen still lists the Default set once.
		Phone.mainScreen.pause().resume();
		idle();
		assertEquals(1, ((ListView) sets.getView().findViewById(R.id.list_eizoOriginal)).getAdapter().getCount());
		tapRow(sets.getView().findViewById(R.id.list_download), 0);
		waitFor(() -> shown() == info && info.getView() != null);

		assertEquals("Icon set/iconset.a", row(info.getView().findViewById(R.id.list_iconSet), 0));
		assertTrue(WebStandIn.purchasedBy(((MobileApplication) main.getApplication()).getMobileID()).contains(Integer.toString(item)));

		tapRow(info.getView().findViewById(R.id.list_iconSet), 0);
		tapRow(((IconSetFragment) shown()).getView().findViewById(R.id.list_eizoOriginal), 0);
		assertEquals("Icon set/Default", row(info.getView().findViewById(R.id.list_iconSet), 0));
	}

	@Test
	public void choosesAnAppsIconOrNone() {
		monitor = StandInMonitor.install(RuntimeEnvironment.getApplication());
		monitor.setEntry(0x0005, 0, entry("com.example.chat"));
		InformationFragment info = openTab(false);
		String group = "SELECT icon_group_id FROM IconSetting WHERE app_id = 'com.example.chat'";

		tapRow(info.getView().findViewById(R.id.list_appli), 0);
		click(shown().getView().findViewById(R.id.button_icon03));
		assertEquals("2", queryFirst(group));

		tapRow(info.getView().findViewById(R.id.list_appli), 0);
		click(shown().getView().findViewById(R.id.button_icon06));
		assertEquals("254", queryFirst(group));
		assertTrue(shown() == info);
	}

	@Test
	public void picksTheTargetMonitor() {
		InformationFragment info = openTab(false);
		TextView target = info.getView().findViewById(R.id.text_target_monitor);

		click(info.getView().findViewById(R.id.button_information_targetMonitor));
		DialogFragment picker = (DialogFragment) info.getFragmentManager().findFragmentByTag("dialog");
		CheckBox allOfAType = picker.getDialog().findViewById(R.id.checkbox_all_type_target_setting2);
		if (allOfAType.isChecked()) {
			click(allOfAType);
		}
		click(picker.getDialog().findViewById(R.id.button_ok_target_setting2));

		assertEquals("FS2735[S/N:12345678]", target.getText().toString());
	}

	/** Opens the store screen of the icon set for sale, its five previews loaded. */
	private IconSetStoreFragment openStore() {
		InformationFragment info = openTab(true);
		tapRow(info.getView().findViewById(R.id.list_iconSet), 0);
		tapRow(((IconSetFragment) shown()).getView().findViewById(R.id.list_store), 0);
		IconSetStoreFragment store = (IconSetStoreFragment) shown();
		waitFor(() -> store.getView().findViewById(R.id.button_store_scroll_right).isEnabled());
		Phone.settle(main);
		return store;
	}

	/** Taps buy and yes; Play's purchase screen (the stand-in's, or the given answer) returns its result. */
	private void buy(IconSetStoreFragment store, int resultCode, Intent answer) {
		click(store.getView().findViewById(R.id.button_store_buy));
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		shadowOf(main).getLastIntentSenderRequest().send();
		if (answer != null) {
			// Play's screen answers paid: the tests alone do this.
			BillingServiceStandIn.OWNED_SKUS.add("iconset.a");
		}
		Activity play = Phone.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
		shadowOf(main).callOnActivityResult(1001, answer == null ? shadowOf(play).getResultCode() : resultCode,
				answer == null ? shadowOf(play).getResultIntent() : answer);
		ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
	}

	private static int dot(View store, int id) {
		return shadowOf(((ImageView) store.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void storeShowsThePreviewsAndPriceAndABuyEndsUnpaid() {
		IconSetStoreFragment store = openStore();
		View screen = store.getView();
		ViewPager pager = (ViewPager) ((ViewGroup) screen.findViewById(R.id.store_layout)).getChildAt(0);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals("\u00a5120", ((TextView) screen.findViewById(R.id.text_store_price)).getText().toString());

		click(screen.findViewById(R.id.button_store_scroll_right));
		assertEquals(1, pager.getCurrentItem());
		assertEquals(R.drawable.info_indicator_on, dot(screen, R.id.iconPoint01));
		Phone.settle(main);
		click(screen.findViewById(R.id.button_store_scroll_left));
		assertEquals(0, pager.getCurrentItem());
		assertEquals(R.drawable.info_indicator_on, dot(screen, R.id.iconPoint00));

		buy(store, 0, null);
		assertEquals(null, queryFirst("SELECT server_id FROM PurchaseInfo"));
	}

	@Test
	public void aPaidPurchaseIsStoredAndRegistered() throws Exception {
		IconSetStoreFragment store = openStore();
		String paid = new JSONObject().put("productId", "iconset.a").put("purchaseState", 0).put("orderId", "test.1").toString();
		buy(store, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", paid).putExtra("INAPP_DATA_SIGNATURE", ""));
		waitFor(() -> queryFirst("SELECT server_id FROM PurchaseInfo") != null);

		assertEquals(Integer.toString(item), queryFirst("SELECT server_id FROM PurchaseInfo WHERE product_id = 'iconset.a'"));
		assertEquals("30", queryFirst("SELECT count(*) FROM PurchaseDetailInfo WHERE server_id = ?", Integer.toString(item)));
		String mobileId = ((MobileApplication) main.getApplication()).getMobileID();
		waitFor(() -> WebStandIn.purchasedBy(mobileId).contains(Integer.toString(item)));
	}

	@Test
	public void sendsTheNotificationSettingsWithTheDefaultSet() {
		monitor = StandInMonitor.install(RuntimeEnvironment.getApplication());
		monitor.setEntry(0x0005, 0, entry("com.example.chat"));
		InformationFragment info = openTab(false);

		click(info.getView().findViewById(R.id.button_info_transfer));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.str_InformationFragment_iconCheck), shadowOf(ask).getMessage().toString());
		click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertArrayEquals(new byte[] {1}, monitor.get(0xFF16, 0x0002));
		// The filters: the app with its icon group 0, then the end mark.
		assertArrayEquals(entry("\u0000com.example.chat"), monitor.getEntry(0x0007, 0));
		assertEquals(-1, monitor.getEntry(0x0007, 1)[0]);
		assertEquals("0", queryFirst("SELECT send_flg FROM IconTransferInfo"));
	}

	@Test
	public void aSetNoLongerOwnedOrAStoppedTransferGoesBackToTheDefault() {
		monitor = StandInMonitor.install(RuntimeEnvironment.getApplication());
		int[] ids = new int[16];
		// The monitor shows set 99 (bytes 4-7 of the second id), which this phone does not own.
		ids[12] = 99;
		monitor.set(0xFF16, 0x000E, 1);
		monitor.set(0xFF16, 0x000F, ids);
		InformationFragment info = openTab(true);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		assertEquals(0, monitor.value(0xFF16, 0x000E));
		assertEquals("Icon set/Default", row(info.getView().findViewById(R.id.list_iconSet), 0));

		// A transfer on hold, stopped when notifications go off.
		execSQL("UPDATE IconTransferInfo SET send_flg = 1, iconset_id = ?", item);
		monitor.set(0xFF16, 0x000E, 1);
		flip(info.getView().findViewById(R.id.switch_notification));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		click(ask.getButton(AlertDialog.BUTTON_NEGATIVE));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(0, monitor.value(0xFF16, 0x000E));
		assertEquals(0, monitor.value(0xFF16, 0x0002));
		assertEquals("0", queryFirst("SELECT send_flg FROM IconTransferInfo"));
	}

	/**
	 * The purchased set chosen on a monitor that holds the images of its first pages, and sent from
	 * the phone: the send starts when the main looper next runs.
	 */
	private InformationFragment sendTheSetToAMonitorHolding(int pages) {
		BillingServiceStandIn.OWNED_SKUS.add("iconset.a");
		// The monitor holds the set's images from an earlier transfer: their checksums match, so
		// the app checks each page and writes the rest (a page's write takes ~1000 frames of 50 ms).
		monitor = StandInMonitor.install(RuntimeEnvironment.getApplication());
		// A model without custom animation (profile tag 04 = 00).
		monitor.set(0xFF16, 0x0001, 0x01, 1, 0x01, 0x03, 2, 0x03, 0x00, 0x04, 1, 0x00, 0x06, 1, 0x0a, 0xff);
		// Its default set is set 12 (bytes 4-7).
		monitor.set(0xFF16, 0x000F, 0, 0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		for (int page = 0; page < pages; page++) {
			for (int slot = 0; slot < 34; slot++) {
				int type = slot < 2 ? 0 : 1;
				int from = (slot - 2 * type) * 512;
				monitor.putImage(page, slot < 2 ? slot : 0x0E + slot, Arrays.copyOfRange(pageData(type, page), from, from + 512));
			}
		}
		InformationFragment info = openTab(true);
		tapRow(info.getView().findViewById(R.id.list_iconSet), 0);
		tapRow(((IconSetFragment) shown()).getView().findViewById(R.id.list_download), 0);
		waitFor(() -> shown() == info && info.getView() != null);
		assertTrue(Phone.onScreen(info.getView().findViewById(R.id.button_info_transfer)));
		click(info.getView().findViewById(R.id.button_info_transfer));
		click(((DialogFragment) info.getFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.button_bottom));
		Phone.passClickGuard();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return info;
	}

	@Test
	public void sendsAnIconSetToTheMonitor() {
		sendTheSetToAMonitorHolding(15);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Skip-change image (slot 0x2F of page 14) and the pages' layouts written; the set chosen.
		assertArrayEquals(new byte[] {0x2F, 14, 0}, monitor.get(0xFF16, 0x0009));
		assertArrayEquals(new byte[] {14, 0}, monitor.get(0xFF16, 0x0010));
		byte[] patterns = new byte[15];
		Arrays.fill(patterns, 0, 14, (byte) 1);
		assertArrayEquals(patterns, monitor.get(0xFF16, 0x000D));
		assertEquals(1, monitor.value(0xFF16, 0x000E));
		assertEquals(12, ByteBuffer.wrap(monitor.get(0xFF16, 0x000F)).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
		assertEquals(item, ByteBuffer.wrap(monitor.get(0xFF16, 0x000F)).order(ByteOrder.LITTLE_ENDIAN).getInt(12));
		assertEquals("0", queryFirst("SELECT send_flg FROM IconTransferInfo"));
	}

	@Test
	public void aSuspendedTransferResumesLater() {
		InformationFragment info = sendTheSetToAMonitorHolding(15);
		// Suspend as soon as the progress dialog shows.
		View suspend = null;
		while (suspend == null || !suspend.isShown()) {
			shadowOf(android.os.Looper.getMainLooper()).runOneTask();
			suspend = ShadowDialog.getLatestDialog().findViewById(R.id.button_suspend_dialog_progress);
		}
		click(suspend);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(1 + "/" + item, queryFirst("SELECT send_flg || '/' || iconset_id FROM IconTransferInfo"));
		assertEquals(0, monitor.value(0xFF16, 0x000E));

		click(info.getView().findViewById(R.id.button_info_transfer));
		AlertDialog resume = (AlertDialog) ShadowDialog.getLatestDialog();
		click(resume.getButton(AlertDialog.BUTTON_POSITIVE));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(1, monitor.value(0xFF16, 0x000E));
		assertEquals("0", queryFirst("SELECT send_flg FROM IconTransferInfo"));
	}

	@Test
	public void aSuspendWhileAPageIsWrittenHoldsTheTransfer() {
		// The monitor lacks page 14: the app writes it, and the suspend comes as its first pallet goes.
		sendTheSetToAMonitorHolding(14);
		while (!Arrays.equals(new byte[] {0, 14, 0}, monitor.get(0xFF16, 0x0009))) {
			shadowOf(android.os.Looper.getMainLooper()).runOneTask();
		}
		click(ShadowDialog.getLatestDialog().findViewById(R.id.button_suspend_dialog_progress));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		assertEquals(0, monitor.value(0xFF16, 0x000E));
		assertEquals(1 + "/" + item, queryFirst("SELECT send_flg || '/' || iconset_id FROM IconTransferInfo"));
		assertArrayEquals(new byte[] {0, 14, 0}, monitor.get(0xFF16, 0x0009));
	}
}
