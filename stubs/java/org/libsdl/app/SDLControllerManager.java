/*
 * Stand-in for SDL's controller layer (org.libsdl.app), whose natives live in the game's libmain.so:
 * only the members that TouchPadView calls. It keeps what the game would receive: the registered
 * devices, the buttons each holds and its axis values. Events for a device never added are dropped.
 */
package org.libsdl.app;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SDLControllerManager {

    /** Per registered device: the key codes of the buttons held. */
    public static final Map<Integer, Set<Integer>> buttons = new HashMap<>();
    /** Per registered device: its axis values, by axis index. */
    public static final Map<Integer, float[]> axes = new HashMap<>();

    public static int nativeAddJoystick(int device_id, String name, String desc, int vendor_id,
            int product_id, boolean is_accelerometer, int button_mask, int naxes, int axis_mask,
            int nhats, int nballs) {
        buttons.put(device_id, new HashSet<>());
        axes.put(device_id, new float[naxes]);
        return 0;
    }

    public static int onNativePadDown(int device_id, int keycode) {
        Set<Integer> held = buttons.get(device_id);
        return held != null && held.add(keycode) ? 0 : -1;
    }

    public static int onNativePadUp(int device_id, int keycode) {
        Set<Integer> held = buttons.get(device_id);
        return held != null && held.remove(keycode) ? 0 : -1;
    }

    public static void onNativeJoy(int device_id, int axis, float value) {
        float[] a = axes.get(device_id);
        if (a != null && axis >= 0 && axis < a.length) a[axis] = value;
    }
}
