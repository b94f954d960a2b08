package com.lanvaria.gpskai.ui.fragment;

import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;
import com.lanvaria.core.event.DeviceEventHub;
import com.lanvaria.core.graphics.bitmap.BitmapUtil;
import com.lanvaria.core.net.connection.ConnectionController;
import com.lanvaria.gpskai.icatch.Function.streaming.StreamingHelper;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.widget.media.EglTextureRenderer;
import com.lanvaria.gpskai.ui.widget.media.FrameCallback;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.media.MediaSurface;
import com.lanvaria.gpskai.ui.widget.media.ShareTextureView;
import com.lanvaria.gpskai.ui.widget.media.SurfaceTextureRenderer;
import com.lanvaria.gpskai.ui.widget.media.VideoTextureRenderer;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.FileShareUtil;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.StoragePaths;
import com.lanvaria.gpskai.util.mix.MusicMixer;
import media.video.encoder.core.StopController;

import java.io.File;
import java.nio.IntBuffer;

/**
 * Live video fragment that forwards each decoded frame or texture to a shared preview view, the
 * snapshot saver and the recorder. All frame counting goes through frameCount.
 */
public class VideoIcatchFragment extends BaseFragment implements View.OnClickListener, DeviceEventHub.DeviceEventListener, MusicMixer.MixListener {
    private ConnectionController connectionController;
    private StreamingHelper streamingController;
    private View rootView;
    private IjkVideoView videoView;

    private boolean initialized;

    private ImageView previewImage;

    private boolean isSnapshotRequested;
    private StopController recordHelper;
    private boolean isRecording;
    private boolean isRecorderStarted;
    private int elapsedSeconds;
    private MediaSurface recorder;
    private int fpsCount;
    private float progressOffset;
    private Bitmap thumbnailBitmap;

    private ShareTextureView shareTextureView;
    private boolean isWatermarkEnabled;
    private float cropWidth;
    private float cropHeight;
    private ImageView conTimeView;
    private TextView batteryText;
    private TextView countdownValue;
    private TextView bitrateText;
    private TextView sizeText;
    private TextView infoText;
    private TextView distanceText;
    private TextView distanceTextI;
    private TextView distanceTextH;
    private RadioButton radioButton;
    private ViewPager viewPager;
    private PagerTabStrip pagerTabStrip;

    private float cropOffsetX;
    private float cropOffsetYFlipped;
    private boolean hasInitSurface;
    private int frameCount;
    private boolean isCameraConnected;
    private boolean isActive;
    private Runnable clearSnapshotTask;
    TextView subtitleText;

    String currentFilePath;


    /**
     * hasInitSurface is set before the null checks, so this counts as done even when no surface
     * was sized.
     */
    private void initSurface() {
        this.hasInitSurface = true;
        Logger.log(this.logTag, "begin initSurface");
        int width = 1080;
        int height = 1920;
        if (this.connectionController != null) {
            if (this.streamingController != null) {
                this.streamingController.releaseSurface();
                // getWidth/getHeight return 0 before layout. The zero or negative case below falls
                // back to 1080x1920.
                int surfaceViewWidth = 0;
                int surfaceViewHeight = 0;
                if (this.videoView != null) {
                    surfaceViewWidth = this.videoView.getWidth();
                    surfaceViewHeight = this.videoView.getHeight();
                }
                Logger.log(this.logTag, "SurfaceViewWidth=" + surfaceViewWidth + " SurfaceViewHeight=" + surfaceViewHeight);
                if (surfaceViewWidth <= 0 || surfaceViewHeight <= 0) {
                    width = 1080;
                    height = 1920;
                } else {
                    width = surfaceViewWidth;
                    height = surfaceViewHeight;
                }
                this.streamingController.setSurfaceSize(width, height);
                this.hasInitSurface = true;
                Logger.log(this.logTag, "end initSurface");
            }
        }
    }


    /**
     * The callbacks below can arrive off the main thread, so work that stops recording is posted
     * to messageHandler.
     */
    private void setupVideoListener() {
        this.videoView.setVideoSize(this.app.videoWidth, this.app.videoHeight);
        this.videoView.setFrameCallback(new FrameCallback() {
            @Override
            public void onError(String err) {
                if (err.contains("failed")) {
                }
                // Any error ends an active recording, not only errors containing "stop" or
                // "failed".
                VideoIcatchFragment.this.messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (VideoIcatchFragment.this.isRecording) {
                            VideoIcatchFragment.this.stopRecording();
                        }
                    }
                });
                Handler handler = VideoIcatchFragment.this.messageHandler;
                // Only "stop" errors also tear down the shared preview's EGL state.
                if (err.contains("stop") && VideoIcatchFragment.this.shareTextureView != null) {
                    Logger.log(VideoIcatchFragment.this.logTag, "stopEgl");
                    VideoIcatchFragment.this.shareTextureView.stop();
                }
            }

