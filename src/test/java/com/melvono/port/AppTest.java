/*
 * Base for the Robolectric tests. @Before clears NativeLoaderStandIn and prepares the module file,
 * so launch or boot has to run before any helper that reads activity. The view helpers find the
 * surface, scrim, touch controls and edit chip by their child index in the content root. touch,
 * tap and key build input that is sent straight to a view or to the activity. The file helpers
 * resolve the app's files folder and the Documents save folder, and read and write UTF-8 text.
 */
package com.melvono.port;

import android.os.Environment;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Android's part of each test, as Launch does it: device storage, the module, the surface, the looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    File module;

    @Before
    public void device() throws Exception {
        // Robolectric calls the resetters of its own shadows only.
        NativeLoaderStandIn.reset();
        // Kept so tests can compare it with the recorded module path, or delete or empty it before
        // booting.
        module = Launch.prepareDevice();
    }

    /** Launches MainActivity and creates its game surface. */
    void launch() {
        // setup() takes the activity through create, start and resume. The game surface is then
        // created by hand, as the window system would.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Launch.createSurface(Launch.gameSurface(activity));
    }

    /** Launches and runs past the splash. */
    void boot() throws Exception {
        launch();
        // BootTest finds nothing started at 5900 ms and the start done by 6900 ms, so 7000 ms
        // clears the splash with room to spare.
        run(7000);
    }

    static void run(long millis) throws InterruptedException { Launch.run(millis); }

    ViewGroup root() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Controls in the order that buildTouchControls adds them after the surface and the scrim. */
    static final String[] CONTROLS = { "left_stick", "b", "a", "y", "x", "zl", "zr", "l", "r", "minus", "plus" };

    View control(String key) {
        // Children 0 and 1 are the surface and the scrim, so "a", at index 2 in CONTROLS, is child
        // 4.
        return root().getChildAt(2 + java.util.Arrays.asList(CONTROLS).indexOf(key));
    }

    /**
     * The chip follows the eleven controls, so it is child 13.
     */
    View chip() { return root().getChildAt(2 + CONTROLS.length); }

    /** The first view in the window whose text is the given one. */
    TextView text(String value) { return find(root(), value); }

    /**
     * Searches depth-first, checking a parent before its children. contentEquals compares
     * characters, so styled text still matches. Returns null when no view matches.
     */
    private static TextView find(View view, String value) {
        if (view instanceof TextView && value.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), value);
            if (found != null) return found;
        }
        return null;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // The event goes straight to the view, so x and y are in the view's own coordinates.
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view) {
        // The point (1, 1) lies inside any control at least two pixels wide.
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    static final int GAMEPAD = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;

    static KeyEvent key(int action, int code, int deviceId, int source) {
        // Both times are zero, with no repeat and no meta state; deviceId picks which controller
        // the app sees the event come from.
        return new KeyEvent(0, 0, action, code, 0, 0, deviceId, 0, 0, source);
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    static File files(String path) { return new File(RuntimeEnvironment.getApplication().getFilesDir(), path); }

    /** Documents/<the save folder that MainActivity names>. */
    static File documents() {
        // Read by reflection, so the tests follow whatever folder MainActivity names.
        String folder = ReflectionHelpers.getStaticField(MainActivity.class, "VISIBLE_SAVE_FOLDER");
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), folder);
    }

    static void write(File file, String text) throws Exception {
        // Missing folders are created first, and an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    boolean started() { return NativeLoaderStandIn.module != null; }
}
