package com.lanvaria.gpskai.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.lanvaria.core.camera.device.CameraDevice;
import com.lanvaria.core.camera.media.MediaState;
import com.lanvaria.core.camera.session.CameraSession;
import com.lanvaria.core.config.BaseProtocol;
import com.lanvaria.core.event.DeviceEventHub;
import com.lanvaria.core.listener.OnActionListener;
import com.lanvaria.core.listener.OnItemClickListener;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.FileInfo;
import com.lanvaria.gpskai.bean.Song;
import com.lanvaria.gpskai.icatch.Function.streaming.StreamingHelper;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.adapter.DeviceMediaThumbAdapter;
import com.lanvaria.gpskai.ui.adapter.PagerSettingAdapter;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.dialog.NotifyDialog;
import com.lanvaria.gpskai.ui.widget.AvoidanceHintView;
import com.lanvaria.gpskai.ui.widget.CircleImageView;
import com.lanvaria.gpskai.ui.widget.RectView;
import com.lanvaria.gpskai.ui.widget.RxMapView;
import com.lanvaria.gpskai.ui.widget.SwitchButton;
import com.lanvaria.gpskai.ui.widget.VisionModeView;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MicroTrimView;
import com.lanvaria.gpskai.util.CommonUtil;
import com.lanvaria.gpskai.util.ControlStateManager;
import com.lanvaria.gpskai.util.HandlerUtils;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.PrefsUtil;
import com.lanvaria.gpskai.util.TimeFormatter;
import com.lanvaria.gpskai.util.ToastUtil;
import com.lanvaria.gpskai.util.mix.MusicMixer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Fragment for the live camera preview. It also hosts the floating action menu, the trim controls,
 * the flight limit seek bars, the camera exposure seek bars, preview gestures and the panorama
 * thumbnails. It is registered as a device event listener and as a music mix listener.
 */
