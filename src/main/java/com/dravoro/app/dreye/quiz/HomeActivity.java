/*
 * Serves as the signed-in home screen. On creation it fires three asynchronous requests: one for
 * the daily hot word, one for the user's exam level and one for the top users. Their callbacks
 * fill their own parts of the layout, while initView wires the start-test button and the
 * navigation drawer. On each start, if the login stamp in KEY_USER_LOGIN_IN_TIME is more than 24
 * hours off the clock, it re-verifies the stored user name against the server that KEY_SERVER
 * selects. A rejected login or a long offline spell sends an unbind request whose callback clears
 * USER_ID and restarts the task at the login screen.
 */
package com.dravoro.app.dreye.quiz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dravoro.app.dreye.quiz.api.Api;
import com.dravoro.app.dreye.quiz.api.bean.BestUserResp;
import com.dravoro.app.dreye.quiz.api.bean.HotWordResp;
import com.dravoro.app.dreye.quiz.api.bean.LoginBean;
import com.dravoro.app.dreye.quiz.api.bean.LoginResp;
import com.dravoro.app.dreye.quiz.api.bean.UnbindBean;
import com.dravoro.app.dreye.quiz.api.bean.UnbindResp;
import com.dravoro.app.dreye.quiz.api.bean.UserDegreeResp;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonParser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeActivity extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Indexes the six-element id arrays in initDegreeColumn, so it must stay within 0..5; the
     * server value replaces it before that method runs.
     */
    private int mDegree=2;
    /**
     * Shown in the daily-word card and passed as KEYWORD to DictContent when the card is tapped.
     */
    private String mHotWord="convert";


    /**
     * Names of the top users, null until toGetBestUser's response arrives; initHero reads them
     * only after that.
     */
    private String mAnswerKing;
    private String mCorrectKing;
    private String mDegreeKing;

    /**
     * Built by getLoginBean right before toAutoLogin or toAutoLoginBeta serializes it.
     */
    private LoginBean mLoginBean;
    /**
     * Built by getUnbindBean, which UnBindUser calls before either unbind sender reads it.
     */
    private UnbindBean mUnbindbean;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The three requests may finish in any order, and each callback touches only views already
        // inflated by setContentView.
        toGetHotWord();
        toGetUserDegree();
        toGetBestUser();
        initView();


    }




    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Uses the absolute difference, so a stamp in the future also counts; 24*60*60*1000 is
     * 86,400,000 ms and fits in an int. A stored 0 gives a difference equal to the current epoch
     * time, far above the window, so it returns false.
     */
    private boolean isIn24Hour(long time_sp) {

        if (Math.abs(System.currentTimeMillis() - time_sp) <= 24 * 60 * 60 * 1000) {
            return true;
        }
        return false;
    }

    private void initView() {


        findViewById(R.id.go_test).setOnClickListener(v -> goTest());


        initDrawer();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, including returns from other screens; within 24 hours of the last
        // accepted login no request is made.
        if (!isIn24Hour(SPUtils.getInstance().getLong("KEY_USER_LOGIN_IN_TIME"))) {
            verifyUserInfo(this, SPUtils.getInstance().getString("USER_NAME"));
        }
    }

    /**
     * Posts mLoginBean as a JSON object, so getLoginBean must have run first, as verifyUserInfo
     * ensures.
     */
    private void toAutoLogin() {

        Api.call().UserLogin(new JsonParser().parse(GsonUtils.toJson(mLoginBean)).getAsJsonObject()).
                enqueue(new Callback<LoginResp>() {
                    @Override
                    public void onResponse(Call<LoginResp> call, Response<LoginResp> response) {

                        // Error statuses and empty bodies are ignored and leave both stamps
                        // unchanged, so the next onStart tries again.
                        if (response.isSuccessful() && response.body() != null) {

                            // Any status but SUCCESS unbinds the device and clears USER_ID, which
                            // ends with a return to the login screen.
                            if (response.body().getData().getStatus().equals("SUCCESS")) {

                                // Restarts the 24-hour window that onStart checks.
                                SPUtils.getInstance().put("KEY_USER_LOGIN_IN_TIME", System.currentTimeMillis());

                            } else {
                                UnBindUser();

                                SPUtils.getInstance().put("USER_ID", "");

                            }
                            // Any answer from the server, accepted or not, resets the offline
                            // timer, so the grace period in verifyUserInfo starts fresh at the
                            // next outage.
                            SPUtils.getInstance().put("KEY_USER_NET_ERROR_TIME", 0L);

                        }
                    }

                    @Override
                    public void onFailure(Call<LoginResp> call, Throwable t) {

                    }
                });

    }

    /**
     * Same flow as toAutoLogin, sent to UserLoginBeta when KEY_SERVER is 1.
     */
    private void toAutoLoginBeta() {

        Api.call().UserLoginBeta(new JsonParser().parse(GsonUtils.toJson(mLoginBean)).getAsJsonObject()).
                enqueue(new Callback<LoginResp>() {
                    @Override
                    public void onResponse(Call<LoginResp> call, Response<LoginResp> response) {

                        if (response.isSuccessful() && response.body() != null) {

                            if (response.body().getData().getStatus().equals("SUCCESS")) {

                                SPUtils.getInstance().put("KEY_USER_LOGIN_IN_TIME", System.currentTimeMillis());

                            } else {
                                UnBindUser();

                                SPUtils.getInstance().put("USER_ID", "");

                            }

                            SPUtils.getInstance().put("KEY_USER_NET_ERROR_TIME", 0L);

                        }
                    }

                    @Override
                    public void onFailure(Call<LoginResp> call, Throwable t) {

                    }
                });
    }

    /**
     * Offline, the first check records when the outage was seen, and a later offline check more
     * than 24 hours after that unbinds the user. Example: an outage first seen at 09:00 and still
     * present at 10:00 the next day, 25 hours later, triggers UnBindUser.
     */
    private void verifyUserInfo(Context context, String UserName) {

        if (!ConstValue.isNetworkVailable(context)) {

            Toast.makeText(context, R.string.net_error, Toast.LENGTH_SHORT).show();

            if (SPUtils.getInstance().getLong("KEY_USER_NET_ERROR_TIME", 0) == 0) {
                SPUtils.getInstance().put("KEY_USER_NET_ERROR_TIME", System.currentTimeMillis());
            } else if (!isIn24Hour(SPUtils.getInstance().getLong("KEY_USER_NET_ERROR_TIME"))) {

                // UnBindUser builds its bean synchronously before the next line clears USER_ID, so
                // the request still carries the user's id.
                UnBindUser();
                SPUtils.getInstance().put("USER_ID", "");

            }

            return;

        }
        // The password is empty: re-verification sends only the user name with the device and
        // check fields.
        getLoginBean(UserName, "");

        // A value of 1 selects the beta endpoint; any other value, including the default 0,
        // selects the normal one.
        if (SPUtils.getInstance().getInt("KEY_SERVER", 0) == 1) {
            toAutoLoginBeta();
        } else {
            toAutoLogin();
        }

    }


    /**
     * Fills the bean and signs it: the fields function_code, hardware, timestamp, user_name and
     * version are joined in that order into a query-style string, which
     * TestLogin.getLoginCheckCode turns into the check code. Each value placed in that string is
     * also set on the bean, so a change to one must be made to both.
     */
    private void getLoginBean(String UserName, String UserPM) {

        mLoginBean = new LoginBean();

        mLoginBean.setUserName(UserName);
        mLoginBean.setPassWord(UserPM);
        String hardware = ConstValue.getDeviceId(this);
        mLoginBean.setHardware(hardware);

        String mStringtmp = "function_code=aom.android.dreye.quiz" +
                "&hardware=" + hardware;
        // Seconds, not milliseconds: 1234567890123 ms becomes "1234567890".
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        mStringtmp += "&timestamp=" + timestamp;

        mLoginBean.setTimestamp(timestamp);
        mLoginBean.setFunctionCode("aom.android.dreye.quiz");

        mLoginBean.setPlatform("Android");
        // When the HamiPass check value is 1, the subscriber number is appended after a "|"; the
        // device info is not part of the signed string.
        if (ConstValue.getHamiPassChecked() == 1)
            mLoginBean.setDeviceInfo(TestLogin.SystemUtil.getSystemModel() + "|" + ConstValue.getHamiPassSubNo());
        else mLoginBean.setDeviceInfo(TestLogin.SystemUtil.getSystemModel());
        mLoginBean.setVersion("1.0.1");

        // Only the signed string uses the URL-encoded name; the bean keeps the raw name set above.
        mStringtmp += "&user_name=" + TestLogin.toUrlStr(UserName);

        mStringtmp += "&version=1.0.1";

        String checkCode = TestLogin.getLoginCheckCode(mStringtmp);
        mLoginBean.setCheckCode(checkCode);

        // The app version goes on the bean but not into the signed string.
        mLoginBean.setAppVersion(ConstValue.getAPPVersion(this));


    }

    /**
     * Reads USER_ID before the callers clear it, so the request carries the signed-in user. Its
     * check code is empty.
     */
    private void getUnbindBean() {

        mUnbindbean = new UnbindBean();
        mUnbindbean.setUserId(SPUtils.getInstance().getString("USER_ID"));
        String hardware = ConstValue.getDeviceId(this);
        mUnbindbean.setHardware(hardware);

        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        mUnbindbean.setTimestamp(timestamp);
        mUnbindbean.setFunctionCode("aom.android.dreye.quiz");

        mUnbindbean.setPlatform("Android");
        mUnbindbean.setDeviceInfo(TestLogin.SystemUtil.getSystemModel());
        mUnbindbean.setVersion("1.0.1");
        mUnbindbean.setCheckCode("");
        mUnbindbean.setAppVersion(ConstValue.getAPPVersion(this));


    }

    /**
     * LoginOut runs on a successful response or on a network failure. An error status or an empty
     * body does nothing more, leaving the user on this screen even though callers have already
     * cleared USER_ID.
     */
    private void userUnbind() {
        Api.call().UserUnbind(new JsonParser().parse(GsonUtils.toJson(mUnbindbean)).getAsJsonObject()).
                enqueue(new Callback<UnbindResp>() {
                    @Override
                    public void onResponse(Call<UnbindResp> call, Response<UnbindResp> response) {

                        if (response.isSuccessful() && response.body() != null) {

                            LoginOut();

                        }
                    }

                    @Override
                    public void onFailure(Call<UnbindResp> call, Throwable t) {

                        LoginOut();

                    }
                });

    }

    /**
     * Same flow as userUnbind, sent to UserUnbindBeta when KEY_SERVER is 1.
     */
    private void userUnbindBeta() {
        Api.call().UserUnbindBeta(new JsonParser().parse(GsonUtils.toJson(mUnbindbean)).getAsJsonObject()).
                enqueue(new Callback<UnbindResp>() {
                    @Override
                    public void onResponse(Call<UnbindResp> call, Response<UnbindResp> response) {

                        if (response.isSuccessful() && response.body() != null) {

                            LoginOut();

                        }
                    }

                    @Override
                    public void onFailure(Call<UnbindResp> call, Throwable t) {

                        LoginOut();

                    }
                });

    }


    /**
     * The bean must be built first, because both senders serialize mUnbindbean.
     */
    private void UnBindUser() {
        getUnbindBean();

        if (SPUtils.getInstance().getInt("KEY_SERVER", 0) == 1) {
            userUnbindBeta();
        } else {
            userUnbind();
        }


    }


    /**
     * NEW_TASK together with CLEAR_TASK drops this activity and the rest of the task, so Back
     * cannot return to the home screen after logout.
     */
    private void LoginOut() {

        SPUtils.getInstance().put("USER_ID", "");
        Intent intent = new Intent(this, TestLogin.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

    }

    /**
     * Runs only after the hot word arrives. The click listener reads the field when tapped, so it
     * sends the latest word.
     */
    private void initEveryWord() {

        RelativeLayout mRelWord = findViewById(R.id.layout_word);

        TextView mTxtWord = findViewById(R.id.word_everyday);
        mTxtWord.setText(mHotWord);
        mRelWord.setOnClickListener(view -> {

            Intent intent = new Intent(HomeActivity.this, DictContent.class);
            intent.putExtra("KEYWORD", mHotWord);

            startActivity(intent);

        });
    }

    /**
     * The level picks the same slot in three parallel id arrays: it shows the icon and arrow in
     * that column and greys every column above it. Example: level 2 shows them at column_3 and
     * greys columns 4 to 6; level 5 greys none.
     */
    private void initDegreeColumn() {
        int[] mColumnId = {R.id.column_1, R.id.column_2, R.id.column_3, R.id.column_4, R.id.column_5, R.id.column_6};
        int[] mDegreeId = {R.id.img_degree_1, R.id.img_degree_2, R.id.img_degree_3, R.id.img_degree_4, R.id.img_degree_5, R.id.img_degree_6};
        int[] mArrowId = {R.id.arrow_1, R.id.arrow_2, R.id.arrow_3, R.id.arrow_4, R.id.arrow_5, R.id.arrow_6};
        ImageView mImgDegree = findViewById(mDegreeId[mDegree]);
        TextView mArrow = findViewById(mArrowId[mDegree]);

        // Female and no-sex values swap in other icons; any other value keeps the layout's own
        // image.
        if (SPUtils.getInstance().getInt("USER_SEX") == ConstValue.USER_FEMALE)
            mImgDegree.setImageResource(R.drawable.user_icon_f);
        else if (SPUtils.getInstance().getInt("USER_SEX") == ConstValue.USER_NO_SEX)
            mImgDegree.setImageResource(R.drawable.user_icon_d);

        mImgDegree.setVisibility(View.VISIBLE);
        mArrow.setVisibility(View.VISIBLE);

        // Columns above the user's level are greyed out
        for (int i = mDegree + 1; i < 6; i++) {
            TextView mColumn = findViewById(mColumnId[i]);
            mColumn.setBackgroundColor(getColor(R.color.gray_5));
        }
    }

    /**
     * Each name is cut to its first 10 characters, so a 12-character name shows only its first 10.
     * The fields must be non-null, which holds because only toGetBestUser calls this after setting
     * them.
     */
    private void initHero() {

        TextView mCorrect = findViewById(R.id.txt_care);
        TextView mQuestion = findViewById(R.id.txt_answer);
        // This local TextView shadows the int field mDegree inside this method.
        TextView mDegree = findViewById(R.id.txt_degree);

        if (mCorrectKing.length() > 10) mCorrect.setText(mCorrectKing.substring(0, 10));
        else
            mCorrect.setText(mCorrectKing);

        if (mAnswerKing.length() > 10) mQuestion.setText(mAnswerKing.substring(0, 10));
        else
            mQuestion.setText(mAnswerKing);

        if (mDegreeKing.length() > 10) mDegree.setText(mDegreeKing.substring(0, 10));
        else
            mDegree.setText(mDegreeKing);

    }

    private void toGetHotWord() {

        Api.call().getHotWord(1).enqueue(new Callback<HotWordResp>() {
            @Override
            public void onResponse(Call<HotWordResp> call, Response<HotWordResp> response) {

                if (response.isSuccessful() && response.body() != null) {

                    HotWordResp HotWord = response.body();

                    // Only the first entry of the returned list is used.
                    mHotWord = HotWord.getData().get(0).getDiWord();
                    initEveryWord();

                }

            }

            @Override
            public void onFailure(Call<HotWordResp> call, Throwable t) {

            }
        });

    }

    private void toGetUserDegree() {

        // USER_ID is read when the request is built, during onCreate.
        Api.call().getUserDegree(SPUtils.getInstance().getString("USER_ID")).enqueue(new Callback<UserDegreeResp>() {
            @Override
            public void onResponse(Call<UserDegreeResp> call, Response<UserDegreeResp> response) {

                if (response.isSuccessful() && response.body() != null) {

                    UserDegreeResp userDegree = response.body();

                    // The server's level is used directly as the column index in initDegreeColumn.
                    mDegree = userDegree.getData().getUserExamLevel();
                    initDegreeColumn();

                }

            }

            @Override
            public void onFailure(Call<UserDegreeResp> call, Throwable t) {

            }
        });

    }

    private void toGetBestUser() {

        Api.call().getBestUser().enqueue(new Callback<BestUserResp>() {
            @Override
            public void onResponse(Call<BestUserResp> call, Response<BestUserResp> response) {

                if (response.isSuccessful() && response.body() != null) {

                    BestUserResp king = response.body();

                    mAnswerKing = king.getData().getMaxQuestionAnswerUser();
                    mCorrectKing = king.getData().getBestCorrectRateUser();
                    mDegreeKing = king.getData().getBestLevelScoreUser();
                    initHero();

                }

            }

            @Override
            public void onFailure(Call<BestUserResp> call, Throwable t) {


            }
        });

    }

    private void goTest() {
        // The exam mode is stored in ConstValue before the launch; toQuestionsBrowse stores the
        // browse mode instead for TestBankSelect.
        ConstValue.setExamMode(ConstValue.EXAM_MODE);
        startActivity(new Intent(this, TestSelect.class));
    }

    private void toTestCurve() {
        startActivity(new Intent(this, TestCurve.class));
    }

    private void toTestAbout() {
        startActivity(new Intent(this, TestAbout.class));
    }

    private void toTestNewWord() {
        startActivity(new Intent(this, TestNewWord.class));
    }

    private void toHintActivity() {
        Intent intent = new Intent(this, HintActivity.class);
        intent.putExtra("HINT_SUM", 21);
        startActivity(intent);
    }

    private void toPersonalCenter() {
        startActivity(new Intent(this, PersonalCenter.class));
    }

    private void toProductInformation() {
        startActivity(new Intent(this, ProductInformation.class));
    }

    private void toQuestionsBrowse() {
        ConstValue.setExamMode(ConstValue.QUESTIONS_BROWSE_MODE);
        startActivity(new Intent(this, TestBankSelect.class));
    }

    private void initDrawer() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        NavigationView navigationView = findViewById(R.id.navigation_view);
        DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
        setSupportActionBar(toolbar);
        // The two zeros are the toggle's open and close description resources; syncState then
        // matches the toolbar icon to the drawer's current state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                0, 0);
        mDrawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }


        View mHeaderView = navigationView.getHeaderView(0);

        ImageView mImgUser = mHeaderView.findViewById(R.id.user_icon);
        // Male and no-sex values swap the header icon; any other value keeps the layout's default.
        if (SPUtils.getInstance().getInt("USER_SEX") == ConstValue.USER_MALE)
            mImgUser.setImageResource(R.drawable.icon_man);
        else if (SPUtils.getInstance().getInt("USER_SEX") == ConstValue.USER_NO_SEX)
            mImgUser.setImageResource(R.drawable.icon_default);

        TextView mName = mHeaderView.findViewById(R.id.user_name);

        // On the beta server the name gets a " beta" suffix.
        if (SPUtils.getInstance().getInt("KEY_SERVER", 0) == 1) {

            String string = SPUtils.getInstance().getString("USER_NAME") + " beta";
            mName.setText(string);

        } else
            mName.setText(SPUtils.getInstance().getString("USER_NAME"));

        TextView mDate = mHeaderView.findViewById(R.id.user_date);

        // An empty date is shown as is, "HamiPass" is replaced by the hami_user text, and any
        // other value is prefixed with the string_expired text.
        if (SPUtils.getInstance().getString("USER_EXPIRE_DATE").equals(""))
            mDate.setText(SPUtils.getInstance().getString("USER_EXPIRE_DATE"));
        else if (SPUtils.getInstance().getString("USER_EXPIRE_DATE").equals("HamiPass"))
            mDate.setText(getString(R.string.hami_user));
        else
            mDate.setText(getString(R.string.string_expired) + SPUtils.getInstance().getString("USER_EXPIRE_DATE"));

        mImgUser.setOnClickListener(
                v -> {

                    toPersonalCenter();
                    mDrawerLayout.closeDrawers();

                }
        );

        // Items are matched by their title text against string resources, so a renamed title or
        // string breaks the match. Unmatched items toast their title and return false, which
        // leaves them unselected.
        navigationView.setNavigationItemSelectedListener( item ->{

            if (item.getTitle().equals(getString(R.string.menu_curve))) {

                toTestCurve();
                mDrawerLayout.closeDrawers();
                return true;

            } else if (item.getTitle().equals(getString(R.string.menu_question))) {

                toQuestionsBrowse();
                mDrawerLayout.closeDrawers();
                return true;

            }else if (item.getTitle().equals(getString(R.string.menu_note))) {

                toTestNewWord();
                mDrawerLayout.closeDrawers();
                return true;

            }else if (item.getTitle().equals(getString(R.string.menu_product))) {

                toProductInformation();
                mDrawerLayout.closeDrawers();
                return true;

            } else if (item.getTitle().equals(getString(R.string.menu_help))) {

                toHintActivity();
                mDrawerLayout.closeDrawers();
                return true;
            } else if (item.getTitle().equals(getString(R.string.menu_about))) {

                toTestAbout();
                mDrawerLayout.closeDrawers();
                return true;
            }

            Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_LONG).show();

            return false;
        });

    }

}
