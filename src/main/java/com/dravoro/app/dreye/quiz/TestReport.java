/*
 * Result screen shown after handing in. It counts right, wrong and unanswered questions from the
 * shared record list, shows the time from the TEST_TIME extra, and colors one grid cell per
 * question. Tapping a cell sets the global mode to EXAM_ANALYZE_MODE and opens TestActivity at
 * that index. Both the title back button and the hardware back key open HomeActivity and close
 * this screen.
 */
package com.dravoro.app.dreye.quiz;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dravoro.app.dreye.quiz.api.bean.RecordBean;

import java.util.ArrayList;
import java.util.Formatter;

/**
 * 考试报告：答对、答错、未作答题数与作答时间，点题号进入该题解析
 */
public class TestReport extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_report);
        initTitleBar();
        initView();
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        TextView b = findViewById(R.id.bt_return);
        b.setOnClickListener(view -> goHome());
    }

    private void initView() {
        //统计考试结果：状态0答对，1答错，2未作答
        int[] sum = new int[3];
        ArrayList<Integer> mData = new ArrayList<Integer>();
        for (int i = 0; i < getIntent().getIntExtra("TEST_SUM", 0); i++) {
            // The status is used as an index, so it must be 0, 1 or 2 or this throws; statuses 0,
            // 0, 1, 2 give sum = {2, 1, 1}.
            sum[TestAPP.getListRecord().get(i).getUserAnswerStatus()]++;
            mData.add(i);
        }
        ((TextView) findViewById(R.id.text_right)).setText(getString(R.string.report_right, sum[0]));
        ((TextView) findViewById(R.id.text_wrong)).setText(getString(R.string.report_wrong, sum[1]));
        ((TextView) findViewById(R.id.text_not_done)).setText(getString(R.string.report_not_done, sum[2]));
        // TEST_TIME is in seconds: 754 gives 12:34, and minutes are not capped, so 3600 shows
        // 60:00.
        int time = getIntent().getIntExtra("TEST_TIME", 0);
        ((TextView) findViewById(R.id.text_time)).setText(getString(R.string.report_time,
                new Formatter().format("%02d:%02d", time / 60, time % 60).toString()));

        GridView grid_report = findViewById(R.id.grid_report);
        grid_report.setAdapter(new SelectAdapter<Integer>(mData, R.layout.answer_sheet_item) {
            @Override
            public void bindView(ViewHolder holder, Integer obj) {
                RecordBean record = TestAPP.getListRecord().get(obj);
                int color = android.R.color.darker_gray;
                // Unlike the answer sheet this ignores the check flag: green for right, red for
                // wrong, gray otherwise.
                if (record.getUserAnswerStatus() == 0)
                    color = android.R.color.holo_green_dark;
                else if (record.getUserAnswerStatus() == 1)
                    color = android.R.color.holo_red_dark;
                holder.setImageResource(R.id.img_state, color);
                holder.setText(R.id.txt_no, String.valueOf(obj + 1));
            }
        });
        grid_report.setOnItemClickListener((parent, view, position, id) -> {
            // The mode is stored in ConstValue before the start, so it is already set when the
            // next screen reads it; ANALYZE_POS carries the zero-based index.
            ConstValue.setExamMode(ConstValue.EXAM_ANALYZE_MODE);
            Intent intent = new Intent(this, TestActivity.class);
            intent.putExtra("ANALYZE_POS", position);
            startActivity(intent);
        });
    }

    /**
     * 任务已清空，返回首页
     */
    private void goHome() {
        // Starts HomeActivity with no intent flags, then finishes this screen.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true skips the default back handling, so back always goes through goHome.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goHome();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
