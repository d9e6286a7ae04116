/*
 * Shows a horizontal strip of item icons that snaps to half-unit scroll offsets and tracks which
 * item is selected. The caller sets the content with setChildViewGroup, then setRowItem,
 * setUnitWidth and setUseItem, and then calls setFirstSelectItem, which places the strip and
 * highlights the starting item. A fling or tap that reaches gesDetect picks a target offset
 * through getToPosition. The handler then calls moveScroll every 10 ms until scrollX equals that
 * offset. Taps also move selectItemIndex and relight the matching icons, and loopScrollPosition
 * shifts the offset near either end so scrolling can continue past it.
 */
package com.garrolor.g_ignitionmobile.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 横スクロールを共通化
 */
public class HorizontalScrollSnapView extends HorizontalScrollView{

    private String TAG = HorizontalScrollSnapView.class.getSimpleName();

    private final int REPEAT_INTERVAL = 10;
    private final int MESSAGE_WHAT = 100;

    /**
     * Set true by a middle tap, by a tap in no zone, or by a side tap that passes its bound check;
     * only setSelectFlg() resets it.
     */
    public boolean selectFlg = false;

    /**
     * Drives the snap animation on the thread that built the view. Each message moves one step and
     * queues the next one 10 ms later, until moveScroll clears isRepeat on reaching toPosition.
     * The message's what is not checked.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isRepeat) {
                moveScroll();
                sendMessageDelayed(obtainMessage(), 10);
            }
        }
    };

    /**
     * Item labels in strip order; label k belongs to the k-th child of the inner ViewGroup, and
     * the selection methods compare these labels.
     */
    private String[] rowItems;

    /**
     * unitWidth is one item's width in pixels; windowWidth is the display width, read again on
     * each tap.
     */
    private int unitWidth, windowWidth;

    private int selectItemIndex;
    /**
     * toPosition is the offset the animation steps toward. centerIndex is the i chosen by
     * getToPosition, so a snapped offset equals centerIndex * unitWidth - unitWidth / 2, and a
     * middle tap selects centerIndex + 1.
     */
    private int toPosition, centerIndex;
    public int firstSelectItem;
    /**
     * Keeps the handler loop running; moveScroll clears it once scrollX reaches toPosition.
     */
    private boolean isRepeat;
    public String useItem; // 現在使用している項目

    /**
     * Its callbacks fire only for MotionEvents passed to gesDetect.onTouchEvent.
     */
    public GestureDetector gesDetect;
    /**
     * The single child of this scroll view; it holds the ViewGroup from setChildViewGroup, whose
     * children are the item views.
     */
    public LinearLayout lineLayout;