            @Override
            public void onTextureCreated(int texId) {
                // A visibility of 0 is View.VISIBLE, so a hidden preview view never gets a texture
                // or draws.
                if (VideoIcatchFragment.this.shareTextureView != null && VideoIcatchFragment.this.shareTextureView.getVisibility() == 0) {
                    VideoIcatchFragment.this.shareTextureView.setTextureID(texId);
                    // EGL is set up once, on the first texture after it is not ready. The
                    // renderer's context is attached so the view can sample that texture.
                    if (!VideoIcatchFragment.this.shareTextureView.isEglReady()) {
                        VideoTextureRenderer renderer = VideoIcatchFragment.this.videoView.getVideoTextureRenderer();
                        if (renderer != null && (renderer instanceof EglTextureRenderer)) {
                            VideoIcatchFragment.this.shareTextureView.initEgl(VideoIcatchFragment.this.shareTextureView.getWidth(), VideoIcatchFragment.this.shareTextureView.getHeight());
                            EGLContext eglContext = ((EglTextureRenderer) renderer).getEglContext();
                            if (eglContext != null) {
                                VideoIcatchFragment.this.shareTextureView.attachEglContext(eglContext);
                            }
                        }
                    }
                    VideoIcatchFragment.this.shareTextureView.drawFrame();
                }

                if (VideoIcatchFragment.this.recorder != null) {
                    VideoIcatchFragment.this.recorder.setTextureId(texId);
                    if (VideoIcatchFragment.this.recorder.isRecording()) {
                        // The first texture after recording starts only configures size and shared
                        // context. Drawing begins with the next callback.
                        if (!VideoIcatchFragment.this.recorder.isInitialized()) {
                            VideoTextureRenderer renderer = VideoIcatchFragment.this.videoView.getVideoTextureRenderer();
                            if (renderer != null) {
                                Logger.log(VideoIcatchFragment.this.logTag, "onSizeChange-videoWidthSave= " + VideoIcatchFragment.this.app.videoWidth + " ,videoHeightSave= " + VideoIcatchFragment.this.app.videoHeight);
                                VideoIcatchFragment.this.recorder.setVideoSize(VideoIcatchFragment.this.app.videoWidth, VideoIcatchFragment.this.app.videoHeight);
                                // The shared context depends on the renderer type. Any other
                                // renderer leaves the recorder without one.
                                if (renderer instanceof SurfaceTextureRenderer) {
                                    VideoIcatchFragment.this.recorder.setSharedContext(((SurfaceTextureRenderer) renderer).getSharedContext());
                                } else if (renderer instanceof EglTextureRenderer) {
                                    VideoIcatchFragment.this.recorder.setSharedContext(((EglTextureRenderer) renderer).getEglContext());
                                }
                            }
                        } else {
                            // Draw extra frames while the recording lags behind the expected frame count
                            VideoIcatchFragment.this.recorder.drawFrame();
                            VideoIcatchFragment.this.frameCount++;
                            // With progressOffset 10 and fpsCount 30 the target is 300. If
                            // frameCount reaches 201 after the first draw, all three checks pass
                            // (201<298, 202<292, 203<284), giving four draws in one callback.
                            if (VideoIcatchFragment.this.frameCount < VideoIcatchFragment.this.progressOffset * VideoIcatchFragment.this.fpsCount - 2.0F) {
                                VideoIcatchFragment.this.recorder.drawFrame();
                                VideoIcatchFragment.this.frameCount++;
                            }
                            if (VideoIcatchFragment.this.frameCount < VideoIcatchFragment.this.progressOffset * VideoIcatchFragment.this.fpsCount - 8.0F) {
                                VideoIcatchFragment.this.recorder.drawFrame();
                                VideoIcatchFragment.this.frameCount++;
                            }
                            if (VideoIcatchFragment.this.frameCount < VideoIcatchFragment.this.progressOffset * VideoIcatchFragment.this.fpsCount - 16.0F) {
                                VideoIcatchFragment.this.recorder.drawFrame();
                                VideoIcatchFragment.this.frameCount++;
                            }
                        }
                    }
                }
            }


