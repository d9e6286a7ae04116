package com.garrolor.g_ignitionmobile.fragment.MonitorControl;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TabWidget;
import android.widget.ToggleButton;

import com.garrolor.blemctrl.BLEError;
import com.garrolor.blemctrl.BLEFixedData;
import com.garrolor.blemctrl.BLEResponse;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.MainActivity;
import com.garrolor.g_ignitionmobile.activity.MonitorAdjustmentBean;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.AppCallbackImpl;
import com.garrolor.g_ignitionmobile.base.BaseFragment;
import com.garrolor.g_ignitionmobile.base.DeviceCallbackImpl;
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.common.DeviceCompletedEvent;
import com.garrolor.g_ignitionmobile.common.DeviceEntity;
import com.garrolor.g_ignitionmobile.common.DeviceEvent;
import com.garrolor.g_ignitionmobile.common.DeviceManager;
import com.garrolor.g_ignitionmobile.common.MobileCommon;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.database.table.ColorMode;
import com.garrolor.g_ignitionmobile.database.table.ControlSetting;
import com.garrolor.g_ignitionmobile.database.table.MonitorProfile;
import com.garrolor.g_ignitionmobile.dialog.CustomProgressDialog;
import com.garrolor.g_ignitionmobile.dialog.SendSelectDialog;
import com.garrolor.g_ignitionmobile.view.HorizontalScrollSnapItemImageView;
import com.garrolor.g_ignitionmobile.view.HorizontalScrollSnapView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * モニターコントロール画面
 */
public class MonitorControlFragment extends BaseFragment implements SendSelectDialog.OnSelectClickListener {
    /**
     * Log tag; its only use is the error log in the layout callback of initLineColorMode.
     */
    private static final String TAG = MonitorControlFragment.class.getSimpleName();

    /**
     * Set from getActivity() in onAttach and cleared in onDetach; the BLE callbacks post their UI
     * work through its runOnUiThread.
     */
    private MainActivity mMainActivity;
    /**
     * Progress dialog currently shown; refresh, dispProgressDialog and the color-adjust click each
     * replace it with app.getDialog(), and waitDialogClose dismisses it.
     */
    private CustomProgressDialog dialog;
    private ToggleButton togglePower;
    /**
     * Volume bar with a 0 to 30 range until getVolumeRange replaces the maximum with the device's
     * logical maximum.
     */
    private SeekBar volumeSeek;
    private ImageView imageSelectorCurrentPort;
    private ImageView imageSelectorMoreRPort;
    private ImageView imageSelectorMoreLPort;
    /**
     * Thirteen indicator images lit by setVolumePoint, whose thresholds are laid out for the 0 to
     * 30 range.
     */
    private ImageView[] volumePoint;
    /**
     * Wrap-around snap lists; their item arrays carry three extra copies at each end, built by
     * getMonitorProfileDB and getModeDB.
     */
    private HorizontalScrollSnapView mHScrollViewPort;
    private HorizontalScrollSnapView mHScrollViewColorMode;
    /**
     * Child rows recreated by initLinePort and initLineColorMode each time a list is refilled;
     * setLinePort and setLineColorMode clear and fill them.
     */
    private ViewGroup viewGroupPort;
    private ViewGroup viewGroupColorMode;
    private ImageView imageSelectorCurrentColorMode;
    private ImageView imageSelectorMoreRColorMode;
    private ImageView imageSelectorMoreLColorMode;
    /**
     * Color-adjust button; stays disabled until checkRegetFlg sees all four reads done, and is
     * disabled again while the adjust chain runs or after onPause.
     */
    private ImageButton btnNext;
    private SQLiteDbHelper mSQLiteDbHelper;
    /**
     * Copies of the scroll view's select flag, read in the touch listeners after a gesture that
     * gesDetect did not consume, then reset to false once the selection has been sent.
     */
    private boolean selectFlgPort = true;
    private boolean selectFlgColorMode = true;
    /**
     * Pixel width of one list item, recomputed after layout as the child row width divided by the
     * item count, e.g. 700 / 7 = 100.
     */
    private int unitWidth;
    /**
     * Width of whichever scroll list last finished layout; both layout callbacks overwrite it.
     */
    public int mScrollViewWidth;
    /**
     * Cleared by onResume and set at the end of getMonitorName, once all reads have been started;
     * the color-adjust click does nothing while it is false.
     */
    private boolean refreshFlg;
    /**
     * While true, a click on the power toggle sends nothing and only clears the flag;
     * initPowerView sets it and getPower clears it once the real state is read.
     */
    private boolean firstStartFlg;
    /**
     * Set by onPause when it cancels a running color-adjust chain; while set, waitDialogClose and
     * checkRegetFlg do not call app.dialogDismiss. The refresh completion callback clears it.
     */
    private boolean pauseFlg;
    /**
     * Set by initSubscribe when T_MONITOR holds more than one row of control type 0;
     * getMonitorName then rewrites T_MONITOR from the main device and clears it.
     */
    private boolean targetMonitorNullFlg = false;

    private MobileCommon common;
    /**
     * Time of the last volume write while dragging; onProgressChanged sends a write only when more
     * than 500 ms have passed, and onStartTrackingTouch sets it so the first write also waits 500
     * ms.
     */
    private long startTime;
    /**
     * While volumeFlg1 is true the next onProgressChanged only clears both flags instead of
     * updating dots or writing, and volumeFlg2 does the same for onStopTrackingTouch;
     * initVolumeView and getVolume set them around programmatic setProgress calls.
     */
    private boolean volumeFlg1;
    private boolean volumeFlg2;

    // スクロール時のタッチ座標
    float oldX;
    /**
     * Touch x positions taken on ACTION_DOWN and ACTION_UP, shared by both list touch listeners,
     * to tell a drag from a tap.
     */
    float oldY;
    float newX;
    float newY;

    /**
     * Each turns true once its control shows a read value or its default; waitDialogClose
     * dismisses the application dialog only when all four are true, and refresh clears them
     * through setNoDisplayFinish.
     */
    private boolean isDisplayFinishPower = false;
    private boolean isDisplayFinishVolume = false;
    private boolean isDisplayFinishPort = false;
    private boolean isDisplayFinishMode = false;

    //for monitor adjustment
    private static final int SEND_BLE_CMD_MAX_CNT = 26;
    /**
     * Application object, fetched again from getActivity() in updateBLE, refresh,
     * dispProgressDialog and the color-adjust click; it owns the device manager and the shared
     * dialog.
     */
    private  MobileApplication app;
    /**
     * Profile strings keyed by product name, filled from device reads in setMonitorProfile,
     * setModeProfile and setMobileNotificationProfile and then saved by insertProfileDB as profile
     * types 0, 1 and 2.
     */
    private  HashMap<String, String> monitorProfileList;
    private  HashMap<String, String> modeProfileList;
    private  HashMap<String, String> mobileNotificationProfileList;
    /**
     * Collected by the color-adjust read chain and handed to colorConfigMove: current values,
     * logical minima, logical maxima and use flags, each keyed by a setting name such as
     * BRIGHTNESS.
     */
    private  HashMap<String, Integer> colorAdjustValueMap;
    private  HashMap<String, Integer> colorAdjustMinFixValueMap;
    private  HashMap<String, Integer> colorAdjustMaxFixValueMap;
    private  HashMap<String, Integer> colorAdjustUseFlgMap;
    /**
     * Color mode read at the head of the chain; used as the mode id when moveMonitorAdjustment
     * looks up the button flags.
     */
    private  int colorModeAdjust;
    /**
     * Scratch value of the setting being read; each chain step resets it to 0 before issuing its
     * reads.
     */
    private  int monitorValue;
    /**
     * Number of successful reads in the color-adjust chain; calcPercent turns it into the dialog
     * percent.
     */
    private  int sendCnt = 0;
    /**
     * True from the color-adjust click until onPause; while true, onPause cancels queued tasks on
     * the color-mode devices.
     */
    public   boolean getColorDataFlg;

    /**
     * Set in onViewCreated just before updateBLE; updateBLE repeats its scan only while less than
     * 2000 ms have passed since it.
     */
    private long startUpDateTime;

    /**
     * Start of the retry window: a failed power, volume, port or color-mode read is repeated only
     * while its reply arrives less than 5000 ms after this time.
     */
    private long reGetControlTime;
    /**
     * True while the matching read is in flight; a power toggle click during any of them is undone
     * and ignored.
     */
    private boolean isGettingVolume = false;
    private boolean isGettingPort = false;
    private boolean isGettingColorMode = false;
    /**
     * Incremented on each retry of the matching read and reset before a new round.
     */
    private int countVolume;
    private int countPort;
    private int countColorMode;
    /**
     * Number of checkRegetFlg calls since the last setReget; the fourth closes the wait dialog
     * whether or not all flags are set.
     */
    private int reGetCount;
    /**
     * While true, touches on either list are cancelled and consumed; setReget sets it, and
     * setControl or a completed checkRegetFlg clears it.
     */
    private boolean scrollStopFlg;
    /**
     * One per control, set when that control's read finishes or is skipped; isReget needs all
     * four, and setReget clears them before each new round.
     */
    private boolean regetPowerFlg;
    private boolean regetVolumeFlg;
    private boolean regetPortFlg;
    private boolean regetColorFlg;

    /**
     * 初期化処理です。
     * 引き数に{@link android.os.Bundle}を設定します。
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Singleton helper; the queries below open a database from it and close it when they are
        // done.
        mSQLiteDbHelper = SQLiteDbHelper.getInstance(getActivity());
    }

    /**
     * Viewを生成します。
     * 使用出来る{@link android.view.LayoutInflater}と{@link android.view.ViewGroup}、
     * そして{@link android.os.Bundle}が提供されます。
     *
     * @param inflater {@link android.view.LayoutInflater}
     * @param container {@link android.view.ViewGroup}
     * @param savedInstanceState {@link android.os.Bundle}
     *
     * @return 生成した{@link View}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_monitorcontrol, container, false);
    }

    /**
     * {@link View}が生成された後に実行されます。
     * Viewを生成した直後に必要なデータや変数の初期化などに使用します。
     *
     * @param view {@link View}
     * @param savedInstanceState {@link android.os.Bundle}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after the current layout pass: reads the secure setting that lists enabled
        // notification listeners and, if this package is absent, asks whether to open the listener
        // settings screen.
        view.post(new Runnable() {
            @Override
            public void run() {
                String notificationListenerSettings = Settings.Secure.getString(getActivity().getContentResolver(), "enabled_notification_listeners");
                String packageName = getActivity().getPackageName();
                // The setting is null when no listener is enabled; contains is a plain substring
                // test on the joined component names.
                if (notificationListenerSettings == null || !notificationListenerSettings.contains(packageName)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.msg_first);
                    builder.setPositiveButton(R.string.caption_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {

                            // Opens the system notification-listener settings through the intent
                            // built by createStartNotificationSettingIntent.
                            startActivity(createStartNotificationSettingIntent());
                        }
                    });
                    // The No button closes the dialog without further action; the question is
                    // asked again on the next onViewCreated while access is still off.
                    builder.setNegativeButton(R.string.caption_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {

                        }
                    });
                    builder.create();
                    // show() returns the dialog, so outside touches can be turned off and only the
                    // buttons or back close it.
                    builder.show().setCanceledOnTouchOutside(false);
                }
            }
        });

        // 共通メソッドインスタンス化
        common = new MobileCommon();

        //monitorAdjustment init
        this.monitorProfileList = new HashMap<String, String>();
        // Created here and nulled in onDestroyView; the three color-adjust value maps are instead
        // created per click in initView.
        this.modeProfileList = new HashMap<String, String>();
        this.mobileNotificationProfileList = new HashMap<String, String>();
        this.colorAdjustUseFlgMap = new HashMap<String, Integer>();

        // 電源ボタン
        this.togglePower = (ToggleButton) view.findViewById(R.id.toggle_power);
        // Disabled until getPower, or the no-device branch of getMonitorName, knows the state.
        this.togglePower.setEnabled(false);

        // 音量調整シークバー
        this.volumeSeek = (SeekBar) view.findViewById(R.id.volumeSeek);
        // setSplitTrack exists from API 21; false draws the track under the thumb without a gap.
        if (Build.VERSION.SDK_INT >= 21) {
            this.volumeSeek.setSplitTrack(false);
        }

        // Thirteen indicator images, indices 0 to 12, matching the loops in setVolumePoint.
        volumePoint = new ImageView[13];
        volumePoint[0] = (ImageView) view.findViewById(R.id.volumePoint00);
        volumePoint[1] = (ImageView) view.findViewById(R.id.volumePoint01);
        volumePoint[2] = (ImageView) view.findViewById(R.id.volumePoint02);
        volumePoint[3] = (ImageView) view.findViewById(R.id.volumePoint03);
        volumePoint[4] = (ImageView) view.findViewById(R.id.volumePoint04);
        volumePoint[5] = (ImageView) view.findViewById(R.id.volumePoint05);
        volumePoint[6] = (ImageView) view.findViewById(R.id.volumePoint06);
        volumePoint[7] = (ImageView) view.findViewById(R.id.volumePoint07);
        volumePoint[8] = (ImageView) view.findViewById(R.id.volumePoint08);
        volumePoint[9] = (ImageView) view.findViewById(R.id.volumePoint09);
        volumePoint[10] = (ImageView) view.findViewById(R.id.volumePoint10);
        volumePoint[11] = (ImageView) view.findViewById(R.id.volumePoint11);
        volumePoint[12] = (ImageView) view.findViewById(R.id.volumePoint12);
        // Neutral start: half of the 0 to 30 range with every dot off, disabled until a volume
        // read finishes.
        volumeSeek.setMax(30);  // 最大値を設定
        volumeSeek.setProgress(15);  // ボリュームの初期値
        volumeSeek.setEnabled(false);
        for(int i = 0; i < 13; i++){
            volumePoint[i].setImageResource(R.drawable.indicator_off);
        }

        // 入力ポート
        mHScrollViewPort = (HorizontalScrollSnapView) view.findViewById(R.id.horizontal_scroll_snap_port);

        // カラーモード
        mHScrollViewColorMode = (HorizontalScrollSnapView) view.findViewById(R.id.horizontal_scroll_snap_color_mode);

        imageSelectorCurrentPort = (ImageView) view.findViewById(R.id.image_selector_current_port);
        imageSelectorMoreRPort = (ImageView) view.findViewById(R.id.image_selector_more_r_port);
        imageSelectorMoreLPort = (ImageView) view.findViewById(R.id.image_selector_more_l_port);
        imageSelectorCurrentColorMode = (ImageView) view.findViewById(R.id.image_selector_current_color_mode);
        imageSelectorMoreRColorMode = (ImageView) view.findViewById(R.id.image_selector_more_r_color_mode);
        imageSelectorMoreLColorMode = (ImageView) view.findViewById(R.id.image_selector_more_l_color_mode);

        // Left disabled until checkRegetFlg finds every reget flag set.
        btnNext = (ImageButton)view.findViewById(R.id.colorControlBtn);
        btnNext.setEnabled(false);

        // Must be set before updateBLE, whose 2-second retry window is measured from this time.
        startUpDateTime = System.currentTimeMillis();
        pauseFlg = false;
        updateBLE();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops view and map references; the profile maps come back only in onViewCreated and the
        // value maps only on the next color-adjust click. Any exception here is swallowed so
        // teardown continues.
        try {
            imageSelectorCurrentPort = null;
            imageSelectorMoreRPort = null;
            imageSelectorMoreLPort = null;
            imageSelectorCurrentColorMode = null;
            imageSelectorMoreRColorMode = null;
            imageSelectorMoreLColorMode = null;

            //for monitor adjustment
            colorAdjustValueMap = null;
            colorAdjustMinFixValueMap = null;
            colorAdjustMaxFixValueMap = null;
            colorAdjustUseFlgMap = null;
            monitorProfileList = null;
            modeProfileList = null;
            mobileNotificationProfileList = null;
            System.gc();
        } catch( Exception e ){
        }
    }

	/**
	 * Two dialogs are closed separately: the application's through app.dialogDismiss, only when
	 * not paused and all four controls have been shown, and this fragment's own reference whenever
	 * it is non-null.
	 */
	private void waitDialogClose(){
    	if( !pauseFlg ){
    		if( isDisplayFinish() ){
    			app.dialogDismiss();
    		}
    	}
    	if (this.dialog != null) {
    		this.dialog.dismiss();
    	}
	}

