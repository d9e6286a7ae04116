/*
 * Stand-in monitor for runs and tests: plugs Monitor into the host's (Robolectric's) Bluetooth, so
 * that the app finds it as a bonded device, connects it and talks to it through its own BLE code.
 * Robolectric completes a characteristic write inside writeCharacteristic and has no call that
 * pushes a notification, so the app's GATT callback is wrapped: the write completion and the
 * monitor's reply frames are posted to the main looper, one after the other.
 */
package standin.monitor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.BluetoothGattCharacteristicBuilder;
import org.robolectric.shadows.BluetoothGattServiceBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class StandInMonitor {

	static final UUID SERVICE = UUID.fromString("233F8100-5717-1A29-B282-1C6F65D03CBB");
	static final UUID NOTIFY = UUID.fromString("233F8102-5717-1A29-B282-1C6F65D03CBB");
	static final UUID WRITE = UUID.fromString("233F8103-5717-1A29-B282-1C6F65D03CBB");
	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** Bonds a monitor FS2735 (serial 12345678) and tells the app, which then connects it. */
	public static Monitor install(Application app) {
		return install(app, true);
	}

	/** Bonds the monitor; untold, the app finds it on its next update, as with a monitor bonded before a boot. */
	public static Monitor install(Application app, boolean tellApp) {
		Monitor monitor = new Monitor("12345678", "FS2735");
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:80:92:27:35:01");
		shadowOf(device).setName("FS2735");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(device).setGattConnectionInterceptor(gatt -> connect(monitor, gatt));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		if (tellApp) {
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
					.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
		}
		return monitor;
	}

	/** Serves the monitor's GATT service on a new connection and reports it connected. */
	private static void connect(Monitor monitor, BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = BluetoothGattServiceBuilder.newBuilder().setUuid(SERVICE)
				.setServiceType(BluetoothGattService.SERVICE_TYPE_PRIMARY).build();
		BluetoothGattCharacteristic notify = BluetoothGattCharacteristicBuilder.newBuilder().setUuid(NOTIFY)
				.setProperties(BluetoothGattCharacteristic.PROPERTY_NOTIFY).build();
		notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattCharacteristic write = BluetoothGattCharacteristicBuilder.newBuilder().setUuid(WRITE)
				.setProperties(BluetoothGattCharacteristic.PROPERTY_WRITE).build();
		service.addCharacteristic(notify);
		service.addCharacteristic(write);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		BluetoothGattCallback app = shadow.getGattCallback();
		Handler main = new Handler(Looper.getMainLooper());
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				app.onDescriptorWrite(g, descriptor, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				byte[] frame = c.getValue().clone();
				main.post(() -> app.onCharacteristicWrite(g, c, status));
				for (byte[] reply : monitor.receive(frame)) {
					main.post(() -> {
						notify.setValue(reply);
						app.onCharacteristicChanged(g, notify);
					});
				}
			}
		});
		// The app keeps its gatt only when connectGatt returns: connect after that.
		main.post(() -> shadow.notifyConnection(gatt.getDevice().getAddress()));
	}

	/** Bonds one more monitor FS2735, with its own serial and address, beside those bonded already. */
	public static Monitor installAnother(Application app, String serial, String address) {
		Monitor monitor = new Monitor(serial, "FS2735");
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName("FS2735");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(device).setGattConnectionInterceptor(gatt -> connect(monitor, gatt));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
		return monitor;
	}
}
