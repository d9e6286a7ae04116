/*
 * Shows a full-screen, non-cancelable dialog with a vertical slider for adjusting one monitor
 * setting, chosen by the item string, and sends each new value to the connected color-mode
 * devices. The caller builds it with newInstance and then supplies the item, the maximum and the
 * current value through the setters; onCreate derives the page and usage IDs from the item, and
 * onViewCreated wires the slider, the plus and minus buttons, the tip label, the ten indicator
 * images and the two closing buttons. Values are encoded as two little-endian bytes and written
 * through the application's device manager, whose callbacks arrive off the UI thread and are
 * marshalled back with runOnUiThread. The cancel button writes the original value back before
 * dismissing. The set button first reads the color mode and then reports the displayed value to
 * MonitorAdjustmentActivity.
 */
package com.garrolor.g_ignitionmobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import com.garrolor.blemctrl.BLEError;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.MonitorAdjustmentActivity;
import com.garrolor.g_ignitionmobile.activity.MonitorAdjustmentBean;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.AppCallbackImpl;
import com.garrolor.g_ignitionmobile.base.BaseDialogFragment;
import com.garrolor.g_ignitionmobile.base.DeviceCallbackImpl;
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.common.DeviceCompletedEvent;
import com.garrolor.g_ignitionmobile.common.DeviceEntity;
import com.garrolor.g_ignitionmobile.common.DeviceEvent;
import com.garrolor.g_ignitionmobile.common.DeviceManager;
import com.garrolor.g_ignitionmobile.view.VerticalSeekBar;

import java.math.BigDecimal;

/**
 * 加減コマンドダイアログを表示するためのクラス.
 */
public class VerticalSeekBarDialog extends BaseDialogFragment {

    private static final String TAG = VerticalSeekBarDialog.class.getSimpleName();

    /**
     * Assigned once, when the slider is first laid out, from the slider height divided by
     * monitorMax; nothing else in this class reads it.
     */
    float seekBarHeightRato;

    /**
     * ダイアログの生成.
     *
     * @param dialogCallback コールバック
     * @return 生成オブジェクト
     */
    public static VerticalSeekBarDialog newInstance(DialogCallback dialogCallback) {
        // The dialog is unusable until setPressButton, setMonitorMax and setMonitorValue have also
        // been called, because onCreate derives the page and usage IDs from item and onViewCreated
        // sizes the slider from monitorMax.
        VerticalSeekBarDialog dialog = new VerticalSeekBarDialog();
        dialog.setDialogCallback(dialogCallback);
        return dialog;
    }

    private VerticalSeekBar verticalSeekBar;
    private ImageView tipsImage;
    private TextView tipsText;
    private ImageView imageIcon;
    private ImageView imageLbl;
    private FrameLayout tipFrame;
    /**
     * Ten indicator images, filled in onViewCreated; changeSliderPoint lights a prefix of them in
     * proportion to the slider progress.
     */
    ImageView[] vSeekbarPoint;
    /**
     * Item key such as "BRIGHTNESS" or "RGB_GAIN_R"; it selects the title images, the display
     * conversion, the step size and the page and usage IDs.
     */
    private String item;
    /**
     * Upper bound of the slider; also the divisor in every percentage and position calculation.
     */
    private int monitorMax;
    /**
     * Value the monitor held when the dialog opened; the cancel path writes it back.
     */
    private int oldSettingValue;
    private int progressValue;
    private MobileApplication mobileApplication;
    /**
     * Time of the last throttled send during a drag; it starts at 0, so the first progress change
     * always sends immediately.
     */
    private long startTime;

    private short pageID;
    private short usageID;
    private int windowSizeX;
    private int windowSizeY;

