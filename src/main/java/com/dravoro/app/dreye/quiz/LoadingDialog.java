/*
 * Dialog with no title that shows only a spinning ProgressBar; a touch outside does not close it,
 * but the back key still can.
 */
package com.dravoro.app.dreye.quiz;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * 讀取中的轉圈對話框
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        setCanceledOnTouchOutside(false);
    }
}
