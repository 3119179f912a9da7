/*
 * Shows the instructions for one kind of test, chosen by the TEST_TYPE intent extra, and starts
 * that test when the user presses go. The speaking type fetches speech data into TestAPP and opens
 * TestSpeech; every other type sets exam mode and opens TestActivity. The ten-minute and normal
 * types read the test data already held in TestAPP, so a caller must load it before starting this
 * screen.
 */
package com.dravoro.app.dreye.quiz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dravoro.app.dreye.quiz.api.Api;
import com.dravoro.app.dreye.quiz.api.bean.SpeechBean;
import com.dravoro.app.dreye.quiz.api.bean.TestBean;
import com.blankj.utilcode.util.SPUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TestHint extends AppCompatActivity {

    /**
     * Values matched against the TEST_TYPE extra. An absent extra reads as 0 and matches none of
     * them, so the layout's own texts stay and the go button opens TestActivity.
     */
    public static int EXAM_SPEAK = 1;
    public static int EXAM_TEN_MIN = 3;
    public static int EXAM_NORMAL = 4;
    private int mTestType;
    private LoadingDialog mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_hint);
        mTestType = getIntent().getIntExtra("TEST_TYPE", 0);
        initView();
    }

    private void initView() {
        TextView btnReturn = findViewById(R.id.bt_return);
        btnReturn.setOnClickListener(view -> finish());
        RelativeLayout layoutTime = findViewById(R.id.layout_time);
        TextView time = findViewById(R.id.time_minute);
        TextView title = findViewById(R.id.text_title);
        TextView hint = findViewById(R.id.text_hint);
        if (mTestType == EXAM_SPEAK) {
            layoutTime.setVisibility(View.INVISIBLE);
            title.setText(R.string.test_speak);
            hint.setText(R.string.hint_speak_test);
        } else if (mTestType == EXAM_TEN_MIN) {
            title.setText(R.string.test_ten_minute);
            time.setText("10" + getString(R.string.time_minute));
            // Needs at least one exercise: the first one's type id picks the hint, 0 giving the
            // listening hint and any other value the reading hint.
            List<TestBean.DataBean.ExerciseDataBean> exercises = TestAPP.getTestData().getData().getExerciseData();
            if(exercises.get(0).getTypeId() == 0){
                hint.setText(R.string.hint_listen_test);
            }else{
                hint.setText(R.string.hint_read_test);
            }

        } else if (mTestType == EXAM_NORMAL) {
            ConstValue.setExamType(ConstValue.EXAM_TYPE_TEST);
            // Integer division drops any remainder, so 1790 becomes 29 in the displayed time.
            int iTimer = TestAPP.getTestData().getData().getTimeRequired() / 60;
            title.setText(R.string.test_normal);
            time.setText(iTimer + getString(R.string.time_minute));
            hint.setText(R.string.hint_normal_test);
        }
        Button btnGo = findViewById(R.id.go_test);
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Speaking tests fetch their data first, and every other type starts directly.
                if (mTestType == EXAM_SPEAK) {
                    mLoading = new LoadingDialog(TestHint.this);
                    if (!mLoading.isShowing()) {
                        mLoading.show();
                    }
                    getSpeechData();
                } else {
                    goTest();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The success path leaves the dialog showing while TestSpeech opens, so it is closed here
        // once this screen is covered.
        if (mLoading != null && mLoading.isShowing()) {
            mLoading.dismiss();
        }
    }

    private void goTest() {
        // Every non-speaking test runs in exam mode, overriding any browse or question mode left
        // in ConstValue.
        ConstValue.setExamMode(ConstValue.EXAM_MODE);
        Intent mTest = new Intent(this, TestActivity.class);
        startActivity(mTest);
    }

    private void goSpeechTest() {
        Intent mTest = new Intent(this, TestSpeech.class);
        startActivity(mTest);
    }

    private void getSpeechData() {
        Api.call().getSpeechData(SPUtils.getInstance().getString("USER_ID"))
                .enqueue(new Callback<SpeechBean>() {
                    @Override
                    public void onResponse(Call<SpeechBean> call, Response<SpeechBean> response) {
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                // Stored in TestAPP before TestSpeech starts; the intent carries
                                // no extras.
                                TestAPP.setSpeechData(response.body());
                                goSpeechTest();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<SpeechBean> call, Throwable t) {
                        if (mLoading != null && mLoading.isShowing()) {
                            mLoading.dismiss();
                        }
                    }
                });
    }

}
