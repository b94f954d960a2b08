package com.lanvaria.gpskai.ui.fragment;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.icatchtek.reliant.customer.type.ICatchH264StreamParam;
import com.icatchtek.reliant.customer.type.ICatchJPEGStreamParam;
import com.icatchtek.reliant.customer.type.ICatchStreamParam;
import com.opencv.OpenCvHelper;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.DeviceSettingInfo;
import com.lanvaria.gpskai.bean.FileInfo;
import com.lanvaria.gpskai.icatch.Function.streaming.StreamingHelper;
import com.lanvaria.gpskai.icatch.data.entity.StreamFormat;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.adapter.DeviceMediaThumbAdapter;
import com.lanvaria.gpskai.ui.adapter.PagerSettingAdapter;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.widget.CircleImageView;
import com.lanvaria.gpskai.ui.widget.RxMapView;
import com.lanvaria.gpskai.ui.widget.SwitchButton;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.media.ShareTextureView;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.FileShareUtil;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.StoragePaths;
import com.lanvaria.gpskai.util.ToastUtil;
import com.lanvaria.gpskai.util.mix.MediaScanner;
import com.lanvaria.gpskai.util.mix.MusicMixer;
import com.lanvaria.sdk.camera.control.CameraController;
import com.lanvaria.sdk.camera.control.CameraSession;
import com.lanvaria.sdk.camera.control.ConnectionController;
import com.lanvaria.sdk.camera.control.RecordController;
import com.lanvaria.sdk.camera.control.SettingsController;
import com.lanvaria.sdk.camera.device.CameraDevice;
import com.lanvaria.sdk.camera.device.CameraManager;
import com.lanvaria.sdk.camera.device.CameraType;
import com.lanvaria.sdk.camera.events.FwUpdateController;
import com.lanvaria.sdk.camera.events.MediaState;
import com.lanvaria.sdk.camera.stream.StreamUrlParser;
import com.lanvaria.sdk.event.DeviceEventHub;
import com.lanvaria.sdk.graphics.bitmap.BitmapScaler;
import com.lanvaria.sdk.menu.OnMenuClickListener;

import java.io.File;
import java.util.List;

/**
 * Fragment for the live camera preview. It moves the map between the bottom bar and a full-screen
 * container, shows the distance seek bars, and merges panorama shots into a saved photo.
 */
public class VideoIcatchFragment extends BaseFragment implements View.OnClickListener, DeviceEventHub.DeviceEventListener, MusicMixer.MixListener {
    private TextView distanceTextI;
    CameraSession cameraControl;
    private TextView bitrateText;
    private RelativeLayout bottomBar;
    RecyclerView fileRecyclerView;
    private CameraController cameraModeControl;
    private RelativeLayout fullscreenContainer;
    private TextView emptyHintText;
    private RecordController cameraPlaybackControl;
    private RelativeLayout controlPanelLayout;
    private DeviceMediaThumbAdapter thumbAdapter;
    private SettingsController cameraVideoControl;
    private RelativeLayout mapContainer;
    private MediaState cameraRecordControl;
    private TextView titleText;
    private SeekBar firstDistanceSeekBar;
    private SeekBar limitDistanceSeek;
    private SeekBar exposureSeekBar;
    RxMapView mapView;
    private SeekBar secondarySeekBar;
    private IjkVideoView videoView;
    private RadioGroup optionRadioGroup;
    private ShareTextureView shareTextureView;
    private Button controlBackgroundButton;
    private ImageView playIcon;
    private Button modeButton;
    private boolean settingsVisible;
    private TextView playTimeText;
    private RadioButton firstRadioButton;
    private TextView photoStatusText;
    private boolean isMapExpanded;
    private RadioButton secondRadioButton;
    private View rootView;
    private boolean isImperialUnits;
    private boolean viewCreated;
    private RadioButton thirdRadioButton;
    private RadioButton fourthRadioButton;
    private TextView infoText;
    private ViewPager settingsPager;
    int panoramaCount;
    private PagerTabStrip settingsTabStrip;
    private View settingsView;
    private OpenCvHelper panoramaMerger;
    private PagerSettingAdapter settingsAdapter;
    private Bitmap thumbnailBitmap;
    private SwitchButton firstSwitch;
    private TextView statusText;
    private ImageView previewImage;
    private SwitchButton secondSwitch;
    private CircleImageView avatarImage;
    private SwitchButton thirdSwitch;
    private SwitchButton fourthSwitch;
    private FwUpdateController cameraEventRegistrar;
    private CameraDevice cameraConnection;
    private LinearLayout bottomBar2;
    private StreamingHelper streamingController;
    private TextView distanceTextH;
    private TextView hintText;
    private LinearLayout controlBar;
    private ConnectionController cameraStreamSource;
    private int mode = 1;
    /**
     * The last record mode read from the device setting info, updated only by syncDeviceState.
     */
    private int currentRecordMode = 0;
    private OnMenuClickListener menuClickListener;
    private Runnable progressRunnable;
    private int elapsedSeconds;
    private float progressOffset;
    boolean filterMode;
    int maxSlots;
    int pageSelected;
    int panoramaHeight;
    List<FileInfo> fileList;
    private int fpsCount;
    private boolean isSoundOn;
    private int videoWidth2;
    private int videoHeight2;
    private int fps;
    private String codec;

