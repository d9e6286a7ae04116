/*
 * Wraps each DeviceCallback event in a lifecycle check. The final override asks the weakly held
 * TargetStateListener whether it can continue, and only then forwards the event to the matching
 * Impl method, whose default runs the superclass behaviour. Owners subclass this and override the
 * Impl methods, since the entry points are final. When the check fails, the event is dropped with
 * a log line. Void events just return, and the boolean serial and multi get/set events return
 * false without calling their Impl method.
 */
package com.garrolor.g_ignitionmobile.base;

import com.garrolor.g_ignitionmobile.common.DeviceCallback;
import com.garrolor.g_ignitionmobile.common.DeviceCompletedEvent;
import com.garrolor.g_ignitionmobile.common.DeviceEvent;
import com.garrolor.g_ignitionmobile.util.LogUtil;

import java.lang.ref.WeakReference;

public class DeviceCallbackImpl extends DeviceCallback {
	/**
	 * Held weakly so an outstanding device operation does not keep its owner from being collected.
	 * Once the owner is collected, every event is dropped.
	 */
	private WeakReference<TargetStateListener> targetStateListener;

	public DeviceCallbackImpl(TargetStateListener listener) {
		// A WeakReference to null would make continueCheck drop every event without any error, so
		// null is rejected here.
		if (listener == null) {
			throw new IllegalArgumentException();
		}

		this.targetStateListener = new WeakReference<>(listener);
		LogUtil.d("this = " + this.hashCode(), 1);
	}

	/**
	 * onCheckCompletedImplを呼び出す前に、状態チェック処理を追加.
	 */
	@Override
	final public void onCheckCompleted(DeviceEvent e) {
		// The check runs on every delivery, so an owner that becomes unable to continue between
		// two events stops receiving from that point on.
		if (!continueCheck()) {
			LogUtil.d("this = " + this.hashCode() + ", continueCheck NG.");
			return;
		}
		onCheckCompletedImpl(e);
	}

	/**
	 * 追加処理を受け付けるために継承可能.
	 * @param e
	 */
	public void onCheckCompletedImpl(DeviceEvent e) {
		super.onCheckCompleted(e);
	}

	/**
	 * onBLEErrorImplを呼び出す前に、状態チェック処理を追加.
	 */
	@Override
	final public void onBLEError(DeviceEvent e) {
		if (!continueCheck()) {
			LogUtil.d("this = " + this.hashCode() + ", continueCheck NG.");
			return;
		}
		onBLEErrorImpl(e);
	}

	/**
	 * 追加処理を受け付けるために継承可能.
	 * @param e
	 */
	public void onBLEErrorImpl(DeviceEvent e) {
		super.onBLEError(e);
	}

	/**
	 * onNotDeviceErrorImplを呼び出す前に、状態チェック処理を追加.
	 */
	@Override
	final public void onNotDeviceError(DeviceEvent e) {
		if (!continueCheck()) {
			LogUtil.d("this = " + this.hashCode() + ", continueCheck NG.");
			return;
		}
		onNotDeviceErrorImpl(e);
	}

	/**
	 * 追加処理を受け付けるために継承可能.
	 * @param e
	 */
	public void onNotDeviceErrorImpl(DeviceEvent e) {
		super.onNotDeviceError(e);
	}

	/**
	 * onModeSyncErrorImplを呼び出す前に、状態チェック処理を追加.
	 */
	@Override
	final public void onModeSyncError(DeviceEvent e) {
		if (!continueCheck()) {
			LogUtil.d("this = " + this.hashCode() + ", continueCheck NG.");
			return;
		}
		onModeSyncErrorImpl(e);
	}

	/**
	 * 追加処理を受け付けるために継承可能.
	 * @param e
	 */
	public void onModeSyncErrorImpl(DeviceEvent e) {
		super.onModeSyncError(e);
	}

	/**
	 * onAllCompletedImplを呼び出す前に、状態チェック処理を追加.
	 */
	@Override
	final public void onAllCompleted(DeviceCompletedEvent e) {
		// Takes a DeviceCompletedEvent rather than a DeviceEvent, but is guarded in the same way.
		if (!continueCheck()) {
			LogUtil.d("this = " + this.hashCode() + ", continueCheck NG.");
			return;
		}
		onAllCompletedImpl(e);
	}

	/**
	 * 追加処理を受け付けるために継承可能.
	 * @param e
	 */
	public void onAllCompletedImpl(DeviceCompletedEvent e) {
		super.onAllCompleted(e);
	}

	/**
	 * onGetCompletedImplを呼び出す前に、状態チェック処理を追加.
	 */
	@Override
	final public void onGetCompleted(DeviceEvent e) {
		if (!continueCheck()) {
			LogUtil.d("this = " + this.hashCode() + ", continueCheck NG.");
			return;
		}
		onGetCompletedImpl(e);
	}

