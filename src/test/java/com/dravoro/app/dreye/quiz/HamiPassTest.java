package com.dravoro.app.dreye.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 4: the HamiPass check on mobile data (Hamipass) and on wifi (HamiImsi), and its day cache. */
public class HamiPassTest extends AppTestBase {

    private static String day(long millis) {
        // Day key of the cache: the same format must be used when writing and when checking.
        return DateUtils.formatDateTime(context(), millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /** Launches the app, which runs the check; returns the register button's visibility on the login screen. */
    private static int checkAtLaunch() {
        // Today is cached so the launch check has a day to process and remove.
        ConstValue.SetStartupHamiCache(day(System.currentTimeMillis()));
        nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertNull(ConstValue.GetHamipassCache()); // the handler removed the day
        return open(TestLogin.class).findViewById(R.id.button_rigister).getVisibility();
    }

    private static int storedResult() {
        // -99 tells "never stored" apart from any stored result.
        return context().getSharedPreferences("ChinaTel-HamiPass", 0).getInt("result", -99);
    }

    @Test
    public void mobileNotRented() {
        assertEquals(View.GONE, checkAtLaunch());
        // 16 is stored for a line that is not rented, and the checked flag stays 0.
        assertEquals(16, storedResult());
        assertEquals(0, ConstValue.getHamiPassChecked());
    }

    @Test
    public void mobileRented() {
        server.setHamiPassRented("0912345678");
        assertEquals(View.VISIBLE, checkAtLaunch());
        assertEquals(0, storedResult());
        assertEquals("0912345678", ConstValue.getHamiPassSubNo());
    }

    @Test
    public void wifiRentedPassesTheMacCheck() {
        network("WIFI");
        // The wifi path needs a subscriber id and the READ_PHONE_STATE permission.
        shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("466921234567890");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        server.setHamiPassRented("0912345678");
        assertEquals(View.VISIBLE, checkAtLaunch());
        assertEquals(0, storedResult());
        assertEquals("0912345678", ConstValue.getHamiPassSubNo());
    }

    @Test
    public void resultCodesAndTheDayCache() {
        // days cached while offline: the login screen checks each once the network is back
        ConstValue.SetStartupHamiCache(day(System.currentTimeMillis() - 86_400_000L));
        ConstValue.SetStartupHamiCache(day(System.currentTimeMillis()));
        open(TestLogin.class);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> ConstValue.GetHamipassCache() == null);
        assertEquals(16, storedResult()); // not rented: not checked
        assertEquals(0, ConstValue.getHamiPassChecked());

        // a check stored just now: a launch within 10 seconds skips it and goes on at once
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertNotNull(shadowOf(main).getNextStartedActivity());
    }
}
