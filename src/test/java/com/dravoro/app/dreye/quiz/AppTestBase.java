package com.dravoro.app.dreye.quiz;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import com.blankj.utilcode.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stub.QuizServer;

/**
 * Runs the app as a phone would: the quiz server stand-in reached through the proxy setting, a
 * device id, and an active mobile network whose type name the app reads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected QuizServer server;

    @Before
    public void startServer() throws Exception {
        server = QuizServer.start();
        setUpDevice();
        // SPUtils keeps the first test's preferences for the whole JVM: start each test signed out
        SPUtils.getInstance().clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void setUpDevice() {
        // A fixed ANDROID_ID, so every test runs as the same device.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "device-0001");
        network("MOBILE");
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** "MOBILE" or "WIFI" connects that network; null takes the phone offline. */
    static void network(String typeName) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (typeName != null) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    typeName.equals("WIFI") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0,
                    true, NetworkInfo.State.CONNECTED);
            // newInstance does not set the type name, so it is written by reflection. The app
            // reads the name, not the type int.
            ReflectionHelpers.setField(info, "mTypeName", typeName);
        }
        // A null NetworkInfo makes the phone report no active network.
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Idles the main looper until done holds, as answers from the server arrive on other threads. */
    static void idleUntil(BooleanSupplier done) {
        // Checked before idling, so a condition that already holds returns at once.
        boolean ok = done.getAsBoolean();
        // Up to 1000 rounds of about 10 ms, roughly 10 s, before failing.
        for (int i = 0; i < 1000 && !ok; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep lets server threads post their answers to the main looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ok = done.getAsBoolean();
        }
        assertTrue("timed out", ok);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity that from starts, and returns its intent. */
    static Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        // The array is the only way to hand the found intent out of the lambda.
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Creates, starts and resumes the activity that the intent names, as the system would. */
    static <T extends Activity> T open(Intent intent) {
        try {
            // Loaded by name so any activity the app starts can be opened without the test naming
            // its class.
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            @SuppressWarnings("unchecked")
            T a = (T) Robolectric.buildActivity(c, intent).setup().get();
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static <T extends Activity> T open(Class<T> c) {
        return open(new Intent(context(), c));
    }

    /** The latest dialog that is showing (MyAlertDialog, LoadingDialog, AlertDialog ...). */
    static Dialog dialog() {
        // The latest dialog ever shown, which may already be dismissed.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    static String dialogMessage() {
        return ((TextView) dialog().findViewById(R.id.alert_msg)).getText().toString();
    }

    /** Waits for the alert that the app shows, returns its message and closes it. */
    static String alert() {
        idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Requiring alert_msg means a loading dialog or a plain AlertDialog does not count.
            return d != null && d.isShowing() && d.findViewById(R.id.alert_msg) != null;
        });
        String msg = dialogMessage();
        // Closing through OK runs its listener, as a user tap would.
        clickDialog(R.id.alert_ok);
        return msg;
    }

    static void clickDialog(int buttonId) {
        dialog().findViewById(buttonId).performClick();
        // Idles so work that the click posts runs before the test continues.
        idle();
    }

    /** Signs in through the login screen and returns the home screen it opens. */
    static HomeActivity signIn(String user, String password) {
        TestLogin login = open(TestLogin.class);
        ((EditText) login.findViewById(R.id.login_user)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        // Waits for the login answer to start the next activity, then opens it.
        return open(nextStarted(login));
    }
}
