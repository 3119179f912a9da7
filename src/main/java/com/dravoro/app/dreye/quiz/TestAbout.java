/*
 * About screen that shows the app version with a "V" prefix and has a back button that closes it.
 */
package com.dravoro.app.dreye.quiz;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class TestAbout extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_about);
        initTitleBar();

        TextView tv = findViewById(R.id.TextViewAboutVersion) ;
        // For an app version of 1.2 this shows "V1.2".
        tv.setText("V"+ ConstValue.getAPPVersion(this));
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        TextView b = findViewById(R.id.bt_return);
        b.setOnClickListener( view -> finish() );
    }
}
