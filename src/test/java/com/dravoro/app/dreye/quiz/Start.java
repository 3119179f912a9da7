/*
 * Walks the app screen by screen for viewing rather than checking. start hands one nested class to
 * JUnitCore and only prints each failure's trace, so a failure never fails the outer test. Printed
 * does the walk under Robolectric on a fixed 360×640 dp xhdpi screen, and Drawn adds only native
 * graphics mode. The walk launches MainActivity, then repeatedly waits for the next started
 * intent, shows the current screen and builds the activity that intent names. It stops after ten
 * screens or when nothing new starts.
 */
package com.dravoro.app.dreye.quiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import stub.QuizServer;

/**
 * The start: Robolectric is the app's host here. Starts the quiz server stand-in, launches the app
 * from its launcher intent and follows each activity it starts, printing every screen's texts and
 * writing it as a PNG under target/screens/. Left out of the default test run; asserts nothing.
 * Robolectric's native graphics (nativeruntime-dist-compat 1.0.19) hold x86-64 Linux only: elsewhere the
 * screens are printed without pictures.
 */
public class Start {

    @Test
    public void start() {
        // An os.arch of amd64 selects Drawn; any other architecture runs Printed, which outputs
        // texts only.
        JUnitCore.runClasses(System.getProperty("os.arch").equals("amd64") ? Drawn.class : Printed.class).getFailures()
                .forEach(f -> System.out.println(f.getTrace()));
    }

    /**
     * The same test as Printed; the annotation alone switches rendering, so show can draw bitmaps.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Drawn extends Printed {
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Printed {

        @Test
        public void start() throws Exception {
            // The server is started before the device setup and stopped in finally, so a screen
            // that throws still shuts it down.
            QuizServer server = QuizServer.start();
            AppTestBase.setUpDevice();
            try {
                Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
                Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
                // Screens are numbered from 1 and at most 10 are shown, so activities that start
                // each other in a cycle cannot loop forever.
                for (int n = 1; activity != null && n <= 10; n++) {
                    // Waiting comes before show, so queued start-up work has run and the screen
                    // has settled when it is printed.
                    Intent next = waitForNextActivity(activity);
                    show(activity, n);
                    // The last screen is shown before the loop ends, even though it starts
                    // nothing.
                    if (next == null)
                        break;
                    // Builds the class named by the intent's component and passes the intent
                    // itself, so its extras reach the new activity.
                    activity = (Activity) Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                }
            } finally {
                server.stop();
            }
        }

        private static Intent waitForNextActivity(Activity activity) throws InterruptedException {
            // Polls up to 500 times with 10 ms pauses, about 5 seconds plus idle time. Each round
            // runs the main looper's queued work, so posted activity starts happen.
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null)
                    return next;
                Thread.sleep(10);
            }
            return null;
        }

        private static void show(Activity activity, int n) throws Exception {
            View root = activity.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("SCREEN " + n + ": " + activity.getClass().getSimpleName() + texts);
            // Without native graphics mode only the texts are printed.
            if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE)
                return;
            // The bitmap takes the decor view's laid-out size; a view of zero width or height
            // would make createBitmap throw.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            // Names start with the screen number, such as 3-HomeActivity.png, so the files sort in
            // the order the screens were visited.
            File out = new File("target/screens/" + n + "-" + activity.getClass().getSimpleName() + ".png");
            // Creates target/screens if it is missing, relative to the working directory.
            out.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("  picture: " + out);
        }

        private static void collectTexts(View v, StringBuilder texts) {
            // Hidden or gone views are skipped together with their whole subtrees.
            if (v.getVisibility() != View.VISIBLE)
                return;
            // The walk is depth-first, so texts print in view-tree order; buttons are included
            // because they are TextViews.
            if (v instanceof TextView && ((TextView) v).getText().length() > 0)
                texts.append("\n  text: ").append(((TextView) v).getText());
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                    collectTexts(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
