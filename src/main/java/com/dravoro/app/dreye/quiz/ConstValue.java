/*
 * App-wide constants and static state. One screen sets the exam mode and exam type, and later
 * screens read them; the class also holds one VTPelviVan instance that several screens share.
 * HamiPass status, subscriber number, service time and a set of pending days are kept in a private
 * SharedPreferences file. The static fields last only as long as the process, while the preference
 * values persist across restarts. Small helpers give network state, device id, version name and
 * screen width, and copy asset folders to disk.
 */
package com.dravoro.app.dreye.quiz;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.dravoro.app.dreye.quiz.chinatel.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import pelvivan.vtapi.VTPelviVan;

/**
 * 全域常數與狀態
 */
public class ConstValue {
    // 測驗模式
    public static final int EXAM_MODE = 0;
    /**
     * Values 0 to 5 for setExamMode; TestReport, for example, stores EXAM_ANALYZE_MODE before
     * opening TestActivity.
     */
    public static final int QUESTIONS_MODE = 1;
    public static final int QUESTIONS_BROWSE_MODE = 2;
    public static final int RELATED_TEST_MODE = 3;
    public static final int ANALYZE_MODE = 4;
    public static final int EXAM_ANALYZE_MODE = 5;

    // 題目類型（送到伺服器的 type）
    public static final int AI_QUESTIONS = 2;
    /**
     * TestSelect stores EXAM_TYPE_TEST through setExamType when the normal test is chosen.
     */
    public static final int EXAM_TYPE_TEST = 4;
    public static final int WRONG_QUESTIONS = 5;
    public static final int USER_QUESTIONS = 6;

    // 題庫請求參數
    public static final int QUESTIONS_TEST_ITEM = 0;
    public static final int QUESTIONS_TEST_SORT = 0;
    public static final int QUESTIONS_BROWSE_SORT = 1;
    public static final int QUESTIONS_TEST_COUNT = 1;
    public static final int QUESTIONS_BROWSE_COUNT = 3;
    public static final String QUESTIONS_TEST_OFFSET = "0_0";

    // 伺服器的 user_sex
    public static final int USER_NO_SEX = 0;
    public static final int USER_MALE = 1;
    public static final int USER_FEMALE = 2;

    /**
     * Plain statics that are not saved: after the process is recreated they read 0, which equals
     * EXAM_MODE.
     */
    private static int mExamMode;
    private static int mExamType;
    /**
     * TestSpeech creates one on first use and stores it here, so later screens reuse the same
     * instance.
     */
    private static VTPelviVan mVTPelviVan;

    public static int getExamMode() {
        return mExamMode;
    }

    public static void setExamMode(int mode) {
        mExamMode = mode;
    }

    public static int getExamType() {
        return mExamType;
    }

    public static void setExamType(int type) {
        mExamType = type;
    }

    public static VTPelviVan getVTPelviVan() {
        return mVTPelviVan;
    }

    public static void setVTPelviVan(VTPelviVan v) {
        mVTPelviVan = v;
    }

    // HamiPass 狀態
    private static SharedPreferences hami() {
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
        return TestAPP.getContext().getSharedPreferences("ChinaTel-HamiPass", 0);
    }

    /**
     * Writes only the result, then stamps the current time through setPostServiceTime in
     * yyyy-MM-dd hh:mm:ss form.
     */
    public static void setHamiPassChecked(int result, String day) {
        hami().edit().putInt("result", result).apply();
        setPostServiceTime(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date()));
    }

    public static int getHamiPassChecked() {
        // Returns 1 only when the stored result equals Result.Success, otherwise 0; a result never
        // stored reads as -99 and is compared the same way.
        return hami().getInt("result", -99) == Result.Success ? 1 : 0;
    }

    public static void setHamiPassSubNo(String subNo) {
        hami().edit().putString("subNo", subNo).apply();
    }

    public static String getHamiPassSubNo() {
        return hami().getString("subNo", "");
    }

    public static void setPostServiceTime(String time) {
        hami().edit().putString("time", time).apply();
    }

    public static String getPostServiceTime() {
        // Returns null when never set, unlike getHamiPassSubNo, which falls back to an empty
        // string.
        return hami().getString("time", null);
    }

    // 尚待認證的日期
    public static void SetStartupHamiCache(String day) {
        // The set returned by getStringSet must not be changed in place, so a copy is edited and
        // written back; adding a day already present changes nothing.
        Set<String> days = new HashSet<>(hami().getStringSet("cache", new HashSet<>()));
        days.add(day);
        hami().edit().putStringSet("cache", days).apply();
    }

    public static String GetHamipassCache() {
        Set<String> days = hami().getStringSet("cache", new HashSet<>());
        // HashSet has no order, so any one pending day may come back; null when none is pending.
        return days.isEmpty() ? null : days.iterator().next();
    }

    public static void RemoveHamipassCache(String day) {
        Set<String> days = new HashSet<>(hami().getStringSet("cache", new HashSet<>()));
        days.remove(day);
        hami().edit().putStringSet("cache", days).apply();
    }

    public static boolean isNetworkVailable(Context context) {
        // True only when there is an active network and it reports itself available; no active
        // network gives false.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns an empty string if this package's info cannot be found.
     */
    public static String getAPPVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // 題目頁圖片的寬度（CSS px，留一點邊）
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Divides by density to get dp, then subtracts 20 for a margin: 1080 px at density 3.0
        // gives 360 - 20 = 340.
        return (int) (dm.widthPixels / dm.density) - 20;
    }

    // 複製 assets 目錄（含子目錄）到 destDir
    public static boolean copyAllAssetsInDir(Context context, String assetDir, String destDir, boolean overwrite) throws IOException {
        // Recursive copy: returns false as soon as a destination folder cannot be created, while
        // IOException from listing, opening or writing is thrown to the caller.
        AssetManager am = context.getAssets();
        File dir = new File(destDir);
        if (!dir.isDirectory() && !dir.mkdirs())
            return false;
        for (String name : am.list(assetDir)) {
            String src = assetDir + "/" + name;
            File dest = new File(dir, name);
            // An entry that lists children of its own is copied as a folder by recursion; any
            // other entry is copied as a file.
            if (am.list(src).length > 0) {
                if (!copyAllAssetsInDir(context, src, dest.getPath(), overwrite))
                    return false;
            } else if (overwrite || !dest.exists()) {
                dest.getParentFile().mkdirs();
                try (InputStream in = am.open(src); OutputStream out = new FileOutputStream(dest)) {
                    byte[] buf = new byte[8192];
                    int n;
                    // Copies in 8 KB chunks; try-with-resources closes both streams even if a read
                    // or write throws.
                    while ((n = in.read(buf)) > 0)
                        out.write(buf, 0, n);
                }
            }
        }
        return true;
    }
}
