/*
 * Application entry point that prepares shared state before any activity runs. It stores the
 * application context, creates an empty record list, initialises the Api client and copies bundled
 * assets to external storage. Static fields then hold the test, speech and login data that
 * activities set and read across screens. setUserInfo also writes the user's fields to SPUtils,
 * where the profile screen reads them.
 */
package com.dravoro.app.dreye.quiz;

import android.app.Application;
import android.content.Context;

import com.dravoro.app.dreye.quiz.api.Api;
import com.dravoro.app.dreye.quiz.api.bean.LoginResp;
import com.dravoro.app.dreye.quiz.api.bean.RecordBean;
import com.dravoro.app.dreye.quiz.api.bean.SpeechBean;
import com.dravoro.app.dreye.quiz.api.bean.TestBean;
import com.blankj.utilcode.util.SPUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TestAPP extends Application {
    private static Context mContext;
    /**
     * Kept in static fields, so the value lives as long as the process and is lost when the
     * process is restarted.
     */
    private static TestBean mTestData;
    private static LoginResp mUserInfo;
    private static SpeechBean mSpeechData;

    private static List<RecordBean> mListRecord;
    private static int              mTTSLoadFlag;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        mListRecord = new ArrayList<>();
        mTTSLoadFlag = 0;

        // Done here so that every later Api.call() from an activity finds the client ready.
        Api.init();

        // copy PelviVan assets to the external files dir
        try {
            // A failed copy is only logged, and startup continues without the files.
            copyVwttsFiles(mContext);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Context getContext() {
        return mContext;
    }

    public static void setTestData (TestBean t) {
        TestAPP.mTestData = t;
    }

    public static TestBean getTestData () {
        return TestAPP.mTestData;
    }

    public static void setSpeechData (SpeechBean t) {
        TestAPP.mSpeechData = t;
    }

    public static void setUserInfo (LoginResp t) {
        TestAPP.mUserInfo = t;
        // Expects t and its nested result to be non-null. Each field goes to the SPUtils key that
        // PersonalCenter reads, and USER_ID is the key that LoginOut blanks.
        SPUtils.getInstance().put("USER_ID", TestAPP.mUserInfo.getData().getResult().getUserId());
        SPUtils.getInstance().put("USER_SEX", TestAPP.mUserInfo.getData().getResult().getUserSex());
        SPUtils.getInstance().put("USER_EXPIRE_DATE", TestAPP.mUserInfo.getData().getResult().getExpireDate());
        SPUtils.getInstance().put("USER_EMAIL", TestAPP.mUserInfo.getData().getResult().getUserEmail());
        SPUtils.getInstance().put("USER_NAME", TestAPP.mUserInfo.getData().getResult().getUserName());
    }


    public static SpeechBean getSpeechData () {
        return TestAPP.mSpeechData;
    }

    /**
     * Returns the shared list itself, so a change made by one caller is seen by every screen.
     */
    public static List<RecordBean> getListRecord() {
        return mListRecord;
    }

    public boolean copyVwttsFiles(Context context) throws IOException {
        // Copies the PelviVan assets folder into the app's external files dir, overwriting the
        // files already there.
        return ConstValue.copyAllAssetsInDir(context, "PelviVan", context.getExternalFilesDir("PelviVan").getAbsolutePath(),true);
    }
}
