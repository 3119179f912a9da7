/*
 * Tests the login screen by typing into its user and password fields and tapping login, then
 * checking the alert, toast, stored preferences or next activity. A successful sign-in stores the
 * profile through SPUtils; failures leave USER_ID empty and start nothing. Typing changeserverbeta
 * or changeserverformal with the password quiz changes KEY_SERVER instead of logging in. The
 * chosen server stays in effect for later logins in the same test.
 */
package com.dravoro.app.dreye.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 3: login, its alerts, the FA00xx codes and the server switch. */
public class LoginTest extends AppTestBase {

    /**
     * Both fields are set before the click, so each call is one complete attempt that overwrites
     * whatever was typed before.
     */
    private static void type(TestLogin login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_user)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
    }

    @Test
    public void loginReachesHomeWithTheProfileStored() {
        signIn("amy", "amy123");
        SPUtils sp = SPUtils.getInstance();
        assertEquals("1001", sp.getString("USER_ID"));
        assertEquals("amy", sp.getString("USER_NAME"));
        // The sex is stored as an int constant, not as text.
        assertEquals(ConstValue.USER_FEMALE, sp.getInt("USER_SEX"));
        assertEquals("2099-12-31", sp.getString("USER_EXPIRE_DATE"));
        assertEquals("amy@mail.example", sp.getString("USER_EMAIL"));
    }

    @Test
    public void emptyUserNameAndPasswordAlert() {
        TestLogin login = open(TestLogin.class);
        type(login, "", "amy123");
        assertEquals(login.getString(R.string.please_input_username), alert());
        type(login, "amy", "");
        assertEquals(login.getString(R.string.please_input_password), alert());
        // No next activity means that neither empty-field case got past the form.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void noNetworkAlerts() {
        network(null);
        TestLogin login = open(TestLogin.class);
        type(login, "amy", "amy123");
        assertEquals(login.getString(R.string.net_error), alert());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void eachFailureCodeShowsItsMessage() {
        TestLogin login = open(TestLogin.class);
        // Three attempts on the same screen: a wrong password, an unknown user and an expired
        // account each lead to their own message.
        type(login, "amy", "wrong");
        assertEquals(login.getString(R.string.string_fa0001), alert());
        type(login, "nobody", "nobody123");
        assertEquals(login.getString(R.string.string_fa0002), alert());
        type(login, "old", "old123"); // expired account refused
        assertEquals(login.getString(R.string.string_fa0003), alert());
        assertNull(shadowOf(login).getNextStartedActivity());
        // No failed attempt stores a user id; SPUtils returns an empty string for a missing key.
        assertEquals("", SPUtils.getInstance().getString("USER_ID"));
    }

    @Test
    public void serverErrorOnEitherServerClosesTheLoaderWithAMessage() {
        // Every server reply fails with status 500 for the rest of this test, which covers both
        // server settings below.
        server.setFailStatus(500);
        TestLogin login = open(TestLogin.class);
        type(login, "amy", "amy123");
        idleUntil(() -> login.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        // This is checked after the toast appears, so the loader has already had its chance to
        // close.
        assertFalse(dialog().isShowing()); // the loading dialog
        // Switches to the beta server, then repeats the login so the same failure is seen there
        // too.
        type(login, "changeserverbeta", "quiz");
        type(login, "amy", "amy123");
        idleUntil(() -> login.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog().isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void serverSwitchUserNames() {
        TestLogin login = open(TestLogin.class);
        type(login, "changeserverbeta", "quiz");
        // The default of 0 makes a missing key fail this check, so 1 must really have been stored.
        assertEquals(1, SPUtils.getInstance().getInt("KEY_SERVER", 0));
        assertEquals(login.getString(R.string.change_beta_ok), ShadowToast.getTextOfLatestToast());
        // Both fields are cleared after a switch.
        assertEquals("", ((EditText) login.findViewById(R.id.login_user)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.login_password)).getText().toString());

        type(login, "amy", "amy123");
        HomeActivity home = open(nextStarted(login));
        TextView name = ((NavigationView) home.findViewById(R.id.navigation_view)).getHeaderView(0).findViewById(R.id.user_name);
        // The display name differs on the beta server, which shows that the login went to the
        // switched server.
        assertEquals("amy beta", name.getText().toString());

        // A new login screen switches back; here the default of 1 makes a missing key fail, so 0
        // must really be stored.
        type(open(TestLogin.class), "changeserverformal", "quiz");
        assertEquals(0, SPUtils.getInstance().getInt("KEY_SERVER", 1));
    }
}
