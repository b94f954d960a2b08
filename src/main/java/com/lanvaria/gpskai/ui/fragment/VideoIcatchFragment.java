/*
 * Runs the live flight screen for a camera drone. It shows the camera stream, sends stick, trim,
 * gimbal and mission commands through the flight protocol object taken from MainActivity, and
 * records, photographs and stitches panoramas from the preview. onResume starts camera setup on a
 * worker thread (initCamera, initSurface, startPreview, loadFileList), and onPause stops the
 * preview and player. Work from other threads ends in messageHandler, whose numeric message codes
 * carry telemetry, record and photo toggles, delayed UI resets and repeating map loops. Taps
 * funnel through onClick, the round menu through menuActionListener, and broadcasts through
 * ActionBroadcastReceiver, which is registered in onStart and removed in onStop.
 */
package com.lanvaria.gpskai.ui.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.icatchtek.pancam.customer.ICatchPancamConfig;
import com.icatchtek.reliant.customer.type.ICatchFile;
import com.icatchtek.reliant.customer.type.ICatchH264StreamParam;
import com.icatchtek.reliant.customer.type.ICatchJPEGStreamParam;
import com.icatchtek.reliant.customer.type.ICatchStreamParam;
import com.icatchtek.reliant.customer.type.ICatchVideoFormat;
import com.lanvaria.common.dialog.StopRecordingCallback;
import com.lanvaria.core.callback.ResultCallback;
import com.lanvaria.core.camera.control.FileOperation;
import com.lanvaria.core.camera.control.StreamInfo;
import com.lanvaria.core.camera.global.data.GlobalInfo;
import com.lanvaria.core.camera.setting.config.MediaConstants;
import com.lanvaria.core.config.BaseProtocol;
import com.lanvaria.core.config.GpsProtocol2;
import com.lanvaria.core.config.HyProtocolHandler;
import com.lanvaria.core.control.MsgCallback;
import com.lanvaria.core.control.OnControlClickListener;
import com.lanvaria.core.detect.DetectorCallback;
import com.lanvaria.core.event.DeviceEventHub;
import com.lanvaria.core.image.processing.ImageTransform;
import com.lanvaria.core.image.util.BitmapUtil;
import com.lanvaria.core.listener.ItemClickListener;
import com.lanvaria.core.storage.FileStore;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.DeviceInfo;
import com.lanvaria.gpskai.bean.DeviceSettingInfo;
import com.lanvaria.gpskai.bean.FileInfo;
import com.lanvaria.gpskai.bean.FlightData;
import com.lanvaria.gpskai.bean.Song;
import com.lanvaria.gpskai.bean.VideoSettings;
import com.lanvaria.gpskai.icatch.Function.streaming.StreamingHelper;
import com.lanvaria.gpskai.icatch.data.entity.StreamFormat;
import com.lanvaria.gpskai.icatch.data.type.Tristate;
import com.lanvaria.gpskai.icatch.utils.file.DirectoryUtil;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.activity.MusicLibraryActivity;
import com.lanvaria.gpskai.ui.activity.OfflineActivity;
import com.lanvaria.gpskai.ui.adapter.DeviceMediaThumbAdapter;
import com.lanvaria.gpskai.ui.adapter.PagerSettingAdapter;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.dialog.CaliMagDialog;
import com.lanvaria.gpskai.ui.dialog.FilterDialog;
import com.lanvaria.gpskai.ui.dialog.InputContentDialog;
import com.lanvaria.gpskai.ui.dialog.NotifyDialog;
import com.lanvaria.gpskai.ui.dialog.OptionDialog;
import com.lanvaria.gpskai.ui.dialog.TakeoffLandDialog;
import com.lanvaria.gpskai.ui.widget.BitmapConverter;
import com.lanvaria.gpskai.ui.widget.CaptureCountdown;
import com.lanvaria.gpskai.ui.widget.CircleImageView;
import com.lanvaria.gpskai.ui.widget.ControlPadView;
import com.lanvaria.gpskai.ui.widget.FrameProcessor;
import com.lanvaria.gpskai.ui.widget.GestureListenerView;
import com.lanvaria.gpskai.ui.widget.MultiRadioGroup;
import com.lanvaria.gpskai.ui.widget.RectView;
import com.lanvaria.gpskai.ui.widget.RxMapView;
import com.lanvaria.gpskai.ui.widget.SpacesItemDecoration;
import com.lanvaria.gpskai.ui.widget.SwitchButton;
import com.lanvaria.gpskai.ui.widget.media.FrameCallback;
import com.lanvaria.gpskai.ui.widget.media.GlTextureRenderer;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.media.MediaController;
import com.lanvaria.gpskai.ui.widget.media.MediaSurface;
import com.lanvaria.gpskai.ui.widget.media.ShareTextureView;
import com.lanvaria.gpskai.ui.widget.media.VideoTextureRenderer;
import com.lanvaria.gpskai.ui.widget.rxcontrol.ManualView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MicroTrimView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MotionView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.VerticalSeekBar;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.ControlStateManager;
import com.lanvaria.gpskai.util.FileShareUtil;
import com.lanvaria.gpskai.util.HandlerUtils;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.PrefsUtil;
import com.lanvaria.gpskai.util.ScreenUtil;
import com.lanvaria.gpskai.util.StoragePaths;
import com.lanvaria.gpskai.util.TimeFormatter;
import com.lanvaria.gpskai.util.ToastUtil;
import com.lanvaria.gpskai.util.mix.MediaScanner;
import com.lanvaria.gpskai.util.mix.MusicMixer;
import com.lanvaria.gpskai.util.mix.MusicPlayer;
import com.lanvaria.gpskai.video.record.ActiveRecordingState;
import com.lanvaria.gpskai.video.record.IdleRecordingState;
import com.lanvaria.gpskai.video.record.LocalRecording;
import com.lanvaria.sdk.camera.control.CameraController;
import com.lanvaria.sdk.camera.control.CameraSession;
import com.lanvaria.sdk.camera.control.ConnectionController;
import com.lanvaria.sdk.camera.control.RecordController;
import com.lanvaria.sdk.camera.control.SettingsController;
import com.lanvaria.sdk.camera.device.CameraDevice;
import com.lanvaria.sdk.camera.device.CameraManager;
import com.lanvaria.sdk.camera.device.CameraType;
import com.lanvaria.sdk.camera.event.FwUpdateController;
import com.lanvaria.sdk.camera.settings.CameraSettingsManager;
import com.lanvaria.sdk.camera.state.MediaState;
import com.lanvaria.sdk.camera.stream.StreamUrlParser;
import com.opencv.OpenCvHelper;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import media.codec.record.RecordCallback;
import media.recorder.api.session.StopController;

import common.app.ui.ViewHelper;

import java.io.File;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The fragment registers as a click handler, a DeviceEventHub listener and a MusicMixer mix
 * listener. Its state is spread over many fields that are visible across the package.
 *
 * Fragment for the live camera preview. It also hosts the floating action menu, the trim controls,
 * the flight limit seek bars, the camera exposure seek bars, preview gestures and the panorama
 * thumbnails. It is registered as a device event listener and as a music mix listener.
 *
 * Screen fragment for the live camera and flight controls. Every tap arrives in onClick, and it
 * also takes device events and music-mix callbacks.
 *
 * Live video screen: it shows the camera stream, flight telemetry, map and device media
 * thumbnails. It listens for device events and music mix results.
 *
 * Video screen fragment. It binds the flight, map, gimbal and trim controls, forwards their clicks
 * to onClick, and drives the gimbal pitch seek bar through droneController, with delayed messages
 * on messageHandler.
 *
 * Live video fragment that forwards each decoded frame or texture to a shared preview view, the
 * snapshot saver and the recorder. All frame counting goes through frameCount.
 *
 * Settings fragment whose pages sit in a ViewPager with a PagerTabStrip. It also takes clicks,
 * device events and mix callbacks through the interfaces it implements.
 *
 * Fragment for the live camera preview. It moves the map between the bottom bar and a full-screen
 * container, shows the distance seek bars, and merges panorama shots into a saved photo.
 *
 * Fragment for camera preview and recording, stick channel output, GPS and flight status display,
 * and music-mix results; updates from other threads are posted through messageHandler.
 *
 * 飞行操控 飞行页面
 */
public class VideoIcatchFragment extends BaseFragment implements View.OnClickListener, DeviceEventHub.DeviceEventListener, MusicMixer.MixListener {

    private TextView angleText;

    /**
     * Fields with no access modifier, like this one, are package-visible. Other classes in
     * com.lanvaria.gpskai.ui.fragment can read and assign them directly, so check that package
     * before renaming, retyping or making any of them private.
     */
    private ImageView previewImage;
    private RelativeLayout mapContainer;
    private RadioGroup modeRadioGroup;
    CameraController cameraController;
    private TextView heightText;
    private ImageView expandSeekView;
    private RelativeLayout bottomBar;
    // 文件管理
    RecyclerView fileRecyclerView;
    private ImageView collapseSeekView;
    private LinearLayout bottomBar2;
    private TextView emptyHintText;
    private SettingsController settingsController;
    private TextView distanceText;
    ImageView filterView;
    private RelativeLayout fullscreenContainer;
    private DeviceMediaThumbAdapter thumbAdapter;
    private RecordController recordController;
    private ImageView clearMapView;
    private LinearLayout rightPanel;
    private LinearLayout fileListLayout;
    private FwUpdateController fwUpdateController;
    ImageView diciIcon;
    // 微调
    private MicroTrimView trim1View;
    private TextView hintText;
    ImageView fileIconView;
    private MicroTrimView trim2View;
    private SeekBar pvEvSeek;
    ImageView cardStatusView;
    private MicroTrimView trim3View;
    private SeekBar brightnessSeekBar;
    ImageView menuView;
    private MicroTrimView trim4View;
    private SeekBar contrastSeekBar;
    ImageView lockView;
    private LinearLayout gpsStateLayout;
    /**
     * When true, the record and photo paths only show the not-supported toast and do nothing else.
     */
    private boolean isRtspMode = false;
    private CaliMagDialog caliMagDialog;
    private SeekBar limitDistanceSeek;
    ImageView recordToggleView;
    private LinearLayout mapFineLayout;
    /**
     * Guards the camera switch. The MSG_CAMERA_SWITCH case sets it, and the worker thread clears
     * it after startPreview returns, so switch requests in that window are only logged and the
     * switch buttons stop queueing new ones.
     */
    private boolean isSwitchingCamera;
    private SeekBar firstDistanceSeekBar;
    private ImageView mapToggleView;
    private LinearLayout topLayout;
    RxMapView mapView;
    private SeekBar saturationSeekBar;
    private ImageView mapCancelView;
    private LinearLayout bottomPanel;
    /**
     * Centre distance from AppUtil.getCenterDistance at ACTION_DOWN. In rotate mode a one-finger
     * drag scales by how far this distance grows.
     */
    private double touchStartDistance;
    /**
     * Shots saved in the current panorama. savePanorama raises it and starts the merge once it
     * passes 15; the thumbnail tap and both merge paths set it back to 0.
     */
    int panoramaCount;
    private RadioGroup handModeGroup;
    private ImageView mapFineView;

    private RelativeLayout controlPanel;
    private double currentTouchDistance;
    private RadioGroup unitGroup;

    //云台控制
    private ImageView centerMapView;

    private ManualView manualView;
    private RectView rectView;
    private double pinchStartDistance;
    private RadioGroup videoModeGroup;
    ImageView flyView;
    private MotionView motionView;
    private IjkVideoView videoView;
    private long lastTapTime;
    private RadioGroup voiceModeGroup;
    ImageView musicButton;
    private View gridView;
    private IjkVideoView smallVideoView;
    private RadioGroup rockerModeGroup;
    ImageView photoButton;
    private View overlayView;

    private ShareTextureView shareTextureView;
    private MultiRadioGroup multiRadioGroup;
    ImageView backView;
    private View debugView;
    private ImageButton backButton;
    /**
     * False while bindViews sets the initial checks and a delayed task sets it true one second
     * later. Listener callbacks fired by that setup therefore skip
     * ControlStateManager.setState(2), and only later user changes call it.
     */
    private boolean initialized;
    private MultiRadioGroup multiRadioGroup2;
    ImageView diciImg;
    private Button controlBackgroundButton;
    private ProgressBar loadingBar;
    private MultiRadioGroup multiModeGroup;
    ImageView hoverView;
    private Button modeButton;
    private ImageView gestureThumb;
    private RadioButton leftModeBtn;
    ImageView wifiIcon;
    private Button confirmButton;
    private TableLayout hudTable;
    private RadioButton rightModeBtn;
    ImageView batIcon;
    /**
     * When true, snapshots are cropped to app.frontWidth by app.frontHeight instead of 1280 by
     * 720, and detector frames go to objectTracker rather than straight to the video view.
     */
    private boolean isWatermarkEnabled;
    private NotifyDialog errorDialog;
    private RadioButton unitYingBtn;
    ImageView backIconView;
    /**
     * Read by applyFilterState: true puts the video view in mode 1, false in mode 0. The flip
     * switch toggles it and closing the overlay panel clears it.
     */
    private boolean filterEnabled;
    private ActionBroadcastReceiver fileUpdateReceiver;
    ControlPadView controlPad;
    private RadioButton unitMetricBtn;
    ImageView gallerySwitchView;
    private boolean bizhangEnabled;
    private DeviceEventHub deviceEventHub;
    FrameProcessor objectTracker;
    private RadioButton videoMode0Btn;
    ImageView downView;
    /**
     * Chosen by the unit radio group and stored as unit_code. When true, metre values are
     * multiplied by 3.28 and shown with ft.
     */
    private boolean isImperialUnits;
    private FileStore fileStore;
    private RadioButton videoMode1Btn;
    private TextView yawText;

    /**
     * True while the map fills fullscreenContainer; toggleMapView flips it. While true, photo
     * requests take the decoded frame through enableCapture instead of the video view's snapshot.
     */
    private boolean isMapExpanded;
    GestureListenerView gestureListenerView;
    private RadioButton videoMode2Btn;

    private TextView rollText;
    /**
     * Follows the save-to-card switch and the card state. While true, the record and photo
     * messages also act on the camera itself (onCaptureClick and the property 55218 result) as
     * well as locally.
     */
    private boolean isConnected;
    private SeekBar countdownBar;
    private RadioButton voiceMode0Btn;
    private TextView pitchText;
    private boolean isCameraConnected;
    TextView countdownLabel;
    private RadioButton voiceMode1Btn;
    private TextView lonText;
    /**
     * True in portrait rotations (0 or 2). rectView, setupTracker and layoutBottomView then size
     * things to the surface height or leave room under the video.
     */
    private boolean bottomBarShown;
	private boolean nativeProfileLoaded = false;
    private TextView musicLibraryView;

    private View rootView;
    private RadioButton voiceMode2Btn;
    private TextView latText;
    /**
     * Lock state kept by setLockIcon. The takeoff dialog on GPS devices needs it true, and status
     * bit 5 is sent as its opposite.
     */
    private boolean gpsLocked;
    /**
     * Used by the gimbal seek bar as a one-command window flag for the Hy protocol: set when a
     * command goes out, cleared by message 2582. onResume also clears it.
     */
    private boolean isLandscape;
    private RecordCountdownTimer progressTimer;
    private BaseProtocol droneController;
    private RadioButton voiceMode3Btn;
    private TextView nameText;
    /**
     * True while the tracking tip panel shows. Both stick callbacks then hold back channel 2
     * values above 128, and showing the panel clamps a current value above 128 down to 128.
     */
    private boolean isPanelVisible;
    Song currentSong;
    /**
     * The local recording flag tested by the record toggle, the frame callbacks and the countdown.
     * isRecording1 follows it and is passed to the video view when the helper recorder stops.
     */
    private boolean isRecording;
    private RadioButton rockerMode0Btn;
    private TextView gpsModeText;
    private ImageView conTimeIcon;
    // 飞行模式
    private boolean motionModeActive;
    private RadioButton rockerMode1Btn;
    private ImageView phoneMapFineView;
    private TextView returnHomeView;
    private TextView photoStatusText;
    /**
     * Set from the rocker switch and passed to setOverlayVisible as whether the stick overlay
     * shows. The portrait layout forces it false.
     */
    private boolean autoRotate;
    private RadioButton rockerMode2Btn;
    private ImageView conTimeView;
    private TextView playerStateText;

    /**
     * Path of the last local recording. The music mix reads it as its input and onFailure shares
     * it when mixing fails.
     */
    String currentFilePath;
    private RadioButton autoRadioButton;
    private TextView caliInsBtn;
    private TextView downText;
    /**
     * True while a panorama is being shot. Photo taps then only arm the next frame, detector
     * frames go to savePanorama, and a thumbnail tap or the sixteenth shot starts the merge.
     */
    boolean captureRequested;
    private ViewPager viewPager;
    private RadioButton photoMode1Btn;
    private TextView caliMagBtn;
    private TextView flightDurationText;
    private int currentRecordMode = 0;
    private PagerTabStrip pagerTabStrip;
    private RadioButton photoMode2Btn;
    private TextView closePanelView;
    private TextView flightStatusText;
    private ArrayList<View> pageViews;
    private RadioButton photoMode3Btn;
    private TextView cameraSettingsView;
    private TextView hotspotStatusText;
    private ArrayList<String> pageTitles;
    private RadioButton modeRadioButton3;
    private TextView subtitleText;
    private ImageView exitPastimeView;
    private View videoPageView;
    private RadioButton modeRadioButton4;
    private TextView pitchDownText;
    ImageView takeVideoView;
    private OpenCvHelper panoramaMerger;
    private View voicePageView;
    private RadioButton autoLightRadio;
    private TextView pvFlipBtn;
    private ImageView fullScreenView;
    private OptionDialog holdModeDialog;
    private View rockerPageView;
    private RadioButton sunnyRadio;
    private TextView batteryText;
    private ImageView playIcon;
    private PagerSettingAdapter pagerAdapter;
    private RadioButton cloudyRadio;
    private TextView heightDebugText;
    private ImageView collapseAllIconView;
    /**
     * The 256 by 144 preview of the last photo or panorama, shown for two seconds by message 2569.
     */
    private Bitmap thumbnailBitmap;
    private SwitchButton rockerOpenSwitch;
    private RadioButton lampRadio;
    private TextView debugVersionText;
    ImageView cameraSwitchView;
    private OptionDialog exitDialog;
    private SwitchButton bizhangSwitch;
    private CircleImageView avatarImage;
    private TextView durationSpeedText;
    ImageView motionButton;
    private boolean isActive;
    private SwitchButton autoPlaySwitch;
    private TextView flightMileageText;
    private ImageView recordIconView;
    /**
     * Full-screen state. isActive then says whether the panels are currently shown over the video,
     * and message 2576 hides them after five seconds without taps.
     */
    private boolean fullScreen;
    private SwitchButton saveSdSwitch;
    ImageView rockerView;
    TextView countdownValue;
    private ImageView thumbnailView;
    /**
     * Whether the drone is airborne as far as this screen knows. It picks takeoff or landing in
     * the fly dialog and blocks the lock toggle; messages 2580 and onGpsStateChanged update it.
     */
    private boolean flying;
    private MediaController mediaController;
    private SwitchButton autoLightSwitch;
    ImageView backgroundCtrlView;
    private TextView playTimeText;

    private VerticalSeekBar verticalSeekBar;
    private boolean flipEnabled;
    SwitchButton recordSwitch;
    ImageView qiangView;
    private TextView durationText;
    private StopController stopController;
    private SwitchButton watermarkSwitch;
    ImageView hcView;

    // 参数信息
    private TextView sizeText;
    private LinearLayout bottomLayout;
    private boolean bottomBarVisible;
    private StreamingHelper streamingController;
    private TextView infoText;

    ImageView pastimeView;
    private TextView bitrateText;
    private View rightExpandPanel;
    /**
     * Frames handed to a recorder in the current recording. startRecording resets it, and both
     * frame callbacks compare it with an expected count to insert duplicate frames when the
     * recording falls behind.
     */
    private int frameCount;
    private ConnectionController connectionController;
    /**
     * Display rotation read by toggleMotionMode. When it is 1, tilt messages invert channel 2.
     */
    private int mode = 1;
    /**
     * Which recognition feature runs: 3, 6 or 7 after switchRecognitionMode starts one, -1 when it
     * stops. The round menu receives it as its selection when it opens.
     */
    private int modeState = -1;
    /**
     * Decoded stream size, 1280 by 720 until startPreview replaces it with the camera's video
     * format. The detector, tracker and snapshot code convert frames with it.
     */
    private int videoWidth = 1280;
    private int videoHeight = 720;
    private int flightMode = 7;
    private int speedLevel = 2;
    /**
     * These fields are public and start at 0.0, so any class can read or overwrite them. A reader
     * cannot tell a position that was never set from a real coordinate of 0.0.
     * Degrees. onActivityCreated loads this from preferences, where it is stored as an int of
     * degrees times 10^7.
     * The position 0.0/0.0 means no drone fix yet. The center and locate branches test for
     * non-zero before using it.
     */
    public double droneLatitude = 0.0;
    public double droneLongitude = 0.0;
    /**
     * Preview mode passed to cameraModeControl.changePreviewMode. By initPreviewMode's pairing, 1
     * goes with still preview, 2 with video preview, 3 with time-lapse still and 4 with time-lapse
     * video.
     */
    private int previewMode = 0;
    /**
     * One-shot flag. enableCapture sets it, and the next detector frame with the map expanded or a
     * panorama running clears it and saves that frame.
     */
    private boolean captureEnabled = false;
    private boolean isPreviewing = false;
    // Scale from the 1280x720 design size to the screen size
    private float scaleX = MainApplication.screenWidth / 1280;
    private float scaleY = MainApplication.screenHeight / 720;

    /**
     * Camera event codes delivered to messageHandler. Besides logging, the handler acts on 1, 3,
     * 4, 5, 6, 9 and 11.
     */
    private static final int EVENT_BATTERY_ELETRIC_CHANGED = 0;
    private static final int EVENT_CAPTURE_COMPLETED = 1;
    private static final int EVENT_CAPTURE_START = 3;
    private static final int EVENT_SD_CARD_FULL = 4;
    private static final int EVENT_VIDEO_OFF = 5;
    private static final int EVENT_VIDEO_ON = 6;
    private static final int EVENT_FILE_ADDED = 7;
    private static final int EVENT_CONNECTION_FAILURE = 8;
    private static final int EVENT_TIME_LAPSE_STOP = 9;
    private static final int EVENT_FILE_DOWNLOAD = 11;
    private static final int EVENT_VIDEO_RECORDING_TIME = 12;
    /**
     * Carries a Boolean in msg.obj that sets GlobalInfo.autoDownload, the switch
     * EVENT_FILE_DOWNLOAD checks first. The object must be a non-null Boolean for the cast and
     * unboxing.
     */
    private static final int SETTING_OPTION_AUTO_DOWNLOAD = 513;

