/*
 * Runs an Android live wallpaper that draws a background bitmap scaled to twice the surface width
 * and pans it with the launcher's horizontal page offset. On a timer it swaps in the next numbered
 * drawable, in order or shuffled, and fades it in. It can also overlay coloured sparks that fade
 * as they age. Engine callbacks mostly record state in the service fields (the target offset, the
 * sizes and the somethingChanged flag), and doDraw uses that state: it eases the drawn offset
 * toward the target, draws, advances the particles and reposts itself every 20 ms while its engine
 * is visible. Preferences are read in the constructor and again when a preview engine becomes
 * visible.
 */
package bee.ev.com.autumnlivewallpaperhd.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import bee.ev.com.autumnlivewallpaperhd.R;
import bee.ev.com.autumnlivewallpaperhd.data.LWConstants;
import bee.ev.com.autumnlivewallpaperhd.data.LWParticle;

import java.util.Random;

/**
 * All state but the visible flag lives on the service, not on each engine, so a preview engine and
 * the home-screen engine created by onCreateEngine read and overwrite the same fields.
 */
public class LiveWallpaper extends WallpaperService {

    /**
     * Every particle loop runs over exactly this many entries of mLWParticles.
     */
    private static final int PARTICLE_COUNT = 30;
    /**
     * Background indices run from 0 to 19, and each index is resolved to a drawable named "p"
     * followed by the index; modulo by this count wraps index 19 back to 0.
     */
    private static final int NUMBER_OF_LIVE_WALLPAPERS = 20;
    /**
     * Subtracted from timeToLive on each update; a start value of 128 goes negative after 26
     * updates and 254 after 51.
     */
    private static final int PARTICLE_FADING_VALUE = 5;

    /**
     * The surface sizes are the real ones, while the anchor sizes are swapped in landscape, so
     * anchorWidth is always the shorter side and anchorHeight the longer one.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    private int anchorWidth;
    private int anchorHeight;
    /**
     * mXOffset is the target offset from the launcher, in the 0 to 1 range; oldXOffset holds the
     * target as of the last drawn frame.
     */
    private float mXOffset;
    private float oldXOffset;

    /**
     * The offset actually drawn, which moves toward mXOffset by animationSpeed per frame.
     */
    private float currentXOffset;

    /**
     * Forces doDraw to draw even when the offset is settled, and makes it keep the matrix its
     * caller has just built; doDraw clears it in its finally block.
     */
    private boolean somethingChanged;
    /**
     * Offset step per frame: with the default 0.05, a pan from 0 to 1 takes 20 frames, at least
     * 400 ms at one frame per 20 ms.
     */
    private float animationSpeed;
    /**
     * Milliseconds between background changes; the preference holds seconds as a string.
     */
    private int interval;
    private boolean shuffle;
    private int currentWallpaper;

    private SharedPreferences sharedPrefs;
    private Context mContext;

    private Paint wallpaperPaint;
    private Bitmap background;
    private Matrix backgroundMatrix;
    private Rect backgroundFrame;
    private Bitmap lwParticleBitmap;
    private Paint lwParticlePaint;
    private Canvas canvas;

    /**
     * setFilter turns bitmap filtering on while drawing, and remFilter turns it off again.
     */
    private PaintFlagsDrawFilter setFilter;
    private PaintFlagsDrawFilter remFilter;

    private SurfaceHolder surfaceHolder;

    private Random gen;

    private LWParticle[] mLWParticles;

    /**
     * Shared by all engines and drives their frame loops; each engine removes only its own
     * drawFrameRunnable.
     */
    private final Handler mHandler = new Handler();