    /**
     * Merges the captured panorama shots on a new thread, then saves the result as a JPEG photo,
     * scans it into the media store and resets the thumbnail list.
     */
    private void mergePanoramaPicture() {
        // Without a merger, only the pano files are removed and no picture is produced.
        if (this.panoramaMerger == null) {
            deletePanoFiles();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.info(VideoIcatchFragment.this.logTag, "全景 线程-MergePicture: " + Thread.currentThread().getName() + "-" + Thread.currentThread().getId());
                String name = AppUtil.createPhotoName();
                String path = StoragePaths.PHOTO_DIR + File.separator + name;
                Bitmap bitmap = VideoIcatchFragment.this.panoramaMerger.mergePictures(VideoIcatchFragment.this.application.getApplicationContext(), path, name, VideoIcatchFragment.this.pageSelected, VideoIcatchFragment.this.panoramaHeight, VideoIcatchFragment.this.maxSlots);
                if (bitmap != null) {
                    // The thumbnail is scaled from an RGB_565 copy, not from the merged bitmap
                    // itself, so it stays usable after the recycle below. It is fitted to 256 by
                    // 144, a 16:9 box.
                    VideoIcatchFragment.this.thumbnailBitmap = BitmapScaler.scale(bitmap.copy(Bitmap.Config.RGB_565, true), 256.0f, 144.0f, false);
                    AppUtil.saveBitmap(VideoIcatchFragment.this.application.getApplicationContext(), bitmap, path, name, 100);
                    FileShareUtil.scanFile(VideoIcatchFragment.this.application.getApplicationContext(), new File(path), "image/jpeg");
                    // Recycle only after the save and the media scan, since both read this bitmap.
                    bitmap.recycle();
                    Logger.info(VideoIcatchFragment.this.logTag, "全景 MergePicture-拍照保存成功: ");
                    // This block runs on the worker thread, so the list, adapter and toast updates
                    // are posted to the handler to run on the main thread.
                    VideoIcatchFragment.this.messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(VideoIcatchFragment.this.getString(R.string.save_success));
                            VideoIcatchFragment.this.fileRecyclerView.setVisibility(View.GONE);
                            VideoIcatchFragment.this.emptyHintText.setVisibility(View.GONE);
                            VideoIcatchFragment.this.fileList.clear();
                            VideoIcatchFragment.this.thumbAdapter.setData(VideoIcatchFragment.this.fileList);
                            VideoIcatchFragment.this.thumbAdapter.notifyDataSetChanged();
                            VideoIcatchFragment.this.deletePanoFiles();
                            VideoIcatchFragment.this.messageHandler.sendEmptyMessage(2569);
                        }
                    });
                    // The native helper is released right after posting, so the posted block must
                    // not use the merger. The panorama count is reset only on this success path.
                    OpenCvHelper.release();
                    VideoIcatchFragment.this.panoramaCount = 0;
                    return;
                }
                // Failure path: the pano files are deleted here on the worker thread before the UI
                // is cleared. The status text is hidden only on this path.
                Logger.info(VideoIcatchFragment.this.logTag, "全景 MergePicture-拍照合成失败: ");
                VideoIcatchFragment.this.deletePanoFiles();
                VideoIcatchFragment.this.messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(VideoIcatchFragment.this.getString(R.string.failure_photo));
                        VideoIcatchFragment.this.photoStatusText.setVisibility(View.GONE);
                        VideoIcatchFragment.this.fileRecyclerView.setVisibility(View.GONE);
                        VideoIcatchFragment.this.emptyHintText.setVisibility(View.GONE);
                        VideoIcatchFragment.this.fileList.clear();
                        VideoIcatchFragment.this.thumbAdapter.setData(VideoIcatchFragment.this.fileList);
                        VideoIcatchFragment.this.thumbAdapter.notifyDataSetChanged();
                    }
                });
                OpenCvHelper.release();
            }
        }).start();
    }

    private void syncDeviceState() {
        Logger.info(logTag, "syncDeviceState ");
        DeviceSettingInfo info = application.getDeviceSettingInfo();
        if (info != null) {
            // Refresh runs before the record mode is read. When the info is null, the last known
            // record mode is kept.
            info.refresh();
            if (currentRecordMode != info.getRecordMode()) {
                currentRecordMode = info.getRecordMode();
            }
        } else {
            Logger.error(logTag, "Device setting info is null");
        }
    }

    private void toggleMapView() {
        try {
            this.resetZoom();
            this.controlBar.setVisibility(View.GONE);
            // The flag is flipped before any layout work. If that work throws, the catch below
            // leaves the flag with its new value.
            this.isMapExpanded = !this.isMapExpanded;
            if (this.isMapExpanded) {
                this.mapView.setMapTouchEnabled(false);
                this.mapView.pauseMap();
                // A view can have only one parent, and addView throws if the container is still
                // attached elsewhere, so it is detached first.
                ViewGroup parent = (ViewGroup) this.mapContainer.getParent();
                if (parent != null) {
                    parent.removeView(this.mapContainer);
                }
                // Index 0 puts the map behind the other children of the full-screen container.
                this.fullscreenContainer.addView(this.mapContainer, 0);
                this.fullscreenContainer.setAnimation(AnimationUtils
                        .loadAnimation(this.getContext(), R.anim.left_bottom_scale_in));
                this.fullscreenContainer.setVisibility(View.VISIBLE);
                controlPanelLayout.setVisibility(View.VISIBLE);
                bottomBar2.setVisibility(View.INVISIBLE);
                this.modeButton.setVisibility(View.INVISIBLE);
                this.shareTextureView.setVisibility(View.VISIBLE);
                // The control background is set only while not streaming. Product line and style
                // values not listed here leave it unchanged.
                if (!this.isStreaming()) {
                    if (MainApplication.productLine == 0) {
                        if (MainApplication.controlStyle == 0) {
                            this.controlBackgroundButton.setBackgroundResource(R.mipmap.bg_background_ctrl_0);
                        } else if (MainApplication.controlStyle == 1) {
                            this.controlBackgroundButton.setBackgroundResource(R.mipmap.bg_background_ctrl_1);
                        } else if (MainApplication.controlStyle == 2) {
                            this.controlBackgroundButton.setBackgroundResource(R.mipmap.bg_background_ctrl_2);
                        } else if (MainApplication.controlStyle == 3) {
                            this.controlBackgroundButton.setBackgroundResource(R.mipmap.bg_background_ctrl_3);
                        }
                    } else if (MainApplication.productLine == 1) {
                        this.controlBackgroundButton.setBackgroundResource(R.mipmap.bg_background_ctrl_xil);
                    } else if (MainApplication.productLine == 2) {
                        this.controlBackgroundButton.setBackgroundResource(R.mipmap.bg_background_ctrl_csj);
                    } else if (MainApplication.productLine == 3) {
                        this.controlBackgroundButton.setBackgroundResource(R.mipmap.bg_background_ctrl_kai);
                    }
                }
                this.mapView.resumeMap();
                this.mapView.setMyLocationConfiguration(false);
            } else {
                Animation animation = AnimationUtils
                        .loadAnimation(this.getContext(), R.anim.left_bottom_scale_out);
                // On collapse, the map is moved back into the bottom bar only when the scale-out
                // animation ends, so the animation plays with the map still inside the container.
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        VideoIcatchFragment.this.mapView.pauseMap();
                        ViewGroup parent = (ViewGroup) VideoIcatchFragment.this.mapContainer
                                .getParent();
                        if (parent != null) {
                            parent.removeView(VideoIcatchFragment.this.mapContainer);
                        }
                        VideoIcatchFragment.this.bottomBar.addView(VideoIcatchFragment.this.mapContainer, 0);
                        VideoIcatchFragment.this.fullscreenContainer.setVisibility(View.GONE);
                        VideoIcatchFragment.this.controlPanelLayout.setVisibility(View.GONE);
                        VideoIcatchFragment.this.bottomBar2.setVisibility(View.VISIBLE);
                        if (MainApplication.modeButtonEnabled) {
                            VideoIcatchFragment.this.modeButton.setVisibility(View.VISIBLE);
                        } else {
                            VideoIcatchFragment.this.modeButton.setVisibility(View.INVISIBLE);
                        }
                        VideoIcatchFragment.this.shareTextureView.setVisibility(View.GONE);
                        // The background is cleared to transparent, then its alpha is set to zero
                        // as well.
                        VideoIcatchFragment.this.controlBackgroundButton.setBackgroundColor(0);
                        VideoIcatchFragment.this.controlBackgroundButton.getBackground().setAlpha(0);
                        VideoIcatchFragment.this.mapView.resumeMap();
                        VideoIcatchFragment.this.mapView.setMyLocationConfiguration(true);
                        VideoIcatchFragment.this.videoView.invalidate();
                        // The video is resized back to the full screen once the map leaves
                        // full-screen mode.
                        VideoIcatchFragment.this.videoView.resizeVideo((int) MainApplication.screenWidth, (int) MainApplication.screenHeight);
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }
                });
                this.fullscreenContainer.setAnimation(animation);
                this.fullscreenContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // layout switching errors are ignored
        }
    }

    /**
     * Shows the three seek bar values as distances in metres or feet.
     */
    private void updateDistanceLabels() {
        double altitude = (double) this.firstDistanceSeekBar.getProgress();
        double distance = (double) this.limitDistanceSeek.getProgress();
        double speed = (double) this.exposureSeekBar.getProgress();
        // Each reading is clamped to at least 15 before the unit conversion. For example, progress
        // 10 shows 15 m, or 49 ft in imperial units (15 × 3.28 = 49.2, truncated).
        if (altitude < 15.0D) {
            altitude = 15.0D;
        }
        if (distance < 15.0D) {
            distance = 15.0D;
        }
        if (speed < 15.0D) {
            speed = 15.0D;
        }
        String unit;
        if (this.isImperialUnits) {
            // metres to feet
            altitude *= 3.28D;
            distance *= 3.28D;
            speed *= 3.28D;
            unit = "ft";
        } else {
            unit = "m";
        }
        // Values are truncated to whole numbers, not rounded. Progress 100 in imperial units shows
        // 328ft.
        this.distanceTextH.setText((int) altitude + unit);
        this.distanceTextI.setText((int) distance + unit);
        this.bitrateText.setText((int) speed + unit);
    }

    private synchronized void registerCameraEvents() {
        // Registration runs once per connection. The flag is set only after every event and
        // property is registered, and the method is synchronized so two callers cannot both
        // register. If there is no connection or no registrar yet, nothing is registered and a
        // later call can try again.
        if (this.cameraConnection != null && this.cameraConnection.isConnected() && !this.isSoundOn && this.cameraEventRegistrar != null) {
            this.cameraEventRegistrar.registerEvent(17);
            this.cameraEventRegistrar.registerEvent(36);
            this.cameraEventRegistrar.registerEvent(35);
            this.cameraEventRegistrar.registerEvent(82);
            this.cameraEventRegistrar.registerEvent(34);
            this.cameraEventRegistrar.registerEvent(1);
            this.cameraEventRegistrar.registerEvent(33);
            this.cameraEventRegistrar.registerEvent(74);
            this.cameraEventRegistrar.registerEvent(81);
            this.cameraEventRegistrar.registerProperty(20481);
            this.cameraEventRegistrar.registerProperty(14081);
            this.cameraEventRegistrar.registerEvent(103);
            this.isSoundOn = true;
        }
    }

    /**
     * Builds the stream parameters for preview from the camera's reported format, falling back to
     * H264 when the format is unknown.
     */
    private ICatchStreamParam buildStreamParam() {
        StreamFormat videoInfo;
        if (this.cameraConnection.getCameraType() == CameraType.DIRECT) {
            // Direct connection: the stored codec, size and fps are used with a fixed bit rate of
            // 5,000,000. Any other connection type reads its format from the session's stream URL.
            int bitRate = 5000000;
            videoInfo = new StreamFormat(this.codec, this.videoWidth2, this.videoHeight2,
                    bitRate, this.fps);
            Logger.info(this.logTag, "start startPreview videoWidth=" + this.videoWidth2
                    + " videoHeight=" + this.videoHeight2 + " videoFps=" + this.fps + " curCodecType=" + this.codec);
        } else {
            String videoInfoURL = this.cameraControl.getStreamUrl();
            Logger.debug(this.logTag, " start startStreamAndPreview streamUrl=[" + videoInfoURL + "]");
            videoInfo = videoInfoURL != null ? StreamUrlParser.parse(videoInfoURL) : null;
        }
        ICatchStreamParam streamParam;
        if (videoInfo == null) {
            // With no stream info, the fallback is 1280x720 H264 at the last known frame rate.
            return new ICatchH264StreamParam(1280, 720, this.fpsCount);
        } else if (videoInfo.codecType.equals("MJPG")) {
            streamParam = new ICatchJPEGStreamParam(videoInfo.width, videoInfo.height, videoInfo.frameRate, videoInfo.bitRate);
        } else if (videoInfo.codecType.equals("H264")) {
            streamParam = new ICatchH264StreamParam(videoInfo.width, videoInfo.height, videoInfo.frameRate, videoInfo.bitRate);
        } else {
            streamParam = new ICatchH264StreamParam(1280, 720, this.fpsCount);
        }
        // The parsed frame rate is kept even when the codec is not recognised, so the next
        // fallback stream uses it. The early null return leaves the count unchanged.
        this.fpsCount = videoInfo.frameRate;
        return streamParam;
    }

    /**
     * Hides the recording indicator and returns the elapsed time and progress offset to zero.
     */
    private void resetRecordingState() {
        this.playIcon.setVisibility(View.GONE);
        this.playTimeText.setVisibility(View.GONE);
        this.elapsedSeconds = 0;
        this.progressOffset = 0.0F;
        this.playTimeText.setText("00:00");
        // Stops the progress updates, so the "00:00" set above is not overwritten by a pending
        // tick.
        this.messageHandler.removeCallbacks(this.progressRunnable);
        // In filter mode the filter is stopped first, then a media scan runs so the output appears
        // in the gallery.
        if (this.filterMode) {
            this.stopFilter();
            MediaScanner.getInstance().scan(this.getActivity());
        }
    }

    private void initMenuIcons() {
        this.avatarImage = this.rootView.findViewById(R.id.circle_image_view);
        this.avatarImage.setModeIcon(0, this.getResources().getDrawable(R.mipmap.btn_gps_follow));
        this.avatarImage.setModeIcon(1, this.getResources().getDrawable(R.mipmap.btn_gps_circle));
        this.avatarImage.setModeIcon(2, this.getResources().getDrawable(R.mipmap.btn_gps_waypoint));
        this.avatarImage.setModeIcon(4, this.getResources().getDrawable(R.mipmap.btn_rocker));
        this.avatarImage.setModeIcon(5, this.getResources().getDrawable(R.mipmap.btn_nohead));
        this.avatarImage.setToolIcon(0, this.getResources().getDrawable(R.mipmap.btn_not_ui));
        this.avatarImage.setToolIcon(1, this.getResources().getDrawable(R.mipmap.btn_vr));
        this.avatarImage.setToolIcon(2, this.getResources().getDrawable(R.mipmap.btn_qiehuan));
        this.avatarImage.setToolIcon(3, this.getResources().getDrawable(R.mipmap.btn_pano));

        if (MainApplication.productLine == 0 || MainApplication.productLine == 3) {
            if (this.application.getDeviceFeatures().supportsVisionObstacle()) {
                this.avatarImage.setModeIcon(3, this.getResources().getDrawable(R.mipmap.ic_more_vision_obstacle));
            } else {
                this.avatarImage.setModeIcon(3, this.getResources().getDrawable(R.mipmap.ic_add_dev));
            }
            if (this.application.getDeviceFeatures().supportsVideoFollow()) {
                this.avatarImage.setModeIcon(6, this.getResources().getDrawable(R.mipmap.btn_video_follow));
            } else {
                this.avatarImage.setModeIcon(6, this.getResources().getDrawable(R.mipmap.ic_add_dev));
            }
            if (this.application.getDeviceFeatures().supportsPalmControl()) {
                this.avatarImage.setModeIcon(7, this.getResources().getDrawable(R.mipmap.btn_plam_control));
            } else {
                this.avatarImage.setModeIcon(7, this.getResources().getDrawable(R.mipmap.ic_add_dev));
            }
        } else if (MainApplication.productLine == 1) {
            this.avatarImage.setModeIcon(3, this.getResources().getDrawable(R.mipmap.ic_add_dev));
            this.avatarImage.setModeIcon(6, this.getResources().getDrawable(R.mipmap.ic_add_dev));
            this.avatarImage.setModeIcon(7, this.getResources().getDrawable(R.mipmap.ic_add_dev));
        } else if (MainApplication.productLine == 2) {
            this.avatarImage.setModeIcon(3, this.getResources().getDrawable(R.mipmap.ic_add_dev));
            this.avatarImage.setModeIcon(6, this.getResources().getDrawable(R.mipmap.btn_video_follow));
            this.avatarImage.setModeIcon(7, this.getResources().getDrawable(R.mipmap.btn_plam_control));
        }
        // The listener is attached only after every icon is set.
        this.avatarImage.setOnMenuClickListener(this.menuClickListener);
    }

    /**
     * Sets up the controllers only when a current camera exists and is connected. Otherwise the
     * fields keep their previous values.
     */
    private void initCamera() {
        this.cameraConnection = CameraManager.getInstance().getCurrentCamera();
        if (this.cameraConnection != null) {
            if (this.cameraConnection.isConnected()) {
                this.cameraStreamSource = this.cameraConnection.getConnectionController();
                this.streamingController = new StreamingHelper(this.cameraStreamSource);
                this.cameraControl = this.cameraConnection.getCameraSession();
                this.cameraModeControl = this.cameraConnection.getCameraController();
                this.cameraPlaybackControl = this.cameraConnection.getRecordController();
                this.cameraVideoControl = this.cameraConnection.getSettingsController();
                this.cameraRecordControl = this.cameraConnection.getMediaState();
                // Zoom is reset to 1 only when the session reports support for this property.
                if (this.cameraControl.supportsProperty(55280)) {
                    this.cameraControl.setZoomRatio(1);
                }

                Logger.info(this.logTag, "IcatchTest cameraProperties.getMaxZoomRatio() =" + this.cameraControl.getMaxZoomRatio());

                this.cameraEventRegistrar = new FwUpdateController(this.messageHandler);
                // runOnUiThread runs the refresh at once when already on the main thread and posts
                // it otherwise, so it may run after initPreviewMode below.
                this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoIcatchFragment.this.refreshCameraState();
                        VideoIcatchFragment.this.refreshSettingControls();
                        VideoIcatchFragment.this.updateSwitchState();
                    }
                });
                this.initPreviewMode();
            }
        }
    }
}
