package com.garrolor.g_ignitionmobile.fragment.Information;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.SwitchCompat;
import android.widget.Button;
import android.widget.ListView;
import com.garrolor.blemctrl.BLEError;
import com.garrolor.blemctrl.BLEResponse;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.BackKeyListener;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.AppCallbackImpl;
import com.garrolor.g_ignitionmobile.base.BaseFragment;
import com.garrolor.g_ignitionmobile.base.DeviceCallbackImpl;
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.common.DeviceEntity;
import com.garrolor.g_ignitionmobile.common.DeviceEvent;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.database.table.IconTransferInfo;
import com.garrolor.g_ignitionmobile.database.table.PurchaseInfo;
import com.garrolor.g_ignitionmobile.dialog.CustomProgressDialog;
import com.garrolor.g_ignitionmobile.dialog.SendSelectDialog;
import com.garrolor.g_ignitionmobile.dialog.TargetSettingPickerDialog2;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;
import org.apache.commons.codec.binary.Hex;

public class InformationFragment extends BaseFragment implements
		TargetSettingPickerDialog2.OnOkClickListener, IconSetFragment.OnListClickListener,
		IconSelectFragment.OnItemClickListener, SendSelectDialog.OnSelectClickListener,
		BackKeyListener, CustomProgressDialog.OnStopResumeClickListener {

	private int SEND_BLE_CMD_MAX_CNT;

	private String FACTORY_FREE_AREA_MOBILE = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";

	public static int IMAGE_WRITE_MODE_ON = 1;

	private static String purchasedIconset;

	public Activity mActivity;

	private int beforePercent;

	private SwitchCompat switchNotification;

	private ListView listIconSet;

	private ListView listApp;

	private Button btnTransfer;

	private CustomProgressDialog dialog;

	private CustomProgressDialog sendDialog;

	private MobileApplication mobileApplication;

	private SQLiteDbHelper mSQLiteDbHelper;

	private int sendPcCancelDialog = 0;

	private int loginHistory = 0;

	private int iconSetIdResume = 0;

	private int sendBleMaxRemainTime = 0;

	private int SendIconType = 0;

	private int SEND_ICON_TYPE_PC_CANCEL = 3;

	/**
	 *
	 * PurchaseInfoのDB情報の全取得。
	 **/
	private void SelectPurchaseInfoDB() {

		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

		String sql = "SELECT "
				+ PurchaseInfo.Column.PRODUCT_ID.getColumnName()
				+ ", "
				+ PurchaseInfo.Column.SERVER_ID.getColumnName()
				+ ", "
				+ PurchaseInfo.Column.ITEM_NAME.getColumnName()
				+ ", "
				+ PurchaseInfo.Column.ITEM_DETAIL.getColumnName()
				+ " FROM "
				+ PurchaseInfo.TABLE_NAME
				+ " ORDER BY "
				+ PurchaseInfo.Column.SERVER_ID.getColumnName();

		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null && cursor.getCount() > 0
				&& cursor.getColumnCount() >= 4) {
			// The string is only rebuilt when rows exist. On an empty table the static field keeps
			// its earlier value, which is null before the first load. The field is shared by every
			// instance.
			purchasedIconset = "";
			boolean islast = cursor.moveToFirst();

			while (islast) {

				// Column 1 is SERVER_ID. The result is a comma-joined list in SERVER_ID order, and
				// the trailing comma is cut off below.
				purchasedIconset += cursor.getString(1);
				purchasedIconset += ",";
				islast = cursor.moveToNext();
			}
			purchasedIconset = purchasedIconset.substring(0, purchasedIconset.length() - 1);
		}
		db.close();
		return;
	}

	/***
	 * プロファイル文字列から指定タグの値を取得
	 */
	private String splitProfile(String data, String targetTag) {

		String tagType = "";
		String tagVal = "";
		String matchVal = "";
		String tagArray[];
		List<String> dataList = new ArrayList<String>();
		List<String> tagList = new ArrayList<String>();

		tagArray = data.split(",");
		int pos = 0;
		int tagLen = 0;
		// The data is comma-separated: a tag, a decimal length, then that many value tokens, which
		// are joined into one string. For example "01,2,ab,cd,02,1,ef" with target "01" returns
		// "abcd". When a tag repeats, the last match wins; with no match the result is "". A
		// non-decimal length throws, and so does a length that runs past the end.
		for (int i = 0; i < tagArray.length; i = i + 2 + tagLen) {

			if (!tagArray[pos].equals("ff")) {

				tagList.add(tagArray[pos]);
				tagType = tagArray[pos];
				pos++;
				tagLen = Integer.parseInt(tagArray[pos]);
				pos++;
				for (int j = 0; j < tagLen; j++) {
					if (j >= 1) {
						tagVal += tagArray[pos + j];
					} else {
						tagVal = tagArray[pos + j];
					}
				}

				dataList.add(tagVal);

				pos += tagLen;
				if (tagType.equals(targetTag)) {
					matchVal = tagVal;
				}
			}
		}
		return matchVal;
	}

	/***
	 * アニメーション対応フラグをビットごとのリストへ変換
	 */
	private List<Boolean> convertSupportAnimationFlg(String supportAnimationFlgByte) {
		// Swaps the two bytes and reads them as one number, so bit i of the result becomes list
		// entry i. For example "0301" becomes 0x0103 = 259, binary "100000011", reversed
		// "110000001", so entries 0, 1 and 8 are true. The list ends at the highest set bit, and a
		// value of 0 gives a single false. Fewer than four characters throws, and non-hex
		// characters make Integer.decode throw.
		String supportAnimationFlg = "0x" + supportAnimationFlgByte.substring(2, 4) + supportAnimationFlgByte.substring(0, 2);
		int supportAnimationFlgInt = Integer.decode(supportAnimationFlg);
		String supportAnimationFlgInt2BinaryStr = Integer.toBinaryString(supportAnimationFlgInt);
		// 下位ビットから順に並べる
		StringBuffer StringBuff = new StringBuffer(supportAnimationFlgInt2BinaryStr);
		supportAnimationFlgInt2BinaryStr = StringBuff.reverse().toString();
		List<Boolean> supportAnimationFlgList = new ArrayList<Boolean>();
		for (int i = 0; i < supportAnimationFlgInt2BinaryStr.length(); i++) {
			if (supportAnimationFlgInt2BinaryStr.substring(i, i + 1).equals("1")) {
				supportAnimationFlgList.add(true);
			} else {
				supportAnimationFlgList.add(false);
			}
		}
		return supportAnimationFlgList;
	}

	/***
	 * BLE送信のバイナリデータ編集
	 */
	private byte[] reConvertAppId(String tagValue, String pathStr) {
		String pathHex = tagValue;
		for (int i = 1; i <= 255; i++) {
			if (i <= pathStr.length()) {
				pathHex += new String(Hex.encodeHex(pathStr.substring(i - 1, i).getBytes()));
			} else {
				pathHex += "00";
			}
		}
		return AppUtils.asByteArray(pathHex);
	}

	/***
	 * ICONSET_ID　リトルエンディアン変換
	 */
	private int convertIconSetId(byte[] data) {
		String str = AppUtils.byteToString(data);
		List<String> dataList = new ArrayList<String>();
		dataList.add(str.substring(0, 16));
		dataList.add(str.substring(16, 32));
		// Each pair of characters is taken as one byte. Bytes 12 to 15 are read in reverse order,
		// little-endian. For example 01 02 00 00 gives "0x00000201" = 513. The input needs at
		// least 32 characters. A result above 0x7FFFFFFF makes Integer.decode throw instead of
		// wrapping.
		String idStr = dataList.get(1).substring(14, 16) + dataList.get(1).substring(12, 14) + dataList.get(1).substring(10, 12) + dataList.get(1).substring(8, 10);
		idStr = "0x" + idStr;
		return Integer.decode(idStr);
	}

	private String calcPercent(int sendCnt) {

		BigDecimal sendCntB = new BigDecimal(sendCnt);
		BigDecimal maxCntB = new BigDecimal(SEND_BLE_CMD_MAX_CNT);

		// Dividing to two decimals with ROUND_DOWN keeps the percentage whole and never rounds up.
		// For example 37 of 120 gives 0.30, so 30. The maximum count must not be zero, or the
		// division throws.
		int calcPercentFromDb = Integer.parseInt(sendCntB.divide(maxCntB, 2, BigDecimal.ROUND_DOWN)
				.multiply(new BigDecimal(100)).setScale(0).toString());

		String sendPercent;

		// At 100 or more, the last value below 100 is shown again, so this display never reaches
		// 100.
		if(calcPercentFromDb >= 100){
			sendPercent = Integer.toString(beforePercent);
		} else {
			sendPercent = sendCntB.divide(maxCntB, 2, BigDecimal.ROUND_DOWN)
					.multiply(new BigDecimal(100)).setScale(0).toString();
			beforePercent = calcPercentFromDb;
		}

		sendDialog.setTextRemainTime(calcRemainTime(sendPercent));

		return sendPercent;
	}

	/**
	 * アイコンセット転送の残り時間の算出
	 */
	private String calcRemainTime(String percentage) {

		BigDecimal percentageB = new BigDecimal(percentage);

		BigDecimal maxRemainTimeB = new BigDecimal(sendBleMaxRemainTime);

		// The per-percent share is rounded up to hundredths, and the elapsed time is rounded up to
		// whole seconds (rounding mode 0). For example 125 s at 30% gives 1.25 × 30 = 37.50, so
		// 38, leaving 87 s, shown as "00:01:27".
		int calcTime = sendBleMaxRemainTime - Integer.parseInt(maxRemainTimeB.divide(new BigDecimal(100), 2, BigDecimal.ROUND_UP)
				.multiply(percentageB).setScale(0, 0).toString());
		String timeText = "";
		if (calcTime <= 0) {
			timeText = "00:00:00";
		} else {
			// Hours are not capped, so they can show more than two digits.
			timeText = String.format("%02d:%02d:%02d", calcTime / 3600, calcTime % 3600 / 60, calcTime % 60);
		}

		return timeText;
	}

	/***
	 * アイコンセット転送状態・世代IDの更新
	 *
	 * @param sendFlg
	 * @param iconsetId
	 */
	private void updateIconTransferInfoDB(int sendFlg, int iconsetId) {

		SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();

		// There is no WHERE clause, so every row gets these values. The table is handled as a
		// single row.
		String sql = " UPDATE " + IconTransferInfo.TABLE_NAME + " SET "
				+ IconTransferInfo.Column.SEND_FLG.getColumnName() + " = ? " + " , " + IconTransferInfo.Column.ICONSET_ID.getColumnName() + " = ?";

		SQLiteStatement stmt = db.compileStatement(sql);

		stmt.bindLong(1, sendFlg);
		stmt.bindLong(2, iconsetId);

		stmt.execute();

		db.close();

	}

	/***
	 * アイコンセット転送時イメージ送信フラグの更新
	 *
	 * @param flg
	 */
	private void updateIconTransferInfoDBSendImageFlg(int flg) {

		SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();

		// There is no WHERE clause, so every row gets this flag.
		String sql = " UPDATE " + IconTransferInfo.TABLE_NAME + " SET " + IconTransferInfo.Column.SEND_IMAGE_FLG.getColumnName() + " = ? ";

		SQLiteStatement stmt = db.compileStatement(sql);

		stmt.bindLong(1, flg);

		stmt.execute();

		db.close();

	}

	/**
	 *
	 * IconTransferInfoのDB情報の取得。
	 *
	 * @return true 送信フラグが1の場合
	 */
	private boolean SelectIconTransferInfoDB() {

		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

		boolean iconTransferInfoDB = false;

		String sql = "SELECT "
				+ IconTransferInfo.Column.SEND_FLG.getColumnName()
				+ ", " + IconTransferInfo.Column.ICONSET_ID.getColumnName()
				+ ", " + IconTransferInfo.Column.LOGIN_HISTORY.getColumnName()
				+ " FROM " + IconTransferInfo.TABLE_NAME;

		Cursor cursor = db.rawQuery(sql, null);
		// Only the first row is read. As side effects, the resume iconset ID and the login history
		// are also loaded. With no rows, both fields keep their earlier values and the method
		// returns false.
		if (cursor != null && cursor.getCount() > 0
				&& cursor.getColumnCount() >= 3) {
			cursor.moveToFirst();
			if (cursor.getInt(0) == 1) {
				iconTransferInfoDB = true;
			} else {
				iconTransferInfoDB = false;
			}

			iconSetIdResume = cursor.getInt(1);
			loginHistory = cursor.getInt(2);

			cursor.close();

		}

		db.close();

		return iconTransferInfoDB;

	}

	/**
	 * Shows a progress dialog and checks every device for image write mode. If none is in write
	 * mode, it goes on to checkIconSet. Otherwise it asks whether to cancel the PC transfer. Every
	 * path that ends here sets the transfer button and both lists to match the notification
	 * switch.
	 */
	private void CheckImageWriteMode() {
		final ArrayList<DeviceEntity> mDeviceList;

		mDeviceList = new ArrayList<DeviceEntity>(mobileApplication.getAppDeviceManager().getDeviceMap(6).values());

		sendPcCancelDialog = 0;
		dialog = mobileApplication.getDialog();
		dialog.setTargetFragment(this, 0);

		dialog.setTextContent(getString(R.string.str_dialog_processing));
		dialog.setAllVisible(false);
		dialog.show(getFragmentManager(), "tag");

		// The second flag here means that some device reported write mode.
		startCheckWriteMode(mDeviceList, 0, false, new AppCallbackImpl(this) {

			@Override
			public void onAllCompletedImpl(boolean hasError, boolean cancelFlg) {

				// Dialog and view changes are posted to the UI thread; the completion is not
				// assumed to arrive there.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();

						if (!hasError) {

							if (!cancelFlg) {
								checkIconSet();
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle("");
								builder.setMessage(getResources().getString(R.string.str_InformationFragment_transfer_pc_cancel_ques));
								builder.setPositiveButton(getString(R.string.caption_yes),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {

												// Set before the recheck so that later steps see the
												// PC-cancel transfer type.
												SendIconType = SEND_ICON_TYPE_PC_CANCEL;
												startCheckWriteMode(mDeviceList, 0, false, new AppCallbackImpl(InformationFragment.this) {

													@Override
													public void onAllCompletedImpl(boolean hasError, boolean bImageWriteMode) {

														// If no device reports write mode, including after a
														// read error, this branch does nothing further.
														if (bImageWriteMode) {

															// A fresh copy of the device list is taken before
															// sending the cancel. If no such device exists any
															// more, a BLE error is shown.
															if (mobileApplication.getAppDeviceManager().isExistsDevice(6)) {

																final ArrayList<DeviceEntity> mDeviceList2 = new ArrayList<DeviceEntity>(mobileApplication
																		.getAppDeviceManager().getDeviceMap(6).values());

																startCancelWriteMode(mDeviceList2, 0, new AppCallbackImpl(InformationFragment.this) {

																	@Override
																	public void onAllCompletedImpl(boolean hasError) {

																		if (!hasError) {
																			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
																			builder.setTitle("");
																			builder.setMessage(getResources().getString(R.string.str_InformationFragment_transfer_pc_cancel));
																			builder.setPositiveButton(getString(R.string.caption_yes),
																					new DialogInterface.OnClickListener() {

																						@Override
																						public void onClick(DialogInterface dialog, int which) {

																							// The default list is restored and the controls are
																							// reset before the default send begins.
																							changeDefaultList();

																							if (switchNotification.isChecked()) {
																								btnTransfer
																										.setEnabled(true);
																								btnTransfer
																										.setEnabled(true);
																								listIconSet.setEnabled(true);
																								listApp.setEnabled(true);
																							} else {
																								btnTransfer
																										.setEnabled(false);
																								btnTransfer
																										.setEnabled(false);
																								listIconSet.setEnabled(false);
																								listApp.setEnabled(false);
																							}

																							doDefaultSend(mDeviceList2, 5);
																							return;
																						}
																					});
																			builder.show().setCanceledOnTouchOutside(false);
																		} else {
																			mobileApplication.showAlert(getActivity(),
																					R.string.str_message_ble_error);
																			if (switchNotification.isChecked()) {
																				btnTransfer
																						.setEnabled(true);
																				btnTransfer
																						.setEnabled(true);
																				listIconSet.setEnabled(true);
																				listApp.setEnabled(true);
																			} else {
																				btnTransfer
																						.setEnabled(false);
																				btnTransfer
																						.setEnabled(false);
																				listIconSet.setEnabled(false);
																				listApp.setEnabled(false);
																			}
																		}
																	}

																});
															} else {
																mobileApplication.showAlert(
																		mActivity, R.string.str_message_ble_error);
																if (switchNotification.isChecked()) {
																	btnTransfer
																			.setEnabled(true);
																	btnTransfer
																			.setEnabled(true);
																	listIconSet.setEnabled(true);
																	listApp.setEnabled(true);
																} else {
																	btnTransfer
																			.setEnabled(false);
																	btnTransfer
																			.setEnabled(false);
																	listIconSet.setEnabled(false);
																	listApp.setEnabled(false);
																}
															}
														}
													}
												});
											}
										});
								builder.setNegativeButton(getString(R.string.caption_no),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if (switchNotification.isChecked()) {
													btnTransfer.setEnabled(true);
													btnTransfer.setEnabled(true);
													listIconSet.setEnabled(true);
													listApp.setEnabled(true);
												} else {
													btnTransfer.setEnabled(false);
													btnTransfer.setEnabled(false);
													listIconSet.setEnabled(false);
													listApp.setEnabled(false);
												}
											}
										});
								builder.show().setCanceledOnTouchOutside(false);
							}
						} else {
							dialog.dismiss();
							mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);

							if (switchNotification.isChecked()) {
								btnTransfer.setEnabled(true);
								btnTransfer.setEnabled(true);
								listIconSet.setEnabled(true);
								listApp.setEnabled(true);
							} else {
								btnTransfer.setEnabled(false);
								btnTransfer.setEnabled(false);
								listIconSet.setEnabled(false);
								listApp.setEnabled(false);
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Devices are queried one at a time, and the next request starts only after the previous one
	 * completes. The first device in write mode ends the walk with (false, true). The first error
	 * ends it with (true, false). Reaching the end gives (false, false), which is also what an
	 * empty list gives right away.
	 */
	private void startCheckWriteMode(final ArrayList<DeviceEntity> list,
									 final int index, final boolean cancelFlg, final AppCallbackImpl callback) {

		if (list.size() == index) {
			callback.onAllCompleted(false, false);
			return;
		}

		AppCallbackImpl localCallback = new AppCallbackImpl(this) {
			@Override
			public void onAllCompletedImpl(boolean hasError, boolean cancelFlg) {

				if (!hasError) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (cancelFlg) {
								callback.onAllCompleted(false, true);
							} else {
								startCheckWriteMode(list, index + 1, cancelFlg, callback);
							}
						}
					});
				} else {
					callback.onAllCompleted(true, false);
				}
			}
		};

		getImageWriteMode(list.get(index), localCallback);
	}

	private void getImageWriteMode(DeviceEntity device, final AppCallbackImpl endCallback) {

		mobileApplication.getAppDeviceManager().getDeviceData(device, (short) -234, (short) 8, new DeviceCallbackImpl(this) {

			@Override
			public void onGetCompletedImpl(DeviceEvent event) {

				BLEResponse response = event.getResponse();
				BLEError error = response.getError();
				int value = response.getValue();

				if (error == null) {
					// Only this exact value counts as write mode. Any other value is reported as
					// not in write mode.
					if (value == IMAGE_WRITE_MODE_ON) {
						endCallback.onAllCompleted(false, true);
					} else {
						endCallback.onAllCompleted(false, false);
					}
				} else {
					endCallback.onAllCompleted(true, false);
				}
			}
		});
	}

	/**
	 * Uses the same one-by-one walk as the write-mode check. The first device whose area matches
	 * stops it with (false, true).
	 */
	private void checkFactoryApplicationFreeArea(final ArrayList<DeviceEntity> list,
												 final int index, final AppCallbackImpl callback) {

		if (list.size() == index) {
			callback.onAllCompleted(false, false);
			return;
		}

		AppCallbackImpl localCallback = new AppCallbackImpl(this) {
			@Override
			public void onAllCompletedImpl(boolean hasError,
										   boolean isFreeAreaCheck) {

				if (!hasError) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isFreeAreaCheck) {
								callback.onAllCompleted(false, true);
							} else {
								checkFactoryApplicationFreeArea(list,
										index + 1, callback);
							}
						}
					});
				} else {
					callback.onAllCompleted(true, false);
				}
			}
		};

		getFactoryApplicationFreeArea(list.get(index), localCallback);
	}

	private void getFactoryApplicationFreeArea(DeviceEntity device,
											   final AppCallbackImpl endCallback) {

		mobileApplication.getAppDeviceManager().getDeviceData(device,
				(short) -254,
				(short) 80,
				new DeviceCallbackImpl(this) {
					@Override
					public void onGetCompletedImpl(DeviceEvent event) {

						BLEResponse response = event.getResponse();
						BLEError error = response.getError();
						byte[] value = response.getData();
						// Missing data counts as an error even when the response carries no BLE
						// error. The comparison ignores case because the hex is upper-cased first.
						if (value != null) {

							String hexData = AppUtils.byteToString(value);
							hexData = hexData.toUpperCase();
							if (error == null) {
								if (hexData.equals(FACTORY_FREE_AREA_MOBILE)) {
									endCallback.onAllCompleted(false, true);
								} else {
									endCallback.onAllCompleted(false, false);
								}
							}
							else {
								endCallback.onAllCompleted(true, false);
							}

						} else {
							endCallback.onAllCompleted(true, false);
						}
					}
				});
	}

	/**
	 * Unlike getImageWriteMode, the response error is not consulted here. hasError is always
	 * false, and only the value decides the flag.
	 */
	private void getDefaultImageWriteMode(DeviceEntity device,
										  final AppCallbackImpl endCallback) {

		mobileApplication.getAppDeviceManager().getDeviceData(device,
				(short) -234, (short) 8,
				new DeviceCallbackImpl(this) {
					@Override
					public void onGetCompletedImpl(DeviceEvent event) {

						BLEResponse response = event.getResponse();
						BLEError error = response.getError();
						int value = response.getValue();
						if (value == IMAGE_WRITE_MODE_ON) {
							endCallback.onAllCompleted(false, true);
						}
						else {
							endCallback.onAllCompleted(false, false);
						}
					}
				});
	}
}
