/*
 * WebView that shows an animated image by loading a small HTML page whose centered img tag points
 * at the given path, on a transparent background. When the page finishes loading, a script removes
 * the body margin on KitKat and later. The size fields are static, so every instance shares them;
 * only the lists are written in this class, through clearList.
 */
package com.garrolor.g_ignitionmobile.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * gifを表示させるViewです
 */
public class GIFImageView extends WebView {

    /**
     * %s is replaced by the file path as given, with no escaping.
     */
    public static final String HTML_FORMAT = "<html><body style=\"text-align:center; " +
                                                        "vertical-align:right; " +
                                                        "background-color:transparent;\">" +
                                                        "<img src = \"%s\" /></body></html>";

    /** gifの高さ */
    public static List<Integer> heightList;

    /** gifの横幅 */
    public static List<Integer> widthList;

    /** gif gifの幅 */
    public static int webWidth;

    /** gif gifの高さ */
    public static int webHeight;

    /** gif 端末の幅*/
    public static int windowsWeight;

    /** gif 端末の高さ*/
    public static int windowsHeight;

    /**
     * コンストラクタ
     * @param context
     * @param filePath
     * @throws IOException
     */
    public GIFImageView(Context context, String filePath) throws IOException {
        super(context);
        String html = String.format(HTML_FORMAT, filePath);
        // 背景を透過に設定
        setBackgroundColor(Color.TRANSPARENT);
        // Set before loading so onPageFinished fires for this page.
        setWebViewClient(new GIFWebViewClient());
        getSettings().setJavaScriptEnabled(true);

        // スクロールバーを内側に重ねて表示
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The HTML is passed as a string with an empty base URL, so the img src must resolve on
        // its own.
        loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    public GIFImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public GIFImageView(Context context) {
        super(context);
    }

    public static void clearList(List<Integer> height, List<Integer> width) {
        heightList = new ArrayList<>();
        widthList = new ArrayList<>();
        // The static fields end up holding the caller's own lists, so later changes by the caller
        // show here, and null arguments leave them null.
        heightList = height;
        widthList = width;
    }

    private class GIFWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // ページの余白をなくす
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // evaluateJavascript exists only from API 19, so older devices keep the default
                // body margin.
                evaluateJavascript("javascript:document.body.style.margin='0';", null);
            }
        }
    }
}
