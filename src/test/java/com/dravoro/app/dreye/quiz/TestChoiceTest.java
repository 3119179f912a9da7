/*
 * Checks the test-choice screen and the hint shown before each test, for seeded users. Each test
 * signs in, opens the choice from home, taps grid positions and checks the intent each tap starts
 * and the test data the app holds afterwards. The helpers run in a fixed order: openChoice yields
 * a TestSelect, choose taps it and returns the next started intent, and open turns that intent
 * into the TestHint that assertHint reads. The expected figures match the quiz server's answers:
 * 600 seconds for a ten-minute test (type 3), and typeId 0 for listening and 1 for reading.
 */
package com.dravoro.app.dreye.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

/** Jobs 10 and 11: the test choice and the intro before each test. */
public class TestChoiceTest extends AppTestBase {

    /** Signs in and opens the test choice by home's go-test button. */
    static TestSelect openChoice(String user, String password) {
        HomeActivity home = signIn(user, password);
        home.findViewById(R.id.go_test).performClick();
        return open(nextStarted(home));
    }

    static void tap(GridView grid, int position) {
        // The position is passed as both the item position and the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
    }

    /** Taps a choice and returns the intent of the screen it opens. */
    static Intent choose(TestSelect select, int position) {
        tap(select.findViewById(R.id.grid_select), position);
        return nextStarted(select);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void assertHint(TestHint hint, int title, String time, int text) {
        assertEquals(hint.getString(title), text(hint, R.id.text_title));
        assertEquals(time, text(hint, R.id.time_minute));
        assertEquals(hint.getString(text), text(hint, R.id.text_hint));
    }

    @Test
    public void choiceOpensEachTest() {
        TestSelect select = openChoice("amy", "amy123");
        assertEquals(ConstValue.EXAM_MODE, ConstValue.getExamMode());
        GridView grid = select.findViewById(R.id.grid_select);
        int[] names = {R.string.test_normal, R.string.test_ten_minute, R.string.test_speak, R.string.test_practice};
        // Exactly four cells in this order: normal, ten-minute, speaking, practice; the positions
        // tapped below rely on that order.
        assertEquals(names.length, grid.getChildCount());
        for (int i = 0; i < names.length; i++)
            assertEquals(select.getString(names[i]), ((TextView) grid.getChildAt(i).findViewById(R.id.txt_icon)).getText().toString());

        Intent normal = choose(select, 0);
        assertEquals(TestHint.class.getName(), normal.getComponent().getClassName());
        assertEquals(TestHint.EXAM_NORMAL, normal.getIntExtra("TEST_TYPE", 0));
        // The server's questionCount is the sum of sub-question pages over all questions served
        // for type 4, not the number of questions.
        assertEquals(14, TestAPP.getTestData().getData().getQuestionCount()); // every page of the server's questions
        assertEquals(TestHint.EXAM_TEN_MIN, choose(select, 1).getIntExtra("TEST_TYPE", 0));
        assertEquals(600, TestAPP.getTestData().getData().getTimeRequired());
        assertEquals(TestHint.EXAM_SPEAK, choose(select, 2).getIntExtra("TEST_TYPE", 0));
        assertEquals(TestBankSelect.class.getName(), choose(select, 3).getComponent().getClassName());
    }

    @Test
    public void hintShowsEachTypeAndStartsIt() {
        TestSelect select = openChoice("amy", "amy123");
        TestHint hint = open(choose(select, 0));
        assertHint(hint, R.string.test_normal, "30分鐘", R.string.hint_normal_test);
        // The mode is moved away from EXAM_MODE first, so the check after the click shows that
        // go_test itself puts it back.
        ConstValue.setExamMode(ConstValue.QUESTIONS_MODE);
        hint.findViewById(R.id.go_test).performClick();
        assertEquals(TestActivity.class.getName(), nextStarted(hint).getComponent().getClassName());
        assertEquals(ConstValue.EXAM_MODE, ConstValue.getExamMode());

        // amy has answered nothing yet, so her ten minutes are of listening
        assertHint(open(choose(select, 1)), R.string.test_ten_minute, "10分鐘", R.string.hint_listen_test);

        hint = open(choose(select, 2));
        assertEquals(hint.getString(R.string.test_speak), text(hint, R.id.text_title));
        // The speaking hint hides its time row instead of showing a duration.
        assertEquals(View.INVISIBLE, hint.findViewById(R.id.layout_time).getVisibility());
        hint.findViewById(R.id.go_test).performClick();
        assertEquals(TestSpeech.class.getName(), nextStarted(hint).getComponent().getClassName());
        assertFalse(TestAPP.getSpeechData().getData().isEmpty());
    }

    @Test
    public void tenMinuteHintOfAReadingTest() {
        // dave's seeded answers are weaker in reading, so his ten minutes are of reading
        TestHint hint = open(choose(openChoice("dave", "dave123"), 1));
        // typeId 1 is reading and 0 is listening, so the first exercise of dave's ten-minute test
        // is a reading one.
        assertEquals(1, TestAPP.getTestData().getData().getExerciseData().get(0).getTypeId());
        assertEquals(hint.getString(R.string.hint_read_test), text(hint, R.id.text_hint));
    }
}
