/*
 * Guards AppCallback completion callbacks so they reach their owner only while that owner can
 * still act. Each final onAllCompleted overload reads the weakly held TargetStateListener. It
 * drops the call, with a log line, if the listener has been collected or canContinue returns
 * false; otherwise it forwards to the matching onAllCompletedImpl. Because the entry points are
 * final, subclasses override the Impl methods, whose default runs the superclass behaviour.
 */
package com.garrolor.g_ignitionmobile.base;

import com.garrolor.g_ignitionmobile.common.AppCallback;
import com.garrolor.g_ignitionmobile.util.LogUtil;

import java.lang.ref.WeakReference;

public class AppCallbackImpl extends AppCallback {
	/**
	 * Held weakly so a pending callback does not keep its Activity, Fragment or Service reachable.
	 */
	private WeakReference<TargetStateListener> targetStateListener;

	public AppCallbackImpl(TargetStateListener listener) {
		// A WeakReference to null would make continueCheck drop every callback without any error,
		// so null is rejected here.
		if (listener == null) {
			throw new IllegalArgumentException();
		}

		this.targetStateListener = new WeakReference<>(listener);
		LogUtil.d("this = " + this.hashCode(), 1);
	}

	/**
	 * onAllCompletedImplを呼び出す前に、状態チェック処理を追加.
	 * @param isFire
	 */
	final public void onAllCompleted(boolean isFire) {
		if (!continueCheck()) {
			LogUtil.d("this = " + this.hashCode() + ", continueCheck NG.");
			return;
		}
		onAllCompletedImpl(isFire);
	}

	/**
	 * 追加処理を受け付けるために継承可能.
	 * @param isFire
	 */
	public void onAllCompletedImpl(boolean isFire) {
		super.onAllCompleted(isFire);
	}

	/**
	 * onAllCompletedImplを呼び出す前に、状態チェック処理を追加.
	 * @param isFire
	 * @param isCancel
	 */
	@Override
	final public void onAllCompleted(boolean isFire, boolean isCancel) {
		if (!continueCheck()) {
			LogUtil.d("this = " + this.hashCode() + ", continueCheck NG.");
			return;
		}
		onAllCompletedImpl(isFire, isCancel);
	}

	/**
	 * 追加処理を受け付けるために継承可能.
	 * @param isFire
	 * @param isCancel
	 */
	public void onAllCompletedImpl(boolean isFire, boolean isCancel) {
		super.onAllCompleted(isFire, isCancel);
	}

	/**
	 * onAllCompletedImplを呼び出す前に、状態チェック処理を追加.
	 * @param isFire
	 * @param action
	 */
	@Override
	final public void onAllCompleted(boolean isFire, int action) {
		if (!continueCheck()) {
			LogUtil.d("this = " + this.hashCode() + ", continueCheck NG.");
			return;
		}
		onAllCompletedImpl(isFire, action);
	}

	/**
	 * 追加処理を受け付けるために継承可能.
	 * @param isFire
	 * @param action
	 */
	public void onAllCompletedImpl(boolean isFire, int action) {
		super.onAllCompleted(isFire, action);
	}

	/**
	 * 後続処理を続行できるか判定.
	 * @return boolean
	 */
	private boolean continueCheck() {
		TargetStateListener listener = targetStateListener.get();
		if (listener == null) {
			LogUtil.d("listener instance == null");
			return false;
		}

		if (!listener.canContinue()) {
			LogUtil.d("canContinue == false");
			return false;
		}

		return true;
	}
}
