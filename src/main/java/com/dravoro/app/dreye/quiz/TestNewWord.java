/*
 * Shows the user's new-word list in a WebView keyed by the stored USER_ID and turns practice-link
 * taps into a related-test request. The word after the practice prefix is posted through
 * GetRelatedTest. When the reply holds at least one question, it is stored in TestAPP, the exam
 * mode is set to RELATED_TEST_MODE and TestActivity is started. The title-bar back button and the
 * hardware back key follow the same rule: finish on the list page or with no history, otherwise go
 * back one page. A single LoadingDialog opens on each intercepted navigation and closes when a
 * page finishes or the request ends.
 */
package com.dravoro.app.dreye.quiz;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dravoro.app.dreye.quiz.api.Api;
import com.dravoro.app.dreye.quiz.api.bean.RelatedTestBean;
import com.dravoro.app.dreye.quiz.api.bean.TestBean;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonParser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TestNewWord extends AppCompatActivity {
    WebView content_webview;
    private LoadingDialog mLoading;
    String userInfo;

    protected WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // 结束dialog
            if (null != mLoading && mLoading.isShowing()) {
                mLoading.dismiss();
            }
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // 显示读取进度条
            if (!mLoading.isShowing()) {
                mLoading.show();
            }

            // Returning true stops the WebView from loading practice links; their query value is
            // handed to toRelatedTest instead.
            if (request.getUrl().toString().startsWith("https://practice.example/quiz/practice?w=")) {
                toRelatedTest(request.getUrl().toString());
                return true;
            }
            // Any other address gets the default handling of the string overload.
            return super.shouldOverrideUrlLoading(view, request.getUrl().toString());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_dict);
        initView();

        // 读取框
        mLoading = new LoadingDialog(this);
    }

    private void initView() {
        initTitleBar();
        initWebView();
    }

    private void initTitleBar() {
        TextView title = findViewById(R.id.text_title);
        title.setText(R.string.menu_note);
        TextView textView = findViewById(R.id.bt_return);
        textView.setOnClickListener(view -> {
            if (content_webview.canGoBack()) {
                WebBackForwardList mWebBackForwardList = content_webview.copyBackForwardList();
                // Index 0 means there is no earlier entry. The URL tested against the list page is
                // the current entry, not the previous one.
                if (mWebBackForwardList.getCurrentIndex() > 0) {
                    String s = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex()).getUrl();
                    if (s.startsWith("http://wordbook.example/mws/userspace/newwords/newword_list_quiz.php?")) {
                        finish();
                    } else {
                        content_webview.goBack();
                    }
                } else {
                    //Not in the history, so there is no previous one
                    finish();
                } // TODO 以上和下面为重复代码
            } else {
                finish();
            }
        });
    }

    private void initWebView() {
        content_webview = findViewById(R.id.wv_content);
        //允许使用js
        content_webview.getSettings().setJavaScriptEnabled(true);

        //支持映射到应用程序的宽度
        content_webview.getSettings().setUseWideViewPort(true);
        content_webview.getSettings().setLoadWithOverviewMode(true);
        //支持缩放
        content_webview.getSettings().setSupportZoom(true);
        content_webview.setWebViewClient(webViewClient);
        // The USER_ID read from SPUtils becomes the query of the list page loaded below.
        userInfo = "user=" + SPUtils.getInstance().getString("USER_ID");


        content_webview.loadUrl("http://wordbook.example/mws/userspace/newwords/newword_list_quiz.php?" + userInfo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (null != mLoading && mLoading.isShowing()) {
            mLoading.dismiss();
        }
    }

    private void toTest() {
        ConstValue.setExamMode(ConstValue.RELATED_TEST_MODE);
        Intent intent = new Intent();
        intent.setClass(TestNewWord.this, TestActivity.class);
        startActivity(intent);
    }

    private void GetRelatedTestQuestions(String word) {
        RelatedTestBean relatedTestBean = new RelatedTestBean();
        relatedTestBean.setUserId(SPUtils.getInstance().getString("USER_ID"));
        relatedTestBean.setWord(word);
        // Requests one item for this word and user.
        relatedTestBean.setCount(1);
        Api.call()
                .GetRelatedTest(new JsonParser().parse(GsonUtils.toJson(relatedTestBean)).getAsJsonObject())
                .enqueue(new Callback<TestBean>() {
                    @Override
                    public void onResponse(Call<TestBean> call, Response<TestBean> response) {
                        if (response.isSuccessful() && null != response.body()) {
                            TestAPP.setTestData(response.body());

                            // With zero questions the dialog closes and no test starts.
                            if (TestAPP.getTestData().getData().getQuestionCount() > 0) {
                                // 结束dialog
                                if (null != mLoading && mLoading.isShowing()) {
                                    mLoading.dismiss();
                                }
                                toTest();
                            } else {
                                // 結束dialog
                                if (null != mLoading && mLoading.isShowing()) {
                                    mLoading.dismiss();
                                }
                            }
                        } else {
                            // 結束dialog
                            if (null != mLoading && mLoading.isShowing()) {
                                mLoading.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<TestBean> call, Throwable t) {
                        // 結束dialog
                        if (null != mLoading && mLoading.isShowing()) {
                            mLoading.dismiss();
                        }
                    }
                });
    }

    private void toRelatedTest(String url) {
        // Removes the fixed prefix and passes on everything after "w=", including any later query
        // parameters; for example, a URL ending "?w=apple" passes "apple".
        int start = "https://practice.example/quiz/practice?w=".length();
        String subString = url.substring(start);
        GetRelatedTestQuestions(subString);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always used up here, while other keys go to the default handler.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            if (content_webview.canGoBack()) {
                WebBackForwardList mWebBackForwardList = content_webview.copyBackForwardList();
                if (mWebBackForwardList.getCurrentIndex() > 0) {
                    String homeurl = "http://wordbook.example/mws/userspace/newwords/newword_list_quiz.php?";
                    String lasturl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex()).getUrl();
                    if (lasturl.startsWith(homeurl)) {
                        finish();
                    } else {
                        content_webview.goBack();
                    }
                } else {
                    //Not in the history, so there is no previous one
                    finish();
                }
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
