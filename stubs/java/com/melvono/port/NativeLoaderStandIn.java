// Stand-in for the native game loader (librivals_loader.so) and the game module it starts: a
// game engine that is not rebuilt here. A Robolectric shadow of MainActivity that implements the
// native methods MainActivity calls and records what the game would receive, for runs and tests.
package com.melvono.port;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class NativeLoaderStandIn extends ShadowActivity {
    public static volatile MainActivity activity;
    public static volatile Surface surface;
    /** The three nativeStart arguments; null until it is called. */
    public static volatile String module, romfs, save;
    public static volatile boolean paused;
    public static volatile int cutscenesDone;
    /** Held button mask of each npad. */
    public static final long[] buttons = new long[8];
    /** Per npad: stick 0 x, y, then stick 1 x, y. */
    public static final float[][] sticks = new float[8][4];
    public static final boolean[] connected = new boolean[8];

    @Implementation
    protected static void nativeSetActivity(MainActivity a) { activity = a; }

    @Implementation
    protected static void nativeSetSurface(Surface s) { surface = s; }

    @Implementation
    protected static boolean nativeStart(String modulePath, String romfsPath, String savePath) {
        module = modulePath; romfs = romfsPath; save = savePath;
        return true;
    }

    @Implementation
    protected static synchronized void nativeSetButton(int npad, long mask, boolean down) {
        buttons[npad] = down ? buttons[npad] | mask : buttons[npad] & ~mask;
    }

    @Implementation
    protected static synchronized void nativeSetStick(int npad, int stick, float x, float y) {
        sticks[npad][stick * 2] = x;
        sticks[npad][stick * 2 + 1] = y;
    }

    @Implementation
    protected static void nativeSetPadConnected(int npad, boolean isConnected) {
        connected[npad] = isConnected;
    }

    @Implementation
    protected static void nativeSetPaused(boolean isPaused) { paused = isPaused; }

    @Implementation
    protected static synchronized void nativeCutsceneDone() { cutscenesDone++; }

    @Resetter
    public static synchronized void reset() {
        activity = null; surface = null;
        module = romfs = save = null;
        paused = false; cutscenesDone = 0;
        for (int i = 0; i < 8; i++) {
            buttons[i] = 0; sticks[i] = new float[4]; connected[i] = false;
        }
    }
}
