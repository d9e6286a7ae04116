/*
 * Lets the user choose, for each of seven control categories, which paired display devices are
 * targeted, and sends the follow-up writes to devices dropped from notification. onCreate loads
 * seven rows into controlTypeList and controlSettingList, turns them into saveDeviceName, and
 * builds myNavis for the list; onResume fills getDeviceList asynchronously from subscribed BLE
 * devices. A row click records touchPosition and opens the picker dialog, whose result arrives in
 * onReturnValue and updates the lists in memory. The Complete button writes all seven rows, resets
 * the notification target, and, for removed devices, runs index-driven callback chains of BLE
 * writes that end in finish().
 */
package com.garrolor.g_ignitionmobile.activity;

import android.content.ContentValues;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrolor.blemctrl.BLEDevice;
import com.garrolor.blemctrl.BLEDeviceCallback;
import com.garrolor.blemctrl.BLEError;
import com.garrolor.blemctrl.BLEResponse;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.adapter.DoubleArrayList;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.AppCallbackImpl;
import com.garrolor.g_ignitionmobile.base.BaseAppCompatActivity;
import com.garrolor.g_ignitionmobile.base.DeviceCallbackImpl;
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.common.DeviceCompletedEvent;
import com.garrolor.g_ignitionmobile.common.DeviceEntity;
import com.garrolor.g_ignitionmobile.common.DeviceEvent;
import com.garrolor.g_ignitionmobile.common.DeviceManager;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.database.table.ControlSetting;
import com.garrolor.g_ignitionmobile.database.table.IconTransferInfo;
import com.garrolor.g_ignitionmobile.dialog.DialogCallback;
import com.garrolor.g_ignitionmobile.dialog.TargetSettingPickerDialog1;
import com.garrolor.g_ignitionmobile.fragment.Information.InformationFragment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Target monitor screen
 */
public class TargetMonitorActivity extends BaseAppCompatActivity {

    /** class name for log */
    private String TAG = TargetMonitorActivity.class.getSimpleName();
    /** The selected mobile number */
    public static final int SELECT_MOBILE = 1;
    /** The number of selected pc */
    public static final int SELECT_PC = 0;

    /**
     * List showing the categories of target devices
     */
    private ListView list;
    /**Database instance*/
    private SQLiteDbHelper mSQLiteDbHelper;
    /**List of setting elements*/
    private List<DoubleArrayList> myNavis = new ArrayList<>();
    /**Display names of the saved target settings*/
    private String[] saveDeviceName;
    /**Touched Position*/
    private int touchPosition;
    /**Device list*/
    private ArrayList<String[]> getDeviceList;
    /**Control type list of target monitor*/
    private ArrayList<Integer> controlTypeList;
    /**Set value list of target monitor*/
    private ArrayList<String> controlSettingList;
    /**Cursor*/
    private Cursor readCursor;
    /** Button Completion */
    private Button buttonComplete;
    /** Control target for notification */
    private static final int CONTROL_TARGET_NOTIFICATION = 6;
    /**Item names for event logging*/
	private String[] sendNameArr = {"電源", "音量", "入力信号", "カラー調整", "データのインポート", "データのエクスポート", "通知"};
    /** default sending flag */
    private static int DEFAULT_SEND_FLG;

    /**
     * Variable for controlling double-click issue
     */
    private boolean isClickable = true;

    /**
     * Instance of the application
     */
    private MobileApplication mobileApplication;