    /**
     * Internal message codes. The handler also uses bare numbers: 2560 record toggle, 2561 photo,
     * 2569 show snapshot, 2576 to 2583 for UI and flight updates, and 2594 for the map recentre
     * loop.
     */
    private static final int MSG_CAMERA_SWITCH = 2568;
    private static final int MSG_MUSIC_REC = 2584;
    private static final int MSG_TOUCH_ACTION = 2585;
    private static final int MSG_FD_ZOOM = 2593;
    // 相机控制
    CameraSession cameraControl;
    private FileOperation fileOperation;
    private LinearLayout bizhangTip;
    ImageView snapshotView;
    private RadioGroup filterRadioGroup;
    private TextView batteryWarningText;
    private TextView angelText;
    private TextView ignoreButton;
    private TextView diciText;
    private TextView batText;
    private View overlayView2;
    private TextView zoomText;
    private SwitchButton bizhangSwitch2;
    private TextView altitudeText3;
    private Runnable clearSnapshotTask;
    private float zoomLevel = 1.f; // 缩放倍数
    /**
     * Holds the camera's app state, logged as curAppStateMode: 1 still preview, 2 still capture
     * under way, 3 video preview, 4 video recording, 5 and 6 time-lapse video and still running, 7
     * and 8 their previews. initPreviewMode chooses the starting value and the event cases move it
     * between values.
     */
    private int bitrateIndex;
    /** Runs the camera's recording starts and stops one after another, in the order of the taps. */
    private static final ExecutorService CAMERA_CALLS = Executors.newSingleThreadExecutor();
    /**
     * Runs on the looper of the thread that constructs the fragment, so worker threads send or
     * post here before they touch views. handleMessage always returns false.
     */
    private final Handler messageHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Messages queued or delayed before detachment can arrive with no activity; they are
            // dropped instead of casting a null activity or touching views.
            if (getActivity() == null) {
                return false;
            }
            switch (msg.what) {

                case MSG_CAMERA_SWITCH:

                    // A second switch request while one runs is only logged. The camera index flips
                    // and the camera's stream restarts for it; the flag clears once it runs again.
                    if (!isSwitchingCamera) {
                        isSwitchingCamera = true;
                        // The index alternates between 0 and 1. startPreview writes it to the
                        // camera's PROP_CAMERA before starting the new stream.
                        app.getDeviceSettings().setCameraIndex(app.getDeviceSettings().getCameraIndex() == 0 ? 1 : 0);
                        stopPreview();
                        // stopPreview clears isStreamOn first, since startPreview returns at once
                        // while it is still set; the restart then runs off the main thread.
                        new Thread(new Runnable() {
                            public void run() {
                                startPreview();
                                isSwitchingCamera = false;
                            }
                        }).start();
                    } else {
                        Logger.info(logTag, "MSG_CAMERA_SWITCH: isSwitchCamera is true");
                    }
                    break;

                case EVENT_BATTERY_ELETRIC_CHANGED:
                    int powerLevel = msg.arg1;

                    Logger.info(logTag,
                            "receive EVENT_BATTERY_ELETRIC_CHANGED power ="
                                    + powerLevel);

                    break;
                case SETTING_OPTION_AUTO_DOWNLOAD:
                    Logger.debug(logTag, "receive SETTING_OPTION_AUTO_DOWNLOAD");
                    // Any value other than Boolean.TRUE turns auto-download off.
                    if ((Boolean) msg.obj) {
                        GlobalInfo.autoDownload = true;
                    } else {
                        GlobalInfo.autoDownload = false;
                    }
                    break;
                // Record toggle, queued 600 ms after a tap, broadcast or countdown so quick
                // repeats collapse into one. With card saving on it first toggles camera-side
                // recording through onCaptureClick; then, with the preview active and the stream
                // on, it starts or stops the local recording.
                case 2560:
                    app.telemetryRecorder.start();
                    if (cameraControl != null
                            && cameraControl.isSessionOpen()) {
                        if (isConnected) {
                            onCaptureClick();
                        }
                    }
                    if (((MainActivity) getActivity()).isPreviewActive()) {
                        if (isPreviewing()) {
                            if (isRtspMode == true) {
                                ToastUtil.show(getString(R.string.not_supported_in_rtsp_mode));
                                break;
                            }
                            // A second local toggle within 500 ms of the last is refused and the
                            // user is asked to wait.
                            if (!AppUtil.isFastClick(500)) {
                                Logger.w(logTag, "---is playing "
                                        + isPreviewing());
                                if (isRecording) {
                                    stopRecording();
                                } else {
                                    startRecording();
                                }
                            } else {
                                ToastUtil.show(getString(R.string.dialod_wait));
                                Logger.info(logTag,
                                        "debug isFastDouble stopLocalRecording dialod_wait");
                            }
                        } else {
                            ToastUtil.show(getString(R.string.open_rts_tip));
                        }
                    }
                    break;
                // Photo request. With card saving on, property 55218 is read as the camera's save
                // result: 0 failed, 1 saved, 2 refused, and any other value shows nothing.
                case 2561:
                    app.telemetryRecorder.stop();
                    if (cameraControl != null && cameraControl.isSessionOpen()) {
                        if (isConnected) {
                            if (cameraControl.isPropertySupported(55218)) {
                                int ack2 = cameraControl.getProperty(55218);

                                if (ack2 == 0) {
                                    ToastUtil.show(R.string.save_fail);
                                } else if (ack2 == 1) {
                                    ToastUtil.show(R.string.save_success);
                                } else if (ack2 == 2) {
                                    ToastUtil.show(R.string.refuse_takephoto);
                                }
                            }
                        }
                    }

                    // With the map expanded the photo comes from the next decoded frame, which
                    // enableCapture arms for the detector callback; otherwise takePhoto saves the
                    // video view's frame.
                    if (((MainActivity) getActivity()).isPreviewActive()) {
                        if (isMapExpanded) {
                            enableCapture();
                        } else {
                            takePhoto();
                        }
                    }
                    break;
                case 2564:
                    if (isRtspMode) {
                        ToastUtil.show(getString(R.string.not_supported_in_rtsp_mode));
                    }
                    break;
                case 2569:
                    // The snapshot workers send this after they set thumbnailBitmap. Removing the
                    // pending clear before posting it again restarts the two-second window when
                    // photos come back to back.
                    if (thumbnailBitmap != null) {
                        snapshotView.setVisibility(View.VISIBLE);
                        snapshotView.setImageBitmap(thumbnailBitmap);
                        // hide the snapshot again after two seconds
                        VideoIcatchFragment.this.messageHandler.removeCallbacks(clearSnapshotTask);
                        VideoIcatchFragment.this.messageHandler.postDelayed(clearSnapshotTask, 2000);
                    }
                    break;

                case EVENT_CAPTURE_COMPLETED:
                    Logger.info(logTag, "receive EVENT_CAPTURE_COMPLETED:curAppStateMode="
                                    + bitrateIndex);

                    // A still capture from state 1 set state 2; completion returns to 1 and, on a
                    // worker thread, restarts the preview unless property 55044 is supported. In
                    // time-lapse still state 6 only a toast shows.
                    if (bitrateIndex == 2) {
                        bitrateIndex = 1;
                        ToastUtil.show(getString(R.string.action_processing));
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                if (!cameraControl.isPropertySupported(55044)) {
                                    startPreview();
                                }
                                String captureMode = String.valueOf(cameraControl.getCaptureDelay());
                            }
                        }).start();

                    } else if (bitrateIndex == 6) {
                        ToastUtil.show(getString(R.string.capture_completed));
                    }
                    break;

                case EVENT_CAPTURE_START:
                    Logger.info(logTag, "receive EVENT_CAPTURE_START:curAppStateMode="
                            + bitrateIndex);

                    if (bitrateIndex == 6) {
                        ToastUtil.show(getString(R.string.capture_start));
                    }
                    break;

                case EVENT_SD_CARD_FULL:
                    Logger.info(logTag, "receive EVENT_SD_CARD_FULL");
                    //tf卡满回调
                    ToastUtil.show(getString(R.string.dialog_card_full));
                    break;

                case EVENT_CONNECTION_FAILURE:
                    Logger.info(logTag, "IcatchTest receive EVENT_CONNECTION_FAILURE");
                    //连接失败回调
                    break;

                case EVENT_TIME_LAPSE_STOP:
                    Logger.info(logTag, "receive EVENT_TIME_LAPSE_STOP:curAppStateMode="
                            + bitrateIndex);
                    // A running time-lapse drops back to its preview state: video 5 becomes 7 and
                    // still 6 becomes 8.
                    if (bitrateIndex == 5) {
                        bitrateIndex = 7;
                    } else if (bitrateIndex == 6) {
                        bitrateIndex = 8;
                    }
                    break;
                case EVENT_VIDEO_ON:
                    Logger.info(logTag, "receive EVENT_VIDEO_ON:curAppStateMode ="
                                    + bitrateIndex);

                    // The camera began recording: video preview 3 becomes 4, and time-lapse video
                    // preview 7 becomes 5.
                    if (bitrateIndex == 3) {
                        bitrateIndex = 4;
                    } else if (bitrateIndex == 7) {
                        bitrateIndex = 5;
                    }
                    break;
                case EVENT_VIDEO_OFF:
                    Logger.info(logTag, "receive EVENT_VIDEO_OFF:curAppStateMode="
                                    + bitrateIndex);

                    // The reverse of EVENT_VIDEO_ON. When the camera stops recording on its own, a
                    // local recording stops with it.
                    if (bitrateIndex == 4
                            || bitrateIndex == 5) {
                        if (bitrateIndex == 4) {
                            bitrateIndex = 3;
                        } else {
                            bitrateIndex = 7;
                        }
                        if (isRecording) {
                            stopRecording();
                        }
                    }
                    break;

                case EVENT_FILE_DOWNLOAD:
                    Logger.info(logTag, "receive EVENT_FILE_DOWNLOAD");
                    Logger.debug(logTag,
                            "receive EVENT_FILE_DOWNLOAD  msg.arg1 ="
                                    + msg.arg1);
                    // Auto-download of a file the camera just made. It is skipped when
                    // auto-download is off or the media folder has reached its limit; otherwise it
                    // downloads on a worker thread into StoragePaths.mediaDir.
                    if (!GlobalInfo.autoDownload) {
                        Logger.debug(logTag, "GlobalInfo.autoDownload == false");
                        break;
                    }
                    final String path;
                    path = StoragePaths.mediaDir + File.separator;

                    // The folder size is divided by 1024 once and the limit multiplied by 1024
                    // twice. With a limit of 2 the bound is 2097152, so once the divided folder
                    // size reaches that number no more files download.
                    if (AppUtil.getFolderSize(new File(path)) / 1024L >= GlobalInfo.autoDownloadSizeLimit
                            * 1024.0f * 1024.0f) {
                        Logger.debug(logTag, "can not download because size limit");
                        break;
                    }
                    // msg.obj is the camera's file entry; the worker builds the local target from
                    // its file name.
                    final ICatchFile file = (ICatchFile) msg.obj;

                    DirectoryUtil.makeDirs(path);

                    new Thread() {
                        @Override
                        public void run() {
                            Logger.debug(logTag,
                                    "receive downloadFile file ="
                                            + file);
                            Logger.debug(logTag,
                                    "receive downloadFile path =" + path);
                            String target = path + file.getFileName();
                            // The name comes from the camera, so the joined path is checked
                            // against the folder first; a name such as ../x.mp4 resolves outside
                            // it and is skipped without downloading.
                            if (!isInsideFolder(path, target)) {
                                Logger.debug(logTag,
                                        "receive downloadFile target outside download path =" + target);
                                return;
                            }
                            boolean retValue = fileOperation
                                    .downloadFile(file, target);
                            Logger.debug(logTag,
                                    "receive downloadFile retvalue ="
                                            + retValue);
                        }
                    }.start();

                    break;
                case EVENT_VIDEO_RECORDING_TIME:
                    Logger.info(logTag,
                            "receive EVENT_VIDEO_RECORDING_TIME");

                    break;
                case EVENT_FILE_ADDED:
                    Logger.info(logTag, "EVENT_FILE_ADDED");
                    //文件已添加回调
                    break;

                case 2576:
                    // Auto-hide timer armed by onClick in full screen. It hides the panels only if
                    // the screen is still in full screen when it fires.
                    if (fullScreen) {
                        isActive = false;
                        showPanels(false);
                    }
                    break;

                case 2577:
                    // Sent about a second after most flight commands: it clears the protocol's
                    // one-shot commands and the button highlights. When MainActivity set
                    // needsStickReset, channel 3 drops to 0 and channels 1 and 2 centre at 128,
                    // once.
                    droneController.resetCommands();
                    returnHomeView.setSelected(false);
                    recordToggleView.setSelected(false);
                    if (((MainActivity) getActivity()).needsStickReset) {
                        droneController.setChannel3(0);
                        droneController.setChannel1(128);
                        droneController.setChannel2(128);
                        ((MainActivity) getActivity()).needsStickReset = false;
                    }
                    break;
                case 2578:
                    // Telemetry refresh queued by handleDroneInfo. It fetches the protocol object
                    // from MainActivity again and reads its current flight data; msg.obj is not
                    // read.
                    droneController = ((MainActivity) getActivity()).flightProtocol;
                    FlightData data = droneController.getFlightData();
                    double scale;
                    String alt;

                    // Imperial display multiplies metres by 3.28 and the int cast truncates: a
                    // height of 30 m shows as H:98ft, since 30 times 3.28 is 98.4.
                    if (isImperialUnits) {
                        scale = 3.28;
                        alt = "ft";
                    } else {
                        alt = "m";
                        scale = 1.0;
                    }

                    angelText.setText("A:" + (int) data.yaw + "°");
                    hintText.setText("V:" + (int) (data.horizontalSpeed * scale) + alt + "/s");
                    distanceText.setText("D:" + (int) (data.distance * scale) + alt);
                    heightText.setText("H:" + (int) (data.height * scale) + alt);
                    infoTextE.setText((int) data.satellites + "");
                    diciText.setText(data.magInterference + "");
                    batText.setText(data.batteryPercent + "");
                    rollText.setText("Roll:" + data.roll);
                    pitchText.setText("Pitch:" + data.pitch);
                    yawText.setText("Yaw:" + data.yaw);
                    latText.setText("Lat:" + data.latitude);
                    lonText.setText("Lon:" + data.longitude);
                    distanceDebugText.setText("D:" + data.distance);
                    heightDebugText.setText("H:" + data.height);
                    // Interference picks one of four icons: 0 to 99, 100 to 199, 200 to 399, and
                    // 400 or more. A negative value leaves the previous icon in place.
                    if (data.magInterference >= 0 && data.magInterference < 100) {
                        diciIcon.setImageResource(R.mipmap.dici1);
                    } else if (data.magInterference >= 100 && data.magInterference < 200) {
                        diciIcon.setImageResource(R.mipmap.dici2);
                    } else if (data.magInterference >= 200 && data.magInterference < 400) {
                        diciIcon.setImageResource(R.mipmap.dici3);
                    } else if (data.magInterference >= 400) {
                        diciIcon.setImageResource(R.mipmap.dici4);
                    }
                    // Remote battery levels 4 to 1 pick green bars down to a single red bar; any
                    // other value shows the grey icon.
                    if (data.remoteBatteryLevel == 4) {
                        batIcon.setImageResource(R.mipmap.bat_green_4);
                    } else if (data.remoteBatteryLevel == 3) {
                        batIcon.setImageResource(R.mipmap.bat_green_3);
                    } else if (data.remoteBatteryLevel == 2) {
                        batIcon.setImageResource(R.mipmap.bat_green_2);
                    } else if (data.remoteBatteryLevel == 1) {
                        batIcon.setImageResource(R.mipmap.bat_red_1);
                    } else {
                        batIcon.setImageResource(R.mipmap.bat_gray_4);
                    }
                    // The map converts the drone's position, and its x and y then become
                    // droneLatitude and droneLongitude, which onPause and the center button save
                    // to preferences.
                    mapView.updateDronePosition(data.latitude, data.longitude);
                    droneLatitude = mapView.x;
                    droneLongitude = mapView.y;

                    if (caliMagDialog != null && caliMagDialog.isDialogShowing()) {
                        caliMagDialog.updateAngles((float) data.yaw, (float) data.roll, (float) data.pitch);
                    }
                    // The telemetry recorder keeps whole numbers; fractional distance, height and
                    // speed are truncated.
                    app.telemetryRecorder.setDistance((int) data.distance);
                    app.telemetryRecorder.setHeight((int) data.height);
                    app.telemetryRecorder.setSpeed((int) data.horizontalSpeed);
                    app.telemetryRecorder.setGpsSignal(data.satellites);
                    app.telemetryRecorder.setLatitude(data.latitude);
                    app.telemetryRecorder.setLongitude(data.longitude);

                    // zoomCommand is a one-shot from the remote: 1 zooms out by 0.1, 2 zooms in by
                    // 0.1, and 0 hides a visible zoom label 700 ms later. It is reset to 0
                    // afterwards so the next telemetry frame does not repeat the step.
                    if (data.zoomCommand == 0) {
                        if (zoomText.getVisibility() == View.VISIBLE) {
                            VideoIcatchFragment.this.messageHandler.sendEmptyMessageDelayed(MSG_FD_ZOOM, 700);
                        }
                    } else if (data.zoomCommand == 1) {
                        zoomText.setVisibility(View.VISIBLE);
                        setZoom(zoomLevel - (float) 0.1);
                    } else if (data.zoomCommand == 2) {
                        zoomText.setVisibility(View.VISIBLE);
                        setZoom(zoomLevel + (float) 0.1);
                    }
                    droneController.getFlightData().zoomCommand = 0;
                    break;

                case 2579:
                    // Follow loop: the phone's WGS84 position goes as degrees times 10^7 and the
                    // message requeues itself every 200 ms until menu action 0 removes it or
                    // onDestroy clears the handler. For example 22.5431234 degrees is sent as
                    // 225431234, and even 180 degrees (1800000000) fits in an int.
                    int latitude = (int) (mapView.getSelfWGS84().getLatitude() * 10000000);
                    int longitude = (int) (mapView.getSelfWGS84().getLongitude() * 10000000);
                    droneController.sendPhoneLocation(latitude, longitude, 0, 10);
                    VideoIcatchFragment.this.messageHandler.sendEmptyMessageDelayed(2579, 200);
                    break;
                case 2581:
                    // Queued by sendLowBatteryLevel: levels 1 to 4 show increasingly urgent
                    // warnings, and 0 or any other value hides the text.
                    if (msg.arg1 == 0) {
                        batteryWarningText.setVisibility(View.GONE);
                    } else if (msg.arg1 == 1) {
                        batteryWarningText.setText(R.string.bat_low);
                        batteryWarningText.setVisibility(View.VISIBLE);
                    } else if (msg.arg1 == 2) {
                        batteryWarningText.setText(R.string.bat_low1);
                        batteryWarningText.setVisibility(View.VISIBLE);
                    } else if (msg.arg1 == 3) {
                        batteryWarningText.setText(R.string.bat_low2);
                        batteryWarningText.setVisibility(View.VISIBLE);
                    } else if (msg.arg1 == 4) {
                        batteryWarningText.setText(R.string.bat_low3);
                        batteryWarningText.setVisibility(View.VISIBLE);
                    } else {
                        batteryWarningText.setVisibility(View.GONE);
                        break;
                    }
                    break;

                case 2580:
                    // arg1 says which report this is (1 takeoff, 2 landing, from sendTakeoffState
                    // and sendLandState), and arg2 must be 1 for it to take effect. The fly button
                    // then offers the opposite action and flying follows.
                    int first = msg.arg1;
                    if (first == 1) {
                        int second = msg.arg2;
                        if (second == 1) {
                            flyView.setImageResource(R.mipmap.btn_comland);
                            flying = true;
                        }
                    } else if (first == 2) {
                        int second = msg.arg2;
                        if (second == 1) {
                            flyView.setImageResource(R.mipmap.btn_rising);
                            flying = false;
                        }
                    }
                    break;

                case 2582:

                        // Recentres the gimbal at 50 for the two protocols that use it and clears
                        // the isLandscape window so the next seek bar change sends again. arg1 1
                        // comes from finger lift and also moves the bar back to 50.
                        if (droneController instanceof HyProtocolHandler
                                || droneController instanceof GpsProtocol2) {
                            droneController.setGimbal(50, 0);

                            if (msg.arg1 == 1) {
                                verticalSeekBar.setProgress(50);
                            }
                            isLandscape = false;
                        }

                    break;
                case MSG_MUSIC_REC:
                    // Queued one second after a recording with music ends; it mixes currentSong
                    // into the file at currentFilePath.
                    recordVideoWithSong(currentSong);
                    break;
                case 2583:
                    // Calibration progress from sendCompassCalibStep; it is shown only while the
                    // calibration dialog is open.
                    if (caliMagDialog != null && caliMagDialog.isDialogShowing()) {
                        caliMagDialog.setProgress(msg.arg1);
                    }

                    break;
            case MSG_TOUCH_ACTION:
                // arg1 1 shows the tracking tip and sets isPanelVisible; arg1 2 hides it.
                // onTrackingChanged sends 2 four seconds after the target is lost, and
                // disconnectCamera sends it at once.
                if (msg.arg1 == 1) {
                    isPanelVisible = true;
                    bizhangTip.setVisibility(View.VISIBLE);
                    // keep the elevator channel from going above its centre value
                    if ((droneController.getChannel2() & 0xFF) > 128) {
                            droneController.setChannel2(128);
                    }
                } else if (msg.arg1 == 2) {
                    isPanelVisible = false;

                    bizhangTip.setVisibility(View.GONE);
                }

                break;

            case MSG_FD_ZOOM:
                zoomText.setVisibility(View.GONE);
                break;

            case 2594:
                // Map recentre loop started by the locate button: it recentres on the current
                // location every 10 seconds until the route or map is cleared, or the menu starts
                // planning.
                mapView.moveToCurrentLocation();
                VideoIcatchFragment.this.messageHandler.sendEmptyMessageDelayed(2594, 10000);
                break;

                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Compares canonical paths, which resolve .. and symbolic links, and requires the folder path
     * plus a separator as prefix. The folder itself therefore fails, and so does a sibling such as
     * media2 beside media. An IOException counts as outside.
     */
    private static boolean isInsideFolder(String folder, String target) {
        try {
            String base = new File(folder).getCanonicalPath();
            String resolved = new File(target).getCanonicalPath();
            return resolved.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    private TextView distanceLimitText;
    private TextView returnHeightText;
    private RelativeLayout gpsPanel;
    private TextView whiteBalanceText;
    private TextView panoramaTipText;
    private TextView isoText;
    private TextView evText;
    ImageView snapshotImage;
    private SeekBar heightLimitSeekBar;
    private SeekBar distanceLimitSeekBar;
    private SeekBar returnHeightSeekBar;
    private SeekBar whiteBalanceSeekBar;
    private LinearLayout topPanel;
    private boolean obstacleAvoidanceOn;
    private SeekBar isoSeekBar;
    private SeekBar evSeekBar;
    private LinearLayout leftPanel;
    private double pinchStartSpacing;
    private RadioGroup firstRadioGroup;
    private double touchCurrentDistance;
    private long lastTouchDownTime;
    private RadioGroup secondRadioGroup;
    private View controlLayer;
    private RadioGroup thirdRadioGroup;
    private ImageButton playButton;
    private boolean rotateMode;
    private ImageView recordDot;
    private RadioButton firstRadioButton;
    private boolean fullScreenMode;
    private RadioButton secondRadioButton;
    private boolean menuOpened;
    private TextView recordTimeText;
    private RadioButton thirdRadioButton;
    private boolean mapExpanded;
    private RadioButton fourthRadioButton;
    private boolean previewStarted;
    private boolean recordStarted;
    private TextView statusText;
    private boolean imperialUnits;
    private boolean switchingCamera;
    private boolean streamPaused;
    Song selectedSong;
    private boolean controlActive;
    private RadioButton fifthRadioButton;
    private RadioButton sixthRadioButton;
    private TextView tipText;
    boolean panoramaReady;
    int panoramaProgress;
    private TextView titleText;
    private View settingsView;
    private Bitmap snapshotBitmap;
    private SwitchButton toggleSwitch;
    private CircleImageView floatingMenuButton;
    private SwitchButton modeSwitch;
    private TextView heightLimitText;
    private int selectedTab = 1;
    private int visionModeIndex = -1;
    private int smartMode = 2;
    private int cameraMode = 0;
    private boolean hidePlayOnPrepared = false;
    private float screenScale = MainApplication.screenWidth / 1280;
    private final IMediaPlayer.OnErrorListener errorListener;
    /**
     * Once the player is prepared, the play button hides if asked and the camera is connected; 100
     * ms later the preview counts as started and the spinner hides.
     */
    private final IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer player) {
            if (VideoIcatchFragment.this.hidePlayOnPrepared && VideoIcatchFragment.this.cameraConnection.isConnected()) {
                VideoIcatchFragment.this.playButton.setVisibility(View.GONE);
            }
            HandlerUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    VideoIcatchFragment.this.onVideoPrepared();
                    VideoIcatchFragment.this.loadingBar.setVisibility(View.GONE);
                }
            }, 100L);
            VideoIcatchFragment.this.updatePreviewVisibility();
        }
    };
    private OnControlClickListener menuActionListener;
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
    /** When the recording clock started (SystemClock.uptimeMillis). */
    private long recordStartTime;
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
    private ItemClickListener thumbClickListener;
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

    /**
     * Builds every listener and runnable the views use later. findViews and bindViews copy several
     * of these into other fields, so they must exist before onCreateView runs.
     */
    public VideoIcatchFragment() {
        // Error listener, registered on the video view with the prepared listener
        errorListener = new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer player, int frameworkError, int implError) {
                Logger.w(VideoIcatchFragment.this.logTag, "Error: framework_err=" + frameworkError + ",impl_err=" + implError);
                VideoIcatchFragment.this.releasePlayer();
                VideoIcatchFragment.this.loadingBar.setVisibility(View.GONE);
                // Framework error -10000 only releases the player and hides the spinner. Every
                // other error also shows a dialog whose OK leaves the screen through
                // onBackPressed.
                if (frameworkError == -10000) {
                    return true;
                }
                NotifyDialog.NotifyDialogBuilder builder = new NotifyDialog.NotifyDialogBuilder(VideoIcatchFragment.this.getActivity());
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
                // Kept in errorDialog so onDestroy can dismiss it if it is still showing.
                fragment.errorDialog = builder.build();
                if (VideoIcatchFragment.this.getActivity() != null) {
                    VideoIcatchFragment.this.errorDialog.show(VideoIcatchFragment.this.getActivity().getSupportFragmentManager(),
                            "ViewDialog");
                }
                return true;
            }
        };
        // Round menu handler. A tap within 500 ms of the previous one is dropped. Actions 0 to 7
        // run flight and vision features, 100 to 103 the display, camera and panorama; afterwards
        // the menu slides out, except where a branch returns, as the out-of-range follow does.
        menuActionListener = new OnControlClickListener() {
            @Override
            public void onControlClick(int action) {
                if (AppUtil.isFastClick(500)) {
                    return;
                }
                ControlStateManager.getInstance().setState(2);
                switch (action) {
                    case 0:
                        {
                            if (!VideoIcatchFragment.this.cameraConnection.isConnected()) {
                                ToastUtil.show(R.string.please_connect_device_to_use);
                                break;
                            }
                            VideoIcatchFragment fragment = VideoIcatchFragment.this;
                            // Follow needs a GPS device and a drone distance from the phone
                            // between 0 and 100, both ends allowed. The phone position loop
                            // (message 2579) runs only while the protocol reports follow active.
                            if (fragment.app.gpsDevice) {
                                if (!(fragment.mapView.getDistanceOfDrone() < 0.0)
                                        && !(VideoIcatchFragment.this.mapView.getDistanceOfDrone() > 100.0)) {
                                    VideoIcatchFragment.this.droneController.followMode = !VideoIcatchFragment.this.droneController.followMode;
                                    VideoIcatchFragment.this.droneController.sendFollow(true);
                                    if (!VideoIcatchFragment.this.droneController.isFollowActive()) {
                                        VideoIcatchFragment.this.messageHandler.removeMessages(2579);
                                    } else {
                                        VideoIcatchFragment.this.messageHandler.sendEmptyMessageDelayed(2579, 200L);
                                    }
                                    if (VideoIcatchFragment.this.droneController.followMode) {
                                        ToastUtil.show(R.string.start_gps_follow);
                                        break;
                                    }
                                    ToastUtil.show(R.string.stop_gps_follow);
                                    break;
                                }
                                ToastUtil.show(R.string.out_fly);
                                return;
                            }
                            ToastUtil.show(R.string.curr_dev_not_support);
                            break;
                        }
                    case 1:
                        {
                            VideoIcatchFragment fragment = VideoIcatchFragment.this;
                            if (fragment.app.gpsDevice) {
                                // A running orbit or waypoint mission (missionMode 1 or 2) is
                                // cancelled before planning starts. Planning needs the expanded
                                // map, and the 2594 recentre loop is stopped.
                                if (fragment.droneController.missionMode == 1 || VideoIcatchFragment.this.droneController.missionMode == 2) {
                                    VideoIcatchFragment.this.droneController.cancelAutoFlight();
                                }
                                if (!VideoIcatchFragment.this.isMapExpanded) {
                                    VideoIcatchFragment.this.toggleMapView();
                                }
                                VideoIcatchFragment.this.messageHandler.removeMessages(2594);
                                VideoIcatchFragment.this.mapView.clearWaypoints();
                                VideoIcatchFragment.this.mapView.refreshRoute();
                                RxMapView map = VideoIcatchFragment.this.mapView;
                                map.waypointMode = false;
                                // ^= true flips circleMode and yields the new value, so the toast
                                // reports whether orbit planning just started or stopped. Waypoint
                                // planning is switched off first, since the two share the map.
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
                            if (fragment.app.gpsDevice) {
                                if (fragment.droneController.missionMode == 1 || VideoIcatchFragment.this.droneController.missionMode == 2) {
                                    VideoIcatchFragment.this.droneController.cancelAutoFlight();
                                }
                                if (!VideoIcatchFragment.this.isMapExpanded) {
                                    VideoIcatchFragment.this.toggleMapView();
                                }
                                VideoIcatchFragment.this.messageHandler.removeMessages(2594);
                                VideoIcatchFragment.this.mapView.clearWaypoints();
                                RxMapView map = VideoIcatchFragment.this.mapView;
                                map.circleMode = false;
                                // Waypoint planning flips while orbit mode is forced off. The
                                // start toast also shows while a route is still flying, even if
                                // planning was just switched off.
                                map.waypointMode ^= true;
                                map.refreshRoute();
                                RxMapView currentMap = VideoIcatchFragment.this.mapView;
                                if (!currentMap.waypointMode && !currentMap.waypointFlying) {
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
                            // Obstacle avoidance needs a work mode other than 1 and device
                            // support. Turning it on reuses a running vision panel in non-gesture
                            // mode or starts recognition mode 3, and locks the gesture switch;
                            // turning it off resets the panel and, for camera type 1 without local
                            // gesture support, the detector too.
                            if (MainApplication.workMode != 1 && application.getDeviceInfo().supportsObstacleAvoidance()) {
                                if (VideoIcatchFragment.this.controlActive) {
                                    ControlStateManager.getInstance().setState(2);
                                }
                                if (!VideoIcatchFragment.this.obstacleAvoidanceOn) {
                                    VideoIcatchFragment.this.obstacleAvoidanceOn = true;
                                    ControlPadView visionView = VideoIcatchFragment.this.bizhangPanel;
                                    if (visionView != null && visionView.isActive()) {
                                        VideoIcatchFragment.this.bizhangPanel.setGestureMode(false);
                                    } else {
                                        VideoIcatchFragment.this.switchRecognitionMode(3, false);
                                    }
                                    VideoIcatchFragment.this.rectView.setVisibility(View.GONE);
                                    VideoIcatchFragment.this.modeSwitch.setEnabled(false);
                                    VideoIcatchFragment.this.droneController.setObstacleAvoidance(true);
                                    break;
                                }
                                VideoIcatchFragment.this.visionModeIndex = -1;
                                VideoIcatchFragment.this.obstacleAvoidanceOn = false;
                                ControlPadView visionView = VideoIcatchFragment.this.bizhangPanel;
                                if (visionView != null) {
                                    visionView.reset();
                                }
                                if (VideoIcatchFragment.this.app.getDeviceSettings().getCameraType() == 1
                                        && !VideoIcatchFragment.this.app.getDeviceInfo().supportLocalGesture()) {
                                    GestureListenerView hintView = VideoIcatchFragment.this.alertPanel;
                                    if (hintView != null) {
                                        hintView.reset();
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
                        // Flips the rocker switch, whose listener shows or hides the stick overlay
                        // and stores autoRotate.
                        VideoIcatchFragment.this.toggleSwitch.setChecked(!VideoIcatchFragment.this.toggleSwitch.isChecked());
                        break;
                    case 5:
                        {
                            // Headless mode flips in the flight data and goes to the drone;
                            // message 2577 clears the one-shot commands a second later.
                            VideoIcatchFragment.this.droneController.getFlightData().headlessMode = !VideoIcatchFragment.this.droneController.getFlightData().headlessMode;
                            VideoIcatchFragment.this.droneController.setHeadless(VideoIcatchFragment.this.droneController.getFlightData().headlessMode);
                            VideoIcatchFragment.this.messageHandler.sendEmptyMessageDelayed(2577, 1000L);
                            if (VideoIcatchFragment.this.droneController.getFlightData().headlessMode) {
                                ToastUtil.show(R.string.start_headless);
                                break;
                            }
                            ToastUtil.show(R.string.stop_headless);
                            break;
                        }
                    case 6:
                        {
                            MainApplication application = VideoIcatchFragment.this.app;
                            // Vision recognition runs in mode smartMode (2). It needs work mode
                            // other than 1, device support, an active preview, no locked obstacle
                            // panel and a connected camera.
                            if (MainApplication.workMode != 1 && application.getDeviceInfo().supportGesture()) {
                                if (!((MainActivity) VideoIcatchFragment.this.getActivity()).isPreviewActive()) {
                                    break;
                                }
                                ControlPadView visionView = VideoIcatchFragment.this.bizhangPanel;
                                if (visionView != null && visionView.isActive() && VideoIcatchFragment.this.bizhangPanel.isLocked()) {
                                    ToastUtil.show(R.string.bizhang_tip);
                                    break;
                                }
                                if (!VideoIcatchFragment.this.cameraConnection.isConnected()) {
                                    ToastUtil.show(R.string.please_connect_device_to_use);
                                    break;
                                }
                                VideoIcatchFragment fragment = VideoIcatchFragment.this;
                                fragment.switchRecognitionMode(fragment.smartMode, true);
                                break;
                            }
                            ToastUtil.show(R.string.func_empty);
                            break;
                        }
                    case 7:
                        {
                            MainApplication application = VideoIcatchFragment.this.app;
                            if (MainApplication.workMode != 1 && application.getDeviceInfo().supportsVideoFollow()) {
                                if (!VideoIcatchFragment.this.cameraConnection.isConnected()) {
                                    ToastUtil.show(R.string.please_connect_device_to_use);
                                    break;
                                }
                                ControlPadView visionView = VideoIcatchFragment.this.bizhangPanel;
                                if (visionView != null && visionView.isActive() && VideoIcatchFragment.this.bizhangPanel.isLocked()) {
                                    ToastUtil.show(R.string.bizhang_tip);
                                    break;
                                }
                                ControlPadView trackingView = VideoIcatchFragment.this.bizhangPanel;
                                // A panel already tracking a target cancels that selection and
                                // hides the guide lines; otherwise recognition mode 0 starts in
                                // follow mode.
                                if (trackingView != null && trackingView.isTracking()) {
                                    VideoIcatchFragment.this.bizhangPanel.cancelSelect(true);
                                    VideoIcatchFragment.this.rectView.setLines(false);
                                    break;
                                }
                                VideoIcatchFragment.this.switchRecognitionMode(0, true);
                                break;
                            }
                            ToastUtil.show(R.string.func_empty);
                            break;
                        }
                    default:
                        switch (action) {
                            case 100:
                                {
                                    // Hides every panel, collapsing the map first, and the stick
                                    // overlay including the fly and lock buttons.
                                    VideoIcatchFragment.this.floatingMenuButton.setVisibility(View.GONE);
                                    if (VideoIcatchFragment.this.isMapExpanded) {
                                        VideoIcatchFragment.this.toggleMapView();
                                    }
                                    VideoIcatchFragment.this.controlLayer.setVisibility(View.INVISIBLE);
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
                                    if (fragment.app.gpsDevice) {
                                        fragment.gpsPanel.setAnimation(AnimationUtils.loadAnimation(VideoIcatchFragment.this.getContext(),
                                                R.anim.left_exit));
                                        VideoIcatchFragment.this.gpsPanel.setVisibility(View.INVISIBLE);
                                    }
                                    VideoIcatchFragment.this.bottomPanel.setVisibility(View.INVISIBLE);
                                    VideoIcatchFragment.this.setOverlayVisible(false, true);
                                    break;
                                }
                            case 101:
                                // Flips between screen modes 1 and 0 on the video view while a
                                // camera is connected.
                                if (VideoIcatchFragment.this.cameraConnection.isConnected()) {
                                    VideoIcatchFragment fragment = VideoIcatchFragment.this;
                                    fragment.fullScreenMode = !fragment.fullScreenMode;
                                    if (VideoIcatchFragment.this.fullScreenMode) {
                                        VideoIcatchFragment.this.videoView.setScreenMode(1);
                                    } else {
                                        VideoIcatchFragment.this.videoView.setScreenMode(0);
                                    }
                                }
                                break;
                            case 102:
                                // Same 400 ms debounced switch as the camera switch button;
                                // without a rear camera only a toast shows.
                                if (VideoIcatchFragment.this.app.getDeviceConfig().hasRearCamera()) {
                                    if (!VideoIcatchFragment.this.isSwitchingCamera) {
                                        VideoIcatchFragment.this.messageHandler.removeMessages(MSG_CAMERA_SWITCH);
                                        VideoIcatchFragment.this.messageHandler.sendEmptyMessageDelayed(MSG_CAMERA_SWITCH, 400L);
                                    }
                                    break;
                                }
                                ToastUtil.show("Have not rear camera!");
                                break;
                            case 103:
                                if (!VideoIcatchFragment.this.cameraConnection.isConnected()) {
                                    ToastUtil.show(R.string.please_connect_device_to_use);
                                    break;
                                }
                                // Opens the panorama choice dialog at option 2. If a panorama is
                                // already running, showPanoramaDialog cancels it instead.
                                VideoIcatchFragment.this.showPanoramaDialog(2);
                                break;
                            default:
                                break;
                        }
                        break;
                }
                VideoIcatchFragment.this.floatingMenuButton.setAnimation(AnimationUtils.loadAnimation(VideoIcatchFragment.this.getContext(),
                        R.anim.slide_out_top));
                VideoIcatchFragment.this.floatingMenuButton.setVisibility(View.GONE);
            }
        };
        // Trim values swap between "trim1" and "trim2" depending on the hand mode
        firstTrimListener = new MicroTrimView.OnTrimChangeListener() {
            @Override
            public void onTrimChanged(int value) {
                // The value is saved only with trim saving on, but always sent. In mode 2 this
                // first view drives trim 2 and is stored as trim2, otherwise trim 1.
                if (VideoIcatchFragment.this.app.isTrimSaveEnabled()) {
                    if (VideoIcatchFragment.this.app.isMode2()) {
                        PrefsUtil.putInt(VideoIcatchFragment.this.getContext(), "trim2", value);
                    } else {
                        PrefsUtil.putInt(VideoIcatchFragment.this.getContext(), "trim1", value);
                    }
                }
                if (VideoIcatchFragment.this.app.isMode2()) {
                    VideoIcatchFragment.this.droneController.setTrim2(value);
                } else {
                    VideoIcatchFragment.this.droneController.setTrim1(value);
                }
            }
        };
        secondTrimListener = new MicroTrimView.OnTrimChangeListener() {
            @Override
            public void onTrimChanged(int value) {
                // The mirror of the first trim: mode 2 sends trim 1 and stores trim1, any other
                // mode trim 2.
                if (VideoIcatchFragment.this.app.isTrimSaveEnabled()) {
                    if (VideoIcatchFragment.this.app.isMode2()) {
                        PrefsUtil.putInt(VideoIcatchFragment.this.getContext(), "trim1", value);
                    } else {
                        PrefsUtil.putInt(VideoIcatchFragment.this.getContext(), "trim2", value);
                    }
                }
                if (VideoIcatchFragment.this.app.isMode2()) {
                    VideoIcatchFragment.this.droneController.setTrim1(value);
                } else {
                    VideoIcatchFragment.this.droneController.setTrim2(value);
                }
            }
        };
        thirdTrimListener = new MicroTrimView.OnTrimChangeListener() {
            @Override
            public void onTrimChanged(int value) {
                // The third and fourth trim views both store under trim4 and both send trim 4, and
                // loadTrimPositions restores both from trim4.
                if (VideoIcatchFragment.this.app.isTrimSaveEnabled()) {
                    PrefsUtil.putInt(VideoIcatchFragment.this.getContext(), "trim4", value);
                }
                VideoIcatchFragment.this.droneController.setTrim4(value);
            }
        };
        fourthTrimListener = new MicroTrimView.OnTrimChangeListener() {
            @Override
            public void onTrimChanged(int value) {
                if (VideoIcatchFragment.this.app.isTrimSaveEnabled()) {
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
                // Each tick sets the recording clock to the time since the recording started. The
                // shown seconds are that value truncated.
                fragment.recordTime = (SystemClock.uptimeMillis() - fragment.recordStartTime) / 1000F;
                VideoIcatchFragment fragment1 = VideoIcatchFragment.this;
                fragment1.recordSeconds = (int) fragment1.recordTime;
                VideoIcatchFragment fragment2 = VideoIcatchFragment.this;
                // frameRate is 30, so the clock runs again every 33 ms (1000 divided by 30 with
                // whole numbers); frameInterval is recomputed on each tick.
                fragment2.frameInterval = 1000 / fragment2.frameRate;
                String timeText = TimeFormatter.formatSeconds(VideoIcatchFragment.this.recordSeconds);
                VideoIcatchFragment.this.recordTimeText.setText(timeText);
                // Even seconds clear the dot's background and odd seconds draw it, so it blinks
                // once every two seconds; recordDot is the same view as playIcon.
                if (VideoIcatchFragment.this.recordSeconds % 2 == 0) {
                    VideoIcatchFragment.this.recordDot.setBackgroundResource(0);
                } else {
                    VideoIcatchFragment.this.recordDot.setBackgroundResource(R.mipmap.ic_red_dot);
                }
                // The runnable reposts itself until resetRecordingState removes progressRunnable,
                // which findViews set to this same runnable.
                VideoIcatchFragment.this.messageHandler.postDelayed(VideoIcatchFragment.this.recordTimerRunnable, VideoIcatchFragment.this.frameInterval);
            }
        };
        // Shared by the height, distance and return-height bars that bindViews wires up. Values
        // below 15 are raised to 15 before they are shown and stored, so progress 10 stores 15 and
        // shows 15m or 49ft (15 times 3.28 is 49.2).
        limitSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (progress < 15) {
                    progress = 15;
                }
                double shown = progress;
                String unit;
                if (VideoIcatchFragment.this.imperialUnits) {
                    shown *= 3.28;
                    unit = "ft";
                } else {
                    unit = "m";
                }
                // Matched by identity against the fields bindViews pointed at the same three bars.
                if (bar == VideoIcatchFragment.this.heightLimitSeekBar) {
                    VideoIcatchFragment.this.heightLimitText.setText((int) shown + unit);
                    VideoIcatchFragment.this.droneController.getLimitSettings().heightLimit = progress;
                } else if (bar == VideoIcatchFragment.this.distanceLimitSeekBar) {
                    VideoIcatchFragment.this.distanceLimitText.setText((int) shown + unit);
                    VideoIcatchFragment.this.droneController.getLimitSettings().distanceLimit = progress;
                } else if (bar == VideoIcatchFragment.this.returnHeightSeekBar) {
                    VideoIcatchFragment.this.returnHeightText.setText((int) shown + unit);
                    VideoIcatchFragment.this.droneController.getLimitSettings().rthHeight = progress;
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
        // Shared by the three picture seek bars bindViews wires up as white balance, ISO and
        // exposure. Each maps progress to a label and a camera value; the label starts as the auto
        // text, which progress 0 of white balance and ISO keep.
        cameraSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                SeekBar whiteBalanceBar = VideoIcatchFragment.this.whiteBalanceSeekBar;
                String label = "\u81ea\u52a8";
                int isoValue = 3;
                String evLabel = "";
                if (bar == whiteBalanceBar) {
                    // White balance progress 1 to 4 picks fixed labels and anything above 4 shows
                    // an empty label. The raw progress is what goes to the camera, and only when
                    // cameraRecordControl exists.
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
                    if (VideoIcatchFragment.this.cameraRecordControl != null) {
                        VideoIcatchFragment.this.cameraRecordControl.getWhiteBalance().setValue(progress);
                    }
                } else if (bar == VideoIcatchFragment.this.isoSeekBar) {
                    // ISO progress 0 to 4 maps to camera values -2 to 2, with labels from auto
                    // then 200 to 1600; progress 5 shows 3200 and keeps the default value 3;
                    // anything else sends 0. The value goes out only when property 20496 is
                    // supported.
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
                    if (VideoIcatchFragment.this.cameraRecordControl != null && VideoIcatchFragment.this.cameraControl.isPropertySupported(20496)) {
                        VideoIcatchFragment.this.cameraControl.setIso(isoValue);
                    }
                } else if (bar == VideoIcatchFragment.this.evSeekBar) {
                    // Exposure progress 0 to 4 is labelled -2 to 2 and sent as the raw progress;
                    // other progress values show an empty label.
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
                    if (VideoIcatchFragment.this.cameraRecordControl != null) {
                        VideoIcatchFragment.this.cameraRecordControl.getExposure().setValue(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        };
        // Runs two seconds after message 2569. It clears and hides the thumbnail view
        // (snapshotImage is gestureThumb) and recycles snapshotBitmap when one is held.
        clearSnapshotRunnable = new Runnable() {
            @Override
            public void run() {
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
        // Consumes every touch on rectView so nothing under it receives one. Only ACTION_DOWN is
        // used, as a target pick, when the tracking panel is active and accepts touches.
        rectTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    ControlPadView visionView = VideoIcatchFragment.this.bizhangPanel;
                    if (visionView != null && visionView.isActive() && VideoIcatchFragment.this.bizhangPanel.isTouchEnabled()) {
                        VideoIcatchFragment.this.bizhangPanel.touchAt(event.getX(), event.getY());
                    }
                }
                return true;
            }
        };
        // Double tap resets, one finger pans (or scales and rotates in rotate mode), two fingers zoom
        videoTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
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
                                // A second finger records the spacing baseline and turns later
                                // moves into pinch zoom until a finger lifts.
                                VideoIcatchFragment.this.pinchStartSpacing = AppUtil.getFingerSpacing(event);
                                VideoIcatchFragment.this.isTwoFingers = true;
                            }
                        } else if (!VideoIcatchFragment.this.isTwoFingers) {
                            if (VideoIcatchFragment.this.rotateMode) {
                                VideoIcatchFragment.this.touchCurrentDistance = AppUtil.getCenterDistance(event);
                                double startScale = VideoIcatchFragment.this.baseScale;
                                double moved = VideoIcatchFragment.this.touchCurrentDistance - VideoIcatchFragment.this.touchStartDistance;
                                VideoIcatchFragment fragment = VideoIcatchFragment.this;
                                // Rotate mode scales by the centre distance gained since touch
                                // down: a gain of 96 px on a 1920 px screen gives 1 + 96/1920*10 =
                                // 1.5. The view also turns to the finger's angle around the screen
                                // centre.
                                float scale = (float) (startScale + moved / MainApplication.screenWidth * 10.0);
                                fragment.currentScale = scale;
                                VideoIcatchFragment.this.setZoom(scale);
                                float rawX = event.getRawX();
                                float rawY = event.getRawY();
                                int angle = AppUtil.getAngle(rawX, rawY, MainApplication.screenWidth / 2.0F,
                                        MainApplication.screenHeight / 2.0F);
                                VideoIcatchFragment.this.videoView.setRotation(angle);
                                VideoIcatchFragment.this.currentRotation = angle;
                            } else {
                                // dx and dy are start minus current, so dragging right gives a
                                // negative dx; panView adds them to the stored offset.
                                float dx = VideoIcatchFragment.this.touchStartX - event.getX();
                                float dy = VideoIcatchFragment.this.touchStartY - event.getY();
                                VideoIcatchFragment.this.panView(dx, dy);
                            }
                        } else if (!VideoIcatchFragment.this.rotateMode) {
                            VideoIcatchFragment.this.zoomText.setVisibility(View.VISIBLE);
                            // Pinch zoom grows with finger spread relative to the view width: with
                            // baseScale at 1, spreading 200 px on a 1000 px view gives 1 +
                            // 200*3/1000 = 1.6, which setZoom then clamps to 1..6.
                            double spread = AppUtil.getFingerSpacing(event) - VideoIcatchFragment.this.pinchStartSpacing;
                            int width = VideoIcatchFragment.this.videoView.getWidth();
                            float scale = (float) (VideoIcatchFragment.this.baseScale + spread * 3.0 / width);
                            VideoIcatchFragment.this.setZoom(scale);
                        }
                    } else {
                        // Elapsed time counts from the last touch down, and the drag distance is
                        // measured on the vertical axis only.
                        long elapsed = System.currentTimeMillis() - VideoIcatchFragment.this.lastTouchDownTime;
                        double dragDistance = AppUtil.getDistance(event.getY(), VideoIcatchFragment.this.touchStartY);
                        tapCheck: {
                            if (VideoIcatchFragment.this.rotateMode) {
                                if (elapsed < 200L) {
                                    VideoIcatchFragment fragment = VideoIcatchFragment.this;
                                    if (dragDistance > MainApplication.screenHeight / 3.0F) {
                                        float startX = fragment.touchStartX;
                                        float centerX = MainApplication.screenWidth / 2.0F;
                                        int side = startX > centerX ? 1 : startX == centerX ? 0 : -1;
                                        break tapCheck;
                                    }
                                }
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
                        // The gesture ends: start points clear, the scale returns to baseScale and
                        // the pan offset takes its target values.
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
                    VideoIcatchFragment.this.touchStartDistance = AppUtil.getCenterDistance(event);
                    long currentTimeMillis = System.currentTimeMillis();
                    VideoIcatchFragment.this.snapRotation = false;
                    // Two downs within 300 ms with one finger count as a double tap and reset
                    // zoom, pan, rotation and flip.
                    if (currentTimeMillis - VideoIcatchFragment.this.lastTouchDownTime < 300L && !VideoIcatchFragment.this.isTwoFingers) {
                        VideoIcatchFragment.this.resetVideoTransform();
                    }
                    VideoIcatchFragment.this.lastTouchDownTime = currentTimeMillis;
                }
                return false;
            }
        };
        gestureHandled = false;
        gestureCount = 0;
        firstLaunch = true;
        captureCount = 0;
        panoramaRunning = false;
        // Panorama defaults: 10 shots, also copied into maxSlots, which the stitcher receives.
        panoramaShots = 10;
        maxSlots = panoramaShots;
        panoramaShotIndex = 0;
        panoramaStep = 1;
        fileList = new LinkedList<>();
        thumbClickListener = new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Logger.debug(VideoIcatchFragment.this.logTag,
                        "\u5168\u666f onItemClick pos =" + position + ", " + VideoIcatchFragment.this.thumbAdapter.getItemCount());
                // A thumbnail tap while a panorama runs with more than two shots stops shooting
                // and stitches the shots so far; with two or fewer the tap does nothing.
                if (VideoIcatchFragment.this.thumbAdapter != null && VideoIcatchFragment.this.thumbAdapter.getItemCount() > 2) {
                    VideoIcatchFragment fragment = VideoIcatchFragment.this;
                    if (fragment.captureRequested) {
                        ToastUtil.show(fragment.getString(R.string.wait_a_moment));
                        VideoIcatchFragment.this.panoramaTipText.setText(R.string.wait_a_moment);
                        fragment.panoramaCount = 0;
                        fragment.captureRequested = false;
                        fragment.mergePanoramaPicture();
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {}
        };
        // Stream defaults until a camera reports its own: 30 fps, 1920 by 960, H264, hardware
        // decoding on.
        frameRate = 30;
        frameInterval = 40;
        streamStarted = false;
        hardwareDecode = true;
        streamWidth = 1920;
        streamHeight = 960;
        streamFps = 30;
        streamCodec = "H264";
        streamRetries = 0;
        previewFromResume = false;
        // Video surface lifecycle: a size change resizes the video view and streaming helper,
        // creation restarts the preview when a camera is connected, and destruction stops it.
        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                VideoIcatchFragment.this.videoView.setVideoSize(width, height);
                VideoIcatchFragment.this.videoView.refreshLayout();
                if (VideoIcatchFragment.this.streamingController != null) {
                    VideoIcatchFragment.this.streamingController.setSurfaceSize(width, height);
                }
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (VideoIcatchFragment.this.cameraConnection != null && VideoIcatchFragment.this.cameraConnection.isConnected()) {
                    Logger.w(VideoIcatchFragment.this.logTag, "from onResume...");
                    VideoIcatchFragment.this.previewFromResume = true;
                    VideoIcatchFragment.this.startPreview();
                }
                VideoIcatchFragment.this.updatePreviewVisibility();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                VideoIcatchFragment.this.stopPreview();
            }
        };
    }

    @Override
    public void onActivityCreated(@Nullable Bundle bundle) {
        super.onActivityCreated(bundle);
        Logger.info(logTag, "onActivityCreated");
        // Stored as degrees times 10^7 by onPause and the center button: 225431234 reads back as
        // 22.5431234. A missing key gives 0.0, the value that means no fix yet.
        droneLatitude = PrefsUtil.getPreferences(app).getInt("drone_latitude", 0) / 1E07;
        droneLongitude = PrefsUtil.getPreferences(app).getInt("drone_longitude", 0) / 1E07;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Requests 4133 and 4135 both queue MSG_UPDATE_POSITION (2562) after 600 ms when PCM is
        // on; 4135 also clears the recording display and reloads cameraMode.
        if (requestCode == 4133) {
            if (app.isPcmEnabled()) {
                Handler handler = this.messageHandler;
                handler.sendMessageDelayed(handler.obtainMessage(2562), 600L);
            }
        } else if (requestCode == 4135) {
            resetRecordingState();
            cameraMode = app.getDeviceConfig().getCameraMode();
            if (app.isPcmEnabled()) {
                Handler handler = this.messageHandler;
                handler.sendMessageDelayed(handler.obtainMessage(2562), 600L);
            }
        } else if (resultCode == -1 && requestCode == 10086 && intent != null && intent.getParcelableExtra("data") != null) {
            selectedSong = (Song) intent.getParcelableExtra("data");
            currentSong = selectedSong;
            setMusicSelected(true);
        }
    }
    private RadioGroup mainRadioGroup;
    private SeekBar seekBar1;
    private SeekBar seekBar2;
    ImageView filterView2;
    private SeekBar seekBar3;
    ImageView lockView2;
    private SeekBar seekBar4;
    ImageView takeVideoView2;
    private SeekBar seekBar5;
    ImageView folderView;
    ImageView rightExpandView;
    private RadioGroup settingRadioGroup;
    ImageView headlessView;
    private RadioGroup followModeGroup;
    private RadioGroup speedRadioGroup;
    ImageView filterSwitchView;

    private boolean controlsVisible;
    private RadioButton modeRadioButton;
    private boolean bottomShown;
    private boolean pageVisible;
    private TextView locateDroneView;
    private ImageView flipView;
    private View footerView;
    private View headerView;
    private TextView altitudeText2;
    private CameraDevice cameraConnection;
    private LinearLayout controlBar;
    private int counterA;
    boolean filterMode;

    @Override
    public void onClick(View v) {
        // Single click handler for nearly every view, matched by identity against the fields as
        // they stand at click time. A tap within 300 ms of the last is dropped. After every branch
        // that does not return, the full-screen hide timer restarts.
        Logger.log(logTag, "onClick id= " + v.getId());
        if (AppUtil.isFastClick(300)) {
            return;
        }
        if (v == null || getActivity() == null) {
            return;
        }
        if (v == backIconView) {
            // Leaving clears full-screen, flight and motion state before onBackPressed. Then, when
            // the flight log covers more than 10 seconds, it is stamped, written to Flight.txt in
            // logDir and flushed.
            ControlStateManager.getInstance().setState(2);
            fullScreen = false;
            flying = false;
            isActive = false;
            resetMotionState();
            getActivity().onBackPressed();

            // 隔多久保存数据
            if (app.flightLog.secondsSince(System.currentTimeMillis()) > 10) {
                // 记录时间
                app.flightLog.start(new Date());
                // 保存为日志文件
                FileShareUtil.saveFile(StoragePaths.logDir, "Flight.txt", app.flightLog, false, false);
                // 重置数据
                app.flightLog.flush();
            }
        } else if (v == backButton) {
            // no action besides the panel timer below
        } else if (v == takeVideoView || v == takeVideoView2) {
            // The record toggle runs through message 2560 after 600 ms; removing a pending one
            // first turns a burst of taps into one toggle.
            messageHandler.removeMessages(2560);
            messageHandler.sendEmptyMessageDelayed(2560, 600L);
        } else if (v == lockView || v == lockView2) {
            // While a panorama is under way, a tap takes its next shot (the next frame) and
            // returns, without queueing another capture message.
            if (captureRequested) {
                // While a panorama runs, a tap only arms the next frame for savePanorama.
                enableCapture();
                return;
            }
            messageHandler.removeMessages(2561);
            messageHandler.sendEmptyMessageDelayed(2561, 600L);
        } else if (v == cameraSwitchView) {// 切换摄像头
            // Switching needs a rear camera and is skipped while a switch is still running; the
            // 400 ms delay merges repeated taps.
            if (app.getDeviceConfig().hasRearCamera()) {
                ControlStateManager.getInstance().setState(2);
                if (isSwitchingCamera == false) {
                    messageHandler.removeMessages(MSG_CAMERA_SWITCH);
                    messageHandler.sendEmptyMessageDelayed(MSG_CAMERA_SWITCH, 400L);
                }
            } else {
                ToastUtil.show("Have not rear camera!");
            }
        } else if (v == rockerView) {
            ControlStateManager.getInstance().setState(2);
            // app.mode 1 cannot show the stick overlay; the tap only explains that.
            if (app.mode == 1) {
                ToastUtil.show(getString(R.string.rocker_msg));
                return;
            }
            setOverlayVisible(manualView.getVisibility() == View.VISIBLE ? false : true, false);
        } else if (v == motionButton) {
            ControlStateManager.getInstance().setState(2);
            // With the stick view visible the button flips between tilt control and sticks; with
            // it hidden the tilt state is reset. The button's selected look follows
            // controlsVisible.
            if (manualView.getVisibility() == View.VISIBLE) {
                controlsVisible = !controlsVisible;
                toggleMotionMode();
            } else {
                controlsVisible = false;
                resetMotionState();
            }
            motionButton.setSelected(controlsVisible);
        } else if (v == fullScreenView) {
            ControlStateManager.getInstance().setState(2);
            // Full screen hides the panels and sets screen mode 1; leaving shows them and sets
            // mode 0. Nothing changes without a connected camera.
            if (cameraConnection.isConnected()) {
                fullScreen = !fullScreen;
                if (fullScreen) {
                    isActive = false;
                    showPanels(false);
                    videoView.setScreenMode(1);
                } else {
                    isActive = true;
                    showPanels(true);
                    videoView.setScreenMode(0);
                }
            }
        } else if (v == cameraSettingsView) {
            ControlStateManager.getInstance().setState(2);
        } else if (v == nameText) {
            ControlStateManager.getInstance().setState(2);
            showRecordQualityDialog(getContext());
        } else if (v == cardStatusView) { // SD卡状态
            // Only reports whether the camera has a card inserted; without a connected camera the
            // tap does nothing.
            if (cameraConnection != null && cameraConnection.isConnected()) {
                if (cameraControl.isSdCardPresent()) {
                    ToastUtil.show(getString(R.string.dialog_card_inserted));
                    return;
                }
                ToastUtil.show(getString(R.string.dialog_card_removed));
            }
        } else if (v == menuView) {
            ControlStateManager.getInstance().setState(2);
            // Opens the round menu with the running feature (modeState) selected, or slides it out
            // when it is showing.
            waypointLayout.setVisibility(View.GONE);
            if (avatarImage.getVisibility() == View.VISIBLE) {
                avatarImage.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top));
                avatarImage.setVisibility(View.GONE);
            } else {
                avatarImage.setSelectState(modeState);
                avatarImage.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top));
                avatarImage.setVisibility(View.VISIBLE);
            }
        } else if (v == recordToggleView) {
            ControlStateManager.getInstance().setState(2);
            // The top bar flag flips in MainActivity. Turning it off sends 2577 after 10 ms;
            // turning it on clears the highlight after four seconds.
            if (((MainActivity) getActivity()).showTopBar) {
                ((MainActivity) getActivity()).showTopBar = false;
                recordToggleView.setSelected(false);
                messageHandler.removeMessages(2577);
                messageHandler.sendEmptyMessageDelayed(2577, 10L);
            } else {
                ((MainActivity) getActivity()).showTopBar = true;
                recordToggleView.setSelected(true);
                messageHandler.sendEmptyMessageDelayed(2577, 4000L);
            }
        } else if (flyView == v) { // 飞行
            if (cameraConnection.isConnected()) {
                ControlStateManager.getInstance().setState(2);
                // GPS devices need gpsLocked set before the takeoff dialog opens; devices without
                // GPS skip this check.
                if (!gpsLocked && app.gpsDevice) {
                    ToastUtil.show(getString(R.string.gps_unlock_msg));
                    return;
                }
                final TakeoffLandDialog dialog = new TakeoffLandDialog(getActivity(),
                        new StopRecordingCallback() {
                            @Override
                            public void onConfirm() {
                                // flying chooses takeoff or landing. Only devices without GPS
                                // change the icon here; GPS devices wait for the state reports in
                                // message 2580.
                                if (flying == false) {
                                    droneController.takeOff();
                                    if (!app.gpsDevice) {
                                        flyView.setImageResource(R.mipmap.btn_comland);
                                    }
                                } else {
                                    droneController.land();
                                    if (!app.gpsDevice) {
                                        flyView.setImageResource(R.mipmap.btn_rising);
                                    }
                                }
                                messageHandler.sendEmptyMessageDelayed(2577, 1000L);
                            }

                            @Override
                            public void onCancel() {
                                ControlStateManager.getInstance().setState(2);
                            }
                        });
                if (flying == false) {
                    dialog.setContent(R.string.take_off, R.string.takeoff_msg,
                            R.string.takeoff_detail, R.mipmap.btn_rising);
                } else {
                    dialog.setContent(R.string.con_land, R.string.land_msg,
                            R.string.land_detail, R.mipmap.btn_comland);
                }
                dialog.show();
            }
        } else if (downView == v || fileIconView == v || folderView == v) {
            ControlStateManager.getInstance().setState(2);
            // The file buttons close MainActivity's menu when it is open.
            if (((MainActivity) getActivity()).isMenuOpen()) {
                ((MainActivity) getActivity()).closeMenu();
            }
        } else if (returnHomeView == v) {// 返航
            if (cameraConnection.isConnected()) {
                ControlStateManager.getInstance().setState(2);
                // Sends the emergency stop; message 2577 clears the command and the highlight a
                // second later.
                droneController.emergencyStop();
                returnHomeView.setSelected(true);
                messageHandler.sendEmptyMessageDelayed(2577, 1000L);
            }
        } else if (backgroundCtrlView == v || gridView == v) {
            // In full screen a background tap shows or hides the panels.
            if (fullScreen) {
                isActive = !isActive;
                showPanels(isActive);
            }
            // Panels return only when both the GPS status row and the function overlay are hidden;
            // an open settings side panel slides out as well.
            if (gpsStateLayout.getVisibility() != View.VISIBLE && overlayView.getVisibility() != View.VISIBLE) {
                overlayView.setVisibility(View.INVISIBLE);
                gpsStateLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top));
                gpsStateLayout.setVisibility(View.VISIBLE);
                rightPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_enter));
                rightPanel.setVisibility(View.VISIBLE);
                bottomPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_enter));
                bottomPanel.setVisibility(View.VISIBLE);
                if (app.gpsDevice) {
                    bottomBar.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_enter));
                    bottomBar.setVisibility(View.VISIBLE);
                    bottomBar2.setVisibility(View.VISIBLE);
                }
                setOverlayVisible(autoRotate, true);
            }
            if (rightExpandPanel.getVisibility() == View.VISIBLE) {
                rightExpandPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_exit));
                rightExpandPanel.setVisibility(View.GONE);
            }
        } else if (filterView == v || filterView2 == v) {
            // Opening the function overlay is refused while recording. Opening hides the side
            // panels and leaves full screen; closing restores them, applies the flip state, resets
            // the filter and clears a chosen song.
            ControlStateManager.getInstance().setState(2);
            avatarImage.setVisibility(View.GONE);
            if (isRecording) {
                return;
            }
            if (isMapExpanded) {
                toggleMapView();
            }
            if (overlayView.getVisibility() != View.VISIBLE) {
                overlayView.setVisibility(View.VISIBLE);
                gpsStateLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top));
                gpsStateLayout.setVisibility(View.INVISIBLE);
                rightPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_exit));
                rightPanel.setVisibility(View.INVISIBLE);
                bottomPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_exit));
                bottomPanel.setVisibility(View.INVISIBLE);
                if (app.gpsDevice) {
                    bottomBar.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_exit));
                    bottomBar.setVisibility(View.INVISIBLE);
                }
                bottomBar2.setVisibility(View.INVISIBLE);
                if (cameraConnection.isConnected()) {
                    fullScreen = false;
                    videoView.setScreenMode(0);
                }
            } else {
                overlayView.setVisibility(View.INVISIBLE);
                gpsStateLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top));
                gpsStateLayout.setVisibility(View.VISIBLE);
                rightPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_enter));
                rightPanel.setVisibility(View.VISIBLE);
                bottomPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_enter));
                bottomPanel.setVisibility(View.VISIBLE);
                if (app.gpsDevice) {
                    bottomBar.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_enter));
                    bottomBar.setVisibility(View.VISIBLE);
                    bottomBar2.setVisibility(View.VISIBLE);
                }
                applyFilterState();
                filterEnabled = false;
                if (counterA != 0) {
                    counterA = 0;
                    videoView.setFilter(0);
                }
                if (filterMode) {
                    setMusicSelected(false);
                }
            }
            setOverlayVisible(autoRotate, true);
        } else if (v == settingsView) {
            ControlStateManager.getInstance().setState(2);
            openSettings();
        } else if (v == rightExpandView) {
            ControlStateManager.getInstance().setState(2);
            waypointLayout.setVisibility(View.GONE);
            avatarImage.setVisibility(View.GONE);
            rightExpandPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_enter));
            rightExpandPanel.setVisibility(View.VISIBLE);
        } else if (v == headlessView) {
            ControlStateManager.getInstance().setState(2);
            // Sends the opposite of the stored headless state without writing it; the flight data
            // follows from the drone.
            droneController.setHeadless(!droneController.getFlightData().headlessMode);
            messageHandler.sendEmptyMessageDelayed(2577, 1000L);
        } else if ((v == gpsModeText) || (v == downText)) {
            // Hold mode choices exist only on GPS devices.
            if (!app.gpsDevice) {
                return;
            }
            ControlStateManager.getInstance().setState(2);
            showHoldModeDialog();
            messageHandler.sendEmptyMessageDelayed(2577, 1000L);
        } else if (closePanelView == v) {
            ControlStateManager.getInstance().setState(2);
            rightExpandPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_exit));
            rightExpandPanel.setVisibility(View.GONE);
        } else if (qiangView == v) {
            ControlStateManager.getInstance().setState(2);
        } else if (filterSwitchView == v) {
            ControlStateManager.getInstance().setState(2);
            // While bottomShown is set the flip is refused with a toast.
            if (bottomShown) {
                ToastUtil.show(R.string.player_not_support_dev);
                return;
            }
            filterEnabled = !filterEnabled;
            applyFilterState();
        } else if (gallerySwitchView == v) {
            // The lock toggle is refused while flying. Status bit 5 goes out as the opposite of
            // gpsLocked, and setLockIcon stores the new value again.
            if (flying) {
                return;
            }
            ControlStateManager.getInstance().setState(2);
            gpsLocked = !gpsLocked;
            if (gpsLocked) {
                droneController.setStatusBit5(false);
            } else {
                droneController.setStatusBit5(true);
            }
            setLockIcon(gpsLocked);
            messageHandler.sendEmptyMessageDelayed(2577, 1000L);
        } else if (controlBackgroundButton == v) {
            toggleMapView();
        } else if (modeButton == v) {
            ControlStateManager.getInstance().setState(2);
            startActivity(new Intent(getActivity(), OfflineActivity.class));
            getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        } else if (caliInsBtn == v) {
            ControlStateManager.getInstance().setState(2);
            // Inertial calibration is sent at once; 2577 clears the one-shot command a second
            // later.
            droneController.calibrateInertial();
            messageHandler.sendEmptyMessageDelayed(2577, 1000L);
        } else if (subtitleText == v) {
            ControlStateManager.getInstance().setState(2);
            if (!app.gpsDevice) {
                ToastUtil.show(R.string.curr_dev_not_support);
                return;
            }
            droneController.calibrateGyro();
            messageHandler.sendEmptyMessageDelayed(2577, 1000L);
        } else if (caliMagBtn == v) {
            ControlStateManager.getInstance().setState(2);
            if (!app.gpsDevice) {
                ToastUtil.show(R.string.curr_dev_not_support);
                return;
            }
            // Compass calibration: the clear is queued first, then the command, then the dialog,
            // which messages 2578 and 2583 fill with angles and progress.
            messageHandler.sendEmptyMessageDelayed(2577, 1000L);
            droneController.calibrate();
            showCalibrationDialog();
        } else if (v == flipView) {
            ControlStateManager.getInstance().setState(2);
            // The map type group and the fine-position row replace each other; opening one closes
            // the other.
            if (mainRadioGroup.getVisibility() == View.VISIBLE) {
                mainRadioGroup.setVisibility(View.GONE);
            } else {
                mainRadioGroup.setVisibility(View.VISIBLE);
            }
            mapFineLayout.setVisibility(View.GONE);
        } else if (v == mapFineView) {
            ControlStateManager.getInstance().setState(2);
            if (!app.gpsDevice) {
                ToastUtil.show(R.string.curr_dev_not_support);
                return;
            }
            if (mapFineLayout.getVisibility() == View.VISIBLE) {
                mapFineLayout.setVisibility(View.GONE);
            } else {
                mapFineLayout.setVisibility(View.VISIBLE);
            }
            mainRadioGroup.setVisibility(View.GONE);
        } else if (v == mapToggleView) {
            ControlStateManager.getInstance().setState(2);
            // Upload button. A running orbit or waypoint mission (missionMode 1 or 2) is cancelled
            // instead.
            int missionMode = droneController.missionMode;
            if (missionMode == 1 || missionMode == 2) {
                droneController.cancelAutoFlight();
                return;
            }
            // Outside planning and route recording the upload is an orbit centred on the phone:
            // the chosen target's parameters when a marker is set, else 10, 5 and 1. Coordinates
            // go as degrees times 10^7.
            if (!(mapView.isPlanning || mapView.isRecordingRoute)) {
                if (mapView.hasSelfPosition) { // 规划轨迹
                    if (mapView.currentTarget != null) {
                        ScreenUtil.GeoPoint coord = mapView.getSelfWGS84(); // 当前座标
                        int latHome = (int) (coord.getLatitude() * 1e7);
                        int lngHome = (int) (coord.getLongitude() * 1e7);
                        VideoSettings target = mapView.currentTarget;
                        droneController.buildTrimPacket(target.paramA,
                                target.paramB,
                                target.paramC,
                                latHome,
                                lngHome,
                                0);
                    } else {
                        ScreenUtil.GeoPoint coord = mapView.getSelfWGS84();
                        int lat = (int) (coord.getLatitude() * 1e7);
                        int lng = (int) (coord.getLongitude() * 1e7);
                        droneController.buildTrimPacket(10,
                                5,
                                1,
                                lat,
                                lng,
                                0);
                    }
                    droneController.setSurroundFlag(true);

                } else {
                    ToastUtil.show(getString(R.string.no_data_tip));
                }
            } else {
                // Route upload. With loopRoute only the first waypoint goes, with count 1 and its
                // own paramC; otherwise every waypoint goes with type 2 and its index. The run
                // flag then starts it. An empty route only shows the no-data toast.
                if (mapView.waypoints.size() > 0) {
                    droneController.setWaypointCount(((MainActivity) getActivity()).loopRoute ? 1 : mapView.waypoints.size());
                    if (((MainActivity) getActivity()).loopRoute) {
                        // 发送航线数据
                        VideoSettings vs = mapView.waypoints.get(0);
                        ScreenUtil.GeoPoint coord = mapView.convertToWgs84(vs.latitude, vs.longitude);
                        int lat = (int) (coord.getLatitude() * 1e7);
                        int lng = (int) (coord.getLongitude() * 1e7);
                        droneController.buildJoystickPacket(lat, lng,
                                vs.getHeightParam(),
                                vs.getSpeed(),
                                vs.paramC, 0);
                    } else {
                        // 发航线数据
                        for (int i = 0; i < mapView.waypoints.size(); i++) {
                            VideoSettings vs = mapView.waypoints.get(i);
                            ScreenUtil.GeoPoint coord = mapView.convertToWgs84(vs.latitude, vs.longitude);
                            int lat = (int) (coord.getLatitude() * 1e7);
                            int lng = (int) (coord.getLongitude() * 1e7);
                            droneController.buildJoystickPacket(lat,
                                    lng,
                                    vs.getHeightParam(),
                                    vs.getSpeed(),
                                    2, i);
                        }
                    }
                    droneController.setWaypointRunFlag(true);
                } else {
                    ToastUtil.show(getString(R.string.no_data_tip));
                }
            }
        } else if (v == mapCancelView) {
            ControlStateManager.getInstance().setState(2);
            droneController.cancelAutoFlight();
        } else if (v == clearMapView) {
            ControlStateManager.getInstance().setState(2);
            // Clearing stops the 10-second recentre loop too, so it cannot move the reset map.
            messageHandler.removeMessages(2594);
            mapView.clearRoute();
            mapView.reset();
        } else if (v == previewImage) {
            ControlStateManager.getInstance().setState(2);
            // Shows the phone's own location on the map.
            mapView.showSelfLocation(true);
        } else if (v == centerMapView) {// 居中
            ControlStateManager.getInstance().setState(2);
            // Follows the drone on the map and saves its last position, unless it is still the 0,0
            // no-fix value.
            mapView.setFollowMode(true);
            if (droneLatitude != 0 && droneLongitude != 0) {
                PrefsUtil.putInt(getContext(), "drone_latitude",
                        (int) (droneLatitude * 1e7));
                PrefsUtil.putInt(getContext(), "drone_longitude",
                        (int) (droneLongitude * 1e7));
            }
        } else if (v == locateDroneView) {
            ControlStateManager.getInstance().setState(2);
            // With a known drone position, a running route is cleared; otherwise the map expands
            // if needed, centres on the drone and starts the 10-second recentre loop.
            if (droneLatitude != 0 && droneLongitude != 0) {
                if (mapView.isRouteRunning()) {
                    messageHandler.removeMessages(2594);
                    mapView.clearRoute();
                    mapView.reset();
                } else {
                    if (isMapExpanded == false) {
                        toggleMapView();
                    }
                    mapView.reset();
                    mapView.moveTo(droneLatitude, droneLongitude);
                    messageHandler.removeMessages(2594);
                    messageHandler.sendEmptyMessageDelayed(2594, 10000L);
                }
            } else {
                ToastUtil.show(getString(R.string.no_data_tip));
            }

        } else if (v == expandSeekView) {
            ControlStateManager.getInstance().setState(2);
            // Shows the gimbal pitch bar with its close button, in place of the open button.
            if (verticalSeekBar.getVisibility() != View.VISIBLE) {
                verticalSeekBar.setVisibility(View.VISIBLE);
                collapseSeekView.setVisibility(View.VISIBLE);
                expandSeekView.setVisibility(View.INVISIBLE);
            }
        } else if (v == collapseSeekView) {
            ControlStateManager.getInstance().setState(2);
            collapseSeekView.setVisibility(View.GONE);
            verticalSeekBar.setVisibility(View.GONE);
            expandSeekView.setVisibility(View.VISIBLE);
        } else if (v == musicLibraryView) {
            ControlStateManager.getInstance().setState(2);
            // The picker answers through onActivityResult with request 10086.
            MusicLibraryActivity.startForResult(this, 10086);
            getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        } else if (v == musicButton) {
            ControlStateManager.getInstance().setState(2);
            // Refused while recording. With a song chosen the tap clears it; otherwise it opens
            // the picker.
            if (isRecording) {
                return;
            }
            if (filterMode) {
                setMusicSelected(false);
            } else {
                MusicLibraryActivity.startForResult(this, 10086);
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        } else if (v == altitudeText2) {
            // The three waypoint labels open the number dialog: speed with edit type 2, time with
            // 0, height with 1.
            showInputDialog(getString(R.string.input_content_tip), 2);
        } else if (v == pitchDownText) {
            showInputDialog(getString(R.string.input_content_tip), 0);
        } else if (v == batteryText) {
            showInputDialog(getString(R.string.input_content_tip), 1);
        }

        // 全屏时定时隐藏操作面板
        messageHandler.removeMessages(2576);
        // Only full screen with panels shown arms the five-second hide, and every click restarts
        // that countdown.
        if (fullScreen && isActive) {
            messageHandler.sendEmptyMessageDelayed(2576, 5000L);
        }
    }
    private MediaState cameraRecordControl;
    private SeekBar distanceSeekBar;
    GestureListenerView alertPanel;
    private DeviceEventHub playbackTimer;
    ControlPadView bizhangPanel;
    private int counter;
    private ItemClickListener itemListener;
    private boolean isResumed;

    private static final int MSG_UPDATE_POSITION = 2562;

    /**
     * Same value as the record toggle case 2560, so sending it runs that toggle.
     */
    private static final int MSG_UPDATE_PROGRESS = 2560;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // While recording, a rotation sends MSG_UPDATE_PROGRESS at once, which is the 2560 record
        // toggle: with the preview active and the stream on, it stops the local recording unless a
        // toggle came within 500 ms. The layout then follows the new rotation.
        super.onConfigurationChanged(newConfig);
        if (isRecording) {
            messageHandler.removeMessages(MSG_UPDATE_PROGRESS);
            messageHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        }
        updateLayoutForRotation(newConfig.orientation);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The order matters: droneController must be set before findViews, which calls setSpeed;
        // findViews before enableRockerMode and bindViews, which use its views; and bindViews
        // before updatePreviewVisibility, which disables switchButton1.
        Logger.info(logTag, "onCreateView...");
        isResumed = false;

        rootView = inflater.inflate(com.lanvaria.gpskai.R.layout.fragment_video_parent, container, false);

        rectView = (RectView) rootView.findViewById(com.lanvaria.gpskai.R.id.rect_view);
        rectView.setOnTouchListener(rectTouchListener);

        videoView = (IjkVideoView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_view);
        // Aspect ratio mode 2 gives ratio 3 and mode 1 gives ratio 1; other modes keep the
        // layout's default.
        if (app.aspectRatioMode == 2) {
            videoView.setAspectRatio(3);
        } else if (app.aspectRatioMode == 1) {
            videoView.setAspectRatio(1);
        }
        smallVideoView = (IjkVideoView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_view_small);
        smallVideoView.setAspectRatio(3);
        shareTextureView = (ShareTextureView) rootView.findViewById(com.lanvaria.gpskai.R.id.surface_small);
        backButton = (ImageButton) rootView.findViewById(com.lanvaria.gpskai.R.id.rts_play);
        playIcon = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.record_flag);
        loadingBar = (ProgressBar) rootView.findViewById(com.lanvaria.gpskai.R.id.rts_loading);
        hudTable = (TableLayout) rootView.findViewById(com.lanvaria.gpskai.R.id.hud_view);

        videoView.setHudView(hudTable);
        countdownBar = (SeekBar) rootView.findViewById(com.lanvaria.gpskai.R.id.music_player_progress);
        countdownLabel = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.total_time);
        countdownValue = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.current_time);


        backButton.setOnClickListener(this);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnErrorListener(errorListener);
        // The surface callback starts the preview when the surface appears and stops it when it
        // goes.
        videoView.setmSurfaceHolderCallback(surfaceCallback);

        int width = videoView.getWidth();
        int height = videoView.getHeight();
        overlayView2 = inflater.inflate(com.lanvaria.gpskai.R.layout.view_setting_layout3, null);

        rockerPageView = inflater.inflate(com.lanvaria.gpskai.R.layout.view_setting_layout1, null);

        footerView = inflater.inflate(com.lanvaria.gpskai.R.layout.view_setting_layout2, null);

        // The three settings pages in tab order: sticks and flight (layout 1), picture (layout 2),
        // limits and calibration (layout 3), matching the three titles.
        pageViews = new ArrayList<View>();
        pageViews.add(rockerPageView);
        pageViews.add(footerView);
        pageViews.add(overlayView2);


        pageTitles = new ArrayList<>();

        pageTitles.add(getString(com.lanvaria.gpskai.R.string.setting_pager_title_0));

        pageTitles.add(getString(com.lanvaria.gpskai.R.string.setting_pager_title_1));

        pageTitles.add(getString(com.lanvaria.gpskai.R.string.setting_pager_title_2));


        // The hosting activity must be MainActivity; its flight protocol object receives every
        // command from this screen.
        droneController = ((MainActivity) getActivity()).flightProtocol;

        findViews();
        enableRockerMode();
        initMapView(savedInstanceState);
        initMenuIcons();
        bindViews();
        initPanoView();

        updatePreviewVisibility();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
        Logger.info(logTag, "onDestroy ");
        if (playbackTimer != null) {
            playbackTimer.release();
            playbackTimer = null;
        }
        // Removes every pending message and runnable, which also ends the 2579 and 2594 loops and
        // the record clock.
        messageHandler.removeCallbacksAndMessages(null);
        if (errorDialog != null) {
            if (errorDialog.isDialogShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
        }
        System.gc();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing stops the preview and player and marks the preview inactive in MainActivity.
        isPanelVisible = false;
        waypointLayout.setVisibility(View.GONE);
        resetMotionState();
        Logger.info(logTag, "onPause ");
        stopPreview();
        ((MainActivity) getActivity()).setPreviewActive(false);

        onDeviceDisconnected();
        counter = 0;
        if (mapView != null) mapView.onPause();
        if (bizhangPanel != null) bizhangPanel.onPause();
        bizhangEnabled = false;
        if (alertPanel != null) alertPanel.onPause();

        // A known drone position is saved as degrees times 10^7, so 113.9876543 is stored as
        // 1139876543.
        if (droneLatitude != 0 && droneLongitude != 0) {
            PrefsUtil.putInt(getContext(), "drone_latitude", (int) (droneLatitude * 1e7));
            PrefsUtil.putInt(getContext(), "drone_longitude", (int) (droneLongitude * 1e7));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The protocol object is fetched again from MainActivity.
        droneController = ((MainActivity) getActivity()).flightProtocol;
        fullScreen = false;
        isActive = true;
        flying = false;
        if (shareTextureView != null && shareTextureView.getVisibility() != View.VISIBLE) {
            isMapExpanded = false;
        }
        isLandscape = false;
        setOverlayVisible(autoRotate, true);
        Logger.info(logTag, "onResume...");
        if (mapView != null) {
            mapView.onResume();
        }
        // initIcatchVideo sets up the camera and preview on a worker thread. The direct
        // startPreview call below runs only when isResumed is set, which onCreateView clears.
        initIcatchVideo();

        // The receiver is already registered in onStart, so this broadcast of app.rssi refreshes
        // the Wi-Fi icon at once.
        Intent intent = new Intent("com.lanvaria_rssi");
        intent.putExtra("com.lanvaria_rssi_num", app.rssi);
        app.sendBroadcast(intent);

        setupDetector();
        if (cameraConnection != null && cameraConnection.isConnected() && isResumed) {
            Logger.debug(logTag, "from onResume...0");
            startPreview();
        }

        // Unless orientation is locked, mode 0 passes the current configuration, while modes 1 and
        // 2 pass fixed values; updateLayoutForRotation picks its layout from the display rotation.
        if (!app.orientationLocked) {
            Configuration configuration = getResources().getConfiguration();
            if (app.orientationMode == 0)
                updateLayoutForRotation(configuration.orientation);
            else {
                if (app.orientationMode == 1)
                    updateLayoutForRotation(1);
                else if (app.orientationMode == 2)
                    updateLayoutForRotation(2);
            }
        }

        // gpsMode 1 shows the GPS label and 2 altitude hold; other values keep the label as it
        // was.
        if (droneController.getFlightData().gpsMode == 1) {
            gpsModeText.setText(com.lanvaria.gpskai.R.string.gps_gps_mode);
        } else if (droneController.getFlightData().gpsMode == 2) {
            gpsModeText.setText(com.lanvaria.gpskai.R.string.althold);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        Logger.info(logTag, "onStart...");
        // Registration comes before onResume, whose Wi-Fi broadcast needs the receiver.
        registerActionReceiver();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.info(logTag, "onStop ");
        // The receiver goes on each stop and is rebuilt by registerActionReceiver in the next
        // onStart.
        if (fileUpdateReceiver != null) {
            MainApplication.getInstance().unregisterReceiver(fileUpdateReceiver);
            fileUpdateReceiver = null;
        }

        messageHandler.removeMessages(MSG_UPDATE_POSITION);

        // A chosen song is cleared when the screen stops.
        if (filterMode) {
            setMusicSelected(false);
        }
        if (mapView != null) {
            mapView.onStop();
        }
    }

    public void showStopLocalRecordingDialog(final StopRecordingCallback callback) {
        // Asks before stopping a local recording. The dialog cannot be cancelled, so the user must
        // pick; each button forwards to the callback when one was given.
        NotifyDialog.NotifyDialogBuilder builder = new NotifyDialog.NotifyDialogBuilder(getActivity());
        builder.setTitle(com.lanvaria.gpskai.R.string.dialog_tips);
        builder.setMessage(com.lanvaria.gpskai.R.string.recording_will_stop);
        builder.setNegativeButton(com.lanvaria.gpskai.R.string.dialog_no, new View.OnClickListener() {
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        builder.setPositiveButton(com.lanvaria.gpskai.R.string.dialog_yes, new View.OnClickListener() {
            public void onClick(View v) {
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        });
        NotifyDialog dialog = builder.build();
        dialog.setCancelable(false);
        if (!dialog.isDialogShowing() && getActivity() != null) {
            dialog.show(getActivity().getSupportFragmentManager(), "Stop_local_recording");
        }
    }

    private void initPanoView() {
        // Horizontal thumbnail strip for panorama shots. It also points panoramaTipText and
        // infoLayout at views found here, which the thumbnail tap and the tracking callback use.
        fileRecyclerView = (RecyclerView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_pano_photo);
        emptyHintText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_pano_text);
        panoramaTipText = emptyHintText;
        bizhangTip = (LinearLayout) rootView.findViewById(com.lanvaria.gpskai.R.id.tip_bizhang);
        infoLayout = bizhangTip;
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        fileRecyclerView.setLayoutManager(layoutManager);
        fileRecyclerView.addItemDecoration(new SpacesItemDecoration(2));
        fileRecyclerView.setItemAnimator(new DefaultItemAnimator());
        fileRecyclerView.setHasFixedSize(true);
        thumbAdapter = new DeviceMediaThumbAdapter();
        itemListener = thumbClickListener;
        thumbAdapter.setOnItemClickListener(itemListener);
        fileRecyclerView.setAdapter(thumbAdapter);
    }

    private void refreshSettingControls() {

        // Loads the camera's current values into the picture seek bars. The current string is
        // searched for in the option list; the last match wins, and no match leaves progress 0.
        String[] tempLimits = cameraRecordControl.getBrightnessOption().getValues();
        if (tempLimits != null) {
            int keys = tempLimits.length;
            String tempValue = cameraRecordControl.getBrightnessOption().getCurrentValue();
            int value = 0;
            for (int i = 0; i < keys; i++) {
                if (tempLimits[i] != null && tempLimits[i].equals(tempValue)) {
                    value = i;
                }
            }
            if (brightnessSeekBar != null) {
                brightnessSeekBar.setMax(4);
                brightnessSeekBar.setProgress(value);
            }
        }

        if (cameraControl.isPropertySupported(0x5010)) {
            int contrast = cameraControl.getContrast();
            if (contrastSeekBar != null) {
                // Contrast is offset by 2, so a contrast of -2 shows at progress 0 and 2 at
                // progress 4.
                contrastSeekBar.setProgress(contrast + 2);
            }
        }

        String[] evList = cameraRecordControl.getEvOption().getValues();
        if (evList != null) {
            int count = evList.length;
            String ev = cameraRecordControl.getEvOption().getCurrentValue();
            int current = 0;
            for (int i = 0; i < count; i++) {
                if (evList[i].equals(ev)) {
                    current = i;
                }
            }
            if (pvEvSeek != null) {
                // The bar's range follows the number of EV options: five options give progress 0
                // to 4.
                pvEvSeek.setMax(count - 1);
                pvEvSeek.setProgress(current);
            }
        }

        final String name = cameraRecordControl.getNameOption().getCurrentValue();
        // The name label is set through runOnUiThread, so it reaches the UI thread whichever
        // thread runs this.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                nameText.setText(name);
            }
        });

    }

    View.OnTouchListener touchListener;

    ImageView yunTaiView;
    private RelativeLayout controlPanelLayout;
    private MicroTrimView.OnTrimChangeListener trim1Callback;
    private MicroTrimView.OnTrimChangeListener trim2Callback;
    private MicroTrimView microTrimView;
    private MicroTrimView.OnTrimChangeListener trim3Callback;
    private MicroTrimView.OnTrimChangeListener trim4Callback;
    private View containerView;
    private TextView infoTextE;
    ImageView indicatorA;
    private TextView distanceDebugText;
    private RadioButton lightRadio4;
    private LinearLayout yuntaiLayout;
    //航点轨迹
    private LinearLayout waypointLayout;
    //定点飞行
    private LinearLayout mapFineLinearLayout;
    /**
     * defaultMode picks the speed button checked at setup and ends up as 5, 7 or 10.
     * Mode passed to droneController.setMode each time the views are bound.
     */
    private int defaultMode = 7;

    private void findViews() {


        // Binds the main layout's views, points several fields at the same views under the names
        // the constructor's listeners use, and sets the click listeners; the trim listeners attach
        // one second later.
        backIconView = rootView.findViewById(R.id.video_back);
        cameraSwitchView = (ImageView) rootView.findViewById(R.id.video_camera_switch);
        motionButton = (ImageView) rootView.findViewById(R.id.video_motion);

        yunTaiView = (ImageView) rootView.findViewById(R.id.video_vr);
        menuView = (ImageView) rootView.findViewById(R.id.video_menu);
        cardStatusView = (ImageView) rootView.findViewById(R.id.video_sd_state);
        recordToggleView = (ImageView) rootView.findViewById(R.id.video_roll);
        lockView = (ImageView) rootView.findViewById(R.id.video_takephoto);
        takeVideoView = (ImageView) rootView.findViewById(R.id.video_takevideo);
        // downView and fileIconView are the same view, so its taps match the first of them in
        // onClick.
        downView = (ImageView) rootView.findViewById(R.id.video_file);
        fileIconView = (ImageView) rootView.findViewById(R.id.video_file);
        gestureThumb = (ImageView) rootView.findViewById(R.id.gesture_thum);
        returnHomeView = (TextView) rootView.findViewById(R.id.video_stop);
        playTimeText = (TextView) rootView.findViewById(R.id.tvRecTime);
        photoStatusText = (TextView) rootView.findViewById(R.id.waitting);
        // The same views and tasks under the names the constructor's code uses.
        snapshotView = gestureThumb;
        snapshotImage = gestureThumb;
        clearSnapshotTask = clearSnapshotRunnable;
        recordTimeText = playTimeText;
        recordDot = playIcon;
        progressRunnable = recordTimerRunnable;
        mixProgressText = photoStatusText;
        zoomText = (TextView) rootView.findViewById(R.id.scale_num);
        musicLibraryView = (TextView) rootView.findViewById(R.id.tv_music_name);
        altitudeText2 = (TextView) rootView.findViewById(R.id.waypoint_speed);
        pitchDownText = (TextView) rootView.findViewById(R.id.waypoint_time);
        altitudeText3 = (TextView) rootView.findViewById(R.id.waypoint_heigt);
        batteryText = altitudeText3;
        topLayout = (LinearLayout) rootView.findViewById(R.id.linear_top);
        gpsStateLayout = (LinearLayout) rootView.findViewById(R.id.video_gps_state);
        rightPanel = (LinearLayout) rootView.findViewById(R.id.video_func_ll);
        bottomPanel = (LinearLayout) rootView.findViewById(R.id.video_func_ll_lelt);
        controlBar = (LinearLayout) rootView.findViewById(R.id.video_gps_mode_ll);
        bottomBar = (RelativeLayout) rootView.findViewById(R.id.relativelayout_small);
        bottomBar2 = (LinearLayout) rootView.findViewById(R.id.gps_bottom_bar);
        // The panels that the round menu's hide item (100) hides, under its names.
        controlLayer = rootView.findViewById(R.id.video_control_panel);
        topPanel = topLayout;
        leftPanel = bottomPanel;
        gpsPanel = bottomBar;
        // The map moves into fullscreenContainer when expanded and back into bottomBar when
        // collapsed; controlPanelLayout holds the map's buttons while it is expanded.
        fullscreenContainer = (RelativeLayout) rootView.findViewById(R.id.video_gps_map);
        controlPanelLayout = (RelativeLayout) rootView.findViewById(R.id.video_gps_map_set);
        mapContainer = (RelativeLayout) rootView.findViewById(R.id.map_layout);

        manualView = (ManualView) rootView.findViewById(R.id.manualView);
        motionView = (MotionView) rootView.findViewById(R.id.motionView);
        backgroundCtrlView = (ImageView) rootView.findViewById(R.id.video_background_ctrl);

        controlPanel = (RelativeLayout) rootView.findViewById(R.id.con_ll_trim);
        trim1View = (MicroTrimView) rootView.findViewById(R.id.trim_1);
        trim2View = (MicroTrimView) rootView.findViewById(R.id.trim_2);
        microTrimView = (MicroTrimView) rootView.findViewById(R.id.trim_3);
        trim4View = (MicroTrimView) rootView.findViewById(R.id.trim_4);
        overlayView = rootView.findViewById(R.id.video_function);
        gridView = rootView.findViewById(R.id.video_playerview);

        rightExpandPanel = rootView.findViewById(R.id.view_setting_view);

        pastimeView = (ImageView) rootView.findViewById(R.id.video_pastime);
        exitPastimeView = (ImageView) rootView.findViewById(R.id.video_exit_pastime);
        backView = (ImageView) rootView.findViewById(R.id.video_take_photo);
        hoverView = (ImageView) rootView.findViewById(R.id.video_take_video);
        folderView = (ImageView) rootView.findViewById(R.id.video_folder);
        rightExpandView = (ImageView) rootView.findViewById(R.id.video_setting);
        gpsModeText = (TextView) rootView.findViewById(R.id.video_gps_mode);
        downText = (TextView) rootView.findViewById(R.id.video_gps_flight_mode);
        closePanelView = (TextView) rootView.findViewById(R.id.setting_title);
        angelText = rootView.findViewById(R.id.gps_drone_angel);
        distanceText = rootView.findViewById(R.id.gps_drone_distance);
        hintText = rootView.findViewById(R.id.gps_drone_speed);
        heightText = rootView.findViewById(R.id.gps_drone_height);
        infoTextE = rootView.findViewById(R.id.gps_drone_weixing);
        diciText = rootView.findViewById(R.id.gps_drone_dici);
        batText = (TextView) rootView.findViewById(R.id.gps_drone_bat);
        batteryWarningText = (TextView) rootView.findViewById(R.id.video_plane_low_bat);
        photoButton = rootView.findViewById(R.id.video_rth);
        filterView = rootView.findViewById(R.id.video_filter);
        rockerView = rootView.findViewById(R.id.video_rocker);
        qiangView = rootView.findViewById(R.id.video_qiang);
        filterView2 = rootView.findViewById(R.id.video_rotate);
        gallerySwitchView = rootView.findViewById(R.id.video_lock);
        flyView = rootView.findViewById(R.id.video_fly);
        indicatorA = (ImageView) rootView.findViewById(R.id.gps_drone_weixing_img);
        gpsSignalView = indicatorA;
        diciIcon = rootView.findViewById(R.id.gps_drone_dici_img);
        batIcon = rootView.findViewById(R.id.gps_drone_bat_img);
        wifiIcon = rootView.findViewById(R.id.gps_wifi_strength);
        controlBackgroundButton = rootView.findViewById(R.id.gps_views);
        modeButton = rootView.findViewById(R.id.dl_offline);
        // The offline map button only shows when offline maps are enabled.
        if (MainApplication.offlineMapEnabled) {
            modeButton.setVisibility(View.VISIBLE);
        } else {
            modeButton.setVisibility(View.INVISIBLE);
        }
        musicButton = rootView.findViewById(R.id.iv_music_func_btn);
        conTimeView = rootView.findViewById(R.id.video_con_time);
        flipView = rootView.findViewById(R.id.video_map_mode);
        mapFineView = rootView.findViewById(R.id.video_map_fine);
        mapToggleView = rootView.findViewById(R.id.video_map_upload);
        mapCancelView = rootView.findViewById(R.id.video_map_cancel);
        clearMapView = rootView.findViewById(R.id.video_map_clear);
        phoneMapFineView = rootView.findViewById(R.id.video_phonemap_fine);
        previewImage = rootView.findViewById(R.id.video_planemap_fine);
        centerMapView = (ImageView) rootView.findViewById(R.id.video_yuntai);
        collapseSeekView = (ImageView) rootView.findViewById(R.id.video_yuntai_close);
        verticalSeekBar = (VerticalSeekBar) rootView.findViewById(R.id.gps_yun_pitch);
        yuntaiLayout = (LinearLayout) rootView.findViewById(R.id.video_yuntai_ll);
        waypointLayout = (LinearLayout) rootView.findViewById(R.id.waypoint_layout);
        bottomPanel2 = waypointLayout;
        mapFineLinearLayout = (LinearLayout) rootView.findViewById(R.id.video_map_fine_ll);
        mapFineLayout = mapFineLinearLayout;
        mainRadioGroup = (RadioGroup) rootView.findViewById(R.id.video_map_mode_rg);
        // Map types 1 to 3 follow the three radio buttons.
        mainRadioGroup.setOnCheckedChangeListener((group, checkId) -> {
            if (initialized) {
                ControlStateManager.getInstance().setState(2);
            }
            if (checkId == R.id.map_mode_0) {
                mapView.setMapType(1);
            } else if (checkId == R.id.map_mode_1) {
                mapView.setMapType(2);
            } else if (checkId == R.id.map_mode_2) {
                mapView.setMapType(3);
            }
        });
        //监听松手监听
        verticalSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Finger lift queues 2582 with arg1 1 after 50 ms. Returning false lets the seek
                // bar handle the touch as usual.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    Message msg = new Message();
                    msg.what = 2582;
                    msg.arg1 = 1;
                    messageHandler.sendMessageDelayed(msg, 50);
                }
                return false;
            }
        });
        verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // this protocol gets one gimbal command per window; the handler message clears the flag
                if (droneController instanceof HyProtocolHandler) {
                    // On the Hy protocol one command goes out per 200 ms window: the first change
                    // sends and sets isLandscape, and message 2582 recentres at 50 and clears it.
                    // Other protocols receive every change.
                    if (!isLandscape) {
                        isLandscape = true;
                        droneController.setGimbal(progress, 0);
                        messageHandler.removeMessages(2582);
                        messageHandler.sendEmptyMessageDelayed(2582, 200);
                    }
                } else {
                    droneController.setGimbal(progress, 0);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (droneController instanceof HyProtocolHandler || droneController instanceof GpsProtocol2) {
                    // recenter the gimbal pitch on release
                    droneController.setGimbal(50, 0);
                    verticalSeekBar.setProgress(50);
                }
                // 2577 after 1 ms clears the protocol's one-shot commands.
                messageHandler.sendEmptyMessageDelayed(2577, 1);
            }
        });


        backgroundCtrlView.setOnClickListener(this);
        backIconView.setOnClickListener(this);
        cameraSwitchView.setOnClickListener(this);
        backView.setOnClickListener(this);
        motionButton.setOnClickListener(this);
        yunTaiView.setOnClickListener(this);
        menuView.setOnClickListener(this);
        cardStatusView.setOnClickListener(this);
        recordToggleView.setOnClickListener(this);
        lockView.setOnClickListener(this);
        takeVideoView.setOnClickListener(this);
        downView.setOnClickListener(this);
        fileIconView.setOnClickListener(this);
        returnHomeView.setOnClickListener(this);
        musicLibraryView.setOnClickListener(this);
        altitudeText2.setOnClickListener(this);
        pitchDownText.setOnClickListener(this);
        altitudeText3.setOnClickListener(this);
        gridView.setOnClickListener(this);
        gridView.setOnTouchListener(touchListener);
        pastimeView.setOnClickListener(this);
        exitPastimeView.setOnClickListener(this);
        backView.setOnClickListener(this);
        hoverView.setOnClickListener(this);
        folderView.setOnClickListener(this);
        rightExpandView.setOnClickListener(this);
        gpsModeText.setOnClickListener(this);
        downText.setOnClickListener(this);
        closePanelView.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        filterView.setOnClickListener(this);
        rockerView.setOnClickListener(this);
        qiangView.setOnClickListener(this);
        filterView2.setOnClickListener(this);
        gallerySwitchView.setOnClickListener(this);
        flyView.setOnClickListener(this);
        controlBackgroundButton.setOnClickListener(this);
        modeButton.setOnClickListener(this);
        musicButton.setOnClickListener(this);
        flipView.setOnClickListener(this);
        mapFineView.setOnClickListener(this);
        mapToggleView.setOnClickListener(this);
        mapCancelView.setOnClickListener(this);
        clearMapView.setOnClickListener(this);
        phoneMapFineView.setOnClickListener(this);
        previewImage.setOnClickListener(this);
        centerMapView.setOnClickListener(this);
        collapseSeekView.setOnClickListener(this);
        // the gimbal, plane and phone buttons do what their ids name
        expandSeekView = centerMapView;
        // onClick compares against these fields, so afterwards video_yuntai acts as
        // expandSeekView, video_planemap_fine as centerMapView and video_phonemap_fine as
        // previewImage.
        centerMapView = previewImage;
        previewImage = phoneMapFineView;
        initViewState();
        trim1Callback = firstTrimListener;
        trim2Callback = secondTrimListener;
        trim3Callback = thirdTrimListener;
        trim4Callback = fourthTrimListener;
        // attach the trim listeners once the layout has settled
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                trim1View.setTrimListener(trim1Callback);
                trim2View.setTrimListener(trim2Callback);
                microTrimView.setTrimListener(trim3Callback);
                trim4View.setTrimListener(trim4Callback);
                // Saved trim positions load only after the listeners are attached.
                loadTrimPositions();
                trim1View.onWindowFocusChanged(true);
                trim2View.onWindowFocusChanged(true);
                microTrimView.onWindowFocusChanged(true);
                trim4View.onWindowFocusChanged(true);
                manualView.onWindowFocusChanged(true);
            }
        }, 1000);
        // The default speed, 7, goes to the drone once the views are bound.
        droneController.setSpeed(defaultMode);
        int uiStyle = app.uiStyle;
        // uiStyle 1 and 2 pick the mode bar's background and text colours; other styles keep the
        // layout's look.
        if (uiStyle == 1) {
            controlBar.setBackgroundResource(R.mipmap.bg_gps_mode);
            rightPanel.setBackgroundResource(R.color.black_transparent_30);
            gpsModeText.setTextColor(getResources().getColor(R.color.white));
            downText.setTextColor(getResources().getColor(R.color.white));
        } else if (uiStyle == 2) {
            controlBar.setBackgroundResource(R.color.background_transparent);
            rightPanel.setBackgroundResource(R.color.background_transparent);
            gpsModeText.setTextColor(getResources().getColor(R.color.text_red));
            downText.setTextColor(getResources().getColor(R.color.text_red));
        }
        int controllerType = MainApplication.productType;
        // The product type picks the controller background picture; type 0 also picks one of four
        // styles. Type 1 hides the rocker button.
        if (controllerType == 0) {
            int controllerStyle = MainApplication.controllerStyle;
            if (controllerStyle == 0) {
                backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_0);
            } else if (controllerStyle == 1) {
                backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_1);
            } else if (controllerStyle == 2) {
                backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_2);
            } else if (controllerStyle == 3) {
                backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_3);
            }
            rockerView.setVisibility(View.VISIBLE);
        } else if (controllerType == 1) {
            backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_xil);
            rockerView.setVisibility(View.GONE);
        } else if (controllerType == 2) {
            backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_csj);
        } else if (controllerType == 3) {
            backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_kai);
        }
        controlsVisible = false;
        fullScreen = false;
        isActive = true;
        flying = false;
        isMapExpanded = false;
        debugView = rootView.findViewById(R.id.view_debug_view);
        rollText = (TextView) rootView.findViewById(R.id.roll_text);
        pitchText = (TextView) rootView.findViewById(R.id.pitch_text);
        yawText = (TextView) rootView.findViewById(R.id.yaw_text);
        latText = (TextView) rootView.findViewById(R.id.lat_text);
        lonText = (TextView) rootView.findViewById(R.id.lon_text);
        heightDebugText = (TextView) rootView.findViewById(R.id.height_text);
        distanceDebugText = (TextView) rootView.findViewById(R.id.distance_text);
        // The attitude and position debug rows show only in debug mode.
        if (app.debugMode) {
            debugView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isSnapshotRequested;
    private StopController recordHelper;
    private boolean isRecorderStarted;
    private int elapsedSeconds;
    private MediaSurface recorder;//mp4的音频视频在recorder中处理
    private int fpsCount;
    private float progressOffset;
    private float cropWidth;
    private float cropHeight;

    private TextView distanceTextI;
    private TextView distanceTextH;
    private RadioButton radioButton;

    private float cropOffsetX;
    private float cropOffsetYFlipped;
    private boolean hasInitSurface;


    private void initSurface() {
        // Set at entry, even without a connection or helper; startPreview refuses to run until it
        // is set.
        this.hasInitSurface = true;
        Logger.log(this.logTag, "begin initSurface");
        int width = 1080;
        int height = 1920;
        if (this.connectionController != null) {
            if (this.streamingController != null) {
                this.streamingController.releaseSurface();
                int surfaceViewWidth = 0;
                int surfaceViewHeight = 0;
                if (this.videoView != null) {
                    surfaceViewWidth = this.videoView.getWidth();
                    surfaceViewHeight = this.videoView.getHeight();
                }
                Logger.log(this.logTag, "SurfaceViewWidth=" + surfaceViewWidth + " SurfaceViewHeight=" + surfaceViewHeight);
                // Before layout the view reports 0, so the helper gets 1080 by 1920.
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


    private void setupVideoListener() {
        // Installs a new frame callback on the video view on every call; takePhoto and
        // startRecording both call it before they need frames. Textures feed the shared small view
        // and the MediaSurface recorder, and RGBA buffers feed snapshots and the StopController
        // recorder.
        this.videoView.setVideoSize(this.app.videoWidth, this.app.videoHeight);
        this.videoView.setFrameCallback(new FrameCallback() {
            @Override
            public void onError(String err) {
                if (err.contains("failed")) {
                }
                // Any player error stops a local recording on the handler thread; an error
                // containing stop also releases the shared texture view.
                VideoIcatchFragment.this.messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (VideoIcatchFragment.this.isRecording) {
                            VideoIcatchFragment.this.stopRecording();
                        }
                    }
                });
                Handler handler = VideoIcatchFragment.this.messageHandler;
                if (err.contains("stop") && VideoIcatchFragment.this.shareTextureView != null) {
                    Logger.log(VideoIcatchFragment.this.logTag, "stopEgl");
                    VideoIcatchFragment.this.shareTextureView.release();
                }
            }

            @Override
            public void onTextureUpdated(int texId) {
                // getVisibility() == 0 is View.VISIBLE. The shared view is prepared once with its
                // own size and the renderer's transform, then draws each texture.
                if (VideoIcatchFragment.this.shareTextureView != null && VideoIcatchFragment.this.shareTextureView.getVisibility() == 0) {
                    VideoIcatchFragment.this.shareTextureView.setTextureID(texId);
                    if (!VideoIcatchFragment.this.shareTextureView.isPrepared()) {
                        VideoTextureRenderer renderer = VideoIcatchFragment.this.videoView.getVideoTextureRenderer();
                        if (renderer != null && (renderer instanceof GlTextureRenderer)) {
                            VideoIcatchFragment.this.shareTextureView.prepare(VideoIcatchFragment.this.shareTextureView.getWidth(), VideoIcatchFragment.this.shareTextureView.getHeight());
                            float[] eglContext = ((GlTextureRenderer) renderer).getTransform();
                            if (eglContext != null) {
                                VideoIcatchFragment.this.shareTextureView.setTransform(eglContext);
                            }
                        }
                    }
                    VideoIcatchFragment.this.shareTextureView.render();
                }

                // The recorder receives every texture id. On the first frame after recording
                // starts it prepares at app.videoWidth by app.videoHeight with the renderer's
                // transform, and draws from the next frame on.
                if (VideoIcatchFragment.this.recorder != null) {
                    VideoIcatchFragment.this.recorder.setTextureId(texId);
                    if (VideoIcatchFragment.this.recorder.isRecording()) {
                        if (!VideoIcatchFragment.this.recorder.isPrepared()) {
                            VideoTextureRenderer renderer = VideoIcatchFragment.this.videoView.getVideoTextureRenderer();
                            if (renderer != null) {
                                Logger.log(VideoIcatchFragment.this.logTag, "onSizeChange-videoWidthSave= " + VideoIcatchFragment.this.app.videoWidth + " ,videoHeightSave= " + VideoIcatchFragment.this.app.videoHeight);
                                VideoIcatchFragment.this.recorder.prepare(VideoIcatchFragment.this.app.videoWidth, VideoIcatchFragment.this.app.videoHeight);
                                if (renderer instanceof MediaController) {
                                    VideoIcatchFragment.this.recorder.setTransform(((MediaController) renderer).getTransform());
                                } else if (renderer instanceof GlTextureRenderer) {
                                    VideoIcatchFragment.this.recorder.setTransform(((GlTextureRenderer) renderer).getTransform());
                                }
                            }
                        } else {
                            // Draw extra frames while the recording lags behind the expected frame count
                            VideoIcatchFragment.this.recorder.drawFrame();
                            VideoIcatchFragment.this.frameCount++;
                            // Extra draws fill a shortfall against progressOffset times fpsCount.
                            // With an expected 300 and frameCount at 280 after the first draw, the
                            // checks against 298, 292 and 284 all pass, giving four draws in all.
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
            public void onFrameAvailable(final IntBuffer frameData) {


            // One frame per request: the flag clears at once, and the worker copies through
            // duplicate, which has its own position, so the rewind does not move the shared
            // buffer's position.
            if (VideoIcatchFragment.this.isSnapshotRequested) {
                        VideoIcatchFragment.this.isSnapshotRequested = false;
                        new Thread(new Runnable() {
                            public void run() {
                                String fileName = AppUtil.createPhotoName();
                                String savePath = StoragePaths.recordDir + File.separator + fileName;
                                Bitmap bitmap = Bitmap.createBitmap(VideoIcatchFragment.this.videoView.getSurfaceWidth(), VideoIcatchFragment.this.videoView.getSurfaceHeight(), Bitmap.Config.ARGB_8888);
                                IntBuffer copyOfData = frameData.duplicate();
                                copyOfData.rewind();
                                bitmap.copyPixelsFromBuffer(copyOfData);
                                // The thumbnail is 256 by 144. The saved image is cropped by the
                                // current crop values to the front size with watermark on, else to
                                // 1280 by 720.
                                VideoIcatchFragment.this.thumbnailBitmap = ImageTransform.scale(bitmap, 256.0f, 144.0f, true, false, true);
                               Bitmap rotatedBitmap;
                                if (VideoIcatchFragment.this.isWatermarkEnabled) {
                                    rotatedBitmap = ImageTransform.transform(bitmap, VideoIcatchFragment.this.app.frontWidth, VideoIcatchFragment.this.app.frontHeight, -VideoIcatchFragment.this.cropOffsetX, -VideoIcatchFragment.this.cropOffsetYFlipped, (int) VideoIcatchFragment.this.cropWidth, VideoIcatchFragment.this.cropHeight, null, true);
                                } else {
                                    rotatedBitmap = ImageTransform.transform(bitmap, 1280, 720, -VideoIcatchFragment.this.cropOffsetX, -VideoIcatchFragment.this.cropOffsetYFlipped, (int) VideoIcatchFragment.this.cropWidth, VideoIcatchFragment.this.cropHeight, null, true);
                                }

                                // The thumbnail shows before the save finishes; scanFile then
                                // registers the saved file as image/jpeg.
                                VideoIcatchFragment.this.messageHandler.sendEmptyMessage(2569);
                                boolean isSaved = AppUtil.saveBitmap(rotatedBitmap, savePath, 99);
                                if (isSaved && !rotatedBitmap.isRecycled()) {
                                    rotatedBitmap.recycle();
                                }
                                System.gc();
                                FileShareUtil.scanFile(VideoIcatchFragment.this.app.getApplicationContext(), new File(savePath), "image/jpeg");
                            }
                        }).start();
                    }


                // The helper recorder starts on the first frame of a recording, with a REC_ path
                // in recordDir and the surface and saved sizes. Each frame is written with a step
                // of 1000/fps ms, which is 33 ms at the fixed 30 fps.
                if (VideoIcatchFragment.this.isRecording) {
                    if (VideoIcatchFragment.this.recordHelper == null) {
                        return;
                    }
                    if (!VideoIcatchFragment.this.isRecorderStarted) {
                            String filePath =  StoragePaths.recordDir +  "/REC_" + System.currentTimeMillis() + ".mp4";
                        VideoIcatchFragment.this.currentFilePath = filePath;
                        VideoIcatchFragment.this.recordHelper.configure(new StopController.RecordConfig(filePath, VideoIcatchFragment.this.videoView.getSurfaceWidth(), VideoIcatchFragment.this.videoView.getSurfaceHeight(), VideoIcatchFragment.this.app.videoWidth, VideoIcatchFragment.this.app.videoHeight, 12441600, false, null, VideoIcatchFragment.this.getContext()));
                        VideoIcatchFragment.this.recordHelper.start(0);
                        VideoIcatchFragment.this.isRecorderStarted = VideoIcatchFragment.this.recordHelper.isRecording();
                    }
                    int fps = VideoIcatchFragment.this.getDefaultProgress(VideoIcatchFragment.this.app.getDeviceSettings().getFrameRateIndex());
                    // Encode extra copies of the frame while the recording lags behind the elapsed time
                    VideoIcatchFragment.this.recordHelper.writeFrame(1000 / fps, VideoIcatchFragment.this.frameCount, frameData);
                    VideoIcatchFragment.this.frameCount++;
                    // Up to two copies are added when behind: with elapsedSeconds 5 at 30 fps the
                    // target is 150, so frameCount 101 after the first write adds a second (101 <
                    // 150) and a third (102 < 130).
                    if (VideoIcatchFragment.this.frameCount < VideoIcatchFragment.this.elapsedSeconds * fps) {
                        VideoIcatchFragment.this.recordHelper.writeFrame(1000 / fps, VideoIcatchFragment.this.frameCount, frameData);
                        VideoIcatchFragment.this.frameCount++;
                    }
                    if (VideoIcatchFragment.this.frameCount < (VideoIcatchFragment.this.elapsedSeconds * fps) - 20) {
                        VideoIcatchFragment.this.recordHelper.writeFrame(1000 / fps, VideoIcatchFragment.this.frameCount, frameData);
                        VideoIcatchFragment.this.frameCount++;
                    }
                    Logger.log(VideoIcatchFragment.this.logTag, "handleFrameAvailable: videoFPS= " + VideoIcatchFragment.this.frameCount);
                    return;
                }
                // Outside recording each frame calls stopRecorder, which does nothing unless the
                // helper recorder is still started, so the first frame after recording ends closes
                // its file.
                VideoIcatchFragment.this.stopRecorder();
            }
        }, false);
    }
    private TextView sizeText2;
    private TextView infoText2;
    private TextView durationText2;
    private SeekBar exposureSeekBar;
    private RadioButton radioButton2;
    private RadioButton radioButton5;
    private RadioButton radioButton6;
    private TextView gyroCaliBtn;
    private TextView nameText2;
    private SwitchButton switchButton1;
    private ImageView statusIcon;
    private int defaultMode2 = 2;
    private SeekBar.OnSeekBarChangeListener distanceSeekListener;
    private SeekBar.OnSeekBarChangeListener lightSeekListener;
    private boolean gestureActive;

    private void bindViews() {
        // initialized stays false until one second after setup, so the checks set below do not
        // count as user actions.
        initialized = false;
        viewPager = rootView.findViewById(R.id.viewpager_setting);
        pagerTabStrip = rootView.findViewById(R.id.viewpager_setting_tab);
        distanceTextH = overlayView2.findViewById(R.id.limit_tv_height);
        distanceTextI = overlayView2.findViewById(R.id.limit_tv_distance);
        bitrateText = overlayView2.findViewById(R.id.limit_tv_rth);
        firstDistanceSeekBar = overlayView2.findViewById(R.id.limit_seekbar_height);
        limitDistanceSeek = overlayView2.findViewById(R.id.limit_seekbar_distance);
        exposureSeekBar = overlayView2.findViewById(R.id.limit_seekbar_rth);

        // The bars start from the protocol's stored limits; their listener then writes each value
        // back, raised to at least 15.
        firstDistanceSeekBar.setProgress(droneController.getLimitSettings().heightLimit);
        limitDistanceSeek.setProgress(droneController.getLimitSettings().distanceLimit);
        exposureSeekBar.setProgress(droneController.getLimitSettings().rthHeight);

        // The same views and listener under the names the constructor's code uses.
        heightLimitText = distanceTextH;
        distanceLimitText = distanceTextI;
        returnHeightText = bitrateText;
        heightLimitSeekBar = firstDistanceSeekBar;
        distanceLimitSeekBar = limitDistanceSeek;
        returnHeightSeekBar = exposureSeekBar;
        distanceSeekListener = limitSeekBarListener;
        firstDistanceSeekBar.setOnSeekBarChangeListener(distanceSeekListener);
        limitDistanceSeek.setOnSeekBarChangeListener(distanceSeekListener);
        exposureSeekBar.setOnSeekBarChangeListener(distanceSeekListener);

        caliInsBtn = overlayView2.findViewById(R.id.cali_ins_btn);
        gyroCaliBtn = overlayView2.findViewById(R.id.cali_gyro_btn);
        caliMagBtn = overlayView2.findViewById(R.id.cali_mag_btn);
        cameraSettingsView = rockerPageView.findViewById(R.id.plane_find_btn);
        pvFlipBtn = footerView.findViewById(R.id.pv_flip_btn);
        nameText2 = footerView.findViewById(R.id.pv_resulotion_sd);
        caliInsBtn.setOnClickListener(this);
        gyroCaliBtn.setOnClickListener(this);
        caliMagBtn.setOnClickListener(this);
        pvFlipBtn.setOnClickListener(this);
        nameText2.setOnClickListener(this);
        cameraSettingsView.setOnClickListener(this);
        pagerTabStrip.setTabIndicatorColorResource(R.color.text_orange);
        pagerTabStrip.setTextColor(getResources().getColor(R.color.white));
        pagerTabStrip.setTextSpacing(0);
        pagerAdapter = new PagerSettingAdapter(getContext(), pageViews, pageTitles);
        viewPager.setAdapter(pagerAdapter);
        TextView textLimit = overlayView2.findViewById(R.id.title_limit);
        RelativeLayout layoutLimitNewer = overlayView2.findViewById(R.id.limit_layout_newer);
        RelativeLayout layoutLimitHeight = overlayView2.findViewById(R.id.limit_layout_height);
        RelativeLayout layoutLimitDis = overlayView2.findViewById(R.id.limit_layout_dis);
        RelativeLayout layoutLimitRth = overlayView2.findViewById(R.id.limit_layout_rth);
        switchButton1 = overlayView2.findViewById(R.id.limit_newer_sb);
        rockerOpenSwitch = rockerPageView.findViewById(R.id.rocker_open_sb);
        toggleSwitch = rockerOpenSwitch;
        bizhangSwitch2 = rockerPageView.findViewById(R.id.plane_bizhang_sb);
        autoPlaySwitch = footerView.findViewById(R.id.pv_sound_open_sb);
        saveSdSwitch = footerView.findViewById(R.id.pv_save_sd_sb);
        bizhangSwitch = footerView.findViewById(R.id.pv_gesture_sb);
        modeSwitch = bizhangSwitch;
        recordSwitch = footerView.findViewById(R.id.pv_user_eis_sb);
        sizeText2 = footerView.findViewById(R.id.pv_tv_wb);
        infoText2 = footerView.findViewById(R.id.pv_tv_iso);
        durationText2 = footerView.findViewById(R.id.pv_tv_ev);
        brightnessSeekBar = footerView.findViewById(R.id.pv_seekbar_wb);
        contrastSeekBar = footerView.findViewById(R.id.pv_seekbar_iso);
        pvEvSeek = footerView.findViewById(R.id.pv_seekbar_ev);
        // The same views and listener under the names the constructor's code uses.
        nameText = nameText2;
        recordQualityText = nameText2;
        whiteBalanceText = sizeText2;
        isoText = infoText2;
        evText = durationText2;
        whiteBalanceSeekBar = brightnessSeekBar;
        isoSeekBar = contrastSeekBar;
        evSeekBar = pvEvSeek;
        lightSeekListener = cameraSeekBarListener;
        TextView textPro = footerView.findViewById(R.id.title_pro);
        RelativeLayout layoutWb = footerView.findViewById(R.id.pv_rl_wb);
        RelativeLayout layoutIso = footerView.findViewById(R.id.pv_rl_iso);
        RelativeLayout layoutEv = footerView.findViewById(R.id.pv_rl_ev);
        RelativeLayout layoutGesture = footerView.findViewById(R.id.layout_gesture);
        RelativeLayout layoutUserEis = footerView.findViewById(R.id.pv_user_eis);
        RelativeLayout layoutSdResolution = footerView.findViewById(R.id.pv_resulotion_sd_rl);

        TextView pagerTitle2 = rockerPageView.findViewById(R.id.title_rocker);
        RelativeLayout layoutRockerSw = rockerPageView.findViewById(R.id.layout_rocker_sw); //遥感开关
        RelativeLayout layoutRockerSet = rockerPageView.findViewById(R.id.layout_rocker_set);
        RelativeLayout layoutFollowSet = rockerPageView.findViewById(R.id.layout_follow_set);
        RelativeLayout layoutRockerMode = rockerPageView.findViewById(R.id.layout_rocker_mode);
        RelativeLayout layoutSpeed = rockerPageView.findViewById(R.id.layout_speed);
        RelativeLayout layoutBizhangSw = rockerPageView.findViewById(R.id.plane_bizhang);

        if (app.getDeviceInfo().supportsObstacleAvoidance()) {
            layoutBizhangSw.setVisibility(View.VISIBLE);
        } else {
            layoutBizhangSw.setVisibility(View.GONE);
        }

        if (app.getDeviceInfo().supportsEis()) {
            layoutUserEis.setVisibility(View.VISIBLE);
        }

        brightnessSeekBar.setOnSeekBarChangeListener(lightSeekListener);
        contrastSeekBar.setOnSeekBarChangeListener(lightSeekListener);
        pvEvSeek.setOnSeekBarChangeListener(lightSeekListener);
        //新手模式开关
        switchButton1.setOnCheckedChangeListener((compoundButton, b) -> {
            // Novice mode forces height 30, distance 30 and return height 20 and locks the three
            // bars while on; switching it off frees the bars but keeps those values.
            if (initialized) {
                ControlStateManager.getInstance().setState(2);
            }
            droneController.setNoviceMode(b);
            if (b) {
                firstDistanceSeekBar.setProgress(30);
                limitDistanceSeek.setProgress(30);
                exposureSeekBar.setProgress(20);
            }
            firstDistanceSeekBar.setClickable(!b);
            firstDistanceSeekBar.setEnabled(!b);
            firstDistanceSeekBar.setFocusable(!b);

            limitDistanceSeek.setClickable(!b);
            limitDistanceSeek.setEnabled(!b);
            limitDistanceSeek.setFocusable(!b);

            exposureSeekBar.setClickable(!b);
            exposureSeekBar.setEnabled(!b);
            exposureSeekBar.setFocusable(!b);
        });
        //遥感开关
        rockerOpenSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if (initialized) {
                ControlStateManager.getInstance().setState(2);
            }
            // autoRotate keeps the choice so later panel changes restore the stick overlay the
            // same way.
            autoRotate = b;
            setOverlayVisible(b, true);
        });
        // The sound switch is disabled; its listener only marks a user change.
        autoPlaySwitch.setEnabled(false);
        autoPlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (initialized) {
                    ControlStateManager.getInstance().setState(2);
                }
            }
        });

        saveSdSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if (initialized) {
                ControlStateManager.getInstance().setState(2);
            }
            // The save-to-card switch decides isConnected, which makes the record and photo
            // messages act on the camera as well.
            isConnected = b;
        });

        //屏幕手势控制
        bizhangSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if (initialized) {
                ControlStateManager.getInstance().setState(2);
            }
            if (b) {
                //打开屏幕手势控制
                if (bizhangPanel != null && bizhangPanel.isActive()) {
                    bizhangPanel.setGestureMode(true);
                    rectView.setLines(true);
                    rectView.setVisibility(View.VISIBLE);
                } else {
                    switchRecognitionMode(0, false);
                }
                bizhangSwitch2.setEnabled(false);
                bizhangTip.setVisibility(View.GONE);
            } else {
                //关闭屏幕手势控制
                if (bizhangPanel != null) {
                    bizhangPanel.stop();
                }
                if (app.getDeviceConfig().getControlType() == 1
                        && !gestureActive && alertPanel != null) {
                    alertPanel.reset();
                }
                rectView.setVisibility(View.GONE);
                bizhangSwitch2.setEnabled(true);
            }
        });

        //图像防抖开关
        recordSwitch.setChecked(app.eisEnabled);

        recordSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if (initialized) {
                ControlStateManager.getInstance().setState(2);
            }
            // Only camera mode 1 with a connected camera writes property 55076, 1 for on and 0 for
            // off; EisUpdateTask runs 300 ms later. A disabled switch shows the unsupported-size
            // toast instead.
            if (app.cameraMode == 1) {
                if (cameraConnection != null) {
                    if (cameraConnection.isConnected() && cameraControl != null) {
                        if (!recordSwitch.isEnabled()) {
                            ToastUtil.show(R.string.current_size_not_support_image_stabilization);
                        } else {
                            setupDetector();
                            int state = b ? 1 : 0;
                            cameraControl.setProperty(55076, state);
                            messageHandler.postDelayed(new EisUpdateTask(this), 300L);
                        }
                    }
                }
            }
        });

        //避障开关
        bizhangSwitch2.setOnCheckedChangeListener((compoundButton, b) -> {
            if (initialized) {
                ControlStateManager.getInstance().setState(2);
            }
            // Obstacle avoidance runs the panel in non-gesture mode or starts recognition mode 3
            // and disables the gesture switch; turning it off stops the panel and frees the
            // gesture switch.
            bizhangEnabled = b;
            if (b) {
                if (bizhangPanel != null && bizhangPanel.isActive()) {
                    bizhangPanel.setGestureMode(false);
                } else {
                    switchRecognitionMode(3, false);
                }
                rectView.setVisibility(View.GONE);
                bizhangSwitch.setEnabled(false);
                droneController.setObstacleAvoidance(true);
            } else {
                if (bizhangPanel != null) {
                    bizhangPanel.stop();
                }
                if (app.getDeviceConfig().getControlType() == 1
                        && !app.getDeviceInfo().supportsEis()
                        && alertPanel != null) {
                    alertPanel.reset();
                }
                rectView.setVisibility(View.GONE);
                bizhangSwitch.setEnabled(true);
                droneController.setObstacleAvoidance(false);
            }
        });
        handModeGroup = rockerPageView.findViewById(R.id.hand_mode);
        followModeGroup = rockerPageView.findViewById(R.id.follow_mode);
        modeRadioGroup = rockerPageView.findViewById(R.id.speed_mode);
        filterRadioGroup = rockerPageView.findViewById(R.id.unit_mode);
        multiModeGroup = rockerPageView.findViewById(R.id.rocker_mode);
        multiRadioGroup = footerView.findViewById(R.id.photo_mode);
        videoModeGroup = footerView.findViewById(R.id.video_mode);
        multiRadioGroup2 = footerView.findViewById(R.id.voice_mode);

        leftModeBtn = rockerPageView.findViewById(R.id.left_mode);
        radioButton2 = rockerPageView.findViewById(R.id.right_mode);
        autoLightRadio = rockerPageView.findViewById(R.id.speed_mode_0);
        radioButton = rockerPageView.findViewById(R.id.speed_mode_1);
        radioButton5 = rockerPageView.findViewById(R.id.speed_mode_2);
        radioButton6 = rockerPageView.findViewById(R.id.unit_gong);
        unitYingBtn = rockerPageView.findViewById(R.id.unit_ying);
        rockerMode0Btn = rockerPageView.findViewById(R.id.rocker_mode_0);
        rockerMode1Btn = rockerPageView.findViewById(R.id.rocker_mode_1);
        rockerMode2Btn = rockerPageView.findViewById(R.id.rocker_mode_2);
        autoRadioButton = rockerPageView.findViewById(R.id.rocker_mode_3);
        cloudyRadio = footerView.findViewById(R.id.photo_mode_0);
        lightRadio4 = footerView.findViewById(R.id.photo_mode_1);
        photoMode2Btn = footerView.findViewById(R.id.photo_mode_2);
        photoMode3Btn = footerView.findViewById(R.id.photo_mode_3);
        modeRadioButton3 = footerView.findViewById(R.id.photo_mode_4);
        modeRadioButton4 = footerView.findViewById(R.id.photo_mode_5);
        videoMode0Btn = footerView.findViewById(R.id.video_mode_0);
        videoMode1Btn = footerView.findViewById(R.id.video_mode_1);
        videoMode2Btn = footerView.findViewById(R.id.video_mode_2);
        voiceMode0Btn = footerView.findViewById(R.id.voice_mode_0);
        voiceMode1Btn = footerView.findViewById(R.id.voice_mode_1);
        voiceMode2Btn = footerView.findViewById(R.id.voice_mode_2);
        voiceMode3Btn = footerView.findViewById(R.id.voice_mode_3);

        DeviceInfo deviceInfo = app.getDeviceInfo();

        if (deviceInfo != null) {
            if (deviceInfo.supportsEis()) {
                recordSwitch.setEnabled(true);
            } else {
                recordSwitch.setEnabled(false);
            }
            String photoMode = deviceInfo.getPhotoCapability();

            String videoMode = deviceInfo.getVideoCapability();

            // For product types 1 and 2 the capability string limits the photo sizes shown: 0 or 1
            // keep two, 2 keeps three, 3 four, 4 five, and unknown values two. Other product types
            // show all six.
            if (photoMode.equals("0")) {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    photoMode2Btn.setVisibility(View.GONE);
                    photoMode3Btn.setVisibility(View.GONE);
                    modeRadioButton3.setVisibility(View.GONE);
                    modeRadioButton4.setVisibility(View.GONE);
                }
            } else if (photoMode.equals("1")) {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    photoMode2Btn.setVisibility(View.GONE);
                    photoMode3Btn.setVisibility(View.GONE);
                    modeRadioButton3.setVisibility(View.GONE);
                    modeRadioButton4.setVisibility(View.GONE);
                }
            } else if (photoMode.equals("2")) {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    photoMode3Btn.setVisibility(View.GONE);
                    modeRadioButton3.setVisibility(View.GONE);
                    modeRadioButton4.setVisibility(View.GONE);
                }
            } else if (photoMode.equals("3")) {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    modeRadioButton3.setVisibility(View.GONE);
                    modeRadioButton4.setVisibility(View.GONE);
                }
            } else if (photoMode.equals("4")) {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    modeRadioButton4.setVisibility(View.GONE);
                }
            } else {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    photoMode2Btn.setVisibility(View.GONE);
                    photoMode3Btn.setVisibility(View.GONE);
                    modeRadioButton3.setVisibility(View.GONE);
                    modeRadioButton4.setVisibility(View.GONE);
                }
            }

            // The saved photo width picks the checked size; an unknown width checks 1920.
            if (app.photoWidth == 1280) {
                cloudyRadio.setChecked(true);
            } else if (app.photoWidth == 1920) {
                lightRadio4.setChecked(true);
            } else if (app.photoWidth == 2560) {
                photoMode2Btn.setChecked(true);
            } else if (app.photoWidth == 3840) {
                photoMode3Btn.setChecked(true);
            } else if (app.photoWidth == 6144) {
                modeRadioButton3.setChecked(true);
            } else if (app.photoWidth == 7680) {
                modeRadioButton4.setChecked(true);
            } else {
                lightRadio4.setChecked(true);
            }

            // Video capability 0 keeps only 1280; 3 keeps all three sizes; every other value keeps
            // 1280 and 1920.
            if (videoMode.equals("0")) {
                videoMode1Btn.setVisibility(View.GONE);
                videoMode2Btn.setVisibility(View.GONE);
            } else if (videoMode.equals("1")) {
                videoMode2Btn.setVisibility(View.GONE);
            } else if (videoMode.equals("2")) {
                videoMode2Btn.setVisibility(View.GONE);
            } else if (!videoMode.equals("3")) {
                videoMode2Btn.setVisibility(View.GONE);
            }

            // A width of 640 checks no button; an unknown width checks 1920.
            if (app.videoWidth != 640) {
                if (app.videoWidth == 1280) {
                    videoMode0Btn.setChecked(true);
                } else if (app.videoWidth == 1920) {
                    videoMode1Btn.setChecked(true);
                } else if (app.videoWidth == 2048) {
                    videoMode2Btn.setChecked(true);
                } else {
                    videoMode1Btn.setChecked(true);
                }
            }
        } else {
            recordSwitch.setEnabled(false);
        }
        //遥感选择
        handModeGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if (initialized) {
                ControlStateManager.getInstance().setState(2);
            }
            // Left and right hand modes set the stick view's layout and are stored as rocker_code
            // 0 and 1.
            if (i == R.id.left_mode) {
                //太空模式
                manualView.setRight(false);
                manualView.setGun(false);
                //开启左手开关

                PrefsUtil.putInt(app.getApplicationContext(), "rocker_code", 0);

            } else if (i == R.id.right_mode) {
                //枪把模式
                manualView.setRight(true);
                manualView.setGun(true);
                //开启右手开关
                PrefsUtil.putInt(app.getApplicationContext(), "rocker_code", 1);
            }
        });

        int rockerSelection = PrefsUtil.getPreferences(app.getApplicationContext())
                .getInt("rocker_code", 0);

        if (rockerSelection == 0) {
            leftModeBtn.setChecked(true);
        } else if (rockerSelection == 1) {
            radioButton2.setChecked(true);
        }
        //跟随模式选择
        followModeGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if (initialized) {
                ControlStateManager.getInstance().setState(2);
            }
            if (i == R.id.body_mode) {
                defaultMode2 = 2;
            } else if (i == R.id.face_mode) {
                defaultMode2 = 1;
            }
        });
        // defaultMode 5 or 7 checks its button; any other value becomes 10. The group's listener
        // is set afterwards, so this check sends nothing.
        if (defaultMode == 5) {
            autoLightRadio.setChecked(true);
        } else if (defaultMode == 7) {
            radioButton.setChecked(true);
        } else {
            defaultMode = 10;
            radioButton5.setChecked(true);
        }
        //速度选择
        modeRadioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if (initialized) {
                ControlStateManager.getInstance().setState(2);
            }
            // The three speed buttons send speeds 5, 7 and 10.
            if (i == R.id.speed_mode_0) {
                droneController.setSpeed(5);
            } else if (i == R.id.speed_mode_1) {
                droneController.setSpeed(7);
            } else if (i == R.id.speed_mode_2) {
                droneController.setSpeed(10);
            }
        });
        //单位选择
        filterRadioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if (initialized) {
                ControlStateManager.getInstance().setState(2);
            }
            if (i == R.id.unit_gong) {
                isImperialUnits = false;
                PrefsUtil.putInt(app.getApplicationContext(), "unit_code", 0);
            } else if (i == R.id.unit_ying) {
                isImperialUnits = true;
                PrefsUtil.putInt(app.getApplicationContext(), "unit_code", 1);
            }

            // A unit change re-applies the stored limits to the bars so their labels redraw in the
            // new unit.
            firstDistanceSeekBar.setProgress(droneController.getLimitSettings().heightLimit);
            limitDistanceSeek.setProgress(droneController.getLimitSettings().distanceLimit);
            exposureSeekBar.setProgress(droneController.getLimitSettings().rthHeight);

            updateDistanceLabels();
        });

        int unitSpn = PrefsUtil.getPreferences(app.getApplicationContext())
                .getInt("unit_code", 0);

        // The saved unit is checked after the listener is set, so it runs and sets
        // isImperialUnits.
        if (unitSpn == 0) {
            radioButton6.setChecked(true);
        } else if (unitSpn == 1) {
            unitYingBtn.setChecked(true);
        }
        //摇杆模式选择
        multiModeGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if (initialized) {
                ControlStateManager.getInstance().setState(2);
            }
            if (i == R.id.rocker_mode_0) {
                applyRockerMode(0);
            } else if (i == R.id.rocker_mode_1) {
                applyRockerMode(1);
            } else if (i == R.id.rocker_mode_2) {
                applyRockerMode(2);
            } else if (i == R.id.rocker_mode_3) {
                applyRockerMode(3);
            }
        });

        int rockerMode = PrefsUtil.getPreferences(app.getApplicationContext())
                .getInt("rocker_mode_code", 0);

        // performClick on the saved button runs the group listener, which applies the mode and
        // stores it again.
        if (rockerMode == 0) {
            rockerMode0Btn.performClick();
        } else if (rockerMode == 1) {
            rockerMode1Btn.performClick();
        } else if (rockerMode == 2) {
            rockerMode2Btn.performClick();
        } else if (rockerMode == 3) {
            autoRadioButton.performClick();
        }

        //拍照选择
        multiRadioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if (initialized) {
                ControlStateManager.getInstance().setState(2);
            }
            // Each photo button sets the app's photo size; no preference is written here.
            if (i == R.id.photo_mode_0) {
                app.photoWidth = 1280;
                app.photoHeight = 720;
            } else if (i == R.id.photo_mode_1) {
                app.photoWidth = 1920;
                app.photoHeight = 1080;
            } else if (i == R.id.photo_mode_2) {
                app.photoWidth = 2560;
                app.photoHeight = 1440;
            } else if (i == R.id.photo_mode_3) {
                app.photoWidth = 3840;
                app.photoHeight = 2160;
            } else if (i == R.id.photo_mode_4) {
                app.photoWidth = 6144;
                app.photoHeight = 3456;
            } else if (i == R.id.photo_mode_5) {
                app.photoWidth = 7680;
                app.photoHeight = 4320;
            }
        });
        //录影选择
        videoModeGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if (initialized) {
                ControlStateManager.getInstance().setState(2);
            }
            if (i == R.id.video_mode_0) {
                app.videoWidth = 1280;
                app.videoHeight = 720;
            } else if (i == R.id.video_mode_1) {
                app.videoWidth = 1920;
                app.videoHeight = 1080;
            } else if (i == R.id.video_mode_2) {
                app.videoWidth = 2048;
                app.videoHeight = 1080;
            }
        });
        //语音提示选择
        int defaultVolSelection = MainApplication.voiceModeFlag ? 1 : 3;

        int volSelection = PrefsUtil.getPreferences(app.getApplicationContext())
                .getInt("voice_code", defaultVolSelection);

        if (volSelection == 0) {
            voiceMode0Btn.setChecked(true);
        } else if (volSelection == 1) {
            voiceMode1Btn.setChecked(true);
        } else if (volSelection == 2) {
            voiceMode2Btn.setChecked(true);
        } else if (volSelection == 3) {
            voiceMode3Btn.setChecked(true);
        }

        multiRadioGroup2.setOnCheckedChangeListener((radioGroup, i) -> {
            if (initialized) {
                ControlStateManager.getInstance().setState(2);
            }
            if (i == R.id.voice_mode_0) {
                ControlStateManager.getInstance().setVoiceMode(0);
                PrefsUtil.putInt(app.getApplicationContext(), "voice_code", 0);
            } else if (i == R.id.voice_mode_1) {
                ControlStateManager.getInstance().setVoiceMode(1);
                PrefsUtil.putInt(app.getApplicationContext(), "voice_code", 1);
            } else if (i == R.id.voice_mode_2) {
                ControlStateManager.getInstance().setVoiceMode(2);
                PrefsUtil.putInt(app.getApplicationContext(), "voice_code", 2);
            } else if (i == R.id.voice_mode_3) {
                ControlStateManager.getInstance().setVoiceMode(3);
                PrefsUtil.putInt(app.getApplicationContext(), "voice_code", 3);
            }
        });

        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initialized = true;
            }
        }, 1000L);
        updateDistanceLabels();

        // Product type 1 hides the limit settings and most stick settings; type 2 hides only the
        // limit settings.
        if (MainApplication.productType == 1) {
            textLimit.setVisibility(View.GONE);
            layoutLimitNewer.setVisibility(View.GONE);
            layoutLimitHeight.setVisibility(View.GONE);
            layoutLimitDis.setVisibility(View.GONE);
            layoutLimitRth.setVisibility(View.GONE);

            pagerTitle2.setVisibility(View.GONE);
            layoutRockerSw.setVisibility(View.GONE);
            layoutRockerSet.setVisibility(View.GONE);
            layoutFollowSet.setVisibility(View.GONE);
            layoutRockerMode.setVisibility(View.GONE);
            layoutSpeed.setVisibility(View.GONE);
            layoutGesture.setVisibility(View.GONE);
        } else if (MainApplication.productType == 2) {
            textLimit.setVisibility(View.GONE);
            layoutLimitNewer.setVisibility(View.GONE);
            layoutLimitHeight.setVisibility(View.GONE);
            layoutLimitDis.setVisibility(View.GONE);
            layoutLimitRth.setVisibility(View.GONE);
        }
    }
    private CameraController cameraModeControl;
    private RadioGroup modeGroup;
    private RadioGroup settingGroup;
    private boolean isRecording1;//是否正在录像中
    private TextView countdownBarText;
    private ConnectionController cameraStreamSource;
    private Runnable progressRunnable;
    private float panOriginX;// 旋转原点坐标
    private float panOriginY;
    private boolean isFlipped;//反转
    private boolean isFilterChanged;// 滤镜
    private int filterIndex;
    public int countdownDuration;

    /**
     * Reads the flag directly; without a camera connection nothing is previewing.
     */
    private boolean isPreviewing() {
        return cameraConnection != null && cameraConnection.isStreamOn;
    }

    // 注册广播
    private void registerActionReceiver() {
        // Registered on the application object in onStart and removed in onStop; the receiver
        // object is kept between the two.
        if (fileUpdateReceiver == null) {
            fileUpdateReceiver = new ActionBroadcastReceiver();
        }
        IntentFilter intentFilter = new IntentFilter("com.lanvaria_device_file_updated");
        intentFilter.addAction("com.lanvaria_format_sdcard");
        intentFilter.addAction("com.lanvaria_language_change");
        intentFilter.addAction("com.lanvaria_device_file_json_updated");

        intentFilter.addAction("com.lanvaria_take_photo");
        intentFilter.addAction("com.lanvaria_take_video");

        intentFilter.addAction("com.lanvaria_time_finish");
        intentFilter.addAction("com.lanvaria_time_finish_video");
        intentFilter.addAction("com.lanvaria_hold");
        intentFilter.addAction("com.lanvaria_rssi");
        MainApplication.getInstance().registerReceiver(fileUpdateReceiver, intentFilter);
    }

    private void deletePanoramaFiles() {
        // Deletes only files in panoDir whose names contain pano_num, the prefix savePanorama
        // passes to createPanoName.
        List<String> list = new LinkedList<String>();
        File file = new File(StoragePaths.panoDir);
        if (file.exists()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                String fileName = files[i].getName();
                if (fileName.contains("pano_num")) {
                    files[i].delete();
                }
            }
        }

    }

    private void resetVideoTransform() {
        // Returns the picture to no rotation, the flip transform, no pan and 1x zoom; double tap
        // and toggleMapView both call it.
        videoView.setRotation(0);//旋转
        videoView.setTransform(0, 1, 0, 0);//翻转
        videoView.setPivot(videoView.getPivotX(), videoView.getPivotY());
        panOriginX = 0f;
        panOriginY = 0f;
        cropOffsetX = 0;
        cropOffsetYFlipped = 0;
        isFlipped = true;
        videoView.setScale(1.f, 1.f);//缩放
        cropHeight = 1.0f;
        zoomLevel = 1.f;
        zoomText.setText("1.0x");
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        // The flag makes the next onFrameAvailable save a frame, so the callback is installed
        // before takePicture is asked for one.
        if (isPreviewing()) {
            if (isRtspMode) {
                ToastUtil.show(getString(R.string.not_supported_in_rtsp_mode));
                return;
            }
            isSnapshotRequested = true;
            setupVideoListener();
            videoView.takePicture();
            ControlStateManager.getInstance().setState(2);
        } else {
            // The hint shows only without a camera and outside a camera switch; otherwise the
            // request is only logged.
            if (!isCameraConnected && !isSwitchingCamera) {
                ToastUtil.showLong(getString(R.string.open_rts_tip));
            } else {
                Logger.debug(logTag, "photo===");
            }
        }
    }

    private void enableCapture() {
        captureEnabled = true;
    }

    void refreshRecordSwitch() {
        // The switch is disabled when the camera offers fewer than two values for property 55076;
        // its checked state follows whether the current value is non-zero.
        int state = cameraControl.getProperty(55076);
        List<Integer> list = cameraControl.getSupportedPropertyValues(55076);
        if (list != null && list.size() > 1) {
        } else {
          if(recordSwitch!=null){
              recordSwitch.setEnabled(false);
          }
        }
        boolean bool = false;
        if (state != 0) {
            bool = true;
        }
      if(recordSwitch!=null){
          recordSwitch.setChecked(bool);
      }
    }

    private void loadTrimPositions() {
        // Without trim saving every trim starts at 128; with it, the third and fourth views both
        // read trim4.
        SharedPreferences sp = PrefsUtil.getPreferences(getContext());
        if (app.isTrimSaveEnabled()) {
            Logger.debug(logTag, "trim1 = " + sp.getInt("trim1", 128));
            Logger.debug(logTag, "trim2 = " + sp.getInt("trim2", 128));
            Logger.debug(logTag, "trim3 = " + sp.getInt("trim4", 128));

            trim1View.setPosition(sp.getInt("trim1", 128));
            trim2View.setPosition(sp.getInt("trim2", 128));
            microTrimView.setPosition(sp.getInt("trim4", 128));
            trim4View.setPosition(sp.getInt("trim4", 128));
        } else {
            trim1View.setPosition(128);
            trim2View.setPosition(128);
            microTrimView.setPosition(128);
            trim4View.setPosition(128);
        }

    }

    private void toggleMotionMode() {
        // The display rotation is read first; motion messages use it to decide whether channel 2
        // is inverted.
        mode = ((WindowManager) getActivity()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        // motionModeActive true means tilt is off: this branch greys the motion view and binds its
        // callback. The other branch turns tilt off and centres the active stick and channels 1
        // and 2 at 128.
        if (motionModeActive) {
            motionView.setGrayFlagr(true);
            motionModeActive = false;
            bindMotionCallback();
            manualView.setMotionModeN(true);
        } else {
            motionModeActive = true;
            if (!app.isRightHandMode()) {
                manualView.setLeftRudderPoint(new Point(128, 128));
            } else {
                manualView.setRightRudderPoint(new Point(128, 128));
            }
            droneController.setChannel1(128);
            droneController.setChannel2(128);
            resetMotionState();
        }
    }

    private void showCalibrationDialog() {
        // The dialog is made once and reused; show is skipped while it is already showing.
        if (caliMagDialog == null) {
            caliMagDialog = CaliMagDialog.newInstance();
        }
        if (false== caliMagDialog.isDialogShowing()) {
            caliMagDialog.show(getActivity().getSupportFragmentManager(), "calibration");
        }
    }

    private void showFilterDialog() {
        // Filters are offered only with surface recording on; the chosen index goes to the video
        // view and is reused by startPreview.
        if (MainApplication.useSurfaceRecord) {
            isFilterChanged = !isFilterChanged;
            new FilterDialog(getActivity(), filterIndex, new ResultCallback() {
                @Override
                public void onResult(Object obejct) {
                    filterIndex = (int) obejct;
                    int fliter = filterIndex;
                    videoView.setFilter(filterIndex);
                }
            }).show();
        }

    }

    private void showHoldModeDialog() {
        // Made once. Position 0 sends fly mode 2, 1 sends 4 and 2 sends 1.
        if (holdModeDialog == null) {
            holdModeDialog = new OptionDialog(getActivity(), new OptionDialog.OnOptionSelectedListener() {
                @Override
                public void onSelected(int position, int value) {
                    ControlStateManager.getInstance().setState(2);
                    if (0 == position) {//定高
                        droneController.setFlyMode((byte) 2);
                    } else if (1 == position) {//定点GPS
                        droneController.setFlyMode((byte) 4);
                    } else if (2 == position) {//GPS
                        droneController.setFlyMode((byte) 1);
                    }
                }
            }, -1);
        }

        holdModeDialog.setSelectedIndex(-1);
        holdModeDialog.showOptions(2,
                getString(R.string.althold),
                getString(R.string.gps_gps_mode),
                getString(R.string.change_hold_mode),
                getString(R.string.gps_control));
    }

    private void showRecordingProgress() {
        playIcon.setVisibility(View.VISIBLE);
        playTimeText.setVisibility(View.VISIBLE);
        // The record clock starts from now. With a song chosen, the bar's max is the song length
        // in seconds while the timer runs for countdownDuration, which setMusicSelected may have
        // shortened by 15 seconds; the song plays from its uri.
        recordStartTime = SystemClock.uptimeMillis();
        messageHandler.post(progressRunnable);
        if(filterMode) {
            countdownBar.setMax(currentSong.getDuration() / 1000);
            String timeStr = TimeFormatter.formatSeconds(countdownDuration / 1000);
            countdownLabel.setText("" + timeStr);
            countdownValue.setText("00:00");
            countdownBar.setProgress(0);
            startCountdown();
            MusicPlayer.getInstance().play(getActivity(), currentSong.uri);
        }

    }

    private void refreshPreviewState() {
        if (cameraConnection == null || !cameraConnection.isConnected()) {
            return;
        }
        // Without property 55280, the preview stops unless property 55044 is supported, and a
        // worker thread sets state 1 when the camera's mode query fails.
        if (!cameraControl.isPropertySupported(55280)) {
            if (!cameraControl.isPropertySupported(55044)) {
                stopPreview();
            }
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!cameraModeControl.query()) {
                        bitrateIndex = 1;
                    }
                }
            });
            thread.start();
        }
    }

    // 启动预览
    final void startPreview() {

        // Callable from any thread. It returns early without a surface, connection, stream source,
        // session or preview support, or when already streaming. UI changes go through
        // runOnUiThread.
        Logger.debug(logTag,"start startPreview hasInitSurface="+hasInitSurface);
        if(!hasInitSurface){
            return;
        }
        if (cameraConnection == null) {
            return;
        }
        if (!cameraConnection.isConnected()) {
            return;
        }
        if (cameraStreamSource == null) {
            Logger.debug(logTag,"null point");
            return;
        }
        if (cameraControl == null) {
            return;
        }
        if (cameraConnection.isStreamOn) {
            return;
        }

        // 判断是否支持预览模式
        boolean isSupportPreview = cameraControl.isSupportPreview();
        Logger.debug(logTag,"start startPreview isSupportPreview="+isSupportPreview);
        if (isSupportPreview == false) {
            return;
        }
        setupDetector();

        if (MediaConstants.dumpTransportStream) {
            // 创建
            String dumpPath = Environment.getExternalStorageDirectory().toString() + "/MobileCam/Resoure/Raw/";
            DirectoryUtil.makeDirs(dumpPath);
            try {
                ICatchPancamConfig.getInstance().enableDumpTransportStream(true, dumpPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Cache times from 1 to 199 ms are raised to 200, and 0 stays 0; Android 10 (Q) and later
        // always use 0.
        int maxDelay = cameraControl.getPreviewCacheTime();
        if (maxDelay > 0 && maxDelay < 200) {
            maxDelay = 200;//小于200设置为200
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            maxDelay = 0;
        }
        Logger.debug(logTag, "setPreviewCacheParam cacheTime:" + maxDelay);
        ICatchPancamConfig.getInstance().setPreviewCacheParam(maxDelay, 500);

        // The camera the settings' index names (0 front, 1 rear) streams.
        cameraControl.setProperty(CameraSession.PROP_CAMERA, app.getDeviceSettings().getCameraIndex());
        ICatchStreamParam streamParam = buildStreamParam();
        Tristate retValue = Tristate.NORMAL;
        // Panorama mode streams through the connection controller directly; otherwise the
        // streaming helper draws into the detector view.
        if (MediaConstants.panoramaMode) {
            com.lanvaria.gpskai.icatch.utils.PanoramaConfig.setImageSize(streamParam.getWidth(), streamParam.getHeight());
            retValue = cameraStreamSource.start(streamParam);
            Logger.debug(logTag,"panoramaPreviewPlayback.start");
        } else {
            streamingController.setDisplayView(alertPanel);
            retValue = streamingController.startStream(streamParam, false);
        }

        // On success the size comes from the helper, then from the camera's current video format
        // when it reports one.
        if (retValue == Tristate.NORMAL) {
            cameraConnection.isStreamOn = true;
            videoWidth = streamingController.getVideoWidth();
            videoHeight = streamingController.getVideoHeight();
            if (null != cameraControl) {
                ICatchVideoFormat  currentVideoFomat = cameraControl.getCurrentVideoFormat();
                if (null != currentVideoFomat) {
                    videoWidth = currentVideoFomat.getVideoW();
                    videoHeight = currentVideoFomat.getVideoH();
                }
            }
        } else {
          cameraConnection.isStreamOn = false;
        }
        previewMode = cameraModeControl.getPreviewMode();
        Logger.debug(logTag, "dataHeight= " + videoHeight + " ," + "dataWidth= " + videoWidth);
        alertPanel.setFrameSize(videoWidth, videoHeight);

        StreamInfo streamInfo= streamingController.getStreamInfo();
        if(null != streamInfo){
            ICatchVideoFormat videoFomat =streamInfo.getVideoFormat();
            if(null != videoFomat){
                videoView.setVideoSize(videoFomat.getVideoW(), videoFomat.getVideoH());
            }
        }
        // Mode 0 clears the flip, and the chosen filter and the 30 fps rate carry over into each
        // new stream.
        videoView.setMode(0);
        videoView.setFilter(filterIndex);
        int framrate = app.getDeviceSettings().getFrameRateIndex();
        videoView.setFrameRate(getDefaultProgress(framrate));

        Logger.debug(logTag, "end startPreview retValue="+retValue);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A black background replaces the controller picture while the stream shows.
                    backgroundCtrlView.setImageResource(R.color.black);
                }
            });
        }
    }



    private void startRecording() {
        // The MediaSurface recorder is created once and reused. A call while it is recording does
        // nothing.
        if (recorder == null) {
            recorder = new MediaSurface(getContext());
            recorder.setRecordCallback(new RecordCallback() {
                @Override
                public void onError() {
                    getActivity().runOnUiThread(() -> {
                        String message = getString(R.string.record_fail);
                        int hasPermission = ContextCompat.checkSelfPermission(app,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                            message += "--";
                            message += getString(R.string.request_sdcard_permission);
                        }
                        ToastUtil.showLong(message);
                    });
                }
                @Override
                public void onCompletion(String path) {
                    // With a song chosen, the finished file is mixed one second later through
                    // message MSG_MUSIC_REC; otherwise it is scanned as video/mp4.
                    if (filterMode && currentSong != null && (currentSong.getPath() != null)) {
                        currentFilePath = path;
                        messageHandler.removeMessages(MSG_MUSIC_REC);
                        messageHandler.sendEmptyMessageDelayed(MSG_MUSIC_REC, 1000);
                    } else {
                        FileShareUtil.scanFile(app.getApplicationContext(), new File(path), "video/mp4");
                    }
                }
            });
        }
        if (recorder == null || recorder.isRecording()) {
            return;
        }
        isRecording1 = true;
        isRecording = true;
        LocalRecording.INSTANCE.setState(new ActiveRecordingState());
        frameCount = 0;
        // A fresh REC_t path with the current time in milliseconds names each recording.
        currentFilePath = StoragePaths.videoDir + "/REC_t" + System.currentTimeMillis() + ".mp4";
        Logger.debug(logTag,"startRecording-videoWidthSave= "+app.videoWidthSave+" ," +
                "videoHeightSave= "+app.videoHeightSave);
        // Size comes from the application's saved values, not from the preview's videoWidth and
        // videoHeight.
        // the video view's frames reach the recorder through the frame callback
        setupVideoListener();
        // fpsCount is the frame rate buildStreamParam took from the last stream.
        recorder.startRecording(app.videoWidthSave,
                app.videoHeightSave, 12441600, currentFilePath,
                fpsCount);
        showRecordingProgress();
    }

    private void startCountdown() {

        // The timer is made once per countdown; cancelCountdown sets it to null so the next
        // recording gets a new one with the current duration.
        if (progressTimer == null) {
            progressTimer = new RecordCountdownTimer(countdownDuration, 1000L);
        }
        countdownBar.setVisibility(View.VISIBLE);
        countdownLabel.setVisibility(View.VISIBLE);
        countdownValue.setVisibility(View.VISIBLE);

        elapsedSeconds = 0;
        progressOffset = 0;

        progressTimer.start();
    }

    private void stopPreview() {
        // Needs both a connection and a helper. The helper is also stopped when isStreamOn is
        // already false but it still reports streaming.
        if (cameraConnection != null && streamingController != null) {
            if (MediaConstants.dumpTransportStream) {
                ICatchPancamConfig.getInstance().disableDumpTransportStream(true);
            }
            if (MediaConstants.panoramaMode) {
                if (cameraStreamSource != null
                        && cameraConnection.isStreamOn) {
                    cameraConnection.isStreamOn = false;
                    cameraStreamSource.stop();
                    Logger.debug(logTag,"panoramaPreviewPlayback.stop");
                }
            } else {
                if (cameraConnection.isStreamOn) {
                    cameraConnection.isStreamOn = false;
                    streamingController.stopStream();
                } else if (streamingController.isStreaming()) {
                    streamingController.stopStream();
                }
            }
            videoView.setRealtime(false);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The controller picture that startPreview replaced with black comes back,
                        // chosen by product type and style.
                        if (MainApplication.productType == 0) {
                            if (MainApplication.controllerStyle == 0) {
                                backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_0);
                            } else if (MainApplication.controllerStyle == 1) {
                                backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_1);
                            } else if (MainApplication.controllerStyle == 2) {
                                backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_2);
                            } else if (MainApplication.controllerStyle == 3) {
                                backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_3);
                            }
                        } else if (MainApplication.productType == 1) {
                            backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_xil);

                        } else if (MainApplication.productType == 2) {
                            backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_csj);

                        } else if (MainApplication.productType == 3) {
                            backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_kai);

                        }
                    }
                });
            }
        }
    }

    private void stopRecorder() {//停止recorder
        // Only acts while the helper recorder is started. A chosen song is mixed one second later;
        // otherwise the file is scanned as video/mp4.
        if (isRecorderStarted) {
            videoView.setRecordState(isRecording1);
            recordHelper.stop();
            isRecorderStarted = false;
            if (filterMode && currentSong != null && currentSong.getPath() != null) {
                messageHandler.removeMessages(MSG_MUSIC_REC);
                messageHandler.sendEmptyMessageDelayed(MSG_MUSIC_REC, 1000);
            } else {
                FileShareUtil.scanFile(app.getApplicationContext(), new File(currentFilePath), "video/mp4");
            }
        }
    }

    public void stopRecording() {
        // Stops and releases the MediaSurface recorder, marks local recording idle, and clears the
        // record clock and music countdown.
        if (recorder != null) {
            recorder.stopRecording();
        }
        isRecording1 = false;
        isRecording = false;
        LocalRecording.INSTANCE.setState(new IdleRecordingState());
        if (recorder != null) {
            recorder.release();
        }
        resetRecordingState();
    }

    private void resetPanorama() {
        // Abandons a panorama: shot count, running flag and list are cleared, the strip hides, and
        // OpenCvHelper.reset runs.
        this.panoramaCount = 0;
        this.captureRequested = false;
        this.fileList.clear();
        this.fileRecyclerView.setVisibility(View.GONE);
        this.emptyHintText.setVisibility(View.GONE);
        OpenCvHelper.reset();
    }
    private RecordController cameraPlaybackControl;
    private SettingsController cameraVideoControl;
    private SeekBar secondarySeekBar;
    private RadioGroup optionRadioGroup;
    private boolean settingsVisible;
    private boolean viewCreated;
    private ViewPager settingsPager;
    private PagerTabStrip settingsTabStrip;
    private PagerSettingAdapter settingsAdapter;
    private SwitchButton firstSwitch;
    private SwitchButton secondSwitch;
    private SwitchButton thirdSwitch;
    private SwitchButton fourthSwitch;
    private FwUpdateController cameraEventRegistrar;
    int maxSlots;
    int pageSelected;
    int panoramaHeight;
    private boolean isSoundOn;
    private int videoWidth2;
    private int videoHeight2;
    private int fps;
    private String codec;

    private void mergePanoramaPicture() {
        // Without a stitcher there is nothing to merge, so only the shot files are deleted.
        if (this.panoramaMerger == null) {
            deletePanoramaFiles();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.info(VideoIcatchFragment.this.logTag, "全景 线程-MergePicture: " + Thread.currentThread().getName() + "-" + Thread.currentThread().getId());
                String name = AppUtil.createPhotoName();
                String path = StoragePaths.photoDir + File.separator + name;
                // The stitcher receives the layout values from the panorama dialog (pageSelected,
                // panoramaHeight) and maxSlots. On success the result is thumbnailed, saved,
                // scanned and the strip cleared; on failure the shots are deleted.
                // OpenCvHelper.release runs on both paths.
                Bitmap bitmap = VideoIcatchFragment.this.panoramaMerger.stitch(VideoIcatchFragment.this.app.getApplicationContext(), path, name, VideoIcatchFragment.this.pageSelected, VideoIcatchFragment.this.panoramaHeight, VideoIcatchFragment.this.maxSlots);
                if (bitmap != null) {
                    VideoIcatchFragment.this.thumbnailBitmap = BitmapUtil.scale(bitmap.copy(Bitmap.Config.RGB_565, true), 256.0f, 144.0f, false);
                    AppUtil.saveBitmap(bitmap, path, 100);
                    FileShareUtil.scanFile(VideoIcatchFragment.this.app.getApplicationContext(), new File(path), "image/jpeg");
                    bitmap.recycle();
                    Logger.info(VideoIcatchFragment.this.logTag, "全景 MergePicture-拍照保存成功: ");
                    VideoIcatchFragment.this.messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(VideoIcatchFragment.this.getString(R.string.save_success));
                            VideoIcatchFragment.this.fileRecyclerView.setVisibility(View.GONE);
                            VideoIcatchFragment.this.emptyHintText.setVisibility(View.GONE);
                            VideoIcatchFragment.this.fileList.clear();
                            VideoIcatchFragment.this.thumbAdapter.setData(VideoIcatchFragment.this.fileList);
                            VideoIcatchFragment.this.thumbAdapter.notifyDataSetChanged();
                            VideoIcatchFragment.this.deletePanoramaFiles();
                            VideoIcatchFragment.this.messageHandler.sendEmptyMessage(2569);
                        }
                    });
                    OpenCvHelper.release();
                    VideoIcatchFragment.this.panoramaCount = 0;
                    return;
                }
                Logger.info(VideoIcatchFragment.this.logTag, "全景 MergePicture-拍照合成失败: ");
                VideoIcatchFragment.this.deletePanoramaFiles();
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
        // The record mode is refreshed from the device settings; without settings only an error is
        // logged.
        DeviceSettingInfo info = app.getDeviceSettingInfo();
        if (info != null) {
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
            // The map moves between the bottom bar and the full-screen container; the video
            // transform resets first.
            this.resetVideoTransform();
            this.waypointLayout.setVisibility(View.GONE);
            this.isMapExpanded = !this.isMapExpanded;
            if (this.isMapExpanded) {
                this.mapView.setFollowMode(false);
                this.mapView.pauseMap();
                // A view must leave its current parent before addView accepts it, so it is removed
                // first.
                ViewGroup parent = (ViewGroup) this.mapContainer.getParent();
                if (parent != null) {
                    parent.removeView(this.mapContainer);
                }
                this.fullscreenContainer.addView(this.mapContainer, 0);
                this.fullscreenContainer.setAnimation(AnimationUtils
                        .loadAnimation(this.getContext(), R.anim.left_bottom_scale_in));
                this.fullscreenContainer.setVisibility(View.VISIBLE);
                controlPanelLayout.setVisibility(View.VISIBLE);
                bottomBar2.setVisibility(View.INVISIBLE);
                this.modeButton.setVisibility(View.INVISIBLE);
                this.shareTextureView.setVisibility(View.VISIBLE);
                if (!this.isPreviewing()) {
                    if (MainApplication.productType == 0) {
                        if (MainApplication.controllerStyle == 0) {
                            this.controlBackgroundButton.setBackgroundResource(R.mipmap.bg_background_ctrl_0);
                        } else if (MainApplication.controllerStyle == 1) {
                            this.controlBackgroundButton.setBackgroundResource(R.mipmap.bg_background_ctrl_1);
                        } else if (MainApplication.controllerStyle == 2) {
                            this.controlBackgroundButton.setBackgroundResource(R.mipmap.bg_background_ctrl_2);
                        } else if (MainApplication.controllerStyle == 3) {
                            this.controlBackgroundButton.setBackgroundResource(R.mipmap.bg_background_ctrl_3);
                        }
                    } else if (MainApplication.productType == 1) {
                        this.controlBackgroundButton.setBackgroundResource(R.mipmap.bg_background_ctrl_xil);
                    } else if (MainApplication.productType == 2) {
                        this.controlBackgroundButton.setBackgroundResource(R.mipmap.bg_background_ctrl_csj);
                    } else if (MainApplication.productType == 3) {
                        this.controlBackgroundButton.setBackgroundResource(R.mipmap.bg_background_ctrl_kai);
                    }
                }
                this.mapView.resumeMap();
                this.mapView.setMyLocationConfiguration(false);
            } else {
                // Collapsing moves the map back only when the exit animation ends, while the
                // container hides at once.
                Animation animation = AnimationUtils
                        .loadAnimation(this.getContext(), R.anim.left_bottom_scale_out);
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
                        if (MainApplication.showCtrlButton) {
                            VideoIcatchFragment.this.modeButton.setVisibility(View.VISIBLE);
                        } else {
                            VideoIcatchFragment.this.modeButton.setVisibility(View.INVISIBLE);
                        }
                        VideoIcatchFragment.this.shareTextureView.setVisibility(View.GONE);
                        VideoIcatchFragment.this.controlBackgroundButton.setBackgroundColor(0);
                        VideoIcatchFragment.this.controlBackgroundButton.getBackground().setAlpha(0);
                        VideoIcatchFragment.this.mapView.resumeMap();
                        VideoIcatchFragment.this.mapView.setMyLocationConfiguration(true);
                        VideoIcatchFragment.this.videoView.invalidate();
                        VideoIcatchFragment.this.videoView.setDisplaySize((int) MainApplication.screenWidth, (int) MainApplication.screenHeight);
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

    private void updateDistanceLabels() {
        // Values below 15 show as 15; imperial multiplies by 3.28 and truncates, so progress 30
        // shows 98ft.
        double altitude = (double) this.firstDistanceSeekBar.getProgress();
        double distance = (double) this.limitDistanceSeek.getProgress();
        double speed = (double) this.exposureSeekBar.getProgress();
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
        this.distanceTextH.setText((int) altitude + unit);
        this.distanceTextI.setText((int) distance + unit);
        this.bitrateText.setText((int) speed + unit);
    }

    private synchronized void registerCameraEvents() {
        // Synchronized, and isSoundOn records that the twelve event ids are registered, so a
        // second call adds nothing until disableMotionControl clears it.
        if (this.cameraConnection != null && this.cameraConnection.isConnected() && !this.isSoundOn && this.cameraEventRegistrar != null) {
            this.cameraEventRegistrar.addEventListener(17);
            this.cameraEventRegistrar.addEventListener(36);
            this.cameraEventRegistrar.addEventListener(35);
            this.cameraEventRegistrar.addEventListener(82);
            this.cameraEventRegistrar.addEventListener(34);
            this.cameraEventRegistrar.addEventListener(1);
            this.cameraEventRegistrar.addEventListener(33);
            this.cameraEventRegistrar.addEventListener(74);
            this.cameraEventRegistrar.addEventListener(81);
            this.cameraEventRegistrar.addEventListener(20481);
            this.cameraEventRegistrar.addEventListener(14081);
            this.cameraEventRegistrar.addEventListener(103);
            this.isSoundOn = true;
        }
    }

    private ICatchStreamParam buildStreamParam() {
        StreamFormat videoInfo;
        // DIRECT cameras use the fields here with a fixed 5,000,000 bit rate; others parse the
        // camera's stream URL.
        if (this.cameraConnection.getCameraType() == CameraType.DIRECT) {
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
        // A missing format falls back to H264 1280 by 720 and returns before fpsCount changes. An
        // unknown codec also falls back, but still sets fpsCount to the parsed rate.
        if (videoInfo == null) {
            return new ICatchH264StreamParam(1280, 720, this.fpsCount);
        } else if (videoInfo.codecType.equals("MJPG")) {
            streamParam = new ICatchJPEGStreamParam(videoInfo.width, videoInfo.height, videoInfo.frameRate, videoInfo.bitRate);
        } else if (videoInfo.codecType.equals("H264")) {
            streamParam = new ICatchH264StreamParam(videoInfo.width, videoInfo.height, videoInfo.frameRate, videoInfo.bitRate);
        } else {
            streamParam = new ICatchH264StreamParam(1280, 720, this.fpsCount);
        }
        this.fpsCount = videoInfo.frameRate;
        return streamParam;
    }

    private void resetRecordingState() {
        // Hides the record dot and clock, zeroes the counters and stops the clock; with a song
        // chosen it also cancels the countdown and starts a media scan.
        this.playIcon.setVisibility(View.GONE);
        this.playTimeText.setVisibility(View.GONE);
        this.elapsedSeconds = 0;
        this.progressOffset = 0.0F;
        this.recordSeconds = 0;
        this.recordTime = 0.0F;
        this.playTimeText.setText("00:00");
        this.messageHandler.removeCallbacks(this.progressRunnable);
        if (this.filterMode) {
            this.cancelCountdown();
            MediaScanner.getInstance().scan(this.getActivity());
        }
    }

    private void initMenuIcons() {
        // Builds the round menu icons. Product types 0 and 3 show vision items the device supports
        // and a placeholder for the rest; type 1 shows placeholders; type 2 a fixed set.
        this.avatarImage = this.rootView.findViewById(R.id.circle_image_view);
        this.floatingMenuButton = this.avatarImage;
        this.avatarImage.setOuterIcon(0, this.getResources().getDrawable(R.mipmap.btn_gps_follow));
        this.avatarImage.setOuterIcon(1, this.getResources().getDrawable(R.mipmap.btn_gps_circle));
        this.avatarImage.setOuterIcon(2, this.getResources().getDrawable(R.mipmap.btn_gps_waypoint));
        this.avatarImage.setOuterIcon(4, this.getResources().getDrawable(R.mipmap.btn_rocker));
        this.avatarImage.setOuterIcon(5, this.getResources().getDrawable(R.mipmap.btn_nohead));
        this.avatarImage.setInnerIcon(0, this.getResources().getDrawable(R.mipmap.btn_not_ui));
        this.avatarImage.setInnerIcon(1, this.getResources().getDrawable(R.mipmap.btn_vr));
        this.avatarImage.setInnerIcon(2, this.getResources().getDrawable(R.mipmap.btn_qiehuan));
        this.avatarImage.setInnerIcon(3, this.getResources().getDrawable(R.mipmap.btn_pano));

        if (MainApplication.productType == 0 || MainApplication.productType == 3) {
            if (this.app.getDeviceInfo().supportsObstacleAvoidance()) {
                this.avatarImage.setOuterIcon(3, this.getResources().getDrawable(R.mipmap.ic_more_vision_obstacle));
            } else {
                this.avatarImage.setOuterIcon(3, this.getResources().getDrawable(R.mipmap.ic_add_dev));
            }
            if (this.app.getDeviceInfo().supportsVideoFollow()) {
                this.avatarImage.setOuterIcon(6, this.getResources().getDrawable(R.mipmap.btn_video_follow));
            } else {
                this.avatarImage.setOuterIcon(6, this.getResources().getDrawable(R.mipmap.ic_add_dev));
            }
            if (this.app.getDeviceInfo().supportsPalmControl()) {
                this.avatarImage.setOuterIcon(7, this.getResources().getDrawable(R.mipmap.btn_plam_control));
            } else {
                this.avatarImage.setOuterIcon(7, this.getResources().getDrawable(R.mipmap.ic_add_dev));
            }
        } else if (MainApplication.productType == 1) {
            this.avatarImage.setOuterIcon(3, this.getResources().getDrawable(R.mipmap.ic_add_dev));
            this.avatarImage.setOuterIcon(6, this.getResources().getDrawable(R.mipmap.ic_add_dev));
            this.avatarImage.setOuterIcon(7, this.getResources().getDrawable(R.mipmap.ic_add_dev));
        } else if (MainApplication.productType == 2) {
            this.avatarImage.setOuterIcon(3, this.getResources().getDrawable(R.mipmap.ic_add_dev));
            this.avatarImage.setOuterIcon(6, this.getResources().getDrawable(R.mipmap.btn_video_follow));
            this.avatarImage.setOuterIcon(7, this.getResources().getDrawable(R.mipmap.btn_plam_control));
        }
        this.avatarImage.setOnMenuClickListener(this.menuActionListener);
    }

    private void initCamera() {
        // Takes every controller from the current device. Without a device or connection the
        // fields keep their previous values.
        this.cameraConnection = CameraManager.getInstance().getCurrentDevice();
        if (this.cameraConnection != null) {
            if (this.cameraConnection.isConnected()) {
                this.cameraStreamSource = this.cameraConnection.getConnectionController();
                this.connectionController = this.cameraStreamSource;
                this.streamingController = new StreamingHelper(this.cameraStreamSource);
                this.fileOperation = this.cameraConnection.getFileOperation();
                this.cameraControl = this.cameraConnection.getCameraSession();
                this.cameraModeControl = this.cameraConnection.getCameraController();
                this.cameraPlaybackControl = this.cameraConnection.getRecordController();
                this.cameraVideoControl = this.cameraConnection.getSettingsController();
                this.cameraRecordControl = this.cameraConnection.getMediaState();
                this.cameraSettings = new CameraSettingsManager(this.cameraControl);
                // With property 55280 supported, zoom starts at 1.
                if (this.cameraControl.isPropertySupported(55280)) {
                    this.cameraControl.setZoomRatio(1);
                }

                Logger.info(this.logTag, "IcatchTest cameraProperties.getMaxZoomRatio() =" + this.cameraControl.getMaxZoomRatio());

                // The event registrar is handed messageHandler, so camera events arrive as the
                // EVENT_ codes in its switch.
                this.cameraEventRegistrar = new FwUpdateController(this.messageHandler);
                registerCameraEvents();
                ((MainActivity) this.getActivity()).setPreviewActive(true);
                this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoIcatchFragment.this.refreshPreviewState();
                        VideoIcatchFragment.this.refreshSettingControls();
                        VideoIcatchFragment.this.refreshRecordSwitch();
                    }
                });
                // initPreviewMode then tells the camera which preview mode to use.
                this.initPreviewMode();
            }
        }
    }
	private LinearLayout infoLayout;
	private View contentView;
	private View settingView;
	private SwitchButton settingSwitch;
	SwitchButton optionSwitch;
	private LinearLayout bottomPanel2;
	private float scaleFactor = MainApplication.screenWidth / 1280;

	private void setupTracker() {
		// Creates the tracking panel once; its callbacks post to the UI thread to draw rectangles.
		if (bizhangPanel == null) {
			bizhangPanel = new ControlPadView(app.getApplicationContext(), app.getDeviceConfig().getControlType());
			bizhangPanel.setOnTrackListener(new ControlPadView.OnTrackListener() {
				@Override
				public void onTargetRect(final Rect rect) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							rectView.setValue(rect);
							((MainActivity) getActivity()).updateTrackRect(rect, bizhangPanel.getTrackMode(), true, true, !bizhangPanel.isManual(), videoView.getWidth(), videoView.getHeight());
						}
					});
				}

				@Override
				public void onTargetRects(final List<Rect> rects) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							rectView.setRects(rects, "R");
						}
					});
				}

				@Override
				public void onTargetLost() {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							rectView.clear();
						}
					});
				}

				@Override
				public void onTrackingChanged(boolean state) {
					Message msg = new Message();
					msg.what = MSG_TOUCH_ACTION;
					if (state) {
						// a lost-tracking report still queued must not hide the panel now
						messageHandler.removeMessages(MSG_TOUCH_ACTION);
						if (infoLayout.getVisibility() != View.VISIBLE) {
							isPanelVisible = true;
							msg.arg1 = 1;
							messageHandler.removeMessages(MSG_TOUCH_ACTION);
							messageHandler.sendMessage(msg);
						}
						// Cap the level at 128 while tracking
						if ((droneController.getChannel3() & 0xff) > 128) {
							droneController.setChannel3(128);
						}
						droneController.setTracking(true);
					} else {
						// Losing the target hides the tip after four seconds; a new lock within
						// that time removes the pending hide.
						msg.arg1 = 2;
						messageHandler.sendMessageDelayed(msg, 4000);
						droneController.setTracking(false);
					}
				}
			});
		}
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rectView.getLayoutParams();
		// In portrait the rectangle view matches the surface height; in landscape it fills the
		// parent (-1 is MATCH_PARENT).
		if (bottomBarShown) {
			params.width = -1;
			params.height = videoView.getSurfaceHeight();
			rectView.setLayoutParams(params);
		} else {
			params.width = -1;
			params.height = -1;
			rectView.setLayoutParams(params);
		}
		// Scale factors map video pixels to surface pixels: a 1920 px surface over a 1280 px video
		// gives 1.5.
		scaleFactor = (float) videoView.getSurfaceWidth() / videoWidth;
		scaleY = (float) videoView.getSurfaceHeight() / videoHeight;
		bizhangPanel.setScale(scaleFactor, scaleY);
		bizhangPanel.setFrameSize(videoWidth, videoHeight);
	}

	private void setupDetector() {
		// Creates the detector view once. Its callback gets each decoded frame as bytes and serves
		// capture, tracking and display in that order.
		if (alertPanel == null) {
			alertPanel = new GestureListenerView(app.getApplicationContext());
			alertPanel.setDetectorCallBack(new DetectorCallback() {
				@Override
				public void onDetected(Object data) {
					final byte[] buffer = (byte[]) data;
					// A pending capture saves a photo from the current frame on a worker thread
					if ((isMapExpanded || captureRequested) && captureEnabled) {
						captureEnabled = false;
						final byte[] frameCopy = new byte[buffer.length];
						System.arraycopy(buffer, 0, frameCopy, 0, buffer.length);
						new Thread(new Runnable() {
							@Override
							public void run() {
								Logger.info(logTag, " 拍照 onBuffer");
								String fileName = AppUtil.createPhotoName();
								String imagePath = StoragePaths.photoDir + File.separator + fileName;
								// With a panorama running the frame goes to savePanorama;
								// otherwise it is thumbnailed and saved cropped to the front size.
								Bitmap bitmap = BitmapConverter.getInstance().toBitmap(frameCopy, videoWidth, videoHeight);
								if (captureRequested) {
									savePanorama(bitmap);
								} else {
									thumbnailBitmap = BitmapUtil.scale(bitmap, 256.0F, 144.0F, false);
									Bitmap pngBitmap = ImageTransform.transform(bitmap, app.frontWidth, app.frontHeight, -cropOffsetX, -cropOffsetYFlipped, (int) cropWidth, cropHeight, null, false);
									messageHandler.sendEmptyMessage(2569);
									if (AppUtil.saveBitmap(pngBitmap, imagePath, 99) && !pngBitmap.isRecycled()) {
										pngBitmap.recycle();
									}
									System.gc();
									FileShareUtil.scanFile(app.getApplicationContext(), new File(imagePath), "image/jpeg");
								}
							}
						}).start();
					}

					if (bizhangPanel != null) {
						// The tracker gets its own copy, so it never shares the callback's array.
						final byte[] frameCopy = new byte[buffer.length];
						System.arraycopy(buffer, 0, frameCopy, 0, buffer.length);
						bizhangPanel.updateFrame(frameCopy);
					}
					// With a tracker and watermark on, frames go to the tracker; in every other
					// case the frame is converted and shown directly.
					if (objectTracker != null) {
						if (isWatermarkEnabled) {
							byte[] frameCopy = new byte[buffer.length];
							System.arraycopy(buffer, 0, frameCopy, 0, buffer.length);
							objectTracker.process(frameCopy);
						} else {
							Bitmap bitmap = BitmapConverter.getInstance().toBitmap(buffer, videoWidth, videoHeight);
							videoView.showFrame(bitmap);
						}
					} else {
						Bitmap bitmap = BitmapConverter.getInstance().toBitmap(buffer, videoWidth, videoHeight);
						videoView.showFrame(bitmap);
					}
				}
			});
		}
		alertPanel.setFrameSize(videoWidth, videoHeight);
		// The view shows, records and captures its frames: every frame is reported, a still scene too.
		alertPanel.setGestureEnabled(false);
		alertPanel.start();
	}

	private void updatePreviewVisibility() {
		// GPS devices show the map bar, lock, telemetry and battery; interference shows only for
		// device type 3, which also disables novice mode. Other devices hide these and show the
		// device name.
		if (app.gpsDevice) {
			bottomBar.setVisibility(RelativeLayout.VISIBLE);
			photoButton.setVisibility(View.VISIBLE);
			gallerySwitchView.setVisibility(View.VISIBLE);
			bottomBar2.setVisibility(View.VISIBLE);
			angelText.setVisibility(View.VISIBLE);
			distanceText.setVisibility(View.VISIBLE);
			heightText.setVisibility(View.VISIBLE);
			hintText.setVisibility(View.VISIBLE);
			infoTextE.setVisibility(View.VISIBLE);
			indicatorA.setVisibility(View.VISIBLE);
			batIcon.setVisibility(View.VISIBLE);
			batText.setVisibility(View.VISIBLE);
			if (app.deviceType == 3) {
				diciText.setVisibility(View.VISIBLE);
				diciIcon.setVisibility(View.VISIBLE);
				switchButton1.setEnabled(false);

			} else {
				diciText.setVisibility(View.GONE);
				diciIcon.setVisibility(View.GONE);
			}

		} else {
			bottomBar.setVisibility(RelativeLayout.INVISIBLE);
			photoButton.setVisibility(View.INVISIBLE);
			gallerySwitchView.setVisibility(View.INVISIBLE);
			gpsModeText.setText(((MainActivity) getActivity()).deviceName);
			downText.setVisibility(View.GONE);
			bottomBar2.setVisibility(View.INVISIBLE);
			angelText.setVisibility(View.INVISIBLE);
			distanceText.setVisibility(View.INVISIBLE);
			heightText.setVisibility(View.INVISIBLE);
			hintText.setVisibility(View.INVISIBLE);
			infoTextE.setVisibility(View.INVISIBLE);
			indicatorA.setVisibility(View.INVISIBLE);
			diciText.setVisibility(View.INVISIBLE);
			diciIcon.setVisibility(View.INVISIBLE);
			batIcon.setVisibility(View.INVISIBLE);
			batText.setVisibility(View.INVISIBLE);
			switchButton1.setEnabled(false);
		}
	}

	private void initPreviewMode() {
		// A recording or running time-lapse on the camera wins. Otherwise state 0 is chosen from
		// supported properties 42, 43 and 3, and other states keep their matching mode.
		if (cameraPlaybackControl.isRecording()) {
			Logger.info(logTag, "camera is recording...");
			bitrateIndex = 4;
			previewMode = 2;
		} else if (cameraPlaybackControl.isTimeLapseVideoOn()) {
			Logger.info(logTag, "camera is TimeLapseVideoOn...");
			cameraConnection.timeLapseType = 1;
			bitrateIndex = 5;
			previewMode = 4;
		} else if (cameraPlaybackControl.isTimeLapseStillOn()) {
			Logger.info(logTag, "camera is TimeLapseStillOn...");
			cameraConnection.timeLapseType = 0;
			bitrateIndex = 6;
			previewMode = 3;
		} else {
			if (bitrateIndex == 0) {
				if (cameraControl.isPropertySupported(42)) {
					bitrateIndex = 3;
					previewMode = 2;
				} else if (cameraControl.isPropertySupported(43)) {
					bitrateIndex = 7;
					previewMode = 4;
				} else if (cameraControl.isPropertySupported(3)) {
					bitrateIndex = 1;
					previewMode = 1;
				} else {
					bitrateIndex = 3;
					previewMode = 2;
				}
			} else if (bitrateIndex == 3) {
				Logger.info(
						logTag,
						"initPreview curMode == PreviewMode.APP_STATE_VIDEO_PREVIEW");
				previewMode = 2;
			} else if (bitrateIndex == 7) {
				Logger.info(
						logTag,
						"initPreview curMode == PreviewMode.APP_STATE_TIMELAPSE_PREVIEW_VIDEO");
				cameraConnection.timeLapseType = 1;
				previewMode = 4;
			} else if (bitrateIndex == 8) {
				Logger.info(
						logTag,
						"initPreview curMode == PreviewMode.APP_STATE_TIMELAPSE_PREVIEW_STILL");
				cameraConnection.timeLapseType = 0;
				previewMode = 3;
			} else if (bitrateIndex == 1) {
				Logger.info(logTag,
						"initPreview curMode == ICH_STILL_PREVIEW_MODE");
				// State 1 restarts the preview in still mode on a worker thread through
				// changeCameraMode.
				changeCameraMode(bitrateIndex, 1);
				previewMode = 1;
			} else {
				bitrateIndex = 3;
				previewMode = 2;
			}

		}
		cameraModeControl.changePreviewMode(previewMode);
	}

	private void updateGpsLabels(int mode) {

		// Values are doubles multiplied by the unit factor, so a radius of 20 shows as 20.0m, or
		// 65.6ft in imperial.
		boolean usm = isImperialUnits;
		String unit = "m";
		double conv = 1.0;
		if (usm == true) {
			conv = 3.28;
			unit = "ft";
		}
		if (mode == 0) {
			altitudeText2.setVisibility(View.VISIBLE);
			pitchDownText.setText(app.getString(R.string.gps_surround_radius) + mapView.surroundInfo.radius * conv
					+ unit);
			altitudeText3.setText(app.getString(R.string.gps_surround_height) + mapView.surroundInfo.height * conv
					+ unit);
			altitudeText2.setText(app.getString(R.string.gps_surround_speed) + mapView.surroundInfo.speed * conv
					+ unit + "/s");
		} else if (mode == 1) {
			// Waypoint values show only when selectedIndex is inside the list.
			if (mapView.waypoints.size() > mapView.selectedIndex) {
				pitchDownText.setText(app.getString(R.string.gps_standing_time)
						+ mapView.waypoints.get(mapView.selectedIndex).stayTime + "s");

				altitudeText3.setText(app.getString(R.string.gps_standing_height)
						+ (mapView.waypoints.get(mapView.selectedIndex).height * conv) + unit);
				altitudeText2
						.setText(app.getString(R.string.gps_surround_speed)
								+ (mapView.waypoints.get(mapView.selectedIndex).speed * conv)
								+ unit + "/s");
			}
			if (app.deviceType == 3) {
				altitudeText2.setVisibility(View.VISIBLE);
			} else {
				altitudeText2.setVisibility(View.GONE);
			}
		} else if (mode == 2) {
			bottomPanel2.setVisibility(View.VISIBLE);
		}
	}

	private void updateLayoutForRotation(int mode) {
		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		// The layout is picked from the display rotation: 1 or 3 (90 or 270 degrees) gets the
		// landscape arrangement, 0 or 2 the portrait one.
		int rotation = wm.getDefaultDisplay().getRotation();
		LinearLayout.LayoutParams lllp = (LinearLayout.LayoutParams) controlBar
				.getLayoutParams();

		RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) rightExpandPanel
				.getLayoutParams();
		RelativeLayout.LayoutParams rllp2 = (RelativeLayout.LayoutParams) rightPanel
				.getLayoutParams();
		RelativeLayout.LayoutParams mllp = (RelativeLayout.LayoutParams) bottomPanel
				.getLayoutParams();
		RelativeLayout.LayoutParams bllp = (RelativeLayout.LayoutParams) bottomBar
				.getLayoutParams();
		RelativeLayout.LayoutParams rect = (RelativeLayout.LayoutParams) rectView
				.getLayoutParams();
		if (rotation == 1 || rotation == 3) {
			bottomBarShown = false;
			gpsStateLayout.setOrientation(LinearLayout.HORIZONTAL);
			multiRadioGroup.setOrientation(LinearLayout.HORIZONTAL);
			multiRadioGroup2.setOrientation(LinearLayout.HORIZONTAL);
			multiModeGroup.setOrientation(LinearLayout.HORIZONTAL);
			// Width 0 with weight 1 lets controlBar share the row width.
			lllp.width = 0;
			lllp.weight = 1;
			controlBar.setLayoutParams(lllp);

			// Landscape puts the side panel 150 dp from the left and stands the right panel
			// upright on the right edge.
			rllp.leftMargin = AppUtil.dp2px(getContext(), 150);
			rightExpandPanel.setLayoutParams(rllp);

			rllp2.removeRule(RelativeLayout.CENTER_HORIZONTAL);
			rllp2.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rllp2.addRule(RelativeLayout.CENTER_VERTICAL);
			rllp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rightPanel.setLayoutParams(rllp2);
			rightPanel.setOrientation(LinearLayout.VERTICAL);

			mllp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mllp.removeRule(RelativeLayout.ABOVE);
			mllp.addRule(RelativeLayout.CENTER_VERTICAL);
			mllp.bottomMargin = 0;
			bottomPanel.setLayoutParams(mllp);


			bllp.removeRule(RelativeLayout.ABOVE);
			bllp.bottomMargin = 0;
			bottomBar.setLayoutParams((RelativeLayout.LayoutParams) bllp);

			videoView.setAspectRatio(3);
			videoView.refreshLayout();
			rockerOpenSwitch.setEnabled(true);

			rect.width = -1;
			rect.height = -1;
			rectView.setLayoutParams(rect);
		} else {

			if (rotation == 0 || rotation == 2) {
				bottomBarShown = true;
				gpsStateLayout.setOrientation(LinearLayout.VERTICAL);
				multiRadioGroup.setOrientation(LinearLayout.VERTICAL);
				multiRadioGroup2.setOrientation(LinearLayout.VERTICAL);
				multiModeGroup.setOrientation(LinearLayout.VERTICAL);
				lllp.width = -1;
				controlBar.setLayoutParams(lllp);

				rllp.leftMargin = AppUtil.dp2px(getContext(), 0);
				rightExpandPanel.setLayoutParams(rllp);

				rllp2.removeRule(RelativeLayout.CENTER_VERTICAL);
				rllp2.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				rllp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
				rllp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				rightPanel.setLayoutParams(rllp2);
				rightPanel.setOrientation(LinearLayout.HORIZONTAL);


				// Portrait moves the right panel to a bottom row, lifts the bars 65 and 140 dp,
				// turns off the stick overlay and fits the rectangle view to the surface height.
				bllp.bottomMargin = AppUtil.dp2px(getContext(), 65);
				bottomBar.setLayoutParams((RelativeLayout.LayoutParams) bllp);
				mllp.removeRule(RelativeLayout.CENTER_VERTICAL);
				mllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				mllp.bottomMargin = AppUtil.dp2px(getContext(), 140);
				bottomPanel.setLayoutParams(mllp);

				videoView.setAspectRatio(1);
				videoView.refreshLayout();
				rockerOpenSwitch.setChecked(false);
				rockerOpenSwitch.setEnabled(false);
				autoRotate = false;
				setOverlayVisible(false, true);
				rect.width = -1;
				rect.height = videoView.getSurfaceHeight();
				rectView.setLayoutParams(rect);
			}
		}

		// With the map expanded, video and overlay sit in the bottom corner box from
		// layoutBottomView.
		if (isMapExpanded) {
			layoutBottomView(videoView);
			layoutBottomView(overlayView);
			videoView.invalidate();
		} else {
			videoView.invalidate();
		}
	}
	private void applyRockerMode(int code) {
		// The mode is stored as rocker_mode_code. Mode 2 also turns tilt control on 500 ms later
		// if it is off.
		PrefsUtil.putInt(app.getApplicationContext(), "rocker_mode_code", code);
		if (code == 0) {
			manualView.setRockerMode(true);
		} else if (code == 1) {
			manualView.setClassicalMode(true);
		} else if (code == 2) {
			manualView.setMotionMode(true);
			messageHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (motionModeActive) {
						toggleMotionMode();
					}
				}
			}, 500);
		} else if (code == 3) {
			manualView.setHiddenMode(true);
		}
	}

	private void onDeviceDisconnected() {
		// Releases the player and closes a helper recording before marking the stream closed.
		Logger.info(logTag, "ConnectdDevice- close rts................");
		releasePlayer();
		if (isRecording) {
			isRecording = false;
			stopRecorder();
		}
		onStreamClosed();
	}

	private void releasePlayer() {
		Logger.debug(logTag, "ConnectdDevice- deinit Player");
		// Stops and releases the player and its surface; detector and tracker stop only when
		// gestureActive is set.
		if (videoView != null) {
			videoView.stopPlayback();
			videoView.release(true);
			videoView.resetSurface();

			if (gestureActive) {
				if (app.getDeviceConfig().getControlType() == 1 && alertPanel != null) {
					alertPanel.stop();
				}
				if (objectTracker != null) {
					objectTracker.release();
				}
			}
		}
		// The native profile end is called only when a profile began, and the flag clears either
		// way.
		if (nativeProfileLoaded) {
			IjkMediaPlayer.native_profileEnd();
		}
		nativeProfileLoaded = false;
	}
    ImageView recordButton;
    private SeekBar zoomSeek;
    ImageView gpsSignalView;
    private RadioButton settingRadio;
    private RadioButton optionRadio;
    private TextView mixProgressText;
    private boolean codecEnabled;
    private OptionDialog panoramaDialog;
    private SwitchButton previewSwitch;
    private int taskIndex = -1;
    boolean hasMusic;

    public void onCaptureClick() {
        // Camera-side capture state machine on bitrateIndex: 3 starts camera recording (to 4), 4
        // stops it (to 3), 1 takes a still (to 2). Start and still need a card with free space.
        if (this.cameraConnection == null) {
            return;
        }

        if (!this.cameraConnection.isConnected()) {
            return;
        }
        if (this.bitrateIndex == 3) {
            if (this.cameraControl == null) {
                return;
            }
            if (!this.cameraControl.isSdCardPresent()) {
                ToastUtil.show(getString(R.string.dialog_card_not_exist));
                return;
            } else if (this.cameraControl.getFreeSpace() <= 0) {
                ToastUtil.show(getString(R.string.dialog_card_full));
                return;
            } else {
                // The state changes at the tap, so a second tap stops what this one starts.
                this.bitrateIndex = 4;
                // The single-thread executor runs starts and stops in tap order; the 50 ms pause
                // comes before the start call.
                CAMERA_CALLS.execute(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // A failed start moves the state back to 3, so the next tap tries again.
                        if (!VideoIcatchFragment.this.cameraModeControl.startVideoRecord()) {
                            VideoIcatchFragment.this.bitrateIndex = 3;
                        }
                    }
                });
            }
        } else if (this.bitrateIndex == 4) {
            this.bitrateIndex = 3;
            CAMERA_CALLS.execute(new Runnable() {
                public void run() {
                    // Stopping needs no card checks; on a false return the state goes back to 4.
                    if (!VideoIcatchFragment.this.cameraModeControl.stopVideoRecord()) {
                        VideoIcatchFragment.this.bitrateIndex = 4;
                    }
                }
            });
        } else if (this.bitrateIndex == 1) {
            if (this.cameraControl == null) {
                return;
            }
            if (!this.cameraControl.isSdCardPresent()) {
                ToastUtil.show(getString(R.string.dialog_card_not_exist));
                return;
            }
            if (this.cameraControl.getFreeSpace() <= 0) {
                ToastUtil.show(getString(R.string.dialog_card_full));
                return;
            }
            this.bitrateIndex = 2;
            takePhoto();

        }
        Logger.debug(logTag, "end processing for responsing captureBtn clicking");
    }

    public void releaseCamera() {
        // Stops camera recording and preview, releases the file store and forgets every camera
        // controller.
        stopVideoRecord();
        stopPreview();
        this.isRecording = false;
        if (this.fileStore != null) {
            this.fileStore.release();
            this.fileStore = null;
        }
        resetCameraState();
    }

    public void bindProtocolHandler() {
        // Lets MainActivity hand over a new protocol object without recreating the screen.
        this.droneController = ((MainActivity) getActivity()).flightProtocol;
    }

    public void sendCompassCalibStep(int step) {
        // Can be called from any thread; the progress reaches the calibration dialog through
        // message 2583.
        Message msg = new Message();
        msg.what = 2583;
        msg.arg1 = step;
        this.messageHandler.sendMessage(msg);
    }

    private void cancelCountdown() {
        // Hides the countdown views and drops the timer; a call with no timer changes nothing.
        if (this.progressTimer != null) {
            this.countdownBar.setVisibility(View.GONE);
            this.countdownLabel.setVisibility(View.GONE);
            this.countdownValue.setVisibility(View.GONE);
            this.progressTimer.cancel();
            this.progressTimer = null;
        }
    }

    private void showPanoramaDialog(int index) {
        // A second request while a panorama runs cancels it and deletes its shots.
        if (this.captureRequested) {
            resetPanorama();
            deletePanoramaFiles();
            return;
        }
        if (this.panoramaDialog == null) {
            this.panoramaDialog = new OptionDialog(getActivity(), new OptionDialog.OnOptionSelectedListener() {
                public void onSelected(int dialog, int which) {
                    ControlStateManager.getInstance().setState(2);
                    // Options 0 and 1 start a flat panorama with the strip shown. Options 2 and 3
                    // set the layout values only and leave shooting off.
                    if (dialog == 0 || dialog == 1) {
                        VideoIcatchFragment.this.fileRecyclerView.setVisibility(View.VISIBLE);
                        VideoIcatchFragment.this.emptyHintText.setVisibility(View.VISIBLE);
                        VideoIcatchFragment.this.emptyHintText.setText(R.string.pano_msg_2);
                        VideoIcatchFragment.this.pageSelected = 0;
                        VideoIcatchFragment.this.panoramaHeight = 1;
                        VideoIcatchFragment.this.captureRequested = true;
                        ToastUtil.show(VideoIcatchFragment.this.getString(R.string.pano_msg_0));
                    } else if (dialog == 2) {
                        VideoIcatchFragment.this.pageSelected = 0;
                        VideoIcatchFragment.this.panoramaHeight = 2;
                    } else if (dialog == 3) {
                        VideoIcatchFragment.this.pageSelected = 2;
                        VideoIcatchFragment.this.panoramaHeight = 1;
                    }
                }
            }, -1);
        }
        this.panoramaDialog.setSelectedIndex(-1);
        this.panoramaDialog.showOptions(index, getString(R.string.text_panorama_0), getString(R.string.text_panorama_1), getString(R.string.text_panorama_2), getString(R.string.text_panorama_3));
    }

    public void bindMotionCallback() {
        // Binds tilt messages to the sticks. A reset centres all four channels at 128.
        this.motionView.init();
        this.motionView.setMsgCallback(new MsgCallback() {
            public void onReset(Message msg) {
                VideoIcatchFragment.this.droneController.setChannel1(128);
                VideoIcatchFragment.this.droneController.setChannel2(128);
                VideoIcatchFragment.this.droneController.setChannel4(128);
                VideoIcatchFragment.this.droneController.setChannel3(128);
            }

            public void onMessage(Message msg) {
                if (!VideoIcatchFragment.this.motionModeActive && msg.what == 131077) {
                    Bundle flightData = msg.getData();
                    int c1 = flightData.getInt("Channel1");
                    int c2 = flightData.getInt("Channel2");
                    flightData.getInt("degreeCurrent");
                    flightData.getBoolean("step");
                    if (VideoIcatchFragment.this.mode == 1) {
                        // In display rotation 1 channel 2 is inverted: 200 becomes 55.
                        c2 = 255 - c2;
                    } else {
                        int currentMode = VideoIcatchFragment.this.mode;
                    }
                    if (VideoIcatchFragment.this.manualView.getMotionState()) {
                        if (VideoIcatchFragment.this.manualView.isLeftRudder()) {
                            VideoIcatchFragment.this.droneController.setChannel1(c1);
                            // Channel 2 above 128 is held back while the tracking tip shows; the
                            // stick point still moves, with its y drawn as 255 minus channel 2.
                            if (!VideoIcatchFragment.this.isPanelVisible || c2 <= 128) {
                                VideoIcatchFragment.this.droneController.setChannel2(c2);
                            }
                            VideoIcatchFragment.this.manualView.setLeftRudderPoint(new Point(c1, 255 - c2));
                            return;
                        }
                        VideoIcatchFragment.this.droneController.setChannel1(c1);
                        if (!VideoIcatchFragment.this.isPanelVisible || c2 <= 128) {
                            VideoIcatchFragment.this.droneController.setChannel2(c2);
                        }
                        VideoIcatchFragment.this.manualView.setRightRudderPoint(new Point(c1, 255 - c2));
                    }
                }
            }
        });
    }

    public void sendTakeoffState(int state) {
        Message msg = new Message();
        // Takeoff and landing states share message 2580 and differ only by arg1, 1 for takeoff and
        // 2 for landing.
        msg.what = 2580;
        msg.arg1 = 1;
        msg.arg2 = state;
        this.messageHandler.sendMessage(msg);
    }

    public void sendLowBatteryLevel(int level) {
        Message msg = new Message();
        msg.what = 2581;
        msg.arg1 = level;
        this.messageHandler.sendMessage(msg);
    }

    public void startIcatchPreview() {
        // Runs camera setup and preview start on a worker thread.
        Logger.info(logTag, "IcatchTest startIcatchPreview");
        new Thread(new Runnable() {
            public void run() {
                VideoIcatchFragment.this.initCamera();
                VideoIcatchFragment.this.startPreview();
            }
        }).start();
    }

    public void applyWaypoint(int index) {
        // Sends one waypoint when the index is inside the list; the run flag is set in both cases.
        if (index < this.mapView.waypoints.size()) {
            VideoSettings marker = this.mapView.waypoints.get(index);
            ScreenUtil.GeoPoint position = this.mapView.convertToWgs84(marker.latitude, marker.longitude);
            // coordinates are sent as degrees scaled by 1e7
            int latitude = (int) (position.getLatitude() * 1E07);
            int longitude = (int) (position.getLongitude() * 1E07);
            this.droneController.buildJoystickPacket(latitude, longitude, marker.getHeightParam(), marker.getSpeed(), marker.stayTime, index);
        }
        this.droneController.setWaypointRunFlag(true);
    }

    public void enableRockerMode() {
        // Sets up the sticks: tilt input off, right stick centred, speed 2, rocker style.
        this.motionModeActive = true;
        this.motionView.setVisibility(View.GONE);
        this.manualView.setRightRudderPoint(new Point(128, 128));
        this.manualView.setRight(MainApplication.getInstance().isRightHandMode());
        this.manualView.setSpeed(2);
        this.manualView.setRockerMode(true);
        this.manualView.setMsgCallback(new MsgCallback() {
            public void onReset(Message msg) {
                VideoIcatchFragment.this.droneController.setChannel1(128);
                VideoIcatchFragment.this.droneController.setChannel2(128);
                VideoIcatchFragment.this.droneController.setChannel4(128);
                VideoIcatchFragment.this.droneController.setChannel3(128);
            }

            public void onMessage(Message msg) {
                // Stick values go to the drone only while the stick view is visible; channel 2
                // above 128 is held back while the tracking tip shows.
                if (msg.what == 131078) {
                    Bundle data = msg.getData();
                    if (VideoIcatchFragment.this.manualView.getVisibility() == View.VISIBLE) {
                        VideoIcatchFragment.this.droneController.setChannel1(data.getInt("Channel1"));
                        int channel2 = data.getInt("Channel2");
                        if (!VideoIcatchFragment.this.isPanelVisible || channel2 <= 128) {
                            VideoIcatchFragment.this.droneController.setChannel2(data.getInt("Channel2"));
                        }
                        VideoIcatchFragment.this.droneController.setChannel4(data.getInt("Channel4"));
                        VideoIcatchFragment.this.droneController.setChannel3(data.getInt("Channel3"));
                    }
                }
            }
        });
    }

    private void disableMotionControl() {
        // Removes the same twelve camera event ids registerCameraEvents adds and clears isSoundOn
        // so they can be added again.
        if (this.cameraEventRegistrar != null && isSoundOn) {
            this.cameraEventRegistrar.removeEventListener(17);
            this.cameraEventRegistrar.removeEventListener(36);
            this.cameraEventRegistrar.removeEventListener(34);
            this.cameraEventRegistrar.removeEventListener(33);
            this.cameraEventRegistrar.removeEventListener(82);
            this.cameraEventRegistrar.removeEventListener(35);
            this.cameraEventRegistrar.removeEventListener(1);
            this.cameraEventRegistrar.removeEventListener(74);
            this.cameraEventRegistrar.removeEventListener(81);
            this.cameraEventRegistrar.removeEventListener(20481);
            this.cameraEventRegistrar.removeEventListener(14081);
            this.cameraEventRegistrar.removeEventListener(103);
            isSoundOn = false;
        }
    }

    private void initMapView(Bundle bundle) {
        this.mapView = (RxMapView) this.rootView.findViewById(R.id.rxmap);
        this.mapView.init(bundle, new RxMapView.OnMapActionListener() {
            @Override
            public boolean onMarkerClick(int index) {
                VideoIcatchFragment fragment = VideoIcatchFragment.this;
                // Flight mode 6 ignores marker taps. Otherwise a tap toggles the waypoint panel,
                // and the marker index goes to updateGpsLabels as its mode: 0 orbit values, 1
                // waypoint values, 2 shows bottomPanel2.
                if (fragment.app.flightMode == 6) {
                    return true;
                }
                if (fragment.waypointLayout.getVisibility() != View.VISIBLE) {
                    VideoIcatchFragment.this.waypointLayout.setVisibility(View.VISIBLE);
                } else {
                    VideoIcatchFragment.this.waypointLayout.setVisibility(View.GONE);
                }
                VideoIcatchFragment.this.updateGpsLabels(index);
                return true;
            }

            @Override
            public boolean onMapClick() {
                // A map tap closes an open waypoint panel and returns false; otherwise it returns
                // true.
                if (VideoIcatchFragment.this.waypointLayout.getVisibility() == View.VISIBLE) {
                    VideoIcatchFragment.this.waypointLayout.setVisibility(View.GONE);
                    return false;
                }
                return true;
            }

            @Override
            public boolean onLocationSelected(double latitude, double longitude) {
                return false;
            }

            @Override
            public boolean onSearch(String keyword) {
                return false;
            }
        });
    }

    public void updateGpsSignalIcon(final boolean isFine) {
        // Posted to messageHandler, so any thread may call it.
        this.messageHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isFine) {
                    VideoIcatchFragment.this.gpsSignalView.setImageResource(R.mipmap.bg_weixing_fine);
                } else {
                    VideoIcatchFragment.this.gpsSignalView.setImageResource(R.mipmap.bg_weixing);
                }
            }
        });
    }

    private void changeCameraMode(final int previewMode, final int ichVideoPreviewMode) {
        // previewMode takes the new mode at once; bitrateIndex changes only after the worker has
        // switched the camera and restarted the preview.
        Logger.info(logTag, "start changeCameraMode ichVideoPreviewMode=" + ichVideoPreviewMode);
        Logger.info(logTag, "start changeCameraMode previewMode=" + previewMode + "  hasInitSurface=" + this.hasInitSurface);
        this.previewMode = ichVideoPreviewMode;
        new Thread(new Runnable() {
            @Override
            public void run() {
                VideoIcatchFragment.this.cameraModeControl.changePreviewMode(ichVideoPreviewMode);
                VideoIcatchFragment.this.startPreview();
                VideoIcatchFragment.this.bitrateIndex = previewMode;
            }
        }).start();

    }

    public void disconnectCamera() {
        Logger.info(logTag, "IcatchTest disconnectIcatchVideo");
        // Hides the tracking tip, then stops the camera and preview, the player and finally the
        // session.
        this.previewSwitch.setChecked(false);
        Message msg = new Message();
        msg.what = MSG_TOUCH_ACTION;
        msg.arg1 = 2;
        this.messageHandler.sendMessage(msg);
        releaseCamera();
        releasePlayer();
        closeCamera();

    }

    public void checkCardState() {
        if (this.cameraControl != null) {
            // Passes the card state to onSdCardStateChanged, which applies it on the handler
            // thread.
            onSdCardStateChanged(this.cameraControl.isSdCardPresent());
        }
    }

    public void onGpsStateChanged(final int state) {
        // Runs on the handler thread. States 1 and 2 set the lock; 0 and 1 mean on the ground and
        // 2 means flying, with the fly button offering the opposite action.
        this.messageHandler.post(new Runnable() {
            public void run() {
                VideoIcatchFragment.this.setLockIcon(state == 1 || state == 2);
                if (state == 0) {
                    VideoIcatchFragment.this.flyView.setImageResource(R.mipmap.btn_rising);
                    VideoIcatchFragment.this.flying = false;
                    ViewHelper.showToast(R.string.gps_lock);
                } else if (state == 1) {
                    VideoIcatchFragment.this.flying = false;
                    ViewHelper.showToast(R.string.gps_unlock);
                } else if (state == 2) {
                    VideoIcatchFragment.this.flyView.setImageResource(R.mipmap.btn_comland);
                    VideoIcatchFragment.this.flying = true;
                }
            }
        });
    }

    private void setLockIcon(boolean isLocked) {
        if (isLocked) {
            this.gallerySwitchView.setImageResource(R.mipmap.btn_unlock);
        } else {
            this.gallerySwitchView.setImageResource(R.mipmap.btn_lock);
        }
        this.gpsLocked = isLocked;
    }

    public void onGpsModeChanged(final int state) {
        // Runs on the handler thread. States 1 and 2 set the mode label, 0, 3 and 4 the flight
        // mode label; GPS signal icons follow.
        this.messageHandler.post(new Runnable() {
            public void run() {
                if (state == 0) {
                    VideoIcatchFragment.this.downText.setText(R.string.gps_notfine_mode);
                } else if (state == 1) {
                    VideoIcatchFragment.this.gpsModeText.setText(R.string.gps_gps_mode);
                    if (VideoIcatchFragment.this.droneController.getFlightData().gpsFine) {
                        VideoIcatchFragment.this.gpsSignalView.setImageResource(R.mipmap.bg_weixing_fine);
                    } else {
                        VideoIcatchFragment.this.gpsSignalView.setImageResource(R.mipmap.bg_weixing);
                    }
                } else if (state == 2) {
                    VideoIcatchFragment.this.gpsModeText.setText(R.string.althold);
                    VideoIcatchFragment.this.gpsSignalView.setImageResource(R.mipmap.btn_fisheye_gps);
                } else if (state == 3) {
                    VideoIcatchFragment.this.downText.setText(R.string.gps_posture);
                } else if (state == 4) {
                    VideoIcatchFragment.this.downText.setText(R.string.gps_height_mode);
                }
            }
        });
    }

    public void sendLandState(int state) {
        // Landing reports share message 2580 with takeoff and use arg1 2.
        Message msg = new Message();
        msg.what = 2580;
        msg.arg1 = 2;
        msg.arg2 = state;
        this.messageHandler.sendMessage(msg);
    }

    private void refreshActivityView(boolean show) {
        ((MainActivity) getActivity()).refreshStatus(0);
    }

    @Override
    public void onSuccess2(String tempPath, String filePath) {
        // Mix success: the progress text hides on the handler thread and the mixed video is shared
        // as video/mp4.
        messageHandler.post(new Runnable() {
            public void run() {
                VideoIcatchFragment.this.mixProgressText.setVisibility(View.GONE);
            }
        });
        File fileSuccess = new File(filePath);
        if (tempPath != null) {
            new File(tempPath).isFile();
        }
        FileShareUtil.shareFile(getActivity().getApplicationContext(), fileSuccess, "video/mp4");
    }

    public boolean isRecordSelected() {
        return this.recordButton.isSelected();
    }

    private void setMusicSelected(boolean isSelect) {
        // Ignored while recording. A song longer than 100000 ms is shortened by 15000 for the
        // countdown: 180000 becomes 165000, while 90000 stays.
        if (!this.isRecording) {
            if (isSelect) {
                Song currentSong = this.currentSong;
                if (currentSong == null) {
                    return;
                }
                this.hasMusic = true;
                this.filterMode = true;
                this.countdownDuration = this.currentSong.duration;
                if (this.countdownDuration > 100000) {
                    this.countdownDuration -= 15000;
                }
                TextView textView = this.musicLibraryView;
                String str = "";
                if (!TextUtils.isEmpty(this.currentSong.title)) {
                    str = this.currentSong.title;
                }
                textView.setText(str);
                this.musicButton.setImageResource(R.mipmap.ic_cancle_et_x);
            } else {
                this.hasMusic = false;
                this.filterMode = false;
                this.musicLibraryView.setText(R.string.select_music);
                this.countdownDuration = 0;
                this.musicButton.setImageResource(R.mipmap.music_select);
            }
        }
    }

    public void onFlightTaskChanged(final int task) {
        // Runs on the handler thread. Tasks set the label and missionMode: follow 3, orbit 1,
        // waypoint 2, others 0; taskIndex is -1 except for follow, orbit and waypoint.
        this.messageHandler.post(new Runnable() {
            @Override
            public void run() {
                VideoIcatchFragment.this.taskIndex = -1;
                if (task == 0) {
                    if (VideoIcatchFragment.this.droneController.getFlightData().gpsMode == 1) {
                        VideoIcatchFragment.this.gpsModeText.setText(R.string.gps_gps_mode);
                    } else if (VideoIcatchFragment.this.droneController.getFlightData().gpsMode == 2) {
                        VideoIcatchFragment.this.gpsModeText.setText(R.string.althold);
                    } else {
                        VideoIcatchFragment.this.gpsModeText.setText(R.string.gps_control);
                    }
                    VideoIcatchFragment.this.droneController.missionMode = 0;
                } else if (task == 1) {
                    VideoIcatchFragment.this.gpsModeText.setText(R.string.gps_return);
                    VideoIcatchFragment.this.droneController.missionMode = 0;
                } else if (task == 2) {
                    VideoIcatchFragment.this.gpsModeText.setText(R.string.gps_follow);
                    ControlStateManager.getInstance().setState(12);
                    VideoIcatchFragment.this.droneController.missionMode = 3;
                    VideoIcatchFragment.this.taskIndex = 0;
                } else if (task == 3) {
                    VideoIcatchFragment.this.gpsModeText.setText(R.string.gps_surround);
                    VideoIcatchFragment.this.droneController.missionMode = 1;
                    VideoIcatchFragment.this.taskIndex = 1;
                } else if (task == 4) {
                    VideoIcatchFragment.this.gpsModeText.setText(R.string.gps_waypoint);
                    VideoIcatchFragment.this.droneController.missionMode = 2;
                    VideoIcatchFragment.this.taskIndex = 2;
                } else if (task == 5) {
                    VideoIcatchFragment.this.gpsModeText.setText(R.string.gps_cruise);
                    VideoIcatchFragment.this.droneController.missionMode = 0;
                }
            }
        });
    }

    @Override
    public void onFailure() {
        // Mix failure: the progress text hides and the unmixed recording at currentFilePath is
        // shared instead.
        messageHandler.post(new Runnable() {
            public void run() {
                VideoIcatchFragment.this.mixProgressText.setVisibility(View.GONE);
            }
        });
        FileShareUtil.shareFile(app.getApplicationContext(), new File(currentFilePath), "video/mp4");
    }

    public void onSdCardStateChanged(final boolean isOnline) {
        // Runs on the handler thread. An online card releases the camera controls and sets
        // isConnected; the save switch follows either way.
        this.messageHandler.post(new Runnable() {
            public void run() {
                if (isOnline) {
                    Logger.info(VideoIcatchFragment.this.logTag, "TF state online ");
                    VideoIcatchFragment.this.releaseCamera();
                    VideoIcatchFragment.this.isConnected = true;
                    VideoIcatchFragment.this.cardStatusView.setImageResource(R.mipmap.btn_sdcard_pre);
                } else {
                    VideoIcatchFragment.this.isConnected = false;
                    VideoIcatchFragment.this.cardStatusView.setImageResource(R.mipmap.btn_sdcard);
                }
                VideoIcatchFragment.this.saveSdSwitch.setChecked(VideoIcatchFragment.this.isConnected);
            }
        });
    }
    private CameraSettingsManager cameraSettings;
    private SeekBar colorSeekBar;
    private SeekBar settingSeekBar;
    private RadioGroup radioGroup;
    private RadioButton modeRadioButton1;
    private RadioButton modeRadioButton2;
    private boolean panelShown;
    private TextView textWaypoint;
    private PagerTabStrip tabStrip;
    private TextView textGoto;
    private TextView recordQualityText;
    private SwitchButton cameraAutoSwitch;
    private ImageView rectImg;
    private SwitchButton saveButton;
    private SwitchButton sdSwitch;
    SwitchButton timeLapseSwitch;

    private int CURRENT_MODE_TYPE = 1;
    private float zoom;
    private float pivotOffsetX;
    private float pivotOffsetY;

    //设置控制层显示
    private void setOverlayVisible(boolean show, boolean showExtra) {
        // show decides the stick view and return button; showExtra also covers the fly button and,
        // where GPS lock is supported, the lock button. Hiding also closes the trim panels.
        if (show) {
            manualView.setVisibility(View.VISIBLE);
            returnHomeView.setVisibility(View.VISIBLE);
            if (showExtra) {
                flyView.setVisibility(View.VISIBLE);
                if (app.supportsGpsLock) gallerySwitchView.setVisibility(View.VISIBLE);
            }
        } else {
            manualView.setVisibility(View.INVISIBLE);
            returnHomeView.setVisibility(View.INVISIBLE);
            controlPanel.setVisibility(View.GONE);
            microTrimView.setVisibility(View.GONE);
            if (showExtra) {
                flyView.setVisibility(View.GONE);
                if (app.supportsGpsLock) gallerySwitchView.setVisibility(View.GONE);
            }
        }
    }

    //新加载
    public void initIcatchVideo() {
        // Runs on a worker thread: the camera first, then the surface, so that startPreview finds
        // both, then the file list.
        Logger.info(logTag, "IcatchTest initIcatchVideo");
        new Thread(new Runnable() {
            @Override
            public void run() {
                initCamera();
                initSurface();
                startPreview();
                loadFileList();
            }
        }).start();
    }

    public void handleDroneInfo(FlightData flightData) {
        // Telemetry goes to the handler thread as message 2578; the map heading updates on the
        // caller's thread.
        Message message = new Message();
        message.what = 2578;
        message.obj = flightData;
        messageHandler.sendMessage(message);
        mapView.setDroneDirect((float) flightData.yaw);
    }

    //更新图片色彩，亮度，曝光
    public void updateSeekBars(int cameraColor, int cameraBrightness, int exposure) {
        // Only device type 4 updates these bars; exposure -1 leaves its bar unchanged.
        if (app.deviceType != 4) {
            return;
        }
        colorSeekBar.setProgress(cameraColor);
        brightnessSeekBar.setProgress(cameraBrightness);
        if (exposure != -1) {
            pvEvSeek.setProgress(exposure);
        }
        cameraAutoSwitch.setChecked(droneController.getCameraParams().autoMode);
    }

    //图片缩放移动功能
    private void panView(float dx, float dy) {
        // Moves the pivot by the accumulated offset and clamps it inside the screen: past the left
        // or top edge it sticks at 0, past the right or bottom at the screen size. The stored
        // offsets are measured from the view's own pivot.
        float newTempD = panOffsetX + dx;
        float newTempL = panOffsetY + dy;
        float newTempR = videoView.getPivotX() + newTempD;
        float newTempT = videoView.getPivotY() + newTempL;

        if (newTempR < 0 && newTempT < 0) {
            newTempR = 0;
            newTempT = 0;
        } else if (newTempR > 0 && newTempT < 0) {
            float maxX = MainApplication.screenWidth;
            if (newTempR > maxX) {
                newTempR = maxX;
            }
            newTempT = 0;
        } else if (newTempR < 0 && newTempT > 0) {
            float maxY = MainApplication.screenHeight;
            if (newTempT > maxY) {
                newTempT = maxY;
            }
            newTempR = 0;
        } else {
            float maxX = MainApplication.screenWidth;
            if (newTempR > maxX) {
                newTempR = maxX;
            } else {
                pivotOffsetX = newTempD;
            }
            float maxY = MainApplication.screenHeight;
            if (newTempT > maxY) {
                newTempT = maxY;
            } else {
                pivotOffsetY = newTempL;
            }
        }

        pivotOffsetX = newTempR - videoView.getPivotX();

        pivotOffsetY = newTempT - videoView.getPivotY();
        //重新定义图片显示的pivot位置

        videoView.moveTo(newTempR, newTempT);
    }

    private void resetMotionState() {
        // Turns tilt control off and resets the motion view and button.
        motionModeActive = true;
        motionView.setGrayFlagr(false);
        motionButton.setSelected(false);
        manualView.setMotionModeN(false);
        motionView.reset();
    }

    private void setZoom(float zoom) {
        // Zoom is clamped to 1..6 and the label truncates to one decimal: 2.37 shows 2.3x, 0.5
        // becomes 1.0x and 7 becomes 6.0x.
        if (zoom >= 1 && zoom <= 6) {
            videoView.setScale(zoom, zoom);
        } else if (zoom < 1) {
            zoom = 1;
            videoView.setScale(zoom, zoom);
        } else if (zoom > 6) {
            zoom = 6;
            videoView.setScale(zoom, zoom);
        }
        else
        {
            videoView.setScale(1, 1);
        }
        this.zoom = zoom;
        this.zoomLevel = zoom;
        zoomText.setText((((int) (zoom * 10)) / 10f) + "x");

    }

    private void switchRecognitionMode(int modeIndex, boolean turnOn) {

        // Control type 1 first starts the detector, which feeds the panel frames. Any mode but 3
        // clears bizhangEnabled.
        if (app.getDeviceConfig().getControlType() == 1) {
            setupDetector();
            alertPanel.setActive(true);
        }
        if (modeIndex != 3) {
            bizhangEnabled = false;
        }
        setupTracker();
        bizhangPanel.setMode(modeIndex);
        // A stopped panel starts in the given mode, follow or track by turnOn; modeState becomes 6
        // for vision, 7 for palm, 3 for obstacles. A running panel stops instead and modeState
        // returns to -1.
        if (!bizhangPanel.isRunning()) {
            if (turnOn) {
                bizhangPanel.setTrackMode(!turnOn);
                bizhangPanel.setFollowMode(turnOn);
            } else {
                bizhangPanel.setFollowMode(turnOn);
                bizhangPanel.setTrackMode(!turnOn);
            }
            bizhangPanel.start();
            rectView.setLines(!turnOn);
            rectView.setVisibility(View.VISIBLE);
            if (modeIndex == 2 || modeIndex == 1) {
                rectView.setVisibility(View.VISIBLE);
                modeState = 6;
                ToastUtil.show(com.lanvaria.gpskai.R.string.start_vision);
            } else if (modeIndex == 0 && bizhangPanel.isActive()) {
                rectView.setVisibility(View.VISIBLE);
                modeState = 7;
                ToastUtil.show(com.lanvaria.gpskai.R.string.start_palm);
            } else if (modeIndex == 3) {
                modeState = 3;
                ToastUtil.show(com.lanvaria.gpskai.R.string.start_bizhang);
            }
        } else {
            if (bizhangPanel.isActive()) {
                if (bizhangPanel.isPalmActive()) {
                    ToastUtil.show(com.lanvaria.gpskai.R.string.stop_palm);
                } else if (bizhangPanel.isVisionActive()) {
                    ToastUtil.show(com.lanvaria.gpskai.R.string.stop_vision);
                }
            }
            modeState = -1;

            bizhangPanel.stop();
            rectView.setVisibility(View.GONE);
            if (app.getDeviceConfig().getControlType() == 1 && !gestureActive) {
                alertPanel.restart();
            }
        }
    }

    private void recordVideoWithSong(Song song) {
        // The mixed output gets a new REC_ path; MusicMixer reports back through onSuccess2 or
        // onFailure.
        String videoPath = StoragePaths.videoDir + "/REC_" + System.currentTimeMillis() + ".mp4";

        photoStatusText.setVisibility(View.VISIBLE);
        MusicMixer.getInstance(app.getApplicationContext(), this).startMixing(song, currentFilePath, videoPath, false);
    }

    private void savePanorama(Bitmap bitmap) {
        // Each shot is saved to panoDir under a pano_num name, added to the stitcher and shown in
        // the strip. The sixteenth shot (count above 15) ends shooting and starts the merge.
        if (panoramaMerger == null) {
            panoramaMerger = new OpenCvHelper();
        }

        panoramaMerger.setVertical(panoramaHeight == 2);
        panoramaCount++;

        String name = AppUtil.createPanoName("pano_num");
        String currentFilePath = StoragePaths.panoDir + File.separator + name;
        AppUtil.saveBitmap(bitmap, currentFilePath, 99);
        panoramaMerger.addImage(bitmap, 1f, true);
        FileInfo fileInfo = new FileInfo();
        fileInfo.setThumbPath(currentFilePath);
        fileInfo.setSelected(false);
        fileInfo.setName(name);
        fileInfo.setPath(currentFilePath);
        fileList.add(fileInfo);
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                thumbAdapter.setData(fileList);
                thumbAdapter.notifyDataSetChanged();
                fileRecyclerView.smoothScrollToPosition(thumbAdapter.getItemCount() - 1);
            }
        });
        if (panoramaCount > 15) {
            ToastUtil.show(getString(com.lanvaria.gpskai.R.string.wait_a_moment));
            panoramaCount = 0;
            captureRequested = false;
            mergePanoramaPicture();
        }
    }

    private void showInputDialog(String type, int editType) {
        // An empty entry counts as 1 and non-digits show an error. Orbit mode: type 0 radius
        // 1..100, 1 height 10..50, 2 speed 1..10. Waypoint mode: 0 stay time 1..300 s, 1 height
        // 10..50; the selected waypoint must exist.
        InputContentDialog fragment = new InputContentDialog();
        fragment.setTitleText(type);
        fragment.setOnContentListener(new InputContentDialog.OnContentListener() {
            @Override
            public void onContentConfirmed(String content, String dialogTag) {
                if (TextUtils.isEmpty(content)) {
                    content = "1";
                }
                if (org.apache.commons.lang3.math.NumberUtils.isDigits(content)) {
                    int digit = Integer.parseInt(content);
                    if (mapView.singlePointMode) {
                        if (mapView.surroundInfo == null) return;
                        if (editType == 0) {
                            if (digit > 100) {
                                digit = 100;
                            } else if (digit < 1) {
                                digit = 1;
                            }
                            mapView.surroundInfo.radius = (byte) digit;
                        } else if (editType == 1) {
                            // Height is clamped to 10..50 in both POI and waypoint mode.
                            if (digit > 50) {
                                digit = 50;
                            } else if (digit < 10) {
                                digit = 10;
                            }
                            mapView.surroundInfo.height = (byte) digit;
                        } else if (editType == 2) {
                            if (digit > 10) {
                                digit = 10;
                            } else if (digit < 1) {
                                digit = 1;
                            }
                            mapView.surroundInfo.speed = (byte) digit;
                        }
                        updateGpsLabels(0);
                        // the orbit target takes the new settings, as the upload sends them
                        mapView.refreshRoute();
                    } else {
                        if (editType == 0) {
                            if (digit > 300) {
                                digit = 300;
                            } else if (digit < 1) {
                                digit = 1;
                            }
                            if (mapView.waypoints.size() > mapView.selectedIndex)
                                mapView.waypoints.get(mapView.selectedIndex).stayTime = digit;
                        } else if (editType == 1) {
                            if (digit > 50) {
                                digit = 50;
                            } else if (digit < 10) {
                                digit = 10;
                            }
                            if (mapView.waypoints.size() > mapView.selectedIndex)
                                mapView.waypoints.get(mapView.selectedIndex).setAltitude((byte) digit);
                        }
                        updateGpsLabels(1);
                    }
                } else {
                    ToastUtil.show(getString(com.lanvaria.gpskai.R.string.login_user_input_error));
                }
            }

            @Override
            public void onContentCancelled(String dialogTag) {
            }
        });
        if (getActivity() != null)
            fragment.show(getActivity().getSupportFragmentManager(), "input_content_dialog");
    }

    private void layoutBottomView(View rootView) {
        // A 320 by 180 px box at the bottom with 10 dp right margin; in portrait 28 dp is added
        // below, so at density 3 the height is 180 + 84 = 264.
        ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(rootView.getLayoutParams());
        int rightMargin = AppUtil.dp2px(getContext(), 10);
        int bottomMargin = AppUtil.dp2px(getContext(), 0);
        int height;
        if (bottomBarShown) {
            bottomMargin = AppUtil.dp2px(getContext(), 28);
            height = bottomMargin + 180;
        } else {
            height = 180;
        }
        marginParams.setMargins(0, 0, rightMargin, bottomMargin);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(marginParams);
        params.width = 320;
        params.height = height;
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootView.setLayoutParams(params);
    }

    private void showRecordQualityDialog(Context context) {
        // The current option's index is found by name, the last match winning and 0 if none; the
        // choice is applied by value and the label updates only when the camera accepts it.
        String title = context.getResources().getString(com.lanvaria.gpskai.R.string.setting_record_quality);
        String[] names = cameraSettings.getVideoSettings().getOptionNames();
        List values = cameraSettings.getVideoSettings().getOptionValues();
        if (names == null) {
            return;
        }
        int length = names.length;
        String current = cameraSettings.getVideoSettings().getCurrentOption();
        int checkedIndex = 0;
        for (int i = 0; i < length; i++) {
            if (names[i].equals(current)) {
                checkedIndex = i;
            }
        }
        cameraSettings.getImageSettings().getOptionNames();
        cameraSettings.getImageSettings().getOptionValues();
        showSingleChoiceDialog(title, names, checkedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = (String) values.get(which);
                if (cameraSettings.getVideoSettings().selectOption(value)) {
                    recordQualityText.setText(names[which]);
                }
                dialog.dismiss();
            }
        }, false);
    }

    private void showSingleChoiceDialog(CharSequence title, CharSequence[] items, int checkedItem,
            DialogInterface.OnClickListener listener, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title).setSingleChoiceItems(items, checkedItem, listener).create();
        builder.setCancelable(cancelable);
        builder.show();
    }

    public void onLanguageChange() {
    }

    private int getDefaultProgress(int index) {
        // Every index gives 30, so recorders write frames 33 ms apart.
        return 30;
    }

    @Override
    public void onIntercomData(byte[] data, int length) {

    }

    @Override
    public void onConnectionReset() {

    }

    public void onRecordToggle(boolean enabled) {
    }

    public void onProgressChanged(int value) {
    }

    private class RecordCountdownTimer extends CountDownTimer {
        public RecordCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the song's time runs out during a recording, message 2560 stops the recording
            // 100 ms later.
            countdownBar.setVisibility(View.GONE);
            countdownLabel.setVisibility(View.GONE);
            countdownValue.setVisibility(View.GONE);
            if (VideoIcatchFragment.this.isRecording) {
                VideoIcatchFragment.this.messageHandler.removeMessages(2560);
                VideoIcatchFragment.this.messageHandler.sendEmptyMessageDelayed(2560, 100L);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Progress is the time elapsed since the countdown began: with 60000 ms and 45000 left
            // it shows 15 seconds.
            int second = VideoIcatchFragment.this.countdownDuration - (int) millisUntilFinished;
            float seconds = second / 1000f;
            countdownBar.setProgress(Math.round(seconds));
            String src = TimeFormatter.formatSeconds(Math.round(seconds));
            countdownValue.setText("" + src);
        }
    }

    private class ActionBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignored without an action or once the fragment has no activity.
            if (context == null || TextUtils.isEmpty(action) || getActivity() == null) {
                return;
            }
            switch (action) {
                case "com.lanvaria_rssi":
                    int rssiNum = intent.getIntExtra("com.lanvaria_rssi_num", 0);
                    // Signal levels 0 to 4 pick their icons, 5 reuses the level-4 icon, and
                    // anything else shows no signal.
                    if (rssiNum == 0) {
                        wifiIcon.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi0);
                    } else if (rssiNum == 1) {
                        wifiIcon.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi1);
                    } else if (rssiNum == 2) {
                        wifiIcon.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi2);
                    } else if (rssiNum == 3) {
                        wifiIcon.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi3);
                    } else if (rssiNum == 4) {
                        wifiIcon.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi4);
                    } else if (rssiNum == 5) {
                        wifiIcon.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi4);
                    } else {
                        wifiIcon.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi_not);
                    }
                    break;
                case "com.lanvaria_language_change":
                    onLanguageChange();
                    break;
                case "com.lanvaria_hold":
                    messageHandler.removeMessages(2577);
                    messageHandler.sendEmptyMessageDelayed(2577, 100L);
                    break;
                case "com.lanvaria_take_photo":
                    rectView.clear();
                    // By default a photo request starts a three-second on-screen countdown; with
                    // the count extra false the photo message runs after 600 ms.
                    boolean isStartCount = intent.getBooleanExtra("com.lanvaria_count_video", true);
                    if (isStartCount) {
                        new CaptureCountdown(getActivity(), 3030L, 1000L, conTimeView, "", true).start();
                    } else {
                        messageHandler.removeMessages(2561);
                        messageHandler.sendEmptyMessageDelayed(2561, 600L);
                    }
                    break;
                case "com.lanvaria_take_video":
                    int stopVideoType = intent.getIntExtra("com.lanvaria_stop_video", 0);
                    boolean isStart = intent.getBooleanExtra("com.lanvaria_count_video", true);
                    // Stop type 0 starts with a countdown or toggles at once; 1 only starts when
                    // idle; 2 only stops when recording.
                    if (stopVideoType == 0) {
                        rectView.clear();
                        if (isStart) {
                            new CaptureCountdown(getActivity(), 3030L, 1000L, conTimeView, "", false).start();
                        } else {
                            messageHandler.removeMessages(2560);
                            messageHandler.sendEmptyMessageDelayed(2560, 600L);
                        }
                    } else if (stopVideoType == 1) {
                        if (!isRecording) {
                            messageHandler.removeMessages(2560);
                            messageHandler.sendEmptyMessageDelayed(2560, 600L);
                        }
                    } else if (stopVideoType == 2) {
                        if (isRecording) {
                            messageHandler.removeMessages(2560);
                            messageHandler.sendEmptyMessageDelayed(2560, 600L);
                        }
                    }
                    break;
                case "com.lanvaria_time_finish": {
                    ControlPadView controlPadView = bizhangPanel;
                    // A finished timer ends the tracking panel's timer and takes the photo or
                    // toggles the recording.
                    if (controlPadView != null) {
                        controlPadView.setTimerActive(false);
                    }
                    messageHandler.removeMessages(2561);
                    messageHandler.sendEmptyMessageDelayed(2561, 600L);
                    break;
                }
                case "com.lanvaria_time_finish_video": {
                    ControlPadView controlPadView = bizhangPanel;
                    if (controlPadView != null) {
                        controlPadView.setTimerActive(false);
                    }
                    messageHandler.removeMessages(2560);
                    messageHandler.sendEmptyMessageDelayed(2560, 600L);
                    break;
                }
                default:
                    break;
            }
        }

    }

    /** Shows or hides the bars around the picture; full screen hides them. */
    private void showPanels(boolean show) {
        // INVISIBLE keeps each bar's space in the layout, so nothing shifts when full screen hides
        // them.
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        topLayout.setVisibility(visibility);
        gpsStateLayout.setVisibility(visibility);
        rightPanel.setVisibility(visibility);
        bottomPanel.setVisibility(visibility);
    }

    /** The flip switch: the picture is mirrored while it is on. */
    private void applyFilterState() {
        videoView.setMode(filterEnabled ? 1 : 0);
    }

    /** Opens the settings side panel. */
    private void openSettings() {
        rightExpandPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_enter));
        rightExpandPanel.setVisibility(View.VISIBLE);
    }

    /** The screen's first look: the panels that open on demand start closed. */
    private void initViewState() {
        rightExpandPanel.setVisibility(View.GONE);
        fullscreenContainer.setVisibility(View.GONE);
        controlPanelLayout.setVisibility(View.GONE);
        mainRadioGroup.setVisibility(View.GONE);
    }

    /** The player shows the stream. */
    private void onVideoPrepared() {
        previewStarted = true;
    }

    /** The stream is gone: the camera counts as not streaming and the picture as not started. */
    private void onStreamClosed() {
        previewStarted = false;
        if (cameraConnection != null) {
            cameraConnection.isStreamOn = false;
        }
    }

    /** Stops a recording on the camera's card, if one runs. */
    private void stopVideoRecord() {
        if (cameraPlaybackControl != null && cameraPlaybackControl.isRecording()) {
            cameraModeControl.stopVideoRecord();
        }
    }

    /** Forgets the camera's controls, until initCamera finds a camera again. */
    private void resetCameraState() {
        // Only these references clear; the camera session itself stays open until closeCamera.
        cameraConnection = null;
        cameraStreamSource = null;
        streamingController = null;
        cameraControl = null;
        cameraModeControl = null;
        cameraPlaybackControl = null;
        cameraVideoControl = null;
        cameraRecordControl = null;
        fileOperation = null;
    }

    /** Closes the camera's session; the app has no current camera afterwards. */
    private void closeCamera() {
        // Disconnects the current device and leaves the manager with none, so later camera setup
        // finds no camera.
        CameraDevice camera = CameraManager.getInstance().getCurrentDevice();
        if (camera != null) {
            camera.disconnect();
            CameraManager.getInstance().setCurrentDevice(null);
        }
    }

    /** Opens the files on the camera's card, which new files are downloaded from. */
    private void loadFileList() {
        // The file handle is refreshed only while a camera is connected; otherwise the previous
        // one stays.
        if (cameraConnection != null && cameraConnection.isConnected()) {
            fileOperation = cameraConnection.getFileOperation();
        }
    }

    @Override
    public void onStart2() {
    }
}
