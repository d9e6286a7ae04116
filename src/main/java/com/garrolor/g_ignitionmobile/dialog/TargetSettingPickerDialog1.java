/*
 * Lets the user pick one target from a vertically scrolling picker in one of three modes: a single
 * all-monitor row, one row per distinct product name, or one row per device shown as name plus
 * serial. setRowItem fills the device list and the deduplicated product list, then
 * setDisplayCheckBoxFlg and setInitSelection choose the starting mode and indices; they must run
 * in that order before the dialog is shown, because setInitSelection reads the display flags and
 * both lists. In onViewCreated the two checkboxes switch modes by rebuilding the children of
 * mLine. A one-shot layout listener sizes the picker to five rows and scrolls the chosen row to
 * the centre. Touch, fling and tap gestures snap the scroll to a row boundary through a Handler
 * that moves a few pixels every REPEAT_INTERVAL ms, and the OK button hands the chosen name and
 * mode to the hosting TargetMonitorActivity.
 */
package com.garrolor.g_ignitionmobile.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.TargetMonitorActivity;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.BaseDialogFragment;
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.view.ScrollViewListener;
import com.garrolor.g_ignitionmobile.view.VerticalCustomScrollView;

import java.util.ArrayList;

/**
 * タイプ別ターゲット設定ダイアログ
 */
public class TargetSettingPickerDialog1 extends BaseDialogFragment implements ScrollViewListener, View.OnTouchListener {

    /** リピート間隔（ms） */
    private final int REPEAT_INTERVAL = 10;
    /** メッセージ ID */
    private final int MESSAGE_WHAT = 100;
    /** 行の表示文字列用リスト：プロダクト（製品名） */
    private ArrayList<String> products;
    /** 行の表示文字列用リスト：デバイス */
    private ArrayList<String[]> devices;
    /** 線の色が変わる行 */
    private int selectRow = -1;
    /** 表示項目のどの行になるか（全モニター, プロダクト, デバイス） */
    private int rowItemFlg;
    /** 全モニタ　選択インデックス */
    private int selectAllMonitorIndex = -1;
    /** プロダクト　選択インデックス */
    private int selectProductIndex = -1;
    /** デバイス　選択インデックス */
    private int selectSerialNoIndex = -1;
    /** スクロールビューの高さ */
    public int mScrollViewHeight;
    /** 線を囲っているビュー */
    private LinearLayout layoutTargetPicker1;
    /** チェックボックスのON/OFF設定 */
    private int checkboxOnOffFlg;
    /** 全モニタの表示設定 */
    private boolean allMonitorFlg;
    /** タイプ別ターゲットモニタの表示設定 */
    private boolean typeMonitorFlg;
    /** リピートするか否かのフラグ */
    private boolean isRepeat;
    /** 移動先指定 */
    private int toPosition;
    /** １行の高さ */
    private int unitHeight;
    /** 表示フラグ：全選択フラグ */
    private boolean selectAllFlg;

    /** タッチイベント */
    private GestureDetector gesDetect;
    /** 線 */
    private LinearLayout mLine;
    /** スクロールビュー */
    private VerticalCustomScrollView mScrollView;
    /** スクロール単位サイズを取得するために使用するView */
    private View unit;

    /**
     * インスタンス生成
     */
    public static TargetSettingPickerDialog1 newInstance(DialogCallback dialogCallback) {
        // The instance starts with no rows, so setRowItem must still be called before the view is
        // built. setLineSingle and setLineDouble iterate products and devices.
        TargetSettingPickerDialog1 fragment = new TargetSettingPickerDialog1();
        fragment.setDialogCallback(dialogCallback);
        return fragment;
    }

