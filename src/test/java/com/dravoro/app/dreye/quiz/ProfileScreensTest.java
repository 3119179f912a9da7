/*
 * Checks three profile screens against the signed-in user's data: the personal center's fields and
 * its confirmed logout, the product list with its header rows, and the version on the about
 * screen. text reads a TextView's text by id under any root view. Logout must start TestLogin as a
 * new task that clears the old one, and must empty the stored user id.
 */
package com.dravoro.app.dreye.quiz;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;

import org.junit.Test;

public class ProfileScreensTest extends AppTestBase {

    private static String text(View parent, int id) {
        // The cast is unchecked, so an id that does not belong to a TextView fails with a
        // ClassCastException.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void personalCenterShowsProfileAndLogsOutAfterConfirming() {
        signIn("amy", "amy123");
        PersonalCenter center = open(PersonalCenter.class);
        View root = center.getWindow().getDecorView();
        assertEquals("amy", text(root, R.id.user_account));
        assertEquals(center.getString(R.string.string_female), text(root, R.id.user_sex));
        assertEquals("amy@mail.example", text(root, R.id.user_email));
        // The expiry line is the label string followed directly by the date, with nothing in
        // between.
        assertEquals(center.getString(R.string.string_expired) + "2099-12-31", text(root, R.id.expired_date));

        center.findViewById(R.id.login_out).performClick();
        assertEquals(center.getString(R.string.login_out_alert), dialogMessage());
        // The logout goes ahead only after OK is tapped in the confirmation dialog.
        clickDialog(R.id.alert_ok);
        Intent login = nextStarted(center);
        assertEquals(TestLogin.class.getName(), login.getComponent().getClassName());
        // The flags must be exactly these two and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertEquals("", SPUtils.getInstance().getString("USER_ID"));
    }

    @Test
    public void productsAreGroupedUnderHeaderRows() {
        signIn("amy", "amy123");
        ListView list = open(ProductInformation.class).findViewById(R.id.product_list);
        // The adapter is set only once the product request has been answered, so the test waits
        // for it.
        idleUntil(() -> list.getAdapter() != null);
        // amy's products in stubs/server/data/products.json; one entry is a header row
        String[][] rows = {{"行動版"}, {"英語測驗 Android 版", "QZA-1001-7H2K", "2099-12-31"},
                {"發音練習加值包", "PRN-1001-4M8Q", "2099-12-31"}, {"電腦版"}, {"英文字典 單機版", "DIC-1001-9X3T", "2099-12-31"}};
        ListAdapter adapter = list.getAdapter();
        assertEquals(rows.length, adapter.getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = adapter.getView(i, null, list);
            // A row with one element is a header, which is disabled and shows its text in
            // product_title. A row with three elements is an enabled product with its name, serial
            // and date.
            assertEquals(rows[i].length > 1, adapter.isEnabled(i));
            if (rows[i].length == 1) {
                assertEquals(rows[i][0], text(row, R.id.product_title));
            } else {
                assertEquals(rows[i][0], text(row, R.id.product_name));
                assertEquals(rows[i][1], text(row, R.id.product_serial));
                assertEquals(rows[i][2], text(row, R.id.product_date));
            }
        }
    }

    @Test
    public void aboutShowsTheVersion() {
        assertEquals("V1.0.1", text(open(TestAbout.class).getWindow().getDecorView(), R.id.TextViewAboutVersion));
    }
}
