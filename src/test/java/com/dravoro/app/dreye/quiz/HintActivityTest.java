/*
 * Tests HintActivity in its two uses: the six-page intro, opened without extras, and the help,
 * opened with HINT_SUM set to 21. Both show one dot per page. A drag released on the intro's last
 * page, or back on the intro, starts the login screen and finishes the activity, while back on the
 * help only finishes it.
 */
package com.dravoro.app.dreye.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

/** Job 2: the intro tour and the 21-page help. */
public class HintActivityTest extends AppTestBase {

    private static void back(HintActivity hint) {
        // Calls onKeyDown directly with a back key-down event, as a press of the back key reaches
        // the activity.
        hint.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void sixPagesWithDotsAndSwipingPastTheLastOpensLogin() {
        HintActivity hint = open(HintActivity.class);
        ViewPager pager = hint.findViewById(R.id.hint_view_pager);
        LinearLayout dots = hint.findViewById(R.id.hint_linear);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(6, dots.getChildCount());
        // The enabled dot marks the current page.
        assertTrue(dots.getChildAt(0).isEnabled());

        pager.setCurrentItem(5, false);
        assertFalse(dots.getChildAt(0).isEnabled());
        assertTrue(dots.getChildAt(5).isEnabled());
        // Reaching the last page does not leave the intro; only a drag made there does.
        assertNull(shadowOf(hint).getNextStartedActivity());

        // a drag on the last page that does not move it: DRAGGING, then IDLE
        pager.beginFakeDrag();
        pager.endFakeDrag();
        // Runs the work the listener posted, so the start of the login screen gets recorded.
        idle();
        assertEquals(TestLogin.class.getName(), shadowOf(hint).getNextStartedActivity().getComponent().getClassName());
        assertTrue(hint.isFinishing());
    }

    @Test
    public void backOpensLoginFromTheIntroButOnlyClosesTheHelp() {
        HintActivity intro = open(HintActivity.class);
        back(intro);
        assertEquals(TestLogin.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());

        HintActivity help = open(new Intent(context(), HintActivity.class).putExtra("HINT_SUM", 21));
        assertEquals(21, ((ViewPager) help.findViewById(R.id.hint_view_pager)).getAdapter().getCount());
        assertEquals(21, ((LinearLayout) help.findViewById(R.id.hint_linear)).getChildCount());
        back(help);
        assertTrue(help.isFinishing());
        assertNull(shadowOf(help).getNextStartedActivity());
    }
}