    /**
     * Starts the first round of reads after initSubscribe. For each control it either starts an
     * asynchronous read, which later sets the matching reget flag, or, when the device manager has
     * no device for it, shows a default and sets the flag at once through checkRegetFlg.
     */
    private void getMonitorName(){

        // More than one control-type-0 row in T_MONITOR: rewrite the seven target rows from the
        // common main device, then let the device manager reset its targets.
        if( targetMonitorNullFlg ){
            DeviceEntity deviceEntity = app.getAppDeviceManager().getMainDevice(DeviceManager.TARGET_COMMON);

            if( deviceEntity != null ){
                updateTargetMonitor( deviceEntity.getProductName(), deviceEntity.getSerialNo() );
            }

            app.getAppDeviceManager().resetTargetDevice();

            targetMonitorNullFlg = false;
        }

        // Clears all four flags before any branch below can set one, so checkRegetFlg completes
        // only when this round has finished.
        setReget();

        // The retry window for every read started below begins here.
        reGetControlTime = System.currentTimeMillis();

        if( app.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_POWER) ){   //電源
            // initPowerView(true) installs the sending listener and sets firstStartFlg, which
            // getPower clears after reading.
            initPowerView(true);
            getPower();
        } else {
            // No power device: the toggle is shown checked and enabled, and its listener only
            // shows an alert.
            initPowerView(false);
            togglePower.setEnabled(true);
            togglePower.setChecked(true);
            firstStartFlg = false;
            isDisplayFinishPower = true;

            regetPowerFlg = true;
            checkRegetFlg();
        }

