/*
 * Runs the notification settings screen for the connected monitors. Over BLE it reads each
 * monitor's notification switch, icon-set index and ID, registered apps and filters. It keeps
 * apps, purchases and transfer progress in the local encrypted database, and it pulls the icon-set
 * catalogue, thumbnails and purchase details over HTTPS together with Play billing. refresh starts
 * device setup: online it binds billing, whose connection drives catalogue, thumbnails, restore
 * and then startDataGet; offline it calls startDataGet directly. A transfer walks every device
 * through chained BLE callbacks, and each step posts the next to the UI thread. Most state lives
 * in shared mutable fields that later steps expect earlier steps to have filled.
 */
package com.garrolor.g_ignitionmobile.fragment.Information;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.garrolor.blemctrl.BLEDevice;
import com.garrolor.blemctrl.BLEError;
import com.garrolor.blemctrl.BLEResponse;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.BackKeyListener;
import com.garrolor.g_ignitionmobile.activity.MainActivity;
import com.garrolor.g_ignitionmobile.adapter.DoubleArrayList;
import com.garrolor.g_ignitionmobile.adapter.SingleArrayList;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.AppCallbackImpl;
import com.garrolor.g_ignitionmobile.base.BaseFragment;
import com.garrolor.g_ignitionmobile.base.DeviceCallbackImpl;
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.common.DeviceCommandEntity;
import com.garrolor.g_ignitionmobile.common.DeviceCompletedEvent;
import com.garrolor.g_ignitionmobile.common.DeviceEntity;
import com.garrolor.g_ignitionmobile.common.DeviceEvent;
import com.garrolor.g_ignitionmobile.common.DeviceManager;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.database.table.ControlSetting;
import com.garrolor.g_ignitionmobile.database.table.IconSetting;
import com.garrolor.g_ignitionmobile.database.table.IconTransferInfo;
import com.garrolor.g_ignitionmobile.database.table.MonitorProfile;
import com.garrolor.g_ignitionmobile.database.table.PurchaseDetailInfo;
import com.garrolor.g_ignitionmobile.database.table.PurchaseInfo;
import com.garrolor.g_ignitionmobile.dialog.CustomProgressDialog;
import com.garrolor.g_ignitionmobile.dialog.DialogCallback;
import com.garrolor.g_ignitionmobile.dialog.SendSelectDialog;
import com.garrolor.g_ignitionmobile.dialog.TargetSettingPickerDialog2;
import com.garrolor.g_ignitionmobile.fragment.container.InformationContainerFragment;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import javax.net.ssl.HttpsURLConnection;
import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知設定画面。通知のON/OFF、ターゲットモニターの選択、アイコンの転送を扱う。
 */
public class InformationFragment extends BaseFragment implements TargetSettingPickerDialog2.OnOkClickListener, IconSetFragment.OnListClickListener, IconSelectFragment.OnItemClickListener, SendSelectDialog.OnSelectClickListener, BackKeyListener, CustomProgressDialog.OnStopResumeClickListener {

    static private final String TAG = "InformationFragment";
	/** コンテキスト **/
	// ==========================
	// ■ Variable
	// ==========================
	/** Activity		*/	
    public Activity mActivity;
    public static final int DEFAULT_TARGET = 2;
    public static final int SELECT_MOBILE = 2;
    public static final int SELECT_PC = 1;
	/** ターゲットMonitorControl **/
    private int targetMonitorControl;
	/** ターゲットSerialNo **/
    private String targetMonitor;
	/** ターゲットセレクト用にTextView **/
    private TextView textTargetSelect;
	/** ターゲットセレクトレイアウト **/
    private LinearLayout layoutTarget;
	/** アプリ一覧		*/	
    private List<SingleArrayList> myAppList;
	/** アイコン情報		*/	
    private List<DoubleArrayList> myIconSetList;
	/** アプリケーションクラス **/
	/** 共通クラス		*/	
    private MobileApplication mobileApplication;
    // 画面上の戻るボタンを制御するフラグ
    private boolean backFlg = false;

	/** 送信キャンセルフラグ **/
	/** キャンセルフラグ	*/	
    public boolean cancelFlg;
    /**
     * Set while an icon transfer runs, by sendImage and sendIconInfo. onPause clears it and
     * cancels every queued task on each notification device, so leaving the screen in the middle
     * of a transfer stops the BLE queue instead of letting it run on.
     */
    public boolean sendFlg;
    /**
     * Denominator of calcPercent: the estimated number of progress steps for all devices together.
     * startSend computes it once, on the first device, as the per-device count times the device
     * count. It has to be non-zero before any progress callback runs, because calcPercent divides
     * by it with BigDecimal.
     */
    private int SEND_BLE_CMD_MAX_CNT;	// BLEに送信するコマンドの最大数
    /**
     * Estimated progress steps for one device. With several devices, startSend sets sendCnt to
     * this value times the number of finished devices, so the bar lines up at each device boundary
     * even when a device used fewer steps than estimated.
     */
    private int SEND_BLE_CMD_CNT;		// BLEに送信したコマンドのカウントする
    /**
     * Counts thumbnails downloaded in the current pass and is reset when the billing service
     * connects. Once it reaches five per catalogue item, every image has arrived and
     * RestorePurchase starts. A failed download does not add to it, so restore is not started in
     * that pass.
     */
    public int getImageCount;

    /**
     * Running progress count for the transfer dialog. Each acknowledged BLE step adds to it:
     * mostly one, two per filter record, and 68 per icon block skipped by checksum. calcPercent
     * turns it into a share of SEND_BLE_CMD_MAX_CNT.
     */
    private int sendCnt = 0;
    /**
     * Shared by every timer that doTimer posts. doTimer sets it and a device reply clears it; a
     * timer that fires 15 seconds later while it is still set closes the dialog and reports a BLE
     * error.
     */
    private boolean isTimerCheck;
    private static boolean isHoldFlg;
    /**
     * Wait counter for the first checksum read in getChecksumData. It grows by
     * CHECKSUM_BLOCK1_INCREMENT on each reply made only of 0xFF bytes, and is set back to 0 before
     * each device's checksum walk starts.
     */
    int checksumWaitTime = 0;
    private int sendPcCancelDialog=0;
    /**
     * Filled from the LOGIN_HISTORY column by SelectIconTransferInfoDB, as a side effect of
     * checking for an unfinished transfer.
     */
    private int loginHistory=0;
	/** 送信をキャンセルしたアイコンセットID **/
	/** 再開時アイコンセットID	*/	
    private int iconSetIdResume=0;
    /**
     * Index of the checksum block being compared, from 0 to 14. It picks the expected value out of
     * checksumMap's type-0 list and is written to the device with command 17 before each read. On
     * a mismatch it becomes iconIndex, the first icon to be rewritten.
     */
    private int checksumPassCount=0;
    /**
     * Stops showResumeDialog from building a second resume dialog. It is set once the dialog is
     * shown and cleared by each of the dialog's three buttons and by refresh.
     */
    private boolean showResumeMessage;
    /**
     * Estimated total transfer time in seconds for all devices, set in startSend. calcRemainTime
     * subtracts from it the share already done according to the percentage shown.
     */
    private int sendBleMaxRemainTime=0;

    // 送信先設定
    private int SendIconType=0;
    /**
     * Values of SendIconType, which decides how the per-device chain ends. MOBILE writes the image
     * data from this phone. PC stops after each device is put into image-write mode and writes no
     * image data. PC_CANCEL writes zeros to the free area and then turns write mode off.
     */
    private int SEND_ICON_TYPE_MOBILE=1;
    private int SEND_ICON_TYPE_PC=2;
    private int SEND_ICON_TYPE_PC_CANCEL=3;

    // オーセンチフィケーション
    /** Authentification*/
    private int AUTHENTIFICATION_CLEAR=0;
    /**
     * Flag values for setAuthentication. SET writes sixteen 0xFF bytes (phone send) or the ID
     * record (PC send) to the free area after the filter records. CLEAR writes zeros as the last
     * step of a device's send.
     */
    private int AUTHENTIFICATION_SET=1;

    /**
     * Values read back from command 8, image-write mode. getImageWriteMode and
     * getDefaultImageWriteMode count only the value 1 as on.
     */
    public static int IMAGE_WRITE_MODE_OFF=0;
    public static int IMAGE_WRITE_MODE_ON=1;

    /**
     * Sixteen 0xFF bytes written as hex. setAuthentication writes it to the free area
     * (0xFF02/0x50) when a phone send starts on a device. checkFactoryApplicationFreeArea compares
     * the area's upper-cased hex against it, so a device that still holds it when the screen opens
     * with no unfinished transfer recorded is reset by setListItem with default send 6.
     */
    private String FACTORY_FREE_AREA_MOBILE="FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
	/** 端末初期化		*/	
    public static String FACTORY_FREE_AREA_CLEAR="00000000000000000000000000000000";

	/** デフォルトID	*/	
    private int iconSetDefaultId;
    /**
     * Set to 1 only between the resume dialog's Restart button and the next checkIconSet result.
     * That result then skips the send-target questions and calls sendImage at once. refresh and
     * checkIconSet put it back to 0.
     */
    private static int SEND_MODE;
    /**
     * Position in itemIdList and itemGroupIdList of the next thumbnail to store. It depends on
     * thumbnails finishing in the order they were requested.
     */
    public int setItemCount;

    /** ステータス */
    private static int SET_PURCHASE_STATUS_SUCCESS=0;
    /**
     * Status codes in the setPurchaseData reply: 0 means success, 1 failure and 2 mobile ID not
     * found. AsyncHttpSetPurchaseDataRequest shows a different alert for 1 and for 2.
     */
    private static int SET_PURCHASE_STATUS_FAILED=1;
    private static int SET_PURCHASE_NOT_FOUND_FAILED=2;

    /**
     * Names for the defaultFlg values that doDefaultSend switches on. Callers pass the literal
     * numbers: 0 from receiveNotification, 1 from showSwitchStopHoldDialog, 2 from onOkClicked, 3
     * from showResumeDialog, 4 from showIconSetStopHoldDialog, 5 from the PC-cancel dialog, 6 from
     * setListItem and 7 from onStopResumeClicked.
     */
    private static final int DEFAULT_NOT_PURCHASE=0;
    private static final int DEFAULT_SWITCH = 1;
    private static final int DEFAULT_RESUME=3;
    private static final int DEFAULT_ICONSET=4;
    private static final int DEFAULT_PCSEND=5;
    private static final int DEFAULT_ALLFF=6;
    private static final int DEFAULT_CANCEL=7;

	/** Default送信フラグ **/
	/** デフォルト転送	*/	
    private static int DEFAULT_SEND_FLG;

    // 連続送信のタイムアウト時間
    private int ANDROID_SEND_TIME_MIN=1; // 時間（分）1分＝60秒
    /**
     * Minutes per device, used only to build the button labels of SendSelectDialog in
     * checkIconSet. With three devices both labels read 3.
     */
    private int PC_SEND_TIME_MIN=1;      // 時間（分）1分＝60秒

    // チェックサム時間
    private int CHECKSUM_BLOCK1_MAX_TIME=100; // 最大100秒
    /**
     * With an increment of 5 and a limit of 100, getChecksumData gives up on the twentieth
     * all-0xFF reply. The polls are CHECKSUM_BLOCK1_WAIT_TIME (500 ms) apart, so the wait lasts
     * about ten seconds plus the BLE round trips.
     */
    private int CHECKSUM_BLOCK1_INCREMENT=5; // 5秒毎にチェック
    private int CHECKSUM_BLOCK1_WAIT_TIME=500;

    private static final int SEND_RESUME=1;

	/** アイコンセット選択インデックス **/
	/** インデックス		*/	
    private int iconSetIndex=0;
    /**
     * restoreStartCount counts the detail requests RestorePurchase starts, and restoreEndCount
     * counts the ones whose rows have been stored. startDataGet runs when the two become equal.
     * The start count is set back to 0 when the icon-set row is tapped.
     */
    private int restoreStartCount;
    private int restoreEndCount=0;

    // Purchase
	/** アイコンセットID **/
	/** 選択アイコンセットID	*/	
    private int iconSetId;

    // オブジェクト管理
    private IInAppBillingService mService;
    /**
     * Catalogue data from getItemList, keyed by server item ID: the Play product ID and the item
     * name. The next two maps hold, per item, a map from thumbnail group index to file_name1 or
     * file_name2.
     */
    public TreeMap<String, String> productIdServerMap;
    public TreeMap<String, String> itemNameServerMap;
    public TreeMap<String, TreeMap<String, String>> file1ServerMap;
    public TreeMap<String, TreeMap<String, String>> file2ServerMap;
	/** DBヘルパー **/
	/** DB				*/	
    private SQLiteDbHelper mSQLiteDbHelper;
    /**
     * Comma-joined server IDs of the stored purchases, for example "10,12". SelectPurchaseInfoDB
     * builds it and AsyncHttpSetPurchaseDataRequest posts it. It is static, so it keeps its last
     * value across fragment instances and when the table is empty.
     */
    private static String purchasedIconset = "";
    /**
     * Package name mapped to the launcher label of every installed app. getAppMap rebuilds it each
     * time a name is looked up.
     */
    private HashMap<String, String> deviceAppMap;
    /**
     * App IDs that getAppIdList reads from the monitors during receiveNotification. insertAppList
     * adds the ones the IconSetting table lacks.
     */
    private List<String> appMonitorIdList;
    /**
     * True after bindService succeeded, so onDetach unbinds once and only then.
     */
    private boolean blnBind;
    /**
     * Parallel lists filled by selectIconSetting: the app ID and icon group of each IconSetting
     * row, in table order, capped at the monitor's maximum app count. doFilterInfo turns each pair
     * into one filter record.
     */
    private List<String> sendAppId;
    private List<Integer> sendIconGroupId;
    /**
     * Purchase detail rows of the selected icon set, loaded by selectPurchaseDetailInfo and keyed
     * by data type 0 or 1. Each list holds one column, so index i in every list belongs to the
     * same row, in data-index order.
     */
    private  HashMap<Integer, List<String>> serverIdMap;
    private HashMap<Integer, List<String>> dataMap;
    private HashMap<Integer, List<String>> animationMap;
    private HashMap<Integer, List<String>> customAnimationMap;
    private HashMap<Integer, List<byte[]>> iconLayoutMap;
    private HashMap<Integer, List<String>> checksumMap;
    private HashMap<Integer, List<Integer>> dataTypeMap;
    private HashMap<Integer, List<Integer>> dataIndexMap;
    /**
     * Last purchase JSON parsed by getRestoreInfo. RestorePurchase treats null here as meaning no
     * owned items were read.
     */
    public JSONObject purchaseInfoObject;
    private List<String> purchaseInfoProductId;
    /**
     * Set by every callback from the icon-set and icon selection pages. The next setListItem sees
     * it, skips the unfinished-transfer check once, and clears it.
     */
    private static boolean RESUME_MESSAGE_FLG=false;

    // 進捗表示
	//プログレスバー
    private CustomProgressDialog dialog;
    /**
     * Progress dialog of the transfer, taken from the application in startSend. Many BLE callbacks
     * update its percentage, so it has to exist before the first step of a transfer reports
     * progress.
     */
    private CustomProgressDialog sendDialog;
    /**
     * Last percentage below 100 that calcPercent showed. It is shown again whenever the count
     * reaches or passes the total, so the bar does not show 100 before sendIconInfo sets it.
     */
    private int beforePercent;
    /**
     * First byte of the latest app or filter reply; it decides whether that reply carries an
     * entry.
     */
    private int intByte;
    /**
     * Mobile ID read from the application in receiveNotification and posted together with the
     * purchased set list.
     */
    private static String mobileID = "";

    // 端末保持
    private static HashMap<DeviceEntity, Integer> SEND_ICON_SETID_MAP = new HashMap<DeviceEntity, Integer>();
    /**
     * Per-device icon-set index and ID read back during a send; SEND_ICON_SETID_MAP is declared
     * just above. sendImage replaces both maps before each transfer, and doPopIconSetId reads the
     * ID map so that an unchanged ID is not written again.
     */
    private static HashMap<DeviceEntity, Integer> SEND_ICON_INDEX_MAP;

