package com.lanvaria.gpskai.ui.fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerTabStrip;

import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.projection.OnSendStateListener;
import com.opencv.OpenCvHelper;
import com.lanvaria.core.command.callback.CmdCallback;
import com.lanvaria.core.config.BaseProtocol;
import com.lanvaria.core.device.DeviceEventHub;
import com.lanvaria.core.image.util.BitmapUtil;
import com.lanvaria.gpskai.bean.FileInfo;
import com.lanvaria.gpskai.bean.VideoSettings;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.adapter.DeviceMediaThumbAdapter;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.widget.CircleImageView;
import com.lanvaria.gpskai.ui.widget.ControlPadView;
import com.lanvaria.gpskai.ui.widget.RectView;
import com.lanvaria.gpskai.ui.widget.RxMapView;
import com.lanvaria.gpskai.ui.widget.SwitchButton;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.media.ShareTextureView;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.CameraController;
import com.lanvaria.gpskai.util.FileShareUtil;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.StoragePaths;
import com.lanvaria.gpskai.util.SystemUtil;
import com.lanvaria.gpskai.util.ToastUtil;
import com.lanvaria.gpskai.util.WifiHelper;
import com.lanvaria.gpskai.util.WifiP2pHelper;
import com.lanvaria.gpskai.util.mix.MediaScanner;
import com.lanvaria.gpskai.util.mix.MusicMixer;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * The live-video fragment. It also receives device events, command results, send-state changes and
 * music-mix callbacks.
 */
