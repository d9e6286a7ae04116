package com.garrolor.g_ignitionmobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 縦向きのシークバー
 * A horizontal SeekBar turned a quarter turn counter-clockwise: 0 at the bottom, getMax() at the
 * top.
 */
public class VerticalSeekBar extends SeekBar {

    /**
     * Kept here instead of in SeekBar, so the listener hears only the calls this class makes:
     * touches and setProgressAndThumb.
     */
    private OnSeekBarChangeListener onChangeListener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The horizontal bar lies along the view's height, so width and height trade places.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Turn the horizontal drawing so that its start lies at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.onChangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (onChangeListener != null) {
                    onChangeListener.onStartTrackingTouch(this);
                }
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                trackTouch(event);
                setPressed(false);
                if (onChangeListener != null) {
                    onChangeListener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (onChangeListener != null) {
                    onChangeListener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    /**
     * タッチ位置から値を設定する
     * The top edge gives getMax() and the bottom edge 0; setProgress keeps the value in range.
     * The listener hears only a change of value.
     *
     * @param event タッチイベント
     */
    private void trackTouch(MotionEvent event) {
        int oldProgress = getProgress();
        setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
        moveThumb();
        if (onChangeListener != null && getProgress() != oldProgress) {
            onChangeListener.onProgressChanged(this, getProgress(), true);
        }
    }

    /**
     * 値を設定し、つまみを移動してリスナーに通知する
     * Called for the +/- buttons, so the listener is told fromUser = true, even when the value
     * did not change.
     *
     * @param progress 値
     */
    public synchronized void setProgressAndThumb(int progress) {
        setProgress(progress);
        moveThumb();
        if (onChangeListener != null) {
            onChangeListener.onProgressChanged(this, getProgress(), true);
        }
    }

    /**
     * SeekBar places the thumb from the real width, which here is the short side; a size change
     * with the current size places it again along the long side.
     */
    private void moveThumb() {
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
