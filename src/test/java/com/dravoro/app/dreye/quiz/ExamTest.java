/*
 * Tests the timed exam flow: starting a test from the chooser, answering pages through their
 * runjs: links, the answer sheet's cell colours and jump-back, handing in, the report's counts,
 * the upload's rates, the analysis view, and automatic hand-in when the clock runs out. The
 * helpers reach the exam's WebView pages through its private mList_viewPager field and read the
 * HTML each page was last loaded with. Answers are given by calling the page's WebViewClient with
 * a link, as a tap does. The sheet is a separate activity whose result is passed back to the exam
 * by hand with receiveResult. Time moves only when pass idles the main looper for a given span.
 */
package com.dravoro.app.dreye.quiz;

import static com.dravoro.app.dreye.quiz.TestChoiceTest.tap;
import static com.dravoro.app.dreye.quiz.TestChoiceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.List;

import com.blankj.utilcode.util.GsonUtils;
import com.dravoro.app.dreye.quiz.api.bean.TestBean;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Job 12: an exam answered, the answer sheet, hand-in, report and analysis; the time running out. */
public class ExamTest extends AppTestBase {

    /** Home → test choice → the chosen test's intro → its start: the exam screen. */
    private static TestActivity startExam(int choice) {
        return go(open(TestChoiceTest.choose(TestChoiceTest.openChoice("amy", "amy123"), choice)));
    }

    private static TestActivity go(TestHint hint) {
        hint.findViewById(R.id.go_test).performClick();
        return open(nextStarted(hint));
    }

    private static WebView page(TestActivity test, int i) {
        // Pages are kept in pager order, so i is a page index and not a question number: page 5
        // holds question 11.
        List<WebView> pages = ReflectionHelpers.getField(test, "mList_viewPager");
        return pages.get(i);
    }

