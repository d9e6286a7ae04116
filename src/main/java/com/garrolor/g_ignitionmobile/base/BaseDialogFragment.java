/*
 * DialogFragment base that reports it cannot continue from onDestroyView until the next
 * onCreateView, and passes dismissal on to an optional DialogCallback.
 */
package com.garrolor.g_ignitionmobile.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrolor.g_ignitionmobile.dialog.DialogCallback;
import com.garrolor.g_ignitionmobile.util.LogUtil;

public abstract class BaseDialogFragment extends DialogFragment implements TargetStateListener {
	// DialogCallbackを付け外しできるようにsetterを通して利用する
	private DialogCallback callback;

	/**
	 * Passing null detaches the callback. onDismiss notifies whichever callback is set at that
	 * moment, after the framework's own dismissal handling.
	 */
	protected void setDialogCallback(DialogCallback callback) {
		this.callback = callback;
	}

	private boolean isDestroyView = false;

	/**
	 * Overrides must call super here and in onDestroyView, or the flag that canContinue reads
	 * stops following the view's lifetime.
	 */
	@CallSuper
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// ここへはonDestroyViewから戻った場合にも通る
		isDestroyView = false;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (callback != null) {
			callback.onDismiss();
		}
	}

	/**
	 * Viewを破棄したらレイヤレス状態なので継続不可とする.
	 */
	@CallSuper
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		isDestroyView = true;
	}

	@Override
	public boolean canContinue() {
		if (isDestroyView) {
			LogUtil.d("isDestroyView.");
			return false;
		}

		return true;
	}
}
