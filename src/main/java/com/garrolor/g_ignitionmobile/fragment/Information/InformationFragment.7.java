package com.garrolor.g_ignitionmobile.fragment.Information;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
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
import com.garrolor.g_ignitionmobile.database.table.IconSetting;
import com.garrolor.g_ignitionmobile.dialog.CustomProgressDialog;
import com.garrolor.g_ignitionmobile.dialog.SendSelectDialog;
import com.garrolor.g_ignitionmobile.dialog.TargetSettingPickerDialog2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class InformationFragment
        extends BaseFragment
        implements TargetSettingPickerDialog2.OnOkClickListener,
        IconSetFragment.OnListClickListener,
        IconSelectFragment.OnItemClickListener,
        SendSelectDialog.OnSelectClickListener,
        BackKeyListener,
        CustomProgressDialog.OnStopResumeClickListener {

    private MobileApplication mobileApplication;
    private SQLiteDbHelper mSQLiteDbHelper;
    private Handler timerHandler = new Handler();
    private Handler deleteHandler = new Handler();
    private HashMap<String, Integer> registerAppCountMap;

    private List<String> sendAppId;
    private List<Integer> sendIconGroupId;
    private CustomProgressDialog sendDialog;
    private int sendCnt = 0;

    private boolean isTimerCheck;

    private int iconSetId;
    private int iconSetIndex;
    public boolean cancelFlg;

    private int SendIconType = 0;
    private int SEND_ICON_TYPE_PC = 2;
    private int AUTHENTIFICATION_CLEAR = 0;
    private int AUTHENTIFICATION_SET = 1;

    private static HashMap<DeviceEntity, Integer> SEND_ICON_INDEX_MAP;
    private static HashMap<DeviceEntity, Integer> SEND_ICON_SETID_MAP;

    private Runnable CallbackTimer = new Runnable() {
        @Override
        public void run() {
            if (!canContinue()) {
                return;
            }

            // カスタムプログレスダイアログを消す
            mobileApplication.dialogDismiss();

            mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
        }
    };

    private Runnable CallbackDelete = new Runnable() {
        @Override
        public void run() {
            timerHandler.removeCallbacks(CallbackTimer);
        }
    };

    public Activity mActivity;

    private void selectIconSetting() {
        sendAppId = new ArrayList<>();
        sendIconGroupId = new ArrayList<>();
        int getCnt;

        if (registerAppCountMap != null) {
            getCnt = registerAppCountMap.get(mobileApplication.getAppDeviceManager().getMainDevice(6).getProductName());
        } else {
            getCnt = 50;
        }
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + IconSetting.TABLE_NAME + " LIMIT " + getCnt, null);

        boolean isEof = cursor.moveToFirst();

        while (isEof) {
            sendAppId.add(cursor.getString(1));
            sendIconGroupId.add(cursor.getInt(4));
            isEof = cursor.moveToNext();
        }

        cursor.close();
        db.close();
    }

    private void sendNotificationInfo(final DeviceEntity entity, final AppCallbackImpl endCallback, final boolean value) {

        timerHandler.removeCallbacks(CallbackTimer);
        timerHandler.postDelayed(CallbackTimer, 10000L);

        mobileApplication.getAppDeviceManager().setDeviceData(6, (short) -234, (short) 2, new byte[]{}, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent e) {
                final BLEResponse response = e.getResponse();
                final boolean existMainDevice = e.isMainMonitor();
                final BLEError err = response.getError();
                if (err != null && existMainDevice) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mobileApplication.showBLEErrorAlert(getActivity(), err);
                        }
                    });
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendCnt++;
                            sendDialog.setTextPercent(calcPercent(sendCnt));
                        }
                    });
                }
            }

            // 機器のすべての更新処理が完了したときに呼び出されるメソッド
            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent event) {
                boolean errorResult = false;
                if (event.isCancel() || event.isError()) {
                    errorResult = true;
                }
                deleteHandler.postDelayed(CallbackDelete, 0);
                if (!errorResult) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            doFilterInfo(entity, endCallback);
                        }
                    });
                } else {
                    endCallback.onAllCompleted(true);
                }
            }

            // エラーの時の処理を行う
            @Override
            public void onBLEErrorImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deleteHandler.postDelayed(CallbackDelete, 0);
                        BLEError error = response.getError();
                        if (!cancelFlg) {
                            mobileApplication.showBLEErrorAlert(getActivity(), error);
                        }
                    }
                });
            }
        });
    }

    private void doFilterInfo(final DeviceEntity entity, final AppCallbackImpl endCallback) {

        List<byte[]> writeBytes = new ArrayList<byte[]>();

        for (int i = 0 ; i <= sendAppId.size() ; i++) {
            String aceconSetId;
            if (i < sendAppId.size()) {
                aceconSetId = String.format("", Integer.toHexString(sendIconGroupId.get(i).intValue())).replace(" ", "0");
                byte[] hexByte = reConvertAppId(aceconSetId, sendAppId.get(i));
                writeBytes.add(hexByte);
            } else {
                // 終端データ ("ff" + "00" x 254)
                String endTag = "";
                for (int o = 1; o <= 255; o++) {
                    if (o == 1) {
                        endTag = "ff";
                    } else {
                        endTag = endTag + "00";
                    }
                }
                byte[] endTagByte = AppUtils.asByteArray(endTag);
                writeBytes.add(endTagByte);
            }
        }

        sendFilterInfo(entity, endCallback, writeBytes);
    }

    private void doTimer() {
        isTimerCheck = true;

        // タイマーを使用して特定の時間後にアプリ側へエラーを返す
        HandlerThread handlerThread = new HandlerThread("foo");
        handlerThread.start();
        new Handler(handlerThread.getLooper()).postDelayed(new Runnable() {
            public void run() {
                if (!canContinue()) {
                    return;
                }

                if (isTimerCheck) {
                    // カスタムプログレスダイアログを消す
                    mobileApplication.dialogDismiss();

                    mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
                }
            }
        }, 15000L);
    }

    private void sendFilterInfo(final DeviceEntity entity, final AppCallbackImpl endCallback, List<byte[]> writeBytes) {
        // 開始コマンドと終了コマンドで囲んでフィルタ情報を送信
        DeviceCommandEntity startCmd = new DeviceCommandEntity((short) -234, (short) 6, null);
        DeviceCommandEntity endCmd = new DeviceCommandEntity((short) -234, (short) 7, null);

        doTimer();
        mobileApplication.getAppDeviceManager().setDeviceDataMulti(entity, 6, startCmd, endCmd, writeBytes, new DeviceCallbackImpl(this) {
            @Override
            public boolean onSetMultiCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                if (err == null && !cancelFlg) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            sendCnt = sendCnt + 2;
                            sendDialog.setTextPercent(calcPercent(sendCnt));
                        }
                    });
                    isTimerCheck = false;
                    return true;
                } else if (cancelFlg) {
                    isTimerCheck = false;
                    endCallback.onAllCompleted(true);
                    return false;
                } else {
                    mobileApplication.dialogDismiss();
                    mobileApplication.showBLEErrorAlert(getActivity(), err);
                    isTimerCheck = false;
                    return false;
                }
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent event) {
                boolean errorResult = false;
                if (event.isCancel() || event.isError()) {
                    errorResult = true;
                }
                isTimerCheck = false;
                if (!errorResult) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            setAuthentication(entity, endCallback, AUTHENTIFICATION_SET);
                        }
                    });
                } else {
                    endCallback.onAllCompleted(true);
                }
            }

            @Override
            public void onBLEErrorImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BLEError error = response.getError();
                        isTimerCheck = false;
                        if (error != null) {
                            if (!cancelFlg) {
                                mobileApplication.dialogDismiss();
                                mobileApplication.showBLEErrorAlert(getActivity(), error);
                            }
                        }
                    }
                });
            }
        });
    }

    private void checkSendPopupIconSetIndex(final DeviceEntity entity, final AppCallbackImpl endCallback) {
        doTimer();
        mobileApplication.getAppDeviceManager().getDeviceData(entity, (short) -234, (short) 14, new DeviceCallbackImpl(this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent e) {
                final BLEResponse response = e.getResponse();
                final DeviceEntity entity = e.getEntity();
                final BLEError error = response.getError();
                int iconIndex = response.getValue();
                isTimerCheck = false;

                if (error == null && !cancelFlg) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            sendCnt++;
                            sendDialog.setTextPercent(calcPercent(sendCnt));
                        }
                    });
                    SEND_ICON_INDEX_MAP.put(entity, iconIndex);
                    checkSendPopupIconSetId(entity, endCallback);

                } else if (cancelFlg) {
                    endCallback.onAllCompleted(true);
                } else {
                    mobileApplication.dialogDismiss();
                    mobileApplication.showBLEErrorAlert(getActivity(), error);
                    endCallback.onAllCompleted(true);
                }
            }

            @Override
            public void onBLEErrorImpl(DeviceEvent e) {
                final BLEResponse response = e.getResponse();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BLEError error = response.getError();
                        isTimerCheck = false;
                        if (error != null) {
                            mobileApplication.dialogDismiss();
                            if (!cancelFlg) {
                                mobileApplication.showBLEErrorAlert(getActivity(), error);
                            }
                        }
                    }
                });
            }
        });
    }

    private void checkSendPopupIconSetId(final DeviceEntity entity, final AppCallbackImpl endCallback) {
        doTimer();
        mobileApplication.getAppDeviceManager().getDeviceData(entity, (short) -234, (short) 15, new DeviceCallbackImpl(this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent e) {
                final BLEResponse response = e.getResponse();
                final DeviceEntity entity = e.getEntity();
                final BLEError error = response.getError();
                byte[] iconIndex = response.getData();
                isTimerCheck = false;

                if (error == null && !cancelFlg) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            sendCnt++;
                            sendDialog.setTextPercent(calcPercent(sendCnt));
                        }
                    });

                    SEND_ICON_SETID_MAP.put(entity, convertIconSetId(iconIndex));

                    if (SEND_ICON_INDEX_MAP.get(entity) == iconSetIndex) {
                        if (SEND_ICON_INDEX_MAP.get(entity) == 0) {
                            endCallback.onAllCompleted(false);
                        } else {
                            if (SEND_ICON_SETID_MAP.get(entity) == iconSetId) {
                                endCallback.onAllCompleted(false);
                            } else {
                                if (iconSetIndex != 0) {
                                    if (SendIconType != SEND_ICON_TYPE_PC) {
                                        // イメージデータを転送します
                                        sendImageWriteMode(entity, endCallback, (short) 1);
                                    } else {
                                        endCallback.onAllCompleted(false);
                                    }
                                } else {
                                    endCallback.onAllCompleted(false);
                                }
                            }
                        }
                    } else {
                        if (iconSetIndex != 0) {
                            if (SEND_ICON_SETID_MAP.get(entity) == iconSetId) {
                                endCallback.onAllCompleted(false);
                            } else {
                                if (SendIconType != SEND_ICON_TYPE_PC) {
                                    // イメージデータを転送します
                                    sendImageWriteMode(entity, endCallback, (short) 1);
                                } else {
                                    endCallback.onAllCompleted(false);
                                }
                            }
                        } else {
                            endCallback.onAllCompleted(false);
                        }
                    }
                } else if (cancelFlg) {
                    endCallback.onAllCompleted(true);
                } else {
                    mobileApplication.dialogDismiss();
                    mobileApplication.showBLEErrorAlert(getActivity(), error);
                    endCallback.onAllCompleted(true);
                }
            }

            @Override
            public void onBLEErrorImpl(DeviceEvent e) {
                final BLEResponse response = e.getResponse();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BLEError error = response.getError();
                        isTimerCheck = false;
                        if (error != null) {
                            mobileApplication.dialogDismiss();
                            if (!cancelFlg) {
                                mobileApplication.showBLEErrorAlert(getActivity(), error);
                            }
                        }
                    }
                });
            }
        });
    }

    private void sendNotification(final DeviceEntity entity, final AppCallbackImpl endCallback, final boolean value) {
        mobileApplication.getAppDeviceManager().setDeviceData(6, (short) -234, (short) 2, new byte[]{}, new DeviceCallbackImpl(this) {

            @Override
            public void onSetCompletedImpl(DeviceEvent e) {
                final BLEResponse response = e.getResponse();
                final boolean existMainDevice = e.isMainMonitor();
                final BLEError err = response.getError();
                if (err != null && existMainDevice) {
                    if (!cancelFlg) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mobileApplication.showBLEErrorAlert(getActivity(), err);
                            }
                        });
                    }
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendCnt++;
                            sendDialog.setTextPercent(calcPercent(sendCnt));
                        }
                    });
                }
            }

            // 機器のすべての更新処理が完了したときに呼び出されるメソッド
            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent event) {
                boolean errorResult = false;
                if (event.isCancel() || event.isError()) {
                    errorResult = true;
                }

                if (!errorResult) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!value){
                                sendImageWriteMode(entity, endCallback, (short) 1);
                            }else {
                                setAuthentication(entity, endCallback, AUTHENTIFICATION_CLEAR);
                            }
                        }
                    });
                } else {
                    endCallback.onAllCompleted(true);
                }
            }

            // エラーの時の処理を行う
            @Override
            public void onBLEErrorImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BLEError error = response.getError();
                        if (!cancelFlg) {
                            mobileApplication.showBLEErrorAlert(getActivity(), error);
                        }
                    }
                });
            }
        });
    }
}
