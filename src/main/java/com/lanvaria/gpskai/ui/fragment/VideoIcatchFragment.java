package com.lanvaria.gpskai.ui.fragment;

import android.graphics.Bitmap;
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
import com.opencv.OpenCvHelper;
import com.lanvaria.sdk.camera.control.CameraController;
import com.lanvaria.sdk.camera.control.CameraSession;
import com.lanvaria.sdk.camera.control.ConnectionController;
import com.lanvaria.sdk.camera.control.RecordController;
import com.lanvaria.sdk.camera.control.SettingsController;
import com.lanvaria.sdk.camera.device.CameraDevice;
import com.lanvaria.sdk.camera.state.FwUpdateController;
import com.lanvaria.sdk.camera.state.MediaState;
import com.lanvaria.sdk.event.DeviceEventHub;
import com.lanvaria.core.config.BaseProtocol;
import com.lanvaria.core.storage.FileStore;
import com.lanvaria.gpskai.bean.Song;
import com.lanvaria.gpskai.icatch.Function.streaming.StreamingHelper;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.adapter.DeviceMediaThumbAdapter;
import com.lanvaria.gpskai.ui.adapter.PagerSettingAdapter;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.dialog.CaliMagDialog;
import com.lanvaria.gpskai.ui.dialog.NotifyDialog;
import com.lanvaria.gpskai.ui.dialog.OptionDialog;
import com.lanvaria.gpskai.ui.widget.CircleImageView;
import com.lanvaria.gpskai.ui.widget.ControlPadView;
import com.lanvaria.gpskai.ui.widget.FrameProcessor;
import com.lanvaria.gpskai.ui.widget.GestureListenerView;
import com.lanvaria.gpskai.ui.widget.MultiRadioGroup;
import com.lanvaria.gpskai.ui.widget.RectView;
import com.lanvaria.gpskai.ui.widget.RxMapView;
import com.lanvaria.gpskai.ui.widget.SwitchButton;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.media.MediaController;
import com.lanvaria.gpskai.ui.widget.media.ShareTextureView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.ManualView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MicroTrimView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MotionView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.VerticalSeekBar;
import com.lanvaria.gpskai.util.mix.MusicMixer;
import common.core.app.control.StopController;
import java.util.ArrayList;

/**
 * The fragment registers as a click handler, a DeviceEventHub listener and a MusicMixer mix
 * listener. Its state is spread over many fields that are visible across the package.
 */