public class VideoIcatchFragment extends BaseFragment implements View.OnClickListener, DeviceEventHub.EventListener, MusicMixer.MixListener {
    private TextView distanceLimitText;
    CameraSession cameraSession;
    private TextView returnHeightText;
    private RelativeLayout gpsPanel;
    private TextView whiteBalanceText;
    private TextView panoramaTipText;
    private TextView isoText;
    private DeviceMediaThumbAdapter thumbAdapter;
    private MediaState mediaState;
    private TextView evText;
    ImageView snapshotImage;
    private SeekBar heightLimitSeekBar;
    private SeekBar distanceLimitSeekBar;
    private SeekBar returnHeightSeekBar;
    private SeekBar whiteBalanceSeekBar;
    private LinearLayout topPanel;
    private boolean obstacleAvoidanceOn;
    private SeekBar isoSeekBar;
    private LinearLayout rightPanel;
    RxMapView mapView;
    private SeekBar evSeekBar;
    private LinearLayout leftPanel;
    private double pinchStartSpacing;
    private RadioGroup firstRadioGroup;
    private double touchStartDistance;
    private RectView rectView;
    private double touchCurrentDistance;
    private IjkVideoView videoView;
    private long lastTouchDownTime;
    private RadioGroup secondRadioGroup;
    private View controlLayer;
    private RadioGroup thirdRadioGroup;
    private ImageButton playButton;
    private boolean rotateMode;
    private ProgressBar loadingBar;
    private ImageView recordDot;
    private NotifyDialog errorDialog;
    private RadioButton firstRadioButton;
    AvoidanceHintView avoidanceHintView;
    private boolean fullScreenMode;
    VisionModeView visionModeView;
    private RadioButton secondRadioButton;
    private boolean menuOpened;
    private TextView recordTimeText;
    private RadioButton thirdRadioButton;
    private boolean mapExpanded;
    private RadioButton fourthRadioButton;
    private boolean previewStarted;
    private boolean recordStarted;
    TextView statusText;
    private View rootView;
    private boolean imperialUnits;
    private boolean switchingCamera;
    private BaseProtocol droneController;
    private boolean streamPaused;
    Song selectedSong;
    private boolean controlActive;
    private RadioButton fifthRadioButton;
    private RadioButton sixthRadioButton;
    private boolean initialized;
    private TextView infoText;
    private TextView tipText;
    boolean panoramaReady;
    private ViewPager viewPager;
    int panoramaProgress;
    private PagerTabStrip pagerTabStrip;
    private TextView titleText;
    private ArrayList<String> pageTitles;
    private TextView zoomText;
    private View settingsView;
    private TextView subtitleText;
    private PagerSettingAdapter pagerAdapter;
    private Bitmap snapshotBitmap;
    private TextView hintText;
    private ImageView previewImage;
    private SwitchButton toggleSwitch;
    private CircleImageView floatingMenuButton;
    private SwitchButton modeSwitch;
    private CameraDevice cameraDevice;
    private LinearLayout bottomPanel;
    private StreamingHelper streamingHelper;
    private TextView heightLimitText;
    private int selectedTab = 1;
    /**
     * -1 is the value restored whenever obstacle avoidance is turned off from the menu.
     */
    private int visionModeIndex = -1;
    /**
     * Mode passed to openVisionMode by menu action 6.
     */
    private int smartMode = 2;
    /**
     * Degrees. onActivityCreated loads this from preferences, where it is stored as an int of
     * degrees times 10^7.
     */
    public double droneLatitude = 0.0;
    public double droneLongitude = 0.0;
    private int cameraMode = 0;
    private boolean hidePlayOnPrepared = false;
    private float screenScale = MainApplication.screenWidth / 1280;
    /**
     * Player callback. The play button is hidden at once, the rest of the prepared handling waits
     * 100 ms, and the UI state is refreshed straight away.
     */
    private final IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer player) {
            // The play button is hidden only when hiding was requested and the camera is still
            // connected. Otherwise it keeps its current visibility.
            if (VideoIcatchFragment.this.hidePlayOnPrepared && VideoIcatchFragment.this.cameraDevice.isConnected()) {
                VideoIcatchFragment.this.playButton.setVisibility(View.GONE);
            }
            // onVideoPrepared and hiding the loading bar run 100 ms later on the handler, after
            // updateUiState below has already run.
            HandlerUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    VideoIcatchFragment.this.onVideoPrepared();
                    VideoIcatchFragment.this.loadingBar.setVisibility(View.GONE);
                }
            }, 100L);
            VideoIcatchFragment.this.updateUiState();
        }
    };
    private OnActionListener menuActionListener;
    private MicroTrimView.OnTrimChangeListener firstTrimListener;
    private MicroTrimView.OnTrimChangeListener secondTrimListener;
    private MicroTrimView.OnTrimChangeListener thirdTrimListener;
    private MicroTrimView.OnTrimChangeListener fourthTrimListener;
    private Runnable recordTimerRunnable;
    private SeekBar.OnSeekBarChangeListener limitSeekBarListener;
    private SeekBar.OnSeekBarChangeListener cameraSeekBarListener;
    private Runnable clearSnapshotRunnable;
    private int recordSeconds;
    private float recordTime;
    private float baseScale;
    private float currentScale;
    private float currentRotation;
    private float panOffsetX;
    private float panOffsetY;
    private float panTargetX;
    private float panTargetY;
    private float touchStartX;
    private float touchStartY;
    private boolean snapRotation;
    private boolean isTwoFingers;
    View.OnTouchListener rectTouchListener;
    View.OnTouchListener videoTouchListener;
    private boolean gestureHandled;
    private int gestureCount;
    private boolean firstLaunch;
    public int captureCount;
    boolean panoramaRunning;
    int panoramaShots;
    int panoramaShotIndex;
    int panoramaStep;
    List<FileInfo> fileList;
    private OnItemClickListener thumbClickListener;
    private int frameRate;
    private int frameInterval;
    private boolean streamStarted;
    private boolean hardwareDecode;
    private int streamWidth;
    private int streamHeight;
    private int streamFps;
    private String streamCodec;
    private int streamRetries;
    private boolean previewFromResume;
    private SurfaceHolder.Callback surfaceCallback;

    public VideoIcatchFragment() {
        // Error listener that is built but not kept in a field
        new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer player, int frameworkError, int implError) {
                Logger.warn(VideoIcatchFragment.this.logTag, "Error: framework_err=" + frameworkError + ",impl_err=" + implError);
                // Playback is stopped and the spinner hidden for every error code, before the code
                // is checked.
                VideoIcatchFragment.this.stopPlayback();
                VideoIcatchFragment.this.loadingBar.setVisibility(View.GONE);
                // For this framework code the error is treated as handled and no dialog is shown.
                if (frameworkError == -10000) {
                    return true;
                }
                NotifyDialog.Builder builder = new NotifyDialog.Builder(VideoIcatchFragment.this.getActivity());
                VideoIcatchFragment fragment = VideoIcatchFragment.this;
                builder.setTitle(R.string.dialog_tips);
                builder.setMessage(R.string.fail_to_play);
                builder.setPositiveButton(R.string.dialog_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (VideoIcatchFragment.this.getActivity() != null) {
                            VideoIcatchFragment.this.getActivity().onBackPressed();
                        }
                    }
                });
                fragment.errorDialog = builder.create();
                // The dialog is shown only while the fragment is still attached. The OK button
                // also checks for an activity before calling onBackPressed.
                if (VideoIcatchFragment.this.getActivity() != null) {
                    VideoIcatchFragment.this.errorDialog.show(VideoIcatchFragment.this.getActivity().getSupportFragmentManager(),
                            "ViewDialog");
                }
                // Returning true marks the error as handled in every path.
                return true;
            }
        };
        // Handles taps on the floating menu. Actions 0-7 are flight and vision features, and
        // 100-103 are view and camera actions. Every path that breaks out of the switch hides the
        // floating menu button at the end, unknown actions included.
        menuActionListener = new OnActionListener() {
            @Override
            public void onAction(int action) {
                // A fast repeat within 500 ms is dropped entirely, so the floating button stays
                // visible too.
                if (CommonUtil.isFastClick(500)) {
                    return;
                }
                // The action is recorded before dispatch, whatever the action value is.
                ControlStateManager.getInstance().recordAction(2);
                switch (action) {
                    case 0:
                        {
                            // GPS follow needs a connected camera and a device with GPS support.
                            if (!VideoIcatchFragment.this.cameraDevice.isConnected()) {
                                ToastUtil.show(R.string.please_connect_device_to_use);
                                break;
                            }
                            VideoIcatchFragment fragment = VideoIcatchFragment.this;
                            if (fragment.app.supportsGps) {
                                // Follow is toggled only when the drone distance is within 0 to
                                // 100 inclusive. A negative distance counts as out of range.
                                if (!(fragment.mapView.getDistanceOfDrone() < 0.0)
                                        && !(VideoIcatchFragment.this.mapView.getDistanceOfDrone() > 100.0)) {
                                    // The flag is flipped first and then sent. The handler message
                                    // and the toast that follow read the controller's state after
                                    // the send.
                                    VideoIcatchFragment.this.droneController.gpsFollowing = !VideoIcatchFragment.this.droneController.gpsFollowing;
                                    VideoIcatchFragment.this.droneController.sendGpsFollow(true);
                                    // Message 2579 repeats every 200 ms while follow is active and
                                    // is cancelled otherwise.
                                    if (!VideoIcatchFragment.this.droneController.isGpsFollowActive()) {
                                        VideoIcatchFragment.this.uiHandler.removeMessages(2579);
                                    } else {
                                        VideoIcatchFragment.this.uiHandler.sendEmptyMessageDelayed(2579, 200L);
                                    }
                                    if (VideoIcatchFragment.this.droneController.gpsFollowing) {
                                        ToastUtil.show(R.string.start_gps_follow);
                                        break;
                                    }
                                    ToastUtil.show(R.string.stop_gps_follow);
                                    break;
                                }
                                ToastUtil.show(R.string.out_fly);
                                // Returns instead of breaking, so on this path the floating menu
                                // button is left visible.
                                return;
                            }
                            ToastUtil.show(R.string.curr_dev_not_support);
                            break;
                        }
                    case 1:
                        {
                            VideoIcatchFragment fragment = VideoIcatchFragment.this;
                            if (fragment.app.supportsGps) {
                                // A GPS task in state 1 or 2 is cancelled before circle mode is
                                // entered or left.
                                if (fragment.droneController.gpsTaskState == 1 || VideoIcatchFragment.this.droneController.gpsTaskState == 2) {
                                    VideoIcatchFragment.this.droneController.cancelGpsTask();
                                }
                                // The map is expanded before the mode changes and is never
                                // collapsed here.
                                if (!VideoIcatchFragment.this.mapExpanded) {
                                    VideoIcatchFragment.this.toggleMapExpand();
                                }
                                VideoIcatchFragment.this.uiHandler.removeMessages(2594);
                                VideoIcatchFragment.this.mapView.clearOverlays();
                                VideoIcatchFragment.this.mapView.refreshMode();
                                RxMapView map = VideoIcatchFragment.this.mapView;
                                map.waypointMode = false;
                                // Waypoint mode is cleared and circle mode is flipped in place.
                                // The toast reflects the new circle value.
                                if (map.circleMode ^= true) {
                                    ToastUtil.show(R.string.start_gps_circle);
                                    break;
                                }
                                ToastUtil.show(R.string.stop_gps_circle);
                                break;
                            }
                            ToastUtil.show(R.string.curr_dev_not_support);
                            break;
                        }
                    case 2:
                        {
                            VideoIcatchFragment fragment = VideoIcatchFragment.this;
                            if (fragment.app.supportsGps) {
                                if (fragment.droneController.gpsTaskState == 1 || VideoIcatchFragment.this.droneController.gpsTaskState == 2) {
                                    VideoIcatchFragment.this.droneController.cancelGpsTask();
                                }
                                if (!VideoIcatchFragment.this.mapExpanded) {
                                    VideoIcatchFragment.this.toggleMapExpand();
                                }
                                VideoIcatchFragment.this.uiHandler.removeMessages(2594);
                                VideoIcatchFragment.this.mapView.clearOverlays();
                                RxMapView map = VideoIcatchFragment.this.mapView;
                                map.circleMode = false;
                                // Circle mode is forced off and waypoint mode is flipped. The mode
                                // is refreshed after both flags are set.
                                map.waypointMode ^= true;
                                map.refreshMode();
                                RxMapView currentMap = VideoIcatchFragment.this.mapView;
                                // The start toast appears whenever a waypoint run is still in
                                // progress, even if waypoint mode was just turned off.
                                if (!currentMap.waypointMode && !currentMap.waypointRunning) {
                                    ToastUtil.show(R.string.stop_gps_waypoint);
                                    break;
                                }
                                ToastUtil.show(R.string.start_gps_waypoint);
                                break;
                            }
                            ToastUtil.show(R.string.curr_dev_not_support);
                            break;
                        }
                    case 3:
                        {
                            MainApplication application = VideoIcatchFragment.this.app;
                            // Obstacle avoidance is unavailable on connection type 1 and on
                            // devices whose config does not support it.
                            if (MainApplication.connectionType != 1 && application.getDeviceConfig().supportsObstacleAvoidance()) {
                                // When control is active, the action is recorded a second time for
                                // this case.
                                if (VideoIcatchFragment.this.controlActive) {
                                    ControlStateManager.getInstance().recordAction(2);
                                }
                                // Turning on: an already showing vision view is reused, otherwise
                                // vision mode 3 is opened. The mode switch stays disabled until
                                // avoidance is turned off.
                                if (!VideoIcatchFragment.this.obstacleAvoidanceOn) {
                                    VideoIcatchFragment.this.obstacleAvoidanceOn = true;
                                    VisionModeView visionView = VideoIcatchFragment.this.visionModeView;
                                    if (visionView != null && visionView.isShowing()) {
                                        VideoIcatchFragment.this.visionModeView.startObstacleAvoidance(false);
                                    } else {
                                        VideoIcatchFragment.this.openVisionMode(3, false);
                                    }
                                    VideoIcatchFragment.this.rectView.setVisibility(View.GONE);
                                    VideoIcatchFragment.this.modeSwitch.setEnabled(false);
                                    VideoIcatchFragment.this.droneController.setObstacleAvoidance(true);
                                    break;
                                }
                                // Turning off resets the vision mode index, stops the avoidance
                                // overlay and re-enables the mode switch.
                                VideoIcatchFragment.this.visionModeIndex = -1;
                                VideoIcatchFragment.this.obstacleAvoidanceOn = false;
                                VisionModeView visionView = VideoIcatchFragment.this.visionModeView;
                                if (visionView != null) {
                                    visionView.stopObstacleAvoidance();
                                }
                                // The avoidance hint is shown only for camera type 1 on a device
                                // without built-in avoidance.
                                if (VideoIcatchFragment.this.app.getCameraInfo().getCameraType() == 1
                                        && !VideoIcatchFragment.this.app.getDeviceConfig().hasBuiltinAvoidance()) {
                                    AvoidanceHintView hintView = VideoIcatchFragment.this.avoidanceHintView;
                                    if (hintView != null) {
                                        hintView.show();
                                    }
                                }
                                VideoIcatchFragment.this.rectView.setVisibility(View.GONE);
                                VideoIcatchFragment.this.modeSwitch.setEnabled(true);
                                VideoIcatchFragment.this.droneController.setObstacleAvoidance(false);
                                ToastUtil.show(R.string.stop_bizhang);
                                break;
                            }
                            ToastUtil.show(R.string.func_empty);
                            break;
                        }
                    case 4:
                        // Only flips the switch. Any effect comes from the switch's own listener.
                        VideoIcatchFragment.this.toggleSwitch.setChecked(!VideoIcatchFragment.this.toggleSwitch.isChecked());
                        break;
                    case 5:
                        {
                            // Headless is flipped in the flight params first, and that same value
                            // is then sent to the controller.
                            VideoIcatchFragment.this.droneController.getFlightParams().headless = !VideoIcatchFragment.this.droneController.getFlightParams().headless;
                            VideoIcatchFragment.this.droneController.setHeadless(VideoIcatchFragment.this.droneController.getFlightParams().headless);
                            // Message 2577 follows one second after the headless change.
                            VideoIcatchFragment.this.uiHandler.sendEmptyMessageDelayed(2577, 1000L);
                            if (VideoIcatchFragment.this.droneController.getFlightParams().headless) {
                                ToastUtil.show(R.string.start_headless);
                                break;
                            }
                            ToastUtil.show(R.string.stop_headless);
                            break;
                        }
                    case 6:
                        {
                            MainApplication application = VideoIcatchFragment.this.app;
                            if (MainApplication.connectionType != 1 && application.getDeviceConfig().supportsSmartMode()) {
                                // Assumes the host activity is MainActivity. When control is not
                                // ready the action ends silently, with no toast.
                                if (!((MainActivity) VideoIcatchFragment.this.getActivity()).isControlReady()) {
                                    break;
                                }
                                VisionModeView visionView = VideoIcatchFragment.this.visionModeView;
                                // The checks run in order: control ready, then avoidance not
                                // working, then camera connected. Smart mode opens only if all
                                // three pass.
                                if (visionView != null && visionView.isShowing() && VideoIcatchFragment.this.visionModeView.isWorking()) {
                                    ToastUtil.show(R.string.bizhang_tip);
                                    break;
                                }
                                if (!VideoIcatchFragment.this.cameraDevice.isConnected()) {
                                    ToastUtil.show(R.string.please_connect_device_to_use);
                                    break;
                                }
                                VideoIcatchFragment fragment = VideoIcatchFragment.this;
                                fragment.openVisionMode(fragment.smartMode, true);
                                break;
                            }
                            ToastUtil.show(R.string.func_empty);
                            break;
                        }
                    case 7:
                        {
                            MainApplication application = VideoIcatchFragment.this.app;
                            if (MainApplication.connectionType != 1 && application.getDeviceConfig().supportsTracking()) {
                                if (!VideoIcatchFragment.this.cameraDevice.isConnected()) {
                                    ToastUtil.show(R.string.please_connect_device_to_use);
                                    break;
                                }
                                VisionModeView visionView = VideoIcatchFragment.this.visionModeView;
                                if (visionView != null && visionView.isShowing() && VideoIcatchFragment.this.visionModeView.isWorking()) {
                                    ToastUtil.show(R.string.bizhang_tip);
                                    break;
                                }
                                VisionModeView trackingView = VideoIcatchFragment.this.visionModeView;
                                // Acts as a toggle. Running tracking is stopped and the rectangle
                                // lines cleared, otherwise vision mode 0 is opened.
                                if (trackingView != null && trackingView.isTracking()) {
                                    VideoIcatchFragment.this.visionModeView.stopTracking(true);
                                    VideoIcatchFragment.this.rectView.setLines(false);
                                    break;
                                }
                                VideoIcatchFragment.this.openVisionMode(0, true);
                                break;
                            }
                            ToastUtil.show(R.string.func_empty);
                            break;
                        }
                    default:
                        switch (action) {
                            case 100:
                                {
                                    // Hides the whole control overlay. An expanded map is
                                    // collapsed first so it does not stay on screen over the
                                    // hidden panels.
                                    VideoIcatchFragment.this.floatingMenuButton.setVisibility(View.GONE);
                                    if (VideoIcatchFragment.this.mapExpanded) {
                                        VideoIcatchFragment.this.toggleMapExpand();
                                    }
                                    VideoIcatchFragment.this.controlLayer.setVisibility(View.INVISIBLE);
                                    // Each exit animation is attached before the visibility change
                                    // so the slide-out plays.
                                    VideoIcatchFragment.this.topPanel.setAnimation(AnimationUtils.loadAnimation(VideoIcatchFragment.this.getContext(),
                                            R.anim.slide_out_top));
                                    VideoIcatchFragment.this.topPanel.setVisibility(View.INVISIBLE);
                                    VideoIcatchFragment.this.rightPanel.setAnimation(AnimationUtils.loadAnimation(VideoIcatchFragment.this.getContext(),
                                            R.anim.right_exit));
                                    VideoIcatchFragment.this.rightPanel.setVisibility(View.INVISIBLE);
                                    VideoIcatchFragment.this.leftPanel.setAnimation(AnimationUtils.loadAnimation(VideoIcatchFragment.this.getContext(),
                                            R.anim.left_exit));
                                    VideoIcatchFragment.this.leftPanel.setVisibility(View.INVISIBLE);
                                    VideoIcatchFragment fragment = VideoIcatchFragment.this;
                                    // The GPS panel is animated out only on GPS-capable devices,
                                    // matching where it is used.
                                    if (fragment.app.supportsGps) {
                                        fragment.gpsPanel.setAnimation(AnimationUtils.loadAnimation(VideoIcatchFragment.this.getContext(),
                                                R.anim.left_exit));
                                        VideoIcatchFragment.this.gpsPanel.setVisibility(View.INVISIBLE);
                                    }
                                    VideoIcatchFragment.this.bottomPanel.setVisibility(View.INVISIBLE);
                                    VideoIcatchFragment.this.setOverlayVisible(false, true);
                                    break;
                                }
                            case 101:
                                if (VideoIcatchFragment.this.cameraDevice.isConnected()) {
                                    VideoIcatchFragment fragment = VideoIcatchFragment.this;
                                    // Full screen toggles only while the camera is connected.
                                    // Screen mode 1 is full screen and 0 is normal.
                                    fragment.fullScreenMode = !fragment.fullScreenMode;
                                    if (VideoIcatchFragment.this.fullScreenMode) {
                                        VideoIcatchFragment.this.videoView.setScreenMode(1);
                                    } else {
                                        VideoIcatchFragment.this.videoView.setScreenMode(0);
                                    }
                                }
                                break;
                            case 102:
                                if (VideoIcatchFragment.this.app.getCameraInfo().hasRearCamera()) {
                                    // Rapid taps collapse into one camera switch: any pending 2568
                                    // is dropped and reposted 400 ms later. Nothing is posted
                                    // while a switch is already in progress.
                                    if (!VideoIcatchFragment.this.switchingCamera) {
                                        VideoIcatchFragment.this.uiHandler.removeMessages(2568);
                                        VideoIcatchFragment.this.uiHandler.sendEmptyMessageDelayed(2568, 400L);
                                    }
                                    break;
                                }
                                ToastUtil.showText("Have not rear camera!");
                                break;
                            case 103:
                                if (!VideoIcatchFragment.this.cameraDevice.isConnected()) {
                                    ToastUtil.show(R.string.please_connect_device_to_use);
                                    break;
                                }
                                VideoIcatchFragment.this.startCapture(2);
                                break;
                            default:
                                break;
                        }
                        break;
                }
                // Runs after every handled action except the early returns above.
                VideoIcatchFragment.this.floatingMenuButton.setAnimation(AnimationUtils.loadAnimation(VideoIcatchFragment.this.getContext(),
                        R.anim.slide_out_top));
                VideoIcatchFragment.this.floatingMenuButton.setVisibility(View.GONE);
            }
        };
        // Trim values swap between "trim1" and "trim2" depending on the hand mode
        firstTrimListener = new MicroTrimView.OnTrimChangeListener() {
            @Override
            public void onTrimChanged(int value) {
                // The trim is persisted only when trim saving is enabled, but the controller
                // always receives the value.
                if (VideoIcatchFragment.this.app.isSaveTrimEnabled()) {
                    if (VideoIcatchFragment.this.app.isHandModeTwo()) {
                        PrefsUtil.putInt(VideoIcatchFragment.this.getContext(), "trim2", value);
                    } else {
                        PrefsUtil.putInt(VideoIcatchFragment.this.getContext(), "trim1", value);
                    }
                }
                if (VideoIcatchFragment.this.app.isHandModeTwo()) {
                    VideoIcatchFragment.this.droneController.setTrim2(value);
                } else {
                    VideoIcatchFragment.this.droneController.setTrim1(value);
                }
            }
        };
        secondTrimListener = new MicroTrimView.OnTrimChangeListener() {
            @Override
            public void onTrimChanged(int value) {
                if (VideoIcatchFragment.this.app.isSaveTrimEnabled()) {
                    if (VideoIcatchFragment.this.app.isHandModeTwo()) {
                        PrefsUtil.putInt(VideoIcatchFragment.this.getContext(), "trim1", value);
                    } else {
                        PrefsUtil.putInt(VideoIcatchFragment.this.getContext(), "trim2", value);
                    }
                }
                if (VideoIcatchFragment.this.app.isHandModeTwo()) {
                    VideoIcatchFragment.this.droneController.setTrim1(value);
                } else {
                    VideoIcatchFragment.this.droneController.setTrim2(value);
                }
            }
        };
        // Writes the trim4 preference and calls setTrim4, regardless of hand mode.
        thirdTrimListener = new MicroTrimView.OnTrimChangeListener() {
            @Override
            public void onTrimChanged(int value) {
                if (VideoIcatchFragment.this.app.isSaveTrimEnabled()) {
                    PrefsUtil.putInt(VideoIcatchFragment.this.getContext(), "trim4", value);
                }
                VideoIcatchFragment.this.droneController.setTrim4(value);
            }
        };
        fourthTrimListener = new MicroTrimView.OnTrimChangeListener() {
            @Override
            public void onTrimChanged(int value) {
                if (VideoIcatchFragment.this.app.isSaveTrimEnabled()) {
                    PrefsUtil.putInt(VideoIcatchFragment.this.getContext(), "trim4", value);
                }
                VideoIcatchFragment.this.droneController.setTrim4(value);
            }
        };
        // Advances the recording clock and blinks the red dot every other second
        recordTimerRunnable = new Runnable() {
            @Override
            public void run() {
                VideoIcatchFragment fragment = VideoIcatchFragment.this;
                // Each tick adds 0.04 s to the recording clock. The shown seconds are that value
                // truncated.
                fragment.recordTime = fragment.recordTime + 0.04F;
                VideoIcatchFragment fragment1 = VideoIcatchFragment.this;
                fragment1.recordSeconds = (int) fragment1.recordTime;
                VideoIcatchFragment fragment2 = VideoIcatchFragment.this;
                // Delay before the next tick: 1000 / 30 = 33 ms at the default frame rate.
                // frameRate must stay non-zero or this division throws.
                fragment2.frameInterval = 1000 / fragment2.frameRate;
                String timeText = TimeFormatter.formatSeconds(VideoIcatchFragment.this.recordSeconds);
                VideoIcatchFragment.this.recordTimeText.setText(timeText);
                // An even second clears the dot and an odd second shows it.
                if (VideoIcatchFragment.this.recordSeconds % 2 == 0) {
                    VideoIcatchFragment.this.recordDot.setBackgroundResource(0);
                } else {
                    VideoIcatchFragment.this.recordDot.setBackgroundResource(R.mipmap.ic_red_dot);
                }
                // The runnable reposts itself on uiHandler. It keeps running until removed from
                // that handler.
                VideoIcatchFragment.this.uiHandler.postDelayed(VideoIcatchFragment.this.recordTimerRunnable, VideoIcatchFragment.this.frameInterval);
            }
        };
        limitSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Values below 15 are treated as 15 for both the text and the stored limit.
                if (progress < 15) {
                    progress = 15;
                }
                double shown = progress;
                String unit;
                if (VideoIcatchFragment.this.imperialUnits) {
                    // The feet value is for display only. For example, 15 shows as (int) 49.2 =
                    // 49ft.
                    shown *= 3.28;
                    unit = "ft";
                } else {
                    unit = "m";
                }
                if (bar == VideoIcatchFragment.this.heightLimitSeekBar) {
                    VideoIcatchFragment.this.heightLimitText.setText((int) shown + unit);
                    // The flight params always store the metric progress value, whatever unit is
                    // displayed.
                    VideoIcatchFragment.this.droneController.getFlightParams().heightLimit = progress;
                } else if (bar == VideoIcatchFragment.this.distanceLimitSeekBar) {
                    VideoIcatchFragment.this.distanceLimitText.setText((int) shown + unit);
                    VideoIcatchFragment.this.droneController.getFlightParams().distanceLimit = progress;
                } else if (bar == VideoIcatchFragment.this.returnHeightSeekBar) {
                    VideoIcatchFragment.this.returnHeightText.setText((int) shown + unit);
                    VideoIcatchFragment.this.droneController.getFlightParams().returnHeight = progress;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (bar != VideoIcatchFragment.this.heightLimitSeekBar && bar != VideoIcatchFragment.this.distanceLimitSeekBar) {
                    SeekBar returnBar = VideoIcatchFragment.this.returnHeightSeekBar;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}
        };
        cameraSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                SeekBar whiteBalanceBar = VideoIcatchFragment.this.whiteBalanceSeekBar;
                // Progress 0 on either bar keeps this initial label. White balance values above 4
                // and ISO values above 5 show an empty label.
                String label = "\u81ea\u52a8";
                int isoValue = 3;
                String evLabel = "";
                if (bar == whiteBalanceBar) {
                    if (progress != 0) {
                        if (progress == 1) {
                            label = "\u65e5\u5149";
                        } else if (progress == 2) {
                            label = "\u591a\u4e91";
                        } else if (progress == 3) {
                            label = "\u8367\u5149\u706f";
                        } else if (progress == 4) {
                            label = "\u767d\u70bd\u706f";
                        } else {
                            label = "";
                        }
                    }
                    VideoIcatchFragment.this.whiteBalanceText.setText(label);
                    if (VideoIcatchFragment.this.mediaState != null) {
                        // The raw progress, not the label, is written to the white balance
                        // setting.
                        VideoIcatchFragment.this.mediaState.getWhiteBalance().setValue(progress);
                    }
                } else if (bar == VideoIcatchFragment.this.isoSeekBar) {
                    // Progress 0..5 maps to ISO values -2, -1, 0, 1, 2 and the initial 3. Any
                    // other progress sends 0.
                    if (progress == 0) {
                        isoValue = -2;
                    } else if (progress == 1) {
                        isoValue = -1;
                        label = "200";
                    } else if (progress == 2) {
                        label = "400";
                        isoValue = 0;
                    } else if (progress == 3) {
                        label = "800";
                        isoValue = 1;
                    } else if (progress == 4) {
                        label = "1600";
                        isoValue = 2;
                    } else if (progress == 5) {
                        label = "3200";
                    } else {
                        isoValue = 0;
                        label = "";
                    }
                    VideoIcatchFragment.this.isoText.setText(label);
                    // ISO is sent only when media state is loaded and the session reports method
                    // 20496 as supported.
                    if (VideoIcatchFragment.this.mediaState != null && VideoIcatchFragment.this.cameraSession.isMethodSupported(20496)) {
                        VideoIcatchFragment.this.cameraSession.setIso(isoValue);
                    }
                } else if (bar == VideoIcatchFragment.this.evSeekBar) {
                    // Progress 0..4 shows -2..2. The raw progress is what gets stored in the
                    // exposure setting.
                    if (progress == 0) {
                        evLabel = "-2";
                    } else if (progress == 1) {
                        evLabel = "-1";
                    } else if (progress == 2) {
                        evLabel = "0";
                    } else if (progress == 3) {
                        evLabel = "1";
                    } else if (progress == 4) {
                        evLabel = "2";
                    }
                    VideoIcatchFragment.this.evText.setText(evLabel);
                    if (VideoIcatchFragment.this.mediaState != null) {
                        VideoIcatchFragment.this.mediaState.getExposure().setValue(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        };
        clearSnapshotRunnable = new Runnable() {
            @Override
            public void run() {
                // The view is detached from the bitmap before the bitmap is recycled, so it never
                // draws a recycled bitmap.
                VideoIcatchFragment.this.snapshotImage.setImageBitmap(null);
                VideoIcatchFragment.this.snapshotImage.setVisibility(View.GONE);
                if (VideoIcatchFragment.this.snapshotBitmap != null && !VideoIcatchFragment.this.snapshotBitmap.isRecycled()) {
                    VideoIcatchFragment.this.snapshotBitmap.recycle();
                    VideoIcatchFragment.this.snapshotBitmap = null;
                    System.gc();
                }
            }
        };
        recordSeconds = 0;
        recordTime = 0.0F;
        baseScale = 1.0F;
        currentScale = 1.0F;
        currentRotation = 0.0F;
        panOffsetX = 0.0F;
        panOffsetY = 0.0F;
        panTargetX = 0.0F;
        panTargetY = 0.0F;
        touchStartX = 0.0F;
        touchStartY = 0.0F;
        snapRotation = false;
        isTwoFingers = false;
        // Consumes every event. Only ACTION_DOWN selects a target, and only while the vision view
        // is showing and accepts selection.
        rectTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    VisionModeView visionView = VideoIcatchFragment.this.visionModeView;
                    if (visionView != null && visionView.isShowing() && VideoIcatchFragment.this.visionModeView.canSelectTarget()) {
                        VideoIcatchFragment.this.visionModeView.selectTarget(event.getX(), event.getY());
                    }
                }
                return true;
            }
        };
        // Double tap resets, one finger pans (or scales and rotates in rotate mode), two fingers zoom
        videoTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // DOWN records the start point and detects a double tap. MOVE pans, rotates or
                // zooms. UP commits or snaps. POINTER_DOWN and POINTER_UP switch pinch mode on and
                // off.
                int actionMasked = event.getActionMasked();
                if (actionMasked != MotionEvent.ACTION_DOWN) {
                    if (actionMasked != MotionEvent.ACTION_UP) {
                        if (actionMasked != MotionEvent.ACTION_MOVE) {
                            if (actionMasked != MotionEvent.ACTION_POINTER_DOWN) {
                                if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
                                    VideoIcatchFragment.this.isTwoFingers = false;
                                    VideoIcatchFragment.this.zoomText.setVisibility(View.GONE);
                                }
                            } else {
                                // The finger spacing at the moment the second finger lands is the
                                // reference for the pinch scale.
                                VideoIcatchFragment.this.pinchStartSpacing = CommonUtil.getFingerSpacing(event);
                                VideoIcatchFragment.this.isTwoFingers = true;
                            }
                        } else if (!VideoIcatchFragment.this.isTwoFingers) {
                            if (VideoIcatchFragment.this.rotateMode) {
                                VideoIcatchFragment.this.touchCurrentDistance = CommonUtil.getTouchDistance(event);
                                double startScale = VideoIcatchFragment.this.baseScale;
                                double moved = VideoIcatchFragment.this.touchCurrentDistance - VideoIcatchFragment.this.touchStartDistance;
                                VideoIcatchFragment fragment = VideoIcatchFragment.this;
                                // One-finger scale in rotate mode. For example, moving 128 px on a
                                // 1280 px screen adds 1.0 to the base scale.
                                float scale = (float) (startScale + moved / MainApplication.screenWidth * 10.0);
                                fragment.currentScale = scale;
                                VideoIcatchFragment.this.setZoom(scale);
                                float rawX = event.getRawX();
                                float rawY = event.getRawY();
                                // The rotation angle is taken from the raw touch point relative to
                                // the screen centre.
                                int angle = CommonUtil.getAngle(rawX, rawY, MainApplication.screenWidth / 2.0F,
                                        MainApplication.screenHeight / 2.0F);
                                VideoIcatchFragment.this.videoView.setRotation(angle);
                                VideoIcatchFragment.this.currentRotation = angle;
                            } else {
                                // The offset is measured from the down point to the current point,
                                // so the pan grows with the drag and does not accumulate per
                                // event.
                                float dx = VideoIcatchFragment.this.touchStartX - event.getX();
                                float dy = VideoIcatchFragment.this.touchStartY - event.getY();
                                VideoIcatchFragment.this.panView(dx, dy);
                            }
                        } else if (!VideoIcatchFragment.this.rotateMode) {
                            VideoIcatchFragment.this.zoomText.setVisibility(View.VISIBLE);
                            double spread = CommonUtil.getFingerSpacing(event) - VideoIcatchFragment.this.pinchStartSpacing;
                            int width = VideoIcatchFragment.this.videoView.getWidth();
                            // Pinch zoom. For example, a 320 px wider spread on a 1280 px wide
                            // view adds 0.75 to the base scale.
                            float scale = (float) (VideoIcatchFragment.this.baseScale + spread * 3.0 / width);
                            VideoIcatchFragment.this.setZoom(scale);
                        }
                    } else {
                        long elapsed = System.currentTimeMillis() - VideoIcatchFragment.this.lastTouchDownTime;
                        double dragDistance = CommonUtil.getDistance(event.getY(), VideoIcatchFragment.this.touchStartY);
                        tapCheck: {
                            if (VideoIcatchFragment.this.rotateMode) {
                                // In rotate mode, a swipe shorter than 200 ms that travels more
                                // than a third of the screen height skips the snap below.
                                if (elapsed < 200L) {
                                    VideoIcatchFragment fragment = VideoIcatchFragment.this;
                                    if (dragDistance > MainApplication.screenHeight / 3.0F) {
                                        float startX = fragment.touchStartX;
                                        float centerX = MainApplication.screenWidth / 2.0F;
                                        int side = startX > centerX ? 1 : startX == centerX ? 0 : -1;
                                        break tapCheck;
                                    }
                                }
                                // The snap depends on where the touch began: the right half
                                // (including the centre line) resets to 0°, the left half to 180°.
                                // Either way the scale returns to 1.
                                if (VideoIcatchFragment.this.snapRotation) {
                                    float startX = VideoIcatchFragment.this.touchStartX;
                                    VideoIcatchFragment fragment = VideoIcatchFragment.this;
                                    if (startX >= MainApplication.screenWidth / 2.0F) {
                                        fragment.videoView.setRotation(0);
                                        VideoIcatchFragment.this.currentRotation = 0.0F;
                                    } else {
                                        fragment.videoView.setRotation(180);
                                        VideoIcatchFragment.this.currentRotation = 180.0F;
                                    }
                                    VideoIcatchFragment.this.videoView.setScale(1.0F, 1.0F);
                                    VideoIcatchFragment.this.currentScale = 1.0F;
                                }
                            }
                        }
                        // Commits the gesture. The next gesture starts from the base scale and the
                        // last pan target.
                        VideoIcatchFragment.this.touchStartX = 0.0F;
                        VideoIcatchFragment.this.touchStartY = 0.0F;
                        VideoIcatchFragment fragment = VideoIcatchFragment.this;
                        fragment.currentScale = fragment.baseScale;
                        VideoIcatchFragment fragment1 = VideoIcatchFragment.this;
                        fragment1.panOffsetX = fragment1.panTargetX;
                        VideoIcatchFragment fragment2 = VideoIcatchFragment.this;
                        fragment2.panOffsetY = fragment2.panTargetY;
                    }
                } else {
                    VideoIcatchFragment.this.touchStartX = event.getX();
                    VideoIcatchFragment.this.touchStartY = event.getY();
                    VideoIcatchFragment.this.touchStartDistance = CommonUtil.getTouchDistance(event);
                    long currentTimeMillis = System.currentTimeMillis();
                    VideoIcatchFragment.this.snapRotation = false;
                    // A second DOWN within 300 ms of the previous one resets zoom, unless a pinch
                    // is still flagged.
                    if (currentTimeMillis - VideoIcatchFragment.this.lastTouchDownTime < 300L && !VideoIcatchFragment.this.isTwoFingers) {
                        VideoIcatchFragment.this.resetZoom();
                    }
                    // Updated after the check so the interval is measured between consecutive
                    // DOWNs.
                    VideoIcatchFragment.this.lastTouchDownTime = currentTimeMillis;
                }
                // Returns false so the view's own touch handling still runs. Further events of the
                // gesture arrive only if that handling consumes ACTION_DOWN.
                return false;
            }
        };
        gestureHandled = false;
        gestureCount = 0;
        firstLaunch = true;
        captureCount = 0;
        panoramaRunning = false;
        panoramaShots = 10;
        panoramaShotIndex = 0;
        panoramaStep = 1;
        fileList = new LinkedList<>();
        thumbClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Logger.debug(VideoIcatchFragment.this.logTag,
                        "\u5168\u666f onItemClick pos =" + position + ", " + VideoIcatchFragment.this.thumbAdapter.getItemCount());
                // A tap starts a panorama only when the adapter holds more than two items and the
                // panorama is ready.
                if (VideoIcatchFragment.this.thumbAdapter != null && VideoIcatchFragment.this.thumbAdapter.getItemCount() > 2) {
                    VideoIcatchFragment fragment = VideoIcatchFragment.this;
                    if (fragment.panoramaReady) {
                        ToastUtil.showText(fragment.getString(R.string.wait_a_moment));
                        VideoIcatchFragment.this.panoramaTipText.setText(R.string.wait_a_moment);
                        VideoIcatchFragment fragment1 = VideoIcatchFragment.this;
                        // The ready flag and progress are cleared before starting, so further taps
                        // are ignored until the panorama is ready again.
                        fragment1.panoramaProgress = 0;
                        fragment1.panoramaReady = false;
                        fragment1.startPanorama();
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {}
        };
        // Used as a divisor by the record timer, so it must not be zero.
        frameRate = 30;
        // Initial tick delay. The first timer tick recomputes it from frameRate.
        frameInterval = 40;
        streamStarted = false;
        hardwareDecode = true;
        streamWidth = 1920;
        streamHeight = 960;
        streamFps = 30;
        streamCodec = "H264";
        streamRetries = 0;
        previewFromResume = false;
        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // New surface sizes go to the video view first, then to the streaming helper when
                // one exists.
                VideoIcatchFragment.this.videoView.updateSurfaceSize(width, height);
                VideoIcatchFragment.this.videoView.applyTransform();
                if (VideoIcatchFragment.this.streamingHelper != null) {
                    VideoIcatchFragment.this.streamingHelper.onSurfaceChanged(width, height);
                }
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Preview starts automatically only for a connected camera. The UI state is
                // refreshed in either case.
                if (VideoIcatchFragment.this.cameraDevice != null && VideoIcatchFragment.this.cameraDevice.isConnected()) {
                    Logger.warn(VideoIcatchFragment.this.logTag, "from onResume...");
                    // The flag is set before startPreview is called.
                    VideoIcatchFragment.this.previewFromResume = true;
                    VideoIcatchFragment.this.startPreview();
                }
                VideoIcatchFragment.this.updateUiState();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Losing the surface always releases the preview, which is restarted in
                // surfaceCreated.
                VideoIcatchFragment.this.releasePreview();
            }
        };
    }

    @Override
    public void onActivityCreated(@Nullable Bundle bundle) {
        super.onActivityCreated(bundle);
        Logger.info(logTag, "onActivityCreated");
        // Stored as degrees times 10^7 in an int. For example, 225000000 becomes 22.5. A missing
        // key gives 0.0.
        droneLatitude = PrefsUtil.getPrefs(app).getInt("drone_latitude", 0) / 1E07;
        droneLongitude = PrefsUtil.getPrefs(app).getInt("drone_longitude", 0) / 1E07;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // After request 4133 or 4135, message 2562 is posted 600 ms later, but only while the
        // camera is online.
        if (requestCode == 4133) {
            if (app.isCameraOnline()) {
                Handler handler = this.uiHandler;
                handler.sendMessageDelayed(handler.obtainMessage(2562), 600L);
            }
        } else if (requestCode == 4135) {
            // For 4135, progress is reset and the camera mode reloaded before the delayed message
            // is posted.
            resetProgress();
            cameraMode = app.getCameraInfo().getMode();
            if (app.isCameraOnline()) {
                Handler handler = this.uiHandler;
                handler.sendMessageDelayed(handler.obtainMessage(2562), 600L);
            }
        } else if (resultCode == -1 && requestCode == 10086 && intent != null && intent.getParcelableExtra("data") != null) {
            selectedSong = (Song) intent.getParcelableExtra("data");
            startMusic(true);
        }
    }
}
