/*
 * Tests the registration form: the email, password and confirmation are filled in, register is
 * tapped, and the alert that follows is read. A server failure must close the loading dialog.
 * submit only fills the form and taps the button; register also returns the alert's message, so
 * several checks can be chained on one form.
 */
package com.dravoro.app.dreye.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 5: registering from the login screen once HamiPass is verified, and the form's checks. */
public class RegisterTest extends AppTestBase {

    private static void submit(HamiRegister reg, String email, String password, String confirm) {
        ((EditText) reg.findViewById(R.id.register_email)).setText(email);
        ((EditText) reg.findViewById(R.id.register_password)).setText(password);
        ((EditText) reg.findViewById(R.id.confirm_password)).setText(confirm);
        reg.findViewById(R.id.button_register).performClick();
    }

    /** Fills the form, taps register, and returns the message of the alert that follows after closing it with OK. */
    private static String register(HamiRegister reg, String email, String password, String confirm) {
        submit(reg, email, password, confirm);
        return alert();
    }

    @Test
    public void registerANewEmailFromTheLoginScreen() {
        // The server is set to report this number as rented, so the launch-time check passes and
        // registering is allowed.
        server.setHamiPassRented("0912345678");
        // Runs the start-up check once; the intent it starts is discarded.
        nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get());
        TestLogin login = open(TestLogin.class);
        login.findViewById(R.id.button_rigister).performClick();
        HamiRegister reg = open(nextStarted(login));

        assertEquals(reg.getString(R.string.register_true), register(reg, "new@mail.example", "pw1234", "pw1234"));
        // A successful registration closes the form.
        assertTrue(reg.isFinishing());

        HamiRegister again = open(HamiRegister.class);
        // Registering the same address a second time is refused as an existing user.
        assertEquals(again.getString(R.string.register_old_user), register(again, "new@mail.example", "pw1234", "pw1234"));
    }

    @Test
    public void emailAndPasswordChecks() {
        HamiRegister reg = open(HamiRegister.class);
        // Each bad input is reported by its alert, and the form stays open through all three.
        assertEquals(reg.getString(R.string.email_error), register(reg, "not-an-email", "pw1234", "pw1234"));
        assertEquals(reg.getString(R.string.password_error), register(reg, "new@mail.example", "pw1234", "pw9999"));
        // 32 characters: a well-formed address that is too long
        assertEquals(reg.getString(R.string.email_error), register(reg, "abcdefghijklmnopqrs@mail.example", "pw1234", "pw1234"));
        assertFalse(reg.isFinishing());
    }

    @Test
    public void serverErrorClosesTheLoaderWithAMessage() {
        server.setFailStatus(500);
        HamiRegister reg = open(HamiRegister.class);
        submit(reg, "new@mail.example", "pw1234", "pw1234");
        idleUntil(() -> reg.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        // The toast alone is not enough; the loader must also be gone.
        assertFalse(dialog().isShowing()); // the loading dialog
        assertFalse(reg.isFinishing());
    }
}
