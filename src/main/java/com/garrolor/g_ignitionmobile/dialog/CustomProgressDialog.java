/*
 * Shows a full-screen progress dialog that cannot be cancelled, with a rotating image, a message
 * from the caller, and optional percent, remaining-size and remaining-time texts plus stop and
 * suspend buttons. Callers set the message and the visibility flags before the view is built,
 * because onViewCreated reads them once; later progress arrives through setTextPercent and
 * setTextRemainTime. Stop, suspend, or back while stop is shown either sends the target fragment a
 * bundle carrying STOP or SUSPEND, when isTargetNotification is set, or cancels all tasks of every
 * device in the application's device map. onDismiss forwards to an optional DismissListener.
 */
package com.garrolor.g_ignitionmobile.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.common.DeviceEntity;

import java.util.Collection;

public class CustomProgressDialog extends DialogFragment{
    /**
     * The instance is created without arguments, so the message and the flags live only in fields
     * set through the setters.
     */
    public static CustomProgressDialog newInstance() {
        return new CustomProgressDialog();
    }

    /**
     * Target fragment cast at attach time; only stop and suspend call it, and only when
     * isTargetNotification is true.
     */
    private OnStopResumeClickListener mListener;
    /**
     * Optional; notified from onDismiss when it is not null.
     */
    private DismissListener  dismissListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The two SDK checks are opposite, so for one attach only one overload runs onAttachImpl,
        // even when both overloads are invoked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return;

