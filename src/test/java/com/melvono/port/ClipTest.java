/*
 * Tests cutscene playback. playCutscene adds an overlay surface and a skip hint, the test creates
 * that surface by hand, and Robolectric's ShadowMediaPlayer plays clips registered with a
 * duration. A tap, a pad press, completion, an error or a replacing clip ends the clip, and each
 * end is counted in NativeLoaderStandIn.cutscenesDone. Only a tap or a pad skip also pulses B on a
 * pad.
 */
package com.melvono.port;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class ClipTest extends AppTest {
    /**
     * B's bit in a pad's button mask, matching the b entry of PadTest.MASKS.
     */
    static final long B = 2;

    /** Registers the clip with Robolectric's player, as a decoder would read it. */
    ShadowMediaPlayer.MediaInfo clip(String name, int millis) {
        // The duration is in ms, with a preparation delay of zero.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(millis, 0);
        // Keyed by the absolute romfs path, which has to match the path the activity gives the
        // player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files("romfs/" + name).getAbsolutePath()), info);
        return info;
    }

    /** The game asks for the clip; the window system then creates the overlay's surface. */
    SurfaceView play(String name) throws Exception {
        assertTrue(activity.playCutscene(name));
        // playCutscene adds two views, and the overlay is second from the end.
        View overlay = root().getChildAt(root().getChildCount() - 2);
        assertNotNull(text("TAP AND KEEP PRESSING A TO SKIP"));
        Launch.createSurface((SurfaceView) overlay);
        run(0);
        return (SurfaceView) overlay;
    }

    MediaPlayer player() { return ReflectionHelpers.getField(activity, "cutscenePlayer"); }

    @Test
    public void aClipPlaysOnceAndATapEndsItReportsDoneAndTapsBTwice() throws Exception {
        boot();
        // A clip with no file is refused.
        assertFalse(activity.playCutscene("movies/none.mp4"));
        clip("movies/intro.mp4", 30000);
        int views = root().getChildCount();
        SurfaceView overlay = play("movies/intro.mp4");
        assertTrue(player().isPlaying());
        // A repeat within 5 s shows nothing new and reports nothing.
        assertTrue(activity.playCutscene("movies/intro.mp4"));
        assertEquals(views + 2, root().getChildCount());
        tap(overlay);
        assertEquals(views, root().getChildCount());
        // The timing, traced: the clip is counted done within 130 ms of the tap. B is held from
        // about 260 ms to 360 ms, pressed again by 1010 ms and released by 1110 ms.
        run(130);
        assertEquals(1, NativeLoaderStandIn.cutscenesDone);
        run(130);
        assertEquals(B, NativeLoaderStandIn.buttons[0]);
        run(100);
        assertEquals(0, NativeLoaderStandIn.buttons[0]);
        run(650);
        assertEquals(B, NativeLoaderStandIn.buttons[0]);
        run(100);
        assertEquals(0, NativeLoaderStandIn.buttons[0]);
        // A repeat past 5 s is reported done at once, without playing.
        run(5000);
        // More than 5 s later, a replay is counted done within 200 ms and adds no views.
        assertTrue(activity.playCutscene("movies/intro.mp4"));
        run(200);
        assertEquals(2, NativeLoaderStandIn.cutscenesDone);
        assertEquals(views, root().getChildCount());
    }

    @Test
    public void completionAndErrorsEndTheClipWithoutButtonTaps() throws Exception {
        boot();
        clip("movies/intro.mp4", 1000);
        int views = root().getChildCount();
        play("movies/intro.mp4");
        run(1200);
        assertEquals(views, root().getChildCount());
        // playCutscene refuses a missing file, so the broken clip needs one on disk.
        write(files("romfs/movies/broken.mp4"), "not a video");
        // The error is scheduled 100 ms into the clip.
        clip("movies/broken.mp4", 1000).scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        play("movies/broken.mp4");
        run(1200);
        assertEquals(views, root().getChildCount());
        // The completed clip and the failed clip each count once, and neither presses B.
        assertEquals(2, NativeLoaderStandIn.cutscenesDone);
        assertEquals(0, NativeLoaderStandIn.buttons[0]);
    }

    @Test
    public void aNewClipReplacesThePlayingOneAndKeepsPlaying() throws Exception {
        boot();
        clip("movies/intro.mp4", 30000);
        SurfaceView first = play("movies/intro.mp4");
        write(files("romfs/movies/other.mp4"), "another clip");
        clip("movies/other.mp4", 30000);
        play("movies/other.mp4");
        // The window system destroys the replaced overlay's surface.
        for (SurfaceHolder.Callback callback : shadowOf(first).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceDestroyed(first.getHolder());
        // Destroying the replaced overlay's surface leaves the new clip playing, and only the
        // first clip is counted done.
        run(200);
        assertTrue(player().isPlaying());
        assertEquals(1, NativeLoaderStandIn.cutscenesDone);
    }

    @Test
    public void aPadPressOnlySkipsTheClip() throws Exception {
        boot();
        clip("movies/intro.mp4", 30000);
        play("movies/intro.mp4");
        // Pressing A during a clip removes the hint without sending A. B follows within 300 ms.
        touch(control("a"), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(0, NativeLoaderStandIn.buttons[0]);
        assertNull(text("TAP AND KEEP PRESSING A TO SKIP"));
        run(300);
        assertEquals(B, NativeLoaderStandIn.buttons[0]);
    }

    @Test
    public void withThePadHiddenAKeySkipTapsBOnTheFirstGamepad() throws Exception {
        boot();
        // A release from device 11 gives it npad 1 before the pad is hidden, without pressing
        // anything.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X, 11, GAMEPAD));
        chip().performClick();
        text("HIDE PAD").performClick();
        clip("movies/intro.mp4", 30000);
        play("movies/intro.mp4");
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, 11, GAMEPAD));
        assertNull(text("TAP AND KEEP PRESSING A TO SKIP"));
        run(300);
        assertEquals(B, NativeLoaderStandIn.buttons[1]);
        assertEquals(0, NativeLoaderStandIn.buttons[0]);
    }

    @Test
    public void pauseAndResumeReachTheGameAndTheClip() throws Exception {
        boot();
        clip("movies/intro.mp4", 30000);
        play("movies/intro.mp4");
        // Pausing the activity sets the game's paused flag and pauses the player; resuming clears
        // the flag and restarts the player.
        controller.pause();
        assertTrue(NativeLoaderStandIn.paused);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());
        controller.resume();
        assertFalse(NativeLoaderStandIn.paused);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
    }
}
