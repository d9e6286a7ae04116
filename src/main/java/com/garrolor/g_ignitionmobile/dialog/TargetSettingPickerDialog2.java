/*
 * Shows a full-screen picker dialog for choosing a target from a list of devices, where each entry
 * is a pair of product name and serial number. A checkbox switches the list between unique product
 * names (one text per row) and individual devices (name and serial per row). The list sits in a
 * scroll view sized to five rows, with two blank rows padded above and below, so a scroll offset
 * of index*rowHeight puts that item in the middle slot. Releasing a drag or flinging snaps the
 * list to the nearest row through a Handler that moves the offset every 10 ms. A tap selects the
 * tapped row and centres it. The selection indices are preset in onCreateDialog from the current
 * setting string, and the OK button reads them and passes the result to the target fragment as a
 * Bundle.
 */
package com.garrolor.g_ignitionmobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.BaseDialogFragment;
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.view.ScrollViewListener;
import com.garrolor.g_ignitionmobile.view.VerticalCustomScrollView;

import java.util.ArrayList;

/**
 * Receives scroll callbacks through ScrollViewListener and raw touches on the scroll view through
 * OnTouchListener; both feed the snapping and highlighting logic below.
 */
public class TargetSettingPickerDialog2 extends BaseDialogFragment implements ScrollViewListener, View.OnTouchListener {
    /**
     * The argument "open_dialog_window" must be one of these names; onCreateDialog maps it to a
     * code that is appended to every analytics label.
     */
    private static final String IMPORT = "IMPORT";
    private static final String EXPORT = "EXPORT";

    private static final String IMPORT_CODE = "0";
    private static final String EXPORT_CODE = "1";
    private static final String INFO = "INFO";

    private static final String INFO_CODE="2";
    private String openedDialogWindow;
    private String openedDialogWindowCode;
    private OnOkClickListener mListener;
    private VerticalCustomScrollView mScrollView;
    /**
     * Holds the scroll view height measured at the first layout pass, before that pass resizes the
     * view to five rows.
     */
    public int mScrollViewHeight;
    private LinearLayout mLine;

    /**
     * The first of the two top padding rows, replaced on every list rebuild; its measured height
     * is the row pitch for all the scroll arithmetic.
     */
    private View unit;
    private int unitHeight;                     //ユニットの高さ
    /**
     * Delay in milliseconds between two steps of the snap animation.
     */
    private final int REPEAT_INTERVAL = 10;
    private final int MESSAGE_WHAT = 100;
    /**
     * Scroll Y in pixels, always a multiple of unitHeight, that the snap loop moves toward.
     */
    private int targetPosition;
    /**
     * Which list is shown: setLineSingle sets 1 (products) and setLineDouble sets 2 (devices); 0,
     * the starting value, selects the all-monitors branches.
     */
    private int rowItemFlg;
    /**
     * Mode that the OK button reports (0 all, 1 product, 2 device); it is filled from rowItemFlg
     * in onViewCreated if still -1.
     */
    private int selectRow = -1;
    //-1の場合は選択なし
    private int selectAllMonitorIndex = -1;
    private int selectProductIndex = -1;
    private int selectSerialNoIndex = -1;
    /**
     * Each element holds [0] the product name and [1] the serial number.
     */
    private ArrayList<String[]> devices;
    /**
     * Distinct device[0] values in first-seen order, built in onCreateDialog.
     */
    private ArrayList<String> products;
    private LinearLayout layoutTargetPicker2;
    private boolean typeMonitorFlg;
    private int controlType;

