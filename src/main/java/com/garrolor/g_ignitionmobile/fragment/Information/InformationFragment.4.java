package com.garrolor.g_ignitionmobile.fragment.Information;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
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
import java.util.TreeMap;

public class InformationFragment extends BaseFragment implements TargetSettingPickerDialog2.OnOkClickListener, IconSetFragment.OnListClickListener, IconSelectFragment.OnItemClickListener, SendSelectDialog.OnSelectClickListener, BackKeyListener, CustomProgressDialog.OnStopResumeClickListener {

    public Activity mActivity;

    private MobileApplication mobileApplication;
    private List<SingleArrayList> myAppList;
    private int listSetHeight;

    private int iconSetId;
    private int iconSetIndex;
    private int iconSetDefaultId;
    /**
     * 0 is the value stored when a pending resume is stopped. It also selects the default wording
     * in the three dialogs.
     */
    private int iconSetIdResume = 0;

    /**
     * Static, so the mode outlives this fragment instance and is shared by every instance.
     */
    private static int SEND_MODE;

    private Button btnTransfer;
    private SwitchCompat switchNotification;

    private ListView listApp;
    private LinearLayout listAppWrapper;
    private ListView listIconSet;
    private LinearLayout listIconSetWrapper;

    private List<String> dbAppIdList;
    private HashMap<String, String> dbAppNameMap;
    public TreeMap<String, List<Bitmap>> file2Map2;
    private HashMap<String, String> dbIconGroupMap;

    private List<DoubleArrayList> myIconSetList;

    /**
     * Static like SEND_MODE. Only values 1 and 2 trigger a send in the switch Stop handler, and
     * Hold in the icon-set dialog resets it to 0.
     */
    private static int DEFAULT_SEND_FLG;
    private AlertDialog myResumeDialog;
    private boolean showResumeMessage;

    public TreeMap<String, String> titleStoreMap;

    /**
     * Set to SEND_ICON_TYPE_MOBILE only when a resume is restarted.
     */
    private int SendIconType = 0;
    private int SEND_ICON_TYPE_MOBILE = 1;

