/*
 * Routes the app at launch: after an optional HamiPass verification it opens the hint screen when
 * USER_ID is empty and the home screen otherwise. Online, it compares the current local time with
 * the saved post-service time. Inside a 10-second window it saves the new time and moves on;
 * otherwise HamipassVerify takes over with mHandler, and onCompletedListener forwards. Offline, it
 * caches today's formatted date unless HamiPass is already checked, then forwards at once.
 */
package com.dravoro.app.dreye.quiz;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dravoro.app.dreye.quiz.chinatel.Hamipass;
import com.dravoro.app.dreye.quiz.chinatel.HamipassVerify;
import com.blankj.utilcode.util.SPUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, Hamipass.HamipassTaskListener{

    Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new hamipassHandler();

        startHamipass();

    }


    /**
     * Only the upper bound is tested, so a local time earlier than the saved one also counts.
     * Example: saved 10:00:00 and now 10:00:07 gives 7000 < 10000, so true. A null saved time
     * returns false, which sends startHamipass to verification.
     */
    private static boolean whetherwithin10s(String mServiceTime) {

        String servicetime = ConstValue.getPostServiceTime();// 服务器时间
        if (servicetime == null) {
            return false;

        }
        long timesp1 = getTimeMillis(servicetime);// 服务器时间的时间戳

        long timesp2 = getTimeMillis(mServiceTime);// 本地获取的时间的时间戳

        if (timesp2 - timesp1 < 1000 * 10) {

            return true;
        } else {

            return false;
        }
    }

    /**
     * An unparseable string yields 0.
     */
    private static long getTimeMillis(String dateTime) {
        Date date = null;
        long millis = 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        try {
            date = format.parse(dateTime);
            millis = date.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millis;
    }

    private boolean bCacheVerify = false;

    private void startHamipass() {

        // A locale-formatted date with year and short month; it is passed on as the day to verify
        // or to cache.
        String CacheString = (String) DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
            bCacheVerify = true;
            SimpleDateFormat timeformat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            String str = timeformat.format(new Date());
            if (whetherwithin10s(str)) {
                ConstValue.setPostServiceTime(str);
                toNext();

            } else {

                HamipassCheck(CacheString, false);

            }


        } else {

            if (ConstValue.getHamiPassChecked() != 1)
                ConstValue.SetStartupHamiCache(CacheString);

            bCacheVerify = false;
            toNext();
        }


    }

    /**
     * finish removes the launcher, so Back from the next screen does not return here.
     */
    private void toNext(){

        if (SPUtils.getInstance().getString("USER_ID").equals("")){

            startActivity(new Intent(this, HintActivity.class));

        }else {

            startActivity(new Intent(this, HomeActivity.class));

        }
        finish();
    }

    private void HamipassCheck(String day, boolean bLocation) {

        HamipassVerify.Verify(this, this,mHandler, day, bLocation, true);

    }


    @Override
    public void onCompletedListener() {
        toNext();
    }


    /**
     * Removes the cached HamiPass entry named by the "day" string in the message's data bundle.
     */
    class hamipassHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ConstValue.RemoveHamipassCache(msg.getData().getString("day"));
        }
    }
}
