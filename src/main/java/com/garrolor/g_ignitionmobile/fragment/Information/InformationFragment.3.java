package com.garrolor.g_ignitionmobile.fragment.Information;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.garrolor.g_ignitionmobile.common.DeviceCommandEntity;
import com.garrolor.g_ignitionmobile.common.DeviceCompletedEvent;
import com.garrolor.g_ignitionmobile.common.DeviceEntity;
import com.garrolor.g_ignitionmobile.common.DeviceEvent;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.database.table.IconTransferInfo;
import com.garrolor.g_ignitionmobile.database.table.MonitorProfile;
import com.garrolor.g_ignitionmobile.dialog.CustomProgressDialog;
import com.garrolor.g_ignitionmobile.dialog.SendSelectDialog;
import com.garrolor.g_ignitionmobile.dialog.TargetSettingPickerDialog2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import org.json.JSONObject;

public class InformationFragment extends BaseFragment implements TargetSettingPickerDialog2.OnOkClickListener,
        IconSetFragment.OnListClickListener, IconSelectFragment.OnItemClickListener, SendSelectDialog.OnSelectClickListener,
        BackKeyListener, CustomProgressDialog.OnStopResumeClickListener {

    private SwitchCompat switchNotification;
    private int iconSetId;
    private int iconSetDefaultId;
    private int iconSetIndex;

    private Button btnTransfer;
    private MobileApplication mobileApplication;
    public Activity mActivity;
    private boolean isFirstOpenNotificationFlg = false;
    private int intByte;
    private List<String> appMonitorFilterList;
    private List<String> appMonitorIdList;
    private List<String> iconSetMonitorFilterList;
    private SQLiteDbHelper mSQLiteDbHelper;
    private ListView listApp;
    private ListView listIconSet;
    private HashMap<String, List<Boolean>> supportAnimationMap;
    private HashMap<String, Integer> registerAppCountMap;
    private HashMap<String, Boolean> supportCustomAnimeMap;
    private static String mobileID;
    private LinearLayout layoutTarget;
    private int restoreStartCount;
    private List<String> purchaseInfoProductId;
    public JSONObject purchaseInfoObject;
    public TreeMap<String, String> productIdServerMap;
    public ArrayList<String> dataList;
    public ArrayList<String> signatureList;
    public String reStoreItemId;
    public String reStoreDataList;
    public String reStoreSignature;

    private HashMap<Integer, List<String>> serverIdMap;

    /**
     * Measures the first row with no size constraint. The adapter must hold at least one item.
     */
    private int getListItemHeight(ListView listView) {
        View v = listView.getAdapter().getView(0, null, listView);
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return v.getMeasuredHeight();
    }

    private void startDataGet() {
        // Both failure paths behave the same way: dismiss the dialog, fill the list, switch
        // notifications on and show the BLE error.
        if (AppUtils.checkBleConnect()) {
            if (mobileApplication.getAppDeviceManager().getMainDevice(6) != null) {
                getNotificationProfileDB();
                //通知設定の関数を呼ぶ
                receiveNotification();
                selectTargetMonitor();
                //送信対象モニタの表示
                setTargetMonitorText();
            } else {
                mobileApplication.dialogDismiss();
                setListItem();
                switchNotification.setChecked(true);
                mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
            }
        } else {
            mobileApplication.dialogDismiss();
            setListItem();
            switchNotification.setChecked(true);
            mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
        }
    }

    private void getNotificationProfileDB() {
        // The maps are rebuilt on every call and keyed by the main device's product name, so they
        // only ever hold that one device.
        supportAnimationMap = new HashMap<>();
        supportCustomAnimeMap = new HashMap<>();
        registerAppCountMap = new HashMap<>();
        String deviceName = mobileApplication.getAppDeviceManager().getMainDevice(6).getProductName();

        String profile = "";
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
        String table = "T_MONITOR_PROFILE";
        String whereClause = MonitorProfile.Column.MONITOR.getColumnName() + " = ? AND " + MonitorProfile.Column.PROFILE_TYPE.getColumnName() + " = ?";
        String[] whereArgs = new String[]{deviceName, Integer.toString(2)};
        String query = " SELECT    *  FROM " + table + " WHERE " + whereClause;
        Cursor cursor2 = db.rawQuery(query, whereArgs);
        // Only the first matching row is used, and its third column holds the profile string. If
        // there are no rows, profile stays "".
        if (cursor2 != null && cursor2.getCount() > 0) {
            cursor2.moveToFirst();
            profile = cursor2.getString(2);
            cursor2.close();
        }
        db.close();
        // 03 プロファイルからサポートするアニメーションパタンを取得
        List<Boolean> animationFlgList = convertSupportAnimationFlg(splitProfile(profile, "03"));
        supportAnimationMap.put(deviceName, animationFlgList);

        //カスタムアニメーション(第2世代以降)の対応の可否を判断する
        if (splitProfile(profile, "04").equals("01")) {
            supportCustomAnimeMap.put(deviceName, true);   //true:対応
        } else {
            supportCustomAnimeMap.put(deviceName, false);   //false:非対応
        }

        //最大登録APP数をマップに格納
        registerAppCountMap.put(deviceName, Integer.parseInt(splitProfile(profile, "06"), 16));
    }

    /**
     * The restore info is loaded before the stored purchases are deleted. Products already
     * recorded are skipped.
     */
    private void RestorePurchase() {

        getRestoreInfo();
        deletePurchase();

        if (purchaseInfoObject != null) {
            int i = 1;
            // dataList and signatureList are read at the same index j as purchaseInfoProductId, so
            // all three must stay aligned.
            for (int j = 0; j < purchaseInfoProductId.size(); j++) {
                if (!selectCountPurchase(purchaseInfoProductId.get(j))) {

                    //POST送信パラーメータ値の設定
                    Uri.Builder req = new Uri.Builder();
                    Object key = null;
                    // This is a reverse lookup from product id to server key. The first match in
                    // the TreeMap's key order wins.
                    for (Object objectKey : productIdServerMap.keySet()) {
                        String s = productIdServerMap.get(objectKey);
                        if (purchaseInfoProductId.get(j).equals(s)) {
                            key = objectKey;
                            break;
                        }
                    }
                    if (key != null) {
                        reStoreItemId = key.toString();
                        reStoreDataList = dataList.get(j);
                        reStoreSignature = signatureList.get(j);

                        AsyncHttpRequest http = new AsyncHttpRequest();
                        // The count is incremented once for each restore request actually started.
                        restoreStartCount++;
                        http.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, key.toString(), dataList.get(j), signatureList.get(j));
                    }
                } else if (i == purchaseInfoProductId.size()) {
                    //一件もリストアしなかった場合は通信無しでスタート
                    startDataGet();
                }
                i++;
            }
        } else {
            //一件もリストアしなかった場合は通信無しでスタート
            startDataGet();
        }
    }

    private void receiveNotification() {
        // The device values are copied into a new list. The three result lists are reset so that a
        // repeated read does not accumulate entries.
        ArrayList<DeviceEntity> deviceList = new ArrayList<>(mobileApplication.getAppDeviceManager().getDeviceMap(6).values());
        appMonitorIdList = new ArrayList<>();
        iconSetMonitorFilterList = new ArrayList<>();
        appMonitorFilterList = new ArrayList<>();
        startReceive(deviceList, 0, new AppCallbackImpl(this) {
            @Override
            public void onAllCompletedImpl(final boolean err) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!err) {
                            // Index 1 without a login history reverts to the default list and
                            // disables transfer. insertFilter still runs afterwards.
                            if (iconSetIndex == 1) {
                                if (selectLoginHistory() == 0) {
                                    mobileApplication.showAlert(getActivity(), R.string.str_InformationFragment_iconset_change);
                                    changeDefaultList();
                                    btnTransfer.setEnabled(false);
                                } else {
                                    listIconSet.setEnabled(true);
                                    listApp.setEnabled(true);
                                    btnTransfer.setEnabled(true);
                                    layoutTarget.setEnabled(true);

                                    //保存したモバイルIDを取得
                                    mobileID = mobileApplication.getMobileID();

                                    // Purchase info has to be loaded before the HTTP request and
                                    // the detail query that fills serverIdMap.
                                    SelectPurchaseInfoDB();

                                    Uri.Builder req = new Uri.Builder();
                                    AsyncHttpSetPurchaseDataRequest http = new AsyncHttpSetPurchaseDataRequest();
                                    http.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);

                                    selectPurchaseDetailInfo();

                                    int i = 0;
                                    // This is a linear search of the ids under key 0 for
                                    // iconSetId. Key 0 must be present and every entry must be a
                                    // decimal integer. Ending with i equal to the size means no
                                    // match.
                                    for (; i < serverIdMap.get(0).size() && Integer.parseInt(serverIdMap.get(0).get(i)) != iconSetId; i++) ;
                                    if (i == serverIdMap.get(0).size()) {
                                        //アイコンセットが無い場合
                                        if (mobileApplication.getAppDeviceManager().isExistsDevice(6)) {
                                            ArrayList<DeviceEntity> sendList = new ArrayList<>(mobileApplication.getAppDeviceManager().getDeviceMap(6).values());
                                            doDefaultSend(sendList, 0);
                                            // Returning here skips insertFilter, because the
                                            // default send takes over.
                                            return;
                                        } else {
                                            mobileApplication.showAlert(mActivity, R.string.str_message_ble_error);
                                        }
                                    }
                                }
                            }
                            insertFilter();
                        } else {
                            //通信に失敗した場合の処理
                            setListItem();
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the flag from the last row read, or 0 when the table is empty.
     */
    private int selectLoginHistory() {
        int historyFlg = 0;
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
        String select = "SELECT " + IconTransferInfo.Column.LOGIN_HISTORY.getColumnName() + " FROM " + IconTransferInfo.TABLE_NAME;
        Cursor cursor = db.rawQuery(select, null);
        boolean isEndCursor = cursor.moveToFirst();
        while (isEndCursor) {
            if (cursor.getInt(0) == 0) {
                historyFlg = cursor.getInt(0);
            } else {
                historyFlg = cursor.getInt(0);
            }
            isEndCursor = cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return historyFlg;
    }

    /**
     * Devices are handled one at a time. The next index starts only after the previous device's
     * whole chain reports success, and it is posted to the UI thread. The first error ends the
     * loop and reports true. An empty list reports false at once.
     */
    private void startReceive(final ArrayList<DeviceEntity> list, final int index, final AppCallbackImpl callback) {
        // 終わった場合は何もせずコールバック呼び出し
        if (list.size() == index) {
            callback.onAllCompleted(false);
            return;
        }
        // 次の要素の処理をするコールバック
        AppCallbackImpl nextCallback = new AppCallbackImpl(this) {
            @Override
            public void onAllCompletedImpl(boolean err) {
                if (!err) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startReceive(list, index + 1, callback);
                        }
                    });
                } else {
                    callback.onAllCompleted(true);
                }
            }
        };

        final DeviceEntity entity = list.get(index);
        // This flag is set again before each device's settings are fetched.
        isFirstOpenNotificationFlg = true;
        // 通知設定取得
        getNotificationSetting(entity, nextCallback);
    }

    /**
     * Each device is read in a fixed chain: setting 2, then 14, then 15, then 4/5, then 6/7. Index
     * 14 must be read before 15, because choosing the id depends on iconSetIndex.
     */
    private void getNotificationSetting(final DeviceEntity entity, final AppCallbackImpl endCallback) {
        mobileApplication.getAppDeviceManager().getDeviceData(6,
                (short) -234, (short) 2, new DeviceCallbackImpl(this) {
                    @Override
                    public void onGetCompletedImpl(DeviceEvent event) {
                        BLEResponse response = event.getResponse();
                        final BLEError err = response.getError();
                        final int value = response.getValue();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    // Any positive value counts as notifications on. Both branches
                                    // go on to read the icon set index.
                                    if (value > 0) {
                                        switchNotification.setChecked(true);
                                        btnTransfer.setEnabled(true);
                                        getPopupIconSetIndex(entity, endCallback);
                                    } else {
                                        switchNotification.setChecked(false);
                                        btnTransfer.setEnabled(false);
                                        getPopupIconSetIndex(entity, endCallback);
                                    }
                                } else {
                                    mobileApplication.showBLEErrorAlert(getActivity(), err);
                                    endCallback.onAllCompleted(true);
                                }
                            }
                        });
                    }

                    @Override
                    public void onBLEErrorImpl(DeviceEvent event) {
                        final BLEResponse response = event.getResponse();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BLEError error = response.getError();
                                // endCallback is only signalled when the response carries an
                                // error. A null error leaves the chain without a completion call.
                                if (error != null) {
                                    mobileApplication.showBLEErrorAlert(getActivity(), error);
                                    endCallback.onAllCompleted(true);
                                }
                            }
                        });

                    }
                });
    }

    private void getPopupIconSetIndex(final DeviceEntity entity, final AppCallbackImpl endCallback) {
        mobileApplication.getAppDeviceManager().getDeviceData(6,
                (short) -234, (short) 14, new DeviceCallbackImpl(this) {
                    @Override
                    public void onGetCompletedImpl(DeviceEvent event) {
                        final BLEResponse response = event.getResponse();
                        final BLEError err = response.getError();
                        final int value = response.getValue();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    iconSetIndex = value;
                                    getPopupIconSetId(entity, endCallback);
                                } else {
                                    mobileApplication.showBLEErrorAlert(getActivity(), err);
                                    endCallback.onAllCompleted(true);
                                }
                            }
                        });
                    }

                    @Override
                    public void onBLEErrorImpl(DeviceEvent event) {
                        final BLEResponse response = event.getResponse();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BLEError error = response.getError();
                                if (error != null) {
                                    mobileApplication.showBLEErrorAlert(getActivity(), error);
                                    endCallback.onAllCompleted(true);
                                }
                            }
                        });
                    }
                });
    }

    private void getPopupIconSetId(final DeviceEntity entity, final AppCallbackImpl endCallback) {
        mobileApplication.getAppDeviceManager().getDeviceData(6,
                (short) -234, (short) 15, new DeviceCallbackImpl(this) {
                    @Override
                    public void onGetCompletedImpl(DeviceEvent event) {
                        final BLEResponse response = event.getResponse();
                        final BLEError err = response.getError();
                        final byte[] value = response.getData();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (err == null) {
                                    int iconSetId_user = 0;
                                    int iconSetId_non = 0;

                                    // The icon set ids arrive as one string that must be at least
                                    // 32 characters long, or substring throws. The first 16
                                    // characters hold the user's icon set and the next 16 hold the
                                    // undefined-state icon set.
                                    String strByte_user = AppUtils.byteToString(value).substring(0, 16);
                                    String strByte_non = AppUtils.byteToString(value).substring(16, 32);

                                    //ユーザのアイコンセットIDを文字列の順番を変えて取得
                                    String iconSetId_user_IrreverseString = strByte_user.substring(14, 16) + strByte_user.substring(12, 14) + strByte_user.substring(10, 12) + strByte_user.substring(8, 10);
                                    //未定義状態のIDを文字列の順番を変えて取得
                                    String iconSetId_non_IrreverseString = strByte_non.substring(14, 16) + strByte_non.substring(12, 14) + strByte_non.substring(10, 12) + strByte_non.substring(8, 10);

                                    //コンバート
                                    iconSetId_user = Integer.parseInt(iconSetId_user_IrreverseString, 16);
                                    // Integer.parseInt with radix 16 accepts up to "7FFFFFFF". A
                                    // reordered value of "80000000" or more throws
                                    // NumberFormatException.
                                    iconSetId_non = Integer.parseInt(iconSetId_non_IrreverseString, 16);

                                    // iconSetIndex was set by the previous step in the chain. Only
                                    // 0 and 1 are handled; any other index leaves iconSetId at its
                                    // earlier value.
                                    if (iconSetIndex == 0) {
                                        iconSetId = iconSetId_user;
                                    } else if (iconSetIndex == 1) {
                                        iconSetId = iconSetId_non;
                                    }
                                    // The default id is always the user's id, whichever index is
                                    // active.
                                    iconSetDefaultId = iconSetId_user;
                                    getAppIdList(entity, endCallback);
                                } else {
                                    mobileApplication.showBLEErrorAlert(getActivity(), err);
                                    endCallback.onAllCompleted(true);
                                }
                            }
                        });
                    }

                    @Override
                    public void onBLEErrorImpl(DeviceEvent event) {
                        final BLEResponse response = event.getResponse();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BLEError error = response.getError();
                                if (error != null) {
                                    mobileApplication.showBLEErrorAlert(getActivity(), error);
                                    endCallback.onAllCompleted(true);
                                }
                            }
                        });

                    }
                });
    }

    private void getAppIdList(final DeviceEntity entity, final AppCallbackImpl endCallback) {
        DeviceCommandEntity cmd1 = new DeviceCommandEntity((short) -234, (short) 4, null);
        DeviceCommandEntity cmd2 = new DeviceCommandEntity((short) -234, (short) 5, null);
        mobileApplication.getAppDeviceManager().getDeviceDataMulti(entity, 6, cmd1, cmd2, new DeviceCallbackImpl(this) {
            @Override
            public boolean onGetMultiCompletedImpl(DeviceEvent event) {
                BLEResponse response = event.getResponse();
                byte[] value = response.getData();
                BLEError err = response.getError();
                if (err == null) {
                    // value[0] is a signed byte, and 0 marks an empty app slot that is skipped.
                    intByte = value[0];
                    if (intByte != 0) {
                        appMonitorIdList.add(convertAppId(value, "APP"));
                    }
                    return true;
                } else {
                    mobileApplication.showBLEErrorAlert(getActivity(), err);
                    endCallback.onAllCompleted(true);
                    return false;
                }
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent event) {
                final DeviceCompletedEvent fEvent = event;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On error, endCallback(true) was already called from
                        // onGetMultiCompletedImpl, so nothing more is done here.
                        if (!fEvent.isError()) {
                            getNotificationFilter(entity, endCallback);
                        }
                    }
                });
            }

            @Override
            public void onBLEErrorImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BLEError error = response.getError();
                        mobileApplication.showBLEErrorAlert(getActivity(), error);
                        endCallback.onAllCompleted(true);
                    }
                });
            }
        });
    }

    private void getNotificationFilter(DeviceEntity entity, final AppCallbackImpl endCallback) {
        DeviceCommandEntity cmd1 = new DeviceCommandEntity((short) -234, (short) 6, null);
        DeviceCommandEntity cmd2 = new DeviceCommandEntity((short) -234, (short) 7, null);
        mobileApplication.getAppDeviceManager().getDeviceDataMulti(entity, 6, cmd1, cmd2, new DeviceCallbackImpl(this) {
            @Override
            public boolean onGetMultiCompletedImpl(DeviceEvent event) {
                BLEResponse response = event.getResponse();
                BLEError err = response.getError();
                final byte[] value = response.getData();
                if (err == null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A 0xFF first byte reads as -1 and marks an unused filter slot. The
                            // icon group and the app id are added together, so the two lists stay
                            // the same length.
                            intByte = value[0];
                            if (intByte != -1) {
                                iconSetMonitorFilterList.add(convertFilterIconGroup(value));
                                appMonitorFilterList.add(convertAppId(value, "FILTER"));
                            }
                        }
                    });
                    // The list additions are posted to the UI thread, so they run after this
                    // method has already returned true.
                    return true;
                } else {
                    mobileApplication.showBLEErrorAlert(getActivity(), err);
                    endCallback.onAllCompleted(true);
                    return false;
                }
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Completion always reports success here; errors were already signalled
                        // per response.
                        endCallback.onAllCompleted(false);
                    }
                });
            }

            @Override
            public void onBLEErrorImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BLEError error = response.getError();
                        mobileApplication.showBLEErrorAlert(getActivity(), error);
                        endCallback.onAllCompleted(true);
                    }
                });
            }
        });
    }
}
