package com.garrolor.g_ignitionmobile.fragment.Information;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.garrolor.blemctrl.BLEError;
import com.garrolor.blemctrl.BLEResponse;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InformationFragment extends BaseFragment implements TargetSettingPickerDialog2.OnOkClickListener, IconSetFragment.OnListClickListener, IconSelectFragment.OnItemClickListener, SendSelectDialog.OnSelectClickListener,
BackKeyListener, CustomProgressDialog.OnStopResumeClickListener  {
    public Activity mActivity;
    private MobileApplication mobileApplication;

    private HashMap<Integer, List<String>> dataMap;
    private HashMap<Integer, List<byte[]>> iconLayoutMap;
    private HashMap<Integer, List<String>> animationMap;
    private HashMap<Integer, List<String>> customAnimationMap;
    public boolean sendFlg;
    public boolean cancelFlg;
    private CustomProgressDialog sendDialog;
    private int sendCnt = 0;
    private int iconSetIndex;
    private int iconSetIdResume = 0;
    private int iconPalletIndex;
    private int iconIndex;
    private int iconLayoutCount;
    private int customAnimeIndex;
    private int customAnimeBaseIndex;
    private int iconBaseIndex;
    /**
     * The value at each position equals the position (0x00..0x0E, 15 entries). It is used as a
     * page or block byte, so valid indexes are 0..14.
     */
    private byte[] palletPageIndex = new byte[]{0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0c, 0x0D, 0x0E,};
    /**
     * Holds 32 entries with palletIndex[n - 0x10] == n for n from 0x10 to 0x2F. Callers subtract
     * 0x10 before indexing.
     */
    private byte[] palletIndex = new byte[]{0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B, 0x1C, 0x1D, 0x1E, 0x1F,
            0x20, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2A, 0x2B, 0x2C, 0x2D, 0x2E, 0x2F,};

    private void sendColorPalletData(final DeviceEntity entity, final AppCallbackImpl endCallback, byte[] data) {
        // Every write in this chain uses device kind 6 and (short) -234. Only the last argument
        // differs between pallet data (10), block header (9), animation header (11), animation
        // data (12) and layout (16).
        mobileApplication.getAppDeviceManager().setDeviceData(entity, 6, (short) -234, (short) 10, data, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent event) {
                BLEError error = event.getResponse().getError();
                // Counts a block only on success and only while not cancelled. Progress is updated
                // on the UI thread, so sendCnt is changed from one thread only.
                if (error == null && !cancelFlg) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendCnt++;
                            sendDialog.setTextPercent(calcPercent(sendCnt));
                        }
                    });
                } else {
                    // Cancellation ends the chain silently. A device error dismisses the dialog
                    // and shows the alert before reporting failure.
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
                // A cancelled or failed batch stops the chain with err true, so no later step
                // runs.
                boolean err = event.isCancel() || event.isError();
                if (!err) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The first completion writes the pallet a second time with
                            // iconPalletIndex 1. The second completion starts the per-icon block
                            // loop at 0x10.
                            if (iconPalletIndex == 0) {
                                iconPalletIndex++;
                                doWriteColorPallet(entity, endCallback);
                            } else {
                                iconBaseIndex = 0x10;
                                doWriteColorPalletIndex(entity, endCallback);
                            }
                        }
                    });
                } else {
                    endCallback.onAllCompleted(true);
                }
            }

            @Override
            public void onBLEErrorImpl(final DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BLEError error = response.getError();
                        if (error != null) {
                            mobileApplication.dialogDismiss();
                            mobileApplication.showBLEErrorAlert(getActivity(), error);
                        }
                    }
                });
            }
        });
    }

    private void doWriteColorPalletIndex(final DeviceEntity entity, final AppCallbackImpl endCallback) {
        // When iconIndex has reached the size of the icon list, this method returns without
        // sending and without calling endCallback.
        if (iconIndex < dataMap.get(1).size()) {
            byte[] data = new byte[0];
            if (iconBaseIndex <= 0x2F) {
                // The header is {block id, icon page, 0x00}, sent before the matching 512-byte
                // block. For example, iconBaseIndex 0x12 with iconIndex 3 gives {0x12, 0x03,
                // 0x00}. From 0x30 upward the header would be an empty array.
                data = new byte[]{palletIndex[iconBaseIndex - 0x10], palletPageIndex[iconIndex], 0x00};
            }
            sendIconIndexPage(entity, endCallback, data);
        }
    }

    private void sendIconIndexPage(final DeviceEntity entity, final AppCallbackImpl endCallback, byte[] data) {
        mobileApplication.getAppDeviceManager().setDeviceData(entity, 6, (short) -234, (short) 9, data, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent event) {
                BLEError error = event.getResponse().getError();
                if (error == null && !cancelFlg) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendCnt++;
                            sendDialog.setTextPercent(calcPercent(sendCnt));
                        }
                    });
                } else {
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
                boolean err = event.isCancel() || event.isError();
                if (!err) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<String> hexList = dataMap.get(1);
                            byte[] data = new byte[0x200];
                            if (iconBaseIndex < 0x2F) {
                                // Each icon string is hex at two characters per byte, so a
                                // 512-byte block is 1024 characters. Block n covers characters (n
                                // - 0x10) * 1024 to (n - 0x10 + 1) * 1024. For example, 0x10 gives
                                // 0..1024 and 0x2F gives 31744..32768, so every entry of
                                // dataMap.get(1) needs at least 32768 characters, or substring
                                // throws.
                                String array = hexList.get(iconIndex).substring((iconBaseIndex - 0x10) * 512 * 2, (iconBaseIndex - 0x10 + 1) * 512 * 2);
                                data = AppUtils.asByteArray(array);
                            } else if (iconBaseIndex == 0x2F) {
                                String array = hexList.get(iconIndex).substring((iconBaseIndex - 0x10) * 512 * 2, (iconBaseIndex - 0x10 + 1) * 512 * 2);
                                data = AppUtils.asByteArray(array);
                            }
                            sendIconIndexData(entity, endCallback, data);
                        }
                    });
                } else {
                    endCallback.onAllCompleted(true);
                }
            }

            @Override
            public void onBLEErrorImpl(final DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BLEError error = response.getError();
                        if (error != null) {
                            mobileApplication.dialogDismiss();
                            mobileApplication.showBLEErrorAlert(getActivity(), error);
                        }
                    }
                });
            }
        });
    }

    private void sendIconIndexData(final DeviceEntity entity, final AppCallbackImpl endCallback, byte[] data) {
        mobileApplication.getAppDeviceManager().setDeviceData(entity, 6, (short) -234, (short) 10, data, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent event) {
                BLEError error = event.getResponse().getError();
                if (error == null && !cancelFlg) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendCnt++;
                            sendDialog.setTextPercent(calcPercent(sendCnt));
                        }
                    });
                } else {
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
                boolean err = event.isCancel() || event.isError();
                if (!err) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Blocks 0x10 through 0x2F are sent in order, 32 blocks per icon, each
                            // as a header followed by data. After block 0x2F the next icon is
                            // handled by doWriteIconData. iconBaseIndex is not reset to 0x10 here.
                            if (iconBaseIndex < 0x2F) {
                                iconBaseIndex++;
                                doWriteColorPalletIndex(entity, endCallback);
                            } else if (iconBaseIndex == 0x2F) {
                                iconIndex++;
                                doWriteIconData(entity, endCallback);
                            }
                        }
                    });
                } else {
                    endCallback.onAllCompleted(true);
                }
            }

            @Override
            public void onBLEErrorImpl(final DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BLEError error = response.getError();
                        if (error != null) {
                            mobileApplication.dialogDismiss();
                            mobileApplication.showBLEErrorAlert(getActivity(), error);
                        }
                    }
                });
            }
        });
    }

    private void doIconLayoutSend(final DeviceEntity entity, final AppCallbackImpl endCallback) {
        // Layouts are sent one at a time. Each completion triggers the next until the list is
        // exhausted.
        if (iconLayoutCount < iconLayoutMap.get(0).size()) {
            byte[] data = iconLayoutMap.get(0).get(iconLayoutCount);
            sendIconLayout(entity, endCallback, data);
        } else {
            // Reaching the end of the layout list is the success exit of the whole per-device
            // chain.
            endCallback.onAllCompleted(false);
        }
    }

    private void sendIconLayout(final DeviceEntity entity, final AppCallbackImpl endCallback, byte[] data) {
        // onSetCompletedImpl here counts progress without checking the response error or
        // cancelFlg.
        mobileApplication.getAppDeviceManager().setDeviceData(entity, 6, (short) -234, (short) 16, data, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendCnt++;
                        sendDialog.setTextPercent(calcPercent(sendCnt));
                    }
                });
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent event) {
                // This step ignores event errors and cancellation: it advances to the next layout
                // on the callback's thread without switching to the UI thread.
                iconLayoutCount++;
                doIconLayoutSend(entity, endCallback);
            }

            @Override
            public void onBLEErrorImpl(final DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BLEError error = response.getError();
                        if (error != null) {
                            mobileApplication.dialogDismiss();
                            mobileApplication.showBLEErrorAlert(getActivity(), error);
                        }
                    }
                });
            }
        });
    }

    private void doCustomAnimation(final DeviceEntity entity, final AppCallbackImpl endCallback) {
        // animationMap.get(0) is read with the same page index as customAnimationMap.get(0), so it
        // must be at least as long.
        if (customAnimeBaseIndex < customAnimationMap.get(0).size()) {
            boolean isTransfer = false;
            // The animation page data is sent only if at least one animation entry equals "255".
            // Otherwise this step is skipped and the icon layouts are sent from the start.
            for (int i = 0; i < animationMap.get(0).size(); i++) {
                if (animationMap.get(0).get(i).equals("255")) {
                    isTransfer = true;
                    break;
                }
            }
            if (isTransfer) {
                byte[] data = new byte[0];
                // customAnimeIndex selects the block (0..3) and customAnimeBaseIndex selects the
                // page. Both index palletPageIndex, so a page index above 14 throws
                // ArrayIndexOutOfBoundsException.
                if (customAnimeIndex <= 3) {
                    data = new byte[]{palletPageIndex[customAnimeIndex], palletPageIndex[customAnimeBaseIndex], 0x00};
                }
                sendCustomAnimation(entity, endCallback, data);
            } else {
                iconLayoutCount = 0;
                doIconLayoutSend(entity, endCallback);
            }
        } else {
            iconLayoutCount = 0;
            doIconLayoutSend(entity, endCallback);
        }
    }

    private void sendCustomAnimation(final DeviceEntity entity, final AppCallbackImpl endCallback, byte[] data) {
        mobileApplication.getAppDeviceManager().setDeviceData(entity, 6, (short) -234, (short) 11, data, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent event) {
                BLEError error = event.getResponse().getError();
                if (error == null && !cancelFlg) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendCnt++;
                            sendDialog.setTextPercent(calcPercent(sendCnt));
                        }
                    });
                } else {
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
                boolean err = event.isCancel() || event.isError();
                if (!err) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            byte[] data;
                            String path;
                            String array;
                            if (animationMap.get(0).get(customAnimeBaseIndex).equals("255") && customAnimationMap.get(0).get(customAnimeBaseIndex).length() != 0) {
                                path = customAnimationMap.get(0).get(customAnimeBaseIndex);
                                // Custom animation pages are four 512-byte blocks. Block k is hex
                                // characters k * 1024 to (k + 1) * 1024, so a non-empty entry
                                // needs at least 4096 characters. For example, page 2, block 3
                                // reads characters 3072..4096 after the header {0x03, 0x02, 0x00}.
                                array = path.substring(customAnimeIndex * 512 * 2, (customAnimeIndex + 1) * 512 * 2);
                                data = AppUtils.asByteArray(array);
                                sendCustomAnimationData(entity, endCallback, data);
                            } else if (customAnimeBaseIndex == 14) {
                                if (customAnimationMap.get(0).get(customAnimeBaseIndex).length() != 0) {
                                    path = customAnimationMap.get(0).get(customAnimeBaseIndex);
                                    array = path.substring(customAnimeIndex * 512 * 2, (customAnimeIndex + 1) * 512 * 2);
                                    data = AppUtils.asByteArray(array);
                                } else {
                                    data = AppUtils.asByteArray(AppUtils.generatAllFF(512));
                                }
                                sendCustomAnimationData(entity, endCallback, data);
                            } else {
                                // Other pages send only the header and no data, then step through
                                // blocks 0..3 before moving to the next page. Indexes above 3
                                // never occur because of the wrap to 0.
                                if (customAnimeIndex < 3) {
                                    customAnimeIndex++;
                                    doCustomAnimation(entity, endCallback);
                                } else if (customAnimeIndex == 3) {
                                    customAnimeIndex = 0;
                                    customAnimeBaseIndex++;
                                    doCustomAnimation(entity, endCallback);
                                }
                            }
                        }
                    });
                } else {
                    endCallback.onAllCompleted(true);
                }
            }

            @Override
            public void onBLEErrorImpl(final DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BLEError error = response.getError();
                        if (error != null) {
                            mobileApplication.dialogDismiss();
                            mobileApplication.showBLEErrorAlert(getActivity(), error);
                        }
                    }
                });
            }
        });
    }

    private void sendCustomAnimationData(final DeviceEntity entity, final AppCallbackImpl endCallback, byte[] data) {
        mobileApplication.getAppDeviceManager().setDeviceData(entity, 6, (short) -234, (short) 12, data, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent event) {
                BLEError error = event.getResponse().getError();
                if (error == null && !cancelFlg) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendCnt++;
                            sendDialog.setTextPercent(calcPercent(sendCnt));
                        }
                    });
                } else {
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
                boolean err = event.isCancel() || event.isError();
                if (!err) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (customAnimeIndex < 3) {
                                customAnimeIndex++;
                                doCustomAnimation(entity, endCallback);
                            } else if (customAnimeIndex == 3) {
                                customAnimeIndex = 0;
                                customAnimeBaseIndex++;
                                doCustomAnimation(entity, endCallback);
                            }
                        }
                    });
                } else {
                    endCallback.onAllCompleted(true);
                }
            }

            @Override
            public void onBLEErrorImpl(final DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BLEError error = response.getError();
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
     * アイコンセット番号送信処理
     */
    private void sendIconInfo() {
        // 送信対象デバイスリスト
        ArrayList<DeviceEntity> list = new ArrayList<>(mobileApplication.getAppDeviceManager().getDeviceMap(6).values());
        // sendFlg is set before any device is contacted. The completion path here does not clear
        // it.
        sendFlg = true;
        // 送信処理開始
        startInfoSend(list, 0, new AppCallbackImpl(this) {
            @Override
            public void onAllCompletedImpl(boolean err) {
                InformationFragment.this.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!err) {
                            sendDialog.setTextPercent("100");
                        }
                        // 100%表示を0.5秒見せてからダイアログを閉じる
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog is dismissed after a 500 ms delay. The dismissal is
                                // skipped if canContinue() is false by then.
                                if (!canContinue()) {
                                    return;
                                }
                                mobileApplication.dialogDismiss();
                            }
                        }, 500L);
                        // The resume id and transfer flags are reset whether the send succeeded or
                        // failed.
                        iconSetIdResume = 0;
                        updateIconTransferInfoDB(iconSetIdResume, 0);
                        updateIconTransferInfoDBSendImageFlg(0);
                    }
                });
            }
        });
    }

    /**
     * 送信処理：処理順序保持　本体
     *
     * @param list     送信対象デバイスリスト
     * @param index    現在送信対象デバイスの添え字
     * @param endCallback 全ての処理完了コールバック
     */
    private void startInfoSend(final ArrayList<DeviceEntity> list, final int index, final AppCallbackImpl endCallback) {
        // 全端末の送信済みの場合
        if (list.size() == index) {
            endCallback.onAllCompleted(false);
            return;
        }

        // 送信完了コールバック
        AppCallbackImpl callback = new AppCallbackImpl(this) {
            @Override
            public void onAllCompletedImpl(boolean err) {
                if (!err) {
                    // 次の端末を選択し、送信処理　本処理が終わればまた呼び出される
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Devices are sent strictly one after another. The next one starts
                            // only after the previous chain has finished without error.
                            startInfoSend(list, index + 1, endCallback);
                        }
                    });
                } else {
                    // The first failing device stops the remaining devices from being sent.
                    endCallback.onAllCompleted(true);
                }
            }
        };

        // Every device receives the same icon set number, narrowed to short.
        sendPopupIconSetIndex(list.get(index), callback, (short)(iconSetIndex ));

    }

}
