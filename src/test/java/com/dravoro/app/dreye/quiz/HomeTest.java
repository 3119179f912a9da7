/*
 * Tests the home screen and the login-expiry handling behind it. The first test fetches the daily
 * word, the user's level and the top users from the API itself, and waits until the home screen
 * shows the same values. It then checks the level bars, the word link, the drawer header and the
 * screen each drawer item opens. The other two tests age the stored login time by more than a day.
 * Online, opening home logs in again, until the device is unbound. Offline, it records the time of
 * the network error, then unbinds once that time is also over a day old.
 */
package com.dravoro.app.dreye.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.blankj.utilcode.util.SPUtils;
import com.dravoro.app.dreye.quiz.api.Api;
import com.dravoro.app.dreye.quiz.api.bean.BestUserResp;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import org.junit.Test;

public class HomeTest extends AppTestBase {

    /**
     * 25 hours, just past a day, so a time set this far back counts as stale.
     */
    private static final long DAY_AGO = 25 * 3600 * 1000L;

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View view(HomeActivity home, String id) {
        // Ids such as img_degree_3 are built at runtime and looked up by their names.
        return home.findViewById(home.getResources().getIdentifier(id, "id", home.getPackageName()));
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void homeShowsWordLevelTopUsersAndDrawer() throws Exception {
        HomeActivity home = signIn("amy", "amy123");
        View root = home.getWindow().getDecorView();
        String word = Api.call().getHotWord(1).execute().body().getData().get(0).getDiWord();
        int level = Api.call().getUserDegree("1001").execute().body().getData().getUserExamLevel();
        BestUserResp.DataBean best = Api.call().getBestUser().execute().body().getData();
        // The home data arrives asynchronously, so the check waits until the word, the best-level
        // user and the level image are all shown.
        idleUntil(() -> text(root, R.id.word_everyday).equals(word) && text(root, R.id.txt_degree).equals(best.getBestLevelScoreUser())
                && view(home, "img_degree_" + (level + 1)).getVisibility() == View.VISIBLE);
        assertEquals(best.getBestCorrectRateUser(), text(root, R.id.txt_care));
        assertEquals(best.getMaxQuestionAnswerUser(), text(root, R.id.txt_answer));
        for (int i = 1; i <= 6; i++) {
            // Only the image one above the level shows, so level 2 shows img_degree_3. The columns
            // beyond that, 4 to 6, are gray_5, and the others are not.
            assertEquals(i == level + 1 ? View.VISIBLE : View.INVISIBLE, view(home, "img_degree_" + i).getVisibility());
            int colour = ((ColorDrawable) view(home, "column_" + i).getBackground()).getColor();
            assertEquals(i > level + 1, colour == home.getColor(R.color.gray_5));
        }

        home.findViewById(R.id.layout_word).performClick();
        Intent dict = nextStarted(home);
        assertOpens(DictContent.class, dict);
        assertEquals(word, dict.getStringExtra("KEYWORD"));

        NavigationView nav = home.findViewById(R.id.navigation_view);
        View header = nav.getHeaderView(0);
        assertEquals("amy", text(header, R.id.user_name));
        // The header shows the expiry label followed by the account's end date.
        assertEquals(home.getString(R.string.string_expired) + "2099-12-31", text(header, R.id.user_date));
        header.findViewById(R.id.user_icon).performClick();
        assertOpens(PersonalCenter.class, nextStarted(home));

        Class<?>[] screens = {TestCurve.class, TestBankSelect.class, TestNewWord.class, ProductInformation.class,
                HintActivity.class, TestAbout.class};
        // Drawer items are checked in menu order. Each one starts its screen, the bank item sets
        // browse mode, and the help is asked for 21 pages.
        for (int i = 0; i < screens.length; i++) {
            ((MenuBuilder) nav.getMenu()).performItemAction(nav.getMenu().getItem(i), 0);
            Intent next = nextStarted(home);
            assertOpens(screens[i], next);
            if (screens[i] == TestBankSelect.class) assertEquals(ConstValue.QUESTIONS_BROWSE_MODE, ConstValue.getExamMode());
            if (screens[i] == HintActivity.class) assertEquals(21, next.getIntExtra("HINT_SUM", 0));
        }
    }

    @Test
    public void staleLoginRelogsOnTheBoundDeviceAndAFailedReloginReturnsToLogin() throws Exception {
        signIn("amy", "amy123");
        SPUtils sp = SPUtils.getInstance();
        long stale = System.currentTimeMillis() - DAY_AGO;
        sp.put("KEY_USER_LOGIN_IN_TIME", stale);
        HomeActivity home = open(HomeActivity.class);
        // The stale time triggers a fresh login, which stores a newer login time, while the user
        // id and the screen stay as they were.
        idleUntil(() -> sp.getLong("KEY_USER_LOGIN_IN_TIME") > stale);
        assertEquals("1001", sp.getString("USER_ID"));
        assertNull(shadowOf(home).getNextStartedActivity());

        // the server unbinds this device, so the next re-login with the empty password fails
        JsonObject unbind = new JsonObject();
        unbind.addProperty("userId", "1001");
        unbind.addProperty("hardware", "device-0001");
        // The unbind goes through the API directly, outside the app's screens.
        Api.call().UserUnbind(unbind).execute();
        sp.put("KEY_USER_LOGIN_IN_TIME", stale);
        assertReturnsToLogin(open(HomeActivity.class));
        assertEquals("1001", server.lastRequest("/api/user/unbind").get("userId").getAsString());
    }

    @Test
    public void offlineStaleStartWaitsADayThenUnbindsToLogin() {
        signIn("amy", "amy123");
        SPUtils sp = SPUtils.getInstance();
        long stale = System.currentTimeMillis() - DAY_AGO;
        sp.put("KEY_USER_LOGIN_IN_TIME", stale);
        network(null);
        HomeActivity home = open(HomeActivity.class);
        idle();
        // Offline, home keeps the user signed in and starts the grace period by storing the time
        // of the network error.
        assertTrue("offline grace period not started", sp.getLong("KEY_USER_NET_ERROR_TIME") > stale);
        assertEquals("1001", sp.getString("USER_ID"));
        assertNull(shadowOf(home).getNextStartedActivity());

        // Ageing the error time past a day makes the next start unbind the device and sign out.
        sp.put("KEY_USER_NET_ERROR_TIME", stale);
        assertReturnsToLogin(open(HomeActivity.class));
        assertEquals("1001", server.lastRequest("/api/user/unbind").get("userId").getAsString());
    }

    private static void assertReturnsToLogin(HomeActivity home) {
        Intent login = nextStarted(home);
        assertOpens(TestLogin.class, login);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        // USER_ID reads as empty, so the stored sign-in is gone.
        assertEquals("", SPUtils.getInstance().getString("USER_ID"));
    }
}