    private static String html(WebView page) {
        // Pages get their HTML through loadDataWithBaseURL, so the last such call holds the
        // current content, and a reload replaces it.
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    /** Turns to page i and follows one of its links, as a tap on the page does. */
    private static void follow(TestActivity test, int i, String link) {
        ((ViewPager) test.findViewById(R.id.test_viewpager)).setCurrentItem(i, false);
        WebView page = page(test, i);
        // The link must appear quoted in the page, so a test can only follow links the page
        // actually offers.
        assertTrue(html(page).contains("\"" + link + "\""));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
    }

    private static AnswerSheet sheet(TestActivity test) {
        test.findViewById(R.id.bt_right).performClick();
        return open(nextStarted(test));
    }

    /** Hands in from the answer sheet and returns the report that follows. */
    private static TestReport handIn(TestActivity test) {
        AnswerSheet sheet = sheet(test);
        sheet.findViewById(R.id.bt_submit).performClick();
        assertEquals(sheet.getString(R.string.sheet_submit_alert), dialogMessage());
        clickDialog(R.id.alert_ok);
        assertTrue(sheet.isFinishing());
        // The finished sheet's result is delivered to the exam screen, which then starts the
        // report.
        shadowOf(test).receiveResult(sheet.getIntent(), shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
        Intent toReport = nextStarted(test);
        // These flags clear the task, so back cannot return to the handed-in exam.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, toReport.getFlags());
        return open(toReport);
    }

    private static void assertCell(GridView cells, int i, int color) {
        ImageView state = cells.getChildAt(i).findViewById(R.id.img_state);
        // The cell's state image is a plain ColorDrawable, and its colour is compared with the
        // resolved resource colour.
        assertEquals(context().getColor(color), ((ColorDrawable) state.getDrawable()).getColor());
    }

    private static void pass(int seconds) {
        // Moves the main looper's clock forward and runs everything that falls due, which is what
        // drives the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void examAnsweredHandedInReportedAndAnalysed() {
        TestActivity test = startExam(0);
        ViewPager pager = test.findViewById(R.id.test_viewpager);
        assertEquals(TestAPP.getTestData().getData().getQuestionCount(), pager.getAdapter().getCount());
        assertEquals("29:59", text(test, R.id.count_time)); // of 30 minutes, some milliseconds gone
        pass(60);
        assertEquals("28:59", text(test, R.id.count_time));
        String reading = html(page(test, 5)); // question 11, the first reading one
        assertTrue(reading.contains("The manager asked all staff to ______ the new safety rules before Monday."));
        assertTrue(reading.contains("to reading"));

        // question 1 right, 2 wrong, 11 right and marked for check; the other 11 pages unanswered
        follow(test, 0, "runjs:runClickAnswer(2)");
        follow(test, 1, "runjs:runClickAnswer(1)");
        assertTrue(TestAPP.getListRecord().get(0).getUserUsedTime() > 0); // booked to question 1 on leaving it
        follow(test, 5, "runjs:runClickAnswer(0)");
        follow(test, 5, "runjs:runCheckQuestion()");

        AnswerSheet sheet = sheet(test);
        assertEquals(sheet.getString(R.string.sheet_time, "28:59"), text(sheet, R.id.count_time));
        GridView cells = sheet.findViewById(R.id.grid_sheet);
        // Fourteen cells, one per page: 3 answered and 11 not.
        assertEquals(14, cells.getChildCount());
        // Answered cells are green whether the answer was right or wrong, and unanswered cells are
        // gray. The cell marked for check is orange even though it has an answer.
        assertCell(cells, 0, android.R.color.holo_green_dark);
        assertCell(cells, 1, android.R.color.holo_green_dark);
        assertCell(cells, 2, android.R.color.darker_gray);
        assertCell(cells, 5, android.R.color.holo_orange_dark);
        tap(cells, 9);
        // Tapping a cell finishes the sheet with result code 2 and the cell's position as a string
        // in TestNo. The exam then turns the pager to that page.
        assertEquals(2, shadowOf(sheet).getResultCode());
        assertEquals("9", shadowOf(sheet).getResultIntent().getStringExtra("TestNo"));
        shadowOf(test).receiveResult(sheet.getIntent(), 2, shadowOf(sheet).getResultIntent());
        assertEquals(9, pager.getCurrentItem());

        TestReport report = handIn(test);
        // 2 of the 3 answers right, 3 of the 14 pages answered, over both exercises
        JsonObject upload = server.lastRequest("/api/test/upload");
        // Rates are percentages to two decimals: correct is 2/3 = 66.666…, giving 66.67, and
        // answered is 3/14 = 21.428…, giving 21.43.
        assertEquals(66.67, upload.get("correctRate").getAsDouble(), 0);
        assertEquals(21.43, upload.get("answerRate").getAsDouble(), 0);
        assertEquals(report.getString(R.string.report_right, 2), text(report, R.id.text_right));
        assertEquals(report.getString(R.string.report_wrong, 1), text(report, R.id.text_wrong));
        assertEquals(report.getString(R.string.report_not_done, 11), text(report, R.id.text_not_done));

        // Report position 1 is question 2. Opening it sets the analysis mode and starts on that
        // page.
        tap(report.findViewById(R.id.grid_report), 1);
        Intent toAnalysis = nextStarted(report);
        assertEquals(ConstValue.EXAM_ANALYZE_MODE, ConstValue.getExamMode());
        TestActivity analysis = open(toAnalysis);
        assertEquals(1, ((ViewPager) analysis.findViewById(R.id.test_viewpager)).getCurrentItem());
        String analysed = html(page(analysis, 1)); // question 2: right answer A, amy's B
        // Highlights count from 1 while answer links count from 0. runClickAnswer(1) chose B, so
        // it shows as HighlightErrorAnswer(2), and the right answer A shows as
        // HighlightRightAnswer(1).
        assertTrue(analysed.contains("HighlightRightAnswer(1);"));
        assertTrue(analysed.contains("HighlightErrorAnswer(2);"));

        // the upload reached the server: question 2 is now in amy's wrong-question bank
        TestBankSelect bank = open(TestBankSelect.class);
        // Position 0 loads that bank into TestAPP's test data, which is read back directly without
        // opening the next screen.
        tap(bank.findViewById(R.id.grid_select), 0);
        nextStarted(bank);
        assertEquals(2, TestAPP.getTestData().getData().getExerciseData().get(0).getQuestionData().get(0).getQuestionNo());
    }

    @Test
    public void timeRunningOutOnTheQuestionPageHandsIn() {
        TestActivity test = startExam(1); // ten minutes of listening
        follow(test, 0, "runjs:runClickAnswer(2)");
        // After exactly ten minutes the clock reaches zero, and a hand-in dialog counts down from
        // 5 s before any screen starts.
        pass(600);
        assertEquals(test.getString(R.string.submit_hint), dialogMessage());
        assertEquals("5s", ((TextView) dialog().findViewById(R.id.alert_time)).getText().toString().trim());
        assertNull(shadowOf(test).getNextStartedActivity());
        // Six more seconds outlast the countdown, so the exam hands in and starts the report by
        // itself.
        pass(6);
        TestReport report = open(nextStarted(test));
        assertEquals(report.getString(R.string.report_right, 1), text(report, R.id.text_right));
        Object upload = ReflectionHelpers.getField(test, "mUploadData");
        // The upload body is read from the exam's field: 1 of 1 answers right gives 100.0, and 1
        // of 5 pages answered gives 20.0.
        assertEquals(100.0, ReflectionHelpers.<Double>getField(upload, "correctRate"), 0);
        assertEquals(20.0, ReflectionHelpers.<Double>getField(upload, "answerRate"), 0);
        assertEquals(report.getString(R.string.report_time, "10:00"), text(report, R.id.text_time));
    }

    @Test
    public void timeRunningOutOnTheAnswerSheetHandsIn() {
        TestActivity test = startExam(1);
        AnswerSheet sheet = sheet(test);
        pass(600);
        // With the sheet on top, the timeout closes the sheet, and its result makes the exam hand
        // in.
        assertTrue(sheet.isFinishing());
        shadowOf(test).receiveResult(sheet.getIntent(), shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
        TestReport report = open(nextStarted(test));
        // Nothing was answered, so all 5 pages count as not done.
        assertEquals(report.getString(R.string.report_not_done, 5), text(report, R.id.text_not_done));
    }

    @Test
    public void anExerciseWithoutQuestionsAndAQuestionWithoutSubQuestionsTakeNoPage() {
        TestHint hint = open(TestChoiceTest.choose(TestChoiceTest.openChoice("amy", "amy123"), 1));
        // the ten-minute test as if the server had put both in front of its questions
        JsonObject data = new JsonParser().parse(GsonUtils.toJson(TestAPP.getTestData())).getAsJsonObject();
        JsonArray exercises = data.getAsJsonObject("data").getAsJsonArray("exerciseData");
        JsonObject first = exercises.get(0).getAsJsonObject();
        JsonObject noSubs = first.getAsJsonArray("questionData").get(0).getAsJsonObject().deepCopy();
        noSubs.add("subQuestions", new JsonArray());
        JsonArray questions = new JsonArray();
        questions.add(noSubs);
        questions.addAll(first.getAsJsonArray("questionData"));
        first.add("questionData", questions);
        JsonObject noQuestions = first.deepCopy();
        noQuestions.add("questionData", new JsonArray());
        JsonArray all = new JsonArray();
        all.add(noQuestions);
        all.addAll(exercises);
        data.getAsJsonObject("data").add("exerciseData", all);
        TestAPP.setTestData(GsonUtils.fromJson(data.toString(), TestBean.class));

        TestActivity test = go(hint);
        // There are still 5 pages, and the first is still question 1. The trailing < stops labels
        // such as Question 10 from matching.
        assertEquals(5, ((ViewPager) test.findViewById(R.id.test_viewpager)).getAdapter().getCount());
        assertTrue(html(page(test, 0)).contains("Question 1<"));
        follow(test, 0, "runjs:runClickAnswer(2)");
        TestReport report = handIn(test);
        assertEquals(report.getString(R.string.report_right, 1), text(report, R.id.text_right));
        // Of the 5 pages, 1 is right and 4 are not done, so the two empty entries add to neither
        // count.
        assertEquals(report.getString(R.string.report_not_done, 4), text(report, R.id.text_not_done));
    }
}