    /**
     * スクロール移動の定期実行
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The chain of delayed messages stops once isRepeat is false. ACTION_DOWN clears it,
            // and moveScroll clears it on reaching toPosition.
            if (isRepeat) {
                moveScroll();
                // Reposts itself, so moveScroll runs about every REPEAT_INTERVAL ms until the
                // scroll offset equals toPosition.
                handler.sendMessageDelayed(obtainMessage(), REPEAT_INTERVAL);
            }
        }
    };

    public TargetSettingPickerDialog1() {

    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State is restored only when devices was saved, because onSaveInstanceState writes
        // nothing while devices is null. products is not saved; setRowItem rebuilds it from the
        // restored device list.
        if (savedInstanceState != null && savedInstanceState.containsKey("devices")) {
            setRowItem((ArrayList<String[]>) savedInstanceState.getSerializable("devices"));
            checkboxOnOffFlg = savedInstanceState.getInt("checkboxOnOffFlg");
            allMonitorFlg = savedInstanceState.getBoolean("allMonitorFlg");
            typeMonitorFlg = savedInstanceState.getBoolean("typeMonitorFlg");
            selectAllFlg = savedInstanceState.getBoolean("selectAllFlg");
            selectAllMonitorIndex = savedInstanceState.getInt("selectAllMonitorIndex");
            selectProductIndex = savedInstanceState.getInt("selectProductIndex");
            selectSerialNoIndex = savedInstanceState.getInt("selectSerialNoIndex");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The devices key also serves as the marker onCreate checks to learn whether the other
        // values were stored.
        if (devices != null) {
            outState.putSerializable("devices", devices);
            outState.putInt("checkboxOnOffFlg", checkboxOnOffFlg);
            outState.putBoolean("allMonitorFlg", allMonitorFlg);
            outState.putBoolean("typeMonitorFlg", typeMonitorFlg);
            outState.putBoolean("selectAllFlg", selectAllFlg);
            outState.putInt("selectAllMonitorIndex", selectAllMonitorIndex);
            outState.putInt("selectProductIndex", selectProductIndex);
            outState.putInt("selectSerialNoIndex", selectSerialNoIndex);
        }
    }

    @Override
    public void onResume() {
        // After the base resume, reports a fixed screen name through the application's
        // sendScreenName.
        super.onResume();

        ((MobileApplication) getActivity().getApplication())
                .sendScreenName("\u30b3\u30de\u30f3\u30c9\u30bb\u30f3\u30bf\u30fc\u8a2d\u5b9a\u753b\u9762");
    }

    /**
     * ダイアログを生成する
     *
     * @param savedInstanceState
     * @return
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Uses a full-screen window with a transparent background, so only the inflated layout is
        // visible.
        final Dialog dialog = new Dialog(getActivity(), R.style.TransparentDialogTheme);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager
                .LayoutParams
                .FLAG_FULLSCREEN);
        // Neither outside touches nor the fragment's own cancel handling close the dialog. Back
        // presses are routed through the key listener below instead.
        dialog.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        //ダイアログバックキーリスナー
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-down half of a back press is handled, so one press triggers cancel
                // once. Returning true consumes the key.
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Goes through the cancel button's click handler, so the back key gets the
                    // same double-click guard and event report before dismiss.
                    getView().findViewById(R.id.button_cancel_target_setting1).callOnClick();
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent; the dialog window hosts the returned view.
        return inflater.inflate(R.layout.dialog_picker_target_setting1, null);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Fed from onTouch, so flings and single taps on the scroll view reach onGestureListener.
        gesDetect = new GestureDetector(getActivity(), onGestureListener);

        mLine = (LinearLayout) v.findViewById(R.id.layout_picker_item_target_setting1);
        mScrollView = (VerticalCustomScrollView) v.findViewById(R.id.custom_view_picker_item_target_setting1);
        // This fragment receives both the raw touch events (onTouch) and the scroll offset changes
        // (onScrollChanged).
        mScrollView.setOnTouchListener(this);
        mScrollView.setOnScrollViewListener(this);
        mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Builds the rows for the starting mode: 0 is all monitor, 1 is products, any other value
        // is devices. An unset index of -1 is moved to the first row so the highlight and the
        // initial scroll have a valid row.
        if (checkboxOnOffFlg == 0) {
            if (selectAllMonitorIndex < 0) selectAllMonitorIndex = 0;
            setLineAllMonitor();
        } else if (checkboxOnOffFlg == 1) {
            if (selectProductIndex < 0) selectProductIndex = 0;
            setLineSingle();
        } else {
            if (selectSerialNoIndex < 0) selectSerialNoIndex = 0;
            setLineDouble();
        }

        layoutTargetPicker1 = (LinearLayout) v.findViewById(R.id.layout_target_picker1);

        final CheckBox checkBoxAllMonitor = (CheckBox) v.findViewById(R.id.checkbox_all_monitor_target_setting1);
        final CheckBox checkBoxAllType = (CheckBox) v.findViewById(R.id.checkbox_all_type_target_setting1);

        // A hidden mode keeps its checkbox visible but disabled, with dimmed text.
        if (allMonitorFlg) {
            checkBoxAllMonitor.setEnabled(true);
            checkBoxAllMonitor.setTextColor(ContextCompat.getColor(getActivity(), R.color.clr_TargetMonitorActivity_FFFFFF_100));
        } else {
            checkBoxAllMonitor.setEnabled(false);
            checkBoxAllMonitor.setTextColor(ContextCompat.getColor(getActivity(), R.color.clr_TargetMonitorActivity_FFFFFF_030));
        }
        // The checked state mirrors the starting mode, so at most one of the two boxes starts
        // checked.
        if (checkboxOnOffFlg == 0) {
            checkBoxAllMonitor.setChecked(true);
        } else {
            checkBoxAllMonitor.setChecked(false);
        }
        checkBoxAllMonitor.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((MobileApplication) getActivity().getApplication()).sendEvent("checkbox_click",
                        "\u30c1\u30a7\u30c3\u30af\u30dc\u30c3\u30af\u30b9:0:\u30b3\u30de\u30f3\u30c9\u30bb\u30f3\u30bf\u30fc\u8a2d\u5b9a\u753b\u9762");

                if (checkBoxAllMonitor.isChecked()) {
                    // Unchecking the other box runs its listener first, which briefly builds the
                    // device rows. The setLineAllMonitor call that follows replaces them, so the
                    // all-monitor mode wins.
                    if (checkBoxAllType.isChecked()) checkBoxAllType.setChecked(false);
                    setLineAllMonitor();
                    // setRedrawRowItem refills the text of the list rows for the new mode, then
                    // setCenterTextColor highlights the selected one.
                    setRedrawRowItem();
                    setCenterTextColor();
                } else {
                    // Clearing either box falls back to the device list, whatever the previous
                    // mode was.
                    setLineDouble();
                    setRedrawRowItem();
                    setCenterTextColor();
                }
            }
        });
        if (typeMonitorFlg) {
            checkBoxAllType.setEnabled(true);
            checkBoxAllType.setTextColor(ContextCompat.getColor(getActivity(), R.color.clr_TargetMonitorActivity_FFFFFF_100));
        } else {
            checkBoxAllType.setEnabled(false);
            checkBoxAllType.setTextColor(ContextCompat.getColor(getActivity(), R.color.clr_TargetMonitorActivity_FFFFFF_030));
        }
        if (checkboxOnOffFlg == 1) {
            checkBoxAllType.setChecked(true);
        } else {
            checkBoxAllType.setChecked(false);
        }
        checkBoxAllType.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((MobileApplication) getActivity().getApplication()).sendEvent("checkbox_click",
                        "\u30c1\u30a7\u30c3\u30af\u30dc\u30c3\u30af\u30b9:1:\u30b3\u30de\u30f3\u30c9\u30bb\u30f3\u30bf\u30fc\u8a2d\u5b9a\u753b\u9762");

                if (checkBoxAllType.isChecked()) {
                    // Same mutual exclusion as the other box: the all-monitor listener fires on
                    // unchecking, and setLineSingle below then replaces its device rows.
                    if (checkBoxAllMonitor.isChecked()) checkBoxAllMonitor.setChecked(false);
                    setLineSingle();
                    setRedrawRowItem();
                    setCenterTextColor();
                } else {
                    setLineDouble();
                    setRedrawRowItem();
                    setCenterTextColor();
                }
            }
        });

        // Runs once, after the first layout, when row heights are known; the listener removes
        // itself on entry.
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                .OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                mScrollViewHeight = mScrollView.getHeight();
                // unitHeight comes from the padding row unit and drives all scroll arithmetic. It
                // is zero until this point.
                unitHeight = unit.getHeight();
                // Five rows tall: two padding rows above and two below the centre slot, so offset
                // k*unitHeight shows list item k in the middle. For example, unitHeight 60 gives a
                // 300 px window, and scrollY 120 centres item 2.
                mScrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, unitHeight * 5));
                layoutTargetPicker1.setLayoutParams(new FrameLayout.LayoutParams
                        (FrameLayout.LayoutParams.MATCH_PARENT, unitHeight * 5));
                setCenterTextColor();

                // Posted so the scroll runs after the new heights are applied. Mode 0 always
                // starts at the top because it has a single item.
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        int scrollY = 0;
                        if (rowItemFlg == 0) {
                            scrollY = 0;
                        } else if (rowItemFlg == 1) {
                            scrollY = unitHeight * selectProductIndex;
                        } else {
                            scrollY = unitHeight * selectSerialNoIndex;
                        }
                        mScrollView.scrollTo(0, scrollY);
                    }
                });

            }
        });

        v.findViewById(R.id.button_cancel_target_setting1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The click does nothing when AppUtils.oneClickEvent returns false.
                if (!AppUtils.oneClickEvent()) return;

                ((MobileApplication) getActivity().getApplication()).sendEvent("button_click",
                        "\u30ad\u30e3\u30f3\u30bb\u30eb\u30dc\u30bf\u30f3:\u30b3\u30de\u30f3\u30c9\u30bb\u30f3\u30bf\u30fc\u8a2d\u5b9a\u753b\u9762");

                dismiss();
            }
        });

        v.findViewById(R.id.button_ok_target_setting1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!AppUtils.oneClickEvent()) return;

                ((MobileApplication) getActivity().getApplication()).sendEvent("button_click",
                        "\u8a2d\u5b9a\u30dc\u30bf\u30f3:\u30b3\u30de\u30f3\u30c9\u30bb\u30f3\u30bf\u30fc\u8a2d\u5b9a\u753b\u9762");

                // Without a Bluetooth LE device, the dialog stays open and shows an error alert
                // instead of returning a value.
                if (!((MobileApplication) getActivity().getApplication()).getAppDeviceManager()
                        .isExistsBLEDevice()) {
                    ((MobileApplication) getActivity().getApplication()).showAlert(getActivity(),
                            R.string.str_message_ble_error);
                    return;
                }
                String name = "";
                int flg = 0;
                // selectRow decides the result. 0 gives the all-monitor string with flag 0, and 1
                // gives the selected product with flag 1. Any other value gives the device as
                // "name S/N:serial" with flag 2, the same format setInitSelection matches against.
                if (selectRow == 0) {
                    name = getActivity().getResources().getString(R
                            .string.str_TargetMonitorActivity_allMonitor);
                } else if (selectRow == 1) {
                    name = products.get(selectProductIndex);
                    flg = 1;
                } else {
                    String[] array = devices.get(selectSerialNoIndex);
                    name = array[0] + " S/N:" + array[1];
                    flg = 2;
                }

                // The host activity must be a TargetMonitorActivity; it receives the result before
                // the dialog closes.
                TargetMonitorActivity targetMonitorActivity = ((TargetMonitorActivity)
                        getActivity());
                targetMonitorActivity.onReturnValue(name, flg);

                dismiss();
            }
        });

    }

    /**
     * タイプ別ターゲットモニタ-1表示ダイアログ生成
     *
     * @param manager マネージャ
     * @param person 未使用
     * @param names 表示する名前リスト（全モニターを除く）
     * @param onOffFlg チェックボックスのON/OFF設定
     * @param selectTargetName 選択ターゲット名
     */
    public static void show(FragmentManager manager, int person, ArrayList<String[]> names,
                            int onOffFlg, String selectTargetName) {
        // Order matters here: setRowItem fills both lists, and setDisplayCheckBoxFlg sets the
        // flags setInitSelection reads. With both flags true here, onOffFlg is kept as given.
        final TargetSettingPickerDialog1 dialog = new TargetSettingPickerDialog1();
        dialog.setRowItem(names);
        dialog.setSelectAllFlg(true);
        dialog.setDisplayCheckBoxFlg(true, true);
        dialog.setInitSelection(onOffFlg, selectTargetName);
        dialog.show(manager, "tag");

    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        ((MobileApplication) getActivity().getApplication()).sendEvent("list_click",
                "\u30bf\u30fc\u30b2\u30c3\u30c8\u30ea\u30b9\u30c8:\u30b3\u30de\u30f3\u30c9\u30bb\u30f3\u30bf\u30fc\u8a2d\u5b9a\u753b\u9762");

        // ACTION_DOWN stops any snap in progress so the finger controls the scroll, and ACTION_UP
        // starts snapping to the nearest row. Every event then goes to the gesture detector.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isRepeat = false;
                break;
            case MotionEvent.ACTION_UP:
                moveScrollCenter();
                break;
        }

