/*
 * Answer-sheet screen, opened for a result, with one grid cell per question. Each cell is colored
 * from the shared record list in TestAPP, and a countdown starts from
 * TestActivity.mMillisToFinished. Tapping a cell returns result code 2 with the zero-based index
 * as the string extra TestNo. Handing in returns result code 3 with no data; it happens either
 * after the confirm dialog or when a local broadcast on com.dreye.quiz.timer arrives. onCreate
 * starts the countdown and the receiver, and onDestroy releases both.
 */
package com.dravoro.app.dreye.quiz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravoro.app.dreye.quiz.api.bean.RecordBean;
import com.dravoro.app.dreye.quiz.dialog.MyAlertDialog;

import java.util.ArrayList;
import java.util.Formatter;

/**
 * 答题卡：剩余时间、各题作答状态，点题号跳回该题（结果码2），交卷（结果码3）
 */
public class AnswerSheet extends AppCompatActivity {

    /**
     * Set in startCountTime, which onCreate always calls; onDestroy cancels it without a null
     * check, so the timer must be created in onCreate.
     */
    private CountDownTimer mCountTime; //剩余时间倒计时

    //考试时间到，由TestActivity发出，直接交卷
    private BroadcastReceiver mTimerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handIn();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.answer_sheet);
        initTitleBar();
        initView();
        startCountTime();
        // LocalBroadcastManager only delivers broadcasts sent within this app's process, so a
        // time-up broadcast sent while this sheet is open hands in at once; the receiver is
        // removed in onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(mTimerReceiver, new IntentFilter("com.dreye.quiz.timer"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCountTime.cancel();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mTimerReceiver);
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        TextView b = findViewById(R.id.bt_return);
        b.setOnClickListener(view -> finish());
    }

    private void initView() {
        ArrayList<Integer> mData = new ArrayList<Integer>();
        // TEST_SUM is the question count; without the extra it is 0 and the grid is empty. Each
        // index also indexes TestAPP.getListRecord(), so that list needs at least TEST_SUM
        // entries.
        for (int i = 0; i < getIntent().getIntExtra("TEST_SUM", 0); i++) {
            mData.add(i);
        }
        GridView grid_sheet = findViewById(R.id.grid_sheet);
        grid_sheet.setAdapter(new SelectAdapter<Integer>(mData, R.layout.answer_sheet_item) {
            @Override
            public void bindView(ViewHolder holder, Integer obj) {
                // 待检查优先，其次已作答（状态不为2），否则未作答
                RecordBean record = TestAPP.getListRecord().get(obj);
                int color = android.R.color.darker_gray;
                // Example: check 0 with status 1 gives green, check 1 with status 2 gives orange,
                // and check 0 with status 2 stays gray.
                if (record.getUserAnswerCheck() == 1)
                    color = android.R.color.holo_orange_dark;
                else if (record.getUserAnswerStatus() != 2)
                    color = android.R.color.holo_green_dark;
                // The color resource id is passed as an image resource, so the state icon is
                // filled with that plain color.
                holder.setImageResource(R.id.img_state, color);
                holder.setText(R.id.txt_no, String.valueOf(obj + 1));
            }
        });
        grid_sheet.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent();
            // The position is sent as a String, so the caller must read it with getStringExtra;
            // position 0 is the question shown as 1.
            intent.putExtra("TestNo", String.valueOf(position));
            setResult(2, intent);
            finish();
        });

        findViewById(R.id.bt_submit).setOnClickListener(view -> new MyAlertDialog(this).init()
                .setMsg(getString(R.string.sheet_submit_alert))
                .setNegativeButton(getString(R.string.button_cancel), v -> {
                })
                .setPositiveButton(getString(R.string.button_ok), v -> handIn())
                .show());
    }

    /**
     * 剩余时间倒计时，格式同TestActivity
     */
    private void startCountTime() {
        TextView counttime = findViewById(R.id.count_time);
        mCountTime = new CountDownTimer(TestActivity.mMillisToFinished, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: 125000 ms left is 125 s, so Min 2 and Sec 5, shown as 02:05; minutes
                // are not capped at 59, so 3600000 ms shows 60:00.
                long Sec = (millisUntilFinished / 1000) % 60;
                long Min = (millisUntilFinished / 1000) / 60;
                counttime.setText(getString(R.string.sheet_time, new Formatter().format("%02d:%02d", Min, Sec).toString()));
            }

            @Override
            public void onFinish() {
                // Only shows 00:00; handing in on time-out comes from the broadcast receiver, not
                // from this timer.
                counttime.setText(getString(R.string.sheet_time, "00:00"));
            }
        }.start();
    }

    /**
     * 交卷：由TestActivity上传并进入考试报告
     */
    private void handIn() {
        // No Intent is attached, so the caller's onActivityResult gets null data with code 3.
        setResult(3);
        finish();
    }
}
