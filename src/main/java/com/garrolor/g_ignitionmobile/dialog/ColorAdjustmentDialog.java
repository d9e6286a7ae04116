/*
 * A modal picker that lets the user choose one value for a monitor colour setting from a
 * vertically scrolling list, previewing each choice on the device as it lands. The caller sets the
 * item key, row labels, starting index and colour-temperature flag before the dialog is shown.
 * Touches, flings and taps set a target scroll offset, and a 10 ms Handler loop scrolls toward it
 * in steps. When the target is reached, the centred row index is encoded and sent through the
 * application's DeviceManager. Cancel re-sends the starting index. Set reads the colour mode back
 * and, on success, reports the centred index to MonitorAdjustmentActivity.
 */
package com.garrolor.g_ignitionmobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.garrolor.g_ignitionmobile.common.DeviceEvent;
import com.garrolor.g_ignitionmobile.common.DeviceManager;
import com.garrolor.g_ignitionmobile.view.ScrollViewListener;
import com.garrolor.g_ignitionmobile.view.VerticalCustomScrollView;

/**
 * 上下スクロールピッカー機能付きの色調整(プリセットモード)Dialog
 */
public class ColorAdjustmentDialog extends BaseDialogFragment implements ScrollViewListener,View.OnTouchListener {
	private static final String TAG = "ColorAdjustmentDialog";

	/**
	 * Values of the GAMMA code x (centred index + 2) that updateMonitor sends as fixed two-byte
	 * arrays instead of the single byte x.
	 */
	private static final int GAMMA_FPS = 15;
	private static final int GAMMA_RTS = 16;
	private static final int GAMMA_POWER = 17;
	private static final int GAMMA_SRGB = 18;
	private static final int GAMMA_PAPER = 19;

	/**
	 * Slots of the five visible rows, counted from the top of the scroll view. Slot 2, the centre
	 * row, has no constant because tapping it does nothing.
	 */
	private static final int ITEM1 = 0;
	private static final int ITEM2 = 1;
	private static final int ITEM4 = 3;
	private static final int ITEM5 = 4;

	/**
	 * Delay in milliseconds between scroll-animation steps, so each step moves at most 20 px every
	 * 10 ms.
	 */
	private final int REPEAT_INTERVAL = 10;
	private final int MESSAGE_WHAT = 100;
	/**
	 * Key of the setting being edited. It selects the icon and label, the page and usage IDs, and
	 * which encoding updateMonitor uses.
	 */
	private String item;
	/**
	 * Row labels in display order. For COLOR_TEMPERATURE, the rows that are not special are parsed
	 * as integers.
	 */
	private String[] rows;
	private LinearLayout layoutColorPicker;
	/**
	 * Holds two blank padding rows, then one row per label, then two more padding rows, so label i
	 * is child i + 2.
	 */
	private LinearLayout lineLayout;
	private ImageView imageIcon;
	private ImageView imageLbl;
	/**
	 * Index shown when the dialog opens. Cancel sends it again to undo any values previewed while
	 * scrolling.
	 */
	private int firstSelectItem;
	private VerticalCustomScrollView scrollView;
	private GestureDetector gesDetect;
	private MobileApplication mobileApplication;
	/**
	 * Keeps the Handler loop running. It is cleared when the target is reached, or on ACTION_DOWN
	 * so the user can drag freely.
	 */
	private boolean isRepeat;
	/**
	 * Target scrollY in pixels, always a multiple of unitHeight as produced by getToPosition.
	 */
	private int toPosition;
	/**
	 * When 1, colour-temperature rows 0 and 1 send fixed codes instead of a parsed number.
	 */
	private int colorTemperatureUserFlg;
	private int windowSizeX;
	private int windowSizeY;
	public int mScrollViewHeight;
	/**
	 * Pixel height of one row, measured after the first layout. Every index-to-offset conversion
	 * divides or multiplies by it.
	 */
	private int unitHeight;
	/**
	 * First padding row. Its measured height is taken as the height of every row.
	 */
	private View unit;

	/** 画面ID */
	private short pageID;
	/** 用途ID */
	private short usageID;