    /** onCreate */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_targetmonitor);
        // The application object owns the device manager and the analytics calls used throughout;
        // the cast throws ClassCastException if the running application is not a
        // MobileApplication.
        mobileApplication = (MobileApplication) getApplication();
        // One shared helper instance; each method below opens its own database handle from it and
        // closes that handle before returning.
        mSQLiteDbHelper = SQLiteDbHelper.getInstance(this);
        // Order matters: getSettingTarget fills controlTypeList and controlSettingList,
        // setListControlSetting reads both to fill saveDeviceName, and setUpList copies
        // saveDeviceName into the list rows; swapping any two would read empty lists or null
        // names.
        getSettingTarget();
        setListControlSetting();
        setUpList();

        /* Button Completion */
        buttonComplete = (Button) findViewById(R.id.button_complete_target_monitor);
        buttonComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When oneClickEvent returns false the tap is dropped, so rapid repeated taps do
                // not start a second save and device chain.
                if (!AppUtils.oneClickEvent()) {
                    return;
                }
                // The button stays disabled until onResume runs again or the activity finishes,
                // which keeps a second press out while the asynchronous chains below are still
                // running.
                buttonComplete.setEnabled(false);
                mobileApplication.sendEvent("button_click", "完了ボタン：コマンドセンター画面");
                // The seven rows are persisted before the device manager is touched, so the stored
                // settings reflect the dialog choices even if the device chain later stops on an
                // error.
                updateTMonitor();
                //T_MONITORに変化があった時の処理
                ArrayList<DeviceEntity> beforeEntityList = new ArrayList<>(mobileApplication.getAppDeviceManager().getDeviceMap(CONTROL_TARGET_NOTIFICATION).values());
                // Index 6 is CONTROL_TARGET_NOTIFICATION; only the notification category is
                // re-applied here, using the type and setting chosen in the dialog.
                mobileApplication.getAppDeviceManager().resetTargetDevice(CONTROL_TARGET_NOTIFICATION, controlTypeList.get(CONTROL_TARGET_NOTIFICATION), controlSettingList.get(CONTROL_TARGET_NOTIFICATION));
                ArrayList<DeviceEntity> afterEntityList = new ArrayList<>(mobileApplication.getAppDeviceManager().getDeviceMap(CONTROL_TARGET_NOTIFICATION).values());
                ArrayList<DeviceEntity> deleteEntity = new ArrayList<>();
                // Collects entities that were notification targets before the reset and are absent
                // after it, judged by List.contains and therefore by DeviceEntity equality.
                // Example: before {A, B, C} and after {B} gives deleteEntity {A, C}.
                for (DeviceEntity ent : beforeEntityList) {
                    if (!afterEntityList.contains(ent)) {
                        deleteEntity.add(ent);
                    }
                }
                // With no removed devices nothing needs to be sent and the screen closes at once.
                if (deleteEntity.size() != 0) {
                    // When the first icon-transfer row has send flag 1, flag 1 is chosen and
                    // doDefaultSend skips the free-area clear step, going from the default icon
                    // index straight to write-mode and notification cancellation.
                    if (SelectIconTransferInfoDB()) {
                        DEFAULT_SEND_FLG = 1;
                        doDefaultSend(deleteEntity);
                    } else {
                        //通知解除を行う端末のクリア
                        startImageWriteMode(deleteEntity, 0,
                                new AppCallbackImpl(TargetMonitorActivity.this) {
                                    @Override
                                    public void onAllCompletedImpl(boolean isError, boolean writing) {
                                        // The result is handed to the UI thread before finish() or
                                        // doDefaultSend runs, so the follow-up chain always starts
                                        // there.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (writing) {
                                                    DEFAULT_SEND_FLG = 0;
                                                    doDefaultSend(deleteEntity);
                                                } else {
                                                    finish();
                                                }
                                            }
                                        });
                                    }
                                });
                    }
                } else {
                    // The screen finishes when no device chain runs, or when its chain ends.
                    finish();
                }
            }
        });
    }

    /**
     * update info T_MONITOR DB
     */
    private void updateTMonitor() {
        // Updates only, never inserts: each of the seven CONTROL_TARGET rows 0 to 6 must already
        // exist, and a missing row stays absent. controlTypeList and controlSettingList must hold
        // seven entries or get(i) throws IndexOutOfBoundsException.
        SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();
        for (int i = 0; i < 7; i++) {
            ContentValues contentvalues = new ContentValues();
            contentvalues.put(ControlSetting.Column.CONTROL_TARGET.getColumnName(), i);
            contentvalues.put(ControlSetting.Column.CONTROL_TYPE.getColumnName(), controlTypeList.get(i));
            contentvalues.put(ControlSetting.Column.TARGET_SETTING.getColumnName(), controlSettingList.get(i));
            db.update("T_MONITOR", contentvalues, ControlSetting.Column.CONTROL_TARGET.getColumnName() + "=?", new String[]{Integer.toString(i)});
        }
        db.close();
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        super.onResume();
        mobileApplication.sendScreenName("コマンドセンター画面");
        // Re-enabled here because the click handler disables it and nothing else in this class
        // enables it again.
        buttonComplete.setEnabled(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Device names are re-read each time the screen becomes visible, so getDeviceList reflects
        // the devices paired at that moment.
        getTargetMonitor();
    }

    /**
     * Get control settings information (select display control target from device)
     */
    private void getSettingTarget() {
        // Seven slots, one per category in list order: power, volume, input, color, import,
        // export, notification.
        saveDeviceName = new String[7];
        controlTypeList = new ArrayList<>();
        controlSettingList = new ArrayList<>();
        //read control settings DB
        SQLiteDatabase db = this.mSQLiteDbHelper.getReadableDatabase();
        ControlSetting cs = new ControlSetting(db);
        // Column 0 is compared with category numbers, column 1 is read as the control type and
        // column 2 as the setting string; the cursor is kept in the readCursor field but closed
        // before this method returns.
        readCursor = cs.selectAll();
        // Rows are appended in cursor order, so a list index equals the row's position in the
        // result, not the value in column 0; the rest of the class indexes 0 to 6 and so relies on
        // seven rows ordered by category.
        if (readCursor.getCount() != 0) {
            boolean msgFlg = readCursor.moveToFirst();
            int dataNum = 0;
            for (; msgFlg; msgFlg = readCursor.moveToNext()) {
                controlTypeList.add(dataNum, readCursor.getInt(1));
                // A null setting column is stored as an empty string, so later length() and
                // replaceAll() calls always get a non-null value.
                if (readCursor.getString(2) == null) {
                    if ((readCursor.getString(0).equals("0") || readCursor.getString(0).equals("6")) && readCursor.getString(1).equals("0")) {
                        controlSettingList.add(dataNum, "");
                    } else {
                        controlSettingList.add(dataNum, "");
                    }
                } else {
                    controlSettingList.add(dataNum, readCursor.getString(2));
                }
                dataNum++;
            }
        }
        readCursor.close();
        db.close();
    }

    /**
     * Build the display names of the saved target settings<br>
     * For control type 2 the name is shown as "name[id]"
     */
    private void setListControlSetting() {
        // 0.Power
        if (controlSettingList.get(0).length() > 0) {
            // Type 2 settings are shown as name plus bracketed id by turning every space into '['
            // and appending ']'. Example: "Main 0A1B2C3D" becomes "Main[0A1B2C3D]"; a name with
            // inner spaces such as "My TV 0A1B2C3D" becomes "My[TV[0A1B2C3D]".
            if (controlTypeList.get(0) == 2) {
                saveDeviceName[0] = controlSettingList.get(0).replaceAll(" ", "[") + "]";
            }
            else {
                saveDeviceName[0] = controlSettingList.get(0);
            }
        }
        // In case of all targets
        else {
            // Only the power category has this fallback; an empty setting for the other six
            // categories is displayed as an empty string.
            saveDeviceName[0] = getString(R.string.str_TargetMonitorActivity_allMonitor);
        }
        // 1.Volume
        if (controlTypeList.get(1) == 2) {
            // Same type 2 formatting as power, but without the empty-setting fallback; the
            // remaining categories follow this pattern.
            saveDeviceName[1] = controlSettingList.get(1).replaceAll(" ", "[") + "]";
        }
        else {
            saveDeviceName[1] = controlSettingList.get(1);
        }
        // 2.Input
        if (controlTypeList.get(2) == 2) {
            saveDeviceName[2] = controlSettingList.get(2).replaceAll(" ", "[") + "]";
        }
        else {
            saveDeviceName[2] = controlSettingList.get(2);
        }
        // 3.Color Settings
        if (controlTypeList.get(3) == 2) {
            saveDeviceName[3] = controlSettingList.get(3).replaceAll(" ", "[") + "]";
        }
        else {
            saveDeviceName[3] = controlSettingList.get(3);
        }
        // 4.Data Import
        if (controlTypeList.get(4) == 2) {
            saveDeviceName[4] = controlSettingList.get(4).replaceAll(" ", "[") + "]";
        }
        else {
            saveDeviceName[4] = controlSettingList.get(4);
        }
        // 5.Data Export
        if (controlTypeList.get(5) == 2) {
            saveDeviceName[5] = controlSettingList.get(5).replaceAll(" ", "[") + "]";
        }
        else {
            saveDeviceName[5] = controlSettingList.get(5);
        }
        // 6.Setting notifications
        if (controlTypeList.get(6) == 2) {
            saveDeviceName[6] = controlSettingList.get(6).replaceAll(" ", "[") + "]";
        }
        else {
            saveDeviceName[6] = controlSettingList.get(6);
        }
    }

    /**
     * Get target device information (device that can be displayed)
     */
    protected void getTargetMonitor() {
        // A fresh list replaces the previous one; names are appended later from BLE callbacks, so
        // it can still be empty or partial when the user taps a row, which the click handler
        // treats as having no devices.
        getDeviceList = new ArrayList<>();
        for (BLEDevice bleDevice : mobileApplication.getAppDeviceManager().getBLEDeviceMap().values()) {
            // A device not yet subscribed is subscribed first and its name is requested from
            // onSubscribe; already subscribed devices are queried directly.
            if (!bleDevice.isSubscribed()) {
                bleDevice.subscribe(new BLEDeviceCallback() {
                    @Override
                    public void onSubscribe(BLEDevice bleDevice, BLEError bleError) {
                        // Called without inspecting bleError; getPearingDeviceName re-checks
                        // isSubscribed and skips the device when it reports false.
                        getPearingDeviceName(bleDevice);
                    }

                    @Override
                    public void onUnsubscribe(BLEDevice bleDevice) {

                    }
                });
            } else {
                getPearingDeviceName(bleDevice);
            }
        }
    }

    /**
     * GET device name at time of pairing<br>
     * @param bleDevice instance of device to get device name
     */
    private void getPearingDeviceName(BLEDevice bleDevice) {
        // Only subscribed devices are queried; others are skipped and get no entry in
        // getDeviceList.
        if (bleDevice.isSubscribed()) {
            // Requests the device data with the two short parameters shown; the reply arrives
            // asynchronously in onGetCompletedImpl.
            mobileApplication.getAppDeviceManager().getDeviceData(bleDevice, (short) -256, (short) 53, new DeviceCallbackImpl(TargetMonitorActivity.this) {
                @Override
                public void onGetCompletedImpl(final DeviceEvent deviceEvent) {
                    final BLEError bleError = deviceEvent.getResponse().getError();
                    final byte[] deviceName = deviceEvent.getResponse().getData();
                    // List changes are posted to the UI thread, where the click handler also reads
                    // getDeviceList.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failed read adds nothing, so that device is not offered in the
                            // picker.
                            if (bleError == null) {
                                // The reply is decoded with the platform default charset;
                                // characters 8 to 23 are the name with padding trimmed and 0 to 7
                                // the id. Example: "ABCDEFGHMonitor-1       " yields id "ABCDEFGH"
                                // and name "Monitor-1". A reply shorter than 24 characters makes
                                // substring throw.
                                String name = new String(deviceName).substring(8, 24).trim();
                                String id = new String(deviceName).substring(0, 8);
                                // Each entry is {name, id}, the row format handed to the picker
                                // dialog.
                                getDeviceList.add(new String[]{name, id});
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Function for setting each part "Power / Volume / Input / Color settings / Data import / Data export / Notification"
     */
    private void setUpList() {
        // targetList must run before targetListView because the adapter is built over myNavis; the
        // click listener is attached last.
        targetList();
        targetListView();
        registerClickCallback();
    }

    /**
     * Function to display power / volume / input / color setting / data import / data export / notification
     */
    private void targetListView() {
        // The adapter wraps myNavis itself, so later myNavis.set calls in onReturnValue show up
        // the next time a row is drawn.
        ArrayAdapter<DoubleArrayList> adapter = new MyListAdapter();
        list = (ListView) findViewById(R.id.targetListView);
        list.setAdapter(adapter);
    }

    /**
     * Setting each category of target monitor
     * Arranged in the following order:<br>
     * power<br>
     * volume<br>
     * input<br>
     * color setting<br>
     * data import<br>
     * data export<br>
     * notification settings
     */
    private void targetList() {
        // Called once, from onCreate through setUpList; each call appends seven rows to myNavis.
        Resources res = getResources();

        // Power icon
        Bitmap icon_power = BitmapFactory.decodeResource(res, R.drawable.icon_power);
        // volume icon
        Bitmap icon_volume = BitmapFactory.decodeResource(res, R.drawable.icon_volume);
        // Input icon
        Bitmap icon_input = BitmapFactory.decodeResource(res, R.drawable.icon_input);
        // Icon for color setting
        Bitmap icon_color = BitmapFactory.decodeResource(res, R.drawable.icon_color);
        // Load information icon
        Bitmap icon_load = BitmapFactory.decodeResource(res, R.drawable.icon_load);
        // Save information icon
        Bitmap icon_save = BitmapFactory.decodeResource(res, R.drawable.icon_save);
        // Information icons
        Bitmap icon_info = BitmapFactory.decodeResource(res, R.drawable.icon_info);

        // Insertion order fixes row positions 0 to 6, which the click handler, sendNameArr and the
        // control lists all use as the same index.
        myNavis.add(new DoubleArrayList(getString(R.string.str_TargetMonitorActivity_power), icon_power, saveDeviceName[0]));
        myNavis.add(new DoubleArrayList(getString(R.string.str_TargetMonitorActivity_volume), icon_volume, saveDeviceName[1]));
        myNavis.add(new DoubleArrayList(getString(R.string.str_TargetMonitorActivity_input), icon_input, saveDeviceName[2]));
        myNavis.add(new DoubleArrayList(getString(R.string.str_TargetMonitorActivity_colorMode), icon_color, saveDeviceName[3]));
        myNavis.add(new DoubleArrayList(getString(R.string.str_TargetMonitorActivity_import), icon_load, saveDeviceName[4]));
        myNavis.add(new DoubleArrayList(getString(R.string.str_TargetMonitorActivity_export), icon_save, saveDeviceName[5]));
        myNavis.add(new DoubleArrayList(getString(R.string.str_TargetMonitorActivity_notificationSettings), icon_info, saveDeviceName[6]));
    }

    /**
     * Dialog display by touching the position of each icon
     * Respectively, show "Power / Volume / Input / Color Settings / Data Import / Data Export / Notifications"
     */
    private void registerClickCallback() {
        // Looks up the same ListView that targetListView stored in the list field.
        ListView list = (ListView) findViewById(R.id.targetListView);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked, final int position, long id) {
                // isClickable blocks further row taps while a dialog is open; every early return
                // below resets it, and the dialog's onDismiss resets it otherwise.
                if (!isClickable) {
                    return;
                }
                isClickable = false;

                // position doubles as the index into sendNameArr, which has one label per row.
                mobileApplication.sendEvent("list_click", sendNameArr[position] + "：コマンドセンター画面");

                //If unpaired
                if (!mobileApplication.getAppDeviceManager().isExistsBLEDevice()) {
                    mobileApplication.showAlert(TargetMonitorActivity.this,
                            R.string.str_message_ble_error);
                    isClickable = true;
                    return;
                }

                //Setting the Dialog information to be displayed
                final TargetSettingPickerDialog1 targetSettingPickerDialog = TargetSettingPickerDialog1.newInstance(new DialogCallback() {
                    @Override
                    public void onDismiss() {
                        isClickable = true;
                    }
                });
                // The cases differ only in the dialog flags: power (0) enables select-all and
                // passes true, true to setDisplayCheckBoxFlg, data export (5) passes false, false,
                // and the other rows pass false, true with select-all off.
                switch (position) {
                    //Setting update on Touch Power Selection (Dialog display)
                    case 0:
                        // touchPosition is stored before the dialog opens because onReturnValue
                        // uses it to know which row and which list slot to update.
                        touchPosition = 0;
                        // An empty getDeviceList, for example when no name reply has arrived yet,
                        // is reported with the same BLE error as having no paired device.
                        if (getDeviceList.size() != 0) {
                            targetSettingPickerDialog.setRowItem(getDeviceList);
                            targetSettingPickerDialog.setSelectAllFlg(true);
                            targetSettingPickerDialog.setDisplayCheckBoxFlg(true, true);
                            // The dialog starts from the type and setting held in memory, which
                            // include unsaved changes from earlier dialog returns.
                            targetSettingPickerDialog.setInitSelection(controlTypeList.get(touchPosition), controlSettingList.get(touchPosition));
                            targetSettingPickerDialog.show(getSupportFragmentManager(), "tag");
                        } else {
                            mobileApplication.showAlert(TargetMonitorActivity.this,
                                    R.string.str_message_ble_error);
                            isClickable = true;
                            return;
                        }
                        break;
                    //Set volume at touch volume selection (show Dialog)
                    case 1:
                        touchPosition = 1;
                        if (getDeviceList.size() != 0) {
                            targetSettingPickerDialog.setRowItem(getDeviceList);
                            targetSettingPickerDialog.setSelectAllFlg(false);
                            targetSettingPickerDialog.setDisplayCheckBoxFlg(false, true);
                            targetSettingPickerDialog.setInitSelection(controlTypeList.get(touchPosition), controlSettingList.get(touchPosition));
                            targetSettingPickerDialog.show(getSupportFragmentManager(), "tag");
                        } else {
                            mobileApplication.showAlert(TargetMonitorActivity.this,
                                    R.string.str_message_ble_error);
                            isClickable = true;
                            return;
                        }
                        break;
                    //Update setting on Touch Input Selection (Dialog display)
                    case 2:
                        touchPosition = 2;
                        if (getDeviceList.size() != 0) {
                            targetSettingPickerDialog.setRowItem(getDeviceList);
                            targetSettingPickerDialog.setSelectAllFlg(false);
                            targetSettingPickerDialog.setDisplayCheckBoxFlg(false, true);
                            targetSettingPickerDialog.setInitSelection(controlTypeList.get(touchPosition), controlSettingList.get(touchPosition));
                            targetSettingPickerDialog.show(getSupportFragmentManager(), "tag");
                        } else {
                            mobileApplication.showAlert(TargetMonitorActivity.this,
                                    R.string.str_message_ble_error);
                            isClickable = true;
                            return;
                        }
                        break;
                    //Set color mode at color setting touch (Dialog display)
                    case 3:
                        touchPosition = 3;
                        if (getDeviceList.size() != 0) {
                            targetSettingPickerDialog.setRowItem(getDeviceList);
                            targetSettingPickerDialog.setSelectAllFlg(false);
                            targetSettingPickerDialog.setDisplayCheckBoxFlg(false, true);
                            targetSettingPickerDialog.setInitSelection(controlTypeList.get(touchPosition), controlSettingList.get(touchPosition));
                            targetSettingPickerDialog.show(getSupportFragmentManager(), "tag");
                        } else {
                            mobileApplication.showAlert(TargetMonitorActivity.this,
                                    R.string.str_message_ble_error);
                            isClickable = true;
                            return;
                        }
                        break;
                    //Touch Select Data Import (Show Dialog)
                    case 4:
                        touchPosition = 4;
                        if (getDeviceList.size() != 0) {
                            targetSettingPickerDialog.setRowItem(getDeviceList);
                            targetSettingPickerDialog.setSelectAllFlg(false);
                            targetSettingPickerDialog.setDisplayCheckBoxFlg(false, true);
                            targetSettingPickerDialog.setInitSelection(controlTypeList.get(touchPosition), controlSettingList.get(touchPosition));
                            targetSettingPickerDialog.show(getSupportFragmentManager(), "tag");
                        } else {
                            mobileApplication.showAlert(TargetMonitorActivity.this,
                                    R.string.str_message_ble_error);
                            isClickable = true;
                            return;
                        }
                        break;
                    //Export Data Export Select (Dialog Display)
                    case 5:
                        touchPosition = 5;
                        if (getDeviceList.size() != 0) {
                            targetSettingPickerDialog.setRowItem(getDeviceList);
                            targetSettingPickerDialog.setSelectAllFlg(false);
                            targetSettingPickerDialog.setDisplayCheckBoxFlg(false, false);
                            targetSettingPickerDialog.setInitSelection(controlTypeList.get(touchPosition), controlSettingList.get(touchPosition));
                            targetSettingPickerDialog.show(getSupportFragmentManager(), "tag");
                        } else {
                            mobileApplication.showAlert(TargetMonitorActivity.this,
                                    R.string.str_message_ble_error);
                            isClickable = true;
                            return;
                        }
                        break;
                    //Touch Notification Settings Notify Select (Dialog Display)
                    case 6:
                        touchPosition = 6;
                        if (getDeviceList.size() != 0) {
                            targetSettingPickerDialog.setRowItem(getDeviceList);
                            targetSettingPickerDialog.setSelectAllFlg(false);
                            targetSettingPickerDialog.setDisplayCheckBoxFlg(false, true);
                            targetSettingPickerDialog.setInitSelection(controlTypeList.get(touchPosition), controlSettingList.get(touchPosition));
                            targetSettingPickerDialog.show(getSupportFragmentManager(), "tag");
                        } else {
                            mobileApplication.showAlert(TargetMonitorActivity.this,
                                    R.string.str_message_ble_error);
                            isClickable = true;
                            return;
                        }
                        break;
                }
            }
        });
    }

    /**
     * Entry setting Dialog value reflection
     * @param str  Name of controlled device
     * @param i    Control type
     */
    public void onReturnValue(String str, Integer i) {
        // For control type 2 the name is shown as "name[id]"
        String displayStr = str;
        // i is an Integer, so == 2 unboxes it. The bracket formatting is for display only; the
        // setting stored below uses str, not displayStr.
        if (i == 2) {
            displayStr = str.replaceAll(" ", "[") + "]";
        }

        //Reflect the new information to the list
        DoubleArrayList navi = myNavis.get(touchPosition);
        // A new DoubleArrayList replaces the old entry, keeping its title and icon and swapping
        // only the sub text, so a later redraw by the adapter shows the new value.
        myNavis.set(touchPosition, new DoubleArrayList(navi.getMainText(), navi.getIcon(), displayStr));
        // ListView children cover only the visible rows, so the absolute position is shifted by
        // the first visible one. Example: touchPosition 5 with first visible position 3 gives
        // child index 2; a row scrolled off screen gives null and is refreshed from myNavis when
        // drawn again.
        ViewGroup row = (ViewGroup) list.getChildAt(touchPosition - list.getFirstVisiblePosition());
        if (row != null) {
            // Walks the row layout by child index: first child, then its second child, then that
            // child's second child is the status TextView; a change to the nesting of
            // list_item_targetmonitor must be mirrored here.
            LinearLayout ll_setText = (LinearLayout) row.getChildAt(0);
            LinearLayout ll_item = (LinearLayout) ll_setText.getChildAt(1);
            TextView tv_conditionValue = (TextView) ll_item.getChildAt(1);
            tv_conditionValue.setText(displayStr);
        }

        // Save setting values to memory
        switch (touchPosition) {
            // 0.Power
            case 0:
                // For power, type 0 stores an empty setting, which setListControlSetting shows as
                // all monitors when the screen is next created; every other type keeps str.
                controlTypeList.set(0, i);
                if (i != 0) {
                    controlSettingList.set(0, str);
                } else {
                    controlSettingList.set(0, "");
                }
                break;
            // 1.Volume
            case 1:
                // The other six categories store type and setting exactly as returned, type 0
                // included.
                controlTypeList.set(1, i);
                controlSettingList.set(1, str);
                break;
            // 2.Input
            case 2:
                controlTypeList.set(2, i);
                controlSettingList.set(2, str);
                break;
            // 3.Color Settings
            case 3:
                controlTypeList.set(3, i);
                controlSettingList.set(3, str);
                break;
            // 4.Data Import
            case 4:
                controlTypeList.set(4, i);
                controlSettingList.set(4, str);
                break;
            // 5.Data Export
            case 5:
                controlTypeList.set(5, i);
                controlSettingList.set(5, str);
                break;
            // 6.Notification Settings
            case 6:
                controlTypeList.set(6, i);
                controlSettingList.set(6, str);
                break;
        }
    }

    /**
     * Read the icon transfer information<br>
     * return true if the send flag of the first row is 1<br>
     * return false otherwise or if there is no row
     */
    private boolean SelectIconTransferInfoDB() {
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
        // Three columns are selected but only column 0, the send flag, is read; the column-count
        // check guards against a shorter result.
        String sql = "SELECT " + IconTransferInfo.Column.SEND_FLG.getColumnName() + ", "
                + IconTransferInfo.Column.ICONSET_ID.getColumnName() + ", "
                + IconTransferInfo.Column.LOGIN_HISTORY.getColumnName() + " FROM "
                + IconTransferInfo.TABLE_NAME;
        Cursor cursor = db.rawQuery(sql, null);
        boolean result = true;
        // Only the first row is examined. A null cursor, an empty table or fewer than three
        // columns all give false. Example: a first-row flag of 1 gives true, 0 or 2 gives false.
        if (cursor != null && cursor.getCount() > 0 && cursor.getColumnCount() >= 3) {
            cursor.moveToFirst();
            if (cursor.getInt(0) != 1) {
                result = false;
            }
        } else {
            result = false;
        }

        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return result;
    }

    /**
     * Check the image write mode of each device in turn<br>
     * Stops at the first device in image write mode and calls back with writing = true<br>
     * Execute recursively until all target devices are processed
     * @param list Device List
     * @param index Index of the device to check
     * @param callback Callback execution after checking
     */
    private void startImageWriteMode(final ArrayList<DeviceEntity> list, final int index, final AppCallbackImpl callback) {
        // Reaching the end of the list means no device was writing, so (false, false) is reported;
        // an empty list reports this at once without any device query.
        if (list.size() == index) {
            callback.onAllCompleted(false, false);
            return;
        }

        // The per-device callback decides the next step: not writing moves to index + 1, writing
        // stops the walk with (false, true), and an error stops it with (true, false).
        final AppCallbackImpl appCallbackImpl = new AppCallbackImpl(this) {
            @Override
            public void onAllCompletedImpl(boolean isError, boolean writing) {
                if (!isError) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!writing) {
                                // Example with three devices where only the second is writing:
                                // index 0 reports false and continues, index 1 reports true and
                                // ends the walk, so the third device is never queried.
                                startImageWriteMode(list, index + 1, callback);
                            } else {
                                callback.onAllCompleted(false, true);
                            }
                        }
                    });
                } else {
                    callback.onAllCompleted(true, false);
                }
            }
        };
        getDefaultImageWriteMode(list.get(index), appCallbackImpl);
    }

    /**
     * Get image write mode
     * @param entity Device to query
     * @param callback Callback execution after getting
     */
    private void getDefaultImageWriteMode(DeviceEntity entity, AppCallbackImpl callback) {
        final AppCallbackImpl appCallbackImpl = callback;
        // Reads the value with the two short parameters shown; the same pair is written with 0x00
        // by sendCancelImageWriteMode.
        mobileApplication.getAppDeviceManager().getDeviceData(entity, (short) -234, (short) 8, new DeviceCallbackImpl(this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent deviceEvent) {
                // Only the response value is compared with
                // InformationFragment.IMAGE_WRITE_MODE_ON; both branches report isError as false,
                // so the response's error field plays no part in this result.
                if (deviceEvent.getResponse().getValue() == InformationFragment.IMAGE_WRITE_MODE_ON) {
                    appCallbackImpl.onAllCompleted(false, true);
                } else {
                    appCallbackImpl.onAllCompleted(false, false);
                }
            }
        });
    }

    /**
     * Start of flow to clear information about device (volume, power, input information)<br>
     * Set default image icon<br>
     * Delete default image setting ID<br>
     * Executed recursively
     * @param list list of entity
     */
    private void doDefaultSend(final ArrayList<DeviceEntity> list) {
        // Step one for every removed device is setting the default icon index; only after the
        // whole list succeeds does the second step start.
        startSetIconIndexDefault(list, 0, new AppCallbackImpl(this) {
            @Override
            public void onAllCompletedImpl(boolean isError) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An error in any step ends the screen without running the later steps.
                        if (!isError) {
                            // DEFAULT_SEND_FLG must be set before doDefaultSend is called, as the
                            // Complete handler does. 1 goes straight to write-mode and
                            // notification cancellation; 0 first clears the free area of each
                            // device, then cancels.
                            if (DEFAULT_SEND_FLG == 1) {
                                doWriteModeNotificationCancel(list);
                            } else if (DEFAULT_SEND_FLG == 0) {
                                startClearFreeArea(list, 0, new AppCallbackImpl(TargetMonitorActivity.this) {
                                    @Override
                                    public void onAllCompletedImpl(boolean isError) {
                                        if (!isError) {
                                            doWriteModeNotificationCancel(list);
                                        } else {
                                            finish();
                                        }
                                    }
                                });
                            }
                        } else {
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Start a process to clear information of device (volume, power, input information)<br>
     * Set default image icons<br>
     * Execute recursively to clear devices
     * @param list 変更対象端末リスト
     * @param index Index of the device to process
     * @param callback End processing callback
     */
    private void startSetIconIndexDefault(final ArrayList<DeviceEntity> list, final int index, final AppCallbackImpl callback) {
        // Index-driven walk: each device is handled only after the previous one has completed, and
        // the first error is reported to callback with true without touching the remaining
        // devices.
        if (list.size() == index) {
            callback.onAllCompleted(false);
            return;
        }

        final AppCallbackImpl appCallbackImpl = new AppCallbackImpl(this) {
            @Override
            public void onAllCompletedImpl(boolean isError) {
                if (!isError) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The next index is started on the UI thread, so each step begins
                            // there whatever thread delivered the previous result.
                            startSetIconIndexDefault(list, index + 1, callback);
                        }
                    });
                } else {
                    callback.onAllCompleted(true);
                }
            }
        };
        // The default icon index passed here is 0.
        sendIconSetIndexDefault(list.get(index), appCallbackImpl, (short) 0x0);
    }

    /**
     * Send the default image BLE packet
     * @param entity Send destination device
     * @param callback Callback after sending
     * @param defaultImageId Default image ID
     */
    private void sendIconSetIndexDefault(DeviceEntity entity, AppCallbackImpl callback, short defaultImageId) {
        final AppCallbackImpl appCallbackImpl = callback;
        final short iconID = defaultImageId;
        // Writes a single byte built by casting the short: 0 becomes 0x00, while a value above 127
        // would wrap, for example 200 becomes -56.
        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) -234, (short) 14,
                new byte[]{(byte) iconID}, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent deviceEvent) {
                BLEError bleError = deviceEvent.getResponse().getError();
                // A per-device error is shown as an alert; whether the walk continues is decided
                // in onAllCompletedImpl.
                if (bleError != null) {
                    mobileApplication.showBLEErrorAlert(TargetMonitorActivity.this, bleError);
                }
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent deviceDeviceCompletedEvent) {
                if (!deviceDeviceCompletedEvent.isError()) {
                    // A second write, clearing the image set id, is sent only when some
                    // icon-transfer row has its send image flag set; otherwise this device is done
                    // after the icon index write.
                    if (selectIconTransferInfoSendImageFlg()) {
                        //Set default image ID for "00000000000000000000000000000000"
                        //Create default image clear packet
                        byte[] bytes = AppUtils.asByteArray("00000000000000000000000000000000");
                        // The same callback is handed on, so the outer walk advances only after
                        // the clear write completes.
                        sendIconSetIdClear(entity, appCallbackImpl, bytes);
                    } else {
                        appCallbackImpl.onAllCompleted(false);
                    }
                } else {
                    appCallbackImpl.onAllCompleted(true);
                }
            }

            @Override
            public void onBLEErrorImpl(final DeviceEvent deviceEvent) {
                final BLEResponse bleResponse = deviceEvent.getResponse();
                // The alert is raised on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BLEError bleError = bleResponse.getError();
                        mobileApplication.showBLEErrorAlert(TargetMonitorActivity.this, bleError);
                    }
                });
            }
        });
    }

    /**
     * Reset the default image ID<br>
     * Set default image ID to "00000000000000000000000000000000"<br>
     * Change settings for connected device
     * @param entity Send destination device
     */
    private void sendIconSetIdClear(DeviceEntity entity, AppCallbackImpl callback, byte[] array) {
        final AppCallbackImpl appCallbackImpl = callback;
        // Written with the same first short as the icon index write but 15 as the second; the
        // payload array is sent as given.
        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) -234,
                (short) 15, array, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent deviceEvent) {
                BLEError bleError = deviceEvent.getResponse().getError();
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent deviceDeviceCompletedEvent) {
                // Only the completed event's error flag is passed on to the walk.
                if (!deviceDeviceCompletedEvent.isError()) {
                    appCallbackImpl.onAllCompleted(false);
                } else {
                    appCallbackImpl.onAllCompleted(true);
                }
            }

            @Override
            public void onBLEErrorImpl(DeviceEvent deviceEvent) {
                BLEResponse bleResponse = deviceEvent.getResponse();
            }
        });
    }

    /**
     * Get target device image information (is there an image sent to the device)
     * @return true if there is an image to be sent to the device
     */
    private boolean selectIconTransferInfoSendImageFlg() {
        boolean result = false;
        int count = 0;
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
        String sql =
                "SELECT " + IconTransferInfo.Column.SEND_IMAGE_FLG.getColumnName()
                        + " FROM " + IconTransferInfo.TABLE_NAME;

        Cursor c = db.rawQuery(sql, null);
        // Count the rows whose send image flag is 1
        boolean msgFlg = c.moveToFirst();
        while (msgFlg) {
            if (c.getInt(0) == 1) {
                count++;
            }
            msgFlg = c.moveToNext();
        }
        if (count != 0) {
            result = true;
        }
        c.close();
        db.close();
        return result;

    }

    /**
     * Update image sending status of target device
     * @param sendFlg send flag
     * @param iconIdFlg definition of iconsetID send flag
     */
    private void updateIconTransferInfoDB(final int sendFlg, final int iconIdFlg) {
        SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();
        // The statement has no WHERE clause, so every row in the table receives the same two
        // values.
        String sql = " UPDATE " + IconTransferInfo.TABLE_NAME +
                " SET " + IconTransferInfo.Column.SEND_FLG.getColumnName() + " = ? " +
                " , " + IconTransferInfo.Column.ICONSET_ID.getColumnName() + " = ?";

        // Values are bound as longs to the two placeholders in order: sendFlg to the send flag,
        // iconIdFlg to the icon set id.
        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindLong(1, sendFlg);
        stmt.bindLong(2, iconIdFlg);
        stmt.execute();
        db.close();
    }

    /********************
     * Cancellation of image write mode
     ********************/
    /**
     * Start transmission of image write mode cancel packet<br>
     * send packet for each target device
     * @param list destination device list
     */
    private void doWriteModeNotificationCancel(final ArrayList<DeviceEntity> list) {
        // Two passes over the list: first write mode off followed by notification off for each
        // device, then startChangeNotification sends notification off to each device again. The
        // screen finishes after the second pass whatever its outcome, and after the first pass
        // only on error.
        startCancelImageWriteMode(list, 0, new AppCallbackImpl(this) {
            @Override
            public void onAllCompletedImpl(boolean isError) {
                if (!isError) {
                    startChangeNotification(list, 0, new AppCallbackImpl(TargetMonitorActivity.this) {
                        @Override
                        public void onAllCompletedImpl(boolean isError) {
                            finish();
                        }
                    });
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Image write mode cancellation packet transmission<br>
     * Run recursively for all target device numbers<br>
     * Set image write mode OFF, then notification OFF
     * @param list	 destination device list
     * @param index	Index of the device to process
     * @param callback	Callback to set
     */
    private void startCancelImageWriteMode(final ArrayList<DeviceEntity> list, final int index, final AppCallbackImpl callback) {
        // Same index-driven walk as startSetIconIndexDefault, but each step is the two-write
        // sequence in sendCancelImageWriteMode.
        if (list.size() == index) {
            callback.onAllCompleted(false);
            return;
        }

        final AppCallbackImpl appCallbackImpl = new AppCallbackImpl(this) {
            @Override
            public void onAllCompletedImpl(boolean isError) {
                if (!isError) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startCancelImageWriteMode(list, index + 1, callback);
                        }
                    });
                } else {
                    callback.onAllCompleted(true);
                }
            }
        };
        sendCancelImageWriteMode(list.get(index), appCallbackImpl);
    }

    /**
     * Notification transmission cancellation packet
     * Recursively executes for all target device numbers
     * @param index	Index of the device to process
     * @param callback callback to set
     */
    private void startChangeNotification(final ArrayList<DeviceEntity> list, final int index, final AppCallbackImpl callback) {
        if (list.size() == index) {
            callback.onAllCompleted(false);
            return;
        }

        final AppCallbackImpl appCallbackImpl = new AppCallbackImpl(this) {
            @Override
            public void onAllCompletedImpl(boolean isError) {
                if (!isError) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startChangeNotification(list, index + 1, callback);
                        }
                    });
                } else {
                    callback.onAllCompleted(true);
                }
            }
        };
        // false requests notification off.
        sendCancelNotification(list.get(index), appCallbackImpl, false);
    }

    /**
     * Set image writing mode OFF to display change device
     * @param entity destination entity
     * @param callback call back
     */
    public void sendCancelImageWriteMode(DeviceEntity entity, AppCallbackImpl callback) {
        final AppCallbackImpl appCallbackImpl = callback;
        final DeviceEntity entitySelect = entity;
        // Writes 0x00 with the pair that getDefaultImageWriteMode reads. On success the
        // notification-off write for the same entity follows with the same callback, so the walk
        // advances only after both writes; on failure the notification write is skipped.
        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) -234, (short) 8, new byte[]{0x00},
                new DeviceCallbackImpl(this) {
                    @Override
                    public void onSetCompletedImpl(DeviceEvent deviceEvent) {
                        BLEError bleError = deviceEvent.getResponse().getError();
                        if (bleError != null) {
                            mobileApplication.showBLEErrorAlert(TargetMonitorActivity.this, bleError);
                        }
                    }

                    @Override
                    public void onAllCompletedImpl(DeviceCompletedEvent deviceDeviceCompletedEvent) {
                        if (!deviceDeviceCompletedEvent.isError()) {
                            sendCancelNotification(entitySelect, appCallbackImpl, false);
                        } else {
                            appCallbackImpl.onAllCompleted(true);
                        }
                    }

                    @Override
                    public void onBLEErrorImpl(final DeviceEvent deviceEvent) {
                        final BLEResponse bleResponse = deviceEvent.getResponse();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BLEError bleError = bleResponse.getError();
                                mobileApplication.showBLEErrorAlert(TargetMonitorActivity.this, bleError);
                            }
                        });
                    }
                });
    }

    /**
     * set notification ON/OFF to display change device
     * @param entity destination entity
     * @param callback callback after setting
     * @param isOn new settings (true:Set to ON/false:Set to OFF)
     */
    private void sendCancelNotification(DeviceEntity entity, AppCallbackImpl callback, boolean isOn) {
        final AppCallbackImpl appCallbackImpl = callback;
        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) -234,
                (short) 2, new byte[]{(byte) ((isOn) ? 0x01 : 0x00)}, new DeviceCallbackImpl(this) {
                    @Override
                    public void onSetCompletedImpl(DeviceEvent deviceEvent) {
                        BLEResponse bleResponse = deviceEvent.getResponse();
                        // A write error raises an alert only when isMainMonitor is true for the
                        // event.
                        boolean isMainEntity = deviceEvent.isMainMonitor();
                        final BLEError bleError = bleResponse.getError();
                        if (bleError != null) {
                            if (isMainEntity) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mobileApplication.showBLEErrorAlert(TargetMonitorActivity.this, bleError);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onAllCompletedImpl(DeviceCompletedEvent deviceDeviceCompletedEvent) {
                        if (!deviceDeviceCompletedEvent.isError()) {
                            appCallbackImpl.onAllCompleted(false);
                        } else {
                            appCallbackImpl.onAllCompleted(true);
                        }
                    }

                    @Override
                    public void onBLEErrorImpl(DeviceEvent deviceEvent) {
                        final BLEResponse bleResponse = deviceEvent.getResponse();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BLEError bleError = bleResponse.getError();
                                mobileApplication.showBLEErrorAlert(TargetMonitorActivity.this, bleError);
                            }
                        });
                    }
                });
    }

    /********************
     * End
     ********************/
    /**
     * Clearing to free area
     * @param list
     * @param index
     * @param callback
     */
    private void startClearFreeArea(final ArrayList<DeviceEntity> list, final int index, AppCallbackImpl callback) {
        // An empty list completes at once with no error, which lets doDefaultSend go on to
        // cancellation.
        if (list.size() == index) {
            callback.onAllCompleted(false);
            return;
        }

        final AppCallbackImpl appCallbackImpl = new AppCallbackImpl(this) {
            @Override
            public void onAllCompletedImpl(boolean isError) {
                if (!isError) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startClearFreeArea(list, index + 1, callback);
                        }
                    });
                } else {
                    callback.onAllCompleted(true);
                }
            }
        };


        DeviceEntity entity = list.get(index);
        // A zero-filled 16-byte buffer receives the converted FACTORY_FREE_AREA_CLEAR bytes at its
        // start; a shorter conversion leaves the tail as zeros, and one longer than 16 bytes
        // throws BufferOverflowException.
        ByteBuffer buf = ByteBuffer.allocate(16);
        buf.put(AppUtils.asByteArray(InformationFragment.FACTORY_FREE_AREA_CLEAR));
        // array() returns the whole 16-byte backing array, not just the bytes written.
        setFreeAreaCancel(entity, appCallbackImpl, buf.array());
    }

    /**
     * Cancellation of FREEAREA image
     * @param entity entity to set
     * @param callback Callback to call
     * @param array Setting byte information array
     */
    private void setFreeAreaCancel(DeviceEntity entity, AppCallbackImpl callback, byte[] array) {
        final AppCallbackImpl appCallbackImpl = callback;
        // Written with the shorts -254 and 80; only the completed event's error flag moves the
        // walk on or stops it.
        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) -254,
                (short) 80, array, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent deviceEvent) {
                BLEError bleError = deviceEvent.getResponse().getError();
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent deviceDeviceCompletedEvent) {
                if (!deviceDeviceCompletedEvent.isError()) {
                    appCallbackImpl.onAllCompleted(false);
                } else {
                    appCallbackImpl.onAllCompleted(true);
                }
            }
        });
    }

    /**
     * Arranged in the following order: power / volume / input / color setting / data import / data export / notification settings
     */
    private class MyListAdapter extends ArrayAdapter<DoubleArrayList> {
        public MyListAdapter() {
            // The adapter is backed by myNavis itself, so a position in the list view equals the
            // index into myNavis and into the control lists.
            super(TargetMonitorActivity.this, R.layout.list_item_targetmonitor, myNavis);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused; a new one is inflated only when none is supplied.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_targetmonitor, parent, false);
            }
            // find the device
            DoubleArrayList currentNavi = myNavis.get(position);
            // Set icon image
            ImageView icon = (ImageView) convertView.findViewById(R.id.item_icon);
            icon.setImageBitmap(currentNavi.getIcon());
            // Set item text
            TextView makeText = (TextView) convertView.findViewById(R.id.item_txtMake);
            makeText.setText(currentNavi.getMainText());
            // Item Status Text
            TextView statusText = (TextView) convertView.findViewById(R.id.item_txtCondition);
            // The sub text holds the formatted display name from saveDeviceName or from
            // onReturnValue.
            statusText.setText(currentNavi.getSubText());
            return convertView;
        }
    }
}