        if( app.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_VOLUME) ){   //音量
            // initVolumeView runs in both branches, resetting the bar to 15 of 30 and installing
            // its listener again.
            initVolumeView();
            countVolume = 0;
            getVolumeRange();
        } else {
            initVolumeView();
            // Without a volume device the bar is enabled, but its release handler ends in the BLE
            // error alert.
            volumeSeek.setEnabled(true);
            volumeFlg1 = false;
            volumeFlg2 = false;
            isDisplayFinishVolume = true;

            regetVolumeFlg = true;
            checkRegetFlg();

        }

        if( app.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_PORT) ){   //入力ポート
            countPort = 0;
            // getPort(true) rebuilds the port list from the stored profile once the current port
            // is read.
            getPort(true);
        } else {
            initPortView(false);
            // A single HDMI1 entry padded with three BLANK items per side, the layout the
            // wrap-around lists use, selected through port code 0004, the same code used when a
            // port read fails.
            String[] linePort = {"BLANK", "BLANK", "BLANK", "HDMI1", "BLANK", "BLANK", "BLANK"};
            initLinePort(linePort, "0004", true);
            isDisplayFinishPort = true;

            regetPortFlg = true;
            checkRegetFlg();
        }

        if( app.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE) ){   //カラーモード
            countColorMode = 0;
            // getColorMode(true) rebuilds the mode list from T_MODE once the current mode is read.
            getColorMode(true);

        } else {
            initColorModeView(false);
            // Same padding as the port default, with USER1 selected.
            String[] lineColorMode = {"BLANK", "BLANK", "BLANK", "USER1", "BLANK", "BLANK", "BLANK"};
            initLineColorMode(lineColorMode, MonitorControlBean.getColorModeIndex("USER1"), true);
            // In the device branch the color-adjust listener is installed by getColorMode's
            // callback; here it has to be installed directly.
            initView();
            isDisplayFinishMode = true;

            regetColorFlg = true;
            checkRegetFlg();

        }

        // Set once the reads have been started, not finished; the color-adjust button itself stays
        // disabled until checkRegetFlg enables it.
        refreshFlg = true;

    }

    /**
     * Asks the device manager for a scan update (argument 10000) and, after a 500 ms sleep on the
     * calling thread, repeats while no BLE device is known and less than 2000 ms have passed since
     * startUpDateTime. With 500 ms per call, calls starting near 0, 500, 1000 and 1500 ms run, and
     * the next fails the time check and returns.
     */
    private void updateBLE(){

    	if(System.currentTimeMillis() - startUpDateTime < 2000){
        	// app is assigned here as well because onViewCreated reaches this before onResume's
        	// refresh sets it.
        	app = (MobileApplication) getActivity().getApplication();
            app.getDeviceManager().update(10000L);

            try {
                Thread.sleep(500);
            } catch( InterruptedException e ){
                // An interrupt is rethrown unchecked rather than ignored.
                throw  new RuntimeException(e);
            }

            // 機器が見つからなければ再検索
            if(app.getAppDeviceManager().getBLEDeviceMap().size()==0){
            	updateBLE();
            }
    	}
    }


	/**
	 * 画面を表示します。
	 */
	@Override
	public void onResume() {
		super.onResume();

    	// Clears the reget flags and sets scrollStopFlg, so the lists ignore touches until the new
    	// round of reads finishes.
    	setReget();

		// Blocks the color-adjust click until getMonitorName has started the reads.
		refreshFlg = false;

		refresh();

		// After the content view's next layout, then a further 500 ms, every tab except the first
		// is made clickable again, unless canContinue returns false by then.
		getActivity().findViewById(android.R.id.content).post( new Runnable() {
			@Override
			public void run() {
				// タブ取得
				final FragmentTabHost tabHost = (FragmentTabHost) getActivity().findViewById(android.R.id.tabhost);
				// タブウィジェット
				final TabWidget tabName = tabHost.getTabWidget();

				Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					if (!canContinue()) {
						return;
					}

					// Tab 0 is skipped and keeps whatever clickable state it had.
					for (int i = 0; i < tabName.getTabCount(); i++) {
						if (i!=0) {
							tabName.getChildTabViewAt(i).setClickable(true);
						}
					}
				}
				}, 500 );
			}
		});


		// Pan mode keeps the layout size when the soft keyboard opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

    /**
     * Called by refresh so waitDialogClose keeps the application dialog up until all four controls
     * have been shown again.
     */
    private void setNoDisplayFinish(){
    	this.isDisplayFinishPower = false;
    	this.isDisplayFinishVolume = false;
    	this.isDisplayFinishPort = false;
    	this.isDisplayFinishMode = false;
    }

    /**
     * True only when power, volume, port and color mode have each shown a value or default.
     */
    private boolean isDisplayFinish(){
    	if( this.isDisplayFinishPower && this.isDisplayFinishVolume && this.isDisplayFinishPort && this.isDisplayFinishMode ){
    		return true;
    	} else {
    		return false;
    	}
    }

	/** リロードします。
	 *
	 */
	public void refresh() {
    	app = (MobileApplication) getActivity().getApplication();
		//デバイス接続確認
		dialog = app.getDialog();
		// setAllVisible(false) and setCancelVisible(false) configure the shared dialog for a plain
		// wait; the color-adjust click passes true to setAllVisible instead.
		dialog.setTextContent(getString(R.string.str_MonitorControlFragment_DialogMessage));
		dialog.setAllVisible(false);
		dialog.setCancelVisible(false);
        // commitAllowingStateLoss lets the dialog be added even after the activity's state has
        // been saved.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add( dialog, null );
        ft.commitAllowingStateLoss();

        ((MobileApplication) getActivity().getApplication()).sendScreenName("\u30c8\u30c3\u30d7\u753b\u9762");

        // BLE機器取得（非同期処理）
        app.backPage = "0";
        // Reset for a new load: toolbar shown, display flags cleared, and no color-adjust chain
        // marked as running.
        MainActivity.setVisibleToolbar(true);
        setNoDisplayFinish();
        this.getColorDataFlg = false;

		// Connection results arrive asynchronously; onAllCompletedImpl moves to the UI thread, may
		// send a screen-name event, then clears pauseFlg and calls initSubscribe whether or not
		// any device was found.
		app.getAppDeviceManager().initDevice(new DeviceCallbackImpl(this) {
			@Override
			public void onAllCompletedImpl(DeviceCompletedEvent event) {
				mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The event is sent only when a device exists and the screen is not
						// paused, or when app.isBack is set, in which case the back flag is
						// cleared first.
						if (app.getAppDeviceManager().getDeviceMap().values().size() > 0 && (!pauseFlg || app.isBack)) {
							if (app.isBack) {
								app.monitorAdjustmentBackFlg(false);
							}
							getActivity().findViewById(android.R.id.content).post(new Runnable() {
								@Override
								public void run() {

									mMainActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Skipped when all four reget flags are already set by
											// the time this runs.
											if (!isReget()) {
												((MobileApplication) getActivity().getApplication()).sendScreenName("\u5f85\u6a5f\u30c0\u30a4\u30a2\u30ed\u30b0");
											}
										}
									});
								}
							});
						}
						// Cleared before initSubscribe so that waitDialogClose and checkRegetFlg
						// can close the application dialog during this round.
						pauseFlg = false;

						initSubscribe();

					}
				});
			}

			@Override
			public void onBLEErrorImpl(DeviceEvent event) {
				// Connection errors show the generic BLE alert; initSubscribe is not called on
				// this path.
				app.showAlert(getActivity(), R.string.str_message_ble_error);
			}
		});
	}

	/**
     * BLE機器リストを取得し設定します。
     */
    private void initSubscribe(){

    	// For each known device, fetches profile types 0, 1 and 2 from the device when the
    	// database lacks them, and inserts the ten default mode rows if the monitor has none. The
    	// fetches are asynchronous, so getMonitorName below runs before their results are stored.
    	for (DeviceEntity entity : app.getAppDeviceManager().getDeviceMap().values()) {
    		String productName = entity.getProductName();

    		//モニタータイププロファイルが存在しない場合 ⇒ デバイスより取得
    		if (getCountProfileDB(0,productName)==0){
    			setMonitorProfile(productName,entity);
    		}
    		//モードタイププロファイルが存在しない場合 ⇒ デバイスより取得
    		if (getCountProfileDB(1,productName)==0){
    			setModeProfile(productName,entity);
    		}
    		//モバイル着信通知が存在しない場合 ⇒ デバイスより取得
    		if (getCountProfileDB(2,productName)==0){
    			setMobileNotificationProfile(productName,entity);
    		}
    		//テーブルにレコード存在しない場合 ⇒ 初期モード情報を登録
    		if(getModeCountDB(productName)==0){
				// The check is per product name, so two devices of the same product share one set
				// of mode rows.
				insertModeDB(productName);
    		}

    	}


    	// More than one row of control type 0 means getMonitorName must rewrite the target table.
    	if (getTargetMonitorCountDB() == true) {
    		targetMonitorNullFlg = true;
    	}

    	getMonitorName();

    }

    /**
     * 電源の変更
     */
    private void initPowerView(boolean existsDevice){
    	// firstStartFlg true makes the next click only clear the flag; getPower resets it after
    	// reading the real state.
    	firstStartFlg = true;
    	this.togglePower.setEnabled(false);

		if(existsDevice){
			this.togglePower.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A ToggleButton flips its checked state before onClick runs, so each
					// rejection path calls toggle() to restore it: on, tapped to off, toggle()
					// makes it on again.
					if (!AppUtils.oneClickEvent()) {
						firstStartFlg = true;
						togglePower.toggle();
						firstStartFlg = false;

						return;
					}

					if (!firstStartFlg) {
						((MobileApplication) getActivity().getApplication()).sendEvent("button_click", "\u96fb\u6e90\u30dc\u30bf\u30f3:\u30c8\u30c3\u30d7\u753b\u9762");

						// Reads started by a previous write are still running, so the tap is
						// undone instead of sending over them.
						if (isGettingVolume || isGettingPort || isGettingColorMode) {
							firstStartFlg = true;
							togglePower.toggle();
							firstStartFlg = false;

							return;
						}

						// The power device is gone: controls are re-enabled, an alert is shown,
						// and the toggle ends checked after toggle() and setChecked(true).
						if (!app.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_POWER)) {
							setControl(true);
							app.showAlert(getActivity(), R.string.str_message_ble_error);
							firstStartFlg = true;
							togglePower.toggle();
							togglePower.setChecked(true);
							firstStartFlg = false;

							return;
						}

						// The new checked state decides the byte: checked sends 0x01, unchecked
						// 0x00.
						final int onOff = (togglePower.isChecked()) ? 0x01 : 0x00;

						// Only switching on opens the progress dialog; a switch-off write runs
						// without one.
						if (onOff != 0x00) {
							if (dialog != null) {
								dialog.dismiss();
							}

							dispProgressDialog();
						}

		                // Writes one byte to page 0xFF00, usage 0xB8 on the power target, the same
		                // pair getPower reads.
		                app.getAppDeviceManager().setDeviceData(DeviceManager.TARGET_POWER, (short) 0xFF00, (short) 0xB8, new byte[]{(byte) (onOff & 0xff)}, new DeviceCallbackImpl(MonitorControlFragment.this) {
							@Override
		                    public void onSetCompletedImpl(DeviceEvent event) {
		                        final BLEResponse response = event.getResponse();
								boolean isMainMonitor = event.isMainMonitor();
		                        final BLEError err = response.getError();

		                        // Errors from other monitors are ignored; only the main monitor's
		                        // error re-enables controls and shows the BLE error.
		                        if (err != null && isMainMonitor) {
									mMainActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
			                                setControl(true);
											app.showBLEErrorAlert(getActivity(), err);
										}
									});
		                        }
		                    }

		                  @Override
		                  public void onAllCompletedImpl( DeviceCompletedEvent event ){

		                	  // When the main monitor succeeded and power was switched on, the
		                	  // other controls are read again 5 s later in a new retry window;
		                	  // power counts as done because regetPowerFlg is set straight after
		                	  // setReget.
		                	  if( !event.isErrorMainMonitor() ){
		                		  if( onOff != 0x00){
											mMainActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
					                    	  countVolume = 0;
					                    	  countPort = 0;
					                    	  countColorMode = 0;

						                	  setReget();
					                    	  regetPowerFlg = true;

					                    	  togglePower.setEnabled(false);
					                    	  volumeSeek.setEnabled(false);

						                	  // Posted on the main looper; the delayed work stops
						                	  // if canContinue returns false when it fires.
						                	  final Handler handler = new Handler(Looper.getMainLooper());
						                	  handler.postDelayed( new Runnable() {
						                		  @Override
						                		  public void run() {

						                			  if( !canContinue() ){
						                				  return;
						                			  }

					                    	  		reGetControlTime = System.currentTimeMillis();
					                        	  getVolumeRange();
					                        	  getPort(false);
					                        	  getColorMode(false);
						                		  }
						                	  }, 5000 );
												}
											});
		                		  }
		                	  } else {
		                		  // A main-monitor failure sets the toggle back to checked and
		                		  // closes the dialog.
		                		  togglePower.setChecked( true );
		                		  // プログレスダイアログを消す
		                		  waitDialogClose();
		                	  }
		                  }
		                });
					} else {
						// First click after initPowerView, before getPower has run: only the flag
						// is cleared and nothing is sent.
						firstStartFlg = false;
					}
				}
			});
		}else{
			// Without a power device each tap leaves the toggle checked and, if the device is
			// still absent, shows the BLE error alert.
			togglePower.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){

					if( !AppUtils.oneClickEvent() ){
						return;
					}

					((MobileApplication) getActivity().getApplication()).sendEvent("button_click", "\u96fb\u6e90\u30dc\u30bf\u30f3:\u30c8\u30c3\u30d7\u753b\u9762");

	                if( !app.getAppDeviceManager().isExistsDevice( DeviceManager.TARGET_POWER ) ){
	                    app.showAlert( getActivity(), R.string.str_message_ble_error );
	                }

					togglePower.setChecked(true);
				}
			});
		}

    }

    /**
     * 音量の変更
     */
    private void initVolumeView(){
    	// Both flags are set so the first listener event after this reset only clears them.
    	volumeFlg1 = true;
    	volumeFlg2 = true;
        volumeSeek.setMax(30);  // 最大値を設定
        volumeSeek.setProgress(15);  // ボリュームの初期値
        volumeSeek.setEnabled(false);
        for(int i = 0; i < 13; i++){
        	volumePoint[i].setImageResource(R.drawable.indicator_off);
        }
		// Drag writes are throttled by startTime; the release handler sends the final value and
		// reads the other controls again.
		volumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// シークバーのつまみがドラッグされると呼ばれる
				if(!volumeFlg1){
					// During a drag the dots follow the thumb at once, while device writes below
					// are limited to one per 500 ms.
					setVolumePoint(seekBar.getProgress());

					if(System.currentTimeMillis() - startTime> 500){
				    	// The volume goes out as two bytes, low byte first: 20 becomes {0x14,
				    	// 0x00} and 300 would become {0x2C, 0x01}.
				    	final short volume = (short)seekBar.getProgress();
					    // Each throttled write first reads page 0xFF01, usage 0x5F through
					    // getDeviceDataAll; only a device answering 1 without error receives the
					    // volume write.
					    app.getAppDeviceManager().getDeviceDataAll(1, (short)0xFF01, (short)0x5F, new DeviceCallbackImpl(MonitorControlFragment.this) {
					        @Override
					        public void onGetAllCompletedImpl( DeviceEvent event ) {

					              final BLEResponse response = event.getResponse();
					              final DeviceEntity entity = event.getEntity();

					              if( response.getError() == null && response.getValue() == 1 ){
			                		  app.getAppDeviceManager().setDeviceData( entity, DeviceManager.TARGET_VOLUME, (short) 0x0C, (short) 0xE0, new byte[]{(byte) (volume & 0xff), (byte) ((volume >> 8) & 0xff)}, new DeviceCallbackImpl(MonitorControlFragment.this) {
									      @Override
									      public void onSetCompletedImpl( DeviceEvent event ){
									          super.onSetCompletedImpl(event);
									      }
								      });
					              }
					        }
					    });
				    	// The 500 ms window restarts only when a write was attempted.
				    	startTime = System.currentTimeMillis();
					}

				}else{
					// Programmatic progress change: consume it and clear both flags.
					volumeFlg1 = false;
					volumeFlg2 = false;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				startTime = System.currentTimeMillis();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The bar is locked and the wait dialog shown before any checks; a release with no
				// device still reaches setControl(true), which unlocks it.
				volumeSeek.setEnabled(false);
				dispProgressDialog();

				// シークバーのつまみがタッチアップされると呼ばれる
				((MobileApplication)getActivity().getApplication()).sendEvent("slider_click", "\u97f3\u91cf\u8a2d\u5b9a\u30b9\u30e9\u30a4\u30c0\u30fc:\u30c8\u30c3\u30d7\u753b\u9762");
				// A release right after a programmatic update only clears the flags.
				if(!volumeFlg2){
					setVolumePoint(seekBar.getProgress());

					if( !app.getAppDeviceManager().isExistsDevice( DeviceManager.TARGET_VOLUME ) ){
						setControl(true);
						app.showAlert( getActivity(), R.string.str_message_ble_error );

						return;
					}

					final short volume = (short)seekBar.getProgress();
				    btnNext.setEnabled(false);
				    // Volume is the control being written, so its flag is set straight away;
				    // checkRegetFlg completes once power, port and color mode have been read
				    // again.
				    setReget();
				    regetVolumeFlg = true;

					// Same read-then-write gate as the drag path, now with error handling: an
					// error shows the BLE alert, a value of 0 shows the adjust-error alert, and
					// otherwise the volume is written.
					app.getAppDeviceManager().getDeviceDataAll(1, (short)0xFF01, (short)0x5F, new DeviceCallbackImpl(MonitorControlFragment.this) {
				        @Override
				        public void onGetAllCompletedImpl( DeviceEvent event ) {

				              final BLEResponse response = event.getResponse();
							  final boolean isMainMonitor = event.isMainMonitor();
				              final BLEError err = response.getError();
				              final int value = response.getValue();

				              if( err != null ){
								  if (isMainMonitor) {
									  mMainActivity.runOnUiThread(new Runnable() {
										  @Override
										  public void run() {
											  setControl(true);
											  app.showBLEErrorAlert(getActivity(), err);
										  }
									  });
								  }
				              } else if (value == 0) {
								  if (isMainMonitor) {
									  mMainActivity.runOnUiThread(new Runnable() {
										  @Override
										  public void run() {
											  setControl(true);
											  app.showAlert(getActivity(), R.string.str_message_ble_adjust_error);
										  }
									  });
								  }
				              } else {
			                	  // After the volume write succeeds, a second write of byte 0x0A
			                	  // to page 0xFF01, usage 0xA0 follows on the same device.
			                	  app.getAppDeviceManager().setDeviceData( event.getEntity(), 1, (short) 0x0C, (short) 0xE0, new byte[]{(byte) (volume & 0xff), (byte) ((volume >> 8) & 0xff)}, new DeviceCallbackImpl(MonitorControlFragment.this) {
									  @Override
									  public void onSetCompletedImpl( DeviceEvent event ){
										  final BLEResponse response = event.getResponse();
										  final boolean isMainMonitor = event.isMainMonitor();
										  final BLEError err = response.getError();

										  if( err != null && isMainMonitor ){
											  mMainActivity.runOnUiThread(new Runnable() {
												  @Override
												  public void run() {
													  setControl(true);
													  app.showBLEErrorAlert(getActivity(), err);
												  }
											  });
										  } else {
					                		  app.getAppDeviceManager().setDeviceData( event.getEntity(), 1, (short) 0xFF01, (short) 0xA0, new byte[]{0x0A}, new DeviceCallbackImpl(MonitorControlFragment.this) {
										          @Override
										          public void onSetCompletedImpl( DeviceEvent event ){
													  final BLEResponse response = event.getResponse();
													  final boolean isMainMonitor = event.isMainMonitor();
													  final BLEError err = response.getError();

													  if( err != null && isMainMonitor ){
														  mMainActivity.runOnUiThread(new Runnable() {
															  @Override
															  public void run() {
																  setControl(true);
																  app.showBLEErrorAlert(getActivity(), err);
															  }
														  });
													  }
										          }
								              });
										  }
									  }
								  });
				              }
				        }

					    @Override
					    public void onAllCompletedImpl( DeviceCompletedEvent event ){
		                  // Runs once all devices have answered; unless the main monitor failed,
		                  // power, port and color mode are read again in a fresh 5 s window.
		                  if( !event.isErrorMainMonitor() ){
								mMainActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
					                  reGetControlTime = System.currentTimeMillis();

					                  countPort = 0;
					                  countColorMode = 0;

									  togglePower.setEnabled(false);
									  volumeSeek.setEnabled(false);
					                  getPower();
					                  getPort(false);
					                  getColorMode(false);
									}
								});
		                  }
					    }
					});

				}else{
					volumeFlg1 = false;
					volumeFlg2 = false;
				}
			}
		});
    }

    /**
     * 入力ポートの変更
     */
    private void initPortView(boolean existsDevice){
    	// Selector images stay disabled until initLinePort or a failed re-read enables them;
    	// over-scroll is turned off for the wrap-around list.
    	imageSelectorCurrentPort.setEnabled(false);
		imageSelectorMoreRPort.setEnabled(false);
		imageSelectorMoreLPort.setEnabled(false);
        //水平スクロールのオーバードラッグの範囲
        mHScrollViewPort.setOverScrollMode(View.OVER_SCROLL_NEVER);

		// With a device, touches scroll the list and a completed selection writes the port;
		// without one, every touch is consumed and only a release reacts.
		if(existsDevice){
			mHScrollViewPort.setOnTouchListener( new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// While reads are pending, the event is rewritten as ACTION_CANCEL and passed
					// to the view so any scroll in progress stops, then consumed.
					if( scrollStopFlg ){
						event.setAction(MotionEvent.ACTION_CANCEL);
						v.onTouchEvent(event);

						return true;
					}

					switch (event.getAction()){
						case MotionEvent.ACTION_DOWN:
							oldX = event.getX(); oldY = event.getX();
							break;
						// loopScrollPosition runs on each move so the list can wrap past its ends.
						case MotionEvent.ACTION_MOVE:
							mHScrollViewPort.loopScrollPosition();
							break;
						case MotionEvent.ACTION_UP:
							// A release more than 10 px from the press point, e.g. x 100 to x 85,
							// snaps the list with moveScrollCenter; shorter moves do not.
							newX = event.getX(); newY = event.getX();
							if(((oldX - newX < -10 )||(oldX - newX > 10)) && (((oldY - newY < -10 )||(oldY - newY > 10)))){
								mHScrollViewPort.moveScrollCenter();
							}
							break;
					}

					// Gestures the detector consumes end here; otherwise the scroll view's select
					// flag tells whether an item was picked.
					if (mHScrollViewPort.gesDetect.onTouchEvent(event)) {
						return true;
					} else {

						selectFlgPort = mHScrollViewPort.getSelectFlg();
						if (selectFlgPort) {
							togglePower.setEnabled(false);
							volumeSeek.setEnabled(false);
							((MobileApplication) getActivity().getApplication()).sendEvent("list_click", "\u5165\u529b\u30dd\u30fc\u30c8\u30ea\u30b9\u30c8:" + MonitorControlBean.getPortIndex(mHScrollViewPort.getSelectItem()) + ":\u30c8\u30c3\u30d7\u753b\u9762");
							// Port picked: lock controls, reset the reget flags with the port flag
							// already set, then check power-save state before writing the chosen
							// port's two index bytes.
							if (app.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_PORT)) {
					   	   		btnNext.setEnabled(false);
					   	   		setReget();
							    regetPortFlg = true;
								checkPowerSave(MonitorControlBean.getPortIndex1(mHScrollViewPort.getSelectItem()), MonitorControlBean.getPortIndex2(mHScrollViewPort.getSelectItem()));
							} else {
								setControl(true);
								app.showAlert(getActivity(), R.string.str_message_ble_error);
							}
							// Clears the scroll view's selection state and then the local copy
							// once the pick has been handled.
							mHScrollViewPort.setSelectFlg();
							selectFlgPort = false;
						}

						return false;
					}
				}
			});
		}else{
			// This passive listener is also installed while a port read is running, see getPort; a
			// release there re-enables every control through setControl(true).
			mHScrollViewPort.requestDisallowInterceptTouchEvent(true);
			mHScrollViewPort.setOnTouchListener( new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_UP) {
						((MobileApplication) getActivity().getApplication()).sendEvent("list_click", "\u5165\u529b\u30dd\u30fc\u30c8\u30ea\u30b9\u30c8:" + MonitorControlBean.getPortIndex(mHScrollViewPort.getSelectItem()) + ":\u30c8\u30c3\u30d7\u753b\u9762");
						setControl(true);
						regetPortFlg = true;

						if( !app.getAppDeviceManager().isExistsDevice( DeviceManager.TARGET_PORT ) ){
							app.showAlert( getActivity(), R.string.str_message_ble_error );
						}
					}
					return true;
				}
			} );
		}
	}

    /**
     * カラーモードの変更
     */
    private void initColorModeView(boolean existsDevice){

    	// Same setup as initPortView for the color-mode list.
    	imageSelectorCurrentColorMode.setEnabled(false);
		imageSelectorMoreRColorMode.setEnabled(false);
		imageSelectorMoreLColorMode.setEnabled(false);
        //水平スクロールのオーバードラッグの範囲
        mHScrollViewColorMode.setOverScrollMode(View.OVER_SCROLL_NEVER);

		// Touch handling mirrors the port list; a pick writes the color mode instead of checking
		// power-save state first.
		if(existsDevice){
	    	mHScrollViewColorMode.setOnTouchListener( new View.OnTouchListener() {
				@Override
	    		public boolean onTouch(View v, MotionEvent event) {
					if( scrollStopFlg ){
						event.setAction(MotionEvent.ACTION_CANCEL);
						v.onTouchEvent(event);

						return true;
					}
					switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
						oldX = event.getX(); oldY = event.getX();
						break;
					case MotionEvent.ACTION_MOVE:
						mHScrollViewColorMode.loopScrollPosition();
						break;
					case MotionEvent.ACTION_UP:
						newX = event.getX(); newY = event.getX();
						if(((oldX - newX < -10 )||(oldX - newX > 10)) && (((oldY - newY < -10 )||(oldY - newY > 10)))){
							mHScrollViewColorMode.moveScrollCenter();
						}
						break;
					}

					if (mHScrollViewColorMode.gesDetect.onTouchEvent(event)) {
						return true;
					} else {
					    selectFlgColorMode = mHScrollViewColorMode.getSelectFlg();
						if (selectFlgColorMode) {
	    					// Unlike a port pick, the wait dialog opens at once, before the device
	    					// manager is checked.
	    					dispProgressDialog();

	    					togglePower.setEnabled(false);
	    					volumeSeek.setEnabled(false);
							// The main color-mode device's product name selects which T_MODE rows
							// form the wrapped name list.
							final String monitorName = app.getAppDeviceManager().getMainDevice(DeviceManager.TARGET_COLOR_MODE).getProductName();
							List<String> profileList = getModeDB(monitorName);
							int listIndex = 0;

							// 選択中のモードの位置（見つからなければリストの件数）
							while (listIndex < profileList.size() && !profileList.get(listIndex).equals(mHScrollViewColorMode.getSelectItem())) {
								// The position counts the three wrap items at the front, so the
								// first real item gives 3; it is an index in the wrapped list, not
								// the mode id.
								listIndex++;
							}

							((MobileApplication)getActivity().getApplication()).sendEvent("list_click", "\u30ab\u30e9\u30fc\u30e2\u30fc\u30c9\u30ea\u30b9\u30c8:" + listIndex + ":\u30c8\u30c3\u30d7\u753b\u9762");
					    	if (app.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {
					   	   		btnNext.setEnabled(false);
					   	   		setReget();
							    regetColorFlg = true;
					    		// The value written is MonitorControlBean's mode index for the
					    		// picked name.
					    		setColorMode(MonitorControlBean.getColorModeIndex(mHScrollViewColorMode.getSelectItem()));
					    	} else {
								setControl(true);
								app.showAlert( getActivity(), R.string.str_message_ble_error );
				    		}

							mHScrollViewColorMode.setSelectFlg();
							selectFlgColorMode = false;
						}

						return false;
					}
	    		}
	    	});
		} else {
			// Passive listener, also used while a color-mode read runs: a release re-enables
			// controls and marks color mode done.
			mHScrollViewColorMode.requestDisallowInterceptTouchEvent(true);
			mHScrollViewColorMode.setOnTouchListener( new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						((MobileApplication)getActivity().getApplication()).sendEvent("list_click", "\u30ab\u30e9\u30fc\u30e2\u30fc\u30c9\u30ea\u30b9\u30c8:" + mHScrollViewColorMode.getSelectItemIndex() + ":\u30c8\u30c3\u30d7\u753b\u9762");
						setControl(true);
						regetColorFlg = true;

						if (!app.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {
							app.showAlert( getActivity(), R.string.str_message_ble_error );
						}
					}

					return true;
				}
			} );
		}

	}

    /**
     * カラー調整ボタンを設定します。
     */
    private void initView() {
        // Installed again by each color-mode read; the click is ignored until refreshFlg is set.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            if( refreshFlg ){

	            	// Disabled before the debounce check, so a rejected tap leaves it disabled
	            	// until something enables it again.
	            	btnNext.setEnabled(false);

					if( !AppUtils.oneClickEvent() ){
						return;
					}

	            // プログレスダイアログを消す
	            waitDialogClose();

	            ((MobileApplication) getActivity().getApplication()).sendEvent("button_click", "\u30ab\u30e9\u30fc\u8abf\u6574\u30dc\u30bf\u30f3:\u30c8\u30c3\u30d7\u753b\u9762");

                // Without a color-mode device the chain is not started and the button is enabled
                // again.
                if( !app.getAppDeviceManager().isExistsDevice( DeviceManager.TARGET_COLOR_MODE ) ){
                    app.showAlert( getActivity(), R.string.str_message_ble_error );
                    btnNext.setEnabled(true);
                    return;
                }

            	//カラー調整画面へ移動
                colorAdjustValueMap = new HashMap<String, Integer>();
                // Fresh value, minimum and maximum maps for each run, so settings from an earlier
                // run do not reach the adjustment screen.
                colorAdjustMinFixValueMap = new HashMap<String, Integer>();
                colorAdjustMaxFixValueMap = new HashMap<String, Integer>();

                if (dialog != null) {
                	dialog.dismiss();
                }

                app =(MobileApplication) getActivity().getApplication();
                dialog = app.getDialog();
        		dialog.setTextContent(getString(R.string.str_MonitorControlFragment_DialogMessage));
        		// Same shared dialog as refresh, but with setAllVisible(true); the chain writes
        		// its percent into it through setTextPercent.
        		dialog.setAllVisible(true);
        		dialog.setCancelVisible(false);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.add( dialog, null );
                ft.commitAllowingStateLoss();
                ((MobileApplication) getActivity().getApplication()).sendScreenName("\u5f85\u6a5f\u30c0\u30a4\u30a2\u30ed\u30b0");

                // The chain starts at 0 and, when every read succeeds, reaches 26, which
                // calcPercent shows as 100.
                sendCnt = 0;
                // Marks the chain as running so onPause cancels its queued device tasks.
                getColorDataFlg = true;
                startGetColorData();
        		}
            }
        });

    }
    /**
     * プロファイルが存在するかチェックします。
     */
    private int getCountProfileDB(int profileType,String monitor){

        // Counts T_MONITOR_PROFILE rows for one product name and profile type, where types 0, 1
        // and 2 are those written by setMonitorProfile, setModeProfile and
        // setMobileNotificationProfile; 0 when the query returns no row.
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

        String selectSQL = " SELECT    COUNT(*)  ";
        selectSQL += "FROM T_MONITOR_PROFILE ";
        selectSQL += "WHERE " + MonitorProfile.Column.MONITOR.getColumnName() + " = ? ";
        selectSQL += " AND " + MonitorProfile.Column.PROFILE_TYPE.getColumnName() + " = ? ";

		int n = 0;
        // Both values are bound as parameters; the type is passed as its decimal string.
        String [] selectionArgs = {monitor,Integer.toString(profileType)};

		Cursor cursor = db.rawQuery(selectSQL,selectionArgs);
		if(cursor != null){
			if(cursor.getCount() > 0){
                cursor.moveToFirst();
                n = cursor.getInt(0);
                cursor.close();
            }
        }
        db.close();


        return n;
    }

    /**
     * テーブルにレコードが存在するかチェックします。
     */
    private int getModeCountDB(String monitor) {
        // Counts T_MODE rows for the product name; initSubscribe inserts the defaults when this is
        // 0.
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

        String selectSQL = " SELECT    COUNT(*)  ";
        selectSQL += "FROM T_MODE ";
        selectSQL += "WHERE " + ColorMode.Column.MONITOR.getColumnName() + " = ? ";

        String [] selectionArgs = {monitor};
		int n = 0;

		Cursor cursor = db.rawQuery(selectSQL, selectionArgs);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                n = cursor.getInt(0);
                cursor.close();
            }
        }
        db.close();


        return n;
    }

    /**
     * ProfileをDBにInsertします。
     */
    private void insertProfileDB(int profileType,String monitor){

        // データベースインスタンスを取得
        SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();
        // データを挿入
        String profile = null;

        // The profile string comes from the map filled just before by the matching set*Profile
        // callback; a type outside 0 to 2 leaves it null.
        switch(profileType){
        case 0:
        	profile = monitorProfileList.get(monitor);
        	break;
        case 1:
        	profile = modeProfileList.get(monitor);
        	break;
        case 2:
        	profile = mobileNotificationProfileList.get(monitor);
        	break;
        }

        ContentValues values = new ContentValues();
        values.put( MonitorProfile.Column.MONITOR.getColumnName(), monitor );
        values.put( MonitorProfile.Column.PROFILE_TYPE.getColumnName(), profileType );
        values.put( MonitorProfile.Column.PROFILE_VALUE.getColumnName(), profile );
        db.insert("T_MONITOR_PROFILE", null, values);

        //クローズ
        db.close();
    }

    /**
     * ターゲットのモニタが複数存在するかチェックします。
     */
    private boolean getTargetMonitorCountDB(){
        // データベースインスタンスを取得
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

        int n = 0;
        boolean rtn=false;

        // Counts T_MONITOR rows whose control type is 0; updateTargetMonitor writes type 0 only to
        // target 0.
        String selectSQL = " SELECT    COUNT(*)  ";
        selectSQL += "FROM T_MONITOR ";
        selectSQL += "WHERE " + ControlSetting.Column.CONTROL_TYPE.getColumnName() + " = 0 ";

		Cursor cursor = db.rawQuery(selectSQL, null);
		// The COUNT query yields one row, so the loop reads it once; an empty cursor leaves n at
		// 0.
		for (boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext()) {
			n = cursor.getInt(0);
        }
        cursor.close();

        //クローズ
        db.close();

        // True only for two or more such rows.
        if (n > 1) {
        	rtn = true;
        }

        return rtn;
    }

    /**
     * ターゲットとなるモニタ名を取得しProfile情報をリスト化します。
     */
    private List<String> getMonitorProfileDB(){
        // Builds the port list for the main port device from its stored type-0 profile: finds the
        // item with id 5A, turns each pair of hex bytes into a port name, sorts them by port index
        // and adds three wrap items at each end. Returns an empty list when there is no main port
        // device or the profile reaches FF first.
        String  monitorName="";
        String  values = "";

        List<String> valueList = new ArrayList<String>();
        DeviceEntity entity = app.getAppDeviceManager().getMainDevice(DeviceManager.TARGET_PORT);
        if (entity == null) {
        	return valueList;
        } else {
        	monitorName = entity.getProductName();
        }
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

        String selectSQL = " SELECT    *  ";
        selectSQL += "FROM T_MONITOR_PROFILE ";
        selectSQL += "WHERE " + MonitorProfile.Column.MONITOR.getColumnName() + " = ? ";
        selectSQL += " AND " + MonitorProfile.Column.PROFILE_TYPE.getColumnName() + " = ? ";

        String [] selectionArgs = {monitorName,Integer.toString(0)};

		Cursor cursor = db.rawQuery(selectSQL,selectionArgs);
		if(cursor != null){
			if(cursor.getCount() > 0){
                cursor.moveToFirst();
                // Column 2 holds the comma-joined hex profile stored by insertProfileDB.
                values = cursor.getString(2);
            }
            cursor.close();
        }

        db.close();

        // Items are id, hex length, then that many bytes. Example: "10,02,aa,bb,5A,04,00,01,00,04"
        // skips item 10 with its two bytes, then stops at 5A with list [00, 01, 00, 04].
        List<String> tmp = Arrays.asList(values.split(","));
        List<String> list = null;
        int i = 0, j = 0;
        while(i<tmp.size()) {
        	String dataId = tmp.get(i++);
        	if("FF".equals(dataId.toUpperCase())) { // 仕切りに見つけたらリスト文字列は無い
        		return valueList;
        	}
        	// The length is parsed as hex, so "0a" means ten bytes.
        	j = Integer.parseInt(tmp.get(i++), 16);
        	list = tmp.subList(i, i+j);
        	i += j;
        	if("5A".equals(dataId.toUpperCase())) { // データIDが5Aの場合からリスト文字列
        		break;
        	}
        }

        String str;
        for (i=0;i < list.size(); i+=2){
        	// Two bytes form one port code: "00" + "04" gives "0004", which
        	// MonitorControlBean.getPortStr maps to a name.
        	str = MonitorControlBean.getPortStr(list.get(i)+list.get(i+1));
        	int m = MonitorControlBean.getPortIndex(str);
        	//中間割り込み(数が少ないからループ方式)
        	for(int n=0; n<valueList.size(); ++n) {
        		// Insertion sort by port index: the name goes before the first entry with a larger
        		// index, so equal indices keep arrival order.
        		if(m < MonitorControlBean.getPortIndex(valueList.get(n))) {
        			valueList.add(n, str);
        			str = null;
        			break;
        		}
        	}
        	if(str!=null) { valueList.add(str); } // 中間にも先頭にも入ってなかったら末尾追加
        }

        //スクロールリストの先頭に末尾に、末尾に先頭に3つ追加(無限ループ)
        List<String> listC = new ArrayList<String>();
        // listC repeats the real items until it holds at least three, so short lists still yield
        // three wrap items per side. With [A, B], listC is [A, B, A, B], the front gets [B, A, B]
        // and the end [A, B, A], giving [B, A, B, A, B, A, B, A].
        while(listC.size()<3){
        	listC.addAll(valueList);
        }

        valueList.addAll(0, new ArrayList<String>(listC.subList(listC.size()-3, listC.size())));
        valueList.addAll(new ArrayList<String>(listC.subList(0, 3)));

        return valueList;
    }

    /**
     * モニタに紐づくモード名をスクロールリスト用に取得します。
     */
    private List<String> getModeDB(String monitorName) {
        // Reads mode names from column 2 of the monitor's T_MODE rows in query order, then adds
        // three wrap items at each end as getMonitorProfileDB does; the ten default rows give a
        // list of 16.
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

        String selectSQL = " SELECT    *  ";
        selectSQL += "FROM T_MODE ";
        selectSQL += "WHERE " + ColorMode.Column.MONITOR.getColumnName() + " = ? ";

        String [] selectionArgs = {monitorName};

		Cursor cursor = db.rawQuery(selectSQL, selectionArgs);
		List<String> resultList = new ArrayList<String>();
		for (boolean isMode = cursor.moveToFirst(); isMode; isMode = cursor.moveToNext()) {
			resultList.add(cursor.getString(2));
		}

        //スクロールリストの先頭に末尾に、末尾に先頭に3つ追加(無限ループ)
        List<String> listC = new ArrayList<String>();
        while(listC.size()<3){
        	listC.addAll(resultList);
        }

        resultList.addAll(0, new ArrayList<String>(listC.subList(listC.size()-3, listC.size())));
        resultList.addAll(new ArrayList<String>(listC.subList(0, 3)));

        cursor.close();
        db.close();
        return resultList;
    }


    /**
     * ターゲットとなるモニタ名に紐づくモードリストを取得します。
     */
    private List<String> selectModeDB(String monitorName) {
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

        String selectSQL = " SELECT    *  ";
        selectSQL += "FROM T_MODE ";
        selectSQL += "WHERE " + ColorMode.Column.MONITOR.getColumnName() + " = ? ";

        String [] selectionArgs = {monitorName};

		Cursor cursor = db.rawQuery(selectSQL, selectionArgs);
		List<String> resultList = new ArrayList<String>();
		for (boolean isMode = cursor.moveToFirst(); isMode; isMode = cursor.moveToNext()) {
			resultList.add(cursor.getString(2));
		}

        return resultList;
    }


    /**
     * DBのモードテーブルに各種モード情報をインサートします。
     */
    private void insertModeDB(String monitor) {

        // データベースインスタンスを取得
        SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();

        // データを挿入
        for (int i = 0; i < 10; i++){
	        // Ten default rows, mode ids 0 to 9, each taking name, change flag and tag from the
	        // ColorMode arrays at the same index.
	        ContentValues values = new ContentValues();
	        values.put( ColorMode.Column.MONITOR.getColumnName(), monitor );
	        values.put( ColorMode.Column.MODE_ID.getColumnName(), i );
	        values.put( ColorMode.Column.MODE_NAME.getColumnName(),ColorMode.DB_MODE_MODE_NAME[i]);
	        values.put( ColorMode.Column.CHANGE_FLG.getColumnName(),ColorMode.DB_MODE_CHANGE_FLG[i]);
	        values.put( ColorMode.Column.TAG_NO.getColumnName(),ColorMode.DB_MODE_TAG[i]);
	        db.insert("T_MODE", null, values);
        }

        //クローズ
        db.close();

    }

    /**
     * DBのターゲットモニタテーブルを更新します。
     */
    private void updateTargetMonitor(String productName,String serialNo){

        String targetSetting;
        // Control type per target row 0 to 6: type 0 stores no setting, type 1 the product name,
        // type 2 the name plus " S/N:" and the serial number.
        int [] intTarget = {0,1,1,1,1,2,1};

        // データベースインスタンスを取得
        SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();

        for(int i = 0; i < intTarget.length; i++){

            if (intTarget[i]==0){
                targetSetting = null;
            }else if(intTarget[i]==1){
                targetSetting = productName;
            }else{
                // getTargetMonitorNameDB cuts at the first space to recover the name, e.g. "X1
                // S/N:123" gives "X1".
                targetSetting = productName + " S/N:" + serialNo;
            }

            ContentValues values = new ContentValues();
            values.put(ControlSetting.Column.CONTROL_TARGET.getColumnName(), i);
            values.put(ControlSetting.Column.CONTROL_TYPE.getColumnName(), intTarget[i]);
            values.put(ControlSetting.Column.TARGET_SETTING.getColumnName(), targetSetting);
            // Updates existing rows only; a missing target row is not created.
            db.update("T_MONITOR", values, ControlSetting.Column.CONTROL_TARGET.getColumnName() + "=?", new String[]{Integer.toString(i)});
        }

        db.close();
    }

    /**
     * モニタータイププロファイルファイルを取得し　DBに保存
     */
    private void setMonitorProfile(final String monitor, DeviceEntity entity) {
    	// Devices not yet subscribed are skipped; the type-0 count then stays 0, so initSubscribe
    	// asks again on a later refresh.
    	if (!entity.getDevice().isSubscribed()) {
    		return;
    	}

    	// Reads page 0xFF00, usage 0xCE; the reply's bytes are stored as the comma-joined string
    	// that getMonitorProfileDB later splits and parses.
    	app.getAppDeviceManager().getDeviceData(entity, (short)0xFF00, (short)0xCE, new DeviceCallbackImpl(this) {
            @Override
            public void onGetCompletedImpl( DeviceEvent event ) {

        		BLEResponse response = event.getResponse();
        		final BLEError err = response.getError();
            	final byte[] value = response.getData();

            	mMainActivity.runOnUiThread(new Runnable() {
            		@Override
            		public void run() {
        		// A read error only shows the alert; nothing is stored, so the profile count stays
        		// 0.
        		if (err != null) {
        			app.showAlert(getActivity(), R.string.str_message_ble_error);
        		} else {
					String profile = AppUtils.byteToStringComma(value);
					monitorProfileList.put(monitor, profile);
					insertProfileDB(0, monitor);
        		}
            		}
            	});
            }
    	});
    }

    /**
     * モードタイププロファイルファイルを取得し　DBに保存
     */
    private void setModeProfile(final String monitor, DeviceEntity entity) {
    	if (!entity.getDevice().isSubscribed()) {
    		return;
    	}

		// Same as setMonitorProfile with page 0xFF00, usage 0xF1, stored as profile type 1, which
		// getModeProfileDB reads for the adjustment button flags.
		app.getAppDeviceManager().getDeviceData(entity, (short)0xFF00, (short)0xF1, new DeviceCallbackImpl(this) {
			@Override
			public void onGetCompletedImpl( DeviceEvent event ) {

				BLEResponse response = event.getResponse();
	    		final BLEError err = response.getError();
	    		final byte[] value = response.getData();

	    		mMainActivity.runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
		    		if (err != null) {
						app.showAlert(getActivity(), R.string.str_message_ble_error);
		    		} else {
						String profile = AppUtils.byteToStringComma(value);
						modeProfileList.put(monitor, profile);
						insertProfileDB(1, monitor);
		    		}
	    			}
	    		});
			}
    	});
    }

    /**
     * モバイル着信通知タイププロファイルファイルを取得し　DBに保存
     */
    private void setMobileNotificationProfile(final String monitor, DeviceEntity entity) {
    	if (!entity.getDevice().isSubscribed()) {
    		return;
    	}

		// Same pattern with page 0xFF16, usage 0x01, stored as profile type 2.
		app.getAppDeviceManager().getDeviceData(entity, (short)0xFF16, (short)0x01, new DeviceCallbackImpl(this) {
			@Override
			public void onGetCompletedImpl( DeviceEvent event ) {

				BLEResponse response = event.getResponse();
	    		final BLEError err = response.getError();
	    		final byte[] value = response.getData();

	    		mMainActivity.runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
		    		if (err != null) {
						app.showAlert(getActivity(), R.string.str_message_ble_error);
		    		} else {
						String profile = AppUtils.byteToStringComma(value);
						mobileNotificationProfileList.put(monitor, profile);
						insertProfileDB(2, monitor);
		    		}
	    			}
	    		});
			}
    	});
    }

    //再取得フラグリセット
    private void setReget(){
    	// Starts a new round: all four reget flags false, list touches blocked, and the
    	// checkRegetFlg call count reset.
    	this.regetPowerFlg = false;
    	this.regetVolumeFlg = false;
    	this.regetPortFlg = false;
    	this.regetColorFlg = false;
    	this.scrollStopFlg = true;
    	reGetCount = 0;
    }

    private void dispProgressDialog(){

    	// Any current dialog is closed through waitDialogClose before a fresh one is fetched from
    	// the application and added.
    	if (this.dialog != null) {
    		waitDialogClose();
    	}

    	app = (MobileApplication) getActivity().getApplication();
		//デバイス接続確認
		dialog = app.getDialog();
		dialog.setTextContent(getString(R.string.str_MonitorControlFragment_DialogMessage));
		dialog.setAllVisible(false);
		dialog.setCancelVisible(false);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add( dialog, null );
        ft.commitAllowingStateLoss();

        ((MobileApplication) getActivity().getApplication()).sendScreenName("\u5f85\u6a5f\u30c0\u30a4\u30a2\u30ed\u30b0");

    }
    /**
     * Used after errors and in the passive list listeners: closes the wait dialog and sets all
     * five controls to flg; list touches are unblocked even when flg is false.
     */
    private void setControl(boolean flg){

		// プログレスダイアログを消す
		if (dialog != null) {
		    waitDialogClose();
		}

		togglePower.setEnabled(flg);
		volumeSeek.setEnabled(flg);
    	mHScrollViewPort.setEnabled(flg);
    	mHScrollViewColorMode.setEnabled(flg);
    	btnNext.setEnabled(flg);

    	scrollStopFlg = false;

    }
    private boolean isReget(){

    	if ( regetPowerFlg && regetVolumeFlg && regetPortFlg && regetColorFlg){
    		return true;
    	}else{
    		return false;
    	}

    }

    private void checkRegetFlg(){
    	// Called once per finished read. When all four flags are set it closes the dialogs and
    	// unlocks the toggle, bar, list touches and button; separately, the fourth call since
    	// setReget closes the wait dialog. A round where each control reports once makes exactly
    	// four calls, so both happen on the last.
    	reGetCount++;

    	if ( isReget() ){
    		if( !pauseFlg ){
    			waitDialogClose();
    		}

    		if (this.dialog != null) {
       	      this.dialog.dismiss();
    		}

    		//リスト選択可能に変更
    		togglePower.setEnabled(true);
    		volumeSeek.setEnabled(true);

       	scrollStopFlg = false;

        	btnNext.setEnabled(true);
    	}

    	if(this.reGetCount==4){
    		waitDialogClose();
    	}
    }

    /**
     * Reads the power state and shows it on the toggle.
     */
    private void getPower(){
    	// No power device: the toggle is enabled and power counted done without a read.
    	if( !app.getAppDeviceManager().isExistsDevice( DeviceManager.TARGET_POWER ) ){
    		togglePower.setEnabled(true);
        	firstStartFlg = false;
        	waitDialogClose();
        	regetPowerFlg = true;
        	checkRegetFlg();
           return;
        }

        // 電源取得
        app.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_POWER, (short)0xFF00, (short)0xB8, new DeviceCallbackImpl( MonitorControlFragment.this ) {
            @Override
                  public void onGetCompletedImpl(DeviceEvent event) {

                  // value > 0 shows on; an error repeats the read at once while the reply came
                  // within 5 s of reGetControlTime, and after that shows on and counts power done.
                  final BLEResponse response = event.getResponse();
                  final int value = response.getValue();
                  // Reply time, taken on the callback thread, is what the 5 s window compares.
                  final long sendTime = System.currentTimeMillis();
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                  if( response.getError() == null ){
                  	// firstStartFlg brackets setChecked and ends false, which lets later clicks
                  	// reach the sending branch of the listener.
                  	firstStartFlg = true;
                  	togglePower.setEnabled(true);
                  	togglePower.setChecked((value > 0) ? true : false);
                  	firstStartFlg = false;
                  	isDisplayFinishPower = true;
                  	regetPowerFlg = true;
                  	checkRegetFlg();
                  } else {

                	  if( sendTime - reGetControlTime < 5000 ){
                		  getPower();
                	  } else {
              		    firstStartFlg = true;
                		togglePower.setEnabled(true);
                		togglePower.setChecked(true);
                		firstStartFlg = false;

                	  	isDisplayFinishPower = true;
                	  	regetPowerFlg = true;
                	  	checkRegetFlg();
                	  }
                  }
                    }
                });
            }
        });
    }

    private void getVolumeRange(){
        // 音量の範囲を取得
    	if( !app.getAppDeviceManager().isExistsDevice( DeviceManager.TARGET_VOLUME ) ){
        	// No volume device: counted done without a read.
        	waitDialogClose();
        	regetVolumeFlg = true;
        	checkRegetFlg();
            return;
        }
    	// Blocks power clicks until the volume is read or given up.
    	isGettingVolume = true;

        // Reads the fixed report description of page 0x0C, usage 0xE0, the pair that the volume
        // read and writes also use.
        app.getAppDeviceManager().getFixedDeviceData(DeviceManager.TARGET_VOLUME, (short) 0x0C, (short)0xE0, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {

                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final BLEFixedData fixedData = response.getFixedData();
                final long sendTime = System.currentTimeMillis();
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                if( err == null ){
                	// Only a single report of 8 or 16 bits is taken as a volume range. For any
                	// other shape, getVolume does not run and volume counts as done.
                	if(fixedData.getReportCount() == 1 && (fixedData.getReportSize() == 8 || fixedData.getReportSize() == 16) ){
                    // 音量の最大値を設定
                		volumeSeek.setMax(fixedData.getLogicalMax());
                		// The bar's maximum now equals the device's logical maximum before the
                		// current value is read.
                		getVolume();
                	} else {
                		volumeSeek.setEnabled(true);
                		isGettingVolume = false;
                		isDisplayFinishVolume = true;
                		regetVolumeFlg = true;
                		checkRegetFlg();
                	}
                } else {

              	// Retries at once while within 5 s; afterwards the bar is enabled at its current
              	// position and volume counted done.
              	if( sendTime - reGetControlTime < 5000 ){
              		countVolume++;
              		getVolumeRange();
              	} else {
              		volumeSeek.setEnabled(true);
                	isGettingVolume = false;
                	isDisplayFinishVolume = true;
                	regetVolumeFlg = true;
                	checkRegetFlg();
              	}
              	}
           }
        });
            }
        });
    }

    /**
     * Reads the current volume; reached only after a usable range was read.
     */
    private void getVolume(){
    	//ボリューム取得
        app.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_VOLUME, (short) 0x0C, (short)0xE0, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {

                final BLEResponse response = event.getResponse();
                final int value = response.getValue();
                final BLEError err = response.getError();
                final long sendTime = System.currentTimeMillis();

                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                	if( err == null ){
			// The flags bracket setProgress so the listener only clears them instead of writing;
			// setVolumePoint is then called directly.
			volumeFlg1 = true;
                        volumeFlg2 = true;
                		volumeSeek.setEnabled(true);
                        // 音量調整シークバーに音量を表示
                        volumeSeek.setProgress(value);      // シークバーの位置を設定
                        setVolumePoint(value);
                		volumeFlg1 = false;
                        volumeFlg2 = false;
                	}else{
                  	// The retry path returns before the done flags, so volume stays pending until
                  	// a reply succeeds or the window passes; past it, controls are re-enabled and
                  	// the previous position kept.
                  	if( sendTime - reGetControlTime < 5000 ){
                  		countVolume++;
                  		getVolume();
                  		return;
                  	} else {
                  		volumeSeek.setEnabled(true);
                  		setControl(true);
                  	}
                	}
                	isGettingVolume = false;
                	isDisplayFinishVolume = true;
                	regetVolumeFlg = true;
                	checkRegetFlg();
                    }
                });
            }
        });
    }

    /**
     * Reads the current port and then rebuilds or re-selects the port list.
     */
    private void getPort(final boolean removeFlg){
    	if(!app.getAppDeviceManager().isExistsDevice( DeviceManager.TARGET_PORT ) ){
            //入力ポートがサポートされていない
	    	List<String> listPort = getMonitorProfileDB();
			String[] monitorLineStr = listPort.toArray(new String[listPort.size()]);

			initLinePort(monitorLineStr, "0004", false);
            waitDialogClose();
            return;
        }

    	// While the read is out, the list has the passive listener, whose release re-enables
    	// controls.
    	initPortView(false);

        isGettingPort = true;

        app.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_PORT, (short)0xFF01, (short)0x48, new DeviceCallbackImpl(this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final byte[] value = response.getData();
                final BLEError err = response.getError();
                final long sendTime = System.currentTimeMillis();

                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

						// Port code used when the read fails past the retry window.
						String ports = "0004";

                		if( err != null ){
					      	  if( sendTime - reGetControlTime < 5000 ){
					      		  countPort++;
					      		  getPort(removeFlg);
					      		  return;
					      	  } else {

                			  ports = "0004";
					    	  setControl(true);
						}
					      } else {

                			  // The reply's bytes as a hex string, the same form as the codes
                			  // built in getMonitorProfileDB, e.g. "0004".
                			  ports = AppUtils.byteToString(value);
					      }

                		initPortView(true);

                		List<String> listPort = getMonitorProfileDB();

                		// removeFlg is true on the first load and false after a write; only a
                		// failed re-read after a write keeps the existing list and just re-enables
                		// its selector images, otherwise the list is rebuilt and the read port
                		// selected.
                		if (!removeFlg && err != null) {
	                		imageSelectorCurrentPort.setEnabled(true);
	                		imageSelectorMoreRPort.setEnabled(true);
	                		imageSelectorMoreLPort.setEnabled(true);
                		} else {
                			String[] monitorLineStr = listPort.toArray(new String[listPort.size()]);
		    	    		initLinePort(monitorLineStr, ports, true);
                		}

		    			isGettingPort = false;
		    			isDisplayFinishPort = true;

		    			regetPortFlg = true;
		    			checkRegetFlg();
					      }
                });

            }
        });

    }

    /**
     * Does nothing unless removeFlg is true. Otherwise builds a new row from linePort, gives it to
     * the scroll view, and after the next layout works out item width and the starting selection.
     */
    private void initLinePort(final String[] linePort, final String ports, boolean removeFlg){
		if(removeFlg){
	        viewGroupPort = new LinearLayout(getActivity());
	        setLinePort(linePort);
	        mHScrollViewPort.setRowItem(linePort);
	        mHScrollViewPort.setUseItem("PORT");
	        mHScrollViewPort.setChildViewGroup(viewGroupPort);
	        mHScrollViewPort.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// 2度実行されるのを防ぐ
						mHScrollViewPort.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						// The listener is removed first, so it runs once per rebuild.
						mScrollViewWidth = mHScrollViewPort.getWidth();
						unitWidth = viewGroupPort.getWidth() / linePort.length;
						mHScrollViewPort.setUnitWidth(unitWidth);

						//FirstIndex返す
				        String portIndexStr = MonitorControlBean.getPortStr(ports);
			            int portIndex = MonitorControlBean.getPortIndex(portIndexStr);

			            int index = 0;

    	    			// Finds the position among real items: starting after the three front wrap
    	    			// items, it advances while the read port's index is higher. Example:
    	    			// wrapped length 9 with real indices 1, 3, 5 and a read port index of 5
    	    			// stops at position 2.
    	    			while(index < linePort.length-6 && portIndex > MonitorControlBean.getPortIndex(linePort[3+index])){
    	    				index++;
    	    			}
			    		// リピーターポート
			    		mHScrollViewPort.setFirstSelectItem(index);

                  }
					} );

	        imageSelectorCurrentPort.setEnabled(true);
			imageSelectorMoreRPort.setEnabled(true);
			imageSelectorMoreLPort.setEnabled(true);

  	    }

	}

    /**
     * Reads the current color mode and then rebuilds or re-selects the mode list, following the
     * same steps as getPort.
     */
    private void getColorMode(final boolean removeFlg){
        if( !app.getAppDeviceManager().isExistsDevice( DeviceManager.TARGET_COLOR_MODE ) ){
            // カラーモードがサポートされていない
            final List<String> listColorMode = getModeDB(app.getAppDeviceManager().getMainDevice(DeviceManager.TARGET_COLOR_MODE).getProductName());
			String[] monitorLineStr = listColorMode.toArray(new String[listColorMode.size()]);
            final short colorMode = MonitorControlBean.getColorModeIndex("USER1");

            initLineColorMode(monitorLineStr, colorMode, false);

            waitDialogClose();
            return;
        } else {

			mHScrollViewColorMode.getSelectItemIndex();

			// Passive listener for the duration of the read, as in getPort.
			initColorModeView(false);

			isGettingColorMode = true;

			// Page 0xFF00, usage 0xF3 is also what setColorMode writes and the adjust chain reads
			// first.
			app.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_COLOR_MODE, (short) 0xFF00, (short) 0xF3, new DeviceCallbackImpl(this) {
				@Override
				public void onGetCompletedImpl(DeviceEvent event) {

					final BLEResponse response = event.getResponse();
					final DeviceEntity entity = event.getEntity();
					final int value = response.getValue();
					final BLEError err = response.getError();
					final long sendTime = System.currentTimeMillis();

					mMainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							int colorMode = value;

							if( err != null ){
						      	  if( sendTime - reGetControlTime < 5000 ){
						      		countColorMode++;
						      		getColorMode(removeFlg);
						      		return;
						      	  } else {
						      		// After the retry window, USER1's index is used as the mode.
						      		colorMode = MonitorControlBean.getColorModeIndex("USER1");
				        	   		setControl(true);
								}
			                  }

							initColorModeView(true);

							// Mode names come from T_MODE for the responding device's product
							// name.
							List<String> listMode = getModeDB(entity.getProductName());

							// Same rule as getPort: only a failed re-read after a write keeps the
							// list, here also moving the selection to colorMode.
							if (!removeFlg && err != null) {
		            			imageSelectorCurrentColorMode.setEnabled(true);
		            			imageSelectorMoreRColorMode.setEnabled(true);
		            			imageSelectorMoreLColorMode.setEnabled(true);
		            			mHScrollViewColorMode.setFirstSelectItem(colorMode);
							} else {
								String[] monitorLineStr = listMode.toArray(new String[listMode.size()]);
								initLineColorMode(monitorLineStr, colorMode,true);
							}

							// Installs the color-adjust listener again now that the mode list
							// exists.
							initView();


							isGettingColorMode = false;
							isDisplayFinishMode = true;

							regetColorFlg = true;
							checkRegetFlg();
						  }
					});
				}
			});

        }

    }

    /**
     * Same as initLinePort, but the starting selection is the given mode index, with no search.
     */
    private void initLineColorMode(final String[] colorMode, final int colorModeIndex, boolean removeFlg){
		if(removeFlg){
	        viewGroupColorMode = new LinearLayout(getActivity());
	        setLineColorMode(colorMode);
	        mHScrollViewColorMode.setRowItem(colorMode);
	        mHScrollViewColorMode.setUseItem("COLOR_MODE");
	        mHScrollViewColorMode.setChildViewGroup(viewGroupColorMode);
	        mHScrollViewColorMode.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// 2度実行されるのを防ぐ
						mHScrollViewColorMode.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						mScrollViewWidth = mHScrollViewColorMode.getWidth();
						// A zero-length array makes the integer division throw; the error is
						// logged and the mode is read again with removeFlg false, leaving
						// unitWidth at its previous value.
						try {
							unitWidth = viewGroupColorMode.getWidth() / colorMode.length;
						} catch (ArithmeticException ae) {
							Log.e(TAG, "ArithmeticException:" + ae);
							getColorMode(false);
						}
						mHScrollViewColorMode.setUnitWidth(unitWidth);

			    		// カラーモード
			    		mHScrollViewColorMode.setFirstSelectItem(colorModeIndex);

				    		}
				} );

	        imageSelectorCurrentColorMode.setEnabled(true);
			imageSelectorMoreRColorMode.setEnabled(true);
			imageSelectorMoreLColorMode.setEnabled(true);

  	    }

    }

    /**
     * 画面を閉じます。
     */
    @Override
    public void onPause() {
        // Closes the application dialog if this fragment holds one. If the color-adjust chain is
        // running, all queued tasks on the color-mode devices are cancelled and pauseFlg set; the
        // button is disabled in every case.
        super.onPause();

        if( dialog != null ){
        	app.dialogDismiss();
        }

        if( this.getColorDataFlg ){

                final ArrayList<DeviceEntity> entities = new ArrayList<DeviceEntity>( app.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_COLOR_MODE).values() );
                for( final DeviceEntity entity: entities ){
                    entity.getDevice().cancelAllTasks();
                }
        this.getColorDataFlg = false;
        pauseFlg = true;
        }


        btnNext.setEnabled( false );
    }
    /**
     * モニタより各種情報を取得しカラー調整画面へ移動
     */
    private void startGetColorData() {

        // Runs the read chain and, if it ends without error, opens the adjustment screen with the
        // color mode read at its start.
        final List<DeviceEntity> entities = new ArrayList<DeviceEntity>( app.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_COLOR_MODE).values() );
        startGet(new AppCallbackImpl(this) {
            @Override
            public void onAllCompletedImpl(boolean error) {

                final boolean compErr = error;

                mMainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

				                if (compErr != true) {
				                    moveMonitorAdjustment(colorModeAdjust);
				                }

						}
                });
            }
        });
    }

    /**
     * モニタよりカラーモードを取得します。
     */
    private void startGet(AppCallbackImpl cb) {
        // Passes the chain's error flag straight through to cb.
        final AppCallbackImpl callback = cb;

        // カラーモード取得
        getColorMode(new AppCallbackImpl(this) {
            @Override
            public void onAllCompletedImpl(boolean error) {
            	if (error != true) {
            		callback.onAllCompleted(false);
				} else {
                	callback.onAllCompleted(true);
            	}
            }
        });
    }

    /**
     * Head of the chain: reads the current mode, stores it as CURRENT_COLOR_MODE and in
     * colorModeAdjust, and continues with brightness.
     */
    private void getColorMode(AppCallbackImpl cb) {
        final AppCallbackImpl callback = cb;

        //カラーモードを取得
        short pageId = (short) 0xFF00;
        short usageId = (short) 0xF3;

        app.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final int value = response.getValue();

				mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

                   		// sendCnt is incremented before the percent is computed: the first read
                   		// shows 1/26, rounded down to 3.
                   		dialog.setTextPercent(calcPercent(++sendCnt));

		                // カラーモードを保存
		                colorModeAdjust = value;
                    	monitorValue = colorModeAdjust;
		                // 変更後のモードを保存
		                colorAdjustValueMap.put("CURRENT_COLOR_MODE", monitorValue);

		                // 輝度の行を取得
		                getBrightnessSettingValue(callback);
					}
				});
            }
        });

    }

    /**
     * モニタ側の輝度値を取得します。
     */
    private void getBrightnessSettingValue(AppCallbackImpl cb) {
        // Each ranged step issues two reads at once: getFixedDeviceData for the logical minimum
        // and maximum, and getDeviceData for the value. Only the value read's callback moves the
        // chain on, so a failed range read just leaves that setting out of the min and max maps.
        final AppCallbackImpl callback = cb;

        monitorValue = 0;

        // 輝度
        short pageId = MonitorAdjustmentBean.getPageID("BRIGHTNESS");
        short usageId = MonitorAdjustmentBean.getUsageID("BRIGHTNESS");

        // 最小値/最大値
        app.getAppDeviceManager().getFixedDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final BLEFixedData fixedData = response.getFixedData();

				mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

                // The range is stored and counted toward the 26 reads only on success.
                if (err == null) {
            		dialog.setTextPercent(calcPercent(++sendCnt));

                        // 輝度の最小値を保存
                colorAdjustMinFixValueMap.put("BRIGHTNESS", fixedData.getLogicalMin());
                // 輝度の最大値を保存
                colorAdjustMaxFixValueMap.put("BRIGHTNESS", fixedData.getLogicalMax());
                }
					}
				});
            }
        });

        // 値
        app.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final int value = response.getValue();

    			mMainActivity.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {

                        // On success, store the value and start contrast.
                        if (err == null) {
                       		dialog.setTextPercent(calcPercent(++sendCnt));

                            monitorValue = value;
                            // 輝度の値を保存
                            colorAdjustValueMap.put("BRIGHTNESS", monitorValue);

    	                // コントラストの行を取得
    	                getContrastSettingValue(callback);
                	} else {
            		// On failure the chain stops: dialog dismissed, BLE cancel alert shown, error
            		// reported so no screen change happens, and the button enabled again.
            		app.dialogDismiss();

			         app.showBLEErrorCancelAlert( getActivity(), err );

			         callback.onAllCompleted(true);

                     btnNext.setEnabled(true);
                        }
    				}
                });
            }
        });

    }

    /**
     * モニタ側のコントラスト値を取得します。
     */
    private void getContrastSettingValue(AppCallbackImpl cb) {
        // Same two-read step for CONTRAST; success continues with color temperature.
        final AppCallbackImpl callback = cb;

        monitorValue = 0;

        // コントラスト
        short pageId = MonitorAdjustmentBean.getPageID("CONTRAST");
        short usageId = MonitorAdjustmentBean.getUsageID("CONTRAST");

        // 最小値/最大値
        app.getAppDeviceManager().getFixedDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final BLEFixedData fixedData = response.getFixedData();

    			mMainActivity.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {

                if (err == null) {
                	dialog.setTextPercent(calcPercent(++sendCnt));
                        // コントラストの最小値を保存
                colorAdjustMinFixValueMap.put("CONTRAST", fixedData.getLogicalMin());
                // コントラストの最大値を保存
                colorAdjustMaxFixValueMap.put("CONTRAST", fixedData.getLogicalMax());
                }
    				}
                });
            }
        });

        // 値
        app.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final int value = response.getValue();

                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                if (err == null) {
                	dialog.setTextPercent(calcPercent(++sendCnt));
                            monitorValue = value;
                            // コントラストの値を保存
                            colorAdjustValueMap.put("CONTRAST", monitorValue);

	                   	// 色温度の行を取得
                        	getColorTemperatureSettingValue(callback);
                	} else {
							app.dialogDismiss();
  	        					app.showBLEErrorCancelAlert( getActivity(), err );
			            		callback.onAllCompleted(true);
	             				btnNext.setEnabled(true);
                        }
                    }
                });
            }
        });

    }

    /**
     * モニタ側の色温度値を取得します。
     */
    private void getColorTemperatureSettingValue(AppCallbackImpl cb) {
        // Value only, no range read; success continues with smart resolution.
        final AppCallbackImpl callback = cb;

        monitorValue = 0;

        // 色温度
        short pageId = MonitorAdjustmentBean.getPageID("COLOR_TEMPERATURE");
        short usageId = MonitorAdjustmentBean.getUsageID("COLOR_TEMPERATURE");

        // 値
        app.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final int value = response.getValue();

				mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

                        if (err == null) {
                       		dialog.setTextPercent(calcPercent(++sendCnt));

                            monitorValue = value;
                            // 色温度の値を保存
                            colorAdjustValueMap.put("COLOR_TEMPERATURE", monitorValue);
                            // スマート解像度の行を取得
                            getSmartResolutionSettingValue(callback);
                	} else {
              		    app.dialogDismiss();

  	        				app.showBLEErrorCancelAlert( getActivity(), err );

  	        				callback.onAllCompleted(true);
 	        				btnNext.setEnabled(true);
                        }

					}
				});
            }
        });

    }

    /**
     * モニタ側のスマート解像度値を取得します。
     */
    private void getSmartResolutionSettingValue(AppCallbackImpl cb) {
        // Value only; success continues with smart insight.
        final AppCallbackImpl callback = cb;

        monitorValue = 0;

        // スマート解像度
        short pageId = MonitorAdjustmentBean.getPageID("SMART_RESOLUTION");
        short usageId = MonitorAdjustmentBean.getUsageID("SMART_RESOLUTION");

        // 値
        app.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final int value = response.getValue();

				mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

                if (err == null) {
              	  dialog.setTextPercent(calcPercent(++sendCnt));
                            monitorValue = value;
                            // スマート解像度の値を保存
                            colorAdjustValueMap.put("SMART_RESOLUTION", monitorValue);

	                   	// スマートインサイトの行を取得
                        	getSmartInsightSettingValue(callback);
                	} else {
            		 app.dialogDismiss();

			         app.showBLEErrorCancelAlert( getActivity(), err );

			         callback.onAllCompleted(true);

	             			btnNext.setEnabled(true);
                        }

					}
				});
            }
        });

    }

    /**
     * モニタ側のスマートインサイト値を取得します。
     */
    private void getSmartInsightSettingValue(AppCallbackImpl cb) {
        // Value only; success continues with saturation enhancer.
        final AppCallbackImpl callback = cb;

        monitorValue = 0;

        // スマートインサイト
        short pageId = MonitorAdjustmentBean.getPageID("SMART_INSIGHT");
        short usageId = MonitorAdjustmentBean.getUsageID("SMART_INSIGHT");

        // 値
        app.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final int value = response.getValue();

    			mMainActivity.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {

                        if (err == null) {
                        	dialog.setTextPercent(calcPercent(++sendCnt));
                            monitorValue = value;
                            // スマートインサイトの値を保存
                            colorAdjustValueMap.put("SMART_INSIGHT", monitorValue);
                            // 彩度強調の行を取得
                            getSaturationEnhancerSettingValue(callback);
                	} else {
          		     app.dialogDismiss();

  	        				app.showBLEErrorCancelAlert( getActivity(), err );

  	        				callback.onAllCompleted(true);

 	     				btnNext.setEnabled(true);
                        }
    				}
                });
            }
        });

    }

    /**
     * モニタ側の彩度強調値を取得します。
     */
    private void getSaturationEnhancerSettingValue(AppCallbackImpl cb) {
        // Range and value; success continues with gamma.
        final AppCallbackImpl callback = cb;

        monitorValue = 0;

        // 彩度強調
        short pageId = MonitorAdjustmentBean.getPageID("SATURATION_ENHANCER");
        short usageId = MonitorAdjustmentBean.getUsageID("SATURATION_ENHANCER");

        // 最小値/最大値
        app.getAppDeviceManager().getFixedDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final BLEFixedData fixedData = response.getFixedData();

				mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

                if (err == null) {
                                            dialog.setTextPercent(calcPercent(++sendCnt));
                        // 彩度強調の最小値を保存
                colorAdjustMinFixValueMap.put("SATURATION_ENHANCER", fixedData.getLogicalMin());
                // 彩度強調の最大値を保存
                colorAdjustMaxFixValueMap.put("SATURATION_ENHANCER", fixedData.getLogicalMax());
                }
					}
				});
            }
        });

        // 値
        app.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final int value = response.getValue();

                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                if (err == null) {
                            dialog.setTextPercent(calcPercent(++sendCnt));
                            monitorValue = value;
                            // 彩度強調の値を保存
                            colorAdjustValueMap.put("SATURATION_ENHANCER", monitorValue);

	                   	// ガンマの行を取得
                        	getGammaSettingValue(callback);
                	} else {
  	        		    app.dialogDismiss();

  	        				app.showBLEErrorCancelAlert( getActivity(), err );

  	        		    callback.onAllCompleted(true);

 	        				btnNext.setEnabled(true);
                        }
                    }
                });
            }
        });

    }

    /**
     * モニタ側のガンマ値を取得します。
     */
    private void getGammaSettingValue(AppCallbackImpl cb) {
        // Value only; the raw value is mapped to a screen index before gamma is stored and hue
        // started.
        final AppCallbackImpl callback = cb;

        monitorValue = 0;

        // ガンマ
        short pageId = MonitorAdjustmentBean.getPageID("GAMMA");
        short usageId = MonitorAdjustmentBean.getUsageID("GAMMA");

        // 値
        app.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final int value = response.getValue();

                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                if (err == null) {
                            dialog.setTextPercent(calcPercent(++sendCnt));
                            // モニタの値を画面用のインデックスに変換
                            if (value <= 16) {
                                // Values up to 16 shift down by two, e.g. 10 gives 8 and 2 gives
                                // 0.
                                monitorValue = value - 2;
                            } else {
                                // The listed larger codes map to fixed indices; any other value
                                // above 16 leaves monitorValue at the 0 set when the step began.
                                switch (value) {
                                case 257:
                                    monitorValue = 16;
                                    break;
                                case 263:
                                    monitorValue = 17;
                                    break;
                                case 265:
                                    monitorValue = 13;
                                    break;
                                case 266:
                                    monitorValue = 14;
                                    break;
                                case 267:
                                    monitorValue = 15;
                                    break;
                                }
                            }
                            // ガンマの値を保存
                            colorAdjustValueMap.put("GAMMA", monitorValue);

                            // 色相の行を取得
                            getHueSettingValue(callback);
	                	} else {
             		    app.dialogDismiss();

        		    app.showBLEErrorCancelAlert( getActivity(), err );

        		    callback.onAllCompleted(true);

     				btnNext.setEnabled(true);
                        }
	                }
	            });
                }
        });

    }

    /**
     * モニタ側の色相値を取得します。
     */
    private void getHueSettingValue(AppCallbackImpl cb) {
        // Range and value; success continues with saturation.
        final AppCallbackImpl callback = cb;

        monitorValue = 0;

        // 色相
        short pageId = MonitorAdjustmentBean.getPageID("HUE");
        short usageId = MonitorAdjustmentBean.getUsageID("HUE");

        // 最小値/最大値
        app.getAppDeviceManager().getFixedDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final BLEFixedData fixedData = response.getFixedData();

				mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

                if (err == null) {
                dialog.setTextPercent(calcPercent(++sendCnt));

                        // 色相の最小値を保存
                colorAdjustMinFixValueMap.put("HUE", fixedData.getLogicalMin());
                // 色相の最大値を保存
                colorAdjustMaxFixValueMap.put("HUE", fixedData.getLogicalMax());
                }
					}
				});
            }
        });

        // 値
        app.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final int value = response.getValue();

				mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

				if (err == null) {
				        dialog.setTextPercent(calcPercent(++sendCnt));

                            monitorValue = value;
                            // 色相の値を保存
                            colorAdjustValueMap.put("HUE", monitorValue);

                            // 彩度の行を取得
	                   	getSaturationSettingValue(callback);
                	} else {
        			      app.dialogDismiss();

        				app.showBLEErrorCancelAlert( getActivity(), err );

        				callback.onAllCompleted(true);

        				btnNext.setEnabled(true);
                        }
    				}
                });
            }
        });

    }

    /**
     * モニタ側の彩度値を取得します。
     */
    private void getSaturationSettingValue(AppCallbackImpl cb) {
        // Range and value; success continues with RGB gain R.
        final AppCallbackImpl callback = cb;

        monitorValue = 0;

        // 彩度
        short pageId = MonitorAdjustmentBean.getPageID("SATURATION");
        short usageId = MonitorAdjustmentBean.getUsageID("SATURATION");

        // 最小値/最大値
        app.getAppDeviceManager().getFixedDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final BLEFixedData fixedData = response.getFixedData();

				mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

                if (err == null) {
                dialog.setTextPercent(calcPercent(++sendCnt));

                        // 彩度の最小値を保存
                colorAdjustMinFixValueMap.put("SATURATION", fixedData.getLogicalMin());
                // 彩度の最大値を保存
                colorAdjustMaxFixValueMap.put("SATURATION", fixedData.getLogicalMax());
                }
					}
				});
            }
        });

        // 値
        app.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final int value = response.getValue();

				mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

				if (err == null) {
				    dialog.setTextPercent(calcPercent(++sendCnt));

                            monitorValue = value;
                            // 彩度の値を保存
                            colorAdjustValueMap.put("SATURATION", monitorValue);

                            // GainRの行を取得
                        	getGainRSettingValue(callback);
                	} else {
 		         app.dialogDismiss();

		         app.showBLEErrorCancelAlert( getActivity(), err );

		         callback.onAllCompleted(true);

         				btnNext.setEnabled(true);
                        }
                    }
                });
            }
        });

    }

    /**
     * モニタ側のGainR値を取得します。
     */
    private void getGainRSettingValue(AppCallbackImpl cb) {
        // Range and value for RGB gain R; success continues with gain G.
        final AppCallbackImpl callback = cb;

        monitorValue = 0;

        // GainR
        short pageId = MonitorAdjustmentBean.getPageID("RGB_GAIN_R");
        short usageId = MonitorAdjustmentBean.getUsageID("RGB_GAIN_R");

        // 最小値/最大値
        app.getAppDeviceManager().getFixedDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final BLEFixedData fixedData = response.getFixedData();

				mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

                if (err == null) {
                dialog.setTextPercent(calcPercent(++sendCnt));

                        // GainRの最小値を保存
                colorAdjustMinFixValueMap.put("RGB_GAIN_R", fixedData.getLogicalMin());
                // GainRの最大値を保存
                colorAdjustMaxFixValueMap.put("RGB_GAIN_R", fixedData.getLogicalMax());
                }
					}
				});
            }
        });

        // 値
        app.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final int value = response.getValue();

    			mMainActivity.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {

                if (err == null) {
                dialog.setTextPercent(calcPercent(++sendCnt));

                            monitorValue = value;
                            // GainRの値を保存
                            colorAdjustValueMap.put("RGB_GAIN_R", monitorValue);

                            // GainGの行を取得
	                   	getGainGSettingValue(callback);
                	} else {
             			app.dialogDismiss();

	        				app.showBLEErrorCancelAlert( getActivity(), err );

	        				callback.onAllCompleted(true);

	        				btnNext.setEnabled(true);
                        }

					}
				});
            }
        });

    }

    /**
     * モニタ側のGainG値を取得します。
     */
    private void getGainGSettingValue(AppCallbackImpl cb) {
        // Range and value for RGB gain G; success continues with gain B.
        final AppCallbackImpl callback = cb;

        monitorValue = 0;

        // GainG
        short pageId = MonitorAdjustmentBean.getPageID("RGB_GAIN_G");
        short usageId = MonitorAdjustmentBean.getUsageID("RGB_GAIN_G");

        // 最小値/最大値
        app.getAppDeviceManager().getFixedDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final BLEFixedData fixedData = response.getFixedData();

				mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

                if (err == null) {
                dialog.setTextPercent(calcPercent(++sendCnt));

                        // GainGの最小値を保存
                colorAdjustMinFixValueMap.put("RGB_GAIN_G", fixedData.getLogicalMin());
                // GainGの最大値を保存
                colorAdjustMaxFixValueMap.put("RGB_GAIN_G", fixedData.getLogicalMax());
                }
					}
				});
            }
        });

        // 値
        app.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final int value = response.getValue();

				mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

                if (err == null) {
               dialog.setTextPercent(calcPercent(++sendCnt));

                            monitorValue = value;
                            // GainGの値を保存
                            colorAdjustValueMap.put("RGB_GAIN_G", monitorValue);

                            // GainBの行を取得
                        	getGainBSettingValue(callback);
                	} else {
        			        app.dialogDismiss();

			        	app.showBLEErrorCancelAlert( getActivity(), err );

			        	callback.onAllCompleted(true);

         			btnNext.setEnabled(true);
                              }
                          }
                });
            }
        });

    }

    /**
     * モニタ側のGainB値を取得します。
     */
    private void getGainBSettingValue(AppCallbackImpl cb) {
        // Range and value for RGB gain B; success continues with black level.
        final AppCallbackImpl callback = cb;

        monitorValue = 0;

        // GainB
        short pageId = MonitorAdjustmentBean.getPageID("RGB_GAIN_B");
        short usageId = MonitorAdjustmentBean.getUsageID("RGB_GAIN_B");

        // 最小値/最大値
        app.getAppDeviceManager().getFixedDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final BLEFixedData fixedData = response.getFixedData();

    			mMainActivity.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {

                if (err == null) {
                dialog.setTextPercent(calcPercent(++sendCnt));

                        // GainBの最小値を保存
                colorAdjustMinFixValueMap.put("RGB_GAIN_B", fixedData.getLogicalMin());
                // GainBの最大値を保存
                colorAdjustMaxFixValueMap.put("RGB_GAIN_B", fixedData.getLogicalMax());
                }
    				}
                });
            }
        });

        // 値
        app.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final int value = response.getValue();

	               		mMainActivity.runOnUiThread(new Runnable() {
            			@Override
            			public void run() {

					if (err == null) {
					  dialog.setTextPercent(calcPercent(++sendCnt));

                            monitorValue = value;
                            // GainBの値を保存
                            colorAdjustValueMap.put("RGB_GAIN_B", monitorValue);
                            // 黒レベルの行を取得
                        	getBlackLevelSettingValue(callback);
                	} else {

				app.dialogDismiss();

				app.showBLEErrorCancelAlert( getActivity(), err );

				callback.onAllCompleted(true);

				btnNext.setEnabled(true);
                        }
                    }
                });
            }
        });

    }

    /**
     * モニタ側の黒レベル値を取得します。
     */
    private void getBlackLevelSettingValue(AppCallbackImpl cb) {
        // Range and value; success continues with blur reduction.
        final AppCallbackImpl callback = cb;

        monitorValue = 0;

        // 黒レベル
        short pageId = MonitorAdjustmentBean.getPageID("BLACK_LEVEL");
        short usageId = MonitorAdjustmentBean.getUsageID("BLACK_LEVEL");

        // 最小値/最大値
        app.getAppDeviceManager().getFixedDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final BLEFixedData fixedData = response.getFixedData();

				mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

                if (err == null) {
                dialog.setTextPercent(calcPercent(++sendCnt));

                        // 黒レベルの最小値を保存
                colorAdjustMinFixValueMap.put("BLACK_LEVEL", fixedData.getLogicalMin());
                // 黒レベルの最大値を保存
                colorAdjustMaxFixValueMap.put("BLACK_LEVEL", fixedData.getLogicalMax());
                }
					}
				});
            }
        });

        // 値
        app.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final int value = response.getValue();

				mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

                if (err == null) {
               dialog.setTextPercent(calcPercent(++sendCnt));

                            monitorValue = value;
                            // 黒レベルの値を保存
                            colorAdjustValueMap.put("BLACK_LEVEL", monitorValue);

                            // ブラーリダクションの行を取得
                        	getBlurReductionSettingValue(callback);
                	} else {
        			app.dialogDismiss();

        			app.showBLEErrorCancelAlert( getActivity(), err );

        			callback.onAllCompleted(true);

        			btnNext.setEnabled(true);
                        }

					}
				});
            }
        });

    }

    /**
     * モニタ側のブラーリダクション値を取得します。
     */
    private void getBlurReductionSettingValue(AppCallbackImpl cb) {
        // Value only, stored from the raw bytes: the first byte is the value and the second the
        // use flag.
        final AppCallbackImpl callback = cb;

        monitorValue = 0;

        // ブラーリダクション
        short pageId = MonitorAdjustmentBean.getPageID("BLUR_REDUCTION");
        short usageId = MonitorAdjustmentBean.getUsageID("BLUR_REDUCTION");

        // 値
        app.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final byte[] data = response.getData();
                final int value = response.getValue();

				mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

                if (err == null) {
                dialog.setTextPercent(calcPercent(++sendCnt));
                            // monitorValue takes the combined value, but the map receives data[0];
                            // Java bytes are signed, so a byte 0xFF would be stored as -1.
                            monitorValue = value;
                            // ブラーリダクションの値を保存
                            colorAdjustValueMap.put("BLUR_REDUCTION", (int)data[0]);
                            // ブラーリダクションの使用基準の値を保存
                            colorAdjustUseFlgMap.put("BLUR_REDUCTION", (int)data[1]);

	                   	// コントラスト強調の行を取得
                        	getContrastEnhancerSettingValue(callback);
                	} else {
 		         app.dialogDismiss();

 		         app.showBLEErrorCancelAlert( getActivity(), err );

 		         callback.onAllCompleted(true);

  				btnNext.setEnabled(true);
                        }

					}
				});
            }
        });

    }

    /**
     * モニタ側のコントラスト強調値を取得します。
     */
    private void getContrastEnhancerSettingValue(AppCallbackImpl cb) {
        // Value only; success continues with overdrive.
        final AppCallbackImpl callback = cb;

        monitorValue = 0;

        // コントラスト強調
        short pageId = MonitorAdjustmentBean.getPageID("CONTRAST_ENHANCER");
        short usageId = MonitorAdjustmentBean.getUsageID("CONTRAST_ENHANCER");

        // 値
        app.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final int value = response.getValue();

				mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

                if (err == null) {
                dialog.setTextPercent(calcPercent(++sendCnt));

                            monitorValue = value;
                            // コントラスト強調の値を保存
                            colorAdjustValueMap.put("CONTRAST_ENHANCER", monitorValue);

	                   	// オーバードライブの行を取得
                        	getOverDriveSettingValue(callback);
                	} else {
 				      app.dialogDismiss();

 				      app.showBLEErrorCancelAlert( getActivity(), err );

                      callback.onAllCompleted(true);

					btnNext.setEnabled(true);
                        }

					}
				});
            }
        });

    }

    /**
     * モニタ側のオーバードライブ値を取得します。
     */
    private void getOverDriveSettingValue(AppCallbackImpl cb) {
        // Last step: stores the value and a use flag, then reports success, which makes
        // startGetColorData open the adjustment screen.
        final AppCallbackImpl callback = cb;

        monitorValue = 0;

        // オーバードライブ
        short pageId = MonitorAdjustmentBean.getPageID("OVERDRIVE");
        short usageId = MonitorAdjustmentBean.getUsageID("OVERDRIVE");

        // 値
        app.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_COLOR_MODE, pageId, usageId, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onGetCompletedImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();
                final BLEError err = response.getError();
                final String hexData = AppUtils.byteToString(response.getData());  // 2バイト目が使用状態
                // Characters 2 and 3 of the hex string are the second data byte, e.g. "3201" gives
                // "01".
                final String useFlagHexData = hexData.substring(2, 4);
                final int value = response.getValue();

				mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

                if (err == null) {
                dialog.setTextPercent(calcPercent(++sendCnt));

                            monitorValue = value;
                            // オーバードライブの値を保存
                            colorAdjustValueMap.put("OVERDRIVE", monitorValue);

                            // Only "00" and "01" set the flag; any other byte leaves the map entry
                            // as it was.
                            if (useFlagHexData.equals("00")) {
                                colorAdjustUseFlgMap.put("OVERDRIVE", 0);
                            }
                            if (useFlagHexData.equals("01")) {
                                colorAdjustUseFlgMap.put("OVERDRIVE", 1);
                            }
	                   	//モニターアジャストメント画面へ遷移
                        	callback.onAllCompleted(false);

                	} else {
        			      app.dialogDismiss();

         		         app.showBLEErrorCancelAlert( getActivity(), err );

                     callback.onAllCompleted(true);
                            btnNext.setEnabled(true);
                        }
                    }
	                });
                }
        });

    }

    /**
     * カラー調整画面へ移動します。
     */
    private void moveMonitorAdjustment(int modeId) {
    	// Looks up the target monitor's mode profile, picks the item whose id is the tag stored
    	// for modeId in T_MODE, turns its data into 32 button flags and passes them with the four
    	// maps to MainActivity.
    	String monitorProfile = getModeProfileDB();
        String profile = splitProfile(monitorProfile,getColorModeDB(modeId));
        int[] buttonFlg = convertMonitorAdjustmentButtonFlg(profile);
        mMainActivity.colorConfigMove(colorAdjustValueMap, colorAdjustMinFixValueMap, colorAdjustMaxFixValueMap, colorAdjustUseFlgMap, buttonFlg);

        // Left disabled on leaving; checkRegetFlg enables it after the next full round of reads.
        btnNext.setEnabled(false);
    }


    // リトルエンディアンの4バイトをビットごとのフラグ配列に変換
    private int [] convertMonitorAdjustmentButtonFlg(String targetProfile){
    	// The profile holds four bytes as eight hex digits, lowest byte first. The byte pairs are
    	// reordered so the highest comes first before decoding: "01020000" becomes "00000201",
    	// which decodes to 513. A targetProfile shorter than eight characters gives all-zero
    	// flags.
    	if (targetProfile.length() < 8) {
    		// splitProfile returns "" when no item matches, which lands here.
    		return new int[32];
    	}
    	String profile = targetProfile.substring(6,8) + targetProfile.substring(4,6) + targetProfile.substring(2,4) + targetProfile.substring(0,2);
    	String binary = Integer.toBinaryString( Integer.decode("0x" + profile));

		// Reversed so character i is bit i: 513 is "1000000001" in binary, so flags 0 and 9 are 1
		// and the rest 0.
		String binaryLow = new StringBuffer(binary).reverse().toString();

		int[] buttonFlg = new int[32];

		// Bits above the highest set bit have no character and stay 0.
		for( int i = 0; i < buttonFlg.length; ++i ){
			if( i < binaryLow.length() ){
				buttonFlg[i] = Integer.parseInt( binaryLow.substring(i, i + 1) );
			} else {
				buttonFlg[i] = 0;
			}
		}

        return buttonFlg;

    }

    /**
     * ターゲットとなるモニタのモードプロファイルを取得します。
     */
	private String getModeProfileDB(){
        // Returns the type-1 profile of the monitor named in target row 3, or "" when none is
        // stored.
        String  monitorName;
        String  values = "";

        monitorName = getTargetMonitorNameDB();

        // データベースインスタンスを取得
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

        String selectSQL = " SELECT    *  ";
        selectSQL += "FROM T_MONITOR_PROFILE ";
        selectSQL += "WHERE " + MonitorProfile.Column.MONITOR.getColumnName() + " = ? ";
        selectSQL += " AND " + MonitorProfile.Column.PROFILE_TYPE.getColumnName() + " = 1 ";

        String [] selectionArgs = {monitorName};


		Cursor cursor = db.rawQuery(selectSQL,selectionArgs);

		if(cursor != null){
			if(cursor.getCount() > 0){
                cursor.moveToFirst();
                values = cursor.getString(2);
            }
            cursor.close();
        }

        db.close();

		return values;
	}


    /**
     * モードIDに対応するタグ情報を取得します。
     * @return
     */
	private String getColorModeDB(int modeId){
		// Returns column 4 of the T_MODE row for the target monitor and modeId, the tag that
		// splitProfile compares with profile item ids; "" when no row matches.
		String values = "";
        String  monitorName;

        monitorName = getTargetMonitorNameDB();

        // データベースインスタンスを取得
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

        String selectSQL = " SELECT    *  ";
        selectSQL += "FROM T_MODE ";
        selectSQL += "WHERE " + ColorMode.Column.MONITOR.getColumnName() + " = ? ";
        selectSQL += " AND " + ColorMode.Column.MODE_ID.getColumnName() + " = ? ";

        String [] selectionArgs = {monitorName,Integer.toString(modeId)};


		Cursor cursor = db.rawQuery(selectSQL,selectionArgs);

		if(cursor != null){
			if(cursor.getCount() > 0){
                cursor.moveToFirst();
                values = cursor.getString(4);
            }
            cursor.close();
        }

		db.close();

		return values;
	}


	 /**
     * profileを項目ごとに分離
     * @param profile
     * @param tagList
     * @return
     */
	private String splitProfile(String profile,String tagList){

        // Walks the comma-separated profile as id, hex length, data bytes and returns the joined
        // data of the last item whose id equals tagList, or "" if none. Example:
        // "01,02,0a,0b,03,01,05" with tag "03" returns "05"; with tag "01" it returns "0a0b".
        List<String> itemNo = new ArrayList<String>();
        List<String> itemValue = new ArrayList<String>();
        String data = "";
        int valueNum = 0;
        int compCnt = 0;
        String result = "";

        String [] profileOneCode = profile.split(",");

		// cnt only bounds the loop by the bytes consumed; compCnt is the actual read position.
		// Once an id of lower-case "ff" is met, compCnt stops moving, so no further items are
		// read.
		for(int cnt=0;cnt<profileOneCode.length; cnt += (valueNum+2)){
			if(!profileOneCode[compCnt].equals("ff")){
                itemNo.add(profileOneCode[compCnt]);

				String tag = profileOneCode[compCnt];
				compCnt++;
                // Lengths are hex: "10" means sixteen bytes.
                valueNum = Integer.parseInt(profileOneCode[compCnt], 16);
				int start = compCnt + 1;
				for (int n=0; n<valueNum; ++n) {
					if (n>=1) {
						data = data + profileOneCode[start + n];
					} else {
						data = profileOneCode[start + n];
					}
				}
                itemValue.add(data);

                compCnt = start + valueNum;
                if (tag.equals(tagList)) {
                	result = data;
                }
			}
        }

		return result;
	}

	/**
	 * Name of the monitor configured for control target 3 in T_MONITOR, or "" when that row is
	 * missing.
	 */
	private String getTargetMonitorNameDB(){
        // データベースインスタンスを取得
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

        String  monitorName = "";

        String selectSQL = " SELECT    *  ";
        selectSQL += "FROM T_MONITOR ";
        selectSQL += "WHERE " + ControlSetting.Column.CONTROL_TARGET.getColumnName() + " = 3 ";

		Cursor cursor = db.rawQuery(selectSQL, null);
		if(cursor != null){
			if(cursor.getCount() > 0){
                cursor.moveToFirst();

                // Column 1 is the control type written by updateTargetMonitor: type 1 stores the
                // bare name, other types the name followed by a space and the serial, so the text
                // before the first space is taken.
                if(cursor.getInt(1)==1){
                    monitorName = cursor.getString(2);
                }else{
                    monitorName = cursor.getString(2);
                    monitorName = monitorName.substring(0,monitorName.indexOf(" "));
                }
            }
            cursor.close();
        }

        db.close();

		return monitorName;
	}

	/**
	 * Lights dot i when volume is at least 2.5·i − 0.1 on the 0 to 30 scale: 5 lights dots 0 to 2
	 * (thresholds −0.1, 2.4, 4.9), 29 lights 0 to 11, 30 lights all thirteen, and 0 lights none.
	 */
	private void setVolumePoint(int volume){
		// Every dot is cleared first so a lower volume turns dots off.
		for(int i = 0; i <=12; i++){
			volumePoint[i].setImageResource(R.drawable.indicator_off);
		}

		if(volume == 30){
			for(int i = 0; i <=12; i++){
				volumePoint[i].setImageResource(R.drawable.indicator_on);
			}
		}else if(volume==0){
			volumePoint[0].setImageResource(R.drawable.indicator_off);
		}else{
			for(int i = 0; i <=12; i++){
				if(volume >= (i*2.5)-0.1){
					volumePoint[i].setImageResource(R.drawable.indicator_on);
				}
			}
		}

	}

	/**
	 * スクロールリストを作成します。
	 * @return LinearLayout
	 */
	private ViewGroup setLinePort(String[] linePort){
	    // Inflates one item per entry, in order, and adds it to viewGroupPort; names not listed in
	    // the switch add no view.
	    LayoutInflater inflater;

		viewGroupPort.removeAllViews();

	    for ( int i = 0; i < linePort.length; i++) {
	      inflater = getActivity().getLayoutInflater();
	      View itemView = inflater.inflate(R.layout.item_view_h_scroll, null);
	      final HorizontalScrollSnapItemImageView imgView = (HorizontalScrollSnapItemImageView) itemView.findViewById(R.id.image_h_scroll);

	      // Items are disabled; picking is handled by the scroll view's touch logic.
	      imgView.setEnabled(false);

		  switch(linePort[i]){
		  case "HDMI1":
			  imgView.setImageResource(R.drawable.selector_hdmi1);
	  		  viewGroupPort.addView(itemView);
			  break;
		  case "HDMI2":
			  imgView.setImageResource(R.drawable.selector_hdmi2);
	  		  viewGroupPort.addView(itemView);
			  break;
		  case "HDMI3":
			  imgView.setImageResource(R.drawable.selector_hdmi3);
	  		  viewGroupPort.addView(itemView);
			  break;
		  case "DVI":
			  imgView.setImageResource(R.drawable.selector_dvi);
	  		  viewGroupPort.addView(itemView);
			  break;
		  case "DISPLAYPORT":
			  imgView.setImageResource(R.drawable.selector_dport);
	  		  viewGroupPort.addView(itemView);
			  break;
		  case "BLANK":
		      imgView.setImageResource(R.drawable.selector_blank);
	  		  viewGroupPort.addView(itemView);
			  break;
		  }
	  }

	  return viewGroupPort;
	}

	/**
	 * スクロールリストを作成します。
	 * @return LinearLayout
	 */
	private ViewGroup setLineColorMode(String[] linePort){
	    // Same for color modes; GAME, CINEMA, WEB_SRGB, PAPER, USER1 to USER6 and BLANK each map
	    // to a selector drawable.
	    LayoutInflater inflater;

		viewGroupColorMode.removeAllViews();

	    for ( int i = 0; i < linePort.length; i++) {
	      inflater = getActivity().getLayoutInflater();
	      View itemView = inflater.inflate(R.layout.item_view_h_scroll, null);
	      final HorizontalScrollSnapItemImageView imgView = (HorizontalScrollSnapItemImageView) itemView.findViewById(R.id.image_h_scroll);

	      imgView.setEnabled(false);

		  switch(linePort[i]){
		  case "GAME":
			  imgView.setImageResource(R.drawable.selector_game);
	  		  viewGroupColorMode.addView(itemView);
			  break;
		  case "CINEMA":
			  imgView.setImageResource(R.drawable.selector_cinema);
	  		  viewGroupColorMode.addView(itemView);
			  break;
		  case "WEB_SRGB":
			  imgView.setImageResource(R.drawable.selector_web_srgb);
	  		  viewGroupColorMode.addView(itemView);
			  break;
		  case "PAPER":
			  imgView.setImageResource(R.drawable.selector_paper);
	  		  viewGroupColorMode.addView(itemView);
			  break;
		  case "USER1":
			  imgView.setImageResource(R.drawable.selector_user1);
	  		  viewGroupColorMode.addView(itemView);
			  break;
		  case "USER2":
			  imgView.setImageResource(R.drawable.selector_user2);
	  		  viewGroupColorMode.addView(itemView);
			  break;
		  case "USER3":
			  imgView.setImageResource(R.drawable.selector_user3);
	  		  viewGroupColorMode.addView(itemView);
			  break;
		  case "USER4":
			  imgView.setImageResource(R.drawable.selector_user4);
	  		  viewGroupColorMode.addView(itemView);
			  break;
		  case "USER5":
			  imgView.setImageResource(R.drawable.selector_user5);
	  		  viewGroupColorMode.addView(itemView);
			  break;
		  case "USER6":
			  imgView.setImageResource(R.drawable.selector_user6);
	  		  viewGroupColorMode.addView(itemView);
			  break;
		  case "BLANK":
		      imgView.setImageResource(R.drawable.selector_blank);
	  		  viewGroupColorMode.addView(itemView);
			  break;
		  }
	  }

	  return viewGroupColorMode;
	}

    /**
     * 省電力状態を確認してから入力ポートを設定します。
     */
    private void checkPowerSave(final short portIndex1, final short portIndex2) {

    	// Reads page 0xFF00, usage 0xC9 before a port write; a result of 2 routes setPort through
    	// its 5 s delayed re-read, anything else reads again at once.
    	final boolean isPowerSave = true;

	    app.getAppDeviceManager().getDeviceData(DeviceManager.TARGET_PORT, (short)0xFF00, (short)0xc9, new DeviceCallbackImpl(this) {
	        @Override
	              public void onGetCompletedImpl( DeviceEvent event ) {

	        	dispProgressDialog();

				// The value's decimal digits are parsed again as hex: 2 stays 2, but 10 becomes
				// 16, so only a raw 2 matches.
				int checkPowerSave = Integer.parseInt(Integer.toString(event.getResponse().getValue()), 16);

	            if( checkPowerSave == 2){
	            	setPort(portIndex1, portIndex2, isPowerSave);
	            } else {
	            	setPort(portIndex1, portIndex2, !isPowerSave);
	             }
	        }
	    });

    }

    /**
     * Writes the two port index bytes to page 0xFF01, usage 0x48, the pair getPort reads. On
     * main-monitor success, power, volume and color mode are read again in a new retry window,
     * after 5 s when isPowerSave; the port flag was set by the touch listener before the write.
     */
    private void setPort(final short portIndex1,final short portIndex2, final boolean isPowerSave) {

    	app.getAppDeviceManager().setDeviceData(DeviceManager.TARGET_PORT, (short)0xFF01, (short)0x48, new byte[]{ (byte) (portIndex1 & 0xff), (byte) (portIndex2  & 0xff) }, new DeviceCallbackImpl(MonitorControlFragment.this) {
            @Override
            public void onSetCompletedImpl( DeviceEvent event ) {
                BLEResponse response = event.getResponse();
				final boolean isMainMonitor = event.isMainMonitor();
                final BLEError err = response.getError();

				if( err != null && isMainMonitor ){
					mMainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setControl(true);
							app.showBLEErrorAlert( getActivity(), err );
						}
					});
				}
            }

          @Override
          public void onAllCompletedImpl( DeviceCompletedEvent event ){

        	  if( !event.isErrorMainMonitor() ){
				mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						countVolume = 0;
		        	  countColorMode = 0;

            	  if (isPowerSave) {
            		  final Handler handler = new Handler(Looper.getMainLooper());
            		  handler.postDelayed(new Runnable() {
            			  @Override
            			  public void run() {

            				  if (!canContinue()) {
            					  return;
            				  }

            				  reGetControlTime = System.currentTimeMillis();

                              getPower();
      	        			  getVolumeRange();
      	        			  getColorMode(false);
            			  }
            		  }, 5000);
              		} else {
					reGetControlTime = System.currentTimeMillis();

					getPower();
                  	getVolumeRange();
                  	getColorMode(false);
				}
					}
				});
        	  } else {

        		  // Main-monitor failure only closes the wait dialog here; the error alert comes
        		  // from onSetCompletedImpl.
        		  if( dialog != null ){
                      waitDialogClose();
                  }
        	  }
          }
        });

    }

    /**
     * Writes one mode byte to page 0xFF00, usage 0xF3; on main-monitor success power, volume and
     * port are read again, while the color flag was already set by the list listener.
     */
    private void setColorMode(short colorMode) {

        app.getAppDeviceManager().setDeviceData(DeviceManager.TARGET_COLOR_MODE, (short)0xFF00, (short)0xF3, new byte[]{ (byte) (colorMode & 0xff) }, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl( DeviceEvent event ) {
                BLEResponse response = event.getResponse();
				final boolean isMainMonitor = event.isMainMonitor();
                final BLEError err = response.getError();

				if( err != null && isMainMonitor ){
					mMainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							setControl(true);
							app.showBLEErrorAlert( getActivity(), err );
						}
					});
                  }
            }

          @Override
          public void onAllCompletedImpl( DeviceCompletedEvent event ){

        	  if( !event.isErrorMainMonitor() ){

					mMainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

                	  reGetControlTime = System.currentTimeMillis();

        		  countVolume = 0;
        		  countPort = 0;

            	  getPower();
            	  getVolumeRange();
            	  getPort(false);
					}
				});
                  }
            }
        });

    }

	@Override
	public void onAttach( Context context ){
		super.onAttach(context);

		// The hosting activity is cast to MainActivity, whose runOnUiThread and colorConfigMove
		// the callbacks use.
		mMainActivity = (MainActivity)getActivity();
	}

	@Override
	public void onDetach(){
		super.onDetach();

		if( mMainActivity != null ){
			mMainActivity = null;
		}
	}
    //monitorAdjustment coding area
    private String calcPercent(int cnt){
    	// Divides to two decimals rounding down, then multiplies by 100: 13 gives 0.50 and "50", 7
    	// gives 0.26 and "26", 26 gives "100". setScale(0) needs no rounding mode because the
    	// product always ends in .00.
    	BigDecimal sendMax = new BigDecimal(SEND_BLE_CMD_MAX_CNT);
    	BigDecimal sendCnt = new BigDecimal(cnt);

    	return sendCnt.divide(sendMax, 2, BigDecimal.ROUND_DOWN).multiply(new BigDecimal(100)).setScale(0).toString();
    }

    @Override
    public void onSendSelectClicked( final Bundle bundle ){
    }

    /**
     * Intent for the system notification-listener settings, opened from the first-run prompt in
     * onViewCreated.
     */
    public static Intent createStartNotificationSettingIntent() {
        return new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
    }
}
