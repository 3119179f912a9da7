/*
 * Builder-style wrapper around a title-less Dialog inflated from my_alert_dialog. init() must run
 * first, because it inflates the view and creates the Dialog, and every setter dereferences those
 * fields, so any setter called before init() throws a NullPointerException. The setters return
 * this for chaining, and the chain ends with show().
 */
package com.dravoro.app.dreye.quiz.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dravoro.app.dreye.quiz.R;

/**
 * 提示對話框：訊息、倒數文字、確定與取消按鈕（未設定的按鈕不顯示）
 */
public class MyAlertDialog {
    private Context mContext;
    private Dialog mDialog;
    private TextView mMsg;
    private TextView mTime;
    private Button mOk;
    private Button mCancel;

    /**
     * Only stores the context; nothing is inflated until init() runs.
     */
    public MyAlertDialog(Context context) {
        mContext = context;
    }

    public MyAlertDialog init() {
        // Inflated with a null parent because the Dialog takes the view as its content through
        // setContentView.
        View view = LayoutInflater.from(mContext).inflate(R.layout.my_alert_dialog, null);
        mMsg = view.findViewById(R.id.alert_msg);
        mTime = view.findViewById(R.id.alert_time);
        mOk = view.findViewById(R.id.alert_ok);
        mCancel = view.findViewById(R.id.alert_cancel);
        mDialog = new Dialog(mContext);
        // requestWindowFeature must come before setContentView, or Android throws an
        // AndroidRuntimeException.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(view);
        return this;
    }

    public MyAlertDialog setMsg(String msg) {
        mMsg.setText(msg);
        return this;
    }

    /**
     * Showing the count text works one way only: nothing in this class hides it again.
     */
    public MyAlertDialog setTimeCount(String time) {
        mTime.setText(time);
        mTime.setVisibility(View.VISIBLE);
        return this;
    }

    public MyAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        return setButton(mOk, text, listener);
    }

    public MyAlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        return setButton(mCancel, text, listener);
    }

    // 按鈕先關閉對話框再執行 listener
    private MyAlertDialog setButton(Button button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            // Dismissing first means the listener runs with this dialog already closed, so it can
            // open another one without the two overlapping. The listener must not be null, because
            // it is called right after the dismiss.
            mDialog.dismiss();
            listener.onClick(v);
        });
        return this;
    }

    public MyAlertDialog setCancelable(boolean cancel) {
        mDialog.setCancelable(cancel);
        return this;
    }

    public MyAlertDialog setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
