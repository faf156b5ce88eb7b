/*
 * Robolectric tests that write settings.toml or env.txt, start the launcher activity through
 * Launch and check what the game gets. They cover the fps readout over the SDL surface,
 * environment variables read back through Os.getenv, the custom GPU driver trial with its marker
 * file and fallback, and the timing of unlock notices. Each test stops the activity afterwards,
 * and shown() finds visible text by a whole-string regex.
 */
package com.calrivo.forgottensands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.system.Os;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private Activity game;

    @After
    public void stop() {
        // Destroys the running activity, so the next test starts fresh.
        Launch.stop();
    }

    /** The shown text that matches, or null. */
    private TextView shown(String regex) {
        // String.matches needs the whole text to match, and only visible views are searched.
        for (TextView text : Launch.texts(game.getWindow().getDecorView()))
            if (text.getText().toString().matches(regex)) return text;
        return null;
    }

    @Test
    public void launcherStartsTheGameLoopWithItsFpsReadout() throws Exception {
        Launch.write("settings.toml", "show_fps = true\n");
        game = Launch.start();
        assertTrue(game instanceof GameActivity);
        ViewGroup content = game.findViewById(android.R.id.content);
        // The content's first child is the SDL layout, whose first child is the game surface.
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof SurfaceView);
        // Runs in real time, so the game thread can report a nonzero frame rate.
        Launch.run(1600);
        TextView fps = shown("[1-9][0-9]* fps");
        // The readout sits in the top-left corner.
        assertEquals(0, fps.getLeft());
        assertEquals(0, fps.getTop());
    }

    @Test
    public void envTxtLinesBecomeEnvironmentVariables() throws Exception {
        // The asserts pin the env.txt parsing: spaces around = are trimmed, lines starting with #
        // are skipped, only the first = splits so a value can contain =, and a line without = sets
        // nothing.
        Launch.write("env.txt", "FS_A = 1\n# FS_B = 2\nFS_C=x=y\nFS_D\n");
        Launch.start();
        assertEquals("1", Os.getenv("FS_A"));
        assertNull(Os.getenv("# FS_B"));
        assertEquals("x=y", Os.getenv("FS_C"));
        assertNull(Os.getenv("FS_D"));
    }

    @Test
    public void customGpuDriverIsTriedAndDroppedWhenItFailed() throws Exception {
        // The driver zip has meta.json and the library at its root.
        GpuDriverTest.install(GpuDriverTest.zip("turnip.zip",
                "meta.json", "{\"name\": \"Turnip\", \"driverVersion\": \"v1\"}", "libvulkan_freedreno.so", "elf"));
        String custom = "gpu_driver = \"custom\"\nshow_fps = true\n";
        Launch.write("settings.toml", custom);
        File marker = new File(app.getFilesDir(), "gpu_driver_trial");
        game = Launch.start();
        // These variables are how the launcher hands the driver to the engine.
        assertEquals(marker.getAbsolutePath(), Os.getenv("FS_GPU_DRIVER_MARKER"));
        assertEquals(GpuDriver.dir(app).getAbsolutePath() + "/", Os.getenv("FS_GPU_DRIVER_DIR"));
        assertEquals("libvulkan_freedreno.so", Os.getenv("FS_GPU_DRIVER_LIB"));
        assertEquals("Turnip v1", Os.getenv("FS_GPU_DRIVER_NAME"));
        assertNotNull(Os.getenv("FS_NATIVE_LIB_DIR"));
        Launch.run(1600);
        // After the run the marker is gone and the readout names the driver.
        assertFalse(marker.exists());
        assertNotNull(shown("[1-9][0-9]* fps  \\(Turnip v1\\)"));

        Launch.start();
        assertEquals("Turnip v1", Os.getenv("FS_GPU_DRIVER_NAME"));
        Launch.stop();
        // A successful trial leaves settings.toml unchanged, byte for byte.
        assertEquals(custom, Files.readString(new File(app.getExternalFilesDir(null), "settings.toml").toPath()));

        marker.createNewFile();     // the game went down before the driver came up
        // A leftover marker at start switches gpu_driver to system, records the driver's name in
        // FS_GPU_DRIVER_FAILED_LAST, skips the driver and removes the marker.
        Launch.start();
        assertEquals("system", new GameSettings(new File(app.getExternalFilesDir(null), "settings.toml")).get("gpu_driver", null));
        assertEquals("Turnip v1", Os.getenv("FS_GPU_DRIVER_FAILED_LAST"));
        assertNull(Os.getenv("FS_GPU_DRIVER_NAME"));
        assertFalse(marker.exists());
    }

    @Test
    public void unlockNoticeShowsAtTheTopCentreForFiveSeconds() throws Exception {
        File icon = new File(app.getFilesDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        game = Launch.start();
        SDLActivity.nativeUnlockAchievement("ACH_DUNES", "Into the Dunes", 10, icon.getPath());
        // This icon path does not exist.
        SDLActivity.nativeUnlockAchievement("ACH_OASIS", "Oasis", 25, "/none.png");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The notice is two parents above its text view.
        ViewGroup toast = (ViewGroup) shown("10 G  -  Into the Dunes").getParent().getParent();
        assertEquals(View.VISIBLE, toast.getChildAt(0).getVisibility());
        // Centred: the left and right margins differ by at most 1 pixel.
        assertEquals(toast.getLeft(), ((View) toast.getParent()).getWidth() - toast.getRight(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
        // At 6.9 s the first notice is gone.
        assertNull(shown(".* G  -  .*"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The second notice reuses the same view, with its icon child GONE because the icon file
        // is missing.
        assertNotNull(shown("25 G  -  Oasis"));
        assertEquals(View.GONE, toast.getChildAt(0).getVisibility());
    }
}
