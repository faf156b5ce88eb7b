/*
 * Launches the SDL game and layers Android views over its surface. Before super.onCreate runs,
 * onCreate turns env.txt lines and the custom GPU driver choice in settings.toml into process
 * environment variables. Afterwards it adds the touch pad, an optional fps readout and an
 * achievement toast as children of the SDL layout. The readout and toast poll native methods on
 * the main looper and stop once onDestroy clears the running flag. Controller key and motion
 * events tell the touch pad that a controller is in use, then go on to SDL unchanged.
 */
package com.calrivo.forgottensands;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

/**
 * SDLActivity plus native overlays.
 */
public class GameActivity extends SDLActivity {

    /** True while this activity is alive; the overlays stop polling after destroy. */
    volatile boolean running;

    /**
     * Stays null when touch_controls is "off" or there is no SDL layout, so every use checks for
     * null.
     */
    private TouchPadView touchPad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Environment variables from the optional env.txt in the external files dir
        // (KEY = value lines, '#' starts a comment line).
        File extData = getExternalFilesDir(null);
        // getExternalFilesDir can return null; env.txt and the GPU driver and fps settings are
        // then skipped, and the touch pad uses its defaults.
        File envFile = extData != null ? new File(extData, "env.txt") : null;
        if (envFile != null && envFile.isFile()) {
            try (BufferedReader r = new BufferedReader(new FileReader(envFile))) {
                for (String line; (line = r.readLine()) != null; ) {
                    // The line is split at its first '=', so "A = b=c" sets A to "b=c"; eq > 0
                    // rejects lines with no key before '='.
                    int eq = line.indexOf('=');
                    if (eq > 0 && !line.startsWith("#"))
                        Os.setenv(line.substring(0, eq).trim(), line.substring(eq + 1).trim(), true);
                }
            } catch (Exception ignored) {}
        }
        // Custom GPU driver: if the trial marker from the previous session is still there,
        // fall back to the system driver and report the failed one; otherwise create the
        // marker and point the native side at the installed driver.
        if (extData != null && "custom".equals(new GameSettings(new File(extData, "settings.toml"))
                .get("gpu_driver", "system"))) {
            // A trial marker that survives from the previous launch counts as a failed trial of
            // the installed driver.
            GpuDriver.Info driver = GpuDriver.installed(this);
            File trialMarker = new File(getFilesDir(), "gpu_driver_trial");
            try {
                if (driver != null && trialMarker.isFile()) {
                    // The value is written with quotes; GameSettings.get strips them, so the
                    // setting reads back as system.
                    new GameSettings(new File(extData, "settings.toml")).set("gpu_driver", "\"system\"");
                    trialMarker.delete();
                    Os.setenv("FS_GPU_DRIVER_FAILED_LAST", driver.name, true);
                    // Clearing driver skips the block below, so this launch sets no driver
                    // variables and uses the system driver.
                    driver = null;
                }
                // Reached only when a driver is installed and no marker was left over; the marker
                // is created before the native side starts.
                if (driver != null) {
                    trialMarker.createNewFile();
                    Os.setenv("FS_GPU_DRIVER_MARKER", trialMarker.getAbsolutePath(), true);
                    // The directory is passed with a trailing slash.
                    Os.setenv("FS_GPU_DRIVER_DIR", driver.dir.getAbsolutePath() + "/", true);
                    Os.setenv("FS_GPU_DRIVER_LIB", driver.library, true);
                    Os.setenv("FS_GPU_DRIVER_NAME", driver.name, true);
                    String hooks = GpuDriver.hookDir(this);   // extracted hook libraries, if bundled
                    // hookDir returns null when no hook is bundled or extraction fails; the app's
                    // own native library directory is then used, also with a trailing slash.
                    Os.setenv("FS_NATIVE_LIB_DIR",
                            hooks != null ? hooks : (getApplicationInfo().nativeLibraryDir + "/"), true);
                }
            } catch (Exception ignored) {}
        }
        // Runs after all setenv calls, so the native libraries start with these variables already
        // in place.
        super.onCreate(savedInstanceState);
        // Set before the first post, because each polling runnable returns at once while running
        // is false.
        running = true;
        addTouchPad(extData);
        // Optional fps readout (show_fps setting), refreshed every 0.5s.
        if (extData != null && "true".equals(new GameSettings(new File(extData, "settings.toml"))
                .get("show_fps", "false")) && mLayout != null) {
            final TextView fps = new TextView(this);
            fps.setTextColor(Color.YELLOW);
            fps.setShadowLayer(3, 1, 1, Color.BLACK);
            fps.setTextSize(15);
            fps.setPadding(18, 10, 18, 10);
            fps.setGravity(Gravity.START);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);        // top-left
            mLayout.addView(fps, lp);
            // The handler runs on the main thread, so the runnable can update the views directly.
            final Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    if (!running) return;
                    float f = 0f;
                    // A failing native call is caught and the readout shows 0 fps rather than
                    // stopping the loop.
                    try { f = nativeShownFps(); } catch (Throwable ignored) {}
                    String drv = "system";
                    try { drv = nativeGpuDriver(); } catch (Throwable ignored) {}
                    // For example, 59.6 with driver "turnip" gives "60 fps  (turnip)". With the
                    // system driver it gives just "60 fps".
                    fps.setText(String.format(Locale.US, "%.0f fps", f)
                            + ("system".equals(drv) ? "" : "  (" + drv + ")"));
                    // Reposts itself every 500 ms until running is false.
                    h.postDelayed(this, 500);
                }
            });
        }
        startAchievementToasts();
    }

    /**
     * Top-center unlock toast: polls the native queue every second and shows each
     * notice (icon + name) for about five seconds. A child of the SDL layout, so it
     * draws over the game.
     */
    private void startAchievementToasts() {
        // Without the SDL layout there is nowhere to attach the toast, so no polling starts.
        if (mLayout == null) return;
        float density = getResources().getDisplayMetrics().density;

        final LinearLayout toast = new LinearLayout(this);
        toast.setOrientation(LinearLayout.HORIZONTAL);
        toast.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        // Colors are ARGB: a mostly opaque dark fill.
        bg.setColor(0xE0181512);
        bg.setCornerRadius(14 * density);
        bg.setStroke(Math.round(2 * density), 0xFFD8B060);     // gold trim
        toast.setBackground(bg);
        int pad = Math.round(10 * density);
        toast.setPadding(pad, Math.round(8 * density), Math.round(18 * density), Math.round(8 * density));
        final ImageView icon = new ImageView(this);
        toast.addView(icon, new LinearLayout.LayoutParams(
                Math.round(44 * density), Math.round(44 * density)));
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(Math.round(12 * density), 0, 0, 0);
        TextView header = new TextView(this);
        header.setText("Achievement unlocked");
        header.setTextColor(0xFFD8B060);
        header.setTextSize(12);
        final TextView name = new TextView(this);
        name.setTextColor(Color.WHITE);
        name.setTextSize(16);
        text.addView(header);
        text.addView(name);
        toast.addView(text);
        // Hidden until the first notice arrives.
        toast.setVisibility(View.GONE);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.topMargin = Math.round(16 * density);
        mLayout.addView(toast, lp);

        final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                if (!running) return;
                String msg;
                try {
                    msg = nativePollAchievement();
                } catch (Throwable t) {
                    Log.w("CalriVo", "achievement poll failed", t);
                    // A failing poll is logged and retried after 10 s rather than 1 s.
                    h.postDelayed(this, 10000);        // back off
                    return;
                }
                // A null result means no notice is queued, so the next check is one second later.
                if (msg == null) { h.postDelayed(this, 1000); return; }
                // Tab-separated: id, name, gamerscore, icon path.
                String[] parts = msg.split("\t", -1);
                // A message without tabs is shown whole.
                name.setText((parts.length > 2 ? parts[2] + " G  -  " : "")
                        + (parts.length > 1 ? parts[1] : msg));
                // An empty path or a file that does not decode leaves bm null, and the icon is
                // hidden.
                Bitmap bm = (parts.length > 3 && !parts[3].isEmpty())
                        ? BitmapFactory.decodeFile(parts[3]) : null;
                icon.setImageBitmap(bm);
                icon.setVisibility(bm != null ? View.VISIBLE : View.GONE);
                Log.i("CalriVo", "achievement notice: " + msg);
                // The touch pad was added to the same layout earlier, so this keeps the toast
                // above it.
                toast.bringToFront();
                // Alpha starts at 0 so that each notice fades in from transparent.
                toast.setAlpha(0f);
                toast.setVisibility(View.VISIBLE);
                toast.animate().alpha(1f).setDuration(300);
                // Fade out after the fade-in plus 5s, then poll again once it is gone.
                h.postDelayed(() -> toast.animate().alpha(0f).setDuration(500)
                        .withEndAction(() -> toast.setVisibility(View.GONE)), 5000 + 300);
                // The next poll waits 6300 ms, 500 ms after the toast is hidden, so notices appear
                // one at a time and never overlap.
                h.postDelayed(this, 6300);
            }
        });
    }

    /** Adds the touch pad overlay unless touch_controls is off. */
    private void addTouchPad(File extData) {
        // With no settings file location every option takes its default, so the pad is still added
        // in "auto" mode.
        GameSettings s = extData != null
                ? new GameSettings(new File(extData, "settings.toml")) : null;
        String touchControls = s != null ? s.get("touch_controls", "auto") : "auto";
        if ("off".equals(touchControls) || mLayout == null) return;
        touchPad = new TouchPadView(this,
                s != null ? s.get("button_style", "odin") : "odin", touchControls,
                s != null ? s.get("touch_camera_speed", "normal") : "normal",
                s != null ? s.get("touch_camera_invert", "off") : "off");
        mLayout.addView(touchPad,
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** True iff a non-virtual input device with a gamepad/joystick source is currently attached. */
    static boolean hasGamepad() {
        // Virtual devices are skipped, so only physical controllers count.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null || d.isVirtual()) continue;
            int s = d.getSources();
            // Each SOURCE constant is a bit set, so the masked value must equal the whole
            // constant; one shared class bit is not enough.
            if ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
                return true;
        }
        return false;
    }

    /**
     * The same source test as hasGamepad, applied to a single event's source.
     */
    private static boolean fromController(int source) {
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // Only ACTION_DOWN counts, so one press is reported once. Volume keys are excluded so that
        // volume presses do not count as controller use.
        if (touchPad != null && event.getAction() == KeyEvent.ACTION_DOWN
                && fromController(event.getSource())
                && code != KeyEvent.KEYCODE_VOLUME_UP
                && code != KeyEvent.KEYCODE_VOLUME_DOWN
                && code != KeyEvent.KEYCODE_VOLUME_MUTE)
            touchPad.controllerUsed();
        // The event always reaches SDL, whether or not the touch pad was told.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (touchPad != null && fromController(event.getSource())) {
            // m is the largest deflection over both sticks' axes. For example, X at 0.3 and RZ at
            // -0.45 give 0.45, which passes the 0.4 threshold.
            float m = Math.max(
                    Math.max(Math.abs(event.getAxisValue(MotionEvent.AXIS_X)),
                             Math.abs(event.getAxisValue(MotionEvent.AXIS_Y))),
                    Math.max(Math.abs(event.getAxisValue(MotionEvent.AXIS_Z)),
                             Math.abs(event.getAxisValue(MotionEvent.AXIS_RZ))));
            // These thresholds keep small stick values near rest from counting as controller use.
            if (m > 0.4f
                    || Math.abs(event.getAxisValue(MotionEvent.AXIS_HAT_X)) > 0.5f
                    || Math.abs(event.getAxisValue(MotionEvent.AXIS_HAT_Y)) > 0.5f)
                touchPad.controllerUsed();
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    protected void onDestroy() {
        // running belongs to this instance. Its polling loops stop at their next tick.
        running = false;
        super.onDestroy();
    }

    /**
     * These are static and are called only from the main-thread runnables above. A null from
     * nativePollAchievement means the queue is empty.
     */
    private static native String nativePollAchievement();
    private static native float nativeShownFps();
    private static native String nativeGpuDriver();

    /** Native libraries to load, in order. */
    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these in array order, so c++_shared is loaded before the two libraries
        // that follow it.
        return new String[]{"c++_shared", "dxcompiler", "main"};
    }
}
