/*
 * Draws an on-screen pad and feeds it to SDL as one registered joystick with four axes. The
 * constructor reads the setting strings and registers the device, onSizeChanged places the ten
 * buttons and the stick ring from the view size, and onTouchEvent routes each pointer through
 * press, move and release. held ties each pointer id to the control it landed on at touch-down, so
 * its later moves and its lift reach only that control. Buttons go out through onNativePadDown and
 * onNativePadUp; the left stick uses axes 0 and 1 and the camera uses axes 2 and 3. In auto mode,
 * controller use hides the pad, and the next touch only shows it again.
 */
package com.calrivo.forgottensands;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.libsdl.app.SDLControllerManager;

/**
 * On-screen game pad over the SDL layout. It is a virtual joystick at SDL's controller layer:
 * presses and sticks go straight there, never through dispatchKeyEvent.
 */
final class TouchPadView extends View {

    /** The device id under which the pad is registered with SDL. */
    static final int DEVICE_ID = 0x7A0D;

    /**
     * LABELS, CODES and buttons are parallel by index. Indexes 0 to 3 are the face buttons, 4 and
     * 5 the shoulders, 6 and 7 the triggers, 8 is Back and 9 is Start.
     */
    private static final String[] LABELS = {"A", "B", "X", "Y", "LB", "RB", "LT", "RT", "Back", "Start"};
    private static final int[] CODES = {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L1,
            KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2,
            KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START};
    /**
     * Only four colours exist, so onDraw indexes COLORS only when b < 4; every other button is
     * drawn grey.
     */
    private static final int[] COLORS = {0xFF43A047, 0xFFE53935, 0xFF1E88E5, 0xFFFDD835};   // A B X Y
    // Face button offsets from the cluster's centre, in A, B, X, Y order.
    private static final int[][] ODIN = {{1, 0}, {0, 1}, {0, -1}, {-1, 0}};
    /**
     * Offsets are in units of button spacing, and y grows downward. The cell that holds A in ODIN,
     * offset {1, 0}, holds B in XBOX.
     */
    private static final int[][] XBOX = {{0, 1}, {1, 0}, {-1, 0}, {0, -1}};
    /**
     * STICK is 10 and CAMERA is 11, so these control ids come after every button index. Control
     * ids and button indexes share held's values, and -1 means no control.
     */
    private static final int STICK = LABELS.length, CAMERA = STICK + 1;

    private final float density;
    /**
     * Either ODIN or XBOX, picked from the button style.
     */
    private final int[][] face;
    private final boolean auto, invert;
    /**
     * Multiplier for camera drag: 0.5 for slow, 2 for fast, 1 otherwise.
     */
    private final float speed;
    private final RectF[] buttons = new RectF[LABELS.length];
    /**
     * stick is the ring centre in view pixels. knob is the knob's offset from that centre, not its
     * absolute position. cameraFrom is where the camera finger went down.
     */
    private final PointF stick = new PointF(), knob = new PointF(), cameraFrom = new PointF();
    private final SparseIntArray held = new SparseIntArray();   // pointer id -> control
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean hidden;

