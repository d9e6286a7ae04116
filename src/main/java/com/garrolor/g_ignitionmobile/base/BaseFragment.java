/*
 * Fragment base whose canContinue is false between onDestroyView and the next onCreateView,
 * including while the fragment is kept without a view.
 */
package com.garrolor.g_ignitionmobile.base;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrolor.g_ignitionmobile.util.LogUtil;

public abstract class BaseFragment extends Fragment implements TargetStateListener {
	private boolean isDestroyView = false;

	/**
	 * Overrides must call super, or isDestroyView goes stale and canContinue gives the wrong
	 * answer.
	 */
	@CallSuper
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// ここへはonDestroyViewから戻った場合にも通る
		isDestroyView = false;
		return super.onCreateView(inflater, container, savedInstanceState);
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
