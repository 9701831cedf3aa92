/*
 * Runs as one test: it stores an optional log-in, then builds the launcher activity from the
 * manifest's launch intent. In a loop it lets 500 ms of app time pass, prints and captures the
 * screen through show, and asks following for the activity that screen starts. following polls for
 * up to 20 s of real time and advances app time by a second on each pass.
 */
package com.pelnomex.messagingapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches the app from its manifest's launcher with the backend stand-in running,
 * follows the activities it starts, and prints each screen's class and visible text, saving a screenshot of each to
 * target/screens. With -Dstart.user=USERID:LOGINID:PASSWORD it starts as that stored log-in.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        String user = System.getProperty("start.user", "");
        if (!user.isEmpty()) {
            // The value needs at least three colon-separated parts, or indexing throws; a password
            // holding ':' is cut, e.g. "usr1:a@b:p:q" stores password "p".
            String[] parts = user.split(":");
            storeLogin(parts[0], parts[1], parts[2]);
        }
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // The walk ends after screen 6, or once following finds nothing started within its 20 s.
        for (int n = 1; screen != null && n <= 6; n++) {
            advance(500);
            show(n, screen);
            screen = following(screen);
        }
    }

    private static Activity following(Activity from) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            advance(1000);
            Intent next = shadowOf(from).getNextStartedActivity();
            // Intents without a component are popped and skipped, and polling goes on.
            if (next != null && next.getComponent() != null) {
                return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void show(int n, Activity screen) throws Exception {
        String name = screen.getClass().getSimpleName();
        System.out.println("=== screen " + n + ": " + screen.getClass().getName());
        System.out.println(visibleText(screen));
        View root = screen.getWindow().getDecorView();
        // 720x1280 px is the configured 360x640 dp at xhdpi's factor of 2; EXACTLY specs give the
        // decor view that size, since no real window sizes it.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, n + "-" + name + ".png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("(screenshot: " + png.getPath() + ")");
    }
}
