package com.lanvaria.gpskai.ui.fragment;

import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;
import com.jieli.lib.dv.control.intercom.IntercomManager;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.projection.OnSendStateListener;
import com.opencv.OpenCvHelper;
import com.lanvaria.core.camera.CameraManager;
import com.lanvaria.core.command.callback.CmdCallback;
import com.lanvaria.gpskai.util.CommandSender;
import com.lanvaria.core.device.DeviceEventHub;
import com.lanvaria.core.media.MediaManager;
import com.lanvaria.core.stream.StreamDecoder;
import com.lanvaria.core.stream.StreamReceiver;
import com.lanvaria.gpskai.bean.Song;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.adapter.DeviceMediaThumbAdapter;
import com.lanvaria.gpskai.ui.adapter.PagerSettingAdapter;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.dialog.CaliMagDialog;
import com.lanvaria.gpskai.ui.dialog.NotifyDialog;
import com.lanvaria.gpskai.ui.dialog.TipDialog;
import com.lanvaria.gpskai.ui.widget.CircleImageView;
import com.lanvaria.gpskai.ui.widget.FloatPanel;
import com.lanvaria.gpskai.ui.widget.MenuPanel;
import com.lanvaria.gpskai.ui.widget.MultiRadioGroup;
import com.lanvaria.gpskai.ui.widget.OverlayView;
import com.lanvaria.gpskai.ui.widget.RectView;
import com.lanvaria.gpskai.ui.widget.RxMapView;
import com.lanvaria.gpskai.ui.widget.SwitchButton;
import com.lanvaria.gpskai.ui.widget.ToolPanel;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.media.PlayerHelper;
import com.lanvaria.gpskai.ui.widget.media.ShareTextureView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.ManualView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MicroTrimView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MotionView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.VerticalSeekBar;
import com.lanvaria.gpskai.util.UiHelper;
import com.lanvaria.gpskai.util.mix.MusicMixer;
import java.util.ArrayList;

/**
 * This fragment is the listener for send state, device events, command results and music mixing.
 * Those callbacks can arrive at any point in its lifecycle, so view fields may not be set up yet
 * when they run.
 */
