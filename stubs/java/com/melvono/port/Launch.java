// The start: does Android's part of launching the app under Robolectric, and no more. It gives
// the device an external storage folder, installs a stand-in game module where the installer
// puts native libraries, launches MainActivity, creates its game surface (the window system's
// part) and runs the main looper past the splash. Run with: mvn -q test -Dtest=Launch
package com.melvono.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        prepareDevice();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        createSurface(gameSurface(controller.get()));
        run(7000);
        System.out.println("nativeStart: module=" + NativeLoaderStandIn.module
                + " romfs=" + NativeLoaderStandIn.romfs + " save=" + NativeLoaderStandIn.save);
    }

    /** The device's external storage folder and the installed game module. */
    static File prepareDevice() throws IOException {
        ShadowEnvironment.addExternalDir("external");
        Application app = RuntimeEnvironment.getApplication();
        // The installer's part: native libraries are extracted to the app's lib folder.
        File libs = new File(app.getDataDir(), "lib");
        app.getApplicationInfo().nativeLibraryDir = libs.getPath();
        libs.mkdirs();
        File module = new File(libs, "librivalsgame.so");
        try (FileOutputStream out = new FileOutputStream(module)) {
            out.write("stand-in game module".getBytes("UTF-8"));
        }
        return module;
    }

    /** The game SurfaceView, the first child of the activity's root view. */
    static SurfaceView gameSurface(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** The window system's part: the view's surface is created and its callbacks hear of it. */
    static void createSurface(SurfaceView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(view.getHolder());
    }

    /** Runs the main looper for millis of device time, letting the app's worker threads finish. */
    static void run(long millis) throws InterruptedException {
        for (long left = millis; ; left -= 100) {
            boolean waited;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                waited = false;
                for (Thread thread : Thread.getAllStackTraces().keySet())
                    if (thread.getName().startsWith("Rivals") && thread.isAlive()) { thread.join(); waited = true; }
            } while (waited);
            if (left <= 0) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
        }
    }
}
