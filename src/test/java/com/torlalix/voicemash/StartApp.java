/*
 * Drives the app from its launcher entry to the screen after sign-in, playing the device's part
 * under Robolectric on a 360x640 dp screen with native graphics. start gets the launch intent and
 * opens it through open, taps the QQ button, and waits in waitForStart for the activity the login
 * screen asks for. It then opens that activity and draws its decor view into a PNG. open and
 * waitForStart both run the main looper through idle, and print walks each opened screen's view
 * tree to show its texts.
 */
package com.torlalix.voicemash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (not one of the tests): with the stand-ins up (stubs/start.sh),
 * `mvn -B test -Dtest=StartApp` starts the app's launcher activity under Robolectric, signs in
 * with the QQ stand-in, follows the app to MainActivity, prints the texts of each screen and
 * writes the last one to target/start-app.png. It plays the device's part only: taps, starting
 * the activities the app asks for, and waiting.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The package manager's launcher intent names the first activity, so the run follows the
        // manifest rather than a fixed class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Gives the first screen one second of looper time before its button is looked up; the
        // next screen gets eight.
        ActivityController<? extends Activity> screen = open(launch, 1000);
        View qq = screen.get().findViewById(R.id.qq_logo_button);
        System.out.println("> tap: " + qq.getContentDescription());
        qq.performClick();
        // Robolectric never starts activities by itself, so the intent the login screen asked for
        // is taken from its shadow and opened by hand below.
        Intent next = waitForStart(screen.get());
        // An activity that finished itself after starting the next one is walked through pause,
        // stop and destroy, as the device would do, before the next one opens.
        if (screen.get().isFinishing()) {
            screen.pause().stop().destroy();
        }
        screen = open(next, 8000);

        View decor = screen.get().getWindow().getDecorView();
        // The decor view has its laid-out size after setup, so the bitmap matches the window.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-app.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("> last screen written to target/start-app.png");
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> open(Intent intent, long settleMillis) throws Exception {
        // The started intent must name an explicit component, because its class name is loaded and
        // handed to buildActivity; an intent without a component throws NullPointerException here.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, postCreate, resume and visible in one
        // call.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle(settleMillis);
        System.out.println("== " + type.getSimpleName());
        print(controller.get().getWindow().getDecorView());
        return controller;
    }

    private static Intent waitForStart(Activity activity) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            // getNextStartedActivity removes the intent from the shadow's queue, so each started
            // intent is returned once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            idle(100);
        }
        throw new AssertionError(activity.getClass().getSimpleName() + " started nothing within 60 s");
    }

    private static void idle(long millis) throws InterruptedException {
        // This loop is bounded by the wall clock: every 50 ms it runs the tasks already due on the
        // main looper, and the sleep gives other threads time to post results.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(View view) {
        // A hidden view is skipped along with everything under it, so only what is on screen is
        // printed.
        if (!view.isShown()) {
            return;
        }
        // Non-empty text is printed as it is. Otherwise a leaf view's content description is
        // printed in brackets. A group's own description is never printed, but its children are
        // always walked.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            System.out.println("   [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