public class VideoFragment extends BaseFragment implements View.OnClickListener, OnSendStateListener, DeviceEventHub.DeviceEventListener,
        CmdCallback<CmdInfo>, MusicMixer.MixListener {

    /**
     * CountDownTimer posts onTick and onFinish to the Looper of the thread that created it. Both
     * touch views, so an instance has to be created on the main thread.
     */
    private class CountdownProgressTimer extends CountDownTimer {
        public CountdownProgressTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * cancel() does not call onFinish, so after a cancel these three views stay visible unless
         * they are hidden elsewhere.
         */
        @Override
        public void onFinish() {
            countdownBar.setVisibility(View.GONE);
            countdownLabel.setVisibility(View.GONE);
            countdownTimeText.setVisibility(View.GONE);
            // Message 2560 is posted only while recording is active. Otherwise finishing just
            // hides the countdown views.
            if (recordingActive) {
                // Clearing any pending 2560 first leaves exactly one queued, so a finish that
                // follows an earlier post does not make the handler run twice.
                messageHandler.removeMessages(2560);
                messageHandler.sendEmptyMessageDelayed(2560, 100L);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // elapsed time shown in whole seconds
            int elapsed = countdownMillis - (int) millisUntilFinished;
            // Progress is in whole seconds, so the bar's maximum must be set in seconds too. With
            // countdownMillis 10000 and 7400 ms left, elapsed is 2600 and the bar shows 3. The
            // cast to int holds because millisUntilFinished never exceeds the start value.
            countdownBar.setProgress(Math.round((float) elapsed / 1000.0f));
            // The text uses the same rounding as the bar, so both show the same second.
            String duration = com.lanvaria.gpskai.util.TimeFormatter.formatTime(Math.round((float) elapsed / 1000.0f));
            countdownTimeText.setText(duration + "");
        }
    }

    private TextView statusText;
    ImageView modeImage;
    private RelativeLayout mapLayout;
    private LinearLayout toolbarLayout;
    /**
     * Only one timer is held here. Starting another without cancelling this one leaves both
     * ticking on the same views.
     */
    private CountdownProgressTimer recordingTask;
    private TextView batteryText;
    ImageView switchImage;
    private RelativeLayout trimLayout;
    private RadioGroup mediaTypeGroup;
    Song currentSong;
    private TextView speedText;
    ImageView lockImage;
    private RelativeLayout controlLayout;
    RecyclerView thumbRecyclerView;
    private TextView altitudeText;
    ImageView gpsImage;
    private RelativeLayout previewLayout;
    private TextView emptyHintText;
    ImageView mapImage;
    private RelativeLayout gpsMapLayout;
    private DeviceMediaThumbAdapter thumbAdapter;
    String lastRecordPath;
    ImageView batteryImage;
    private MicroTrimView throttleTrim;
    private LinearLayout thumbLayout;
    boolean awaitingSelection;
    private TextView distanceText;
    ImageView signalImage;
    private MicroTrimView yawTrim;
    int pendingValue;
    private SeekBar brightnessBar;
    ImageView takeoffImage;
    private MicroTrimView pitchTrim;
    private SeekBar contrastBar;
    ImageView landImage;
    private MicroTrimView rollTrim;
    private SeekBar saturationBar;
    ImageView returnImage;
    private LinearLayout leftLayout;
    private SeekBar hueBar;
    ImageView headlessImage;
    private LinearLayout rightLayout;
    private OpenCvHelper openCvHelper;
    private SeekBar exposureBar;
    ImageView speedImage;
    private LinearLayout topLayout;
    private TipDialog loadingDialog;
    private SeekBar sharpnessBar;
    ImageView cameraImage;
    private LinearLayout bottomLayout;
    private boolean isMapShown;
    Bitmap snapshotBitmap;
    private RadioGroup modeGroup;
    ImageView gimbalImage;
    private LinearLayout gpsInfoLayout;
    private boolean isTrimShown;
    private RadioGroup speedGroup;
    ImageView musicImage;
    private ManualView manualView;
    RxMapView mapView;
    private boolean recordingActive;
    private TipDialog confirmDialog;
    private RadioGroup cameraGroup;
    ImageView filterImage;
    private MotionView motionView;
    private boolean isPhotoMode;
    private RadioGroup followModeGroup;
    ImageView fileImage;
    private View maskView;
    boolean isFirstFrame;
    private NotifyDialog errorDialog;
    private RadioGroup altitudeGroup;
    ImageView folderImage;
    private View dividerView;
    private RectView rectView;
    private c.c.a.c.a sdkHelper;
    private MultiRadioGroup resolutionGroup;
    ImageView fullscreenImage;
    private View overlayView;
    private IjkVideoView mainVideoView;
    private boolean isStreaming;
    private MultiRadioGroup filterGroup;
    ImageView gridImage;
    private View debugView;
    private IjkVideoView pipVideoView;
    private int cameraType;
    private PlayerHelper playerHelper;
    private MultiRadioGroup effectGroup;
    ImageView rockerImage;
    private Button confirmButton;
    private ShareTextureView shareTextureView;
    private UiHelper uiHelper;
    private RadioButton photoRadio;
    ImageView trimImage;
    private Button cancelButton;
    private ImageButton playButton;
    private RadioButton videoRadio;
    ImageView calibrateImage;
    private boolean isConnected;
    private ImageButton recordButton;
    private RadioButton lowSpeedRadio;
    ImageView lightImage;
    private boolean isPreviewing;
    private ProgressBar loadingBar;
    private RadioButton midSpeedRadio;
    ImageView soundImage;
    private boolean isFullscreen;
    private ImageView previewImage;
    private RadioButton highSpeedRadio;
    ImageView shareImage;
    private boolean isLocked;
    private ImageButton captureButton;
    private RadioButton frontCameraRadio;
    private TextView titleText;
    private boolean isHeadless;
    private TableLayout settingsTable;
    private RadioButton bottomCameraRadio;
    private TextView modeText;
    private boolean isFlying;
    private NotifyDialog noticeDialog;
    private RadioButton followRadio;
    private TextView hintText;
    private boolean isGpsMode;
    private OverlayView overlayWidget;
    private RadioButton circleRadio;
    private TextView tipText;
    private boolean isMusicPlaying;
    /**
     * A held wake lock keeps the device awake until it is released, so every acquire needs a
     * matching release on each exit path.
     */
    private PowerManager.WakeLock wakeLock;
    private View contentView;
    private RadioButton waypointRadio;
    private TextView infoText;
    private boolean isFollowing;
    private RealtimeStream realtimeStream;
    private MediaManager mediaManager;
    private RadioButton beginnerRadio;
    private TextView labelText;
    private boolean isCircling;
    private ActionReceiver controlReceiver;
    private boolean isInitialized;
    private RadioButton normalRadio;
    private TextView latitudeText;
    private boolean isWaypointMode;
    private DeviceEventHub deviceEventHub;
    private CaliMagDialog caliMagDialog;
    private boolean isCalibrating;
    private RadioButton expertRadio;
    private TextView longitudeText;
    private ImageView thumbImage;
    private IntercomManager intercomManager;
    private boolean isPaused;
    private RadioButton lowQualityRadio;
    private TextView heightText;
    private TextView messageText;
    private StreamReceiver streamReceiver;
    private RadioButton highQualityRadio;
    private TextView satelliteText;
    private TextView warningText;
    private StreamDecoder streamDecoder;
    private double lastLatitude;
    private ViewPager viewPager;
    private RadioButton leftHandRadio;
    private TextView signalText;
    private TextView countText;
    private NotifyDialog warningDialog;
    private double lastLongitude;
    private PagerTabStrip pagerTabStrip;
    private RadioButton rightHandRadio;
    private TextView voltageText;
    private TextView rateText;
    private CommandSender commandSender;
    private double lastAltitude;
    private ArrayList<View> pageViews;
    private RadioButton metricRadio;
    private TextView rollText;
    private TextView sizeText;
    private CameraManager cameraManager;
    private long lastClickTime;
    private ArrayList<String> pageTitles;
    private RadioButton imperialRadio;
    private TextView pitchText;
    private TextView nameText;
    private View generalPage;
    private RadioButton gpsOnRadio;
    private TextView yawText;
    private ImageView followImage;
    private View cameraPage;
    private RadioButton gpsOffRadio;
    private TextView recordTimeText;
    private ImageView circleImage;
    private boolean isSwitchingCamera;
    private boolean isReturning;
    private View flightPage;
    private RadioButton singleShotRadio;
    private TextView zoomText;
    private ImageView waypointImage;
    private boolean isSdCardIn;
    private PagerSettingAdapter settingAdapter;
    private RadioButton burstShotRadio;
    private TextView resolutionText;
    private ImageView stateImage;
    private boolean isLowBattery;
    private SwitchButton soundSwitch;
    private RadioButton timerShotRadio;
    private TextView deviceNameText;
    private ImageView warnImage;
    private boolean isFilterOn;
    private SwitchButton obstacleSwitch;
    private CircleImageView avatarImage;
    private TextView versionText;
    private ImageView logoImage;
    private boolean isGridShown;
    private SwitchButton saveSdSwitch;
    private TextView sdStateText;
    private ImageView closeImage;
    FloatPanel floatPanel;
    private SwitchButton gridSwitch;
    ImageView backImage;
    private TextView gpsModeText;
    private ImageView expandImage;
    MenuPanel menuPanel;
    private SwitchButton limitSwitch;
    ImageView menuImage;
    private TextView flightModeText;
    private ImageView collapseImage;
    ToolPanel toolPanel;
    private SwitchButton trimSwitch;
    ImageView settingImage;
    private TextView limitText;
    private VerticalSeekBar zoomSeekBar;
    private SeekBar countdownBar;
    private SwitchButton reverseSwitch;
    ImageView photoImage;
    private TextView returnText;
    private LinearLayout settingLayout;
    TextView countdownLabel;
    private TextView headerText;
    ImageView videoImage;
    private TextView groundText;
    private LinearLayout zoomLayout;
    TextView countdownTimeText;
    private int currentMode = 1;
    private int selectedIndex = -1;
    /**
     * The default 1280x720 matches the layout size used for scaleX and scaleY below.
     */
    private int videoWidth = 1280;
    private int videoHeight = 720;
    private int qualityLevel = 7;
    private int bitrateLevel = 2;
    private int displayMode = 0;
    int trimStep = 40;
    /**
     * 0.0, 0.0 is a valid coordinate, so these defaults alone cannot tell an unset position from
     * one on the equator at the prime meridian.
     */
    public double droneLatitude = 0.0;
    public double droneLongitude = 0.0;
    private int retryCount = 0;
    private boolean isRockerShown = false;
    private boolean isSoundOn = false;
    // screen size relative to the 1280x720 layout
    private float scaleX = MainApplication.screenWidth / 1280;
    private float scaleY = MainApplication.screenHeight / 720;
}
