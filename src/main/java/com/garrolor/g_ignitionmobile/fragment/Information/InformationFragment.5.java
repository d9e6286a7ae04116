package com.garrolor.g_ignitionmobile.fragment.Information;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.garrolor.blemctrl.BLEError;
import com.garrolor.blemctrl.BLEResponse;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.BackKeyListener;
import com.garrolor.g_ignitionmobile.adapter.DoubleArrayList;
import com.garrolor.g_ignitionmobile.adapter.SingleArrayList;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.AppCallbackImpl;
import com.garrolor.g_ignitionmobile.base.BaseFragment;
import com.garrolor.g_ignitionmobile.base.DeviceCallbackImpl;
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.common.DeviceCompletedEvent;
import com.garrolor.g_ignitionmobile.common.DeviceEntity;
import com.garrolor.g_ignitionmobile.common.DeviceEvent;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.database.table.IconTransferInfo;
import com.garrolor.g_ignitionmobile.dialog.CustomProgressDialog;
import com.garrolor.g_ignitionmobile.dialog.SendSelectDialog;
import com.garrolor.g_ignitionmobile.dialog.TargetSettingPickerDialog2;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 情報フラグメント
 */
public class InformationFragment extends BaseFragment implements TargetSettingPickerDialog2.OnOkClickListener, IconSetFragment.OnListClickListener,
		IconSelectFragment.OnItemClickListener, SendSelectDialog.OnSelectClickListener, BackKeyListener, CustomProgressDialog.OnStopResumeClickListener {

	// ==========================
	// ■ Variable
	// ==========================
	/** Activity		*/	public Activity			mActivity;
	/** ListView		*/	private ListView		listIconSet;
	/** ListView		*/	private ListView		listApp;
	/** ListViewWrapper	*/	private LinearLayout	listIconSetWrapper;
	/** ListViewWrapper	*/	private LinearLayout	listAppWrapper;
	/** ListSetHeight	*/	private int				listSetHeight;

	/** アプリID		*/	private List<String>							dbAppIdList;
	/** アプリ名		*/	private HashMap<String, String>					dbAppNameMap;
	/** アイコングループ	*/	private HashMap<String, String>					dbIconGroupMap;
	/** myAppListMap	*/	public TreeMap<String, List<Bitmap>>			file2Map2;
	/** アイコン情報		*/	private List<DoubleArrayList>					myIconSetList;
	/** アプリ一覧		*/	private List<SingleArrayList>					myAppList;

	/** 選択アイコンセットID	*/	private int			iconSetId;
	/** 再開時アイコンセットID	*/	private int			iconSetIdResume = 0;
	/** デフォルトID	*/	private int			iconSetDefaultId;
	/** インデックス		*/	private int			iconSetIndex;
	/** キャンセルフラグ	*/	public boolean		cancelFlg;

	/** DB				*/	private SQLiteDbHelper	mSQLiteDbHelper;
	/** 共通クラス		*/	private MobileApplication mobileApplication;

	/** 端末初期化		*/	public static String FACTORY_FREE_AREA_CLEAR = "00000000000000000000000000000000";

	/** デフォルト転送	*/	private static int DEFAULT_SEND_FLG;

	// ==========================
	// ■ リストアイテム更新処理
	// ==========================
	/**
	 * リストアイテムを更新する。
	 */
	private class IconSetListAdapter extends ArrayAdapter<DoubleArrayList> {

		// ==========================
		// ■ リストアイテム更新設定
		// ==========================
		/**
		 * リストアイテム更新設定
		 */
		public IconSetListAdapter() {

			// The adapter wraps myIconSetList itself, so clearing or adding to it changes the
			// shown rows.
			super(getActivity(), R.layout.list_item_iconset_select, myIconSetList);

		}

		// ==========================
		// ■ リストアイテム更新処理
		// ==========================
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused and only their contents are replaced.
			View itemView = convertView;
			//Viewを作成しデータを設定する。
			if (itemView == null) {
				itemView = getActivity().getLayoutInflater()
						.inflate(R.layout.list_item_iconset_select, parent,false);
			}

			// The list passed to the adapter is read directly, so it must hold the entry at this
			// position.
			DoubleArrayList currentListItem = myIconSetList.get(position);

			// アイコン設定
			ImageView itemIcon = (ImageView) itemView.findViewById(R.id.item_icon);
			itemIcon.setImageBitmap(currentListItem.getIcon());

			// メインテキスト設定
			TextView itemTextMain = (TextView) itemView.findViewById(R.id.item_txtMake);
			itemTextMain.setText(currentListItem.getMainText());

			// サブテキスト設定
			TextView itemTextCondition = (TextView) itemView.findViewById(R.id.item_txtCondition);
			itemTextCondition.setText(currentListItem.getSubText());

			return itemView;
		}
	}

	// ===========================
	// ■ リストアイテム更新処理
	// ===========================
	/**
	 * リストアイテムを更新する。
	 */
	private class AppListAdapter extends ArrayAdapter<SingleArrayList> {

		// ==========================
		// ■ リストアイテム更新設定
		// ==========================
		/**
		 * リストアイテム更新設定
		 */
		public AppListAdapter() {

			// The adapter wraps myAppList itself, so it must be filled before the adapter is set.
			super(getActivity(), R.layout.list_item_iconset_icon, myAppList);

		}

		// ==========================
		// ■ リストアイテム更新処理
		// ==========================
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused and only their contents are replaced.
			View itemView = convertView;
			//Viewを作成しデータを設定する。
			if (itemView == null) {
				itemView = getActivity().getLayoutInflater()
						.inflate(R.layout.list_item_iconset_icon, parent,false);
			}

			SingleArrayList currentListItem = myAppList.get(position);

			// アイコン設定
			ImageView itemIcon = (ImageView) itemView.findViewById(R.id.item_icon);
			itemIcon.setImageBitmap(currentListItem.getIcon());

			// メインテキスト設定
			TextView itemTextMain = (TextView) itemView.findViewById(R.id.item_txtMake);
			itemTextMain.setText(currentListItem.getMainText());

			return itemView;
		}
	}

	// ===========================
	// ■ デフォルト転送
	// ===========================
	/**
	 * デフォルト転送
	 */
	private void doDefaultSend(final ArrayList<DeviceEntity> list, final int defaultFlg) {

		// アイコンセットIndexの変更
		startSetIconIndexDefault(list, 0, new AppCallbackImpl(this) {
			@Override
			public void onAllCompletedImpl(boolean isErr) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (!isErr) {
							// The branch depends on both defaultFlg and the static
							// DEFAULT_SEND_FLG. Where a device step fails, DEFAULT_SEND_FLG is
							// reset to 0, except in cases 5 and 6. A DEFAULT_SEND_FLG other than 1
							// or 2 in cases 1, 2 and 4 skips the device steps entirely.
							switch (defaultFlg) {
								case 0:
									changeDefaultList();
									break;

								case 1:
									changeDefaultList();
									if(DEFAULT_SEND_FLG == 2) {
										// The transfer DB and the resume ID are reset before the
										// devices are told to leave write mode.
										updateIconTransferInfoDB(0, 0);
										updateIconTransferInfoDBSendImageFlg(0);
										iconSetIdResume = 0;

										doWriteModeNotificationCancel(list, defaultFlg);
									}else if(DEFAULT_SEND_FLG == 1) {

										// The free area is cleared on every device before write
										// mode is cancelled. A clearing error stops the sequence.
										startClearFreeArea(list, 0, new AppCallbackImpl(InformationFragment.this) {
											@Override
											public void onAllCompletedImpl(boolean isError) {
												if (!isError) {
													doWriteModeNotificationCancel(list, defaultFlg);
												} else {
													DEFAULT_SEND_FLG = 0;
													mobileApplication.showAlert(mActivity, R.string.str_message_ble_error);
												}
											}
										});

									}

									break;

								case 2:
									if(DEFAULT_SEND_FLG == 2) {
										startClearFreeArea(list, 0, new AppCallbackImpl(InformationFragment.this) {
											@Override
											public void onAllCompletedImpl(boolean isError) {
												if (!isError) {
													doWriteModeNotificationCancel(list, defaultFlg);
												}else {
													DEFAULT_SEND_FLG = 0;
													mobileApplication.showAlert(mActivity, R.string.str_message_ble_error); }}});
									}else if(DEFAULT_SEND_FLG == 1) {
										startClearFreeArea(list, 0, new AppCallbackImpl(InformationFragment.this) {
											@Override
											public void onAllCompletedImpl(boolean isError) {
												if (!isError) {
													doWriteModeNotificationCancel(list, defaultFlg);
												}else {
													DEFAULT_SEND_FLG = 0;
													mobileApplication.showAlert(mActivity, R.string.str_message_ble_error);
												}}});}
									break;

								case 4:
									if(DEFAULT_SEND_FLG == 2) {
										updateIconTransferInfoDB(0, 0);
										updateIconTransferInfoDBSendImageFlg(0);
										iconSetIdResume = 0;

										doWriteModeNotificationCancel(list, defaultFlg);
									}else if(DEFAULT_SEND_FLG == 1) {

										startClearFreeArea(list, 0, new AppCallbackImpl(InformationFragment.this) {
											@Override
											public void onAllCompletedImpl(boolean isError) {
												if (!isError) {
													doWriteModeNotificationCancel(list, defaultFlg);
												} else {
													DEFAULT_SEND_FLG = 0;
													mobileApplication.showAlert(mActivity, R.string.str_message_ble_error);
												}
											}
										});

									}
									break;

								case 5:

									// フリーエリアを初期化
									startClearFreeArea(list, 0, new AppCallbackImpl(InformationFragment.this) {
										@Override
										public void onAllCompletedImpl(boolean isError) {
											if (!isError) {
												startChangeNotification(list, 0, defaultFlg, new AppCallbackImpl(InformationFragment.this) {
													@Override
													public void onAllCompletedImpl(boolean isError) {

														if (!isError) {
														} else {
															mobileApplication.showAlert(mActivity, R.string.str_message_ble_error);
														}
													} });
											} }});
									break;

								case 6:

									// フリーエリアを初期化
									startClearFreeArea(list, 0, new AppCallbackImpl(InformationFragment.this) {
										@Override
										public void onAllCompletedImpl(boolean isError) {
											if (!isError) {
												doWriteModeNotificationCancel(list, defaultFlg);
											} else {
												mobileApplication.showAlert(mActivity, R.string.str_message_ble_error);
											}
										} });
									break;

								case 3:
								case 7:

									// This path needs no free area clear, only the list, DB flag
									// and mode reset.
									changeDefaultList();
									// DBのSENDFLGを0に戻す
									updateIconTransferInfoDBSendImageFlg(0);
									doWriteModeNotificationCancel(list, defaultFlg);
									break;

								default:
									break;

							}

						} else {
							mobileApplication.showAlert(mActivity, R.string.str_message_ble_error);
						}

					} });

			} });

	}

	// ===========================
	// ■ キャンセル・デフォルト転送
	// ===========================
	/**
	 * キャンセル・デフォルト転送
	 */
	private void doWriteModeNotificationCancel(final ArrayList<DeviceEntity> list, final int defaultFlg) {

		// Mode変更
		startCancelWriteMode(list, 0, new AppCallbackImpl(InformationFragment.this) {
			@Override
			public void onAllCompletedImpl(boolean isError) {

				if (!isError) {
					// Write mode is cancelled on all devices before any notification change, and a
					// failure in either phase stops the rest.
					startChangeNotification(list, 0, defaultFlg, new AppCallbackImpl(InformationFragment.this) {
						@Override
						public void onAllCompletedImpl(boolean isError) {

							if (!isError) {
							} else {
								DEFAULT_SEND_FLG = 0;
								mobileApplication.showAlert(mActivity, R.string.str_message_ble_error);
							}


						} });

				} else {
					DEFAULT_SEND_FLG = 0;
					mobileApplication.showAlert(mActivity, R.string.str_message_ble_error);
				} } });

	}

	// ===========================
	// ■ アイコンインデックスデフォルト処理
	// ===========================
	/**
	 * アイコンインデックスデフォルト設定
	 */
	private void startSetIconIndexDefault(final ArrayList<DeviceEntity> list, final int index, final AppCallbackImpl callback) {

		// Devices are handled one at a time, and the next starts only after the previous one
		// completes. An empty list, or running past the last device, reports success at once. The
		// first error stops the chain and is passed up without touching the remaining devices.
		if(list.size() == index) {
			callback.onAllCompleted(false);
			return;
		}

		final AppCallbackImpl nextCallback = new AppCallbackImpl(this) {
			@Override
			public void onAllCompletedImpl(boolean isError) {
				if(!isError) {
					// The next device is started on the UI thread, so the chain never recurses
					// inside the device manager's callback.
					mActivity.runOnUiThread(new Runnable() { @Override
					public void run() {
						startSetIconIndexDefault(list, index + 1, callback);
					} });
				} else {
					callback.onAllCompleted(true);
				} } };

		sendIconSetIndexDefault(list.get(index), nextCallback, (short) 0);

	}

	// ===========================
	// ■ アイコンセットIndexデフォルト設定（通常画面）
	// ===========================
	/**
	 * アイコンセットIndexデフォルト処理（通常画面）
	 */
	private void sendIconSetIndexDefault(final DeviceEntity entity, final AppCallbackImpl endCallback, short mardiDec) {

		final DeviceCallbackImpl callback = new DeviceCallbackImpl(this) {
			@Override
			public void onSetCompletedImpl(DeviceEvent event) {

				BLEResponse errs = event.getResponse();
				BLEError errInfo = errs.getError();

				if (errInfo != null) {
					mobileApplication.showBLEErrorAlert(getActivity(), errInfo);
				}

			}

			@Override
			public void onAllCompletedImpl(DeviceCompletedEvent event) {

				// A successful index write is followed by an icon set ID clear only when some
				// IconTransferInfo row still has SEND_IMAGE_FLG 1. Otherwise this device is
				// reported done.
				if (!event.isError()) {

					// DBにSENDFLGが1のデータがあるかを検査
					if(selectIconTransferInfoSendImageFlg()) {
						// アイコンセットIDを0にリセット
						byte[] data = AppUtils.asByteArray("00000000000000000000000000000000");
						// The icon set ID is cleared on the same device before the chain moves on.
						sendIconSetIdClear(entity, endCallback, data);
					}else {
						// 次の端末へ
						endCallback.onAllCompleted(false);
					}
					
				} else {					
					endCallback.onAllCompleted(true);					
				}
			}

			@Override
			public void onBLEErrorImpl(DeviceEvent event) {

				final BLEResponse errs = event.getResponse();

				// The device callback may arrive off the UI thread, so the alert is posted to it.
				mActivity.runOnUiThread(new Runnable() {
					public void run() {

						BLEError errInfo = errs.getError();
						mobileApplication.showBLEErrorAlert(getActivity(), errInfo);

					} });
			} };

		// The short is narrowed to one byte, so only its low 8 bits are written.
		mobileApplication.getAppDeviceManager().setDeviceData(
				entity, 6, (short) 0xFF16, (short) 0x000E, new byte[]{(byte) mardiDec}, callback);

	}

	// ===========================
	// ■ アイコンセットIDクリア
	// ===========================
	/**
	 * アイコンセットIDクリア処理
	 */
	private void sendIconSetIdClear(final DeviceEntity entity, final AppCallbackImpl endCallback, byte[] mardiDec) {

		final DeviceCallbackImpl callback = new DeviceCallbackImpl(this) {
			@Override
			public void onSetCompletedImpl(DeviceEvent event) {

				BLEResponse errs = event.getResponse();
				BLEError errInfo = errs.getError();

			}

			@Override
			public void onAllCompletedImpl(DeviceCompletedEvent event) {

				if (!event.isError()) {

					// 次の端末へ
					endCallback.onAllCompleted(false);

				} else {
					endCallback.onAllCompleted(true);
				}
			}

			@Override
			public void onBLEErrorImpl(DeviceEvent event) {

				final BLEResponse errs = event.getResponse();

				mActivity.runOnUiThread(new Runnable() {
					public void run() { } 
				});

			} };

		mobileApplication.getAppDeviceManager().setDeviceData(
				entity, 6, (short) 0xFF16, (short) 0x000F, mardiDec, callback);

	}

	// ===========================
	// ■ バイナリ転送DB処理（SENDFLGのチェック）
	// ===========================
	/**
	 * バイナリ転送DB処理
	 */
	private boolean selectIconTransferInfoSendImageFlg() {

		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

		String sql =
				"SELECT "
						+ IconTransferInfo.Column.SEND_IMAGE_FLG.getColumnName()
						+ " FROM " + IconTransferInfo.TABLE_NAME;

		// DBを利用
		Cursor cursor = db.rawQuery(sql, null);

		boolean result = false;

		// 全行のSENDFLGを確認
		for(boolean bool = cursor.moveToFirst(); bool; bool = cursor.moveToNext()) {

			// SENDFLGが1のデータがある場合フラグを立てる
			if(cursor.getInt(0) == 1) {
				result = true;
			}

		}

		// DBクローズ
		cursor.close();
		// Both the cursor and the database are closed before returning, so each call opens its own
		// connection.
		db.close();
		
		return result;

	}
	
	// ===========================
	// ■ bitmap取得処理
	// ===========================
	/**
	 * bitmap取得処理
	 */
	private void startImageWriteMode(final ArrayList<DeviceEntity> list, final int index, final AppCallbackImpl callback) {

		// An empty list, or the end of the list, completes with isError false and isNext false.
		if(list.size() == index) {
			callback.onAllCompleted(false, false);
			return;
		}

		final AppCallbackImpl nextCallback = new AppCallbackImpl(this) {
			@Override
			public void onAllCompletedImpl(boolean isError, boolean isNext) {
				if(!isError) {
					mActivity.runOnUiThread(
							new Runnable() { @Override
							public void run() {
								// A device reporting isNext ends the walk early: the remaining
								// devices are skipped and success is passed up with isNext true.
								if (!isNext) {
									startImageWriteMode(list, index + 1, callback);
								} else {
									callback.onAllCompleted(false, true);
								} } });
				} else {
					callback.onAllCompleted(true, false);
				} } };

		getDefaultImageWriteMode(list.get(index), nextCallback);

	}

	// ===========================
	// ■ フリーエリアのクリア
	// ===========================
	/**
	 * フリーエリアのクリア
	 */
	private void startClearFreeArea(final ArrayList<DeviceEntity> list, final int index, final AppCallbackImpl callback) {

		// Each device is cleared only after the previous one succeeded.
		if(list.size() == index) {
			callback.onAllCompleted(false);
			return;
		}

		final AppCallbackImpl nextCallback = new AppCallbackImpl(this) {
			@Override
			public void onAllCompletedImpl(boolean isError) {

				if(!isError) {
					mActivity.runOnUiThread(new Runnable() { @Override
					public void run() {
						startClearFreeArea(list, index + 1, callback);
					} });
				} else {
					callback.onAllCompleted(true);
				} } };

		DeviceEntity entity = list.get(index);
		// The 16-byte buffer limits the payload. A longer converted array throws
		// BufferOverflowException, and a shorter one leaves the trailing bytes zero.
		ByteBuffer buffer = ByteBuffer.allocate(16);
		buffer.put(AppUtils.asByteArray(FACTORY_FREE_AREA_CLEAR));

		// フリーエリア初期化
		setFreeAreaCancel(entity, nextCallback, buffer.array());

	}

	// ===========================
	// ■ 画像書き込みモード送信
	// ===========================
	/**
	 * 画像書き込みモード送信
	 */
	private void startONImageWriteMode(final ArrayList<DeviceEntity> list, final int index, final AppCallbackImpl callback) {

		// This uses the same per-device chain. An error from any device is passed up and stops it.
		if (list.size() == index) {			
			callback.onAllCompleted(false);
			return;
		}
		final AppCallbackImpl nextCallback = new AppCallbackImpl(this) {
			@Override
			public void onAllCompletedImpl(boolean isError) {
				if (!isError) {
					mActivity.runOnUiThread(new Runnable() { @Override
					public void run() {
						if (!isError) {
							startONImageWriteMode(list, index + 1, callback);
						} else {
							mobileApplication.dialogDismiss();
							if (!cancelFlg) {
								mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
							}
						} } });
				} else {
					callback.onAllCompleted(true);
				} } };

				sendImageWriteOFFMode(list.get(index), nextCallback, (short) 1);

	}

	// ===========================
	// ■ 通知変更送信
	// ===========================
	/**
	 * 通知変更送信
	 */
	private void startChangeNotification(final ArrayList<DeviceEntity> list, final int index, final int defaultFlg,
			final AppCallbackImpl callback) {

		// This uses the same per-device chain, with defaultFlg choosing the argument for each
		// device.
		if (list.size() == index) {
			callback.onAllCompleted(false);
			return;
		}

		final AppCallbackImpl nextCallback = new AppCallbackImpl(this) {
			@Override
			public void onAllCompletedImpl(boolean isError, boolean isNext) {

				if (!isError) {

					mActivity.runOnUiThread(new Runnable() { @Override
					public void run() {
						startChangeNotification(list, index + 1, defaultFlg, callback);
					} });

				} else {
					callback.onAllCompleted(true);
				} } };

				DeviceEntity entity = list.get(index);

				// Only flags 1 to 7 send anything: 1 and 2 pass false, 3 to 7 pass true. Any other
				// value sends nothing for this device, so neither nextCallback nor callback is
				// ever called.
				switch (defaultFlg) {

					case 1:

					case 2:

						sendCancelNotification(entity, nextCallback, false);
						break;

					case 3:

					case 4:

					case 5:

					case 6:

					case 7:

						sendCancelNotification(entity, nextCallback, true);
						break;

					default:
						break;

				}

	}

	// ===========================
	// ■ アイコンリストの設定
	// ===========================
	/**
	 * アイコンリストの設定
	 */
	private void changeDefaultList() {

		// 初期化処理
		getAppList();

		// アイコンセットIndexの変更
		iconSetIndex = 0;
		// Selection falls back to the default set at index 0, and the set list is rebuilt with
		// just that one entry.
		iconSetId = iconSetDefaultId;

		// セットアイコンに設定
		myIconSetList.clear();

		String defaultName = getResources().getString(R.string.str_InformationFragment_default);
		Bitmap defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.icon_iconset);
		String setDisplayText = getResources().getString(R.string.str_InformationFragment_select_icon_set);
		myIconSetList.add(new DoubleArrayList(setDisplayText, defaultImage, defaultName));

		IconSetListAdapter adapter = new IconSetListAdapter();
		listIconSet.setAdapter(adapter);

		// 高さの設定
		listSetHeight = getListItemHeight(listIconSet);
		listIconSetWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listSetHeight));
		// Overscroll is disabled so the fixed-height wrapper shows no glow past the single row.
		listIconSet.setOverScrollMode(listIconSet.OVER_SCROLL_NEVER);

		// アイコンリストに設定
		myAppList.clear();
		for (int i = 0; i < dbAppIdList.size(); i++) {

			List<Bitmap> myAppIconList = new ArrayList<Bitmap>();

			if (file2Map2 == null) {

				myAppList.add(new SingleArrayList(dbAppNameMap.get(dbAppIdList.get(i)), null));

			} else {

				// アイコンセットにMapが存在する場合
				myAppIconList = file2Map2.get(Integer.toString(0));

				String strIconGroup = dbIconGroupMap.get(dbAppIdList.get(i));

				// Group "254" shows the no-icon mark. Any other group must be a numeric index into
				// the list under key "0", otherwise parseInt or get throws. A missing group entry
				// throws on equals.
				if(!strIconGroup.equals("254")) {
					if (myAppIconList != null) {
						myAppList.add(new SingleArrayList(dbAppNameMap.get(dbAppIdList.get(i)),
								myAppIconList.get(Integer.parseInt(dbIconGroupMap.get(dbAppIdList.get(i))))));
					} else {
						myAppList.add(new SingleArrayList(dbAppNameMap.get(dbAppIdList.get(i)), null));
					}
				}else {
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mark_no_icon);
					myAppList.add(new SingleArrayList(dbAppNameMap.get(dbAppIdList.get(i)), bitmap));
				}
			}
		}

		AppListAdapter adapter2 = new AppListAdapter();
		listApp.setAdapter(adapter2);

		// 高さの設定
		if (dbAppIdList.size() != 0) {
			int listHeight = getListItemHeight(listApp);
			listAppWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listHeight * 3));
		} else {
			listAppWrapper.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, listSetHeight * 3));
		}

		// 範囲外の表示禁止
		listApp.setOverScrollMode(listIconSet.OVER_SCROLL_NEVER);

	}

	// ===========================
	// ■ アプリ一覧の反映
	// ===========================
	/**
	 * アプリ一覧を設定し、リストアイテムを更新する。
	 */
	private void insertFilter() {

		// The app list must be loaded before the list items are built from it.
		insertAppList();
		setListItem();

	}

}
