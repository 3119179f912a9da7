/*
 * Shows the signed-in user's profile from values kept in SPUtils and runs logout. The logout
 * button opens a confirm dialog. Confirming builds an unbind request from stored and device values
 * and sends it to the beta or normal endpoint, chosen by the KEY_SERVER setting. A successful
 * reply or a network failure then clears USER_ID and restarts at the login screen. The request
 * bean is held in a field, so the build step must run before either send method.
 */
package com.dravoro.app.dreye.quiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dravoro.app.dreye.quiz.api.Api;
import com.dravoro.app.dreye.quiz.api.bean.UnbindBean;
import com.dravoro.app.dreye.quiz.api.bean.UnbindResp;
import com.dravoro.app.dreye.quiz.dialog.MyAlertDialog;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PersonalCenter extends Activity {

    /**
     * Filled by getUnbindBean and read by userUnbind or userUnbindBeta; it stays null until the
     * user confirms logout.
     */
    private UnbindBean mUnbindbean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_center);
        initTitleBar();
        initView();
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        TextView b = findViewById(R.id.bt_return);
        b.setOnClickListener( view -> finish() );
    }

    /**
     * 加载界面布局
     */
    private void initView() {
        ImageView user_icon = findViewById(R.id.user_icon);
        // Any stored USER_SEX value that matches neither constant falls back to the default icon.
        if (SPUtils.getInstance().getInt("USER_SEX")==ConstValue.USER_MALE)
            user_icon.setImageResource(R.drawable.icon_man);
        else if (SPUtils.getInstance().getInt("USER_SEX")==ConstValue.USER_FEMALE)
            user_icon.setImageResource(R.drawable.icon_female);
        else user_icon.setImageResource(R.drawable.icon_default);

        TextView expired_date = findViewById(R.id.expired_date);
        String str = SPUtils.getInstance().getString("USER_EXPIRE_DATE");
        // An empty stored value is shown as is. One marker value shows a fixed string resource.
        // Anything else is treated as a date and prefixed with the expiry label.
        if (str.equals(""))
            expired_date.setText(SPUtils.getInstance().getString("USER_EXPIRE_DATE"));
        else if (SPUtils.getInstance().getString("USER_EXPIRE_DATE").equals("HamiPass"))
            expired_date.setText(getString(R.string.hami_user));
        else
            expired_date.setText(getString(R.string.string_expired)+SPUtils.getInstance().getString("USER_EXPIRE_DATE"));

        TextView user_account = findViewById(R.id.user_account);
        user_account.setText(SPUtils.getInstance().getString("USER_NAME"));

        TextView user_sex = findViewById(R.id.user_sex);
        // Starts empty, so an unknown sex value leaves the label blank.
        String sex_name = "";
        if (SPUtils.getInstance().getInt("USER_SEX")==ConstValue.USER_MALE)
            sex_name = getString(R.string.string_man);
        else if (SPUtils.getInstance().getInt("USER_SEX")==ConstValue.USER_FEMALE)
            sex_name = getString(R.string.string_female);
        user_sex.setText(sex_name);

        TextView user_email = findViewById(R.id.user_email);
        user_email.setText(SPUtils.getInstance().getString("USER_EMAIL"));

        Button login_out = findViewById(R.id.login_out);
        login_out.setOnClickListener( view -> AlertUser() );
    }


    /**
     * 组装解绑请求信息
     */
    private void getUnbindBean() {
        mUnbindbean =new UnbindBean();
        mUnbindbean.setUserId(SPUtils.getInstance().getString("USER_ID"));
        String hardwareId= ConstValue.getDeviceId(this);
        mUnbindbean.setHardware(hardwareId);

        // Seconds since the epoch as a decimal string; for example 12345678 ms becomes "12345"
        // because integer division drops the remainder.
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        mUnbindbean.setTimestamp(time);

        mUnbindbean.setFunctionCode("aom.android.dreye.quiz");
        mUnbindbean.setPlatform("Android");
        mUnbindbean.setDeviceInfo(TestLogin.SystemUtil.getSystemModel());
        mUnbindbean.setVersion("1.0.1");
        mUnbindbean.setCheckCode("");
        mUnbindbean.setAppVersion(ConstValue.getAPPVersion(this));
    }

    private void userUnbind() {
        JsonObject json = new JsonParser().parse(GsonUtils.toJson(mUnbindbean)).getAsJsonObject();
        Api.call().UserUnbind(json).enqueue(new Callback<UnbindResp>() {
            @Override
            public void onResponse(@NonNull Call<UnbindResp> call, @NonNull Response<UnbindResp> response) {
                // An HTTP error or an empty body returns without logging out, so the user stays on
                // this screen; only a successful reply with a body reaches LoginOut.
                if (!response.isSuccessful() || response.body() == null) return;

                LoginOut();
            }

            @Override
            public void onFailure(@NonNull Call<UnbindResp> call, @NonNull Throwable t) {
                // A network failure still logs the user out locally, even though the server never
                // confirmed the unbind.
                LoginOut();
            }

        });
    }

    private void userUnbindBeta() {
        JsonObject json = new JsonParser().parse(GsonUtils.toJson(mUnbindbean)).getAsJsonObject();
        Api.call().UserUnbindBeta(json).enqueue(new Callback<UnbindResp>() {
            @Override
            public void onResponse(@NonNull Call<UnbindResp> call, @NonNull Response<UnbindResp> response) {
                if (!response.isSuccessful() || response.body() == null) return;

                LoginOut();
            }

            @Override
            public void onFailure(@NonNull Call<UnbindResp> call, @NonNull Throwable t) {
                LoginOut();
            }

        });
    }


    /**
     * 用户登出
     */
    private void UnBindUser() {
        // Must run first: both send methods serialize mUnbindbean and would otherwise see null or
        // stale values.
        getUnbindBean();

        // Only a stored value of 1 selects the beta endpoint; 0 (the default when the key is
        // absent) and any other value use the normal one.
        if (SPUtils.getInstance().getInt("KEY_SERVER",0) == 1)
            userUnbindBeta();
        else
            userUnbind();
    }

    /**
     * 用户登出
     */
    private void LoginOut() {
        // Only USER_ID is blanked here; the name, email, sex and expiry keys keep their values
        // until the next login overwrites them through TestAPP.setUserInfo.
        SPUtils.getInstance().put("USER_ID", "");
        Intent intent = new Intent(PersonalCenter.this, TestLogin.class);
        // NEW_TASK with CLEAR_TASK removes this activity and every other one in the task, so Back
        // from the login screen cannot return to the profile.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * 用户登出
     */
    private void AlertUser() {
        // The cancel handler is empty; only OK starts the unbind and logout.
        MyAlertDialog dialog = new MyAlertDialog(this).init()
            .setMsg(getString(R.string.login_out_alert))
            .setNegativeButton(getString(R.string.button_cancel), view -> {
            }).setPositiveButton(getString(R.string.button_ok), view ->
                    UnBindUser());
        dialog.show();
    }


}