        // Returns true only when the detector consumes the event, as for a fling. Otherwise the
        // scroll view handles the touch itself.
        if (gesDetect.onTouchEvent(event)) {
            return true;
        }
        return false;
    }


    private void moveScrollCenter() {
        // Computes the snap target from the current offset; the first step runs after
        // REPEAT_INTERVAL ms through the handler.
        Message message = new Message();
        message.what = MESSAGE_WHAT;
        isRepeat = true;

        int scrollY = mScrollView.getScrollY();
        int count = mLine.getChildCount();
        toPosition = getToPosition(count, scrollY);

        handler.sendMessageDelayed(message, REPEAT_INTERVAL);
    }
    /**
     * Maps a tap to one of the five visible slots. If a list row lies under it, selects that row
     * and scrolls it to the centre slot 2. Example: unitHeight 60 and scrollY 120 centre item 2,
     * and a tap at y 250 falls in slot 4, so selectIndexCalc is 2+4-2 = 4.
     */
    private void moveScrollTapNext(float y) {
        int scrollY = mScrollView.getScrollY();
        int selectIndex = scrollY / unitHeight;
        int index = getTapPosition(y);
        int selectIndexCalc = selectIndex + index - 2;
        boolean isChangeRow = false;
        // Taps on padding rows, or beyond the list, leave the selection and scroll unchanged. Mode
        // 0 accepts only index 0.
        if (rowItemFlg == 0) {
            // Row 変更有無
            if (0 <= selectIndexCalc && selectIndexCalc < 1) {
                selectRow = rowItemFlg;
                selectAllMonitorIndex = 0;
                isChangeRow = true;
            }
        } else if (rowItemFlg == 1) {
            // Row 変更有無
            if (0 <= selectIndexCalc && selectIndexCalc < products.size()) {
                selectRow = rowItemFlg;
                selectProductIndex = selectIndexCalc;
                isChangeRow = true;
            }
        } else {
            // Row 変更有無
            if (0 <= selectIndexCalc && selectIndexCalc < devices.size()) {
                selectRow = rowItemFlg;
                selectSerialNoIndex = selectIndexCalc;
                isChangeRow = true;
            }
        }

        // Row 変更した場合、文字色変更＆スクロール
        if (isChangeRow) {
            setCenterTextColor();

            Message message = new Message();
            message.what = MESSAGE_WHAT;
            isRepeat = true;

            int count = mLine.getChildCount();
            int scrollY2 = mScrollView.getScrollY();
            // Shifts the current offset by whole rows toward the tapped slot, then getToPosition
            // snaps it to a row boundary.
            int i = unitHeight * (index - 2);
            int scrollY2Calc = scrollY2 + i;
            toPosition = getToPosition(count, scrollY2Calc);
            handler.sendMessageDelayed(message, REPEAT_INTERVAL);
        }

    }

    /**
     * Splits the five-row window into bands of unitHeight. Bands share their edges, and the loop
     * keeps the last match, so a y exactly on an edge goes to the lower band. A y outside
     * 0..5*unitHeight returns 0.
     */
    private int getTapPosition(float y) {
        int[] start = new int[5];
        int[] end = new int[5];
        for (int i = 0; i < start.length; i++) {
            if (i == 0) {
                start[i] = 0;
                end[i] = unitHeight;
            } else {
                start[i] = start[i - 1] + unitHeight;
                end[i] = end[i - 1] + unitHeight;
            }
        }
        int result = 0;
        for (int i = 0; i < end.length; i++) {
            if (start[i] <= y && end[i] >= y) result = i;
        }
        return result;
    }

    @Override
    public void onScrollChanged(VerticalCustomScrollView scrollView, int x, int y, int oldx, int oldy) {
        updateText();
        // Repaints the highlight on every scroll offset change; the colours depend only on the
        // selected indices.
        setCenterTextColor();
    }

    /**
     * スクロール移動実行
     */
    protected void moveScroll() {
        // Steps toward toPosition by 20, 10, 5 or 1 px as the remaining distance shrinks; since
        // each step is smaller than its distance threshold, it never overshoots. From 0 to 180: 4
        // steps of 20 reach 80, 5 of 10 reach 130, 8 of 5 reach 170, then 10 of 1. That is 27
        // steps, about 270 ms.
        int scrollY = mScrollView.getScrollY();
        if (toPosition == scrollY) {
            isRepeat = false;
        } else if (toPosition < scrollY) {
            int move = Math.abs(scrollY - toPosition);
            if (move > 100) {
                scrollY -= 20;
            } else if (move > 50) {
                scrollY -= 10;
            } else if (move > 10) {
                scrollY -= 5;
            } else {
                scrollY -= 1;
            }
            mScrollView.scrollTo(0, scrollY);
        } else {
            int move = Math.abs(scrollY - toPosition);
            if (move > 100) {
                scrollY += 20;
            } else if (move > 50) {
                scrollY += 10;
            } else if (move > 10) {
                scrollY += 5;
            } else {
                scrollY += 1;
            }
            mScrollView.scrollTo(0, scrollY);
        }
    }

    /**
     * 項目表示更新
     */
    private void updateText() {

    }
    /**
     * 項目表示再作成
     */
    private void setRedrawRowItem() {
        // Children 2 through count-3 are list rows; the two leading and two trailing children are
        // padding and keep their text. Rows are filled in list order, so they must have been built
        // from the same lists.
        if (rowItemFlg == 0) {
            for (int i = 0; i < mLine.getChildCount(); i++) {
                if (2 <= i && i < mLine.getChildCount() - 2) {
                    ViewGroup viewGroup = (ViewGroup) mLine.getChildAt(i);
                    TextView textView = (TextView) viewGroup.getChildAt(0);
                    textView.setText(getString(R.string.str_TargetSettingPickerDialog1_allMonitor));
                }
            }
        } else if (rowItemFlg == 1) {
            int productIndex = 0;
            for (int i = 0; i < mLine.getChildCount(); i++) {
                if (2 <= i && i < mLine.getChildCount() - 2) {
                    ViewGroup viewGroup = (ViewGroup) mLine.getChildAt(i);
                    TextView textView = (TextView) viewGroup.getChildAt(0);
                    textView.setText(products.get(productIndex));
                    productIndex++;
                }
            }
        } else {
            int serialIndex = 0;
            for (int i = 0; i < mLine.getChildCount(); i++) {
                if (2 <= i && i < mLine.getChildCount() - 2) {
                    ViewGroup viewGroup = (ViewGroup) mLine.getChildAt(i);
                    LinearLayout layout = (LinearLayout) viewGroup.getChildAt(0);
                    TextView textName = (TextView) layout.getChildAt(0);
                    TextView textSerial = (TextView) layout.getChildAt(1);
                    textName.setText(devices.get(serialIndex)[0]);
                    textSerial.setText("[S/N:" + devices.get(serialIndex)[1] + "]");
                    serialIndex++;
                }
            }
        }
    }
    /**
     * 選択項目の文字色設定
     */
    private void setCenterTextColor() {
        // 選択行カラー初期化
        for (int i = 0; i < mLine.getChildCount(); i++) {
            if (2 <= i && i < mLine.getChildCount() - 2) {
                ViewGroup viewGroup = (ViewGroup) mLine.getChildAt(i);
                if (rowItemFlg == 2) {
                    LinearLayout layout = (LinearLayout) viewGroup.getChildAt(0);
                    TextView textName = (TextView) layout.getChildAt(0);
                    TextView textSerial = (TextView) layout.getChildAt(1);
                    textName.setTextColor(ContextCompat.getColor(getActivity(), R.color
                            .clr_TargetMonitorActivity_808080_100));
                    textSerial.setTextColor(ContextCompat.getColor(getActivity(), R.color
                            .clr_TargetMonitorActivity_808080_100));
                } else {
                    TextView textView = (TextView) viewGroup.getChildAt(0);
                    textView.setTextColor(ContextCompat.getColor(getActivity(), R.color
                            .clr_TargetMonitorActivity_808080_100));
                }
            }
        }
        // 選択表示項目のカラー変更
        int selectIndex = 0;
        // Takes the index of the current mode; the child is at selectIndex + 2 because of the two
        // leading padding rows.
        if (rowItemFlg == 0) {
            selectIndex = selectAllMonitorIndex;
        } else if (rowItemFlg == 1) {
            selectIndex = selectProductIndex;
        } else {
            selectIndex = selectSerialNoIndex;
        }
        if (0 <= selectIndex && selectIndex < mLine.getChildCount()) {
            ViewGroup viewGroup = (ViewGroup) mLine.getChildAt(selectIndex + 2);
            if (rowItemFlg == 2) {
                LinearLayout layout = (LinearLayout) viewGroup.getChildAt(0);
                TextView textName = (TextView) layout.getChildAt(0);
                TextView textSerial = (TextView) layout.getChildAt(1);
                textName.setTextColor(ContextCompat.getColor(getActivity(), R.color
                        .clr_TargetMonitorActivity_FF0033_100));
                textSerial.setTextColor(ContextCompat.getColor(getActivity(), R.color
                        .clr_TargetMonitorActivity_FF0033_100));
            } else {
                TextView textView = (TextView) viewGroup.getChildAt(0);
                textView.setTextColor(ContextCompat.getColor(getActivity(), R.color
                        .clr_TargetMonitorActivity_FF0033_100));
            }
        }
    }


    /**
     * 移動位置算出
     *
     * @param count
     * @param y
     * @return
     */
    private int getToPosition(int count, int y) {
        // Rounds y to the nearest row boundary, using the first i whose row midpoint lies above y.
        // Example: unitHeight 60 and y 95 fail at midpoints 30 and 90 but pass at 150, so the
        // result is 120. When no midpoint passes, position stays 0 and the result is 0.
        int position = 0;
        for (int i = 0; i < count; i++) {
            if (y < unitHeight * i + unitHeight / 2) {
                position = i;
                break;
            }
        }
        return unitHeight * position;
    }

    /**
     * 全モニタ表示文字設定
     *
     * @return 表示文字ビュー情報
     */
    private LinearLayout setLineAllMonitor() {
        // Replaces all rows with the single all-monitor item and wraps it in two padding rows on
        // each side. The resulting order is add1, unit, item, add2, add3.
        mLine.removeAllViews();
        LinearLayout layout = mLine;
        rowItemFlg = 0;
        // selectRow, which the OK button reads, follows the mode only when that mode has a
        // selection.
        if (selectAllMonitorIndex >= 0) selectRow = rowItemFlg;

        View item = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_single,
                null);
        TextView text = (TextView) item.findViewById(R.id.text_v_scroll_single);
        text.setText(getString(R.string.str_TargetSettingPickerDialog1_allMonitor));
        layout.addView(item);

        // 最上部と最下部を記述して、中央部に全選択時表示を行なうようにする(スクロール単位サイズを取得するためにも使用する)
        unit = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_single, null);
        View add1 = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_single, null);
        View add2 = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_single, null);
        View add3 = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_single, null);
        layout.addView(unit, 0);
        layout.addView(add1, 0);
        layout.addView(add2, layout.getChildCount());
        layout.addView(add3, layout.getChildCount());

        // Each rebuild registers a one-shot layout listener that resets the scroll once the new
        // rows are laid out.
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                .OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // 全選択時は必ず先頭
                mScrollView.scrollTo(0, 0);

            }
        });

        return layout;
    }

    /**
     * モニタ選択における表示文字設定
     *
     * @return 表示文字ビュー情報
     */
    private LinearLayout setLineSingle() {
        mLine.removeAllViews();
        LinearLayout layout = mLine;
        rowItemFlg = 1;
        if (selectProductIndex >= 0) selectRow = rowItemFlg;

        // One row per distinct product name, in the order setRowItem collected them.
        for (String list : products) {
            View item = getActivity().getLayoutInflater().inflate(R.layout
                    .item_view_v_scroll_single, null);
            TextView text = (TextView) item.findViewById(R.id.text_v_scroll_single);
            text.setText(list);
            layout.addView(item);
        }

        // 最上部と最下部を記述して、中央部に全選択時表示を行なうようにする(スクロール単位サイズを取得するためにも使用する)
        unit = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_single, null);
        View add1 = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_single, null);
        View add2 = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_single, null);
        View add3 = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_single, null);
        layout.addView(unit, 0);
        layout.addView(add1, 0);
        layout.addView(add2, layout.getChildCount());
        layout.addView(add3, layout.getChildCount());

        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                .OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (selectProductIndex < 0) {
                    mScrollView.scrollTo(0, 0);
                } else {
                    // Scrolls the selected product into the centre slot; offset index times row
                    // height matches the five-row window.
                    mScrollView.scrollTo(0, selectProductIndex * unit.getHeight());
                }
            }
        });

        return layout;
    }
    /**
     * デバイス選択における表示文字設定
     *
     * @return 表示文字ビュー情報
     */
    private LinearLayout setLineDouble() {
        mLine.removeAllViews();
        LinearLayout layout = mLine;
        rowItemFlg = 2;
        if (selectSerialNoIndex >= 0) selectRow = rowItemFlg;

        // Each device row shows the name on the left and "[S/N:serial]" on the right.
        for (String[] array : devices) {
            View item = getActivity().getLayoutInflater().inflate(R.layout
                    .item_view_v_scroll_double, null);
            String left = array[0];
            String right = "[S/N:" + array[1] + "]";
            TextView textLeft = (TextView) item.findViewById(R.id.text_v_scroll_doule_l);
            textLeft.setText(left);
            TextView textRight = (TextView) item.findViewById(R.id.text_v_scroll_doule_r);
            textRight.setText(right);
            layout.addView(item);
        }

        // 最上部と最下部を記述して、中央部に全選択時表示を行なうようにする(スクロール単位サイズを取得するためにも使用する)
        unit = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_double, null);
        View add1 = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_double, null);
        View add2 = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_double, null);
        View add3 = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_double, null);
        layout.addView(unit, 0);
        layout.addView(add1, 0);
        layout.addView(add2, layout.getChildCount());
        layout.addView(add3, layout.getChildCount());

        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                .OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (selectSerialNoIndex < 0) {
                    mScrollView.scrollTo(0, 0);
                } else {
                    mScrollView.scrollTo(0, selectSerialNoIndex * unit.getHeight());
                }
            }
        });

        return layout;
    }

    /**
     * タッチイベントのリスナー
     */
    private final GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector
            .SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling snaps to the nearest row from the current offset. Returning true consumes
            // it, so the scroll view's own fling does not run.
            moveScrollCenter();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Returns the default result, so a tap is not consumed and the scroll view still sees
            // it.
            moveScrollTapNext(event.getY());
            return super.onSingleTapUp(event);
        }
    };

    /**
     * 全モニタ、タイプ別ターゲットモニタの表示有無を設定
     *
     * @param allMonitor 全モニタの表示有無
     * @param typeMonitor タイプ別ターゲットモニタの表示有無
     */
    public void setDisplayCheckBoxFlg(boolean allMonitor, boolean typeMonitor) {
        // Must be set before setInitSelection, which uses these flags to replace a mode whose
        // checkbox is disabled.
        allMonitorFlg = allMonitor;
        typeMonitorFlg = typeMonitor;
    }

    /**
     * チェックボックス表示内容設定
     *
     * @param onOff 表示内容
     */
    public void setCheckBoxOnOffFlg(int onOff) {
        // Sets the mode directly, without the remapping or index search that setInitSelection
        // performs.
        checkboxOnOffFlg = onOff;
    }

    /**
     * チェックボックス初期選択状態を指定
     *
     * @param onOffFlg      表示するチェックボックスの指定 0:全モニタ 1:タイプ別ターゲットモニタ
     *                      2:通常のモニタ
     * @param selectTargetName 選択中のターゲット名
     */
    public void setInitSelection(int onOffFlg, String selectTargetName) {
        checkboxOnOffFlg = onOffFlg;

        // 表示不能なチェックボックスが指定された場合の置き換え
        if (!this.allMonitorFlg && checkboxOnOffFlg == 0) {
            checkboxOnOffFlg = 1;
        }
        if (!this.typeMonitorFlg && checkboxOnOffFlg == 1) {
            checkboxOnOffFlg = 2;
        }

        // With several products, only the all-monitor index is set. With exactly one product it is
        // also selected, and so is the device when there is exactly one. An empty product list
        // leaves every index at -1.
        if (checkboxOnOffFlg == 0) {
            for (int ct = 0; ct < products.size(); ct++) {
                if (products.size() != 1) {
                    selectAllMonitorIndex = 0;
                    break;
                } else {
                    selectAllMonitorIndex = 0;
                    selectProductIndex = ct;
                    if (devices.size() == 1) {
                        selectSerialNoIndex = ct;
                        break;
                    }
                }
            }
        } else if (checkboxOnOffFlg == 1) {
            // Selects the product whose name equals selectTargetName. With a single product, it
            // also selects the sole device when there is exactly one. Without a match the indices
            // keep their values.
            for (int ct = 0; ct < products.size(); ct++) {
                if (products.size() == 1) {
                    if (products.get(ct).equals(selectTargetName)) {
                        selectAllMonitorIndex = 0;
                        selectProductIndex = ct;
                        if (devices.size() == 1) {
                            selectSerialNoIndex = ct;
                        }
                        break;
                    }
                } else {
                    if (products.get(ct).equals(selectTargetName)) {
                        selectProductIndex = ct;
                        break;
                    }
                }
            }
        } else {
            // Matches against "name S/N:serial", the format the OK button returns. With several
            // devices the loop does not break, so the last matching device is selected.
            for (int ct = 0; ct < devices.size(); ct++) {
                String name = devices.get(ct)[0] + " S/N:" + devices.get(ct)[1];
                if (devices.size() == 1) {
                    if (name.equals(selectTargetName)) {
                        selectAllMonitorIndex = 0;
                        selectProductIndex = ct;
                        selectSerialNoIndex = ct;
                        break;
                    }
                } else {
                    if (name.equals(selectTargetName)) {
                        if (products.size() == 1) {
                            selectAllMonitorIndex = 0;
                            selectProductIndex = 0;
                        } else {
                            selectAllMonitorIndex = 0;
                        }
                        selectSerialNoIndex = ct;
                    }
                }
            }
        }
    }
    /**
     * 全部選択サポート有無
     *
     * @param support 全部選択サポート有無
     */
    public void setSelectAllFlg(boolean support) {
        selectAllFlg = support;
    }

    /**
     * 表示項目を設定する
     *
     * @param rowItem 表示項目情報
     */
    public void setRowItem(ArrayList<String[]> rowItem) {
        // devices keeps the list as given. products collects each distinct first element in
        // first-seen order; for example, rows {A,1}, {B,2}, {A,3} give products [A, B].
        devices = rowItem;
        products = new ArrayList<String>();
        for (String[] item : rowItem) {
            if (!products.contains(item[0])) products.add(item[0]);
        }
    }

}