    /**
     * 加減コマンドダイアログ表示後、モニタの値が変更されたかのflag
     *
     */
    private boolean changed = false;

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's name through the application object every time the dialog resumes.
        mobileApplication.sendScreenName("カラー調整設定(スライダー)画面");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the hosting activity's Application to be MobileApplication; the cast fails
        // otherwise.
        this.mobileApplication = (MobileApplication) getActivity().getApplication();
        // After recreation, the values set by the caller before the first show are restored here;
        // changed and progressValue are not saved, so they restart at false and at the restored
        // old value.
        if (savedInstanceState != null) {
            item = savedInstanceState.getString("item");
            monitorMax = savedInstanceState.getInt("monitorMax");
            oldSettingValue = savedInstanceState.getInt("oldSettingValue");
        }
        // Runs after the restore so the IDs come from the restored item on recreation, or from the
        // one passed to setPressButton on the first creation.
        pageID = MonitorAdjustmentBean.getPageID(item); // ペイジID
        usageID = MonitorAdjustmentBean.getUsageID(item); // ユーセージID
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("item", item);
        outState.putInt("monitorMax", monitorMax);
        outState.putInt("oldSettingValue", oldSettingValue);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The transparent theme, the zero-color background and the fullscreen flag together let
        // the inflated layout supply all visible chrome.
        final Dialog dialog = new Dialog(this.getActivity(), R.style.TransparentDialogTheme);
        // 背景色を透明に設定する
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
        // ダイアログ以外の背景をタッチしてもダイアログが消えないようにする
        dialog.setCanceledOnTouchOutside(false);
        // With both outside touches and fragment cancel disabled, the back key handler below is
        // the only key route out, and it goes through the cancel button.
        setCancelable(false);

        // The back key is routed to the cancel button's click, so pressing back also restores the
        // original value on the monitor rather than just closing the dialog.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // バックキーでダイアログを閉じるための処理
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // キャンセルボタンをクリック
                    // getViewでダイアログのViewオブジェクトが取れる
                    Button buttonCancel = (Button) VerticalSeekBarDialog.this.getView()
                            .findViewById(R.id.button_dialog_cancel_seek);
                    // Relies on getView() being non-null, which holds once onCreateView has
                    // returned the inflated layout.
                    buttonCancel.callOnClick();

