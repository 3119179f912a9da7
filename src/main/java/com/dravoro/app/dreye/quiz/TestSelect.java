/*
 * Menu of four test kinds in a grid, where the tapped position picks the route. The first two
 * fetch questions with a loading dialog shown, store them through TestAPP.setTestData, then open
 * TestHint with a TEST_TYPE extra. The third opens TestHint directly for the speaking test, and
 * the last opens TestBankSelect. The dialog is kept in a field so both onStop and the network
 * callbacks can dismiss it.
 */
package com.dravoro.app.dreye.quiz;

import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dravoro.app.dreye.quiz.api.Api;
import com.dravoro.app.dreye.quiz.api.bean.TestBean;
import com.blankj.utilcode.util.SPUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 测验选择：一般测验、十分钟测验、口说测验、练习
 */
public class TestSelect extends AppCompatActivity {

    /**
     * Replaced on each fetch; after a successful fetch it stays up until onStop dismisses it once
     * TestHint covers this screen.
     */
    private LoadingDialog mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testbank_select);
        initTitleBar();
        initView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mLoading != null && mLoading.isShowing()) {
            mLoading.dismiss();
        }
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        TextView b = findViewById(R.id.bt_return);
        b.setOnClickListener(view -> finish());
    }

    private void initView() {
        GridView grid_select = findViewById(R.id.grid_select);
        // Order matters: toNext maps positions 0 to 3 onto these four entries.
        ArrayList<TestSelectItem> mData = new ArrayList<TestSelectItem>();
        mData.add(new TestSelectItem(R.drawable.select_normal, getString(R.string.test_normal)));
        mData.add(new TestSelectItem(R.drawable.select_ten, getString(R.string.test_ten_minute)));
        mData.add(new TestSelectItem(R.drawable.select_speak, getString(R.string.test_speak)));
        mData.add(new TestSelectItem(R.drawable.select_practice, getString(R.string.test_practice)));
        grid_select.setAdapter(new SelectAdapter<TestSelectItem>(mData, R.layout.test_grid_item) {
            @Override
            public void bindView(ViewHolder holder, TestSelectItem obj) {
                holder.setImageResource(R.id.img_icon, obj.getiId());
                holder.setText(R.id.txt_icon, obj.getiName());
            }
        });
        grid_select.setOnItemClickListener((parent, view, position, id) -> toNext(position));
    }

    /**
     * 位置顺序同initView：0 一般测验，1 十分钟测验，2 口说测验，3 练习
     */
    private void toNext(int position) {
        if (position == 0) {
            // The normal test stores EXAM_TYPE_TEST (4) as the exam type but requests with
            // TestHint.EXAM_NORMAL; the ten-minute test stores and requests with the same value.
            ConstValue.setExamType(ConstValue.EXAM_TYPE_TEST);
            getTestData(TestHint.EXAM_NORMAL);
        } else if (position == 1) {
            ConstValue.setExamType(TestHint.EXAM_TEN_MIN);
            getTestData(TestHint.EXAM_TEN_MIN);
        } else if (position == 2) {
            toHint(TestHint.EXAM_SPEAK);
        } else {
            // 练习模式由TestBankSelect自行设定
            startActivity(new Intent(this, TestBankSelect.class));
        }
    }

    private void toHint(int type) {
        Intent intent = new Intent(this, TestHint.class);
        intent.putExtra("TEST_TYPE", type);
        startActivity(intent);
    }

    /**
     * 取得测验题目，存入TestAPP后进入测验说明
     */
    private void getTestData(int type) {
        mLoading = new LoadingDialog(this);
        mLoading.show();
        // Retrofit runs the request off the main thread and delivers its callbacks on the main
        // thread, so they can touch the dialog and start activities.
        Api.call().getTestData(SPUtils.getInstance().getString("USER_ID"), type, 0)
                .enqueue(new Callback<TestBean>() {
                    @Override
                    public void onResponse(Call<TestBean> call, Response<TestBean> response) {
                        // Any unsuccessful response or empty body only dismisses the dialog; the
                        // user stays on this menu with no message.
                        if (response.isSuccessful() && response.body() != null) {
                            TestAPP.setTestData(response.body());
                            // The same type that was sent to the server goes to TestHint as
                            // TEST_TYPE.
                            toHint(type);
                        } else if (mLoading != null && mLoading.isShowing()) {
                            mLoading.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Call<TestBean> call, Throwable t) {
                        if (mLoading != null && mLoading.isShowing()) {
                            mLoading.dismiss();
                        }
                    }
                });
    }
}
