/*
 * Tests the statistics curve screen and the new-words screen. The first curve test records one
 * practice answer so that the server's statistics change. It then reads those statistics straight
 * from the API and checks that the screen's day count, average, total hours and both progress
 * rings match them. A second run under a German locale checks how the hour total is formatted. The
 * words test fakes a tap on a practice link inside the word list's WebView and checks that a
 * related test is started.
 */
package com.dravoro.app.dreye.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.blankj.utilcode.util.GsonUtils;
import com.dravoro.app.dreye.quiz.api.Api;
import com.dravoro.app.dreye.quiz.api.bean.UserStatistics;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class CurveAndWordsTest extends AppTestBase {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a grid position with no child view, using the position as the id as well, then opens
     * whatever screen that click started.
     */
    private static Activity pick(Activity grid, int position) {
        ((GridView) grid.findViewById(R.id.grid_select)).performItemClick(null, position, position);
        return open(nextStarted(grid));
    }

    /** The percentage that a progress ring draws. */
    private static String ring(Activity a, int id) {
        // Under Robolectric a bare Canvas records its draw calls, so the first drawn text is the
        // ring's label.
        Canvas canvas = new Canvas();
        a.findViewById(id).draw(canvas);
        return shadowOf(canvas).getDrawnTextEvent(0).text;
    }

    @Test
    public void curveShowsTheServersStatisticsInHours() throws Exception {
        // emma's seeded records: 1125 s of answers over two days; she practises one AI question first
        HomeActivity home = signIn("emma", "emma123");
        home.findViewById(R.id.go_test).performClick();
        Activity test = pick(pick(open(nextStarted(home)), 3), 2);
        ViewGroup pager = test.findViewById(R.id.test_viewpager);
        idleUntil(() -> pager.getChildCount() > 0);
        WebView page = (WebView) pager.getChildAt(0);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "runjs:runClickAnswer(0)");
        test.findViewById(R.id.bt_right).performClick();
        // Waiting for the button to read next_one makes sure the answer step has finished before
        // the statistics are fetched.
        idleUntil(() -> text(test, R.id.bt_right).equals(test.getString(R.string.next_one)));

        UserStatistics.DataBean s = Api.call().getUserStatistics("1006").execute().body().getData();
        TestCurve curve = open(TestCurve.class);
        idleUntil(() -> text(curve, R.id.quize_days).equals(String.valueOf(s.getDateCount())));
        // Three days: the two seeded days plus today's practice.
        assertEquals(3, s.getDateCount());
        assertEquals(String.valueOf(s.getAverageAnswerTime()), text(curve, R.id.text_average));
        // The total is shown in hours to two decimals: 1125 s / 3600 = 0.3125, shown as 0.31. The
        // added practice time leaves it at that.
        assertEquals("0.31", text(curve, R.id.text_total));
        // The rings show each rate cut to a whole number, so 66.67 would read 66%.
        assertEquals((int) s.getAnswerRate() + "%", ring(curve, R.id.answer_rate_processer));
        assertEquals((int) s.getCorrectRate() + "%", ring(curve, R.id.correct_rate_processer));
    }

    @Test
    @Config(qualifiers = "de")
    public void curveHoursInALocaleWithADecimalComma() {
        signIn("emma", "emma123");
        TestCurve curve = open(TestCurve.class);
        // Without the practice answer, only the two seeded days count.
        idleUntil(() -> text(curve, R.id.quize_days).equals("2"));
        // The total keeps a dot even in a locale whose decimal mark is a comma.
        assertEquals("0.31", text(curve, R.id.text_total)); // 1125 s
    }

    @Test
    public void newWordsPracticeLinkOpensARelatedTest() {
        signIn("amy", "amy123");
        TestNewWord words = open(TestNewWord.class);
        WebView web = words.findViewById(R.id.wv_content);
        assertEquals("http://wordbook.example/mws/userspace/newwords/newword_list_quiz.php?user=1001",
                shadowOf(web).getLastLoadedUrl());

        // A minimal request that looks like a user's tap in the main frame. Only these getters are
        // given.
        WebResourceRequest link = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://practice.example/quiz/practice?w=safety"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // Returning true means the WebView does not load the link itself. Instead the screen
        // starts a related test and fills TestAPP's test data with it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent next = nextStarted(words);
        assertEquals(TestActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ConstValue.RELATED_TEST_MODE, ConstValue.getExamMode());
        assertTrue(GsonUtils.toJson(TestAPP.getTestData()).contains("safety rules"));
    }
}
