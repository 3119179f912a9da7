/*
 * Runs the login screen. A button click reads the user name and password and diverts two fixed
 * pairs into switching the stored server choice. Any other input builds a signed LoginBean and
 * posts it to the formal or beta login call, chosen by the KEY_SERVER preference. On success it
 * stores the response through TestAPP, records the login time and opens HomeActivity in a fresh
 * task, while a failure status is mapped to a dialog by LoginFail. Separately, a receiver
 * registered in onCreate and removed in onDestroy starts HamipassVerify when the network connects,
 * and mHandler retries it with the next cached day string.
 */
package com.dravoro.app.dreye.quiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dravoro.app.dreye.quiz.api.Api;
import com.dravoro.app.dreye.quiz.api.bean.LoginBean;
import com.dravoro.app.dreye.quiz.api.bean.LoginResp;
import com.dravoro.app.dreye.quiz.chinatel.Hamipass;
import com.dravoro.app.dreye.quiz.chinatel.HamipassVerify;
import com.dravoro.app.dreye.quiz.dialog.MyAlertDialog;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the listener for HamipassVerify calls, whose completion callback is left empty.
 */
public class TestLogin extends Activity implements Hamipass.HamipassTaskListener {

    /**
     * Either value, typed as the user name together with CHANGE_PASSWORD, switches the stored
     * server instead of logging in; see isChangeOperate.
     */
    private final static String CHANGE_TO_BETA = "changeserverbeta";
    private final static String CHANGE_TO_FORMAL = "changeserverformal";
    private final static String CHANGE_PASSWORD = "quiz";

    /**
     * getLoginCheckCode puts these around the check-code data before hashing, as a "HashIV="
     * prefix and a "&HashKey=" suffix.
     */
    private final static String HASH_IV = "YOUR_HASH_IV";
    private final static String HASH_KEY = "YOUR_HASH_KEY";

