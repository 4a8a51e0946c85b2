/*
 * Follows each screen an app launch opens, one activity at a time, until a screen starts nothing
 * more within its waiting window, then dumps that last screen.
 */
package com.seltatra.hide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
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
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): starts the manifest's MAIN/LAUNCHER activity with the launcher's
 * intent, lets the main looper run and follows the screens the app opens, as Android would; then
 * prints the texts on screen and draws it into target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Null when the manifest has no launcher activity, in which case the loop is skipped.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = null;
        while (intent != null) {
            System.out.println("start " + intent);
            // setup() takes the activity through create, start, resume and visible. The intent
            // must name a component whose class is an Activity, because asSubclass throws
            // ClassCastException otherwise.
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Cleared so the walk continues only if this screen starts another activity.
            intent = null;
            // Up to 20 rounds of 100 ms of looper time, about 2 s per screen. The short real sleep
            // gives other threads time to post work to the main looper.
            for (int i = 0; i < 20 && intent == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                intent = shadowOf(screen).getNextStartedActivity();
            }
        }
        // The decor view includes the window decor as well as the content, so the dump and the
        // image cover the whole window.
        View root = screen.getWindow().getDecorView();
        System.out.println("screen " + screen.getClass().getName() + " \"" + screen.getTitle() + "\"");
        printTexts(root);
        // The bitmap matches the laid-out root size. PNG is lossless, so the quality value 100 has
        // no effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    private static void printTexts(View view) {
        // Skips a hidden subtree whole, so the children of an invisible or gone group never print,
        // even when they are VISIBLE themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped. Buttons and edit fields are TextViews too, so their labels
        // print.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
