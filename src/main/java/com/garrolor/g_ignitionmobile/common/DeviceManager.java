/*
 * Tracks connected BLE monitors and runs read and write requests against them, grouped by setting
 * target. Connect events fill a map of subscribed devices keyed by address. initDevice reads each
 * new device's serial number and product name, and saveDevice sorts the resulting entities into
 * one map per target using rules from the control_setting table, recording a main device for each
 * target. Requests are queued on each BLEDevice and answered asynchronously. Single-device calls
 * use the target's main device, fan-out calls count replies until every device in the target has
 * answered, and serial or multi calls send the next request from the previous reply's callback.
 * Results go to a DeviceCallback, and most paths end with one onAllCompleted carrying the
 * collected events.
 */
package com.garrolor.g_ignitionmobile.common;

import android.content.Context;
import android.util.Log;

import com.garrolor.blemctrl.BLEDevice;
import com.garrolor.blemctrl.BLEDeviceCallback;
import com.garrolor.blemctrl.BLEDeviceManager;
import com.garrolor.blemctrl.BLEDeviceManagerCallback;
import com.garrolor.blemctrl.BLEError;
import com.garrolor.blemctrl.BLEResponse;
import com.garrolor.blemctrl.BLETaskCallback;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.database.table.ControlSetting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class DeviceManager {

	/**
	 * Log tag checked by the outLog helpers, which return before building anything unless DEBUG
	 * logging is enabled for it.
	 */
	private String TAG = DeviceManager.class.getSimpleName();

	/**
	 * Outcome set by checkPower and checkPowerSave. ERROR_BLE means either read failed,
	 * ERROR_BLE_ADJUST means the first read returned 0 or the second returned 2, and OK means both
	 * reads succeeded with neither value.
	 */
	public enum PowerCheckResult {
		OK,
		ERROR_BLE,
		ERROR_BLE_ADJUST
	};

	/** 全ての端末*/
	public static final int TYPE_ALL = 0;

	/** 指定モデル*/
	public static final int TYPE_MODEL = 1;

	/** 指定端末*/
	public static final int TYPE_MONITOR = 2;


	/** 電源設定*/
	public static final int TARGET_POWER = 0;

	/** 音量設定*/
	public static final int TARGET_VOLUME = 1;

	/** 入出力設定*/
	public static final int TARGET_PORT = 2;

	/** カラーモード*/
	public static final int TARGET_COLOR_MODE = 3;

	/** インポート*/
	public static final int TARGET_IMPORT = 4;

	/** エクスポート*/
	public static final int TARGET_EXPORT = 5;

	/** 通知*/
	public static final int TARGET_NOTIFICATION = 6;

	/** 全ての端末へ共通*/
	public static final int TARGET_COMMON = 99;

	/**
	 * Supplies the readable database that getTargetControlMap queries each time saveDevice
	 * rebuilds the target maps.
	 */
	private SQLiteDbHelper mSQLiteDbHelper;

	private BLEDeviceManager mBLEDeviceManager;
	/**
	 * Outer listener for forwarded BLE manager events. It stays null until
	 * setBLEDeviceManagerCallback is called, so every forward checks it first.
	 */
	private BLEDeviceManagerCallback mBLEDeviceManagerCallback = null;

	/**
	 * Target to main-device address. saveDevice and putDeviceMap only record an address that is
	 * also a key in that target's map in deviceMap.
	 */
	private Map<Integer, String> mainDeviceMap = new ConcurrentHashMap<Integer, String>();

	/**
	 * Target to (address to entity). TARGET_COMMON holds every initialized device, and other
	 * targets hold the subset chosen by control_setting rules or resetTargetDevice. The same
	 * DeviceEntity object is shared across targets, so setDevice or setMode on one is seen in all.
	 * The inner HashMaps are not synchronized, and the writers in this class hold the deviceMap
	 * lock.
	 */
	private Map<Integer, HashMap<String, DeviceEntity>> deviceMap = new ConcurrentHashMap<Integer, HashMap<String, DeviceEntity>>();

	/**
	 * Subscribed, connected devices keyed by address. Entries are added once subscription is done
	 * and removed on disconnect. initDevice works from a copy of its values.
	 */
	private Map<String, BLEDevice> enableBLEDeviceMap =
			Collections.synchronizedMap(new HashMap<String, BLEDevice>());


	/**
	 * Wires the BLE manager's events into this class. Connections are registered locally before
	 * being forwarded, and the other events are passed straight to the outer listener.
	 */
	public DeviceManager(Context context) {
		mSQLiteDbHelper = SQLiteDbHelper.getInstance(context);

		mBLEDeviceManager = new BLEDeviceManager(context, new BLEDeviceManagerCallback() {

			@Override
			public void onConnectDevice(BLEDeviceManager manager, BLEDevice device) {

				// A device enters enableBLEDeviceMap only after subscription. When it is not yet
				// subscribed, registration and forwarding wait for onSubscribe, so the outer
				// listener hears about the connection only then.
				if (device.isSubscribed()) {
					enableBLEDeviceMap.put(device.getAddress(), device);
					// Points existing entities at the new connection object, so a reconnecting
					// device keeps its product name, serial and mode.
					replaceDeviceMap(device);

					if (mBLEDeviceManagerCallback != null) {
						mBLEDeviceManagerCallback.onConnectDevice(manager, device);
					}

				} else {
					device.subscribe(new BLEDeviceCallback() {

						@Override
						public void onSubscribe(BLEDevice subscribedDevice, BLEError error) {
							enableBLEDeviceMap.put(device.getAddress(), device);
							replaceDeviceMap(device);

							if (mBLEDeviceManagerCallback != null) {
								mBLEDeviceManagerCallback.onConnectDevice(manager, device);
							}
						}

						@Override
						public void onUnsubscribe(BLEDevice unsubscribedDevice) {}

					});
				}
			}

			@Override
			public void onDisconnectDevice(BLEDeviceManager manager, BLEDevice device) {
				// Only the enabled map is updated here. The device's entity stays in deviceMap
				// until the next initDevice or saveDevice rebuilds it.
				enableBLEDeviceMap.remove(device.getAddress());

				if (mBLEDeviceManagerCallback != null) {
					mBLEDeviceManagerCallback.onDisconnectDevice(manager, device);
				}
			}

			@Override
			public void onTimeoutDeviceUpdate(BLEDeviceManager manager) {

				if (mBLEDeviceManagerCallback != null) {
					mBLEDeviceManagerCallback.onTimeoutDeviceUpdate(manager);
				}

			}

			@Override
			public void onUpdateState(BLEDeviceManager manager) {

				if (mBLEDeviceManagerCallback != null) {
					mBLEDeviceManagerCallback.onUpdateState(manager);
				}
			}
		});

		// The update starts as soon as this object is built. Events that arrive before
		// setBLEDeviceManagerCallback is called are handled locally but not forwarded.
		getBLEDeviceManager().update(10000L);
	}



	/**
	 * Swaps the BLEDevice inside every entity stored under this address. It acts only when the
	 * address is already known under TARGET_COMMON, so first-time devices are left for initDevice.
	 */
	private void replaceDeviceMap(BLEDevice replaceDevice) {
		synchronized (deviceMap) {
			if (getDeviceMap().containsKey(replaceDevice.getAddress())) {
				// Inside this loop the name deviceMap refers to one target's inner map, not the
				// field.
				for (Map<String, DeviceEntity> deviceMap
						: deviceMap.values()) {
					if (deviceMap.containsKey(replaceDevice.getAddress())) {
						deviceMap.get(replaceDevice.getAddress()).setDevice(replaceDevice);
					}
				}
			}
		}
	}

	public BLEDeviceManager getBLEDeviceManager() {
		return mBLEDeviceManager;
	}

	public void setBLEDeviceManagerCallback(BLEDeviceManagerCallback callback) {
		mBLEDeviceManagerCallback = callback;
	}

	/**
	 * True only when at least one subscribed BLE device exists and the target's map is non-empty.
	 * An entity left from a disconnected device does not count once no BLE device is enabled.
	 */
	public boolean isExistsDevice(int target) {
		if (!isExistsBLEDevice()) {
			return false;
		}

		return !getDeviceMap(target).isEmpty();
	}

	public Map<String, DeviceEntity> getDeviceMap() {
		return getDeviceMap(TARGET_COMMON);
	}

	/**
	 * Returns an unmodifiable copy taken under the lock, so later changes to the maps do not show
	 * in it. A target with no map yields an empty map.
	 */
	public Map<String, DeviceEntity> getDeviceMap(int target) {
		synchronized (deviceMap) {
			if (!deviceMap.containsKey(target)) {
				return Collections.unmodifiableMap(new HashMap<String, DeviceEntity>());
			}

			return Collections.unmodifiableMap(new HashMap<String, DeviceEntity>(
					deviceMap.get(target)));
		}
	}

	/**
	 * Unmodifiable view rather than a copy, so it reflects later connects and disconnects.
	 * Iterating it while those happen is not synchronized.
	 */
	public Map<String, BLEDevice> getBLEDeviceMap() {
		return Collections.unmodifiableMap(enableBLEDeviceMap);
	}

	public boolean isExistsBLEDevice() {
		return !getBLEDeviceMap().isEmpty();
	}

	/**
	 * A target with no map falls back to TARGET_COMMON's main device. Returns null when no main
	 * address is recorded for the lookup or when that address is not in the map looked in.
	 */
	public DeviceEntity getMainDevice(int target) {
		String address = null;

		// A target that has a map uses its own main device even if that map is empty. Only a
		// target with no map at all falls back to TARGET_COMMON.
		if (deviceMap.containsKey(target)) {
			address = mainDeviceMap.get(target);

		} else {
			address = mainDeviceMap.get(TARGET_COMMON);
			target = TARGET_COMMON;
		}

		return getDeviceMap(target).get(address);
	}

	/**
	 * Compares by BLE address, so two entity objects for the same address both count as main. A
	 * null device or a target without a main device gives false.
	 */
	public boolean isMainDevice(int target, DeviceEntity device) {
		synchronized (deviceMap) {
			if (mainDeviceMap.containsKey(target)
					&& (device != null)
					&& mainDeviceMap.get(target).equals(device.getDevice().getAddress())) {
				return true;
			}

			return false;
		}
	}

	/**
	 * Re-runs saveDevice on the current common entities, which re-reads control_setting and
	 * rebuilds every target map. Main devices that are still present are kept.
	 */
	public void resetTargetDevice() {
		saveDevice(getDeviceMap(TARGET_COMMON).values());
	}

	/**
	 * Rebuilds one target from the common list using one rule, without touching control_setting.
	 * The first matching entity in HashMap iteration order becomes main.
	 */
	public void resetTargetDevice(int target, int type, String setting) {
		synchronized (deviceMap) {
			if (deviceMap.containsKey(target)) {
				// The cleared map keeps its key. If no device matches, getMainDevice(target)
				// therefore returns null instead of falling back to TARGET_COMMON.
				deviceMap.get(target).clear();
				mainDeviceMap.remove(target);
			}

			for (DeviceEntity deviceEntity : getDeviceMap(TARGET_COMMON).values()) {
				if (isTargetDevice(type, setting, deviceEntity)) {
					putDeviceMap(target, deviceEntity.getDevice().getAddress(), deviceEntity);
				}
			}
		}
	}

	public void initDevice(DeviceCallback callback) {
		initDevice(new ArrayList<BLEDevice>(enableBLEDeviceMap.values()), callback);
	}

	/**
	 * Builds entities for the given devices and then replaces all maps through saveDevice. Devices
	 * already known under TARGET_COMMON are reused, and others get a serial read first. Each
	 * device is counted once it finishes by any route, and onAllCompleted fires when the count
	 * reaches the list size.
	 */
	private void initDevice(final Collection<BLEDevice> initDeviceList, final DeviceCallback callback) {
		// With no devices, saveDevice on an empty list clears every target and main device before
		// the empty completion is reported.
		if (initDeviceList.isEmpty()) {
			saveDevice(new ArrayList<DeviceEntity>());
			callback.onAllCompleted(new DeviceCompletedEvent());
			return;
		}

		// Snapshot of known entities, used to skip the serial read for addresses seen before.
		final Map<String, DeviceEntity> tmpDeviceMap =
				new HashMap<String, DeviceEntity>();
		if (deviceMap.containsKey(TARGET_COMMON)) {
			tmpDeviceMap.putAll(new HashMap<String, DeviceEntity>(getDeviceMap(TARGET_COMMON)));
		}

		// Counts devices that have finished, whether reused, read, failed or unsubscribed. Its
		// size is compared against initDeviceList to detect the end.
		final List<BLEDevice> defaultDeviceList =
				Collections.synchronizedList(new ArrayList<BLEDevice>());

		final List<DeviceEntity> newDeviceList =
				Collections.synchronizedList(new ArrayList<DeviceEntity>());

		// Devices waiting for a serial read, looked up by address when the reply arrives.
		final Map<String, BLEDevice> enableDeviceMap =
				Collections.synchronizedMap(new HashMap<String, BLEDevice>());

		final DeviceCompletedEvent completedEvent = new DeviceCompletedEvent();

		for (BLEDevice device : initDeviceList) {

			final BLEDevice typeDevice = device;

			BLETaskCallback getDataSerialCallback = new BLETaskCallback() {

				@Override
				public void onTaskCompleted(BLEResponse response) {
					outLogReceive("getDeviceDataSerial", "enqueueGetDataTask", typeDevice, response);

					if (response.getError() != null) {
						// On a failed read the entity has null names and is not added to
						// newDeviceList, so the device is absent from every target after
						// saveDevice.
						DeviceEntity entity = new DeviceEntity(null, null, null,
								enableDeviceMap.get(typeDevice.getAddress()));
						DeviceEvent deviceEvent = new DeviceEvent(response, entity);

						callback.onBLEError(deviceEvent);
						completedEvent.addEvent(deviceEvent);

					} else {
						byte[] getData = response.getData();

						// 先頭8文字がシリアル番号、続く16文字が製品名
						String productName = new String(getData).substring(8, 24).trim();
						String serialNo = new String(getData).substring(0, 8);
						String monitorName = createMonitorName(productName, serialNo);

						DeviceEntity entity = new DeviceEntity(productName, serialNo, monitorName,
								enableDeviceMap.get(typeDevice.getAddress()));

						newDeviceList.add(entity);
					}

					defaultDeviceList.add(typeDevice);

					// Reached by the last device to finish, whichever branch it took. For example,
					// with three devices, the third finished device triggers saveDevice and
					// onAllCompleted.
					if (defaultDeviceList.size() == initDeviceList.size()) {
						saveDevice(newDeviceList);
						defaultDeviceList.clear();
						callback.onAllCompleted(completedEvent);
					}
				}
			};

			// A device already known under TARGET_COMMON keeps its entity and only gets the new
			// connection object, so no request is sent for it.
			if (typeDevice.isSubscribed()) {
				if (tmpDeviceMap.containsKey(typeDevice.getAddress())) {
					DeviceEntity entity = tmpDeviceMap.get(typeDevice.getAddress());
					entity.setDevice(typeDevice);

					newDeviceList.add(entity);
					defaultDeviceList.add(typeDevice);

					if (defaultDeviceList.size() == initDeviceList.size()) {
						saveDevice(newDeviceList);
						defaultDeviceList.clear();
						callback.onAllCompleted(completedEvent);
					}

				} else {
					enableDeviceMap.put(typeDevice.getAddress(), typeDevice);

					// Reads 0xFF00/0x0035, whose reply getDataSerialCallback parses into serial
					// number and product name.
					outLogSend("initDevice", "enqueueGetDataTask", typeDevice, 0xFF00, 0x0035, null);
					typeDevice.enqueueGetDataTask(
							(short) 0xFF00, (short) 0x0035,
							getDataSerialCallback);
				}

			} else {
				// Devices that are not subscribed yet are subscribed first, and the reuse-or-read
				// decision then happens in onSubscribe.
				typeDevice.subscribe(new BLEDeviceCallback() {

					@Override
					public void onSubscribe(BLEDevice device, BLEError error) {
						if (tmpDeviceMap.containsKey(device.getAddress())) {
							DeviceEntity entity = tmpDeviceMap.get(device.getAddress());
							entity.setDevice(device);

							newDeviceList.add(entity);
							defaultDeviceList.add(device);

							if (defaultDeviceList.size() == initDeviceList.size()) {
								saveDevice(newDeviceList);
								defaultDeviceList.clear();
								callback.onAllCompleted(completedEvent);
							}

						} else {
							enableDeviceMap.put(device.getAddress(), device);

							outLogSend("initDevice", "enqueueGetDataTask", device, 0xFF00, 0x0035, null);
							device.enqueueGetDataTask(
									(short) 0xFF00, (short) 0x0035,
									getDataSerialCallback);
						}
					}

					@Override
					public void onUnsubscribe(BLEDevice device) {
						defaultDeviceList.add(device);

						if (defaultDeviceList.size() == initDeviceList.size()) {
							saveDevice(newDeviceList);
							defaultDeviceList.clear();
							callback.onAllCompleted(completedEvent);
						}
					}
				});
			}
		}
	}

	/**
	 * Replaces every target map with the given entities. Each entity goes into TARGET_COMMON, and
	 * into every target whose control_setting rule matches it. A main device from before survives
	 * only if its address is still in that target. Otherwise putDeviceMap makes the first entity
	 * added to the target its main device.
	 */
	private void saveDevice(Collection<DeviceEntity> deviceList) {
		synchronized (deviceMap) {
			// The old main assignments are copied before clearing, because putDeviceMap would
			// otherwise set new ones while the maps are refilled.
			Map<Integer, String> tmpMainDeviveMap = new HashMap<Integer, String>(mainDeviceMap);

			deviceMap.clear();
			mainDeviceMap.clear();

			HashMap<Integer, TMonitorEntity> mMonitorMap =
					this.getTargetControlMap();

			for (DeviceEntity device : deviceList) {
				putDeviceMap(TARGET_COMMON, device.getDevice().getAddress(), device);

				for (TMonitorEntity monitorEntity : mMonitorMap.values()) {
					if (isTargetDevice(monitorEntity.getType(),
							monitorEntity.getSetting(), device)) {
						putDeviceMap(monitorEntity.getTarget(),
								device.getDevice().getAddress(), device);
					}
				}
			}

			// Overwrites the first-added main device with the earlier choice when that address is
			// still in the target. A target no longer in deviceMap loses its main device.
			for (Map.Entry<Integer, String> mainDevice : tmpMainDeviveMap.entrySet()) {

				if (deviceMap.containsKey(mainDevice.getKey())
						&& deviceMap.get(mainDevice.getKey()).containsKey(mainDevice.getValue())) {
					mainDeviceMap.put(mainDevice.getKey(), mainDevice.getValue());
				}
			}
		}
	}

	/**
	 * Applies one control_setting rule. TYPE_ALL matches every device, TYPE_MODEL needs an exact
	 * product name match, and TYPE_MONITOR needs both product name and serial. Any other type
	 * matches nothing.
	 */
	private boolean isTargetDevice(int monitorType, String monitorSetting, DeviceEntity device) {

		boolean isTarget = false;

		switch (monitorType) {
			case TYPE_ALL:
				isTarget = true;
				break;
			case TYPE_MODEL:
				if (device.getProductName().equals(monitorSetting)) {
					isTarget = true;
				}
				break;
			case TYPE_MONITOR:
				if (monitorSetting != null) {

					// Expects the createMonitorName format. For example, "X100 S/N:12345678"
					// splits into "X100 " and "12345678", and both are trimmed before comparing. A
					// setting without "S/N:" has no second element, so indexing [1] throws
					// ArrayIndexOutOfBoundsException.
					String[] productNameSerialNo = monitorSetting.split("S/N:");

					if (device.getProductName().equals(productNameSerialNo[0].trim())
							&& device.getSerialNo().equals(productNameSerialNo[1].trim())) {
						isTarget = true;
					}
				}
				break;
		}

		return isTarget;
	}

	/**
	 * Callers hold the deviceMap lock. The first address added to a target becomes its main device
	 * unless one is already set.
	 */
	private void putDeviceMap(int target, String address, DeviceEntity device) {
		if (!deviceMap.containsKey(target)) {
			deviceMap.put(target, new HashMap<String, DeviceEntity>());
		}

		deviceMap.get(target).put(address, device);

		if (!mainDeviceMap.containsKey(target)) {
			mainDeviceMap.put(target, address);
		}
	}



	/**
	 * Produces "name S/N:serial", the same separator that isTargetDevice splits TYPE_MONITOR
	 * settings on.
	 */
	private String createMonitorName(String productName, String serialNo) {
		String monitorName = productName + " S/N:" + serialNo;
		return monitorName;
	}



	/**
	 * Two-step check: reads 0xff00/0x00b8 and, if the value is non-zero, continues with
	 * checkPowerSave. Every result arrives through onCheckCompleted, except that a null entity
	 * calls onNotDeviceError(null) at once.
	 */
	public void checkPower(DeviceEntity deviceEntity, DeviceCallback callback) {

		if (deviceEntity != null) {
			final DeviceEntity entity = deviceEntity;
			final DeviceCallback checkCallback = callback;

			BLEDevice device = deviceEntity.getDevice();
			outLogSend("checkPower", "enqueueGetDataTask", entity, 0xff00, 0x00b8, null);
			device.enqueueGetDataTask((short) 0xff00, (short) 0x00b8, new BLETaskCallback() {

				@Override
				public void onTaskCompleted(BLEResponse response) {
					outLogReceive("checkPower", "enqueueGetDataTask", entity, response);
					BLEError error = response.getError();
					if (error != null) {
						DeviceEvent event = new DeviceEvent(response, entity);
						event.setPowerCheckResult(PowerCheckResult.ERROR_BLE);
						checkCallback.onCheckCompleted(event);
						return;
					}

					if (response.getValue() != 0) {
						checkPowerSave(entity, checkCallback);
						return;

					} else {
						DeviceEvent event = new DeviceEvent(response, entity);
						event.setPowerCheckResult(PowerCheckResult.ERROR_BLE_ADJUST);
						checkCallback.onCheckCompleted(event);
						return;
					}
				}
			});
			return;
		} else {
			callback.onNotDeviceError(null);
			return;
		}
	}

	/**
	 * Reads 0xff00/0x00c9. Any value except 2 gives OK, so both 0 and 1 are OK and 2 gives
	 * ERROR_BLE_ADJUST. A null entity throws a NullPointerException here, unlike in checkPower.
	 */
	public void checkPowerSave(DeviceEntity deviceEntity, DeviceCallback callback) {

		final DeviceEntity entity = deviceEntity;
		final DeviceCallback checkCallback = callback;

		BLEDevice device = deviceEntity.getDevice();
		outLogSend("checkPowerSave", "enqueueGetDataTask", entity, 0xff00, 0x00c9, null);
		device.enqueueGetDataTask((short) 0xff00, (short) 0x00c9, new BLETaskCallback() {

			@Override
			public void onTaskCompleted(BLEResponse response) {
				outLogReceive("checkPowerSave", "enqueueGetDataTask", entity, response);
				BLEError error = response.getError();
				DeviceEvent event = new DeviceEvent(response, entity);
				if (error != null) {
					event.setPowerCheckResult(PowerCheckResult.ERROR_BLE);
					checkCallback.onCheckCompleted(event);
					return;
				}

				if (response.getValue() != 2) {
					event.setPowerCheckResult(PowerCheckResult.OK);
					checkCallback.onCheckCompleted(event);
					return;

				} else {
					event.setPowerCheckResult(PowerCheckResult.ERROR_BLE_ADJUST);
					checkCallback.onCheckCompleted(event);
					return;
				}
			}
		});
	}

	public void getDeviceData(short usagePage, short usageID, DeviceCallback callback) {
		getDeviceData(TARGET_COMMON, usagePage, usageID, callback);
	}

	/**
	 * Uses the target's main device, or calls onNotDeviceError(null) when getMainDevice finds
	 * none.
	 */
	public void getDeviceData(int target, short usagePage, short usageID, DeviceCallback callback) {
		DeviceEntity entity = getMainDevice(target);

		if (entity != null) {
			getDeviceData(entity, usagePage, usageID, callback);

		} else {
			callback.onNotDeviceError(null);
		}
	}

	/**
	 * Wraps a bare device in an entity with null product name, serial and monitor name, so callers
	 * get no naming data back in the event.
	 */
	public void getDeviceData(BLEDevice device, short usagePage, short usageID, DeviceCallback callback) {
		DeviceEntity entity = new DeviceEntity(null, null, null, device);

		getDeviceData(entity, usagePage, usageID, callback);
	}

	/**
	 * Calls onGetCompleted exactly once with the response, even on a BLE error. Errors are not
	 * routed to onBLEError, and onAllCompleted is not called.
	 */
	public void getDeviceData(final DeviceEntity entity, short usagePage, short usageID, final DeviceCallback callback) {

		outLogSend("getDeviceData", "enqueueGetDataTask", entity, usagePage, usageID, null);
		entity.getDevice().enqueueGetDataTask(usagePage, usageID, new BLETaskCallback() {

			@Override
			public void onTaskCompleted(BLEResponse response) {
				outLogReceive("getDeviceData", "enqueueGetDataTask", entity, response);

				DeviceEvent event = new DeviceEvent(response, entity);
				callback.onGetCompleted(event);
			}
		});
	}

	/**
	 * Reads the mode at 0xff00/0x00f3 first and reads the requested usage only when it equals the
	 * entity's cached mode. A mismatch goes to onModeSyncError and is recorded with addError. Each
	 * path ends with one onAllCompleted.
	 */
	public void getDeviceDataModeSync(int target, final short usagePage, final short usageID, final DeviceCallback callback) {

		final DeviceEntity mainMonitor = getMainDevice(target);

		if (mainMonitor != null) {
			outLogSend("getDeviceDataModeSync", "enqueueGetDataTask", mainMonitor, 0xff00, 0x00f3, null);
			mainMonitor.getDevice().enqueueGetDataTask((short) 0xff00, (short) 0x00f3, new BLETaskCallback() {

				@Override
				public void onTaskCompleted(BLEResponse response) {
					outLogReceive("getDeviceDataModeSync", "enqueueGetDataTask", mainMonitor, response);

					final DeviceCompletedEvent allCompletedEvent = new DeviceCompletedEvent();

					if (response.getError() != null) {
						DeviceEvent event = new DeviceEvent(response, mainMonitor);
						callback.onBLEError(event);
						allCompletedEvent.addEvent(event);
						callback.onAllCompleted(allCompletedEvent);

					} else {
						// Compares against the mode cached in the entity, which syncColorMode
						// sets, not against an earlier read.
						if (mainMonitor.getMode() == response.getValue()) {

							outLogSend("getDeviceDataModeSync", "enqueueGetDataTask", mainMonitor, usagePage, usageID, null);
							mainMonitor.getDevice().enqueueGetDataTask(usagePage, usageID, new BLETaskCallback() {

								@Override
								public void onTaskCompleted(BLEResponse response) {
									outLogReceive("getDeviceDataModeSync", "enqueueGetDataTask", mainMonitor, response);

									DeviceEvent event = new DeviceEvent(response, mainMonitor);
									callback.onGetCompleted(event);
									allCompletedEvent.addEvent(event);
									callback.onAllCompleted(allCompletedEvent);
								}
							});

						} else {
							DeviceEvent event = new DeviceEvent(response, mainMonitor);
							callback.onModeSyncError(event);
							allCompletedEvent.addError(event);
							callback.onAllCompleted(allCompletedEvent);
						}
					}
				}
			});
		} else {
			callback.onNotDeviceError(null);
		}
	}

	/**
	 * Same mode check as getDeviceDataModeSync, but on a match the mode read itself is the
	 * reported data.
	 */
	public void getDeviceDataColorModeSync(int target, final DeviceCallback callback) {

		final DeviceEntity mainMonitor = getMainDevice(target);

		if (mainMonitor != null) {
			outLogSend("getDeviceDataColorModeSync", "enqueueGetDataTask", mainMonitor, 0xff00, 0x00f3, null);
			mainMonitor.getDevice().enqueueGetDataTask((short) 0xff00, (short) 0x00f3, new BLETaskCallback() {

				@Override
				public void onTaskCompleted(BLEResponse response) {
					outLogReceive("getDeviceDataColorModeSync", "enqueueGetDataTask", mainMonitor, response);

					DeviceCompletedEvent event = new DeviceCompletedEvent();

					if (response.getError() != null) {
						DeviceEvent deviceEvent = new DeviceEvent(response, mainMonitor);
						callback.onBLEError(deviceEvent);
						event.addEvent(deviceEvent);
						callback.onAllCompleted(event);

					} else {
						if (mainMonitor.getMode() == response.getValue()) {
							DeviceEvent deviceEvent = new DeviceEvent(response, mainMonitor);
							callback.onGetCompleted(deviceEvent);
							event.addEvent(deviceEvent);
							callback.onAllCompleted(event);

						} else {
							DeviceEvent deviceEvent = new DeviceEvent(response, mainMonitor);
							callback.onModeSyncError(deviceEvent);
							event.addError(deviceEvent);
							callback.onAllCompleted(event);
						}
					}
				}
			});
		} else {
			callback.onNotDeviceError(null);
		}
	}

	public void getDeviceDataAll(short usagePage, short usageID, DeviceCallback callback) {
		getDeviceDataAll(TARGET_COMMON, usagePage, usageID, callback);
	}

	/**
	 * Sends the read to every device in the target at once and reports each reply through
	 * onGetAllCompleted, marking the main device. With an empty target nothing is sent and no
	 * callback fires.
	 */
	public void getDeviceDataAll(
			final int target, short usagePage, short usageID,
			final DeviceCallback callback) {

		final List<DeviceEntity> defaultDeviceList =
				Collections.synchronizedList(new ArrayList<DeviceEntity>());

		final DeviceCompletedEvent event = new DeviceCompletedEvent();

		for (final DeviceEntity entity : getDeviceMap(target).values()) {

			outLogSend("getDeviceDataAll", "enqueueGetDataTask", entity, usagePage, usageID, null);
			entity.getDevice().enqueueGetDataTask(usagePage, usageID, new BLETaskCallback() {

				@Override
				public void onTaskCompleted(BLEResponse response) {
					outLogReceive("getDeviceDataAll", "enqueueGetDataTask", entity, response);

					DeviceEvent deviceEvent = new DeviceEvent(response, entity);
					deviceEvent.setIsMainMonitor(isMainDevice(target, entity));

					callback.onGetAllCompleted(deviceEvent);
					event.addEvent(deviceEvent);
					defaultDeviceList.add(entity);

					// The total is the size of the target's map read at the moment of each reply.
					// For example, with four devices the fourth reply triggers onAllCompleted.
					if (defaultDeviceList.size() == getDeviceMap(target).size()) {
						callback.onAllCompleted(event);
						defaultDeviceList.clear();
					}
				}
			});
		}
	}

	public void getDeviceDataMulti(
			int target,
			DeviceCommandEntity usagePageAndIdCmd,
			DeviceCommandEntity outerImageVideoCmd,
			DeviceCallback callback) {

		DeviceEntity mainEntity = getMainDevice(target);

		if (mainEntity == null) {
			callback.onNotDeviceError(null);
			return;
		}

		getDeviceDataMulti(mainEntity, target, usagePageAndIdCmd, outerImageVideoCmd, callback);
	}

	public void getDeviceDataMulti(
			DeviceEntity entity, int target,
			DeviceCommandEntity usagePageAndIdCmd,
			DeviceCommandEntity outerImageVideoCmd,
			DeviceCallback callback) {

		getDeviceDataMulti(entity, target, usagePageAndIdCmd, 0, outerImageVideoCmd, new DeviceCompletedEvent(), callback);
	}

	/**
	 * Loops over preset indexes on one device. Each step writes the index to usagePageAndIdCmd,
	 * then reads outerImageVideoCmd and reports the reply with that index. A write error ends the
	 * loop with onBLEError and onAllCompleted.
	 */
	private void getDeviceDataMulti(final DeviceEntity entity,
			final int target,
			DeviceCommandEntity usagePageAndIdCmd,
			final int preset, final DeviceCommandEntity outerImageVideoCmd,
			final DeviceCompletedEvent completedEvent,
			final DeviceCallback callback) {

		short usagePage = usagePageAndIdCmd.getUsagePage();
		short usageID = usagePageAndIdCmd.getUsageID();
		// The index is sent as one byte, so preset 256 is sent as 0 and 200 as -56.
		byte[] presetData = new byte[]{(byte) preset};

		outLogSend("getDeviceDataMulti", "enqueueSetDataTask", entity, usagePage, usageID, presetData);
		entity.getDevice().enqueueSetDataTask(
				usagePageAndIdCmd.getUsagePage(),
				usagePageAndIdCmd.getUsageID(),
				presetData, new BLETaskCallback() {

			@Override
			public void onTaskCompleted(BLEResponse response) {
				outLogReceive("getDeviceDataMulti", "enqueueSetDataTask", entity, response);

				if (response.getError() != null) {
					DeviceEvent event = new DeviceEvent(response, entity);
					callback.onBLEError(event);
					completedEvent.addEvent(event);
					callback.onAllCompleted(completedEvent);

				} else {

					outLogSend("getDeviceDataMulti", "enqueueGetDataTask", entity, outerImageVideoCmd.getUsagePage(), outerImageVideoCmd.getUsageID(), null);
					entity.getDevice().enqueueGetDataTask(
							outerImageVideoCmd.getUsagePage(),
							outerImageVideoCmd.getUsageID(),
							new BLETaskCallback() {

						@Override
						public void onTaskCompleted(BLEResponse response) {
							outLogReceive("getDeviceDataMulti", "enqueueGetDataTask", entity, response);

							DeviceEvent event = new DeviceEvent(response, entity);
							event.setIndex(preset);
							event.setIsMainMonitor(isMainDevice(target, entity));

							if (response.getError() != null) {
								callback.onBLEError(event);
								completedEvent.addEvent(event);

							} else {
								boolean isContinuance = callback.onGetMultiCompleted(event);
								completedEvent.addEvent(event);
								completedEvent.setIsCancel(!isContinuance);

								// The loop ends when the callback returns false or the value read
								// is 0, 255 or -1. Otherwise it repeats with the next index, for
								// example preset 3 followed by preset 4. A read error calls
								// onBLEError and adds the event, but it neither calls
								// onAllCompleted nor continues.
								if (!isContinuance
										|| response.getValue() == 0) {
									callback.onAllCompleted(completedEvent);

								} else if (!isContinuance
										|| response.getValue() == 255) {
									callback.onAllCompleted(completedEvent);

								} else if (!isContinuance
										|| response.getValue() == -1) {
									callback.onAllCompleted(completedEvent);

								} else {
									getDeviceDataMulti(entity,
											target,
											usagePageAndIdCmd,
											(preset + 1),
											outerImageVideoCmd,
											completedEvent,
											callback);
								}
							}
						}
					});
				}
			}
		});
	}

	public void getDeviceDataSerial(
			int target,
			DeviceCommandEntity[] usageArr,
			DeviceCallback callback) {

		DeviceCompletedEvent completedEvent =
				new DeviceCompletedEvent();

		DeviceEntity mainEntity = getMainDevice(target);
		if (mainEntity == null) {
			callback.onNotDeviceError(null);
			return;
		}

		getDeviceDataSerial(usageArr, 0, mainEntity, completedEvent, callback);
	}

	/**
	 * Reads usageArr in order on one device, starting the next read from the previous reply.
	 * onGetSerialCompleted returning false stops the chain and marks the result cancelled. Errors
	 * are not branched on here and reach the callback inside the event.
	 */
	private void getDeviceDataSerial(
			final DeviceCommandEntity[] usageArr,
			final int usageIndex,
			final DeviceEntity device,
			final DeviceCompletedEvent completedEvent,
			final DeviceCallback callback) {
		// Reached after the last command, or at once for an empty array, which gives
		// onAllCompleted with no events.
		if (usageIndex == usageArr.length) {
			callback.onAllCompleted(completedEvent);
			return;
		}

		outLogSend("getDeviceDataSerial", "enqueueGetDataTask", device, usageArr[usageIndex].getUsagePage(), usageArr[usageIndex].getUsageID(), null);
		device.getDevice().enqueueGetDataTask(
				usageArr[usageIndex].getUsagePage(),
				usageArr[usageIndex].getUsageID(),
				new BLETaskCallback() {

			@Override
			public void onTaskCompleted(BLEResponse response) {
				outLogReceive("getDeviceDataSerial", "enqueueGetDataTask", device, response);

				DeviceEvent event = new DeviceEvent(response, device);
				event.setCommand(usageArr[usageIndex]);

				if (callback.onGetSerialCompleted(event)) {
					completedEvent.addEvent(event);
					getDeviceDataSerial(usageArr, usageIndex+1, device, completedEvent, callback);

				} else {
					completedEvent.addEvent(event);
					completedEvent.setIsCancel(true);
					callback.onAllCompleted(completedEvent);
				}
			}
		});
	}

	public void getFixedDeviceData(short usagePage, short usageID, DeviceCallback callback) {
		getFixedDeviceData(TARGET_COMMON, usagePage, usageID, callback);
	}

	/**
	 * Same flow as getDeviceData with a target, but it uses the fixed-data task. Its response
	 * carries report count, size and logical range, as outLogReceive shows.
	 */
	public void getFixedDeviceData(int target, short usagePage, short usageID, DeviceCallback callback) {
		DeviceEntity entity = getMainDevice(target);

		if (entity != null) {

			outLogSend("getFixedDeviceData", "enqueueGetFixedDataTask", entity, usagePage, usageID, null);
			entity.getDevice().enqueueGetFixedDataTask(usagePage, usageID, new BLETaskCallback() {

				@Override
				public void onTaskCompleted(BLEResponse response) {
					outLogReceive("getFixedDeviceData", "enqueueGetFixedDataTask", entity, response);

					DeviceEvent event = new DeviceEvent(response, entity);
					callback.onGetCompleted(event);
				}
			});

		} else {
			callback.onNotDeviceError(null);
		}
	}



	public void setDeviceData(short usagePage, short usageID, byte[] data, DeviceCallback callback) {
		setDeviceData(TARGET_COMMON, usagePage, usageID, data, callback);
	}

	/**
	 * Writes the same data to every device in the target at once, marking the main device in each
	 * event. onAllCompleted fires when the reply count equals the current map size. An empty
	 * target sends nothing and fires no callback.
	 */
	public void setDeviceData(int target, short usagePage, short usageID, byte[] data, DeviceCallback callback) {

		final List<DeviceEntity> defaultDeviceList =
				Collections.synchronizedList(new ArrayList<DeviceEntity>());

		final DeviceCompletedEvent event = new DeviceCompletedEvent();

		for (final DeviceEntity entity : getDeviceMap(target).values()) {

			outLogSend("setDeviceData", "enqueueSetDataTask", entity, usagePage, usageID, data);
			entity.getDevice().enqueueSetDataTask(usagePage, usageID, data, new BLETaskCallback() {

				@Override
				public void onTaskCompleted(BLEResponse response) {
					outLogReceive("setDeviceData", "enqueueSetDataTask", entity, response);

					boolean isMainDevice = isMainDevice(target, entity);
					DeviceEvent deviceEvent = new DeviceEvent(response, entity);
					deviceEvent.setIsMainMonitor(isMainDevice);
					callback.onSetCompleted(deviceEvent);
					event.addEvent(deviceEvent);
					defaultDeviceList.add(entity);

					if (defaultDeviceList.size() == getDeviceMap(target).size()) {
						defaultDeviceList.clear();
						callback.onAllCompleted(event);
					}
				}
			});
		}
	}

	/**
	 * Single-device write that still wraps its one event in a DeviceCompletedEvent, so callers get
	 * the same onSetCompleted then onAllCompleted sequence as the fan-out form.
	 */
	public void setDeviceData(DeviceEntity entity, final int target, short usagePage, short usageID, byte[] data, final DeviceCallback callback) {

		outLogSend("setDeviceData", "enqueueSetDataTask", entity, usagePage, usageID, data);
		entity.getDevice().enqueueSetDataTask(usagePage, usageID, data, new BLETaskCallback() {

			@Override
			public void onTaskCompleted(BLEResponse response) {
				outLogReceive("setDeviceData", "enqueueSetDataTask", entity, response);

				boolean isMainDevice = isMainDevice(target, entity);
				DeviceEvent deviceEvent = new DeviceEvent(response, entity);
				deviceEvent.setIsMainMonitor(isMainDevice);
				callback.onSetCompleted(deviceEvent);

				DeviceCompletedEvent event = new DeviceCompletedEvent();
				event.addEvent(deviceEvent);

				callback.onAllCompleted(event);
			}
		});
	}

	public void setDeviceDataSerial(DeviceCommandEntity[] usageArr, DeviceCallback callback) {
		setDeviceDataSerial(TARGET_COMMON, usageArr, callback);
	}

	/**
	 * Works on a snapshot array of the target's devices, so the order is fixed for the whole run.
	 * An empty target calls onNotDeviceError(null).
	 */
	public void setDeviceDataSerial(int target, DeviceCommandEntity[] usageArr, DeviceCallback callback) {

		DeviceCompletedEvent completedEvent =
				new DeviceCompletedEvent();

		Map<String, DeviceEntity> map = getDeviceMap(target);

		DeviceEntity[] devices =
				map.values().toArray(new DeviceEntity[map.values().size()]);


		if (devices.length == 0) {
			callback.onNotDeviceError(null);
			return;
		}

		setDeviceDataSerial(usageArr, 0, devices, 0, completedEvent, callback);
	}

	/**
	 * Runs every command on one device before moving to the next. With two devices and three
	 * commands the order is d0c0, d0c1, d0c2, d1c0, d1c1, d1c2. A false return from
	 * onSetSerialCompleted cancels the remaining writes on all devices.
	 */
	private void setDeviceDataSerial(final DeviceCommandEntity[] usageArr,
			final int usageIndex,
			final DeviceEntity[] deviceArr,
			final int deviceIndex,
			final DeviceCompletedEvent completedEvent,
			final DeviceCallback callback) {

		if (usageIndex == usageArr.length) {

			// After the last device, the run completes. Otherwise the command index resets to 0
			// and the device index advances.
			if (deviceIndex == deviceArr.length -1) {
				callback.onAllCompleted(completedEvent);

			} else {
				setDeviceDataSerial(usageArr, 0, deviceArr, deviceIndex+1, completedEvent, callback);
			}
			return;
		}

		outLogSend("setDeviceDataSerial", "enqueueSetDataTask", deviceArr[deviceIndex], usageArr[usageIndex].getUsagePage(), usageArr[usageIndex].getUsageID(), usageArr[usageIndex].getData());
		deviceArr[deviceIndex].getDevice().enqueueSetDataTask(
				usageArr[usageIndex].getUsagePage(),
				usageArr[usageIndex].getUsageID(),
				usageArr[usageIndex].getData(),
				new BLETaskCallback() {

			@Override
			public void onTaskCompleted(BLEResponse response) {
				outLogReceive("setDeviceDataSerial", "enqueueSetDataTask", deviceArr[deviceIndex], response);

				DeviceEvent event = new DeviceEvent(response, deviceArr[deviceIndex]);
				event.setCommand(usageArr[usageIndex]);

				completedEvent.addEvent(event);

				if (callback.onSetSerialCompleted(event)) {

					setDeviceDataSerial(usageArr, usageIndex+1, deviceArr, deviceIndex, completedEvent, callback);

				} else {
					completedEvent.setIsCancel(true);
					callback.onAllCompleted(completedEvent);
				}
			}
		});
	}

	/**
	 * For each device in the target, reads the mode at 0xff00/0x00f3. Devices whose mode equals
	 * the main device's cached mode get setData written only when changeValueFlg is true.
	 * Mismatches are recorded with addError. Every device is counted whatever the outcome, so
	 * onAllCompleted fires once all have answered.
	 */
	public void setDeviceDataModeSync(
			final boolean changeValueFlg, int target,
			final short usagePage, final short usageID,
			final byte[] setData, final DeviceCallback callback) {

		final List<DeviceEntity> defaultDeviceList =
				Collections.synchronizedList(new ArrayList<DeviceEntity>());

		final DeviceEntity mainEntity = getMainDevice(target);

		final DeviceCompletedEvent completedEvent = new DeviceCompletedEvent();

		for (final DeviceEntity entity : getDeviceMap(target).values()) {

			final boolean isMainMonitor = isMainDevice(target, entity);

			outLogSend("setDeviceDataModeSync", "enqueueGetDataTask", entity, 0xff00, 0x00f3, null);
			entity.getDevice().enqueueGetDataTask((short) 0xff00, (short) 0x00f3, new BLETaskCallback() {

				@Override
				public void onTaskCompleted(BLEResponse response) {
					outLogReceive("setDeviceDataModeSync", "enqueueGetDataTask", entity, response);

					if (response.getError() != null) {
						DeviceEvent event = new DeviceEvent(response, entity);
						event.setIsMainMonitor(isMainMonitor);

						callback.onBLEError(event);
						completedEvent.addEvent(event);

						defaultDeviceList.add(entity);
						if (defaultDeviceList.size() == getDeviceMap(target).size()) {
							callback.onAllCompleted(completedEvent);
							defaultDeviceList.clear();
						}

					} else {
						// Every device is compared with the main entity's cached mode, not its own
						// cache. This keeps the write to devices that share the main device's
						// mode.
						if (mainEntity.getMode() == response.getValue()) {

							if (changeValueFlg) {
								outLogSend("setDeviceDataModeSync", "enqueueSetDataTask", entity, usagePage, usageID, setData);
								entity.getDevice().enqueueSetDataTask(usagePage, usageID, setData, new BLETaskCallback() {

									@Override
									public void onTaskCompleted(BLEResponse response) {
										outLogReceive("setDeviceDataModeSync", "enqueueSetDataTask", entity, response);

										DeviceEvent event = new DeviceEvent(response, entity);
										event.setIsMainMonitor(isMainMonitor);
										callback.onSetCompleted(event);
										completedEvent.addEvent(event);

										defaultDeviceList.add(entity);
										if (defaultDeviceList.size() == getDeviceMap(target).size()) {
											callback.onAllCompleted(completedEvent);
											defaultDeviceList.clear();
										}
									}
								});

							} else {

								defaultDeviceList.add(entity);
								if (defaultDeviceList.size() == getDeviceMap(target).size()) {
									callback.onAllCompleted(completedEvent);
									defaultDeviceList.clear();
								}
							}

						} else {
							DeviceEvent event = new DeviceEvent(response, entity);
							event.setIsMainMonitor(isMainMonitor);

							// Mismatches are recorded for every device, but only the main device's
							// mismatch reaches onModeSyncError.
							if (isMainMonitor) {
								callback.onModeSyncError(event);
							}
							completedEvent.addError(event);

							defaultDeviceList.add(entity);
							if (defaultDeviceList.size() == getDeviceMap(target).size()) {
								callback.onAllCompleted(completedEvent);
								defaultDeviceList.clear();
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Reads the current mode from the color-mode main device to confirm it answers, then stores
	 * colorMode in its cache. If the target has more than one device, colorMode is written to all
	 * of them through setDeviceData with the caller's callback, so completion comes from that
	 * fan-out.
	 */
	public void syncColorMode(final int colorMode, final DeviceCallback callback) {

		final DeviceCompletedEvent completedEvent = new DeviceCompletedEvent();

		if (getMainDevice(TARGET_COLOR_MODE) == null) {
			callback.onNotDeviceError(null);
			return;
		}

		getDeviceData(TARGET_COLOR_MODE, (short) 0xff00, (short) 0x00f3, new DeviceCallback() {

			@Override
			public void onGetCompleted(DeviceEvent event) {
				BLEResponse response = event.getResponse();
				DeviceEntity device = event.getEntity();

				if (response.getError() == null) {
					// The cache takes the requested mode, not the value just read.
					device.setMode(colorMode);

					// With a single device, only the cached mode changes and nothing is written.
					// The caller gets the read event in onAllCompleted.
					if (getDeviceMap(TARGET_COLOR_MODE).size() > 1) {
						byte[] setData = new byte[]{(byte) device.getMode()};

						setDeviceData(
								TARGET_COLOR_MODE,
								(short) 0xff00,
								(short) 0x00f3, setData, callback);

					} else {
						completedEvent.addEvent(event);
						callback.onAllCompleted(completedEvent);
					}

				} else {
					callback.onBLEError(event);
					completedEvent.addEvent(event);
					callback.onAllCompleted(completedEvent);
				}
			}
		});
	}



	public void setDeviceDataMulti(
			int target,
			DeviceCommandEntity usagePageAndIdCmd,
			DeviceCommandEntity settingCmd,
			List<byte[]> dataList,
			DeviceCallback callback) {

		DeviceEntity mainEntity = getMainDevice(target);

		if (mainEntity == null) {
			callback.onNotDeviceError(null);
			return;
		}

		setDeviceDataMulti(mainEntity, target, usagePageAndIdCmd, settingCmd, dataList, callback);
	}

	public void setDeviceDataMulti(
			DeviceEntity entity, int target,
			DeviceCommandEntity usagePageAndIdCmd,
			DeviceCommandEntity settingCmd,
			List<byte[]> dataList,
			DeviceCallback callback) {

		setDeviceDataMulti(entity, target, usagePageAndIdCmd, settingCmd, dataList, 0, new DeviceCompletedEvent(), callback);
	}

	/**
	 * For each entry in dataList, writes the entry's index as one byte to usagePageAndIdCmd, then
	 * writes the entry itself to settingCmd. With three entries the writes are [0], d0, [1], d1,
	 * [2], d2, and then onAllCompleted. An error at either write, or a false return from
	 * onSetMultiCompleted, ends the loop early.
	 */
	private void setDeviceDataMulti(
			final DeviceEntity entity, final int target,
			DeviceCommandEntity usagePageAndIdCmd,
			final DeviceCommandEntity settingCmd,
			final List<byte[]> dataList,
			final int setIndex,
			final DeviceCompletedEvent completedEvent,
			final DeviceCallback callback) {

		// An empty list completes at once with no writes.
		if (dataList.size() == setIndex) {
			callback.onAllCompleted(completedEvent);
			return;
		}

		short usagePage = usagePageAndIdCmd.getUsagePage();
		short usageID = usagePageAndIdCmd.getUsageID();
		byte[] presetData = new byte[]{(byte) setIndex};

		outLogSend("setDeviceDataMulti", "enqueueSetDataTask", entity, usagePage, usageID, presetData);
		entity.getDevice().enqueueSetDataTask(
				usagePageAndIdCmd.getUsagePage(),
				usagePageAndIdCmd.getUsageID(),
				presetData, new BLETaskCallback() {

			@Override
			public void onTaskCompleted(BLEResponse response) {
				outLogReceive("setDeviceDataMulti", "enqueueSetDataTask", entity, response);

				if (response.getError() != null) {
					DeviceEvent event = new DeviceEvent(response, entity);
					callback.onBLEError(event);
					completedEvent.addEvent(event);
					callback.onAllCompleted(completedEvent);

				} else {
					outLogSend("setDeviceDataMulti", "enqueueSetDataTask", entity, settingCmd.getUsagePage(), settingCmd.getUsageID(), dataList.get(setIndex));
					entity.getDevice().enqueueSetDataTask(
							settingCmd.getUsagePage(),
							settingCmd.getUsageID(),
							dataList.get(setIndex), new BLETaskCallback() {

						@Override
						public void onTaskCompleted(BLEResponse response) {
							outLogReceive("setDeviceDataMulti", "enqueueSetDataTask", entity, response);

							if (response.getError() != null) {
								DeviceEvent event = new DeviceEvent(response, entity);
								callback.onBLEError(event);
								completedEvent.addEvent(event);
								callback.onAllCompleted(completedEvent);

							} else {
								DeviceEvent event = new DeviceEvent(response, entity);
								event.setIndex(setIndex);
								event.setIsMainMonitor(isMainDevice(target, entity));

								if (callback.onSetMultiCompleted(event)) {
									completedEvent.addEvent(event);
									setDeviceDataMulti(entity, target,
											usagePageAndIdCmd,
											settingCmd, dataList,
											(setIndex + 1), completedEvent, callback);

								} else {
									completedEvent.addEvent(event);
									completedEvent.setIsCancel(true);
									callback.onAllCompleted(completedEvent);
								}
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Loads every control_setting row as a rule keyed by target. A later row with the same target
	 * replaces an earlier one, so each target has at most one rule.
	 */
	private HashMap<Integer, TMonitorEntity> getTargetControlMap() {

		HashMap<Integer, TMonitorEntity> targetMap = new HashMap<Integer, TMonitorEntity>();

		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
		ControlSetting controlSettingTable = new ControlSetting(db);
		Cursor control_setting_cursor = controlSettingTable.selectAll();

		boolean next = control_setting_cursor.moveToFirst();
		while (next) {
			// 0: target, 1: type, 2: setting
			TMonitorEntity targetEntity = new TMonitorEntity(
					control_setting_cursor.getInt(0),
					control_setting_cursor.getInt(1),
					control_setting_cursor.getString(2));

			targetMap.put(targetEntity.getTarget(), targetEntity);

			next = control_setting_cursor.moveToNext();
		}

		control_setting_cursor.close();
		// The database is opened and closed on each call, and saveDevice calls this under the
		// deviceMap lock.
		db.close();

		return targetMap;
	}

	/**
	 * One control_setting rule: which target it fills, the match type (TYPE_ALL, TYPE_MODEL or
	 * TYPE_MONITOR) and the setting text that type compares against.
	 */
	private class TMonitorEntity {

		private int target;

		private int type;

		private String setting;

		public TMonitorEntity(int target, int type, String setting) {
			this.target = target;
			this.type = type;
			this.setting = setting;
		}

		public int getTarget() {
			return target;
		}

		public int getType() {
			return type;
		}

		public String getSetting() {
			return setting;
		}

	}

	/**
	 * Returns without building anything when any argument is null, including sendData, before
	 * delegating to the BLEDevice overload.
	 */
	private void outLogSend(String superName, String methodName, DeviceEntity deviceEntity, int pageId, int usageId, byte[] sendData, String... otherParams) {
		if ((superName == null)
				|| (methodName == null)
				|| (deviceEntity == null)
				|| (sendData == null)
				|| (otherParams == null)) {
			return;
		}

		outLogSend(superName, methodName, deviceEntity.getDevice(), pageId, usageId, sendData, otherParams);
	}

	/**
	 * Builds a colon-separated trace of the request, with pageId and usageId in hex and each data
	 * byte in hex.
	 */
	private void outLogSend(String superName, String methodName, BLEDevice device, int pageId, int usageId, byte[] sendData, String... otherParams) {
		if (!Log.isLoggable(TAG, Log.DEBUG)) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(superName);
		sb.append(":");
		sb.append(methodName);
		sb.append(":send");

		if (device != null) {
			sb.append(":deviceName=");
			sb.append(device.getName());
		}

		sb.append(":pageId=");
		sb.append(Integer.toHexString(pageId));
		sb.append(":usageId=");
		sb.append(Integer.toHexString(usageId));

		if (sendData != null) {
			sb.append(":data=");
			for (byte b : sendData) {
				// Each byte is sign-extended and not padded, so 5 becomes "5", 0x1A becomes "1a",
				// and -1 becomes "ffffffff".
				sb.append(Integer.toHexString(b));
			}
		}

		if (otherParams != null) {
			sb.append(":otherParam=");
			for (String otherParam: otherParams) {
				sb.append(otherParam);
			}
		}

	}

	/**
	 * Delegates with the entity's BLEDevice. Unlike the send overload, it does no null checks
	 * first.
	 */
	private void outLogReceive(String superName, String methodName, DeviceEntity deviceEntity, BLEResponse response, String... otherParams) {
		outLogReceive(superName, methodName, deviceEntity.getDevice(), response, otherParams);
	}

	/**
	 * Builds a receive trace with the device name, the task's usage page and ID in hex, any data
	 * bytes, and any fixed-data fields or error code and message present in the response.
	 */
	private void outLogReceive(String superName, String methodName, BLEDevice device, BLEResponse response, String... otherParams) {
		if (!Log.isLoggable(TAG, Log.DEBUG)) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(superName);
		sb.append(":");
		sb.append(methodName);
		sb.append(":deviceName=");
		sb.append(device.getName());
		sb.append(":recv");

		if (response != null) {

			if (response.getTask() != null) {
				sb.append(":pageId=");
				sb.append(Integer.toHexString(response.getTask().getUsagePage()));
				sb.append(":usageId=");
				sb.append(Integer.toHexString(response.getTask().getUsageID()));
			}

			if (response.getData() != null) {
				sb.append(":data=");
				byte[] recvData = response.getData();
				for (byte b : recvData) {
					sb.append(Integer.toHexString(b));
				}
			}
			// Only fixed-data replies from enqueueGetFixedDataTask fill these fields, so ordinary
			// reads skip this block.
			if (response.getFixedData() != null) {
				sb.append(":reportCount=");
				sb.append(response.getFixedData().getReportCount());
				sb.append(":reportSize=");
				sb.append(response.getFixedData().getReportSize());
				sb.append(":logicalMax=");
				sb.append(response.getFixedData().getLogicalMax());
				sb.append(":logicalMin=");
				sb.append(response.getFixedData().getLogicalMin());
			}
			if (response.getError() != null) {
				sb.append(":errorCode=");
				sb.append(response.getError().getErrorCode());
				sb.append(":errorMessage=");
				sb.append(response.getError().getMessage());
			}
		}

		if (otherParams != null) {
			sb.append(":otherParam=");
			for (String otherParam: otherParams) {
				sb.append(otherParam);
			}
		}

	}
}