    TouchPadView(Context context, String buttonStyle, String touchControls, String cameraSpeed,
                 String cameraInvert) {
        // Any unmatched or null setting string falls to the default, because "literal".equals(x)
        // is false for those.
        super(context);
        density = getResources().getDisplayMetrics().density;
        face = "xbox".equals(buttonStyle) ? XBOX : ODIN;
        auto = "auto".equals(touchControls);
        speed = "slow".equals(cameraSpeed) ? 0.5f : "fast".equals(cameraSpeed) ? 2f : 1f;
        invert = "on".equals(cameraInvert);
        // The pad starts hidden only in auto mode with a gamepad already present.
        hidden = auto && GameActivity.hasGamepad();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * density);
        paint.setShadowLayer(2 * density, 0, 0, Color.BLACK);
        // Every button; axes X, Y, Z, RZ as SDL's indices 0 to 3 (left and right stick).
        SDLControllerManager.nativeAddJoystick(DEVICE_ID, "Touch pad", "Touch pad", 0, 0, false,
                -1, 4, 0xF, 0, 0);
    }

    /**
     * 56 dp in pixels. It is the ring's radius and also the camera's unit of drag distance.
     */
    private float radius() { return 56 * density; }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // b is half a face button (22 dp), so face centres sit 2b = 44 dp apart. The cluster
        // centre is at (w - 88 dp, h - 88 dp), which puts ODIN's A at (w - 44 dp, h - 88 dp).
        float d = density, r = radius(), b = 22 * d;
        // The ring centre is r + 32 dp = 88 dp from the left and bottom edges.
        stick.set(r + 32 * d, h - r - 32 * d);
        float cx = w - r - 32 * d, cy = h - r - 32 * d;
        for (int i = 0; i < 4; i++) {
            float x = cx + face[i][0] * 2 * b, y = cy + face[i][1] * 2 * b;
            buttons[i] = new RectF(x - b, y - b, x + b, y + b);
        }
        // Triggers in the top corners (below the fps readout), shoulders under them; Back and
        // Start at the top centre.
        buttons[4] = new RectF(16 * d, 96 * d, 80 * d, 128 * d);
        buttons[5] = new RectF(w - 80 * d, 96 * d, w - 16 * d, 128 * d);
        buttons[6] = new RectF(16 * d, 56 * d, 80 * d, 88 * d);
        buttons[7] = new RectF(w - 80 * d, 56 * d, w - 16 * d, 88 * d);
        buttons[8] = new RectF(w / 2f - 72 * d, 16 * d, w / 2f - 8 * d, 44 * d);
        buttons[9] = new RectF(w / 2f + 8 * d, 16 * d, w / 2f + 72 * d, 44 * d);
    }

    /** A physical controller was used: in auto mode the pad hides until the next touch. */
    void controllerUsed() {
        // releaseAll runs before hiding so that no button or axis stays active in SDL while the
        // pad is invisible.
        if (!auto || hidden) return;
        releaseAll();
        hidden = true;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The index and id belong to the pointer that changed, which matters for DOWN and UP. MOVE
        // carries every pointer, so that case walks them all.
        int i = e.getActionIndex(), id = e.getPointerId(i);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A touch on a hidden pad only reveals it. That finger grabs nothing, so its moves
                // and its lift find -1 and do nothing.
                if (hidden) hidden = false;
                else press(id, e.getX(i), e.getY(i));
                break;
            case MotionEvent.ACTION_MOVE:
                for (int p = 0; p < e.getPointerCount(); p++) move(e.getPointerId(p), e.getX(p), e.getY(p));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                release(id);
                break;
            case MotionEvent.ACTION_CANCEL:
                releaseAll();
                break;
        }
        // The event is always consumed, so the view keeps getting the rest of the gesture.
        invalidate();
        return true;
    }

    /** A finger went down: it works the control it is on until it lifts. */
    private void press(int id, float x, float y) {
        // Buttons win over the stick and camera, and the first hit in index order is taken. The
        // null check covers touches before onSizeChanged has run.
        for (int b = 0; b < buttons.length; b++)
            if (buttons[b] != null && buttons[b].contains(x, y)) {
                held.put(id, b);
                SDLControllerManager.onNativePadDown(DEVICE_ID, CODES[b]);
                return;
            }
        // Only one pointer may hold each stick. A touch anywhere on the right half that misses
        // every button starts the camera.
        if (Math.hypot(x - stick.x, y - stick.y) <= radius() && held.indexOfValue(STICK) < 0) {
            held.put(id, STICK);
            // Sends the axes at once, so an off-centre touch deflects the stick without waiting
            // for a move.
            move(id, x, y);
        } else if (x >= getWidth() / 2f && held.indexOfValue(CAMERA) < 0) {
            held.put(id, CAMERA);
            cameraFrom.set(x, y);
        }
    }

    private void move(int id, float x, float y) {
        int control = held.get(id, -1);
        float r = radius();
        if (control == STICK) {
            // The knob follows the finger within the ring.
            float dx = x - stick.x, dy = y - stick.y, len = (float) Math.hypot(dx, dy);
            // Clamps to the ring. For a drag of (28 dp, 200 dp), len is about 202 dp, which scales
            // to axes (0.139, 0.990).
            if (len > r) { dx *= r / len; dy *= r / len; }
            knob.set(dx, dy);
            SDLControllerManager.onNativeJoy(DEVICE_ID, 0, dx / r);
            SDLControllerManager.onNativeJoy(DEVICE_ID, 1, dy / r);
        } else if (control == CAMERA) {
            // The camera works like a stick anchored at the touch-down point and is not clamped to
            // the ring. At fast speed, a 14 dp drag gives 14 / 56 × 2 = 0.5, and 100 dp gives
            // 3.57, clamped to 1.
            float dx = (x - cameraFrom.x) / r * speed, dy = (y - cameraFrom.y) / r * speed;
            SDLControllerManager.onNativeJoy(DEVICE_ID, 2, Math.max(-1, Math.min(1, dx)));
            SDLControllerManager.onNativeJoy(DEVICE_ID, 3, Math.max(-1, Math.min(1, invert ? -dy : dy)));
        }
    }

    private void release(int id) {
        // The control is read before the entry is deleted. An unknown id gives -1 and sends
        // nothing.
        int control = held.get(id, -1);
        held.delete(id);
        if (control == STICK) knob.set(0, 0);
        if (control == STICK || control == CAMERA) {
            // Both axes of the stick are zeroed, so the game sees it centred after the lift.
            int axis = control == STICK ? 0 : 2;
            SDLControllerManager.onNativeJoy(DEVICE_ID, axis, 0);
            SDLControllerManager.onNativeJoy(DEVICE_ID, axis + 1, 0);
        } else if (control >= 0) {
            SDLControllerManager.onNativePadUp(DEVICE_ID, CODES[control]);
        }
    }

    /**
     * Always takes index 0, because release deletes that entry; the loop ends when held is empty.
     */
    private void releaseAll() {
        while (held.size() > 0) release(held.keyAt(0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // buttons[0] stays null until onSizeChanged has run.
        if (hidden || buttons[0] == null) return;
        float r = radius();
        paint.setColor(0x50FFFFFF);
        canvas.drawCircle(stick.x, stick.y, r, paint);
        paint.setColor(held.indexOfValue(STICK) >= 0 ? 0xE0FFFFFF : 0x90FFFFFF);
        canvas.drawCircle(stick.x + knob.x, stick.y + knob.y, 24 * density, paint);
        for (int b = 0; b < buttons.length; b++) {
            RectF rect = buttons[b];
            // Semi-transparent, opaque while pressed.
            paint.setColor(b < 4 ? COLORS[b] : 0xFF757575);
            // setAlpha replaces the alpha of the colour just set.
            paint.setAlpha(held.indexOfValue(b) >= 0 ? 0xF0 : 0x80);
            if (b < 4) canvas.drawOval(rect, paint);
            else canvas.drawRoundRect(rect, 8 * density, 8 * density, paint);
            paint.setColor(Color.WHITE);
            // ascent is negative and descent positive, so subtracting half their sum centres the
            // label vertically.
            canvas.drawText(LABELS[b], rect.centerX(), rect.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
