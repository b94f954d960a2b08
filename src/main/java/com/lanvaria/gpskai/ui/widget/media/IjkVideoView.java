package com.lanvaria.gpskai.ui.widget.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.nio.IntBuffer;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * The live view's video view. It plays a stream address through the ijkplayer stand-in (its
 * MediaController texture) or shows frames handed to it as Bitmaps (its GlTextureRenderer texture),
 * and draws the latest frame into its picture area, the "surface": the video fitted into the view
 * (or the display size) by the aspect ratio, centred, then zoomed, turned and moved about the
 * view's pivot. A FrameCallback hears of every frame shown, and gets the picture's pixels for every
 * frame when asked to, while the record state is on, or once after takePicture().
 * <p>
 * The view is its own drawing surface: the SurfaceHolder.Callback hears that it is created once the
 * view has a size, changed with each size, and destroyed when the view leaves the window.
 */
public class IjkVideoView extends View {
    private static final String[] HUD_LABELS = {"Video", "Surface", "FPS", "Source"};

    private final FrameHolder holder = new FrameHolder();
    private final RectF surface = new RectF();
    private final Matrix turn = new Matrix();

    private IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer.OnErrorListener errorListener;
    private SurfaceHolder.Callback surfaceCallback;
    private boolean surfaceCreated;
    private FrameCallback frameCallback;
    private boolean readEveryFrame, recordState, pictureRequested;

    private Uri uri;
    private boolean realtime;
    private MediaController mediaController;
    private GlTextureRenderer bitmapRenderer;
    private VideoTextureRenderer renderer;

    private int mode, filter, frameRate, aspectRatio, screenMode;
    private int videoWidth, videoHeight, displayWidth, displayHeight;
    private float zoomX = 1, zoomY = 1, moveX, moveY;
    private long lastFrameTime;

    private TextView[] hudValues;
    private int hudFrames;
    private long hudSince;

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    /** Sets the callback that hears of the view's surface, in place of the one set before. */
    public void setmSurfaceHolderCallback(SurfaceHolder.Callback callback) {
        if (surfaceCallback != null) {
            holder.removeCallback(surfaceCallback);
        }
        surfaceCallback = callback;
        holder.addCallback(callback);
    }

    /**
     * Sets the frame callback; with readEveryFrame it gets the pixels of every frame, otherwise
     * only while the record state is on and after takePicture().
     */
    public void setFrameCallback(FrameCallback callback, boolean readEveryFrame) {
        frameCallback = callback;
        this.readEveryFrame = readEveryFrame;
    }

    /** Plays the address (tcp:// or rtsp://), releasing what played before. */
    public void setVideoURI(Uri uri) {
        this.uri = uri;
        openVideo();
    }

    /** Starts playing the address set, opening it again if it was released without being cleared. */
    public void start() {
        if (mediaController == null && uri != null) {
            openVideo();
        }
        if (mediaController != null) {
            mediaController.start();
        }
    }

    public boolean isPlaying() {
        return mediaController != null && mediaController.isPlaying();
    }

    /** Stops playing and forgets the address. */
    public void stopPlayback() {
        release(true);
    }

    /**
     * Releases the player; the frame callback hears "playback stopped". With clearUri the address
     * is forgotten too, otherwise start() opens it again.
     */
    public void release(boolean clearUri) {
        if (mediaController != null) {
            mediaController.release();
            if (renderer == mediaController) {
                renderer = null;
            }
            mediaController = null;
            invalidate();
            if (frameCallback != null) {
                frameCallback.onError("playback stopped");
            }
        }
        if (clearUri) {
            uri = null;
        }
    }

    /** Clears the picture: the frames handed in are dropped and the view is black until the next frame. */
    public void resetSurface() {
        if (bitmapRenderer != null) {
            bitmapRenderer.release();
            bitmapRenderer = null;
        }
        renderer = null;
        invalidate();
    }