	/**
	 * Only the callback is set here. setPressButton and setRowItem must be called before the
	 * fragment is created, because onCreate and onViewCreated read item and rows.
	 */
	public static ColorAdjustmentDialog newInstance(DialogCallback callback){
		ColorAdjustmentDialog dlg = new ColorAdjustmentDialog();
		dlg.setDialogCallback(callback);
		return dlg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // item must already be set: the page and usage IDs below are read from it once and reused
        // by every send to the device.
        this.mobileApplication = (MobileApplication)getActivity().getApplication();
		/** 画面ID、用途IDを取得する */
		pageID = MonitorAdjustmentBean.getPageID(item);
		usageID = MonitorAdjustmentBean.getUsageID(item);
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The transparent theme and background let the layout draw its own panel, and the flags
		// make the dialog window fullscreen.
		Dialog dlg = new Dialog(getActivity(), R.style.TransparentDialogTheme);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dlg.getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		// Both outside touches and cancel are disabled, so the dialog closes only through its
		// buttons or the back key handler below.
		dlg.setCanceledOnTouchOutside(false);
		setCancelable(false);
        dlg.setOnKeyListener( new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is routed to the Cancel button, so it also restores the starting value
                // before dismissing.
                if ( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN) ) {
                	getView().findViewById(R.id.button_cancel_color_adjustment).callOnClick();
                    return true;
                } else {
                    return false;
                }
            }
        });
		return dlg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.dialog_picker_color_adjustment, null);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	imageIcon = (ImageView)view.findViewById(R.id.image_icon_color_adjustment);
    	imageLbl = (ImageView)view.findViewById(R.id.image_label_title_color_adjustment);
    	// Must run after the two image views are found. setIconLabel switches on item, so a null
    	// item would throw here.
    	setIconLabel();
    	gesDetect = new GestureDetector(getActivity(), onGestureListener);
    	lineLayout = (LinearLayout) view.findViewById(R.id.layout_picker_item_color_adjustment);
    	scrollView = (VerticalCustomScrollView) view.findViewById(R.id.custom_view_picker_item_color_adjustment);
    	scrollView.setOnTouchListener(this);
    	scrollView.setOnScrollViewListener(this);
    	scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    	layoutColorPicker = (LinearLayout)view.findViewById(R.id.layout_color_picker);
 	    // Builds the picker rows from rows, which must be non-null at this point.
 	    setLineSingle();

        ViewTreeObserver vto = scrollView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the measuring and resizing below run only
                // on the first layout pass.
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mScrollViewHeight = scrollView.getHeight();
                // The row height is 0 until layout, which is why all sizing waits for this
                // callback.
                unitHeight = unit.getHeight();
                // Sizing both views to five rows shows two rows above and two below the centred
                // one.
                scrollView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, unitHeight * 5));
                layoutColorPicker.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, unitHeight * 5));
                // Posted so the initial scroll runs after the new layout params apply; scrolling
                // earlier could be clamped against the old height.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        setFirstSelectItem(firstSelectItem);
                    }
                });
            }
        });

    	Button buttonCancel = (Button) view.findViewById(R.id.button_cancel_color_adjustment);
    	Button buttonSet = (Button) view.findViewById(R.id.button_ok_color_adjustment);

    	buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/** ダブルタップ対応 */
				if (!AppUtils.oneClickEvent()){
					return;
				}
				mobileApplication.sendEvent("button_click", "\u30ad\u30e3\u30f3\u30bb\u30eb\u30dc\u30bf\u30f3:\u30ab\u30e9\u2015\u8abf\u6574\u8a2d\u5b9a(\u30d4\u30c3\u30ab\u30fc)\u753b\u9762");
				//キャンセルボタン処理
				buttonCancel.setEnabled(false);
				buttonSet.setEnabled(false);
                // Sends firstSelectItem rather than the current position, restoring the value the
                // dialog opened with. The dialog is dismissed whether or not that send failed.
                updateMonitor(false, new AppCallbackImpl(ColorAdjustmentDialog.this) {
                    @Override
                    public void onAllCompletedImpl(boolean isError) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        });
                    }
                });
			}
		});


    	buttonSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/** ダブルタップ対応 */
				if (!AppUtils.oneClickEvent()){
					return;
				}
				mobileApplication.sendEvent("button_click", "\u8a2d\u5b9a\u30dc\u30bf\u30f3:\u30ab\u30e9\u2015\u8abf\u6574\u8a2d\u5b9a(\u30d4\u30c3\u30ab\u30fc)\u753b\u9762");
				//設定ボタン処理
				buttonCancel.setEnabled(false);
				buttonSet.setEnabled(false);
                // The value was already sent when scrolling stopped, so Set only reads the colour
                // mode back to confirm it.
                checkColorMode(new AppCallbackImpl(ColorAdjustmentDialog.this) {
                    @Override
                    public void onAllCompletedImpl(boolean isError) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The index stored is the current centred row (scrollY /
                                // unitHeight), and it is stored only when the main monitor
                                // reported no error.
                                if (!isError) {
                                    ((MonitorAdjustmentActivity) getActivity()).setDialogValue(item,
                                            (scrollView.getScrollY() / unitHeight));
                                }
                                dismiss();
                            }
                        });
                    }
                });
			}
		});

        getWindowSize();
        /** タブレット対応 */
        Space dialogSpace = (Space)view.findViewById(R.id.dialog_space_color_adjustment);
        // On displays at least 1400 x 2400 px, the spacer is shrunk to 5 px high.
        if(windowSizeX >=1400 && windowSizeY >=2400) {
            dialogSpace.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5));
        }
    }

    @Override
	public void onResume() {
		super.onResume();
        // Refreshes the stored display size and reports this screen to analytics.
        getWindowSize();
		mobileApplication.sendScreenName("\u30ab\u30e9\u30fc\u8abf\u6574\u8a2d\u5b9a(\u30d4\u30c3\u30ab\u30fc)\u753b\u9762");
	}


    @Override
	public void onDestroyView(){
		super.onDestroyView();
		try{
			// Only requests a collection; any exception is ignored.
			System.gc();
		}catch(Exception e){
			//There is no processing
		}
	}


	/**
	 * Reports an analytics event for every touch event delivered here, moves included.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		mobileApplication.sendEvent("list_click", "\u30ab\u30e9\u2015\u8abf\u6574\u8a2d\u5b9a\u30ea\u30b9\u30c8:\u30ab\u30e9\u2015\u8abf\u6574\u8a2d\u5b9a(\u30d4\u30c3\u30ab\u30fc)\u753b\u9762");
	    switch (event.getAction()) {
	    // A new touch stops any running snap animation, so the user's drag is not fought by
	    // moveScroll.
	    case MotionEvent.ACTION_DOWN:
	    	isRepeat = false;
	    	break;
	    // On release, snap to the nearest row. If the release is also a tap, the gesture detector
	    // below runs afterwards and replaces toPosition with the tap target.
	    case MotionEvent.ACTION_UP:
	    	moveScrollCenter();
	    	break;
		}

		// Returns true only when the detector consumed the event, so ordinary drags still reach
		// the ScrollView.
		if (gesDetect.onTouchEvent(event)) {
			return true;
		}
		return false;
	}

	/**
	 * Starts the Handler loop toward the row boundary nearest the current offset. isRepeat must be
	 * set before the message is delivered, or the loop does nothing.
	 */
	private void moveScrollCenter() {
		Message msg = new Message();
		msg.what = MESSAGE_WHAT;
		isRepeat = true;
		int nowPosition = scrollView.getScrollY();

		// Example with unitHeight 100 and scrollY 260: the nearest row is index 3, so toPosition
		// becomes 300.
		toPosition = getToPosition(rows.length, nowPosition);

		handler.sendMessageDelayed(msg, REPEAT_INTERVAL);
	}

	/**
	 * Moves the tapped visible row to the centre. Slots 0 and 1 move up 2 or 1 rows, and slots 3
	 * and 4 move down 1 or 2 rows.
	 */
	private void moveScrollTapNext(final float yPosition) {
		// Index of the row currently centred, since scrollY 0 centres row 0.
		int nowItem = scrollView.getScrollY() / unitHeight;
		int itemPosi = getTapPosition(yPosition);
		Message msg = new Message();
		msg.what = MESSAGE_WHAT;


		// A tap on slot 2, the centre row, matches no case and starts no animation.
		switch(itemPosi) {
		case ITEM1:
			// Each guard skips the move when the tapped slot is a padding row, for example slot 0
			// while row 0 or 1 is centred.
			if(nowItem >= 2) {
				isRepeat = true;
				toPosition = getToPosition(rows.length, scrollView.getScrollY() - unitHeight * 2);
				handler.sendMessageDelayed(msg, REPEAT_INTERVAL);
			}
			break;
		case ITEM2:
			if(nowItem >= 1) {
				isRepeat = true;
				toPosition = getToPosition(rows.length, scrollView.getScrollY() - unitHeight);
				handler.sendMessageDelayed(msg, REPEAT_INTERVAL);
			}
			break;
		case ITEM4:
			if(nowItem < rows.length - 1) {
				isRepeat = true;
				toPosition = getToPosition(rows.length, scrollView.getScrollY() + unitHeight);
				handler.sendMessageDelayed(msg, REPEAT_INTERVAL);
			}
			break;
		case ITEM5:
			if(nowItem < rows.length - 2) {
				isRepeat = true;
				toPosition = getToPosition(rows.length, scrollView.getScrollY() + unitHeight * 2);
				handler.sendMessageDelayed(msg, REPEAT_INTERVAL);
			}
			break;
		}
	}

	/**
	 * Maps a y offset inside the scroll view to one of five equal slots. With unitHeight 100, y =
	 * 250 falls in slot 2.
	 */
	private int getTapPosition(final float yPosition) {
		int itemCountOnScrollView = 5;
		int[] itemTop = new int[itemCountOnScrollView];
		int[] itemBottom = new int[itemCountOnScrollView];
		for(int i=0;i<itemTop.length;i++) {
			if(i == 0) {
				itemTop[i] = 0;
				itemBottom[i] = unitHeight;
			} else {
				itemTop[i] = itemTop[i-1] + unitHeight;
				itemBottom[i] = itemBottom[i-1] + unitHeight;
			}
		}

		int hitPosition = 0;
		for(int j=0;j<itemBottom.length;j++) {
			// Both bounds are inclusive and later matches overwrite earlier ones, so a y exactly
			// on a boundary goes to the lower slot. A y outside all slots returns 0.
			if( itemTop[j] <= yPosition && itemBottom[j] >= yPosition) {
				hitPosition = j;
			}
		}
		return hitPosition;
	}

	/**
	 * Re-highlights the centre row on every scroll change, including the Handler's animation
	 * steps.
	 */
	public void onScrollChanged(VerticalCustomScrollView view, int left, int top, int oldLeft, int oldTop) {
		setCenterTextColor();
	}

	/**
	 * One animation step. When the target is reached, the centred value is previewed on the device
	 * and the loop is stopped.
	 */
	protected void moveScroll(){
		int nowPosition = scrollView.getScrollY();
		if (toPosition == nowPosition) {
			updateMonitor(true, null);
			isRepeat = false;
		} else {
			int diff = Math.abs(nowPosition - toPosition);
			int move = 1;
			// Each step is smaller than the lower bound of its band, so the offset never
			// overshoots. A 130 px gap closes in steps of 20, 10, 5, then 1 px.
			if (diff > 100) {
				move = 20;
			} else if (diff > 50) {
				move = 10;
			} else if (diff > 10) {
				move = 5;
			}

			if (nowPosition < toPosition) {
				nowPosition = nowPosition + move;
			} else {
				nowPosition = nowPosition - move;
			}
			scrollView.scrollTo(0, nowPosition);
		}

	}

	/**
	 * Runs on the thread that created the fragment. Each message performs one step and queues the
	 * next, until isRepeat is false.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isRepeat) {
				moveScroll();
				// Queued even after the final step; that message finds isRepeat false and ends the
				// chain.
				handler.sendMessageDelayed(obtainMessage(), REPEAT_INTERVAL);
			}
		}
	};

	/**
	 * DeviceManagerに設定を通知する。
	 * @param isScroll スクロールからの実行か否か
	 */
	private void updateMonitor(final boolean isScroll, final AppCallbackImpl callback){
		/** 色温度・ガンマは選択位置を送信値に変換する */
		if(item.equals("COLOR_TEMPERATURE") || item.equals("GAMMA")){
			// COLOR_TEMPERATURE and GAMMA translate the row index into device codes. Every other
			// item sends the index itself.
			if(item.equals("COLOR_TEMPERATURE"))
			{
				/** 色温度の設定値を設定する */
				byte[] next = null;
				// When the send comes from scrolling, the index is the centred row; from Cancel,
				// it is firstSelectItem.
				int nextVal = -1;
				if(isScroll){
					nextVal = scrollView.getScrollY() / unitHeight;
				}else{
					nextVal = firstSelectItem;
				}

				// With the flag set, rows 0 and 1 map to fixed codes. Without it, only row 0 does,
				// and every other row's label is parsed as an integer.
				if(colorTemperatureUserFlg == 1){
					if(nextVal == 1){
						next = new byte[]{0};
					}else if(nextVal == 0){
						next = new byte[]{-3,-1};
					}else{
						// rows[nextVal] must be a decimal integer string, or Integer.parseInt
						// throws NumberFormatException.
						next = MonitorAdjustmentBean.setColorTemperatureValue(Integer.parseInt(rows[nextVal]));
					}
				}else{
					if(nextVal == 0){
						next = new byte[]{0};
					}else{
						next = MonitorAdjustmentBean.setColorTemperatureValue(Integer.parseInt(rows[nextVal]));
					}
				}

				// The completion callback forwards only whether the main monitor failed. During
				// scroll previews the callback is null, so nothing is forwarded.
				mobileApplication.getAppDeviceManager().setDeviceDataModeSync(true, DeviceManager.TARGET_COLOR_MODE, pageID, usageID, next, new DeviceCallbackImpl(this) {

					@Override
					public void onBLEErrorImpl(DeviceEvent devEvent) {
						// BLE errors are shown only for the main monitor's event.
						if (devEvent.isMainMonitor()) {
							final BLEError err = devEvent.getResponse().getError();
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mobileApplication.showBLEErrorAlert(getActivity(), err);
								}
							});
						}
					}

					@Override
					public void onModeSyncErrorImpl(DeviceEvent devEvent) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mobileApplication.showAlert(getActivity(), R.string.str_message_ble_adjust_error);
							}
						});
					}

					@Override
					public void onAllCompletedImpl(DeviceCompletedEvent endEvent) {
						if(callback!=null){
							callback.onAllCompleted(endEvent.isErrorMainMonitor());
						}
					}
				});
			}
			/** ガンマの処理 */
			else if(item.equals("GAMMA")){

				int x ;
				if(isScroll){
					// The code is the index offset by 2, so row 0 sends 2, and row 13 gives 15,
					// which sends {9, 1}.
					x = (scrollView.getScrollY() / unitHeight ) + 2;
				}else{
					x = firstSelectItem + 2;
				}
				byte[] gammaValue = new byte[]{(byte) x};
				if(x == GAMMA_FPS){
					gammaValue = new byte[]{9,1};
				}else if(x == GAMMA_RTS){

					gammaValue = new byte[]{10,1};
				}else if(x == GAMMA_POWER){
					gammaValue = new byte[]{11,1};
				}else if(x == GAMMA_SRGB){
					gammaValue = new byte[]{1,1};
				}else if(x == GAMMA_PAPER){
					gammaValue = new byte[]{7,1};
				}

				mobileApplication.getAppDeviceManager().setDeviceDataModeSync(true, DeviceManager.TARGET_COLOR_MODE, pageID, usageID, gammaValue, new DeviceCallbackImpl(this) {

					@Override
					public void onBLEErrorImpl(DeviceEvent devEvent) {
						if (devEvent.isMainMonitor()) {
							final BLEError err = devEvent.getResponse().getError();
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mobileApplication.showBLEErrorAlert(getActivity(), err);
								}
							});
						}
					}

					@Override
					public void onModeSyncErrorImpl(DeviceEvent devEvent) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mobileApplication.showAlert(getActivity(), R.string.str_message_ble_adjust_error);
							}
						});
					}

					@Override
					public void onAllCompletedImpl(DeviceCompletedEvent endEvent) {
						if(callback!=null){
							callback.onAllCompleted(endEvent.isErrorMainMonitor());
						}
					}

				});
			}
		}else{
			// Every other item sends the row index as a single byte. The cast keeps only the low 8
			// bits, so index 200 is sent as -56.
			byte x ;
			if(isScroll){
				x = (byte) (scrollView.getScrollY() / unitHeight);
			}else{
				x = (byte)(firstSelectItem);
			}
			byte[] data = new byte[]{x};
			mobileApplication.getAppDeviceManager().setDeviceDataModeSync(true, DeviceManager.TARGET_COLOR_MODE, pageID, usageID, data, new DeviceCallbackImpl(this) {

				@Override
				public void onBLEErrorImpl(DeviceEvent devEvent) {
					if (devEvent.isMainMonitor()) {
						final BLEError err = devEvent.getResponse().getError();
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mobileApplication.showBLEErrorAlert(getActivity(), err);
							}
						});
					}
				}

				@Override
				public void onModeSyncErrorImpl(DeviceEvent devEvent) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mobileApplication.showAlert(getActivity(), R.string.str_message_ble_adjust_error);
						}
					});
				}

				@Override
				public void onAllCompletedImpl(DeviceCompletedEvent endEvent) {
					if(callback!=null){
						callback.onAllCompleted(endEvent.isErrorMainMonitor());
					}
				}

			});
		}
	}

	/**
	 * Reads the colour mode back from the device and reports through callback whether the main
	 * monitor failed.
	 */
	private void checkColorMode(final AppCallbackImpl callback){
		mobileApplication.getAppDeviceManager().getDeviceDataColorModeSync(3, new DeviceCallbackImpl(this) {


			@Override
			public void onBLEErrorImpl(DeviceEvent devEvent) {
				// This BLE error alert is shown without checking isMainMonitor, unlike the ones in
				// updateMonitor.
				final BLEError err = devEvent.getResponse().getError();
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mobileApplication.showBLEErrorAlert(getActivity(), err);
					}
				});
			}

			@Override
			public void onModeSyncErrorImpl(DeviceEvent devEvent) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mobileApplication.showAlert(getActivity(), R.string.str_message_ble_adjust_error);
					}
				});
			}

			@Override
			public void onAllCompletedImpl(DeviceCompletedEvent endEvent) {
				if(callback!=null){
					callback.onAllCompleted(endEvent.isErrorMainMonitor());
				}
			}

		});
	}

	/**
	 * Turns every label row grey and then the centred one red. Padding rows, children 0, 1 and the
	 * last two, are never recoloured.
	 */
	private void setCenterTextColor() {
		int centerIndex = scrollView.getScrollY() / unitHeight;
		//set default on all item
		for(int i=0;i<lineLayout.getChildCount();i++) {
			if( i >= 2 && i < lineLayout.getChildCount() - 2) {
				ViewGroup sLayout = (ViewGroup) lineLayout.getChildAt(i);
				TextView view = (TextView) sLayout.getChildAt(0);
					view.setTextColor(ContextCompat.getColor(getActivity(), R.color.clr_Dialog_808080_100));
			}
		}
		//set highlight color on center item
		for(int i=0;i<lineLayout.getChildCount();i++) {
			// The centred label is child centerIndex + 2 because two padding rows come first.
			if( i == centerIndex+2) {
				ViewGroup sLayout = (ViewGroup) lineLayout.getChildAt(i);
				TextView view = (TextView) sLayout.getChildAt(0);
				view.setTextColor(ContextCompat.getColor(getActivity(), R.color.clr_Dialog_FF0033_100));
			}
		}
	}

	/**
	 * Needs a measured unitHeight. Called before layout, it would scroll to 0.
	 */
	public void setFirstSelectItem(int index) {
		scrollView.scrollTo(0, unitHeight * (index));
		setCenterTextColor();
	}

	/**
	 * Rounds nowPosition to the nearest row offset: the first i with nowPosition below the
	 * midpoint of row i. With unitHeight 100, 149 gives 100 and 150 gives 200. If no row matches,
	 * 0 is returned.
	 */
	private int getToPosition(int rowsNum, int nowPosition){
		int index = 0;
		for (int i = 0; i < rowsNum; i++) {
			if (nowPosition < unitHeight * i + unitHeight / 2) {
				index = i;
				break;
			}
		}
		return unitHeight * index;
	}

	/**
	 * Rebuilds the picker contents: one inflated row per label, then the blank padding views.
	 */
	private LinearLayout setLineSingle() {
		lineLayout.removeAllViews();
		LinearLayout layout = lineLayout;
		String[] array = rows;
		for(int i=0;i<array.length;i++) {
			View view = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_single, null);
			TextView text = (TextView) view.findViewById(R.id.text_v_scroll_single);
			text.setText(array[i]);
			layout.addView(view);
		}

		// The padding rows are the same layout with no text set, so they keep the layout's own
		// text.
		unit = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_single, null);
		View unit1 = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_single, null);
		View unit2 = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_single, null);
		View unit3 = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_single, null);


		// Inserting unit and then unit1 at index 0 leaves unit1 first and unit second. The other
		// two views are appended at the end.
		layout.addView(unit, 0);
		layout.addView(unit1, 0);
		layout.addView(unit2, layout.getChildCount());
		layout.addView(unit3, layout.getChildCount());
		return layout;
	}

	/**
	 * Sets the header icon and label for the known item keys.
	 */
	private void setIconLabel() {
		switch(item) {
		case "COLOR_TEMPERATURE":
			imageIcon.setImageResource(R.drawable.ctr_icon_color_temperature_selector);
			imageLbl.setImageResource(R.drawable.label_color_temperature);
			break;
		case "SMART_RESOLUTION":
			imageIcon.setImageResource(R.drawable.ctr_icon_smart_resolution);
			imageLbl.setImageResource(R.drawable.label_smart_resolution);
			break;
		case "SMART_INSIGHT":
			imageIcon.setImageResource(R.drawable.ctr_icon_smart_insight_selector);
			imageLbl.setImageResource(R.drawable.label_smart_insight);
			break;
		case "SATURATION_ENHANCER":
			imageIcon.setImageResource(R.drawable.ctr_icon_saturation_enhancer_selector);
			imageLbl.setImageResource(R.drawable.label_saturation_enhancer);
			break;
		case "GAMMA":
			imageIcon.setImageResource(R.drawable.ctr_icon_gamma_selector);
			imageLbl.setImageResource(R.drawable.label_gamma);
			break;
		case "BLUR_REDUCTION":
			imageIcon.setImageResource(R.drawable.ctr_icon_blur_reduction_selector);
			imageLbl.setImageResource(R.drawable.label_blur_reduction);
			break;
		case "CONTRAST_ENHANCER":
			imageIcon.setImageResource(R.drawable.ctr_icon_contrast_enhancer_selector);
			imageLbl.setImageResource(R.drawable.label_contrast_enhancer);
			break;
		case "OVERDRIVE":
			imageIcon.setImageResource(R.drawable.ctr_icon_overdrive_selector);
			imageLbl.setImageResource(R.drawable.label_overdrive);
			break;
		// An unknown key leaves the images from the layout unchanged.
		default:
			break;
		}
	}



	/**
	 * Must be called before the dialog is created. The key is read in onCreate, setIconLabel and
	 * updateMonitor.
	 */
	public void setPressButton(String m) {
		item = m;
	}

	/**
	 * The array is kept as passed, not copied, and must be set before onViewCreated.
	 */
	public void setRowItem(String[] str) {
		rows = str;
	}

	/**
	 * Applied by the posted initial scroll and re-sent by Cancel.
	 */
	public void setFirstIndex(int index){
		firstSelectItem = index;
	}

	public void setColorTemperatureUserFlg(int colorTemperatureUserFlg) {
		this.colorTemperatureUserFlg = colorTemperatureUserFlg;
	}

	/**
	 * Stores the default display's size in pixels, which onViewCreated compares against the tablet
	 * threshold.
	 */
	private void getWindowSize() {
		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		windowSizeX = point.x;
		windowSizeY = point.y;
	}

	/*
	 * フリック・タップ対応
	 */
	private final GestureDetector.SimpleOnGestureListener onGestureListener
    = new GestureDetector.SimpleOnGestureListener() {
        /**
         * フリック操作
         * @param e1 : ACTION_DOWN
         * @param e2 : ACTION_UP
         * @param velocityX : X軸方向の速度
         * @param velocityY : Y軸方向の速度
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	// A fling snaps to the nearest row, the same as a release.
        	moveScrollCenter();
            return true;
        }
        /**
         * シングルタップ
         * @param e : ACTION_UP
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
        	// The tap's y is relative to the scroll view, because this detector is fed from the
        	// scroll view's touch listener.
        	final float posY = e.getY();
        	moveScrollTapNext(posY);
            return super.onSingleTapUp(e);
        }
    };
}
