package com.garrolor.g_ignitionmobile.fragment.Information;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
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
import com.garrolor.g_ignitionmobile.dialog.CustomProgressDialog;
import com.garrolor.g_ignitionmobile.dialog.SendSelectDialog;
import com.garrolor.g_ignitionmobile.dialog.TargetSettingPickerDialog2;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * インフォメーション情報フラグメント
 */
public class InformationFragment extends BaseFragment implements TargetSettingPickerDialog2.OnOkClickListener, IconSetFragment.OnListClickListener, IconSelectFragment.OnItemClickListener, SendSelectDialog.OnSelectClickListener, BackKeyListener, CustomProgressDialog.OnStopResumeClickListener {

    /**
     * Checked in each callback before the next step starts; when set, the sequence ends with
     * endCallback.onAllCompleted(true).
     */
    public boolean cancelFlg;

    private MobileApplication mobileApplication;

    private HashMap<Integer, List<String>> checksumMap;
    private HashMap<Integer, List<String>> dataMap;
    private HashMap<String, Boolean> supportCustomAnimeMap;

    private int customAnimeBaseIndex;
    private int customAnimeIndex;
    private int iconPalletIndex;
    private int iconIndex;

    public  Activity  mActivity;
    private CustomProgressDialog sendDialog;
    private int sendCnt = 0;
    private boolean isTimerCheck;

    /**
     * Wait built up while the first checksum reads back as all 0xFF, compared against
     * CHECKSUM_BLOCK1_MAX_TIME.
     */
    int checksumWaitTime=0;
    /**
     * Index 0 to 14 of the page whose checksum is being compared; it is also written to the device
     * as the index byte.
     */
    private int checksumPassCount = 0;
    private int SendIconType = 0;
    private int SEND_ICON_TYPE_MOBILE = 1;
    private int SEND_ICON_TYPE_PC = 2;
    /**
     * The limit counts increments, not milliseconds: 100 / 5 allows 20 reads, and
     * CHECKSUM_BLOCK1_WAIT_TIME is the delay in ms between them.
     */
    private int CHECKSUM_BLOCK1_MAX_TIME = 100;
    private int CHECKSUM_BLOCK1_INCREMENT = 5;
    private int CHECKSUM_BLOCK1_WAIT_TIME = 500;

    /**
     * 15 page indices, one per entry of the checksum list, indexed by iconIndex.
     */
    private byte[] palletPageIndex = new byte[]{
            (byte)(0x00), (byte)(0x01), (byte)(0x02),
            (byte)(0x03), (byte)(0x04), (byte)(0x05),
            (byte)(0x06), (byte)(0x07), (byte)(0x08),
            (byte)(0x09), (byte)(0x0A), (byte)(0x0B),
            (byte)(0x0C), (byte)(0x0D), (byte)(0x0E)
    };
    /**
     * 32 entries; palletIndex[31] selects the block used for the skip-change image.
     */
    private byte[] palletIndex = new byte[]{
            (byte)(0x10), (byte)(0x11), (byte)(0x12), (byte)(0x13),
            (byte)(0x14), (byte)(0x15), (byte)(0x16), (byte)(0x17),
            (byte)(0x18), (byte)(0x19), (byte)(0x1A), (byte)(0x1B),
            (byte)(0x1C), (byte)(0x1D), (byte)(0x1E), (byte)(0x1F),
            (byte)(0x20), (byte)(0x21), (byte)(0x22), (byte)(0x23),
            (byte)(0x24), (byte)(0x25), (byte)(0x26), (byte)(0x27),
            (byte)(0x28), (byte)(0x29), (byte)(0x2A), (byte)(0x2B),
            (byte)(0x2C), (byte)(0x2D), (byte)(0x2E), (byte)(0x2F)
    };

