/*
 * Each activity is built with setup and given three seconds of looper time, then replaced by the
 * activity it started. The loop ends on the first activity that starts none, and that one is drawn
 * and its texts dumped.
 */
package com.torlenex.android.deltaaltitude;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import localservice.ElevationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does, under Robolectric, its host here. Not part of the test run:
 * mvn -q test -Dtest=AppStart
 * It resolves the MAIN/LAUNCHER activity from the manifest, starts it with the local elevation
 * service running, lets the main looper run (following the activities that get started), and
 * writes what the screen shows to target/screen.png and target/screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        ElevationServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(context, launcher.activityInfo.name);
        Activity activity = null;
        while (intent != null) {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            // Three seconds of looper time cover delayed starts such as SplashScreen's 1.5 s post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // Null once the activity has started nothing, which ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }

        View screen = activity.getWindow().getDecorView();
        // setup has laid out the decor view, so its size gives the bitmap size; NATIVE graphics
        // mode draws real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream png = new FileOutputStream("target/screen.png");
             PrintWriter text = new PrintWriter("target/screen.txt", "UTF-8")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            text.println(activity.getClass().getSimpleName());
            writeTexts(screen, text);
        }
        System.out.println("Screen written to target/screen.png and target/screen.txt");
    }

    /**
     * Walks the views depth-first in child order; a view that is not shown is skipped together
     * with its whole subtree.
     */
    static void writeTexts(View view, PrintWriter out) {
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out, so only views with visible words appear in the dump.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
