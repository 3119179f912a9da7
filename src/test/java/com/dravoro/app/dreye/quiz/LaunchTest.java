/*
 * Launches MainActivity under Robolectric and checks where start-up leads and what it leaves
 * behind. The checks cover the screen started next, a result stored in shared preferences, the
 * date cached when offline, and the copies of bundled assets. Each test compares an activity's
 * fully-qualified class name with the one read from the first intent the launch starts.
 */
package com.dravoro.app.dreye.quiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.text.format.DateUtils;

import com.blankj.utilcode.util.SPUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1 (launch) and the start-up work of TestAPP (job 20). */
public class LaunchTest extends AppTestBase {

    /**
     * setup() takes the activity through create, start and resume before the class name of the
     * intent it started is read.
     */
    private static String launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return nextStarted(main).getComponent().getClassName();
    }

    @Test
    public void withoutUserTheCheckAnswersThenTheIntroOpens() {
        assertEquals(HintActivity.class.getName(), launch());
        // the HamiPass check has answered (not rented) before the intro was started
        assertEquals(16, context().getSharedPreferences("ChinaTel-HamiPass", 0).getInt("result", -99));
    }

    @Test
    public void withStoredUserHomeOpens() {
        SPUtils.getInstance().put("USER_ID", "1001");
        assertEquals(HomeActivity.class.getName(), launch());
    }

    @Test
    public void offlineTheDayIsCachedAndTheAppGoesOn() {
        network(null);
        assertEquals(HintActivity.class.getName(), launch());
        // The expected value is formatted from the current time with the date, the year and an
        // abbreviated month, so the cached string must use exactly this format and today's date.
        String today = DateUtils.formatDateTime(context(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
        assertEquals(today, ConstValue.GetHamipassCache());
    }

    @Test
    public void startUpCopiesPelviVanAssets() throws Exception {
        AssetManager am = context().getAssets();
        String[] names = am.list("PelviVan");
        // An empty asset folder would let the loop below pass without comparing anything.
        assertTrue(names.length > 0);
        for (String name : names)
            try (InputStream in = am.open("PelviVan/" + name)) {
                // Each asset must have a byte-identical copy with the same name in the app's
                // external PelviVan directory.
                File copied = new File(context().getExternalFilesDir("PelviVan"), name);
                assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copied.toPath()));
            }
    }
}
