package com.calrivo.forgottensands;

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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does the device's part and no more. Copies the files of the folder named by
 * -Dlaunch.dir into the app's external files dir, starts the launcher activity, runs it for a few
 * seconds, prints the texts on screen and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    private static ActivityController<? extends Activity> game;

    @Test
    public void launch() throws Exception {
        for (File f : new File(System.getProperty("launch.dir", "example")).listFiles())
            write(f.getName(), Files.readString(f.toPath()));
        View screen = start().getWindow().getDecorView();
        run(3000);
        for (TextView text : texts(screen)) System.out.println("on screen: " + text.getText());
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        stop();
    }

    /** Writes a file of the app's external files dir. */
    static void write(String name, String text) throws Exception {
        Files.writeString(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name).toPath(), text);
    }

    /** Stops the game, then starts the launcher intent's activity again, as a new process. */
    static Activity start() throws Exception {
        stop();
        ShadowOs.reset();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        game = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        return game.get();
    }

    static void stop() {
        if (game != null) game.pause().stop().destroy();
        game = null;
    }

    /** Runs the main looper along with real time, for the game's thread. */
    static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The shown text views under a view. */
    static List<TextView> texts(View view) {
        List<TextView> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add((TextView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