	/**
	 * 追加処理を受け付けるために継承可能.
	 * @param e
	 */
	public void onGetCompletedImpl(DeviceEvent e) {
		super.onGetCompleted(e);
	}

	/**
	 * onGetAllCompletedImplを呼び出す前に、状態チェック処理を追加.
	 */
	@Override
	final public void onGetAllCompleted(DeviceEvent e) {
		if (!continueCheck()) {
			LogUtil.d("this = " + this.hashCode() + ", continueCheck NG.");
			return;
		}
		onGetAllCompletedImpl(e);
	}

	/**
	 * 追加処理を受け付けるために継承可能.
	 * @param e
	 */
	public void onGetAllCompletedImpl(DeviceEvent e) {
		super.onGetAllCompleted(e);
	}

	/**
	 * onGetSerialCompletedImplを呼び出す前に、状態チェック処理を追加.
	 * @param e
	 * @return
	 */
	@Override
	final public boolean onGetSerialCompleted(DeviceEvent e) {
		// When blocked, returns false instead of forwarding; when allowed, returns the Impl result
		// unchanged.
		if (!continueCheck()) {
			LogUtil.d("this = " + this.hashCode() + ", continueCheck NG.");
			return false;
		}
		return onGetSerialCompletedImpl(e);
	}

	/**
	 * 追加処理を受け付けるために継承可能.
	 *
	 * @param e
	 * @return
	 */
	public boolean onGetSerialCompletedImpl(DeviceEvent e) {
		return super.onGetSerialCompleted(e);
	}

	// ------------------------------------------------------------
	/**
	 * onGetMultiCompletedImplを呼び出す前に、状態チェック処理を追加.
	 * @param e
	 * @return
	 */
	@Override
	final public boolean onGetMultiCompleted(DeviceEvent e) {
		// Uses the same rule as onGetSerialCompleted: false when the owner can no longer continue.
		if (!continueCheck()) {
			LogUtil.d("this = " + this.hashCode() + ", continueCheck NG.");
			return false;
		}
		return onGetMultiCompletedImpl(e);
	}
	/**
	 * 追加処理を受け付けるために継承可能.
	 *
	 * @param e
	 * @return
	 */
	public boolean onGetMultiCompletedImpl(DeviceEvent e) {
		return super.onGetMultiCompleted(e);
	}
	// ------------------------------------------------------------

	/**
	 * onSetCompletedImplを呼び出す前に、状態チェック処理を追加.
	 * @param e
	 */
	@Override
	final public void onSetCompleted(DeviceEvent e) {
		if (!continueCheck()) {
			LogUtil.d("this = " + this.hashCode() + ", continueCheck NG.");
			return;
		}
		onSetCompletedImpl(e);
	}

	/**
	 * 追加処理を受け付けるために継承可能.
	 * @param e
	 */
	public void onSetCompletedImpl(DeviceEvent e) {
		super.onSetCompleted(e);
	}

	/**
	 * onSetSerialCompletedImplを呼び出す前に、状態チェック処理を追加.
	 * @param e
	 * @return
	 */
	@Override
	final public boolean onSetSerialCompleted(DeviceEvent e) {
		// Same false-when-blocked rule as the other boolean events.
		if (!continueCheck()) {
			LogUtil.d("this = " + this.hashCode() + ", continueCheck NG.");
			return false;
		}
		return onSetSerialCompletedImpl(e);
	}

	/**
	 * 追加処理を受け付けるために継承可能.
	 * @param e
	 * @return
	 */
	public boolean onSetSerialCompletedImpl(DeviceEvent e) {
		return super.onSetSerialCompleted(e);
	}

	/**
	 * onSetMultiCompletedImplを呼び出す前に、状態チェック処理を追加.
	 * @param e
	 */
	@Override
	final public boolean onSetMultiCompleted(DeviceEvent e) {
		// Also returns false without forwarding when blocked.
		if (!continueCheck()) {
			LogUtil.d("this = " + this.hashCode() + ", continueCheck NG.");
			return false;
		}
		return onSetMultiCompletedImpl(e);
	}

	/**
	 * 追加処理を受け付けるために継承可能.
	 * @param e
	 */
	public boolean onSetMultiCompletedImpl(DeviceEvent e) {
		return super.onSetMultiCompleted(e);
	}

	/**
	 * 後続処理を続行できるか判定.
	 * @return boolean
	 */
	private boolean continueCheck() {
		// Checks the referent first and then asks the listener. Each failure logs its own message,
		// so a dropped event shows which condition stopped it.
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
