/*
 * Tests browsing the user's own question bank, which the app shows one batch of pages at a time in
 * a ViewPager. browseOwnBank saves the given question numbers through the API, then walks from the
 * drawer through the bank chooser into the browse screen. drag fakes a finger drag that ends on
 * the current page; the screen reacts to this by loading the next or previous batch, or by
 * reporting the end. Each test reads the pages' HTML and waits on the main looper until a reload
 * has landed.
 */
package com.dravoro.app.dreye.quiz;

import static com.dravoro.app.dreye.quiz.PracticeTest.click;
import static com.dravoro.app.dreye.quiz.PracticeTest.html;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.SPUtils;
import com.dravoro.app.dreye.quiz.api.Api;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Job 14: browsing the own bank in pages, paging past either end, un-starring. */
public class BrowseTest extends AppTestBase {

    /** Signs amy in, saves these questions as the star link does, and opens her bank from the drawer. */
    static TestActivity browseOwnBank(int... questionNos) throws IOException {
        HomeActivity home = signIn("amy", "amy123");
        for (int no : questionNos) {
            // Each number is sent as its own request with action 'open' and sub-question 0 only.
            // The body is written as lenient JSON with single quotes, which Gson's JsonParser
            // accepts, and USER_ID is the id that signIn stored.
            String save = "{userId:'" + SPUtils.getInstance().getString("USER_ID") + "',action:'open',"
                    + "questionData:[{questionNo:" + no + ",subQuestions:[{subQuestionsIndex:0}]}]}";
            assertTrue(Api.call().OperateUserQuestions(new JsonParser().parse(save).getAsJsonObject()).execute().isSuccessful());
        }
        NavigationView nav = home.findViewById(R.id.navigation_view);
        ((MenuBuilder) nav.getMenu()).performItemAction(nav.getMenu().getItem(1), 0); // menu_question
        // The drawer's second item starts the bank chooser. Its grid must hold exactly two
        // entries, and position 1 leads on to the browse screen.
        TestBankSelect bank = open(nextStarted(home));
        GridView grid = bank.findViewById(R.id.grid_select);
        assertEquals(2, grid.getChildCount());
        TestChoiceTest.tap(grid, 1);
        return open(nextStarted(bank));
    }

    /** Turns to the page, then drags past it as a finger does. */
    private static void drag(ViewPager pager, int page) {
        // Turning without a smooth scroll makes the page current at once. The listener list is
        // copied from the pager's private field so that the loops walk a fixed snapshot even if a
        // callback changes the list.
        pager.setCurrentItem(page, false);
        List<ViewPager.OnPageChangeListener> listeners = new ArrayList<>(ReflectionHelpers.getField(pager, "mOnPageChangeListeners"));
        // DRAGGING, a scroll at offset 0 and then IDLE together make a drag that is released
        // without leaving the page, which is what the browse screen watches for at either end.
        for (ViewPager.OnPageChangeListener l : listeners) l.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
        for (ViewPager.OnPageChangeListener l : listeners) l.onPageScrolled(page, 0, 0);
        for (ViewPager.OnPageChangeListener l : listeners) l.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        idle();
    }

    @Test
    public void browsePagesPastTheEndAndBack() throws IOException {
        TestActivity test = browseOwnBank(1, 2, 3, 11, 12);
        assertEquals(ConstValue.QUESTIONS_BROWSE_MODE, ConstValue.getExamMode());
        ViewPager pager = test.findViewById(R.id.test_viewpager);
        assertEquals(ConstValue.QUESTIONS_BROWSE_COUNT, pager.getAdapter().getCount());
        String first = html(test, 0);
        assertTrue(first.contains("Question 1") && first.contains("HighlightRightAnswer(3);"));
        assertTrue(first.contains("男子說十二號公車停在博物館正前方。"));

        // Dragging on index 2, the last page of the first batch, swaps in the next batch, which
        // holds only two pages.
        drag(pager, 2);
        idleUntil(() -> html(test, 0).contains("Question 4"));
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(html(test, 0).contains("the new safety rules") && html(test, 1).contains("Question 5"));

        // Index 1 is now the last page of the last batch, so the drag only raises the
        // last-question alert and loads nothing.
        drag(pager, 1);
        assertEquals(test.getString(R.string.last_qustion), alert());

        // Dragging on the first page goes back a batch, and the pager lands on that batch's last
        // page, index 2, not on its first.
        drag(pager, 0);
        idleUntil(() -> html(test, 0).contains("Question 1"));
        assertEquals(2, pager.getCurrentItem());
        assertTrue(html(test, 2).contains("Question 3") && html(test, 2).contains("He is waiting for some figures."));
    }

    @Test
    public void unstarringReloadsThePageWithoutTheQuestion() throws IOException {
        TestActivity test = browseOwnBank(1, 2);
        assertTrue(html(test, 0).contains("\u2605"));
        click(test, 0, "runjs:runClickStar()");
        idleUntil(() -> html(test, 0).contains("Coming on Saturday."));
        ViewPager pager = test.findViewById(R.id.test_viewpager);
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(html(test, 0).contains("Question 1"));
    }

    @Test
    public void aFailedPageLoadLetsTheUserSwipeToTheSamePageAgain() throws IOException {
        TestActivity test = browseOwnBank(1, 2, 3, 11, 12);
        ViewPager pager = test.findViewById(R.id.test_viewpager);
        server.setFailStatus(500);
        drag(pager, 2);
        idleUntil(() -> !dialog().isShowing()); // the loading dialog
        // Status 0 lets requests through again. The same drag on the same page must still load the
        // next batch, so the failed attempt did not move the screen on.
        server.setFailStatus(0);
        drag(pager, 2);
        idleUntil(() -> html(test, 0).contains("Question 4"));
        assertTrue(html(test, 0).contains("the new safety rules"));
    }
}
