/*
 * Robolectric tests that start the game with given settings, find the TouchPadView in the SDL
 * layout and send it single-pointer MotionEvents. Results are read back from
 * SDLControllerManager.buttons and axes under the pad's device id. Tap points are in dp times
 * density d, matching the layout in onSizeChanged. The tests cover the button style, stick and
 * camera axes with speed and invert, and the auto, on and off touch modes.
 */
package com.calrivo.forgottensands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLControllerManager;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchPadViewTest {

    private Activity game;
    private View pad;
    private float d, w, h;

    /** Starts the game from the launcher with these settings; the touch pad, or null. */
    private View start(String settings) throws Exception {
        Launch.write("settings.toml", settings);
        game = Launch.start();
        ViewGroup layout = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        pad = null;
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof TouchPadView) pad = layout.getChildAt(i);
        d = game.getResources().getDisplayMetrics().density;
        w = layout.getWidth();
        h = layout.getHeight();
        return pad;
    }

    @After
    public void stop() {
        Launch.stop();
    }

    private void touch(int action, float x, float y) {
        // Every event uses pointer id 0, so the test drives one finger at a time.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        pad.dispatchTouchEvent(e);
        e.recycle();
    }

    private static Set<Integer> held() {
        // The key codes SDL currently holds for the pad.
        return SDLControllerManager.buttons.get(TouchPadView.DEVICE_ID);
    }

    /** Taps where A is in the odin style; whether that pressed A. */
    private boolean tapA() {
        // (w - 44 dp, h - 88 dp) is the centre of A in the odin layout.
        touch(MotionEvent.ACTION_DOWN, w - 44 * d, h - 88 * d);
        boolean pressed = held().contains(KeyEvent.KEYCODE_BUTTON_A);
        touch(MotionEvent.ACTION_UP, w - 44 * d, h - 88 * d);
        assertTrue(held().isEmpty());
        return pressed;
    }

    @Test
    public void buttonStylePlacesTheFaceButtons() throws Exception {
        // An empty settings file gives the odin layout and auto mode.
        start("");
        assertTrue(tapA());
        start("button_style = \"xbox\"\n");
        touch(MotionEvent.ACTION_DOWN, w - 44 * d, h - 88 * d);
        // The xbox style puts B in A's odin cell.
        assertEquals(Set.of(KeyEvent.KEYCODE_BUTTON_B), held());
    }

    @Test
    public void sticksFollowTheFingers() throws Exception {
        start("touch_camera_speed = \"fast\"\ntouch_camera_invert = \"on\"\n");
        // The same array is updated in place by each event.
        float[] axes = SDLControllerManager.axes.get(TouchPadView.DEVICE_ID);
        // The centre of the stick ring.
        float x = 88 * d, y = h - 88 * d;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 28 * d, y + 200 * d);
        // A 28 dp by 200 dp drag is clamped to the ring, giving 0.139 and 0.990.
        assertArrayEquals(new float[]{0.139f, 0.990f, 0, 0}, axes, 1e-3f);
        touch(MotionEvent.ACTION_UP, x, y);
        assertArrayEquals(new float[4], axes, 0);

        // The right half, away from every button, so this starts the camera.
        x = w * 3 / 4;
        y = h / 2;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x - 14 * d, y + 14 * d);
        // Fast speed gives 14 / 56 × 2 = 0.5, and invert flips the vertical sign.
        assertArrayEquals(new float[]{0, 0, -0.5f, -0.5f}, axes, 1e-3f);
        touch(MotionEvent.ACTION_MOVE, x + 100 * d, y);
        // 100 / 56 × 2 is about 3.57, clamped to 1.
        assertArrayEquals(new float[]{0, 0, 1, 0}, axes, 1e-3f);
        touch(MotionEvent.ACTION_UP, x, y);
        assertArrayEquals(new float[4], axes, 0);
    }

    /** A key from this source, then a stick moved this far on a joystick. */
    private void controller(int source, int keyCode, float stick) {
        // A key event from the given source, then a joystick move whose x is stick.
        game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, 1, 0, 0, source));
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, stick, 0, 0);
        e.setSource(InputDevice.SOURCE_JOYSTICK);
        game.dispatchGenericMotionEvent(e);
        e.recycle();
    }

    @Test
    public void controllerUseHidesThePadInAutoMode() throws Exception {
        start("");
        touch(MotionEvent.ACTION_DOWN, w - 44 * d, h - 88 * d);
        controller(InputDevice.SOURCE_KEYBOARD, KeyEvent.KEYCODE_SPACE, 0.3f);
        controller(InputDevice.SOURCE_GAMEPAD, KeyEvent.KEYCODE_VOLUME_UP, 0.3f);
        // Neither a keyboard key nor a gamepad volume key, each with a 0.3 stick, hid the pad: A
        // is still held.
        assertEquals(Set.of(KeyEvent.KEYCODE_BUTTON_A), held());
        // Only the stick changes from the first call; at 0.5 it counts as controller use, hiding
        // the pad and releasing A.
        controller(InputDevice.SOURCE_KEYBOARD, KeyEvent.KEYCODE_SPACE, 0.5f);
        assertTrue(held().isEmpty());
        assertFalse(tapA());        // the touch shows it again
        assertTrue(tapA());
        // A gamepad button with the stick at rest also hides the pad.
        controller(InputDevice.SOURCE_GAMEPAD, KeyEvent.KEYCODE_BUTTON_X, 0);
        assertFalse(tapA());

        start("touch_controls = \"on\"\n");
        controller(InputDevice.SOURCE_GAMEPAD, KeyEvent.KEYCODE_BUTTON_X, 1);
        // With touch_controls on, controller use does not hide the pad.
        assertTrue(tapA());
        assertNull(start("touch_controls = \"off\"\n"));
    }
}
