/*
 * Tests the touch pad and physical controllers. Touch controls set bits in npad 0's button mask
 * and drive its stick axes. The layout editor behind the chip moves, sizes and fades controls and
 * saves them, and hiding the pad disconnects npad 0. Gamepads get npads from 1 upward, keyboards
 * feed npad 0, and plugging a gamepad in or out hides or shows the pad. NativeLoaderStandIn's
 * buttons, sticks and connected arrays are indexed by npad, and each sticks entry holds X, Y, Z
 * and RZ in that order.
 */
package com.melvono.port;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PadTest extends AppTest {
    /**
     * Runs in parallel with MASKS, giving each button name its bit. The d-pad bits seen below are
     * 1 << 12, 1 << 13 and 1 << 14.
     */
    static final String[] BUTTONS = { "a", "b", "x", "y", "l", "r", "zl", "zr", "plus", "minus" };
    static final long[] MASKS = { 1, 2, 4, 8, 64, 128, 256, 512, 1024, 2048 };

    /**
     * The preferences in which the activity keeps the layout, the opacity and the hidden flag.
     */
    SharedPreferences prefs() { return activity.getSharedPreferences("rivals_port", Context.MODE_PRIVATE); }

    FrameLayout.LayoutParams place(String key) { return (FrameLayout.LayoutParams) control(key).getLayoutParams(); }

    @Test
    public void touchButtonsPressAndReleaseTheirBitOnNpadZero() throws Exception {
        boot();
        for (int i = 0; i < BUTTONS.length; i++) {
            touch(control(BUTTONS[i]), MotionEvent.ACTION_DOWN, 1, 1);
            assertEquals(BUTTONS[i], MASKS[i], NativeLoaderStandIn.buttons[0]);
            touch(control(BUTTONS[i]), MotionEvent.ACTION_UP, 1, 1);
            assertEquals(0, NativeLoaderStandIn.buttons[0]);
        }
    }

    @Test
    public void touchStickSendsItsClampedPositionUpPositive() throws Exception {
        boot();
        View stick = control("left_stick");
        // The stick's radius is taken as 0.46 of half the view width.
        float c = stick.getWidth() / 2f, radius = c * .46f;
        assertTrue(c > 0);
        // Half a radius above the centre gives Y +.5, since up is positive. Three radii to the
        // right clamps X to 1. Release returns all four axes to exactly zero.
        touch(stick, MotionEvent.ACTION_DOWN, c, c - radius / 2);
        assertArrayEquals(new float[] { 0, .5f, 0, 0 }, NativeLoaderStandIn.sticks[0], 1e-4f);
        touch(stick, MotionEvent.ACTION_MOVE, c + radius * 3, c);
        assertArrayEquals(new float[] { 1, 0, 0, 0 }, NativeLoaderStandIn.sticks[0], 1e-4f);
        touch(stick, MotionEvent.ACTION_UP, c + radius * 3, c);
        assertArrayEquals(new float[] { 0, 0, 0, 0 }, NativeLoaderStandIn.sticks[0], 0f);
    }

    /**
     * xhdpi has density 2, so the saved dp values are half the pixel values.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void editorMovesAndResizesAndTheLayoutIsSavedInDpAndRestored() throws Exception {
        boot();
        chip().performClick();
        assertEquals("Drag a control, then resize or fade it", toast());
        int x = place("a").leftMargin, y = place("a").topMargin, size = place("a").width;
        // Dragging from (100, 100) to (60, 70) moves the control by -40 and -30 px. SIZE + then
        // adds 12 px, which is 6 dp.
        touch(control("a"), MotionEvent.ACTION_DOWN, 100, 100);
        touch(control("a"), MotionEvent.ACTION_MOVE, 60, 70);
        touch(control("a"), MotionEvent.ACTION_UP, 60, 70);
        text("SIZE +").performClick();
        assertEquals(x - 40, place("a").leftMargin);
        assertEquals(y - 30, place("a").topMargin);
        assertEquals(size + 12, place("a").width);
        chip().performClick();
        assertEquals("Touch layout saved", toast());
        // Saved in dp: (x - 40) / 2 and (size + 12) / 2.
        assertEquals((x - 40) / 2f, prefs().getFloat("pad_a_x", 0), 0f);
        assertEquals((size + 12) / 2f, prefs().getFloat("pad_a_size", 0), 0f);

        // Once recreated, the activity restores the saved layout in px.
        controller.destroy();
        boot();
        assertEquals(x - 40, place("a").leftMargin);
        assertEquals(size + 12, place("a").width);
    }

    @Test
    public void editorKeepsSizeAndOpacityInBoundsAndResets() throws Exception {
        boot();
        int x = place("b").leftMargin;
        chip().performClick();
        // SIZE + with nothing selected only shows a toast.
        text("SIZE +").performClick();
        assertEquals("Tap a control first", toast());
        // A tap selects the stick, and thirty steps stop at 300 px.
        tap(control("left_stick"));
        for (int i = 0; i < 30; i++) text("SIZE +").performClick();
        assertEquals(300, place("left_stick").width);
        // A short drag selects b, whose size stays between 36 and 160 px.
        touch(control("b"), MotionEvent.ACTION_DOWN, 100, 100);
        touch(control("b"), MotionEvent.ACTION_MOVE, 90, 100);
        touch(control("b"), MotionEvent.ACTION_UP, 90, 100);
        for (int i = 0; i < 30; i++) text("SIZE +").performClick();
        assertEquals(160, place("b").width);
        for (int i = 0; i < 30; i++) text("SIZE -").performClick();
        assertEquals(36, place("b").width);
        // Twelve steps down stop at alpha 24, which is saved when the editor is left.
        for (int i = 0; i < 12; i++) text("OPACITY -").performClick();
        chip().performClick();
        assertEquals(24, prefs().getInt("pad_b_alpha", 0));
        chip().performClick();
        // Back in the editor, a tap selects b again, and twelve steps up reach 255.
        tap(control("b"));
        for (int i = 0; i < 12; i++) text("OPACITY +").performClick();
        chip().performClick();
        assertEquals(255, prefs().getInt("pad_b_alpha", 0));

        chip().performClick();
        // Reset puts b back at its first position and its 72 px width.
        text("RESET").performClick();
        assertEquals("Layout reset", toast());
        assertEquals(x, place("b").leftMargin);
        assertEquals(72, place("b").width);
    }

    @Test
    public void savedLayoutOfAnotherVersionIsIgnored() throws Exception {
        boot();
        int x = place("a").leftMargin;
        // A saved layout marked version 4 is skipped on the next boot, so its pad_a_x never moves
        // a.
        prefs().edit().putBoolean("pad_layout_saved", true).putInt("pad_layout_version", 4)
                .putFloat("pad_a_x", 10).commit();
        controller.destroy();
        boot();
        assertEquals(x, place("a").leftMargin);
    }

    @Test
    public void hidingThePadReleasesDisconnectsAndIsRemembered() throws Exception {
        boot();
        // The a button and the stick are both held when the pad is hidden.
        touch(control("a"), MotionEvent.ACTION_DOWN, 1, 1);
        touch(control("left_stick"), MotionEvent.ACTION_DOWN, 1, 1);
        chip().performClick();
        text("HIDE PAD").performClick();
        assertEquals("Touch controls hidden", toast());
        // Hiding releases the held button, zeros the stick and disconnects npad 0.
        assertEquals(0, NativeLoaderStandIn.buttons[0]);
        assertArrayEquals(new float[4], NativeLoaderStandIn.sticks[0], 0f);
        assertFalse(NativeLoaderStandIn.connected[0]);
        assertEquals(View.GONE, control("a").getVisibility());
        assertEquals(View.GONE, control("left_stick").getVisibility());
        assertTrue(prefs().getBoolean("pad_hidden", false));
        // A touch sent straight to the hidden control sends nothing.
        touch(control("a"), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(0, NativeLoaderStandIn.buttons[0]);

        controller.destroy();
        ShadowToast.reset();
        // The hidden state survives a restart without a toast. The chip then shows the pad again
        // and reconnects npad 0.
        boot();
        assertEquals(View.GONE, control("a").getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());
        chip().performClick();
        assertEquals("Touch controls shown", toast());
        assertEquals(View.VISIBLE, control("a").getVisibility());
        assertTrue(NativeLoaderStandIn.connected[0]);
        assertFalse(prefs().getBoolean("pad_hidden", true));
    }

    void press(int code, int deviceId, int source) {
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code, deviceId, source));
    }

    static MotionEvent joystick(int deviceId, float x, float y, float z, float rz, float hatX, float hatY) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_Y, y);
        coords.setAxisValue(MotionEvent.AXIS_Z, z);
        coords.setAxisValue(MotionEvent.AXIS_RZ, rz);
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        coords.setAxisValue(MotionEvent.AXIS_HAT_Y, hatY);
        // One pointer carrying six axes, sent as a joystick ACTION_MOVE; deviceId chooses the
        // npad.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { properties },
                new MotionEvent.PointerCoords[] { coords }, 0, 0, 1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void eachGamepadGetsItsOwnNpadAndKeyboardKeysGoToNpadZero() throws Exception {
        boot();
        // Devices 11 to 18 each press A. Device 10 + n is checked on npad n for n from 1 to 7,
        // each connected with bit 1 set.
        for (int device = 1; device <= 8; device++) press(KeyEvent.KEYCODE_BUTTON_A, 10 + device, GAMEPAD);
        for (int npad = 1; npad <= 7; npad++) {
            assertEquals(1, NativeLoaderStandIn.buttons[npad]);
            assertTrue(NativeLoaderStandIn.connected[npad]);
        }
        // Releasing A on device 12 clears npad 2 only.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 12, GAMEPAD));
        assertEquals(0, NativeLoaderStandIn.buttons[2]);
        // A keyboard with a d-pad feeds npad 0, with d-pad up being 1 << 13.
        press(KeyEvent.KEYCODE_DPAD_UP, 3, InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD);
        assertEquals(1L << 13, NativeLoaderStandIn.buttons[0]);
    }

    @Test
    public void sticksHaveADeadZoneAndTheHatReleasesWhatItLeaves() throws Exception {
        boot();
        // X .1 and RZ .17 fall in the dead zone and read 0, while Z .3 passes. Y -.5 is sent as
        // .5, since up is positive, and hat X -1 sets 1 << 12.
        activity.dispatchGenericMotionEvent(joystick(11, .1f, -.5f, .3f, .17f, -1, 0));
        assertArrayEquals(new float[] { 0, .5f, .3f, 0 }, NativeLoaderStandIn.sticks[1], 1e-6f);
        assertEquals(1L << 12, NativeLoaderStandIn.buttons[1]);
        // Hat right and up set 1 << 14 and 1 << 13 and drop the 1 << 12 the hat left behind. A
        // centred hat clears every bit.
        activity.dispatchGenericMotionEvent(joystick(11, 0, 0, 0, 0, 1, -1));
        assertEquals((1L << 14) | (1L << 13), NativeLoaderStandIn.buttons[1]);
        activity.dispatchGenericMotionEvent(joystick(11, 0, 0, 0, 0, 0, 0));
        assertEquals(0, NativeLoaderStandIn.buttons[1]);
    }

    /** The system's part: the device appears or leaves, and the registered listeners hear of it. */
    void plug(InputDevice device, boolean in) {
        InputManager manager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
        // The device is added before the listeners hear of it and removed only after, so it is
        // known by id while they run.
        if (in) shadowOf(manager).addInputDevice(device);
        // InputManagerGlobal keeps each registered listener inside a delegate, which is reached
        // here by reflection.
        List<?> delegates = ReflectionHelpers.getField(InputManagerGlobal.getInstance(), "mInputDeviceListeners");
        for (Object delegate : delegates) {
            InputManager.InputDeviceListener listener = ReflectionHelpers.getField(delegate, "mListener");
            if (in) listener.onInputDeviceAdded(device.getId()); else listener.onInputDeviceRemoved(device.getId());
        }
        if (!in) shadowOf(manager).removeInputDevice(device.getId());
    }

    @Test
    public void aConnectedControllerHidesThePadUntilTheLastOneLeaves() throws Exception {
        boot();
        // A keyboard with a d-pad leaves the pad shown.
        plug(InputDeviceBuilder.newBuilder().setId(3)
                .setSources(InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD).build(), true);
        assertEquals(View.VISIBLE, control("a").getVisibility());
        InputDevice pad = InputDeviceBuilder.newBuilder().setId(11).setSources(GAMEPAD).build();
        plug(pad, true);
        assertEquals("Controller connected - touch pad hidden", toast());
        assertEquals(View.GONE, control("a").getVisibility());
        // The pad is hidden for the controller only, so pad_hidden stays false.
        assertFalse(prefs().getBoolean("pad_hidden", false));
        // The B press binds device 11 to npad 1. Unplugging then disconnects npad 1, and the pad
        // and npad 0 come back.
        press(KeyEvent.KEYCODE_BUTTON_B, 11, GAMEPAD);
        plug(pad, false);
        assertFalse(NativeLoaderStandIn.connected[1]);
        assertEquals(View.VISIBLE, control("a").getVisibility());
        assertTrue(NativeLoaderStandIn.connected[0]);
    }
}
