package com.garrolor.g_ignitionmobile.base;

public interface TargetStateListener {
	/**
	 * 後続処理を継続可能かを返す.
	 * @return true: 継続可、false: 継続不可.
	 */
	boolean canContinue();
}