public class VideoFragment extends BaseFragment implements View.OnClickListener, OnSendStateListener,
        DeviceEventHub.DeviceEventListener, CmdCallback<CmdInfo>, MusicMixer.MixListener {
    private TextView secondLimitText;
    private LinearLayout menuLayout;
    private TextView thirdLimitText;
    private RelativeLayout videoParent;
    private RelativeLayout miniWindow;
    RecyclerView panoThumbList;
    private RelativeLayout miniWindowFrame;
    private TextView panoThumbHint;
    private RelativeLayout videoLayout;
    private DeviceMediaThumbAdapter panoThumbAdapter;
    private LinearLayout controlLayout;
    int panoCount;
    private SeekBar firstLimitSeekBar;
    private SeekBar secondLimitSeekBar;
    private SeekBar thirdLimitSeekBar;
    private OpenCvHelper panoStitcher;
    private boolean trackingShown;
    Bitmap lastThumbnail;
    RxMapView mapView;
    private RadioGroup radioGroup;
    private RectView trackRectView;
    private IjkVideoView videoView;
    private Button controlPadButton;
    private ShareTextureView shareTextureView;
    private Button sideButton;
    private ImageButton voiceButton;
    private ImageView recordDot;
    private ImageButton resolutionButton;
    private RadioButton radioFirst;
    private boolean paused;
    private TextView recordTimeText;
    private RadioButton radioSecond;
    private TextView panoProgressText;
    private RadioButton radioThird;
    private TextView deviceNameText;
    private boolean mapMode;
    private PowerManager.WakeLock wakeLock;
    private View rootView;
    private BaseProtocol protocol;
    private RadioButton radioFourth;
    private boolean useFeet;
    private boolean visibleToUser;
    private RadioButton radioFifth;
    private boolean fitSurface;
    private PagerTabStrip pagerTabStrip;
    private boolean modeEnabled;
    private boolean rtspMode;
    private boolean voiceEnabled;
    private ImageView previewImage;
    private boolean streaming;
    private SwitchButton firstSwitch;
    private CircleImageView circleMenu;
    private SwitchButton secondSwitch;
    ControlPadView controlPad;
    private TextView firstLimitText;
    private TextView statusText;
    private LinearLayout toolbarLayout;
    /**
     * This is the default stream frame size. initTracking divides by these values, so they must
     * stay non-zero.
     */
    private int frameWidth = 1280;
    private int frameHeight = 720;
    private int cameraIndex = 0;
    private float scaleX = MainApplication.screenWidth / 1280;
    private float scaleY = MainApplication.screenHeight / 720;
    private int recordSeconds = 0;
    private float recordProgress = 0.0F;
    boolean mixOnStop = false;
    int panoPercent = 10;
    int panoType = 0;
    int panoLevel = 1;
    List<FileInfo> panoFiles = new LinkedList<>();

    // Stitches the captured frames into a panorama on a worker thread
    private void mergePanorama() {
        // Without a stitcher, the panorama state is reset and no worker thread starts.
        if (panoStitcher == null) {
            resetPanoState();
            return;
        }
        // Stitching and saving run off the UI thread. Every view and adapter change is posted back
        // through uiHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.i("\u5168\u666f",
                        "\u7ebf\u7a0b-MergePicture: " + Thread.currentThread().getName() + "-"
                        + Thread.currentThread().getId());
                // The same file name is used to build the path and to save, so the gallery entry
                // and the saved file match.
                String fileName = AppUtil.getCaptureFileName();
                String filePath = StoragePaths.photoDir + File.separator + fileName;
                // panoType, panoLevel and panoPercent are read when the thread runs, not when
                // mergePanorama is called.
                OpenCvHelper stitcher = VideoFragment.this.panoStitcher;
                Context applicationContext = VideoFragment.this.application.getApplicationContext();
                VideoFragment fragment = VideoFragment.this;
                Bitmap bitmap = stitcher.stitch(applicationContext, filePath, fileName, fragment.panoType,
                        fragment.panoLevel, fragment.panoPercent);
                if (bitmap != null) {
                    // The 256x144 RGB_565 thumbnail is taken from a copy before the original is
                    // recycled below. Any use of the stitched bitmap must come before the recycle.
                    VideoFragment.this.lastThumbnail = BitmapUtil.scale(bitmap.copy(Bitmap.Config.RGB_565, true),
                            256.0F, 144.0F, false);
                    AppUtil.saveBitmap(VideoFragment.this.application.getApplicationContext(), bitmap, filePath,
                            fileName, 100);
                    FileShareUtil.addToGallery(VideoFragment.this.application.getApplicationContext(),
                            new File(filePath), "image/jpeg");
                    bitmap.recycle();
                    Logger.i("\u5168\u666f", "MergePicture-\u62cd\u7167\u4fdd\u5b58\u6210\u529f: ");
                    // panoFiles is cleared on the UI thread, together with the adapter refresh
                    // that reads it.
                    VideoFragment.this.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(VideoFragment.this.getString(com.lanvaria.gpskai.R.string.save_success));
                            VideoFragment.this.panoThumbList.setVisibility(8);
                            VideoFragment.this.panoThumbHint.setVisibility(8);
                            VideoFragment.this.panoFiles.clear();
                            VideoFragment.this.panoThumbAdapter.setData(VideoFragment.this.panoFiles);
                            VideoFragment.this.panoThumbAdapter.notifyDataSetChanged();
                            VideoFragment.this.resetPanoState();
                            VideoFragment.this.uiHandler.sendEmptyMessage(2569);
                        }
                    });
                    // The native helper is released on both the success and failure paths, after
                    // the UI work has been posted.
                    OpenCvHelper.release();
                    VideoFragment.this.panoCount = 0;
                } else {
                    Logger.i("\u5168\u666f", "MergePicture-\u62cd\u7167\u5408\u6210\u5931\u8d25: ");
                    // On failure, the panorama state is reset on the worker thread. Only the view
                    // cleanup is posted.
                    VideoFragment.this.resetPanoState();
                    VideoFragment.this.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(VideoFragment.this.getString(com.lanvaria.gpskai.R.string.failure_photo));
                            VideoFragment.this.panoProgressText.setVisibility(8);
                            VideoFragment.this.panoThumbList.setVisibility(8);
                            VideoFragment.this.panoThumbHint.setVisibility(8);
                            VideoFragment.this.panoFiles.clear();
                            VideoFragment.this.panoThumbAdapter.setData(VideoFragment.this.panoFiles);
                            VideoFragment.this.panoThumbAdapter.notifyDataSetChanged();
                        }
                    });
                    OpenCvHelper.release();
                }
            }
        }).start();
    }

    private void applyDeviceSettings() {
        VideoSettings settings = application.getDeviceSettings();
        if (settings != null) {
            // Each field is copied only when it differs, so the voice icon and the stream are
            // refreshed only on a real change.
            if (modeEnabled != settings.isModeEnabled()) {
                modeEnabled = settings.isModeEnabled();
            }
            if (voiceEnabled != settings.isVoiceEnabled()) {
                voiceEnabled = settings.isVoiceEnabled();
                updateVoiceIcon();
            }
            settings.getSettingLevel();
            // A camera switch renames the title and reloads the stream.
            if (cameraIndex != settings.getCameraIndex()) {
                cameraIndex = settings.getCameraIndex();
                updateDeviceName();
                reloadStream();
            }
            // The resolution icon and the settings-applied notice run on every call, even when
            // nothing changed.
            updateResolutionIcon();
            application.onSettingsApplied();
        } else {
            // With no settings, nothing is applied and onSettingsApplied is not called.
            Logger.e(TAG, "Device setting info is null");
        }
    }

    // Switches between the full-screen video layout and the map layout
    private void toggleMapMode() {
        try {
            hidePopups();
            menuLayout.setVisibility(8);
            boolean expand;
            // mapMode is flipped first. If an exception is thrown further down, the flag can
            // already be toggled.
            if (!mapMode) {
                expand = true;
            } else {
                expand = false;
            }
            mapMode = expand;
            if (expand) {
                mapView.setFollowEnabled(false);
                mapView.pauseMap();
                // A view with a parent cannot be added elsewhere; addView would throw
                // IllegalStateException. So the video layout is detached first.
                ViewGroup parent = (ViewGroup) videoLayout.getParent();
                if (parent != null) {
                    parent.removeView(videoLayout);
                }
                // Index 0 puts the video under the other children of the mini window.
                miniWindow.addView(videoLayout, 0);
                miniWindow.setAnimation(AnimationUtils.loadAnimation(getContext(),
                        com.lanvaria.gpskai.R.anim.left_bottom_scale_in));
                miniWindow.setVisibility(0);
                miniWindowFrame.setVisibility(0);
                // 4 is INVISIBLE, which keeps the toolbar's layout space. 8 is GONE.
                toolbarLayout.setVisibility(4);
                sideButton.setVisibility(4);
                shareTextureView.setVisibility(0);
                // The pad background depends on productType and ctrlStyle. Unmatched values leave
                // the current background in place.
                if (!isControlHidden()) {
                    if (MainApplication.productType == 0) {
                        if (MainApplication.ctrlStyle == 0) {
                            controlPadButton.setBackgroundResource(com.lanvaria.gpskai.R.mipmap.bg_background_ctrl_0);
                        } else if (MainApplication.ctrlStyle == 1) {
                            controlPadButton.setBackgroundResource(com.lanvaria.gpskai.R.mipmap.bg_background_ctrl_1);
                        } else if (MainApplication.ctrlStyle == 2) {
                            controlPadButton.setBackgroundResource(com.lanvaria.gpskai.R.mipmap.bg_background_ctrl_2);
                        } else if (MainApplication.ctrlStyle == 3) {
                            controlPadButton.setBackgroundResource(com.lanvaria.gpskai.R.mipmap.bg_background_ctrl_3);
                        }
                    } else if (MainApplication.productType == 1) {
                        controlPadButton.setBackgroundResource(com.lanvaria.gpskai.R.mipmap.bg_background_ctrl_xil);
                    } else if (MainApplication.productType == 2) {
                        controlPadButton.setBackgroundResource(com.lanvaria.gpskai.R.mipmap.bg_background_ctrl_csj);
                    }
                }
                mapView.resumeMap();
                mapView.setMyLocationConfiguration(false);
            } else {
                // On collapse, the video moves back only in onAnimationEnd, after the scale-out
                // has finished.
                Animation animation = AnimationUtils.loadAnimation(getContext(),
                        com.lanvaria.gpskai.R.anim.left_bottom_scale_out);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        VideoFragment.this.mapView.pauseMap();
                        ViewGroup parent = (ViewGroup) VideoFragment.this.videoLayout.getParent();
                        if (parent != null) {
                            parent.removeView(VideoFragment.this.videoLayout);
                        }
                        VideoFragment.this.videoParent.addView(VideoFragment.this.videoLayout, 0);
                        VideoFragment.this.miniWindow.setVisibility(8);
                        VideoFragment.this.miniWindowFrame.setVisibility(8);
                        VideoFragment.this.toolbarLayout.setVisibility(0);
                        VideoFragment fragment = VideoFragment.this;
                        if (MainApplication.showCtrlButton) {
                            fragment.sideButton.setVisibility(0);
                        } else {
                            fragment.sideButton.setVisibility(4);
                        }
                        VideoFragment.this.shareTextureView.setVisibility(8);
                        // The pad background is cleared to transparent and its alpha set to 0,
                        // which undoes the map-mode image.
                        VideoFragment.this.controlPadButton.setBackgroundColor(0);
                        VideoFragment.this.controlPadButton.getBackground().setAlpha(0);
                        VideoFragment.this.mapView.resumeMap();
                        VideoFragment.this.mapView.setMyLocationConfiguration(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationStart(Animation animation) {}
                });
                miniWindow.setAnimation(animation);
                miniWindow.setVisibility(8);
            }
        } catch (IllegalStateException e2) {}
    }

    private void updateDeviceName() {
        String address;
        // Connect type 1 names the device by its CameraController address. Otherwise it uses the
        // P2P device name, then falls back to the current Wi-Fi SSID.
        if (application.getConnectType() == 1) {
            address = CameraController.getDevice().getAddress();
        } else {
            WifiP2pDevice device = WifiP2pHelper.getInstance(getContext()).getConnectedDevice();
            if (device != null) {
                address = device.deviceName;
            } else {
                address = "";
            }
            if (TextUtils.isEmpty(address) && wifiHelper.getConnectionInfo() != null) {
                address = WifiHelper.formatSsid(wifiHelper.getConnectionInfo().getSSID());
            }
        }
        // An empty name leaves the title as it was.
        if (!TextUtils.isEmpty(address)) {
            String name = address.replace(SystemUtil.devicePrefix, "");
            String frontLabel = "(" + application.getString(com.lanvaria.gpskai.R.string.front_view) + ")";
            if (application.getDeviceSettings().getCameraIndex() == 1) {
                String rearLabel = "(" + getString(com.lanvaria.gpskai.R.string.rear_view) + ")";
            }
            // titleLocked stops this method from overwriting the title.
            if (!application.titleLocked) {
                deviceNameText.setText(name);
            }
        }
    }

    private void updateLimitTexts() {
        double firstValue = firstLimitSeekBar.getProgress();
        double secondValue = secondLimitSeekBar.getProgress();
        double thirdValue = thirdLimitSeekBar.getProgress();
        // Progress values below 15 are shown as 15.
        if (firstValue < 15.0) {
            firstValue = 15.0;
        }
        if (secondValue < 15.0) {
            secondValue = 15.0;
        }
        if (thirdValue < 15.0) {
            thirdValue = 15.0;
        }
        String unit;
        if (useFeet) {
            // Metres are turned into feet by multiplying by 3.28. For example, 15 m gives 49.2,
            // shown as "49ft" because the int cast truncates.
            firstValue *= 3.28;
            secondValue *= 3.28;
            thirdValue *= 3.28;
            unit = "ft";
        } else {
            unit = "m";
        }
        firstLimitText.setText((int) firstValue + unit);
        secondLimitText.setText((int) secondValue + unit);
        thirdLimitText.setText((int) thirdValue + unit);
    }

    private void updateResolutionIcon() {
        int level;
        String[] resolutions;
        // The resolution list and level come from the RTSP set or the default set, depending on
        // rtspMode.
        if (rtspMode) {
            level = AppUtil.getRtspResolutionLevel();
            resolutions = AppUtil.getRtspResolutions();
        } else {
            level = AppUtil.getResolutionLevel();
            resolutions = AppUtil.getResolutions();
        }
        // A null or empty list hides the resolution button (8 is GONE).
        if (resolutions != null && resolutions.length > 0) {
            resolutionButton.setVisibility(0);
            resolutionButton.setImageResource(AppUtil.getResolutionIcon(level));
            Logger.i(TAG, "updateResolutionIcon currentLevel=" + level);
        } else {
            Logger.w(TAG, "resolutions is null");
            resolutionButton.setVisibility(8);
        }
    }

    private void refreshDeviceName() {
        updateDeviceName();
    }

    private void updateVoiceIcon() {
        if (voiceEnabled) {
            voiceButton.setImageResource(com.lanvaria.gpskai.R.mipmap.ic_microphone_selected);
        } else {
            voiceButton.setImageResource(com.lanvaria.gpskai.R.drawable.drawable_voice_control);
        }
    }

    private void stopRecordTimer() {
        PowerManager.WakeLock lock = this.wakeLock;
        // The wake lock is released only if held. Releasing a reference-counted lock that is not
        // held throws.
        if (lock != null && lock.isHeld()) {
            this.wakeLock.release();
        }
        recordDot.setVisibility(8);
        recordTimeText.setVisibility(8);
        recordSeconds = 0;
        recordProgress = 0.0F;
        recordTimeText.setText("00:00");
        // Removing recordTimerRunnable stops the counter from ticking after the reset above.
        uiHandler.removeCallbacks(recordTimerRunnable);
        // When mixing was requested, the mix is stopped before the media scan so the scan can pick
        // up the finished file.
        if (mixOnStop) {
            stopMix();
            MediaScanner.getInstance().scan(getActivity());
        }
    }

    private void initCircleMenu() {
        (circleMenu = (CircleImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.circle_image_view))
                .setOuterIcon(0, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_gps_follow));
        circleMenu.setOuterIcon(1, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_gps_circle));
        circleMenu.setOuterIcon(2, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_gps_waypoint));
        circleMenu.setOuterIcon(4, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_rocker));
        circleMenu.setOuterIcon(5, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_nohead));
        circleMenu.setInnerIcon(0, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_not_ui));
        circleMenu.setInnerIcon(1, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_vr));
        circleMenu.setInnerIcon(2, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_qiehuan));
        circleMenu.setInnerIcon(3, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_pano));
        // Outer slots 3, 6 and 7 depend on the product. Types 0 and 3 use device capabilities,
        // type 1 uses placeholders, and type 2 uses fixed icons. Any other type leaves those slots
        // unset.
        int type = MainApplication.productType;
        if (type != 0 && type != 3) {
            if (type == 1) {
                circleMenu.setOuterIcon(3, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.ic_add_dev));
                circleMenu.setOuterIcon(6, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.ic_add_dev));
                circleMenu.setOuterIcon(7, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.ic_add_dev));
            } else if (type == 2) {
                circleMenu.setOuterIcon(3, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.ic_add_dev));
                circleMenu.setOuterIcon(6, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_video_follow));
                circleMenu.setOuterIcon(7, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_plam_control));
            }
        } else {
            if (application.getDeviceCapability().supportsVisionObstacle()) {
                circleMenu.setOuterIcon(3, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.ic_more_vision_obstacle));
            } else {
                circleMenu.setOuterIcon(3, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.ic_add_dev));
            }
            if (application.getDeviceCapability().supportsVideoFollow()) {
                circleMenu.setOuterIcon(6, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_video_follow));
            } else {
                circleMenu.setOuterIcon(6, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.ic_add_dev));
            }
            if (application.getDeviceCapability().supportsPalmControl()) {
                circleMenu.setOuterIcon(7, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_plam_control));
            } else {
                circleMenu.setOuterIcon(7, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.ic_add_dev));
            }
        }
        circleMenu.setOnMenuClickListener(menuClickListener);
    }

    // Creates the tracking overlay once and scales it to the current video surface
    private void initTracking() {
        // The ControlPadView and its listener are built only on the first call. Later calls only
        // redo the overlay layout and the scale.
        if (controlPad == null) {
            (controlPad = new ControlPadView(application.getApplicationContext(),
                    application.getDeviceSettings().getTrackParam()))
                    .setOnTrackListener(new ControlPadView.OnTrackListener() {
                @Override
                public void onTargetRect(Rect rect) {
                    // Track callbacks touch views, so each one is moved onto the UI thread before
                    // it updates the overlay.
                    VideoFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoFragment.this.trackRectView.setValue(rect);
                            ((MainActivity) VideoFragment.this.getActivity())
                                    .updateTrackRect(rect, VideoFragment.this.controlPad.getTrackMode(), true, true,
                                    !VideoFragment.this.controlPad.isManual(),
                                    VideoFragment.this.videoView.getWidth(), VideoFragment.this.videoView.getHeight());
                        }
                    });
                }

                @Override
                public void onTargetRects(List<Rect> list) {
                    VideoFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoFragment.this.trackRectView.setRects(list, "R");
                        }
                    });
                }

                @Override
                public void onTargetLost() {
                    VideoFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoFragment.this.trackRectView.clear();
                        }
                    });
                }

                @Override
                public void onTrackingChanged(boolean tracking) {
                    // This callback posts through uiHandler rather than runOnUiThread, so it can
                    // be called from any thread.
                    Message message = new Message();
                    message.what = 2585;
                    if (tracking) {
                        if (VideoFragment.this.controlLayout.getVisibility() != 0) {
                            VideoFragment.this.trackingShown = true;
                            message.arg1 = 1;
                            // Drops any 2585 message still queued, such as the 4-second delayed
                            // arg1=2 message from an earlier stop, so it cannot land after
                            // tracking has resumed. This only happens when the control layout is
                            // not visible (0 is View.VISIBLE).
                            VideoFragment.this.uiHandler.removeMessages(2585);
                            VideoFragment.this.uiHandler.sendMessage(message);
                        }
                        // The throttle is read as an unsigned byte (0..255) and capped at 128 when
                        // tracking starts. For example, a stored byte of -56 reads as 200 and is
                        // lowered to 128. Values up to 128 are left as they are.
                        if ((VideoFragment.this.protocol.getThrottle() & 0xff) > 128) {
                            VideoFragment.this.protocol.setThrottle(128);
                        }
                        VideoFragment.this.protocol.setFollowMode(true);
                    } else {
                        message.arg1 = 2;
                        // When tracking stops, the UI message waits 4000 ms, but follow mode is
                        // turned off at once.
                        VideoFragment.this.uiHandler.sendMessageDelayed(message, 4000L);
                        VideoFragment.this.protocol.setFollowMode(false);
                    }
                }
            });
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) trackRectView.getLayoutParams();
        // -1 is MATCH_PARENT. With fitSurface, the overlay height follows the video surface
        // height, so rectangles line up with the picture and not with the whole view.
        if (fitSurface) {
            layoutParams.width = -1;
            layoutParams.height = videoView.getSurfaceHeight();
            trackRectView.setLayoutParams(layoutParams);
        } else {
            layoutParams.width = -1;
            layoutParams.height = -1;
            trackRectView.setLayoutParams(layoutParams);
        }
        // The scale maps frame pixels to surface pixels. For example, a 1920x1080 surface over a
        // 1280x720 frame gives 1.5 on both axes. The float cast keeps the fraction.
        scaleX = (float) videoView.getSurfaceWidth() / frameWidth;
        float ratioY = scaleY = (float) videoView.getSurfaceHeight() / frameHeight;
        controlPad.setScale(scaleX, ratioY);
        // The frame size is passed along with the scale so the pad can convert coordinates in both
        // directions.
        controlPad.setFrameSize(frameWidth, frameHeight);
    }
}