    // アニメーション
    private byte palletPageIndex[] = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E};
    /**
     * Page selectors for command 9. palletPageIndex picks an icon or animation slot 0-14.
     * palletIndex holds the 32 index-page numbers 0x10-0x2F and is addressed as
     * palletIndex[iconBaseIndex - 0x10].
     */
    private byte palletIndex[] = {0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x1b, 0x1c, 0x1d, 0x1e, 0x1f, 0x20, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2a, 0x2b, 0x2c, 0x2d, 0x2e, 0x2f};
    /**
     * Thumbnails from getImage. file2Map keeps one single-entry group map per item. file2Map2
     * keeps each item's five bitmaps in group order, and the app lists pick an icon as
     * file2Map2.get(set ID).get(icon group).
     */
    public HashMap<String, HashMap<Integer, Bitmap>> file2Map;
	/** myAppListMap	*/	
    public TreeMap<String, List<Bitmap>> file2Map2;
    /**
     * Next icon layout record that doIconLayoutSend will send.
     */
    private int iconLayoutCount;
    /**
     * Parallel lists filled by getNotificationFilter: the app ID and the icon group, as hex text,
     * of each filter entry a monitor holds.
     */
    private List<String> appMonitorFilterList;
    private List<String> iconSetMonitorFilterList;
	/** アイコングループ	*/	
    private HashMap<String, String> dbIconGroupMap;
	/** アプリ名		*/	
    private HashMap<String, String> dbAppNameMap;
    /**
     * Profile data keyed by product name, filled by getNotificationProfileDB for the main device:
     * animation support bits, custom-animation support and the maximum number of registered apps.
     */
    private HashMap<String, List<Boolean>> supportAnimationMap;
    private HashMap<String, Boolean> supportCustomAnimeMap;
    private HashMap<String, Integer> registerAppCountMap;
    /**
     * Position in the image write. iconIndex is the icon, 0-14. iconBaseIndex is the index page,
     * 0x10-0x2F. customAnimeIndex is the 512-byte chunk, 0-3, of animation slot
     * customAnimeBaseIndex. iconPalletIndex is the pallet half, 0 or 1.
     */
    private int iconIndex;
    private int iconBaseIndex;
    private int customAnimeIndex;
    private int customAnimeBaseIndex;
    private int iconPalletIndex;
	/** アプリID		*/	
    private List<String> dbAppIdList;
    /** error状態用 */
    private static boolean SERVER_ERROR_FLG=false;

    // リサイズ処理用
	/** ListSetHeight	*/	
    private int listSetHeight;
	/** 送信ボタン **/
    private Button btnTransfer;
	/** ターゲットセレクト用にButton **/
    private Button btnTargetSelect;
	/** アイコンセットの選択状態 **/
	/** ListView		*/	
    private ListView listIconSet;
	/** 登録済みアプリの一覧 **/
	/** ListView		*/	
    private ListView listApp;
    /**
     * The one stop/hold or resume dialog. Each builder returns early while it is still showing,
     * and onPause dismisses it.
     */
    private AlertDialog myResumeDialog;
	/** 通知の設定状態 **/
    private SwitchCompat switchNotification;
	/** ListViewWrapper	*/	
    private LinearLayout listIconSetWrapper;
	/** ListViewWrapper	*/	
    private LinearLayout listAppWrapper;
    /**
     * Item ID and group index of each thumbnail request, in the order getImage sent them.
     * setImageLayout reads both at position setItemCount.
     */
    public List<Integer> itemGroupIdList;
    public List<String> itemIdList;
    private static boolean isChangeIconSet=false;
    /**
     * Bitmaps of the item being collected; setImageLayout starts a new list after every fifth
     * bitmap.
     */
    public List<Bitmap> image2List;
    public TreeMap<String, HashMap<String, Bitmap>> bitmap1ServerMap;
    public TreeMap<String, HashMap<String, Bitmap>> bitmap2ServerMap;
    public TreeMap<String, Bitmap> file1DefaultServerMap;
    public TreeMap<String, Bitmap> file2DefaultServerMap;
    /**
     * Store title, description and price keyed by server item ID, filled by getStoreIconData. When
     * the title map is null or empty, the icon-set page cannot be opened.
     */
    public TreeMap<String, String> titleStoreMap;
    public TreeMap<String, String> descriptionStoreMap;
    public TreeMap<String, String> priceStoreMap;
    public TreeMap<String, String> licenceServerMap;
    /**
     * Owned items, purchase JSON strings and signatures returned by getPurchases, aligned by
     * index. RestorePurchase sends the data and signature found at the same index as the product
     * ID.
     */
    public ArrayList<String> mySkus;
    public ArrayList<String> dataList;
    public ArrayList<String> signatureList;
    public String reStoreDataList;
    public String reStoreSignature;
    public String reStoreItemId;

    // 処理待ち
    private Handler timerHandler = new Handler();

    /**
     * Both handlers are created on the thread that builds the fragment and post to that thread's
     * looper. deleteHandler is used to remove CallbackTimer from timerHandler.
     */
    private Handler deleteHandler = new Handler();

    /**
     * Set just before this page is replaced by a child page. onDestroyView then keeps all loaded
     * data, so coming back does not reload it; refresh clears the flag.
     */
    private boolean isMoveNextPage = false;

    /**
     * Server item IDs in catalogue order; getImage requests five thumbnails for each of them.
     */
    public ArrayList<String> itemIdServerList;

    /**
     * Only obtains the database helper here; views and data are set up in onViewCreated and
     * onResume.
     */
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

    /**
     * Puts every control into its disabled starting state. refresh and the BLE reads enable the
     * controls once the monitors' state is known.
     */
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

        // The switch starts off with no listener attached yet. setInitView adds the listener
        // later, so this setChecked sends nothing to the devices.
        switchNotification.setThumbResource(R.drawable.toggle_switch_nob);
        switchNotification.setTrackResource(R.drawable.toggle_switch_on_off_selector);
        switchNotification.setChecked(false);

        btnTransfer.setEnabled(false);
        listIconSet.setEnabled(false);
        listApp.setEnabled(false);

        sendFlg=false;

    }

    /**
     * Each resume rebuilds the screen through refresh. Half a second after layout, every tab
     * except index 3 is made clickable again.
     */
    @Override
    public void onResume() {
        super.onResume();
        isHoldFlg=false;

        btnTransfer.setEnabled(false);
        refresh();

        getActivity().findViewById(android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
                TabWidget tab = ((FragmentTabHost) getActivity().findViewById(android.R.id.tabhost)).getTabWidget();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delayed task can run after the fragment has gone, so it stops when
                        // canContinue returns false.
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
        // With pan mode the window is moved rather than resized when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Takes one of four paths: online or offline, combined with returning from a child page
     * (backFlg) or opening fresh. Returning only rebuilds the lists from memory and the database.
     * A fresh open shows the waiting dialog and runs device setup; after that, the online path
     * binds Play billing and the offline path goes straight to startDataGet.
     */
    public void refresh() {
        showResumeMessage=false;

        MainActivity.setVisibleToolbar(true);
        // A fresh open never starts in resume-send mode.
        SEND_MODE = 0;

        isMoveNextPage=false;
        if (isConnected(getActivity().getApplicationContext())) {

            ((MobileApplication) getActivity().getApplication()).sendScreenName("\u901a\u77e5\u8a2d\u5b9a\u753b\u9762");
            mobileApplication.backPage = "3";

            cancelFlg=false;

            isHoldFlg=false;

            // backFlg is set by the child-page callbacks and by dialogCancel. Here it means the
            // device data is still loaded and only the lists need rebuilding.
            if (backFlg) {
                setListItem();
                backFlg = false;

                if (switchNotification.isChecked()) {
                    btnTransfer.setEnabled(true);
                    listIconSet.setEnabled(true);
                    listApp.setEnabled(true);
                }

                if (mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_NOTIFICATION)) {
                    setTargetMonitorText();
                }
            } else {

                dialog = mobileApplication.getDialog();
                dialog.setTargetFragment(this, 0);
                dialog.setTextContent(getString(R.string.str_InformationFragment_dialog_message));
                dialog.setAllVisible(false);
                dialog.show(getFragmentManager(), "tag");

                ((MobileApplication) getActivity().getApplication()).sendScreenName("\u5f85\u6a5f\u30c0\u30a4\u30a2\u30ed\u30b0");
                // Online, billing is bound whether device setup succeeds or fails. The service
                // connection starts the catalogue download, and that download ends in
                // startDataGet.
                mobileApplication.getAppDeviceManager().initDevice(new DeviceCallbackImpl(this) {
                    @Override
                    public void onAllCompletedImpl(DeviceCompletedEvent event) {
                        // setPackage makes the bind intent explicit for the Play Store billing
                        // service. The result of bindService is kept so that onDetach unbinds only
                        // after a successful bind.
                        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                        serviceIntent.setPackage("com.android.vending");
                        blnBind = InformationFragment.this.getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
                    }
                    @Override
                    public void onBLEErrorImpl(DeviceEvent event) {
                        // The error path posts the bind to the UI thread.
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
            // Listeners are attached again on every refresh, after device setup has been started.
            setInitView();
        } else {

            // Offline, the controls are enabled at once. The two branches below differ only in
            // hiding the target row first, and setInitView sets that row's visibility again
            // itself.
            listIconSet.setEnabled(true);
            listApp.setEnabled(true);
            btnTransfer.setEnabled(true);

            if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_NOTIFICATION)) {
                layoutTarget.setVisibility(View.INVISIBLE);
                setInitView();
            } else {
                setInitView();
            }

            if (backFlg) {
                setListItem();
                backFlg = false;

                if (mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_NOTIFICATION)) {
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
                // Offline there is no catalogue to fetch, so device setup leads straight to
                // startDataGet. On a BLE error the lists are built from the database alone.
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
     * Results with codes 9999 and 9998 stop here. Every other result is passed on to each non-null
     * child fragment.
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

        // The shared progress dialog is dismissed through the application, whichever of the two
        // fields refers to it.
        if (sendDialog != null || dialog != null) {
            mobileApplication.dialogDismiss();
            btnTransfer.setEnabled(false);
        }

        if (myResumeDialog != null) {
            if (myResumeDialog.isShowing()) {
                myResumeDialog.dismiss();
            }
        }

        if(sendFlg){
            sendFlg=false;
            // Cancels every queued BLE task on each notification device.
            for (DeviceEntity entity : mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).values()) {
                (entity.getDevice()).cancelAllTasks();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
    }

    /**
     * Unbinds billing only if it was bound. It also drops the activity reference that BLE
     * callbacks use for runOnUiThread.
     */
    @Override
    public void onDetach() {
        super.onDetach();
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
     * Unless the page is only being covered by a child page, this detaches every listener and
     * adapter and drops the loaded maps and lists so the bitmaps and data can be collected. Any
     * exception during the clean-up is ignored.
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
                // These static maps are nulled here; sendImage creates them again before the next
                // transfer.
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

    /**
     * Coming back from the icon page: the next refresh takes the back path, and setListItem skips
     * the unfinished-transfer check once.
     */
    @Override
    public void onIconItemBackClicked() {
        backFlg = true;
        RESUME_MESSAGE_FLG=true;
    }

    @Override
    public void onIconSetListBackClicked() {
        backFlg = true;
        RESUME_MESSAGE_FLG=true;
        // Also drops the shared thumbnail map that was handed to the icon-set page.
        mobileApplication.setThumbnailMap(null);
    }

    /**
     * If a different icon set is chosen while the database records an unfinished transfer, the
     * user is first asked whether to keep or stop that transfer, and the choice waits on the
     * answer. Otherwise the chosen ID is stored at once in every IconSetting row.
     */
    @Override
    public void onIconSetListClicked(Bundle bundle) {
        backFlg = true;
        RESUME_MESSAGE_FLG=true;

        if(iconSetId!=bundle.getInt("item_id")){
            if(SelectIconTransferInfoDB()){
                // 2 marks a switch made while the database holds an unfinished transfer. The
                // stop/hold dialog and doDefaultSend read it.
                DEFAULT_SEND_FLG=2;

                if(mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_NOTIFICATION)) {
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
        // Only the in-memory group map changes here. The group ID is stored as a decimal string,
        // which the list builders later parse to index the thumbnails.
        dbIconGroupMap.put(bundle.getString("app_id"), Integer.toString(bundle.getInt("item_group_id")));
        backFlg = true;
        RESUME_MESSAGE_FLG=true;
    }

    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(
                ComponentName name) {
            mService = null;
        }
        @Override
        public void onServiceConnected(
                ComponentName name, IBinder service) {
            // Each connection restarts the catalogue download from the beginning. The thumbnail
            // count and the server error flag are reset first, because the download ends by
            // comparing that count.
            mService = IInAppBillingService.Stub.asInterface(service);
            getImageCount=0;
            SERVER_ERROR_FLG=false;
            getPurchaseInfo();
        }
    };

	/** 処理スキップフラグ **/
    private boolean isFirstOpenNotificationFlg = false;

    /**
     * sendNotificationInfo posts this ten seconds ahead and removes it through CallbackDelete once
     * the notification write completes. If it runs, no completion arrived within that time.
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

    private Runnable CallbackDelete = new Runnable() {
        public void run() {
            timerHandler.removeCallbacks(CallbackTimer);
        }
    };

	/**
	 * Answer from SendSelectDialog. Key 1 chooses sending through a PC, 2 sending from this phone,
	 * and 3 closes without sending. Both send choices ask for a final Yes before sendImage runs.
	 * Backing out of that question re-enables the controls, while Yes leaves them disabled for the
	 * transfer.
	 */
	@Override
	public void onSendSelectClicked(Bundle result) {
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
			// Key 3 gives the controls back without sending anything.
			btnTransfer.setEnabled(true);
			switchNotification.setEnabled(true);
			listIconSet.setEnabled(true);
			listApp.setEnabled(true);
		}


	}

	/**
	 * Stop/resume buttons of the progress dialog. 9998 only cancels the running transfer. Any
	 * other value also forgets the recorded unfinished transfer and runs default send 7 on all
	 * notification devices, which puts each device back to the default set, turns write mode off
	 * and turns notifications on.
	 */
	@Override
	public void onStopResumeClicked(Bundle result) {
		if( result.getInt("KEY_BUTTON") == 9998 ){
			dialogCancel();
			// Every transfer callback checks cancelFlg and ends its chain with an error instead of
			// going on.
			this.cancelFlg = true;

		}else {
			dialogCancel();
			this.cancelFlg = true;
			iconSetIdResume = 0 ;
			updateIconTransferInfoDB(0, 0);
			if (mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_NOTIFICATION)) {
				ArrayList<DeviceEntity> deviceList = new ArrayList<>(
						mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).values());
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
		// The UPDATE has no WHERE clause, so every IconSetting row gets the same ICON_ID.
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
		// Without a device, the dialog closes and a BLE alert is shown. With a device, image-write
		// mode (command 8) is set to 0 on all notification devices, and the dialog closes when
		// that write completes.
		if(! mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_NOTIFICATION)) {
			sendDialog.dismiss();
			mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
		}else{
			sendCancel(); //通信中に送信画面をキャンセルする処理
		}
		// The next refresh then takes the back path instead of reading the devices again.
		backFlg = true;
	}

	/**
	 * showDialog CANCEL処理
	 */
	public void sendCancel(){
		//モニターと通信
		this.mobileApplication.getAppDeviceManager().setDeviceData(DeviceManager.TARGET_NOTIFICATION,
				(short) -234,
				(short) 8,
				new byte[]{0x00}, new DeviceCallbackImpl(this) {
					// An error from any single device closes the dialog and is reported here;
					// otherwise the dialog closes once all devices have answered. (short) -234 is
					// the same 16-bit value as the (short) 0xFF16 used by other calls.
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

						sendDialog.dismiss();

					}
					@Override
					public void onBLEErrorImpl(final DeviceEvent event) {
						final BLEResponse response = event.getResponse();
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

		// Result of the target picker. The control type and serial are stored, the device manager
		// re-targets, and the profile is read again for the new main device. Devices that were
		// targets before but are no longer get default send 2: at once if an unfinished transfer
		// is recorded, otherwise only when one of the old devices reports image-write mode on.
		targetMonitorControl = result.getInt("control_type");
		targetMonitor = result.getString("control_setting");

		ArrayList<DeviceEntity> deviceList_old = new ArrayList<>(mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).values());

		mobileApplication.getAppDeviceManager().resetTargetDevice(DeviceManager.TARGET_NOTIFICATION, targetMonitorControl, targetMonitor);

		setTargetMonitorText();

		//通知プロファイルDB検索処理
		getNotificationProfileDB();


		if (mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_NOTIFICATION)) { //接続機器があるとき

			ArrayList<DeviceEntity> deviceList_new = new ArrayList<>(mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).values());
			ArrayList<DeviceEntity> sendDeviceList = new ArrayList<>(); //旧リストにのみある機器をセットするリスト

			//旧リストにのみある機器をsendDeviceListにセットする処理
			for (DeviceEntity deviceOld : deviceList_old) {
				// contains relies on DeviceEntity equality, so a device counts as kept only when
				// the new map holds an equal entity.
				if(!deviceList_new.contains(deviceOld)){
					sendDeviceList.add(deviceOld);
				}
			}

			if (sendDeviceList.size() > 0) {

				if (SelectIconTransferInfoDB()) {

					DEFAULT_SEND_FLG = 2; //旧リストにのみある機器分のみDEFAULT送信
					doDefaultSend(sendDeviceList, 2);

				} else {
					// デバイス側に画像を保存できる領域があるか確認する

					// リスナーをセットする
					final ArrayList<DeviceEntity> list = sendDeviceList;

					// 先頭だけチェック
					final int i = 0;
					// Walks the old device list from index 0 and stops at the first device that
					// reports image-write mode on.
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
		// Finds the ControlSetting row whose first column is 6 and takes its control type and
		// serial as the current target. When no such row exists, the previous values stay.
		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
		ControlSetting table = new ControlSetting(db);
		Cursor cursor = table.selectAll();
		if(cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			// The loop header moves to the first row again itself; the first matching row wins.
			for (boolean isLoop = cursor.moveToFirst(); isLoop; isLoop = cursor.moveToNext()) {
				if(cursor.getInt(0) == 6){
					this.targetMonitorControl = cursor.getInt(1);
					this.targetMonitor = cursor.getString(2);
					break;
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		db.close();

	}

	/**
	 * 通知先の機器を表示
	 */
	private void setTargetMonitorText() {

		// Control type 2 shows the main device's product name with its serial, so name ABC with
		// serial 1234 gives ABC[S/N:1234]. Other types show the name only. Without a notification
		// device nothing changes.
		if(mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_NOTIFICATION)){

			if (this.targetMonitorControl == 2) {
				final String name = mobileApplication.getAppDeviceManager().getMainDevice(DeviceManager.TARGET_NOTIFICATION).getProductName();
				final String serial = mobileApplication.getAppDeviceManager().getMainDevice(DeviceManager.TARGET_NOTIFICATION).getSerialNo();
				textTargetSelect.setText(name + "[S/N:" + serial + "]");
			} else {
				final String name = mobileApplication.getAppDeviceManager().getMainDevice(DeviceManager.TARGET_NOTIFICATION).getProductName();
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
			// Runs for user taps and for setChecked calls alike. It first sets the transfer button
			// and lists from the new state, reverts the switch when no device is connected, and
			// locks the switch for one second. It then sends the change, unless the change came
			// from the initial read that isFirstOpenNotificationFlg marks.
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

				//スイッチ内容に応じたボタン状態制御
				if (iconSetIndex == 1 && selectLoginHistory() == 0) {
					btnTransfer.setEnabled(false);
				} else if (mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_NOTIFICATION)) {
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
					btnTransfer.setEnabled(true);
					listIconSet.setEnabled(false);
					listApp.setEnabled(false);
				}

				//イベント送信
				MobileApplication app = ((MobileApplication) getActivity().getApplication());
				app.sendEvent("switch_click",
						"\u30e2\u30cb\u30bf\u30fc\u3078\u306e\u901a\u77e5:\u901a\u77e5\u8a2d\u5b9a\u753b\u9762");

				if(!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_NOTIFICATION)) {
					mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
					// CompoundButton does not call its listener again for a setChecked made inside
					// that listener, so this revert does not loop.
					switchNotification.setChecked(!switchNotification.isChecked());
					btnTransfer.setEnabled(true);
					return;
				}

				switchNotification.setEnabled(false);

				// Keeps the switch disabled for one second, so that rapid toggles cannot each
				// start a BLE write.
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

				if(! isFirstOpenNotificationFlg ) { //通知システム画面を開いた時の処理スキップフラグ

					// Turning off: if the database records an unfinished transfer, or a device is
					// still in image-write mode, the user is asked to hold or stop first.
					// DEFAULT_SEND_FLG 2 or 1 tells that dialog which case applies. Otherwise
					// notifications are simply turned off on the devices.
					if (!isChecked) { //スイッチをOFFにしたとき

						if (SelectIconTransferInfoDB()) { //転送中に通知OFF したとき
							DEFAULT_SEND_FLG = 2;
							showSwitchStopHoldDialog();
						}else{
							// リスナーをセットする
							final ArrayList<DeviceEntity> list = new ArrayList<>(mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).values());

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

						// This is the path the Hold button takes, since it calls setChecked(true).
						// The pending flag is cleared and nothing is sent to the devices.
						if((DEFAULT_SEND_FLG == 1) || (DEFAULT_SEND_FLG == 2)) { //DEFAULT切替中はスイッチONでもFlg0にするだけ

							DEFAULT_SEND_FLG = 0 ;

						}else{
							sendSwitchNotification(isChecked);
						}
					}

				}else{
					// The setChecked from the initial read has been absorbed, so the next change
					// is sent normally.
					isFirstOpenNotificationFlg = false;
				}


			}
		});


		// クリック時のイベントを設定する
		this.switchNotification.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// Records the tap with AppUtils.oneClickEvent when the finger lifts. Returning
				// false leaves the touch to the switch itself.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					AppUtils.oneClickEvent();
				}
				return false;
			}
		});

		// 送信ボタンにリスナーをセットする
		this.btnTransfer.setOnClickListener(new View.OnClickListener() {
			// Sending needs a connected device and the switch on. Online, or offline with icon set
			// 0, an unfinished transfer leads to the resume dialog; otherwise the image-write-mode
			// check runs, which precedes checkIconSet. Offline with any other set only shows a
			// network error.
			@Override
			public void onClick(final View v) {

				MobileApplication app = ((MobileApplication) getActivity().getApplication());
				app.sendEvent("button_click",
						"\u8ee2\u9001\u30dc\u30bf\u30f3:\u901a\u77e5\u8a2d\u5b9a\u753b\u9762");

				// ボタンクリックのスロットリングを回避
				if (!AppUtils.oneClickEvent()) {
					return;
				}

				if(!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_NOTIFICATION)) {
					mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
				}else {


					// 通知を「有効」にした場合のみ送信できる
					if (switchNotification.isChecked()) {

						if (isConnected(getActivity().getApplicationContext())) {

							// The controls stay disabled until the chain or its dialogs give them
							// back.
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
		if(mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_NOTIFICATION)) {
			//モニタ2台以上接続、
			if(mobileApplication.getAppDeviceManager().getDeviceMap().size() < 2){
				layoutTarget.setVisibility(View.INVISIBLE);
			}else{
				layoutTarget.setVisibility(View.VISIBLE);
			}
		}else {
			layoutTarget.setVisibility(View.INVISIBLE);
		}

		// ターゲットセレクトボタンにリスナーをセットする
		this.btnTargetSelect.setOnClickListener(new View.OnClickListener() {

			// Reads the identity block (command 53 at (short) -256, that is 0xFF00) from every BLE
			// device and collects a serial and product name per device. Once every device has
			// answered, it opens the picker. The button stays unclickable meanwhile and is
			// released on an error or when the picker closes.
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
				// Replies may arrive on different threads, so the answered events are counted in a
				// synchronized list.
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

									// The reply is read as text: characters 8-24 are the product
									// name with its padding trimmed, and characters 0-8 are the
									// serial. Together they become one picker row.
									String productname = new String(ret).substring(8, 24).trim();

									String serial = new String(ret).substring(0, 8);
									String[] tmpm = {productname, serial};
									product.add(tmpm);

									tmpEventList.add(event);
									// A device that answers with an error adds no event, so the
									// picker does not open for this tap.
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
												// The picker gets the collected rows, the current
												// target and a callback that re-enables the button.
												// Its OK result arrives in onOkClicked.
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
	 * Writes the notification on/off byte (command 2) to every notification device. An error is
	 * shown only when it comes from the main monitor. Afterwards the transfer button follows the
	 * switch, except under the index-1, no-login-history rule.
	 */
	private void sendSwitchNotification( final boolean isChecked){

		// 通知のON/OFFを送信する
		mobileApplication.getAppDeviceManager().setDeviceData(
				DeviceManager.TARGET_NOTIFICATION,
				(short) -234,
				(short) 2,
				new byte[]{(byte) (isChecked ? 0x01 : 0x00)},
				new DeviceCallbackImpl(this) {
					@Override
					public void onSetCompletedImpl(final DeviceEvent event) {
						final BLEResponse response = event.getResponse();
						final boolean isMainMonitor = event.isMainMonitor();
						final BLEError err = response.getError();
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

    /**
     * Measures row 0 without size limits and returns its height, so the adapter must hold at least
     * one row. The icon-set list always does; callers of the app list check for an empty list
     * first.
     */
    private int getListItemHeight(ListView listView) {
        View v = listView.getAdapter().getView(0, null, listView);
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return v.getMeasuredHeight();
    }

    /**
     * Entry point for reading the devices, used by both the online and the offline path once their
     * preparation is done. It needs a connected BLE link and a main notification device. Otherwise
     * the lists are built from the database, the switch is shown on, and a BLE error is shown.
     */
    private void startDataGet() {
        if (AppUtils.checkBleConnect()) {
            if (mobileApplication.getAppDeviceManager().getMainDevice(DeviceManager.TARGET_NOTIFICATION) != null) {
                getNotificationProfileDB();
                //通知設定の関数を呼ぶ
                receiveNotification();
                // The stored target selection is read while the device reads run, and is then
                // shown.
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

    /**
     * Loads the type-2 profile stored for the main device's product and extracts three tags: 03
     * (animation support bits), 04 (custom animation when "01") and 06 (maximum registered apps,
     * hex). Each call replaces the three maps, so only the current main product has entries.
     */
    private void getNotificationProfileDB() {
        supportAnimationMap = new HashMap<>();
        supportCustomAnimeMap = new HashMap<>();
        registerAppCountMap = new HashMap<>();
        String deviceName = mobileApplication.getAppDeviceManager().getMainDevice(DeviceManager.TARGET_NOTIFICATION).getProductName();

        String profile = "";
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
        String table = "T_MONITOR_PROFILE";
        String whereClause = MonitorProfile.Column.MONITOR.getColumnName() + " = ? AND " + MonitorProfile.Column.PROFILE_TYPE.getColumnName() + " = ?";
        String[] whereArgs = new String[]{deviceName, Integer.toString(2)};
        String query = " SELECT    *  FROM " + table + " WHERE " + whereClause;
        // Product name and profile type are bound as query parameters; column 2 of the first row
        // is the profile text.
        Cursor cursor2 = db.rawQuery(query, whereArgs);
        if (cursor2 != null && cursor2.getCount() > 0) {
            cursor2.moveToFirst();
            profile = cursor2.getString(2);
        }
        if (cursor2 != null) {
            cursor2.close();
        }
        db.close();
        // A profile not read from the monitor yet: no animation pattern, no custom animation, and
        // the app count selectIconSetting uses without a profile.
        if (profile.isEmpty()) {
            supportAnimationMap.put(deviceName, new ArrayList<Boolean>());
            supportCustomAnimeMap.put(deviceName, false);
            registerAppCountMap.put(deviceName, 50);
            return;
        }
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
     * Restores purchases the user owns but the database lacks. After reading the owned items and
     * deleting purchases no longer owned, each missing product is matched back to its server item
     * ID and its details are requested. Those replies call startDataGet once every started request
     * has been stored.
     */
    private void RestorePurchase() {

        getRestoreInfo();
        deletePurchase();

        if (purchaseInfoObject != null) {
            int i = 1;
            // i counts products from 1, so the else branch starts the device reads only when the
            // last product in the list is already stored.
            for (int j = 0; j < purchaseInfoProductId.size(); j++) {
                if (!selectCountPurchase(purchaseInfoProductId.get(j))) {

                    //POST送信パラーメータ値の設定
                    Uri.Builder req = new Uri.Builder();
                    Object key = null;
                    // Reverse lookup in productIdServerMap: the first server item ID whose Play
                    // product ID equals the owned one. A product missing from the catalogue is
                    // skipped.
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
                        // Each started request is counted here; AsyncHttpRequest counts the ones
                        // it stores.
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

    /**
     * Reads notification state, icon-set index and ID, app IDs and filters from each notification
     * device in turn, collecting apps and filters into fresh lists. For a purchased set (index 1)
     * it then checks login history, posts the purchase list and loads the set's details; a set
     * without stored details sends every device back to default and stops there. Otherwise the
     * monitors' apps are stored and the lists built.
     */
    private void receiveNotification() {
        ArrayList<DeviceEntity> deviceList = new ArrayList<>(mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).values());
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
                            // Index 1 means a set other than the default is selected. Without
                            // login history, the screen falls back to the default list and blocks
                            // transfers.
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

                                    SelectPurchaseInfoDB();

                                    Uri.Builder req = new Uri.Builder();
                                    AsyncHttpSetPurchaseDataRequest http = new AsyncHttpSetPurchaseDataRequest();
                                    http.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);

                                    selectPurchaseDetailInfo();

                                    int i = 0;
                                    // The scan reaches the list size when no loaded type-0 row
                                    // carries iconSetId, that is, when the set's details are
                                    // missing.
                                    for (; i < serverIdMap.get(0).size() && Integer.parseInt(serverIdMap.get(0).get(i)) != iconSetId; i++) ;
                                    if (i == serverIdMap.get(0).size()) {
                                        //アイコンセットが無い場合
                                        if (mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_NOTIFICATION)) {
                                            ArrayList<DeviceEntity> sendList = new ArrayList<>(mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).values());
                                            doDefaultSend(sendList, 0);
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
     * Returns LOGIN_HISTORY from the last row read, or 0 when the table is empty; both branches
     * assign the same value.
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
     * Runs getNotificationSetting for list[index]. On success it posts the call for index + 1 to
     * the UI thread, so the walk goes on from the message loop instead of nesting inside BLE
     * callbacks. The first error ends the walk with true, and reaching the end reports false. The
     * other start* walkers below follow the same pattern.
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
        // Set before each device's read, so the setChecked made from the reply does not send the
        // value straight back to the devices.
        isFirstOpenNotificationFlg = true;
        // 通知設定取得
        getNotificationSetting(entity, nextCallback);
    }

    /**
     * Command 2 at 0xFF16 for the notification target; a positive value means notifications are
     * on. The switch and button follow it, then the icon-set index is read. The switch, index and
     * ID reads address the notification target through the manager, while the app and filter reads
     * address the entity.
     */
    private void getNotificationSetting(final DeviceEntity entity, final AppCallbackImpl endCallback) {
        mobileApplication.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_NOTIFICATION,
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
                                // setChecked consumed the flag only if it changed the switch
                                isFirstOpenNotificationFlg = false;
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

    /**
     * Command 14 returns the icon-set index. It is stored in iconSetIndex before the ID read
     * relies on it.
     */
    private void getPopupIconSetIndex(final DeviceEntity entity, final AppCallbackImpl endCallback) {
        mobileApplication.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_NOTIFICATION,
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

    /**
     * Command 15 returns two eight-byte halves, read as hex text. Each ID sits in bytes 4-7 of its
     * half, little-endian. For a half of 0000000001020000, characters 8-16 are 01020000, which
     * reversed by byte gives 00000201, that is 513. Index 0 selects iconSetId_user and index 1
     * selects iconSetId_non; iconSetDefaultId is always iconSetId_user.
     */
    private void getPopupIconSetId(final DeviceEntity entity, final AppCallbackImpl endCallback) {
        mobileApplication.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_NOTIFICATION,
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

                                    String strByte_user = AppUtils.byteToString(value).substring(0, 16);
                                    String strByte_non = AppUtils.byteToString(value).substring(16, 32);

                                    //ユーザのアイコンセットIDを文字列の順番を変えて取得
                                    String iconSetId_user_IrreverseString = strByte_user.substring(14, 16) + strByte_user.substring(12, 14) + strByte_user.substring(10, 12) + strByte_user.substring(8, 10);
                                    //未定義状態のIDを文字列の順番を変えて取得
                                    String iconSetId_non_IrreverseString = strByte_non.substring(14, 16) + strByte_non.substring(12, 14) + strByte_non.substring(10, 12) + strByte_non.substring(8, 10);

                                    //コンバート
                                    iconSetId_user = Integer.parseInt(iconSetId_user_IrreverseString, 16);
                                    iconSetId_non = Integer.parseInt(iconSetId_non_IrreverseString, 16);

                                    if (iconSetIndex == 0) {
                                        iconSetId = iconSetId_user;
                                    } else if (iconSetIndex == 1) {
                                        iconSetId = iconSetId_non;
                                    }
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

    /**
     * Reads the app ID list framed by commands 4 and 5. Each reply whose first byte is non-zero is
     * decoded and collected, and returning true asks for the next reply. Filters are read only
     * after the whole list has completed without error.
     */
    private void getAppIdList(final DeviceEntity entity, final AppCallbackImpl endCallback) {
        DeviceCommandEntity cmd1 = new DeviceCommandEntity((short) -234, (short) 4, null);
        DeviceCommandEntity cmd2 = new DeviceCommandEntity((short) -234, (short) 5, null);
        mobileApplication.getAppDeviceManager().getDeviceDataMulti(entity, DeviceManager.TARGET_NOTIFICATION, cmd1, cmd2, new DeviceCallbackImpl(this) {
            @Override
            public boolean onGetMultiCompletedImpl(DeviceEvent event) {
                BLEResponse response = event.getResponse();
                byte[] value = response.getData();
                BLEError err = response.getError();
                if (err == null) {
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
                        // A completion with an error does nothing more here; the multi-get
                        // callback has already ended the walk.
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

    /**
     * The same framing with commands 6 and 7, for filters. A first byte of -1 (0xFF) marks a reply
     * without an entry. Otherwise the first byte is the icon group and the rest is the app ID;
     * both are appended on the UI thread so the two lists stay aligned.
     */
    private void getNotificationFilter(DeviceEntity entity, final AppCallbackImpl endCallback) {
        DeviceCommandEntity cmd1 = new DeviceCommandEntity((short) -234, (short) 6, null);
        DeviceCommandEntity cmd2 = new DeviceCommandEntity((short) -234, (short) 7, null);
        mobileApplication.getAppDeviceManager().getDeviceDataMulti(entity, DeviceManager.TARGET_NOTIFICATION, cmd1, cmd2, new DeviceCallbackImpl(this) {
            @Override
            public boolean onGetMultiCompletedImpl(DeviceEvent event) {
                BLEResponse response = event.getResponse();
                BLEError err = response.getError();
                final byte[] value = response.getData();
                if (err == null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            intByte = value[0];
                            if (intByte != -1) {
                                iconSetMonitorFilterList.add(convertFilterIconGroup(value));
                                appMonitorFilterList.add(convertAppId(value, "FILTER"));
                            }
                        }
                    });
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
                        // Success for this device moves the walk on to the next one.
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

    /**
     * Asks hold or stop after the switch is turned off. It first reads the main device's index;
     * the default-set wording is used when that index is 0 and no resume ID is recorded. Hold
     * turns the switch back on. Stop with DEFAULT_SEND_FLG 2 runs default send 1. With flag 1 it
     * first checks write mode, runs default send 1 if a device is still in it, and turns
     * notifications off on every device either way.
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
                                    switchNotification.setChecked(true);
                                }
                            });
                            builder.setNegativeButton(getString(R.string.caption_stop), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_NOTIFICATION)) {
                                        ArrayList<DeviceEntity> deviceList = new ArrayList<>(mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).values());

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
     * Asks hold or stop after a different icon set was chosen during an unfinished transfer. Hold
     * keeps the previous set and clears DEFAULT_SEND_FLG. Stop switches to the new set, stores it
     * in every IconSetting row and runs default send 4. In both cases iconSetIndex becomes 0 only
     * when the kept set is the default one.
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

                                    iconSetId = toIconSetId;
                                    if(iconSetId == iconSetDefaultId){
                                        iconSetIndex = 0;
                                    }else {
                                        iconSetIndex = 1;
                                    }

                                    if (mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_NOTIFICATION)) {

                                        changePopupListForResume();

                                        updateIconSet(iconSetId);

                                        ArrayList<DeviceEntity> deviceList = new ArrayList<>(mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).values());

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
        // Resume question for an unfinished transfer, shown no more than once at a time. Restart
        // sends again in resume mode through checkIconSet. Stop forgets the recorded transfer and
        // runs default send 3, or only turns the switch on when no device is connected. Hold just
        // restores the controls.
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

                                        SendIconType = SEND_ICON_TYPE_MOBILE;

                                        // Tells the checkIconSet result to go straight to
                                        // sendImage with the recorded icon set.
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

                                        if (mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_NOTIFICATION)) {

                                            iconSetIdResume = 0;
                                            updateIconTransferInfoDB(iconSetIdResume, 0);

                                            ArrayList<DeviceEntity> deviceList = new ArrayList<>(mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).values());

                                            int connectMode = 3;
                                            doDefaultSend(deviceList, connectMode);

                                        } else {
                                            //「アプリのアイコン送信を停止する」状態をONにする
                                            switchNotification.setChecked(true);
                                            mobileApplication.showAlert(mActivity, R.string.str_message_ble_error);
                                        }

                                        btnTransfer.setEnabled(true);
                                        switchNotification.setEnabled(true);
                                        listIconSet.setEnabled(true);
                                        listApp.setEnabled(true);

                                        showResumeMessage = false;
                                    }
                                });
                                builder.setNeutralButton(getString(R.string.caption_hold), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int wichButton) {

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

                                // Whichever button is pressed clears this again.
                                showResumeMessage = true;
                            } else {
                                mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);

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
     * Rebuilds both lists for the current iconSetId after a hold or stop choice. It uses the store
     * title, or the default caption for the default set, and that set's thumbnails.
     */
    private void changePopupListForResume(){
        myIconSetList.clear();

        //iconSetId選択
        Bitmap temp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_iconset);
        String title = "";
        if (titleStoreMap != null) {
            title = titleStoreMap.get(Integer.toString(iconSetId));
        }
        if(iconSetId == iconSetDefaultId) {
            title = getResources().getString(R.string.str_InformationFragment_default);
        }
        myIconSetList.add(new DoubleArrayList(getResources().getString(R.string.str_InformationFragment_select_icon_set),  temp, title));
        IconSetListAdapter adapter = new IconSetListAdapter();
        listIconSet.setAdapter(adapter);
        listSetHeight = getListItemHeight(listIconSet);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listSetHeight);
        listIconSetWrapper.setLayoutParams(params);
        listIconSet.setOverScrollMode(View.OVER_SCROLL_NEVER);

        //アプリの描画
        myAppList.clear();

        for (int i = 0; i < this.dbAppIdList.size(); i++) {

            List<Bitmap> list2 = new ArrayList<Bitmap>();
            if (this.file2Map2 == null) {
                // No data.
                myAppList.add(new SingleArrayList(this.dbAppNameMap.get(this.dbAppIdList.get(i)), null));
            } else {
                // An app's icon is the thumbnail at its group number in the set's list, so group
                // "3" picks the fourth of the five bitmaps. Group "254" shows the no-icon mark
                // instead.
                list2 = this.file2Map2.get(Integer.toString(iconSetId));

                String id = this.dbIconGroupMap.get(this.dbAppIdList.get(i));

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
            // The app list is sized to three rows. With no apps there is no app row to measure, so
            // three icon-set rows' height is used.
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
     * Reads the main device's icon-set index and calls back with (error, status), where status is
     * true only for index 0. No main device, or an error reply, gives (true, false).
     */
    private void getPopupStatus(final AppCallbackImpl callback) {
        DeviceEntity appDevice = mobileApplication.getAppDeviceManager().getMainDevice(DeviceManager.TARGET_NOTIFICATION);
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

			// The adapter works on myIconSetList itself, so callers clear and refill that list and
			// then set a new adapter.
			super(getActivity(), R.layout.list_item_iconset_select, myIconSetList);

		}

		// ==========================
		// ■ リストアイテム更新処理
		// ==========================
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			//Viewを作成しデータを設定する。
			if (itemView == null) {
				// Reuses the recycled row when the list passes one in.
				itemView = getActivity().getLayoutInflater()
						.inflate(R.layout.list_item_iconset_select, parent,false);
			}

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

			// Adapter over myAppList. Rows show the app name and its icon, which may be null.
			super(getActivity(), R.layout.list_item_iconset_icon, myAppList);

		}

		// ==========================
		// ■ リストアイテム更新処理
		// ==========================
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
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
			// doDefaultSend first writes icon-set index 0 to each device in the list, clearing the
			// ID as well when an image send was recorded, and then finishes according to
			// defaultFlg. DEFAULT_SEND_FLG tells cases 1, 2 and 4 what was pending: 2 means an
			// unfinished transfer in the database, 1 means a device left in image-write mode.
			// Error paths reset the flag to 0.
			@Override
			public void onAllCompletedImpl(boolean isErr) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (!isErr) {
							// 0 only rebuilds the default list. 1 (switch off) and 4 (another set)
							// clear the recorded transfer under flag 2, or clear the free area
							// under flag 1, then turn write mode off; notifications go off for 1
							// and on for 4, and 1 also rebuilds the list. 2 clears the free area,
							// then write mode and notifications off. 5 clears the free area and
							// turns notifications on. 6 clears it, turns write mode off and
							// notifications on. 3 and 7 rebuild the list, clear the image flag,
							// turn write mode off and notifications on.
							switch (defaultFlg) {
								case 0:
									changeDefaultList();
									break;

								case 1:
									changeDefaultList();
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
			// Turns image-write mode off on every device, then sets each device's notification
			// byte as startChangeNotification maps defaultFlg. An error at either stage clears
			// DEFAULT_SEND_FLG and shows a BLE error.
			@Override
			public void onAllCompletedImpl(boolean isError) {

				if (!isError) {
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

		// Walks the list and writes icon-set index 0 to each device.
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

		// Writes the index byte, passed as mardiDec, to 0xFF16/0x000E. After success, if any
		// IconTransferInfo row has SEND_IMAGE_FLG 1, the device's icon-set ID is also overwritten
		// with 16 zero bytes before the walk moves on. Setting errors are only shown; the
		// completion event decides success.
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

				if (!event.isError()) {

					// DBにSENDFLGが1のデータがあるかを検査
					if(selectIconTransferInfoSendImageFlg()) {
						// アイコンセットIDを0にリセット
						byte[] data = AppUtils.asByteArray("00000000000000000000000000000000");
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

				mActivity.runOnUiThread(new Runnable() {
					public void run() {

						BLEError errInfo = errs.getError();
						mobileApplication.showBLEErrorAlert(getActivity(), errInfo);

					} });
			} };

		mobileApplication.getAppDeviceManager().setDeviceData(
				entity, DeviceManager.TARGET_NOTIFICATION, (short) 0xFF16, (short) 0x000E, new byte[]{(byte) mardiDec}, callback);

	}

	// ===========================
	// ■ アイコンセットIDクリア
	// ===========================
	/**
	 * アイコンセットIDクリア処理
	 */
	private void sendIconSetIdClear(final DeviceEntity entity, final AppCallbackImpl endCallback, byte[] mardiDec) {

		// Writes the given 16 bytes to 0xFF16/0x000F and reports only the completion event's error
		// state; BLE errors are not shown.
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
				entity, DeviceManager.TARGET_NOTIFICATION, (short) 0xFF16, (short) 0x000F, mardiDec, callback);

	}

	// ===========================
	// ■ バイナリ転送DB処理（SENDFLGのチェック）
	// ===========================
	/**
	 * バイナリ転送DB処理
	 */
	private boolean selectIconTransferInfoSendImageFlg() {

		// True when any row has SEND_IMAGE_FLG 1. getChecksumData sets that flag once icon data
		// has to be rewritten.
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

		// Walks the devices until one reports image-write mode on, which gives (false, true);
		// reaching the end gives (false, false). getDefaultImageWriteMode never reports an error,
		// so the first argument is always false.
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

		// Writes sixteen zero bytes to the free area (0xFF02/0x50) of each device in turn.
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
		// The 32-character hex constant fills exactly the 16 bytes allocated.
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

		// Writes image-write mode 1 to each device in turn through sendImageWriteOFFMode, which
		// writes whatever mode it is given. A PC send uses this to leave every device in write
		// mode.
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

		// Sets the notification byte on each device: defaultFlg 1 and 2 write off, and 3 to 7
		// write on. Any other value sends nothing and calls nothing back.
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
		// Shows the default set. Apps are reloaded from the database, the index goes to 0 and the
		// ID to the default, the icon-set row shows the default caption, and app icons come from
		// the thumbnails stored under key "0".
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

		// New apps and filters from the monitors are stored first, so setListItem reads them back
		// from the database.
		insertAppList();
		setListItem();

	}

    /**
     * Builds both lists from the database and thumbnails. Online, unless a child page has just
     * returned, it also checks for an unfinished transfer: if one is recorded it shows that set
     * and the resume dialog; if not, any device whose free area is still all 0xFF is reset with
     * default send 6. Offline it builds the lists and warns, unless returning from a child page.
     */
    public void setListItem() {
        getAppList();
        //オンライン状態
        if (isConnected(this.getActivity().getApplicationContext())) {
            setUpList();
            initAppListView();
            if (!RESUME_MESSAGE_FLG) {  //再開通知設定後画面を開いた時に復旧ダイアログを出さない
                //前回最後の送信成功時のDBがある場合 → 復旧ダイアログを表示
                if (SelectIconTransferInfoDB() == true) {

                    //前回最後の送信情報のDBが取得されたときの処理
                    switchNotification.setEnabled(true);
                    switchNotification.setChecked(true);


                    // iconSetIdResume was loaded just now by SelectIconTransferInfoDB in the
                    // condition above.
                    int iconsetId = iconSetIdResume;
                    //テキスト設定）アイコンセット
                    String text = "";
                    if (iconsetId == iconSetDefaultId) {
                        //デフォルト選択
                        text = getResources().getString(R.string.str_InformationFragment_default);
                        iconSetId = iconSetDefaultId;
                        iconSetIndex = 0;
                    } else {
                        if (titleStoreMap != null) {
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
                            List<Bitmap> value = file2Map2.get(Integer.toString(iconSetId));
                            String iconGroupId = dbIconGroupMap.get(dbAppIdList.get(i));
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
                    // The free-area check runs over all notification devices and stops at the
                    // first all-0xFF one.
                    ArrayList<DeviceEntity> list = new ArrayList<DeviceEntity>(mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).values());
                    //前回最後の送信成功時のDBがない場合 → 復旧ダイアログを表示しない
                    checkFactoryApplicationFreeArea(list, 0, new AppCallbackImpl(this) {
                        @Override
                        public void onAllCompletedImpl(boolean error, boolean isFreeArea) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only an error-free walk that found such a device starts
                                    // default send 6; errors are not reported here.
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
     * True only when there is an active network and it reports itself connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if( connectivityManager.getActiveNetworkInfo() != null ) return connectivityManager.getActiveNetworkInfo().isConnected();
        else return false;
    }


    /**
     * Compares each device's icon set with the selected one. In resume mode the result only sets
     * isChangeIconSet, and the recorded set is sent at once. Otherwise a changed set opens
     * SendSelectDialog (PC or phone), while an unchanged set asks for confirmation and sends from
     * the phone.
     */
    private void checkIconSet() {
        ArrayList<DeviceEntity> list = new ArrayList<DeviceEntity>(mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).values());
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

                                // A non-zero recorded ID sets index 1; zero leaves the index as it
                                // was.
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
                                    // Button labels. The Japan locale always shows PC minutes
                                    // times the device count, while other locales show "a" for a
                                    // single device. With three devices both labels are 3.
                                    if(Locale.getDefault().equals(Locale.JAPAN)){
                                        btName_pc = String.valueOf(PC_SEND_TIME_MIN * mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).size());
                                    }else {
                                        btName_pc = mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).size() == 1 ? "a" : String.valueOf(PC_SEND_TIME_MIN * mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).size());
                                    }
                                    String btName_mobile = String.valueOf(ANDROID_SEND_TIME_MIN * mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).size());
                                    FragmentManager fm = getFragmentManager();
                                    SendSelectDialog sendSelectDialog = SendSelectDialog.newInstance(null,btName_pc,btName_mobile,mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).size());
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
                                                    SendIconType = SEND_ICON_TYPE_MOBILE;
                                                    sendImage();
                                                }
                                            });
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
     * Stops at the first device whose icon set differs and reports (false, true); no difference on
     * any device gives (false, false).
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

    /**
     * Reads the device's icon-set index (command 0x000E). Both branches act alike: with the
     * screen's index at 0 the device counts as unchanged, otherwise the ID comparison decides. The
     * value read therefore only matters through its error.
     */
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

    /**
     * Reads the device's icon-set ID (command 0x000F) and reports a change when it differs from
     * iconSetId.
     */
    private void checkIconSetId (final DeviceEntity entity, AppCallbackImpl endCallback) {
        mobileApplication.getAppDeviceManager().getDeviceData(entity, (short) -234, (short) 0x000F, new DeviceCallbackImpl(this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                BLEResponse response = event.getResponse();
                BLEError err = response.getError();
                int svalue = convertIconSetId(response.getData());
                if (err == null) {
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
     * Starts a transfer. Progress and the per-device maps are reset, and a phone send is recorded
     * in the database (SEND_FLG 1 with the set ID) so it can be resumed. startSend then runs every
     * device. After all devices, a PC send leaves them in image-write mode and shows the PC
     * message, while a phone send goes on to sendIconInfo.
     */
    private void sendImage() {
        ArrayList<DeviceEntity> list = new ArrayList<DeviceEntity>(mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).values());

        beforePercent = 0;
        sendFlg = true;
        cancelFlg = false;
        SEND_ICON_SETID_MAP = new HashMap<>();
        SEND_ICON_INDEX_MAP = new HashMap<>();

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
     * Runs the per-device chain that starts with sendNotificationInfo. On the first device it also
     * sizes the progress estimate and shows the transfer dialog. With several devices, after each
     * device but the last the bar jumps to that device's share: with three devices it shows 33
     * after the first and 66 after the second.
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
                            if (mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).size() != 1) {
                                if (list.size() != index + 1) {
                                    int percent = 100 / mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).size();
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

        selectIconSetting();

        int num = 0;
            // Two steps per filter record: one record per app plus the terminator.
            num = sendAppId.size() * 2 + 2;

        int count = mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).size();
        if (index == 0) {
            if(isChangeIconSet && SendIconType != SEND_ICON_TYPE_PC) {
                // A changed set also counts the image steps: 1+1+1+60+960+15+60+1+30 = 1129 more,
                // where 60 + 8*8*15 equals 15 icons at 68 steps each (two pallet pages with their
                // data and 32 index pages with their data). With 10 apps and 2 devices, num is
                // 1151, the total is 2302, and the estimate is (30+3300)*2 = 6660 seconds.
                num += 1+1+1+ 60+ 8*8*15  + 15 + 60 + 1  + 30;
                SEND_BLE_CMD_MAX_CNT = num * count;
                SEND_BLE_CMD_CNT = num;
                sendBleMaxRemainTime = (3 * sendAppId.size() + 3300) * count;
            } else {
                // Without images, 10 apps on 2 devices give num 25, a total of 50 and an estimate
                // of (30+3+1)*2 = 68 seconds.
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
            // Closing the dialog, whether by finishing or by cancelling, gives the controls back.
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

        // Reloads the detail maps for the current iconSetId before the device chain uses them.
        selectPurchaseDetailInfo();
        sendNotificationInfo(entity, appCallback, false);


        // The controls come back one second after each device's chain starts, even while the
        // transfer runs.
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

    /**
     * Loads up to the monitor's maximum app count of IconSetting rows, or 50 when there is no
     * profile map. Column 1 is the app ID and column 4 the icon group.
     */
    private void selectIconSetting() {
        sendAppId = new ArrayList<>();
        sendIconGroupId = new ArrayList<>();
        int getCnt;

        if (registerAppCountMap != null) {
            // Precondition: getNotificationProfileDB has run for the current main device's
            // product, so the map has its entry.
            getCnt = registerAppCountMap.get(mobileApplication.getAppDeviceManager().getMainDevice(DeviceManager.TARGET_NOTIFICATION).getProductName());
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

    /**
     * First step for a device: writes the notification byte (false at the start of a send) to all
     * notification devices with a ten-second watchdog. When the write completes, the watchdog is
     * removed and the filter records follow. A cancel or error ends this device with true.
     */
    private void sendNotificationInfo(final DeviceEntity entity, final AppCallbackImpl endCallback, final boolean value) {

        timerHandler.removeCallbacks(CallbackTimer);
        timerHandler.postDelayed(CallbackTimer, 10000L);

        mobileApplication.getAppDeviceManager().setDeviceData(DeviceManager.TARGET_NOTIFICATION, (short) -234, (short) 2, new byte[]{(byte) (value ? 0x01 : 0x00)}, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent e) {
                final BLEResponse response = e.getResponse();
                final boolean existMainDevice = e.isMainMonitor();
                final BLEError err = response.getError();
                // A setting error is shown only for the main monitor. Any other reply, including
                // another monitor's error, counts as progress.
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
                // Posting CallbackDelete on deleteHandler removes the watchdog from the looper it
                // was posted to.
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

    /**
     * Builds one filter record per app, plus a terminator. reConvertAppId gives a two-digit hex
     * group followed by 255 bytes of app ID padded with zeros, 256 bytes in all. The terminator is
     * 0xFF followed by 254 zero bytes, 255 bytes in all.
     */
    private void doFilterInfo(final DeviceEntity entity, final AppCallbackImpl endCallback) {

        List<byte[]> writeBytes = new ArrayList<byte[]>();

        for (int i = 0 ; i <= sendAppId.size() ; i++) {
            String aceconSetId;
            if (i < sendAppId.size()) {
                // Zero-pads the group to two hex digits: 3 becomes " 3" and then "03", and 255
                // becomes "ff".
                aceconSetId = String.format("%2s", Integer.toHexString(sendIconGroupId.get(i).intValue())).replace(" ", "0");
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

    /**
     * Watchdog for one BLE step. If no reply clears isTimerCheck within 15 seconds, the dialog
     * closes with a BLE error. All pending watchdogs share that one flag.
     */
    private void doTimer() {
        isTimerCheck = true;

        // タイマーを使用して特定の時間後にアプリ側へエラーを返す
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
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

    /**
     * Writes the records between start command 6 and end command 7. Each accepted record adds 2 to
     * progress, and returning true requests the next one. When all records are written, the free
     * area is marked through setAuthentication SET.
     */
    private void sendFilterInfo(final DeviceEntity entity, final AppCallbackImpl endCallback, List<byte[]> writeBytes) {
        // 開始コマンドと終了コマンドで囲んでフィルタ情報を送信
        DeviceCommandEntity startCmd = new DeviceCommandEntity((short) -234, (short) 6, null);
        DeviceCommandEntity endCmd = new DeviceCommandEntity((short) -234, (short) 7, null);

        doTimer();
        mobileApplication.getAppDeviceManager().setDeviceDataMulti(entity, DeviceManager.TARGET_NOTIFICATION, startCmd, endCmd, writeBytes, new DeviceCallbackImpl(this) {
            @Override
            public boolean onSetMultiCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                // Returning false stops the multi-write. A cancel reports the device as failed,
                // while a BLE error only shows the alert.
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

    /**
     * Reads the device's current icon-set index (command 14) into SEND_ICON_INDEX_MAP, keyed by
     * the entity the event reports, and then reads its ID.
     */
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

    /**
     * Reads the device's icon-set ID and decides whether images must be written. The nested
     * branches come down to one rule: icons are written only when the screen's index is not 0, the
     * device's ID differs from iconSetId, and the send is not through a PC. Every other case ends
     * this device with success.
     */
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

    /**
     * Writes the notification byte and then continues. False goes on to image-write mode 1. True,
     * the last step of sendIconInfo's chain, writes zeros to the free area through
     * setAuthentication CLEAR, which ends the device.
     */
    private void sendNotification(final DeviceEntity entity, final AppCallbackImpl endCallback, final boolean value) {
        mobileApplication.getAppDeviceManager().setDeviceData(DeviceManager.TARGET_NOTIFICATION, (short) -234, (short) 2, new byte[]{(byte) (value ? 0x01 : 0x00)}, new DeviceCallbackImpl(this) {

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

    /**
     * チェックサムデータを取得する
     * @param entity
     * @param endCallback
     */
    private void getChecksumData(DeviceEntity entity, AppCallbackImpl endCallback) {
        // Reads the device's checksum for the block at checksumPassCount (command 18). On the
        // first block, all-0xFF replies are waited out: the read repeats every 500 ms up to the
        // limit. A match with checksumMap skips the block; a mismatch records that images are
        // being written and starts writing icons from that block.
        mobileApplication.getAppDeviceManager().getDeviceData(entity, (short) -234, (short) 18, new DeviceCallbackImpl(this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                byte[] byteValue = event.getResponse().getData();
                isTimerCheck = false;
                // After a cancel the chain ends here without touching the UI.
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
                        // The wait applies only to block 0; later blocks are compared straight
                        // away.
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
                                        if (!canContinue()) {
                                            return;
                                        }
                                        getChecksumData(entity,endCallback);
                                    }
                                }, CHECKSUM_BLOCK1_WAIT_TIME);
                            }
                            return;
                        }
                        // Only a 15-entry checksum list is compared; with any other size nothing
                        // further is called from here.
                        if (checksumMap.get(0).size() == 15) {
                            if (checksumPassCount < 14) {
                                // The stored checksum for this block is hex text, converted and
                                // compared with the reply byte for byte. A match adds the 68 steps
                                // the block would have used and writes the next index.
                                if (Arrays.equals(byteValue, AppUtils.asByteArray(checksumMap.get(0).get(checksumPassCount)))) {
                                    sendDialog.setTextPercent(calcPercent(sendCnt += 68));
                                    //スキップできうる状態
                                    checksumPassCount++;
                                    setCheckSumIndex(entity, endCallback);
                                } else {
                                    // A mismatch at block n adds 30 - 2(n+1): 28 at block 0 and 22
                                    // at block 3.
                                    sendDialog.setTextPercent(calcPercent(sendCnt += (30 - ((checksumPassCount + 1) * 2))));
                                    //スキップできない状態
                                    iconIndex = checksumPassCount;
                                    updateIconTransferInfoDBSendImageFlg(1);
                                    doWriteIconData(entity, endCallback);
                                }
                            } else if (checksumPassCount == 14) {
                                // A match at the last block jumps to the skip-change image instead
                                // of writing another index.
                                if (Arrays.equals(byteValue, AppUtils.asByteArray(checksumMap.get(0).get(checksumPassCount)))) {
                                    sendDialog.setTextPercent(calcPercent(sendCnt += 68));
                                    doSkipChangeImage(entity, endCallback);
                                } else {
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
     * Writes checksumPassCount to command 17 and, when that completes, reads the checksum for that
     * index. Errors end the device chain.
     */
    private void setCheckSumIndex(DeviceEntity entity, AppCallbackImpl endCallback) {
        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) -234, (short) 17, new byte[] {(byte)checksumPassCount}, new DeviceCallbackImpl(this) {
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
                if (cancelFlg) {
                    return; // onSetCompletedImpl has ended the chain
                }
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
     * Writes image-write mode (command 8) and continues. Mode 1 goes to pallet initialisation for
     * a phone send, or ends the device for a PC send. Mode 0, the last write of sendIconInfo's
     * chain, goes to sendNotification(true). Each call arms the 15-second watchdog.
     */
    private void sendImageWriteMode(DeviceEntity entity, AppCallbackImpl endCallback, short value) {
        doTimer();
        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) -234, (short) 8, new byte[]{(byte)value}, new DeviceCallbackImpl(this) {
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
                            sendDialog.setTextPercent(calcPercent(++sendCnt));
                        }
                    });
                }
            }
            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent event) {
                if (cancelFlg) {
                    return; // onSetCompletedImpl has ended the chain
                }
                boolean isError = (event.isCancel()||event.isError());
                isTimerCheck = false;
                if(!isError) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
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

        // Selects page {0,0,0} with command 9, then writes 512 bytes with command 10. After that
        // the details are reloaded and the checksum comparison starts from block 0.
        byte[] byteData = new byte[] {(byte)0x00, (byte)0x00, (byte)0x00};
        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) -234, (short) 9, byteData, new DeviceCallbackImpl(this) {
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
                if (cancelFlg) {
                    return; // onSetCompletedImpl has ended the chain
                }
                boolean isError = (event.isCancel() || event.isError());
                if(!isError) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<String> list = dataMap.get(0);

                            // 0x0000（空白）のデータを設定できるようにする
                            byte[] byteData = new byte[512];
                            // With iconPalletIndex at 0, the first pallet half of icon iconIndex
                            // is sent; any other value sends 512 zero bytes.
                            if (iconPalletIndex == 0){
                                String hexData = list.get(iconIndex).substring(0, 1024);
                                byteData = AppUtils.asByteArray(hexData);
                            }
                            mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) -234, (short) 10, byteData, new DeviceCallbackImpl(InformationFragment.this) {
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
                                    if (cancelFlg) {
                                        return; // onSetCompletedImpl has ended the chain
                                    }
                                    boolean isError = (event.isCancel() || event.isError());
                                    if(!isError) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The detail maps are reloaded, and the checksum
                                                // walk starts at block 0 with a fresh wait budget.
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
        // Selects the last index page (0x2F) of slot 14. This path follows a checksum match at
        // block 14.
        byte[] byteData = new byte[] {palletIndex[31], palletPageIndex[14], (byte) 0x00};
        sendSkipChangeImagePage(entity, endCallback, byteData);
    }

    private void sendSkipChangeImagePage(DeviceEntity entity, AppCallbackImpl endCallback, byte[] data) {
        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) -234, (short) 9, data, new DeviceCallbackImpl(this) {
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
                if (cancelFlg) {
                    return; // onSetCompletedImpl has ended the chain
                }
                boolean isError = (event.isCancel()||event.isError());
                if(!isError) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Characters 31744-32768 of icon 14's type-1 data are bytes
                            // 15872-16383, the 32nd 512-byte block, which is the same block the
                            // 0x2F page write would send.
                            String hexData = dataMap.get(1).get(14);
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
     * product supports it, else to the icon layouts.
     */
    private void sendSkipChangeImageData(DeviceEntity entity, AppCallbackImpl endCallback, byte[] data) {
        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) -234, (short) 10, data, new DeviceCallbackImpl(this) {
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
                if (cancelFlg) {
                    return; // onSetCompletedImpl has ended the chain
                }
                boolean isError = (event.isCancel()||event.isError());
                if(!isError) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String productName = mobileApplication.getAppDeviceManager().getMainDevice(DeviceManager.TARGET_NOTIFICATION).getProductName();
                            // Needs the profile entry for the main product. It picks custom
                            // animation or the layouts as the next stage.
                            if (supportCustomAnimeMap.get(productName)){
                                customAnimeIndex = 0;
                                customAnimeBaseIndex = 0;
                                doCustomAnimation(entity, endCallback);
                            } else {
                                iconLayoutCount = 0;
                                doIconLayoutSend(entity, endCallback);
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
        // stage, or to the icon layouts on a model without it. Otherwise writing restarts at
        // pallet 0 of that icon.
        if (iconIndex < dataMap.get(0).size()) {
            iconPalletIndex = 0;
            doWriteColorPallet(entity, endCallback);
        } else {
            //アニメーションデータ転送実施
            String productName = mobileApplication.getAppDeviceManager().getMainDevice(DeviceManager.TARGET_NOTIFICATION).getProductName();
            if (supportCustomAnimeMap.get(productName)){
                customAnimeIndex = 0;
                customAnimeBaseIndex = 0;
                doCustomAnimation(entity, endCallback);
            } else {
                iconLayoutCount = 0;
                doIconLayoutSend(entity, endCallback);
            }
        }
    }

    /**
     * Selects a pallet page with command 9: byte 0 is the pallet half and byte 1 the icon slot.
     * Icon 3, half 1 gives {0x01, 0x03, 0x00}. Nothing happens once iconIndex passes the last
     * icon.
     */
    private void doWriteColorPallet(DeviceEntity entity, AppCallbackImpl endCallback) {
        if (iconIndex < dataMap.get(0).size()) {
            byte[] data;
            if (iconPalletIndex == 0) {
                data = new byte[]{(byte) 0x00, palletPageIndex[iconIndex], (byte) 0x00};
            } else {
                data = new byte[]{(byte) 0x01, palletPageIndex[iconIndex], (byte) 0x00};
            }
            sendColorPalletPage(entity, endCallback, data);
        }
    }

    /**
     * After the page write, sends that half of the icon's type-0 data: characters 0-1024 (bytes
     * 0-511) for half 0, and 1024-2048 (bytes 512-1023) for half 1.
     */
    private void sendColorPalletPage(DeviceEntity entity, AppCallbackImpl endCallback, byte[] data) {
        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) -234, (short) 9, data, new DeviceCallbackImpl(this) {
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
                if (cancelFlg) {
                    return; // onSetCompletedImpl has ended the chain
                }
                boolean isError = (event.isCancel()||event.isError());
                if(!isError) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<String> list = dataMap.get(0);
                            byte[] byteData;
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

    /**
     * Half 0 is followed by half 1; after half 1 the index pages start at 0x10.
     */
    private void sendColorPalletData(final DeviceEntity entity, final AppCallbackImpl endCallback, byte[] data) {
        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) -234, (short) 10, data, new DeviceCallbackImpl(this) {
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
                if (cancelFlg) {
                    return; // onSetCompletedImpl has ended the chain
                }
                boolean err = event.isCancel() || event.isError();
                if (!err) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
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

    /**
     * Selects index page iconBaseIndex of icon iconIndex with {palletIndex[iconBaseIndex - 0x10],
     * palletPageIndex[iconIndex], 0}, as long as iconIndex is within the type-1 list.
     */
    private void doWriteColorPalletIndex(final DeviceEntity entity, final AppCallbackImpl endCallback) {
        if (iconIndex < dataMap.get(1).size()) {
            byte[] data = new byte[0];
            if (iconBaseIndex <= 0x2F) {
                data = new byte[]{palletIndex[iconBaseIndex - 0x10], palletPageIndex[iconIndex], 0x00};
            }
            sendIconIndexPage(entity, endCallback, data);
        }
    }

    /**
     * After the page write, sends the 512 bytes of the icon's type-1 data that belong to that
     * page. Page 0x12 uses characters 2048-3072, that is bytes 1024-1535. Both branches compute
     * the same slice.
     */
    private void sendIconIndexPage(final DeviceEntity entity, final AppCallbackImpl endCallback, byte[] data) {
        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) -234, (short) 9, data, new DeviceCallbackImpl(this) {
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
                if (cancelFlg) {
                    return; // onSetCompletedImpl has ended the chain
                }
                boolean err = event.isCancel() || event.isError();
                if (!err) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<String> hexList = dataMap.get(1);
                            byte[] data = new byte[0x200];
                            if (iconBaseIndex < 0x2F) {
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

    /**
     * Moves to the next index page. After page 0x2F it moves to the next icon, which starts again
     * at pallet half 0 through doWriteIconData.
     */
    private void sendIconIndexData(final DeviceEntity entity, final AppCallbackImpl endCallback, byte[] data) {
        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) -234, (short) 10, data, new DeviceCallbackImpl(this) {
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
                if (cancelFlg) {
                    return; // onSetCompletedImpl has ended the chain
                }
                boolean err = event.isCancel() || event.isError();
                if (!err) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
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

    /**
     * Sends each byte[] of the type-0 icon layouts with command 16. After the last one, this
     * device's send is finished.
     */
    private void doIconLayoutSend(final DeviceEntity entity, final AppCallbackImpl endCallback) {
        if (iconLayoutCount < iconLayoutMap.get(0).size()) {
            byte[] data = iconLayoutMap.get(0).get(iconLayoutCount);
            sendIconLayout(entity, endCallback, data);
        } else {
            endCallback.onAllCompleted(false);
        }
    }

    private void sendIconLayout(final DeviceEntity entity, final AppCallbackImpl endCallback, byte[] data) {
        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) -234, (short) 16, data, new DeviceCallbackImpl(this) {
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
                if (cancelFlg) {
                    endCallback.onAllCompleted(true);
                    return;
                }
                // This step ignores event errors: it advances to the next layout on the callback's
                // thread without switching to the UI thread.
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

    /**
     * Custom animation is written only when some type-0 animation entry is "255". Otherwise, or
     * after the last slot, the icon layouts follow. Each slot has four 512-byte chunks, selected
     * with {chunk, slot, 0}.
     */
    private void doCustomAnimation(final DeviceEntity entity, final AppCallbackImpl endCallback) {
        if (customAnimeBaseIndex < customAnimationMap.get(0).size()) {
            boolean isTransfer = false;
            // One "255" in any slot is enough to enter the walk; the walk then checks slot by
            // slot.
            for (int i = 0; i < animationMap.get(0).size(); i++) {
                if (animationMap.get(0).get(i).equals("255")) {
                    isTransfer = true;
                    break;
                }
            }
            if (isTransfer) {
                byte[] data = new byte[0];
                // customAnimeIndex stays within 0-3, because it is only raised below 3 and is
                // reset to 0, so a page is always built here.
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

    /**
     * After the page write: a slot marked "255" that has data sends chunk customAnimeIndex,
     * characters chunk*1024 up to 1024 more. Slot 14 sends its chunk or the generatAllFF(512)
     * bytes. Other slots skip the data and move on to the next chunk or slot.
     */
    private void sendCustomAnimation(final DeviceEntity entity, final AppCallbackImpl endCallback, byte[] data) {
        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) -234, (short) 11, data, new DeviceCallbackImpl(this) {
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
                if (cancelFlg) {
                    return; // onSetCompletedImpl has ended the chain
                }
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

    /**
     * Moves to the next chunk, or after chunk 3 to the next slot.
     */
    private void sendCustomAnimationData(final DeviceEntity entity, final AppCallbackImpl endCallback, byte[] data) {
        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) -234, (short) 12, data, new DeviceCallbackImpl(this) {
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
                if (cancelFlg) {
                    return; // onSetCompletedImpl has ended the chain
                }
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
        ArrayList<DeviceEntity> list = new ArrayList<>(mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).values());
        // Second phase, after every device has finished the first. Each device gets its icon-set
        // index, then the animation and ID when needed, write mode 0 and notifications back on.
        // Success shows 100; either way the dialog closes half a second later.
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
                                if (!canContinue()) {
                                    return;
                                }
                                mobileApplication.dialogDismiss();
                            }
                        }, 500L);
                        // The unfinished-transfer record and the image flag are cleared whether or
                        // not the chain succeeded.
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
                            startInfoSend(list, index + 1, endCallback);
                        }
                    });
                } else {
                    endCallback.onAllCompleted(true);
                }
            }
        };

        // The index byte is iconSetIndex. 0 means the default set, and then the animation and ID
        // writes are skipped.
        sendPopupIconSetIndex(list.get(index), callback, (short)(iconSetIndex ));

    }

    /**
     * 権限IDの上書きとアイコンセットの切り替えを行う
     */
    private void doPopIconSetId(final DeviceEntity entity, final AppCallbackImpl endCallback) {
        // An ID that already equals iconSetId is not written again. Otherwise the 16 bytes hold,
        // in order, zero, the default ID, zero and the selected ID, each made from hex through
        // zeroFillString(8, …) and asEndianByteArray. This matches getPopupIconSetId, which reads
        // each ID from the second four bytes of an eight-byte half.
        boolean isNext = (SEND_ICON_SETID_MAP.get(entity) == iconSetId);
        if (isNext) {
            sendImageWriteMode(entity, endCallback, (short)0x0000);
        } else {
            String id01 = AppUtils.zeroFillString(8, Integer.toHexString(iconSetDefaultId));
            String idIconSet = AppUtils.zeroFillString(8, Integer.toHexString(iconSetId));
            String zero = "00000000";
            byte[] data01 = AppUtils.asEndianByteArray(zero);
            byte[] dataId01 = AppUtils.asEndianByteArray(id01);
            byte[] dataIdIconSet = AppUtils.asEndianByteArray(idIconSet);
            ByteBuffer bb = ByteBuffer.allocate(16);
            bb.put(data01);
            bb.put(dataId01);
            bb.put(data01);
            bb.put(dataIdIconSet);
            setPopupIconSetId(entity, endCallback, bb.array());
        }
    }

    /**
     * Writes the ID record to command 15, then image-write mode 0.
     */
    private void setPopupIconSetId(final DeviceEntity entity, final AppCallbackImpl endCallback, byte[] data) {
        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) 0xff16, (short) 15, data, new DeviceCallbackImpl(this) {

            @Override
            public void onSetCompletedImpl(DeviceEvent event) {
                // 送信完了したら
                BLEError err = event.getResponse().getError();
                if (err != null || cancelFlg) {
                    if (cancelFlg) {
                        // キャンセルボタンをタップした場合
                        endCallback.onAllCompleted(true);
                    } else {
                        // エラーの場合、送信プログレスバーを閉じて、エラー表示
                        mobileApplication.dialogDismiss();
                        mobileApplication.showBLEErrorAlert(getActivity(), err);
                        endCallback.onAllCompleted(true);
                    }
                } else {
                    // カウントアップしてパーセントをリセット
                    mActivity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            sendDialog.setTextPercent(calcPercent(++sendCnt));
                        }
                    });
                }
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent event) {
                if (cancelFlg) {
                    return; // onSetCompletedImpl has ended the chain
                }
                // キャンセルした場合エラーを起こす
                boolean isError = (event.isCancel() || event.isError());
                if (!isError) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // ImageWriteModeに移行
                            sendImageWriteMode(entity, endCallback, (short) 0x0000);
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
                    @Override public void run() {
                        BLEError err = response.getError();
                        if (err != null) {
                            mobileApplication.dialogDismiss();
                            mobileApplication.showBLEErrorAlert(getActivity(), err);
                        }
                    }
                });
            }
        });
    }

    /**
     * SetPopupIconSetIndexを実行する
     */
    private void sendPopupIconSetIndex(final DeviceEntity entity, final AppCallbackImpl endCallback, short value) {
        // Writes the icon-set index (command 0x000E). Index 0 goes straight to write mode 0; any
        // other index goes to the animation setting first.
        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) 0xff16, (short)0x000e, new byte[] { (byte) value }, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent event) {
                BLEError err = event.getResponse().getError();
                if (err != null || cancelFlg) {
                    if (cancelFlg) {
                        // キャンセルボタンをタップした場合
                        endCallback.onAllCompleted(true);
                    } else {
                        // エラーの場合、送信プログレスバーを閉じて、エラー表示
                        mobileApplication.dialogDismiss();
                        mobileApplication.showBLEErrorAlert(getActivity(), err);
                        endCallback.onAllCompleted(true);
                    }
                } else {
                    // カウントアップしてパーセントをリセット
                    mActivity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            sendDialog.setTextPercent(calcPercent(++sendCnt));
                        }
                    });
                }
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent event) {
                if (cancelFlg) {
                    return; // onSetCompletedImpl has ended the chain
                }
                // キャンセルした場合エラーを起こす
                boolean isError = (event.isCancel() || event.isError());
                if (!isError) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (iconSetIndex == 0) {
                                sendImageWriteMode(entity, endCallback, (short) 0x0000);
                            } else {
                                doAnimationSetting(entity, endCallback);
                            }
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
                        BLEError err = response.getError();
                        if (err != null) {
                            // エラーの場合、送信プログレスバーを閉じて、エラー表示
                            mobileApplication.dialogDismiss();
                            mobileApplication.showBLEErrorAlert(getActivity(), err);
                        }
                    }
                });
            }
        });
    }

    /**
     * アニメーションの転送を行う
     */
    private void doAnimationSetting(final DeviceEntity entity, final AppCallbackImpl impl) {
        // Builds 15 bytes, one per slot, so the type-0 animation list needs at least 15 entries.
        // "255" becomes FF, an animation number allowed by the monitor's support bits is written
        // as two hex digits, and anything else as 00. With support bits true for 0-2, entries "2",
        // "255" and "7" give 02, FF and 00.
        String sData = "";
        List<String> iconSetAnimationList = animationMap.get(0);
        List<Boolean> isSupportList = supportAnimationMap.get(mobileApplication.getAppDeviceManager().getMainDevice(DeviceManager.TARGET_NOTIFICATION).getProductName());
        // 送るデータの作成
        for (int i = 0; i < 15; i++) {
            String strIdx = String.format("%2s",Integer.toHexString(Integer.parseInt(iconSetAnimationList.get(i)))).replace(" ", "0");
            int idx = Integer.parseInt(iconSetAnimationList.get(i));
            if (idx == 0xFF) {
                sData += "FF";
            } else {
                // An index beyond the support list counts as unsupported.
                if (idx < isSupportList.size() && isSupportList.get(idx)) {
                    sData += strIdx;
                } else {
                    sData += "00";
                }
            }
        }
        byte[] data = AppUtils.asByteArray(sData);
        sendAnimationSetting(entity, impl, data);
    }

    /**
     * アニメーションデータの送信
     * @param endCallback コールバック
     * @param data アニメーションSetID
     */
    private void sendAnimationSetting(final DeviceEntity entity, final AppCallbackImpl endCallback, byte[] data) {
        // Writes the 15 animation bytes to command 13, then goes on to the icon-set ID.
        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) 0xff16, (short) 13, data, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent event) {
                BLEError err = event.getResponse().getError();
                if (err != null || cancelFlg) {
                    if (cancelFlg) {
                        // キャンセルボタンをタップした場合
                        endCallback.onAllCompleted(true);
                    } else {
                        // エラーの場合、送信プログレスバーを閉じて、エラー表示
                        mobileApplication.dialogDismiss();
                        mobileApplication.showBLEErrorAlert(getActivity(), err);
                        endCallback.onAllCompleted(true);
                    }
                } else {
                    // カウントアップしてパーセントをリセット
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
                if (cancelFlg) {
                    return; // onSetCompletedImpl has ended the chain
                }
                // キャンセルした場合エラーを起こす
                boolean isError = (event.isCancel() || event.isError());
                if (!isError) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // IconSetIDを転送
                            doPopIconSetId(entity, endCallback);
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
                        BLEError err = response.getError();
                        if (err != null) {
                            // エラーの場合、送信プログレスバーを閉じて、エラー表示
                            mobileApplication.dialogDismiss();
                            mobileApplication.showBLEErrorAlert(getActivity(), err);
                        }
                    }
                });
            }
        });
    }

    /**
     * IconSet番号から権限IDの取得に必要な情報を取得する
     */
    private void selectPurchaseDetailInfo() {
        // 変数の宣言・初期化
        serverIdMap       = new HashMap<Integer, List<String>>();
        dataTypeMap       = new HashMap<Integer, List<Integer>>();
        dataIndexMap      = new HashMap<Integer, List<Integer>>();
        dataMap           = new HashMap<Integer, List<String>>();
        animationMap      = new HashMap<Integer, List<String>>();
        customAnimationMap = new HashMap<Integer, List<String>>();
        iconLayoutMap     = new HashMap<Integer, List<byte[]>>();
        checksumMap       = new HashMap<Integer, List<String>>();

        // SQLiteDatabaseのインスタンス取得
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

        // 作成したインスタンスからクエリを投げる
        for (int j = 0; j < 2; j++) {
            List<String> serverIdList        = new ArrayList<String>();
            List<Integer> dataTypeList      = new ArrayList<Integer>();
            List<Integer> dataIndexList     = new ArrayList<Integer>();
            List<String> dataList          = new ArrayList<String>();
            List<String> animationList       = new ArrayList<String>();
            List<String> customAnimationList = new ArrayList<String>();
            List<byte[]> iconLayoutList     = new ArrayList<byte[]>();
            List<String> checksumList        = new ArrayList<String>();

            // クエリの実行と結果の格納
            String table = PurchaseDetailInfo.TABLE_NAME;
            String column01 = PurchaseDetailInfo.Column.SERVER_ID.getColumnName();
            String column02 = PurchaseDetailInfo.Column.DATA_TYPE.getColumnName();
            String column03 = PurchaseDetailInfo.Column.DATA_INDEX.getColumnName();
            String sql = " SELECT " +
                    "   * " +
                    " FROM " +
                    table +
                    " WHERE " +
                    column01 + " = ? " +
                    " AND " +
                    column02 + " = ? " +
                    " ORDER BY " +
                    column03;
            // Server ID and data type are bound as text parameters.
            String selectionArgs[] = { Integer.toString(iconSetId), Integer.toString(j) };
            Cursor cursor = db.rawQuery(sql, selectionArgs);
            boolean isEof = cursor.moveToFirst();
            while(isEof) {
                serverIdList.add(cursor.getString(0));
                dataTypeList.add(cursor.getInt(1));
                dataIndexList.add(cursor.getInt(2));
                dataList.add(cursor.getString(3));
                animationList.add(cursor.getString(4));
                customAnimationList.add(cursor.getString(5));
                // Column 6 is a blob: the icon layout bytes that are later sent with command 16.
                iconLayoutList.add(cursor.getBlob(6));
                checksumList.add(cursor.getString(7));
                isEof = cursor.moveToNext();
            }
            serverIdMap.put(j, serverIdList);
            dataTypeMap.put(j, dataTypeList);
            dataIndexMap.put(j, dataIndexList);
            dataMap.put(j, dataList);
            animationMap.put(j, animationList);
            customAnimationMap.put(j, customAnimationList);
            iconLayoutMap.put(j, iconLayoutList);
            checksumMap.put(j, checksumList);

            cursor.close();
        }

        // 後始末
        db.close();
    }

    /**
     * 購入情報取得
     */
    private void getPurchaseInfo() {
        // Starts the catalogue download; the task does not use the builder.
        Uri.Builder builder = new Uri.Builder();
        new AsyncHttpItemRequest() .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);
    }

    /**
     * リストのセットアップを行う
     */
    public void setUpList() {
        // Builds the single icon-set row and sizes its wrapper to one measured row.
        iconSetList();
        iconSetListView();
        iconSetRegisterClickCallback();
        // リストの高さを取得してセット
        int height = getListItemHeight(listIconSet);
        listSetHeight = height;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listSetHeight);
        // リストの親に高さをセット
        listIconSetWrapper.setLayoutParams(params);
        listIconSet.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * アイコンセットのリストを作成
     */
    private void iconSetList() {
        // Sets the title and iconSetIndex from iconSetId. The default ID gives the default caption
        // and index 0; any other ID gives the store title (empty without store data) and index 1.
        myIconSetList.clear();

        // 通知機能のタイトルを設定
        String title;
        if (iconSetId == iconSetDefaultId) {
            title = getResources().getString(R.string.str_InformationFragment_default);
            iconSetIndex = 0;
        } else {
            if (titleStoreMap != null){
                title = titleStoreMap.get(Integer.toString(iconSetId));
                iconSetIndex = 1;
            } else {
                title = "";
                iconSetIndex = 1;
            }
        }

        // アイコンセットの選択画面に飛ぶボタンを作成
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_iconset);
        DoubleArrayList doubleArrayList = new DoubleArrayList(getResources().getString(R.string.str_InformationFragment_select_icon_set), bitmap, title);
        myIconSetList.add(doubleArrayList);
    }

    /**
     * アイコンセットリストに必要なクラスを用意
     */
    private void iconSetListView() {
        ArrayAdapter<DoubleArrayList> adapter = new IconSetListAdapter();
        if(listIconSet != null) {
            listIconSet.setAdapter(adapter);
        }
    }

    /**
     * IconSetListのクリックコールバック
     */
    private void iconSetRegisterClickCallback() {
        // Opening the icon-set page needs login history, a network, the switch on and store
        // titles. When there are no titles, the str_InformationFragment_google_account message is
        // shown instead.
        listIconSet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectLoginHistory() == 0) {
                    mobileApplication.showAlert(getActivity(), R.string.str_InformationFragment_iconset_change);
                    return;
                }
                if (!AppUtils.oneClickEvent()) return;

                // ネットワーク接続チェック
                if (!isConnected(getActivity().getApplicationContext())) {
                    // インターネット接続がない場合
                    if (null != dialog) {
                        dialog.dismiss();
                    }

                    mobileApplication.showAlert(getActivity(), R.string.str_message_network_error);
                    return;
                }


                // アイコンセットリスト表示時のエラー終了を判定するために開始回数を0にして、アイコンセットリストに同期させる
                restoreStartCount = 0;

                    if (switchNotification.isChecked()) {
                    if (titleStoreMap != null) {
                        if (titleStoreMap.size() == 0){
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("");
                            builder.setMessage(getResources().getString(R.string.str_InformationFragment_google_account));
                            builder.setPositiveButton(R.string.caption_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            AlertDialog alertDialog = builder.show();
                            alertDialog.setCanceledOnTouchOutside(false);
                        }else {
                            ((MobileApplication) getActivity().getApplication()).sendEvent("button_click",
                                    "アイコンセット選択ボタン:" + "通知設定画面");
                            moveNextPage();
                        }
                    }else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("");
                        builder.setMessage(getResources().getString(R.string.str_InformationFragment_google_account));
                        builder.setPositiveButton(R.string.caption_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog alertDialog = builder.show();
                        alertDialog.setCanceledOnTouchOutside(false);

                    }
                }
            }
        });
    }

    /**
     * アイコンセット選択画面に飛ぶボタンが押された時
     */
    private void moveNextPage() {
        // Passes the current set (the default ID when the index is 0), the catalogue maps and the
        // store texts to IconSetFragment. Thumbnails go through the application rather than the
        // bundle. isMoveNextPage keeps this page's data when its view is destroyed.
        IconSetFragment nextFragment = new IconSetFragment();
        Bundle args = new Bundle();
        args.putInt("current_icon_index", iconSetIndex);
        if (iconSetIndex == 0) {
            args.putInt("current_icon_set_id", iconSetDefaultId);
        } else {
            args.putInt("current_icon_set_id", iconSetId);
        }
        args.putStringArrayList("item_id", itemIdServerList);
        args.putSerializable("product_id", productIdServerMap);
        args.putSerializable("licence", licenceServerMap);
        args.putSerializable("file_name_1", file1ServerMap);
        args.putSerializable("file_name_2", file2ServerMap);
        args.putSerializable("title", titleStoreMap);
        args.putSerializable("description", descriptionStoreMap);
        args.putSerializable("price", priceStoreMap);
        mobileApplication.setThumbnailMap(file2Map2);
        args.putInt("defaultId", iconSetDefaultId);
        isMoveNextPage = true;

        nextFragment.setArguments(args);
        nextFragment.setTargetFragment(this, 0);
        ((InformationContainerFragment) getParentFragment()).replaceFragment(nextFragment, true);
    }

    /**
     * Reads owned items from the billing service and keeps the product ID of each purchase JSON.
     * Remote and JSON failures are rethrown as RuntimeException. mService must be connected.
     */
    private void getRestoreInfo() {
        // 変数の宣言・初期化
        mySkus = new ArrayList<>();
        dataList = new ArrayList<>();
        purchaseInfoProductId = new ArrayList<String>();

        try {
            // Purchase情報の取得とList作成
            Bundle ownedItems = mService.getPurchases(3, getActivity().getPackageName(), "inapp", null);
            int responseCode = ownedItems.getInt("RESPONSE_CODE");
            if (responseCode == 0) {
                mySkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                dataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                for (int i = 0; i < dataList.size(); ++i) {
                    String purchaseData = dataList.get(i);
                    purchaseInfoObject = new JSONObject(purchaseData);
                    purchaseInfoProductId.add(purchaseInfoObject.getString("productId"));
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException:" + e);
            throw new RuntimeException(e);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException:" + e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 同一productIDのデータの有無を返す.
     *
     * @param productId 商品ID
     * @return boolean
     */
    private boolean selectCountPurchase(String productId) {

        boolean ret = false;

        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
        StringBuilder sql = new StringBuilder(" SELECT ");
        sql.append("   COUNT(*) ");
        sql.append(" FROM ");
        sql.append(PurchaseInfo.TABLE_NAME);
        sql.append(" WHERE ");
        sql.append(PurchaseInfo.Column.PRODUCT_ID.getColumnName());
        sql.append(" = ? ");

        Cursor cursor =
                db.rawQuery(sql.toString(), new String[]{productId});

        boolean isEof = cursor.moveToFirst();
        while (isEof) {

            if (cursor.getInt(0) == 1) {

                ret = true;
            } else {

                ret = false;
            }

            isEof = cursor.moveToNext();
        }

        cursor.close();
        db.close();

        return ret;
    }

    /**
     * Builds the app list, sizes it to three rows and closes the waiting dialog. The lists are
     * enabled only with the switch on, and a server error flagged during the downloads is
     * reported.
     */
    private void initAppListView() {

        appList();

        appListView();

        appRegisterClickCallback();

        if (dbAppIdList.size() != 0) {

            int listItemHeight = getListItemHeight(listApp);

            listAppWrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listItemHeight * 3));
        } else {

            listAppWrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listSetHeight * 3));
        }

        listApp.setOverScrollMode(View.OVER_SCROLL_NEVER);

        mobileApplication.dialogDismiss();

        if (switchNotification.isChecked()) {

            listApp.setEnabled(true);
            listIconSet.setEnabled(true);
        } else {

            listApp.setEnabled(false);
            listIconSet.setEnabled(false);
        }

        // The download tasks set SERVER_ERROR_FLG. It is reported here and stays set until the
        // billing service connects again.
        if (SERVER_ERROR_FLG) {

            mobileApplication.showAlert(getActivity(), R.string.str_MainActivity_cannotConnect_WebServer);
        }
    }

    /**
     * マイアプリ一覧をアプリ一覧に追加する.
     */
    private void appList() {

        // Same icon choice as the other builders: the file2Map2 list of iconSetId indexed by the
        // app's icon group, or the no-icon mark for group "254".
        myAppList.clear();

        for (int i = 0; i < dbAppIdList.size(); i++) {

            List<Bitmap> bitmaps = new ArrayList<Bitmap>();

            if (file2Map2 == null) {

                myAppList.add(new SingleArrayList(dbAppNameMap.get(dbAppIdList.get(i)),
                        null));
            } else {

                bitmaps = file2Map2.get(Integer.toString(iconSetId));

                String appIconGroup = dbIconGroupMap.get(dbAppIdList.get(i));
                if (!appIconGroup.equals("254")) {

                    if (bitmaps != null) {

                        myAppList.add(new SingleArrayList(dbAppNameMap.get(dbAppIdList.get(i)),
                                bitmaps.get(Integer.parseInt( appIconGroup))));
                    } else {

                        myAppList.add(new SingleArrayList(dbAppNameMap.get(dbAppIdList.get(i)),
                                null));
                    }
                } else {

                    Bitmap w_bitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.mark_no_icon);

                    myAppList.add(new SingleArrayList(dbAppNameMap.get(dbAppIdList.get(i)), w_bitmap));
                }
            }
        }
    }

    /**
     * マイアプリ一覧をアプリ一覧に表示する.
     */
    private void appListView() {

        ArrayAdapter adapter = new AppListAdapter();

        if (listApp != null) {

            listApp.setAdapter(adapter);
        }
    }

    /**
     * アプリの個数分だけ、それぞれに選択ボタンを用意する.
     */
    private void appRegisterClickCallback() {

        // An app row opens IconSelectFragment for that app and set when the switch is on, either
        // online or offline with set 0. The set's file_name2 map is passed under the key
        // file_name_1.
        listApp.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (!AppUtils.oneClickEvent()) {

                    return;
                }

                if (isConnected(getActivity().getApplicationContext())) {

                    // イベントを送信
                    ((MobileApplication) getActivity().getApplication())
                            .sendEvent("list_click", "アプリ一覧リスト:通知設定画面");

                    if (switchNotification.isChecked()) {

                        IconSelectFragment iconSelectFragment = new IconSelectFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("app_id", dbAppIdList.get(position));
                        bundle.putInt("icon_set_id", iconSetId);

                        if (file2ServerMap != null) {

                            bundle.putSerializable("file_name_1", file2ServerMap.get(Integer.toString(iconSetId)));
                        } else {

                            bundle.putSerializable("file_name_1", null);
                        }

                        isMoveNextPage = true;

                        iconSelectFragment.setArguments(bundle);
                        iconSelectFragment.setTargetFragment(InformationFragment.this, 0);

                        ((InformationContainerFragment) getParentFragment()).replaceFragment(iconSelectFragment, true);
                    }
                } else {

                    if (iconSetId == 0) {

                        if (switchNotification.isChecked()) {

                            IconSelectFragment iconSelectFragment = new IconSelectFragment();

                            Bundle bundle = new Bundle();
                            bundle.putString("app_id", dbAppIdList.get(position));
                            bundle.putInt("icon_set_id", iconSetId);

                            if (file2ServerMap != null) {

                                bundle.putSerializable("file_name_1", file2ServerMap.get(Integer.toString(iconSetId)));
                            } else {

                                bundle.putSerializable("file_name_1", null);
                            }

                            isMoveNextPage = true;

                            iconSelectFragment.setArguments(bundle);
                            iconSelectFragment.setTargetFragment(InformationFragment.this, 0);

                            ((InformationContainerFragment) getParentFragment()).replaceFragment(iconSelectFragment, true);
                        }
                    } else {

                        if (dialog != null) {

                            dialog.dismiss();
                        }
                        mobileApplication.showAlert(getActivity(), R.string.str_message_network_error);
                    }
                }
            }
        });
    }

    /**
     * 新しいアプリ一覧をDBに登録する.
     */
    private void insertAppList() {

        // 新しく引き取ってきたアプリ一覧をDBに登録する
        if (appMonitorIdList != null) {

            for (int i = 0; i < appMonitorIdList.size(); i++) {

                if (!containsAppIdDb(appMonitorIdList.get(i))) {

                    String appNameDevice = getAppNameDevice(appMonitorIdList.get(i));

                    insertAppData(appMonitorIdList.get(i), appNameDevice, 0, Integer.toString(0));
                }
            }
        }

        // フィルターの条件によりアイコン表示の設定を変更
        if (appMonitorFilterList != null) {

            for (int i = 0; i < appMonitorFilterList.size(); i++) {

                if (!containsAppIdDb(appMonitorFilterList.get(i))) {

                    String appNameDevice = getAppNameDevice(appMonitorFilterList.get(i));

                    insertAppData(appMonitorFilterList.get(i), appNameDevice, 1, iconSetMonitorFilterList.get(i));

                } else {

                    // SelectIconTransferInfoDB also refreshes iconSetIdResume. Existing apps get
                    // iconSetId in their ICON_ID.
                    boolean result = SelectIconTransferInfoDB();
                    if (result) {

                        String appNameDevice = getAppNameDevice(appMonitorFilterList.get(i));
                        updateAppData(appMonitorFilterList.get(i), appNameDevice, iconSetId, iconSetMonitorFilterList.get(i));
                    }
                }
            }
        }
    }

    /**
     * appIdとappNameをDBに登録する.
     *
     * @param appId    アプリID
     * @param appName  アプリ名
     * @param addFlg   0:appIDが送られてきた、それ以外:フィルターが送られてきた
     * @param iconType フィルターの場合、アイコンタイプ
     */
    private void insertAppData(String appId, String appName, int addFlg, String iconType) {

        SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();

        if (appName == null) {

            appName = appId;
        }

        if (addFlg == 0) {

            ContentValues values = new ContentValues();
            values.put(IconSetting.Column.APP_ID.getColumnName(), appId);
            values.put(IconSetting.Column.APP_NAME.getColumnName(), appName);
            values.put(IconSetting.Column.ICON_ID.getColumnName(), iconSetId);  //デフォルトをセット
            values.put(IconSetting.Column.ICON_GROUP_ID.getColumnName(), 0);  //デフォルトをセット
            db.insert(IconSetting.TABLE_NAME, null, values);
        } else {

            ContentValues values = new ContentValues();
            values.put(IconSetting.Column.APP_ID.getColumnName(), appId);
            values.put(IconSetting.Column.APP_NAME.getColumnName(), appName);
            values.put(IconSetting.Column.ICON_ID.getColumnName(), iconSetId);
            values.put(IconSetting.Column.ICON_GROUP_ID.getColumnName(), Integer.parseInt(iconType, 16));
            db.insert(IconSetting.TABLE_NAME, null, values);
        }


        db.close();
    }

    /**
     * 文字列内のサブストリングをすべて指定文字列に入れ替える.
     *
     * @param base - 元の文字列
     * @param sub  - 変換しようとするサブストリング
     * @param name - 使われる文字列
     * @return 入れ替え後の文字列
     */
    public static String substitute(String base, String sub, String name) {

        int indexOfSub = base.indexOf(sub);

        if (indexOfSub == -1) {

            return base;
        }

        StringBuffer buf = new StringBuffer();
        buf.append(base.substring(0, indexOfSub) + name);

        // The remainder is searched only when characters follow the match.
        if (indexOfSub + sub.length() < base.length()) {

            buf.append(substitute(base.substring(indexOfSub + sub.length(),
                    base.length()), sub, name));
        }

        return buf.toString();
    }

    /**
     * アプリIDが存在すれば登録されているアイコンタイプを上書きする.
     *
     * @param appId    アプリID
     * @param appName  アプリ名
     * @param iconId   アイコンID
     * @param iconType フィルターの場合、アイコンタイプ
     */
    private void updateAppData(String appId, String appName, int iconId, String iconType) {

        if (appName == null) {

            appName = appId;
        }

        SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();

        StringBuilder sql = new StringBuilder(" UPDATE ");
        sql.append(IconSetting.TABLE_NAME);
        sql.append(" SET ");
        sql.append(IconSetting.Column.ICON_ID.getColumnName());
        sql.append(" = ? ");
        sql.append(" , ");
        sql.append(IconSetting.Column.APP_NAME.getColumnName());
        sql.append(" = ?");
        sql.append(" , ");
        sql.append(IconSetting.Column.ICON_GROUP_ID.getColumnName());
        sql.append(" = ?");
        sql.append(" WHERE ");
        sql.append(IconSetting.Column.APP_ID.getColumnName());
        sql.append(" = ? ");

        // Values are bound by position, with the app ID last for the WHERE clause.
        SQLiteStatement statement = db.compileStatement(sql.toString());
        statement.bindLong(1, iconId);
        statement.bindString(2, appName);
        statement.bindLong(3, Integer.parseInt(iconType, 16));
        statement.bindString(4, appId);

        statement.execute();

        db.close();
    }

    /**
     * DBからアプリ一覧情報を取得する.
     */
    private void getAppList() {

        dbAppIdList = new ArrayList<String>();
        dbAppNameMap = new HashMap<String, String>();
        dbIconGroupMap = new HashMap<String, String>();

        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM " + IconSetting.TABLE_NAME, null);

        boolean isEof = c.moveToFirst();
        while (isEof) {

            dbAppIdList.add(c.getString(1));
            dbAppNameMap.put(c.getString(1), c.getString(2));
            dbIconGroupMap.put(c.getString(1), c.getString(4));

            isEof = c.moveToNext();
        }

        c.close();
        db.close();
    }

    /**
     * 新しく引き取ったアプリIDがDBに存在しているか参照、存在していれば「true」がかえってくる.
     *
     * @param id アプリID
     * @return 判定結果
     */
    private boolean containsAppIdDb(String id) {

        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

        boolean bln = false;
        StringBuilder sql = new StringBuilder(" SELECT ");
        sql.append("   COUNT(");
        sql.append(IconSetting.Column.APP_ID.getColumnName());
        sql.append(")");
        sql.append(" FROM ");
        sql.append(IconSetting.TABLE_NAME);
        sql.append(" WHERE ");
        sql.append(IconSetting.Column.APP_ID.getColumnName());
        sql.append(" = ? ");
        sql.append(" GROUP BY ");
        sql.append(IconSetting.Column.APP_NAME.getColumnName());

        Cursor cursor =
                db.rawQuery(sql.toString(), new String[]{id});

        boolean isEof = cursor.moveToFirst();
        while (isEof) {

            if (cursor.getInt(0) != 0) {

                bln = true;
            }

            isEof = cursor.moveToNext();
        }

        cursor.close();
        db.close();

        return bln;
    }

    /**
     * 端末にインストールされているアプリのアプリ名を取得する.
     */
    private String getAppNameDevice(String packageName) {

        // Rebuilds the whole package map on every call, so each lookup scans all installed apps.
        getAppMap();

        return deviceAppMap.get(packageName);
    }

    /**
     * 自分のスマホにインストールされているアプリ情報を取得する
     */
    private void getAppMap() {

        deviceAppMap = new HashMap<>();

        PackageManager pm = getActivity().getPackageManager();
        final List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo item : apps) {
            deviceAppMap.put(item.packageName, item.loadLabel(pm).toString());
        }
    }

    /**
     * アイコン設定したから送られてくるApp_IDを16進数の文字に表記されている配列からstringに変換して返す.
     *
     * @param obj アプリID
     * @param msg 種別（"APP" または "FILTER"）
     * @return stringに変換されたAppID
     */
    private String convertAppId(byte[] obj, String msg) {

        String result = "";

        if (msg.equals("APP")) {

            String str = AppUtils.byteToStringSpace(obj);
            String[] values = str.split(" ", 0);

            for (int i = 0; i < values.length; i++) {

                if (i == 0) {

                    if (!values[i].equals("00"))
                        result = values[i];
                } else {

                    if (!values[i].equals("00"))
                        result = result + values[i];
                }
            }

        } else if (msg.equals("FILTER")) {

            byte[] w_objArray = new byte[obj.length - 1];

            for (int i = 0; i < obj.length; i++) {

                if (i != 0) {

                    w_objArray[i - 1] = obj[i];
                }
            }

            String str = AppUtils.byteToStringSpace(w_objArray);
            String[] values = str.split(" ", 0);

            for (int i = 0; i < values.length; i++) {

                if (i == 0) {

                    if (!values[i].equals("00"))
                        result = values[i];
                } else {

                    if (!values[i].equals("00"))
                        result = result + values[i];
                }
            }
        }

        try {

            byte[] datum = Hex.decodeHex(result.toCharArray());
            result = new String(datum, StandardCharsets.UTF_8);
        } catch (DecoderException e) {

            Log.e(TAG, e.getMessage());
            throw new RuntimeException(e);
        }

        return result;
    }

    /**
     * 配列の先頭バイトを16進数の文字列に変換してアイコングループとして返す.
     *
     * @param objArray 対象となる配列
     * @return 返還したIconGroup
     */
    private String convertFilterIconGroup(byte[] objArray) {

        return AppUtils.asHex(new byte[]{objArray[0]});
    }

    /**
     * サーバーに存在しないproduct_idを削除.
     */
    private void deletePurchase() {

        SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();

        StringBuilder sb = new StringBuilder();
        sb.append(" DELETE FROM ");
        sb.append(PurchaseDetailInfo.TABLE_NAME);
        sb.append(" WHERE ");
        sb.append(PurchaseDetailInfo.Column.SERVER_ID.getColumnName());
        sb.append(" IN ( SELECT ");
        sb.append(PurchaseDetailInfo.Column.SERVER_ID.getColumnName());
        sb.append("   FROM ");
        sb.append(PurchaseInfo.TABLE_NAME);

        // Without owned products the NOT IN part is left out, so the subquery selects every
        // PurchaseInfo server ID.
        if (!purchaseInfoProductId.isEmpty()) {

            sb.append("   WHERE ");
            sb.append(PurchaseInfo.Column.PRODUCT_ID.getColumnName());
            sb.append("     NOT IN (");

            boolean isF = true;
            for (String s : purchaseInfoProductId) {
                if (!isF) sb.append(" , ");
                sb.append(" ? ");
                isF = false;
            }

            sb.append("     ) ");
        }

        sb.append(" ) ");

        // execSQL binds the product IDs to the placeholders in list order.
        db.execSQL(sb.toString(), purchaseInfoProductId.toArray());

        sb = new StringBuilder();
        sb.append(" DELETE FROM ");
        sb.append(PurchaseInfo.TABLE_NAME);
        sb.append(" WHERE ");
        sb.append(PurchaseInfo.Column.SERVER_ID.getColumnName());
        sb.append(" IN ( SELECT ");
        sb.append(PurchaseInfo.Column.SERVER_ID.getColumnName());
        sb.append(" FROM ");
        sb.append(PurchaseInfo.TABLE_NAME);
        if (!purchaseInfoProductId.isEmpty()) {

            sb.append(" WHERE ");
            sb.append(PurchaseInfo.Column.PRODUCT_ID.getColumnName());
            sb.append("     NOT IN (");

            boolean isF = true;
            for (String s : purchaseInfoProductId) {
                if (!isF) sb.append(" , ");
                sb.append(" ? ");
                isF = false;
            }

            sb.append("     ) ");
        }

        sb.append(" ) ");

        db.execSQL(sb.toString(), purchaseInfoProductId.toArray());

        db.close();

    }

    /**
     * 購入済みのサーバーIDをDBへ.
     *
     * @param serverId サーバーID
     */
    public void insertPurchase(String serverId) {

        SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(PurchaseInfo.Column.PRODUCT_ID.getColumnName(), productIdServerMap.get(serverId));
        values.put(PurchaseInfo.Column.SERVER_ID.getColumnName(), serverId);
        values.put(PurchaseInfo.Column.ITEM_NAME.getColumnName(), titleStoreMap.get(serverId));
        values.put(PurchaseInfo.Column.ITEM_DETAIL.getColumnName(), descriptionStoreMap.get(serverId));
        db.insert(PurchaseInfo.TABLE_NAME, null, values);

        db.close();
    }

    /**
     * 購入アイテム詳細データをDBへ.
     *
     * @param sIdList           サーバーID
     * @param ignoredList       未使用
     * @param dataTypeList      データタイプ
     * @param dataIndexList     データインデックス
     * @param dataList          データ
     * @param animationList     アニメーション
     * @param cAnimationList    カスタムアニメーション
     * @param iconLayoutList    アイコンレイアウト
     * @param checkSumList      チェックサム
     */
    public void insertPurchaseDetail(List<String> sIdList,
                                     List<String> ignoredList,
                                     List<String> dataTypeList,
                                     List<String> dataIndexList,
                                     List<String> dataList,
                                     List<String> animationList,
                                     List<String> cAnimationList,
                                     List<byte[]> iconLayoutList,
                                     List<String> checkSumList) {

        // One detail row per index of sIdList; every list must be at least as long.
        SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();

        for (int i = 0; i < sIdList.size(); i++) {

            ContentValues values = new ContentValues();

            values.put(PurchaseDetailInfo.Column.SERVER_ID.getColumnName(), sIdList.get(i));
            values.put(PurchaseDetailInfo.Column.DATA_TYPE.getColumnName(), dataTypeList.get(i));
            values.put(PurchaseDetailInfo.Column.DATA_INDEX.getColumnName(), dataIndexList.get(i));
            values.put(PurchaseDetailInfo.Column.DATA.getColumnName(), dataList.get(i));
            values.put(PurchaseDetailInfo.Column.ANIMATION.getColumnName(), animationList.get(i));
            values.put(PurchaseDetailInfo.Column.CUSTOM_ANIMATION.getColumnName(), cAnimationList.get(i));
            values.put(PurchaseDetailInfo.Column.ICON_LAYOUT.getColumnName(), iconLayoutList.get(i));
            values.put(PurchaseDetailInfo.Column.CHECKSUM.getColumnName(), checkSumList.get(i));

            db.insert(PurchaseDetailInfo.TABLE_NAME, null, values);
        }

        db.close();
    }

	/**
	 *
	 * PurchaseInfoのDB情報の全取得。
	 **/
	private void SelectPurchaseInfoDB() {

		// Joins SERVER_ID of every row with commas in SERVER_ID order, for example "10,12". When
		// the table is empty, the previous value is kept.
		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

		String sql = "SELECT "
				+ PurchaseInfo.Column.PRODUCT_ID.getColumnName()
				+ ", "
				+ PurchaseInfo.Column.SERVER_ID.getColumnName()
				+ ", "
				+ PurchaseInfo.Column.ITEM_NAME.getColumnName()
				+ ", "
				+ PurchaseInfo.Column.ITEM_DETAIL.getColumnName()
				+ " FROM "
				+ PurchaseInfo.TABLE_NAME
				+ " ORDER BY "
				+ PurchaseInfo.Column.SERVER_ID.getColumnName();

		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null && cursor.getCount() > 0
				&& cursor.getColumnCount() >= 4) {
			purchasedIconset = "";
			boolean islast = cursor.moveToFirst();

			while (islast) {

				purchasedIconset += cursor.getString(1);
				purchasedIconset += ",";
				islast = cursor.moveToNext();
			}
			// Drops the trailing comma.
			purchasedIconset = purchasedIconset.substring(0, purchasedIconset.length() - 1);
		}
		db.close();
		return;
	}

	/***
	 * プロファイル文字列から指定タグの値を取得
	 */
	private String splitProfile(String data, String targetTag) {

		String tagType = "";
		String tagVal = "";
		String matchVal = "";
		String tagArray[];
		List<String> dataList = new ArrayList<String>();
		List<String> tagList = new ArrayList<String>();

		tagArray = data.split(",");
		int pos = 0;
		int tagLen = 0;
		// While entries are read, i advances by the same amount as pos, so the loop ends when the
		// tokens run out.
		for (int i = 0; i < tagArray.length; i = i + 2 + tagLen) {

			if (!tagArray[pos].equals("ff")) {

				tagList.add(tagArray[pos]);
				tagType = tagArray[pos];
				pos++;
				// The length is decimal; the values are copied as hex text and joined.
				tagLen = Integer.parseInt(tagArray[pos]);
				pos++;
				for (int j = 0; j < tagLen; j++) {
					if (j >= 1) {
						tagVal += tagArray[pos + j];
					} else {
						tagVal = tagArray[pos + j];
					}
				}

				dataList.add(tagVal);

				pos += tagLen;
				if (tagType.equals(targetTag)) {
					matchVal = tagVal;
				}
			}
		}
		return matchVal;
	}

	/***
	 * アニメーション対応フラグをビットごとのリストへ変換
	 */
	private List<Boolean> convertSupportAnimationFlg(String supportAnimationFlgByte) {
		String supportAnimationFlg = "0x" + supportAnimationFlgByte.substring(2, 4) + supportAnimationFlgByte.substring(0, 2);
		int supportAnimationFlgInt = Integer.decode(supportAnimationFlg);
		String supportAnimationFlgInt2BinaryStr = Integer.toBinaryString(supportAnimationFlgInt);
		// 下位ビットから順に並べる
		StringBuffer StringBuff = new StringBuffer(supportAnimationFlgInt2BinaryStr);
		supportAnimationFlgInt2BinaryStr = StringBuff.reverse().toString();
		List<Boolean> supportAnimationFlgList = new ArrayList<Boolean>();
		for (int i = 0; i < supportAnimationFlgInt2BinaryStr.length(); i++) {
			if (supportAnimationFlgInt2BinaryStr.substring(i, i + 1).equals("1")) {
				supportAnimationFlgList.add(true);
			} else {
				supportAnimationFlgList.add(false);
			}
		}
		return supportAnimationFlgList;
	}

	/***
	 * BLE送信のバイナリデータ編集
	 */
	private byte[] reConvertAppId(String tagValue, String pathStr) {
		String pathHex = tagValue;
		for (int i = 1; i <= 255; i++) {
			if (i <= pathStr.length()) {
				pathHex += new String(Hex.encodeHex(pathStr.substring(i - 1, i).getBytes()));
			} else {
				pathHex += "00";
			}
		}
		return AppUtils.asByteArray(pathHex);
	}

	/***
	 * ICONSET_ID　リトルエンディアン変換
	 */
	private int convertIconSetId(byte[] data) {
		String str = AppUtils.byteToString(data);
		List<String> dataList = new ArrayList<String>();
		dataList.add(str.substring(0, 16));
		dataList.add(str.substring(16, 32));
		String idStr = dataList.get(1).substring(14, 16) + dataList.get(1).substring(12, 14) + dataList.get(1).substring(10, 12) + dataList.get(1).substring(8, 10);
		idStr = "0x" + idStr;
		return Integer.decode(idStr);
	}

	/**
	 * Percentage cut down to a whole percent: sendCnt 37 of 50 gives 0.74 and so "74". At or above
	 * 100, the last lower value is repeated. The remaining time is updated with each call.
	 */
	private String calcPercent(int sendCnt) {

		BigDecimal sendCntB = new BigDecimal(sendCnt);
		BigDecimal maxCntB = new BigDecimal(SEND_BLE_CMD_MAX_CNT);

		int calcPercentFromDb = Integer.parseInt(sendCntB.divide(maxCntB, 2, BigDecimal.ROUND_DOWN)
				.multiply(new BigDecimal(100)).setScale(0).toString());

		String sendPercent;

		if(calcPercentFromDb >= 100){
			sendPercent = Integer.toString(beforePercent);
		} else {
			sendPercent = sendCntB.divide(maxCntB, 2, BigDecimal.ROUND_DOWN)
					.multiply(new BigDecimal(100)).setScale(0).toString();
			beforePercent = calcPercentFromDb;
		}

		sendDialog.setTextRemainTime(calcRemainTime(sendPercent));

		return sendPercent;
	}

	/**
	 * アイコンセット転送の残り時間の算出
	 */
	private String calcRemainTime(String percentage) {

		BigDecimal percentageB = new BigDecimal(percentage);

		BigDecimal maxRemainTimeB = new BigDecimal(sendBleMaxRemainTime);

		int calcTime = sendBleMaxRemainTime - Integer.parseInt(maxRemainTimeB.divide(new BigDecimal(100), 2, BigDecimal.ROUND_UP)
				.multiply(percentageB).setScale(0, 0).toString());
		String timeText = "";
		if (calcTime <= 0) {
			timeText = "00:00:00";
		} else {
			// Seconds as hh:mm:ss, so 3725 gives 01:02:05.
			timeText = String.format("%02d:%02d:%02d", calcTime / 3600, calcTime % 3600 / 60, calcTime % 60);
		}

		return timeText;
	}

	/***
	 * アイコンセット転送状態・世代IDの更新
	 *
	 * @param sendFlg
	 * @param iconsetId
	 */
	private void updateIconTransferInfoDB(int sendFlg, int iconsetId) {

		SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();

		String sql = " UPDATE " + IconTransferInfo.TABLE_NAME + " SET "
				+ IconTransferInfo.Column.SEND_FLG.getColumnName() + " = ? " + " , " + IconTransferInfo.Column.ICONSET_ID.getColumnName() + " = ?";

		SQLiteStatement stmt = db.compileStatement(sql);

		stmt.bindLong(1, sendFlg);
		stmt.bindLong(2, iconsetId);

		stmt.execute();

		db.close();

	}

	/***
	 * アイコンセット転送時イメージ送信フラグの更新
	 *
	 * @param flg
	 */
	private void updateIconTransferInfoDBSendImageFlg(int flg) {

		SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();

		String sql = " UPDATE " + IconTransferInfo.TABLE_NAME + " SET " + IconTransferInfo.Column.SEND_IMAGE_FLG.getColumnName() + " = ? ";

		SQLiteStatement stmt = db.compileStatement(sql);

		stmt.bindLong(1, flg);

		stmt.execute();

		db.close();

	}

	/**
	 *
	 * IconTransferInfoのDB情報の取得。
	 *
	 * @return true 送信フラグが1の場合
	 */
	private boolean SelectIconTransferInfoDB() {

		SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

		boolean iconTransferInfoDB = false;

		String sql = "SELECT "
				+ IconTransferInfo.Column.SEND_FLG.getColumnName()
				+ ", " + IconTransferInfo.Column.ICONSET_ID.getColumnName()
				+ ", " + IconTransferInfo.Column.LOGIN_HISTORY.getColumnName()
				+ " FROM " + IconTransferInfo.TABLE_NAME;

		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null && cursor.getCount() > 0
				&& cursor.getColumnCount() >= 3) {
			cursor.moveToFirst();
			if (cursor.getInt(0) == 1) {
				iconTransferInfoDB = true;
			} else {
				iconTransferInfoDB = false;
			}

			iconSetIdResume = cursor.getInt(1);
			loginHistory = cursor.getInt(2);

			cursor.close();

		}

		db.close();

		return iconTransferInfoDB;

	}

	/**
	 * Before a send, checks whether any device is still in image-write mode. If none is,
	 * checkIconSet continues the send. If one is, the user may cancel the PC transfer: that
	 * re-checks the devices, turns write mode off on all of them and, after confirmation, shows
	 * the default list and runs default send 5.
	 */
	private void CheckImageWriteMode() {
		final ArrayList<DeviceEntity> mDeviceList;

		mDeviceList = new ArrayList<DeviceEntity>(mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).values());

		sendPcCancelDialog = 0;
		dialog = mobileApplication.getDialog();
		dialog.setTargetFragment(this, 0);

		dialog.setTextContent(getString(R.string.str_dialog_processing));
		dialog.setAllVisible(false);
		dialog.show(getFragmentManager(), "tag");

		startCheckWriteMode(mDeviceList, 0, false, new AppCallbackImpl(this) {

			// The second flag, named cancelFlg here, shadows the field and means some device
			// reported image-write mode on.
			@Override
			public void onAllCompletedImpl(boolean hasError, boolean cancelFlg) {

				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();

						if (!hasError) {

							if (!cancelFlg) {
								checkIconSet();
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle("");
								builder.setMessage(getResources().getString(R.string.str_InformationFragment_transfer_pc_cancel_ques));
								builder.setPositiveButton(getString(R.string.caption_yes),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {

												// SendIconType stays PC_CANCEL after this, until the
												// next send choice sets it.
												SendIconType = SEND_ICON_TYPE_PC_CANCEL;
												startCheckWriteMode(mDeviceList, 0, false, new AppCallbackImpl(InformationFragment.this) {

													@Override
													public void onAllCompletedImpl(boolean hasError, boolean bImageWriteMode) {

														if (bImageWriteMode) {

															if (mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_NOTIFICATION)) {

																final ArrayList<DeviceEntity> mDeviceList2 = new ArrayList<DeviceEntity>(mobileApplication
																		.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_NOTIFICATION).values());

																startCancelWriteMode(mDeviceList2, 0, new AppCallbackImpl(InformationFragment.this) {

																	@Override
																	public void onAllCompletedImpl(boolean hasError) {

																		if (!hasError) {
																			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
																			builder.setTitle("");
																			builder.setMessage(getResources().getString(R.string.str_InformationFragment_transfer_pc_cancel));
																			builder.setPositiveButton(getString(R.string.caption_yes),
																					new DialogInterface.OnClickListener() {

																						@Override
																						public void onClick(DialogInterface dialog, int which) {

																							changeDefaultList();

																							if (switchNotification.isChecked()) {
																								btnTransfer
																										.setEnabled(true);
																								btnTransfer
																										.setEnabled(true);
																								listIconSet.setEnabled(true);
																								listApp.setEnabled(true);
																							} else {
																								btnTransfer
																										.setEnabled(false);
																								btnTransfer
																										.setEnabled(false);
																								listIconSet.setEnabled(false);
																								listApp.setEnabled(false);
																							}

																							doDefaultSend(mDeviceList2, 5);
																							return;
																						}
																					});
																			builder.show().setCanceledOnTouchOutside(false);
																		} else {
																			mobileApplication.showAlert(getActivity(),
																					R.string.str_message_ble_error);
																			if (switchNotification.isChecked()) {
																				btnTransfer
																						.setEnabled(true);
																				btnTransfer
																						.setEnabled(true);
																				listIconSet.setEnabled(true);
																				listApp.setEnabled(true);
																			} else {
																				btnTransfer
																						.setEnabled(false);
																				btnTransfer
																						.setEnabled(false);
																				listIconSet.setEnabled(false);
																				listApp.setEnabled(false);
																			}
																		}
																	}

																});
															} else {
																mobileApplication.showAlert(
																		mActivity, R.string.str_message_ble_error);
																if (switchNotification.isChecked()) {
																	btnTransfer
																			.setEnabled(true);
																	btnTransfer
																			.setEnabled(true);
																	listIconSet.setEnabled(true);
																	listApp.setEnabled(true);
																} else {
																	btnTransfer
																			.setEnabled(false);
																	btnTransfer
																			.setEnabled(false);
																	listIconSet.setEnabled(false);
																	listApp.setEnabled(false);
																}
															}
														}
													}
												});
											}
										});
								builder.setNegativeButton(getString(R.string.caption_no),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if (switchNotification.isChecked()) {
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
										});
								builder.show().setCanceledOnTouchOutside(false);
							}
						} else {
							dialog.dismiss();
							mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);

							if (switchNotification.isChecked()) {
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
	 * Stops at the first device in image-write mode and reports (false, true). Inside the
	 * callback, cancelFlg is the callback's own parameter, meaning write mode is on, not the
	 * field.
	 */
	private void startCheckWriteMode(final ArrayList<DeviceEntity> list,
									 final int index, final boolean cancelFlg, final AppCallbackImpl callback) {

		if (list.size() == index) {
			callback.onAllCompleted(false, false);
			return;
		}

		AppCallbackImpl localCallback = new AppCallbackImpl(this) {
			@Override
			public void onAllCompletedImpl(boolean hasError, boolean cancelFlg) {

				if (!hasError) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (cancelFlg) {
								callback.onAllCompleted(false, true);
							} else {
								startCheckWriteMode(list, index + 1, cancelFlg, callback);
							}
						}
					});
				} else {
					callback.onAllCompleted(true, false);
				}
			}
		};

		getImageWriteMode(list.get(index), localCallback);
	}

	/**
	 * Reads command 8; only the value 1 counts as on. An error gives (true, false).
	 */
	private void getImageWriteMode(DeviceEntity device, final AppCallbackImpl endCallback) {

		mobileApplication.getAppDeviceManager().getDeviceData(device, (short) -234, (short) 8, new DeviceCallbackImpl(this) {

			@Override
			public void onGetCompletedImpl(DeviceEvent event) {

				BLEResponse response = event.getResponse();
				BLEError error = response.getError();
				int value = response.getValue();

				if (error == null) {
					if (value == IMAGE_WRITE_MODE_ON) {
						endCallback.onAllCompleted(false, true);
					} else {
						endCallback.onAllCompleted(false, false);
					}
				} else {
					endCallback.onAllCompleted(true, false);
				}
			}
		});
	}

	/**
	 * Stops at the first device whose free area is all 0xFF.
	 */
	private void checkFactoryApplicationFreeArea(final ArrayList<DeviceEntity> list,
												 final int index, final AppCallbackImpl callback) {

		if (list.size() == index) {
			callback.onAllCompleted(false, false);
			return;
		}

		AppCallbackImpl localCallback = new AppCallbackImpl(this) {
			@Override
			public void onAllCompletedImpl(boolean hasError,
										   boolean isFreeAreaCheck) {

				if (!hasError) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isFreeAreaCheck) {
								callback.onAllCompleted(false, true);
							} else {
								checkFactoryApplicationFreeArea(list,
										index + 1, callback);
							}
						}
					});
				} else {
					callback.onAllCompleted(true, false);
				}
			}
		};

		getFactoryApplicationFreeArea(list.get(index), localCallback);
	}

	/**
	 * (short) -254 with 80 is 0xFF02/0x50, the area that startClearFreeArea and setAuthentication
	 * write. A null payload or an error gives (true, false).
	 */
	private void getFactoryApplicationFreeArea(DeviceEntity device,
											   final AppCallbackImpl endCallback) {

		mobileApplication.getAppDeviceManager().getDeviceData(device,
				(short) -254,
				(short) 80,
				new DeviceCallbackImpl(this) {
					@Override
					public void onGetCompletedImpl(DeviceEvent event) {

						BLEResponse response = event.getResponse();
						BLEError error = response.getError();
						byte[] value = response.getData();
						if (value != null) {

							// Compared as upper-case hex, so lower-case output from byteToString
							// still matches.
							String hexData = AppUtils.byteToString(value);
							hexData = hexData.toUpperCase();
							if (error == null) {
								if (hexData.equals(FACTORY_FREE_AREA_MOBILE)) {
									endCallback.onAllCompleted(false, true);
								} else {
									endCallback.onAllCompleted(false, false);
								}
							}
							else {
								endCallback.onAllCompleted(true, false);
							}

						} else {
							endCallback.onAllCompleted(true, false);
						}
					}
				});
	}

	/**
	 * Like getImageWriteMode but without an error path: a reply is judged by its value alone.
	 */
	private void getDefaultImageWriteMode(DeviceEntity device,
										  final AppCallbackImpl endCallback) {

		mobileApplication.getAppDeviceManager().getDeviceData(device,
				(short) -234, (short) 8,
				new DeviceCallbackImpl(this) {
					@Override
					public void onGetCompletedImpl(DeviceEvent event) {

						BLEResponse response = event.getResponse();
						BLEError error = response.getError();
						int value = response.getValue();
						if (value == IMAGE_WRITE_MODE_ON) {
							endCallback.onAllCompleted(false, true);
						}
						else {
							endCallback.onAllCompleted(false, false);
						}
					}
				});
	}



    /**
     * Chooses by SendIconType the 16 bytes written to the free area. A phone send writes sixteen
     * 0xFF bytes for SET and zeros for CLEAR. A PC send writes four zero bytes, the icon-set ID
     * little-endian, and the mobile ID padded to 16 hex characters. PC_CANCEL writes zeros and
     * takes the cancel path.
     */
    private void setAuthentication(final DeviceEntity entity,final AppCallbackImpl endCallback,int Flg){

        ByteBuffer buf = ByteBuffer.allocate(16);

        if(SendIconType == SEND_ICON_TYPE_MOBILE){

            if(Flg == AUTHENTIFICATION_SET)
                buf.put(AppUtils.asByteArray(FACTORY_FREE_AREA_MOBILE));
            else
                buf.put(AppUtils.asByteArray(FACTORY_FREE_AREA_CLEAR));

            setFactoryApplicationFreeArea(entity, endCallback, buf.array(),Flg);

        }else if(SendIconType == SEND_ICON_TYPE_PC){

            byte[] mobileIDHex = AppUtils.asByteArray(AppUtils.zeroFillString(16, mobileApplication.getMobileID()));
            String iconSetIDHex = AppUtils.zeroFillString(8, Integer.toHexString(iconSetId));
            byte[] applicationIDHex = AppUtils.asEndianByteArray("00000000");
            byte[] iconSetIDHexArray = AppUtils.asEndianByteArray(iconSetIDHex);

            buf.put(applicationIDHex);
            buf.put(iconSetIDHexArray);
            buf.put(mobileIDHex);

            setFactoryApplicationFreeArea(entity, endCallback, buf.array(),Flg);

        }else if(SendIconType == SEND_ICON_TYPE_PC_CANCEL){

            buf.put(AppUtils.asByteArray(FACTORY_FREE_AREA_CLEAR));

            setFactoryApplicationFreeAreaCancel(entity, endCallback, buf.array());

        }

    }

    /**
     * After the write, CLEAR finishes the device and SET goes on to read the device's icon set.
     */
    private void setFactoryApplicationFreeArea(final DeviceEntity entity,final AppCallbackImpl endCallback,byte[] set, final int Flg) {

            mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) 0xFF02, (short) 0x50, set, new DeviceCallbackImpl(this) {
                @Override
                public void onSetCompletedImpl(DeviceEvent ev) {
                    BLEResponse response_start = ev.getResponse();
                    BLEError err_start = response_start.getError();
                    if (err_start != null) {
                        if(!cancelFlg) {
                            mobileApplication.showBLEErrorAlert(getActivity(), err_start);
                        }
                    }
                }

                @Override
                public void onBLEErrorImpl(final DeviceEvent ev) {
                    final BLEResponse response = ev.getResponse();

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final BLEError err = response.getError();
                            if(!cancelFlg) {
                                mobileApplication.showBLEErrorAlert(getActivity(), err);
                            }
                        }
                    });
                }

                @Override
                public void onAllCompletedImpl(DeviceCompletedEvent ev) {

                    if(!ev.isError()){

                        if(Flg == AUTHENTIFICATION_CLEAR) {
                            endCallback.onAllCompleted(false);
                        }else{
                            checkSendPopupIconSetIndex(entity, endCallback);
                        }

                    }else{
                        endCallback.onAllCompleted(true);
                    }


                }
            });

    }

    /**
     * Writes zeros to the area, then turns write mode off, which in turn sets notifications off.
     */
    private void setFactoryApplicationFreeAreaCancel(final DeviceEntity entity,final AppCallbackImpl endCallback,byte[] set) {

        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) 0xFF02, (short) 0x50, set, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent ev) {
                BLEResponse response_start = ev.getResponse();
                BLEError err_start = response_start.getError();
                if (err_start != null) {
                    if(!cancelFlg) {
                        mobileApplication.showBLEErrorAlert(getActivity(), err_start);
                    }
                }
            }

            @Override
            public void onBLEErrorImpl(final DeviceEvent ev) {
                final BLEResponse response = ev.getResponse();

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final BLEError err = response.getError();
                        if(!cancelFlg) {
                            mobileApplication.showBLEErrorAlert(getActivity(), err);
                        }
                    }
                });
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent ev) {

                if(!ev.isError()){

                    sendCancelImageWriteMode(entity, endCallback);
                }else{
                    endCallback.onAllCompleted(true, false);
                }

            }
        });

    }

    /**
     * Quiet variant used by startClearFreeArea; only the completion event's error state is
     * reported.
     */
    private void setFreeAreaCancel(final DeviceEntity entity,final AppCallbackImpl endCallback,byte[] set) {

            mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) 0xFF02, (short) 0x50, set, new DeviceCallbackImpl(this) {

                @Override
                public void onSetCompletedImpl(DeviceEvent ev) {
                    BLEResponse response_start = ev.getResponse();
                    BLEError err_start = response_start.getError();
                }

                @Override
                public void onAllCompletedImpl(DeviceCompletedEvent ev) {

                    if(!ev.isError()){

                        endCallback.onAllCompleted(false);
                    }else{
                        endCallback.onAllCompleted(true);
                    }


                }

            });

    }

    /**
     * Turns write mode off (command 0x08, value 0), then sets notifications off.
     */
    public void sendCancelImageWriteMode(final DeviceEntity entity, final AppCallbackImpl endCallback){

        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) 0xFF16, (short) 0x08, new byte[]{0x00}, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent ev) {
                BLEResponse response_start = ev.getResponse();
                BLEError err_start = response_start.getError();
                if (err_start != null) {
                    if(!cancelFlg) {
                        mobileApplication.showBLEErrorAlert(getActivity(), err_start);
                    }
                }
            }

            @Override
            public void onBLEErrorImpl(final DeviceEvent ev) {
                final BLEResponse response = ev.getResponse();

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final BLEError err = response.getError();
                        if(!cancelFlg) {
                            mobileApplication.showBLEErrorAlert(getActivity(), err);
                        }
                    }
                });
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent ev) {

                if(!ev.isError()){

                    sendCancelNotification(entity,endCallback,false);
                }else{
                    endCallback.onAllCompleted(true, false);
                }

            }
        });


    }

    /**
     * Writes the notification byte. Success reports (false, true) and an error (true, false).
     * Errors are shown only for the main monitor, and not after a cancel.
     */
    private void sendCancelNotification(final DeviceEntity entity,final AppCallbackImpl endCallback, final boolean flag){

        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) 0xFF16, (short) 0x02, new byte[]{(byte) (flag ? 0x01 : 0x00)}, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent ev) {

                BLEResponse response = ev.getResponse();
                boolean mainMon = ev.isMainMonitor();
                final BLEError err = response.getError();

                if (err != null) {
                    // Not show error dialog for unchecked monitor except main monitor.
                    if (mainMon) {
                        if(!cancelFlg){
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mobileApplication.showBLEErrorAlert(getActivity(), err);
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent ev) {

                if(!ev.isError()){
                    endCallback.onAllCompleted(false,true);
                }else{
                    endCallback.onAllCompleted(true, false);
                }
            }

            @Override
            public void onBLEErrorImpl(final DeviceEvent ev) {
                final BLEResponse response = ev.getResponse();

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final BLEError err = response.getError();
                        if(!cancelFlg) {
                            mobileApplication.showBLEErrorAlert(getActivity(), err);
                        }
                    }
                });
            }
        });
    }

    /**
     * Writes write mode 0 to each device in turn.
     */
    private void startCancelWriteMode(final ArrayList<DeviceEntity> list,final int index,final AppCallbackImpl endCallback) {

        if (list.size() == index) {
            //終了
            endCallback.onAllCompleted(false);
        } else {

            final AppCallbackImpl callback = new AppCallbackImpl(this) {

                @Override
                public void onAllCompletedImpl(boolean isError) {

                    if (!isError) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startCancelWriteMode(list, index + 1, endCallback);
                            }
                        });
                    }else{
                        endCallback.onAllCompleted(true);
                    }

                }
            };

            //対象Deviceの画像書き込みモードOFF
            sendImageWriteOFFMode(list.get(index), callback, (short) 0x00);

        }
    }

    /**
     * Writes the given mode; only the completion event's error state is reported.
     */
    public void sendImageWriteOFFMode(DeviceEntity entity, final AppCallbackImpl endCallback, final short mode){

        mobileApplication.getAppDeviceManager().setDeviceData(entity, DeviceManager.TARGET_NOTIFICATION, (short) 0xFF16, (short) 0x08, new byte[]{(byte)mode}, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent response) {
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent ev) {

                if(!ev.isError()){
                    endCallback.onAllCompleted(false);
                }else{
                    endCallback.onAllCompleted(true);
                }

            }
        });

    }

    /**
     * Returning false lets the activity handle the back key normally.
     */
    @Override
    public boolean onBackKeyPressed() {
        // not handled event
        return false;
    }

    /**
     * Posts getItemDetailList for one purchase (item ID, signed data and signature) and stores the
     * rows it returns. The background part returns null on any exception and "" for a reply that
     * is not 200.
     */
    public class AsyncHttpRequest extends AsyncTask<String, Void, String> {

        /**
         * バックグランド処理
         *
         * @param params
         *            item_id, signed_data, signature
         * @return Json形式の文字列
         * @see AsyncTask#doInBackground(Object[])
         */
        @Override
        protected String doInBackground(String... params) {

            HttpsURLConnection con = null;

            String response = "";

            try {

                // 接続開始
                URL url = new URL(getResources().getString(R.string.str_url_item));
                con = (HttpsURLConnection) url.openConnection();
                con.setRequestMethod("POST"); // HTTPメソッド
                con.setConnectTimeout(60000); // 接続タイムアウト
                con.setReadTimeout(180000); // データ取得タイムアウト
                con.setDoInput(true); // 入力を許可
                con.setDoOutput(true); // 出力を許可
                con.setRequestProperty("X-Requested-With", "xmlHttpRequest");
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                // 接続
                con.connect();

                JSONObject jsonobj = new JSONObject();
                jsonobj.put("call_methode", "getItemDetailList");
                jsonobj.put("os_type","Android");
                jsonobj.put("signed_data",params[1]);
                jsonobj.put("signature",params[2]);
                jsonobj.put("item_id",params[0]);

                DataOutputStream os = new DataOutputStream(con.getOutputStream());
                os.write(jsonobj.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                // レスポンス取得
                int status = con.getResponseCode();

                BufferedReader reader;
                if (status == HttpURLConnection.HTTP_OK) { // 200

                    StringBuffer buffer = new StringBuffer();
                    reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    response = buffer.toString();
                } else {
                    // 接続エラー
                }

            } catch (SocketTimeoutException ste) {
                return null;
            } catch (Exception e) {
                return null;
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            return response;
        }

        /**
         * 終了後の処理。
         *
         * @param jsonStr
         *            doInBackgroundのreturn値
         * @see AsyncTask#onPostExecute(Object)
         */
        @Override
        protected void onPostExecute(String jsonStr) {

            if(!canContinue()) {
                return;
            }

            final List<String> itemId = new ArrayList<>();
            final List<String> id = new ArrayList<>();
            final List<String> dataType  = new ArrayList<>();
            final List<String> dataIndex = new ArrayList<>();
            final List<String> data= new ArrayList<>();
            final List<String> animationType= new ArrayList<>();
            final List<String> customAnimation= new ArrayList<>();
            final List<byte[]> iconLayout= new ArrayList<>();
            final List<String> checksum= new ArrayList<>();

            // null shows a server error and builds the lists from the database; an empty reply
            // does nothing further.
            if (jsonStr != null) {
                if (!jsonStr.equals("")) {
                    try {

                    // The reply is a JSON array with one object per detail row.
                    JSONArray json = new JSONArray(jsonStr);
                    int len = json.length();
                    for (int i = 0; i < len; i++) {

                        JSONObject item = json.getJSONObject(i);
                        // getString throws JSONException for a missing key, so an incomplete row
                        // ends parsing in the catch below.
                        if(item.getString("item_id") != null){
                            itemId.add(item.getString("item_id"));
                            id.add(item.getString("id"));
                            dataType.add(item.getString("data_type"));
                            dataIndex.add(item.getString("data_index"));
                            data.add(item.getString("data"));

                            animationType.add(item.getString("animation_type"));
                            customAnimation.add(item.getString("custom_animation"));

                            iconLayout.add(AppUtils.asByteArray(item.getString("icon_layout")));
                            checksum.add(item.getString("checksum"));

                        }
                    }

                    } catch (JSONException exe) {

                        mobileApplication.showAlert(getActivity(), R.string.str_MainActivity_cannotConnect_WebServer);
                        dialog.dismiss();

                        setListItem();
                    }

                    // All rows of one reply belong to one item, so the first item_id names the
                    // purchase row. Once the stored count reaches the started count, the device
                    // reads begin.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(itemId.size() != 0) {

                                insertPurchase(itemId.get(0));
                                insertPurchaseDetail( itemId,  id,  dataType,  dataIndex,  data,  animationType,   customAnimation, iconLayout,  checksum);

                                restoreEndCount++;
                                if(restoreEndCount == restoreStartCount){
                                    startDataGet();
                                }
                            }
                        }
                    });



                }
            } else {

                AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());

                alertDlg.setTitle("");

                alertDlg.setMessage(getResources().getString(R.string.str_MainActivity_cannotConnect_WebServer));
                alertDlg.setPositiveButton(R.string.caption_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                );

                // 表示
                alertDlg.show().setCanceledOnTouchOutside(false);

                dialog.dismiss();
                setListItem();

            }
        }
    }

    /**
     * Posts the mobile ID and the purchased set list. Status 1 and 2 show different alerts unless
     * a server error was already flagged. A null reply shows an error and rebuilds the lists.
     */
    public class AsyncHttpSetPurchaseDataRequest extends AsyncTask<Uri.Builder, Void, String> {

        /** HTTPレスポンス */
        private String jsonValue;

        /**
         * バックグランド処理
         *
         * @param builders
         *            未使用
         * @return Json形式の文字列
         * @see AsyncTask#doInBackground(Object...)
         */
        @Override
        protected String doInBackground(Uri.Builder... builders) {


            HttpsURLConnection con = null;

            try {

                // 接続開始
                URL url = new URL(getResources().getString(R.string.str_url_purchase_data));
                con = (HttpsURLConnection) url.openConnection();
                con.setRequestMethod("POST"); // HTTPメソッド
                con.setConnectTimeout(60000); // 接続タイムアウト
                con.setReadTimeout(180000); // データ取得タイムアウト
                con.setDoInput(true); // 入力を許可
                con.setDoOutput(true); // 出力を許可
                con.setRequestProperty("X-Requested-With", "xmlHttpRequest");
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                // 接続
                con.connect();

                JSONObject jsonobj = new JSONObject();
                jsonobj.put("call_methode", "setPurchaseData");
                jsonobj.put("mobile_id",mobileID);
                jsonobj.put("purchased_iconset",purchasedIconset);

                DataOutputStream os = new DataOutputStream(con.getOutputStream());
                os.write(jsonobj.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                // レスポンス取得
                int status = con.getResponseCode();

                BufferedReader reader;
                if (status == HttpURLConnection.HTTP_OK) { // 200

                    StringBuffer buffer = new StringBuffer();
                    reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    jsonValue = buffer.toString();
                } else {
                    // 接続エラー
                }

            } catch (SocketTimeoutException ste) {
                return null;
            } catch (Exception e) {
                return null;
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }

            return jsonValue;
        }

        /**
         * 終了後の処理。
         *
         * @param jsonStr
         *            doInBackgroundのreturn値
         * @see AsyncTask#onPostExecute(Object)
         */
        @Override
        protected void onPostExecute(String jsonStr) {

            if(!canContinue()) {
                return;
            }

            try {

                if (jsonStr != null) {
                    if (!jsonStr.equals("")) {
                        try {

                            JSONObject jsonObj = new JSONObject(jsonStr);

                            if (jsonObj.getString("status") != null) {
                                String status = jsonObj.getString("status");

                                // The status arrives as text and is parsed as an integer; 0 needs
                                // no action.
                                if (Integer.parseInt(status) == SET_PURCHASE_STATUS_SUCCESS) {

                                } else if(Integer.parseInt(status) == SET_PURCHASE_STATUS_FAILED){

                                    if (!SERVER_ERROR_FLG) {
                                        mobileApplication.showAlert(getActivity(), R.string.str_MainActivity_cannotConnect_WebServer);
                                    }

                                } else if(Integer.parseInt(status) == SET_PURCHASE_NOT_FOUND_FAILED){

                                    if (!SERVER_ERROR_FLG) {
                                        mobileApplication.showAlert(getActivity(), R.string.str_InformationFragment_mobile_id_not_found);
                                    }
                                }
                            }
                        } catch (JSONException exe) {

                            if (!SERVER_ERROR_FLG) {
                                mobileApplication.showAlert(getActivity(), R.string.str_MainActivity_cannotConnect_WebServer);
                            }

                        }  catch (Exception exe) {

                            if (!SERVER_ERROR_FLG) {
                                mobileApplication.showAlert(getActivity(), R.string.str_MainActivity_cannotConnect_WebServer);
                            }
                        }
                    }
                } else {

                    mobileApplication.showAlert(getActivity(), R.string.str_MainActivity_cannotConnect_WebServer);
                    dialog.dismiss();
                    setListItem();
                }
            }catch  (Exception exe) {

                    // Failures outside the inner handlers only set the server error flag.
                    SERVER_ERROR_FLG = true;

            }
        }
    }

    /**
     * Downloads the catalogue (getItemList), then the store texts and thumbnails. A refused
     * connection returns "" and sets the server error flag on the UI thread; other failures return
     * null.
     */
    public class AsyncHttpItemRequest extends AsyncTask<Uri.Builder, Void, String> {

        private int count; // グループ内の画像の取得数


        @Override
        protected String doInBackground(Uri.Builder... params) {
            HttpsURLConnection connection = null;
            String result = "";
            // 接続失敗時はUIスレッドでエラーフラグを立てる
            boolean connectFailed = false;

            try {

                connection = (HttpsURLConnection) new URL(getResources().getString(R.string.str_url_item)).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(180000);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // HTTP ヘッダーを設定
                connection.setRequestProperty("X-Requested-With", "xmlHttpRequest");

                connection.connect();

                // Server側に送るパラメータ（HTTP POST BODY）
                JSONObject postParam = new JSONObject();
                postParam.put("call_methode", "getItemList");


                // POST送信
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                out.write(postParam.toString().getBytes("UTF-8"));
                out.flush();
                out.close();

                int status = connection.getResponseCode();

                if (status == HttpsURLConnection.HTTP_OK) {
                    String inputLine;
                    StringBuffer response = new StringBuffer();
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    result = response.toString();
                }

            } catch (SocketTimeoutException ste) {
                return null;
            } catch (ConnectException co) {
                connectFailed = true;
                return result;
            } catch (IOException io) {
                return null;
            } catch (JSONException e) {

                return null;
            } catch (Exception e) {
                // Any other exception sets the static flag directly from the background thread and
                // returns "".
                SERVER_ERROR_FLG = true;
                return result;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // The flag is set through the UI thread only while the activity is still attached.
                if (InformationFragment.this.mActivity != null) {
                    final boolean setServerError = connectFailed;
                    InformationFragment.this.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (setServerError) {
                                SERVER_ERROR_FLG = true;
                            }
                        }
                    });
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            if (!canContinue()) {
                return;
            }

            try {
                // Parses each item's IDs and its thumbnail list keyed by group index. It then
                // reads store texts from billing for each item, synchronously on the UI thread,
                // and starts the thumbnail downloads.
                if (result != null) {
                    if (!result.equals("")){
                        itemIdServerList = new ArrayList<String>();
                        productIdServerMap = new TreeMap<>();
                        itemNameServerMap = new TreeMap<>();
                        licenceServerMap = new TreeMap<>();
                        file1ServerMap = new TreeMap<>();
                        file2ServerMap = new TreeMap<>();
                        bitmap1ServerMap = new TreeMap<>();
                        bitmap2ServerMap = new TreeMap<>();
                        file1DefaultServerMap = new TreeMap<>();
                        file2DefaultServerMap = new TreeMap<>();

                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            int length = jsonArray.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                String itemId = jsonObject.getString("item_id");
                                String androidProductId = jsonObject.getString("android_product_id");
                                String itemName1 = jsonObject.getString("item_name");
                                String licenseSource = jsonObject.getString("license_source");


                                itemIdServerList.add(itemId);
                                productIdServerMap.put(itemId, androidProductId);
                                itemNameServerMap.put(itemId, itemName1);
                                licenceServerMap.put(itemId, licenseSource);

                                // thumbnail is itself a JSON array stored as a string, so it is
                                // parsed a second time.
                                JSONArray thumbnailArray = new JSONArray(jsonObject.getString("thumbnail"));
                                TreeMap<String, String> thumbnailFileNameMap = new TreeMap<>();
                                TreeMap<String, String> thumbnail2FileNameMap = new TreeMap<>();

                                int lengthOfThumbnail = thumbnailArray.length();
                                for (int j = 0; j < lengthOfThumbnail; j++) {
                                    JSONObject thumbnailObject = thumbnailArray.getJSONObject(j);
                                    String groupIndex = thumbnailObject.getString("group_index");
                                    String file_name1 = thumbnailObject.getString("file_name1");
                                    String file_name2 = thumbnailObject.getString("file_name2");

                                    thumbnailFileNameMap.put(groupIndex, file_name1);
                                    thumbnail2FileNameMap.put(groupIndex, file_name2);
                                }

                                file1ServerMap.put(itemId, thumbnailFileNameMap);
                                file2ServerMap.put(itemId, thumbnail2FileNameMap);
                            }
                        } catch (JSONException e) {
                            mobileApplication.showAlert(InformationFragment.this.getActivity(), R.string.str_MainActivity_cannotConnect_WebServer);
                            dialog.dismiss();
                            setListItem();
                        }

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Store texts are read only when the catalogue has items;
                                // thumbnails are requested either way.
                                if(itemIdServerList.size() != 0) {
                                    titleStoreMap = new TreeMap<>();
                                    descriptionStoreMap = new TreeMap<>();
                                    priceStoreMap = new TreeMap<>();

                                    for (int k = 0; k < itemIdServerList.size(); k++) {
                                        String itemId = itemIdServerList.get(k);
                                        String productId = productIdServerMap.get(itemId);
                                        getStoreIconData(itemId, productId);
                                    }
                                }
                                getImage();
                            }
                        });
                    }

                } else {

                    mobileApplication.showAlert(InformationFragment.this.getActivity(), R.string.str_MainActivity_cannotConnect_WebServer);
                    dialog.dismiss();
                    setListItem();
                }
            } catch (Exception e) {
                // Any failure while handling the catalogue flags a server error and goes straight
                // to reading the devices.
                SERVER_ERROR_FLG = true;
                startDataGet();
            }
        }


        /**
         * Requests thumbnails 0-4 of every item by their file_name2, recording the order of the
         * requests in the two lists.
         */
        private void getImage(){
            file2Map = new HashMap<>();
            file2Map2 = new TreeMap<>();
            image2List = new ArrayList<>();
            setItemCount = 0;

            itemIdList = new ArrayList<>();
            itemGroupIdList = new ArrayList<>();

            for (int j = 0; j < itemIdServerList.size();j++) {
                for (int i = 0; i < 5; i++) {

                    itemIdList.add(itemIdServerList.get(j));
                    itemGroupIdList.add(i);

                    String url1 = getResources().getString(R.string.str_url) + file2ServerMap.get(itemIdServerList.get(j)).get(Integer.toString(i));
                    // execute() runs on AsyncTask's serial executor, so the results arrive in
                    // request order and setImageLayout can pair each bitmap with setItemCount.
                    new AsyncHttpGetImageRequest().execute(url1);
                }
            }
        }

        /**
         * Groups every five bitmaps into one list for the item: counts 0-3 append, count 4
         * appends, resets and starts a new list. file2Map gets a fresh one-entry map for each
         * bitmap, so it ends up holding only each item's last group.
         */
        private void setImageLayout(Bitmap bitmap) {

            HashMap<Integer, Bitmap> map2 = new HashMap<>();
            map2.put(itemGroupIdList.get(setItemCount), bitmap);
            file2Map.put(itemIdList.get(setItemCount), map2);

            if (count <= 3) {
                image2List.add(bitmap);
                file2Map2.put(itemIdList.get(setItemCount), image2List);
                setItemCount = setItemCount + 1;
                count = count + 1;

            } else if (count == 4) {
                count = 0;
                image2List.add(bitmap);
                file2Map2.put(itemIdList.get(setItemCount), image2List);
                setItemCount = setItemCount + 1;
                image2List = new ArrayList<>();
            }
        }

        /**
         * Reads the title, description and price of one product from billing. If the title
         * contains a fixed bracketed suffix, it is cut at the suffix's last occurrence. Failures
         * are rethrown.
         */
        private void getStoreIconData(String itemId,String productId) {


            ArrayList<String> skuList = new ArrayList<String>();
            skuList.add(productId);
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);


            try {
                Bundle skuDetails = mService.getSkuDetails(3, getActivity().getPackageName(), "inapp", querySkus);
                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    for (String thisResponse : responseList) {
                        try {
                            JSONObject object = new JSONObject(thisResponse);
                            String title = object.getString("title");
                            if (title.contains("(G-Ignition Mobile)")) {
                                title = title.substring(0, title.lastIndexOf("(G-Ignition Mobile)"));
                            }
                            String description = object.getString("description");
                            String price = object.getString("price");
                            titleStoreMap.put(itemId, title);
                            descriptionStoreMap.put(itemId, description);
                            priceStoreMap.put(itemId, price);
                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException:" + e);
                            throw new RuntimeException(e);
                        }
                    }
                }
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException:" + e);
                throw new RuntimeException(e);
            }
        }


        /**
         * Downloads one bitmap. A timeout returns null; other failures flag a server error and
         * return null.
         */
        public class AsyncHttpGetImageRequest extends AsyncTask<String, Void, Bitmap> {
            @Override
            protected Bitmap doInBackground(String... params) {
                HttpsURLConnection connection = null;
                Bitmap bitmap = null;
                try {
                    connection = (HttpsURLConnection) new URL(params[0]).openConnection();
                    connection.setDoInput(true);
                    connection.setConnectTimeout(60000);
                    connection.setReadTimeout(180000);
                    connection.connect();

                    bitmap = BitmapFactory.decodeStream(connection.getInputStream());


                } catch (SocketTimeoutException ste) {
                    return null;
                }  catch (Exception e) {
                    // The server error flag is set from the background thread, and the bitmap
                    // stays null.
                    SERVER_ERROR_FLG = true;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {

                if (!canContinue()) {
                    return;
                }


                try {

                    if (bitmap != null) {
                        setImageLayout(bitmap);
                        getImageCount = getImageCount + 1;

                        // All five thumbnails of every item have arrived, so purchases are
                        // restored next.
                        if (getImageCount == file2ServerMap.size() * 5) {
                            RestorePurchase();
                        }
                    } else {

                        // A missing thumbnail shows a server error and builds the lists. The count
                        // stays short, so restore is not started from here.
                        mobileApplication.showAlert(InformationFragment.this.getActivity(), R.string.str_MainActivity_cannotConnect_WebServer);
                        dialog.dismiss();
                        setListItem();
                    }
                } catch (Exception e) {
                    SERVER_ERROR_FLG = true;
                    startDataGet();
                }
            }
        }




    }

    public interface Disposable {
        public void dispose();
    }
}