    @Override
    public void onResume() {
        // The analytics screen name ends with the window code, so it depends on onCreateDialog
        // having set openedDialogWindowCode.
        super.onResume();
        ((MobileApplication) this.getActivity().getApplication()).sendScreenName("ターゲットモニター設定画面:" + openedDialogWindowCode);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Exactly one of the two onAttach overrides passes its SDK check on any API level, so
        // onAttachImpl runs once per attach.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;
        }
        onAttachImpl();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        onAttachImpl();
    }
    private void onAttachImpl(){
        // The listener is the target fragment; a fragment of another type fails the cast, and a
        // missing target makes instanceof false, so either case throws ClassCastException here
        // rather than later at OK time.
        mListener = (TargetSettingPickerDialog2.OnOkClickListener) getTargetFragment();
        if (!(mListener instanceof TargetSettingPickerDialog2.OnOkClickListener)) throw new ClassCastException("実装エラー");
    }

    /**
     * typeMonitorFlg is stored under "display_check_flg" and openWindowFlg under "check_box_flg".
     * currentSetting must use the same text format that the OK button produces if it is to be
     * preselected.
     */
    public static TargetSettingPickerDialog2 newInstance(ArrayList<String[]> devices,boolean typeMonitorFlg,int openWindowFlg ,String currentSetting ,String openedDialogWindow, DialogCallback callback) {
        TargetSettingPickerDialog2 dialog = new TargetSettingPickerDialog2();
        dialog.setDialogCallback(callback);

        Bundle args = new Bundle();
        args.putSerializable("devices", devices);
        args.putBoolean("display_check_flg",typeMonitorFlg);
        args.putInt("check_box_flg",openWindowFlg);
        args.putString("setting", currentSetting);
        args.putString("open_dialog_window",openedDialogWindow);
        dialog.setArguments(args);
        return dialog;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.TransparentDialogTheme);
        // A transparent background and full-screen flags leave only the inflated layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        devices = (ArrayList<String[]>) getArguments().getSerializable("devices");
        products = new ArrayList<>();
        // Deduplicates product names with a linear contains check; for example, devices A/1, B/2,
        // A/3 give products [A, B].
        for (String[] device : devices) {
            if(!products.contains(device[0])){
                products.add(device[0]);
            }
        }
        typeMonitorFlg = getArguments().getBoolean("display_check_flg");
        controlType = getArguments().getInt("check_box_flg");
        openedDialogWindow = getArguments().getString("open_dialog_window");

        // Normalises the mode to 1 (product list) or 2 (device list). For example, openWindowFlg 0
        // with typeMonitorFlg false becomes 1 and then 2, because the product list is only offered
        // when type monitoring is enabled.
        if(controlType==0){
            controlType = 1;
        }
        if(!typeMonitorFlg){
            if(controlType==1){
                controlType = 2;
            }
        }
        String currentSetting = getArguments().getString("setting");

        // Product mode preselects the product whose name equals currentSetting. With a single
        // product it also marks the all-monitor row, and with a single device it also marks that
        // device.
        if(controlType==1){
            for(int i=0;i<products.size();i++ ) {
                if(products.size()==1){
                    if(products.get(i).equals(currentSetting)){
                        this.selectAllMonitorIndex=0;
                        this.selectProductIndex=i;
                        if(devices.size()==1){
                            this.selectSerialNoIndex=i;
                        }
                        break;
                    }
                }else {
                    if (products.get(i).equals(currentSetting)) {
                        this.selectProductIndex=i;
                        break;
                    }
                }
            }
        }else{
            // Device mode rebuilds each device's "name S/N:serial" text, the same format the OK
            // button emits, and compares it with currentSetting.
            for(int i=0;i<devices.size();i++) {
                String setTxt = devices.get(i)[0] + " S/N:" + devices.get(i)[1];
                if(devices.size()==1){
                    if (setTxt.equals(currentSetting)) {
                        this.selectAllMonitorIndex = 0;
                        this.selectProductIndex = i;
                        this.selectSerialNoIndex = i;
                        break;
                    }
                }else {
                    // No break here, so if several devices produce the same text, the last one
                    // wins.
                    if (setTxt.equals(currentSetting)) {
                        if((products.size()==1)){
                            this.selectAllMonitorIndex=0;
                            this.selectProductIndex=0;
                        }else{
                            this.selectAllMonitorIndex=0;
                        }
                        this.selectSerialNoIndex = i;
                    }
                }
            }
        }


        // An unmatched name leaves openedDialogWindowCode null, and the analytics labels then end
        // in "null".
        if(openedDialogWindow.equals(IMPORT)){
            openedDialogWindowCode = IMPORT_CODE;
        }else if(openedDialogWindow.equals(EXPORT)){
            openedDialogWindowCode = EXPORT_CODE;
        }else if(openedDialogWindow.equals(INFO)){
            openedDialogWindowCode = INFO_CODE;
        }

        // Outside taps and the framework's back handling are disabled; the key listener instead
        // routes back-key presses through the cancel button.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Reacts only to ACTION_DOWN and consumes it, so the cancel logic runs once
                    // per press; the matching ACTION_UP returns false.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        View viewstart = getView();
                        View cancelBtn = viewstart.findViewById(R.id.button_cancel_target_setting2);
                        cancelBtn.callOnClick();
                        return true;
                    }
                }
                return false;
            }
        });
        return dialog;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.dialog_picker_target_setting2, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The detector must exist before the first touch reaches onTouch, which forwards every
        // event to it.
        gesDetect = new GestureDetector(getActivity(), onGestureListener);

        mLine = (LinearLayout) view.findViewById(R.id.layout_picker_item_target_setting2);
        mScrollView = (VerticalCustomScrollView) view.findViewById(R.id.custom_view_picker_item_target_setting2);
        mScrollView.setOnTouchListener(this);
        mScrollView.setOnScrollViewListener(this);

        mScrollView.setOverScrollMode(VerticalCustomScrollView.OVER_SCROLL_NEVER);

        layoutTargetPicker2 = (LinearLayout)view.findViewById(R.id.layout_target_picker2);
        // Falls back to the first item when nothing was preselected, so the list opens on a real
        // row.
        if(controlType==1){
            if (selectProductIndex < 0) {
                selectProductIndex = 0;
            }
            setLineSingle();

        }else{
            if (selectSerialNoIndex < 0) {
                selectSerialNoIndex = 0;
            }
            setLineDouble();
        }

        // When onCreateDialog preselected nothing, OK reports the mode of the list just built.
        if (selectRow < 0) {
            selectRow = rowItemFlg;
        }
        final CheckBox checkboxAllType = (CheckBox) view.findViewById(R.id.checkbox_all_type_target_setting2);

        // The checkbox can only be changed when type monitoring is enabled; otherwise it is
        // disabled and greyed through the 030 colour resource.
        if(typeMonitorFlg){
            checkboxAllType.setEnabled(true);
            checkboxAllType.setTextColor(ContextCompat.getColor(getActivity(), R.color.clr_TargetMonitorActivity_FFFFFF_100));
        }else{
            checkboxAllType.setEnabled(false);
            checkboxAllType.setTextColor(ContextCompat.getColor(getActivity(), R.color.clr_TargetMonitorActivity_FFFFFF_030));
        }

        if(controlType ==1){
            checkboxAllType.setChecked(true);
        }else{
            checkboxAllType.setChecked(false);
        }

        // Toggling rebuilds the rows for the other mode, rewrites their texts and repaints the
        // highlight. The rebuild also queues a layout listener that scrolls back to that mode's
        // selection.
        checkboxAllType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                ((MobileApplication) getActivity().getApplication()).sendEvent("checkbox_click", "チェックボックス:ターゲットモニター設定画面:"+openedDialogWindowCode);
                if(checkboxAllType.isChecked()){
                    setLineSingle();
                    setRedrawRowItem();
                    setCenterTextColor();

                }else{
                    setLineDouble();
                    setRedrawRowItem();
                    setCenterTextColor();
                }

            }
        });
        // Runs once after the first layout, because unitHeight can only be read after the rows are
        // measured.
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // ViewTreeObesrverを破棄
                mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mScrollViewHeight = mScrollView.getHeight();
                unitHeight = unit.getHeight();
                // Five rows: the centre one plus two above and two below, which matches the two
                // padding rows at each end of the list.
                mScrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, unitHeight * 5));
                layoutTargetPicker2.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, unitHeight * 5));

                setCenterTextColor();

                //ScrollViewの選択状態に設定

                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        int scrollTopPos;
                        if(rowItemFlg==0){
                            scrollTopPos = 0;
                        }else if(rowItemFlg==1){
                            scrollTopPos = (selectProductIndex*unitHeight);
                        }else{

                            scrollTopPos = (selectSerialNoIndex*unitHeight);
                        }
                        mScrollView.scrollTo(0,scrollTopPos);
                    }
                });




            }
        });

        //キャンセルボタン
        View.OnClickListener cancelListener = new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                // Returns early when AppUtils.oneClickEvent() reports false; the back-key path
                // goes through this same check.
                if (!AppUtils.oneClickEvent()) {
                    return;
                }
                ((MobileApplication) getActivity().getApplication()).sendEvent("button_click", "キャンセルボタン:ターゲットモニター設定画面:"+openedDialogWindowCode);

                dismiss();
            }
        };
        view.findViewById(R.id.button_cancel_target_setting2).setOnClickListener(cancelListener);
        //設定ボタン
        View.OnClickListener okListener = new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                if (!AppUtils.oneClickEvent()) {
                    return;
                }
                ((MobileApplication) getActivity().getApplication()).sendEvent("button_click", "設定ボタン:ターゲットモニター設定画面:"+openedDialogWindowCode);

                // Without a BLE device, the dialog shows an alert and stays open with the
                // selection kept.
                if(!((MobileApplication)getActivity().getApplication()).getAppDeviceManager().isExistsBLEDevice()) {
                    ((MobileApplication)getActivity().getApplication()).showAlert(getActivity(), R.string.str_message_ble_error);
                    return;
                }
                int typeName;
                String displayName;

                // Maps the mode to control_type and builds the display text. Mode 2 uses the same
                // "name S/N:serial" format that onCreateDialog matches against, so reopening the
                // dialog with this result reselects the same device.
                if(selectRow==0){
                    typeName = 0;
                    displayName = "すべてのモニター";
                }else if(selectRow==1){

                    typeName = 1;
                    displayName = products.get(selectProductIndex) ;
                }else{
                    typeName = 2;
                    displayName = devices.get(selectSerialNoIndex)[0] + " S/N:" + devices.get(selectSerialNoIndex)[1];
                }
                // All three recognised window names send the same two keys; any other name sends
                // nothing, but the dialog still closes.
                if(openedDialogWindow.equals(IMPORT)){
                    Bundle args = new Bundle();
                    args.putString("control_setting", displayName);
                    args.putInt("control_type", typeName);
                    mListener.onOkClicked(args);
                }else if(openedDialogWindow.equals(EXPORT)){
                    Bundle args = new Bundle();
                    args.putString("control_setting", displayName);
                    args.putInt("control_type", typeName);
                    mListener.onOkClicked(args);
                }else if(openedDialogWindow.equals(INFO)){
                    Bundle args = new Bundle();
                    args.putString("control_setting", displayName);
                    args.putInt("control_type", typeName);
                    mListener.onOkClicked(args);
                }


                dismiss();
            }
        };
        view.findViewById(R.id.button_ok_target_setting2).setOnClickListener(okListener);
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ((MobileApplication) getActivity().getApplication()).sendEvent("list_click", "ターゲットリスト:ターゲットモニター設定画面:"+openedDialogWindowCode);

        switch (event.getAction()) {
            // 指が離れた
            case MotionEvent.ACTION_UP:
                // Releasing a drag snaps the list to the nearest row.
                moveScrollCenter();
                break;

            // スクロール中
            case MotionEvent.ACTION_MOVE:
                break;

            // 触れた
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any running snap loop, so the finger is not fought by the
                // animation.
                isRepeat = false;
                break;
        }

        // Returning true when the detector consumes the event, as onFling does, makes the scroll
        // view skip its own handling of that event.
        if(gesDetect.onTouchEvent(event)){
            return true;
        }
        return false;
    }
    private void moveScrollCenter(){
        // Computes the nearest row boundary from the current offset and starts the Handler loop,
        // which calls moveScroll until that offset is reached.
        Message message = new Message();
        message.what = MESSAGE_WHAT;
        isRepeat = true;

        int childCount = mLine.getChildCount();
        int scrollY = mScrollView.getScrollY();

        targetPosition = getToPosition(childCount, scrollY);
        handler.sendMessageDelayed(message,REPEAT_INTERVAL);
    }
    private void moveScrollTapNext(float y){

        //phantomNumTop:非表示のユニット数

        int phantomNumTop = mScrollView.getScrollY()/unitHeight;
        int tapPosition = getTapPosition(y);

        // Subtracts the two padding rows to get a list index. For example, with unitHeight 40 and
        // scrollY 120 there are 3 hidden rows, a tap at y=170 hits slot 4, and 3+4-2 gives item 5.
        int selectIndexFlg = phantomNumTop + tapPosition-2;
        boolean setIndexFlg = false;
        // A tap lands in the selection only if the index is a real item; taps on padding rows are
        // ignored.
        if(rowItemFlg==0){//すべてのモニター
            if(selectIndexFlg==0){
                selectRow = rowItemFlg;
                selectAllMonitorIndex = 0;
                setIndexFlg = true;
            }
        }else if(rowItemFlg==1){//モニタータイプを表示の場合
            if((selectIndexFlg>=0)&&(selectIndexFlg<products.size())){
                selectRow = rowItemFlg;
                selectProductIndex = selectIndexFlg;
                setIndexFlg = true;
            }
        }else{//モニタータイプと型番を表示の場合
            if((selectIndexFlg>=0)&&(selectIndexFlg<devices.size())){
                selectRow = rowItemFlg;
                selectSerialNoIndex = selectIndexFlg;
                setIndexFlg = true;
            }
        }
        if(setIndexFlg) {
            setCenterTextColor();
            Message message = new Message();
            message.what = MESSAGE_WHAT;
            isRepeat = true;

            int childCount = mLine.getChildCount();
            int scrollY = mScrollView.getScrollY();

            // Shifts the target by the tapped slot's distance from the centre slot, so the tapped
            // row is scrolled into the middle; for example, 120+40*2=200 snaps to 200.
            targetPosition = getToPosition(childCount, scrollY + (unitHeight * (tapPosition - 2)));

            handler.sendMessageDelayed(message, REPEAT_INTERVAL);
        }
    }

    /**
     * Maps a y coordinate inside the five-row window to a slot from 0 to 4, using bands
     * [k*unitHeight, (k+1)*unitHeight].
     */
    private int getTapPosition(float y){
        //ユニットの開始点と終点を表している

        int unitStart[] = new int[5];
        int unitStop[] = new int[5];

        for(int i=0;i<unitStart.length ;i++){
            //一つ目
            if(i==0){
                unitStart[i]=0;
                unitStop[i]=unitHeight;
            }else{
                unitStart[i] = unitStart[i-1] +unitHeight;
                unitStop[i]=unitStop[i-1]+unitHeight;
            }
        }
        int tapPosition = 0;
        // Both band ends are inclusive and the loop does not break, so a y on a boundary takes the
        // lower slot; for example, y=80 with height 40 gives 2. A y outside every band gives 0.
        for(int i=0;i<unitStop.length;i++){
            if((unitStart[i]<=y)&&(unitStop[i]>=y)) {
                tapPosition = i;
            }
        }
        return tapPosition;
    }

    private final GestureDetector.SimpleOnGestureListener onGestureListener
            = new GestureDetector.SimpleOnGestureListener(){
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // 指が離れた時にここが呼ばれる
            moveScrollCenter();
            return true;
        }




        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            moveScrollTapNext(e.getY());
            return super.onSingleTapUp(e);
        }
    };
    /**
     * Rounds scrollY to the nearest row: the first i with scrollY below row i's midpoint wins. For
     * example, height 40 and scrollY 65 fail for i=0 (20) and i=1 (60), then pass at i=2 (100),
     * giving 80. It returns 0 when no child qualifies.
     */
    private int getToPosition(int childCount, int scrollY){
        int toPosition = 0;
        for(int i=0;i<childCount;i++){
            if(scrollY<(unitHeight*i +(unitHeight/2))){
                toPosition = i;
                break;
            }
        }
        toPosition = unitHeight* toPosition;
        return toPosition;
    }

    /**
     * Moves one step toward targetPosition on each Handler tick and clears isRepeat once the
     * offset matches exactly.
     */
    protected void moveScroll(){
        final int scrollY = mScrollView.getScrollY();
        int dist = targetPosition - scrollY;
        if(dist == 0) {
            isRepeat = false;
            return;
        }
        // Step size shrinks near the target so the last steps are single pixels; for example, dist
        // -37 gives a step of 5, then -5 after the sign is applied.
        int num = Math.abs(dist) > 100 ? 20 :
                Math.abs(dist) > 50 ? 10 :
                        Math.abs(dist) > 10 ? 5 :
                                1;
        if(dist < 0 ) num *= -1;
        mScrollView.scrollTo(0,scrollY + num);
    }
    private void setRedrawRowItem(){
        // Rewrites the texts of the item rows, which are children 2 to count-3 between the padding
        // rows, from products or devices in order; this relies on the list having been built for
        // the same mode.
        if (rowItemFlg == 1) {
            int index = 0;
            for (int i = 0; i < mLine.getChildCount(); i++) {
                if((i>=2)&&(i<(mLine.getChildCount()-2))){
                    ViewGroup itemView = (ViewGroup) mLine.getChildAt(i);
                    TextView itemTextView = (TextView) itemView.getChildAt(0);
                    String product = products.get(index);
                    itemTextView.setText(product);
                    index++;
                }
            }
        } else {
            int index = 0;
            for (int i = 0; i < mLine.getChildCount(); i++) {
                if((i>=2)&&(i<(mLine.getChildCount()-2))){
                    ViewGroup itemView = (ViewGroup) mLine.getChildAt(i);
                    LinearLayout linearLayout = (LinearLayout) itemView.getChildAt(0);
                    TextView textLeft = (TextView) linearLayout.getChildAt(0);
                    TextView textRight = (TextView) linearLayout.getChildAt(1);
                    textLeft.setText(devices.get(index)[0]);
                    textRight.setText("[S/N:" + devices.get(index)[1] + "]");
                    index++;
                }
            }
        }
    }

    /**
     * Greys every item row with the 808080 colour resource, then paints the selected index for the
     * current mode with the FF0033 one. The highlight follows the stored selection indices, not
     * the current scroll offset.
     */
    private void setCenterTextColor(){

        for (int i = 0; i < mLine.getChildCount(); i++) {
            if((i>=2)&&(i<(mLine.getChildCount()-2))){
                ViewGroup itemView = (ViewGroup) mLine.getChildAt(i);
                if(rowItemFlg==2){
                    LinearLayout linearLayout = (LinearLayout) itemView.getChildAt(0);
                    TextView textLeft = (TextView) linearLayout.getChildAt(0);
                    TextView textRight = (TextView) linearLayout.getChildAt(1);
                    textLeft.setTextColor(ContextCompat.getColor(getActivity(), R.color.clr_TargetMonitorActivity_808080_100));
                    textRight.setTextColor(ContextCompat.getColor(getActivity(), R.color.clr_TargetMonitorActivity_808080_100));
                }else{
                    TextView textView = (TextView) itemView.getChildAt(0);
                    textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.clr_TargetMonitorActivity_808080_100));
                }
            }

        }
        int setIndex ;
        if(rowItemFlg==0){
            setIndex = selectAllMonitorIndex;
        }else if(rowItemFlg==1){
            setIndex = selectProductIndex;
        }else{
            setIndex = selectSerialNoIndex;
        }
        // The selected item is child setIndex+2 because of the two top padding rows.
        if((setIndex>=0)&&(setIndex<mLine.getChildCount())) {
            ViewGroup itemView = (ViewGroup) mLine.getChildAt(setIndex+2);
            if(rowItemFlg==2){
                LinearLayout linearLayout = (LinearLayout) itemView.getChildAt(0);
                TextView textLeft = (TextView) linearLayout.getChildAt(0);
                TextView textRight = (TextView) linearLayout.getChildAt(1);
                textLeft.setTextColor(ContextCompat.getColor(getActivity(), R.color.clr_TargetMonitorActivity_FF0033_100));
                textRight.setTextColor(ContextCompat.getColor(getActivity(), R.color.clr_TargetMonitorActivity_FF0033_100));
            }else{
                TextView textView = (TextView) itemView.getChildAt(0);
                textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.clr_TargetMonitorActivity_FF0033_100));
            }
        }
    }
    private LinearLayout setLineSingle(){
        // Rebuilds the list as one row per product. The padding rows get no text, and they occupy
        // the two first and two last positions.
        mLine.removeAllViews();

        LinearLayout lineLayout = mLine;
        rowItemFlg=1;
        // Switches the reported mode only when a product is selected, so a switch with no
        // selection keeps the previous mode.
        if(selectProductIndex>=0) {
            selectRow = rowItemFlg;
        }


        TextView itemTextView;

        for (String product : products) {
            View itemView = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_single, null);
            itemTextView = (TextView) itemView.findViewById(R.id.text_v_scroll_single);
            itemTextView.setText(product);
            lineLayout.addView(itemView);
        }

        // Keeps the newly inflated padding row as the height reference used by unitHeight and by
        // the scroll-back below.
        unit = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_single, null);
        View unit2 = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_single, null);
        View unit3 = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_single, null);
        View unit4 = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_single, null);

        // Inserting unit, then unit2, at index 0 leaves unit2 first and unit second, ahead of the
        // items.
        lineLayout.addView(unit,0);
        lineLayout.addView(unit2,0);

        lineLayout.addView(unit3,lineLayout.getChildCount());
        lineLayout.addView(unit4,lineLayout.getChildCount());


        // After the rebuilt rows are laid out, scrolls so the selected product sits in the centre
        // slot, or to the top when none is selected.
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // ViewTreeObesrverを破棄
                mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if((selectProductIndex<0)) {
                    mScrollView.scrollTo(0, 0);
                }else{
                    mScrollView.scrollTo(0, (selectProductIndex * unit.getHeight()));
                }
            }
        });

        return lineLayout;
    }

    private LinearLayout setLineDouble(){
        mLine.removeAllViews();

        LinearLayout lineLayout = mLine;
        // Same as setLineSingle, but each row shows a product name and a bracketed serial number,
        // and selection is tracked through selectSerialNoIndex.
        rowItemFlg=2;
        if(selectSerialNoIndex>=0) {
            selectRow = rowItemFlg;
        }
        TextView itemTextView;

        for (String[] device : devices) {
            View itemView = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_double, null);
            String textLeft = device[0];
            String textRight = "[S/N:" + device[1] + "]";

            itemTextView = (TextView) itemView.findViewById(R.id.text_v_scroll_doule_l);
            itemTextView.setText(textLeft);
            itemTextView = (TextView) itemView.findViewById(R.id.text_v_scroll_doule_r);
            itemTextView.setText(textRight);

            lineLayout.addView(itemView);
        }

        unit = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_double, null);
        View unit2 = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_double, null);
        View unit3 = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_double, null);
        View unit4 = getActivity().getLayoutInflater().inflate(R.layout.item_view_v_scroll_double, null);

        lineLayout.addView(unit,0);
        lineLayout.addView(unit2,0);

        lineLayout.addView(unit3,lineLayout.getChildCount());
        lineLayout.addView(unit4,lineLayout.getChildCount());


        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // ViewTreeObesrverを破棄
                mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // After layout, centres the selected device, or scrolls to the top when none is
                // selected.
                if((selectSerialNoIndex<0)) {
                    mScrollView.scrollTo(0, 0);
                }else{
                    mScrollView.scrollTo(0, (selectSerialNoIndex * unit.getHeight()));
                }
            }
        });



        return lineLayout;
    }
    private boolean isRepeat;
    private GestureDetector gesDetect;
    /**
     * Drives the snap animation: while isRepeat holds, each message calls moveScroll once and
     * queues the next message after REPEAT_INTERVAL.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (isRepeat) {
                moveScroll();

                final Message message = obtainMessage();
                sendMessageDelayed(message, REPEAT_INTERVAL);
            }

        }
    };

    @Override
    public void onScrollChanged(VerticalCustomScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Repaints the highlight on every scroll change, including the steps of the snap
        // animation.
        updateText();

        setCenterTextColor();
    }



    private void updateText(){

    }
    /**
     * Implemented by the target fragment; the Bundle carries "control_setting" (display text) and
     * "control_type" (0, 1 or 2).
     */
    public interface OnOkClickListener   {
        void onOkClicked(Bundle args);
    }
}
