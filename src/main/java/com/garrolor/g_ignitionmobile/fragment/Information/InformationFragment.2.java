package com.garrolor.g_ignitionmobile.fragment.Information;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.garrolor.blemctrl.BLEDevice;
import com.garrolor.blemctrl.BLEError;
import com.garrolor.blemctrl.BLEResponse;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.BackKeyListener;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.AppCallbackImpl;
import com.garrolor.g_ignitionmobile.base.BaseFragment;
import com.garrolor.g_ignitionmobile.base.DeviceCallbackImpl;
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.common.DeviceCompletedEvent;
import com.garrolor.g_ignitionmobile.common.DeviceEntity;
import com.garrolor.g_ignitionmobile.common.DeviceEvent;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.database.table.ControlSetting;
import com.garrolor.g_ignitionmobile.database.table.IconSetting;
import com.garrolor.g_ignitionmobile.dialog.CustomProgressDialog;
import com.garrolor.g_ignitionmobile.dialog.DialogCallback;
import com.garrolor.g_ignitionmobile.dialog.SendSelectDialog;
import com.garrolor.g_ignitionmobile.dialog.TargetSettingPickerDialog2;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 通知設定画面。通知のON/OFF、ターゲットモニターの選択、アイコンの転送を扱う。
 */
public class InformationFragment
	extends BaseFragment
	implements TargetSettingPickerDialog2.OnOkClickListener,
		IconSetFragment.OnListClickListener,
		IconSelectFragment.OnItemClickListener,
		SendSelectDialog.OnSelectClickListener,
		BackKeyListener,
		CustomProgressDialog.OnStopResumeClickListener {

	/** 処理スキップフラグ **/
	private boolean isFirstOpenNotificationFlg = false;

	//プログレスバー
	private CustomProgressDialog dialog = null;
	
	/** コンテキスト **/
	public Activity mActivity = null;
	
	/** アプリケーションクラス **/
	private MobileApplication mobileApplication = null;

	/** DBヘルパー **/
	private SQLiteDbHelper mSQLiteDbHelper = null;

	/** 通知の設定状態 **/
	private SwitchCompat switchNotification;

	/** アイコンセットの選択状態 **/
	private ListView listIconSet;

	/** 登録済みアプリの一覧 **/
	private ListView listApp;

	/** 送信ボタン **/
	private Button btnTransfer;
	
	/**
	 * Set by dialogCancel once a send has been cancelled.
	 */
	private boolean backFlg = false;
	
	/** アイコンセット選択インデックス **/
	private int iconSetIndex;

	/** アイコンセットID **/
	private int iconSetId;

	/** 送信をキャンセルしたアイコンセットID **/
	private int iconSetIdResume = 0;

	/** Default送信フラグ **/
	private static int DEFAULT_SEND_FLG = 0 ;
	
	/** ターゲットセレクト用にTextView **/
	private TextView textTargetSelect;
	
	/** ターゲットセレクト用にButton **/
	private Button btnTargetSelect;
	
	/** ターゲットセレクトレイアウト **/
	private  LinearLayout layoutTarget;

	/** 送信キャンセルフラグ **/
	public boolean cancelFlg;
	/** ターゲットSerialNo **/
	private String targetMonitor;
	/** ターゲットMonitorControl **/
	private int targetMonitorControl;
	/**
	 * Must already be showing before dialogCancel or sendCancel dismiss it.
	 */
	private CustomProgressDialog sendDialog;

	/**
	 * Stays 0 until a send target is chosen, then holds 1 for mobile or 2 for PC.
	 */
	private int SendIconType = 0 ;
	private int SEND_ICON_TYPE_MOBILE = 1 ;
	private int SEND_ICON_TYPE_PC = 2 ;
	@Override
	public void onSendSelectClicked(Bundle result) {
		// send_key 1 selects the PC icon type and 2 the mobile one. 3 only re-enables the controls
		// that the transfer tap disabled.
		if (result.getInt("send_key") == 1) {
			this.SendIconType = SEND_ICON_TYPE_PC ;
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// アラートタイトルの設定
			String str_target = getResources().getString(R.string.str_InformationFragment_iconCheck) ;
			builder.setTitle("");
			builder.setMessage(str_target);

			// ボタンの設定
			// OKボタン
			builder.setPositiveButton(getString(R.string.caption_yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							SendIconType = SEND_ICON_TYPE_PC;
							cancelFlg = false;
							sendImage();
						}
					}
			);

			// Cancelリスナー
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				// Backing out of the confirmation re-enables the controls. Yes leaves them
				// disabled while sendImage runs.
				public void onCancel(DialogInterface dialog) {

						btnTransfer.setEnabled(true);
						switchNotification.setEnabled(true);
						listIconSet.setEnabled(true);
						listApp.setEnabled(true);
				}
			});

			// アラート生成
			AlertDialog alertDialog = builder.show();

			// 外部タッチでキャンセルを無効にする
			alertDialog.setCanceledOnTouchOutside(false);

		} else if (result.getInt("send_key") == 2) {

			this.SendIconType = SEND_ICON_TYPE_MOBILE ;

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// アラートタイトルの設定
			String str_target = getResources().getString(R.string.str_InformationFragment_iconCheck) ;
			builder.setTitle("");
			builder.setMessage(str_target);

			// ボタンの設定
			// OKボタン
			builder.setPositiveButton(getString(R.string.caption_yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							SendIconType = SEND_ICON_TYPE_MOBILE;
							cancelFlg = false;
							sendImage();
						}
					}
			);

			// Cancelリスナー
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					btnTransfer.setEnabled(true);
					switchNotification.setEnabled(true);
					listIconSet.setEnabled(true);
					listApp.setEnabled(true);

				}
			});

			// アラート生成
			AlertDialog alertDialog = builder.show();

			// 外部タッチでキャンセルを無効にする
			alertDialog.setCanceledOnTouchOutside(false);


		} else if (result.getInt("send_key") == 3) {
			btnTransfer.setEnabled(true);
			switchNotification.setEnabled(true);
			listIconSet.setEnabled(true);
			listApp.setEnabled(true);
		}


	}

	@Override
	public void onStopResumeClicked(Bundle result) {
		// With 9998 the transfer is cancelled but the held icon set and the transfer info row are
		// kept for resuming. Any other value also clears both and sends the default to every
		// target device with 7.
		if( result.getInt("KEY_BUTTON") == 9998 ){
			dialogCancel();
			this.cancelFlg = true;

		}else {
			dialogCancel();
			this.cancelFlg = true;
			iconSetIdResume = 0 ;
			updateIconTransferInfoDB(0, 0);
			if (mobileApplication.getAppDeviceManager().isExistsDevice(6)) {
				ArrayList<DeviceEntity> deviceList = new ArrayList<>(
						mobileApplication.getAppDeviceManager().getDeviceMap(6).values());
				doDefaultSend(deviceList, 7);

			} else {
				mobileApplication.showAlert(mActivity, R.string.str_message_ble_error);
			}
		}
	}




	/**
	 * 選択されたアイコンセットIDをDBに保存する。
	 * @param no アイコンセットID
	 */
	public void updateIconSet(int no) {
		// There is no WHERE clause, so ICON_ID is set to the same value on every row of the table.
		SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();
		// SQL実行
		db.execSQL(" UPDATE "
						+ IconSetting.TABLE_NAME + " SET "
						+ IconSetting.Column.ICON_ID
						.getColumnName()
						+ " = ? "
				, new Object[]{
						no
				});
		// DBコネクションを閉じる
		db.close();
	}


	/**
	 * Dialog cancel
	 */
	private void dialogCancel() {
		// With no device there is nothing to tell, so the progress dialog is dismissed locally.
		// Otherwise the cancel command is sent and the dialog is dismissed from its callbacks.
		// backFlg is set in both cases.
		if(! mobileApplication.getAppDeviceManager().isExistsDevice(6)) {
			sendDialog.dismiss();
			mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
		}else{
			sendCancel(); //通信中に送信画面をキャンセルする処理
		}
		backFlg = true;
	}
	/**
	 * showDialog CANCEL処理
	 */
	public void sendCancel(){
		//モニターと通信
		this.mobileApplication.getAppDeviceManager().setDeviceData(6,
				(short) -234,
				(short) 8,
				new byte[]{0x00}, new DeviceCallbackImpl(this) {
					@Override
					public void onSetCompletedImpl(final DeviceEvent event) {
						final BLEResponse response = event.getResponse();
						final BLEError err = response.getError();
						if (err != null) {
							sendDialog.dismiss();
							mobileApplication.showBLEErrorAlert(InformationFragment.this.getActivity(), err);
						}
					}
					@Override
					public void onAllCompletedImpl(DeviceCompletedEvent event) {

						// The dialog is dismissed once all target devices have completed, whether
						// or not they reported errors.
						sendDialog.dismiss();

					}
					@Override
					public void onBLEErrorImpl(final DeviceEvent event) {
						final BLEResponse response = event.getResponse();
						// BLE callbacks may arrive off the UI thread, so the dialog and alert work
						// is posted to it.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								sendDialog.dismiss();

								final BLEError err = response.getError();
								mobileApplication.showBLEErrorAlert(InformationFragment.this.getActivity(), err);

							}
						});
					}

				}
		);
	}

	/**
	 * 通知先の機器を選択した時に呼ばれる
	 *
	 */
	@Override
	public void onOkClicked(Bundle result) {

		targetMonitorControl = result.getInt("control_type");
		targetMonitor = result.getString("control_setting");

		// This snapshot must be taken before resetTargetDevice. The loop below uses it to find the
		// monitors that dropped out of the target, and only those get the default send.
		ArrayList<DeviceEntity> deviceList_old = new ArrayList<>(mobileApplication.getAppDeviceManager().getDeviceMap(6).values());

		mobileApplication.getAppDeviceManager().resetTargetDevice(6, targetMonitorControl, targetMonitor);

		setTargetMonitorText();

		//通知プロファイルDB検索処理
		getNotificationProfileDB();


		if (mobileApplication.getAppDeviceManager().isExistsDevice(6)) { //接続機器があるとき

			ArrayList<DeviceEntity> deviceList_new = new ArrayList<>(mobileApplication.getAppDeviceManager().getDeviceMap(6).values());
			ArrayList<DeviceEntity> sendDeviceList = new ArrayList<>(); //旧リストにのみある機器をセットするリスト

			//旧リストにのみある機器をsendDeviceListにセットする処理
			for (DeviceEntity deviceOld : deviceList_old) {
				// Membership is decided by DeviceEntity.equals through contains.
				if(!deviceList_new.contains(deviceOld)){
					sendDeviceList.add(deviceOld);
				}
			}

			if (sendDeviceList.size() > 0) {

				// If a transfer is on hold, the default is sent straight away with flag 2.
				// Otherwise the write-mode check decides, and a success sets the flag to 1.
				if (SelectIconTransferInfoDB()) {

					DEFAULT_SEND_FLG = 2; //旧リストにのみある機器分のみDEFAULT送信
					doDefaultSend(sendDeviceList, 2);

				} else {
					// デバイス側に画像を保存できる領域があるか確認する

					// リスナーをセットする
					final ArrayList<DeviceEntity> list = sendDeviceList;

					// 先頭だけチェック
					final int i = 0;
					// Only the entry at index 0 of the old list is checked. The default send
					// happens only when the callback reports flg true.
					startImageWriteMode(deviceList_old, i, new AppCallbackImpl(this) {
						@Override
						public void onAllCompletedImpl(final boolean isCompleted, final boolean flg) {
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (flg) {
										DEFAULT_SEND_FLG = 1;
										doDefaultSend(list, 2);

									}
								}
							});
						}
					});

				}
			}
		} else {
			mobileApplication.showAlert(mActivity, R.string.str_message_ble_error);
		}
	}



	/**
	 * 通知先の機器を選択
	 */
	private void selectTargetMonitor() {
		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
		ControlSetting table = new ControlSetting(db);
		Cursor cursor = table.selectAll();
		if(cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			// The first row whose column 0 is 6 wins. If none matches, targetMonitorControl and
			// targetMonitor keep their previous values.
			for (boolean isLoop = cursor.moveToFirst(); isLoop; isLoop = cursor.moveToNext()) {
				if(cursor.getInt(0) == 6){
					this.targetMonitorControl = cursor.getInt(1);
					this.targetMonitor = cursor.getString(2);
					break;
				}
			}
			cursor.close() ;
		}
		db.close();

	}

	/**
	 * 通知先の機器を表示
	 */
	private void setTargetMonitorText() {

		if(mobileApplication.getAppDeviceManager().isExistsDevice(6)){

			// Only control type 2 appends the serial, e.g. "Model[S/N:12345678]". With no device
			// connected the text is left unchanged.
			if (this.targetMonitorControl == 2) {
				final String name = mobileApplication.getAppDeviceManager().getMainDevice(6).getProductName();
				final String serial = mobileApplication.getAppDeviceManager().getMainDevice(6).getSerialNo();
				textTargetSelect.setText(name + "[S/N:" + serial + "]");
			} else {
				final String name = mobileApplication.getAppDeviceManager().getMainDevice(6).getProductName();
				textTargetSelect.setText(name);
			}
		}
	}


	/**
	 * 画面の初期設定
	 */
	private void setInitView() {

		// 通知の設定状態の選択制御
		this.switchNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

				//スイッチ内容に応じたボタン状態制御
				if (iconSetIndex == 1 && selectLoginHistory() == 0) {
					btnTransfer.setEnabled(false);
				} else if (mobileApplication.getAppDeviceManager().isExistsDevice(6)) {
					if (isChecked) {
						btnTransfer.setEnabled(true);
						listIconSet.setEnabled(true);
						listApp.setEnabled(true);
					} else {
						btnTransfer.setEnabled(false);
						listIconSet.setEnabled(false);
						listApp.setEnabled(false);
					}
				} else {
					// With no device connected, transfer is left enabled so a tap reaches the BLE
					// error alert in its click handler.
					btnTransfer.setEnabled(true);
					listIconSet.setEnabled(false);
					listApp.setEnabled(false);
				}

				//イベント送信
				MobileApplication app = ((MobileApplication) getActivity().getApplication());
				app.sendEvent("switch_click",
						"\u30e2\u30cb\u30bf\u30fc\u3078\u306e\u901a\u77e5:\u901a\u77e5\u8a2d\u5b9a\u753b\u9762");

				if(!mobileApplication.getAppDeviceManager().isExistsDevice(6)) {
					mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
					// Nothing was sent, so the switch is flipped back and the transfer button is
					// left enabled.
					switchNotification.setChecked(!switchNotification.isChecked());
					btnTransfer.setEnabled(true);
					return;
				}

				// The switch stays disabled for 1000 ms to throttle toggling. The re-enable is
				// skipped when canContinue returns false.
				switchNotification.setEnabled(false);

				final Handler handler = new Handler();
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						if (canContinue() == false) {
							return;
						}
						InformationFragment.this.switchNotification.setEnabled(true);
					}
				}, 1000);

				// While this flag is set, one change event is consumed without sending anything,
				// and the flag is cleared.
				if(! isFirstOpenNotificationFlg ) { //通知システム画面を開いた時の処理スキップフラグ

					if (!isChecked) { //スイッチをOFFにしたとき

						if (SelectIconTransferInfoDB()) { //転送中に通知OFF したとき
							DEFAULT_SEND_FLG = 2;
							showSwitchStopHoldDialog();
						}else{
							// リスナーをセットする
							final ArrayList<DeviceEntity> list = new ArrayList<>(mobileApplication.getAppDeviceManager().getDeviceMap(6).values());

							// 先頭だけチェック
							final int i = 0;
							startImageWriteMode(list, i, new AppCallbackImpl(InformationFragment.this) {
								@Override
								public void onAllCompletedImpl(final boolean isCompleted, final boolean flg) {
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (flg) {
												DEFAULT_SEND_FLG = 1;
												showSwitchStopHoldDialog(); //FDに書き込むアイコンがある場合

											} else {
												sendSwitchNotification(isChecked); //FDに書き込むアイコンがない場合
											}
										}
									});
								}
							});
						}

					}else{

						// A flag of 1 or 2 marks a default switch in progress. Turning the switch
						// on then only resets the flag to 0 and sends no ON command to the
						// monitors.
						if((DEFAULT_SEND_FLG == 1) || (DEFAULT_SEND_FLG == 2)) { //DEFAULT切替中はスイッチONでもFlg0にするだけ

							DEFAULT_SEND_FLG = 0 ;

						}else{
							sendSwitchNotification(isChecked);
						}
					}

				}else{
					isFirstOpenNotificationFlg = false;
				}


			}
		});


		// クリック時のイベントを設定する
		this.switchNotification.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					AppUtils.oneClickEvent();
				}
				// Returning false lets the switch still handle the touch and toggle. The
				// oneClickEvent result is ignored here.
				return false;
			}
		});

		// 送信ボタンにリスナーをセットする
		this.btnTransfer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				MobileApplication app = ((MobileApplication) getActivity().getApplication());
				app.sendEvent("button_click",
						"\u8ee2\u9001\u30dc\u30bf\u30f3:\u901a\u77e5\u8a2d\u5b9a\u753b\u9762");

				// ボタンクリックのスロットリングを回避
				if (!AppUtils.oneClickEvent()) {
					return;
				}

				if(!mobileApplication.getAppDeviceManager().isExistsDevice(6)) {
					mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
				}else {


					// 通知を「有効」にした場合のみ送信できる
					if (switchNotification.isChecked()) {

						// Without a network connection, sending is allowed only when iconSetId is
						// 0. Any other set gets the network error.
						if (isConnected(getActivity().getApplicationContext())) {

							btnTransfer.setEnabled(false);
							switchNotification.setEnabled(false);
							listIconSet.setEnabled(false);
							listApp.setEnabled(false);
							// A held transfer is offered for resuming instead of starting a new
							// write-mode check.
							if (SelectIconTransferInfoDB()) { //途中停止中送信したとき
								showResumeDialog();
							} else {
								// 全デバイスに画像送信領域があるかチェックする
								CheckImageWriteMode();
							}

						} else {
							if (iconSetId == 0) {

								btnTransfer.setEnabled(false);
								switchNotification.setEnabled(false);
								listIconSet.setEnabled(false);
								listApp.setEnabled(false);
								if (SelectIconTransferInfoDB()) { //途中停止中送信したとき
									showResumeDialog();
								} else {
									// 全デバイスに画像送信領域があるかチェックする
									CheckImageWriteMode();
								}

							} else {
								mobileApplication.showAlert(getActivity(), R.string.str_message_network_error);
							}
						}
					}
				}
			}
		});

		//ターゲットセレクトセット

		//Layout 初期化
		if(mobileApplication.getAppDeviceManager().isExistsDevice(6)) {
			//モニタ2台以上接続、
			if(mobileApplication.getAppDeviceManager().getDeviceMap().size() < 2){
				// The target selector is shown only when the device map holds two or more entries.
				layoutTarget.setVisibility(View.INVISIBLE);
			}else{
				layoutTarget.setVisibility(View.VISIBLE);
			}
		}else {
			layoutTarget.setVisibility(View.INVISIBLE);
		}

		// ターゲットセレクトボタンにリスナーをセットする
		this.btnTargetSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// ボタンクリックのスロットリングを回避
				if (!AppUtils.oneClickEvent()) {
					return;
				}

				// 複数のダイアログが生成されるのを回避
				btnTargetSelect.setClickable(false);

				MobileApplication app = ((MobileApplication) getActivity().getApplication());
				app.sendEvent("button_click",
						"\u30bf\u30fc\u30b2\u30c3\u30c8\u30e2\u30cb\u30bf\u30fc\u30dc\u30bf\u30f3:\u901a\u77e5\u8a2d\u5b9a\u753b\u9762");

				if (!mobileApplication.getAppDeviceManager().isExistsBLEDevice()) {
					mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
					btnTargetSelect.setClickable(true);
					return;
				}


				final ArrayList<String[]> product = new ArrayList<>();
				final List<DeviceEvent> tmpEventList = Collections.synchronizedList(new ArrayList<DeviceEvent>());
				final Collection<BLEDevice> interfaces = mobileApplication.getAppDeviceManager().getBLEDeviceMap().values();

				for(BLEDevice iface:interfaces) {
					mobileApplication.getAppDeviceManager().getDeviceData(iface,
							(short) -256,
							(short) 53,
							new DeviceCallbackImpl(InformationFragment.this) {
								@Override
								public void onGetCompletedImpl(DeviceEvent event) {

									BLEError err = event.getResponse().getError();
									byte[] ret = event.getResponse().getData();

									if (err != null) {
										mobileApplication.showAlert(InformationFragment.this.getActivity(), R.string.str_message_ble_error);
										btnTargetSelect.setClickable(true);
										return;
									}

									// The response is read as text: characters 0 to 7 are the
									// serial and 8 to 23 the product name, trimmed. A reply
									// shorter than 24 characters makes substring throw.
									String productname = new String(ret).substring(8, 24).trim();

									String serial = new String(ret).substring(0, 8);
									String[] tmpm = {productname, serial};
									product.add(tmpm);

									tmpEventList.add(event);
									// The picker opens only once every BLE device has answered. A
									// device that reports an error is not added, so the count does
									// not reach the map size and the picker is not shown for that
									// tap. The list is cleared before showing so later callbacks
									// start from zero.
									if (tmpEventList.size() == mobileApplication.getAppDeviceManager().getBLEDeviceMap().size()) {
										tmpEventList.clear();

										InformationFragment.this.mActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {

												// ターゲット機器設定ダイアログを表示する
												FragmentManager fragmentManager = InformationFragment.this.getFragmentManager();
												DialogCallback dialogCallback = new DialogCallback() {
													@Override
													public void onDismiss() {
														InformationFragment.this.btnTargetSelect.setClickable(true);
													}
												};
												TargetSettingPickerDialog2 dialog = TargetSettingPickerDialog2.newInstance(product, true,
														InformationFragment.this.targetMonitorControl, InformationFragment.this.targetMonitor,
														"INFO", dialogCallback);
												dialog.setTargetFragment(InformationFragment.this, 0);
												dialog.show(fragmentManager, "dialog");
											}
										});
									}
								}
							}
					);
				}
			}
		});
	}

	/**
	 * Sends one byte, 1 for on and 0 for off, to every target device. When all have completed, the
	 * transfer button follows the switch, unless icon set index 1 has no login history.
	 */
	private void sendSwitchNotification( final boolean isChecked){

		// 通知のON/OFFを送信する
		mobileApplication.getAppDeviceManager().setDeviceData(
				6,
				(short) -234,
				(short) 2,
				new byte[]{(byte) (isChecked ? 0x01 : 0x00)},
				new DeviceCallbackImpl(this) {
					@Override
					public void onSetCompletedImpl(final DeviceEvent event) {
						final BLEResponse response = event.getResponse();
						final boolean isMainMonitor = event.isMainMonitor();
						final BLEError err = response.getError();
						// Only the main monitor's error raises an alert here, so several failing
						// monitors give one alert.
						if (err != null && isMainMonitor) {
							InformationFragment.this.mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									InformationFragment.this.mobileApplication.showBLEErrorAlert(InformationFragment.this.getActivity(), err);
								}
							});
						}
					}
					@Override
					public void onAllCompletedImpl(DeviceCompletedEvent event) {
						InformationFragment.this.mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (InformationFragment.this.switchNotification.isChecked()) {
									btnTransfer.setEnabled(true);
								} else {
									btnTransfer.setEnabled(false);
								}
								if (iconSetIndex == 1) {
									if (selectLoginHistory() == 0) btnTransfer.setEnabled(false);
								}
							}
						});
					}
					@Override
					public void onBLEErrorImpl(final DeviceEvent event) {
						final BLEResponse response = event.getResponse();
						InformationFragment.this.mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								final BLEError err = response.getError();
								mobileApplication.showBLEErrorAlert(InformationFragment.this.getActivity(), err);
							}
						});
					}
				}
		);

	}

}
