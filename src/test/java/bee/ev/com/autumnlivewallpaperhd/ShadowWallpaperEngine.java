package bee.ev.com.autumnlivewallpaperhd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the Android system's wallpaper host, which Robolectric lacks: it gives an engine its
 * preview flag and a surface that draws into a Bitmap of the surface's size, and calls the engine
 * as the system does.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {

    @RealObject
    public WallpaperService.Engine engine;
    public boolean preview;
    public final BitmapSurface surface = new BitmapSurface();

    @Implementation
    protected boolean isPreview() {
        return preview;
    }

    @Implementation
    protected SurfaceHolder getSurfaceHolder() {
        return surface;
    }

    /** Creates an engine and shows it on a surface of the given size, all in one go as the system does. */
    public static ShadowWallpaperEngine start(WallpaperService service, boolean preview, int width, int height) {
        ShadowWallpaperEngine shadow = Shadow.extract(service.onCreateEngine());
        shadow.preview = preview;
        shadow.surface.setFixedSize(width, height);
        shadow.engine.onCreate(shadow.surface);
        shadow.engine.onSurfaceCreated(shadow.surface);
        shadow.engine.onSurfaceChanged(shadow.surface, PixelFormat.RGBA_8888, width, height);
        shadow.engine.onVisibilityChanged(true);
        return shadow;
    }

    /** A surface whose frames are drawn into one Bitmap; frames counts the frames posted. */
    public static class BitmapSurface implements SurfaceHolder {

        public Bitmap bitmap;
        public int frames;

        public Canvas lockCanvas() {
            return new Canvas(bitmap);
        }

        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        public void unlockCanvasAndPost(Canvas canvas) {
            frames++;
        }

        public void setFixedSize(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        public Rect getSurfaceFrame() {
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        public void addCallback(Callback callback) {
        }

        public void removeCallback(Callback callback) {
        }

        public boolean isCreating() {
            return false;
        }

        public void setType(int type) {
        }

        public void setSizeFromLayout() {
        }

        public void setFormat(int format) {
        }

        public void setKeepScreenOn(boolean screenOn) {
        }

        public Surface getSurface() {
            return null;
        }
    }
}