    /**
     * チェックサムデータを取得する
     * @param entity
     * @param endCallback
     */
    private void getChecksumData(DeviceEntity entity, AppCallbackImpl endCallback) {
        mobileApplication.getAppDeviceManager().getDeviceData(entity, (short) -234, (short) 18, new DeviceCallbackImpl(this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                byte[] byteValue = event.getResponse().getData();
                // Cleared on every checksum response, before the cancel check.
                isTimerCheck = false;
                // After cancellation the read result is ignored and the sequence ends with true.
                if (cancelFlg) {
                    if (cancelFlg) {
                        endCallback.onAllCompleted(true);
                    }
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean waitCheckFlag=false;
                        // The all-0xFF wait applies only to the first read (pass 0). An empty
                        // response also counts as all 0xFF, because the loop never runs and
                        // waitCheckFlag stays true.
                        if (checksumPassCount==0) {
                            // 全バイトが0xFFの間は待機する
                            waitCheckFlag=true;
                            for (int i = 0; i < byteValue.length; i++) {
                                if (byteValue[i]==(byte)0xFF){
                                    waitCheckFlag=true;
                                }
                                else {
                                    waitCheckFlag=false;
                                    break;
                                }
                            }

                        }
                        if (waitCheckFlag) {
                            // Each all-0xFF read adds 5 toward the limit of 100, so the 20th such
                            // read fails. With 500 ms between reads that is 19 retries, about 9.5
                            // s. checksumWaitTime is reset only before index 0 is set.
                            checksumWaitTime = checksumWaitTime + CHECKSUM_BLOCK1_INCREMENT;
                            if (checksumWaitTime >= CHECKSUM_BLOCK1_MAX_TIME) {
                                // チェックサム取得エラー
                                mobileApplication.dialogDismiss();
                                mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
                                endCallback.onAllCompleted(true);
                            } else {
                                Handler handler = new Handler(Looper.getMainLooper());
                                // 待機後に再取得する
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        // The delayed re-read is dropped when canContinue()
                                        // returns false.
                                        if (!canContinue()) {
                                            return;
                                        }
                                        getChecksumData(entity,endCallback);
                                    }
                                }, CHECKSUM_BLOCK1_WAIT_TIME);
                            }
                            return;
                        }
                        // Only a checksum list of exactly 15 entries, one per page in
                        // palletPageIndex, is compared. With any other size this response starts
                        // no further step and endCallback is not called.
                        if (checksumMap.get(0).size() == 15) {
                            if (checksumPassCount < 14) {
                                // A match means page checksumPassCount already holds this data on
                                // the device, so that page is skipped and the next index is
                                // requested.
                                if (Arrays.equals(byteValue, AppUtils.asByteArray(checksumMap.get(0).get(checksumPassCount)))) {
                                    // A skipped page adds 68 to the progress counter.
                                    sendDialog.setTextPercent(calcPercent(sendCnt += 68));
                                    //スキップできうる状態
                                    checksumPassCount++;
                                    setCheckSumIndex(entity, endCallback);
                                } else {
                                    // On a mismatch at pass n the counter gains 30 - (n + 1) * 2,
                                    // e.g. 28 at n = 0 and 2 at n = 13. Writing then restarts from
                                    // page n, which becomes iconIndex.
                                    sendDialog.setTextPercent(calcPercent(sendCnt += (30 - ((checksumPassCount + 1) * 2))));
                                    //スキップできない状態
                                    iconIndex = checksumPassCount;
                                    updateIconTransferInfoDBSendImageFlg(1);
                                    doWriteIconData(entity, endCallback);
                                }
                            } else if (checksumPassCount == 14) {
                                if (Arrays.equals(byteValue, AppUtils.asByteArray(checksumMap.get(0).get(checksumPassCount)))) {
                                    sendDialog.setTextPercent(calcPercent(sendCnt += 68));
                                    doSkipChangeImage(entity, endCallback);
                                } else {
                                    // At pass 14 the formula above would give 0, so a fixed 2 is
                                    // added.
                                    sendDialog.setTextPercent(calcPercent(sendCnt += 2));
                                    //スキップできない状態
                                    iconIndex = checksumPassCount;
                                    updateIconTransferInfoDBSendImageFlg(1);
                                    doWriteIconData(entity, endCallback);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Sets the device's checksum index to checksumPassCount, then reads that checksum again;
     * together with getChecksumData this steps through pages 0 to 14.
     */
    private void setCheckSumIndex(DeviceEntity entity, AppCallbackImpl endCallback) {
        // The checksum for the new index is read back only from onAllCompletedImpl, after this
        // write has finished.
        mobileApplication.getAppDeviceManager().setDeviceData(entity, 6, (short) -234, (short) 17, new byte[] {(byte)checksumPassCount}, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent event) {
                BLEError error = event.getResponse().getError();
                if (error != null || cancelFlg) {
                    if (cancelFlg) {
                        endCallback.onAllCompleted(true);
                    } else {
                        mobileApplication.dialogDismiss();
                        mobileApplication.showBLEErrorAlert(getActivity(), error);
                        endCallback.onAllCompleted(true);
                    }
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent event) {
                // Cancel or error ends the sequence with true instead of reading the checksum.
                boolean isError = (event.isCancel() || event.isError());
                if(!isError) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getChecksumData(entity, endCallback);
                        }
                    });
                } else {
                    //キャンセル時はここにくる
                    endCallback.onAllCompleted(true);
                }
            }
            @Override
            public void onBLEErrorImpl(DeviceEvent event) {
                BLEResponse res = event.getResponse();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BLEError error = res.getError();
                        if (error != null) {
                            // チェックサムの送信エラー
                            mobileApplication.dialogDismiss();
                            mobileApplication.showBLEErrorAlert(getActivity(), error);
                        }
                    }
                });
            }
        });
    }
    /**
     * Sends the image write mode byte and picks the next step from it once the write completes.
     */
    private void sendImageWriteMode(DeviceEntity entity, AppCallbackImpl endCallback, short value) {
        doTimer();
        // value is narrowed to its low 8 bits when sent.
        mobileApplication.getAppDeviceManager().setDeviceData(entity, 6, (short) -234, (short) 8, new byte[]{(byte)value}, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent event) {
                BLEError error = event.getResponse().getError();
                isTimerCheck = false;
                if (error != null ||  cancelFlg) {
                    if (cancelFlg) {
                        endCallback.onAllCompleted(true);
                    } else {
                        mobileApplication.dialogDismiss();
                        mobileApplication.showBLEErrorAlert(getActivity(), error);
                        endCallback.onAllCompleted(true);
                    }
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each successful write advances the progress counter by one.
                            sendDialog.setTextPercent(calcPercent(++sendCnt));
                        }
                    });
                }
            }
            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent event) {
                boolean isError = (event.isCancel()||event.isError());
                isTimerCheck = false;
                if(!isError) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Value 0x01 starts the icon transfer: the mobile source continues
                            // with pallet initialisation, PC ends with false, and any other
                            // SendIconType stops here without calling endCallback. Any other value
                            // sends the notification.
                            if (value == 0x01) {
                                if (SendIconType == SEND_ICON_TYPE_MOBILE) {
                                    // MOBILE
                                    sendInitializationColorPallet(entity, endCallback);
                                } else if (SendIconType == SEND_ICON_TYPE_PC) {
                                    // PC
                                    endCallback.onAllCompleted(false);
                                }
                            }else{
                                sendNotification(entity, endCallback,true);
                            }
                        }
                    });
                } else {
                    //キャンセル時はここにくる
                    endCallback.onAllCompleted(true);
                }
            }
            @Override
            public void onBLEErrorImpl(DeviceEvent event) {
                BLEResponse res = event.getResponse();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BLEError error = res.getError();
                        isTimerCheck = false;
                        if (error != null) {
                            mobileApplication.dialogDismiss();
                            // The dialog closes either way, but the alert is not shown after
                            // cancellation. endCallback is not called from this path.
                            if (!cancelFlg){
                                mobileApplication.showBLEErrorAlert(getActivity(), error);
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * カラーパレットを初期化する
     * @param entity
     * @param endCallback
     */
    private void sendInitializationColorPallet(DeviceEntity entity, AppCallbackImpl endCallback) {

        // Page address sent to item 9: first and second bytes 0, third byte 0.
        byte[] byteData = new byte[] {(byte)0x00, (byte)0x00, (byte)0x00};
        mobileApplication.getAppDeviceManager().setDeviceData(entity, 6, (short) -234, (short) 9, byteData, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent event) {
                BLEError error = event.getResponse().getError();
                if (error != null ||  cancelFlg) {
                    if (cancelFlg) {
                        endCallback.onAllCompleted(true);
                    } else {
                        mobileApplication.dialogDismiss();
                        mobileApplication.showBLEErrorAlert(getActivity(), error);
                        endCallback.onAllCompleted(true);
                    }
                }
            }
            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent event) {
                boolean isError = (event.isCancel() || event.isError());
                if(!isError) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<String> list = dataMap.get(0);

                            // 0x0000（空白）のデータを設定できるようにする
                            byte[] byteData = new byte[512];
                            // Only pallet 0 takes icon data: the first 1024 hex characters of
                            // entry iconIndex, giving 512 bytes. Otherwise 512 zero bytes are
                            // sent. Entry iconIndex must be at least 1024 characters long.
                            if (iconPalletIndex == 0){
                                String hexData = list.get(iconIndex).substring(0, 1024);
                                byteData = AppUtils.asByteArray(hexData);
                            }
                            mobileApplication.getAppDeviceManager().setDeviceData(entity, 6, (short) -234, (short) 10, byteData, new DeviceCallbackImpl(InformationFragment.this) {
                                @Override
                                public void onSetCompletedImpl(DeviceEvent event) {
                                    BLEError error = event.getResponse().getError();
                                    if (error != null ||  cancelFlg) {
                                        if (cancelFlg) {
                                            endCallback.onAllCompleted(true);
                                        } else {
                                            mobileApplication.dialogDismiss();
                                            mobileApplication.showBLEErrorAlert(getActivity(), error);
                                            endCallback.onAllCompleted(true);
                                        }
                                    }
                                }
                                @Override
                                public void onAllCompletedImpl(DeviceCompletedEvent event) {
                                    boolean isError = (event.isCancel() || event.isError());
                                    if(!isError) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // After the initial pallet is written, the checksum
                                                // scan starts from index 0 with a fresh wait limit,
                                                // so both counters are reset before
                                                // setCheckSumIndex.
                                                selectPurchaseDetailInfo();
                                                //チェックサムインデックス0をセットする
                                                checksumPassCount = 0;
                                                checksumWaitTime = 0;
                                                setCheckSumIndex(entity, endCallback);
                                            }
                                        });
                                    } else {
                                        endCallback.onAllCompleted(true);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    endCallback.onAllCompleted(true);
                }
            }
        });
    }
    /**
     * SkipChangeImage送信
     * @param entity
     * @param endCallback
     */
    private void doSkipChangeImage(DeviceEntity entity, AppCallbackImpl endCallback){
        // Uses the last entries of both tables: palletIndex[31] is 0x2F and palletPageIndex[14] is
        // 0x0E.
        byte[] byteData = new byte[] {palletIndex[31], palletPageIndex[14], (byte) 0x00};
        sendSkipChangeImagePage(entity, endCallback, byteData);
    }

    /**
     * Selects the skip-change image page through item 9, then sends its data.
     */
    private void sendSkipChangeImagePage(DeviceEntity entity, AppCallbackImpl endCallback, byte[] data) {
        mobileApplication.getAppDeviceManager().setDeviceData(entity, 6, (short) -234, (short) 9, data, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent event) {
                BLEError error = event.getResponse().getError();
                if (cancelFlg) {
                    endCallback.onAllCompleted(true);
                } else if (error != null) {
                    mobileApplication.dialogDismiss();
                    mobileApplication.showBLEErrorAlert(getActivity(), error);
                    endCallback.onAllCompleted(true);
                }
            }
            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent event) {
                boolean isError = (event.isCancel()||event.isError());
                if(!isError) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String hexData = dataMap.get(1).get(14);
                            // 31744 = 31 × 1024, so this is the 32nd 1024-character block (512
                            // bytes) of entry 14, matching palletIndex[31]. The entry must be at
                            // least 32768 characters long.
                            byte[] byteData = AppUtils.asByteArray(hexData.substring(31744, 32768));
                            sendSkipChangeImageData(entity, endCallback, byteData);
                        }
                    });
                } else {
                    endCallback.onAllCompleted(true);
                }
            }
            @Override
            public void onBLEErrorImpl(DeviceEvent event) {
                BLEResponse res = event.getResponse();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BLEError error = res.getError();
                        if (error != null) {
                            mobileApplication.dialogDismiss();
                            mobileApplication.showBLEErrorAlert(getActivity(), error);
                        }
                    }
                });
            }
        });
    }
    /**
     * Sends the 512-byte skip-change image block, then goes on to custom animation when the
     * product supports it.
     */
    private void sendSkipChangeImageData(DeviceEntity entity, AppCallbackImpl endCallback, byte[] data) {
        mobileApplication.getAppDeviceManager().setDeviceData(entity, 6, (short) -234, (short) 10, data, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent event) {
                BLEError error = event.getResponse().getError();
                if (cancelFlg) {
                    endCallback.onAllCompleted(true);
                } else if (error != null) {
                    mobileApplication.dialogDismiss();
                    mobileApplication.showBLEErrorAlert(getActivity(), error);
                    endCallback.onAllCompleted(true);
                }
            }
            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent event) {
                boolean isError = (event.isCancel()||event.isError());
                if(!isError) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String productName = mobileApplication.getAppDeviceManager().getMainDevice(6).getProductName();
                            // The product name must be a key in supportCustomAnimeMap, because the
                            // Boolean is unboxed. Products without custom animation end here
                            // without calling endCallback.
                            if (supportCustomAnimeMap.get(productName)){
                                customAnimeIndex = 0;
                                customAnimeBaseIndex = 0;
                                doCustomAnimation(entity, endCallback);
                            }
                        }
                    });
                } else {
                    endCallback.onAllCompleted(true);
                }
            }
            @Override
            public void onBLEErrorImpl(DeviceEvent event) {
                BLEResponse res = event.getResponse();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BLEError error = res.getError();
                        if (error != null) {
                            mobileApplication.dialogDismiss();
                            mobileApplication.showBLEErrorAlert(getActivity(), error);
                        }
                    }
                });
            }
        });
    }
    /**
     * アイコンデータをスタートする
     * @param entity
     * @param endCallback
     */
    private void doWriteIconData(DeviceEntity entity, AppCallbackImpl endCallback) {
        // Once iconIndex passes the last icon entry, the transfer moves to the custom-animation
        // stage. Otherwise writing restarts at pallet 0 of that icon.
        if (iconIndex < dataMap.get(0).size()) {
            iconPalletIndex = 0;
            doWriteColorPallet(entity, endCallback);
        } else {
            //アニメーションデータ転送実施
            String productName = mobileApplication.getAppDeviceManager().getMainDevice(6).getProductName();
            if (supportCustomAnimeMap.get(productName)){
                customAnimeIndex = 0;
                customAnimeBaseIndex = 0;
                doCustomAnimation(entity, endCallback);
            }
        }
    }
    /**
     * Selects pallet iconPalletIndex of icon iconIndex; does nothing once iconIndex reaches the
     * end of the icon list.
     */
    private void doWriteColorPallet(DeviceEntity entity, AppCallbackImpl endCallback) {
        if (iconIndex < dataMap.get(0).size()) {
            byte[] data;
            if (iconPalletIndex == 0) {
                // The first byte selects pallet 0 or 1 and the second the page for iconIndex.
                // iconIndex must stay below 15, the length of palletPageIndex.
                data = new byte[]{(byte) 0x00, palletPageIndex[iconIndex], (byte) 0x00};
            } else {
                data = new byte[]{(byte) 0x01, palletPageIndex[iconIndex], (byte) 0x00};
            }
            sendColorPalletPage(entity, endCallback, data);
        }
    }

    /**
     * Sends the page address for a color pallet, then that pallet's 512 bytes.
     */
    private void sendColorPalletPage(DeviceEntity entity, AppCallbackImpl endCallback, byte[] data) {
        mobileApplication.getAppDeviceManager().setDeviceData(entity, 6, (short) -234, (short) 9, data, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent event) {
                // onSetCompletedImpl handles error, cancel and progress; the next step starts only
                // from onAllCompletedImpl.
                BLEError error = event.getResponse().getError();
                if (error != null ||  cancelFlg) {
                    if (cancelFlg) {
                        endCallback.onAllCompleted(true);
                    } else {
                        mobileApplication.dialogDismiss();
                        mobileApplication.showBLEErrorAlert(getActivity(), error);
                        endCallback.onAllCompleted(true);
                    }
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendDialog.setTextPercent(calcPercent(++sendCnt));
                        }
                    });
                }
            }
            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent event) {
                boolean isError = (event.isCancel()||event.isError());
                if(!isError) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<String> list = dataMap.get(0);
                            byte[] byteData;
                            // Pallet 0 uses hex characters 0 to 1023 and pallet 1 characters 1024
                            // to 2047 of the icon entry, 512 bytes each, so each entry needs at
                            // least 2048 characters.
                            if (iconPalletIndex == 0){
                                String hexData = list.get(iconIndex).substring(0, 1024);
                                byteData = AppUtils.asByteArray(hexData);
                            }else{
                                String hexData = list.get(iconIndex).substring(1024, 2048);
                                byteData = AppUtils.asByteArray(hexData);
                            }
                            sendColorPalletData(entity, endCallback, byteData);
                        }
                    });
                } else {
                    endCallback.onAllCompleted(true);
                }
            }
            @Override
            public void onBLEErrorImpl(DeviceEvent event) {
                BLEResponse res = event.getResponse();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BLEError error = res.getError();
                        if (error != null) {
                            mobileApplication.dialogDismiss();
                            mobileApplication.showBLEErrorAlert(getActivity(), error);
                        }
                    }
                });
            }
        });
    }
}
