package com.garrolor.g_ignitionmobile.fragment.Information;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.BackKeyListener;
import com.garrolor.g_ignitionmobile.activity.MainActivity;
import com.garrolor.g_ignitionmobile.adapter.DoubleArrayList;
import com.garrolor.g_ignitionmobile.adapter.SingleArrayList;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.BaseFragment;
import com.garrolor.g_ignitionmobile.base.DeviceCallbackImpl;
import com.garrolor.g_ignitionmobile.common.DeviceCompletedEvent;
import com.garrolor.g_ignitionmobile.common.DeviceEntity;
import com.garrolor.g_ignitionmobile.common.DeviceEvent;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.dialog.CustomProgressDialog;
import com.garrolor.g_ignitionmobile.dialog.SendSelectDialog;
import com.garrolor.g_ignitionmobile.dialog.TargetSettingPickerDialog2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import org.json.JSONObject;

public class InformationFragment extends BaseFragment implements TargetSettingPickerDialog2.OnOkClickListener, IconSetFragment.OnListClickListener, IconSelectFragment.OnItemClickListener, SendSelectDialog.OnSelectClickListener, BackKeyListener, CustomProgressDialog.OnStopResumeClickListener {

    static private final String TAG = "InformationFragment";
    public Activity mActivity;
    /**
     * Same value as SELECT_MOBILE.
     */
    public static final int DEFAULT_TARGET = 2;
    public static final int SELECT_MOBILE = 2;
    public static final int SELECT_PC = 1;
    private int targetMonitorControl;
    private String targetMonitor;
    private TextView textTargetSelect;
    private LinearLayout layoutTarget;
    private List<SingleArrayList> myAppList;
    private List<DoubleArrayList> myIconSetList;
    private MobileApplication mobileApplication;
    // 画面上の戻るボタンを制御するフラグ
    private boolean backFlg = false;

    public boolean cancelFlg;
    public boolean sendFlg;
    private int SEND_BLE_CMD_MAX_CNT;	// BLEに送信するコマンドの最大数
    private int SEND_BLE_CMD_CNT;		// BLEに送信したコマンドのカウントする
    public int getImageCount;

    private int sendCnt = 0;
    private boolean isTimerCheck;
    /**
     * Static, so the value is shared by every instance and outlives view recreation.
     */
    private static boolean isHoldFlg;
    int checksumWaitTime = 0;
    private int sendPcCancelDialog=0;
    private int loginHistory=0;
    private int iconSetIdResume=0;
    private int checksumPassCount=0;
    private boolean showResumeMessage;
    private int sendBleMaxRemainTime=0;

    // 送信先設定
    private int SendIconType=0;
    private int SEND_ICON_TYPE_MOBILE=1;
    private int SEND_ICON_TYPE_PC=2;
    private int SEND_ICON_TYPE_PC_CANCEL=3;

    // オーセンチフィケーション
    private int AUTHENTIFICATION_CLEAR=0;
    private int AUTHENTIFICATION_SET=1;

    public static int IMAGE_WRITE_MODE_OFF=0;
    public static int IMAGE_WRITE_MODE_ON=1;

    /**
     * 32 hex digits, that is 16 bytes, all set to FF.
     */
    private String FACTORY_FREE_AREA_MOBILE="FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
    /**
     * 32 hex digits, that is 16 bytes, all zero.
     */
    public static String FACTORY_FREE_AREA_CLEAR="00000000000000000000000000000000";

    private int iconSetDefaultId;
    private static int SEND_MODE;
    public int setItemCount;

    private static int SET_PURCHASE_STATUS_SUCCESS=0;
    private static int SET_PURCHASE_STATUS_FAILED=1;
    private static int SET_PURCHASE_NOT_FOUND_FAILED=2;

    private static final int DEFAULT_NOT_PURCHASE=0;
    private static final int DEFAULT_SWITCH = 1;
    private static final int DEFAULT_RESUME=3;
    private static final int DEFAULT_ICONSET=4;
    private static final int DEFAULT_PCSEND=5;
    private static final int DEFAULT_ALLFF=6;
    private static final int DEFAULT_CANCEL=7;

    /**
     * Static, and onIconSetListClicked sets it to 2 before the stop-hold dialog.
     */
    private static int DEFAULT_SEND_FLG;

    // 連続送信のタイムアウト時間
    private int ANDROID_SEND_TIME_MIN=1; // 時間（分）1分＝60秒
    private int PC_SEND_TIME_MIN=1;      // 時間（分）1分＝60秒