    /**
     * Created anew for each login attempt in userLogin and dismissed on failure paths and in
     * onStop; it stays null until the first attempt.
     */
    private LoadingDialog mLoading;
    /**
     * Rebuilt by getLoginBean just before each login call, then serialized to JSON by toLogin or
     * toLoginBeta.
     */
    private LoginBean mLoginBean;
    /**
     * Holds the name from the last click so the beta success path can save it under USER_NAME.
     */
    private String mUserName;
    private EditText txt_user;
    private EditText txt_password;
    /**
     * Passed into every HamipassVerify.Verify call made here; its handleMessage moves on to the
     * next cached day.
     */
    private hamipassHandler mHandler = new hamipassHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_login);

        initView();
        // Registers the receiver that onDestroy removes, so each onCreate has one matching
        // unregister.
        startListening();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // HamiPass 認證結果為 0 時只提示一次
        SharedPreferences settings = getSharedPreferences("ChinaTel-HamiPass", 0);
        // -99 is the default when no result has been stored, so a missing entry never triggers the
        // prompt.
        int result = settings.getInt("result", -99);
        boolean first_check_hami = settings.getBoolean("first_check_hami", false);

        // The prompt shows only when the stored result is 0 and the flag is still unset; the flag
        // is written before showing, so later resumes skip it.
        if (!first_check_hami && result == 0) {
            settings.edit().putBoolean("first_check_hami", true).apply();

            new AlertDialog.Builder(this)
                    .setMessage(getText(R.string.hamipass_first_check))
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    /**
     * Nothing is done when a verification task completes.
     */
    @Override
    public void onCompletedListener() {

    }

    /**
     * Each message carries a "day" key. That day is removed from the cache, and the next cached
     * value, if any, is verified with showResult true and the last flag false. This repeats until
     * GetHamipassCache returns null.
     */
    class hamipassHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle b = msg.getData();
            ConstValue.RemoveHamipassCache(b.getString("day"));
            String str = ConstValue.GetHamipassCache();
            if (str != null)
                HamipassVerify.Verify(TestLogin.this, TestLogin.this, mHandler, str, true, false);
        }
    }

    public void startListening() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Time and date broadcasts are registered, but onReceive acts only on CONNECTIVITY_ACTION.
        filter.addAction("android.intent.action.TIME_SET");
        filter.addAction("android.intent.action.DATE_CHANGED");

        registerReceiver(networkStateReceiver, filter);
    }


    BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            // Work starts only when the active network is available, not yet verified
            // (getHamiPassChecked() != 1) and connected.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mNetworkInfo = connectMgr.getActiveNetworkInfo();

                if (mNetworkInfo != null) {
                    if (mNetworkInfo.isAvailable()) {
                        if (ConstValue.getHamiPassChecked() == 1)//已經認證，exit
                            return;
                        if (mNetworkInfo.isConnected()) {

                            // Formats the current time as an abbreviated date with year in the
                            // device locale; this string is the day key handed to the verifier.
                            String time = DateUtils.formatDateTime(
                                    TestAPP.getContext(),
                                    System.currentTimeMillis(),
                                    DateUtils.FORMAT_SHOW_YEAR |
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_MONTH);

                            // showResult is false for network-triggered checks, while the
                            // handler's retries pass true.
                            HamipassCheck(time, false);
                        }
                    }
                }

            }
        }
    };

    /**
     * Uses this activity as both context and listener and passes true as the last flag, unlike the
     * handler's retry, which passes false.
     */
    private void HamipassCheck(final String day, final boolean showResult) {
        HamipassVerify.Verify(this, this, mHandler, day, showResult, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 結束dialog
        if (null != mLoading && mLoading.isShowing()) {
            mLoading.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消註冊
        if (networkStateReceiver != null) {
            unregisterReceiver(networkStateReceiver);
            networkStateReceiver = null;
        }
    }

    private void initView() {
        final Button btn_login = findViewById(R.id.button_login);
        // The fields are looked up on every click, and txt_user and txt_password are assigned
        // before isChangeOperate clears them.
        btn_login.setOnClickListener(v -> {
            txt_user = findViewById(R.id.login_user);
            txt_password = findViewById(R.id.login_password);
            mUserName = txt_user.getText().toString();
            String pwd = txt_password.getText().toString();

            // A server-switch pair uses up the click, so no login request is sent.
            if(isChangeOperate(mUserName, pwd)) {
                return;
            }

            userLogin(TestLogin.this, mUserName, pwd);
        });

        // 中華電估認證
        if (ConstValue.getHamiPassChecked() == 1) {
            // 顯示註冊帳號按鈕
            Button btn_register = findViewById(R.id.button_rigister);
            btn_register.setVisibility(View.VISIBLE);
            //註冊帳號
            btn_register.setOnClickListener(v -> toRegister());
        }
    }

    /**
     * 是否為變更伺服器換帳戶及密碼
     * */
    private boolean isChangeOperate(String user, String password) {
        // Both fields must match exactly, case included. For example, "changeserverbeta" with
        // "quiz" stores KEY_SERVER 1, which userLogin then routes to toLoginBeta; the formal pair
        // stores 0, the default.
        if(user.equals(CHANGE_TO_BETA) && password.equals(CHANGE_PASSWORD)) {
            SPUtils.getInstance().put("KEY_SERVER", 1);
            txt_user.setText("");
            txt_password.setText("");
            Toast.makeText(this, R.string.change_beta_ok, Toast.LENGTH_SHORT).show();
            return true;
        } else if(user.equals(CHANGE_TO_FORMAL) && password.equals(CHANGE_PASSWORD)) {
            SPUtils.getInstance().put("KEY_SERVER", 0);
            txt_user.setText("");
            txt_password.setText("");
            Toast.makeText(this, R.string.change_formal_ok, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * Checks the user name before the password and shows one dialog for the first empty field,
     * treating null and "" alike. The bean is built and the request sent only when a network is
     * available.
     */
    private void userLogin(Context context, String user, String password) {
        if (user == null || user.length() <= 0) {
            new MyAlertDialog(TestLogin.this)
                    .init()
                    .setMsg(getString(R.string.please_input_username))
                    .setPositiveButton(getString(R.string.button_ok), v -> {
                    })
                    .show();
        } else if (password == null || password.length() <= 0) {
            new MyAlertDialog(TestLogin.this)
                    .init()
                    .setMsg(getString(R.string.please_input_password))
                    .setPositiveButton(getString(R.string.button_ok), v -> {
                    })
                    .show();
        } else {
            //檢查網路是否正常
            if (ConstValue.isNetworkVailable(context)) {
                // 顯示讀取進度條
                mLoading = new LoadingDialog(TestLogin.this);
                if (null != mLoading && !mLoading.isShowing()) {
                    mLoading.show();
                }
                // Must run before either call, because both serialize mLoginBean.
                getLoginBean(user, password);

                // The default is 0 when nothing is stored, so the formal call is used until the
                // beta pair has been entered.
                int server = SPUtils.getInstance().getInt("KEY_SERVER", 0);

                if(server == 1) {
                    toLoginBeta();
                } else {
                    toLogin();
                }
            } else {
                new MyAlertDialog(TestLogin.this)
                        .init()
                        .setMsg(getString(R.string.net_error))
                        .setPositiveButton(getString(R.string.button_ok), v -> {
                        })
                        .show();
            }
        }
    }

    /**
     * Posts mLoginBean as a JsonObject. A 2xx reply with a body whose data status is "SUCCESS"
     * saves the response, stamps KEY_USER_LOGIN_IN_TIME and moves on, leaving the dialog for
     * onStop to close. Any other status closes the dialog and goes to LoginFail.
     */
    private void toLogin() {
        Api.call()
                .UserLogin(new JsonParser().parse(GsonUtils.toJson(mLoginBean)).getAsJsonObject())
                .enqueue(new Callback<LoginResp>() {
                    @Override
                    public void onResponse(Call<LoginResp> call, Response<LoginResp> response) {
                        if (response.isSuccessful()) {
                            if (null != response.body()) {
                                LoginResp loginResp = response.body();
                                if (loginResp.getData().getStatus().equals("SUCCESS")) {
                                    TestAPP.setUserInfo(response.body());
                                    SPUtils.getInstance().put("KEY_USER_LOGIN_IN_TIME", System.currentTimeMillis());
                                    toNext();
                                } else {
                                    // 結束dialog
                                    if (null != mLoading && mLoading.isShowing()) {
                                        mLoading.dismiss();
                                    }
                                    LoginFail(loginResp.getData().getStatus());
                                }
                            }
                        }
                        // Covers both a non-2xx reply and an empty body; this is exclusive with
                        // the branch above, so exactly one outcome runs per reply.
                        if (!response.isSuccessful() || null == response.body()) {
                            // 結束dialog
                            if (null != mLoading && mLoading.isShowing()) {
                                mLoading.dismiss();
                            }
                            Toast.makeText(TestLogin.this, R.string.server_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginResp> call, Throwable t) {
                        // 結束dialog
                        if (null != mLoading && mLoading.isShowing()) {
                            mLoading.dismiss();
                        }
                        Toast.makeText(TestLogin.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Same flow as toLogin but against the beta call; success here also saves mUserName under
     * USER_NAME.
     */
    private void toLoginBeta() {
        Api.call()
                .UserLoginBeta(new JsonParser().parse(GsonUtils.toJson(mLoginBean)).getAsJsonObject())
                .enqueue(new Callback<LoginResp>() {
                    @Override
                    public void onResponse(Call<LoginResp> call, Response<LoginResp> response) {
                        if (response.isSuccessful()) {
                            if (null != response.body()) {
                                LoginResp loginResp = response.body();
                                if (loginResp.getData().getStatus().equals("SUCCESS")) {
                                    TestAPP.setUserInfo(response.body());
                                    SPUtils.getInstance().put("USER_NAME", mUserName);
                                    SPUtils.getInstance().put("KEY_USER_LOGIN_IN_TIME", System.currentTimeMillis());
                                    toNext();
                                } else {
                                    // 結束dialog
                                    if (null != mLoading && mLoading.isShowing()) {
                                        mLoading.dismiss();
                                    }
                                    LoginFail(loginResp.getData().getStatus());
                                }
                            }
                        }
                        if (!response.isSuccessful() || null == response.body()) {
                            // 結束dialog
                            if (null != mLoading && mLoading.isShowing()) {
                                mLoading.dismiss();
                            }
                            Toast.makeText(TestLogin.this, R.string.server_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginResp> call, Throwable t) {
                        // 結束dialog
                        if (null != mLoading && mLoading.isShowing()) {
                            mLoading.dismiss();
                        }
                        Toast.makeText(TestLogin.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void toRegister() {
        Intent intent = new Intent();
        intent.setClass(TestLogin.this, HamiRegister.class);
        startActivity(intent);
    }

    private void toNext() {
        Intent intent = new Intent();
        // NEW_TASK with CLEAR_TASK clears the current task, including this screen, so going back
        // from HomeActivity does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(TestLogin.this, HomeActivity.class);
        startActivity(intent);
    }

    /**
     * Maps a status code to a message, and unknown codes keep "error!". FA0002 is a registration
     * case: it gets a Cancel/OK dialog whose OK opens registration only when verified. For
     * example, FA0002 on a network whose type name contains "wifi" shows wifi_fa0002 instead of
     * the mapped text.
     */
    private void LoginFail(String errCode) {
        boolean register = false;
        String msg = "error!";
        if (errCode.equals("FA0001")) {
            msg = getString(R.string.string_fa0001);
        } else if (errCode.equals("FA0002")) {
            register = true;
            if (ConstValue.getHamiPassChecked() == 1) {
                msg = getString(R.string.hami_fa0002);
            } else {
                msg = getString(R.string.string_fa0002);
            }
        } else if (errCode.equals("FA0003")) {
            msg = getString(R.string.string_fa0003);
        } else if (errCode.equals("FA0004")) {
            msg = getString(R.string.string_fa0004);
        } else if (errCode.equals("FA0010")) {
            msg = getString(R.string.string_fa0010);
        } else if (errCode.equals("FA0011")) {
            msg = getString(R.string.string_fa0011);
        } else if (errCode.equals("FA0020")) {
            msg = getString(R.string.string_fa0020);
        } else if (errCode.equals("FA0021")) {
            msg = getString(R.string.string_fa0021);
        } else if (errCode.equals("FA0030")) {
            msg = getString(R.string.string_fa0030);
        } else if (errCode.equals("FA0040")) {
            msg = getString(R.string.string_fa0040);
        }

        // The active network is read again here to choose the wording, independent of the check
        // made before the request.
        ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = connectMgr.getActiveNetworkInfo();

        if (register) {
            String wifi;
            if (mNetworkInfo != null) {
                if (mNetworkInfo.isAvailable() &&
                        (mNetworkInfo.getTypeName().toLowerCase().contains("wifi"))) {
                    wifi = getString(R.string.wifi_fa0002);
                } else {
                    wifi = msg;
                }
            } else {
                wifi = msg;
            }

            new MyAlertDialog(TestLogin.this)
                    .init()
                    .setMsg(wifi)
                    .setNegativeButton(getString(R.string.button_cancel), v -> {
                    })
                    .setPositiveButton(getString(R.string.button_ok), v -> {
                        if (ConstValue.getHamiPassChecked() == 1) {
                            toRegister();
                        }
                    }).show();
        } else {
            if (mNetworkInfo != null) {
                // On Wi-Fi, only FA0010 and FA0011 are swapped for their hami_ variants; all other
                // codes keep their message.
                if (mNetworkInfo.isAvailable() &&
                        (mNetworkInfo.getTypeName().toLowerCase().contains("wifi"))) {
                    if (errCode.equals("FA0010")) {
                        msg = getString(R.string.hami_fa0010);
                    } else if (errCode.equals("FA0011")) {
                        msg = getString(R.string.hami_fa0011);
                    }
                }
            }
            new MyAlertDialog(TestLogin.this)
                    .init()
                    .setMsg(msg)
                    .setPositiveButton(getString(R.string.button_ok), v -> {
                    })
                    .show();
        }
    }

    /**
     * Fills the bean and builds check_code_data in a fixed order: function_code, hardware,
     * timestamp, the URL-encoded user_name, then version. The password, device info and app
     * version are sent but not hashed.
     */
    private void getLoginBean(String user, String password) {
        mLoginBean = new LoginBean();
        mLoginBean.setUserName(user);
        mLoginBean.setPassWord(password);
        String strHardware = ConstValue.getDeviceId(TestLogin.this);
        mLoginBean.setHardware(strHardware);

        //CheckCode
        String check_code_data = "function_code=" + "aom.android.dreye.quiz" +
                "&hardware=" + strHardware;

        // Seconds since the epoch, and the same string goes into both the bean and the hashed
        // data.
        String strTimestamp = String.valueOf(System.currentTimeMillis() / 1000);
        check_code_data += "&timestamp=" + strTimestamp;
        mLoginBean.setTimestamp(strTimestamp);
        mLoginBean.setFunctionCode("aom.android.dreye.quiz");
        mLoginBean.setPlatform("Android");

        if (ConstValue.getHamiPassChecked() == 1) {
            // The model name, plus "|" and the subscriber number once verification has succeeded.
            mLoginBean.setDeviceInfo(SystemUtil.getSystemModel() + "|" + ConstValue.getHamiPassSubNo());
        } else {
            mLoginBean.setDeviceInfo(SystemUtil.getSystemModel());
        }

        // This literal also appears in check_code_data below; both must change together so the
        // hashed text matches the field sent.
        mLoginBean.setVersion("1.0.1");

        check_code_data += "&user_name=" + toUrlStr(user);
        check_code_data += "&version=1.0.1";

        String mCheckCode = getLoginCheckCode(check_code_data);
        mLoginBean.setCheckCode(mCheckCode);
        mLoginBean.setAppVersion(ConstValue.getAPPVersion(this));
    }

    /**
     * Decodes the string's default-charset bytes as UTF-8; if the exception is thrown, the input
     * comes back unchanged.
     */
    public static String toUtfStr(String str) {
        String ret_str = str;
        try {
            ret_str = new String(str.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }
        return ret_str;
    }

    /**
     * Uses form encoding, so "a b" becomes "a+b". UTF-8 is always supported on Java, so the catch
     * only turns a checked exception into an unchecked one.
     */
    public static String toUrlStr(String str) {
        try {
            return URLEncoder.encode(toUtfStr(str), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Broken VM does not support UTF-8");
        }
    }

    /**
     * For example, data "x=1" is hashed as "HashIV=" + HASH_IV + "&x=1&HashKey=" + HASH_KEY.
     */
    public static String getLoginCheckCode(String apiUrl) {
        String checkcodeStr = "HashIV=" + HASH_IV + "&" +
                apiUrl + "&HashKey=" + HASH_KEY;

        checkcodeStr = Encrypt(checkcodeStr);
        return checkcodeStr;
    }

    /**
     * Returns null only if SHA-256 is unavailable; otherwise it returns 64 upper-case hex
     * characters, since the digest is 32 bytes.
     */
    public static String Encrypt(String strSrc) {
        MessageDigest md = null;
        String strDes = null;

        byte[] bt = strSrc.getBytes();
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(bt);
            strDes = bytes2Hex(md.digest()); // to HexString
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        return strDes.toUpperCase();
    }

    /**
     * Masking with 0xFF maps a negative byte into 0–255, and single-digit values get a leading
     * zero. For example, byte 10 gives "0a" and -1 gives "ff".
     */
    public static String bytes2Hex(byte[] bts) {
        String des = "";
        String tmp = null;
        for (int i = 0; i < bts.length; i++) {
            tmp = (Integer.toHexString(bts[i] & 0xFF));
            if (tmp.length() == 1) {
                des += "0";
            }
            des += tmp;
        }
        return des;
    }

    /**
     * Static readers of the default locale and Build fields; only getSystemModel is used in this
     * class.
     */
    public static class SystemUtil {

        /**
         * 获取当前手机系统语言。
         *
         * @return 返回当前系统语言。例如：当前设置的是“中文-中国”，则返回“zh”
         */
        public static String getSystemLanguage() {
            return Locale.getDefault().getLanguage();
        }

        /**
         * 获取当前系统上的语言列表(Locale列表)
         *
         * @return  语言列表
         */
        public static Locale[] getSystemLanguageList() {
            return Locale.getAvailableLocales();
        }

        /**
         * 获取当前手机系统版本号
         *
         * @return  系统版本号
         */
        public static String getSystemVersion() {
            return Build.VERSION.RELEASE;
        }

        /**
         * 获取手机型号
         *
         * @return  手机型号
         */
        public static String getSystemModel() {
            return Build.MODEL;
        }

        /**
         * 获取手机厂商
         *
         * @return  手机厂商
         */
        public static String getDeviceBrand() {
            return Build.BRAND;
        }
    }
}