    public HorizontalScrollSnapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        gesDetect = new GestureDetector(context, onGestureListener);
        lineLayout = new LinearLayout(context);
        this.addView(lineLayout);
    }

    public final GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {

        // フリックイベント処理
        @Override
        public boolean onFling(MotionEvent event, MotionEvent event2, float velocityX, float velocityY) {
            // Snaps from wherever scrollX is at the moment the fling is detected.
            moveScrollCenter();
            return true;
        }

        // タップイベント処理
        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            // eventX is relative to this view, while getTapPosition compares it with half the
            // display width.
            float eventX = ev.getX();
            singleTap(eventX);
            return super.onSingleTapUp(ev);
        }
    };

    /**
     * Replaces the strip content. v is detached from any old parent first, because adding a view
     * that already has a parent throws IllegalStateException.
     */
    public void setChildViewGroup(ViewGroup v) {
        lineLayout.removeAllViews();
        LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // すでに配置済みのviewはremove
        ViewGroup oldParent = (ViewGroup)v.getParent();
        if(oldParent != null) {
            oldParent.removeView(v);
        }
        lineLayout.addView(v, layParams);
    }

    /**
     * Targets the snap offset at or past the current scrollX and lets the handler animate there.
     */
    public void moveScrollCenter() {
        int nowPosition;
        Message msg = new Message();
        msg.what = MESSAGE_WHAT;

        isRepeat = true;
        nowPosition = getScrollX();

        toPosition = getToPosition(rowItems.length, nowPosition);
        handler.sendMessageDelayed(msg, REPEAT_INTERVAL);
    }

    // 指定の位置(position)を計算
    private int getToPosition(int itemLen, int pos) {
        int moveToPosition = 0;
        for (int i = 0; i < itemLen; i++) {
            if (pos < unitWidth * i) {
                moveToPosition = i;
                centerIndex = i;
                break;
            }
        }
        return moveToPosition * unitWidth - (unitWidth / 2); // 指定した項目が画面中央にくるようする
    }

    // positionまでスクロールする関数
    protected void moveScroll() {
        int currentPosition = this.getScrollX();

        if (toPosition == currentPosition) {
            isRepeat = false;
            return;
        }
        int amount = Math.abs(currentPosition - toPosition);
        int unitX = 1;
        if (amount > 100) {
            unitX = 20;
        } else if (amount > 50) {
            unitX = 10;
        } else if (amount > 10) {
            unitX = 5;
        }

        if (currentPosition < toPosition) {
            currentPosition += unitX;
        } else {
            currentPosition -= unitX;
        }

        this.scrollTo(currentPosition, 0);
    }

    /**
     * Picks the tap zone with getTapPosition. A side zone wraps the offset at the ends and then
     * animates one or two units left or right. Finally the icon at selectItemIndex is highlighted,
     * which needs useItem to be non-null.
     */
    public void singleTap(float eventX) {
        int currentPosition = getScrollX();
        // Example: unitWidth 100 and scrollX 250 give 2 + 3 = 5. This value only gates the side
        // moves below and is taken before loopScrollPosition shifts the offset.
        int currentIndex = (currentPosition / unitWidth) + 3; // 中心のインデックス
        int tapFlg;

        tapFlg = getTapPosition(eventX);

        Message msg = new Message();
        msg.what = MESSAGE_WHAT;

        switch (tapFlg) {
            case 0: // 中央の項目をタップ、またはどの項目にも当たらない場合
                selectFlg = true;
                break;
            case 1: // 左から2番目をタップ
                if (currentIndex >= 1) {
                    // 左端、右端のループ処理のための調整
                    loopScrollPosition();
                    isRepeat = true;
                    selectFlg = true;
                    // Read after loopScrollPosition, so the target is one unit left of the shifted
                    // offset.
                    toPosition = getToPosition(rowItems.length, getScrollX() - unitWidth);
                    handler.sendMessageDelayed(msg, 10);
                }
                break;
            case 2: // 左から1番目をタップ
                if (currentIndex >= 2) {
                    loopScrollPosition(); // ループをつなぐための処理
                    isRepeat = true;
                    selectFlg = true;
                    // centerIndex still holds the last snap's value. When it is 2, the offset
                    // first jumps to (len - 4) * unitWidth - unitWidth / 2, which is the same
                    // shift of unitWidth * (len - 6). With len 15 and unitWidth 100 it jumps from
                    // 150 to 1050, and the target becomes 850.
                    if (centerIndex == 2) {
                        scrollTo((rowItems.length - 4) * unitWidth - unitWidth / 2, 0);
                    }
                    toPosition = getToPosition(rowItems.length, getScrollX() - (unitWidth * 2));
                    handler.sendMessageDelayed(msg, 10);
                }
                break;
            case 3: // 左から4番目をタップ
                if (currentIndex < rowItems.length - 1) {
                    loopScrollPosition();
                    isRepeat = true;
                    selectFlg = true;
                    toPosition = getToPosition(rowItems.length, getScrollX() + unitWidth);
                    handler.sendMessageDelayed(msg, 10);
                }
                break;
            case 4: // 左から5番目をタップ
                if (currentIndex <= rowItems.length - 2) {
                    loopScrollPosition();
                    isRepeat = true;
                    selectFlg = true;
                    // When the last snap was at centerIndex len - 5, the offset first jumps to
                    // unitWidth / 2. With len 15 and unitWidth 100 that goes from 950 to 50, the
                    // same unitWidth * (len - 6) shift, and the target becomes 250.
                    if (centerIndex == rowItems.length - 3 - 2) {
                        scrollTo(unitWidth / 2, 0);
                    }
                    toPosition = getToPosition(rowItems.length, getScrollX() + (unitWidth * 2));
                    handler.sendMessageDelayed(msg, 10);
                }
                break;
        }
        // Runs for every tap, even one that moved nothing; a tap exactly on a zone boundary leaves
        // selectItemIndex at its previous value.
        if(useItem.equals("PORT")) setLineSelectPort(selectItemIndex);
        else if(useItem.equals("COLOR_MODE")) setLineSelectColorMode(selectItemIndex);
    }

    /**
     * Splits the display width around its middle into zones unitWidth wide. It returns 0 for the
     * middle or for no zone, 1 and 2 for one and two items left, and 3 and 4 for one and two
     * right. It also sets selectItemIndex from centerIndex - 1 to centerIndex + 3, with
     * centerIndex + 1 for the middle. Example: width 1080 and unitWidth 200 give a middle of
     * 440–640, zone 1 at 240–440, zone 2 below 240, zone 3 at 640–840 and zone 4 above 840; an x
     * exactly on a boundary matches none.
     */
    private int getTapPosition(float eventX) {
        int tapFlg = 0;

        // 項目サイズ・位置
        getWindowSize();
        int halfWindowWidth = windowWidth / 2;

        // 左から2番目
        if (halfWindowWidth - unitWidth / 2 > eventX && halfWindowWidth - (unitWidth / 2 + unitWidth) < eventX) {
            selectItemIndex = centerIndex;
            tapFlg = 1;
        }
        // 左から1番目
        else if (halfWindowWidth - (unitWidth / 2 + unitWidth) > eventX) {
            selectItemIndex = centerIndex - 1;
            tapFlg = 2;
        }
        // 左から4番目
        else if (halfWindowWidth + (unitWidth / 2) < eventX && halfWindowWidth + (unitWidth / 2 + unitWidth) > eventX) {
            selectItemIndex = centerIndex + 2;
            tapFlg = 3;
        }
        // 左から5番目
        else if (halfWindowWidth + (unitWidth / 2 + unitWidth) < eventX) {
            selectItemIndex = centerIndex + 3;
            tapFlg = 4;
        }

        // 中央項目
        if (halfWindowWidth - unitWidth / 2 < eventX && halfWindowWidth + unitWidth / 2 > eventX) {
            selectItemIndex = centerIndex + 1;
        }
        return tapFlg;
    }

    // display portをEnableに変更
    private void setLineSelectPort(int index) {
        String selectDispPort;

        for (int i = 0; i < rowItems.length; i++) {
            ImageView imageView = (ImageView) ((ViewGroup) ((ViewGroup) lineLayout.getChildAt(0)).getChildAt(i)).getChildAt(0);
            imageView.setEnabled(false);
        }

        selectDispPort = rowItems[index];

        for (int k = 0; k < rowItems.length; k++) {
            if (rowItems[k].equals(selectDispPort)) {
                ImageView imageView2;
                switch (selectDispPort) {
                    case "DISPLAYPORT":
                        imageView2 = (ImageView) ((ViewGroup) ((ViewGroup) lineLayout.getChildAt(0)).getChildAt(k)).getChildAt(0);
                        imageView2.setEnabled(true);
                        break;
                    case "DVI":
                        imageView2 = (ImageView) ((ViewGroup) ((ViewGroup) lineLayout.getChildAt(0)).getChildAt(k)).getChildAt(0);
                        imageView2.setEnabled(true);
                        break;
                    case "HDMI1":
                        imageView2 = (ImageView) ((ViewGroup) ((ViewGroup) lineLayout.getChildAt(0)).getChildAt(k)).getChildAt(0);
                        imageView2.setEnabled(true);
                        break;
                    case "HDMI2":
                        imageView2 = (ImageView) ((ViewGroup) ((ViewGroup) lineLayout.getChildAt(0)).getChildAt(k)).getChildAt(0);
                        imageView2.setEnabled(true);
                        break;
                    case "HDMI3":
                        imageView2 = (ImageView) ((ViewGroup) ((ViewGroup) lineLayout.getChildAt(0)).getChildAt(k)).getChildAt(0);
                        imageView2.setEnabled(true);
                        break;
                }
            }
        }
    }

    // colorModeをEnableに変更
    private void setLineSelectColorMode(int index) {
        String selectColorMode = "";

        for (int i = 0; i < rowItems.length; i++) {
            ImageView imageView = (ImageView) ((ViewGroup) ((ViewGroup) lineLayout.getChildAt(0)).getChildAt(i)).getChildAt(0);
            imageView.setEnabled(false);
        }

        if (rowItems.length > 0) {
            selectColorMode = rowItems[index];
        }

        for (int k = 0; k < rowItems.length; k++) {

            if (rowItems[k].equals(selectColorMode)) {
                ImageView imageView2;
                switch (selectColorMode) {
                    case "CINEMA":
                        imageView2 = (ImageView) ((ViewGroup) ((ViewGroup) lineLayout.getChildAt(0)).getChildAt(k)).getChildAt(0);
                        imageView2.setEnabled(true);
                        break;
                    case "PAPER":
                        imageView2 = (ImageView) ((ViewGroup) ((ViewGroup) lineLayout.getChildAt(0)).getChildAt(k)).getChildAt(0);
                        imageView2.setEnabled(true);
                        break;
                    case "USER1":
                        imageView2 = (ImageView) ((ViewGroup) ((ViewGroup) lineLayout.getChildAt(0)).getChildAt(k)).getChildAt(0);
                        imageView2.setEnabled(true);
                        break;
                    case "USER2":
                        imageView2 = (ImageView) ((ViewGroup) ((ViewGroup) lineLayout.getChildAt(0)).getChildAt(k)).getChildAt(0);
                        imageView2.setEnabled(true);
                        break;
                    case "USER3":
                        imageView2 = (ImageView) ((ViewGroup) ((ViewGroup) lineLayout.getChildAt(0)).getChildAt(k)).getChildAt(0);
                        imageView2.setEnabled(true);
                        break;
                    case "USER4":
                        imageView2 = (ImageView) ((ViewGroup) ((ViewGroup) lineLayout.getChildAt(0)).getChildAt(k)).getChildAt(0);
                        imageView2.setEnabled(true);
                        break;
                    case "USER5":
                        imageView2 = (ImageView) ((ViewGroup) ((ViewGroup) lineLayout.getChildAt(0)).getChildAt(k)).getChildAt(0);
                        imageView2.setEnabled(true);
                        break;
                    case "USER6":
                        imageView2 = (ImageView) ((ViewGroup) ((ViewGroup) lineLayout.getChildAt(0)).getChildAt(k)).getChildAt(0);
                        imageView2.setEnabled(true);
                        break;
                    case "GAME":
                        imageView2 = (ImageView) ((ViewGroup) ((ViewGroup) lineLayout.getChildAt(0)).getChildAt(k)).getChildAt(0);
                        imageView2.setEnabled(true);
                        break;
                    case "WEB_SRGB":
                        imageView2 = (ImageView) ((ViewGroup) ((ViewGroup) lineLayout.getChildAt(0)).getChildAt(k)).getChildAt(0);
                        imageView2.setEnabled(true);
                        break;

                }

            }
        }
    }

    /**
     * Turns off all item icons; does nothing until setRowItem has supplied a non-null array.
     */
    public void setLineSelectDisable() {
        if (rowItems != null) {
            for (int i = 0; i < rowItems.length; i++) {
                ImageView imageView = (ImageView) ((ViewGroup) ((ViewGroup) lineLayout.getChildAt(0)).getChildAt(i)).getChildAt(0);
                imageView.setEnabled(false);
            }
        }
    }

    // 境界でのスクロールを繋ぐ
    // 左端、右端付近に来てから位置を変更するとかくかくするため
    public boolean loopScrollPosition() {
        int currentPos = getScrollX();

        // 左端に来た場合は右にスクロールさせる
        if (currentPos <= unitWidth) {
            scrollTo(unitWidth * (rowItems.length - 5) - (unitWidth - currentPos), 0);
            return true;
        }
        // 右端に来た場合は左にスクロールさせる
        else if (currentPos >= unitWidth * (rowItems.length - 5)) {
            scrollTo(unitWidth + (currentPos + unitWidth - unitWidth * (rowItems.length - 4)), 0);
            return true;
        }
        return false;
    }

    /**
     * Reads the default display's width in pixels, not this view's width.
     */
    private void getWindowSize() {
        windowWidth = 0;
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);
        windowWidth = size.x;
    }

    public void setRowItem(String[] _rowItems) {
        rowItems = _rowItems;
    }

    public void setUnitWidth(int width) {
        unitWidth = width;
    }

    public void setUseItem(String _useItem) {
        useItem = _useItem;
    }

    public void setFirstSelectItem(int index) {
        firstSelectItem = index;
        // rowItems, unitWidth and useItem must be set before this call. With unitWidth 100 and
        // index 0, the offset becomes 150. The highlighted icon and selectItemIndex are index + 3,
        // while centerIndex becomes index + 2.
        scrollTo(unitWidth / 2 + unitWidth * (firstSelectItem + 1), 0);
        if(useItem.equals("PORT")) setLineSelectPort(firstSelectItem + 3);
        else if(useItem.equals("COLOR_MODE")) setLineSelectColorMode(firstSelectItem + 3);
        centerIndex = firstSelectItem + 2;
        selectItemIndex = firstSelectItem + 3;
    }

    public String getSelectItem() {
        // rowItems must be set and selectItemIndex must lie inside it.
        return rowItems[selectItemIndex];
    }

    public boolean getSelectFlg() {
        return selectFlg;
    }

    /**
     * Only ever resets selectFlg to false.
     */
    public void setSelectFlg() {
        selectFlg = false;
    }

    public int getSelectItemIndex() {
        return selectItemIndex;
    }

}
