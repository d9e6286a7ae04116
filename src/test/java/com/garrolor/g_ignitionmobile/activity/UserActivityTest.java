/*
 * Checks the log-in row of MainActivity's drawer, with and without a Bluetooth monitor.
 * connectedMonitor sets up Robolectric's Bluetooth shadows so the app's GATT client for one bonded
 * device finds a service with a notify and a write characteristic and sees the device connect.
 * With that monitor, log-in completes against the WebStandIn server. Without one, the app shows
 * the BLE error alert and starts no activity.
 */
package com.garrolor.g_ignitionmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.widget.TextView;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.host.WebPhone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

public class UserActivityTest extends WebPhone {

	/**
	 * A bonded monitor that connects and takes the app's subscription, and answers nothing more
	 * (the stand-in monitor does the rest).
	 */
	private static void connectedMonitor() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice monitor = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(monitor)));
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		// After the bond-state broadcast, the test waits until a GATT client exists for the device
		// before using it, since the app opens that client on its own.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
		waitFor(() -> !shadowOf(monitor).getBluetoothGatts().isEmpty());
		BluetoothGatt gatt = shadowOf(monitor).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(
				UUID.fromString("233F8100-5717-1A29-B282-1C6F65D03CBB"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString("233F8102-5717-1A29-B282-1C6F65D03CBB"),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		// The notify characteristic carries a writable descriptor, and
		// allowCharacteristicNotification below lets notifications be turned on for it.
		notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("233F8103-5717-1A29-B282-1C6F65D03CBB"),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(notify);
		// notifyConnection reports the device as connected, and idle runs the app's callbacks for
		// it on the main looper.
		shadowOf(gatt).notifyConnection(monitor.getAddress());
		idle();
	}

	@Test
	public void drawerLogsInOnTheLogInPageAndShowsTheLoggedInRowsAndNickname() {
		MainActivity main = start();
		connectedMonitor();
		// The account is created on the server directly, so only log-in goes through the app.
		submit("/page/add", Map.of("e_mail", "in@example.com", "password", "pw", "nickname", "Joiner"));

		drawer(main, 2);
		// Once finishLogIn has run, LoginInfo must hold the address and IconTransferInfo's
		// login_history must read 1.
		finishLogIn(main, "in@example.com");

		assertEquals("in@example.com", queryFirst("SELECT e_mail FROM LoginInfo"));
		assertEquals("1", queryFirst("SELECT login_history FROM IconTransferInfo"));
		TextView name = main.findViewById(R.id.login_info_text);
		waitFor(() -> "Joiner".contentEquals(name.getText()));
		assertEquals(main.getString(R.string.str_MainActivity_sideMenu_logout), drawerRow(main, 2));
	}

	@Test
	public void logInWithNoMonitorShowsTheAlertAndOpensNoPage() {
		MainActivity main = start();

		drawer(main, 2);

		// No activity may be started, so getNextStartedActivity is null, and the latest alert must
		// carry the BLE error message.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.str_message_ble_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
