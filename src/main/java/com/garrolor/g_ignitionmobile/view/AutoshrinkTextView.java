/*
 * TextView that shrinks its font in 1px steps until its text fits on one line within the measured
 * width, with a floor of 6px. The check runs after every measure pass, so the size only ever goes
 * down and never grows back for shorter text.
 */
package com.garrolor.g_ignitionmobile.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * テキストを２行表示させたいが一つのTextViewのなかで変化させたくないときに使用する
 */
public class AutoshrinkTextView extends TextView {


             //paintオブジェクトを作成
             private Paint mPaint = new Paint();
             //テキストサイズの最低値
             private static final float MIN_TEXT_SIZE=6.0f;
             
             public AutoshrinkTextView(Context context, AttributeSet attrs) {
                          super(context, attrs);
             }

             //measure時に呼ばれるメソッド起動
             @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                          // Must run first so getMeasuredWidth holds this pass's width.
                          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                          
                          //テキストビューの幅を取得
                          if (this.getMeasuredWidth() > 0) {
                               //縮小操作を起動
                               this.shrinkTextSize();
                          }
             }
             
             //テキストサイズを縮小させるメソッド
             private void shrinkTextSize() {
                          //変数の定義・初期化
                          //現在のテキストサイズを設定
                          float textSize = this.getTextSize();


                          // Width is measured on a separate Paint at the candidate size, as one
                          // unwrapped line.
                          while (this.getMeasuredWidth() < this.getTextWidth(textSize)) {
                               // E.g. size 40px with text needing 30px of width at most: the loop
                               // lowers the size one pixel at a time until the measured text fits.
                               textSize -= 1;
                               // The clamp also catches sizes below 6, so the result never goes
                               // under MIN_TEXT_SIZE.
                               if (textSize <= AutoshrinkTextView.MIN_TEXT_SIZE) {
                                    //テキストの最低サイズに達したらその値で操作終了
                                    textSize = AutoshrinkTextView.MIN_TEXT_SIZE;
                                    break;
                               }
                          }
                          //テキストサイズをピクセル単位で設定
                          this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

             }
             
             //テキストの幅を取得
             float getTextWidth(float textSize) {
                          //paintの文字サイズを指定サイズに設定
                          this.mPaint.setTextSize(textSize);
                          //ピクセル幅で返す
                          return this.mPaint.measureText(this.getText().toString());
             }
}
