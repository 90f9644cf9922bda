/*
 * Builds LauncherActivity, then builds the activity named by the Intent it fired, passing that
 * Intent so the screen sees its extras. The Stub rule wraps start(), so the servers and their
 * properties exist first; the shown screen is then drawn to a bitmap and its view tree walked.
 */
package com.zenrovio.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test: starts the stand-ins, runs LauncherActivity on the
 * Robolectric host, opens the screen it starts as Android would, saves that screen as
 * target/start.png and prints its visible text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-hdpi")
public class StartApp {

    @Rule public final Stub stub = new Stub();

    @Test
    public void start() throws Exception {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Robolectric only records started activities, so the target class comes from the recorded
        // Intent.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass =
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        // visible() attaches and lays out the window, giving the decor view a non-zero size for
        // createBitmap.
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().visible().get();
        // A condition that is already true gives exactly one 20 ms looper pass before returning.
        Stub.until(() -> true);

        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // FileOutputStream fails if the target directory does not exist.
        File png = new File("target", "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(screenClass.getSimpleName() + " saved as " + png);
        print(root);
    }

    private static void print(View v) {
        // Returning here skips the whole subtree of a hidden view.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Empty text falls back to the hint, which may be null.
            CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
