package com.garrolor.g_ignitionmobile.fragment.Information;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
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
import com.garrolor.g_ignitionmobile.common.DeviceEntity;
import com.garrolor.g_ignitionmobile.common.DeviceEvent;
import com.garrolor.g_ignitionmobile.dialog.CustomProgressDialog;
import com.garrolor.g_ignitionmobile.dialog.SendSelectDialog;
import com.garrolor.g_ignitionmobile.dialog.TargetSettingPickerDialog2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class InformationFragment extends BaseFragment implements TargetSettingPickerDialog2.OnOkClickListener, IconSetFragment.OnListClickListener, IconSelectFragment.OnItemClickListener, SendSelectDialog.OnSelectClickListener, BackKeyListener, CustomProgressDialog.OnStopResumeClickListener {
    private static int SEND_MODE;
    private static boolean RESUME_MESSAGE_FLG;
    private boolean backFlg = false;
    private int sendCnt = 0;
    private int iconSetIdResume = 0;

    private List<String> dbAppIdList;
    private List<String> sendAppId;

    private HashMap<String, String> dbAppNameMap;
    private HashMap<String, String> dbIconGroupMap;

    private List<DoubleArrayList> myIconSetList;
    private List<SingleArrayList> myAppList;
    private ListView listApp;
    private ListView listIconSet;

    private int iconSetId;
    private int iconSetDefaultId;
    private int iconSetIndex;
    private Button btnTransfer;
    private SwitchCompat switchNotification;
    private MobileApplication mobileApplication;
    private CustomProgressDialog sendDialog;
    private CustomProgressDialog dialog;
    public Activity mActivity;
    public boolean cancelFlg;
    public  boolean sendFlg;
    private static boolean isChangeIconSet;

    public TreeMap<String, List<Bitmap>> file2Map2;
    private int beforePercent;
    private int SEND_BLE_CMD_CNT;
    private int SEND_BLE_CMD_MAX_CNT;
    public  TreeMap<String, String> titleStoreMap;
    private int sendBleMaxRemainTime = 0;
    private static HashMap<DeviceEntity, Integer> SEND_ICON_SETID_MAP;
    private static HashMap<DeviceEntity, Integer> SEND_ICON_INDEX_MAP;
    private int SendIconType = 0;
    private int SEND_ICON_TYPE_MOBILE= 1;
    private int SEND_ICON_TYPE_PC= 2;
    private int ANDROID_SEND_TIME_MIN = 1;
    private int PC_SEND_TIME_MIN = 1;

    private class AppListAdapter extends ArrayAdapter<SingleArrayList> {
        public AppListAdapter() {
            super(getActivity(), R.layout.list_item_iconset_icon, myAppList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses the recycled row view when one is given and inflates a new one only
            // otherwise.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.list_item_iconset_icon, parent, false);
            }
            SingleArrayList currentItem = myAppList.get(position);
            ImageView imageView = (ImageView) view.findViewById(R.id.item_icon);
            // A null icon leaves the image empty.
            imageView.setImageBitmap(currentItem.getIcon());

            TextView make = (TextView) view.findViewById(R.id.item_txtMake);
            make.setText(currentItem.getMainText());
            return view;
        }
    }

    private class IconSetListAdapter extends ArrayAdapter<DoubleArrayList> {
        public IconSetListAdapter() {
            super(getActivity(), R.layout.list_item_iconset_select, myIconSetList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.list_item_iconset_select, parent, false);
            }
            DoubleArrayList currentItem = myIconSetList.get(position);
            ImageView imageView = (ImageView) view.findViewById(R.id.item_icon);
            imageView.setImageBitmap(currentItem.getIcon());

            TextView make = (TextView) view.findViewById(R.id.item_txtMake);
            make.setText(currentItem.getMainText());
            TextView condition = (TextView) view.findViewById(R.id.item_txtCondition);
            condition.setText(currentItem.getSubText());
            return view;
        }
    }
    /**
     * Rebuilds both lists. When online and a saved transfer exists, it restores the last icon set
     * and app icons and offers to resume. Otherwise it may start a default send.
     */
    public void setListItem() {
        getAppList();
        //オンライン状態
        if (isConnected(this.getActivity().getApplicationContext())) {
            setUpList();
            initAppListView();
            // RESUME_MESSAGE_FLG is static and is cleared after every online call below, so the
            // resume dialog is suppressed only once.
            if (!RESUME_MESSAGE_FLG) {  //再開通知設定後画面を開いた時に復旧ダイアログを出さない
                //前回最後の送信成功時のDBがある場合 → 復旧ダイアログを表示
                if (SelectIconTransferInfoDB() == true) {

                    //前回最後の送信情報のDBが取得されたときの処理
                    switchNotification.setEnabled(true);
                    switchNotification.setChecked(true);


                    int iconsetId = iconSetIdResume;
                    //テキスト設定）アイコンセット
                    String text = "";
                    // iconSetIndex follows the chosen set: 0 for the default set and 1 for any
                    // other set.
                    if (iconsetId == iconSetDefaultId) {
                        //デフォルト選択
                        text = getResources().getString(R.string.str_InformationFragment_default);
                        iconSetId = iconSetDefaultId;
                        iconSetIndex = 0;
                    } else {
                        if (titleStoreMap != null) {
                            // The title is looked up by the ID's decimal string and may be null
                            // when no title is stored.
                            text = titleStoreMap.get(Integer.toString(iconsetId));
                            iconSetId = iconsetId;
                            iconSetIndex = 1;
                        } else {
                            iconSetId = iconsetId;
                            iconSetIndex = 1;
                        }
                    }

                    Bitmap iconImgItem = BitmapFactory.decodeResource(getResources(), R.drawable.icon_iconset);
                    myIconSetList.clear();
                    myIconSetList.add(new DoubleArrayList(
                            getResources().getString(R.string.str_InformationFragment_select_icon_set),
                            iconImgItem,
                            text));
                    IconSetListAdapter adapter = new IconSetListAdapter();
                    listIconSet.setAdapter(adapter);

                    //テキスト設定）アプリ
                    myAppList.clear();
                    for (int i = 0; i < dbAppIdList.size(); i++) {
                        ArrayList<String> param1 = new ArrayList<String>();

                        //アイコンデータがない場合
                        if (file2Map2 == null) {
                            myAppList.add(new SingleArrayList(dbAppNameMap.get(dbAppIdList.get(i)), null));
                        } else {
                            // Bitmaps are keyed by the icon set ID as a decimal string. A missing
                            // entry leaves the app without an icon.
                            List<Bitmap> value = file2Map2.get(Integer.toString(iconSetId));
                            String iconGroupId = dbIconGroupMap.get(dbAppIdList.get(i));
                            // Group "254" marks an app the icon set does not support. Any other
                            // group ID is parsed as an index into the set's bitmap list.
                            if (!iconGroupId.equals("254")) {
                                //対応していないアプリでないとき
                                if (value != null) {
                                    myAppList.add(new SingleArrayList(dbAppNameMap.get(dbAppIdList.get(i)),
                                            value.get(Integer.parseInt(iconGroupId))));
                                } else {
                                    myAppList.add(new SingleArrayList(dbAppNameMap.get(dbAppIdList.get(i)), null));
                                }
                            } else {
                                //対応していないアプリのとき　→ 非対応マークを表示
                                Bitmap noIcon = BitmapFactory.decodeResource(getResources(), R.drawable.mark_no_icon);
                                myAppList.add(new SingleArrayList(dbAppNameMap.get(dbAppIdList.get(i)), noIcon));
                            }
                        }
                    }

                    AppListAdapter appListAdapter = new AppListAdapter();
                    if(listApp != null) {
                        listApp.setAdapter(appListAdapter);
                    }

                    showResumeDialog();
                } else {
                    // With no saved transfer, a default send is started only when the check finds
                    // free area and reports no error.
                    ArrayList<DeviceEntity> list = new ArrayList<DeviceEntity>(mobileApplication.getAppDeviceManager().getDeviceMap(6).values());
                    //前回最後の送信成功時のDBがない場合 → 復旧ダイアログを表示しない
                    checkFactoryApplicationFreeArea(list, 0, new AppCallbackImpl(this) {
                        @Override
                        public void onAllCompletedImpl(boolean error, boolean isFreeArea) {
                            // Completion callbacks hop to the UI thread before touching views.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!error && isFreeArea) {
                                         doDefaultSend(list, 6);
                                    }
                                }
                            });
                        }
                    });
                }
            }
            //フラグを初期化
            RESUME_MESSAGE_FLG = false;
        } else {
            //オフライン
            //設定中ダイアログを消す
            if (dialog != null) {
                dialog.dismiss();
            }
            setUpList();
            initAppListView();

            //エラーを出さないためバックキーを押して上の画面に移動するときは消す
            if (!backFlg) {
                mobileApplication.showAlert(this.getActivity(), R.string.str_message_network_error);
            }
        }
    }


    /**
     * A null active network means no connection, so false is returned.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if( connectivityManager.getActiveNetworkInfo() != null ) return connectivityManager.getActiveNetworkInfo().isConnected();
        else return false;
    }


    private void checkIconSet() {
        ArrayList<DeviceEntity> list = new ArrayList<DeviceEntity>(mobileApplication.getAppDeviceManager().getDeviceMap(6).values());
        isChangeIconSet = false;
        cancelFlg = false;
        startCheck(list, 0, new AppCallbackImpl(this) {

            @Override
            public void onAllCompletedImpl(boolean err, boolean check) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!err) {
                            //アイコンチェックモードの時
                            if(SEND_MODE == 1){
                                SEND_MODE = 0;
                                //アイコンセットが変更されていたとき
                                if (check) {
                                    //アイコンセットID設定フラグ ON
                                    isChangeIconSet = true;

                                } else {
                                    //アイコンセットID設定フラグ OFF
                                    isChangeIconSet = false;
                                }
                                //アイコンセットIDセット
                                iconSetId = iconSetIdResume;

                                // A nonzero ID marks a non-default set. This matches the 0/1 use
                                // of iconSetIndex in setListItem.
                                if (iconSetId != 0) {
                                    //Indexフラグ ON
                                    iconSetIndex = 1;
                                }
                                sendImage();
                            } else {
                                //アイコンセットが変更されていたとき
                                if (check) {
                                    isChangeIconSet = true;
                                    //通知設定＋アプリ設定送信設定ダイアログを表示
                                    String btName_pc;
                                    // Button values are per-minute estimates times the device
                                    // count. Outside the Japanese locale, a single device passes
                                    // "a" instead of a number.
                                    if(Locale.getDefault().equals(Locale.JAPAN)){
                                        btName_pc = String.valueOf(PC_SEND_TIME_MIN * mobileApplication.getAppDeviceManager().getDeviceMap(6).size());
                                    }else {
                                        btName_pc = mobileApplication.getAppDeviceManager().getDeviceMap(6).size() == 1 ? "a" : String.valueOf(PC_SEND_TIME_MIN * mobileApplication.getAppDeviceManager().getDeviceMap(6).size());
                                    }
                                    String btName_mobile = String.valueOf(ANDROID_SEND_TIME_MIN * mobileApplication.getAppDeviceManager().getDeviceMap(6).size());
                                    FragmentManager fm = getFragmentManager();
                                    SendSelectDialog sendSelectDialog = SendSelectDialog.newInstance(null,btName_pc,btName_mobile,mobileApplication.getAppDeviceManager().getDeviceMap(6).size());
                                    sendSelectDialog.setTargetFragment(InformationFragment.this, 0);
                                    sendSelectDialog.show(fm, "dialog");

                                } else {
                                    isChangeIconSet = false;
                                    AlertDialog.Builder mDialog = new AlertDialog.Builder(getActivity());
                                    mDialog.setTitle("");
                                    mDialog.setMessage(getResources().getString(R.string.str_InformationFragment_iconCheck));
                                    // Yesボタン
                                    mDialog.setPositiveButton(getString(R.string.caption_yes),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // sendImage branches on SendIconType, so it must be
                                                    // set before the call.
                                                    SendIconType = SEND_ICON_TYPE_MOBILE;
                                                    sendImage();
                                                }
                                            });
                                    // Cancelling the confirmation re-enables the controls that
                                    // were disabled before the check.
                                    mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {
                                            //キャンセル時は操作を有効に戻す
                                            btnTransfer.setEnabled(true);
                                            switchNotification.setEnabled(true);
                                            listIconSet.setEnabled(true);
                                            listApp.setEnabled(true);
                                        }
                                    });
                                    AlertDialog alert = mDialog.show();
                                    alert.setCanceledOnTouchOutside(false);
                                }
                            }
                        } else {
                            //エラーが発生した場合→ 接続エラーダイアログ表示して、ダイアログを消す
                            dialog.dismiss();
                            mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
                            //通知設定がOFFのときはグレーアウトする
                            if(switchNotification.isChecked()) {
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
     * Devices are checked one at a time by recursion. The run stops at the first device that
     * reports a change or an error. An empty list, or reaching the end, reports no change and no
     * error.
     */
    private void startCheck(ArrayList<DeviceEntity> list, int index, AppCallbackImpl callback) {
        if (list.size() == index) {
            callback.onAllCompleted(false, false);
            return;
        }

        AppCallbackImpl appCallback = new AppCallbackImpl(this) {
            @Override
            public void onAllCompletedImpl(boolean error, boolean check) {
                if (!error) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Moves to the next device only when this one is unchanged. A change
                            // found on any device is enough for the whole list.
                            if (!check) {
                                startCheck(list, index + 1, callback);
                            }else {
                                callback.onAllCompleted(false, true);
                            }
                        }
                    });
                } else {
                    callback.onAllCompleted(true, false);
                }
            }
        };
        DeviceEntity entity = list.get(index);
        checkIconSetIndex(entity, appCallback);
    }

    private void checkIconSetIndex (final DeviceEntity entity, AppCallbackImpl endCallback) {
        mobileApplication.getAppDeviceManager().getDeviceData(entity, (short) -234, (short) 0x000E, new DeviceCallbackImpl(this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                BLEResponse response = event.getResponse();
                BLEError err = response.getError();
                int svalue = response.getValue();
                if (err == null) {
                    //IconSetIndexが一致した場合
                    if ( svalue == iconSetIndex) {
                        //デフォルトの場合
                        if (iconSetIndex == 0) {
                            //変更なし
                            endCallback.onAllCompleted(false, false);
                        }else {
                            //IconSetIDをチェック
                            checkIconSetId(entity, endCallback);
                        }
                    }else  {
                        //IconSetIndexが不一致の場合
                        if (iconSetIndex == 0) {
                            //変更なし
                            endCallback.onAllCompleted(false, false);
                        }else {
                            //IconSetIDをチェック
                            checkIconSetId(entity, endCallback);
                        }
                    }

                } else {
                    endCallback.onAllCompleted(true, false);
                }

            }
        });
    }

    private void checkIconSetId (final DeviceEntity entity, AppCallbackImpl endCallback) {
        mobileApplication.getAppDeviceManager().getDeviceData(entity, (short) -234, (short) 0x000F, new DeviceCallbackImpl(this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                BLEResponse response = event.getResponse();
                BLEError err = response.getError();
                int svalue = convertIconSetId(response.getData());
                if (err == null) {
                    // A differing ID reports a change (true), which stops startCheck at this
                    // device.
                    if (svalue == iconSetId) {
                            endCallback.onAllCompleted(false, false);
                    }else {
                            endCallback.onAllCompleted(false, true);
                    }


                } else {
                    endCallback.onAllCompleted(true, false);
                }

            }
        });
    }

    /**
     * Both per-device maps are replaced with empty ones on every send, so nothing carries over
     * from an earlier run.
     */
    private void sendImage() {
        ArrayList<DeviceEntity> list = new ArrayList<DeviceEntity>(mobileApplication.getAppDeviceManager().getDeviceMap(6).values());

        beforePercent = 0;
        sendFlg = true;
        cancelFlg = false;
        SEND_ICON_SETID_MAP = new HashMap<>();
        SEND_ICON_INDEX_MAP = new HashMap<>();

        // Only a mobile-type send stores iconSetId in the transfer info table before the transfer
        // starts.
        if(SendIconType == SEND_ICON_TYPE_MOBILE) {
            //iconsetIdをDBに格納
            updateIconTransferInfoDB(1, iconSetId);

        }

        startSend(list, 0, new AppCallbackImpl(this) {

            @Override
            public void onAllCompletedImpl(boolean error) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!error) {
                            // A PC-type send then switches each device to image write mode. The
                            // completion alert is skipped when the user cancelled.
                            if(SendIconType == SEND_ICON_TYPE_PC){
                                startONImageWriteMode(list, 0, new AppCallbackImpl(InformationFragment.this) {
                                    @Override
                                    public void onAllCompletedImpl(boolean error) {
                                        mobileApplication.dialogDismiss();
                                        if(!cancelFlg) {
                                            mobileApplication.showAlert(getActivity(), R.string.str_InformationFragment_transfer_pc);
                                        }

                                    }
                                });
                            }else {
                                sendIconInfo();
                            }

                        }else {
                            mobileApplication.dialogDismiss();
                        }
                    }
                });
            }
        });
    }
    /**
     * Sends to the devices one after another, starting the next device only after the previous one
     * completes. An error on any device dismisses the dialog and ends the run with an error.
     */
    private void startSend(ArrayList<DeviceEntity> list, int index, AppCallbackImpl callback) {
        if (list.size() == index) {
            callback.onAllCompleted(false);
            return;
        }

        AppCallbackImpl appCallback = new AppCallbackImpl(this) {
            @Override
            public void onAllCompletedImpl(boolean error) {
                if (!error) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mobileApplication.getAppDeviceManager().getDeviceMap(6).size() != 1) {
                                // The percent is not updated after the last device.
                                if (list.size() != index + 1) {
                                    // Integer division, so with 3 devices the step is 33 and the
                                    // dialog shows 33 then 66. The last device and single-device
                                    // runs never update the percent here.
                                    int percent = 100 / mobileApplication.getAppDeviceManager().getDeviceMap(6).size();
                                    // sendCnt is kept at the number of commands sent so far for
                                    // the whole run, one full SEND_BLE_CMD_CNT per finished
                                    // device.
                                    sendCnt = SEND_BLE_CMD_CNT * (index + 1);
                                    sendDialog.setTextPercent(Integer.toString(percent * (index + 1)));
                                }
                            }
                            startSend(list, index + 1, callback);
                        }
                    });
                } else {
                    mobileApplication.dialogDismiss();
                    callback.onAllCompleted(true);
                }
            }
        };

        DeviceEntity entity = list.get(index);

        // num below is derived from sendAppId after this call.
        selectIconSetting();

        int num = 0;
            // Base command count per device is two per app plus two. For example, 3 apps give
            // 3*2+2 = 8.
            num = sendAppId.size() * 2 + 2;

        int count = mobileApplication.getAppDeviceManager().getDeviceMap(6).size();
        // Totals and the progress dialog are set up once, on the first device, and are reused for
        // every later device in the same run.
        if (index == 0) {
            if(isChangeIconSet && SendIconType != SEND_ICON_TYPE_PC) {
                // With an icon set change this adds 1+1+1+60+8*8*15+15+60+1+30 = 1129 commands per
                // device on top of the base count. With 3 apps and 2 devices, num = 3*2+2+1129 =
                // 1137, SEND_BLE_CMD_MAX_CNT = 2274 and sendBleMaxRemainTime = (3*3+3300)*2 =
                // 6618. A PC-type send never adds the image part.
                num += 1+1+1+ 60+ 8*8*15  + 15 + 60 + 1  + 30;
                SEND_BLE_CMD_MAX_CNT = num * count;
                SEND_BLE_CMD_CNT = num;
                sendBleMaxRemainTime = (3 * sendAppId.size() + 3300) * count;
            } else {
                // Without an image transfer only three more commands are counted. With 3 apps and
                // 2 devices, num = 11 and sendBleMaxRemainTime = (9+3+1)*2 = 26.
                num += 1+1+1;
                SEND_BLE_CMD_MAX_CNT = num * count;
                SEND_BLE_CMD_CNT = num;
                sendBleMaxRemainTime = (3 * sendAppId.size() + 3 + 1) * count;

            }
            sendCnt = 0;
            //送信ダイアログ生成
            sendDialog = mobileApplication.getDialog();
            sendDialog.setTargetFragment(InformationFragment.this, 0);
            sendDialog.setTextContent(getString(R.string.str_InformationFragment_dialog_message_send));

            sendDialog.setAllVisible(true);
            sendDialog.setCancelVisible(true);
            sendDialog.setTargetNotification(true);
            // The listener removes itself on first dismiss, then re-enables the transfer button
            // and the switch.
            sendDialog.setDismissListener(new CustomProgressDialog.DismissListener() {
                @Override
                public void onDismiss(CustomProgressDialog dialog) {
                    dialog.setDismissListener(null);
                    //ダイアログを閉じたら操作を有効に戻す
                    btnTransfer.setEnabled(true);
                    switchNotification.setEnabled(true);
                }
            });
            sendDialog.show(getFragmentManager(), "tag");

            MobileApplication application = (MobileApplication) getActivity().getApplication();
            application.sendScreenName("アイコン送信ダイアログ");

        }

        selectPurchaseDetailInfo();
        sendNotificationInfo(entity, appCallback, false);


        // Controls are re-enabled one second after each device's send starts. This is skipped when
        // canContinue() is false, so views of a finished fragment are not touched.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(!canContinue()) {
                    return;
                }
                //1秒後に操作を有効に戻す
                btnTransfer.setEnabled(true);
                switchNotification.setEnabled(true);
                listIconSet.setEnabled(true);
                listApp.setEnabled(true);
            }
        };
        handler.postDelayed(runnable, 1000);
    }

}
