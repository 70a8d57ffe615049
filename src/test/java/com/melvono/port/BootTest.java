/*
 * Tests the path from launch to the game's start: the splash and its logo, copying game data into
 * romfs behind a marker file, choosing the save folder, asking for storage access, checking the
 * module file and logging crashes. Each test shapes device state first (files, app ops, the SDK
 * level, an asset shadow), then boots. It then reads what NativeLoaderStandIn recorded, along with
 * toasts, dialogs and started intents. Time moves only through run, so delays such as the splash
 * length are pinned in milliseconds.
 */
package com.melvono.port;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BootTest extends AppTest {
    @Test
    public void bootStartsTheModuleOnceAfterTheSplash() throws Exception {
        launch();
        // The window is allowed to draw into the display cutout.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        // Launching alone hands the activity over, before any start.
        assertSame(activity, NativeLoaderStandIn.activity);
        assertEquals("SplashView", splash().getClass().getSimpleName());
        // At 5900 ms nothing has started. By 6900 ms the splash is gone and the module, romfs and
        // save paths are recorded.
        run(5900);
        assertFalse(started());
        run(1000);
        assertNotEquals("SplashView", splash().getClass().getSimpleName());
        assertEquals(module.getPath(), NativeLoaderStandIn.module);
        assertEquals(files("romfs").getPath(), NativeLoaderStandIn.romfs);
        assertEquals(new File(documents(), "save").getPath(), NativeLoaderStandIn.save);
        // A new surface after the start starts nothing again.
        NativeLoaderStandIn.module = null;
        Launch.createSurface(Launch.gameSurface(activity));
        run(100);
        assertFalse(started());
    }

    /**
     * While it shows, the splash is the root's last child.
     */
    private View splash() { return root().getChildAt(root().getChildCount() - 1); }

    @Test
    public void logoTapOpensThePageOrToastsTheAddress() throws Exception {
        launch();
        run(2000);
        View splash = splash();
        splash.draw(new Canvas());
        // The logo rectangle teleRect is read from the drawn splash, and the press and release go
        // to its centre.
        RectF logo = ReflectionHelpers.getField(splash, "teleRect");
        touch(splash, MotionEvent.ACTION_DOWN, logo.centerX(), logo.centerY());
        touch(splash, MotionEvent.ACTION_UP, logo.centerX(), logo.centerY());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://portmaker.example/", intent.getDataString());
        // A press that starts off the logo is no tap.
        touch(splash, MotionEvent.ACTION_DOWN, 1, 1);
        touch(splash, MotionEvent.ACTION_UP, logo.centerX(), logo.centerY());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With checkActivities on, Robolectric throws when no activity can handle the intent. The
        // logo tap then falls back to toasting the address.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        touch(splash, MotionEvent.ACTION_DOWN, logo.centerX(), logo.centerY());
        touch(splash, MotionEvent.ACTION_UP, logo.centerX(), logo.centerY());
        assertEquals("https://portmaker.example/", toast());
    }

    @Test
    public void gameDataIsCopiedOnceAndMarked() throws Exception {
        boot();
        // Sizing the assets leaves none of them open.
        for (Throwable open : ShadowCloseGuard.getErrors())
            assertFalse(Arrays.toString(open.getStackTrace()).contains("extractRomfs"));
        // The copy keeps each asset's bytes, and a movie lands under romfs as a file too.
        assertEquals("fighter=stand-in\nspeed=5\n", read(files("romfs/data/fighters/one.ini")));
        assertTrue(files("romfs/movies/intro.mp4").isFile());
        // The marker is written once the copy is done.
        assertTrue(files("romfs/.extracted_v4").isFile());
        // A later launch with the marker copies nothing.
        write(files("romfs/data/rules.ini"), "changed");
        // A second launch keeps the test's edit to rules.ini, so nothing is copied over it while
        // the marker exists, and the game still starts.
        controller.destroy();
        NativeLoaderStandIn.module = null;
        boot();
        assertEquals("changed", read(files("romfs/data/rules.ini")));
        assertTrue(started());
    }

    @Test
    public void failedExtractionToastsAndKeepsTheSplash() throws Exception {
        // A file where the romfs folder belongs: the copy can't land.
        write(files("romfs"), "not a folder");
        boot();
        // The failed copy shows this toast, the splash stays up and nothing starts.
        assertEquals("Could not unpack game data - free some storage and reopen.", toast());
        assertEquals("SplashView", splash().getClass().getSimpleName());
        assertFalse(started());
    }

    /** An APK that carries no romfs assets. */
    @Implements(AssetManager.class)
    public static class NoRomfsAssets extends ShadowArscAssetManager14 {
        /**
         * Every path lists as empty, so the APK appears to carry no assets.
         */
        @Implementation
        protected String[] list(String path) { return new String[0]; }
    }

    @Test
    @Config(shadows = NoRomfsAssets.class)
    public void noRomfsAssetsFailsAndMarksNothing() throws Exception {
        // romfs already exists as a folder, so the failure comes from the empty asset list, not
        // from a blocked path.
        files("romfs").mkdirs();
        boot();
        assertEquals("Could not unpack game data - free some storage and reopen.", toast());
        // With no marker written, the next launch tries the copy again.
        assertFalse(files("romfs/.extracted_v4").exists());
        assertFalse(started());
    }

    @Test
    public void saveFolderIsDocumentsWithPrivateFilesAndLegacySavesMovedIn() throws Exception {
        // The app-specific external save folder, whose files get merged into Documents.
        File privateSave = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "save");
        write(new File(privateSave, "slot1.sav"), "private");
        write(new File(privateSave, "slot2.sav"), "old");
        write(new File(documents(), "save/slot2.sav"), "new");
        write(new File(documents(), "save/prefs.json"), "kept");
        write(files("romfs/save.json"), "legacy save");
        write(files("romfs/prefs.json"), "legacy prefs");
        // The merge, traced: slot1 exists only in the private folder and is copied in. slot2
        // exists in both, and Documents keeps "new". romfs/save.json has no copy in Documents, so
        // it is moved. romfs/prefs.json meets an existing prefs.json, so Documents keeps "kept"
        // and the romfs file stays.
        boot();
        File save = new File(documents(), "save");
        assertEquals(save.getPath(), NativeLoaderStandIn.save);
        assertEquals("private", read(new File(save, "slot1.sav")));
        assertEquals("new", read(new File(save, "slot2.sav")));
        assertEquals("legacy save", read(new File(save, "save.json")));
        assertFalse(files("romfs/save.json").exists());
        assertEquals("kept", read(new File(save, "prefs.json")));
        assertTrue(files("romfs/prefs.json").exists());
        // The probe file written to test the folder is removed after the check.
        assertFalse(new File(save, ".write_test").exists());
    }

    @Test
    public void unwritableDocumentsFallsBackToTheAppFolderSeededFromIt() throws Exception {
        // The write probe's name taken by a folder: the probe write fails.
        new File(documents(), "save/.write_test").mkdirs();
        // Seed data that the fallback folder should receive.
        write(new File(documents(), "save/slot1.sav"), "public");
        write(files("romfs/save.json"), "legacy save");
        boot();
        File privateSave = new File(activity.getExternalFilesDir(null), "save");
        // The failed probe sends the save path to the app-specific external folder.
        assertEquals(privateSave.getPath(), NativeLoaderStandIn.save);
        // The fallback folder is seeded from the Documents folder, and the romfs save.json is
        // moved into it as well.
        assertEquals("public", read(new File(privateSave, "slot1.sav")));
        assertEquals("legacy save", read(new File(privateSave, "save.json")));
    }

    private void denyAllFilesAccess() {
        // MODE_ERRORED on the all-files app op makes that access read as not granted.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void laterLaunchWithoutAllFilesAccessAsksAndStartsAfterAppStorage() throws Exception {
        denyAllFilesAccess();
        files("romfs").mkdirs();
        // romfs with its marker skips the copy, so only the storage question holds the start back.
        files("romfs/.extracted_v4").createNewFile();
        launch();
        run(1000);
        assertFalse(started());
        // By 7000 ms the splash is over and the "Save folder" dialog is waiting, with nothing
        // started yet.
        run(6000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save folder", shadowOf(dialog).getTitle().toString());
        assertFalse(started());
        // The negative answer goes on with app storage.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(0);
        assertTrue(started());
    }

    @Test
    public void grantOpensAllFilesSettingsAndTheStartGoesOnOnResume() throws Exception {
        denyAllFilesAccess();
        boot();
        // The positive answer opens the all-files access settings for this package.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.getAction());
        assertEquals(Uri.parse("package:com.melvono.port"), intent.getData());
        // The start waits for the activity to come back: pausing does nothing, and the resume
        // starts the game.
        controller.pause();
        run(0);
        assertFalse(started());
        controller.resume();
        run(0);
        assertTrue(started());
    }

    @Test
    public void grantWithNoSettingsScreenStartsWithAppStorage() throws Exception {
        denyAllFilesAccess();
        boot();
        // No activity resolves the settings intent now, so the positive answer falls back to app
        // storage and starts at once.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(0);
        assertTrue(started());
    }

    @Test
    public void belowAndroid11TheStoragePermissionIsRequestedAndEitherAnswerStarts() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // API 29 is below Android 11, where all-files access first exists. The real level is put
        // back in finally, so other tests see it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            boot();
            assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            // At this level there is no save-folder dialog, and the start waits for the permission
            // answer.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertFalse(started());
            // -1 is PERMISSION_DENIED, so even a refusal lets the game start.
            activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    new int[] { -1 });
            run(0);
            assertTrue(started());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void missingOrEmptyModuleToastsAndStartsNothing() throws Exception {
        // A deleted module is named in the toast by its path.
        module.delete();
        boot();
        assertTrue(toast().startsWith("Game module missing: " + module.getPath()));
        assertFalse(started());
        controller.destroy();
        // An empty file counts as missing too. The toast reset makes the check see only the second
        // boot's toast.
        module.createNewFile();
        ShadowToast.reset();
        boot();
        assertTrue(toast().startsWith("Game module missing: "));
        assertFalse(started());
    }

    @Test
    public void backNeverClosesTheApp() throws Exception {
        boot();
        // The back key is consumed, and neither it nor onBackPressed finishes the activity.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void crashesAreAppendedToTheLogAndPassedOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        java.util.List<Throwable> passedOn = new java.util.ArrayList<>();
        // The collector is installed before launch. The handler read after launch therefore passes
        // each crash on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            launch();
            Thread.UncaughtExceptionHandler logger = Thread.getDefaultUncaughtExceptionHandler();
            logger.uncaughtException(Thread.currentThread(), new IllegalStateException("first crash"));
            logger.uncaughtException(Thread.currentThread(), new IllegalStateException("second crash"));
            // Both crashes land in crash_log.txt, the second after the first, so the log is
            // appended to rather than replaced.
            String log = read(new File(documents(), "crash_log.txt"));
            assertTrue(log.contains("first crash"));
            assertTrue(log.indexOf("second crash") > log.indexOf("first crash"));
            assertEquals(2, passedOn.size());
        } finally {
            // Restores the process-wide handler so later tests are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