    /** In realtime mode the picture keeps up with the stream, dropping frames it has no time to draw. */
    public void setRealtime(boolean realtime) {
        this.realtime = realtime;
        if (mediaController != null) {
            mediaController.setRealtime(realtime);
        }
    }

    /** 0 shows the picture as it comes, 1 mirrors it left to right. */
    public void setMode(int mode) {
        this.mode = mode;
        refreshLayout();
    }

    /** Sets the colour filter: 0 none, 1 black and white, 2 sepia, 3 negative. */
    public void setFilter(int filter) {
        this.filter = filter;
        if (mediaController != null) {
            mediaController.setFilter(filter);
        }
        if (bitmapRenderer != null) {
            bitmapRenderer.setFilter(filter);
        }
        invalidate();
    }

    /** Shows at most this many frames a second (0 or less: all); frames that come sooner are dropped. */
    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    /** The video's size for the aspect ratio; 0 uses the size of the frames. */
    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        refreshLayout();
    }

    /** The area the picture is fitted into, centred in the view; 0 uses the view's size. */
    public void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
        refreshLayout();
    }

    /**
     * How the video fits the display area: 0 fits inside it, 1 fills it (cut at the edges), 2 keeps
     * the video's own size, 3 stretches to it.
     */
    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        refreshLayout();
    }

    /** Works out the surface and the picture's transform again and redraws. */
    public void refreshLayout() {
        float areaWidth = displayWidth > 0 ? displayWidth : getWidth();
        float areaHeight = displayHeight > 0 ? displayHeight : getHeight();
        Bitmap frame = renderer != null ? renderer.getFrame() : null;
        float width = videoWidth > 0 ? videoWidth : frame != null ? frame.getWidth() : areaWidth;
        float height = videoHeight > 0 ? videoHeight : frame != null ? frame.getHeight() : areaHeight;
        if (width > 0 && height > 0) {
            switch (aspectRatio) {
                case 0:
                case 1: {
                    float fitX = areaWidth / width, fitY = areaHeight / height;
                    float scale = aspectRatio == 0 ? Math.min(fitX, fitY) : Math.max(fitX, fitY);
                    width *= scale;
                    height *= scale;
                    break;
                }
                case 2:
                    break;
                default:
                    width = areaWidth;
                    height = areaHeight;
                    break;
            }
        }
        float left = (getWidth() - width) / 2f, top = (getHeight() - height) / 2f;
        surface.set(left, top, left + width, top + height);
        if (width > 0 && height > 0) {
            // the zoom, turn and move about the pivot, in view coordinates
            Matrix user = new Matrix();
            user.setTranslate(-getPivotX(), -getPivotY());
            user.postScale(zoomX, zoomY);
            user.postConcat(turn);
            user.postTranslate(getPivotX() + moveX, getPivotY() + moveY);
            // the same seen from the surface in unit coordinates, after the mirror of mode 1
            Matrix transform = new Matrix();
            transform.setScale(mode == 1 ? -1 : 1, 1, 0.5f, 0.5f);
            transform.postScale(width, height);
            transform.postTranslate(left, top);
            transform.postConcat(user);
            transform.postTranslate(-left, -top);
            transform.postScale(1 / width, 1 / height);
            if (mediaController != null) {
                mediaController.setTransform(transform);
            }
            if (bitmapRenderer != null) {
                bitmapRenderer.setTransform(transform);
            }
        }
        invalidate();
    }

    /** 0 shows the picture once, 1 twice side by side (one for each eye of a VR viewer). */
    public void setScreenMode(int screenMode) {
        this.screenMode = screenMode;
        invalidate();
    }

    /** Fills the table with rows that show the video's size, the surface's, the frame rate and the source, once a second. */
    public void setHudView(TableLayout hud) {
        hud.removeAllViews();
        hudValues = new TextView[HUD_LABELS.length];
        for (int i = 0; i < HUD_LABELS.length; i++) {
            TableRow row = new TableRow(getContext());
            TextView label = new TextView(getContext());
            label.setText(HUD_LABELS[i]);
            hudValues[i] = new TextView(getContext());
            row.addView(label);
            row.addView(hudValues[i]);
            hud.addView(row);
        }
        hudFrames = 0;
        hudSince = SystemClock.uptimeMillis();
    }

    /** While on, the frame callback gets the pixels of every frame. */
    public void setRecordState(boolean recording) {
        recordState = recording;
    }

    /** Gives the frame callback the pixels of the current frame, or of the next one if none is shown yet. */
    public void takePicture() {
        if (frameCallback != null && renderer != null && renderer.getFrame() != null) {
            deliverPixels();
        } else {
            pictureRequested = true;
        }
    }

    /** Shows a frame decoded by the caller (null, a frame that did not decode, is skipped). */
    public void showFrame(Bitmap bitmap) {
        if (bitmap == null || !acceptFrame()) {
            return;
        }
        if (bitmapRenderer == null) {
            bitmapRenderer = new GlTextureRenderer();
            bitmapRenderer.setFilter(filter);
        }
        bitmapRenderer.setFrame(bitmap);
        onFrameShown(bitmapRenderer);
    }

    /** A frame the player decoded, on the main thread; frames of a released player are dropped. */
    void onPlayerFrame(MediaController controller, Bitmap frame) {
        if (controller != mediaController || !acceptFrame()) {
            return;
        }
        controller.setFrame(frame);
        onFrameShown(controller);
    }

    /** The texture of the frame shown last, or null before the first frame and after a release. */
    public VideoTextureRenderer getVideoTextureRenderer() {
        return renderer;
    }

    public int getSurfaceWidth() {
        return Math.round(surface.width());
    }

    public int getSurfaceHeight() {
        return Math.round(surface.height());
    }

    /** Zooms the picture about the pivot. */
    public void setScale(float scaleX, float scaleY) {
        zoomX = scaleX;
        zoomY = scaleY;
        refreshLayout();
    }

    /**
     * Turns the picture by angle degrees about the axis (x, y, z) through the pivot, as seen from
     * the front: 180 about (1, 0, 0) turns it upside down, 180 about (0, 1, 0) mirrors it, a turn
     * about (0, 0, 1) rotates it in the plane; (0, 1, 0, 0) leaves it as it is.
     */
    public void setTransform(float angle, float x, float y, float z) {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        turn.reset();
        if (length > 0) {
            x /= length;
            y /= length;
            z /= length;
            double radians = Math.toRadians(angle);
            float c = (float) Math.cos(radians), s = (float) Math.sin(radians), t = 1 - c;
            // the x-y block of the axis-angle rotation matrix: the turned picture seen flat
            turn.setValues(new float[]{t * x * x + c, t * x * y - s * z, 0, t * x * y + s * z, t * y * y + c, 0, 0, 0, 1});
        }
        refreshLayout();
    }

    /** Sets the point the picture zooms and turns about (the view's pivot) and puts the picture back on it. */
    public void setPivot(float x, float y) {
        setPivotX(x);
        setPivotY(y);
        moveX = 0;
        moveY = 0;
        refreshLayout();
    }

    /** Moves the picture so that its pivot point comes to (x, y) in the view. */
    public void moveTo(float x, float y) {
        moveX = x - getPivotX();
        moveY = y - getPivotY();
        refreshLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        if (renderer == null || surface.isEmpty()) {
            return;
        }
        if (screenMode == 1) {
            float half = getWidth() / 2f;
            for (int eye = 0; eye < 2; eye++) {
                canvas.save();
                canvas.clipRect(eye * half, 0, eye * half + half, getHeight());
                canvas.translate(eye * half, getHeight() / 4f);
                canvas.scale(0.5f, 0.5f);
                drawPicture(canvas);
                canvas.restore();
            }
        } else {
            drawPicture(canvas);
        }
    }

    private void drawPicture(Canvas canvas) {
        canvas.save();
        canvas.translate(surface.left, surface.top);
        renderer.draw(canvas, getSurfaceWidth(), getSurfaceHeight(), renderer.getTransform());
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refreshLayout();
        createSurface();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        createSurface();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (surfaceCreated) {
            surfaceCreated = false;
            for (SurfaceHolder.Callback callback : holder.callbacks) {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /** Tells the surface callbacks that the surface exists (the first time) and of its size. */
    private void createSurface() {
        if (!isAttachedToWindow() || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        if (!surfaceCreated) {
            surfaceCreated = true;
            holder.creating = true;
            for (SurfaceHolder.Callback callback : holder.callbacks) {
                callback.surfaceCreated(holder);
            }
            holder.creating = false;
        }
        for (SurfaceHolder.Callback callback : holder.callbacks) {
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, getWidth(), getHeight());
        }
    }

    private void openVideo() {
        release(false);
        mediaController = new MediaController(this);
        mediaController.setRealtime(realtime);
        mediaController.setFilter(filter);
        mediaController.open(uri.toString(), mp -> {
            if (preparedListener != null) {
                preparedListener.onPrepared(mp);
            }
        }, this::onPlayerError);
    }

    private boolean onPlayerError(IMediaPlayer mp, int what, int extra) {
        if (frameCallback != null) {
            frameCallback.onError("player error " + what + ", " + extra);
        }
        return errorListener != null && errorListener.onError(mp, what, extra);
    }

    /** Keeps to the frame rate, with a quarter of a frame's time allowed for frames that come a little early. */
    private boolean acceptFrame() {
        long now = SystemClock.uptimeMillis();
        if (frameRate > 0 && now - lastFrameTime < 750L / frameRate) {
            return false;
        }
        lastFrameTime = now;
        return true;
    }

    private void onFrameShown(VideoTextureRenderer source) {
        renderer = source;
        refreshLayout();
        updateHud();
        if (frameCallback != null) {
            frameCallback.onTextureUpdated(source.getTextureId());
            if (readEveryFrame || recordState || pictureRequested) {
                pictureRequested = false;
                deliverPixels();
            }
        }
    }

    /** Draws the current frame at the surface's size, filtered but not zoomed, turned or moved, and hands over its pixels. */
    private void deliverPixels() {
        int width = getSurfaceWidth(), height = getSurfaceHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        renderer.draw(new Canvas(picture), width, height, VideoTextureRenderer.identity());
        IntBuffer pixels = IntBuffer.allocate(width * height);
        picture.copyPixelsToBuffer(pixels);
        picture.recycle();
        pixels.rewind();
        frameCallback.onFrameAvailable(pixels);
    }

    private void updateHud() {
        if (hudValues == null) {
            return;
        }
        hudFrames++;
        long now = SystemClock.uptimeMillis();
        if (now - hudSince < 1000) {
            return;
        }
        Bitmap frame = renderer.getFrame();
        hudValues[0].setText(frame.getWidth() + "x" + frame.getHeight());
        hudValues[1].setText(getSurfaceWidth() + "x" + getSurfaceHeight());
        hudValues[2].setText(String.format(Locale.US, "%.1f", hudFrames * 1000f / (now - hudSince)));
        hudValues[3].setText(renderer == mediaController && uri != null ? uri.toString() : "frames handed in");
        hudFrames = 0;
        hudSince = now;
    }

    /**
     * The view's surface as a SurfaceHolder. The surface is a Bitmap of the view's size: a canvas
     * locked on it draws a frame that is shown when posted. It has no native Surface, a fixed
     * format (ARGB_8888) and no buffer types.
     */
    private class FrameHolder implements SurfaceHolder {
        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private boolean creating;
        private Bitmap buffer;

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return creating;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
            setDisplaySize(width, height);
        }

        @Override
        public void setSizeFromLayout() {
            setDisplaySize(0, 0);
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
            IjkVideoView.this.setKeepScreenOn(screenOn);
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            if (getWidth() <= 0 || getHeight() <= 0) {
                return null;
            }
            buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            return new Canvas(buffer);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            showFrame(buffer);
            buffer = null;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, getWidth(), getHeight());
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }
}
