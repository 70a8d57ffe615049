/*
 * Hosts a native game module in one full-screen activity. At start it loads the loader library,
 * unpacks the bundled RomFS assets to internal storage on a worker thread and shows a custom
 * splash. Once the splash is gone it settles where saves go, then starts the module on its own
 * thread when the surface, data and storage choice are all ready. Input from the on-screen pad
 * (Npad slot 0) and from physical gamepads (slots 1 to 7) becomes button bitmasks and stick values
 * passed to native setters. playCutscene overlays a video on the game, and endCutscene reports its
 * end through nativeCutsceneDone.
 */
package com.melvono.port;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.input.InputManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Rivals of Aether boot host.
 *
 * <p>The APK stores the game's RomFS under {@code assets/romfs/**}.
 * {@link #extractRomfs()} unpacks it to app-internal storage once and marks
 * the result, so later launches skip the copy.
 *
 * <p>Saves go to Documents/Rivals of Aether/save when that folder is writable,
 * otherwise to the app's external files dir; missing files are copied from
 * the other location before the module starts.
 */
public class MainActivity extends Activity {
    private static final String TAG = "RIVALS";
    /**
     * File name looked up inside the installed native library directory by maybeStart; the module
     * must exist there as a real non-empty file.
     */
    private static final String MODULE_NAME = "librivalsgame.so";
    /**
     * GAME_W and GAME_H set the fixed buffer size of the game surface; layoutGameView stretches
     * the view, so the 1280x720 buffer is scaled to whatever the screen is.
     */
    private static final int GAME_W = 1280;
    private static final int GAME_H = 720;
    /**
     * Size of the slot table in npadForDevice; slot 0 is always reserved for the touch pad, so at
     * most seven physical controllers get a slot.
     */
    private static final int MAX_GAMEPADS = 8;
    /**
     * Minimum time the splash stays up, counted from onCreate; dismissal also waits for the
     * unpacked data.
     */
    private static final long SPLASH_MILLIS = 6000L;

    static { System.loadLibrary("rivals_loader"); }

    /* Game pump (native) */
    private static native void nativeSetActivity(MainActivity activity);
    /**
     * Posted with a short delay after a cutscene closes, and when a repeated clip request arrives
     * more than 5 s after its first showing.
     */
    private static native void nativeCutsceneDone();
    /**
     * Receives the game surface when it is created and null when it is destroyed or the activity
     * ends.
     */
    private static native void nativeSetSurface(Surface surface);
    /**
     * Called once, from the RivalsPrepare thread, with absolute paths for the module, the unpacked
     * RomFS and the chosen save folder.
     */
    private static native boolean nativeStart(String modulePath,
                                              String romfsPath, String savePath);
    private static native boolean nativeIsRunning();
    private static native void nativeSetTouch(int id, float x, float y, boolean down);
    /**
     * mask is an OR of BUTTON_* bits; down=true presses all of them on that slot, down=false
     * releases all of them, which is how the hat code clears several directions in one call.
     */
    private static native void nativeSetButton(int npad, long mask, boolean down);
    /**
     * stick 0 is the left stick and 1 the right; x and y are in -1..1 with y positive upward, so
     * every caller negates screen or axis y.
     */
    private static native void nativeSetStick(int npad, int stick, float x, float y);
    /**
     * Slot 0 follows the touch pad's visibility; slots 1 to 7 are connected when a gamepad first
     * sends input and disconnected when it is removed.
     */
    private static native void nativeSetPadConnected(int npad, boolean connected);
    /**
     * Paused in onPause and unpaused in onResume, independent of whether the module has started.
     */
    private static native void nativeSetPaused(boolean paused);

    /**
     * Layers are stacked in the order added: game surface, edit scrim, stick, pad buttons, edit
     * chip, edit panel, splash; cutscene views are added later on top of all of them.
     */
    private FrameLayout rootView;
    private SurfaceView surfaceView;
    /**
     * surfaceReady, startRequested and started are three of maybeStart's four gates; started never
     * goes back to false, so the module is started at most once per activity.
     */
    private boolean surfaceReady = false;
    private boolean startRequested = false;
    private boolean started = false;

    // Game data comes from inside the APK (assets/romfs/**), unpacked once
    // to app-internal storage.
    private volatile boolean gameDataReady = false;
    /**
     * Cached by pixelFont so the font resource is loaded once and shared by every label and the
     * splash paint.
     */
    private Typeface pixelTypeface;

    // Touch overlay: each control's {x, y, size, alpha} in pixels, keyed by
    // name; saved to preferences in dp.
    private static final int DEFAULT_ALPHA = 150;
    // Saved layouts with a different version are ignored.
    private static final int PAD_LAYOUT_VERSION = 5;

    /**
     * touchButtons and touchKeys are parallel lists filled together in addPadButton: index i of
     * one names index i of the other, and buttonFor relies on that.
     */
    private final ArrayList<PadButton> touchButtons = new ArrayList<>();
    private final ArrayList<String> touchKeys = new ArrayList<>();
    /**
     * Each value is {left, top, size, alpha} in pixels; buttons and the stick are moved by writing
     * into these arrays and then reapplying them, so the same array object is shared by the editor
     * and layout code.
     */
    private final HashMap<String, int[]> padLayout = new HashMap<>(); // key -> {x,y,size,alpha} px
    /**
     * The only stick created; its key in padLayout is "left_stick".
     */
    private StickView leftStick;
    private LinearLayout editPanel;
    private View editScrim;
    private TextView editSelection;
    /**
     * Tapping the chip toggles edit mode, or shows a hidden pad instead.
     */
    private EditChip btnEdit;
    /**
     * Its text is switched between HIDE PAD and SHOW PAD by setPadHidden and updateEditChip.
     */
    private TextView btnHidePad;

    /** TRUE while the editor panel is open for moving/resizing a control. */
    private boolean editMode = false;
    /**
     * Set on ACTION_DOWN of a control in edit mode and cleared whenever edit mode is toggled or
     * the layout is reset; adjustSelected refuses to act while it is null.
     */
    private String selectedKey = null; // null = nothing selected
    /**
     * When true, setEditMode skips its toast; setPadHidden sets it around closing the editor so
     * only the hide toast shows.
     */
    private boolean quietUi = false;
    /**
     * Raw screen coordinates of the finger when a button drag began; raw values are used because
     * the button itself moves under the finger.
     */
    private float dragStartX, dragStartY;
    /**
     * Button margins at drag start; the new position is these plus the finger's raw delta.
     */
    private int dragStartLeft, dragStartTop;
    /**
     * Maps an InputDevice id to its Npad slot; entries are created on a device's first key or
     * motion event, not when it is plugged in.
     */
    private final SparseIntArray gamepadSlots = new SparseIntArray();
    // While hidden the overlay drops touch input; a connected controller
    // hides it automatically.
    private boolean padHidden = false;
    /**
     * Distinguishes an automatic hide (controller connected) from a user hide, so removing the
     * last controller only restores the pad in the automatic case.
     */
    private boolean padAutoHidden = false;   // we hid it because a pad showed up
    /**
     * Last usable root size seen by the layout listener; resetPadLayout reuses it to rebuild
     * default positions.
     */
    private int lastW = 0, lastH = 0;

    // Set while the all-files-access settings screen is open; onResume
    // continues the start.
    private boolean waitingForStorage = false;

    // Intro video overlay; cutsceneDone is true when nothing is playing.
    private SurfaceView cutsceneView;
    /**
     * Skip hint shown over the video; added and removed together with cutsceneView.
     */
    private TextView cutsceneLabel;
    /**
     * Starts true; startCutscene sets it false and endCutscene sets it back, which makes
     * endCutscene run once per clip and lets key and pad handlers know a video is up.
     */
    private boolean cutsceneDone = true;

    /**
     * setSystemUiVisibility and its flags are deprecated on newer platform versions but still used
     * here for immersive mode.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed first so a crash anywhere later in setup is still written to the crash log.
        installCrashLogger();
        // On API 33+ an empty callback at default priority takes the back gesture, so the system
        // never finishes the activity from it.
        if (Build.VERSION.SDK_INT >= 33) {
            // Keep the system back gesture from dismissing the launcher.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> { });
        }
        // API 30+ draws edge to edge and into every cutout; API 28 and 29 only allow cutouts on
        // the short edges; older versions keep the default.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            getWindow().setAttributes(lp);
        } else if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        // Sticky immersive mode hides status and navigation bars, and a swipe shows them only
        // briefly.
        getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        rootView = new FrameLayout(this);
        // Black shows in any area the game surface does not cover, such as during relayout.
        rootView.setBackgroundColor(0xFF000000);
        // Focusable in touch mode so requestFocus below can take focus in a touch-driven window.
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);

        surfaceView = new SurfaceView(this);
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The game buffer has no alpha, so the surface is declared opaque.
        surfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
        // The buffer stays 1280x720 whatever the view size is; the system scales it to the view.
        surfaceView.getHolder().setFixedSize(GAME_W, GAME_H);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The surface is passed to native code before surfaceReady is set, so the module
                // never starts without one.
                nativeSetSurface(holder.getSurface());
                // After a later recreation of the surface, maybeStart returns at once because
                // started is already true, so the new surface is simply handed over without a
                // second start.
                surfaceReady = true;
                maybeStart();
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.i(TAG, "surfaceChanged " + width + "x" + height);
            }
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // surfaceReady goes false first and native code then loses the surface; the module
                // keeps running without one until surfaceCreated supplies a new one.
                surfaceReady = false;
                nativeSetSurface(null);
            }
        });
        rootView.addView(surfaceView);

        // Restore the custom layout BEFORE building controls so they spawn in
        // their saved spots instead of the defaults.
        SharedPreferences prefs = getSharedPreferences("rivals_port", MODE_PRIVATE);
        // Fills padLayout with saved pixel positions; controls with no saved entry get defaults
        // later in layoutTouchControls.
        loadPadLayout(prefs);

        buildTouchControls(rootView);
        // Restores a hide the user chose earlier, without a toast; remember=true rewrites the same
        // preference value.
        if (prefs.getBoolean("pad_hidden", false)) setPadHidden(true, false);
        // Controllers are only watched from here on; ones already attached get slots once they
        // send input.
        watchInputDevices();

        // Full-screen splash until the 6 s floor elapses AND the game data is
        // ready.
        buildSplash(rootView);

        setContentView(rootView);
        // Gives the root focus so key events are delivered while no child view holds focus.
        rootView.requestFocus();
        // The activity reference is handed to native code before the surface or start calls are
        // made.
        nativeSetActivity(this);

        // Relayout when the usable screen size changes (status bar opening/
        // closing, split-screen, rotation).
        rootView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // Size of the usable root area in pixels, from the new bounds.
            int w = r - l, h = b - t;
            // Zero sizes and unchanged sizes are ignored; for example 2400x1080 changing to
            // 2400x1000 relays out once, and a second 2400x1000 pass does nothing. The first real
            // pass also fills default control positions.
            if (w > 0 && h > 0 && (w != lastW || h != lastH)) {
                lastW = w; lastH = h;
                layoutGameView(w, h);
                layoutTouchControls(w, h);
            }
        });

        // Splash timer: 6 s from creation.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Only one of the two splash conditions; maybeDismissSplash still waits for
            // gameDataReady.
            splashTimerDone = true;
            maybeDismissSplash();
        }, SPLASH_MILLIS);

        // startWhenReady requests the start once the splash is gone. maybeStart still waits for
        // the surface, the data and the storage decision, and any of them may finish last.
        prepareGameData();
    }

    // ============================================================
    // Pixel splash screen
    // ============================================================

    private Typeface pixelFont() {
        // Loaded on first use and kept in pixelTypeface; the splash constructor and every editor
        // label call this.
        if (pixelTypeface == null) pixelTypeface = getResources().getFont(R.font.pressstart2p);
        return pixelTypeface;
    }

    private TextView pixelText(String value, float sp, int color) {
        TextView label = new TextView(this);
        label.setText(value);
        label.setTextColor(color);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        label.setTypeface(pixelFont());
        label.setGravity(Gravity.CENTER);
        label.setShadowLayer(8, 0, 2, 0xCC000000);
        return label;
    }

    /**
     * Opens URL_TELEGRAM with ACTION_VIEW; if starting the activity throws, for example with no
     * app able to handle the link, the URL is shown in a long toast instead.
     */
    private void openTelegram() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TELEGRAM)));
        } catch (Exception e) {
            Toast.makeText(this, URL_TELEGRAM, Toast.LENGTH_LONG).show();
        }
    }

    private static final String URL_TELEGRAM = "https://portmaker.example/";

    /**
     * Non-null only while the splash is on screen; cleared after the fade-out removes it.
     */
    private SplashView splashView;
    private boolean splashTimerDone = false;
    /**
     * Set once on the first call that passes both conditions, so the fade and startWhenReady
     * happen once.
     */
    private boolean splashGone = false;

    /**
     * The splash fills the root and is the last child, so it is drawn above the game and the
     * controls.
     */
    private void buildSplash(FrameLayout root) {
        SplashView splash = new SplashView(this);
        root.addView(splash, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        splashView = splash;
    }

    /**
     * Callable from any thread: the update runs on the UI thread and is dropped once the splash
     * has been removed.
     */
    private void updateSplashStatus(String status) {
        runOnUiThread(() -> { if (splashView != null) splashView.setStatus(status); });
    }

    /** First-run extraction can be long enough that the 6 s timer alone is
     *  meaningless, so dismissal gates on BOTH the timer and data readiness. */
    private void maybeDismissSplash() {
        // Called from the timer and from the data thread's UI callback; whichever arrives second
        // passes. If extraction failed, gameDataReady stays false and the splash is never
        // dismissed.
        if (splashGone || !splashTimerDone || !gameDataReady) return;
        splashGone = true;
        final SplashView splash = splashView;
        // With no splash view to fade, the start request is made directly.
        if (splash == null) { startWhenReady(); return; }
        // A 600 ms fade, then the view is detached, its bitmaps recycled, the field cleared and
        // only then is the start requested.
        splash.animate().alpha(0f).setDuration(600).withEndAction(() -> {
            rootView.removeView(splash);
            splash.releaseBitmaps();
            splashView = null;
            startWhenReady();
        }).start();
    }

    /**
     * Full-screen custom-drawn splash: background image, credit labels and a
     * tappable logo that opens the maker's page.
     */
    private class SplashView extends View {
        /**
         * Duration of each item's fade-in; the background zoom runs ten times as long, 5200 ms.
         */
        private static final float ANIM_MS = 520f;
        /**
         * The same paint draws the background filtered and the logo unfiltered; drawTelegram
         * switches the flag and restores it.
         */
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF dst = new RectF();
        /**
         * Hit box of the logo for onTouchEvent, recomputed on every draw from the current size.
         */
        private final RectF teleRect = new RectF();
        /**
         * Time base for all splash animations; elapsed time is measured from construction.
         */
        private final long t0 = SystemClock.uptimeMillis();
        private String status = "";
        private boolean telePressed;
        /**
         * Recycled and nulled by releaseBitmaps; every draw checks for null or recycled before
         * use.
         */
        private Bitmap bg, tele, teleDown;

        // Staggered cascade delays for the three items.
        private final long[] delays = { 40, 260, 520 };

        SplashView(Context ctx) {
            super(ctx);
            text.setTypeface(pixelFont());
            text.setTextAlign(Paint.Align.CENTER);
            // Subpixel positioning off so the pixel font's glyph edges stay on whole pixels.
            text.setSubpixelText(false);
            bg = BitmapFactory.decodeResource(getResources(), R.drawable.splash_bg);
            tele = BitmapFactory.decodeResource(getResources(), R.drawable.tele);
            teleDown = BitmapFactory.decodeResource(getResources(), R.drawable.tele_pressed);
            // Clickable so the view takes touches; onTouchEvent consumes all of them.
            setClickable(true);
        }

        /**
         * Redraws at once so extraction progress appears without waiting for an animation frame.
         */
        void setStatus(String s) { status = s; invalidate(); }
        /**
         * Called after the view is removed; a draw that still happens afterwards falls back to a
         * black fill and skips the logo.
         */
        void releaseBitmaps() {
            for (Bitmap b : new Bitmap[] { bg, tele, teleDown })
                if (b != null && !b.isRecycled()) b.recycle();
            bg = tele = teleDown = null;
        }

        /**
         * Cubic ease-out clamped to 0..1; for example x=0.5 gives 1-0.5^3 = 0.875, so motion is
         * fast early and slow at the end.
         */
        private float ease(float x) {
            if (x <= 0f) return 0f; if (x >= 1f) return 1f;
            float m = 1f - x; return 1f - m * m * m;
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // Nothing is drawn before the view has been measured.
            if (w <= 0 || h <= 0) return;
            long elapsed = SystemClock.uptimeMillis() - t0;
            // Background progress over 5200 ms, capped at 1.
            float bgT = Math.min(1f, elapsed / (ANIM_MS * 10f));
            // Zooms from 107% down to 100% as the ease runs.
            float scale = 1.07f - 0.07f * ease(bgT);
            paint.setFilterBitmap(true);
            if (bg != null && !bg.isRecycled()) {
                // Center-crop: the larger of the two ratios makes the image cover the view; for a
                // 2400x1080 view and a 1920x1080 image, max(1.25, 1.0) = 1.25, times the zoom
                // factor.
                float fill = Math.max(w / bg.getWidth(), h / bg.getHeight()) * scale;
                float ww = bg.getWidth() * fill, hh = bg.getHeight() * fill;
                dst.set((w - ww) * .5f, (h - hh) * .5f, (w + ww) * .5f, (h + hh) * .5f);
                canvas.drawBitmap(bg, null, dst, paint);
            } else canvas.drawColor(0xFF000000);
            // A translucent black wash over the background so the text stands out.
            canvas.drawColor(0x4D000000);
            float[] items = new float[3];
            // animating stays true while the background or any of the three items is still moving,
            // and then one more frame is requested.
            boolean animating = bgT < 1f;
            for (int i = 0; i < 3; i++) {
                float x = (elapsed - delays[i]) / ANIM_MS; if (x < 0) x = 0; if (x > 1) x = 1;
                items[i] = x; if (x < 1) animating = true;
            }
            if (animating) postInvalidateOnAnimation();
            // Text and logo sizes are fractions of the view height, so the layout scales with the
            // screen.
            float smallPx = h * .041f, titlePx = h * .052f, logoPx = h * .115f;
            // The logo size is snapped to a multiple of 64 px, at least 64, so the pixel art
            // scales by a whole factor; at h=1080, 124.2/64 rounds to 2, giving 128 px.
            logoPx = Math.max(1, Math.round(logoPx / 64f)) * 64f;
            // Measures the real line heights of the small label and the title at their sizes, for
            // stacking the block.
            text.setTextSize(smallPx); Paint.FontMetrics tm = text.getFontMetrics();
            float small = tm.descent - tm.ascent;
            text.setTextSize(titlePx); tm = text.getFontMetrics();
            float title = tm.descent - tm.ascent;
            float gap = h * .03f, tgap = h * .036f;
            // Height of label, gap, logo, gap and title together; the block is centered at 45.5%
            // of the view height.
            float block = small + tgap + logoPx + gap + title;
            float top = h * .455f - block * .5f, cx = w * .5f;
            drawLabel(canvas, "PORT MADE BY", cx, top + small * .5f, smallPx, 0xFFE4DCCD, items[0]);
            float logoY = top + small + tgap;
            drawTelegram(canvas, cx, logoY + logoPx * .5f, logoPx, items[1]);
            // The hit box uses the logo's full size, not its animated or pressed scale, so the tap
            // area never shrinks.
            teleRect.set(cx - logoPx * .5f, logoY, cx + logoPx * .5f, logoY + logoPx);
            drawLabel(canvas, "portmaker", cx, top + small + tgap + logoPx + gap + title * .5f,
                    titlePx, 0xFFFFFFFF, items[2]);
            // The status line is drawn at the bottom only while a status is set; setStatus("")
            // hides it.
            if (!status.isEmpty()) {
                text.setStyle(Paint.Style.FILL); text.setTextSize(h * .024f);
                text.setColor(0xFFD6CDBB); text.setAlpha(220);
                canvas.drawText(status, cx, h - h * .045f, text);
            }
        }

        /** Crisp logo that springs from 90% to 100% while fading in. */
        private void drawTelegram(Canvas canvas, float cx, float cy, float size, float a) {
            // Nothing is drawn before the logo's delay has passed.
            if (a <= 0f) return;
            float eased = ease(a);
            // The pressed sprite is used only if it decoded; otherwise the normal one is shown
            // while pressed.
            Bitmap bitmap = telePressed && teleDown != null ? teleDown : tele;
            float scale = .9f + .1f * eased;
            // A press shrinks the logo by a further 6% as feedback.
            if (telePressed) scale *= .94f;
            if (bitmap == null || bitmap.isRecycled()) return;
            float fit = size * scale / bitmap.getWidth();
            float half = bitmap.getWidth() * fit * .5f;
            dst.set(cx - half, cy - half, cx + half, cy + half);
            // Filtering is turned off so the logo is scaled with hard pixels, and turned back on
            // so the next frame's background is smooth.
            paint.setFilterBitmap(false);
            paint.setAlpha(Math.round(eased * 255f));
            canvas.drawBitmap(bitmap, null, dst, paint);
            paint.setFilterBitmap(true);
            paint.setAlpha(255);
        }

        /**
         * Each label fades in, grows from 90% to 100% and slides up by half its size as the ease
         * runs from 0 to 1.
         */
        private void drawLabel(Canvas c, String s, float cx, float cy, float size, int col, float a) {
            if (a <= 0f) return;
            float x = ease(a); text.setTextSize(size); text.setStyle(Paint.Style.FILL);
            text.setColor(col); text.setAlpha(Math.round(255f * x));
            text.setShadowLayer(size * .11f, 0, size * .045f, 0xCC000000);
            // Offset that puts the text's vertical center, not its baseline, on cy.
            Paint.FontMetrics fm = text.getFontMetrics(); float baseline = -(fm.ascent + fm.descent) * .5f;
            // The translate and scale are undone by restoreToCount so they never affect later
            // drawing.
            float s2 = .9f + .1f * x; int save = c.save();
            c.translate(cx, cy + (1f - x) * size * .5f); c.scale(s2, s2);
            c.drawText(s, 0, baseline, text); c.restoreToCount(save);
            text.clearShadowLayer(); // never leak to other draws
        }

        /**
         * Every event is consumed, so no touch reaches the controls under the splash. A tap counts
         * only if the press started inside the logo and ends inside it; leaving the logo clears
         * the highlight and coming back restores it.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            boolean inside = teleRect.contains(event.getX(), event.getY());
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    telePressed = inside;
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (telePressed != inside) { telePressed = inside; invalidate(); }
                    return true;
                case MotionEvent.ACTION_UP: {
                    boolean tap = telePressed && inside;
                    telePressed = false;
                    invalidate();
                    if (tap) openTelegram();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                    telePressed = false;
                    invalidate();
                    return true;
            }
            return true;
        }
    }

    // ============================================================
    // Game data: extract bundled RomFS
    // ============================================================

    /** Internal folder the bundled RomFS is unpacked to. */
    private File romfsDir() {
        // Files in this folder come from the APK assets; its path is also what native code
        // receives as the RomFS root.
        return new File(getFilesDir(), "romfs");
    }

    /**
     * Destination for the game's save files. The visible Documents folder is
     * used only if a real write probe succeeds; otherwise the app's external
     * files dir is used. Missing files are copied from the other location.
     */
    private static final String VISIBLE_SAVE_FOLDER = "Rivals of Aether";
    /**
     * Runs on the UI thread from maybeStart and does real file I/O, including copying files
     * between the two locations.
     */
    @SuppressWarnings("deprecation")
    private File saveDir() {
        File visibleDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                VISIBLE_SAVE_FOLDER + "/save");
        File privateDir = new File(getExternalFilesDir(null), "save");
        try {
            // Creates the public folder if needed; failing to create it jumps to the fallback.
            if (!visibleDir.isDirectory() && !visibleDir.mkdirs())
                throw new IOException("mkdirs failed");
            // A real write followed by fsync throws if the folder cannot actually take files, even
            // when it exists, which sends control to the fallback.
            File probe = new File(visibleDir, ".write_test");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(probe)) {
                out.write(120); out.getFD().sync();
            }
            if (!probe.delete()) Log.w(TAG, "could not delete " + probe);
            // Files present only in the private folder are copied into the public one; files the
            // public folder already has are never overwritten.
            copyMissing(privateDir, visibleDir);
            // Old save files that sit in the RomFS folder are moved into whichever folder wins.
            migrateLegacySaves(visibleDir);
            Log.i(TAG, "save dir: " + visibleDir);
            return visibleDir;
        } catch (Exception e) {
            // Any trouble with the public folder falls back to the private
            // location — the save path must always work.
            Log.w(TAG, "Documents save dir unusable (" + e + "), falling back");
            //noinspection ResultOfMethodCallIgnored
            privateDir.mkdirs();
            // In the fallback, files from a readable public folder are copied into the private one
            // without overwriting.
            if (visibleDir.isDirectory()) copyMissing(visibleDir, privateDir);
            migrateLegacySaves(privateDir);
            Log.i(TAG, "save dir (fallback): " + privateDir);
            return privateDir;
        }
    }

    /** Moves save.json / prefs.json left in romfs/ into the save folder,
     *  unless the save folder already has them. */
    private void migrateLegacySaves(File saveDir) {
        // Only save.json and prepref.json are considered; a file already in the save folder always
        // wins over the RomFS copy.
        File romfsRoot = romfsDir();
        for (String name : new String[] {"save.json", "prefs.json"}) {
            File src = new File(romfsRoot, name), dst = new File(saveDir, name);
            // Nothing to do when there is no source file, or when the destination already exists.
            if (!src.isFile() || dst.exists()) continue;
            try (java.io.InputStream in = new java.io.FileInputStream(src);
                 java.io.OutputStream out = new java.io.FileOutputStream(dst)) {
                byte[] buf = new byte[65536];
                int n; while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                Log.i(TAG, "migrated legacy " + name + " into the save folder");
                // The source is deleted only after the whole copy finished inside the try, so a
                // failed copy leaves it in place.
                if (src.delete()) Log.i(TAG, "removed legacy romfs/" + name);
            } catch (Exception e) {
                Log.w(TAG, "legacy save migration failed for " + name + ": " + e);
            }
        }
    }

    /**
     * Recursive copy that adds only what is missing: directories are always walked, files are
     * copied only when the destination name is free, and one failing file is logged while the rest
     * continue. listFiles returns null for a missing or unreadable folder, which ends the call.
     */
    private static void copyMissing(File srcDir, File dstDir) {
        File[] entries = srcDir.listFiles();
        if (entries == null) return;
        for (File f : entries) {
            File d = new File(dstDir, f.getName());
            if (f.isDirectory()) { //noinspection ResultOfMethodCallIgnored
                d.mkdirs(); copyMissing(f, d);
            } else if (!d.exists()) {
                try (java.io.InputStream in = new java.io.FileInputStream(f);
                     java.io.OutputStream out = new java.io.FileOutputStream(d)) {
                    byte[] buf = new byte[65536];
                    int n; while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                } catch (Exception e) {
                    Log.w(TAG, "save migration failed for " + f + ": " + e);
                }
            }
        }
    }

    /** Starts the extraction thread. Called once at boot; the splash hides and
     *  the game starts only once this finishes AND the splash's 6 s timer has
     *  elapsed (maybeDismissSplash). */
    private void prepareGameData() {
        // Extraction runs off the UI thread; the result is passed back to the UI thread to update
        // the splash.
        new Thread(() -> {
            final boolean ok = extractRomfs();
            // volatile, because it is written here and read by maybeStart and maybeDismissSplash
            // on the UI thread.
            gameDataReady = ok;
            runOnUiThread(() -> {
                // Clears the progress line once data is ready; on failure the status stays and a
                // toast explains.
                if (ok && splashView != null) splashView.setStatus("");
                if (!ok) Toast.makeText(MainActivity.this,
                        "Could not unpack game data - free some storage and reopen.",
                        Toast.LENGTH_LONG).show();
                // Lets the splash go if the timer has already run out; otherwise the timer
                // callback will do it.
                maybeDismissSplash();
            });
        }, "RivalsData").start();
    }

    /**
     * Unpack the APK-bundled RomFS (assets/romfs/**) to internal storage.
     * A marker file written after the last byte skips the work on later runs.
     */
    private boolean extractRomfs() {
        final File romfs = romfsDir();
        // Written only after every file has been copied, so its presence means a complete unpack.
        final File marker = new File(romfs, ".extracted_v4");
        // Later launches return here without touching the assets.
        if (marker.isFile()) return true;

        AssetManager assets = getAssets();
        final List<String> files;
        long total = 0L;
        try {
            files = new ArrayList<>();
            // Fills files with every asset path below romfs, recursively, each starting with
            // "romfs/".
            collectAssets(assets, "romfs", files);
            if (files.isEmpty()) { Log.e(TAG, "no romfs assets in APK"); return false; }
            for (String file : files) {
                // openFd only works for assets stored uncompressed; compressed ones throw, count
                // as zero and make total an undercount.
                try (AssetFileDescriptor fd = assets.openFd(file)) { total += fd.getLength(); }
                catch (IOException ignored) {}
            }
            Log.i(TAG, "extracting " + files.size() + " files (" + total + " bytes)");
            final long freeSpace = romfs.getUsableSpace();
            // Needs the data size plus 200 MiB free; for example 1.5 GiB of assets needs 1.7 GiB
            // free. The check is skipped when either size is reported as zero.
            if (total > 0 && freeSpace > 0 && freeSpace < total + 200L * 1024 * 1024) {
                Log.e(TAG, "not enough space: need " + total + " free " + freeSpace);
                updateSplashStatus("NOT ENOUGH STORAGE");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "romfs extraction failed", e);
            return false;
        }

        // A cancelled/crashed previous extraction is safely overwritten; the
        // marker is written only after every byte has landed.
        final byte[] buffer = new byte[1024 * 1024];
        long copied = 0L;
        int done = 0;
        try {
            for (String file : files) {
                // Strips the "romfs/" prefix, so "romfs/a/b.bin" lands at romfs/a/b.bin inside
                // internal storage.
                String rel = file.substring("romfs/".length());
                File dst = new File(romfs, rel);
                File parent = dst.getParentFile();
                // A failed mkdirs is only logged; the open that follows then throws and ends
                // extraction with false.
                if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                    Log.w(TAG, "mkdirs failed: " + parent);
                // Each asset stream is closed in the finally, and the output by
                // try-with-resources, even when a copy fails.
                java.io.InputStream in = assets.open(file);
                try (java.io.OutputStream out = new java.io.FileOutputStream(dst)) {
                    int n; while ((n = in.read(buffer)) > 0) { out.write(buffer, 0, n); copied += n; }
                }
                finally { in.close(); }
                // Progress is posted every 32 files; with sizes known it is a byte percentage, for
                // example 300 MB of 1200 MB gives 25%, otherwise a file count such as 64/900.
                if (++done % 32 == 0) {
                    final String status = total > 0
                            ? "EXTRACTING " + (100L * copied / total) + "%"
                            : "EXTRACTING " + done + "/" + files.size();
                    updateSplashStatus(status);
                }
            }
            // The marker is created after the last file has been written, so an interrupted run
            // simply copies everything again next time.
            marker.createNewFile();
        } catch (Exception e) {
            Log.e(TAG, "romfs extraction failed", e);
            return false;
        }
        Log.i(TAG, "romfs extracted to " + romfs);
        return true;
    }

    /**
     * A path whose list() is non-empty is walked as a folder; a path with a null or empty list is
     * added to out as a file.
     */
    private void collectAssets(AssetManager assets, String path, List<String> out)
            throws IOException {
        String[] children = assets.list(path);
        if (children == null || children.length == 0) return;
        for (String child : children) {
            String full = path + "/" + child;
            String[] grandchildren = assets.list(full);
            if (grandchildren != null && grandchildren.length > 0) collectAssets(assets, full, out);
            else out.add(full);
        }
    }

    // ============================================================
    // Start gate: storage permission + game data + surface
    // ============================================================

    /** True once a save-folder location is writable (all-files access on
     *  11+, classic storage permission below). */
    private boolean hasStorageAccess() {
        // API 30+ needs all-files access for the public Documents folder; below that the classic
        // write permission decides.
        if (Build.VERSION.SDK_INT >= 30) return Environment.isExternalStorageManager();
        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("deprecation")
    private void openStorageSettings() {
        // Set before leaving so onResume knows to continue the start when the user comes back.
        waitingForStorage = true;
        try {
            // Tries the app's own all-files-access screen first, then the general list, and if
            // neither can be opened continues with app storage at once.
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            } catch (Exception e2) {
                waitingForStorage = false;
                maybeStart(); // fall back to app storage
            }
        }
    }

    /** Everything else was ready; now decide the save folder location —
     *  ask once if access is missing. */
    private void startWhenReady() {
        // Nothing to do once the module has been started.
        if (started) return;
        // Must be set before any maybeStart call, since it is one of that method's gates.
        startRequested = true;
        // With access already granted the start proceeds, and saveDir will try the public folder.
        if (hasStorageAccess()) { maybeStart(); return; }
        if (Build.VERSION.SDK_INT < 30) {
            // Below API 30 the system permission dialog is shown; its result continues in
            // onRequestPermissionsResult.
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
            return; // onRequestPermissionsResult continues
        }
        // Not cancelable, so the user must pick a button; APP STORAGE calls maybeStart without
        // access, and saveDir's write probe then falls back to the private folder.
        new AlertDialog.Builder(this)
                .setTitle("Save folder")
                .setMessage("Saves go to Documents/" + VISIBLE_SAVE_FOLDER
                        + ".\n\nAndroid needs \u201cAll files access\u201d for that. "
                        + "Grant it on the next screen and come back, or continue with app storage.")
                .setPositiveButton("GRANT", (d, w) -> openStorageSettings())
                .setNegativeButton("APP STORAGE", (d, w) -> maybeStart())
                .setCancelable(false)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // Request code 1 is the one sent by startWhenReady; granted or denied, maybeStart
        // continues, and saveDir decides where saves go.
        if (code == 1) maybeStart(); // either answer continues the boot
    }

    /** Back never closes the app. */
    @Override
    public void onBackPressed() {
        // intentionally empty
    }

    /** Logs uncaught exceptions to logcat and appends them to
     *  Documents/Rivals of Aether/crash_log.txt (or the app's external files
     *  dir), then chains to the previous handler. */
    private void installCrashLogger() {
        // The existing handler is captured first so it can still run after the report is written.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                // The report holds the time, device model, platform version and stack trace.
                String report = "RIVALS crash " + new Date() + "\n"
                        + "device: " + Build.MANUFACTURER + " " + Build.MODEL
                        + " / Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n"
                        + Log.getStackTraceString(error);
                Log.e(TAG, report);
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS), VISIBLE_SAVE_FOLDER);
                // If the public folder cannot be created, the log goes to the app's external files
                // folder; a null there skips the file write.
                if (!dir.isDirectory() && !dir.mkdirs()) dir = getExternalFilesDir(null);
                if (dir != null) {
                    File f = new File(dir, "crash_log.txt");
                    // Opened in append mode, so each crash adds to the same file.
                    try (java.io.FileOutputStream out = new java.io.FileOutputStream(f, true)) {
                        out.write(report.getBytes("UTF-8"));
                        out.write('\n');
                    }
                }
            } catch (Throwable ignored) {}
            // Chaining keeps the platform's normal crash handling, including ending the process.
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    @Override
    protected void onPause() {
        // Native code is paused before the activity pauses, and a playing cutscene is paused too.
        nativeSetPaused(true);
        if (cutscenePlayer != null) { try { if (cutscenePlayer.isPlaying()) cutscenePlayer.pause(); } catch (IllegalStateException ignored) {} }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeSetPaused(false);
        // Resumes any cutscene player; a player in a state that cannot start throws
        // IllegalStateException, which is ignored.
        if (cutscenePlayer != null) { try { cutscenePlayer.start(); } catch (IllegalStateException ignored) {} }
        // Coming back from the storage settings screen is what continues the start after GRANT.
        if (waitingForStorage) {
            waitingForStorage = false;
            maybeStart(); // returning from the settings screen
        }
    }

    /**
     * Called from the surface callback, startWhenReady, the permission result, onResume, the
     * dialog's button and the settings fallback; whichever call finds all four conditions true
     * starts the module.
     */
    private void maybeStart() {
        if (!startRequested || !surfaceReady || started || !gameDataReady) return;
        // Set before the worker thread starts, so any later call returns at the first line.
        started = true;
        final File romfs = romfsDir();
        // Both folders are settled on the calling thread before the worker starts, so the save
        // folder choice and copies are finished first.
        final File save = saveDir();
        new Thread(() -> {
            String modulePath = getApplicationInfo().nativeLibraryDir + "/" + MODULE_NAME;
            File module = new File(modulePath);
            // A missing or empty module file ends the start with a toast; started stays true, so
            // there is no retry.
            if (!module.isFile() || module.length() == 0) {
                fail("Game module missing: " + modulePath + "\n(extractNativeLibs must be true)");
                return;
            }
            Log.i(TAG, "starting module=" + modulePath + " romfs=" + romfs + " save=" + save);
            nativeStart(modulePath, romfs.getAbsolutePath(), save.getAbsolutePath());
        }, "RivalsPrepare").start();
    }

    /**
     * Logs, then shows the message as a toast on the main thread, so it is callable from the
     * worker thread.
     */
    private void fail(String message) {
        Log.e(TAG, message);
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    /**
     * Set as soon as a player is created in the surface callback and cleared by endCutscene, which
     * stops and releases it.
     */
    private MediaPlayer cutscenePlayer;
    // Elapsed-realtime of each clip's first presentation.
    private final HashMap<String, Long> cutsceneStartedAt = new HashMap<>();

    /** Plays the RomFS-relative video {@code name} over the game. Each clip is
     *  presented once; a repeat is not replayed, and if the first start was
     *  more than 5 s ago the game is told the cutscene is done. Returns false
     *  if the file is missing. */
    public boolean playCutscene(String name) {
        // Paths are relative to the unpacked RomFS folder; a missing file returns false and shows
        // nothing.
        final File file = new File(romfsDir(), name);
        if (!file.isFile()) {
            Log.w(TAG, "cutscene missing: " + file);
            return false;
        }
        final long now = SystemClock.elapsedRealtime();
        final Long firstAt = cutsceneStartedAt.get(name);
        // A repeat request is not played; it returns true so the caller treats it as handled.
        if (firstAt != null) {
            Log.i(TAG, "cutscene already presented, not replaying: " + name
                    + " (" + (now - firstAt) + " ms)");
            // Only late repeats signal completion: asked again 7000 ms after the first start,
            // nativeCutsceneDone follows 150 ms later; asked again after 3000 ms, nothing is
            // posted.
            if (now - firstAt > 5000L && rootView != null)
                rootView.postDelayed(MainActivity::nativeCutsceneDone, 150L);
            return true;
        }
        cutsceneStartedAt.put(name, now);
        // View work runs on the UI thread, so this method can be called from any thread.
        runOnUiThread(() -> startCutscene(file));
        return true;
    }

    private void startCutscene(File file) {
        // An open clip is closed first with a reason that is not a user skip, so no button presses
        // are injected.
        if (!cutsceneDone) endCutscene("new clip");
        cutsceneDone = false;
        final SurfaceView view = new SurfaceView(this);
        // Overlay the game's own surface area.
        final FrameLayout.LayoutParams gameFrame =
                (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                gameFrame.width, gameFrame.height);
        lp.leftMargin = gameFrame.leftMargin;
        lp.topMargin = gameFrame.topMargin;
        // Media overlay order puts this surface above the game surface but still under normal
        // views such as the skip label.
        view.setZOrderMediaOverlay(true);
        view.getHolder().setFormat(PixelFormat.OPAQUE);
        // A tap ends the video.
        view.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_UP) endCutscene("tap");
            return true;
        });
        cutsceneView = view;
        rootView.addView(view, lp);
        // Lower-right skip hint (pixel font, white, 80% alpha).
        final TextView label = new TextView(this);
        label.setText("TAP AND KEEP PRESSING A TO SKIP");
        label.setTextColor(0xCCFFFFFF);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        label.setTypeface(getResources().getFont(R.font.pressstart2p));
        final FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.END | Gravity.BOTTOM;
        llp.rightMargin = dp(24);
        llp.bottomMargin = dp(20);
        // The label does not take touches, so a tap on it reaches the video view below.
        label.setClickable(false);
        cutsceneLabel = label;
        rootView.addView(label, llp);
        view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // A late callback must not start playback after the clip ended
                // or was replaced.
                if (cutsceneDone || cutsceneView != view) return;
                try {
                    MediaPlayer player = new MediaPlayer();
                    // Held at once, so endCutscene releases it if a step below throws.
                    cutscenePlayer = player;
                    player.setDataSource(file.getAbsolutePath());
                    player.setSurface(holder.getSurface());
                    // Preparation is asynchronous, so the clip may have ended in the meantime;
                    // then the player is released instead of started.
                    player.setOnPreparedListener(mp -> {
                        if (cutsceneDone) {
                            mp.release();
                        } else {
                            Log.i(TAG, "cutscene start " + file.getName()
                                    + " (" + mp.getDuration() + " ms)");
                            mp.start();
                        }
                    });
                    player.setOnCompletionListener(mp -> {
                        Log.i(TAG, "cutscene completion at " + mp.getCurrentPosition() + "/" + mp.getDuration());
                        endCutscene("completion");
                    });
                    // Returning true marks the error as handled, so the completion listener is not
                    // called as well.
                    player.setOnErrorListener((mp, what, extra) -> {
                        Log.w(TAG, "cutscene error " + what + "/" + extra);
                        endCutscene("error");
                        return true;
                    });
                    // Preparing off the UI thread keeps the UI responsive; playback starts in the
                    // prepared listener.
                    player.prepareAsync();
                } catch (Exception e) {
                    Log.e(TAG, "cutscene failed: " + file, e);
                    endCutscene("exception");
                }
            }
            @Override
            public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {}
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Never leave the game waiting if the Surface disappears
                // before completion; a clip that replaced this one plays on.
                Log.w(TAG, "cutscene surface destroyed");
                // Posted so removal happens after the callback returns, and only if this view is
                // still the current clip.
                if (rootView != null) rootView.post(() -> { if (cutsceneView == view) endCutscene("surface"); });
            }
        });
    }

    private void endCutscene(String reason) {
        // Later calls for the same clip return here, so the player is released and native code
        // notified once.
        if (cutsceneDone) return; // each movie closes exactly once
        cutsceneDone = true;
        final MediaPlayer player = cutscenePlayer;
        if (player != null) {
            // stop throws when the player never reached a stoppable state; release still runs
            // after it.
            try { player.stop(); } catch (IllegalStateException ignored) {}
            player.release();
            cutscenePlayer = null;
        }
        final SurfaceView view = cutsceneView;
        if (view != null && rootView != null) {
            rootView.removeView(view);
            cutsceneView = null;
        }
        final TextView label = cutsceneLabel;
        if (label != null && rootView != null) {
            rootView.removeView(label);
            cutsceneLabel = null;
        }
        Log.i(TAG, "cutscene finished (" + reason + ")");
        // The game is told 120 ms after the views are removed, for every reason including errors
        // and activity destruction.
        if (rootView != null) rootView.postDelayed(() -> nativeCutsceneDone(), 120L);
        // Only the user skip reasons inject presses; completion, error, surface loss, exception, a
        // replacing clip and destruction do not.
        if ("tap".equals(reason) || "key".equals(reason) || "pad".equals(reason)) {
            // A user skip also presses a button twice to advance past the
            // screen that follows the video.
            if (rootView != null) {
                // Two B taps, 250 ms and 1000 ms after the skip, each a short press and release.
                rootView.postDelayed(this::skipIntroWithButton, 250L);
                rootView.postDelayed(this::skipIntroWithButton, 1000L);
            }
        }
    }

    /**
     * Taps B on the touch pad, or on the first gamepad when the touch pad is
     * hidden. If no gamepad is mapped either, the touch pad is connected for
     * the tap and disconnected again afterwards.
     */
    private void skipIntroWithButton() {
        int npad = 0;
        boolean connectedHere = false;
        // With the touch pad hidden the tap goes to a controller's slot; SparseIntArray keeps keys
        // sorted, so valueAt(0) is the slot of the lowest device id.
        if (padHidden) {
            if (gamepadSlots.size() > 0) npad = gamepadSlots.valueAt(0);
            else { nativeSetPadConnected(0, true); connectedHere = true; }
        }
        Log.i(TAG, "skip intro press on npad " + npad);
        nativeSetButton(npad, BUTTON_B, true);
        if (rootView != null) {
            final int pressed = npad;
            // The button is released 90 ms after the press, on the same slot.
            rootView.postDelayed(() -> nativeSetButton(pressed, BUTTON_B, false), 90L);
            if (connectedHere) rootView.postDelayed(() -> {
                // Slot 0 is disconnected again only if the pad is still hidden; if it was shown in
                // the meantime, it stays connected.
                if (padHidden) nativeSetPadConnected(0, false);
            }, 600L);
        }
    }

    // ============================================================
    // Touch controls
    // ============================================================

    private void buildTouchControls(FrameLayout root) {
        // Dim backdrop shown while the layout editor is open.
        editScrim = new View(this);
        // Dims the game while the editor is open; it is not clickable, so touches still reach the
        // controls above it.
        editScrim.setBackgroundColor(0x66000000);
        editScrim.setVisibility(View.GONE);
        editScrim.setClickable(false);
        root.addView(editScrim, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Sticks (custom views so a stick can be selected/resized like a pad).
        leftStick = new StickView(this, 0);
        // Zero size until layoutTouchControls places it from padLayout.
        root.addView(leftStick, new FrameLayout.LayoutParams(0, 0));
        // Insertion order decides both touchButtons order and drawing order; later buttons sit
        // above earlier ones where they overlap.
        addPadButton(root, "b", R.drawable.btn_b, R.drawable.btn_b_on, BUTTON_B);
        addPadButton(root, "a", R.drawable.btn_a, R.drawable.btn_a_on, BUTTON_A);
        addPadButton(root, "y", R.drawable.btn_y, R.drawable.btn_y_on, BUTTON_Y);
        addPadButton(root, "x", R.drawable.btn_x, R.drawable.btn_x_on, BUTTON_X);
        addPadButton(root, "zl", R.drawable.btn_zl, R.drawable.btn_zl_on, BUTTON_ZL);
        addPadButton(root, "zr", R.drawable.btn_zr, R.drawable.btn_zr_on, BUTTON_ZR);
        addPadButton(root, "l", R.drawable.btn_l, R.drawable.btn_l_on, BUTTON_L);
        addPadButton(root, "r", R.drawable.btn_r, R.drawable.btn_r_on, BUTTON_R);
        addPadButton(root, "minus", R.drawable.btn_minus, R.drawable.btn_minus_on, BUTTON_MINUS);
        addPadButton(root, "plus", R.drawable.btn_plus, R.drawable.btn_plus_on, BUTTON_PLUS);

        // Tap toggles edit mode, or brings a hidden pad back.
        btnEdit = new EditChip(this);
        // While the pad is hidden the chip only shows it again; otherwise it toggles edit mode,
        // which saves the layout on exit.
        btnEdit.setOnClickListener(v -> {
            if (padHidden) setPadHidden(false); else setEditMode(!editMode);
        });
        // Added after the buttons so it is always drawn above them.
        root.addView(btnEdit, new FrameLayout.LayoutParams(0, 0));
        buildEditPanel(root);
        // Sets the chip image and the hide button text for the current state.
        updateEditChip();
    }

    /** Editor panel: header with the selection, a hint, size/opacity row and
     *  reset/hide row, all in Press Start 2P. */
    private void buildEditPanel(FrameLayout root) {
        editPanel = new LinearLayout(this);
        editPanel.setOrientation(LinearLayout.VERTICAL);
        editPanel.setPadding(dp(4), dp(4), dp(4), dp(4));
        editPanel.setBackground(null);
        editPanel.setVisibility(View.GONE);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), dp(6), dp(8), dp(6));
        // Gold header box; its border color is transparent, so PixelBoxDrawable draws the outline
        // straight onto the face.
        header.setBackground(pixelBox(0xFF000000, 0x00000000, 0xFFE3B02C,
                0xFFFFD861, 0xFFA87912, true));
        TextView panelTitle = new TextView(this);
        panelTitle.setText("LAYOUT");
        panelTitle.setTypeface(pixelFont());
        panelTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        panelTitle.setTextColor(0xFF000000);
        panelTitle.setIncludeFontPadding(false);
        // Weight 1 gives the title all spare width, which pushes the selection name to the right
        // edge.
        header.addView(panelTitle, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        editSelection = new TextView(this);
        editSelection.setTypeface(pixelFont());
        editSelection.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        editSelection.setGravity(Gravity.END);
        editSelection.setTextColor(0xFF000000);
        editSelection.setIncludeFontPadding(false);
        header.addView(editSelection);
        editPanel.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView hint = new TextView(this);
        hint.setText("DRAG A CONTROL");
        hint.setTypeface(pixelFont());
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
        hint.setTextColor(0xFFFFFFFF);
        hint.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(9), 0, dp(8));
        hint.setIncludeFontPadding(false);
        editPanel.addView(hint, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout row1 = buttonRow();
        // Size steps are 6 dp and opacity steps 24 of 255; adjustSelected clamps both.
        addPanelButton(row1, "SIZE -", () -> adjustSelected(0, -6));
        addPanelButton(row1, "SIZE +", () -> adjustSelected(0, 6));
        addPanelButton(row1, "OPACITY -", () -> adjustSelected(1, -24));
        addPanelButton(row1, "OPACITY +", () -> adjustSelected(1, 24));
        editPanel.addView(row1, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout row2 = buttonRow();
        addPanelButton(row2, "RESET", this::resetPadLayout);
        // The returned view is kept so setPadHidden can relabel it.
        btnHidePad = addPanelButton(row2, "HIDE PAD", () -> setPadHidden(true));
        editPanel.addView(row2, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(editPanel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Starts empty because edit mode is off.
        updateEditSelection();
    }

    private LinearLayout buttonRow() {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, 0, 0, dp(4));
        return row;
    }

    private TextView addPanelButton(LinearLayout row, String text, Runnable action) {
        TextView b = new TextView(this);
        b.setText(text);
        b.setTypeface(pixelFont());
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        // Text is black when pressed and white otherwise, matching the gold pressed and dark
        // normal backgrounds.
        b.setTextColor(new ColorStateList(new int[][] {
                new int[] { android.R.attr.state_pressed },
                new int[0]
        }, new int[] { 0xFF000000, 0xFFFFFFFF }));
        b.setGravity(Gravity.CENTER);
        b.setIncludeFontPadding(false);
        b.setBackground(buttonBackground());
        b.setOnClickListener(v -> action.run());
        // Width 0 with weight 1 gives every button in a row the same width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, dp(34), 1f);
        lp.setMargins(dp(2), 0, dp(2), 0);
        row.addView(b, lp);
        return b;
    }

    /**
     * Bit flags in one long, passed to nativeSetButton and free to combine with OR; bits 4 and 5
     * are not assigned here.
     */
    private static final long BUTTON_A = 1L << 0, BUTTON_B = 1L << 1,
            BUTTON_X = 1L << 2, BUTTON_Y = 1L << 3, BUTTON_L = 1L << 6,
            BUTTON_R = 1L << 7, BUTTON_ZL = 1L << 8, BUTTON_ZR = 1L << 9,
            BUTTON_PLUS = 1L << 10, BUTTON_MINUS = 1L << 11,
            BUTTON_DLEFT = 1L << 12, BUTTON_DUP = 1L << 13,
            BUTTON_DRIGHT = 1L << 14, BUTTON_DDOWN = 1L << 15;

    private Drawable pixelBox(int outer, int border, int face, int top, int bottom, boolean raised) {
        return new PixelBoxDrawable(outer, border, face, top, bottom, raised);
    }

    /**
     * Gold box while pressed, dark grey otherwise; the empty state set matches every other state.
     */
    private StateListDrawable buttonBackground() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_pressed },
                pixelBox(0xFF000000, 0, 0xFFE3B02C, 0xFFFFE07A, 0xFFA87912, true));
        states.addState(new int[0],
                pixelBox(0xFF000000, 0, 0xFF34343C, 0xFF50505A, 0xFF1E1E24, true));
        return states;
    }

    private void updateEditChip() {
        if (btnEdit != null) btnEdit.update();
        if (btnHidePad != null) btnHidePad.setText(padHidden ? "SHOW PAD" : "HIDE PAD");
    }

    /**
     * Shows the selected key in capitals, for example "zl" becomes ZL and "left_stick" becomes
     * STICK; empty outside edit mode or with nothing selected.
     */
    private void updateEditSelection() {
        if (editSelection == null) return;
        if (!editMode || selectedKey == null) { editSelection.setText(""); return; }
        String name = "left_stick".equals(selectedKey) ? "STICK"
                : selectedKey.toUpperCase(Locale.ROOT);
        editSelection.setText(name);
        editSelection.setTextColor(0xFF000000);
    }

    /** Hides/shows the touch controls. While hidden, touch input is dropped
     *  and the touch pad is reported as disconnected. */
    private void setPadHidden(boolean hidden) { setPadHidden(hidden, true, true); }

    /**
     * Same as the full form with remember=true; onCreate uses it to restore a saved hide without a
     * toast.
     */
    private void setPadHidden(boolean hidden, boolean announce) {
        setPadHidden(hidden, announce, true);
    }

    private void setPadHidden(boolean hidden, boolean announce, boolean remember) {
        // Set first so every touch listener drops input from this point.
        padHidden = hidden;
        if (hidden) {
            // Release everything first so no key/stick stays held.
            quietUi = true;
            setEditMode(false);
            quietUi = false;
            // Every touch button is released on slot 0, so no key stays held while the pad is
            // gone.
            for (int i = 0; i < touchButtons.size(); i++) {
                PadButton b = touchButtons.get(i);
                b.setDown(false);
                nativeSetButton(0, b.mask, false);
            }
            // Both sticks on slot 0 are centered and the stick view's knob is reset.
            nativeSetStick(0, 0, 0, 0);
            nativeSetStick(0, 1, 0, 0);
            if (leftStick != null) leftStick.resetStick();
        }
        // Slot 0 is reported connected exactly when the touch pad is visible.
        nativeSetPadConnected(0, !hidden);
        int vis = hidden ? View.GONE : View.VISIBLE;
        for (PadButton b : touchButtons) b.setVisibility(vis);
        if (leftStick != null) leftStick.setVisibility(vis);
        if (btnHidePad != null) btnHidePad.setText(hidden ? "SHOW PAD" : "HIDE PAD");
        if (btnEdit != null) btnEdit.update();
        // A user choice is saved to preferences; the automatic hide and show from controller
        // events leaves the preference alone, and an automatic show also clears padAutoHidden.
        if (remember)
            getSharedPreferences("rivals_port", MODE_PRIVATE)
                    .edit().putBoolean("pad_hidden", hidden).apply();
        else if (!hidden) padAutoHidden = false;
        if (announce) {
            Toast.makeText(this,
                hidden ? "Touch controls hidden" : "Touch controls shown",
                Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts dp to rounded pixels; at density 2.75, dp(24) is 66.
     */
    private int dp(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private static boolean isShoulder(String key) { return "l".equals(key) || "r".equals(key) || "zl".equals(key) || "zr".equals(key); }

    private PadButton addPadButton(FrameLayout root, String key, int art, int artOn, long mask) {
        PadButton button = new PadButton(this, key, mask);
        // Sprites are decoded at their file size; a missing pressed sprite means the normal one is
        // used while held.
        if (art != 0) button.setSprites(decodeBitmap(art), artOn != 0 ? decodeBitmap(artOn) : null);
        button.setOnTouchListener((v, e) -> {
            PadButton b = (PadButton) v;
            // Touches are ignored while hidden and false is returned, so they fall through to
            // whatever is below.
            if (padHidden) { b.setDown(false); return false; }
            // In edit mode a touch moves the button instead of pressing it.
            if (editMode) return handleEditTouch(b, key, e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    b.setDown(true);
                    // A press during a cutscene only skips it.
                    if (!cutsceneDone) {
                        endCutscene("pad");
                        nativeSetButton(0, mask, false);
                        b.setDown(false);
                        return true;
                    }
                    nativeSetButton(0, mask, true);
                    return true;
                // Up and cancel both release, so a touch stolen by the system does not leave the
                // button held.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    b.setDown(false);
                    nativeSetButton(0, mask, false);
                    return true;
            }
            return true;
        });
        // Zero size until layoutTouchControls places it.
        root.addView(button, new FrameLayout.LayoutParams(0, 0));
        touchButtons.add(button);
        touchKeys.add(key);
        return button;
    }

    /**
     * A touch button drawn from pixel-art sprites, or as a rounded box when no sprite is set; the
     * sprite's alpha comes from padLayout.
     */
    private class PadButton extends View {
        private final String key; private final long mask; private String label;
        private Bitmap normal, pressedArt;
        /**
         * Starts at DEFAULT_ALPHA and is then replaced by the saved alpha through applyPad and
         * refreshPadColors.
         */
        private boolean down, selectedInEditor; private int alphaValue = DEFAULT_ALPHA;
        private final float density;
        private final Paint paint = new Paint();
        PadButton(Context ctx, String key, long mask) {
            super(ctx); this.key = key; this.mask = mask;
            density = ctx.getResources().getDisplayMetrics().density;
            // No anti-aliasing, filtering or dithering, so the sprites scale with hard pixel
            // edges.
            paint.setAntiAlias(false); paint.setFilterBitmap(false);
            paint.setDither(false);
            // No click sound, and never focused, so keys are not sent to the button.
            setFocusable(false); setSoundEffectsEnabled(false);
        }
        void setSprites(Bitmap normal, Bitmap pressedArt) { this.normal = normal; this.pressedArt = pressedArt; invalidate(); }
        void setLabel(String label) { this.label = label; invalidate(); }
        void setAlphaValue(int alpha) { alphaValue = alpha; invalidate(); }
        void setSelectedInEditor(boolean selected) { selectedInEditor = selected; invalidate(); }
        /**
         * Only a change of state triggers a redraw.
         */
        void setDown(boolean nextDown) { if (down != nextDown) { down = nextDown; invalidate(); } }

        @Override protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return;
            if (normal != null) drawSprite(c, w, h);
            else drawGlyph(c, w, h);
            // In the editor the selected control gets a gold outline and square corner marks.
            if (selectedInEditor) {
                paint.setAlpha(255);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(density * 3f);
                paint.setColor(Color.rgb(255, 210, 63));
                float radius = Math.min(w, h) * .16f;
                c.drawRoundRect(new RectF(2, 2, w - 2, h - 2), radius, radius, paint);
                paint.setStyle(Paint.Style.FILL);
                // Corner marks are 7 dp squares at each corner of the view.
                float m = density * 7f;
                c.drawRect(0, 0, m, m, paint);
                c.drawRect(w - m, 0, w, m, paint);
                c.drawRect(0, h - m, m, h, paint);
                c.drawRect(w - m, h - m, w, h, paint);
            }
        }
        private void drawSprite(Canvas c, int w, int h) {
            Bitmap art = down && pressedArt != null ? pressedArt : normal; if (art == null) return;
            // Shoulder buttons sink by 10% of their height when pressed.
            float reserve = isShoulder(key) ? h * .10f : 0f, usable = Math.max(1f, h - reserve);
            // Scales to fit the free area while keeping the sprite's aspect ratio.
            float s = Math.min(w / (float) art.getWidth(), usable / art.getHeight());
            float dw = art.getWidth() * s, dh = art.getHeight() * s;
            // Unpressed shoulders sit 5% above center and pressed ones 5% below, a 10% drop; other
            // buttons keep the same position.
            float left = (w - dw) / 2f, top = (h - dh) / 2f - reserve / 2f + (down ? reserve : 0f);
            // A held button is drawn at alpha 235 or more, so it stays visible even when faded.
            paint.setAlpha(down ? Math.max(alphaValue, 235) : alphaValue);
            c.drawBitmap(art, null, new RectF(left, top, left + dw, top + dh), paint);
        }
        private void drawGlyph(Canvas c, int w, int h) {
            paint.setAlpha(255); float radius = Math.min(w, h) * .22f;
            // Fallback box: dark fill at the control's alpha, then a white border 70 steps more
            // opaque, capped at 255.
            paint.setStyle(Paint.Style.FILL); paint.setColor(Color.argb(alphaValue, 16, 16, 16));
            c.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1f, density * 2f));
            paint.setColor(Color.argb(Math.min(255, alphaValue + 70), 255, 255, 255));
            c.drawRoundRect(new RectF(1, 1, w - 1, h - 1), radius, radius, paint);
            if (label == null) return;
            paint.setStyle(Paint.Style.FILL); paint.setAntiAlias(true);
            paint.setColor(Color.argb(Math.max(210, alphaValue), 255, 255, 255));
            paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(h * .62f);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Centers the label vertically using the font metrics rather than the baseline.
            c.drawText(label, w / 2f, h / 2f - (fm.ascent + fm.descent) / 2f, paint);
            paint.setAntiAlias(false);
        }
    }

    /**
     * The touch stick: draws a base and a knob offset by the finger, and in edit mode lets the
     * whole view be dragged like a button.
     */
    private class StickView extends View {
        private final int index; private final Bitmap base, thumb;
        private final Paint paint = new Paint(); private final float density;
        /**
         * Knob offset from the view center in pixels, clamped to the stick radius in update.
         */
        private int alphaValue = DEFAULT_ALPHA; private float knobX, knobY;
        private boolean dragging, selectedInEditor; private float downX, downY;
        private int startLeft, startTop;
        StickView(Context ctx, int index) {
            super(ctx); this.index = index; density = ctx.getResources().getDisplayMetrics().density;
            base = decodeBitmap(R.drawable.stick_base); thumb = decodeBitmap(R.drawable.stick_thumb);
            paint.setAntiAlias(false); paint.setFilterBitmap(false);
            setFocusable(false);
        }
        void setAlphaValue(int alpha) { alphaValue = alpha; invalidate(); }
        void setSelectedInEditor(boolean selected) { selectedInEditor = selected; invalidate(); }

        @Override protected void onDraw(Canvas c) {
            // outer is half the smaller side, so the stick is drawn as a circle that fits the
            // view.
            float cx = getWidth() / 2f, cy = getHeight() / 2f, outer = Math.min(cx, cy);
            if (outer <= 0) return;
            if (base != null) {
                paint.setAlpha(alphaValue);
                c.drawBitmap(base, null, new RectF(cx-outer, cy-outer, cx+outer, cy+outer), paint);
            } else {
                // Fallback ring when the base sprite did not decode.
                paint.setStyle(Paint.Style.FILL); paint.setColor(Color.argb(Math.max(24, alphaValue / 3), 0,0,0));
                c.drawCircle(cx, cy, outer * .92f, paint);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(density * 3f);
                paint.setColor(Color.argb(Math.min(255, alphaValue + 100), 255,255,255));
                c.drawCircle(cx, cy, outer * .92f, paint);
            }
            if (thumb != null && thumb.getWidth() > 0) {
                // The knob is sized relative to the base sprite's pixel width, so both keep their
                // art proportions at any stick size.
                float thumbWidth = outer * 2f * thumb.getWidth() / base.getWidth();
                float thumbHeight = thumbWidth * thumb.getHeight() / thumb.getWidth();
                // The knob is 40 steps more opaque than the base, capped at 255.
                paint.setAlpha(Math.min(255, alphaValue + 40));
                c.drawBitmap(thumb, null, new RectF(cx+knobX-thumbWidth/2f, cy+knobY-thumbHeight/2f,
                        cx+knobX+thumbWidth/2f, cy+knobY+thumbHeight/2f), paint);
            } else {
                paint.setStyle(Paint.Style.FILL); paint.setColor(Color.argb(Math.min(255, alphaValue + 80), 255,255,255));
                c.drawCircle(cx + knobX, cy + knobY, outer * .34f, paint);
            }
            if (selectedInEditor) {
                paint.setAlpha(255); paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(density * 3f); paint.setColor(Color.rgb(214, 178, 64));
                c.drawCircle(cx, cy, outer - density * 2f, paint); paint.setStyle(Paint.Style.FILL);
            }
        }
        /**
         * Recenters the knob and clears dragging without sending anything; callers send the zero
         * stick value themselves.
         */
        void resetStick() { knobX = 0; knobY = 0; dragging = false; invalidate(); }
        /**
         * The offset from center is clamped to the radius and sent as a -1..1 value; with radius
         * 100, a touch at (150, 0) clamps to (100, 0) and sends (1, 0), and a touch 50 px above
         * center sends (0, 0.5).
         */
        private void update(MotionEvent event, float cx, float cy, float radius) {
            float dx = event.getX() - cx, dy = event.getY() - cy;
            float distance = (float) Math.hypot(dx, dy);
            if (distance > radius) { dx = dx / distance * radius; dy = dy / distance * radius; }
            knobX = dx; knobY = dy; invalidate();
            nativeSetStick(0, index, dx / radius, -dy / radius);
        }
        /**
         * Touches are refused while the pad is hidden; outside edit mode they move the knob,
         * inside it they move the view.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (padHidden) return false;
            // The active radius is 46% of half the smaller side, so full deflection is reached
            // well inside the drawn base.
            float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy) * .46f;
            String stickKey = index == 0 ? "left_stick" : "right_stick";
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // In edit mode the stick is selected and its start margins and the raw touch
                    // point are stored for dragging.
                    if (editMode) {
                        selectedKey = stickKey; refreshPadColors();
                        downX = event.getRawX(); downY = event.getRawY();
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
                        startLeft = lp.leftMargin; startTop = lp.topMargin; dragging = true; return true;
                    }
                    // The first touch moves the knob at once, so a tap off center already sends a
                    // direction.
                    dragging = true; update(event, cx, cy, radius); return true;
                case MotionEvent.ACTION_MOVE:
                    // Moves are ignored unless this view saw the down event.
                    if (!dragging) return false;
                    if (editMode) {
                        int[] p = padLayout.get(stickKey);
                        // Raw coordinates are used because the view moves under the finger; the
                        // new position is written into the shared padLayout array and applied.
                        if (p != null) { p[0] = startLeft + Math.round(event.getRawX()-downX);
                            p[1] = startTop + Math.round(event.getRawY()-downY);
                            place(this, p[0], p[1], p[2], p[2]); }
                    } else update(event, cx, cy, radius);
                    return true;
                case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
                    // Outside edit mode, lifting recenters the knob and sends (0, 0); in edit mode
                    // the new position is saved only when edit mode is left.
                    if (!dragging) return false; dragging = false;
                    if (!editMode) { knobX=0; knobY=0; invalidate(); nativeSetStick(0, index, 0, 0); }
                    return true;
            }
            return super.onTouchEvent(event);
        }
    }

    /**
     * The top-center chip; its image shows edit or done and is dimmed while the pad is hidden.
     */
    private class EditChip extends ImageView {
        EditChip(Context ctx) {
            super(ctx); setScaleType(ScaleType.FIT_CENTER); setPadding(dp(10), dp(8), dp(10), dp(8));
            setBackground(null); setClickable(true); setContentDescription("Edit touch layout");
            update();
        }
        void update() {
            // While hidden the chip is drawn at 35% alpha with the edit image, since tapping it
            // will only show the pad.
            if (padHidden) { setImageResource(R.drawable.chip_edit); setAlpha(.35f); }
            else { setAlpha(1f); setImageResource(editMode ? R.drawable.chip_done : R.drawable.chip_edit); }
            // Turns off filtering on the drawable so the chip image keeps hard pixels when scaled.
            if (getDrawable() != null) getDrawable().setFilterBitmap(false);
        }
    }

    /**
     * Draws a pixel-style box as nested rectangles: outline, an optional border, then a face. A
     * raised box leaves a 2 dp top-colored strip on the top and left edges and draws a
     * bottom-colored strip on the bottom and right.
     */
    private final class PixelBoxDrawable extends Drawable {
        private final int outline, border, face, top, bottom; private final boolean raised;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        PixelBoxDrawable(int o, int b, int f, int t, int bt, boolean r) {
            outline=o; border=b; face=f; top=t; bottom=bt; raised=r;
            paint.setAntiAlias(false); paint.setStyle(Paint.Style.FILL);
        }
        @Override public void draw(Canvas c) {
            // The outline is the full bounds; the inner layers are inset 3 dp, and by 2 dp more
            // when a border is drawn.
            RectF bounds = new RectF(getBounds()); float step = dp(3);
            paint.setColor(outline); c.drawRect(bounds, paint);
            if (border != 0) { bounds.inset(step, step); paint.setColor(border); c.drawRect(bounds, paint);
                bounds.inset(dp(2), dp(2)); }
            else bounds.inset(step, step);
            paint.setColor(raised ? top : face); c.drawRect(bounds, paint);
            if (raised) { float px = dp(2); paint.setColor(face);
                c.drawRect(bounds.left+px, bounds.top+px, bounds.right-px, bounds.bottom-px, paint);
                paint.setColor(bottom); c.drawRect(bounds.left, bounds.bottom-px, bounds.right, bounds.bottom, paint);
                c.drawRect(bounds.right-px, bounds.top, bounds.right, bounds.bottom, paint); }
        }
        /**
         * Alpha and color filters are ignored, so the box always draws with its own colors.
         */
        @Override public void setAlpha(int alpha) {} @Override public void setColorFilter(android.graphics.ColorFilter cf) {}
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    /**
     * inScaled=false keeps the sprite's pixel size instead of scaling by screen density; the views
     * scale it themselves when drawing.
     */
    private Bitmap decodeBitmap(int resource) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false; return BitmapFactory.decodeResource(getResources(), resource, options);
    }

    // ---------------------------------------------------------------
    // Layout, selection and slider editor
    // ---------------------------------------------------------------

    private boolean handleEditTouch(PadButton button, String key, MotionEvent event) {
        // The button's layout array, or null if it has not been placed yet; without it the button
        // can be selected but not dragged.
        int[] p = padLayout.get(key);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selectedKey = key; refreshPadColors();
                dragStartX = event.getRawX(); dragStartY = event.getRawY();
                // Drag anchors: the raw touch point and the button's current margins.
                if (p != null) { dragStartLeft = p[0]; dragStartTop = p[1]; }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (p != null) {
                    // New position is start margin plus raw finger movement; applyPad moves the
                    // view right away.
                    p[0] = dragStartLeft + Math.round(event.getRawX() - dragStartX);
                    p[1] = dragStartTop + Math.round(event.getRawY() - dragStartY);
                    applyPad(button, key, p);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting only redraws the selection; the layout is saved when edit mode is left.
                refreshPadColors(); return true;
        }
        return true;
    }

    /** Keep the game's fixed 1280x720 viewport stretched edge-to-edge. */
    private void layoutGameView(int viewW, int viewH) {
        // The game view always fills the usable root size; the video overlay copies these params.
        if (surfaceView == null || viewW <= 0 || viewH <= 0) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)
                surfaceView.getLayoutParams();
        // Returns when nothing changed, to avoid a redundant layout request.
        if (lp.width == viewW && lp.height == viewH && lp.leftMargin == 0
                && lp.topMargin == 0) return;
        lp.width = viewW; lp.height = viewH;
        lp.leftMargin = 0; lp.topMargin = 0;
        surfaceView.setLayoutParams(lp);
    }

    /**
     * Fills default positions for every control that has no saved or edited entry, then applies
     * padLayout to all views and places the chip and editor panel.
     */
    private void layoutTouchControls(int viewW, int viewH) {
        if (viewW <= 0 || viewH <= 0) return;
        float d = getResources().getDisplayMetrics().density;
        // Sizes in dp turned into pixels; at density 2.75 the padding is 55, the gap 22 and a face
        // button 198.
        int pad = Math.round(20 * d), gap = Math.round(8 * d);
        int big = Math.round(72 * d), small = Math.round(52 * d);
        int stick = Math.round(180 * d), shoulderW = Math.round(88 * d);
        // Shoulder height follows from their width through buttonHeight.
        int shoulderH = buttonHeight("zl", shoulderW);

        int aHeight = buttonHeight("a", big);
        // A's default corner; at 2400x1080 with density 2.75, A sits at (2147, 827) and B at
        // 2147-198-22 = 1927 on the same row.
        int ac = viewW - pad - big, ar = viewH - pad - aHeight;
        // Default spots for controls without a saved position:
        // A bottom-right, B left of it, X above it, Y top-left of it.
        if (!padLayout.containsKey("left_stick"))
            putPad("left_stick", pad, viewH - pad - stick, stick);
        if (!padLayout.containsKey("a")) putPad("a", ac, ar, big);
        if (!padLayout.containsKey("b")) putPad("b", ac - big - gap, ar, big);
        if (!padLayout.containsKey("x")) putPad("x", ac, ar - aHeight - gap, big);
        if (!padLayout.containsKey("y"))
            putPad("y", ac - big - gap, ar - aHeight - gap, big);
        if (!padLayout.containsKey("zl")) putPad("zl", pad, pad, shoulderW);
        if (!padLayout.containsKey("l"))
            putPad("l", pad, pad + shoulderH + gap, shoulderW);
        if (!padLayout.containsKey("zr"))
            putPad("zr", viewW - pad - shoulderW, pad, shoulderW);
        if (!padLayout.containsKey("r"))
            putPad("r", viewW - pad - shoulderW, pad + shoulderH + gap, shoulderW);
        if (!padLayout.containsKey("minus"))
            putPad("minus", (viewW - small * 2 - gap) / 2, viewH - pad - small, small);
        if (!padLayout.containsKey("plus"))
            putPad("plus", (viewW - small * 2 - gap) / 2 + small + gap,
                    viewH - pad - small, small);

        // Saved or default positions are applied to the stick and to every button with an entry in
        // padLayout.
        placeStick(leftStick, "left_stick");
        for (int i = 0; i < touchButtons.size(); i++) {
            int[] p = padLayout.get(touchKeys.get(i));
            if (p != null) applyPad(touchButtons.get(i), touchKeys.get(i), p);
        }
        // The chip is 60x56 dp, centered at the top, 6 dp from the top edge.
        place(btnEdit, viewW / 2 - dp(30), Math.round(6 * d), dp(60), dp(56));

        // Layout panel goes below the shoulder buttons, centered.
        FrameLayout.LayoutParams pp = (FrameLayout.LayoutParams) editPanel.getLayoutParams();
        // The panel is at most 470 dp wide and never wider than the screen minus padding.
        pp.width = Math.min(viewW - pad * 2, dp(470));
        pp.height = FrameLayout.LayoutParams.WRAP_CONTENT; pp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The panel starts below the two stacked shoulder rows, so it does not cover them.
        pp.topMargin = pad + (shoulderH * 2) + gap * 2;
        editPanel.setLayoutParams(pp);
    }

    /**
     * The stick is always square, using the size entry for both sides.
     */
    private void placeStick(StickView view, String key) {
        int[] p = padLayout.get(key); if (p == null) return;
        place(view, p[0], p[1], p[2], p[2]); view.setAlphaValue(p[3]);
    }

    /**
     * Stores a default entry in pixels with the default alpha.
     */
    private void putPad(String key, int x, int y, int size) {
        padLayout.put(key, new int[] { x, y, size, DEFAULT_ALPHA });
    }

    /**
     * Shoulder buttons are wider than tall, with a 24 dp minimum height; a width of 242 gives
     * round(167.5) = 168. Every other button is square.
     */
    private int buttonHeight(String key, int width) {
        switch (key) {
            case "l": case "r": case "zl": case "zr":
                return Math.max(dp(24), Math.round(width * .6923077f));
            default: return width;
        }
    }

    /**
     * Applies position, size and alpha from a layout entry to a button.
     */
    private void applyPad(PadButton button, String key, int[] p) {
        place(button, p[0], p[1], p[2], buttonHeight(key, p[2]));
        button.setAlphaValue(p[3]);
    }

    /**
     * Writes all four values into the view's FrameLayout params; a null view is skipped.
     */
    private void place(View v, int x, int y, int w, int h) {
        if (v == null) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        lp.leftMargin = x; lp.topMargin = y; lp.width = w; lp.height = h;
        v.setLayoutParams(lp);
    }

    private void setEditMode(boolean on) {
        // No change, so no redraw, save or toast.
        if (editMode == on) return;
        // Any selection is dropped on both entering and leaving edit mode.
        editMode = on; selectedKey = null;
        editPanel.setVisibility(on ? View.VISIBLE : View.GONE);
        editScrim.setVisibility(on ? View.VISIBLE : View.GONE);
        updateEditChip(); refreshPadColors();
        // Leaving edit mode saves the layout silently; the toast below tells the user instead.
        if (!on) savePadLayout(false);
        if (!quietUi)
            Toast.makeText(this, on ? "Drag a control, then resize or fade it"
                            : "Touch layout saved", Toast.LENGTH_SHORT).show();
    }

    /**
     * Redraws each control's editor highlight and reapplies the alpha from padLayout; the stick
     * gets only the highlight.
     */
    private void refreshPadColors() {
        for (int i = 0; i < touchButtons.size(); i++) {
            PadButton button = touchButtons.get(i); String key = touchKeys.get(i);
            int[] p = padLayout.get(key); if (p == null) continue;
            button.setSelectedInEditor(editMode && key.equals(selectedKey));
            button.setAlphaValue(p[3]);
        }
        if (leftStick != null) leftStick.setSelectedInEditor(editMode && "left_stick".equals(selectedKey));
        updateEditSelection();
    }

    /**
     * axis 0 changes size and axis 1 opacity; the selected control is redrawn and moved at once.
     */
    private void adjustSelected(int axis, int delta) {
        if (selectedKey == null) {
            Toast.makeText(this, "Tap a control first", Toast.LENGTH_SHORT).show(); return;
        }
        int[] p = padLayout.get(selectedKey); if (p == null) return;
        if (axis == 0) {
            // Sticks can grow to 300 dp and buttons to 160 dp; all controls are at least 36 dp.
            int max = dp(selectedKey.endsWith("stick") ? 300 : 160);
            // delta is in dp; for example 72 dp plus 6 becomes 78 dp, converted to pixels.
            p[2] = Math.max(dp(36), Math.min(max, p[2] + dp(delta)));
        } else p[3] = Math.max(24, Math.min(255, p[3] + delta));
        if ("left_stick".equals(selectedKey)) placeStick(leftStick, selectedKey);
        else { PadButton button = buttonFor(selectedKey); if (button != null) applyPad(button, selectedKey, p); }
        refreshPadColors();
    }

    /**
     * Uses the parallel lists; returns null for a key without a button, such as the stick.
     */
    private PadButton buttonFor(String key) {
        int index = touchKeys.indexOf(key);
        return index >= 0 ? touchButtons.get(index) : null;
    }

    private void resetPadLayout() {
        // Clears every entry and drops the saved flag, so the per-key values left in preferences
        // are ignored on the next load.
        padLayout.clear(); selectedKey = null;
        getSharedPreferences("rivals_port", MODE_PRIVATE).edit()
                .remove("pad_layout_saved").apply();
        // Rebuilds defaults from the last known size; if no layout pass has happened yet, nothing
        // is placed until the next one.
        layoutTouchControls(lastW, lastH);
        Toast.makeText(this, "Layout reset", Toast.LENGTH_SHORT).show();
    }

    private void savePadLayout() { savePadLayout(true); }

    /**
     * Pixel values are divided by density so the layout survives a density change; 198 px at
     * density 2.75 is stored as 72 dp.
     */
    private void savePadLayout(boolean announce) {
        SharedPreferences.Editor e = getSharedPreferences("rivals_port", MODE_PRIVATE).edit();
        float d = getResources().getDisplayMetrics().density;
        for (String key : padLayout.keySet()) {
            int[] p = padLayout.get(key);
            e.putFloat("pad_" + key + "_x", p[0] / d).putFloat("pad_" + key + "_y", p[1] / d)
                    .putFloat("pad_" + key + "_size", p[2] / d).putInt("pad_" + key + "_alpha", p[3]);
        }
        // The flag and version are what loadPadLayout checks before reading any key.
        e.putBoolean("pad_layout_saved", true).putInt("pad_layout_version", PAD_LAYOUT_VERSION).apply();
        if (announce) Toast.makeText(this, "Layout saved", Toast.LENGTH_SHORT).show();
    }

    private void loadPadLayout(SharedPreferences prefs) {
        // Nothing saved yet, or a layout from another version: every control keeps its default
        // spot.
        if (!prefs.getBoolean("pad_layout_saved", false)) return;
        if (prefs.getInt("pad_layout_version", 0) != PAD_LAYOUT_VERSION) return;
        float d = getResources().getDisplayMetrics().density;
        // Only these keys are read; a control with no stored x, marked by the -1 default, gets its
        // default spot later.
        for (String key : new String[] { "left_stick", "a", "b", "x", "y", "l", "r", "zl", "zr", "plus", "minus" }) {
            float dx = prefs.getFloat("pad_" + key + "_x", -1f); if (dx < 0) continue;
            // dp values are turned back into pixels for the current density; a missing size falls
            // back to 72 dp.
            padLayout.put(key, new int[] { Math.round(dx * d),
                    Math.round(prefs.getFloat("pad_" + key + "_y", 0f) * d),
                    Math.round(prefs.getFloat("pad_" + key + "_size", 72f) * d),
                    prefs.getInt("pad_" + key + "_alpha", DEFAULT_ALPHA) });
        }
    }

    // ================================================================
    // Physical gamepads: each device gets its own Npad slot (1..7; slot 0
    // belongs to the touch pad). The first connected gamepad hides the
    // touch overlay until the last controller goes away.
    // ================================================================

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, so it never closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) return true;
        // Any key press while a video plays only skips it.
        if (!cutsceneDone) { endCutscene("key"); return true; }
        // Unmapped keys go to the default handling.
        long mask = maskForKey(keyCode);
        if (mask != 0) {
            // Keys from non-gamepad sources, such as a keyboard, go to slot 0; a gamepad gets its
            // own slot, assigned on its first key.
            int npad = npadForEvent(event);
            // -1 means no free slot, so the key is consumed but not sent.
            if (npad >= 0) nativeSetButton(npad, mask, true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releases the mapped buttons; this also runs for a key-up whose key-down only skipped a
     * video.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        long mask = maskForKey(keyCode);
        if (mask != 0) {
            int npad = npadForEvent(event);
            if (npad >= 0) nativeSetButton(npad, mask, false);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private int npadForEvent(InputDevice device) {
        return device == null ? 0 : npadForDevice(device.getId());
    }

    /**
     * Anything that is not a gamepad or joystick counts as the touch pad's slot 0; otherwise the
     * device gets its slot, allocating one on first use.
     */
    private int npadForEvent(KeyEvent event) {
        if (!event.isFromSource(InputDevice.SOURCE_GAMEPAD)
                && !event.isFromSource(InputDevice.SOURCE_JOYSTICK)) return 0;
        return npadForDevice(event.getDeviceId());
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        // Only joystick move events are handled; everything else goes to the default handling.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK)
                != InputDevice.SOURCE_JOYSTICK || event.getAction() != MotionEvent.ACTION_MOVE)
            return super.onGenericMotionEvent(event);
        int npad = npadForDevice(event.getDeviceId());
        if (npad < 0) return true;
        // Left stick from the X and Y axes, right stick from Z and RZ; y is negated so up is
        // positive, and both axes pass the deadzone.
        nativeSetStick(npad, 0, deadzone(event.getAxisValue(MotionEvent.AXIS_X)),
                -deadzone(event.getAxisValue(MotionEvent.AXIS_Y)));
        nativeSetStick(npad, 1, deadzone(event.getAxisValue(MotionEvent.AXIS_Z)),
                -deadzone(event.getAxisValue(MotionEvent.AXIS_RZ)));
        float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        long dpad = 0;
        // The hat is turned into directions at a 0.5 threshold in either direction.
        if (hatX < -.5f) dpad |= BUTTON_DLEFT; if (hatX > .5f) dpad |= BUTTON_DRIGHT;
        if (hatY < -.5f) dpad |= BUTTON_DUP; if (hatY > .5f) dpad |= BUTTON_DDOWN;
        // Directions not held now are released and held ones pressed; moving from up-left to up
        // releases DLEFT and keeps DUP pressed.
        nativeSetButton(npad, (BUTTON_DLEFT | BUTTON_DUP | BUTTON_DRIGHT | BUTTON_DDOWN) & ~dpad, false);
        if (dpad != 0) nativeSetButton(npad, dpad, true);
        return true;
    }

    /**
     * Returns the device's slot, or takes the lowest free one from 1 to 7 and reports it
     * connected; -1 when all seven are taken. With slots 1 and 2 in use a third pad gets 3, and
     * after slot 1 is released the next new pad gets 1.
     */
    private int npadForDevice(int deviceId) {
        int existing = gamepadSlots.indexOfKey(deviceId);
        if (existing >= 0) return gamepadSlots.valueAt(existing);
        // Slot 0 is always marked used because it belongs to the touch pad.
        boolean[] used = new boolean[MAX_GAMEPADS]; used[0] = true;
        for (int i = 0; i < gamepadSlots.size(); i++) {
            int slot = gamepadSlots.valueAt(i); if (slot >= 0 && slot < MAX_GAMEPADS) used[slot] = true;
        }
        for (int slot = 0; slot < MAX_GAMEPADS; slot++) if (!used[slot]) {
            gamepadSlots.put(deviceId, slot); nativeSetPadConnected(slot, true);
            Log.i(TAG, "gamepad " + deviceId + " -> npad " + slot); return slot;
        }
        Log.w(TAG, "no free Npad slot for gamepad " + deviceId); return -1;
    }

    /**
     * Devices that never got a slot are ignored; otherwise the slot is freed and reported
     * disconnected.
     */
    private void releaseGamepad(int deviceId) {
        int index = gamepadSlots.indexOfKey(deviceId); if (index < 0) return;
        int slot = gamepadSlots.valueAt(index); gamepadSlots.removeAt(index);
        nativeSetPadConnected(slot, false); Log.i(TAG, "gamepad " + deviceId + " released npad " + slot);
    }

    private InputManager.InputDeviceListener inputDeviceListener;

    /**
     * Passing a null handler makes the callbacks run on the calling thread's looper, here the main
     * thread, so they can change views directly.
     */
    private void watchInputDevices() {
        InputManager manager = (InputManager) getSystemService(Context.INPUT_SERVICE);
        if (manager == null) return;
        manager.registerInputDeviceListener(inputDeviceListener = new InputManager.InputDeviceListener() {
            @Override public void onInputDeviceAdded(int id) {
                InputDevice d = InputDevice.getDevice(id); if (d == null) return;
                // Only devices with a joystick or gamepad source hide the pad; other input devices
                // are ignored.
                if (!d.supportsSource(InputDevice.SOURCE_JOYSTICK) && !d.supportsSource(InputDevice.SOURCE_GAMEPAD)) return;
                // Hides the pad only if it is showing, without saving the choice; if the user had
                // hidden it, padAutoHidden stays false.
                if (!padHidden) { padAutoHidden = true;
                    setPadHidden(true, true, false);
                    Toast.makeText(MainActivity.this, "Controller connected - touch pad hidden",
                            Toast.LENGTH_SHORT).show(); }
            }
            @Override public void onInputDeviceRemoved(int id) {
                releaseGamepad(id);
                // The pad comes back only after an automatic hide and when no slotted controller
                // is left; gamepadSlots only holds devices that have sent input.
                if (padAutoHidden && gamepadSlots.size() == 0) {
                    padAutoHidden = false; setPadHidden(false, true, false); }
            }
            @Override public void onInputDeviceChanged(int id) {}
        }, null);
    }

    /**
     * Maps controller keys to masks: L1 and R1 to L and R, L2 and R2 to ZL and ZR, START to PLUS,
     * SELECT to MINUS, and D-pad keys to directions; 0 means unmapped.
     */
    private static long maskForKey(int k) {
        switch (k) {
            case KeyEvent.KEYCODE_BUTTON_A: return BUTTON_A;
            case KeyEvent.KEYCODE_BUTTON_B: return BUTTON_B;
            case KeyEvent.KEYCODE_BUTTON_X: return BUTTON_X;
            case KeyEvent.KEYCODE_BUTTON_Y: return BUTTON_Y;
            case KeyEvent.KEYCODE_BUTTON_L1: return BUTTON_L;
            case KeyEvent.KEYCODE_BUTTON_R1: return BUTTON_R;
            case KeyEvent.KEYCODE_BUTTON_L2: return BUTTON_ZL;
            case KeyEvent.KEYCODE_BUTTON_R2: return BUTTON_ZR;
            case KeyEvent.KEYCODE_BUTTON_START: return BUTTON_PLUS;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return BUTTON_MINUS;
            case KeyEvent.KEYCODE_DPAD_LEFT: return BUTTON_DLEFT;
            case KeyEvent.KEYCODE_DPAD_UP: return BUTTON_DUP;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return BUTTON_DRIGHT;
            case KeyEvent.KEYCODE_DPAD_DOWN: return BUTTON_DDOWN;
            default: return 0;
        }
    }

    /**
     * Values with magnitude below 0.18 become 0; others pass unchanged with no rescaling, so 0.1
     * gives 0 and 0.2 gives 0.2.
     */
    private static float deadzone(float v) { return Math.abs(v) < .18f ? 0f : v; }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any open video and releases its player; not a user skip, so no button presses
        // follow.
        endCutscene("destroy");
        // Native code loses the surface as the activity goes away.
        nativeSetSurface(null);
        // A recreated activity registers its own listener.
        if (inputDeviceListener != null) ((InputManager) getSystemService(Context.INPUT_SERVICE))
                .unregisterInputDeviceListener(inputDeviceListener);
    }
}
