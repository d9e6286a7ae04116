/*
 * Shows a full-screen dialog that cannot be cancelled, asking whether to send to a PC or to a
 * mobile device, with each option labelled by an estimated send time. newInstance stores the two
 * time strings and the monitor count in the arguments bundle and passes the dialog callback to the
 * base class. onViewCreated reads the arguments back to build the labels. Each choice, back
 * included, sends the target fragment a bundle whose "send_key" is SELECT_PC, SELECT_MOBILE or
 * SELECT_BACK, then dismisses.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.base.BaseDialogFragment;

public class SendSelectDialog extends BaseDialogFragment {

    /**
     * Filled from the arguments in onViewCreated, not by newInstance.
     */
    public String sendPc;
    public String sendMobile;

    /**
     * Target fragment cast at attach time; it receives every selection bundle.
     */
    private OnSelectClickListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The opposite SDK checks make only one overload run onAttachImpl for a single attach.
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
        mListener = (OnSelectClickListener) getTargetFragment();
        // A null target fragment passes the cast but fails instanceof, so attaching without a
        // target that implements OnSelectClickListener throws.
        if (!(mListener instanceof OnSelectClickListener))
            throw new ClassCastException("実装エラー");
    }

    /**
     * Codes sent under "send_key" so the listener can tell the three outcomes apart.
     */
    public static final int SELECT_PC = 1;
    public static final int SELECT_MOBILE = 2;
    public static final int SELECT_BACK = 3;

    /**
     * The strings and the count go into the arguments, which the fragment manager keeps across
     * recreation; the callback goes through setDialogCallback instead.
     */
    public static SendSelectDialog newInstance(
            DialogCallback dialogCallback ,
            String sendPc ,
            String sendMobile,
            int monitorCount) {
        SendSelectDialog progressDialog = new SendSelectDialog();
        progressDialog.setDialogCallback(dialogCallback);
        Bundle arg = new Bundle();
        arg.putString("send_pc", sendPc);
        arg.putString("send_mobile", sendMobile);
        arg.putInt("monitor_count", monitorCount);
        progressDialog.setArguments(arg);

        return progressDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.TransparentDialogTheme);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));;
        // FLAG_LAYOUT_IN_SCREEN is in the mask but not in the value, so that flag is cleared while
        // FLAG_FULLSCREEN is set.
        dialog.getWindow().setFlags(
                LayoutParams.FLAG_FULLSCREEN,
                LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.setCanceledOnTouchOutside(false);
        // バックキー禁止
        this.setCancelable(false);
        dialog.setOnKeyListener(new Dialog.OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface dia, int keyCode, KeyEvent event) {
                // バックボタン押下時、キャンセル扱いとする
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back on key-down counts as a cancel choice: the listener gets SELECT_BACK
                    // and the dialog is dismissed; key-up and other keys return false.
                    if ( event.getAction() == KeyEvent.ACTION_DOWN) {
                        // 画面キャンセル
                        Bundle bundle = new Bundle();
                        bundle.putInt("send_key", SELECT_BACK);
                        mListener.onSendSelectClicked(bundle);
                        dismiss();
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.dialog_send_select, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 送信時間の取得
        sendPc = getArguments().getString("send_pc");
        sendMobile = getArguments().getString("send_mobile");

        // 表示文言
        String description = getResources().getString(R.string.str_SendSelectDialog_Description);
        String top = getResources().getString(R.string.str_SendSelectDialog_windows);
        String bottom = getResources().getString(R.string.str_SendSelectDialog_mobile);

        // モニタ数
        int monitorCount = getArguments().getInt("monitor_count");

        // 送信時間の表示文言
        String sendTimePc = "";
        String sendTimeMobile = "";

        // Two or more monitors pick the plural resource strings. For example, monitorCount 1
        // builds SendTime1 + sendPc + SendTime2_minute for the PC text and SendTime1 + sendMobile
        // + SendTime2_hour for the mobile text.
        if (monitorCount >= 2) {
            sendTimePc = getResources().getString(R.string.str_SendSelectDialog_SendTime1) + sendPc + getResources().getString(R.string.str_SendSelectDialog_SendTime2_minutes);
            sendTimeMobile = getResources().getString(R.string.str_SendSelectDialog_SendTime1) + sendMobile + getResources().getString(R.string.str_SendSelectDialog_SendTime2_hours);
        } else {
            sendTimePc = getResources().getString(R.string.str_SendSelectDialog_SendTime1) + sendPc + getResources().getString(R.string.str_SendSelectDialog_SendTime2_minute);
            sendTimeMobile = getResources().getString(R.string.str_SendSelectDialog_SendTime1) + sendMobile + getResources().getString(R.string.str_SendSelectDialog_SendTime2_hour);
        }

        // 説明表示
        TextView textDescription = (TextView) view.findViewById(R.id.text_description);
        textDescription.setText(description);

        // PC送信ボタン
        TextView bottomText = (TextView) view.findViewById(R.id.text_bottom);
        bottomText.setText(bottom);
        // buttonTop reports SELECT_PC; the listener runs before dismiss().
        Button buttonTop = (Button) view.findViewById(R.id.button_top);
        buttonTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("send_key", SELECT_PC);
                mListener.onSendSelectClicked(bundle);
                dismiss();
            }
        });

        // 送信時間の表示
        TextView textTimePc = (TextView) view.findViewById(R.id.text_send_window_time);
        textTimePc.setText(sendTimePc);

        // モバイル送信ボタン
        TextView topText = (TextView) view.findViewById(R.id.text_top);
        topText.setText(top);
        // buttonBottom reports SELECT_MOBILE, again notifying before dismissing.
        Button buttonBottom = (Button) view.findViewById(R.id.button_bottom);
        buttonBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("send_key", SELECT_MOBILE);
                mListener.onSendSelectClicked(bundle);
                dismiss();
            }
        });

        // 送信時間の表示
        TextView textTimeMb = (TextView) view.findViewById(R.id.text_send_mobile_time);
        textTimeMb.setText(sendTimeMobile);

    }

    /**
     * Called once per choice with a bundle whose "send_key" holds one of the SELECT_ codes.
     */
    public interface OnSelectClickListener {
        void onSendSelectClicked(Bundle bundle);
    }


}
