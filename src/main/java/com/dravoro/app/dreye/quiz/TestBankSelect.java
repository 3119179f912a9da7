/*
 * Offers a grid of question banks and, when one is tapped, fetches its questions from the server
 * and opens the quiz screen. initView builds two or three grid items depending on the exam mode in
 * ConstValue. toNext maps the tapped position to a question type and shows a loading dialog, then
 * one of two Retrofit requests loads the questions into TestAPP. A reply with questions goes on to
 * toQuestions, an empty one to AlertUser, and errors to a toast. mQuestionType carries the chosen
 * type from the tap to the callbacks and the empty-bank alert.
 */
package com.dravoro.app.dreye.quiz;

import android.content.Intent;
import android.os.Bundle;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dravoro.app.dreye.quiz.api.Api;
import com.dravoro.app.dreye.quiz.api.bean.TestBean;
import com.dravoro.app.dreye.quiz.dialog.MyAlertDialog;
import com.blankj.utilcode.util.SPUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TestBankSelect extends AppCompatActivity {

    private GridView grid_select;
    private BaseAdapter mAdapter = null;
    /**
     * Grid items in display order; toNext relies on this order, so position 0 is always the
     * wrong-question item and position 1 the user bank.
     */
    private ArrayList<TestSelectItem> mData = null;
    /**
     * Replaced on every tap; onStop and the callbacks dismiss whichever dialog is current.
     */
    private LoadingDialog mLoading;
    private int mQuestionType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testbank_select);
        initView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // toQuestions opens the next screen without dismissing the loading dialog, so it is closed
        // here once that screen covers this one.
        if (mLoading != null && mLoading.isShowing()) {
            mLoading.dismiss();
        }
    }

    private void initView() {
        TextView btnReturn = findViewById(R.id.bt_return);
        btnReturn.setOnClickListener(view -> finish());
        grid_select = findViewById(R.id.grid_select);
        mData = new ArrayList<TestSelectItem>();
        // Browse mode labels the first item as the user's own wrong questions and leaves out the
        // AI item, so the grid then has two entries; other modes get three.
        if (ConstValue.getExamMode() == ConstValue.QUESTIONS_BROWSE_MODE) {
            mData.add(new TestSelectItem(R.drawable.wrong, getString(R.string.my_wrong)));
        } else {
            mData.add(new TestSelectItem(R.drawable.wrong, getString(R.string.wrong_circle)));
        }
        mData.add(new TestSelectItem(R.drawable.my_test, getString(R.string.my_test_bank)));
        if (ConstValue.getExamMode() != ConstValue.QUESTIONS_BROWSE_MODE) {
            mData.add(new TestSelectItem(R.drawable.ai_test, getString(R.string.ai_test)));
        }
        // bindView fills each cell's icon and label from its TestSelectItem.
        mAdapter = new SelectAdapter<TestSelectItem>(mData, R.layout.test_grid_item) {
            @Override
            public void bindView(ViewHolder holder, TestSelectItem obj) {
                holder.setImageResource(R.id.img_icon, obj.getiId());
                holder.setText(R.id.txt_icon, obj.getiName());
            }
        };
        grid_select.setAdapter(mAdapter);
        grid_select.setOnItemClickListener((parent, view, position, id) -> {
            toNext(position);
        });
    }

    /**
     * Positions follow mData: 0 loads wrong questions, 1 the user's bank, and anything else the AI
     * set. That last case can only be tapped outside browse mode, since only then does a third
     * item exist. Each branch records the type both in this field and in ConstValue before
     * requesting.
     */
    private void toNext(int position) {
        if (position == 0) {
            mQuestionType = ConstValue.WRONG_QUESTIONS;
            ConstValue.setExamType(ConstValue.WRONG_QUESTIONS);
            mLoading = new LoadingDialog(this);
            if (!mLoading.isShowing()) {
                mLoading.show();
            }
            getTestBankData();
        } else if (position == 1) {
            mQuestionType = ConstValue.USER_QUESTIONS;
            ConstValue.setExamType(ConstValue.USER_QUESTIONS);
            mLoading = new LoadingDialog(this);
            if (!mLoading.isShowing()) {
                mLoading.show();
            }
            getTestBankData();
        } else {
            mQuestionType = ConstValue.AI_QUESTIONS;
            ConstValue.setExamType(ConstValue.AI_QUESTIONS);
            mLoading = new LoadingDialog(this);
            if (!mLoading.isShowing()) {
                mLoading.show();
            }
            getAIData();
        }
    }

    private void toQuestions() {
        // Browse mode is kept as it is; any other mode is switched to question mode before
        // TestActivity starts.
        if (ConstValue.getExamMode() != ConstValue.QUESTIONS_BROWSE_MODE) {
            ConstValue.setExamMode(ConstValue.QUESTIONS_MODE);
        }
        Intent mTest = new Intent(this, TestActivity.class);
        startActivity(mTest);
    }

    /**
     * Any type other than wrong questions uses the user bank message, the AI type included.
     */
    private void AlertUser() {
        String sMessage = "";
        if (mQuestionType == ConstValue.WRONG_QUESTIONS) {
            sMessage = getString(R.string.wrongquestions_null);
        } else {
            sMessage = getString(R.string.myquestions_null);
        }
        new MyAlertDialog(TestBankSelect.this)
                .init()
                .setMsg(sMessage)
                .setPositiveButton(getString(R.string.button_ok), view -> {
                })
                .show();
    }

    private void getTestBankData() {
        // The test values are the defaults and are replaced by the browse sort and count when
        // browse mode is on; item and offset are the same in both modes.
        int iSort = ConstValue.QUESTIONS_TEST_SORT;
        int iLine = ConstValue.QUESTIONS_TEST_COUNT;
        if (ConstValue.getExamMode() == ConstValue.QUESTIONS_BROWSE_MODE) {
            iSort = ConstValue.QUESTIONS_BROWSE_SORT;
            iLine = ConstValue.QUESTIONS_BROWSE_COUNT;
        }
        // The user id comes from the "USER_ID" entry in SPUtils' default store.
        Api.call().getTestBankData(SPUtils.getInstance().getString("USER_ID"), mQuestionType, ConstValue.QUESTIONS_TEST_ITEM, iSort, ConstValue.QUESTIONS_TEST_OFFSET, iLine)
                .enqueue(new Callback<TestBean>() {
                    @Override
                    public void onResponse(Call<TestBean> call, Response<TestBean> response) {
                        // A successful reply with a body is stored in TestAPP before its question
                        // count is read, so the next screen finds it there; the loading dialog
                        // stays up on the way to toQuestions.
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                TestAPP.setTestData(response.body());
                                if (TestAPP.getTestData().getData().getQuestionCount() > 0) {
                                    toQuestions();
                                } else {
                                    if (mLoading != null && mLoading.isShowing()) {
                                        mLoading.dismiss();
                                    }
                                    AlertUser();
                                }
                            }
                        }
                        // Covers exactly the cases skipped above, an HTTP error or an empty body,
                        // and reports both as a server error.
                        if (!response.isSuccessful() || response.body() == null) {
                            if (mLoading != null && mLoading.isShowing()) {
                                mLoading.dismiss();
                            }
                            Toast.makeText(TestBankSelect.this, R.string.server_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Reached when the request could not complete at all, and reported as a
                    // network error rather than a server error.
                    @Override
                    public void onFailure(Call<TestBean> call, Throwable t) {
                        if (mLoading != null && mLoading.isShowing()) {
                            mLoading.dismiss();
                        }
                        Toast.makeText(TestBankSelect.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * A zero question count is told as for an empty bank.
     */
    private void getAIData() {
        // Unlike the bank request, this sends only the user id, the type and the test count, with
        // no item, sort or offset, and uses the test count in every mode.
        Api.call().getTestData(SPUtils.getInstance().getString("USER_ID"), mQuestionType, ConstValue.QUESTIONS_TEST_COUNT)
                .enqueue(new Callback<TestBean>() {
                    @Override
                    public void onResponse(Call<TestBean> call, Response<TestBean> response) {
                        // Handled like the bank reply: stored questions go on to toQuestions, and
                        // HTTP errors or empty bodies fall through to the server-error toast
                        // below.
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                TestAPP.setTestData(response.body());
                                if (TestAPP.getTestData().getData().getQuestionCount() > 0) {
                                    toQuestions();
                                } else {
                                    if (mLoading != null && mLoading.isShowing()) {
                                        mLoading.dismiss();
                                    }
                                    AlertUser();
                                }
                            }
                        }
                        if (!response.isSuccessful() || response.body() == null) {
                            if (mLoading != null && mLoading.isShowing()) {
                                mLoading.dismiss();
                            }
                            Toast.makeText(TestBankSelect.this, R.string.server_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<TestBean> call, Throwable t) {
                        if (mLoading != null && mLoading.isShowing()) {
                            mLoading.dismiss();
                        }
                        Toast.makeText(TestBankSelect.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
