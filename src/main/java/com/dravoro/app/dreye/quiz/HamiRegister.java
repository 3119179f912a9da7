/*
 * Registers a new account from an email field and two password fields. A click on the register
 * button checks the trimmed email against p and a 31-character limit, then requires both passwords
 * to match before toRegister posts the email and password as a JSON object through
 * Api.call().UserRegister. A LoadingDialog shows while the request runs, and the callbacks and
 * onStop dismiss it. A "SUCCESS" status leads to RegisterOK and any other status to RegisterFail,
 * and both close the screen when their dialog's OK is pressed. An unsuccessful HTTP response or
 * empty body shows a server-error toast, while a network failure only removes the spinner.
 */
package com.dravoro.app.dreye.quiz;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dravoro.app.dreye.quiz.api.Api;
import com.dravoro.app.dreye.quiz.api.bean.DreyeRegisterBean;
import com.dravoro.app.dreye.quiz.api.bean.DreyeRegisterResp;
import com.dravoro.app.dreye.quiz.dialog.MyAlertDialog;
import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 註冊帳號頁
 *
 */
public class HamiRegister extends Activity {
    public static Pattern p = Pattern
            .compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

    /**
     * Holds the trimmed email taken on the last click, which toRegister sends.
     */
    private String mUserEmail;
    /**
     * Set only after the two password entries match.
     */
    private String mUserPassword;
    private EditText txt_email;
    private EditText txt_password;
    private EditText confirm_password;

    /**
     * Null until the first register attempt, which is why every dismiss checks for null; each
     * attempt replaces it with a new dialog.
     */
    private LoadingDialog mLoading;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hami_register);

        initView();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Keeps the spinner from staying up once the screen is no longer visible, since the
        // request callback may arrive later or never.
        if (mLoading != null && mLoading.isShowing()) {
            mLoading.dismiss();
        }
    }

    private void initView() {
        TextView bt_return = findViewById(R.id.bt_return);
        bt_return.setOnClickListener(v -> {
            finish();
        });

        Button button_register = findViewById(R.id.button_register);

        button_register.setOnClickListener(v -> {
            // The views are looked up again on every click and reassigned to the fields.
            txt_email = findViewById(R.id.register_email);
            txt_password = findViewById(R.id.register_password);
            confirm_password = findViewById(R.id.confirm_password);
            this.mUserEmail = txt_email.getText().toString().trim();
            // Passwords are not trimmed, so spaces count when they are compared and are sent as
            // typed.
            String mPassword = txt_password.getText().toString();
            String mConfirmPassword = confirm_password.getText().toString();
            // The 31-character limit is checked on the trimmed address that gets sent. An empty or
            // malformed address shows the email error before the passwords are compared.
            if (HamiRegister.isEmail(mUserEmail.trim()) && mUserEmail.trim().length() <= 31) {
                if (!mPassword.equals(mConfirmPassword)) {
                    new MyAlertDialog(HamiRegister.this).init().setMsg(getString(R.string.password_error))
                            .setPositiveButton(getString(R.string.button_ok), (v1) -> {
                            })
                            .show();
                } else {
                    this.mUserPassword = mPassword;
                    toRegister();
                }
            } else {
                new MyAlertDialog(HamiRegister.this).init().setMsg(getString(R.string.email_error))
                        .setPositiveButton(getString(R.string.button_ok), (v1) -> {
                        })
                        .show();
            }


        });
    }

    /**
     * Serialises the bean with GsonUtils and parses the text back into the JsonObject that
     * UserRegister takes.
     */
    private void toRegister() {
        DreyeRegisterBean dreyeRegisterBean = new DreyeRegisterBean();
        dreyeRegisterBean.setEmail(this.mUserEmail);
        dreyeRegisterBean.setPassword(this.mUserPassword);
        // A fresh dialog is never showing yet, so the check below always passes here.
        mLoading = new LoadingDialog(HamiRegister.this);
        if (!mLoading.isShowing()) {
            mLoading.show();
        }
        JsonObject dataObject = new JsonParser().parse(GsonUtils.toJson(dreyeRegisterBean)).getAsJsonObject();
        Api.call().UserRegister(dataObject).enqueue(new Callback<DreyeRegisterResp>() {
            @Override
            public void onResponse(Call<DreyeRegisterResp> call, Response<DreyeRegisterResp> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        DreyeRegisterResp data = response.body();
                        // Any status other than exactly "SUCCESS" is treated as a failure code and
                        // passed on to RegisterFail.
                        if (data.getData().getStatus().equals("SUCCESS")) {
                            if (mLoading != null && mLoading.isShowing()) {
                                mLoading.dismiss();
                            }
                            RegisterOK(data.getData().getActive(), data.getData().getNewUser());
                        } else {
                            if (mLoading != null && mLoading.isShowing()) {
                                mLoading.dismiss();
                            }
                            RegisterFail(data.getData().getStatus());
                        }
                    }
                }
                // This re-tests the conditions handled above, so only an unsuccessful response or
                // a null body reaches the toast, and a handled success or failure skips it.
                if (!response.isSuccessful() || response.body() == null) {
                    if (mLoading != null && mLoading.isShowing()) {
                        mLoading.dismiss();
                    }
                    Toast.makeText(HamiRegister.this, R.string.server_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<DreyeRegisterResp> call, Throwable t) {
                // No message is shown on a network failure; the user only sees the spinner
                // disappear.
                if (mLoading != null && mLoading.isShowing()) {
                    mLoading.dismiss();
                }

            }
        });
    }


    public static boolean isEmail(String email) {
        // Null and empty input return false before the pattern is applied.
        if (null == email || "".equals(email)) return false;
        Matcher m = p.matcher(email);
        return m.matches();
    }

    private void RegisterOK(boolean active, boolean newUser) {
        // Active and new gives register_true, active but not new gives register_old_user, and
        // inactive gives register_false, whatever newUser is.
        String msg = active ? (newUser ? getString(R.string.register_true) : getString(R.string.register_old_user)) : getString(R.string.register_false);

        // Pressing OK finishes the activity, so each outcome of a completed registration leaves
        // this screen.
        new MyAlertDialog(HamiRegister.this).init().setMsg(msg)
                .setPositiveButton(getString(R.string.button_ok), (v1) -> {
                    finish();
                })
                .show();
    }

    /**
     * Only "FA0003" has its own message; any other code, for example "FA0001", shows the literal
     * "error!".
     */
    private void RegisterFail(String errCode) {
        String msg = "error!";

        if (errCode.equals("FA0003"))
            msg = getString(R.string.register_fa0003);

        new MyAlertDialog(HamiRegister.this).init().setMsg(msg)
                .setPositiveButton(getString(R.string.button_ok), (v1) -> {
                    finish();
                })
                .show();
    }
}