    public LiveWallpaper() {
        lwParticlePaint = new Paint();
        backgroundMatrix = new Matrix();

        // The first argument lists flags to clear and the second lists flags to set, so the two
        // filters are exact opposites.
        setFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
        remFilter = new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG, 0);
        wallpaperPaint = new Paint();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public Engine onCreateEngine() {
        // The engine stores this context in the shared mContext field.
        return new LWEngine(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class LWEngine extends Engine {

        // Kept per engine, so a preview engine that hides or loses its surface does not stop the
        // home-screen engine's frame loop.
        private boolean mVisible;

        private final Handler wallpaperAlphaHandler = new Handler();
        /**
         * Raises alpha by 10 every 100 ms until it reaches 255; from the 155 set on a background
         * change, that is 10 steps, about one second. Removing pending callbacks before reposting
         * keeps at most one copy queued.
         */
        private final Runnable wallpaperAlphaRunnable = new Runnable() {
            @Override
            public void run() {
                wallpaperPaint.setAlpha(wallpaperPaint.getAlpha() + 10);
                somethingChanged = true;

                if (wallpaperPaint.getAlpha() >= 255) {
                    wallpaperPaint.setAlpha(255);
                }

                wallpaperAlphaHandler.removeCallbacks(wallpaperAlphaRunnable);

                if (wallpaperPaint.getAlpha() < 255) {
                    wallpaperAlphaHandler.postDelayed(wallpaperAlphaRunnable, 100);
                }
            }
        };

        private final Handler changeBackgroundHandler = new Handler();
        /**
         * Advances to the next background, rebuilds the matrix at the current offset, restarts the
         * fade and reschedules itself after interval. Removing pending callbacks first keeps a
         * single timer even when a tap or a preview restarts it.
         */
        private final Runnable changeBackgroundRunnable = new Runnable() {
            @Override
            public void run() {
                if (!shuffle) {
                    currentWallpaper = (currentWallpaper + 1) % NUMBER_OF_LIVE_WALLPAPERS;
                }
                else {
                    Random randomGenerator = new Random();
                    int random = randomGenerator.nextInt(NUMBER_OF_LIVE_WALLPAPERS);

                    // Draws again until the index differs, so shuffle never shows the same
                    // background twice in a row.
                    while (random == currentWallpaper) {
                        random = randomGenerator.nextInt(NUMBER_OF_LIVE_WALLPAPERS);
                    }

                    currentWallpaper = random;
                }

                loadBackground(mContext.getResources().getIdentifier("p" + currentWallpaper, "drawable", LWConstants.PACKAGE_NAME));
                // The x scale spans two surface widths, and translating by the offset times the
                // width pans across them: with width 1080 and offset 0.5, the shift is -540,
                // showing the middle.
                backgroundMatrix.setScale(
                        ((float) surfaceWidth / (float) background.getWidth()) * 2f,
                        (float) surfaceHeight / (float) background.getHeight());
                backgroundMatrix.postTranslate(-(currentXOffset * surfaceWidth), 0);
                wallpaperPaint.setAlpha(155);
                wallpaperAlphaHandler.post(wallpaperAlphaRunnable);
                somethingChanged = true;

                changeBackgroundHandler.removeCallbacks(changeBackgroundRunnable);
                changeBackgroundHandler.postDelayed(changeBackgroundRunnable, interval);
            }
        };

        private final Runnable drawFrameRunnable = new Runnable() {
            public void run() {
                doDraw();
            }
        };

        /**
         * Loads background 0 and posts the change runnable, whose first run already moves on to
         * the next background.
         */
        LWEngine(Context context) {
            mContext = context;

            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            surfaceHolder = getSurfaceHolder();
            anchorWidth = 0;
            anchorHeight = 0;
            somethingChanged = false;
            backgroundFrame = new Rect();
            mXOffset = 0;
            oldXOffset = 0;
            currentXOffset = 0;
            animationSpeed = Float.valueOf(sharedPrefs.getString("anim_speed", "0.05"));
            interval = (Integer.valueOf(sharedPrefs.getString("interval", LWConstants.INTERVAL_DEFAULT_VALUE)) * 1000);
            shuffle = sharedPrefs.getBoolean("shuffle", false);

            currentWallpaper = 0;
            loadBackground(mContext.getResources().getIdentifier("p" + currentWallpaper, "drawable", LWConstants.PACKAGE_NAME));
            changeBackgroundHandler.post(changeBackgroundRunnable);

            // Particles are only allocated here; onVisibilityChanged rebuilds them and gives each
            // one its values through initParticle.
            if (sharedPrefs.getBoolean("check_enable_particle", false)) {
                lwParticleBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.spark);
                mLWParticles = new LWParticle[PARTICLE_COUNT];

                gen = new Random(System.currentTimeMillis());
                for (int i = 0; i < PARTICLE_COUNT; i++) {
                    mLWParticles[i] = new LWParticle();
                }
            }
        }

        /**
         * Needs surfaceWidth and anchorHeight above zero, because Random.nextInt rejects a bound
         * that is not positive. Each particle gets dx in [0, 10) and a negative dy no larger in
         * size than dx; since updateParticles subtracts dy, the particle drifts right and down.
         * Colour channels fall in 0 to 254, and timeToLive in 128 to 254.
         */
        private void initParticle(int particleNumber) {
            mLWParticles[particleNumber].x = gen.nextInt(surfaceWidth);
            mLWParticles[particleNumber].y = gen.nextInt(anchorHeight);
            mLWParticles[particleNumber].dx = gen.nextFloat() * 10;
            mLWParticles[particleNumber].dy = -mLWParticles[particleNumber].dx * gen.nextFloat();
            mLWParticles[particleNumber].blue = gen.nextInt(255);
            mLWParticles[particleNumber].red = gen.nextInt(255);
            mLWParticles[particleNumber].green = gen.nextInt(255);
            mLWParticles[particleNumber].timeToLive = gen.nextInt(127) + 128;
        }

        /**
         * A particle is respawned in the same pass in which its timeToLive goes negative, so
         * drawParticles never gets a negative alpha.
         */
        public void updateParticles() {
            for (int i = 0; i < PARTICLE_COUNT; i++) {
                mLWParticles[i].x = mLWParticles[i].x + mLWParticles[i].dx;
                mLWParticles[i].y = mLWParticles[i].y - mLWParticles[i].dy;
                mLWParticles[i].timeToLive = mLWParticles[i].timeToLive - PARTICLE_FADING_VALUE;

                if (mLWParticles[i].timeToLive < 0) {
                    initParticle(i);
                }
            }
        }

        public void drawParticles(Canvas c) {
            for (int i = 0; i < PARTICLE_COUNT; i++) {
                // timeToLive doubles as the alpha, so each spark grows more transparent as it
                // ages.
                lwParticlePaint.setARGB(mLWParticles[i].timeToLive, mLWParticles[i].red, mLWParticles[i].green, mLWParticles[i].blue);
                c.drawBitmap(lwParticleBitmap, mLWParticles[i].x, mLWParticles[i].y, lwParticlePaint);
            }
        }

        void loadBackground(int wallpaperResourceID) {
            // Decodes at roughly the surface size, which keeps the bitmap near screen resolution,
            // and replaces the previous background reference.
            background = decodeSampledBitmapFromResource(mContext.getResources(), wallpaperResourceID, surfaceWidth, surfaceHeight);
            System.gc();
        }

        public Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
            final BitmapFactory.Options options = new BitmapFactory.Options();

            // The first pass reads only outWidth and outHeight, without allocating pixels; the
            // second pass decodes using the computed sample size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;

            return BitmapFactory.decodeResource(res, resId, options);
        }

        /**
         * Rounds both ratios and keeps the smaller one, so neither side is reduced more than
         * needed. For example, a 3000x2000 image with a requested 1080x1920 gives a width ratio of
         * 3 and a height ratio of 1, so 1 is used.
         */
        public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            if (height > reqHeight || width > reqWidth) {
                final int heightRatio = Math.round((float) height / (float) reqHeight);
                final int widthRatio = Math.round((float) width / (float) reqWidth);

                if (heightRatio < widthRatio) {
                    inSampleSize = heightRatio;
                } else {
                    inSampleSize = widthRatio;
                }
            }

            return inSampleSize;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Needed so onTouchEvent gets the taps used for tap-to-skip.
            setTouchEventsEnabled(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Stops this engine's frame loop and its background timer.
            mHandler.removeCallbacks(drawFrameRunnable);
            changeBackgroundHandler.removeCallbacks(changeBackgroundRunnable);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // doDraw reposts itself only while this flag is true.
            mVisible = visible;

            if (visible) {
                somethingChanged = true;

                // A preview shows the middle of the background (offset 0.5), re-reads the settings
                // so edits take effect, and changes the background at once.
                if (this.isPreview()) {
                    backgroundMatrix.setScale(
                            ((float) surfaceWidth / (float) background.getWidth()) * 2f,
                            (float) surfaceHeight / (float) background.getHeight());
                    backgroundMatrix.postTranslate((float) (-0.5 * surfaceWidth), 0);

                    animationSpeed = Float.valueOf(sharedPrefs.getString("anim_speed", "0.05"));
                    interval = (Integer.valueOf(sharedPrefs.getString("interval", LWConstants.INTERVAL_DEFAULT_VALUE)) * 1000);
                    shuffle = sharedPrefs.getBoolean("shuffle", false);

                    changeBackgroundHandler.removeCallbacks(changeBackgroundRunnable);
                    changeBackgroundHandler.post(changeBackgroundRunnable);
                }

                // Particles are rebuilt whenever an engine becomes visible, so sparks turned on in
                // the settings have their array and bitmap before the first frame draws them.
                if (sharedPrefs.getBoolean("check_enable_particle", false)) {
                    lwParticleBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.spark);
                    mLWParticles = new LWParticle[PARTICLE_COUNT];

                    gen = new Random(System.currentTimeMillis());
                    for (int i = 0; i < PARTICLE_COUNT; i++) {
                        mLWParticles[i] = new LWParticle();
                        initParticle(i);
                    }
                }
                // Starts the frame loop; because mVisible is now true, doDraw reposts itself.
                doDraw();
            } else {
                // Cancels the pending frame, so the loop stops until the engine is visible again.
                mHandler.removeCallbacks(drawFrameRunnable);
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);

            somethingChanged = true;

            // Restores the target offset from the last drawn frame, then picks anchor sizes by
            // orientation. In both branches the scale equals the one doDraw builds from the
            // surface sizes.
            if (width < height) {
                mXOffset = oldXOffset;
                oldXOffset = -1;

                surfaceWidth = width;
                surfaceHeight = height;

                anchorWidth = width;
                anchorHeight = height;

                backgroundMatrix.setScale(((float) anchorWidth / (float) background.getWidth()) * 2f, (float) anchorHeight / (float) background.getHeight());
                backgroundMatrix.postTranslate(-(currentXOffset * surfaceWidth), 0);

                float frameTop = (float) (-anchorWidth / 4.5);
                // With anchorWidth 1080 the frame spans 216 px either side of the centre, with top
                // at -240 and bottom at 192.
                backgroundFrame.set(surfaceWidth / 2 - anchorWidth / 5, (int) frameTop, surfaceWidth / 2 + anchorWidth / 5, 8 * anchorWidth / 45);
            } else {
                mXOffset = oldXOffset;
                oldXOffset = -1;

                surfaceWidth = width;
                surfaceHeight = height;

                anchorWidth = height;
                anchorHeight = width;

                backgroundMatrix.setScale(((float) anchorHeight / (float) background.getWidth()) * 2f, (float) anchorWidth / (float) background.getHeight());
                backgroundMatrix.postTranslate(-(currentXOffset * surfaceWidth), 0);

                float frameTop = (float) (-anchorWidth / 4.5);
                backgroundFrame.set(surfaceWidth / 2 - anchorWidth / 5, (int) frameTop, surfaceWidth / 2 + anchorWidth / 5, 8 * anchorWidth / 45);
            }
            // somethingChanged is set, so the new size is drawn even if the offset has not moved.
            doDraw();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // Only the target is stored here; doDraw eases toward it frame by frame.
            mXOffset = xOffset;
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing the flag stops doDraw from reposting for this engine.
            mVisible = false;
            mHandler.removeCallbacks(drawFrameRunnable);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (sharedPrefs.getBoolean("check_tap_to_skip", false)) {
                    // Same vertical band as backgroundFrame, so in practice taps within the top
                    // 8*anchorWidth/45 pixels count, which is 192 px when anchorWidth is 1080.
                    if ((event.getX() > 0) && (event.getX() < surfaceWidth)
                            && (event.getY() > -(anchorWidth / 4.5)) && (event.getY() < (8 * anchorWidth / 45))) {
                        // Running the change runnable at once shows the next background and
                        // restarts the interval timer.
                        changeBackgroundHandler.removeCallbacks(changeBackgroundRunnable);
                        changeBackgroundHandler.post(changeBackgroundRunnable);
                    }
                }
            }
        }

        private void doDraw() {
            surfaceHolder = getSurfaceHolder();

            canvas = null;

            // Draws only while the offset is still moving, after a change, or when visible with
            // particles on, since particles move every frame. When none of these holds, nothing is
            // drawn, but the loop still reposts so later offset changes get picked up.
            if ((mXOffset != currentXOffset) || ((somethingChanged == true) || (mVisible == true && sharedPrefs.getBoolean("check_enable_particle", false) == true))) {
                try {
                    // When somethingChanged is set, easing is skipped for that frame. Otherwise,
                    // with current 0.48, target 0.5 and speed 0.05, the step reaches 0.53 and is
                    // clamped to 0.5, so the offset never overshoots.
                    if (!somethingChanged) {
                        if (currentXOffset < mXOffset) {
                            currentXOffset = currentXOffset + animationSpeed;

                            if (currentXOffset > mXOffset) {
                                currentXOffset = mXOffset;
                            }
                        } else if (currentXOffset > mXOffset) {
                            currentXOffset = currentXOffset - animationSpeed;

                            if (currentXOffset < mXOffset) {
                                currentXOffset = mXOffset;
                            }
                        }

                        backgroundMatrix.setScale(
                                ((float) surfaceWidth / (float) background.getWidth()) * 2f,
                                (float) surfaceHeight / (float) background.getHeight());
                        backgroundMatrix.postTranslate(-(currentXOffset * surfaceWidth), 0);
                    }

                    // lockCanvas can return null when the surface is not ready; drawing is then
                    // skipped, but the finally block still runs.
                    canvas = surfaceHolder.lockCanvas();

                    if (canvas != null) {
                        // Filtering is on only for the scaled background and the particles, then
                        // turned off again.
                        canvas.setDrawFilter(setFilter);
                        canvas.drawBitmap(background, backgroundMatrix, wallpaperPaint);

                        // DRAW
                        if (sharedPrefs.getBoolean("check_enable_particle", false)) {
                            drawParticles(canvas);
                        }

                        canvas.setDrawFilter(remFilter);
                    }
                }
                finally {
                    // Cleared in finally so one change causes one forced redraw, even if drawing
                    // throws.
                    if (somethingChanged) {
                        somethingChanged = false;
                    }

                    // onSurfaceChanged restores mXOffset from this value.
                    oldXOffset = mXOffset;

                    if (canvas != null) {
                        // Posts only a canvas that was actually locked, pairing each unlock with
                        // its lockCanvas.
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }

                    // Particles advance after the frame is posted, so the next frame shows the new
                    // positions.
                    if (sharedPrefs.getBoolean("check_enable_particle", false) == true) {
                        // UPDATE
                        updateParticles();
                    }
                }
            }

            // doDraw is also called directly from onVisibilityChanged and onSurfaceChanged, so
            // removing pending frames first keeps at most one queued.
            mHandler.removeCallbacks(drawFrameRunnable);

            if (mVisible) {
                // The 20 ms delay comes on top of the frame's own work, which caps the loop below
                // 50 frames per second.
                mHandler.postDelayed(drawFrameRunnable, 20);
            }
        }
    }
}
