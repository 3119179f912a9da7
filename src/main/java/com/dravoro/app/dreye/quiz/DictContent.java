/*
 * Shows the word from the KEYWORD extra as the title and loads its dictionary page in a WebView.
 * The URL carries the word and the saved USER_ID, and JavaScript is on; the back button closes the
 * screen.
 */
package com.dravoro.app.dreye.quiz;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;

/**
 * 显示每日单字的字典页面
 */
public class DictContent extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_dict);
        String word = getIntent().getStringExtra("KEYWORD");
        initTitleBar(word);

        WebView content_webview = findViewById(R.id.wv_content);
        //允许使用js，链接在本页打开
        content_webview.getSettings().setJavaScriptEnabled(true);
        content_webview.setWebViewClient(new WebViewClient());
        // USER_ID is read from the default SPUtils store, and prac=no is always sent with the
        // request.
        content_webview.loadUrl("https://dict.example/dict_new/dict_mobile_quiz.php?w=" + word
                + "&user=" + SPUtils.getInstance().getString("USER_ID") + "&prac=no");
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar(String word) {
        // A null KEYWORD leaves the title empty, since TextView shows null text as blank.
        TextView title = findViewById(R.id.text_title);
        title.setText(word);
        TextView b = findViewById(R.id.bt_return);
        b.setOnClickListener(view -> finish());
    }
}
