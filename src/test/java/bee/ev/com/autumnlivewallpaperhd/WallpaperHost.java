/*
 * Hosts the wallpaper as a preview on a 1080 by 1920 Bitmap surface and runs three seconds of
 * looper time. It saves the surface as a PNG and prints the frame count and centre colour. It then
 * builds the settings activity and draws its window into a second Bitmap, saved the same way.
 * Paths are relative to the working directory, so target/ must already exist or FileOutputStream
 * throws.
 */
package bee.ev.com.autumnlivewallpaperhd;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import bee.ev.com.autumnlivewallpaperhd.layout.LWSettings;
import bee.ev.com.autumnlivewallpaperhd.service.LiveWallpaper;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric hosts the wallpaper as the system does, and opens its settings screen as the
 * wallpaper picker does. Writes target/wallpaper.png and target/settings.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {

    @Test
    public void start() throws Exception {
        LiveWallpaper wallpaper = Robolectric.setupService(LiveWallpaper.class);
        // Preview mode at 1080 by 1920, whose centre is the (540, 960) pixel printed below.
        ShadowWallpaperEngine.BitmapSurface surface = ShadowWallpaperEngine.start(wallpaper, true, 1080, 1920).surface;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        save(surface.bitmap, "target/wallpaper.png");
        System.out.printf("wallpaper: %d frames posted, colour at the centre #%08X%n",
                surface.frames, surface.bitmap.getPixel(540, 960));

        View settings = Robolectric.buildActivity(LWSettings.class).setup().get().getWindow().getDecorView();
        // The decor view's size comes from the layout done by setup; a zero width or height would
        // make createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(settings.getWidth(), settings.getHeight(), Bitmap.Config.ARGB_8888);
        settings.draw(new Canvas(screen));
        save(screen, "target/settings.png");
    }

    private static void save(Bitmap bitmap, String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