    /**
     * Asks the device for its popup status, then offers Hold or Stop after the notification switch
     * was turned off.
     */
    private void showSwitchStopHoldDialog() {
        getPopupStatus(new AppCallbackImpl(this) {
            @Override
            public void onAllCompletedImpl(boolean isTimeout, boolean status) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isTimeout) {

                            String message = getResources().getString(R.string.str_InformationFragment_transfer_switch);
                            // The default wording is used only when the device reports status 0
                            // and no resume set is pending (iconSetIdResume is 0); a timeout never
                            // reaches here.
                            if (status && iconSetIdResume == 0) {
                                message = getResources().getString(R.string.str_InformationFragment_transfer_switch_default);
                            }

                            // All three stop/hold/restart dialogs share myResumeDialog, so while
                            // any of them is on screen a second request is dropped instead of
                            // stacking another dialog.
                            if (myResumeDialog != null) {
                                if (myResumeDialog.isShowing()) {
                                    return;
                                }
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("");
                            builder.setMessage(message);
                            builder.setPositiveButton(getString(R.string.caption_hold), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int wichButton) {
                                    // Hold puts the switch back on, undoing the change that opened
                                    // this dialog.
                                    switchNotification.setChecked(true);
                                }
                            });
                            builder.setNegativeButton(getString(R.string.caption_stop), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mobileApplication.getAppDeviceManager().isExistsDevice(6)) {
                                        ArrayList<DeviceEntity> deviceList = new ArrayList<>(mobileApplication.getAppDeviceManager().getDeviceMap(6).values());

                                        // Only flag values 2 and 1 send anything. Value 2 goes
                                        // straight to the default send. Value 1 first runs image
                                        // write mode, sends the default only if that run reports
                                        // exitFlg, and then always changes notification with mode
                                        // 1 from index 0. Any other value leaves the device
                                        // untouched.
                                        if (DEFAULT_SEND_FLG == 2) {
                                            doDefaultSend(deviceList, 1);

                                        }else if (DEFAULT_SEND_FLG == 1) {
                                            int initIndex = 0;
                                            startImageWriteMode(deviceList, initIndex,  new AppCallbackImpl(InformationFragment.this) {
                                                @Override
                                                public void onAllCompletedImpl(boolean isTimeout, boolean exitFlg) {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            if (exitFlg) {
                                                                doDefaultSend(deviceList, 1);
                                                            }

                                                            int connectMode = 1;
                                                            startChangeNotification(deviceList, 0, connectMode, new AppCallbackImpl(InformationFragment.this) {
                                                                @Override
                                                                public void onAllCompletedImpl(boolean isTimeout) {

                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    } else {
                                        mobileApplication.showAlert(mActivity, R.string.str_message_ble_error);
                                    }
                                }
                            });

                            AlertDialog dlg = builder.create();
                            myResumeDialog = dlg;
                            // Touches outside the dialog are ignored, so it can't close that way
                            // without one of the buttons restoring the controls.
                            myResumeDialog.setCanceledOnTouchOutside(false);
                            myResumeDialog.show();

                        }else{
                            mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Same device check as the switch dialog, for a change from fromIconSetId to toIconSetId; only
     * the chosen button decides which id is kept.
     */
    private void showIconSetStopHoldDialog(final int toIconSetId, final int fromIconSetId) {
        getPopupStatus(new AppCallbackImpl(this) {
            @Override
            public void onAllCompletedImpl(boolean isTimeout, boolean status) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isTimeout) {

                            String message = getResources().getString(R.string.str_InformationFragment_transfer_switch);
                            if (status && iconSetIdResume == 0) {
                                message = getResources().getString(R.string.str_InformationFragment_transfer_switch_default);
                            }

                            if (myResumeDialog != null) {
                                if (myResumeDialog.isShowing()) {
                                    return;
                                }
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("");
                            builder.setMessage(message);
                            builder.setPositiveButton(getString(R.string.caption_hold), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int wichButton) {
                                    // Hold reverts to the set that was active before the change
                                    // and only redraws the lists; no data is sent to the device.
                                    DEFAULT_SEND_FLG = 0;

                                    iconSetId = fromIconSetId;

                                    if(iconSetId == iconSetDefaultId){
                                        iconSetIndex = 0;
                                    }else {
                                        iconSetIndex = 1;
                                    }

                                    changePopupListForResume();

                                }
                            });
                            builder.setNegativeButton(getString(R.string.caption_stop), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // Stop commits the new set. iconSetIndex is 0 only for the
                                    // default set and 1 for any other, matching the rule used by
                                    // Hold.
                                    iconSetId = toIconSetId;
                                    if(iconSetId == iconSetDefaultId){
                                        iconSetIndex = 0;
                                    }else {
                                        iconSetIndex = 1;
                                    }

                                    if (mobileApplication.getAppDeviceManager().isExistsDevice(6)) {

                                        changePopupListForResume();

                                        // The lists are redrawn from the new iconSetId before the
                                        // stored set is updated and the default send starts.
                                        updateIconSet(iconSetId);

                                        ArrayList<DeviceEntity> deviceList = new ArrayList<>(mobileApplication.getAppDeviceManager().getDeviceMap(6).values());

                                        int connectMode = 4;
                                        doDefaultSend(deviceList, connectMode);

                                    } else {
                                        mobileApplication.showAlert(mActivity, R.string.str_message_ble_error);
                                    }
                                }
                            });

                            AlertDialog dlg = builder.create();
                            myResumeDialog = dlg;
                            myResumeDialog.setCanceledOnTouchOutside(false);
                            myResumeDialog.show();

                        } else {
                            mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
                        }
                    }
                });
            }
        });
    }
    /*
        再送ポップアップ
     */
    private void showResumeDialog() {
        // showResumeMessage blocks a second resume dialog. It is set only after the dialog is
        // shown and cleared by each of its buttons, so after a timeout it stays false and the next
        // call asks the device again.
        if (!showResumeMessage) {
            getPopupStatus(new AppCallbackImpl(this) {
                @Override
                public void onAllCompletedImpl(boolean isTimeout, boolean status) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isTimeout) {

                                String message = getResources().getString(R.string.str_InformationFragment_transfer_resume);
                                if (status && iconSetIdResume == 0) {
                                    message = getResources().getString(R.string.str_InformationFragment_transfer_resume_default);
                                }


                                if (myResumeDialog != null) {
                                    if (myResumeDialog.isShowing()) {
                                        return;
                                    }
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("");
                                builder.setMessage(message);
                                builder.setPositiveButton(getString(R.string.caption_restart), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int wichButton) {

                                        // Restart locks every control while checkIconSet runs, so
                                        // the user can't change the set, the app list or the
                                        // switch during the resend.
                                        SendIconType = SEND_ICON_TYPE_MOBILE;

                                        SEND_MODE = 1; //送信モード
                                        showResumeMessage = false;

                                        checkIconSet();

                                        btnTransfer.setEnabled(false);
                                        switchNotification.setEnabled(false);
                                        listIconSet.setEnabled(false);
                                        listApp.setEnabled(false);

                                    }
                                });
                                builder.setNegativeButton(getString(R.string.caption_stop), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        if (mobileApplication.getAppDeviceManager().isExistsDevice(6)) {

                                            // The cleared resume id is written to the database
                                            // before the default send, so a later resume prompt
                                            // won't offer the stopped set again.
                                            iconSetIdResume = 0;
                                            updateIconTransferInfoDB(iconSetIdResume, 0);

                                            ArrayList<DeviceEntity> deviceList = new ArrayList<>(mobileApplication.getAppDeviceManager().getDeviceMap(6).values());

                                            int connectMode = 3;
                                            doDefaultSend(deviceList, connectMode);

                                        } else {
                                            //「アプリのアイコン送信を停止する」状態をONにする
                                            switchNotification.setChecked(true);
                                            mobileApplication.showAlert(mActivity, R.string.str_message_ble_error);
                                        }

                                        // Controls are re-enabled whether or not a device was
                                        // found, because Stop ends the resume state in both cases.
                                        btnTransfer.setEnabled(true);
                                        switchNotification.setEnabled(true);
                                        listIconSet.setEnabled(true);
                                        listApp.setEnabled(true);

                                        showResumeMessage = false;
                                    }
                                });
                                builder.setNeutralButton(getString(R.string.caption_hold), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int wichButton) {

                                        // Hold keeps the transfer button off when the non-default
                                        // set is selected and selectLoginHistory() returns 0.
                                        // Otherwise the button and lists follow the notification
                                        // switch, and the switch itself is always re-enabled.
                                        if (iconSetIndex == 1 && selectLoginHistory() == 0){
                                            btnTransfer.setEnabled(false);
                                        }else{
                                            if (switchNotification.isChecked()) {
                                                btnTransfer.setEnabled(true);
                                                listIconSet.setEnabled(true);
                                                listApp.setEnabled(true);
                                            }else{
                                                btnTransfer.setEnabled(false);
                                                listIconSet.setEnabled(false);
                                                listApp.setEnabled(false);
                                            }
                                        }

                                        switchNotification.setEnabled(true);

                                        showResumeMessage = false;
                                    }
                                });

                                AlertDialog dlg = builder.create();
                                myResumeDialog = dlg;
                                myResumeDialog.setCanceledOnTouchOutside(false);
                                myResumeDialog.show();

                                showResumeMessage = true;
                            } else {
                                mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);

                                // On timeout, controls go back to the state the notification
                                // switch implies, as the Hold button does.
                                if (switchNotification.isChecked()) {
                                    btnTransfer.setEnabled(true);
                                    btnTransfer.setEnabled(true);
                                    listIconSet.setEnabled(true);
                                    listApp.setEnabled(true);
                                }else{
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
    }

    /**
     * Rebuilds both lists from cached data for the current iconSetId. The icon-set list always
     * holds exactly one row, the set currently chosen.
     */
    private void changePopupListForResume(){
        myIconSetList.clear();

        //iconSetId選択
        Bitmap temp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_iconset);
        String title = "";
        // Titles are keyed by the decimal string of the set id, for example set 12 → "12". title
        // stays empty when the map is null and becomes null when the id has no entry.
        if (titleStoreMap != null) {
            title = titleStoreMap.get(Integer.toString(iconSetId));
        }
        // The default set always shows the localized default name, whatever titleStoreMap holds.
        if(iconSetId == iconSetDefaultId) {
            title = getResources().getString(R.string.str_InformationFragment_default);
        }
        myIconSetList.add(new DoubleArrayList(getResources().getString(R.string.str_InformationFragment_select_icon_set),  temp, title));
        IconSetListAdapter adapter = new IconSetListAdapter();
        listIconSet.setAdapter(adapter);
        // listSetHeight must be measured here, before the app list is built, because an empty app
        // list takes its height from it.
        listSetHeight = getListItemHeight(listIconSet);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listSetHeight);
        listIconSetWrapper.setLayoutParams(params);
        listIconSet.setOverScrollMode(View.OVER_SCROLL_NEVER);

        //アプリの描画
        myAppList.clear();

        for (int i = 0; i < this.dbAppIdList.size(); i++) {

            List<Bitmap> list2 = new ArrayList<Bitmap>();
            // With no bitmap map loaded, every app is listed without an icon.
            if (this.file2Map2 == null) {
                // No data.
                myAppList.add(new SingleArrayList(this.dbAppNameMap.get(this.dbAppIdList.get(i)), null));
            } else {
                list2 = this.file2Map2.get(Integer.toString(iconSetId));

                String id = this.dbIconGroupMap.get(this.dbAppIdList.get(i));

                // A group id of "254" always gets the no-icon mark and never indexes the set's
                // bitmaps. Any other id must parse as an int within the size of list2, and every
                // app id must have an entry in dbIconGroupMap, or this loop throws.
                if (!id.equals("254")) {
                    if (list2 != null) {
                        myAppList.add(new SingleArrayList(this.dbAppNameMap.get(this.dbAppIdList.get(i)), list2.get(Integer.parseInt(id))));
                    } else {
                        myAppList.add(new SingleArrayList(this.dbAppNameMap.get(this.dbAppIdList.get(i)), null));
                    }

                } else {
                    Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.mark_no_icon);
                    myAppList.add(new SingleArrayList(this.dbAppNameMap.get(this.dbAppIdList.get(i)), icon));
                }
            }
        }

        AppListAdapter adapter2 = new AppListAdapter();
        listApp.setAdapter(adapter2);

        // set layout params
        if (dbAppIdList.size() != 0) {
            int listItemHeight = getListItemHeight(listApp);
            listItemHeight = listItemHeight * 3;
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listItemHeight);
            listAppWrapper.setLayoutParams(params2);
        }else{
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listSetHeight * 3);
            listAppWrapper.setLayoutParams(params2);
        }
        listApp.setOverScrollMode(View.OVER_SCROLL_NEVER);

    }

    /**
     * Reads one value from the main device and reports it as (isTimeout, status). status is true
     * only when the read succeeds and the value is 0. A missing main device and an error response
     * both report (true, false), so callers treat them alike. With no main device, the callback
     * runs at once on the calling thread, which is why every caller posts its work through
     * runOnUiThread.
     */
    private void getPopupStatus(final AppCallbackImpl callback) {
        DeviceEntity appDevice = mobileApplication.getAppDeviceManager().getMainDevice(6);
        if (appDevice != null) {
            mobileApplication.getAppDeviceManager().getDeviceData(appDevice, (short)0xFF16, (short)0x000E,  new DeviceCallbackImpl(this) {
                @Override
                public void onGetCompletedImpl(DeviceEvent event) {
                    BLEResponse bleResponse = event.getResponse();
                    int status = bleResponse.getValue();
                    if (bleResponse.getError() == null) {
                        if(status == 0){
                            callback.onAllCompleted(false, true);
                        }else{
                            callback.onAllCompleted(false, false);
                        }
                    } else {
                        callback.onAllCompleted(true, false);
                    }
                }
            });
        } else {
            callback.onAllCompleted(true, false);
        }
    }

    //AppListAdapter: アプリのListView
    private class AppListAdapter extends ArrayAdapter<SingleArrayList> {
        public AppListAdapter() {
            super(getActivity(), R.layout.list_item_iconset_icon, myAppList);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            // Reuses the recycled row when one is given and inflates only when none is.
            if (itemView == null) {
                itemView = getActivity().getLayoutInflater().inflate(R.layout.list_item_iconset_icon, parent, false);
            }
            SingleArrayList currentApp = myAppList.get(position);
            ImageView imageView = (ImageView)itemView.findViewById(R.id.item_icon);
            imageView.setImageBitmap(currentApp.getIcon());
            TextView textFormView = (TextView) itemView.findViewById(R.id.item_txtMake);
            textFormView.setText(currentApp.getMainText());
            return itemView;
        }
    }

    //IconSetListAdapter: アイコンダイアログのListView
    private class IconSetListAdapter extends ArrayAdapter<DoubleArrayList> {

        public IconSetListAdapter() {
            super(getActivity(), R.layout.list_item_iconset_select, myIconSetList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View itemView = convertView;
            if (itemView == null) {
                itemView = getActivity().getLayoutInflater().inflate(R.layout.list_item_iconset_select, parent, false);
            }

            DoubleArrayList currentIconSet = myIconSetList.get(position);

            ImageView imageView = (ImageView)itemView.findViewById(R.id.item_icon);
            imageView.setImageBitmap(currentIconSet.getIcon());

            TextView textFormView = (TextView) itemView.findViewById(R.id.item_txtMake);
            textFormView.setText(currentIconSet.getMainText());

            TextView textModelView = (TextView) itemView.findViewById(R.id.item_txtCondition);
            textModelView.setText(currentIconSet.getSubText());

            return itemView;
        }

    }
}