                    // Consuming the ACTION_DOWN keeps the dialog's default back handling from
                    // running; other keys and the ACTION_UP fall through.
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, so the root's layout parameters from the XML are not applied.
        return inflater.inflate(R.layout.dialog_vertical_seekbar, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageIcon = (ImageView) view.findViewById(R.id.image_icon_color_adjustment);
        imageLbl = (ImageView) view.findViewById(R.id.image_label_title_color_adjustment);

        // Needs imageIcon and imageLbl to be assigned first, since setDialogTitle writes into
        // them; an item outside the switch leaves both images unchanged.
        setDialogTitle(view);

        verticalSeekBar = (VerticalSeekBar) view.findViewById(R.id.vertical_seek_bar);
        tipFrame = (FrameLayout) view.findViewById(R.id.tip_frame);
        tipsImage = (ImageView) view.findViewById(R.id.image_v_seekbar_tips);
        tipsText = (TextView) view.findViewById(R.id.text_v_seekbar_tips);

        // The maximum must be set before the progress so the initial value is not clamped against
        // the default maximum.
        verticalSeekBar.setMax(monitorMax);
        progressValue = oldSettingValue;
        verticalSeekBar.setProgressAndThumb(progressValue);
        tipsText.setText(String.valueOf(getDisplayValue(progressValue)));
        // Heights are zero until the first layout pass, so the tip can only be positioned from a
        // global layout callback; removing the listener right away makes this a one-time
        // placement, and after that the seek listener keeps the tip in place.
        verticalSeekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                verticalSeekBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                seekBarHeightRato = verticalSeekBar.getHeight() / monitorMax;
                tipsImage.setTranslationY(getTipsY(verticalSeekBar.getProgress()));
                tipsText.setTranslationY(getTipsY(verticalSeekBar.getProgress()));
            }
        });

        // The array length of 10 must match the ten indicator views in the layout and the loop
        // bound in changeSliderPoint.
        vSeekbarPoint = new ImageView[10];
        vSeekbarPoint[0] = (ImageView) view.findViewById(R.id.v_seekbar_point00);
        vSeekbarPoint[1] = (ImageView) view.findViewById(R.id.v_seekbar_point01);
        vSeekbarPoint[2] = (ImageView) view.findViewById(R.id.v_seekbar_point02);
        vSeekbarPoint[3] = (ImageView) view.findViewById(R.id.v_seekbar_point03);
        vSeekbarPoint[4] = (ImageView) view.findViewById(R.id.v_seekbar_point04);
        vSeekbarPoint[5] = (ImageView) view.findViewById(R.id.v_seekbar_point05);
        vSeekbarPoint[6] = (ImageView) view.findViewById(R.id.v_seekbar_point06);
        vSeekbarPoint[7] = (ImageView) view.findViewById(R.id.v_seekbar_point07);
        vSeekbarPoint[8] = (ImageView) view.findViewById(R.id.v_seekbar_point08);
        vSeekbarPoint[9] = (ImageView) view.findViewById(R.id.v_seekbar_point09);
        // Lights the indicators for the initial value before any user interaction.
        changeSliderPoint();

        // Every progress change moves the tip label, refreshes the text and the indicators, and at
        // most once per second pushes the value with errors suppressed; releasing the thumb always
        // sends the final value with errors shown, so throttled drops are covered on release.
        verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                changeSliderPoint();
                tipsImage.setTranslationY(getTipsY(progress));
                tipsText.setTranslationY(getTipsY(progress));
                tipsText.setText(String.valueOf(getDisplayValue(progress)));

                // モニタへの送信は１秒間隔で行う。
                if (System.currentTimeMillis() - startTime > 1000) {
                    // Sent with isShowError false, so BLE and mode-sync errors during dragging
                    // stay silent; they still mark changed once the write completes.
                    setMonitor(seekBar.getProgress(), false, null);
                    startTime = System.currentTimeMillis();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mobileApplication.sendEvent("slider_click", "カラ―調整設定スライダー:カラ―調整設定(スライダー)画面");
                // Without a color-mode device only an alert is shown; the slider keeps the new
                // position but nothing is sent.
                if (!mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {
                    mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
                    return;
                }
                setMonitor(seekBar.getProgress(), true, null);
            }

        });

        final Button buttonCancel = (Button) view.findViewById(R.id.button_dialog_cancel_seek);
        final Button buttonSet = (Button) view.findViewById(R.id.button_dialog_ok_seek);

        final Button btn_minus = (Button) view.findViewById(R.id.button_decrement);
        final Button btn_plus = (Button) view.findViewById(R.id.button_increment);

        /**
         * 減算ボタンをクリック
         */
        btn_minus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mobileApplication.sendEvent("button_click", "増減ボタン:1:カラー調整設定(スライダー)画面");
                // Only a positive progress allows a step down; with an RGB gain item and
                // monitorMax 1000 the step is 10, so a progress of 5 goes to -5 before the custom
                // setter handles it.
                if (verticalSeekBar.getProgress() > 0) {
                    verticalSeekBar.setProgressAndThumb(verticalSeekBar.getProgress() - getMoveValue());
                    if (mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {
                        // Unlike dragging, each button press sends immediately with errors shown,
                        // with no one-second throttle.
                        setMonitor(verticalSeekBar.getProgress(), true, null);
                    } else {
                        mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
                    }
                }
            }
        });

        /**
         * 加算ボタンをクリック
         */
        btn_plus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mobileApplication.sendEvent("button_click", "増減ボタン:0:カラー調整設定(スライダー)画面");
                // Mirrors the minus handler: stepping only happens below monitorMax and the result
                // is sent at once if a device exists.
                if (verticalSeekBar.getProgress() < monitorMax) {
                    verticalSeekBar.setProgressAndThumb(verticalSeekBar.getProgress() + getMoveValue());
                    if (mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {
                        setMonitor(verticalSeekBar.getProgress(), true, null);
                    } else {
                        mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
                    }
                }
            }
        });

        /**
         * キャンセルボタンをクリック
         */
        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Drops repeated taps according to AppUtils.oneClickEvent, so the restore runs
                // once.
                if (!AppUtils.oneClickEvent()) {
                    return;
                }

                mobileApplication.sendEvent("button_click", "キャンセルボタン:カラー調整設定(スライダー)画面");
                // Disabling every control stops further sends from racing the restore write while
                // it is in flight.
                buttonCancel.setEnabled(false);
                buttonSet.setEnabled(false);
                btn_minus.setEnabled(false);
                btn_plus.setEnabled(false);
                verticalSeekBar.setEnabled(false);

                // The restore needs the device to exist; otherwise the dialog closes right away
                // without touching the monitor.
                if (mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {

                    // 未送信のコマンドをクリアする。
                    for (DeviceEntity deviceEntity : mobileApplication.getAppDeviceManager().getDeviceMap(DeviceManager.TARGET_COLOR_MODE).values()) {
                        // Queued writes, such as a throttled slider send, are dropped first so
                        // none of them lands after the original value and overwrites it.
                        deviceEntity.getDevice().cancelAllTasks();
                    }

                    // 元の値をモニタに書き戻す
                    mobileApplication.getAppDeviceManager().setDeviceDataModeSync(changed, 3, pageID, usageID,
                            new byte[]{(byte) ((short) oldSettingValue & 0xff), (byte) ((short) oldSettingValue >> 8 & 0xff)},
                            new DeviceCallbackImpl(VerticalSeekBarDialog.this) {
                        @Override
                        public void onBLEErrorImpl(DeviceEvent event) {
                            // Only errors from the main monitor are shown; errors from other
                            // devices in the map are ignored.
                            if (event.isMainMonitor()) {
                                final BLEError err = event.getResponse().getError();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mobileApplication.showBLEErrorAlert(getActivity(), err);
                                    }
                                });
                            }
                        }
                        @Override
                        public void onModeSyncErrorImpl(DeviceEvent event) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mobileApplication.showAlert(getActivity(), R.string.str_message_ble_adjust_error);
                                }
                            });
                        }
                        @Override
                        public void onAllCompletedImpl(DeviceCompletedEvent event) {
                            // Device callbacks are not on the UI thread, so the activity call and
                            // dismiss are posted back to it.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The activity is told about a cancel only for the three RGB
                                    // gain items, and only when at least one write has completed;
                                    // an unchanged dialog just closes.
                                    if (changed) {
                                        if(item.equals("RGB_GAIN_R")||item.equals("RGB_GAIN_G")||item.equals("RGB_GAIN_B")) {
                                            ((MonitorAdjustmentActivity) getActivity()).getDialogCancel();
                                        }
                                    }
                                    dismiss();
                                }
                            });
                        }
                    });

                } else {
                    // Without a device the original value cannot be restored, but the activity is
                    // still told about a cancel for RGB gain items that were changed.
                    mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);
                    if (changed) {
                        if(item.equals("RGB_GAIN_R")||item.equals("RGB_GAIN_G")||item.equals("RGB_GAIN_B")) {
                            ((MonitorAdjustmentActivity) getActivity()).getDialogCancel();
                        }
                    }
                    dismiss();
                }
            }

        });

        /**
         * 設定ボタンの処理　ボタンをクリックされたらダイアログを閉めてActivity側にバリューを送る。
         */
        buttonSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Same single-tap guard as cancel; all controls are then locked until the dialog
                // closes.
                if (!AppUtils.oneClickEvent()) {
                    return;
                }

                mobileApplication.sendEvent("button_click", "設定ボタン:カラー調整設定(スライダー)画面");
                buttonCancel.setEnabled(false);
                buttonSet.setEnabled(false);
                btn_minus.setEnabled(false);
                btn_plus.setEnabled(false);
                verticalSeekBar.setEnabled(false);

                if (mobileApplication.getAppDeviceManager().isExistsDevice(DeviceManager.TARGET_COLOR_MODE)) {
                    // The activity receives the value only when the color-mode read reports no
                    // main-monitor error; the dialog is dismissed either way.
                    final AppCallbackImpl callback = new AppCallbackImpl(VerticalSeekBarDialog.this) {
                        @Override
                        public void onAllCompletedImpl(final boolean isError) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isError) {
                                        // The slider is disabled by now, so its progress is still
                                        // the value the user chose; it is converted to the display
                                        // scale before being handed over.
                                        int value = getDisplayValue(verticalSeekBar.getProgress());
                                        ((MonitorAdjustmentActivity) getActivity()).setDialogValue(item, value);
                                    }
                                    dismiss();
                                }
                            });
                        }
                    };

                    // The value itself was already sent by the slider and the buttons; this step
                    // only reads the color mode, and the callback above carries the result back.
                    getColorMode(callback);
                } else {
                    // With no device the value is still reported to the activity and the dialog
                    // closes, so the screen reflects the choice even though it never reached a
                    // monitor.
                    mobileApplication.showAlert(getActivity(), R.string.str_message_ble_error);

                    int value = getDisplayValue(verticalSeekBar.getProgress());

                    ((MonitorAdjustmentActivity) getActivity()).setDialogValue(item, value);
                    dismiss();
                }
            }

        });

        // Fills windowSizeX and windowSizeY, which the size check below reads.
        getWindowSize();

        Space space = (Space) view.findViewById(R.id.dialog_space_seekbar);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.dialog_vertical_seekbar_seekbar_height);

        // Only on windows at least 1400 by 2400 pixels are the spacer and the slider container set
        // to fixed heights of 40 and 900 pixels; smaller screens keep the XML heights.
        if (windowSizeX >= 1400 && windowSizeY >= 2400) {
            space.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 40));
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 900));
        }
    }

    /**
     * Clears all ten indicators and then lights a count proportional to the progress; for example,
     * with monitorMax 100 each indicator covers 10 steps, so progress 45 gives 45 / 10 = 4 lit and
     * progress 100 lights all ten.
     */
    private void changeSliderPoint() {
        for (int index = 0; index < 10; index++) {
            vSeekbarPoint[index].setImageResource(R.drawable.indicator_off);
        }

        int progress = verticalSeekBar.getProgress();

        // 進捗に応じた数だけインジケータを点灯する
        for (int index = 0; index < progress / (monitorMax / vSeekbarPoint.length); index++) {
            vSeekbarPoint[index].setImageResource(R.drawable.indicator_on);
        }
    }

    /**
     * ダイアログにタイトルをセットする
     *
     * @param view ビュー
     */
    private void setDialogTitle(View view) {

        // Picks the icon and label images for the item; the icon resources are selectors, so their
        // look follows the view state.
        switch (item) {
            case "BRIGHTNESS":
                imageIcon.setImageResource(R.drawable.ctr_icon_brightness_selector);
                imageLbl.setImageResource(R.drawable.label_brightness);
                break;
            case "CONTRAST":
                imageIcon.setImageResource(R.drawable.ctr_icon_contrast_selector);
                imageLbl.setImageResource(R.drawable.label_contrast);
                break;
            case "RGB_GAIN_R":
                imageIcon.setImageResource(R.drawable.ctr_icon_r_selector);
                imageLbl.setImageResource(R.drawable.label_r);
                break;
            case "RGB_GAIN_G":
                imageIcon.setImageResource(R.drawable.ctr_icon_g_selector);
                imageLbl.setImageResource(R.drawable.label_g);
                break;
            case "RGB_GAIN_B":
                imageIcon.setImageResource(R.drawable.ctr_icon_b_selector);
                imageLbl.setImageResource(R.drawable.label_b);
                break;
            case "BLACK_LEVEL":
                imageIcon.setImageResource(R.drawable.ctr_icon_black_level_selector);
                imageLbl.setImageResource(R.drawable.label_black_level);
                break;
            case "HUE":
                imageIcon.setImageResource(R.drawable.ctr_icon_hue_selector);
                imageLbl.setImageResource(R.drawable.label_hue);
                break;
            case "SATURATION":
                imageIcon.setImageResource(R.drawable.ctr_icon_saturation_selector);
                imageLbl.setImageResource(R.drawable.label_saturation);
                break;
        }

    }

    /**
     * プログレスの値を画面表示用の値へ変換
     *
     * @param progress プログレス
     * @return 値
     */
    private int getDisplayValue(int progress) {
        // Converts the raw progress to the number shown to the user; for most items it is a
        // truncated percentage, so with monitorMax 255 a progress of 128 gives 12800 / 255 = 50.
        int ret = 0;

        // HUE, SATURATION
        switch (item) {
            case "HUE":
            case "SATURATION":
                // Hue and saturation use their own conversion in AppUtils instead of the
                // percentage.
                ret = AppUtils.convertDisplayValueForHueOrSaturation(progress);
                break;
            // Brightness uses the product name of the main color-mode device, so that device must
            // exist whenever the tip text is refreshed for this item.
            case "BRIGHTNESS":
                // FS2735 Brightness
                if ("FS2735".equals(mobileApplication.getAppDeviceManager()
                        .getMainDevice(DeviceManager.TARGET_COLOR_MODE).getProductName())) {
                    // For the one product name tested here the progress is shifted by one before
                    // scaling; with monitorMax 100, progress 0 shows 1 and progress 99 shows 100.
                    ret = (progress + 1) * 100 / monitorMax;
                } else {
                    ret = progress * 100 / monitorMax;
                }
                break;
            default:
                ret = progress * 100 / monitorMax;
                break;
        }

        return ret;
    }

    /**
     * 設定された値を基にし、ダイアログ上で操作するツマミの相対Y座標へ変換
     *
     * @param value 値
     * @return 座標
     */
    private int getTipsY(int value) {
        // Maps a value to a downward offset inside the tip frame: the free height (frame minus tip
        // image) is divided into monitorMax steps rounded to three decimals, then multiplied by
        // the distance from the top; with a frame of 1000, an image of 100 and monitorMax 100,
        // each step is 9.000, so value 25 gives 75 × 9 = 675 pixels, value 100 sits at 0 and value
        // 0 at 900.
        BigDecimal tipFrameHeight = new BigDecimal(tipFrame.getHeight());
        BigDecimal tipsImageHeight = new BigDecimal(tipsImage.getHeight());
        BigDecimal maxValue = new BigDecimal(monitorMax);
        BigDecimal curValue = new BigDecimal(value);
        // intValue truncates the fraction, so positions are rounded toward zero.
        return maxValue.subtract(curValue).multiply(tipFrameHeight.subtract(tipsImageHeight).divide(maxValue, 3, BigDecimal.ROUND_HALF_UP)).intValue();
    }

    /**
     * 呼び出し元から設定されたボタンIDを獲得し、プライベート変数にセットする
     *
     * @param item ボタンID
     */
    public void setPressButton(String item) {
        // Must be called before the dialog is shown, since onCreate derives the page and usage IDs
        // from this key.
        this.item = item;
    }

    /**
     * monitorMaxに値セット.
     *
     * @param monitorMax 最大値
     */
    public void setMonitorMax(int monitorMax) {
        // Must be set before the view is created; it becomes the slider maximum and the divisor in
        // the percentage, tip position and step calculations.
        this.monitorMax = monitorMax;
    }

    /**
     * 呼び出し元から設定された値を獲得し、プライベート変数にセットする.
     *
     * @param settingValue 値
     */
    public void setMonitorValue(int settingValue) {
        // Becomes the initial slider position and the value that cancel writes back.
        this.oldSettingValue = settingValue;
    }

    /**
     * モニタに値を送信.
     *
     * @param settingValue 値
     * @param isShowError  エラーフラグ
     * @param callback     コールバック
     */
    private void setMonitor(final int settingValue, final boolean isShowError, final AppCallbackImpl callback) {
        // Packs the value as low byte then high byte of its 16-bit form, so 300 becomes 0x2C
        // followed by 0x01; every path that writes to the monitor uses this layout.
        mobileApplication.getAppDeviceManager().setDeviceDataModeSync(true, DeviceManager.TARGET_COLOR_MODE, pageID, usageID,
                new byte[]{(byte) ((short) settingValue & 0xff), (byte) ((short) settingValue >> 8 & 0xff)},
                new DeviceCallbackImpl(VerticalSeekBarDialog.this) {
            @Override
            public void onBLEErrorImpl(DeviceEvent event) {
                // When isShowError is false, both error callbacks return at once, so throttled
                // drag sends never raise alerts.
                if (!isShowError) {
                    return;
                }
                if (event.isMainMonitor()) {
                    final BLEError err = event.getResponse().getError();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mobileApplication.showBLEErrorAlert(getActivity(), err);
                        }
                    });
                }
            }

            @Override
            public void onModeSyncErrorImpl(final DeviceEvent event) {
                if (!isShowError) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mobileApplication.showAlert(getActivity(), R.string.str_message_ble_adjust_error);
                    }
                });
            }

            @Override
            public void onAllCompletedImpl(final DeviceCompletedEvent event) {
                // Set on every completion, even one reporting an error, and never reset; cancel
                // reads it to decide whether the activity needs to hear about the cancel.
                changed = true;
                if (callback != null) {
                    // Only the main monitor's error state is passed on, mirroring the error
                    // filtering in onBLEErrorImpl.
                    callback.onAllCompleted(event.isErrorMainMonitor());
                }
            }
        });
    }

    /**
     * ColorModeの値を取得.
     *
     * @param callback コールバック
     */
    private void getColorMode(final AppCallbackImpl callback) {
        // Requests color-mode data from the devices; the result is not read here, and completion
        // only forwards whether the main monitor failed.
        mobileApplication.getAppDeviceManager().getDeviceDataColorModeSync(3,
                new DeviceCallbackImpl(VerticalSeekBarDialog.this) {
                    @Override
                    public void onBLEErrorImpl(final DeviceEvent event) {
                        // Unlike the filtered handlers elsewhere, any BLE error here is shown, not
                        // only one from the main monitor.
                        final BLEError err = event.getResponse().getError();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mobileApplication.showBLEErrorAlert(getActivity(), err);
                            }
                        });
                    }

                    @Override
                    public void onModeSyncErrorImpl(final DeviceEvent event) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mobileApplication.showAlert(getActivity(), R.string.str_message_ble_adjust_error);
                            }
                        });
                    }

                    @Override
                    public void onAllCompletedImpl(final DeviceCompletedEvent event) {
                        if (callback != null) {
                            callback.onAllCompleted(event.isErrorMainMonitor());
                        }
                    }
                });
    }

    /**
     * モニタの移動の大きさ.
     *
     * @return 値
     */
    private int getMoveValue() {
        // RGB gains step by one percent of the range, so monitorMax 1000 gives 10 per press; every
        // other item steps by 1 because of the integer division.
        return ("RGB_GAIN_R".equals(item) || "RGB_GAIN_G".equals(item) || "RGB_GAIN_B".equals(item)) ? monitorMax / 100 : 1;
    }

    /**
     * ウィンドウサイズを取得.
     */
    private void getWindowSize() {
        // Uses the default display size in pixels; the result may exclude system decorations, so
        // it can be smaller than the physical screen.
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        windowSizeX = size.x;
        windowSizeY = size.y;
    }

}