    // チェックサム時間
    private int CHECKSUM_BLOCK1_MAX_TIME=100; // 最大100秒
    private int CHECKSUM_BLOCK1_INCREMENT=5; // 5秒毎にチェック
    private int CHECKSUM_BLOCK1_WAIT_TIME=500;

    private static final int SEND_RESUME=1;

    private int iconSetIndex=0;
    private int restoreStartCount;
    private int restoreEndCount=0;

    // Purchase
    private int iconSetId;

    // オブジェクト管理
    private IInAppBillingService mService;
    public TreeMap<String, String> productIdServerMap;
    public TreeMap<String, String> itemNameServerMap;
    public TreeMap<String, TreeMap<String, String>> file1ServerMap;
    public TreeMap<String, TreeMap<String, String>> file2ServerMap;
    private SQLiteDbHelper mSQLiteDbHelper;
    private static String purchasedIconset = "";
    private HashMap<String, String> deviceAppMap;
    private List<String> appMonitorIdList;
    private boolean blnBind;
    private List<String> sendAppId;
    private List<Integer> sendIconGroupId;
    private  HashMap<Integer, List<String>> serverIdMap;
    private HashMap<Integer, List<String>> dataMap;
    private HashMap<Integer, List<String>> animationMap;
    private HashMap<Integer, List<String>> customAnimationMap;
    private HashMap<Integer, List<byte[]>> iconLayoutMap;
    private HashMap<Integer, List<String>> checksumMap;
    private HashMap<Integer, List<Integer>> dataTypeMap;
    private HashMap<Integer, List<Integer>> dataIndexMap;
    public JSONObject purchaseInfoObject;
    private List<String> purchaseInfoProductId;
    private static boolean RESUME_MESSAGE_FLG=false;

    // 進捗表示
    private CustomProgressDialog dialog;
    private CustomProgressDialog sendDialog;
    private int beforePercent;
    private int intByte;
    private static String mobileID = "";

    // 端末保持
    private static HashMap<DeviceEntity, Integer> SEND_ICON_SETID_MAP;
    private static HashMap<DeviceEntity, Integer> SEND_ICON_INDEX_MAP;