public class VideoIcatchFragment extends BaseFragment implements View.OnClickListener, DeviceEventHub.DeviceEventListener, MusicMixer.MixListener {
    private TextView angleText;
    /**
     * Fields with no access modifier, like this one, are package-visible. Other classes in
     * com.lanvaria.gpskai.ui.fragment can read and assign them directly, so check that package
     * before renaming, retyping or making any of them private.
     */
    ImageView previewImage;
    private RelativeLayout mapContainer;
    private RadioGroup modeRadioGroup;
    CameraController cameraController;
    private TextView heightText;
    ImageView expandSeekView;
    private RelativeLayout bottomBar;
    RecyclerView fileRecyclerView;
    private CameraSession cameraSession;
    private TextView altitudeText;
    ImageView collapseSeekView;
    private RelativeLayout bottomBar2;
    private TextView emptyHintText;
    private SettingsController settingsController;
    private TextView distanceText;
    ImageView filterView;
    private RelativeLayout fullscreenContainer;
    private DeviceMediaThumbAdapter thumbAdapter;
    private RecordController recordController;
    ImageView clearMapView;
    private RelativeLayout rightPanel;
    private LinearLayout fileListLayout;
    private FwUpdateController fwUpdateController;
    ImageView diciIcon;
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
    private boolean isRtspMode;
    private CaliMagDialog caliMagDialog;
    private SeekBar limitDistanceSeek;
    ImageView recordToggleView;
    private LinearLayout mapFineLayout;
    private boolean isSwitchingCamera;
    private SeekBar firstDistanceSeekBar;
    ImageView mapToggleView;
    private LinearLayout topLayout;
    RxMapView mapView;
    private SeekBar saturationSeekBar;
    ImageView mapCancelView;
    private LinearLayout bottomPanel;
    /**
     * These three distances start at 0.0 until assigned.
     */
    private double touchStartDistance;
    private int panoramaCount;
    private RadioGroup handModeGroup;
    ImageView mapFineView;
    private LinearLayout controlPanel;
    private double currentTouchDistance;
    private RadioGroup unitGroup;
    ImageView centerMapView;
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
     * A boolean field left without an initializer starts as false, as initialized and isActive do
     * here. The explicit "= false" on captureEnabled and isPreviewing gives the same starting
     * value.
     */
    private boolean initialized;
    private MultiRadioGroup multiRadioGroup2;
    ImageView diciImg;
    private View controlBackgroundButton;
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
    private boolean isWatermarkEnabled;
    private NotifyDialog errorDialog;
    private RadioButton unitYingBtn;
    ImageView backIconView;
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
    private boolean isImperialUnits;
    private FileStore fileStore;
    private RadioButton videoMode1Btn;
    private TextView yawText;
    private boolean isMapExpanded;
    GestureListenerView gestureListenerView;
    private RadioButton videoMode2Btn;
    private TextView rollText;
    private boolean isConnected;
    private SeekBar countdownBar;
    private RadioButton voiceMode0Btn;
    private TextView pitchText;
    private boolean isCameraConnected;
    TextView countdownLabel;
    private RadioButton voiceMode1Btn;
    private TextView lonText;
    private boolean bottomBarShown;
    private boolean nativeProfileLoaded;
    TextView musicLibraryView;
    private View rootView;
    private RadioButton voiceMode2Btn;
    private TextView latText;
    private boolean gpsLocked;
    private boolean isLandscape;
    private RecordCountdownTimer progressTimer;
    private BaseProtocol droneController;
    private RadioButton voiceMode3Btn;
    private TextView nameText;
    private boolean isPanelVisible;
    Song currentSong;
    private boolean isRecording;
    private RadioButton rockerMode0Btn;
    private TextView gpsModeText;
    private ImageView conTimeIcon;
    private boolean motionModeActive;
    private RadioButton rockerMode1Btn;
    private TextView returnHomeView;
    private TextView photoStatusText;
    private boolean autoRotate;
    private RadioButton rockerMode2Btn;
    private TextView conTimeView;
    private TextView playerStateText;
    String currentFilePath;
    private RadioButton autoRadioButton;
    private TextView caliInsBtn;
    private TextView downText;
    boolean captureRequested;
    private ViewPager viewPager;
    private RadioButton photoMode1Btn;
    private TextView caliMagBtn;
    private TextView flightDurationText;
    int currentRecordMode;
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
    private ImageView takeVideoView;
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
    private Bitmap thumbnailBitmap;
    private SwitchButton rockerOpenSwitch;
    private RadioButton lampRadio;
    private TextView debugVersionText;
    private ImageView cameraSwitchView;
    private OptionDialog exitDialog;
    private SwitchButton bizhangSwitch;
    private CircleImageView avatarImage;
    private TextView durationSpeedText;
    private ImageView motionButton;
    private boolean isActive;
    private SwitchButton autoPlaySwitch;
    private TextView flightMileageText;
    private ImageView recordIconView;
    private boolean fullScreen;
    private SwitchButton saveSdSwitch;
    ImageView rockerView;
    private TextView countdownValue;
    private ImageView thumbnailView;
    private boolean flying;
    private MediaController mediaController;
    private SwitchButton autoLightSwitch;
    ImageView backgroundCtrlView;
    private TextView playTimeText;
    private VerticalSeekBar verticalSeekBar;
    private boolean flipEnabled;
    private MediaState mediaState;
    SwitchButton recordSwitch;
    ImageView qiangView;
    private TextView durationText;
    private LinearLayout controlLayout;
    private StopController stopController;
    private CameraDevice cameraDevice;
    private SwitchButton watermarkSwitch;
    ImageView hcView;
    private TextView sizeText;
    private LinearLayout bottomLayout;
    private boolean bottomBarVisible;
    private StreamingHelper streamingController;
    private TextView infoText;
    ImageView pastimeView;
    private TextView bitrateText;
    private LinearLayout rightExpandPanel;
    /**
     * Counters such as frameCount and panoramaCount start at 0.
     */
    private int frameCount;
    private ConnectionController connectionController;
    private int mode = 1;
    /**
     * modeState starts at -1, a value set apart from the other mode fields, which start at 0 or
     * above.
     */
    private int modeState = -1;
    /**
     * The default frame size matches the 1280x720 design size that scaleX and scaleY divide by.
     * Until these are reassigned, the video frame and the layout scaling refer to the same
     * reference size.
     */
    private int videoWidth = 1280;
    private int videoHeight = 720;
    private int flightMode = 7;
    private int speedLevel = 2;
    /**
     * These fields are public and start at 0.0, so any class can read or overwrite them. A reader
     * cannot tell a position that was never set from a real coordinate of 0.0.
     */
    public double droneLatitude = 0.0;
    public double droneLongitude = 0.0;
    private int previewMode = 0;
    private boolean captureEnabled = false;
    private boolean isPreviewing = false;
    // Scale from the 1280x720 design size to the screen size
    private float scaleX = MainApplication.screenWidth / 1280;
    /**
     * These scales are computed once, when the fragment object is constructed, so
     * MainApplication.screenWidth and screenHeight must already hold the real screen size by then.
     * A size set later, such as after a rotation, is never picked up here. If the screen size is
     * still zero at construction, both scales are 0.
     */
    private float scaleY = MainApplication.screenHeight / 720;
}