        onAttachImpl();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        onAttachImpl();
    }

    private void onAttachImpl(){
        // The caller must set a target fragment that implements OnStopResumeClickListener before
        // the notification path of stop or suspend runs.
        mListener = (OnStopResumeClickListener)getTargetFragment();
    }

    /**
     * 停止一時停止ボタン押下した後、押下したボタンを区別するKEY
     */
    public static final String KEY_BUTTON = "KEY_BUTTON";
    /**
     * 停止ボタン
     */
    public static final int STOP = 9999;

    /**
     * 一時停止ボタン
     */
    public static final int SUSPEND = 9998;

    /**
     * アニメーション
     */
    private Animation animRotate;
    /**
     * ダイアログのテキスト内容
     */
    private String textContent;
    /**
     * 一時停止ボタンView
     */
    private Button buttonSuspend;
    /**
     * 取り消しボタンVIEW
     */
    private Button buttonStop;
    /**
     * 進捗パーセントテキストView
     */
    private TextView textProgressPercent;

    /**
     * 進捗.送信/送信残りMBのテキストView
     */
    private TextView textProgressRemainL;

    /**
     * 進捗.送信/送信残りMBのテキストView
     */
    private TextView textProgressRemainR;

    /**
     * 進捗残り時間テキストView
     */
    private TextView textProgressRemainTime;

    /**
     * 通知対象の配信かどうか判断
     * true、通知対象の配信の場合
     * false、ない場合
     */
    private boolean isTargetNotification = false;

    /**
     * 取り消し・一時停止ボタンを表示するかどうかの判断
     * true、可視
     * false、非表示
     */
    private boolean isButtonStopVisible = false;

    /**
     * テキスト・パーセント・取り消し・一時停止ボタン含める可視の判断
     * true、可視
     * false、非表示
     */
    private boolean isAllVisible = false;


    /**
     * アプリケーションクラス
     */
    private MobileApplication mobileApplication;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Dialog with a transparent theme and background, and the window forced to full screen.
        Dialog dialog = new Dialog(getActivity(), R.style.TransparentDialogTheme);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));;
        dialog.getWindow().setFlags(
                LayoutParams.FLAG_FULLSCREEN,
                LayoutParams.FLAG_FULLSCREEN);
        // Neither an outside touch nor the back key closes the dialog; back is handled by the key
        // listener below instead.
        dialog.setCanceledOnTouchOutside(false);
        // バックキー禁止
        this.setCancelable(false);
        dialog.setOnKeyListener(new Dialog.OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface dia, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK){
                    if ( event.getAction() == KeyEvent.ACTION_DOWN){
                        // On key-down, back acts as a stop click only while that button is
                        // visible; callOnClick runs the same listener, with its oneClickEvent
                        // check and analytics event. Key-up, other keys, and a hidden or missing
                        // button all return false.
                        if ( buttonStop != null  &&
                                buttonStop.getVisibility() == View.VISIBLE){
                            buttonStop.callOnClick();
                            return true;
                        }else {
                            return false;
                        }
                    }else {
                        return false;
                    }
                }else{
                    return false;
                }
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated with no parent, so the dialog window supplies the container.
        return inflater.inflate(R.layout.dialog_progress, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mobileApplication is assigned here, so the device-cancel path of stop and suspend
        // depends on the view having been created.
        mobileApplication = (MobileApplication) getActivity().getApplication();
          //ダイアログ開き指定
        final ImageView progressImage = (ImageView) view.findViewById(R.id.ivProgress);
        animRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.custom_progress_dialog);

        // バックキーからダイアログを非表示させない
        setCancelable(false);
        progressImage.startAnimation(animRotate);
        //ダイアログのテキスト内容
        TextView textView = (TextView)view.findViewById(R.id.text_progress_content);
        // textContent is read only here, so setTextContent has to be called before the view is
        // created.
        textView.setText(textContent);

        // 進捗パーセント
        textProgressPercent = (TextView)view.findViewById(R.id.text_progress_percent);
        // The percent shows "0" until the first setTextPercent call.
        textProgressPercent.setText("0");
        // 進捗.送信/送信残りMB
        textProgressRemainL = (TextView)view.findViewById(R.id.text_progress_remainL);
        textProgressRemainR = (TextView)view.findViewById(R.id.text_progress_remainR);
        // 進捗残り時間
        textProgressRemainTime = (TextView)view.findViewById(R.id.text_progress_remain_time);

        // 一時停止ボタン
        buttonSuspend = (Button) view.findViewById(R.id.button_suspend_dialog_progress);
        buttonSuspend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When AppUtils.oneClickEvent returns false, the click is dropped before the
                // analytics event and suspend run.
                if(!AppUtils.oneClickEvent()){
                    return ;
                }
                ((MobileApplication)getActivity().getApplication()).sendEvent(
                        "button_click", "一時停止ボタン:アイコン送信ダイアログ");
                suspend();
            }
        });

        // 取り消しボタン
        buttonStop = (Button) view.findViewById(R.id.button_stop_dialog_progress);
        buttonStop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same guard as the suspend button, then the analytics event and stop.
                if(!AppUtils.oneClickEvent()){
                    return ;
                }
                ((MobileApplication)getActivity().getApplication()).sendEvent(
                        "button_click", "キャンセルボタン:アイコン送信ダイアログ");
                stop();
            }
        });

        //％表示
        TextView lblTxt = (TextView) view.findViewById(R.id.lblPercent);
        // 可視
        if (isAllVisible) {
            // The first block applies isAllVisible to every widget; the second block then
            // overrides the buttons and remaining texts, so isAllVisible alone decides only the
            // percent value and its % label.
            buttonStop.setVisibility(View.VISIBLE);
            lblTxt.setVisibility(View.VISIBLE);
            textProgressPercent.setVisibility(View.VISIBLE);
            buttonSuspend.setVisibility(View.VISIBLE);
            textProgressRemainL.setVisibility(View.VISIBLE);
            textProgressRemainL.setText(getString(R.string.str_InformationFragment_remainL));
            textProgressRemainR.setVisibility(View.VISIBLE);
            textProgressRemainR.setText(getString(R.string.str_InformationFragment_remainR));
            textProgressRemainTime.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, not GONE, keeps each hidden widget's space, so the layout does not shift
            // between modes.
            buttonStop.setVisibility(View.INVISIBLE);
            lblTxt.setVisibility(View.INVISIBLE);
            textProgressPercent.setVisibility(View.INVISIBLE);
            buttonSuspend.setVisibility(View.INVISIBLE);
            textProgressRemainL.setVisibility(View.INVISIBLE);
            textProgressRemainL.setText("");
            textProgressRemainR.setVisibility(View.INVISIBLE);
            textProgressRemainR.setText("");
            textProgressRemainTime.setVisibility(View.INVISIBLE);
        }

        // Worked case: isAllVisible true with isButtonStopVisible false shows the percent and %
        // label but hides both buttons and clears the remaining texts. isAllVisible false with
        // isButtonStopVisible true shows the buttons and remaining texts with the percent hidden.
        if (isButtonStopVisible) {
            buttonStop.setVisibility(View.VISIBLE);
            buttonSuspend.setVisibility(View.VISIBLE);
            textProgressRemainL.setVisibility(View.VISIBLE);
            textProgressRemainL.setText(getString(R.string.str_InformationFragment_remainL));
            textProgressRemainR.setVisibility(View.VISIBLE);
            textProgressRemainR.setText(getString(R.string.str_InformationFragment_remainR));
            textProgressRemainTime.setVisibility(View.VISIBLE);
        } else {
            buttonStop.setVisibility(View.INVISIBLE);
            buttonSuspend.setVisibility(View.INVISIBLE);
            textProgressRemainL.setVisibility(View.INVISIBLE);
            textProgressRemainL.setText("");
            textProgressRemainR.setVisibility(View.INVISIBLE);
            textProgressRemainR.setText("");
            textProgressRemainTime.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Drops view and animation references once the view is gone. setTextPercent and
            // setTextRemainTime test for null, so calls after this point do nothing; any exception
            // raised here is caught and ignored.
            animRotate = null;
            textContent = null;
            buttonSuspend.setOnClickListener(null);
            buttonSuspend.setBackground(null);
            buttonSuspend = null;
            textProgressRemainL = null;
            textProgressRemainR = null;
            textProgressRemainTime = null;
            textProgressPercent = null;
            System.gc();
        } catch (Exception e) {

        }
    }

    /**
     * Runs from the suspend button's listener; the notification path needs mListener from attach,
     * and the device loop needs mobileApplication from onViewCreated.
     */
    private void suspend() {
        // With isTargetNotification, the listener gets exactly one SUSPEND bundle. Otherwise every
        // device's tasks are cancelled.
        if (isTargetNotification) {
        // 通知対象の配信の時
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_BUTTON, SUSPEND);
            mListener.onStopResumeClicked(bundle);
            return;
        }
        // cancelAllTasks is called on each DeviceEntity's device; an empty device map does
        // nothing.
        Collection<DeviceEntity> entities = mobileApplication.getAppDeviceManager().getDeviceMap().values();
        for (DeviceEntity deviceEntity : entities) {
            deviceEntity.getDevice().cancelAllTasks();
        }
    }

    /**
     * Same two paths as suspend, except that STOP is sent to the listener; outside notification
     * delivery, both buttons cancel every device's tasks.
     */
    private void stop() {
        if (isTargetNotification) {
        // 通知対象の配信の時
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_BUTTON, STOP);
            mListener.onStopResumeClicked(bundle);
            return;
        }
        Collection<DeviceEntity> entities = mobileApplication.getAppDeviceManager().getDeviceMap().values();
        for (DeviceEntity deviceEntity : entities) {
            deviceEntity.getDevice().cancelAllTasks();
        }
    }

    /**
     * ダイアログのテキスト内容
     *
     * @param textContent
     */
    public void setTextContent(String textContent) {
        // Applied only when the view is created, so later calls do not change the shown text.
        this.textContent = textContent;
    }

    /**
     * 進捗パーセントテキスト変更
     *
     * @param percent
     */
    public void setTextPercent(String percent) {
        // Ignored before the view exists, after onDestroyView, or when percent is null.
        if (textProgressPercent != null && percent != null) {
            textProgressPercent.setText(percent);
        }
    }

    /**
     * 残り時間変更
     *
     * @param RemainTime
     */
    public void setTextRemainTime(String RemainTime) {
        // Same null rules as setTextPercent: no view or a null value means no change.
        if (textProgressRemainTime != null && RemainTime != null) {
            textProgressRemainTime.setText(RemainTime);
        }
    }

    /**
     * 通知対象の配信時
     *
     * @param isTargetNotification
     */
    public void setTargetNotification(boolean isTargetNotification) {
        // Read each time stop or suspend runs, so it can be changed while the dialog is open.
        this.isTargetNotification = isTargetNotification;
    }

    /**
     *
     * 取り消し・一時停止ボタン制御する
     * @param disable true可視 false 非表示
     */
    public void setCancelVisible(boolean disable) {
        // Read once in onViewCreated; it decides the buttons and remaining-size and time texts,
        // overriding setAllVisible for those widgets.
        isButtonStopVisible = disable;
    }

    /**
     *
     * テキスト・パーセント・取り消し・一時停止ボタン含める
     * @param disable true可視 false 非表示
     */
    public void setAllVisible (boolean disable) {
        // Read once in onViewCreated; it is decisive only for the percent text and its label,
        // since setCancelVisible overrides the other widgets.
        isAllVisible = disable;
    }

    /**
     * Receives this fragment rather than the DialogInterface.
     */
    public interface DismissListener {
        void onDismiss(CustomProgressDialog dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base handling runs first, then the optional listener.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(this);
        }
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * 停止・一時停止ボタン押下時のリスナー
     *
     */
    public interface OnStopResumeClickListener {

        /**
         * The bundle holds KEY_BUTTON set to STOP or SUSPEND.
         */
        void onStopResumeClicked(Bundle bundle);
    }
}