    // アニメーション
    private byte palletPageIndex[] = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E};
    /**
     * 32 entries, 0x10 through 0x2F.
     */
    private byte palletIndex[] = {0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x1b, 0x1c, 0x1d, 0x1e, 0x1f, 0x20, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2a, 0x2b, 0x2c, 0x2d, 0x2e, 0x2f};
    public HashMap<String, HashMap<Integer, Bitmap>> file2Map;
    public TreeMap<String, List<Bitmap>> file2Map2;
    private int iconLayoutCount;
    private List<String> appMonitorFilterList;
    private List<String> iconSetMonitorFilterList;
    private HashMap<String, String> dbIconGroupMap;
    private HashMap<String, String> dbAppNameMap;
    private HashMap<String, List<Boolean>> supportAnimationMap;
    private HashMap<String, Boolean> supportCustomAnimeMap;
    private HashMap<String, Integer> registerAppCountMap;
    private int iconIndex;
    private int iconBaseIndex;
    private int customAnimeIndex;
    private int customAnimeBaseIndex;
    private int iconPalletIndex;
    private List<String> dbAppIdList;
    private static boolean SERVER_ERROR_FLG=false;

    // リサイズ処理用
    private int listSetHeight;
    private Button btnTransfer;
    private Button btnTargetSelect;
    private ListView listIconSet;
    private ListView listApp;
    private AlertDialog myResumeDialog;
    private SwitchCompat switchNotification;
    private LinearLayout listIconSetWrapper;
    private LinearLayout listAppWrapper;
    public List<Integer> itemGroupIdList;
    public List<String> itemIdList;
    private static boolean isChangeIconSet=false;
    public List<Bitmap> image2List;
    public TreeMap<String, HashMap<String, Bitmap>> bitmap1ServerMap;
    public TreeMap<String, HashMap<String, Bitmap>> bitmap2ServerMap;
    public TreeMap<String, Bitmap> file1DefaultServerMap;
    public TreeMap<String, Bitmap> file2DefaultServerMap;
    public TreeMap<String, String> titleStoreMap;
    public TreeMap<String, String> descriptionStoreMap;
    public TreeMap<String, String> priceStoreMap;
    public TreeMap<String, String> licenceServerMap;
    public ArrayList<String> mySkus;
    public ArrayList<String> dataList;
    public ArrayList<String> signatureList;
    public String reStoreDataList;
    public String reStoreSignature;
    public String reStoreItemId;

    // 処理待ち
    private Handler timerHandler = new Handler();

    private Handler deleteHandler = new Handler();

    private boolean isMoveNextPage = false;

    public ArrayList<String> itemIdServerList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create SQLi DB.
        mSQLiteDbHelper = SQLiteDbHelper.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_information, container, false);
        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mobileApplication = (MobileApplication) getActivity().getApplication();
        // Bitmap 保持用Mapは空
        mobileApplication.setThumbnailMap(null);
        // スリープ防止
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        myIconSetList = new ArrayList<DoubleArrayList>();
        myAppList = new ArrayList<SingleArrayList>();

        switchNotification = (SwitchCompat) view.findViewById(R.id.switch_notification);
        listIconSet = (ListView) view.findViewById(R.id.list_iconSet);
        listIconSetWrapper = (LinearLayout) view.findViewById(R.id.linear_iconSet);
        listApp = (ListView) view.findViewById(R.id.list_appli);
        listAppWrapper = (LinearLayout) view.findViewById(R.id.linear_appli);
        btnTransfer = (Button) view.findViewById(R.id.button_info_transfer);

        // ターゲットモニター選択
        btnTargetSelect = (Button) view.findViewById(R.id.button_information_targetMonitor);
        textTargetSelect = (TextView) view.findViewById(R.id.text_target_monitor);
        layoutTarget = (LinearLayout) view.findViewById(R.id.layout_target_info);

        switchNotification.setThumbResource(R.drawable.toggle_switch_nob);
        switchNotification.setTrackResource(R.drawable.toggle_switch_on_off_selector);
        switchNotification.setChecked(false);

        // Transfer and both lists start disabled. refresh enables them when offline, or online on
        // the back path with the switch checked.
        btnTransfer.setEnabled(false);
        listIconSet.setEnabled(false);
        listApp.setEnabled(false);

        sendFlg=false;

    }

    @Override
    public void onResume() {
        super.onResume();
        // isHoldFlg is static, so it is reset on every resume and again in refresh, whichever
        // instance runs.
        isHoldFlg=false;

        // Transfer is disabled on every resume, and refresh re-enables it depending on the path
        // taken.
        btnTransfer.setEnabled(false);
        refresh();

        // Posting to the content view defers the tab lookup until the view hierarchy has been
        // processed. The further 500 ms delay can outlive the fragment, so canContinue is checked
        // before touching the tabs.
        getActivity().findViewById(android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
                // The tab widget is looked up once, before the delay, and the delayed runnable
                // uses that same instance.
                TabWidget tab = ((FragmentTabHost) getActivity().findViewById(android.R.id.tabhost)).getTabWidget();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!canContinue()) {
                            return;
                        }
                        // タブ3以外をクリック可能に戻す
                        for (int i = 0; i < tab.getTabCount(); i++) {
                            if (i != 3) {
                                tab.getChildTabViewAt(i).setClickable(true);
                            }
                        }
                    }
                }, 500);
            }
        });
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Two paths, chosen by connectivity. Online, once device setup finishes (success or BLE error)
     * the billing service is bound, and onServiceConnected fetches purchase info. Offline, setup
     * success calls startDataGet, and a BLE error shows the local list. When backFlg is set, both
     * paths skip the wait dialog and device setup and only rebuild the lists.
     */
    public void refresh() {
        showResumeMessage=false;

        MainActivity.setVisibleToolbar(true);
        // SEND_MODE is static and returns to 0 on every refresh.
        SEND_MODE = 0;

        isMoveNextPage=false;
        if (isConnected(getActivity().getApplicationContext())) {

            ((MobileApplication) getActivity().getApplication()).sendScreenName("\u901a\u77e5\u8a2d\u5b9a\u753b\u9762");
            mobileApplication.backPage = "3";

            cancelFlg=false;

            isHoldFlg=false;

            if (backFlg) {
                setListItem();
                backFlg = false;

                if (switchNotification.isChecked()) {
                    btnTransfer.setEnabled(true);
                    listIconSet.setEnabled(true);
                    listApp.setEnabled(true);
                }

                if (mobileApplication.getAppDeviceManager().isExistsDevice(6)) {
                    setTargetMonitorText();
                }
            } else {

                // The wait dialog is later closed through mobileApplication.dialogDismiss, in the
                // callbacks or in onPause.
                dialog = mobileApplication.getDialog();
                dialog.setTargetFragment(this, 0);
                dialog.setTextContent(getString(R.string.str_InformationFragment_dialog_message));
                dialog.setAllVisible(false);
                dialog.show(getFragmentManager(), "tag");

                ((MobileApplication) getActivity().getApplication()).sendScreenName("\u5f85\u6a5f\u30c0\u30a4\u30a2\u30ed\u30b0");
                mobileApplication.getAppDeviceManager().initDevice(new DeviceCallbackImpl(this) {
                    @Override
                    public void onAllCompletedImpl(DeviceCompletedEvent event) {
                        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                        serviceIntent.setPackage("com.android.vending");
                        // Binding happens on both success and BLE error, so purchase info is
                        // fetched whatever the device outcome. blnBind records the result so
                        // onDetach unbinds only a service that was actually bound.
                        blnBind = InformationFragment.this.getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
                    }
                    @Override
                    public void onBLEErrorImpl(DeviceEvent event) {
                        // The error path reaches the UI thread through mActivity, which is set in
                        // onAttach and cleared in onDetach.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                                serviceIntent.setPackage("com.android.vending");
                                blnBind = InformationFragment.this.getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
                            }
                        });
                    }
                });
            }
            setInitView();
        } else {

            // Offline, the controls are enabled at once so the lists can still be edited.
            listIconSet.setEnabled(true);
            listApp.setEnabled(true);
            btnTransfer.setEnabled(true);

            // The target row is hidden when no device is registered. setInitView runs either way.
            if (!mobileApplication.getAppDeviceManager().isExistsDevice(6)) {
                layoutTarget.setVisibility(View.INVISIBLE);
                setInitView();
            } else {
                setInitView();
            }

            if (backFlg) {
                setListItem();
                backFlg = false;

                if (mobileApplication.getAppDeviceManager().isExistsDevice(6)) {
                    setTargetMonitorText();
                }
            } else {
                //初回のみ
                dialog = mobileApplication.getDialog();
                dialog.setTargetFragment(this, 0);
                dialog.setTextContent(getString(R.string.str_InformationFragment_dialog_message));
                dialog.setAllVisible(false);
                dialog.show(getFragmentManager(), "tag");

                ((MobileApplication) getActivity().getApplication()).sendScreenName("\u5f85\u6a5f\u30c0\u30a4\u30a2\u30ed\u30b0");
                mobileApplication.getAppDeviceManager().initDevice(new DeviceCallbackImpl(this) {
                    @Override
                    public void onAllCompletedImpl(DeviceCompletedEvent event) {
                        startDataGet();
                    }

                    @Override
                    public void onBLEErrorImpl(DeviceEvent event) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Error path: the wait dialog is closed and the list is filled
                                // from local data only.
                                mobileApplication.dialogDismiss();
                                setListItem();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Results 9999 and 9998 stop here. Every other result is forwarded to each non-null child
     * fragment.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 呼び出した画面から、戻ってきたとき
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != 9999 && resultCode != 9998) {
            List<android.support.v4.app.Fragment> fragmentList = getChildFragmentManager().getFragments();

            if (fragmentList != null) {
                for (Fragment fragment : fragmentList) {
                    if (fragment != null) {
                        fragment.onActivityResult(requestCode, resultCode, intent);
                    }
                }
            }
        }
    }

    public void onPause() {
        super.onPause();

        // Either dialog being set means a wait or a send may be on screen. The dialog is dismissed
        // through the application and transfer is disabled until refresh decides again.
        if (sendDialog != null || dialog != null) {
            mobileApplication.dialogDismiss();
            btnTransfer.setEnabled(false);
        }

        if (myResumeDialog != null) {
            if (myResumeDialog.isShowing()) {
                myResumeDialog.dismiss();
            }
        }

        // sendFlg is cleared before cancelling, so a later pause does not cancel the device tasks
        // again. Every device in the manager's map is cancelled, not just one.
        if(sendFlg){
            sendFlg=false;
            for (DeviceEntity entity : mobileApplication.getAppDeviceManager().getDeviceMap(6).values()) {
                (entity.getDevice()).cancelAllTasks();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The flag is cleared before unbinding, so a repeated detach never unbinds twice.
        if (blnBind) {
            blnBind = false;
            getActivity().unbindService(mServiceConn);
        }
        if(mActivity != null) {
            mActivity = null;
        }
        // スリープ防止解除
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Cached maps, listeners and adapters are released only when isMoveNextPage is false. When it
     * is true the data is kept so the back path in refresh can rebuild the lists. refresh resets
     * the flag to false. Any exception is swallowed so teardown never throws.
     */
    public void onDestroyView() {
        super.onDestroyView();

        if(!isMoveNextPage) {
            try {
                switchNotification.setOnCheckedChangeListener(null);
                btnTransfer.setOnClickListener(null);
                btnTargetSelect.setOnClickListener(null);
                listIconSet.setOnItemClickListener(null);
                listIconSet.setAdapter(null);
                listApp.setOnItemClickListener(null);
                listApp.setAdapter(null);

                bitmap1ServerMap = null;
                bitmap2ServerMap = null;
                titleStoreMap = null;
                descriptionStoreMap = null;
                priceStoreMap = null;
                deviceAppMap = null;
                appMonitorIdList = null;
                iconSetMonitorFilterList = null;
                appMonitorFilterList = null;
                dialog = null;
                sendDialog = null;
                supportAnimationMap = null;
                supportCustomAnimeMap = null;
                registerAppCountMap = null;
                // These maps are static, so clearing them affects every instance of this fragment.
                SEND_ICON_SETID_MAP = null;
                SEND_ICON_INDEX_MAP = null;
                sendAppId = null;
                sendIconGroupId = null;
                serverIdMap = null;
                dataTypeMap = null;
                dataIndexMap = null;
                dataMap = null;
                animationMap = null;
                customAnimationMap = null;
                iconLayoutMap = null;
                checksumMap = null;
                mySkus = null;
                dataList = null;
                signatureList = null;
                purchaseInfoObject = null;
                purchaseInfoProductId = null;
                reStoreItemId = null;
                reStoreDataList = null;
                reStoreSignature = null;
                dbAppIdList = null;
                dbAppNameMap = null;
                dbIconGroupMap = null;
                itemIdList = null;
                itemGroupIdList = null;
                file2Map = null;
                image2List = null;
                file2Map2 = null;

                mobileApplication.setThumbnailMap(null);
                System.gc();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mobileApplication.setThumbnailMap(null);
    }

    @Override
    public void onIconItemBackClicked() {
        // The back callbacks only set flags. The next refresh sees backFlg and rebuilds the lists
        // without the wait dialog.
        backFlg = true;
        RESUME_MESSAGE_FLG=true;
    }

    @Override
    public void onIconSetListBackClicked() {
        backFlg = true;
        RESUME_MESSAGE_FLG=true;
        mobileApplication.setThumbnailMap(null);
    }

    @Override
    public void onIconSetListClicked(Bundle bundle) {
        backFlg = true;
        RESUME_MESSAGE_FLG=true;

        // Choosing the set that is already current just reloads it. Choosing a different set while
        // SelectIconTransferInfoDB reports true goes through the stop-hold dialog, which needs a
        // connected device. Otherwise the BLE error alert is shown and iconSetId keeps its old
        // value.
        if(iconSetId!=bundle.getInt("item_id")){
            if(SelectIconTransferInfoDB()){
                DEFAULT_SEND_FLG=2;

                if(mobileApplication.getAppDeviceManager().isExistsDevice(6)) {
                    // The new id and the current id are both passed, because iconSetId is not
                    // changed on this path.
                    showIconSetStopHoldDialog(bundle.getInt("item_id"), iconSetId);
                } else {
                    mobileApplication.showAlert(mActivity, R.string.str_message_ble_error);
                }
            }else{
                iconSetId = bundle.getInt("item_id");
                updateIconSet(iconSetId);
            }
        }else{
            iconSetId = bundle.getInt("item_id");
            updateIconSet(iconSetId);
        }
    }

    @Override
    public void onIconItemClicked(Bundle bundle) {
        // The group id is stored as a string keyed by app id. This needs dbIconGroupMap to be
        // non-null, and onDestroyView nulls it.
        dbIconGroupMap.put(bundle.getString("app_id"), Integer.toString(bundle.getInt("item_group_id")));
        backFlg = true;
        RESUME_MESSAGE_FLG=true;
    }

    /**
     * On connect, the image counter and server error flag are reset before getPurchaseInfo starts
     * a fresh fetch. On disconnect, mService is cleared.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(
                ComponentName name) {
            mService = null;
        }
        @Override
        public void onServiceConnected(
                ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            getImageCount=0;
            SERVER_ERROR_FLG=false;
            getPurchaseInfo();
        }
    };

    private boolean isFirstOpenNotificationFlg = false;

    /**
     * Timeout handler: it closes the wait dialog and reports a BLE error. canContinue stops it
     * from touching a detached fragment.
     */
    private Runnable CallbackTimer = new Runnable() {
        public void run() {
            if (!canContinue()) {
                return;
            }

            mobileApplication.dialogDismiss();
            mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
        }
    };

    /**
     * Removes any pending CallbackTimer from timerHandler. It has no effect if the timer has
     * already run.
     */
    private Runnable CallbackDelete = new Runnable() {
        public void run() {
            timerHandler.removeCallbacks(CallbackTimer);
        }
    };
}
