/*
 * Activity base whose canContinue becomes false once isDestroyed reports the Activity destroyed,
 * so guarded callbacks stop reaching it.
 */
package com.garrolor.g_ignitionmobile.base;

import android.support.v7.app.AppCompatActivity;

import com.garrolor.g_ignitionmobile.util.LogUtil;

public abstract class BaseAppCompatActivity extends AppCompatActivity implements TargetStateListener {
	@Override
	public boolean canContinue() {
		if (isDestroyed()) {
			LogUtil.d("isDestroyed.");
			return false;
		}

		return true;
	}
}
