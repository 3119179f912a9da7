/*
 * Shows a user's quiz statistics next to a chart page loaded in a WebView. onCreate wires the
 * return button, loads the chart page for the stored user id and requests the statistics. Only
 * when that reply arrives are the fields filled and initView called. Until then the text and
 * progress views keep their layout values, and they also keep them if the request fails or returns
 * no body. setMyProgress is a separate helper that animates a ProgressBar between two values.
 */
package com.dravoro.app.dreye.quiz;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dravoro.app.dreye.quiz.api.Api;
import com.dravoro.app.dreye.quiz.api.bean.UserStatistics;
import com.blankj.utilcode.util.SPUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TestCurve extends AppCompatActivity {
    protected WebViewClient webViewClient = new WebViewClient() {

        // Forwards the request's URL to the string overload, so both overloads decide loading the
        // same way.
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        public void onPageFinished(final WebView view, String url) {
            super.onPageFinished(view, url);
        }
    };
    private int mDateCount;
    private double mAnswerRate, mCorrectRate, mTotalTime;
    private int mAverageTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_curve);
        initTitleBar();
        initWebView();
        toGetStatistics();
    }

    private void toGetStatistics() {
        Api.call().getUserStatistics(SPUtils.getInstance().getString("USER_ID"))
                .enqueue(new Callback<UserStatistics>() {
                    @Override
                    public void onResponse(Call<UserStatistics> call, Response<UserStatistics> response) {
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                UserStatistics Statistics = response.body();
                                mAnswerRate = Statistics.getData().getAnswerRate();
                                mCorrectRate = Statistics.getData().getCorrectRate();
                                mDateCount = Statistics.getData().getDateCount();
                                mAverageTime = Statistics.getData().getAverageAnswerTime();
                                mTotalTime = Statistics.getData().getTotal_answer_time();
                                // Locale.US fixes the decimal separator to a point, which
                                // Double.parseDouble needs; a locale that uses a comma would make
                                // the parse throw.
                                DecimalFormat format = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
                                // Divides by 3600 and rounds to two places. 5400 gives 1.5, which
                                // is formatted as "1.50" and stored as 1.5. 100 gives 0.0277...,
                                // which is formatted as ".03" because "#" drops the leading zero,
                                // and is parsed as 0.03.
                                mTotalTime = Double.parseDouble(format.format(mTotalTime / 3600));
                                initView();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<UserStatistics> call, Throwable t) {
                    }
                });
    }

    private void initView() {
        TextView txtDays = findViewById(R.id.quize_days);
        // Concatenating with "" passes a String; TextView.setText(int) would treat the number as a
        // string resource id.
        txtDays.setText(mDateCount + "");

        initProgresser();

        TextView txtAverage = findViewById(R.id.text_average);
        txtAverage.setText(mAverageTime + "");
        TextView txtTotal = findViewById(R.id.text_total);
        // Shows the double's own text, so a rounded 1.50 appears as "1.5".
        txtTotal.setText(mTotalTime + "");
    }

    private void initTitleBar() {
        TextView btnReturn = findViewById(R.id.bt_return);
        btnReturn.setOnClickListener(view -> finish());
    }

    private void initWebView() {
        WebView cweb = findViewById(R.id.curve_webview);
        cweb.getSettings().setJavaScriptEnabled(true);
        cweb.getSettings().setUseWideViewPort(true);
        cweb.getSettings().setLoadWithOverviewMode(true);
        cweb.getSettings().setSupportZoom(true);
        cweb.setWebViewClient(webViewClient);
        cweb.loadUrl("https://learning.example/ai/curve_fit/type/6/user/" + SPUtils.getInstance().getString("USER_ID"));
    }

    private void initProgresser() {
        MyProgressView pAnswer = findViewById(R.id.answer_rate_processer);
        // Casting truncates the rate, so 87.9 shows as 87.
        pAnswer.setProgress((int) mAnswerRate);

        MyProgressView pCorrect = findViewById(R.id.correct_rate_processer);
        // Only the correct-rate view is recoloured; the answer-rate view keeps its default
        // colours.
        pCorrect.setOutsideColor(getColor(R.color.title_text_blue));
        pCorrect.setProgressTextColor(getColor(R.color.title_text_blue));
        pCorrect.setProgress((int) mCorrectRate);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void setMyProgress(final ProgressBar view, int start, int end) {
        // Steps the bar through each whole value from start to end over 800 ms.
        ValueAnimator lAnima = ValueAnimator.ofInt(start, end).setDuration(800);
        lAnima.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                view.setProgress(value);
            }
        });
        lAnima.start();
    }
}