            @Override
            public void onFrame(final IntBuffer frameData) {


            // The flag is cleared before the thread starts, so one request yields exactly one
            // snapshot.
            if (VideoIcatchFragment.this.isSnapshotRequested) {
                        VideoIcatchFragment.this.isSnapshotRequested = false;
                        new Thread(new Runnable() {
                            public void run() {
                                String fileName = AppUtil.createFileName();
                                String savePath = StoragePaths.recordDir + File.separator + fileName;
                                Bitmap bitmap = Bitmap.createBitmap(VideoIcatchFragment.this.videoView.getSurfaceWidth(), VideoIcatchFragment.this.videoView.getSurfaceHeight(), Bitmap.Config.ARGB_8888);
                                // duplicate() has its own position over the same pixels, so
                                // rewinding it leaves frameData's position untouched.
                                IntBuffer copyOfData = frameData.duplicate();
                                copyOfData.rewind();
                                bitmap.copyPixelsFromBuffer(copyOfData);
                                // The 256x144 thumbnail is taken from the uncropped frame.
                                VideoIcatchFragment.this.thumbnailBitmap = BitmapUtil.resize(bitmap, 256.0f, 144.0f, true, false, true);
                               Bitmap rotatedBitmap;
                                if (VideoIcatchFragment.this.isWatermarkEnabled) {
                                    // Offsets are negated when passed in. Watermark mode crops to
                                    // the app's watermark size; otherwise the output is 1280x720.
                                    rotatedBitmap = BitmapUtil.cropAndScale(bitmap, VideoIcatchFragment.this.app.watermarkWidth, VideoIcatchFragment.this.app.watermarkHeight, -VideoIcatchFragment.this.cropOffsetX, -VideoIcatchFragment.this.cropOffsetYFlipped, (int) VideoIcatchFragment.this.cropWidth, VideoIcatchFragment.this.cropHeight, null, true);
                                } else {
                                    rotatedBitmap = BitmapUtil.cropAndScale(bitmap, 1280, 720, -VideoIcatchFragment.this.cropOffsetX, -VideoIcatchFragment.this.cropOffsetYFlipped, (int) VideoIcatchFragment.this.cropWidth, VideoIcatchFragment.this.cropHeight, null, true);
                                }

                                VideoIcatchFragment.this.messageHandler.sendEmptyMessage(2569);
                                boolean isSaved = AppUtil.saveImage(VideoIcatchFragment.this.app.getApplicationContext(), rotatedBitmap, savePath, fileName, 99);
                                // The bitmap is recycled only after a successful save.
                                if (isSaved && !rotatedBitmap.isRecycled()) {
                                    rotatedBitmap.recycle();
                                }
                                System.gc();
                                // The gallery is notified even if saving failed.
                                FileShareUtil.notifyGallery(VideoIcatchFragment.this.app.getApplicationContext(), new File(savePath), "image/jpeg");
                            }
                        }).start();
                    }


                if (VideoIcatchFragment.this.isRecording) {
                    // Without a helper, the frame is dropped and finishRecording is not reached.
                    if (VideoIcatchFragment.this.recordHelper == null) {
                        return;
                    }
                    // The encoder starts lazily on the first frame while recording.
                    // isRecorderStarted mirrors isStarted(), so a failed start is retried on the
                    // next frame.
                    if (!VideoIcatchFragment.this.isRecorderStarted) {
                            // The millisecond timestamp keeps names distinct between recordings.
                            String filePath =  StoragePaths.recordDir +  "/REC_" + System.currentTimeMillis() + ".mp4";
                        VideoIcatchFragment.this.currentFilePath = filePath;
                        VideoIcatchFragment.this.recordHelper.start(new StopController.RecordConfig(filePath, VideoIcatchFragment.this.videoView.getSurfaceWidth(), VideoIcatchFragment.this.videoView.getSurfaceHeight(), VideoIcatchFragment.this.app.videoWidth, VideoIcatchFragment.this.app.videoHeight, 12441600, false, null, VideoIcatchFragment.this.getContext()));
                        VideoIcatchFragment.this.recordHelper.setState(0);
                        VideoIcatchFragment.this.isRecorderStarted = VideoIcatchFragment.this.recordHelper.isStarted();
                    }
                    int fps = VideoIcatchFragment.this.getDefaultProgress(VideoIcatchFragment.this.app.getSettings().getFrameRate());
                    // Encode extra copies of the frame while the recording lags behind the elapsed time
                    VideoIcatchFragment.this.recordHelper.encodeFrame(1000 / fps, VideoIcatchFragment.this.frameCount, frameData);
                    VideoIcatchFragment.this.frameCount++;
                    // With fps 30 and elapsedSeconds 10 the target is 300. At frameCount 251 after
                    // the first encode, both checks pass (251<300, 252<280), so three copies are
                    // written. Only two are written once within 20 frames of the target.
                    if (VideoIcatchFragment.this.frameCount < VideoIcatchFragment.this.elapsedSeconds * fps) {
                        VideoIcatchFragment.this.recordHelper.encodeFrame(1000 / fps, VideoIcatchFragment.this.frameCount, frameData);
                        VideoIcatchFragment.this.frameCount++;
                    }
                    if (VideoIcatchFragment.this.frameCount < (VideoIcatchFragment.this.elapsedSeconds * fps) - 20) {
                        VideoIcatchFragment.this.recordHelper.encodeFrame(1000 / fps, VideoIcatchFragment.this.frameCount, frameData);
                        VideoIcatchFragment.this.frameCount++;
                    }
                    Logger.log(VideoIcatchFragment.this.logTag, "handleFrameAvailable: videoFPS= " + VideoIcatchFragment.this.frameCount);
                    return;
                }
                // This runs for every frame received while not recording, so finishRecording must
                // tolerate repeated calls.
                VideoIcatchFragment.this.finishRecording();
            }
        }, false);
    }


}
