/*
 * Service base whose canContinue is true from onCreate and false after onDestroy. Overrides of
 * both methods must call super to keep the flag accurate.
 */
package com.garrolor.g_ignitionmobile.base;

import android.app.Service;
import android.support.annotation.CallSuper;

import com.garrolor.g_ignitionmobile.util.LogUtil;

public abstract class BaseService extends Service implements TargetStateListener {
	private boolean isDestroy = false;

	@CallSuper
	@Override
	public void onCreate() {
		isDestroy = false;
	}

	@CallSuper
	@Override
	public void onDestroy() {
		isDestroy = true;
	}

	@Override
	public boolean canContinue() {
		if (isDestroy) {
			LogUtil.d("isDestroy.");
			return false;
		}

		return true;
	}
}
