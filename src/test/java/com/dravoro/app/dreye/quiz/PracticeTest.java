/*
 * Tests practice mode from the question-bank grid and provides helpers that other tests share.
 * page, html and click reach into a TestActivity's list of WebViews: they read the HTML last
 * loaded into a page, or follow a link through the page's WebViewClient as a tap would. The main
 * test answers a question wrongly, checks the analysis view, toggles the star three times, moves
 * to the next question, and then reopens the wrong-question bank and the own bank. question()
 * reads the first question of the first exercise from TestAPP's current data, so it reflects
 * whichever bank was loaded last.
 */
package com.dravoro.app.dreye.quiz;

import static com.dravoro.app.dreye.quiz.TestChoiceTest.tap;
import static com.dravoro.app.dreye.quiz.TestChoiceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.GridView;

import com.dravoro.app.dreye.quiz.api.bean.TestBean;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 13: practice from the question banks (analyse, star, next) and the empty banks. */
public class PracticeTest extends AppTestBase {

    static WebView page(TestActivity test, int i) {
        // Reads the private field mList_viewPager by name, so renaming that field breaks every
        // test that uses these helpers.
        List<WebView> pages = ReflectionHelpers.getField(test, "mList_viewPager");
        return pages.get(i);
    }

    static String html(TestActivity test, int i) {
        // Returns only the data of the most recent loadDataWithBaseURL, so after the page is
        // re-rendered it shows the new view, such as the analysis page.
        return shadowOf(page(test, i)).getLastLoadDataWithBaseURL().data;
    }

    /** Follows a link of page i, as a tap on the page does. */
    static void click(TestActivity test, int i, String link) {
        // Calls shouldOverrideUrlLoading directly, so the app's handling of runjs: and searchurl:
        // links runs without any real navigation.
        shadowOf(page(test, i)).getWebViewClient().shouldOverrideUrlLoading(page(test, i), link);
    }

    private static TestBean.DataBean.ExerciseDataBean.QuestionDataBean question() {
        // Always takes the first entry at each level, so the result changes whenever new test data
        // is loaded.
        return TestAPP.getTestData().getData().getExerciseData().get(0).getQuestionData().get(0);
    }

    @Test
    public void practiseAnalyseStarAndNext() {
        TestBankSelect bank = open(TestChoiceTest.choose(TestChoiceTest.openChoice("amy", "amy123"), 3));
        GridView grid = bank.findViewById(R.id.grid_select);
        // There are three cells: the wrong-question bank, the own bank and the AI set, in the
        // order the taps below use them.
        assertEquals(3, grid.getChildCount());
        tap(grid, 2); // the AI set: question 1 for a new user
        TestActivity test = open(nextStarted(bank));
        assertEquals(ConstValue.QUESTIONS_MODE, ConstValue.getExamMode());
        assertTrue(html(test, 0).contains("The number twelve."));
        click(test, 0, "runjs:runClickAnswer(0)"); // wrong: "The number twelve." (2) is right
        // In questions mode bt_right submits the answer; the mode becomes ANALYZE_MODE once the
        // answer is handled.
        test.findViewById(R.id.bt_right).performClick();
        idleUntil(() -> ConstValue.getExamMode() == ConstValue.ANALYZE_MODE);
        String analysis = html(test, 0);
        // The analysis script marks both the right choice and the wrong one that was picked.
        assertTrue(analysis.contains("HighlightRightAnswer(3);") && analysis.contains("HighlightErrorAnswer(1);"));
        assertTrue(analysis.contains("男子說十二號公車停在博物館正前方。") && analysis.contains("\u2606"));
        assertEquals(test.getString(R.string.next_one), text(test, R.id.bt_right));

        click(test, 0, "runjs:runClickStar()");
        // Each star tap flips getIsUserOwn between 1 and 0 in the loaded data, so each wait checks
        // that one toggle has been applied.
        idleUntil(() -> question().getSubQuestions().get(0).getIsUserOwn() == 1);
        click(test, 0, "runjs:runClickStar()"); // a second tap takes it out, a third saves it again
        idleUntil(() -> question().getSubQuestions().get(0).getIsUserOwn() == 0);
        click(test, 0, "runjs:runClickStar()");
        idleUntil(() -> question().getSubQuestions().get(0).getIsUserOwn() == 1);
        // In analyse mode the same button means next and returns to questions mode on question 2.
        test.findViewById(R.id.bt_right).performClick();
        idleUntil(() -> ConstValue.getExamMode() == ConstValue.QUESTIONS_MODE);
        assertTrue(html(test, 0).contains("Coming on Saturday.")); // question 2
        assertEquals(test.getString(R.string.text_analyze), text(test, R.id.bt_right));

        // the wrong answer put question 1 in the wrong-question bank, the star in the own bank
        for (int cell = 0; cell < 2; cell++) {
            // Each tap loads its bank into TestAPP's data, so question() then reads that bank's
            // first question.
            tap(grid, cell);
            nextStarted(bank);
            assertEquals(1, question().getQuestionNo());
        }
    }

    @Test
    public void emptyBanksAlert() {
        signIn("amy", "amy123"); // nothing answered or saved yet
        // The bank screen is opened directly, so the mode is set here first.
        ConstValue.setExamMode(ConstValue.EXAM_MODE);
        TestBankSelect bank = open(TestBankSelect.class);
        GridView grid = bank.findViewById(R.id.grid_select);
        tap(grid, 0);
        assertEquals(bank.getString(R.string.wrongquestions_null), alert());
        tap(grid, 1);
        assertEquals(bank.getString(R.string.myquestions_null), alert());
        // Neither empty bank opens a test.
        assertNull(shadowOf(bank).getNextStartedActivity());
    }

    @Test
    public void serverErrorOnTheBankAndTheAISetClosesTheLoaderWithAMessage() {
        signIn("amy", "amy123");
        ConstValue.setExamMode(ConstValue.EXAM_MODE);
        TestBankSelect bank = open(TestBankSelect.class);
        GridView grid = bank.findViewById(R.id.grid_select);
        // The failure is switched on after the screen has opened, so only the requests made by the
        // taps fail.
        server.setFailStatus(500);
        for (int cell : new int[]{0, 2}) { // the wrong-question bank, the AI set
            // Clearing the last toast keeps the wait for the second cell from being met by the
            // first cell's message.
            ShadowToast.reset();
            tap(grid, cell);
            idleUntil(() -> bank.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(dialog().isShowing()); // the loading dialog
        }
        assertNull(shadowOf(bank).getNextStartedActivity());
    }
}
