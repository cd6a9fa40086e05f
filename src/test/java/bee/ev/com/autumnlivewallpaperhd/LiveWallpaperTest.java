/*
 * Runs LiveWallpaper engines on ShadowWallpaperEngine surfaces that draw into Bitmaps, advancing
 * the main looper clock so that scheduled frames post. The tests then read pixels and the count of
 * posted frames. Backgrounds p0 to p19 are told apart by the top-left pixel of each drawable,
 * compared with the surface's centre. Settings go into the default preferences before an engine
 * starts or while it is hidden.
 */
package bee.ev.com.autumnlivewallpaperhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import bee.ev.com.autumnlivewallpaperhd.service.LiveWallpaper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    private static void idle(long millis) {
        // Moves the looper clock forward and runs every message due by then, which is how frames
        // the engine schedules get drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The colour of the placeholder background p<n>. */
    private int colour(int n) {
        // The name must match an existing drawable; the top-left pixel stands for the whole image.
        int id = context.getResources().getIdentifier("p" + n, "drawable", context.getPackageName());
        return BitmapFactory.decodeResource(context.getResources(), id).getPixel(0, 0);
    }

    private ShadowWallpaperEngine start(boolean preview, int width, int height) {
        return ShadowWallpaperEngine.start(Robolectric.setupService(LiveWallpaper.class), preview, width, height);
    }

    private static int centre(ShadowWallpaperEngine wallpaper) {
        Bitmap bitmap = wallpaper.surface.bitmap;
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** How many pixels of the surface are not of this colour. */
    private static int pixelsOtherThan(int colour, ShadowWallpaperEngine wallpaper) {
        Bitmap bitmap = wallpaper.surface.bitmap;
        // One int per pixel: 120 by 200 gives 24,000 entries.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int count = 0;
        for (int pixel : pixels) {
            if (pixel != colour) {
                count++;
            }
        }
        return count;
    }

    /** Which placeholder the surface shows. */
    private int shown(ShadowWallpaperEngine wallpaper) {
        // Counts up from p0 until a colour matches the centre, so it must be called only when a
        // background is fully shown, not mid-fade.
        int n = 0;
        while (colour(n) != centre(wallpaper)) {
            n++;
        }
        return n;
    }

    private static void tap(ShadowWallpaperEngine wallpaper, float x, float y) {
        // Down and event times are 0 and metaState is 0; only the position matters.
        wallpaper.engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void drawsTheBackgroundOverTheWholeSurfaceInPortraitAndLandscape() {
        // No pixel may differ in either orientation, so the background must cover the surface with
        // no border.
        assertEquals(0, pixelsOtherThan(colour(0), start(false, 100, 320)));
        assertEquals(0, pixelsOtherThan(colour(0), start(false, 320, 100)));
    }

    @Test
    public void pansWithTheHomeScreenAnimSpeedPerFrameWithoutOvershoot() {
        prefs.edit().putString("anim_speed", "0.3").commit();
        ShadowWallpaperEngine wallpaper = start(false, 120, 200);
        idle(2000);
        // Clearing the surface makes any pixel not redrawn count as other than colour(1).
        wallpaper.surface.bitmap.eraseColor(Color.TRANSPARENT);
        int frames = wallpaper.surface.frames;

        // Offset 1 with a step of 0.5 asks for the right-hand page.
        wallpaper.engine.onOffsetsChanged(1, 0, 0.5f, 0, 0, 0);
        idle(1000);

        // 0.3, 0.6, 0.9, then 1 at the clamp: the right half of the background fills the surface.
        assertEquals(4, wallpaper.surface.frames - frames);
        assertEquals(0, pixelsOtherThan(colour(1), wallpaper));
    }

    @Test
    public void changesTheBackgroundEveryIntervalInOrderWithAFadeIn() {
        // With interval "2", the test expects a new background every 2000 ms.
        prefs.edit().putString("interval", "2").commit();
        ShadowWallpaperEngine wallpaper = start(false, 120, 200);
        idle(1500);
        assertEquals(colour(1), centre(wallpaper));

        for (int n = 2; n <= 20; n++) {
            // 600 ms into each change, the centre matches neither the old image nor the new one,
            // so a fade is in progress; by 2000 ms the new one is shown, and n % 20 covers the
            // wrap from p19 to p0.
            idle(600);
            assertNotEquals(colour(n - 1), centre(wallpaper));
            assertNotEquals(colour(n % 20), centre(wallpaper));
            idle(1400);
            assertEquals(colour(n % 20), centre(wallpaper));
        }
    }

    @Test
    public void shuffleNeverPicksTheImageAlreadyShown() {
        ShadowWallpaperEngine wallpaper = start(true, 120, 200);
        idle(1500);
        // The settings screen covers the preview and saves, then the preview shows again.
        wallpaper.engine.onVisibilityChanged(false);
        prefs.edit().putString("interval", "2").putBoolean("shuffle", true).commit();
        wallpaper.engine.onVisibilityChanged(true);
        idle(1000);

        int shown = shown(wallpaper);
        int inOrder = 0;
        for (int i = 0; i < 100; i++) {
            idle(2000);
            int next = shown(wallpaper);
            // Across 100 changes no background repeats the one before it, and inOrder < 100 rules
            // out plain sequential order.
            assertNotEquals(shown, next);
            inOrder += next == (shown + 1) % 20 ? 1 : 0;
            shown = next;
        }
        assertTrue(inOrder < 100);
    }

    @Test
    public void sparksKeepFramesComingWhileVisibleAndStopWhenHiddenOrDestroyed() {
        prefs.edit().putBoolean("check_enable_particle", true).commit();
        ShadowWallpaperEngine wallpaper = start(false, 120, 200);
        idle(2000);
        int frames = wallpaper.surface.frames;
        idle(1000);
        // At least 45 frames a second while sparks run and the wallpaper is visible.
        assertTrue(wallpaper.surface.frames - frames >= 45);
        assertTrue(pixelsOtherThan(colour(1), wallpaper) > 0);

        wallpaper.engine.onVisibilityChanged(false);
        frames = wallpaper.surface.frames;
        idle(1000);
        // Hidden, the engine posts no frames.
        assertEquals(frames, wallpaper.surface.frames);

        wallpaper.engine.onVisibilityChanged(true);
        idle(100);
        wallpaper.engine.onSurfaceDestroyed(wallpaper.surface);
        frames = wallpaper.surface.frames;
        idle(1000);
        // After the surface is destroyed, no frames are posted even though the engine was made
        // visible.
        assertEquals(frames, wallpaper.surface.frames);
    }

    @Test
    public void sparksTurnedOnInSettingsShowWhenTheHomeScreenReturns() {
        ShadowWallpaperEngine wallpaper = start(false, 120, 200);
        idle(1500);
        wallpaper.engine.onVisibilityChanged(false);
        prefs.edit().putBoolean("check_enable_particle", true).commit();
        // A setting changed while hidden must take effect on becoming visible.
        wallpaper.engine.onVisibilityChanged(true);
        idle(1000);
        assertTrue(pixelsOtherThan(colour(1), wallpaper) > 0);
    }

    @Test
    public void theHomeScreenKeepsAnimatingAfterAPreviewCloses() {
        prefs.edit().putBoolean("check_enable_particle", true).commit();
        LiveWallpaper service = Robolectric.setupService(LiveWallpaper.class);
        // Both engines come from one service, so tearing down the preview must leave the home
        // engine's frame loop running.
        ShadowWallpaperEngine home = ShadowWallpaperEngine.start(service, false, 120, 200);
        ShadowWallpaperEngine preview = ShadowWallpaperEngine.start(service, true, 120, 200);
        idle(500);
        preview.engine.onVisibilityChanged(false);
        preview.engine.onSurfaceDestroyed(preview.surface);
        preview.engine.onDestroy();

        int frames = home.surface.frames;
        idle(1000);
        assertTrue(home.surface.frames - frames >= 45);
    }

    @Test
    public void aTapInTheTopBandSkipsOnlyWithTheOptionOn() {
        prefs.edit().putBoolean("check_tap_to_skip", true).commit();
        ShadowWallpaperEngine wallpaper = start(false, 120, 200);
        idle(1500);

        // A tap at mid-height, y 100 of 200, must not skip.
        tap(wallpaper, 60, 100);
        idle(1500);
        assertEquals(colour(1), centre(wallpaper));

        // A tap at y 10, in the top band, moves to p2.
        tap(wallpaper, 60, 10);
        idle(1500);
        assertEquals(colour(2), centre(wallpaper));

        prefs.edit().putBoolean("check_tap_to_skip", false).commit();
        tap(wallpaper, 60, 10);
        idle(1500);
        assertEquals(colour(2), centre(wallpaper));
    }

    @Test
    public void sampleSizeTakesTheSmallerRoundedSideRatio() {
        // The cast reaches calculateInSampleSize on the concrete engine class.
        LiveWallpaper.LWEngine engine = (LiveWallpaper.LWEngine) Robolectric.setupService(LiveWallpaper.class).onCreateEngine();
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.outWidth = 4000;
        options.outHeight = 2000;
        // The width ratio 4000/1080 rounds to 4 and the height ratio 2000/1920 rounds to 1; the
        // smaller, 1, wins.
        assertEquals(1, engine.calculateInSampleSize(options, 1080, 1920));

        options.outWidth = 1000;
        options.outHeight = 1000;
        // An image smaller than requested is never scaled down: 1.
        assertEquals(1, engine.calculateInSampleSize(options, 1080, 1920));

        options.outWidth = 2160;
        options.outHeight = 3840;
        // Both ratios are exactly 2: 2160/1080 and 3840/1920.
        assertEquals(2, engine.calculateInSampleSize(options, 1080, 1920));
    }
}
