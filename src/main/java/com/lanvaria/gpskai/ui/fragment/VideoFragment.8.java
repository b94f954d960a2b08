package com.lanvaria.gpskai.ui.fragment;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.viewpager.widget.PagerTabStrip;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.projection.OnSendStateListener;
import com.opencv.openCVJni;
import com.lanvaria.core.control.callback.CmdCallback;
import com.lanvaria.core.device.DeviceEventHub;
import com.lanvaria.core.image.processing.ImageTransform;
import com.lanvaria.core.storage.FileStore;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.widget.FrameProcessor;
import com.lanvaria.gpskai.ui.widget.media.FrameCallback;
import com.lanvaria.gpskai.ui.widget.media.GlTextureRenderer;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.media.MediaController;
import com.lanvaria.gpskai.ui.widget.media.MediaSurface;
import com.lanvaria.gpskai.ui.widget.media.ShareTextureView;
import com.lanvaria.gpskai.ui.widget.media.VideoTextureRenderer;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.FileShareUtil;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.StoragePaths;
import com.lanvaria.gpskai.util.mix.MusicMixer;
import media.screen.recorder.core.StopController;

import java.io.File;
import java.nio.IntBuffer;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class VideoFragment extends BaseFragment implements View.OnClickListener, OnSendStateListener, DeviceEventHub.DeviceEventListener, CmdCallback<CmdInfo>, MusicMixer.MixListener {
    private FileStore cameraController;
    private ShareTextureView shareTextureView;
    private IjkVideoView videoView;
    private MediaSurface playerController;

    private StopController recordingSession;
    private boolean recordingActive;
    private PowerManager.WakeLock wakeLock;
    private int playbackState;

    private int videoWidth = 1280, videoHeight = 720;
    private boolean isStreaming;

    private int elapsedSeconds = 0;
    private float elapsedTime = 0;
    private boolean isFullscreen;
    float currentZoom = 1.0f, currentRotation = 0.0f;
    float pivotX = 0f, pivotY = 0f;
    boolean isFrontCamera;
    private boolean flagA2, flagG, flagG2;
    private boolean cameraSwitchFailed;
    double lastPosZ = 0;


    FrameProcessor frameProcessor;

    private void setupFrameProcessor() {
        // The processor is built only once, but its size is set and it is started again on every
        // call.
        if (frameProcessor == null) {
            openCVJni.a(videoWidth / 8);
            frameProcessor = new FrameProcessor(app.getApplicationContext(), app.getDeviceSettings().getProcessingMode(), new FrameProcessor.FrameListener() {
                @Override
                public void onFrame(Mat frame) {
                    if (videoView != null && frameProcessor.isRunning()) {
                        // The bitmap takes its dimensions from the Mat, because matToBitmap needs
                        // both sizes to match.
                        Bitmap bitmap = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(frame, bitmap, false);
                        videoView.showFrame(bitmap);
                        // The Mat is released only after its pixels have been copied into the
                        // bitmap.
                        frame.release();
                    }
                }
            });
        }

        frameProcessor.setSize(videoWidth, videoHeight);
        frameProcessor.start();
    }

    private void setupVideoCallbacks() {
        videoView.setVideoSize(app.videoWidthSave, app.videoHeightSave);
        videoView.setFrameCallback(new FrameCallback() {
            @Override
            public void onFrameAvailable(final IntBuffer data) {
                if (isFullscreen) {
                    // A true isFullscreen requests one snapshot. It is cleared before the thread
                    // starts, so the following frames do not save again.
                    isFullscreen = false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final String photoFileName = AppUtil.newPhotoFileName();
                            final String photoFilePath = StoragePaths.MEDIA_DIR + File.separator + photoFileName;
                            Bitmap mVideoPhotoSaver = Bitmap.createBitmap(videoView.getSurfaceWidth(), videoView.getSurfaceHeight(), Bitmap.Config.ARGB_8888);
                            // The duplicate has its own position, so rewinding it lets the pixel
                            // copy start at index 0 without moving the callback's buffer.
                            IntBuffer d = data.duplicate();
                            d.rewind();
                            mVideoPhotoSaver.copyPixelsFromBuffer(d);

                            // The 256x144 thumbnail is scaled from the raw frame, before zoom,
                            // rotation and pivot are applied.
                            snapshotBitmap = ImageTransform.scale(mVideoPhotoSaver, 256.0F, 144.0F, false, true, false);

                            mVideoPhotoSaver = isFrontCamera ?
                                    ImageTransform.transform(mVideoPhotoSaver, app.frontWidth, app.frontHeight, -pivotX, -pivotY, (int) currentRotation, currentZoom, null, true) :
                                    ImageTransform.transform(mVideoPhotoSaver, 1280, 720, -pivotX, -pivotY, (int) currentRotation, currentZoom, null, true);


                            // This message is sent before saveBitmap runs, so its handler can run
                            // while the file is still being written.
                            messageHandler.sendEmptyMessage(2569);
                            if (AppUtil.saveBitmap(app.getApplicationContext(), mVideoPhotoSaver, photoFilePath, photoFileName, 99)) {
                                if (!mVideoPhotoSaver.isRecycled()) {
                                    mVideoPhotoSaver.recycle();
                                }
                            }
                            System.gc();
                            // This is set even when saving failed. In that case the bitmap is not
                            // recycled here.
                            lastPhotoPath = photoFilePath;

                            File file1 = new File(photoFilePath);
                            FileShareUtil.addToGallery(app.getApplicationContext(), file1, "image/jpeg");


                        }
                    }).start();


                }


                if (recordingActive) {
                    // If recording is on but there is no session, this return skips both the frame
                    // write and finishRecording.
                    if (recordingSession == null) {
                        return;
                    }
                    // isStreaming comes from isRecording(). If start fails, the next frame
                    // configures again with a new timestamped path.
                    if (!isStreaming) {
                        String path = StoragePaths.MEDIA_DIR + "/REC_" + System.currentTimeMillis() + ".mp4";
                        lastRecordPath = path;
                        recordingSession.configure(new StopController.RecordConfig(path, videoView.getSurfaceWidth(), videoView.getSurfaceHeight(), app.videoWidthSave, app.videoHeightSave, 12441600, false, null, getContext()));
                        recordingSession.start(0);
                        isStreaming = recordingSession.isRecording();
                    }

                    int videoFrameRate = resolveRate(app.getDeviceSettings().getFrameRateIndex());

                    // Write the frame once, plus up to two extra copies while behind the expected frame count
                    recordingSession.writeFrame(1000/ videoFrameRate, playbackState, data);
                    playbackState++;
                    if (playbackState < elapsedSeconds * videoFrameRate) {
                        recordingSession.writeFrame(1000/ videoFrameRate, playbackState, data);
                        playbackState++;
                    }
                    // Catch-up check for recording. At 25 fps with elapsedSeconds 4, the target is
                    // 100. From playbackState 70, one callback writes frames 70, 71 and 72, so at
                    // most three frames are written per callback.
                    if (playbackState < elapsedSeconds * videoFrameRate - 20) {
                        recordingSession.writeFrame(1000/ videoFrameRate, playbackState, data);
                        playbackState++;
                    }
                } else {
                    // This runs on every frame callback while recording is off, not just once.
                    finishRecording();
                }


            }

            @Override
            public void onError(String error) {
                // stopStreaming is posted to messageHandler instead of being called on the
                // callback's thread.
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (recordingActive) {
                            stopStreaming();
                        }

                    }
                });
                Handler hander = messageHandler;

                // The shared texture view is released only for errors whose text contains "stop".
                if (error.contains("stop")) {
                    if (shareTextureView != null) shareTextureView.release();
                }
            }


            @Override
            public void onTextureUpdated(int textureId) {
                if (shareTextureView != null && shareTextureView.getVisibility() == View.VISIBLE) {
                    shareTextureView.setTextureID(textureId);
                    // Preparation happens once, sized to the view, on the first texture that
                    // arrives while the view is visible. The transform is copied only from the two
                    // known renderer types.
                    if (!shareTextureView.isPrepared()) {
                        VideoTextureRenderer renderer = videoView.getVideoTextureRenderer();
                        if (renderer != null) {
                            shareTextureView.prepare(shareTextureView.getWidth(), shareTextureView.getHeight());
                            if (renderer instanceof MediaController) {
                                shareTextureView.setTransform(((MediaController) renderer).getTransform());
                            } else if (renderer instanceof GlTextureRenderer) {
                                shareTextureView.setTransform(((GlTextureRenderer) renderer).getTransform());
                            }
                        }
                    }
                    shareTextureView.render();
                }
                if (playerController != null) {
                    playerController.setTextureId(textureId);

                    if (playerController.isActive()) {
                        // The update that prepares the player draws nothing. Drawing starts with
                        // the next texture update.
                        if (!playerController.isPrepared()) {
                            VideoTextureRenderer renderer = videoView.getVideoTextureRenderer();
                            if (renderer != null) {
                                Logger.debug(logTag, "onSizeChange" +
                                        "-videoWidthSave= " + app.videoWidthSave +
                                        " ,videoHeightSave= " + app.videoHeightSave);
                                // The player is sized to the saved video dimensions, not to a view
                                // size.
                                playerController.prepare(app.videoWidthSave, app.videoHeightSave);


                                if (renderer instanceof MediaController) {
                                    playerController.setTransform(((MediaController) renderer).getTransform());
                                } else if (renderer instanceof GlTextureRenderer) {
                                    playerController.setTransform(((GlTextureRenderer) renderer).getTransform());
                                }
                            }
                        } else {
                            // Draw extra frames while behind the expected frame count
                            playerController.drawFrame();
                            // The recording path above also advances playbackState, so both paths
                            // count against the same frame total.
                            playbackState++;
                            // The playback catch-up thresholds are 2, 8 and 16 frames behind
                            // elapsedTime * frameRate2. With 2.0 s at 25 fps the target is 50.
                            // From 30, one update draws four times, ending at 34.
                            if (playbackState < elapsedTime * frameRate2 - 2) {
                                playerController.drawFrame();
                                playbackState++;
                            }
                            if (playbackState < elapsedTime * frameRate2 - 8) {
                                playerController.drawFrame();
                                playbackState++;
                            }
                            if (playbackState < elapsedTime * frameRate2 - 16) {
                                playerController.drawFrame();
                                ++playbackState;
                            }
                        }
                    }
                }

            }
        }, false);
    }



    String lastRecordPath;

    Bitmap snapshotBitmap;
    String lastPhotoPath = "";

    private TextView statusText;
    private TextView distanceText;
    private ImageView previewImage;
    private TextView frontDistanceText;
    private TextView limitRthText;
    private RadioButton radioButton;
    private int frameRate2 = 25;
    private boolean filterToggled = false;
    private TextView pvWbText;
    private PagerTabStrip pagerTabStrip;
}
