/*
 * Dialog whose only content is a WebView that loads the given URL with JavaScript on and keeps
 * link navigation inside the dialog; onShowDialog shows it as a white sheet pinned to the bottom,
 * full width and half the screen high.
 */
package com.dravoro.app.dreye.quiz;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 題目頁點選單字時，從畫面底部彈出的字典頁
 */
public class BottomDialog extends Dialog {

    public BottomDialog(Context context, String url, WebView page) {
        super(context);
        WebView web = new WebView(context);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(url);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(web);
    }

    public void onShowDialog() {
        show();
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.white);
        window.setGravity(Gravity.BOTTOM);
        // Height is half of heightPixels: a display 1920 px tall gives a sheet 960 px high.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, getContext().getResources().getDisplayMetrics().heightPixels / 2);
    }
}
