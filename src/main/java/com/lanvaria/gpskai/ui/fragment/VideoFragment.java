package com.lanvaria.gpskai.ui.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.opengl.GLES11Ext;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.intercom.IntercomManager;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.projection.OnSendStateListener;
import com.jieli.lib.dv.control.utils.Code;
import com.lanvaria.common.dialog.StopRecordingCallback;
import com.lanvaria.core.callback.ResultCallback;
import com.lanvaria.core.camera.debug.CameraSettingsHelper;
import com.lanvaria.core.camera.debug.DebugSettingsHelper;
import com.lanvaria.core.capture.CaptureCallback;
import com.lanvaria.core.command.callback.CmdCallback;
import com.lanvaria.core.command.callback.EventBus;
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
import com.lanvaria.core.projection.DeviceStatusHelper;
import com.lanvaria.core.record.RecordStateListener;
import com.lanvaria.core.storage.FileStore;
import com.lanvaria.core.storage.PhotoCapture;
import com.lanvaria.core.storage.RecorderFactory;
import com.lanvaria.core.storage.RecorderManager;
import com.lanvaria.core.stream.StreamHandler;
import com.lanvaria.sdk.net.ResponseListener;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.DeviceConfig;
import com.lanvaria.gpskai.bean.DeviceInfo;
import com.lanvaria.gpskai.bean.FileInfo;
import com.lanvaria.gpskai.bean.FlightData;
import com.lanvaria.gpskai.bean.Song;
import com.lanvaria.gpskai.bean.VideoSettings;
import com.lanvaria.gpskai.device.record.DeviceRecording;
import com.lanvaria.gpskai.device.record.IdleState;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.activity.MusicLibraryActivity;
import com.lanvaria.gpskai.ui.activity.OfflineActivity;
import com.lanvaria.gpskai.ui.activity.PlaybackActivity;
import com.lanvaria.gpskai.ui.adapter.DeviceMediaThumbAdapter;
import com.lanvaria.gpskai.ui.adapter.PagerSettingAdapter;
import com.lanvaria.gpskai.ui.base.BaseDialogFragment;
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
import com.lanvaria.gpskai.ui.widget.OverlayView;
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
import com.lanvaria.gpskai.util.CameraController;
import com.lanvaria.gpskai.util.CommandSender;
import com.lanvaria.gpskai.util.ControlStateManager;
import com.lanvaria.gpskai.util.FileShareUtil;
import com.lanvaria.gpskai.util.HandlerUtils;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.ParamManager;
import com.lanvaria.gpskai.util.PrefsUtil;
import com.lanvaria.gpskai.util.ScreenUtil;
import com.lanvaria.gpskai.util.SoundPlayer;
import com.lanvaria.gpskai.util.StoragePaths;
import com.lanvaria.gpskai.util.StreamFactory;
import com.lanvaria.gpskai.util.StreamFormatHelper;
import com.lanvaria.gpskai.util.StreamMonitor;
import com.lanvaria.gpskai.util.SystemUtil;
import com.lanvaria.gpskai.util.ThreadUtil;
import com.lanvaria.gpskai.util.TimeFormatter;
import com.lanvaria.gpskai.util.ToastUtil;
import com.lanvaria.gpskai.util.VideoStreamClient;
import com.lanvaria.gpskai.util.WifiHelper;
import com.lanvaria.gpskai.util.WifiP2pHelper;
import com.lanvaria.gpskai.util.mix.MediaScanner;
import com.lanvaria.gpskai.util.mix.MusicMixer;
import com.lanvaria.gpskai.util.mix.MusicPlayer;
import com.lanvaria.gpskai.video.record.ActiveRecordingState;
import com.lanvaria.gpskai.video.record.IdleRecordingState;
import com.lanvaria.gpskai.video.record.LocalRecording;
import com.opencv.OpenCvHelper;
import com.opencv.openCVJni;

import org.apache.commons.lang3.math.NumberUtils;
import org.mom.imageloader.core.ImageLoader;
import org.mom.imageloader.core.model.UriInfo;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import media.recorder.api.RecordCallback;
import media.recorder.api.session.StopController;

import common.app.ui.ViewHelper;

import java.io.File;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This fragment is the listener for send state, device events, command results and music mixing.
 * Those callbacks can arrive at any point in its lifecycle, so view fields may not be set up yet
 * when they run.
 *
 * Preview screen that shows the live video and flight telemetry and turns button, device and timer
 * events into handler messages. Each message is handled in messageHandler.
 *
 * Main flight screen. It shows the video, map, telemetry, trims and gimbal control, and receives
 * device, command, send-state and music-mix callbacks.
 *
 * Live-view screen: opens the device stream (RTSP or realtime), takes photos, records locally or
 * through the media surface, and optionally mixes music into recordings.
 *
 * The live-video fragment. It also receives device events, command results, send-state changes and
 * music-mix callbacks.
 *
 * Live-video screen that joins the player, gesture detector, recording session, panorama dialog
 * and telemetry views, and reacts to device events and command replies.
 *
 * Live video screen: stream preview, gesture and vision control overlays,
 * panorama capture and handling of device broadcasts.
 */
public class VideoFragment extends BaseFragment implements View.OnClickListener, OnSendStateListener,
        DeviceEventHub.DeviceEventListener, CmdCallback<CmdInfo>, MusicMixer.MixListener {


    /**
     * Counts down the length of the selected song while a recording with music runs. Each
     * one-second tick moves countdownBar and the elapsed-time label. onFinish hides the three
     * countdown views and, if recordingActive is still true, queues message 2560. That handler
     * calls stopStreaming while a recording runs and the preview checks pass, so the recording
     * ends together with the song.
     */
    private class CountdownProgressTimer extends CountDownTimer {
        public CountdownProgressTimer(long millisInFuture, long countDownInterval) {
            // Only startTimerCount builds this, with countdownMillis as the length and a 1000 ms
            // tick. The instance keeps that length until hideCountdown cancels it and sets
            // countdownTimer to null.
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            countdownBar.setVisibility(View.GONE);
            countdownLabel.setVisibility(View.GONE);
            countdownLabelB.setVisibility(View.GONE);
            if (recordingActive) {
                // Any 2560 already queued, for instance by a record button, is dropped first, so
                // the toggle runs once. Two runs would stop the recording and then start a new
                // one.
                messageHandler.removeMessages(2560);
                messageHandler.sendEmptyMessageDelayed(2560, 100L);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // elapsed time shown in whole seconds
            int elapsed = countdownMillis - (int) millisUntilFinished;
            // Example: countdownMillis 185000 and millisUntilFinished 175000 give an elapsed time
            // of 10000 ms, so progress 10. onRecordingStarted set the bar's max in whole seconds
            // from the song length, so both sides of the bar use seconds.
            countdownBar.setProgress(Math.round((float) elapsed / 1000.0f));
            // The label uses the same rounded second count as the bar, so the text and the bar
            // show the same second.
            String duration = com.lanvaria.gpskai.util.TimeFormatter.formatSeconds(Math.round((float) elapsed / 1000.0f));
            countdownLabelB.setText(duration + "");
        }
    }

    private TextView statusText;
    ImageView modeImage;
    private RelativeLayout mapLayout;
    private LinearLayout toolbarLayout;
    /**
     * Created lazily by startTimerCount and cleared by hideCountdown. hideCountdown acts only
     * while this is non-null.
     */
    private CountdownProgressTimer countdownTimer;
    ImageView switchImage;
    private RelativeLayout trimLayout;
    private RadioGroup mediaTypeGroup;
    Song currentSong;
    ImageView lockImage;
    private LinearLayout controlLayout;
    RecyclerView thumbRecyclerView;
    private TextView altitudeText;
    ImageView gpsImage;
    private RelativeLayout previewLayout;
    private TextView emptyHintText;
    ImageView mapImage;
    private RelativeLayout gpsMapLayout;
    private DeviceMediaThumbAdapter thumbAdapter;
    /**
     * Path of the latest recording. It is set when a surface session or MediaSurface recording
     * starts, when a FileStore recording completes and when a saved file is handed to the mixer.
     * recordVideoWithMusic reads it as the mixer input, and onFailure and stopScreenRecord share
     * it.
     */
    String lastRecordPath;
    ImageView batteryImage;
    private MicroTrimView throttleTrim;
    private LinearLayout thumbLayout;
    /**
     * True from choosing panorama option 0 or 1 until the merge starts. While it is true, the
     * photo buttons capture panorama frames, a thumbnail tap merges early, and showPanoramaDialog
     * cancels the capture instead of opening.
     */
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
    private SeekBar hueBar;
    ImageView headlessImage;
    private OpenCvHelper openCvHelper;
    private SeekBar exposureBar;
    ImageView speedImage;
    private LinearLayout topLayout;
    private SeekBar sharpnessBar;
    ImageView cameraImage;
    private View bottomLayout;
    private boolean isMapShown;
    /**
     * Small copy of the last photo or panorama, shown by message 2569 and recycled two seconds
     * later by hideSnapshotTask. The photo thread, the capture callback and the panorama thread
     * write it.
     */
    Bitmap snapshotBitmap;
    private RadioGroup modeGroup;
    ImageView gimbalImage;
    private boolean isTrimShown;
    private RadioGroup speedGroup;
    ImageView musicImage;
    private ManualView manualView;
    RxMapView mapView;
    /**
     * True while a local recording runs on either path. The surface frame callback writes frames
     * only while it is set, and the first frame after it clears calls finishRecordingSession.
     */
    private boolean recordingActive;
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
    private RadioGroup resolutionGroup;
    ImageView fullscreenImage;
    private View overlayView;
    private IjkVideoView mainVideoView;
    /**
     * Tells the surface frame callback whether the StopController session has been started. The
     * callback configures and starts a session only while this is false, and
     * finishRecordingSession clears it. initRecordCallback seeds it from prepare().
     */
    private boolean isStreaming;
    private MultiRadioGroup filterGroup;
    ImageView gridImage;
    private View debugView;
    private IjkVideoView pipVideoView;
    private int cameraType;
    private MultiRadioGroup effectGroup;
    ImageView rockerImage;
    private Button confirmButton;
    private ShareTextureView shareTextureView;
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
    /**
     * Follows the drone's take-off and landing reports (message 2580). The fly button reads it to
     * choose its dialog text and action, and the GPS lock toggle is blocked while it is true.
     */
    private boolean isFlying;
    private NotifyDialog noticeDialog;
    private RadioButton followRadio;
    private TextView hintText;
    private boolean isGpsMode;
    private OverlayView overlayWidget;
    private RadioButton circleRadio;
    private TextView tipText;
    private boolean isMusicPlaying;
    private PowerManager.WakeLock wakeLock;
    private View contentView;
    private RadioButton waypointRadio;
    private TextView infoText;
    private boolean isFollowing;
    /**
     * Realtime stream client created by connectDevice. isStreamActive, the FileStore recorder,
     * photo capture and the stream handler all use it.
     */
    private RealtimeStream realtimeStream;
    private RadioButton beginnerRadio;
    private boolean isCircling;
    /**
     * Registered in onResume through registerDeviceReceiver, and unregistered and set to null in
     * onStop.
     */
    private ActionReceiver controlReceiver;
    private boolean isInitialized;
    private RadioButton normalRadio;
    private TextView latitudeText;
    private boolean isWaypointMode;
    /**
     * Fetched when the camera confirms a talk (RT_TALK_CTL status 1) and released when the talk
     * ends or in onDestroy. This fragment is its listener, and onIntercomData forwards its
     * microphone data.
     */
    private DeviceEventHub deviceEventHub;
    private CaliMagDialog caliMagDialog;
    private boolean isCalibrating;
    private RadioButton expertRadio;
    private TextView longitudeText;
    private ImageView thumbImage;
    /**
     * Intercom sender, created only when the event hub reports state 1 at the start of a talk.
     * onDestroy closes it.
     */
    private IntercomManager intercomManager;
    private boolean isPaused;
    private RadioButton lowQualityRadio;
    private TextView messageText;
    private RadioButton highQualityRadio;
    private TextView satelliteText;
    private TextView warningText;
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
    private ImageView circleImage;
    private boolean isSwitchingCamera;
    private boolean isReturning;
    private View flightPage;
    private RadioButton singleShotRadio;
    private ImageView waypointImage;
    private boolean isSdCardIn;
    private PagerSettingAdapter settingAdapter;
    private RadioButton burstShotRadio;
    private TextView resolutionText;
    private ImageView stateImage;
    private boolean isLowBattery;
    private SwitchButton soundSwitch;
    private RadioButton timerShotRadio;
    private ImageView warnImage;
    private boolean isFilterOn;
    private SwitchButton obstacleSwitch;
    private TextView versionText;
    private ImageView logoImage;
    private boolean isGridShown;
    private SwitchButton saveSdSwitch;
    private TextView sdStateText;
    private ImageView closeImage;
    private SwitchButton gridSwitch;
    ImageView backImage;
    private TextView gpsModeText;
    private ImageView expandImage;
    private SwitchButton limitSwitch;
    ImageView menuImage;
    private TextView flightModeText;
    private ImageView collapseImage;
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
    private LinearLayout zoomLayout;
    TextView countdownLabelB;
    /**
     * Display rotation read by toggleControlMode, as a Surface.ROTATION_* value, so 1 means 90
     * degrees. Motion input inverts channel 2 when it is 1.
     */
    private int currentMode = 1;
    /**
     * Circle-menu item shown as selected, -1 for none. updateGpsModeLabel sets 0, 1 or 2 and
     * switchGestureMode sets 3, 6 or 7. menuImage passes it to circleMenu.setSelectState when the
     * menu opens.
     */
    private int selectedIndex = -1;
    /**
     * Stream size reported by the camera in the OPEN_RT_STREAM reply, 1280x720 by default. The
     * player, the frame processor and the gesture detector use it.
     */
    private int videoWidth = 1280;
    private int videoHeight = 720;
    private int qualityLevel = 7;
    /**
     * Tracking mode for the vision item of the circle menu: followModeGroup sets 2 for body and 1
     * for face, and menu case 6 passes it to switchGestureMode.
     */
    private int bitrateLevel = 2;
    private int displayMode = 0;
    int trimStep = 40;
    /**
     * Drone position in degrees, used by the map buttons. onActivityCreated restores it from
     * integers stored as degrees times 1e7, message 2578 refreshes it from the map, and onPause
     * and the plane-map button store it again.
     */
    public double droneLatitude = 0.0;
    public double droneLongitude = 0.0;
    /**
     * Step count of the download progress dialog. Message 2592 raises it by one per step up to
     * 100, and resetDialogState sets it back to 0.
     */
    private int retryCount = 0;
    private boolean isRockerShown = false;
    private boolean isSoundOn = false;
    // screen size relative to the 1280x720 layout
    private float scaleX = MainApplication.screenWidth / 1280;
    private float scaleY = MainApplication.screenHeight / 720;
    private IjkVideoView videoView;
    private boolean gestureFlag;
    /**
     * Protocol object owned by MainActivity. It is read again from the activity in onCreateView,
     * onResume, startFlightData, bindProtocol and message 2578, so a protocol that the activity
     * swaps reaches this fragment on those paths.
     */
    private BaseProtocol flightController;
    private View rootView2;

    private NotifyDialog notifyDialog;
    private TextView latText;
    private TextView lonText;
    private TextView heightDebugText;
    private TextView altitudeText3;
    private TextView batteryText2;





    ImageView cameraToggle;
    private RadioGroup recordGroup;

    private MultiRadioGroup rockerModeGroup;
    private RadioButton fpvRadio;


    /**
     * Read from the rtsp_state preference in onActivityCreated. When true the preview is an RTSP
     * stream in the player. When false the camera opens a realtime stream that is relayed to the
     * player. Recording, photos, intercom and app video requests are refused in RTSP mode.
     */
    private boolean rtspMode;
    /**
     * Guards a camera switch in progress: message 2568 sets it and ignores repeats while it is
     * set, and the OPEN_RT_STREAM reply or a successful close reply clears it.
     */
    private boolean switchingCamera;
    private boolean projecting;
    /**
     * Current video zoom. setZoom keeps it between 1 and 6, and the pinch and rotate gestures add
     * to it.
     */
    private float zoomLevel = 1.0f;
    private SwitchButton mainSwitch;
    private LinearLayout followPanel;


    /**
     * Set by the unit radio group and the unit_code preference. When true, heights, distances and
     * speeds are shown multiplied by 3.28 with an ft suffix, while the stored limits keep the bar
     * values.
     */
    private boolean useFeet;
    private boolean sliderActive;
    private boolean cardChecking;
    /**
     * Mirrors the save-to-card switch. When auto recording is on, message 2560 also starts
     * device-side recording if this is true.
     */
    private boolean deviceRecordEnabled;
    private boolean autoLandTriggered;
    private boolean autoLandEnabled;
    private SwitchButton planeBizhangSwitch;
    private boolean cardReady;
    /**
     * Delay in milliseconds between download progress steps; 100 steps of 40 ms take about four
     * seconds.
     */
    int maxRetries = 40;
    /**
     * Y position of the last ACTION_DOWN, used by the drag and long-press tests and set back to 0
     * on ACTION_UP.
     */
    private float touchStartY = 0f;










    /**
     * Central dispatcher of the screen. Hex codes used elsewhere map onto these cases: 0x0a00 is
     * 2560, 0x0a01 is 2561, 0x0a04 is 2564, 0x0a08 is 2568, 0x0a10 is 2576, 0x0a11 is 2577, 0x0a14
     * is 2580, 0x0a15 is 2581, 0x0a20 is 2592 and 0x0a22 is 2594. The Handler is built in a field
     * initializer, so it uses the looper of the thread that constructs the fragment. handleMessage
     * returns false, so the Handler's own handleMessage also runs, and a plain Handler leaves that
     * empty.
     */
    final Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Delayed messages can outlive the activity. Most cases cast getActivity() to
            // MainActivity or load strings, so a detached fragment drops the message.
            if(getActivity() == null){
                return false;
            }
            switch (msg.what) {
                // Posted 600 ms after a record button, by the take-video and video-timer
                // broadcasts, and when the countdown ends. It starts the telemetry recorder, may
                // start device-side recording, and then toggles the local recording while the
                // preview is active.
                case 2560: {
                    app.telemetryRecorder.start();

                    if(MainApplication.getInstance().isAutoRecordEnabled()){
                        if(deviceRecordEnabled){
                            DeviceRecording.INSTANCE.startRecording(app);
                        }
                    }

                    if(((MainActivity)getActivity()).isPreviewActive() ) {
                        // Local recording needs a live preview, either isStreamActive or
                        // streamMode 2. The checks run in order: no stream, then RTSP mode, then
                        // the 500 ms fast-repeat guard.
                        if (!(isStreamActive()||app.streamMode == 2)) {
                            ToastUtil.show(getString(R.string.open_rts_tip));
                            break;
                        }
                        if (rtspMode) {
                            ToastUtil.show(getString(R.string.not_supported_in_rtsp_mode));
                            break;
                        }
                        if (!AppUtil.isFastClick(500)) {
                            Logger.w(logTag, "---is playing " + isStreamActive());
                            // recordingActive decides the direction, so the same message both
                            // starts and stops a recording.
                            if (recordingActive) {
                                stopStreaming();
                            } else {
                                startRecording();
                            }
                        } else {
                            ToastUtil.show(getString(R.string.dialod_wait));
                        }
                    }
                    break;
                }
                // Posted as 0x0a01 by the photo buttons, and by the photo and photo-timer
                // broadcasts, 600 ms after the camera photo request. It stops the telemetry
                // recorder and, while the preview is active, gives control state back through
                // handleStop.
                case 2561: {
                    app.telemetryRecorder.stop();
                    MainApplication.getInstance().isAutoRecordEnabled();
                    if(((MainActivity)getActivity()).isPreviewActive() ){
                        handleStop();
                    }
                    break;
                }
                case 2562: {
                    // Queued 600 ms after returning from the activities with request codes 4133
                    // and 4135 when PCM is enabled.
                    takePhoto();
                    break;
                }
                case 2568: {
                    // A second request during a switch only logs. The index is flipped and stored
                    // in the device settings before the stream restarts, so updateDeviceName and
                    // the reopened stream see the new camera.
                    if (!switchingCamera) {
                        switchingCamera = true;
                        cardReady = false;
                        disconnectRtsStream();
                        int currentCamera = app.getDeviceSettings().getCameraIndex();
                        // Example: index 0 becomes 1, and 1 (or any other value) becomes 0.
                        int newCamera = currentCamera == 0 ? 1 : 0;
                        app.getDeviceSettings().setCameraIndex(newCamera);
                        // the switch applies the index itself: the new stream's settings do not reload it again
                        cameraIndex = newCamera;
                        // In RTSP mode the player is rebuilt at once, and dismissDialogRunnable
                        // refreshes the label and view 500 ms later. Otherwise the close reply to
                        // disconnectRtsStream reopens the realtime stream through handleCommand.
                        // The runnable then only logs: it runs after 15 s, or earlier when stream
                        // state 2 posts it.
                        if (rtspMode) {
                            reloadStream();
                            messageHandler.postDelayed(dismissDialogRunnable, 500);
                        } else {
                            messageHandler.postDelayed(dismissDialogRunnable, 15000);
                        }
                    } else {
                        Logger.debug(logTag, "MSG_CAMERA_SWITCH: isSwitchCamera is true");
                    }
                    break;
                }
                case 2563: {
                    Logger.debug(logTag, "MSG_PROJECTION_CONTROL:  isProjection=" + projecting);
                    // Asks the camera to push a 480x272 stream at 30 fps, started when projecting
                    // is false and stopped when it is true. Only a failed send is logged.
                    CameraController.getInstance().tryToStreamingPush(!projecting, 480, 272,30, new SendResponse(){

                        @Override
                        public void onResponse(Integer resultCode) {
                            if(resultCode != 1){
                                Logger.w(logTag, "send failed!!!");
                            }
                        }
                    });
                    break;
                }
                case 2564: {
                    // Arrives as 0x0a04, 600 ms after the voice button. talkActive is not changed
                    // here; it follows the camera's RT_TALK_CTL reply in handleCommand.
                    if (rtspMode) {
                        ToastUtil.show(getString(R.string.not_supported_in_rtsp_mode));
                        break;
                    }
                    // Toggles intercom to the opposite of talkActive, and the result is ignored.
                    CameraController.getInstance().tryToRTIntercom(!talkActive,new SendResponse() {
                        @Override
                        public void onResponse(Integer resultCode) {

                        }
                    });
                    break;
                }
                case 2569:{
                    // Posted after a surface photo, a stream photo capture or a panorama merge has
                    // set snapshotBitmap. Removing the earlier hide task restarts the two-second
                    // window for each new picture.
                    if (snapshotBitmap != null) {
                        gestureThumbImage.setVisibility(View.VISIBLE);
                        gestureThumbImage.setImageBitmap(snapshotBitmap);

                        // 启动一个短暂的延迟任务来隐藏图片
                        messageHandler.removeCallbacks(hideSnapshotTask);
                        messageHandler.postDelayed(hideSnapshotTask, 2000); // 显示 2 秒
                    }
                    break;
                }
                case 2565: {
                    // Asks the device-side recorder to record one file.
                    DeviceRecording.INSTANCE.recordOneFile(app);
                    break;
                }
                case 2576: {
                    // Arrives as 0x0a10, which onClick schedules 5 s after a click while the
                    // switched screen mode shows its bars. It does anything only while cardReady
                    // is set, and a camera switch clears that flag.
                    if (cardReady) {
                        cardChecking = false;
                        checkCardStatus(false);
                    }
                    break;
                }
                case 2578: {
                    // Telemetry refresh, sent by onFlightData for each report and once by
                    // startFlightData. The protocol is read from the activity again because it may
                    // have changed since the last message.
                    flightController = ((MainActivity) getActivity()).flightProtocol;

                    FlightData gpsFlightData = flightController.getFlightData();
                    double conversionFactor = 1.0;
                    String unit = "m";
                    // Example: height 12.5 with useFeet gives (int)(12.5 * 3.28) = 41, shown as
                    // H:41ft. The casts cut toward zero instead of rounding.
                    if (useFeet) {
                        conversionFactor = 3.28;
                        unit = "ft";
                    }
                    droneAngleText.setText("A:" + ((int) gpsFlightData.yaw) + "°");
                    droneSpeedText.setText("V:" + ((int) (gpsFlightData.horizontalSpeed * conversionFactor)) + unit + "/s");
                    droneDistanceText.setText("D:" + ((int) (gpsFlightData.distance * conversionFactor)) + unit);
                    droneHeightText.setText("H:" + ((int) (gpsFlightData.height * conversionFactor)) + unit);
                    satelliteText.setText("" + ((int) gpsFlightData.satellites));
                    magnetText.setText("" + gpsFlightData.magInterference);
                    droneBatteryText.setText("" + gpsFlightData.batteryPercent);
                    rollText.setText("Roll:" + gpsFlightData.roll);
                    pitchText.setText("Pitch:" + gpsFlightData.pitch);
                    yawText.setText("Yaw:" + gpsFlightData.yaw);
                    latText.setText("Lat:" + gpsFlightData.latitude);
                    lonText.setText("Lon:" + gpsFlightData.longitude);
                    heightDebugText.setText("H:" + gpsFlightData.height);
                    altitudeText3.setText("D:" + gpsFlightData.distance);
                    // Magnetic interference picks one of four icons: 0-99, 100-199, 200-399, and
                    // 400 or more. A negative value leaves the icon as it was.
                    if(gpsFlightData.magInterference>=0 && gpsFlightData.magInterference<100){
                        magnetImage.setImageResource(R.mipmap.dici1);
                    }else if(gpsFlightData.magInterference>=100&& gpsFlightData.magInterference<200){
                        magnetImage.setImageResource(R.mipmap.dici2);
                    }else if(gpsFlightData.magInterference>=200&& gpsFlightData.magInterference<400){
                        magnetImage.setImageResource(R.mipmap.dici3);
                    }else if(gpsFlightData.magInterference>=400){
                        magnetImage.setImageResource(R.mipmap.dici4);
                    }

                    //遥控器电压
                    double voltageLevel =  gpsFlightData.remoteBatteryLevel;
                    // Only the exact levels 4, 3, 2 and 1 get a charge icon, with 1 in red.
                    // Anything else, such as 0 or 2.5, shows the gray icon.
                    if(voltageLevel == 4.0){
                        droneBatteryImage.setImageResource(R.mipmap.bat_green_4);
                    }else if(voltageLevel == 3.0){
                        droneBatteryImage.setImageResource(R.mipmap.bat_green_3);
                    }else if(voltageLevel == 2.0){
                        droneBatteryImage.setImageResource(R.mipmap.bat_green_2);
                    }else if(voltageLevel == 1.0){
                        droneBatteryImage.setImageResource(R.mipmap.bat_red_1);
                    }else {
                        droneBatteryImage.setImageResource(R.mipmap.bat_gray_4);
                    }

                    // The map takes the raw position, and droneLatitude and droneLongitude then
                    // read the map's x and y rather than the raw telemetry pair. onPause and the
                    // plane-map button store those values.
                    mapView.updateDronePosition(gpsFlightData.latitude, gpsFlightData.longitude);
                    droneLatitude =  mapView.x;
                    droneLongitude =  mapView.y;
                    // While the calibration dialog is open it follows the drone's attitude on each
                    // telemetry refresh.
                    if (caliMagDialog != null && caliMagDialog.isDialogShowing()) {
                        caliMagDialog.updateAngles((float) gpsFlightData.yaw, (float) gpsFlightData.roll, (float) gpsFlightData.pitch);
                    }

                    // The telemetry recorder gets whole-number values in the raw units, not
                    // converted to feet.
                    app.telemetryRecorder.setDistance((int) gpsFlightData.distance);
                    app.telemetryRecorder.setHeight((int) gpsFlightData.height);
                    app.telemetryRecorder.setSpeed((int) gpsFlightData.horizontalSpeed);
                    app.telemetryRecorder.setGpsSignal(gpsFlightData.satellites);
                    app.telemetryRecorder.setLatitude(gpsFlightData.latitude);
                    app.telemetryRecorder.setLongitude(gpsFlightData.longitude);

                    // zoomCommand 1 zooms out by 0.1 and 2 zooms in by 0.1, each time showing the
                    // scale label. A 0 hides a visible label 700 ms later through message 2593.
                    // setZoom keeps the result between 1 and 6.
                    if (gpsFlightData.zoomCommand == 0) {
                        if (scaleText.getVisibility() == View.VISIBLE) {
                            messageHandler.sendEmptyMessageDelayed(2593, 700);
                        }
                    } else if (gpsFlightData.zoomCommand == 1) {
                        scaleText.setVisibility(View.VISIBLE);
                        setZoom(zoomLevel - 0.1f);
                    } else if (gpsFlightData.zoomCommand == 2) {
                        scaleText.setVisibility(View.VISIBLE);
                        setZoom(zoomLevel + 0.1f);
                    }
                    // The command is cleared after use, so one command changes the zoom once even
                    // though this message repeats with every report.
                    flightController.getFlightData().zoomCommand = 0;
                    break;
                }
                case 2577: {
                    // Arrives as 0x0a11 about a second after most flight actions (calibrations,
                    // take-off, emergency stop, GPS lock) and after the hold broadcast. It clears
                    // pending protocol commands and the stop and camera-toggle highlights.
                    flightController.resetCommands();
                    stopText.setSelected(false);
                    cameraToggle.setSelected(false);
                    // If the activity asked for a stick reset, channel 3 goes to 0 and channels 1
                    // and 2 to their middle value 128, once, and the flag is cleared.
                    if (((MainActivity) getActivity()).needsStickReset) {
                        flightController.setChannel3(0);
                        flightController.setChannel1(128);
                        flightController.setChannel2(128);
                        ((MainActivity) getActivity()).needsStickReset = false;
                    }
                    break;
                }
                case 2593: {
                    // Hides the zoom label, scheduled when a zero zoomCommand arrives.
                    scaleText.setVisibility(View.GONE);
                    break;
                }
                case 2594: {
                    // Arrives as 0x0a22. It recentres the map and reschedules itself every 6 s
                    // until a route, circle, waypoint or map-clear action removes it.
                    mapView.moveToCurrentLocation();
                    messageHandler.sendEmptyMessageDelayed(2594, 6000);
                    break;
                }
                case 2582: {
                    // For these two protocols the gimbal is sent 0x32, which is 50, the middle
                    // value the bar also returns to. arg1 1 comes from a finger lifted off the bar
                    // and also puts the bar back to 50. Clearing gimbalSending lets the next bar
                    // change send again.
                    if (flightController instanceof HyProtocolHandler || flightController instanceof GpsProtocol2) {
                        flightController.setGimbal(0x32, 0);
                        if (msg.arg1 == 1) {
                            gimbalPitchBar.setProgress(50);
                        }
                        gimbalSending = false;
                    }

                    break;
                }
                case 2579: {
                    // Sends the phone's position every 200 ms while GPS follow runs. Degrees times
                    // 1e7 fit in an int, because 180 * 1e7 = 1.8e9 is below 2^31. Example:
                    // 22.7516461 becomes 227516461, and the cast truncates any further digits.
                    int latitudeE7 = (int) (mapView.getSelfWGS84().getLatitude() * 1e7);
                    int longitudeE7 = (int) (mapView.getSelfWGS84().getLongitude() * 1e7);
                    flightController.sendPhoneLocation(latitudeE7, longitudeE7, 0, 10);
                    messageHandler.sendEmptyMessageDelayed(2579, 200);
                    break;
                }
                case 2583: {
                    // Calibration progress passed in arg1 by sendCodeMessage; ignored when the
                    // dialog is closed.
                    if (caliMagDialog != null && caliMagDialog.isDialogShowing()) {
                        caliMagDialog.setProgress(msg.arg1);
                    }
                    break;
                }
                case 2584: {
                    // Posted 1 s after a recording with a selected song is saved; mixes the song
                    // into lastRecordPath.
                    recordVideoWithMusic(currentSong);
                    break;
                }
                case 2585:{
                    // From the tracking callback. arg1 1 shows the follow panel and sets
                    // gestureFlag, which keeps stick input from pushing channel 2 above 128. arg1
                    // 2 hides the panel and clears the flag, and disconnectRtsStream also sends
                    // it.
                    if (msg.arg1 == 1) {
                        gestureFlag = true;
                        followPanel.setVisibility(View.VISIBLE);
                    } else if (msg.arg1 == 2) {
                        gestureFlag = false;
                        followPanel.setVisibility(View.GONE);
                    }
                    break;
                }
                case 2592: {
                    // Arrives as 0x0a20, started by downloadFile. The dialog's bar advances one
                    // step every maxRetries ms, and at 100 the dialog is closed and the count
                    // reset. If the dialog is gone, the chain stops without resetting the count.
                    retryCount++;
                    if (notifyDialog != null && notifyDialog.isDialogShowing()) {
                        notifyDialog.setProgress(retryCount);
                        if (retryCount < 100) {
                            messageHandler.sendEmptyMessageDelayed(2592, maxRetries);
                        } else {
                            resetDialogState();
                        }
                    }
                    break;
                }
                case 2581: {
                    // Arrives as 0x0a15 from sendStatusMessage. Levels 1 to 4 show the four
                    // warning strings, and 0 or any other value hides the text.
                    int typeWarning = msg.arg1;
                    if (typeWarning == 0) {
                        lowBatteryText.setVisibility(View.GONE);
                    } else if (typeWarning == 1) {
                        lowBatteryText.setText(R.string.bat_low);
                        lowBatteryText.setVisibility(View.VISIBLE);
                    } else if (typeWarning == 2) {
                        lowBatteryText.setText(R.string.bat_low1);
                        lowBatteryText.setVisibility(View.VISIBLE);
                    } else if (typeWarning == 3) {
                        lowBatteryText.setText(R.string.bat_low2);
                        lowBatteryText.setVisibility(View.VISIBLE);
                    } else if (typeWarning == 4) {
                        lowBatteryText.setText(R.string.bat_low3);
                        lowBatteryText.setVisibility(View.VISIBLE);
                    } else {
                        lowBatteryText.setVisibility(View.GONE);
                    }
                    break;
                }
                case 2580: {
                    // Arrives as 0x0a14 from sendVideoCommand (arg1 1) and from sendControlMessage
                    // (arg1 2). Only a flight state of 1 changes anything. Command 1 marks the
                    // drone as flying and shows the land icon; command 2 marks it as landed and
                    // shows the take-off icon.
                    int command = msg.arg1;
                    int flightState = msg.arg2;
                    if (command == 1) {
                        if (flightState == 1) {
                            flyImage.setImageResource(R.mipmap.btn_comland);
                            isFlying = true;
                        }
                    } else if (command == 2) {
                        if (flightState == 1) {
                            flyImage.setImageResource(R.mipmap.btn_rising);
                            isFlying = false;
                        }
                    }
                    break;
                }
            }
            return false;
        }
    });

    /**
     * Called once the player has prepared the stream. In RTSP mode with a connected camera the
     * play button hides. The device label, device settings and loading bar are updated 100 ms
     * later, and updatePreview shows the play button only while no stream plays.
     */
    private final IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {
            Logger.debug(logTag, "onPrepared");
            if(rtspMode && CameraController.getInstance().isConnected()){
                playButton.setVisibility(View.GONE);
            }
            HandlerUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateDeviceName();
                    applyDeviceSettings();
                    loadingBar.setVisibility(View.GONE);
                }
            }, 100);
            updatePreview();

        }
    };
    /**
     * Reads the phone's wifi address and SSID for surfaceCreated, updateDeviceName and
     * applyOrientation.
     */
    private final WifiHelper wifiHelper = new WifiHelper(MainApplication.getInstance());
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            // Commands go to port 7080 before the preview opens on the stream port. Both are sent
            // only for the stream's device address (a setting), while updatePreview always runs.
            String str = wifiHelper.getIpAddress();
            if (str.contains(app.getStreamAddress())) {
                sendCommand(str, 7080);
                openPreview(str, app.getStreamPort());
            }
            updatePreview();
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            // On each surface change the player gets the new size and lays itself out again.
            videoView.setVideoSize(width, height);
            videoView.refreshLayout();
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {

        }

    };
    private LinearLayout bottomBar;
	private SeekBar speedSeekBar;
	private SeekBar heightSeekBar;
	private SeekBar distanceSeekBar;
	private RadioGroup settingGroup;
	private boolean bizhangEnabled;
	private View controlPanel;
	boolean isFrontCamera;
	private RectView rectOverlay;
	private boolean screenModeSwitched;
	private RadioButton photoMode3Button;
	private boolean viewCreated;
	private RadioButton photoMode0Button;
	private RadioButton speedMode0Button;
	private boolean cameraPanelShown;
	private boolean streamReady;// 控制器
	private RadioButton firstRadio;
	private boolean controlStateLinked;
	private boolean cameraSwitchFailed;
	private SwitchButton switchButton;
	private SwitchButton bizhangSwitch;
	double lastPosZ = 0.0;
	double lastPosX = 0.0;
	double lastPosY = 0.0;

	/**
	 * Player error handler. Error -10000 returns right after hiding the loading views. Any other
	 * error shows a dialog whose OK button leaves the screen. Both paths return true, which marks
	 * the error as handled.
	 */
	private final IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(IMediaPlayer iMediaPlayer, int framework_err, int impl_err) {
			Logger.log(logTag, "Error: " + "framework_err=" + framework_err + ",impl_err=" + impl_err);
			dismissLoading();
			loadingBar.setVisibility(View.GONE);
			if (framework_err == -10000) {
				return true;
			}
			NotifyDialog.NotifyDialogBuilder builder = new NotifyDialog.NotifyDialogBuilder(getActivity());
			builder.setTitle(R.string.dialog_tips);
			builder.setMessage(R.string.fail_to_play);
			builder.setPositiveButton(R.string.dialog_ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getActivity() is checked again at click time, because the dialog can outlive
					// the fragment's attachment.
					if (null != getActivity()) {
						getActivity().onBackPressed();
					}
				}
			});
			errorDialog = builder.build();
			if (null != getActivity()) {
				errorDialog.show(getActivity().getSupportFragmentManager(), "ViewDialog");
			}
			return true;
		}
	};

	/**
	 * Handles the circle menu. Ids 0 to 7 line up with the outer icon slots filled in
	 * initCircleMenu (0 follow, 1 circle, 2 waypoint, 4 rocker, 5 headless); 100 to 103 are the
	 * other actions.
	 */
	private OnControlClickListener buttonListener = new OnControlClickListener() {

		@Override
		public void onControlClick(int id) {
			// A second menu tap within 500 ms is dropped before anything runs, including the menu
			// close at the end.
			if (AppUtil.isFastClick(500)) {
				return;
			}
			// controlStateLinked decides whether a menu tap also sets the shared control state to
			// 2; most buttons in onClick set it unconditionally.
			if (controlStateLinked) {
				ControlStateManager.getInstance().setState(2);
			}
			switch (id) {
				case 0: { // GPS 跟随
					// GPS follow needs a connected camera, a drone whose getDistanceOfDrone lies
					// between 0 and 100, and a GPS device.
					if (!CameraController.getInstance().isConnected()) {
						ToastUtil.show(R.string.please_connect_device_to_use);
						break;
					}
					if (mapView.getDistanceOfDrone() < 0 || mapView.getDistanceOfDrone() > 100) {
						ToastUtil.show(R.string.out_fly);
						break;
					}
					if (app.gpsDevice) {
						// followMode is flipped, and sendFollow(true) is sent in both directions.
						// The phone-location loop (message 2579) runs only while isFollowActive
						// reports true.
						flightController.followMode = !flightController.followMode;
						flightController.sendFollow(true);
						if (!flightController.isFollowActive()) {
							messageHandler.removeMessages(2579);
						} else {
							messageHandler.sendEmptyMessageDelayed(2579, 200L);
						}
						if (flightController.followMode) {
							ToastUtil.show(R.string.start_gps_follow);
						} else {
							ToastUtil.show(R.string.stop_gps_follow);
						}
					} else {
						ToastUtil.show(R.string.curr_dev_not_support);
					}
				}
				break;
				case 1: { // 绕圈
					if (app.gpsDevice) {
						// A running circle or waypoint mission (missionMode 1 or 2) is cancelled
						// first. The map layout opens if needed, recentring stops, the waypoints
						// are cleared, and circle mode is toggled with waypoint mode turned off.
						if (flightController.missionMode == 1 || flightController.missionMode == 2) {
							flightController.cancelAutoFlight();
						}
						if (!mapMode) {
							toggleMapMode();
						}
						messageHandler.removeMessages(2594);
						mapView.clearWaypoints();
						mapView.refreshRoute();
						mapView.waypointMode = false;
						mapView.circleMode = !mapView.circleMode;
						if (mapView.circleMode) {
							ToastUtil.show(R.string.start_gps_circle);
						} else {
							ToastUtil.show(R.string.stop_gps_circle);
						}
					} else {
						ToastUtil.show(R.string.curr_dev_not_support);
					}
				}
				break;
				case 2: { // 航线
					if (app.gpsDevice) {
						// Same setup as the circle item, but waypoint mode is toggled and circle
						// mode turned off. The toast reports a start while a waypoint flight is
						// still running.
						if (flightController.missionMode == 1 || flightController.missionMode == 2) {
							flightController.cancelAutoFlight();
						}
						if (!mapMode) {
							toggleMapMode();
						}
						messageHandler.removeMessages(2594);
						mapView.clearWaypoints();
						mapView.circleMode = false;
						mapView.waypointMode = !mapView.waypointMode;
						mapView.refreshRoute();
						if (mapView.waypointMode || mapView.waypointFlying) {
							ToastUtil.show(R.string.start_gps_waypoint);
						} else {
							ToastUtil.show(R.string.stop_gps_waypoint);
						}
					} else {
						ToastUtil.show(R.string.curr_dev_not_support);
					}

				}
				break;
				case 3:
					// Obstacle avoidance needs a workMode other than 1 and device support. Turning
					// it on either stops an active tracking pad or starts the pad in mode 3.
					// Turning it off resets the pad and, for camera mode 1 without local gesture
					// support, the detector.
					if (MainApplication.workMode != 1 && app.getDeviceInfo().supportsObstacleAvoidance()) {
						if (!bizhangEnabled) {
							bizhangEnabled = true;
							if (controlPad != null && controlPad.isTracking()) {
								controlPad.setTracking(false);
							} else {
								switchGestureMode(3, false);
							}
							rectOverlay.setVisibility(View.GONE);
							bizhangSwitch.setEnabled(false);
							flightController.setObstacleAvoidance(true);
						} else {
							selectedIndex = -1;
							bizhangEnabled = false;
							if (controlPad != null) {
								controlPad.reset();
							}
							if (app.getDeviceConfig().getCameraMode() == 1
									&& !app.getDeviceInfo().supportLocalGesture()) {
								if (gestureDetector != null) {
									gestureDetector.reset();
								}
							}
							rectOverlay.setVisibility(View.GONE);
							bizhangSwitch.setEnabled(true);
							flightController.setObstacleAvoidance(false);
							ToastUtil.show(R.string.stop_bizhang);
						}
					} else {
						ToastUtil.show(R.string.func_empty);
					}
					break;
				case 4:
					// Flips the rocker switch; its listener stores manualVisible and shows or
					// hides the sticks.
					switchButton.setChecked(!switchButton.isChecked());
					break;
				case 5://无头模式
					// Headless mode is flipped in the flight data and sent, and 2577 clears the
					// command state a second later.
					flightController.getFlightData().headlessMode = !flightController.getFlightData().headlessMode;
					flightController.setHeadless(flightController.getFlightData().headlessMode);
					messageHandler.sendEmptyMessageDelayed(2577, 1000L);
					if (flightController.getFlightData().headlessMode) {
						ToastUtil.show(R.string.start_headless);
					} else {
						ToastUtil.show(R.string.stop_headless);
					}
					break;
				case 6:
					if (MainApplication.workMode != 1 && app.getDeviceInfo().supportGesture()) {
						// Vision tracking is refused while the pad is tracking and locked, and
						// without a camera connection. It starts in bitrateLevel's mode: 2 body or
						// 1 face, as chosen in followModeGroup.
						if (controlPad != null && controlPad.isTracking() && controlPad.isLocked()) {
							ToastUtil.show(R.string.bizhang_tip);
							break;
						}
						if (!CameraController.getInstance().isConnected()) {
							ToastUtil.show(R.string.please_connect_device_to_use);
							break;
						}
						switchGestureMode(bitrateLevel, true);
					} else {
						ToastUtil.show(R.string.func_empty);
					}
					break;
				case 7:
					if (MainApplication.workMode != 1 && app.getDeviceInfo().supportsVideoFollow()) {
						if (!CameraController.getInstance().isConnected()) {
							ToastUtil.show(R.string.please_connect_device_to_use);
							break;
						}
						// A second press while the pad still waits for a target selection cancels
						// the selection instead of restarting the mode.
						if (controlPad != null && controlPad.isSelecting()) {
							controlPad.cancelSelect(true);
							rectOverlay.setLines(false);
							break;
						}
						switchGestureMode(0, true);
					} else {
						ToastUtil.show(R.string.func_empty);
					}
					break;
				case 100:
					// Hides the overlays for a clear video view, leaving the map layout first. A
					// later tap on the video area brings them back through onClick.
					circleMenu.setVisibility(View.GONE);
					if (mapMode) {
						toggleMapMode();
					}
					controlPanel.setVisibility(View.INVISIBLE);
					topLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top));
					topLayout.setVisibility(View.INVISIBLE);
					funcLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_exit));
					funcLayout.setVisibility(View.INVISIBLE);
					funcLeftLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_exit));
					funcLeftLayout.setVisibility(View.INVISIBLE);
					if (app.gpsDevice) {
						bottomBar.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_exit));
						bottomBar.setVisibility(View.INVISIBLE);
					}
					bottomLayout.setVisibility(View.INVISIBLE);
					setControlsVisible(false, true);
					break;
				case 101:
					// Flips between screen modes 1 and 0, only while the camera is connected.
					if (CameraController.getInstance().isConnected()) {
						screenModeSwitched = !screenModeSwitched;
                        if (screenModeSwitched) {
                            videoView.setScreenMode(1);
                        } else {
                            videoView.setScreenMode(0);
                        }
					}
					break;
				case 102:
					if (app.getDeviceConfig().hasRearCamera()) {
						if (!switchingCamera) {
							// The camera switch runs through 2568 after 400 ms. A pending request
							// is removed first, so quick taps give one switch.
							messageHandler.removeMessages(2568);
							messageHandler.sendEmptyMessageDelayed(2568, 400L);
						}
					} else {
						ToastUtil.show("Have not rear camera!");
					}
					break;
				case 103:
					if (CameraController.getInstance().isConnected()) {
						// Opens the panorama dialog with 2 as the value passed to showOptions.
						// While a panorama capture is pending, showPanoramaDialog cancels it
						// instead.
						showPanoramaDialog(2);
					} else {
						ToastUtil.show(R.string.please_connect_device_to_use);
					}
					break;
				default:
					break;
			}
			// Reached after every case, including refused ones, so the menu closes whenever a tap
			// gets past the fast-click check.
			circleMenu.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top));
			circleMenu.setVisibility(View.GONE);
		}
	};

	/**
	 * Finishes a camera switch on the RTSP path by refreshing the device label, the resolution
	 * icon and the video transform. It is posted 500 ms or 15 s after a switch, and at once by
	 * stream state 2.
	 */
	private final Runnable dismissDialogRunnable = new Runnable() {
		@Override
		public void run() {
			if (rtspMode) {
				updateDeviceName();
				updateResolutionIcon();
				restoreCameraView();
			}
			Logger.log(logTag, "dismissDialogRunnable " + "isSwitchCamera=" + switchingCamera);
		}
	};

	/**
	 * Result of the resolution popup. In RTSP mode the camera state is applied through AppUtil and
	 * the player reloaded 200 ms later. Otherwise the state is saved and cameraSwitchFailed set,
	 * so a later successful CLOSE_RT_STREAM reply reopens the stream through connectDevice.
	 */
	private final OverlayView.OnResultListener stateCallback = new OverlayView.OnResultListener() {
		@Override
		public void onResult(int code, Integer cmd, int result) {
			dismissLoading();
			if (rtspMode) {
				AppUtil.applyCameraState(code);
				HandlerUtils.postDelayed(new Runnable() {
					@Override
					public void run() {
						reloadStream();
						updateResolutionIcon();
					}
				}, 200L);
			} else {
				cameraSwitchFailed = true;
				AppUtil.saveCameraState(code);
			}
		}
	};

	/**
	 * Listener on the realtime stream, registered in connectDevice and removed in onPause.
	 */
	private final OnRealTimeListener realTimeListener = new OnRealTimeListener() {
		@Override
		public void onError(int i, String s) {
			Logger.log(logTag, "code=" + i + ", message=" + s);
		}

		@Override
		public void onStateChanged(int state) {
			Logger.log(logTag, "onStateChanged:state=" + state);
			// State 2 finishes a pending camera switch at once and hides the play button. State 5
			// hides the loading bar, ends a surface recording session and stops the local
			// recording.
			switch (state) {
				case 2:
					if (switchingCamera) {//正在切换
						messageHandler.removeCallbacks(dismissDialogRunnable);
						messageHandler.post(dismissDialogRunnable);
					}
					if (playButton.getVisibility() == View.VISIBLE) {
						playButton.setVisibility(View.GONE);
					}
					break;
				case 5:
					if (loadingBar.getVisibility() == View.VISIBLE) {
						loadingBar.setVisibility(View.GONE);
					}
					playButton.getVisibility();
					if (recordingActive) {
						recordingActive = false;
						finishRecordingSession();
					}
					stopStreaming();
					break;
				default:
					break;
			}
		}

		@Override
		public void onVideo(int streamType, int chn, byte[] data, long timestamp, long pts) {
			// Camera mode 0 frames go to the frame processor and the tracking pad; camera mode 1
			// frames go to the gesture detector.
			if (app.getDeviceConfig().getCameraMode() == 0) {
				if (frameProcessor != null) {
					FlightData data2 = flightController.getFlightData();
					// The drone counts as moving when roll or pitch differs by more than 3, or yaw
					// by more than 4, from the first attitude that onFlightData stored. Example:
					// roll 5 against a stored 1 is a difference of 4, so setMoving(true).
					if (Math.abs(data2.roll - lastPosX) > 3.0 || Math.abs(data2.pitch - lastPosY) > 3.0 || Math.abs(data2.yaw - lastPosZ) > 4.0) {
						frameProcessor.setMoving(true);
					} else {
						frameProcessor.setMoving(false);
					}
					// A copy is taken before the bytes go to the processor or to a posted
					// runnable, so later changes to data by the stream cannot reach them.
					final byte[] frameCopy = new byte[data.length];
					System.arraycopy(data, 0, frameCopy, 0, data.length);
					// Front-camera frames go through the processor. Other frames are decoded on
					// the main thread and shown as they are.
					if (isFrontCamera) {
						frameProcessor.process(frameCopy);
					} else {
						messageHandler.post(new Runnable() {
							@Override
							public void run() {
								Bitmap bitmap = BitmapFactory.decodeByteArray(frameCopy, 0, frameCopy.length);
								videoView.showFrame(bitmap);
							}
						});
					}
				}
				if (controlPad != null && controlPad.isRunning()) {
					// The tracking pad gets its own bitmap decoded from the original data, on this
					// callback's thread.
					controlPad.process(BitmapFactory.decodeByteArray(data, 0, data.length));
				}
			} else if (app.getDeviceConfig().getCameraMode() == 1) {
				if (gestureDetector != null && gestureDetector.isRunning()) {
					// Camera mode 1 passes the raw bytes to the gesture detector, only while it
					// runs.
					gestureDetector.process(data);
				}
			}
		}

		@Override
		public void onAudio(int streamType, int chn, byte[] data, long timestamp, long pts) {
		}
	};
	/**
	 * Listener for trimView1. With trim saving on, the value goes to the trim2 key when
	 * isSecondTrim is true and to trim1 otherwise. It is then sent to the protocol as trim 2 or
	 * trim 1 in the same way.
	 */
	private MicroTrimView.OnTrimChangeListener trimListener = new MicroTrimView.OnTrimChangeListener() {
		@Override
		public void onTrimChanged(int trim) {
			if (app.isTrimSaveEnabled()) {
				if (app.isSecondTrim()) {
					PrefsUtil.putInt(getContext(), "trim2", trim);
				} else {
					PrefsUtil.putInt(getContext(), "trim1", trim);
				}
			}
			if (app.isSecondTrim()) {
				flightController.setTrim2(trim);
			} else {
				flightController.setTrim1(trim);
			}
		}
	};
    private TextView recTimeText;
    private RadioButton modeRadio;
    private RadioButton photoMode5Button;

    private boolean pending;

    private boolean active;

    private boolean ready;

    private TextView pvWbText;

    /**
     * Listener for trimView2, whose mapping depends on stick mode: in mode 2 the value is saved as
     * trim1 and sent as trim 1, otherwise saved as trim2 and sent as trim 2.
     */
    private MicroTrimView.OnTrimChangeListener mainTrimListener = new MicroTrimView.OnTrimChangeListener() {
        @Override
        public void onTrimChanged(int cur) {
            if (VideoFragment.this.app.isTrimSaveEnabled()) {
                if (app.isMode2()) {//is mode2
                    PrefsUtil.putInt(getContext(), "trim1", cur);
                } else {
                    PrefsUtil.putInt(getContext(), "trim2", cur);
                }
            }
            if (VideoFragment.this.app.isMode2()) {//模式2
                flightController.setTrim1(cur);
            } else {
                flightController.setTrim2(cur);
            }

        }
    };
    /**
     * Saves the value under the trim4 key when saving is on and sends it as trim 4, as
     * trim3Listener and trim4Listener do.
     */
    private MicroTrimView.OnTrimChangeListener secondTrimListener = new MicroTrimView.OnTrimChangeListener() {
        @Override
        public void onTrimChanged(int cur) {
            if (app.isTrimSaveEnabled()) {
                PrefsUtil.putInt(getContext(), "trim4", cur);
            }
            flightController.setTrim4(cur);
        }
    };
    /**
     * Same behaviour as secondTrimListener.
     */
    private MicroTrimView.OnTrimChangeListener thirdTrimListener = new MicroTrimView.OnTrimChangeListener() {
        @Override
        public void onTrimChanged(int cur) {
            if (app.isTrimSaveEnabled()) {
                PrefsUtil.putInt(getContext(), "trim4", cur);
            }
            flightController.setTrim4(cur);
        }
    };
    /**
     * Recording clock run on messageHandler. Each run adds 0.04 s and reschedules itself after
     * 1000 / frameRate ms, which is 40 ms at 25 fps, so the label keeps to real seconds only while
     * the runs keep that pace. onRecordingStarted posts it and stopRecordTimer removes it; the
     * surface frame callback also reads elapsedSeconds.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            elapsedTime += 0.04F;// 计时
            elapsedSeconds = (int) elapsedTime;
            frameDelay = 1000 / frameRate;
            String time = TimeFormatter.formatSeconds(elapsedSeconds);
            recTimeText.setText(time);
            // The red dot blinks once per second: even seconds clear the background and odd
            // seconds show the dot. Example: elapsedTime 3.2 gives 3, so the dot shows.
            if (elapsedSeconds % 2 == 0) {
                recordFlag.setBackgroundResource(0);
            } else {
                recordFlag.setBackgroundResource(R.mipmap.ic_red_dot);
            }
            messageHandler.postDelayed(timerTask, frameDelay);
        }
    };

    private TextView frontDistanceText;

    private TextView pvIsoText;

    private TextView limitRthText;

    private View rootView;
    /**
     * 高度距离 改变
     */
    private SeekBar.OnSeekBarChangeListener heightDistanceListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            // Values below 15 are raised to 15 before they are shown or stored. SeekBar also calls
            // this for setProgress from code, so a restore or reset done after the listener is
            // attached writes the preference too.
            if (progress < 15) {
                progress = 15;
            }
            double value = 0;
            String unit = null;
            // Example: progress 30 in feet gives 98.4, shown as 98ft, while 30 is what the limit
            // settings and the preference keep.
            if (useFeet) {
                value = progress * 3.28;
                unit = "ft";
            } else {
                value = progress;
                unit = "m";
            }
            // axisBar1 holds the height limit, brightnessBar the distance limit and axisBar3 the
            // return height; each is stored under its own gps_max_ key.
            if (seekBar == axisBar1) {
                frontDistanceText.setText((int) value + unit);
                flightController.getLimitSettings().heightLimit = progress;
                PrefsUtil.putInt(app, "gps_max_height", flightController.getLimitSettings().heightLimit);
            } else if (seekBar == brightnessBar) {
                distanceText.setText((int) value + unit);
                flightController.getLimitSettings().distanceLimit = progress;
                PrefsUtil.putInt(app, "gps_max_distance",
                        flightController.getLimitSettings().distanceLimit);
            } else if (seekBar == axisBar3) {
                limitRthText.setText((int) value + unit);
                flightController.getLimitSettings().rthHeight = progress;
                PrefsUtil.putInt(app, "gps_max_rth",
                        flightController.getLimitSettings().rthHeight);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The three branches are empty: the limits are applied while dragging, in
            // onProgressChanged.
            if (seekBar == axisBar1) {

            } else if (seekBar == brightnessBar) {

            } else if (seekBar == axisBar3) {

            }
        }
    };
    private SeekBar axisBar1;


    private SeekBar axisBar3;

    /**
     * Labels for the white-balance, ISO and EV bars on the camera page. The bars only change text
     * here, and initViews2 hides their rows.
     */
    private SeekBar.OnSeekBarChangeListener sceneIsoListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // contrastBar is the white-balance bar: 0 auto, 1 daylight, 2 cloudy, 3 fluorescent, 4
            // incandescent; any other position clears the label.
            if (seekBar == contrastBar) {
                String wb = "自动";
                switch (i) {
                    case 0:
                        wb = "自动";
                        break;
                    case 1:
                        wb = "日光";
                        break;
                    case 2:
                        wb = "多云";
                        break;
                    case 3:
                        wb = "荧光灯";
                        break;
                    case 4:
                        wb = "白炽灯";
                        break;
                    default:
                        wb = "";
                        break;
                }

                pvWbText.setText(wb);
            } else if (seekBar == hueBar) {
                String iso = "";
                switch (i) {

                    case 0:
                        iso = "自动";
                        break;
                    case 1:
                        iso = 200 + "";
                        break;
                    case 2:
                        iso = 400 + "";
                        break;
                    case 3:
                        iso = 800 + "";
                        break;
                    case 4:
                        iso = 1600 + "";
                        break;
                    case 5:
                        iso = 3200 + "";
                        break;
                }

                pvIsoText.setText(iso);
            } else if (seekBar == exposureBar) {
                String ev = "";
                switch (i) {
                    case 0:
                        ev = "-2";
                        break;
                    case 1:
                        ev = "-1";
                        break;
                    case 2:
                        ev = "0";
                        break;
                    case 3:
                        ev = "1";
                        break;
                    case 4:
                        ev = "2";
                        break;

                }
                altitudeText.setText(ev);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private boolean rotateMode;
    /**
     * 截图
     */
    private Runnable hideSnapshotTask = new Runnable() {
        @Override
        public void run() {
            // Clears the thumbnail and recycles snapshotBitmap, then sets it to null, so message
            // 2569 shows nothing until a new picture is set. It is posted 2 s after each 2569.
            gestureThumbImage.setImageBitmap(null);
            gestureThumbImage.setVisibility(View.GONE);
            if (snapshotBitmap != null
                    && !snapshotBitmap.isRecycled()) {
                snapshotBitmap.recycle();
                snapshotBitmap = null;
                System.gc();
            }
        }
    };

    private int elapsedSeconds = 0;
    private float elapsedTime = 0f;
    float currentZoom = 1f;
    float currentRotation = 0f;
    private float baseRotation = 0F;
    private float startRotation = 0F;
    float pivotX = 0f;
    float pivotY = 0f;
    private float touchStartX = 0f;
    private boolean longPressed = false;// 长按
    private boolean multiTouch = false;// 双指
    private double firstTouchDistance;

    /**
     * Touches on the tracking overlay. Only the first finger down is passed to the pad, and only
     * while the pad is active and accepts touches. Returning true consumes each event, so views
     * under the overlay get none.
     */
    View.OnTouchListener videoTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (controlPad != null && controlPad.isActive() && controlPad.isTouchEnabled()) {
                    controlPad.touchAt(event.getX(), event.getY());
                }
            }
            return true;
        }
    };
    private double startCenterDistance;
    private double currentCenterDistance;
    private long lastTapTime;

    /**
     * 界面点击 触摸
     */
    View.OnTouchListener previewTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            float diffX;
            float diffY;
            double currentDist;
            switch (event.getActionMasked()) {
                // Gestures on the video area: pan, pinch zoom, rotate mode and reset. A second
                // down within 300 ms of the last one, with no second finger on, resets zoom, pan
                // and rotation.
                case MotionEvent.ACTION_DOWN:
                    touchStartX = event.getX();
                    touchStartY = event.getY();
                    startCenterDistance = AppUtil.getCenterDistance(event);
                    long now = System.currentTimeMillis();
                    longPressed = false;
                    if (now - lastTapTime < 300 && !multiTouch) {
                        resetVideoTransform();
                    }
                    lastTapTime = now;
                    break;
                // A second finger starts a pinch; its spacing at this moment is the zero point of
                // the zoom change.
                case MotionEvent.ACTION_POINTER_DOWN:
                    firstTouchDistance = AppUtil.getFingerSpacing(event);
                    multiTouch = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(!multiTouch) {
                        // In rotate mode one finger both zooms and rotates. The zoom adds the
                        // change in distance from the screen centre, scaled so that a change the
                        // size of the screen width adds 10. The rotation is the finger's angle
                        // around the screen centre.
                        if(rotateMode) {
                            currentCenterDistance = AppUtil.getCenterDistance(event);
                            double value = zoomLevel + (currentCenterDistance - startCenterDistance) / MainApplication.screenWidth * 10.0;
                            currentZoom = (float) value;
                            setZoom(currentZoom);
                            int rotation = AppUtil.getAngle(event.getRawX(), event.getRawY(),
                                    MainApplication.screenWidth / 2f, MainApplication.screenHeight / 2f);
                            videoView.setRotation(rotation);
                            currentRotation = rotation;
                        } else {
                            // Without rotate mode one finger pans: the offset is measured from the
                            // down point, and moveVideoView adds the carried-over offset and
                            // clamps to the screen.
                            diffX = touchStartX - event.getX();
                            diffY = touchStartY - event.getY();
                            moveVideoView(diffX, diffY);
                        }
                    } else { //双指模式
                        if(!rotateMode) {
                            scaleText.setVisibility(View.VISIBLE);
                            // Pinch zoom adds three times the spacing change divided by the view
                            // width to zoomLevel, which setZoom updates on each move. Example for
                            // one move: width 1080, spacing up by 360 and zoomLevel 1 give 2.0.
                            currentDist = AppUtil.getFingerSpacing(event) - firstTouchDistance;
                            double value = zoomLevel + currentDist * 3.0 / videoView.getWidth();
                            setZoom((float) value);
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting a second finger ends the pinch and hides the zoom label.
                    multiTouch = false;
                    scaleText.setVisibility(View.GONE);
                    break;
                case MotionEvent.ACTION_UP:
                    now = System.currentTimeMillis();
                    // diffY2 is the vertical travel since the down point, used by both the
                    // long-press test and the fast-swipe test.
                    double diffY2 = AppUtil.getDistance(event.getY(), touchStartY);
                    // A long press: the finger stayed down the long-press time without moving.
                    int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                    // lastTapTime holds the time of ACTION_DOWN, so this measures how long the
                    // finger stayed down.
                    longPressed = now - lastTapTime >= ViewConfiguration.getLongPressTimeout()
                            && AppUtil.getDistance(event.getX(), touchStartX) < slop && diffY2 < slop;
                    // 快速上下滑动时不处理，长按时复位旋转和缩放
                    if(rotateMode && !(now - lastTapTime < 200 && diffY2 > MainApplication.screenHeight / 3.0f)
                            && longPressed) {
                        // A long press in rotate mode snaps the picture: on the left half of the
                        // screen to 180 degrees, on the right half to 0, and the scale back to 1.
                        if (touchStartX < MainApplication.screenWidth / 2.0f) {
                            videoView.setRotation(180);
                            currentRotation = 180;
                        } else {
                            videoView.setRotation(0);
                            currentRotation = 0;
                        }
                        videoView.setScale(1f, 1f);
                        currentZoom = 1f;
                    }
                    touchStartX = 0.0f;
                    touchStartY = 0.0F;
                    // currentZoom goes back to zoomLevel. baseRotation and startRotation, which
                    // moveVideoView adds to each drag as the carried-over pan, take pivotX and
                    // pivotY, and resetVideoTransform is what sets those two to 0.
                    currentZoom = zoomLevel;
                    baseRotation = pivotX;
                    startRotation = pivotY;
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's click listener, onClick
            // for playerView, still gets taps.
            return false;
        }

    };
    private boolean filterToggledFlag = false;
    private int filterIndex = 0;

    private boolean nightStatus;

    private CameraSettingsHelper cameraSettingsHelper;
    /**
     * Song length in milliseconds for the countdown, shortened by 15 s for songs over 100 s; 0
     * while no song is selected.
     */
    public int countdownMillis = 0;
    boolean busy = false;
    int maxItems = 10;
    int pageOffset = 0;
    int pageStep = 1;
    /**
     * Frames captured for the current panorama; savePanorama adds to it and resetPanorama clears
     * it.
     */
    List<FileInfo> fileList = new LinkedList<>();

    /**
     * 缩略图的点击事件
     */
    private ItemClickListener thumbClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View itemView, int pos) {
            Logger.debug(VideoFragment.this.logTag, "全景 onItemClick pos =" + pos + ", " + thumbAdapter.getItemCount());
            // Taps do nothing until the strip holds more than two images. While a panorama capture
            // waits, a tap ends it early and stitches the frames taken so far.
            if (VideoFragment.this.thumbAdapter == null || VideoFragment.this.thumbAdapter.getItemCount() <= 2) {
                return;
            }
             if (awaitingSelection) {
                ToastUtil.show(getString(R.string.wait_a_moment));
                emptyHintText.setText(R.string.wait_a_moment);
                pendingIndex = 0;
                awaitingSelection = false;
                mergePanorama();
            }
        }

        @Override
        public void onItemLongClick(View itemView, int pos) {

        }
    };
    /**
     * Number of frames in the current panorama capture; savePanorama counts it up and starts the
     * merge after the sixteenth.
     */
    int pendingIndex;
    String lastPhotoPath = "";
    /**
     * Frame rate used by timerTask's step and by MediaSurface recording.
     */
    private int frameRate = 25;
    private int frameDelay = 40;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.info(logTag, "onActivityCreated");
        // Registers this fragment on the EventBus, reads the RTSP choice that registerAndConnect
        // in onStart then uses, and asks the camera for its recording state.
        EventBus.getInstance().register(this);
        rtspMode = PrefsUtil.getPreferences(app).getBoolean("rtsp_state", false);
        CameraController
                .getInstance().tryToRequestRecordState(new SendResponse() {
            @Override
            public void onResponse(Integer errorCode) {
                if (errorCode != 1) {
                    Logger.error(VideoFragment.this.logTag, "Send failed!!!");
                }
            }
        });

        // The debug settings table shows only when the debug_settings preference is set; the
        // helper is made once and attached to the video view.
        if (PrefsUtil.getPreferences(app).getBoolean("debug_settings",
                false)) {
            if (cameraSettingsHelper == null) {
                cameraSettingsHelper = new DebugSettingsHelper();
                cameraSettingsHelper.attach(videoView);
            }
            cameraSettingsHelper.show(settingsTable);
        } else {
            if (cameraSettingsHelper != null) {
                cameraSettingsHelper.hide(settingsTable);
            }
        }

        // Positions are stored as integers of degrees times 1e7, so 227516460 reads back as
        // 22.751646. A missing key gives 0, which the next lines replace.
        droneLatitude = PrefsUtil.getPreferences(getContext()).getInt("drone_latitude", 0) / 10000000.0d;
        droneLongitude = PrefsUtil.getPreferences(getContext()).getInt("drone_longitude", 0) / 10000000.0d;

        // A fixed position stands in only while none was stored.
        if (droneLatitude == 0) droneLatitude = 22.75164608317653;
        if (droneLongitude == 0) droneLongitude = 114.23818851364693;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes of activities started for a result; openPlayback uses 4135. With PCM on, a
        // photo (message 2562) is taken 600 ms after the return.
        if (requestCode == 4133) {
            if (app.isPcmEnabled()) {
                messageHandler.sendMessageDelayed(
                        messageHandler.obtainMessage(2562),
                        600);
            }
        } else if (requestCode == 4135) {
            // openPlayback unregistered the event bus, so it is registered again here, and the
            // device settings and camera type are read again.
            EventBus.getInstance().register(this);
            applyDeviceSettings();
            cameraType = app.getDeviceSettings().getCameraType();
            if (app.isPcmEnabled()) {
                messageHandler.sendMessageDelayed(
                        messageHandler.obtainMessage(2562),
                        600);
            }
        } else if (resultCode == -1 && requestCode == 10086) {//选择音乐后的回调
            if ((data != null) && (data.getParcelableExtra("data") != null)) {
                currentSong = (Song) data.getParcelableExtra("data");
                updateMusicSelection(true);
            }

        }

    }
    /**
     * Equal to 2561; the photo buttons post it 600 ms after the camera photo request.
     */
    private static final int MESSAGE_PHOTO_ACTION = 0x0a01;

    ImageView reservedButton;
    private RadioGroup radioGroupAltitude;
    private SeekBar axisBar;
    ImageView calibrateButton;
    private RadioGroup focusGroup;
    ImageView filterButton;
    private RadioGroup bottomRadioGroup;
    private RadioGroup optionGroup;
    ImageView emptyButton;
    ImageView headlessButton;
    private Button offlineButton;
    private boolean lockPressed;
    private boolean ctrlLocked;
    private boolean flying;
    private boolean barsShown;
    private RadioButton modeRadioButton;
    private boolean cameraPanelOpen;
    private boolean manualVisible;
    private TextView settingTitle;
    private boolean started;
    private boolean gpsMode;
    private boolean playerUnsupported;
    private TextView caliGyroButton;
    private TextView caliMagButton;
    private TextView lockButton;
    private TextView mapTrackButton;
    private TextView infoButton;
    private boolean headlessMode;
    OverlayView lockOverlay;
    ImageView lockControlButton;
    private float scaleFactor = 0.0F;

    @Override
    public void onClick(final View v) {
        Logger.debug(logTag, "onClick id= " + v.getId());
        // Taps within 300 ms of the previous one are dropped before the null checks. Most branches
        // first set the shared control state to 2, and the hide timer is restarted after the
        // chain.
        if (AppUtil.isFastClick(300)) {
            return;
        }
        if (v == null) return;
        if (getActivity() == null) return;
        // Back releases the player before leaving. The flight log is saved to Flight.txt and
        // flushed when its secondsSince reports more than 10.
        if (v == backImage) {
            ControlStateManager.getInstance().setState(2);
            screenModeSwitched = false;
            isFlying = false;
            barsShown = false;
            releasePlayer();
            getActivity().onBackPressed();
            if (app.flightLog.secondsSince(System.currentTimeMillis()) > 10) {
                app.flightLog.start(new Date());
                FileShareUtil.saveFile(StoragePaths.logDir, "Flight.txt", app.flightLog, false, false);
                app.flightLog.flush();
            }
        } else if (v == playButton) {
            togglePlay();
        } else if (v == takeVideoImage || v == takeVideoButton) {
            // 0x0a00 is 2560, the record toggle, run 600 ms later. An earlier pending toggle is
            // dropped, so a double tap gives one toggle.
            messageHandler.removeMessages(0x0a00);
            messageHandler.sendEmptyMessageDelayed(0x0a00, 600);
        } else if (v == takePhotoImage || v == takePhotoButton) {
            boolean setup = true;
            // During a panorama capture the photo buttons grab the next stream frame for the
            // panorama instead of asking the camera for a photo.
            if (awaitingSelection) {
                startPhotoCapture(setup);
                return;
            }
            // Asks the camera to take a photo; message 2561 follows 600 ms later.
            CameraController.getInstance().tryToTakePhoto(new SendResponse() {
                @Override
                public void onResponse(Integer result) {
                    if (result.intValue() != 1) {
                        Logger.e(logTag, "Send failed");
                    }
                }
            });
            messageHandler.removeMessages(MESSAGE_PHOTO_ACTION);
            messageHandler.sendEmptyMessageDelayed(MESSAGE_PHOTO_ACTION, 600);
        } else if (v == voiceButton) {
            ControlStateManager.getInstance().setState(2);
            // 0x0a04 is 2564, the intercom toggle, run 600 ms later.
            messageHandler.removeMessages(0x0a04);
            messageHandler.sendEmptyMessageDelayed(0x0a04, 600);
        } else if (v == rotateImage) {
            // Rotate mode: a one-finger turn on the picture rotates it.
            rotateMode = !rotateMode;
            rotateImage.setSelected(rotateMode);
        } else if (v == fullscreenImage) {
            // LocalRecording handles opening full screen for this fragment.
            LocalRecording.INSTANCE.gotoFullscreen(this);
        } else if (v == cameraSwitchImage) {
            if (app.getDeviceConfig().hasRearCamera()) {
                ControlStateManager.getInstance().setState(2);
                if (!switchingCamera) {
                    // 0x0a08 is 2568, the camera switch, queued 400 ms later and only while no
                    // switch is running.
                    messageHandler.removeMessages(0x0a08);
                    messageHandler.sendEmptyMessageDelayed(0x0a08, 400);
                }
            } else {
                ToastUtil.show("Have not rear camera!");
            }
        } else if (v == resolutionButton) {
            // The resolution popup needs a playing stream, and device type "1" refuses it while
            // the device records.
            if (videoView.isPlaying() || isStreamActive()) {
                ControlStateManager.getInstance().setState(2);
                boolean isRecording = DeviceRecording.INSTANCE.isRecording();
                String dvt = app.getDeviceInfo().getDeviceType();
                Logger.debug(logTag, "isRecording=" + isRecording + ", getDevice_type=" + dvt);
                if ("1".equals(dvt) && isRecording) {
                    ToastUtil.show(getString(R.string.stop_recording_first));
                } else {
                    showPopupMenu(v);
                }
            } else {
                ToastUtil.show(getString(R.string.open_rts_tip));
            }
        } else if (v == rockerImage) {
            ControlStateManager.getInstance().setState(2);
            // app.mode 1 refuses the stick view. Otherwise the view flips between shown and
            // hidden, and the fly and lock buttons stay as they are because fold is false.
            if (app.mode == 1) {
                ToastUtil.show(getString(R.string.rocker_msg));
                return;
            }
            boolean visible = manualView.getVisibility() != View.VISIBLE;
            setControlsVisible(visible, false);
        } else if (v == lockControlButton) {
            ControlStateManager.getInstance().setState(2);
            // With the sticks shown the button locks or unlocks them. With them hidden it clears
            // the lock and releases the player.
            if (manualView.getVisibility() == View.VISIBLE) {
                ctrlLocked = !ctrlLocked;
                refreshManualView();
            } else {
                ctrlLocked = false;
                releasePlayer();
            }
            lockControlButton.setSelected(ctrlLocked);
        } else if (v == vrImage) {
            ControlStateManager.getInstance().setState(2);
            // Only with a connected camera. Screen mode 1 hides the bars (barsShown false) and
            // mode 0 shows them.
            if (CameraController.getInstance().isConnected()) {
                // flips the flag and branches on its new value
                if (screenModeSwitched = !screenModeSwitched) {
                    barsShown = false;
                    checkCardStatus(barsShown);
                    videoView.setScreenMode(1);
                } else {
                    barsShown = true;
                    checkCardStatus(barsShown);
                    videoView.setScreenMode(0);
                }
            }
        } else if (v == lockButton) {
            ControlStateManager.getInstance().setState(2);
            // Sets lockPressed, sends CommandSender's request with an empty reply handler, and
            // activates the lock overlay when one exists.
            lockPressed = true;
            CommandSender.getInstance().send(new SendResponse() {
                @Override
                public void onResponse(Integer result) {
                }
            });
            if (lockOverlay != null) {
                lockOverlay.setActive(true);
            }
        } else if (v == infoButton) {
            ControlStateManager.getInstance().setState(2);
        } else if (v == gimbalImage) {
            ControlStateManager.getInstance().setState(2);
            // Opening the gimbal bar shows its close button and hides the open icon; the close
            // button reverses that.
            if (gimbalPitchBar.getVisibility() != View.VISIBLE) {
                gimbalPitchBar.setVisibility(View.VISIBLE);
                gimbalCloseImage.setVisibility(View.VISIBLE);
                gimbalImage.setVisibility(View.INVISIBLE);
            }
        } else if (v == gimbalCloseImage) {
            ControlStateManager.getInstance().setState(2);
            gimbalCloseImage.setVisibility(View.GONE);
            gimbalPitchBar.setVisibility(View.GONE);
            gimbalImage.setVisibility(View.VISIBLE);
        } else if (v == menuImage) {
            ControlStateManager.getInstance().setState(2);
            // Opening the circle menu passes selectedIndex, so the running mode is highlighted.
            // The waypoint panel closes in both directions.
            waypointLayout.setVisibility(View.GONE);
            if (circleMenu.getVisibility() == View.VISIBLE) {
                circleMenu.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top));
                circleMenu.setVisibility(View.GONE);
            } else {
                circleMenu.setSelectState(selectedIndex);
                circleMenu.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top));
                circleMenu.setVisibility(View.VISIBLE);
            }
        } else if (v == cameraToggle) {
            ControlStateManager.getInstance().setState(2);
            // showTopBar is kept in MainActivity. Turning it off sends 0x0a11 (2577) after 10 ms.
            // Turning it on sends it after 4 s, which then clears the toggle's highlight.
            if (((MainActivity) getActivity()).showTopBar) {
                ((MainActivity) getActivity()).showTopBar = false;
                cameraToggle.setSelected(false);
                messageHandler.removeMessages(0x0a11);
                messageHandler.sendEmptyMessageDelayed(0x0a11, 10);
            } else {
                ((MainActivity) getActivity()).showTopBar = true;
                cameraToggle.setSelected(true);
                messageHandler.sendEmptyMessageDelayed(0x0a11, 4000);
            }
        } else if (v == flyImage) {
            if (CameraController.getInstance().isConnected()) {
                ControlStateManager.getInstance().setState(2);
                // GPS devices must be unlocked (gpsMode true) before take-off or landing.
                if (!gpsMode && app.gpsDevice) {
                    ToastUtil.show(getString(R.string.gps_unlock_msg));
                    return;
                }
                // The dialog text is chosen from isFlying when it opens, but onConfirm reads it
                // again at confirm time. Nothing here changes it: the drone's take-off and landing
                // reports do (message 2580).
                TakeoffLandDialog dialog = new TakeoffLandDialog(getActivity(), new StopRecordingCallback() {
                    @Override
                    public void onConfirm() {
                        if (!isFlying) {
                            flightController.takeOff();
                            // Non-GPS devices switch the fly icon at once; GPS devices wait for
                            // the drone's report through message 2580.
                            if (!app.gpsDevice) {
                                flyImage.setImageResource(R.mipmap.btn_comland);
                            }
                        } else {
                            flightController.land();
                            if (!app.gpsDevice) {
                                flyImage.setImageResource(R.mipmap.btn_rising);
                            }
                        }
                        messageHandler.sendEmptyMessageDelayed(0x0a11, 1000);
                    }

                    @Override
                    public void onCancel() {
                        ControlStateManager.getInstance().setState(2);
                    }
                });
                if (!isFlying) {
                    dialog.setContent(R.string.take_off, R.string.takeoff_msg, R.string.takeoff_detail,
                            R.mipmap.btn_rising);
                } else {
                    dialog.setContent(R.string.con_land, R.string.land_msg, R.string.land_detail, R.mipmap.btn_comland);
                }
                dialog.show();
            }
        } else if (v == fileImage || v == secondFileImage || v == folderImage) {
            ControlStateManager.getInstance().setState(2);
            // The file buttons only close the activity's menu when it is open.
            if (((MainActivity) getActivity()).isMenuOpen()) {
                ((MainActivity) getActivity()).closeMenu();
            }
        } else if (v == stopText) {
            // Emergency stop asks for confirmation first. Confirming sends the stop, highlights
            // the button, and 2577 clears the highlight a second later.
            if (CameraController.getInstance().isConnected()) {
                ControlStateManager.getInstance().setState(2);
                NotifyDialog.NotifyDialogBuilder notifyDialogBuilder = new NotifyDialog.NotifyDialogBuilder(getActivity());
                notifyDialogBuilder.setTitle(R.string.btn_quit_text);
                notifyDialogBuilder.setMessage(R.string.stop_msg);
                notifyDialogBuilder.setNegativeButton(R.string.dialog_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                notifyDialogBuilder.setPositiveButton(R.string.dialog_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        flightController.emergencyStop();

                        stopText.setSelected(true);
                        messageHandler.sendEmptyMessageDelayed(0x0a11, 1000);
                    }
                });
                BaseDialogFragment notifyDialog = notifyDialogBuilder.build();
                if (!notifyDialog.isDialogShowing() && getActivity() != null) {
                    notifyDialog.show(getActivity().getSupportFragmentManager(), "Stop_Tips");
                }
            }
        } else if (v == playerView || v == backgroundCtrlImage) {
            // A tap on the video area toggles the bars in switched screen mode, brings back the
            // overlays that menu item 100 hid, and closes the settings panel.
            if (screenModeSwitched) {
                barsShown = !barsShown;
                checkCardStatus(barsShown);
            }

            // Runs only when both the top bar and the control panel are hidden, the state that
            // menu item 100 leaves behind.
            if (topLayout.getVisibility() != View.VISIBLE && controlPanel.getVisibility() != View.VISIBLE) {
                controlPanel.setVisibility(View.INVISIBLE);
                topLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top));
                topLayout.setVisibility(View.VISIBLE);
                funcLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_enter));
                funcLayout.setVisibility(View.VISIBLE);
                funcLeftLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_enter));
                funcLeftLayout.setVisibility(View.VISIBLE);
                if (app.gpsDevice) {
                    bottomLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_enter));
                    bottomLayout.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                }
                setControlsVisible(manualVisible, true);
            }
            if (settingView.getVisibility() == View.VISIBLE) {
                settingView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_exit));
                settingView.setVisibility(View.GONE);
            }
        } else if (v == pastimeImage || v == exitPastimeImage) {
            // Toggles controlPanel against the normal overlays. Nothing changes while recording,
            // and the map layout is left first.
            ControlStateManager.getInstance().setState(2);
            circleMenu.setVisibility(View.GONE);
            if (recordingActive) {
                return;
            }

            if (mapMode) {
                toggleMapMode();
            }
            if (controlPanel.getVisibility() != View.VISIBLE) {
                controlPanel.setVisibility(View.VISIBLE);
                topLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top));
                topLayout.setVisibility(View.INVISIBLE);
                funcLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_exit));
                funcLayout.setVisibility(View.INVISIBLE);
                funcLeftLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_exit));
                funcLeftLayout.setVisibility(View.INVISIBLE);
                if (app.gpsDevice) {
                    bottomLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_exit));
                    bottomLayout.setVisibility(View.INVISIBLE);
                }
                bottomBar.setVisibility(View.INVISIBLE);
                // Opening the panel with a connected camera returns the video to screen mode 0.
                if (CameraController.getInstance().isConnected()) {
                    screenModeSwitched = false;
                    videoView.setScreenMode(0);
                }
            } else {
                controlPanel.setVisibility(View.INVISIBLE);
                topLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top));
                topLayout.setVisibility(View.VISIBLE);
                funcLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_enter));
                funcLayout.setVisibility(View.VISIBLE);
                funcLeftLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_enter));
                funcLeftLayout.setVisibility(View.VISIBLE);
                if (app.gpsDevice) {
                    bottomLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_enter));
                    bottomLayout.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                }
                // Closing the panel resets the headless view mode, the filter and the music
                // selection.
                refreshVideoLayout();
                headlessMode = false;
                if (filterIndex != 0) {
                    filterIndex = 0;
                    videoView.setFilter(filterIndex);
                }
                if (musicSelected) {
                    updateMusicSelection(false);
                }
            }
            setControlsVisible(manualVisible, true);
        } else if (v == planeMapFineImage) {
            ControlStateManager.getInstance().setState(2);
            // Makes the map follow the drone and stores its last known position, as degrees times
            // 1e7, unless it is 0,0.
            mapView.setFollowMode(true);
            if (droneLatitude != 0.0 && droneLongitude != 0.0) {
                PrefsUtil.putInt(getContext(), "drone_latitude", (int) (droneLatitude * 10000000));
                PrefsUtil.putInt(getContext(), "drone_longitude", (int) (droneLongitude * 10000000));
            }
        } else if (v == phoneMapFineImage) {
            ControlStateManager.getInstance().setState(2);
            mapView.showSelfLocation(true);
        } else if (v == mapClearImage) {
            ControlStateManager.getInstance().setState(2);
            // Stops the map recentring (0x0a22 is 2594) and clears the route.
            messageHandler.removeMessages(0x0a22);
            mapView.clearRoute();
            mapView.reset();
        } else if (v == mapCancelImage) {
            ControlStateManager.getInstance().setState(2);
            flightController.cancelAutoFlight();
        } else if (v == mapUploadImage) {
            ControlStateManager.getInstance().setState(2);
            // Upload needs a live stream. A running circle or waypoint mission is cancelled
            // instead. Otherwise planned waypoints are sent, or else an orbit around the phone's
            // position.
            if (!isStreamActive()) {
                ToastUtil.show(R.string.please_connect_device_to_use);
                return;
            }
            int mode = flightController.missionMode;
            if (mode == 1 || mode == 2) {
                flightController.cancelAutoFlight();
                return;
            } else if (mapView.isPlanning || mapView.isRecordingRoute) {
                if (mapView.waypoints.size() > 0) {
                    // A looping route sends only the first waypoint, with its own paramC and a
                    // count of 1. Otherwise each point is sent with flag 2 and its index. Example:
                    // three points give a count of 3 and packets for indexes 0, 1 and 2.
                    flightController.setWaypointCount(((MainActivity) getActivity()).loopRoute ? 1 : mapView.waypoints.size());
                    if (((MainActivity) getActivity()).loopRoute) {
                        VideoSettings wp = mapView.waypoints.get(0);
                        ScreenUtil.GeoPoint wgs = mapView.convertToWgs84(wp.latitude, wp.longitude);
                        // coordinates are sent as degrees * 1e7
                        int latitude = (int) (wgs.getLatitude() * 10000000);
                        int longitude = (int) (wgs.getLongitude() * 10000000);
                        flightController.buildJoystickPacket(latitude, longitude, wp.getHeading(), wp.getSpeed(),
                                wp.paramC, 0);
                    } else {
                        for (int i = 0; i < mapView.waypoints.size(); i++) {
                            VideoSettings wp = mapView.waypoints.get(i);
                            ScreenUtil.GeoPoint wgs = mapView.convertToWgs84(wp.latitude, wp.longitude);
                            int latitude = (int) (wgs.getLatitude() * 10000000);
                            int longitude = (int) (wgs.getLongitude() * 10000000);
                            flightController.buildJoystickPacket(latitude, longitude, wp.getHeading(), wp.getSpeed(),
                                    2, i);
                        }
                    }
                    flightController.setWaypointRunFlag(true);
                } else {
                    ToastUtil.show(getString(R.string.no_data_tip));
                }
            } else if (mapView.hasSelfPosition) {
                // With a selected surround target its paramA, paramB and paramC are sent around
                // the phone's position; without one the values 10, 5 and 1 are sent.
                if (mapView.currentTarget != null) {
                    ScreenUtil.GeoPoint sg = mapView.getSelfWGS84();
                    int latitude = (int) (sg.getLatitude() * 10000000);
                    int longitude = (int) (sg.getLongitude() * 10000000);
                    VideoSettings params = mapView.currentTarget;
                    flightController.buildTrimPacket(params.paramA, params.paramB,
                            params.paramC, latitude, longitude, 0);
                } else {
                    ScreenUtil.GeoPoint sg = mapView.getSelfWGS84();
                    int latitude = (int) (sg.getLatitude() * 10000000);
                    int longitude = (int) (sg.getLongitude() * 10000000);
                    flightController.buildTrimPacket(10, 5, 1, latitude, longitude, 0);
                }
                flightController.setSurroundFlag(true);
            } else {
                ToastUtil.show(getString(R.string.no_data_tip));
            }
        } else if (v == mapTrackButton) {
            ControlStateManager.getInstance().setState(2);
            // Needs a known drone position. A running route is cleared; otherwise the map opens on
            // the drone and recentring starts after 10 s.
            if (droneLatitude != 0 && droneLongitude != 0) {
                if (mapView.isRouteRunning()) {
                    messageHandler.removeMessages(0x0a22);
                    mapView.clearRoute();
                    mapView.reset();
                } else {
                    if (!mapMode) {
                        toggleMapMode();
                    }
                    mapView.reset();
                    mapView.moveTo(droneLatitude, droneLongitude);
                    messageHandler.removeMessages(0x0a22);
                    messageHandler.sendEmptyMessageDelayed(0x0a22, 10000);
                }

            } else {
                ToastUtil.show(getString(R.string.no_data_tip));
            }
        } else if (v == musicNameText) {
            ControlStateManager.getInstance().setState(2);
            // Request code 10086 brings the chosen song back to onActivityResult.
            MusicLibraryActivity.startForResult(this, 10086);
            getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        } else if (v == filterButton) {
            ControlStateManager.getInstance().setState(2);
            showFilterDialog();
        } else if (v == settingImage) {
            ControlStateManager.getInstance().setState(2);
            waypointLayout.setVisibility(View.GONE);
            circleMenu.setVisibility(View.GONE);
            settingView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_enter));
            settingView.setVisibility(View.VISIBLE);
        } else if (v == calibrateButton) {
            ControlStateManager.getInstance().setState(2);
            // Starts calibration, and 2577 clears the command state a second later.
            flightController.calibrate();
            messageHandler.sendEmptyMessageDelayed(0x0a11, 1000);
        } else if (v == flightModeText || v == gpsModeText) {
            // Only GPS devices open the right-hand settings panel from the mode labels.
            if (!app.gpsDevice) {
                return;
            }
            ControlStateManager.getInstance().setState(2);
            toggleRightPanel();
            messageHandler.sendEmptyMessageDelayed(0x0a11, 1000);
        } else if (v == settingTitle) {
            ControlStateManager.getInstance().setState(2);
            settingView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_exit));
            settingView.setVisibility(View.GONE);
        } else if (v == emptyButton) {
            ControlStateManager.getInstance().setState(2);
        } else if (v == headlessButton) {
            ControlStateManager.getInstance().setState(2);
            // playerUnsupported refuses the change; otherwise headlessMode flips and the video
            // layout is refreshed.
            if (playerUnsupported) {
                ToastUtil.show(R.string.player_not_support_dev);
                return;
            }
            headlessMode = !headlessMode;
            refreshVideoLayout();
        } else if (v == lockImage) {
            // The GPS lock can't change while flying. gpsMode is flipped inside the condition: the
            // new value true (unlocked) sends status bit 5 false, and false sends it true.
            if (isFlying) {
                return;
            }
            ControlStateManager.getInstance().setState(2);
            if (gpsMode = !gpsMode) {
                flightController.setStatusBit5(false);
            } else {
                flightController.setStatusBit5(true);
            }
            setLocked(gpsMode);
            messageHandler.sendEmptyMessageDelayed(0x0a11, 1000);
        } else if (v == motionImage) {
            ControlStateManager.getInstance().setState(2);
            // Switches between stick control and motion control.
            toggleControlMode();
        } else if (v == gpsViewsButton) {
            toggleMapMode();
        } else if (v == offlineButton) {
            ControlStateManager.getInstance().setState(2);
            Intent intent = new Intent(getActivity(), OfflineActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        } else if (v == statusText) {
            ControlStateManager.getInstance().setState(2);
            // statusText is the inertial calibration button from the limits page.
            flightController.calibrateInertial();
            messageHandler.sendEmptyMessageDelayed(0x0a11, 1000);
        } else if (v == caliGyroButton) {
            ControlStateManager.getInstance().setState(2);
            if (!app.gpsDevice) {
                ToastUtil.show(R.string.curr_dev_not_support);
                return;
            }
            flightController.calibrateGyro();
            messageHandler.sendEmptyMessageDelayed(0x0a11, 1000);
        } else if (v == caliMagButton) {
            ControlStateManager.getInstance().setState(2);
            if (!app.gpsDevice) {
                ToastUtil.show(R.string.curr_dev_not_support);
                return;
            }
            // Magnetometer calibration also opens its dialog; progress arrives through
            // sendCodeMessage and message 2583.
            messageHandler.sendEmptyMessageDelayed(0x0a11, 1000);
            flightController.calibrate();
            showCaliMagDialog();
        } else if (v == mapModeImage) {
            ControlStateManager.getInstance().setState(2);
            // Opening radioGroupAltitude closes followModeGroup, so at most one of the two shows.
            if (radioGroupAltitude.getVisibility() == View.VISIBLE) {
                radioGroupAltitude.setVisibility(View.GONE);
            } else {
                radioGroupAltitude.setVisibility(View.VISIBLE);
            }
            followModeGroup.setVisibility(View.GONE);
        } else if (v == mapFineImage) {
            ControlStateManager.getInstance().setState(2);
            if (!app.gpsDevice) {
                ToastUtil.show(R.string.curr_dev_not_support);
                return;
            }
            if (followModeGroup.getVisibility() == View.VISIBLE) {
                followModeGroup.setVisibility(View.GONE);
            } else {
                followModeGroup.setVisibility(View.VISIBLE);
            }
            radioGroupAltitude.setVisibility(View.GONE);
        } else if (v == waypointSpeedText) {
            // The choice number tells inputParamValue what to edit: 2 speed, 0 radius or stay
            // time, 1 height.
            inputParamValue(getString(R.string.input_content_tip), 2);
        } else if (v == waypointTimeText) {
            inputParamValue(getString(R.string.input_content_tip), 0);
        } else if (v == waypointHeightText) {
            inputParamValue(getString(R.string.input_content_tip), 1);
        } else if (v == musicFuncImage) {
            ControlStateManager.getInstance().setState(2);
            // Music can't change during a recording. A selected song is cleared; otherwise the
            // library opens.
            if (recordingActive) {
                return;
            }
            if (musicSelected) {
                updateMusicSelection(false);
            } else {
                MusicLibraryActivity.startForResult(this, 10086);
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        }
        // 0x0a10 is 2576. A pending one is removed on each click that reaches here, and a new one
        // is scheduled 5 s out only in switched screen mode with the bars shown. Branches that
        // return early skip this step.
        messageHandler.removeMessages(0x0a10);
        if (screenModeSwitched && barsShown) {
            messageHandler.sendEmptyMessageDelayed(0x0a10, 5000);
        }
    }
    boolean isLocalRecording = false;
    private boolean isRecording;
    private boolean checkCard;
    private View settingPage3;
    private ImageButton voiceButton;
    private ImageView recordFlag;
    private IjkVideoView smallVideoView;
    private ImageButton resolutionButton;
    private boolean smallPreviewVisible;
    private boolean controlsShown;
    private boolean streamOpened;
    private SwitchButton pvSoundSwitch;
    private OverlayView popupMenu;
    private boolean isPlaying;
    private boolean isSwitching;
    private SeekBar playProgressBar;
    private RadioButton radioButton;
    private ImageView statusIcon;
    TextView totalTimeText;
    TextView currentTimeText;
    View settingPage1;
    View settingPage2;

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Lays the screen out again when the configuration changes; applyOrientation reads the
        // display rotation itself.
        super.onConfigurationChanged(configuration);
        applyOrientation(configuration.orientation);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Logger.i(logTag, "onCreateView...");
        // Builds the view tree. The order matters: flightController is bound before initViews,
        // which sends the speed level; setupRockerControl needs manualView from initViews;
        // applyDeviceState needs the switches bound by initViews2.
        rootView = inflater.inflate(R.layout.fragment_video, container, false);

        rectOverlay = rootView.findViewById(R.id.rect_view);
        // Taps on the tracking overlay go to the pad through videoTouchListener.
        rectOverlay.setOnTouchListener(videoTouchListener);

        videoView = rootView.findViewById(R.id.video_view);
        // Aspect ratio modes 2 and 1 set player ratios 3 and 1; other modes keep the view's
        // default.
        if (app.aspectRatioMode == 2) {
            videoView.setAspectRatio(3);
        } else if (app.aspectRatioMode == 1) {
            videoView.setAspectRatio(1);
        }
        smallVideoView = rootView.findViewById(R.id.video_view_small);
        smallVideoView.setAspectRatio(3);

        shareTextureView = rootView.findViewById(R.id.surface_small);
        playButton = rootView.findViewById(R.id.rts_play);
        voiceButton = rootView.findViewById(R.id.voice_control);

        recordFlag = rootView.findViewById(R.id.record_flag);
        loadingBar = rootView.findViewById(R.id.rts_loading);
        resolutionButton = rootView.findViewById(R.id.adjust_rts_resolution);

        settingsTable = rootView.findViewById(R.id.hud_view);
        videoView.setHudView(settingsTable);
        playProgressBar = rootView.findViewById(R.id.music_player_progress);
        totalTimeText = rootView.findViewById(R.id.total_time);
        currentTimeText = rootView.findViewById(R.id.current_time);

        playButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        resolutionButton.setOnClickListener(this);

        //播放器
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnErrorListener(errorListener);
        // The surface callback opens the preview client when the phone's address matches the
        // stream address.
        videoView.setmSurfaceHolderCallback(surfaceCallback);

        // The three settings pages are inflated without a parent; the pager adapter built in
        // initViews2 holds them.
        settingPage1 = inflater.inflate(R.layout.view_setting_layout1, null);
        settingPage2 = inflater.inflate(R.layout.view_setting_layout2, null);
        settingPage3 = inflater.inflate(R.layout.view_setting_layout3, null);
        pageViews = new ArrayList<>();

        pageViews.add(settingPage1);
        pageViews.add(settingPage2);
        pageViews.add(settingPage3);

        pageTitles = new ArrayList<>();
        pageTitles.add(getString(R.string.setting_pager_title_0));
        pageTitles.add(getString(R.string.setting_pager_title_1));
        pageTitles.add(getString(R.string.setting_pager_title_2));

        // Bound before initViews, which calls flightController.setSpeed.
        flightController = ((MainActivity) getActivity()).flightProtocol;

        initViews();
        setupRockerControl();
        initMapView(savedInstanceState);
        initCircleMenu();
        initViews2();
        // The device's state is shown once the settings pages are bound too.
        applyDeviceState();

        initPanoViews();
        setupListeners();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases what the fragment created: map, wake lock, talk hub, intercom, pending handler
        // work, the error dialog and the popup.
        if (mapView != null) {
            mapView.onDestroy();
        }
        Logger.i(logTag, "onDestroy ");
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (deviceEventHub != null) {
            deviceEventHub.release();
            deviceEventHub = null;
        }
        if (intercomManager != null) {
            intercomManager.closeClient();
            intercomManager = null;
        }
        // A null token removes every pending message and runnable, so delayed work such as the
        // timer or telemetry cannot touch destroyed views.
        messageHandler.removeCallbacksAndMessages(null);
        if (errorDialog != null) {
            if (errorDialog.isDialogShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
        }
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
        System.gc();
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.i(logTag, "onStart...");
        // Registers on the event bus and connects: RTSP mode opens the player, otherwise
        // connectDevice creates the realtime stream.
        EventBus.getInstance().register(this);
        registerAndConnect();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        flightController = ((MainActivity) getActivity()).flightProtocol;

        // State for this visit is reset. The small preview flag is cleared while the mini window
        // is hidden.
        streamOpened = false;
        checkCard = true;
        isRecording = false;
        if (shareTextureView != null && shareTextureView.getVisibility() != View.VISIBLE) {
            smallPreviewVisible = false;
        }
        isSwitching = false;
        checkCardStatus(checkCard);
        setControlsVisible(manualVisible, true);
        Logger.i(logTag, "onResume...");

        // Telemetry, the record state request and the activity's preview flag start only with a
        // connected camera; messages 2560 and 2561 check that flag.
        if (CameraController.getInstance().isConnected()) {
            startFlightData();
            requestDeviceStatus();
            ((MainActivity) getActivity()).setPreviewActive(true);
        }
        if (mapView != null) {
            mapView.onResume();
        }

        // Broadcasts the current rssi level, which ActionReceiver turns into a wifi icon.
        Intent intent = new Intent("com.lanvaria_rssi");
        intent.putExtra("com.lanvaria_rssi_num", app.rssi);
        app.sendBroadcast(intent);
        registerDeviceReceiver();
        // Unless orientation is locked, mode 0 passes the configuration's orientation and modes 1
        // and 2 pass portrait and landscape; applyOrientation lays out by the display rotation.
        if (!app.orientationLocked) {
            Configuration configuration = getResources().getConfiguration();// 获取设置的配置信息
            if (app.orientationMode == 0) {
                applyOrientation(configuration.orientation);
            } else if (app.orientationMode == 1) {
                applyOrientation(Configuration.ORIENTATION_PORTRAIT);
            } else if (app.orientationMode == 2) {
                applyOrientation(Configuration.ORIENTATION_LANDSCAPE);
            }

        }
        // The mode label starts from the flight data: 1 shows GPS mode, 2 altitude hold, and any
        // other value leaves it as it is.
        if (flightController.getFlightData().gpsMode == 1) {
            gpsModeText.setText(R.string.gps_gps_mode);//GPS模式
        } else if (flightController.getFlightData().gpsMode == 2) {
            gpsModeText.setText(R.string.althold);//定高模式
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes onResume: the follow panel flag clears, telemetry stops and the realtime listener
        // is removed.
        gestureFlag = false;
        waypointLayout.setVisibility(View.GONE);
        hidePopups();
        Logger.i(logTag, "onPause ");
        stopFlightData();
        if (realtimeStream != null) {
            realtimeStream.unregisterStreamListener(realTimeListener);
        }
        // An active talk is ended through the voice button, whose click queues the intercom
        // toggle.
        if (talkActive) {
            voiceButton.performClick();
        }
        filterIndex = 0;

        if (mapView != null) {
            mapView.onPause();
        }
        if (controlPad != null) {
            controlPad.onPause();
        }
        bizhangEnabled = false;
        if (gestureDetector != null) {
            gestureDetector.onPause();
        }
        // The drone position is stored, as degrees times 1e7, only when it is known.
        if (droneLatitude != 0 && droneLongitude != 0) {
            // stored as degrees * 1e7
            PrefsUtil.putInt(getContext(), "drone_latitude", (int) (droneLatitude * 10000000));
            PrefsUtil.putInt(getContext(), "drone_longitude", (int) (droneLongitude * 10000000));
        }
        ((MainActivity) getActivity()).setPreviewActive(false);
        SoundPlayer.getInstance().release();
        releasePlayer();
    }

    @Override
    public void onState(int state, String message) {
        // Called by the intercom sender when its send state changes. The sending thread stops, and
        // the talk flag and icon are reset on the UI thread.
        if (intercomManager != null) {
            intercomManager.stopSendDataThread();
        }
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoFragment.this.talkActive = false;
                VideoFragment.this.updateVoiceIcon();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.i(logTag, "onStop ");
        // Undoes onStart and onResume: receiver, event bus, queued photo and stream. A running
        // local recording is stopped.
        if (controlReceiver != null) {
            MainApplication.getInstance().unregisterReceiver(controlReceiver);
            controlReceiver = null;
        }
        EventBus.getInstance().unregister(this);
        // A pending 2562 would take a photo after the stream has closed.
        messageHandler.removeMessages(2562);
        disconnectRtsStream();
        if (isLocalRecording) {
            toggleLocalRecording(false);
        }
        if (mapView != null) {
            mapView.onStop();
        }
    }

    /**
     * Asks whether to stop the local recording. The dialog can't be dismissed without a choice,
     * and each button calls the matching callback when one is given.
     */
    public void showStopLocalRecordingDialog(StopRecordingCallback callback) {
        NotifyDialog.NotifyDialogBuilder builder = new NotifyDialog.NotifyDialogBuilder(getActivity());
        builder.setTitle(R.string.dialog_tips);
        builder.setMessage(R.string.recording_will_stop);
        builder.setNegativeButton(R.string.dialog_no, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        builder.setPositiveButton(R.string.dialog_yes, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

    private LinearLayout waypointLayout;

    ImageView sdStateImage;

    private RelativeLayout smallLayout;

    private RadioGroup mapModeRadioGroup;

    ImageView rollImage;

    ImageView takePhotoImage;

    private RelativeLayout gpsMapSetLayout;

    ImageView takeVideoImage;

    private MicroTrimView trimView1;

    ImageView gestureThumbImage;

    private MicroTrimView trimView2;

    ImageView secondFileImage;

    private MicroTrimView trimView3;

    ImageView pastimeImage;

    private MicroTrimView trimView4;

    ImageView exitPastimeImage;

    ImageView takePhotoButton;

    private LinearLayout gpsStateLayout;

    private SeekBar valueSeekBar;

    ImageView takeVideoButton;

    private LinearLayout funcLayout;

    private LinearLayout funcLeftLayout;

    private LinearLayout gpsModeLayout;

    ImageView rthImage;

    private View functionView;

    private RadioGroup modeRadioGroup;

    ImageView qiangImage;

    private View playerView;

    ImageView rotateImage;

    private View settingView;

    ImageView flyImage;

    private Button gpsViewsButton;

    ImageView satelliteImage;

    ImageView magnetImage;

    ImageView droneBatteryImage;

    ImageView wifiStrengthImage;

    private boolean flagIsInit;

    ImageView musicFuncImage;

    private boolean isExpanded;

    private TextView stopText;

    private boolean isFirstShow;

    private TextView waitingText;

    private boolean isGimbalShown;


    private boolean syncControlState;

    private TextView lowBatteryText;

    private TextView droneAngleText;

    private ImageView conTimeImage;

    private boolean gimbalSending;

    private TextView droneDistanceText;

    private TextView droneSpeedText;

    private TextView droneHeightText;

    private TextView magnetText;

    private TextView droneBatteryText;

    private TextView scaleText;

    private ImageView mapModeImage;

    private TextView musicNameText;

    private ImageView mapFineImage;

    private TextView waypointSpeedText;

    private ImageView mapUploadImage;

    private TextView waypointTimeText;

    private ImageView mapCancelImage;

    private TextView waypointHeightText;

    private ImageView mapClearImage;

    private ImageView phoneMapFineImage;

    private ImageView planeMapFineImage;

    ImageView backgroundCtrlImage;

    private ImageView gimbalCloseImage;

    ImageView cameraSwitchImage;

    private VerticalSeekBar gimbalPitchBar;

    ImageView motionImage;

    private LinearLayout mapFineLayout;

    ImageView vrImage;

    private LinearLayout gimbalLayout;

    /**
     * The speed chosen (5, 7 or 10), handed to protocol.setSpeed when the views are built.
     */
    private int speedLevel = 7;

    /**
     * Listener for trimView3: saved under trim4 when saving is on and sent as trim 4.
     */
    private MicroTrimView.OnTrimChangeListener trim3Listener = new MicroTrimView.OnTrimChangeListener() {
        @Override
        public void onTrimChanged(int i) {
            if (app.isTrimSaveEnabled()) {
                PrefsUtil.putInt(getContext(), "trim4", i);
            }
            flightController.setTrim4(i);
        }
    };

    /**
     * Listener for trimView4, with the same key and channel as trimView3.
     */
    private MicroTrimView.OnTrimChangeListener trim4Listener = new MicroTrimView.OnTrimChangeListener() {
        @Override
        public void onTrimChanged(int i) {
            if (app.isTrimSaveEnabled()) {
                PrefsUtil.putInt(getContext(), "trim4", i);
            }
            flightController.setTrim4(i);
        }
    };



    private void initViews()
    {
        // Finds the overlay, toolbar, telemetry, map and gimbal views and routes their clicks to
        // onClick.
        videoParent = (RelativeLayout) rootView.findViewById(R.id.video_parent);
        videoLayout = (RelativeLayout) rootView.findViewById(R.id.video_layout);
        miniWindowFrame = (RelativeLayout) rootView.findViewById(R.id.video_mini_frame);
        toolbarLayout = (LinearLayout) rootView.findViewById(R.id.video_toolbar);
        menuLayout = (LinearLayout) rootView.findViewById(R.id.video_menu_ll);
        controlLayout = (LinearLayout) rootView.findViewById(R.id.video_func_ll);
        bottomLayout = rootView.findViewById(R.id.video_bottom_bar);
        bottomBar = (LinearLayout) rootView.findViewById(R.id.gps_bottom_bar);
        controlPanel = rootView.findViewById(R.id.video_control_panel);
        dividerB = rootView.findViewById(R.id.video_divider_b);
        dividerC = rootView.findViewById(R.id.video_divider_c);
        sideButton = (Button) rootView.findViewById(R.id.video_side);
        controlPadButton = (Button) rootView.findViewById(R.id.video_control_pad);
        actionButtonC = (Button) rootView.findViewById(R.id.video_action_c);
        countdownBar = (SeekBar) rootView.findViewById(R.id.music_countdown_bar);
        countdownLabel = (TextView) rootView.findViewById(R.id.music_countdown_total);
        countdownLabelB = (TextView) rootView.findViewById(R.id.music_countdown_time);
        panoProgressText = (TextView) rootView.findViewById(R.id.video_pano_progress);
        cameraToggle = (ImageView) rootView.findViewById(R.id.video_camera_toggle);
        calibrateButton = (ImageView) rootView.findViewById(R.id.video_calibrate);
        emptyButton = (ImageView) rootView.findViewById(R.id.video_empty);
        headlessButton = (ImageView) rootView.findViewById(R.id.video_headless);
        filterButton = (ImageView) rootView.findViewById(R.id.video_filter);
        lockControlButton = (ImageView) rootView.findViewById(R.id.video_lock_control);
        cameraToggle.setOnClickListener(this);
        calibrateButton.setOnClickListener(this);
        emptyButton.setOnClickListener(this);
        headlessButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        lockControlButton.setOnClickListener(this);
        backImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_back);
        cameraSwitchImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_camera_switch);
        motionImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_motion);
        vrImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_vr);
        menuImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_menu);
        sdStateImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_sd_state);
        rollImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_roll);
        takePhotoImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_takephoto);
        takeVideoImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_takevideo);
        fileImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_file);
        secondFileImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_file);
        gestureThumbImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.gesture_thum);
        stopText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_stop);
        recTimeText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.tvRecTime);
        waitingText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.waitting);
        scaleText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.scale_num);
        musicNameText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.tv_music_name);
        waypointSpeedText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.waypoint_speed);
        waypointTimeText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.waypoint_time);
        waypointHeightText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.waypoint_heigt);
        topLayout = (LinearLayout) rootView.findViewById(com.lanvaria.gpskai.R.id.linear_top);
        gpsStateLayout = (LinearLayout) rootView.findViewById(com.lanvaria.gpskai.R.id.video_gps_state);
        funcLayout = (LinearLayout) rootView.findViewById(com.lanvaria.gpskai.R.id.video_func_ll);
        funcLeftLayout = (LinearLayout) rootView.findViewById(com.lanvaria.gpskai.R.id.video_func_ll_lelt);
        gpsModeLayout = (LinearLayout) rootView.findViewById(com.lanvaria.gpskai.R.id.video_gps_mode_ll);
        smallLayout = (RelativeLayout) rootView.findViewById(com.lanvaria.gpskai.R.id.relativelayout_small);
        gpsMapLayout = (RelativeLayout) rootView.findViewById(com.lanvaria.gpskai.R.id.video_gps_map);
        gpsMapSetLayout = (RelativeLayout) rootView.findViewById(com.lanvaria.gpskai.R.id.video_gps_map_set);
        mapLayout = (RelativeLayout) rootView.findViewById(com.lanvaria.gpskai.R.id.map_layout);
        manualView = (ManualView) rootView.findViewById(com.lanvaria.gpskai.R.id.manualView);
        motionView = (MotionView) rootView.findViewById(com.lanvaria.gpskai.R.id.motionView);
        backgroundCtrlImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_background_ctrl);
        trimLayout = (RelativeLayout) rootView.findViewById(com.lanvaria.gpskai.R.id.con_ll_trim);
        trimView1 = (MicroTrimView) rootView.findViewById(com.lanvaria.gpskai.R.id.trim_1);
        trimView2 = (MicroTrimView) rootView.findViewById(com.lanvaria.gpskai.R.id.trim_2);
        trimView3 = (MicroTrimView) rootView.findViewById(com.lanvaria.gpskai.R.id.trim_3);
        trimView4 = (MicroTrimView) rootView.findViewById(com.lanvaria.gpskai.R.id.trim_4);
        functionView = rootView.findViewById(com.lanvaria.gpskai.R.id.video_function);
        playerView = rootView.findViewById(com.lanvaria.gpskai.R.id.video_playerview);
        settingView = rootView.findViewById(com.lanvaria.gpskai.R.id.view_setting_view);
        pastimeImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_pastime);
        exitPastimeImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_exit_pastime);
        takePhotoButton = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_take_photo);
        takeVideoButton = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_take_video);
        folderImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_folder);
        settingImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_setting);
        gpsModeText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_gps_mode);
        flightModeText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_gps_flight_mode);
        settingTitle = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.setting_title);
        droneAngleText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.gps_drone_angel);
        droneDistanceText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.gps_drone_distance);
        droneSpeedText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.gps_drone_speed);
        droneHeightText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.gps_drone_height);
        satelliteText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.gps_drone_weixing);
        magnetText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.gps_drone_dici);
        droneBatteryText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.gps_drone_bat);
        lowBatteryText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_plane_low_bat);
        rthImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_rth);
        filterImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_filter);
        rockerImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_rocker);
        qiangImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_qiang);
        rotateImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_rotate);
        fullscreenImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_fullscreen);
        lockImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_lock);
        flyImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_fly);
        satelliteImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.gps_drone_weixing_img);
        magnetImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.gps_drone_dici_img);
        droneBatteryImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.gps_drone_bat_img);
        wifiStrengthImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.gps_wifi_strength);
        gpsViewsButton = (Button) rootView.findViewById(com.lanvaria.gpskai.R.id.gps_views);
        offlineButton = (Button) rootView.findViewById(com.lanvaria.gpskai.R.id.dl_offline);
        // The offline map button stays in the layout but is visible only while offline maps are
        // enabled.
        if(MainApplication.offlineMapEnabled) {
            offlineButton.setVisibility(View.VISIBLE);
        }else {
            offlineButton.setVisibility(View.INVISIBLE);
        }

        musicFuncImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.iv_music_func_btn);
        conTimeImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_con_time);
        mapModeImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_map_mode);
        mapFineImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_map_fine);
        mapUploadImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_map_upload);
        mapCancelImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_map_cancel);
        mapClearImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_map_clear);
        phoneMapFineImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_phonemap_fine);
        planeMapFineImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_planemap_fine);
        gimbalImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_yuntai);
        gimbalCloseImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_yuntai_close);
        gimbalPitchBar = (VerticalSeekBar) rootView.findViewById(com.lanvaria.gpskai.R.id.gps_yun_pitch);
        gimbalLayout = (LinearLayout) rootView.findViewById(com.lanvaria.gpskai.R.id.video_yuntai_ll);
        waypointLayout = (LinearLayout) rootView.findViewById(com.lanvaria.gpskai.R.id.waypoint_layout);
        mapFineLayout = (LinearLayout) rootView.findViewById(com.lanvaria.gpskai.R.id.video_map_fine_ll);
        mapModeRadioGroup = (RadioGroup) rootView.findViewById(com.lanvaria.gpskai.R.id.video_map_mode_rg);
        // Map radio buttons 0, 1 and 2 set map types 1, 2 and 3. The shared control state is set
        // only while syncControlState is true.
        mapModeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if(syncControlState) {
                    ControlStateManager.getInstance().setState(2);
                }
                if(i == com.lanvaria.gpskai.R.id.map_mode_0) {
                    mapView.setMapType(1);
                }else if(i == com.lanvaria.gpskai.R.id.map_mode_1) {
                    mapView.setMapType(2);
                }else if(i == com.lanvaria.gpskai.R.id.map_mode_2) {
                    mapView.setMapType(3);
                }
            }
        });
        gimbalPitchBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A finger lifted from the gimbal bar sends message 2582 with arg1 1 after 50 ms,
                // which centres the gimbal and the bar. Returning false lets the bar handle the
                // touch as well.
                if(motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    Message message = new Message();
                    message.what = 2582;
                    message.arg1 = 1;
                    messageHandler.sendMessageDelayed(message, 50L);
                }
                return false;
            }
        });
        gimbalPitchBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // For this protocol, send one update and hold further ones until message 2582 is handled
                if(flightController instanceof HyProtocolHandler) {
                    if(!gimbalSending) {
                        gimbalSending = true;
                        flightController.setGimbal(i, 0);
                        messageHandler.removeMessages(2582);
                        messageHandler.sendEmptyMessageDelayed(2582, 200L);
                    }
                }else {
                    flightController.setGimbal(i, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // When a drag ends, these two protocols centre the gimbal at 50; 2577 then clears
                // the command state.
                BaseProtocol current = flightController;
                if (current instanceof HyProtocolHandler || current instanceof GpsProtocol2) {
                    flightController.setGimbal(50, 0);
                    gimbalPitchBar.setProgress(50);
                }
                messageHandler.sendEmptyMessageDelayed(2577, 1L);
            }
        });

        backgroundCtrlImage.setOnClickListener(this);
        backImage.setOnClickListener(this);
        cameraSwitchImage.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);
        motionImage.setOnClickListener(this);
        vrImage.setOnClickListener(this);
        menuImage.setOnClickListener(this);
        sdStateImage.setOnClickListener(this);
        rollImage.setOnClickListener(this);
        takePhotoImage.setOnClickListener(this);
        takeVideoImage.setOnClickListener(this);
        fileImage.setOnClickListener(this);
        secondFileImage.setOnClickListener(this);
        stopText.setOnClickListener(this);
        musicNameText.setOnClickListener(this);
        waypointSpeedText.setOnClickListener(this);
        waypointTimeText.setOnClickListener(this);
        waypointHeightText.setOnClickListener(this);
        playerView.setOnClickListener(this);
        playerView.setOnTouchListener(previewTouchListener);
        pastimeImage.setOnClickListener(this);
        exitPastimeImage.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);
        takeVideoButton.setOnClickListener(this);
        folderImage.setOnClickListener(this);
        settingImage.setOnClickListener(this);
        gpsModeText.setOnClickListener(this);
        flightModeText.setOnClickListener(this);
        settingTitle.setOnClickListener(this);
        rthImage.setOnClickListener(this);
        filterImage.setOnClickListener(this);
        rockerImage.setOnClickListener(this);
        qiangImage.setOnClickListener(this);
        rotateImage.setOnClickListener(this);
        fullscreenImage.setOnClickListener(this);
        lockImage.setOnClickListener(this);
        flyImage.setOnClickListener(this);
        gpsViewsButton.setOnClickListener(this);
        offlineButton.setOnClickListener(this);
        musicFuncImage.setOnClickListener(this);
        mapModeImage.setOnClickListener(this);
        mapFineImage.setOnClickListener(this);
        mapUploadImage.setOnClickListener(this);
        mapCancelImage.setOnClickListener(this);
        mapClearImage.setOnClickListener(this);
        phoneMapFineImage.setOnClickListener(this);
        planeMapFineImage.setOnClickListener(this);
        gimbalImage.setOnClickListener(this);
        gimbalCloseImage.setOnClickListener(this);

        // The trim listeners, the saved trim positions and the focus calls are applied one second
        // after the views are built.
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                trimView1.setTrimListener(trimListener);
                trimView2.setTrimListener(mainTrimListener);
                trimView3.setTrimListener(trim3Listener);
                trimView4.setTrimListener(trim4Listener);
                loadTrimPositions();
                trimView1.onWindowFocusChanged(true);
                trimView2.onWindowFocusChanged(true);
                trimView3.onWindowFocusChanged(true);
                trimView4.onWindowFocusChanged(true);
                manualView.onWindowFocusChanged(true);

            }
        }, 1000L);
        // Sends the current speedLevel to the device protocol each time the views are built.
        flightController.setSpeed(speedLevel);
        // uiStyle 1 uses a dark panel with white text, 2 a transparent panel with red text; other
        // values keep the layout's style.
        int uiStyle = app.uiStyle;
        if(uiStyle == 1) {
            gpsModeLayout.setBackgroundResource(com.lanvaria.gpskai.R.mipmap.bg_gps_mode);
            funcLayout.setBackgroundResource(com.lanvaria.gpskai.R.color.black_transparent_30);
            gpsModeText.setTextColor(getResources().getColor(com.lanvaria.gpskai.R.color.white));
            flightModeText.setTextColor(getResources().getColor(com.lanvaria.gpskai.R.color.white));
        }else if(uiStyle == 2) {
            gpsModeLayout.setBackgroundResource(com.lanvaria.gpskai.R.color.background_transparent);
            funcLayout.setBackgroundResource(com.lanvaria.gpskai.R.color.background_transparent);
            gpsModeText.setTextColor(getResources().getColor(com.lanvaria.gpskai.R.color.text_red));
            flightModeText.setTextColor(getResources().getColor(com.lanvaria.gpskai.R.color.text_red));
        }
        // Product type picks the controller background. Type 0 also picks one of four styles and
        // shows the rocker button, type 1 hides that button, and types 2 and 3 keep the layout's
        // visibility.
        int controllerType = MainApplication.productType;
        if(controllerType == 0) {
            int controllerStyle = MainApplication.controllerStyle;
            if(controllerStyle == 0) {
                backgroundCtrlImage.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_background_ctrl_0);
            }else if(controllerStyle == 1) {
                backgroundCtrlImage.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_background_ctrl_1);
            }else if(controllerStyle == 2) {
                backgroundCtrlImage.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_background_ctrl_2);
            }else if(controllerStyle == 3) {
                backgroundCtrlImage.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_background_ctrl_3);
            }

            rockerImage.setVisibility(View.VISIBLE);
        }else if(controllerType == 1) {
            backgroundCtrlImage.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_background_ctrl_xil);
            rockerImage.setVisibility(View.GONE);
        }else if(controllerType == 2) {
            backgroundCtrlImage.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_background_ctrl_csj);
        }else if(controllerType == 3) {
            backgroundCtrlImage.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_background_ctrl_kai);
        }
        // The layout flags start closed, and isFirstShow marks the first display.
        flagIsInit = false;
        isExpanded = false;
        isFirstShow = true;
        isMapShown = false;
        isGimbalShown = false;

        debugView = rootView.findViewById(com.lanvaria.gpskai.R.id.view_debug_view);
        rollText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.roll_text);
        pitchText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.pitch_text);
        yawText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.yaw_text);
        latText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.lat_text);
        lonText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.lon_text);
        heightDebugText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.height_text);
        altitudeText3 = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.distance_text);
        // The debug texts that message 2578 fills show only in debug mode.
        if(app.debugMode) {
            debugView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * MediaSurface recorder fed from the player's texture; startMediaRecord creates it and
     * stopMediaRecord releases and clears it.
     */
    private MediaSurface playerController;

    /**
     * Surface recording session, created once by initRecordCallback and fed by the frame callback.
     */
    private StopController recordingSession;
    /**
     * Number of frames written or drawn in the current recording; finishRecordingSession resets
     * it.
     */
    private int playbackState;
    private boolean flagA2;
    private boolean flagG;
    private boolean flagG2;


    /**
     * Processes front-camera frames in camera mode 0. setupFrameProcessor creates it, onVideo and
     * the gesture detector feed it, and its output frames are shown in the player.
     */
    FrameProcessor frameProcessor;

    private void setupFrameProcessor() {
        // Creates the processor once, then sets the current stream size and starts it on each
        // call. Each processed Mat is copied into a new bitmap and shown while the processor runs.
        if (frameProcessor == null) {
            openCVJni.a(videoWidth / 8);
            frameProcessor = new FrameProcessor(app.getApplicationContext(), app.getDeviceSettings().getProcessingMode(), new FrameProcessor.FrameListener() {
                @Override
                public void onFrame(Mat frame) {
                    if (videoView != null && frameProcessor.isRunning()) {
                        Bitmap bitmap = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(frame, bitmap, false);
                        videoView.showFrame(bitmap);
                    }
                    // The Mat is released only after its pixels have been copied into the
                    // bitmap, or at once when it is not shown.
                    frame.release();
                }
            });
        }

        frameProcessor.setSize(videoWidth, videoHeight);
        frameProcessor.start();
    }

    /**
     * Wires the player's frame callbacks: one-shot surface snapshots, surface recording into
     * recordingSession, and the texture mirror for the mini window and MediaSurface recording.
     */
    private void setupVideoCallbacks() {
        // The player's size starts from the saved video size.
        videoView.setVideoSize(app.videoWidthSave, app.videoHeightSave);
        videoView.setFrameCallback(new FrameCallback() {
            @Override
            public void onFrameAvailable(final IntBuffer data) {
                if (photoRequested) {
                    // A true photoRequested requests one snapshot. It is cleared before the thread
                    // starts, so the following frames do not save again.
                    photoRequested = false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final String photoFileName = AppUtil.createPhotoName();
                            final String photoFilePath = StoragePaths.mediaDir + File.separator + photoFileName;
                            // The buffer is read through a rewound duplicate, so the caller's
                            // buffer position is not moved; the bitmap has the surface size.
                            Bitmap mVideoPhotoSaver = Bitmap.createBitmap(videoView.getSurfaceWidth(), videoView.getSurfaceHeight(), Bitmap.Config.ARGB_8888);
                            IntBuffer d = data.duplicate();
                            d.rewind();
                            mVideoPhotoSaver.copyPixelsFromBuffer(d);

                            // The 256x144 thumbnail is made before the full picture is
                            // transformed, saved and recycled.
                            snapshotBitmap = ImageTransform.scale(mVideoPhotoSaver, 256.0F, 144.0F, false, true, false);

                            // The saved picture applies the current pan (negated), rotation and
                            // zoom. Front-camera pictures use the app's front size, others
                            // 1280x720.
                            mVideoPhotoSaver = isFrontCamera ?
                                    ImageTransform.transform(mVideoPhotoSaver, app.frontWidth, app.frontHeight, -pivotX, -pivotY, (int) currentRotation, currentZoom, null, true) :
                                    ImageTransform.transform(mVideoPhotoSaver, 1280, 720, -pivotX, -pivotY, (int) currentRotation, currentZoom, null, true);


                            messageHandler.sendEmptyMessage(2569);
                            // Saved at quality 99. If saving fails the thread ends without setting
                            // the path or scanning.
                            if (AppUtil.saveBitmap(mVideoPhotoSaver, photoFilePath, 99)) {
                                if (!mVideoPhotoSaver.isRecycled()) {
                                    mVideoPhotoSaver.recycle();
                                }
                            } else {
                                return;
                            }
                            System.gc();
                            // Set only when the photo was saved.
                            lastPhotoPath = photoFilePath;

                            File file1 = new File(photoFilePath);
                            // The media scanner makes the photo visible to other apps.
                            FileShareUtil.scanFile(app.getApplicationContext(), file1, "image/jpeg");


                        }
                    }).start();


                }


                if (recordingActive) {
                    // Without a session frames are skipped.
                    if (recordingSession == null) {
                        return;
                    }
                    if (!isStreaming) {
                        // The first frame of a recording opens the session: a new REC_ file named
                        // by the current time, the surface size as input, the saved video size as
                        // output, and a bit rate of 12441600.
                        String path = StoragePaths.mediaDir + "/REC_" + System.currentTimeMillis() + ".mp4";
                        lastRecordPath = path;
                        recordingSession.configure(new StopController.RecordConfig(path, videoView.getSurfaceWidth(), videoView.getSurfaceHeight(), app.videoWidthSave, app.videoHeightSave, 12441600, false, null, getContext()));
                        recordingSession.start(0);
                        isStreaming = recordingSession.isRecording();
                    }

                    // getFrameRate returns the front fps for 0 and the rear fps for any other
                    // value.
                    int videoFrameRate = getFrameRate(app.getDeviceSettings().getFrameRateIndex());

                    // Write the frame once, plus up to two extra copies while behind the expected frame count
                    recordingSession.writeFrame(1000/ videoFrameRate, playbackState, data);
                    playbackState++;
                    // Example at 30 fps with elapsedSeconds 2, so 60 frames expected:
                    // playbackState 30 after the first write is below 60, so a second write makes
                    // it 31, and 31 is below 40, so a third makes it 32. A frame is written at
                    // most three times.
                    if (playbackState < elapsedSeconds * videoFrameRate) {
                        recordingSession.writeFrame(1000/ videoFrameRate, playbackState, data);
                        playbackState++;
                    }
                    if (playbackState < elapsedSeconds * videoFrameRate - 20) {
                        recordingSession.writeFrame(1000/ videoFrameRate, playbackState, data);
                        playbackState++;
                    }
                } else {
                    // Each frame after recordingActive clears ends the session;
                    // finishRecordingSession only stops a session that is recording.
                    finishRecordingSession();
                }


            }

            @Override
            public void onError(String error) {
                // A player error ends a surface recording on the main thread. A message containing
                // "stop" also releases the mini window's texture.
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (recordingActive) {
                            stopStreaming();
                        }

                    }
                });

                if (error.contains("stop")) {
                    if (shareTextureView != null) shareTextureView.release();
                }
            }


            @Override
            public void onTextureUpdated(int textureId) {
                // The mini window mirrors the player's texture. It is prepared once, with the
                // renderer's transform when the renderer is one of the two known types.
                if (shareTextureView != null && shareTextureView.getVisibility() == View.VISIBLE) {
                    shareTextureView.setTextureID(textureId);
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
                // MediaSurface recording draws from the same texture: its first active frame
                // prepares it at the saved video size, and later frames draw.
                if (playerController != null) {
                    playerController.setTextureId(textureId);

                    if (playerController.isActive()) {
                        if (!playerController.isPrepared()) {
                            VideoTextureRenderer renderer = videoView.getVideoTextureRenderer();
                            if (renderer != null) {
                                Logger.debug(logTag, "onSizeChange" +
                                        "-videoWidthSave= " + app.videoWidthSave +
                                        " ,videoHeightSave= " + app.videoHeightSave);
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
                            playbackState++;
                            // Example: elapsedTime 4.0 at 25 fps expects 100 frames. With
                            // playbackState 80 after the first draw, 80 < 98 draws again (81), 81
                            // < 92 draws (82), and 82 < 84 draws (83). A texture update draws at
                            // most four times.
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
    /**
     * Frame rate of the expected-frame count in MediaSurface recording.
     */
    private int frameRate2 = 25;
    private boolean filterToggled = false;
    private View dividerG;
    private SwitchButton limitNewerSwitch;
    private boolean flagD2;
    private boolean flagF2;
    private RadioButton photoMode2Button;
    private RadioButton modeRadioB;
    private RadioGroup videoModeGroup;
    private RadioButton radioButtonI;
    private RadioButton radioButtonJ;
    private RadioButton radioButtonK;
    private MultiRadioGroup multiGroupT;
    private  RadioButton radioButtonL;
    private RadioButton radioButtonM;
    private RadioButton radioButtonN;
    private RadioButton radioButtonO;

    private TextView distanceText3;
    private RadioButton leftModeButton;
    private RadioButton radioButtonW;
    private SwitchButton pvSaveSdSwitch;
    private RadioButton cameraModeRadio;
    private RadioButton radioButtonZ;
    private RadioButton radioButtonB;
    private RadioButton radioButtonP;
    private RadioButton radioButtonQ;
    private RadioButton radioButtonR;

    private void initViews2() {
        // Binds the three settings pages: settingPage1 (dividerG) for flight and sticks,
        // settingPage2 (rootView2) for the camera, settingPage3 (overlayView) for limits and
        // calibration. flagG stays false until a second later, so restoring the saved choices
        // below does not set the shared control state.
        flagG = false;
        dividerG = settingPage1;
        rootView2 = settingPage2;
        overlayView = settingPage3;
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_setting);
        pagerTabStrip = (PagerTabStrip) rootView.findViewById(R.id.viewpager_setting_tab);

        frontDistanceText = (TextView) overlayView.findViewById(R.id.limit_tv_height);
        distanceText = (TextView) overlayView.findViewById(R.id.limit_tv_distance);
        limitRthText = (TextView) overlayView.findViewById(R.id.limit_tv_rth);

        axisBar1 = (SeekBar) overlayView.findViewById(R.id.limit_seekbar_height);
        brightnessBar = (SeekBar) overlayView.findViewById(R.id.limit_seekbar_distance);
        axisBar3 = (SeekBar) overlayView.findViewById(R.id.limit_seekbar_rth);

        // The bars are filled before their listener is attached, so this restore neither writes
        // preferences nor updates labels; updateLimitTexts fills the labels at the end of this
        // method.
        axisBar1.setProgress(flightController.getLimitSettings().heightLimit);
        brightnessBar.setProgress(flightController.getLimitSettings().distanceLimit);
        axisBar3.setProgress(flightController.getLimitSettings().rthHeight);

        axisBar1.setOnSeekBarChangeListener(heightDistanceListener);
        brightnessBar.setOnSeekBarChangeListener(heightDistanceListener);
        axisBar3.setOnSeekBarChangeListener(heightDistanceListener);

        statusText = (TextView) overlayView.findViewById(R.id.cali_ins_btn);
        caliGyroButton = (TextView) overlayView.findViewById(R.id.cali_gyro_btn);
        caliMagButton = (TextView) overlayView.findViewById(R.id.cali_mag_btn);

        infoButton = (TextView) dividerG.findViewById(R.id.plane_find_btn);
        RelativeLayout planeBizhangLayout = (RelativeLayout) dividerG.findViewById(R.id.plane_bizhang);
        TextView titleRockerView = (TextView) dividerG.findViewById(R.id.title_rocker);
        RelativeLayout rockerSwitchLayout = (RelativeLayout) dividerG.findViewById(R.id.layout_rocker_sw);
        RelativeLayout rockerSetLayout = (RelativeLayout) dividerG.findViewById(R.id.layout_rocker_set);
        RelativeLayout followSetLayout = (RelativeLayout) dividerG.findViewById(R.id.layout_follow_set);
        RelativeLayout rockerModeLayout = (RelativeLayout) dividerG.findViewById(R.id.layout_rocker_mode);
        RelativeLayout speedLayout = (RelativeLayout) dividerG.findViewById(R.id.layout_speed);


        // The obstacle avoidance row shows only when the device supports it.
        if (app.getDeviceInfo().supportsObstacleAvoidance()) {
            planeBizhangLayout.setVisibility(View.VISIBLE);
        } else {
            planeBizhangLayout.setVisibility(View.GONE);
        }

        lockButton = (TextView) rootView2.findViewById(R.id.pv_flip_btn);
        mapTrackButton = (TextView) rootView2.findViewById(R.id.pv_resulotion_sd);
        statusText.setOnClickListener(this);
        caliGyroButton.setOnClickListener(this);
        caliMagButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);
        mapTrackButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);

        pagerTabStrip.setTabIndicatorColorResource(R.color.text_orange);
        pagerTabStrip.setTextColor(getResources().getColor(R.color.white));
        pagerTabStrip.setTextSpacing(0);

        settingAdapter = new PagerSettingAdapter(getContext(), pageViews, pageTitles);
        viewPager.setAdapter(settingAdapter);


        TextView titleLimitView = (TextView) overlayView.findViewById(R.id.title_limit);
        RelativeLayout limitNewerLayout = (RelativeLayout) overlayView.findViewById(R.id.limit_layout_newer);
        RelativeLayout limitHeightLayout = (RelativeLayout) overlayView.findViewById(R.id.limit_layout_height);
        RelativeLayout limitDistanceLayout = (RelativeLayout) overlayView.findViewById(R.id.limit_layout_dis);
        RelativeLayout limitRthLayout = (RelativeLayout) overlayView.findViewById(R.id.limit_layout_rth);

        limitNewerSwitch = (SwitchButton) overlayView.findViewById(R.id.limit_newer_sb);
        switchButton = (SwitchButton) dividerG.findViewById(R.id.rocker_open_sb);
        planeBizhangSwitch = (SwitchButton) dividerG.findViewById(R.id.plane_bizhang_sb);


        pvSoundSwitch = (SwitchButton) rootView2.findViewById(R.id.pv_sound_open_sb);
        pvSaveSdSwitch = (SwitchButton) rootView2.findViewById(R.id.pv_save_sd_sb);
        bizhangSwitch = (SwitchButton) rootView2.findViewById(R.id.pv_gesture_sb);
        mainSwitch = (SwitchButton) rootView2.findViewById(R.id.pv_user_eis_sb);

        pvWbText = (TextView) rootView2.findViewById(R.id.pv_tv_wb);
        pvIsoText = (TextView) rootView2.findViewById(R.id.pv_tv_iso);
        altitudeText = (TextView) rootView2.findViewById(R.id.pv_tv_ev);

        contrastBar = (SeekBar) rootView2.findViewById(R.id.pv_seekbar_wb);
        hueBar = (SeekBar) rootView2.findViewById(R.id.pv_seekbar_iso);
        exposureBar = (SeekBar) rootView2.findViewById(R.id.pv_seekbar_ev);


        TextView titleProView = (TextView) rootView2.findViewById(R.id.title_pro);
        RelativeLayout wbLayout = (RelativeLayout) rootView2.findViewById(R.id.pv_rl_wb);
        RelativeLayout isoLayout = (RelativeLayout) rootView2.findViewById(R.id.pv_rl_iso);
        RelativeLayout evLayout = (RelativeLayout) rootView2.findViewById(R.id.pv_rl_ev);

        RelativeLayout gestureLayout = (RelativeLayout) rootView2.findViewById(R.id.layout_gesture);

        RelativeLayout userEisLayout = (RelativeLayout)rootView2.findViewById(R.id.pv_user_eis);

        RelativeLayout resolutionSdLayout = (RelativeLayout)rootView2.findViewById(R.id.pv_resulotion_sd_rl);

        // The white-balance, ISO, EV and card-resolution rows are hidden.
        titleProView.setVisibility(View.GONE);
        wbLayout.setVisibility(View.GONE);
        isoLayout.setVisibility(View.GONE);
        evLayout.setVisibility(View.GONE);

        resolutionSdLayout.setVisibility(View.GONE);

        contrastBar.setOnSeekBarChangeListener(sceneIsoListener);
        hueBar.setOnSeekBarChangeListener(sceneIsoListener);
        exposureBar.setOnSeekBarChangeListener(sceneIsoListener);

        // Novice mode sets the limit bars to 30, 30 and 20, which their listener stores, and locks
        // the bars while it is on.
        limitNewerSwitch.setOnCheckedChangeListener((sb, isChecked) -> {
            if (flagG) {
                ControlStateManager.getInstance().setState(2);
            }

            flightController.setNoviceMode(isChecked);

            if (isChecked) {
                axisBar1.setProgress(30);
                brightnessBar.setProgress(30);
                axisBar3.setProgress(20);
            }

            axisBar1.setClickable(!isChecked);
            axisBar1.setEnabled(!isChecked);
            axisBar1.setFocusable(!isChecked);

            brightnessBar.setClickable(!isChecked);
            brightnessBar.setEnabled(!isChecked);
            brightnessBar.setFocusable(!isChecked);

            axisBar3.setClickable(!isChecked);
            axisBar3.setEnabled(!isChecked);
            axisBar3.setFocusable(!isChecked);

        });

        // manualVisible keeps the rocker on/off state that setControlsVisible is driven by.
        switchButton.setOnCheckedChangeListener((sb, isChecked) -> {
            if (flagG) {
                ControlStateManager.getInstance().setState(2);
            }

            manualVisible = isChecked;
            setControlsVisible(manualVisible, true);
        });

        // The sound switch shows but can't be changed; its listener only sets the control state.
        pvSoundSwitch.setEnabled(false);
        pvSoundSwitch.setOnCheckedChangeListener((sb, isChecked) -> {
            if (flagG) {
                ControlStateManager.getInstance().setState(2);
            }
        });
        pvSaveSdSwitch.setOnCheckedChangeListener((sb, isChecked) -> {
            if (flagG) {
                ControlStateManager.getInstance().setState(2);
            }

            // Message 2560 reads this to decide on device-side recording.
            deviceRecordEnabled = isChecked;
        });

        bizhangSwitch.setOnCheckedChangeListener((sb, isChecked) -> {
            if (flagG) {
                ControlStateManager.getInstance().setState(2);
            }

            // Turning the gesture switch on puts an active pad into gesture mode, or else starts
            // mode 0 tracking, and disables the obstacle switch. Turning it off stops the pad,
            // restarts the detector for protocol 1 without EIS, and enables the obstacle switch
            // again.
            if (isChecked) {
                if (controlPad != null && controlPad.isActive()) {
                    controlPad.setGestureMode(true);
                    rectOverlay.setLines(true);
                    rectOverlay.setVisibility(View.VISIBLE);
                } else {
                    switchGestureMode(0, false);
                }
                planeBizhangSwitch.setEnabled(false);
                followPanel.setVisibility(View.GONE);
            } else {
                if (controlPad != null) {
                    controlPad.stop();
                }

                if (app.protocol == 1 && !app.getDeviceInfo().supportsEis()) {
                    if (gestureDetector != null) {
                        gestureDetector.restart();
                    }
                }

                rectOverlay.setVisibility(View.GONE);

                planeBizhangSwitch.setEnabled(true);
                gestureFlag = false;

                followPanel.setVisibility(View.GONE);
            }
        });

        mainSwitch.setOnCheckedChangeListener((sb, isChecked) -> {
            if (flagG) {
                ControlStateManager.getInstance().setState(2);
            }

            // EIS is passed to the frame processor when one exists; the switch is enabled only for
            // devices with EIS.
            if (frameProcessor != null) {
                frameProcessor.setEisEnabled(isChecked);
            }
        });

        planeBizhangSwitch.setOnCheckedChangeListener((sb, isChecked) -> {
            if (flagG) {
                ControlStateManager.getInstance().setState(2);
            }

            // Mirrors circle menu item 3. On switches an active pad out of gesture mode or else
            // starts pad mode 3, and disables the gesture switch. Off stops the pad and enables
            // that switch again.
            bizhangEnabled = isChecked;

            if (isChecked) {
                if (controlPad != null && controlPad.isActive()) {
                    controlPad.setGestureMode(false);
                } else {
                    switchGestureMode(3, false);
                }
                rectOverlay.setVisibility(View.GONE);

                bizhangSwitch.setEnabled(false);
                flightController.setObstacleAvoidance(true);
            } else {
                if (controlPad != null) {
                    controlPad.stop();
                }

                if (app.protocol == 1 && !app.getDeviceInfo().supportsEis()) {
                    if (gestureDetector != null) {
                        gestureDetector.restart();
                    }
                }

                rectOverlay.setVisibility(View.GONE);
                bizhangSwitch.setEnabled(true);
                flightController.setObstacleAvoidance(false);
            }
        });

        modeGroup = dividerG.findViewById(R.id.hand_mode);
        followModeGroup = dividerG.findViewById(R.id.follow_mode);
        radioGroupAltitude = dividerG.findViewById(R.id.speed_mode);
        cameraGroup = dividerG.findViewById(R.id.unit_mode);
        rockerModeGroup = dividerG.findViewById(R.id.rocker_mode);
        filterGroup = rootView2.findViewById(R.id.photo_mode);
        videoModeGroup = rootView2.findViewById(R.id.video_mode);
        multiGroupT = rootView2.findViewById(R.id.voice_mode);

        leftModeButton = dividerG.findViewById(R.id.left_mode);
        radioButtonW = (RadioButton) dividerG.findViewById(R.id.right_mode);

        speedMode0Button = dividerG.findViewById(R.id.speed_mode_0);
        cameraModeRadio = dividerG.findViewById(R.id.speed_mode_1);
        radioButtonZ = dividerG.findViewById(R.id.speed_mode_2);

        firstRadio = dividerG.findViewById(R.id.unit_gong);
        radioButtonB = dividerG.findViewById(R.id.unit_ying);

        radioButtonP = (RadioButton) dividerG.findViewById(R.id.rocker_mode_0);
        radioButtonQ = (RadioButton) dividerG.findViewById(R.id.rocker_mode_1);
        radioButtonR = (RadioButton) dividerG.findViewById(R.id.rocker_mode_2);
        photoRadio = (RadioButton) dividerG.findViewById(R.id.rocker_mode_3);

        photoMode0Button = rootView2.findViewById(R.id.photo_mode_0);
        fpvRadio = rootView2.findViewById(R.id.photo_mode_1);
        photoMode2Button = rootView2.findViewById(R.id.photo_mode_2);
        photoMode3Button = rootView2.findViewById(R.id.photo_mode_3);
        modeRadioB = rootView2.findViewById(R.id.photo_mode_4);
        photoMode5Button = rootView2.findViewById(R.id.photo_mode_5);

        radioButtonI = rootView2.findViewById(R.id.video_mode_0);
        radioButtonJ = rootView2.findViewById(R.id.video_mode_1);
        radioButtonK = rootView2.findViewById(R.id.video_mode_2);

        radioButtonL = rootView2.findViewById(R.id.voice_mode_0);

        radioButtonM = rootView2.findViewById(R.id.voice_mode_1);
        radioButtonN = rootView2.findViewById(R.id.voice_mode_2);
        radioButtonO = rootView2.findViewById(R.id.voice_mode_3);

        DeviceInfo deviceInfo = app.getDeviceInfo();
        if (deviceInfo != null) {
            if (deviceInfo.supportsEis()) {
                mainSwitch.setEnabled(true);
            } else {
                mainSwitch.setEnabled(false);
            }
            // Photo capability "0" to "4" hides the larger photo sizes for product types 1 and 2.
            // Example: "2" keeps 1280, 1920 and 2560 and hides 3840, 6144 and 7680. An unknown
            // value behaves like "0".
            String photoMode = deviceInfo.getPhotoCapability();
            String videoMode = deviceInfo.getVideoCapability();
            if (photoMode.equals("0")) {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    photoMode2Button.setVisibility(View.GONE);
                    photoMode3Button.setVisibility(View.GONE);
                    modeRadioB.setVisibility(View.GONE);
                    photoMode5Button.setVisibility(View.GONE);
                }
            } else if (photoMode.equals("1")) {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    photoMode2Button.setVisibility(View.GONE);
                    photoMode3Button.setVisibility(View.GONE);
                    modeRadioB.setVisibility(View.GONE);
                    photoMode5Button.setVisibility(View.GONE);
                }
            } else if (photoMode.equals("2")) {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    photoMode3Button.setVisibility(View.GONE);
                    modeRadioB.setVisibility(View.GONE);
                    photoMode5Button.setVisibility(View.GONE);
                }
            } else if (photoMode.equals("3")) {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    modeRadioB.setVisibility(View.GONE);
                    photoMode5Button.setVisibility(View.GONE);
                }
            } else if (photoMode.equals("4")) {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    photoMode5Button.setVisibility(View.GONE);
                }
            } else {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    photoMode2Button.setVisibility(View.GONE);
                    photoMode3Button.setVisibility(View.GONE);
                    modeRadioB.setVisibility(View.GONE);
                    photoMode5Button.setVisibility(View.GONE);
                }
            }

            // The saved photo width checks its button; any other width checks 1920.
            int photoResolution = app.photoWidth;
            if (photoResolution == 1280) {
                photoMode0Button.setChecked(true);
            } else if (photoResolution == 1920) {
                fpvRadio.setChecked(true);
            } else if (photoResolution == 2560) {
                photoMode2Button.setChecked(true);
            } else if (photoResolution == 3840) {
                photoMode3Button.setChecked(true);
            } else if (photoResolution == 6144) {
                modeRadioB.setChecked(true);
            } else if (photoResolution == 7680) {
                photoMode5Button.setChecked(true);
            } else {
                fpvRadio.setChecked(true);
            }
            // Video capability "0" keeps only 1280; "1", "2" and unknown values keep 1280 and
            // 1920; "3" keeps all three.
            if (videoMode.equals("0")) {
                radioButtonJ.setVisibility(View.GONE);
                radioButtonK.setVisibility(View.GONE);
            } else if (videoMode.equals("1")) {
                radioButtonK.setVisibility(View.GONE);
            } else if (videoMode.equals("2")) {
                radioButtonK.setVisibility(View.GONE);
            } else if (!videoMode.equals("3")) {
                radioButtonK.setVisibility(View.GONE);
            }
            // A width of 640 leaves no video button checked; other unknown widths check 1920.
            int videoResolution = app.videoWidth;
            if (videoResolution != 640) {
                if (videoResolution == 1280) {
                    radioButtonI.setChecked(true);
                } else if (videoResolution == 1920) {
                    radioButtonJ.setChecked(true);
                } else if (videoResolution == 2048) {
                    radioButtonK.setChecked(true);
                } else {
                    radioButtonJ.setChecked(true);
                }
            }
        } else {
            mainSwitch.setEnabled(false);
        }

        // Left or right stick mode sets the stick view's sides and stores rocker_code 0 or 1.
        modeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (flagG) {
                ControlStateManager.getInstance().setState(2);
            }

            if (checkedId == R.id.left_mode) {
                manualView.setRight(false);
                manualView.setGun(false);
                PrefsUtil.putInt(app.getApplicationContext(), "rocker_code", 0);
            } else if (checkedId == R.id.right_mode) {
                manualView.setRight(true);
                manualView.setGun(true);
                PrefsUtil.putInt(app.getApplicationContext(), "rocker_code", 1);
            }
        });
        // Restored after the listener is attached, so the stick view follows the saved mode.
        int rockerCode = PrefsUtil.getPreferences(app.getApplicationContext()).getInt("rocker_code", 0);
        if (rockerCode == 0) {
            leftModeButton.setChecked(true);
        } else if (rockerCode == 1) {
            radioButtonW.setChecked(true);
        }

        followModeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (flagG) {
                ControlStateManager.getInstance().setState(2);
            }

            // body_mode sets bitrateLevel 2 and face_mode sets 1; circle menu item 6 reads it.
            if (checkedId == R.id.body_mode) {
                bitrateLevel = 2;
            } else if (checkedId == R.id.face_mode) {
                bitrateLevel = 1;
            }
        });

        // speedLevel maps to the speed buttons: 5 to speed_mode_0 and 7 to speed_mode_1. Anything
        // else is normalised to 10 and speed_mode_2. This runs before the speed listener is
        // attached, so no setSpeed command is sent on restore.
        if (speedLevel == 5) {
            speedMode0Button.setChecked(true);
        } else if (speedLevel == 7) {
            cameraModeRadio.setChecked(true);

        } else {
            speedLevel = 10;
            radioButtonZ.setChecked(true);
        }

        // Each speed button sends its level to the protocol and keeps it in speedLevel.
        radioGroupAltitude.setOnCheckedChangeListener((group, checkedId) -> {
            if (flagG) {
                ControlStateManager.getInstance().setState(2);
            }

            if (checkedId == R.id.speed_mode_0) {
                flightController.setSpeed(5);
                speedLevel = 5;
            } else if (checkedId == R.id.speed_mode_1) {
                flightController.setSpeed(7);
                speedLevel = 7;
            } else if (checkedId == R.id.speed_mode_2) {
                flightController.setSpeed(10);
                speedLevel = 10;
            }
        });

        // Attached before unit_code is restored, so restoring the unit sets useFeet and refreshes
        // the limit bars and labels. The bars are reloaded from flightController after every unit
        // change, so the stored limits, not the old bar positions, decide what is shown.
        cameraGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (flagG) {
                ControlStateManager.getInstance().setState(2);
            }

            if (checkedId == R.id.unit_gong) {
                useFeet = false;
                PrefsUtil.putInt(app.getApplicationContext(), "unit_code", 0);
            } else if (checkedId == R.id.unit_ying) {
                useFeet = true;
                PrefsUtil.putInt(app.getApplicationContext(), "unit_code", 1);
            }

            axisBar1.setProgress(flightController.getLimitSettings().heightLimit);
            brightnessBar.setProgress(flightController.getLimitSettings().distanceLimit);
            axisBar3.setProgress(flightController.getLimitSettings().rthHeight);
            updateLimitTexts();
        });

        // Restored after its listener is attached, so useFeet is set and the limit bars and labels
        // are refreshed.
        int unitCode = PrefsUtil.getPreferences(app.getApplicationContext()).getInt("unit_code", 0);
        if (unitCode == 0) {
            firstRadio.setChecked(true);
        } else if (unitCode == 1) {
            radioButtonB.setChecked(true);
        }

        rockerModeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (flagG) {
                ControlStateManager.getInstance().setState(2);
            }

            if (checkedId == R.id.rocker_mode_0) {
                applyRockerMode(0);
            } else if (checkedId == R.id.rocker_mode_1) {
                applyRockerMode(1);
            } else if (checkedId == R.id.rocker_mode_2) {
                applyRockerMode(2);
            } else if (checkedId == R.id.rocker_mode_3) {
                applyRockerMode(3);
            }
        });

        // performClick checks the saved rocker mode and fires the listener, which stores the mode
        // again.
        int rockerMode = PrefsUtil.getPreferences(app.getApplicationContext()).getInt("rocker_mode_code", 0);
        if (rockerMode == 0) {
            radioButtonP.performClick();
        } else if (rockerMode == 1) {
            radioButtonQ.performClick();
        } else if (rockerMode == 2) {
            radioButtonR.performClick();
        } else if (rockerMode == 3) {
            photoRadio.performClick();
        }

        // The photo buttons set the photo size, from 1280x720 up to 7680x4320.
        filterGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (flagG) {
                ControlStateManager.getInstance().setState(2);
            }

            if (checkedId == R.id.photo_mode_0) {
                app.photoWidth = 1280;
                app.photoHeight = 720;
            } else if (checkedId == R.id.photo_mode_1) {
                app.photoWidth = 1920;
                app.photoHeight = 1080;
            } else if (checkedId == R.id.photo_mode_2) {
                app.photoWidth = 2560;
                app.photoHeight = 1440;
            } else if (checkedId == R.id.photo_mode_3) {
                app.photoWidth = 3840;
                app.photoHeight = 2160;
            } else if (checkedId == R.id.photo_mode_4) {
                app.photoWidth = 6144;
                app.photoHeight = 3456;
            } else if (checkedId == R.id.photo_mode_5) {
                app.photoWidth = 7680;
                app.photoHeight = 4320;
            }
        });

        // The video buttons set the recording size: 1280x720, 1920x1080 or 2048x1080.
        videoModeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (flagG) {
                ControlStateManager.getInstance().setState(2);
            }

            if (checkedId == R.id.video_mode_0) {
                app.videoWidth = 1280;
                app.videoHeight = 720;
            } else if (checkedId == R.id.video_mode_1) {
                app.videoWidth = 1920;
                app.videoHeight = 1080;
            } else if (checkedId == R.id.video_mode_2) {
                app.videoWidth = 2048;
                app.videoHeight = 1080;
            }
        });

        // The default voice mode is 3, or 1 when voiceModeFlag is set. It is restored before the
        // listener is attached, so ControlStateManager is not told on restore.
        int v = !MainApplication.voiceModeFlag ? 3 : 1;
        int voiceMode = PrefsUtil.getPreferences(app.getApplicationContext()).getInt("voice_code", v);
        if (voiceMode == 0) {
            radioButtonL.setChecked(true);
        } else if (voiceMode == 1) {
            radioButtonM.setChecked(true);
        } else if (voiceMode == 2) {
            radioButtonN.setChecked(true);
        } else if (voiceMode == 3) {
            radioButtonO.setChecked(true);
        }

        multiGroupT.setOnCheckedChangeListener((group, checkedId) -> {
            if (flagG) {
                ControlStateManager.getInstance().setState(2);
            }

            if (checkedId == R.id.voice_mode_0) {
                ControlStateManager.getInstance().setVoiceMode(0);
                PrefsUtil.putInt(app.getApplicationContext(), "voice_code", 0);
            } else if (checkedId == R.id.voice_mode_1) {
                ControlStateManager.getInstance().setVoiceMode(1);
                PrefsUtil.putInt(app.getApplicationContext(), "voice_code", 1);
            } else if (checkedId == R.id.voice_mode_2) {
                ControlStateManager.getInstance().setVoiceMode(2);
                PrefsUtil.putInt(app.getApplicationContext(), "voice_code", 2);
            } else if (checkedId == R.id.voice_mode_3) {
                ControlStateManager.getInstance().setVoiceMode(3);
                PrefsUtil.putInt(app.getApplicationContext(), "voice_code", 3);
            }
        });
        // Feedback is enabled only after the initial states above have been applied
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                flagG = true;
            }
        }, 1000);


        updateLimitTexts();
        // Product type 1 hides the limit, stick and gesture rows; type 2 hides only the limit
        // rows.
        if (MainApplication.productType == 1) {
            titleLimitView.setVisibility(View.GONE);
            limitNewerLayout.setVisibility(View.GONE);
            limitHeightLayout.setVisibility(View.GONE);
            limitDistanceLayout.setVisibility(View.GONE);
            limitRthLayout.setVisibility(View.GONE);
            titleRockerView.setVisibility(View.GONE);
            rockerSwitchLayout.setVisibility(View.GONE);
            rockerSetLayout.setVisibility(View.GONE);
            followSetLayout.setVisibility(View.GONE);
            rockerModeLayout.setVisibility(View.GONE);
            speedLayout.setVisibility(View.GONE);
            gestureLayout.setVisibility(View.GONE);
        } else if (MainApplication.productType == 2) {
            titleLimitView.setVisibility(View.GONE);
            limitNewerLayout.setVisibility(View.GONE);
            limitHeightLayout.setVisibility(View.GONE);
            limitDistanceLayout.setVisibility(View.GONE);
            limitRthLayout.setVisibility(View.GONE);
        }
    }
    RecyclerView deviceMediaRecycler;
    boolean panoramaStarted;
    int panoramaShotCount;
    private SeekBar sensitivityBar;
    private SeekBar speedBar;
    private SeekBar gimbalBar;
    private SeekBar heightLimitBar;
    private SeekBar distanceLimitBar;
    private SeekBar volumeBar;
    private RadioGroup handModeGroup;
    private OptionDialog flightModeDialog;
    private boolean photoRequested;
    private RadioGroup frameRateGroup;
    private MultiRadioGroup controlModeGroup;
    private boolean screenRecording;
    private MultiRadioGroup displayGroup;
    private RadioButton lowSpeedButton;
    private RadioButton midSpeedButton;
    private boolean stickControlEnabled;
    private RadioButton highSpeedButton;
    private RadioButton leftHandButton;
    private RadioButton rightHandButton;
    private RadioButton defaultSettingButton;
    private boolean controlsLocked;
    private boolean fragmentVisible;
    private FileStore mRecorder;
    private PagerTabStrip tabStrip;
    private StreamHandler streamHandler;
    private boolean streamOpening;
    private boolean rtspStarting;
    private boolean transformReset = false;
    private boolean filterDialogShown = false;
    List<FileInfo> panoramaFiles = new LinkedList<>();


    /**
     * In RTSP mode the stream counts as active while the player plays; otherwise the realtime
     * stream must be receiving. A missing player or stream counts as inactive.
     */
    private boolean isStreamActive() {
        boolean rtspMode = this.rtspMode;
        boolean active = true;
        if (rtspMode) {
            IjkVideoView view = videoView;
            return view == null || !view.isPlaying() ? false : active;
        }
        RealtimeStream stream = this.realtimeStream;
        return stream == null || !stream.isReceiving() ? false : active;
    }

    /**
     * Starts a preview. RTSP mode opens the RTSP URL in the player at once. Otherwise the camera
     * is asked to open its realtime stream, and the OPEN_RT_STREAM reply in handleCommand then
     * starts the player on the local relay.
     */
    private void openStream() {
        startStreamHandler();
        // 8 is View.GONE and 0 is View.VISIBLE: the play button hides and the loading bar shows.
        playButton.setVisibility(8);
        loadingBar.setVisibility(0);
        if (rtspMode) {
            initPlayer(AppUtil.getRtspUrl());
            rtspStarting = false;
            return;
        }
        // A stream that is already receiving is left as it is and must be closed first.
        if (isStreamActive()) {
            Logger.e(logTag, "It is playing, please stop it first.");
            return;
        }
        int format = AppUtil.getStreamFormat();
        int cameraIndex = app.getDeviceSettings().getCameraType();
        int[] resolution = AppUtil.getResolution(AppUtil.getResolutionLevel());
        Logger.i(logTag, new StringBuilder().append("ConnectdDevice- open rts........... front? ").append(cameraIndex)
                .append(", h264? ").append(format == 1).toString());
        // Asks for the current camera type's stream with the chosen format, resolution and frame
        // rate; only a failed send is logged.
        CameraController.getInstance().tryToOpenRTStream(cameraIndex, format, resolution[0], resolution[1],
                getFrameRate(cameraIndex), new SendResponse() {
                    @Override
                    public void onResponse(Integer integer) {
                        if (integer.intValue() != 1) {
                            Logger.e(VideoFragment.this.logTag, "Send failed!!!");
                        }
                    }
                });
    }

    private void registerDeviceReceiver() {
        // Creates the receiver once and registers it on the application context for the file,
        // card, language, photo, video, timer, hold and rssi broadcasts; onStop unregisters it.
        if (controlReceiver == null) {
            controlReceiver = new ActionReceiver();
        }
        IntentFilter filter = new IntentFilter("com.lanvaria_device_file_updated");
        filter.addAction("com.lanvaria_format_sdcard");
        filter.addAction("com.lanvaria_language_change");
        filter.addAction("com.lanvaria_device_file_json_updated");
        filter.addAction("com.lanvaria_take_photo");
        filter.addAction("com.lanvaria_take_video");
        filter.addAction("com.lanvaria_time_finish");
        filter.addAction("com.lanvaria_time_finish_video");
        filter.addAction("com.lanvaria_hold");
        filter.addAction("com.lanvaria_rssi");
        MainApplication.getInstance().registerReceiver(controlReceiver, filter);
    }

    private void deletePanoramaFiles() {
        new LinkedList<>();
        // Deletes saved panorama frames, recognised by pano_num in their names, from the panorama
        // folder.
        File file = new File(StoragePaths.panoDir);
        if (file.exists()) {
            for (File child : file.listFiles()) {
                if (child.getName().contains("pano_num")) {
                    child.delete();
                }
            }
        }
    }

    private void requestFileMsgText() {
        Logger.debug(logTag, "-requestFileMsgText-isSdcardExist=" + app.isCardInserted());
        // Asks the camera for its media file list, only while a card is inserted.
        if (app.isCardInserted()) {
            cameraType = app.getDeviceSettings().getCameraType();
            Logger.debug(logTag, "-requestFileMsgText- CameraType : " + cameraType);
            CameraController.getInstance().tryToRequestMediaFiles(cameraType, new SendResponse() {
                @Override
                public void onResponse(Integer integer) {
                    if (integer.intValue() != 1) {
                        Logger.e(VideoFragment.this.logTag, "Send failed");
                    }
                }
            });
        }
    }

    private void resetVideoTransform() {
        // Returns the video to no rotation, no pan and scale 1, resets the pan offsets and zoom
        // state, and shows 1.0x.
        videoView.setRotation(0);
        videoView.setTransform(0.0F, 1.0F, 0.0F, 0.0F);
        IjkVideoView view = videoView;
        view.setPivot(view.getPivotX(), videoView.getPivotY());
        baseRotation = 0.0F;
        startRotation = 0.0F;
        pivotX = 0.0F;
        pivotY = 0.0F;
        transformReset = true;
        videoView.setScale(1.0F, 1.0F);
        zoomLevel = 1.0F;
        currentZoom = 1.0F;
        scaleText.setText("1.0x");
    }

    private void takePhoto() {
        // Takes a photo from the preview. It needs a live stream unless linkMode is 2, and the
        // toast is held back while a stream is still opening. RTSP mode refuses.
        if (!isStreamActive() && app.linkMode != 2) {
            if (!streamOpening && !rtspStarting) {
                ToastUtil.show(getString(com.lanvaria.gpskai.R.string.open_rts_tip));
            }
        } else {
            if (rtspMode) {
                ToastUtil.show(getString(com.lanvaria.gpskai.R.string.not_supported_in_rtsp_mode));
                return;
            }
            // With no filter and a normal link the photo is a frame captured from the stream;
            // otherwise setupVideoCallbacks saves the next rendered surface frame.
            if (filterIndex == 0 && app.linkMode != 2) {
                startPhotoCapture(false);
            } else {
                photoRequested = true;
                resetPendingAction();
                videoView.takePicture();
            }
            ControlStateManager.getInstance().reset();
        }
    }

    private void loadTrimPositions() {
        SharedPreferences preferences = PrefsUtil.getPreferences(getContext());
        // Trim positions come from preferences while trim saving is on, or else the middle value
        // 128. trimView3 and trimView4 both read trim4, the key their listeners write.
        if (app.isTrimSaveEnabled()) {
            Logger.i(logTag, "trim1 = " + preferences.getInt("trim1", 128));
            Logger.i(logTag, "trim2 = " + preferences.getInt("trim2", 128));
            Logger.i(logTag, "trim3 = " + preferences.getInt("trim4", 128));
            trimView1.setPosition(preferences.getInt("trim1", 128));
            trimView2.setPosition(preferences.getInt("trim2", 128));
            trimView3.setPosition(preferences.getInt("trim4", 128));
            trimView4.setPosition(preferences.getInt("trim4", 128));
        } else {
            trimView1.setPosition(128);
            trimView2.setPosition(128);
            trimView3.setPosition(128);
            trimView4.setPosition(128);
        }
    }

    private void toggleControlMode() {
        // "window" is Context.WINDOW_SERVICE; the rotation is kept for motion input.
        currentMode = ((WindowManager) getActivity().getSystemService("window")).getDefaultDisplay().getRotation();
        // Leaving stick control grays the motion view and starts motion input. Entering it centres
        // the rudder, channels 1 and 2 and the trims.
        if (stickControlEnabled) {
            motionView.setGrayFlagr(true);
            stickControlEnabled = false;
            initMotionView();
            manualView.setMotionModeN(true);
        } else {
            stickControlEnabled = true;
            // 128 is the stick center position
            if (!app.isRightHandMode()) {
                manualView.setLeftRudderPoint(new Point(128, 128));
            } else {
                manualView.setRightRudderPoint(new Point(128, 128));
            }
            flightController.setChannel1(128);
            flightController.setChannel2(128);
            resetTrimViews();
        }
    }

    private void showCaliMagDialog() {
        // Creates the calibration dialog once and shows it when it isn't already showing.
        if (caliMagDialog == null) {
            caliMagDialog = CaliMagDialog.newInstance();
        }
        if (!caliMagDialog.isDialogShowing()) {
            caliMagDialog.show(getActivity().getSupportFragmentManager(), "calibration");
        }
    }

    private void showFilterDialog() {
        // Filters are offered only with surface recording. The chosen index is stored and applied
        // to the player.
        if (!MainApplication.useSurfaceRecord) {
            return;
        }
        filterDialogShown ^= true;
        new FilterDialog(getActivity(), filterIndex, new ResultCallback() {
            @Override
            public void onResult(Object result) {
                VideoFragment.this.filterIndex = (Integer) result;
                int filter = VideoFragment.this.filterIndex;
                VideoFragment.this.videoView.setFilter(VideoFragment.this.filterIndex);
            }
        }).show();
    }

    private void showHoldModeDialog() {
        // Hold mode choices: index 0 sends fly mode 2, 1 sends mode 4 and 2 sends mode 1. The
        // dialog is made once, and its selection is cleared each time it opens.
        if (flightModeDialog == null) {
            flightModeDialog = new OptionDialog(getActivity(), new OptionDialog.OnOptionSelectedListener() {
                @Override
                public void onSelected(int index, int value) {
                    ControlStateManager.getInstance().setState(2);
                    if (index == 0) {
                        VideoFragment.this.flightController.setFlyMode((byte) 2);
                    } else if (index == 1) {
                        VideoFragment.this.flightController.setFlyMode((byte) 4);
                    } else if (index == 2) {
                        VideoFragment.this.flightController.setFlyMode((byte) 1);
                    }
                }
            }, -1);
        }
        flightModeDialog.setSelectedIndex(-1);
        flightModeDialog.showOptions(2, getString(com.lanvaria.gpskai.R.string.althold),
                getString(com.lanvaria.gpskai.R.string.gps_gps_mode),
                getString(com.lanvaria.gpskai.R.string.change_hold_mode),
                getString(com.lanvaria.gpskai.R.string.gps_control));
    }

    private void onRecordingStarted() {
        // Shared start of both recording paths: recordingActive, a wake lock, the blinking timer
        // and, with a song, the countdown and music playback.
        recordingActive = true;
        PowerManager.WakeLock wakeLock = this.wakeLock;
        if (wakeLock != null) {
            // The wake lock times out after 216000 ms, 3.6 minutes, unless stopRecordTimer
            // releases it first.
            wakeLock.acquire(216000L);
        }
        recordFlag.setVisibility(0);
        recTimeText.setVisibility(0);
        messageHandler.post(timerTask);
        if (musicSelected) {
            // Bar max in seconds: a 200000 ms song gives 200.
            countdownBar.setMax(currentSong.getDuration() / 1000);
            String duration = TimeFormatter.formatSeconds(countdownMillis / 1000);
            countdownLabel.setText("" + duration);
            countdownLabelB.setText("00:00");
            countdownBar.setProgress(0);
            startTimerCount();
            MusicPlayer.getInstance().play(getActivity(), currentSong.url);
        }
    }

    private void startStreamHandler() {
        // Creates the stream handler once and starts it on the realtime stream when it isn't
        // running.
        if (streamHandler == null) {
            streamHandler = new StreamHandler();
        }
        StreamHandler handler = this.streamHandler;
        if (handler != null && !handler.isRunning()) {
            this.streamHandler.setStream(realtimeStream);
            this.streamHandler.start();
        }
    }

    private void startLocalRecord() {
        // Records the realtime stream to a file. The recorder's listener is registered on the
        // stream, and its callbacks start the recording UI, stop on error, and share or mix the
        // file when it completes.
        FileStore recorder = mRecorder = RecorderManager.getRecorder(realtimeStream);
        realtimeStream.registerStreamListener(recorder.getStreamListener());
        mRecorder.setOnRecordStateListener(new RecordStateListener() {
            @Override
            public void onStart() {
                VideoFragment.this.onRecordingStarted();
            }

            @Override
            public void onError(String error) {
                if (!TextUtils.isEmpty(error)) {
                    Logger.e(VideoFragment.this.logTag, "Record error:" + error);
                } else {
                    error = "ERROR";
                }
                // Without storage permission the error toast also asks for that permission.
                ToastUtil.show(ContextCompat.checkSelfPermission(VideoFragment.this.app,
                        "android.permission.WRITE_EXTERNAL_STORAGE") != 0
                        ? error + "--"
                        + VideoFragment.this.getString(com.lanvaria.gpskai.R.string.request_sdcard_permission) : error);
                VideoFragment.this.stopStreaming();
            }

            @Override
            public void onStop() {
                Logger.i(VideoFragment.this.logTag, "LocalRecord: onStop");
                VideoFragment.this.stopRecordTimer();
            }

            @Override
            public void onCompletion(String path) {
                Logger.i(VideoFragment.this.logTag, "LocalRecord: onCompletion- " + path);
                VideoFragment.this.messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The completion path is a file name inside the record folder.
                        VideoFragment.this.lastRecordPath = StoragePaths.recordDir + File.separator + path;
                        VideoFragment fragment = VideoFragment.this;
                        // With a song selected the file is mixed 1 s later through message 2584
                        // instead of shared.
                        if (fragment.musicSelected) {
                            Song song = fragment.currentSong;
                            if (song != null && song.getPath() != null) {
                                VideoFragment.this.messageHandler.removeMessages(2584);
                                VideoFragment.this.messageHandler.sendEmptyMessageDelayed(2584, 1000L);
                                return;
                            }
                        }
                        FileShareUtil.shareFile(VideoFragment.this.app.getApplicationContext(),
                                new File(VideoFragment.this.lastRecordPath), "video/mp4");
                    }
                }, 500L);
            }
        });
        // The state is set before start(), so that a recorder failing to start leaves it idle.
        LocalRecording.INSTANCE.setState(new ActiveRecordingState());
        mRecorder.start();
    }

    private void startRecording() {
        // Starts a local recording. With surface recording the frame callback writes frames once
        // recordingActive is set; otherwise a FileStore records the realtime stream.
        prepareRecordingUi();
        if (MainApplication.useSurfaceRecord) {
            resetPendingAction();
            recordingActive = true;
            elapsedTime = 0;
            videoView.setRecordState(true);
            onRecordingStarted();
        } else {
            // The recorder's onStart runs onRecordingStarted once it has started.
            startLocalRecord();
        }
    }

    private void startMediaRecord() {
        // Records through MediaSurface from the player's texture. The controller is made once with
        // its callbacks, and recording starts only if it isn't already recording.
        if (playerController == null) {
            (playerController = new MediaSurface(getContext())).setRecordCallback(new media.codec.record.RecordCallback() {
                @Override
                public void onError() {
                    VideoFragment.this.getActivity().runOnUiThread(() -> {
                        String tip = VideoFragment.this.getString(com.lanvaria.gpskai.R.string.record_fail);
                        ToastUtil.show(ContextCompat.checkSelfPermission(VideoFragment.this.app,
                                "android.permission.WRITE_EXTERNAL_STORAGE") != 0
                                ? tip + "--"
                                + VideoFragment.this.getString(com.lanvaria.gpskai.R.string.request_sdcard_permission)
                                : tip);
                    });
                }

                @Override
                public void onCompletion(String path) {
                    VideoFragment fragment = VideoFragment.this;
                    if (fragment.musicSelected) {
                        Song song = fragment.currentSong;
                        if (song != null && song.getPath() != null) {
                            VideoFragment current = VideoFragment.this;
                            current.lastRecordPath = path;
                            current.messageHandler.removeMessages(2584);
                            VideoFragment.this.messageHandler.sendEmptyMessageDelayed(2584, 1000L);
                            return;
                        }
                    }
                    FileShareUtil.shareFile(VideoFragment.this.app.getApplicationContext(), new File(path),
                            "video/mp4");
                }
            });
        }
        MediaSurface surface = playerController;
        if (surface != null && !surface.isRecording()) {
            recordingActive = true;
            elapsedTime = 0;
            String path = lastRecordPath = StoragePaths.recordDir + "/REC_t" + System.currentTimeMillis() + ".mp4";
            Logger.i(logTag, "startRecording-videoWidthSave= " + app.videoWidthSave + " ,videoHeightSave= "
                    + app.videoHeightSave);
            MediaSurface recorder = playerController;
            // Records at the saved video size with a bit rate of 12441600 at frameRate fps.
            recorder.startRecording(app.videoWidthSave, app.videoHeightSave, 12441600, path, frameRate);
            onRecordingStarted();
        }
    }

    private void startTimerCount() {
        // The timer keeps the countdownMillis it was created with; hideCountdown clears it, so the
        // next song's length is used.
        if (countdownTimer == null) {
            countdownTimer = new CountdownProgressTimer(countdownMillis, 1000L);
        }
        countdownBar.setVisibility(0);
        countdownLabel.setVisibility(0);
        countdownLabelB.setVisibility(0);
        elapsedSeconds = 0;
        elapsedTime = 0.0F;
        countdownTimer.start();
    }

    private void stopStreamHandler() {
        StreamHandler handler = this.streamHandler;
        if (handler != null && handler.isRunning()) {
            this.streamHandler.stop();
        }
    }

    private void stopScreenRecord() {
        // Ends a screen recording once: the player's record state follows recordingActive, and the
        // file is mixed with the song or shared.
        if (screenRecording) {
            videoView.setRecordState(recordingActive);
            screenRecording = false;
            if (musicSelected) {
                Song song = currentSong;
                if (song != null && song.getPath() != null) {
                    messageHandler.removeMessages(2584);
                    messageHandler.sendEmptyMessageDelayed(2584, 1000L);
                    return;
                }
            }
            FileShareUtil.shareFile(app.getApplicationContext(), new File(lastRecordPath), "video/mp4");
        }
    }

    private void stopMediaRecord() {
        // Stops and releases the MediaSurface recorder.
        MediaSurface surface = playerController;
        if (surface != null) {
            surface.stopRecording();
        }
        recordingActive = false;
        MediaSurface current = playerController;
        if (current != null) {
            current.release();
            // The next recording makes a new controller.
            playerController = null;
        }
    }

    private void resetPanorama() {
        // Ends a panorama capture: the counter, flags, images and thumbnails are cleared and the
        // helper's shared state is reset.
        pendingIndex = 0;
        awaitingSelection = false;
        fileList.clear();
        deviceMediaRecycler.setVisibility(8);
        emptyHintText.setVisibility(8);
        OpenCvHelper.reset();
    }
    private LinearLayout menuLayout;
    private RelativeLayout videoParent;
    private RelativeLayout miniWindowFrame;
    private RelativeLayout videoLayout;
    int panoCount;
    private boolean trackingShown;
    Bitmap lastThumbnail;
    private RadioGroup radioGroup;
    private Button controlPadButton;
    private Button sideButton;
    private RadioButton radioFirst;
    private boolean paused;
    private RadioButton radioSecond;
    private TextView panoProgressText;
    private RadioButton radioThird;
    private boolean mapMode;
    private RadioButton radioFourth;
    private boolean visibleToUser;
    private RadioButton radioFifth;
    private boolean fitSurface;
    private boolean modeEnabled;
    private boolean voiceEnabled;
    private boolean streaming;
    private SwitchButton firstSwitch;
    private CircleImageView circleMenu;
    private SwitchButton secondSwitch;
    ControlPadView controlPad;
    private int frameWidth = 1280;
    private int frameHeight = 720;
    private int cameraIndex = 0;
    private float recordProgress = 0.0F;
    int panoPercent = 10;
    int panoType = 0;
    int panoLevel = 1;
    List<FileInfo> panoFiles = new LinkedList<>();

    // Stitches the captured frames into a panorama on a worker thread
    private void mergePanorama() {
        // Without a stitcher, which savePanorama creates with the first frame, nothing is
        // stitched.
        if (cvHelper == null) {
            resetPanorama();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.i("\u5168\u666f",
                        "\u7ebf\u7a0b-MergePicture: " + Thread.currentThread().getName() + "-"
                        + Thread.currentThread().getId());
                String fileName = AppUtil.createPhotoName();
                String filePath = StoragePaths.photoDir + File.separator + fileName;
                OpenCvHelper stitcher = VideoFragment.this.cvHelper;
                Context applicationContext = VideoFragment.this.app.getApplicationContext();
                VideoFragment fragment = VideoFragment.this;
                // Stitches with panoType 0, panoLevel 1 and panoPercent 10 unless these fields are
                // changed.
                Bitmap bitmap = stitcher.stitch(applicationContext, filePath, fileName, fragment.panoType,
                        fragment.panoLevel, fragment.panoPercent);
                if (bitmap != null) {
                    // A 256x144 RGB_565 copy becomes the thumbnail before the full bitmap is saved
                    // at quality 100 and recycled.
                    VideoFragment.this.snapshotBitmap = BitmapUtil.scale(bitmap.copy(Bitmap.Config.RGB_565, true),
                            256.0F, 144.0F, false);
                    AppUtil.saveBitmap(bitmap, filePath, 100);
                    FileShareUtil.scanFile(VideoFragment.this.app.getApplicationContext(),
                            new File(filePath), "image/jpeg");
                    bitmap.recycle();
                    Logger.i("\u5168\u666f", "MergePicture-\u62cd\u7167\u4fdd\u5b58\u6210\u529f: ");
                    // The view updates are posted to the main thread: toast, hidden strip, cleared
                    // list, and the thumbnail through 2569.
                    VideoFragment.this.messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(VideoFragment.this.getString(com.lanvaria.gpskai.R.string.save_success));
                            VideoFragment.this.deviceMediaRecycler.setVisibility(8);
                            VideoFragment.this.emptyHintText.setVisibility(8);
                            VideoFragment.this.panoFiles.clear();
                            VideoFragment.this.thumbAdapter.setData(VideoFragment.this.panoFiles);
                            VideoFragment.this.thumbAdapter.notifyDataSetChanged();
                            VideoFragment.this.resetPanorama();
                            VideoFragment.this.messageHandler.sendEmptyMessage(2569);
                        }
                    });
                    // The helper's shared state is released and the count reset.
                    OpenCvHelper.release();
                    VideoFragment.this.panoCount = 0;
                } else {
                    // On failure the capture is reset and a failure toast shown; no file is
                    // written.
                    Logger.i("\u5168\u666f", "MergePicture-\u62cd\u7167\u5408\u6210\u5931\u8d25: ");
                    VideoFragment.this.resetPanorama();
                    VideoFragment.this.messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(VideoFragment.this.getString(com.lanvaria.gpskai.R.string.failure_photo));
                            VideoFragment.this.panoProgressText.setVisibility(8);
                            VideoFragment.this.deviceMediaRecycler.setVisibility(8);
                            VideoFragment.this.emptyHintText.setVisibility(8);
                            VideoFragment.this.panoFiles.clear();
                            VideoFragment.this.thumbAdapter.setData(VideoFragment.this.panoFiles);
                            VideoFragment.this.thumbAdapter.notifyDataSetChanged();
                        }
                    });
                    OpenCvHelper.release();
                }
            }
        }).start();
    }

    private void applyDeviceSettings() {
        // Copies the device settings into the fragment's flags. A changed camera index updates the
        // label and reloads the stream.
        VideoSettings settings = app.getDeviceSettings();
        if (settings != null) {
            if (modeEnabled != settings.isModeEnabled()) {
                modeEnabled = settings.isModeEnabled();
            }
            if (voiceEnabled != settings.isVoiceEnabled()) {
                voiceEnabled = settings.isVoiceEnabled();
                updateVoiceIcon();
            }
            settings.getSettingLevel();
            if (cameraIndex != settings.getCameraIndex()) {
                cameraIndex = settings.getCameraIndex();
                updateDeviceName();
                reloadStream();
            }
            updateResolutionIcon();
            app.onSettingsApplied();
        } else {
            Logger.e(logTag, "Device setting info is null");
        }
    }

    // Switches between the full-screen video layout and the map layout
    private void toggleMapMode() {
        // Entering map mode moves videoLayout into the small window. Leaving waits for the close
        // animation and then moves it back. addView throws IllegalStateException when the view
        // still has a parent, and the catch ends the toggle there.
        try {
            hidePopups();
            menuLayout.setVisibility(8);
            boolean expand;
            if (!mapMode) {
                expand = true;
            } else {
                expand = false;
            }
            mapMode = expand;
            if (expand) {
                mapView.setFollowMode(false);
                mapView.pauseMap();
                ViewGroup parent = (ViewGroup) videoLayout.getParent();
                if (parent != null) {
                    parent.removeView(videoLayout);
                }
                smallLayout.addView(videoLayout, 0);
                smallLayout.setAnimation(AnimationUtils.loadAnimation(getContext(),
                        com.lanvaria.gpskai.R.anim.left_bottom_scale_in));
                smallLayout.setVisibility(0);
                miniWindowFrame.setVisibility(0);
                toolbarLayout.setVisibility(4);
                sideButton.setVisibility(4);
                shareTextureView.setVisibility(0);
                // With the sticks shown, the stick button gets the product's controller background
                // in the small layout.
                if (!isControlHidden()) {
                    if (MainApplication.productType == 0) {
                        if (MainApplication.controllerStyle == 0) {
                            controlPadButton.setBackgroundResource(com.lanvaria.gpskai.R.mipmap.bg_background_ctrl_0);
                        } else if (MainApplication.controllerStyle == 1) {
                            controlPadButton.setBackgroundResource(com.lanvaria.gpskai.R.mipmap.bg_background_ctrl_1);
                        } else if (MainApplication.controllerStyle == 2) {
                            controlPadButton.setBackgroundResource(com.lanvaria.gpskai.R.mipmap.bg_background_ctrl_2);
                        } else if (MainApplication.controllerStyle == 3) {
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
                        VideoFragment.this.smallLayout.setVisibility(8);
                        VideoFragment.this.miniWindowFrame.setVisibility(8);
                        VideoFragment.this.toolbarLayout.setVisibility(0);
                        VideoFragment fragment = VideoFragment.this;
                        if (MainApplication.showCtrlButton) {
                            fragment.sideButton.setVisibility(0);
                        } else {
                            fragment.sideButton.setVisibility(4);
                        }
                        VideoFragment.this.shareTextureView.setVisibility(8);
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
                smallLayout.setAnimation(animation);
                smallLayout.setVisibility(8);
            }
        } catch (IllegalStateException e2) {}
    }

    private void updateDeviceName() {
        // Builds the title: the camera's address for connect type 1, otherwise the P2P device name
        // or, when empty, the wifi SSID. The device prefix is removed and a front or rear label
        // added, unless the title is locked.
        String address;
        if (app.getConnectType() == 1) {
            address = CameraController.getInstance().getAddress();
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
        if (!TextUtils.isEmpty(address)) {
            String name = address.replace(SystemUtil.devicePrefix, "");
            String frontLabel = "(" + app.getString(com.lanvaria.gpskai.R.string.front_view) + ")";
            if (app.getDeviceSettings().getCameraIndex() == 1) {
                frontLabel = "(" + getString(com.lanvaria.gpskai.R.string.rear_view) + ")";
            }
            if (!app.titleLocked) {
                gpsModeText.setText(name + frontLabel);
            }
        }
    }

    private void updateLimitTexts() {
        // Shows the three limits from the bars, raised to at least 15 and converted to feet when
        // chosen. Example: bars 15, 200 and 10 in metric show 15m, 200m and 15m.
        double firstValue = axisBar1.getProgress();
        double secondValue = brightnessBar.getProgress();
        double thirdValue = axisBar3.getProgress();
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
            firstValue *= 3.28;
            secondValue *= 3.28;
            thirdValue *= 3.28;
            unit = "ft";
        } else {
            unit = "m";
        }
        frontDistanceText.setText((int) firstValue + unit);
        distanceText.setText((int) secondValue + unit);
        limitRthText.setText((int) thirdValue + unit);
    }

    private void updateResolutionIcon() {
        // Shows the resolution button with the icon of the current level when the mode offers any
        // resolutions; otherwise the button is hidden.
        int level;
        String[] resolutions;
        if (rtspMode) {
            level = AppUtil.getRtspResolutionLevel();
            resolutions = AppUtil.getRtspResolutions();
        } else {
            level = AppUtil.getResolutionLevel();
            resolutions = AppUtil.getResolutions();
        }
        if (resolutions != null && resolutions.length > 0) {
            resolutionButton.setVisibility(0);
            resolutionButton.setImageResource(AppUtil.getResolutionIcon(level));
            Logger.i(logTag, "updateResolutionIcon currentLevel=" + level);
        } else {
            Logger.w(logTag, "resolutions is null");
            resolutionButton.setVisibility(8);
        }
    }

    private void refreshDeviceName() {
        updateDeviceName();
    }

    private void updateVoiceIcon() {
        // The selected microphone icon shows while a talk is active.
        if (talkActive) {
            voiceButton.setImageResource(com.lanvaria.gpskai.R.mipmap.ic_microphone_selected);
        } else {
            voiceButton.setImageResource(com.lanvaria.gpskai.R.drawable.drawable_voice_control);
        }
    }

    private void stopRecordTimer() {
        // Ends the recording UI: wake lock, dot, timer label and timer task. With a song, music
        // playback stops and the media scanner runs.
        PowerManager.WakeLock lock = this.wakeLock;
        if (lock != null && lock.isHeld()) {
            this.wakeLock.release();
        }
        recordFlag.setVisibility(8);
        recTimeText.setVisibility(8);
        elapsedTime = 0;
        recordProgress = 0.0F;
        recTimeText.setText("00:00");
        messageHandler.removeCallbacks(timerTask);
        if (musicSelected) {
            stopMix();
            MediaScanner.getInstance().scan(getActivity());
        }
    }

    private void initCircleMenu() {
        (circleMenu = (CircleImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.circle_image_view))
                .setOuterIcon(0, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_gps_follow));
        // Outer slots 0 to 2 hold follow, circle and waypoint, 4 rocker and 5 headless; inner
        // slots 0 to 3 hold the other actions. Slots 3, 6 and 7 depend on product type or device
        // support, and show ic_add_dev when a feature is missing.
        circleMenu.setOuterIcon(1, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_gps_circle));
        circleMenu.setOuterIcon(2, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_gps_waypoint));
        circleMenu.setOuterIcon(4, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_rocker));
        circleMenu.setOuterIcon(5, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_nohead));
        circleMenu.setInnerIcon(0, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_not_ui));
        circleMenu.setInnerIcon(1, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_vr));
        circleMenu.setInnerIcon(2, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_qiehuan));
        circleMenu.setInnerIcon(3, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_pano));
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
            if (app.getDeviceInfo().supportsObstacleAvoidance()) {
                circleMenu.setOuterIcon(3, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.ic_more_vision_obstacle));
            } else {
                circleMenu.setOuterIcon(3, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.ic_add_dev));
            }
            if (app.getDeviceInfo().supportsVideoFollow()) {
                circleMenu.setOuterIcon(6, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_video_follow));
            } else {
                circleMenu.setOuterIcon(6, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.ic_add_dev));
            }
            if (app.getDeviceInfo().supportsPalmControl()) {
                circleMenu.setOuterIcon(7, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.btn_plam_control));
            } else {
                circleMenu.setOuterIcon(7, getResources().getDrawable(com.lanvaria.gpskai.R.mipmap.ic_add_dev));
            }
        }
        circleMenu.setOnMenuClickListener(buttonListener);
    }

    // Creates the tracking overlay once and scales it to the current video surface
    private void initTracking() {
        // The pad's callbacks arrive off the main thread and are moved onto it with runOnUiThread
        // before they touch views.
        if (controlPad == null) {
            (controlPad = new ControlPadView(app.getApplicationContext(),
                    app.getDeviceSettings().getTrackParam()))
                    .setOnTrackListener(new ControlPadView.OnTrackListener() {
                @Override
                public void onTargetRect(Rect rect) {
                    VideoFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoFragment.this.rectOverlay.setValue(rect);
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
                            VideoFragment.this.rectOverlay.setRects(list, "R");
                        }
                    });
                }

                @Override
                public void onTargetLost() {
                    VideoFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoFragment.this.rectOverlay.clear();
                        }
                    });
                }

                @Override
                public void onTrackingChanged(boolean tracking) {
                    // Tracking start shows the follow panel at once when controlLayout is hidden,
                    // and caps channel 3 at 128. A lost track hides the panel after 4 s.
                    Message message = new Message();
                    message.what = 2585;
                    if (tracking) {
                        if (VideoFragment.this.controlLayout.getVisibility() != 0) {
                            VideoFragment.this.trackingShown = true;
                            message.arg1 = 1;
                            VideoFragment.this.messageHandler.removeMessages(2585);
                            VideoFragment.this.messageHandler.sendMessage(message);
                        }
                        // & 0xff reads the channel as unsigned, so values 129 to 255 come down to
                        // 128.
                        if ((VideoFragment.this.flightController.getChannel3() & 0xff) > 128) {
                            VideoFragment.this.flightController.setChannel3(128);
                        }
                        VideoFragment.this.flightController.setTracking(true);
                    } else {
                        message.arg1 = 2;
                        VideoFragment.this.messageHandler.sendMessageDelayed(message, 4000L);
                        VideoFragment.this.flightController.setTracking(false);
                    }
                }
            });
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rectOverlay.getLayoutParams();
        // fitSurface makes the overlay as tall as the video surface; otherwise it fills the
        // parent. -1 is MATCH_PARENT.
        if (fitSurface) {
            layoutParams.width = -1;
            layoutParams.height = videoView.getSurfaceHeight();
            rectOverlay.setLayoutParams(layoutParams);
        } else {
            layoutParams.width = -1;
            layoutParams.height = -1;
            rectOverlay.setLayoutParams(layoutParams);
        }
        // Scale from stream pixels to surface pixels. Example: a 1920x1080 surface over a 1280x720
        // frame gives 1.5 on both axes.
        scaleX = (float) videoView.getSurfaceWidth() / frameWidth;
        float ratioY = scaleY = (float) videoView.getSurfaceHeight() / frameHeight;
        controlPad.setScale(scaleX, ratioY);
        controlPad.setFrameSize(frameWidth, frameHeight);
    }
    private boolean switchButtonOn;
    private ImageView cameraSwitchIcon;
    private OptionDialog firstDialog;
    private View modeLayout;
    private boolean sdCardOnline;
    private View dividerC;
    private View dividerB;
    GestureListenerView gestureDetector;
    private RadioButton optionRadioButton;

    private boolean rtsStarted;
    private boolean pendingAction;
    private boolean motionPaused;
    private boolean profiling = false;
    private boolean isPortrait;


    private void initDetector() {
        // Creates the gesture detector once; its frames also go to the pad and the frame
        // processor. Each call updates the frame size and starts the detector.
        if (gestureDetector == null) {
            gestureDetector = new GestureListenerView(app.getApplicationContext());
            gestureDetector.setDetectorCallBack(new DetectorCallback() {
                @Override
                public void onDetected(Object frame) {
                    byte[] rgbaFrame = (byte[]) frame;
                    if (controlPad != null) {
                        //clone the array.
                        byte[] bytes = new byte[rgbaFrame.length];
                        System.arraycopy(rgbaFrame, 0, bytes, 0, rgbaFrame.length);
                        controlPad.updateFrame(bytes);
                    }

                    if (frameProcessor != null) {
                        if (isFrontCamera) {
                            //clone the array.
                            byte[] bytes = new byte[rgbaFrame.length];
                            System.arraycopy(rgbaFrame, 0, bytes, 0, rgbaFrame.length);
                            frameProcessor.process(bytes);
                        } else {
                            // Frames from other cameras are converted straight to a bitmap of the
                            // stream size and shown.
                            Bitmap bitmap = BitmapConverter.getInstance().toBitmap(rgbaFrame, videoWidth, videoHeight);
                            videoView.showFrame(bitmap);
                        }
                    }
                }
            });
        }
        gestureDetector.setFrameSize(videoWidth, videoHeight);
        gestureDetector.start();
    }

    private void applyDeviceState() {
        // Non-GPS devices hide the telemetry, calibration and bottom bars and show the activity's
        // device name. GPS devices show them, and device type 3 adds the magnetometer readout and
        // disables the novice switch.
        if (!app.gpsDevice) {
            bottomLayout.setVisibility(View.INVISIBLE);
            gpsModeText.setText(((MainActivity) getActivity()).deviceName);
            flightModeText.setVisibility(View.GONE);
            calibrateButton.setVisibility(View.INVISIBLE);
            bottomBar.setVisibility(View.INVISIBLE);
            droneAngleText.setVisibility(View.INVISIBLE);
            droneDistanceText.setVisibility(View.INVISIBLE);
            droneHeightText.setVisibility(View.INVISIBLE);
            droneSpeedText.setVisibility(View.INVISIBLE);
            satelliteText.setVisibility(View.INVISIBLE);
            satelliteImage.setVisibility(View.INVISIBLE);
            magnetText.setVisibility(View.INVISIBLE);
            magnetImage.setVisibility(View.INVISIBLE);
            droneBatteryImage.setVisibility(View.INVISIBLE);
            droneBatteryText.setVisibility(View.INVISIBLE);
            limitNewerSwitch.setEnabled(false);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
            calibrateButton.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            droneAngleText.setVisibility(View.VISIBLE);
            droneDistanceText.setVisibility(View.VISIBLE);
            droneHeightText.setVisibility(View.VISIBLE);
            droneSpeedText.setVisibility(View.VISIBLE);
            satelliteText.setVisibility(View.VISIBLE);
            satelliteImage.setVisibility(View.VISIBLE);
            droneBatteryImage.setVisibility(View.VISIBLE);
            droneBatteryText.setVisibility(View.VISIBLE);
            if (app.deviceType == 3) {
                magnetText.setVisibility(View.VISIBLE);
                magnetImage.setVisibility(View.VISIBLE);
                limitNewerSwitch.setEnabled(false);
            } else {
                magnetText.setVisibility(View.GONE);
                magnetImage.setVisibility(View.GONE);
            }
        }
    }

    private void initPanoViews() {
        // Horizontal thumbnail strip for panorama frames; taps go to thumbClickListener.
        deviceMediaRecycler = rootView.findViewById(R.id.video_pano_photo);
        emptyHintText = rootView.findViewById(R.id.video_pano_text);
        followPanel = rootView.findViewById(R.id.tip_bizhang);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        deviceMediaRecycler.setLayoutManager(layoutManager);
        deviceMediaRecycler.addItemDecoration(new SpacesItemDecoration(2));
        deviceMediaRecycler.setItemAnimator(new DefaultItemAnimator());
        deviceMediaRecycler.setHasFixedSize(true);
        thumbAdapter = new DeviceMediaThumbAdapter();
        thumbAdapter.setOnItemClickListener(thumbClickListener);
        deviceMediaRecycler.setAdapter(thumbAdapter);
    }

    private void initRecordCallback() {
        // Creates the surface recording session once. A failure shows a toast and stops the
        // recording; a saved file goes to the mixer when a song is selected, or else to the media
        // scanner.
        if (recordingSession == null) {
            recordingSession = new StopController();
            recordingSession.setCallback(new RecordCallback() {
                @Override
                public void onRecordFailed() {
                    getActivity().runOnUiThread(() -> {
                        String failMsg = getString(R.string.record_fail);
                        if (ContextCompat.checkSelfPermission(app, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            failMsg += "--" + getString(R.string.request_sdcard_permission);
                        }
                        ToastUtil.show(failMsg);
                        stopStreaming();
                    });
                }

                @Override
                public void onRecordSaved(String filePath) {
                    if (musicSelected && currentSong != null && currentSong.getPath() != null) {
                        lastRecordPath = filePath;
                        messageHandler.removeMessages(2584);
                        messageHandler.sendEmptyMessageDelayed(2584, 1000);
                    } else {
                        FileShareUtil.scanFile(app.getApplicationContext(), new File(filePath), "video/mp4");
                    }
                }
            });
            // isStreaming starts from the session's prepare() result.
            isStreaming = recordingSession.prepare();
        }
    }

    private void enterMotionPause() {
        // Pauses motion control: the flag, the motion view and its button are reset.
        motionPaused = true;
        motionView.setGrayFlagr(false);
        motionImage.setSelected(false);
        manualView.setMotionModeN(false);
        motionView.reset();
    }

    private int getFrameRate(int mode) {
        DeviceConfig config = MainApplication.getInstance().getDeviceConfig();
        if (config != null) {
            return mode == 0 ? config.getFrontFps() : config.getRearFps();
        }
        // Used when there is no device config. Otherwise mode 0 (the front camera's type) reads
        // the front fps and any other mode reads the rear fps.
        return 30;
    }

    private void disconnectRtsStream() {
        // Closes the preview: hides the follow panel, stops the player and, outside RTSP, asks the
        // camera to close its stream and closes the client. A running recording stops with it.
        Logger.info(logTag, "ConnectdDevice- close rts................");
        // Turns the obstacle switch off; its listener stops the pad and enables the gesture
        // switch.
        planeBizhangSwitch.setChecked(false);
        Message msg = new Message();
        msg.what = 2585;
        msg.arg1 = 2;
        messageHandler.sendMessage(msg);
        deinitPlayer();
        if (!rtspMode) {
            // rtsStarted also allows a close request while the stream is not yet receiving.
            if (isStreamActive() || rtsStarted) {
                int type = app.getDeviceSettings().getCameraType();
                Logger.info(logTag, "cameraType = " + type);
                CameraController.getInstance().tryToCloseRTStream(type, new SendResponse() {
                    @Override
                    public void onResponse(Integer res) {
                        if (res.intValue() != 1) {
                            Logger.error(logTag, "Send failed!!!");
                        }
                    }
                });
            } else {
                Logger.error(logTag, "Not playing");
            }
            if (realtimeStream != null)
                realtimeStream.close();
        } else {
            Logger.info(logTag, "Rtsp Enable");
        }
        stopStreamHandler();
        if (recordingActive) {
            recordingActive = false;
            finishRecordingSession();
        }
        stopStreaming();
    }

    private void applyOrientation(int setPortrait) {
        // Lays out the screen by the display's current rotation; setPortrait is only written to
        // the log. Rotations 0 and 180 give the portrait layout, 90 and 270 the landscape one.
        int rotation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        Logger.info(logTag, "setPortrait= " + setPortrait);
        LinearLayout.LayoutParams modeLayoutParams = (LinearLayout.LayoutParams) gpsModeLayout.getLayoutParams();
        RelativeLayout.LayoutParams dividerParams = (RelativeLayout.LayoutParams) dividerC.getLayoutParams();
        RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) funcLayout.getLayoutParams();
        RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) funcLeftLayout.getLayoutParams();
        RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
        RelativeLayout.LayoutParams rectParams = (RelativeLayout.LayoutParams) rectOverlay.getLayoutParams();
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                //竖屏
                isPortrait = true;
                topLayout.setOrientation(LinearLayout.VERTICAL);
                filterGroup.setOrientation(LinearLayout.VERTICAL);
                multiGroupT.setOrientation(LinearLayout.VERTICAL);
                rockerModeGroup.setOrientation(LinearLayout.VERTICAL);
                modeLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                gpsModeLayout.setLayoutParams(modeLayoutParams);
                dividerParams.leftMargin = AppUtil.dp2px(getContext(), 0);
                dividerC.setLayoutParams(dividerParams);
                rightParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                rightParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rightParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                rightParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                funcLayout.setLayoutParams(rightParams);
                funcLayout.setOrientation(LinearLayout.HORIZONTAL);
                bottomParams.bottomMargin = AppUtil.dp2px(getContext(), 65);
                bottomLayout.setLayoutParams(bottomParams); // 为底部相关布局增加底边距
                leftParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                leftParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                leftParams.bottomMargin = AppUtil.dp2px(getContext(), 140);
                funcLeftLayout.setLayoutParams(leftParams);
                if (isStreamActive()) {
                    dividerB.setVisibility(View.VISIBLE);
                } else if (wifiHelper.getIpAddress().contains("192.168.28.1")) {
                    dividerB.setVisibility(View.VISIBLE);
                } else {
                    dividerB.setVisibility(View.INVISIBLE);
                }
                videoView.setAspectRatio(1);
                videoView.refreshLayout();

                // Portrait turns the sticks off and disables their switch; landscape only enables
                // the switch again.
                switchButton.setChecked(false);
                switchButton.setEnabled(false);
                switchButtonOn = false;
                setControlsVisible(false, true);

                rectParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                rectParams.height = videoView.getSurfaceHeight();  // 设置rectView的高度与ijkVideoView的高度一样
                rectOverlay.setLayoutParams(rectParams);
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                //横屏
                isPortrait = false;
                topLayout.setOrientation(LinearLayout.HORIZONTAL);
                filterGroup.setOrientation(LinearLayout.HORIZONTAL);
                multiGroupT.setOrientation(LinearLayout.HORIZONTAL);
                rockerModeGroup.setOrientation(LinearLayout.HORIZONTAL);
                modeLayoutParams.width = 0;
                modeLayoutParams.weight = 1f;
                gpsModeLayout.setLayoutParams(modeLayoutParams);
                dividerParams.leftMargin = AppUtil.dp2px(getContext(), 150);
                dividerC.setLayoutParams(dividerParams);
                rightParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                rightParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
                rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                funcLayout.setLayoutParams(rightParams);
                funcLayout.setOrientation(LinearLayout.VERTICAL);
                leftParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                leftParams.removeRule(RelativeLayout.ABOVE);
                leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
                leftParams.bottomMargin = 0;
                funcLeftLayout.setLayoutParams(leftParams);
                bottomParams.removeRule(RelativeLayout.ABOVE);
                bottomParams.bottomMargin = 0;
                bottomLayout.setLayoutParams(bottomParams);

                if (isStreamActive()) {
                    dividerB.setVisibility(View.VISIBLE);
                } else if (wifiHelper.getIpAddress().contains("192.168.28.1")) {
                    dividerB.setVisibility(View.VISIBLE);
                } else {
                    dividerB.setVisibility(View.INVISIBLE);
                }
                videoView.setAspectRatio(3);
                videoView.refreshLayout();
                videoView.setScreenMode(0);

                switchButton.setEnabled(true);
                rectParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                rectParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                rectOverlay.setLayoutParams(rectParams);
                break;
        }
    }

    private void applyRockerMode(int mode) {
        // Stores the rocker mode and centres the right rudder before the stick view changes style.
        // Mode 2 also resumes motion control after 500 ms when it was paused.
        PrefsUtil.putInt(app.getApplicationContext(), "rocker_mode_code", mode);
        manualView.setRightRudderPoint(new Point(128, 128));

        if (mode == 0) {
            manualView.setRockerMode(true);
        } else if (mode == 1) {
            manualView.setClassicalMode(true);
        } else if (mode == 2) {
            manualView.setMotionMode(true);
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (motionPaused) {
                        resumeMotionControl();
                    }
                }
            }, 500);
        } else if (mode == 3) {
            manualView.setHiddenMode(true);
        }
    }

    private void deinitPlayer() {
        Logger.debug(logTag, "ConnectdDevice- deinit Player");
        // Stops and releases the player and resets its surface. With gestures enabled the detector
        // (camera mode 1) and the frame processor stop too. Profiling started in initPlayer ends,
        // and the controller background comes back on the UI thread.
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.release(true);
            videoView.resetSurface();
            if (app.getSettings().isGestureEnabled()) {
                if (app.getDeviceConfig().getCameraMode() == 1) {
                    if (gestureDetector != null)
                        gestureDetector.stop();
                }
                if (frameProcessor != null) {
                    frameProcessor.release();
                }
            }
        }
        if (profiling) {
            IjkMediaPlayer.native_profileEnd();
        }
        profiling = false;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (MainApplication.productType == 0) {
                        if (MainApplication.controllerStyle == 0) {
                            backgroundCtrlImage.setImageResource(R.mipmap.bg_background_ctrl_0);
                        } else if (MainApplication.controllerStyle == 1) {
                            backgroundCtrlImage.setImageResource(R.mipmap.bg_background_ctrl_1);
                        } else if (MainApplication.controllerStyle == 2) {
                            backgroundCtrlImage.setImageResource(R.mipmap.bg_background_ctrl_2);
                        } else if (MainApplication.controllerStyle == 3) {
                            backgroundCtrlImage.setImageResource(R.mipmap.bg_background_ctrl_3);
                        }
                    } else if (MainApplication.productType == 1) {
                        backgroundCtrlImage.setImageResource(R.mipmap.bg_background_ctrl_xil);
                    } else if (MainApplication.productType == 2) {
                        backgroundCtrlImage.setImageResource(R.mipmap.bg_background_ctrl_csj);
                    } else if (MainApplication.productType == 3) {
                        backgroundCtrlImage.setImageResource(R.mipmap.bg_background_ctrl_kai);
                    }
                }
            });
        }
    }

    /**
     * Show Panorama dialog, or cancel a pending panorama capture.
     */
    private void showPanoramaDialog(int what) {
        // The dialog is reused. Options 0 and 1 start the capture; 2 sets pageStep 2, which makes
        // the stitcher vertical; 3 sets pageOffset 2.
        if (awaitingSelection) {
            resetPanorama();
            deletePanoramaFiles();
            return;
        }
        if (firstDialog == null) {
            firstDialog = new OptionDialog(getActivity(), new OptionDialog.OnOptionSelectedListener() {

                @Override
                public void onSelected(int what, int pos) {
                    ControlStateManager.getInstance().setState(2);
                    switch (what) {
                        case 0:
                        case 1:
                            deviceMediaRecycler.setVisibility(View.VISIBLE);
                            emptyHintText.setVisibility(View.VISIBLE);
                            emptyHintText.setText(R.string.pano_msg_2);
                            pageOffset = 0;
                            pageStep = 1;
                            awaitingSelection = true;
                            startPhotoCapture(true);
                            ToastUtil.show(getString(R.string.pano_msg_0));
                            break;
                        case 2:
                            pageOffset = 0;
                            pageStep = 2;
                            break;
                        case 3:
                            pageOffset = 2;
                            pageStep = 1;
                            break;
                    }
                }
            }, -1);
        }
        firstDialog.setSelectedIndex(-1);
        firstDialog.showOptions(what,
                getString(R.string.text_panorama_0),
                getString(R.string.text_panorama_1),
                getString(R.string.text_panorama_2),
                getString(R.string.text_panorama_3));
    }

    private void refreshSdCardState() {
        // A card in the device stops local recording and its timer, shows the card icon and turns
        // the save switch on; otherwise the switch goes off.
        if (app.isCardInserted()) {
            Logger.info(logTag, "TF state online ");
            stopStreaming();
            stopRecordTimer();
            sdCardOnline = true;
            sdStateImage.setImageResource(R.mipmap.btn_sdcard_pre);
        } else {
            sdCardOnline = false;
            sdStateImage.setImageResource(R.mipmap.btn_sdcard);
        }
        pvSaveSdSwitch.setChecked(sdCardOnline);
    }

    public void registerAndConnect() {
        // RTSP opens the player at once; otherwise connectDevice sets up the realtime stream.
        EventBus.getInstance().register(this);
        if (rtspMode) {
            openStream();
        } else {
            connectDevice();
        }
    }

    public void bindProtocol() {
        flightController = ((MainActivity) getActivity()).flightProtocol;
    }

    private void hideCountdown() {
        // Hides the countdown, and cancels and forgets the timer.
        if (countdownTimer != null) {
            countdownBar.setVisibility(View.GONE);
            countdownLabel.setVisibility(View.GONE);
            countdownLabelB.setVisibility(View.GONE);
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    public void sendCodeMessage(int code) {
        // Calibration progress goes through message 2583, so the dialog updates on the main
        // thread.
        Message message = new Message();
        message.what = 2583;
        message.arg1 = code;
        messageHandler.sendMessage(message);
    }


    private MultiRadioGroup multiRadioGroup;

    private boolean reopenOnClose = false;


    private boolean motionInputDisabled;
    private boolean activeFlag;
    private float heightScale = MainApplication.screenHeight / 720;


    private boolean flipRequested;

    private boolean talkActive;

    private boolean featureEnabled;

    private boolean screenProjecting;


    private boolean lockState;

    private PhotoCapture photoCapture;

    private DeviceStatusHelper deviceStatusHelper;

    public void sendVideoCommand(int cmd) {
        // 0x0a14 is 2580, here with arg1 1; a cmd of 1 marks the drone as flying.
        Message message = new Message();
        message.what = 0x0a14;
        message.arg1 = 1;
        message.arg2 = cmd;
        messageHandler.sendMessage(message);
    }


    /**
     * Creates the realtime stream client for the current protocol and starts it.
     */
    private void connectDevice() {
        // Protocol 1 uses port 2224 for camera type 0 and 2225 otherwise; other protocols use
        // 2229. Protocol 0 connects to the camera's address, protocol 1 creates on the port alone.
        int connectChannel = app.protocol;
        if (connectChannel < 0) {
            Logger.error(logTag, "Unknown protocol:" + connectChannel);
            return;
        }
        int port;
        if (app.protocol == 1) {
            if (app.getDeviceSettings().getCameraType() ==
                    0) {
                port = 2224;
            } else {
                port = 2225;
            }
        } else {
            port = 2229;
        }
        realtimeStream = StreamFactory.create(connectChannel);
        realtimeStream.registerStreamListener(realTimeListener);
        Logger.info(logTag, "ConnectdDevice- createStream==========protocol=" + connectChannel + ", port=" + port + ", " + realtimeStream.isReceiving());
        // A client that is already receiving is kept.
        if (!realtimeStream.isReceiving()) {
            boolean iscreate = false;
            if (connectChannel == 0) {
                String ip = CameraController.getInstance().getAddress();
                if (!TextUtils.isEmpty(ip)) {
                    iscreate = realtimeStream.create(port, ip);
                } else {
                    Logger.error(logTag, "IP is null");
                }
            } else if (connectChannel == 1) {
                iscreate = realtimeStream.create(port);
            } else {
                Logger.error(logTag, "Unknown protocol:" + connectChannel);
            }
            if (iscreate) {
                // A 5 s socket timeout and the device's timestamps are set before openStream.
                realtimeStream.setSoTimeout(5000);
                realtimeStream.useDeviceTimestamp(true);
                realtimeStream.configure(6666, 1234);
                openStream();
            } else {
                // A client that failed to create is closed, and no stream is opened.
                realtimeStream.close();
                Logger.error(logTag, "Create client failed");
            }
        } else {
            Logger.debug(logTag, "It's streaming");
        }
    }


    /**
     * Stop streaming.
     */
    public void stopStreaming() {
        // Ends a local recording: countdown, timer, flag, and the FileStore recorder with its
        // stream listener. LocalRecording returns to idle.
        hideCountdown();

        stopRecordTimer();
        recordingActive = false;
        if (mRecorder != null) {
            realtimeStream.unregisterStreamListener(mRecorder.getStreamListener());
            mRecorder.release();
            mRecorder = null;
        }
        LocalRecording.INSTANCE.setState(new IdleRecordingState());
    }

    /**
     * Reset the dialog state.
     */
    final void resetDialogState() {
        // Closes the download dialog, stops message 0x0a20 (2592) and resets the counter and the
        // step delay.
        if (notifyDialog != null) {
            if (notifyDialog.isDialogShowing()) notifyDialog.dismiss();

            notifyDialog = null;
        }
        messageHandler.removeMessages(0x0a20);
        retryCount = 0;
        maxRetries = 40;

    }

    private void setLocked(boolean flag) {
        // true shows the unlock icon and false the lock icon; lockState keeps the value.
        if (flag){
            lockImage.setImageResource(R.mipmap.btn_unlock);
        }else {
            lockImage.setImageResource(R.mipmap.btn_lock);
        }
        lockState = flag;
    }

    private void initMapView(Bundle bundle) {
        mapView = rootView.findViewById(R.id.rxmap);
        mapView.init(bundle, new RxMapView.OnMapActionListener() {

            @Override
            public boolean onMarkerClick(int positin) {
                // In flight mode 6 marker taps are only consumed. Otherwise a marker toggles the
                // waypoint panel and fills it; a map tap closes an open panel and returns false.
                if (app.flightMode == 6) {
                    return true;
                }
                if (waypointLayout.getVisibility() != View.VISIBLE) {
                    waypointLayout.setVisibility(View.VISIBLE);
                } else {
                    waypointLayout.setVisibility(View.GONE);
                }
                updateGpsInfo(positin);
                return true;
            }

            @Override
            public boolean onMapClick() {
                if (waypointLayout.getVisibility() == View.VISIBLE) {
                    waypointLayout.setVisibility(View.GONE);
                    return false;
                }
                return true;
            }

            @Override
            public boolean onSearch(String url) {
                return false;
            }

            @Override
            public boolean onLocationSelected(double latitude, double longitude) {
                return false;
            }
        });
    }

    private void handleCommand(CmdInfo info) {
        // Handles successful command replies by topic.
        String topic = info.getTopic();
        switch (topic) {
            case "OPEN_RT_STREAM":
            case "OPEN_PULL_RT_STREAM":
                // Camera type 0 is the front camera.
                isFrontCamera = app.getDeviceSettings().getCameraType() == 0;

                String format = (String) info.getParams().get("format");
                String fps = (String) info.getParams().get("fps");
                String bandRate = (String) info.getParams().get("rate");
                String video_w = (String) info.getParams().get("w");
                String video_h = (String) info.getParams().get("h");
                // Width and height are parsed only when they are all digits, and the scale factors
                // follow the view size.
                if (!TextUtils.isEmpty(video_w)) {
                    boolean b = TextUtils.isDigitsOnly(video_w);
                    if (b) {
                        videoWidth = Integer.parseInt(video_w);
                        scaleX = (float) videoView.getWidth() / videoWidth;
                    }
                }
                if (!TextUtils.isEmpty(video_h)) {
                    boolean b = TextUtils.isDigitsOnly(video_h);
                    if (b) {
                        videoHeight = Integer.parseInt(video_h);
                        heightScale = (float) videoView.getHeight() / videoHeight;
                    }
                }

                Logger.info(logTag, "ConnectdDevice- isFrontCamera: " + isFrontCamera + ", Open result:" + info);
                SharedPreferences preferences;
                if (isFrontCamera) {
                    preferences = PrefsUtil.getPreferences("front_view_info");

                } else {
                    preferences = PrefsUtil.getPreferences("rear_view_info");
                }

                // The stream from connectDevice takes the saved settings. Resolution is applied
                // only when the saved format is 0, defaulting to 640x480. Frame rate defaults to
                // 30 and sample rate to 8000.

                if (preferences.getInt("live_v_format", 0) == 0) {
                    int width = preferences.getInt("live_v_width", 640);
                    int height = preferences.getInt("live_v_height", 480);
                    realtimeStream.setResolution(width, height);

                }
                realtimeStream.setFrameRate(preferences.getInt("live_v_fps", 30));
                realtimeStream.setSampleRate(preferences.getInt("live_a_sample", 8000));
                // The player reads the relayed stream from a local TCP port.
                initPlayer("tcp://127.0.0.1:" + app.getRelayPort());
                if (!app.getDeviceSettings().isNameShown()) {
                    updateDeviceName();
                }
                // The new stream ends a camera switch.
                if (switchingCamera) {
                    switchingCamera = false;
                }
                break;
            case "FLIGHT_FLIP":
                // A flip is sent only when one was requested, with the fsd value.
                if (!flipRequested) return;
                if (info.getParams() == null) return;
                String fsd = (String) info.getParams().get("fsd");
                if (fsd == null) return;
                int fsd_i = Integer.valueOf(fsd);
                CommandSender.getInstance().sendFlip(fsd_i, new SendResponse() {
                    @Override
                    public void onResponse(Integer integer) {
                    }
                });
                flipRequested = false;
                break;

            case "CLOSE_PULL_RT_STREAM":
            case "CLOSE_RT_STREAM":
                if (info.getParams() == null) return;
                String sitem = (String) info.getParams().get("status");
                // Status "1" is success.
                int ret = "1".equals(sitem) ? 0 : -1;
                boolean ret_flag = ret == 0;
                Logger.debug(logTag, "ConnectdDevice- close rt stream result : " + ret_flag + ", isAdjustResolution=" + cameraSwitchFailed + ", isSwitchCamera=" + switchingCamera);
                // A successful close during a resolution change or camera switch reopens the
                // stream through connectDevice unless reopenOnClose is set.
                if (ret_flag && (cameraSwitchFailed || switchingCamera)) {
                    Logger.error(logTag, "close=ok=" + topic);
                    if (cameraSwitchFailed) {
                        cameraSwitchFailed = false;
                    }
                    if (!reopenOnClose) {
                        connectDevice();
                        break;
                    }
                    if (switchingCamera) switchingCamera = false;
                    reopenOnClose = false;
                    updateDeviceName();
                }
                break;
            case "VIDEO_CTRL":
                Logger.info(logTag, "VIDEO_CTRL" + info);
                break;
            case "FILES_DELETE":
                if (info.getParams() == null) return;
                TextUtils.isEmpty((String) info.getParams().get("path"));
                break;
            case "SD_STATUS":
                Logger.info(logTag, "tf status=" + info);
                refreshSdCardState();
                break;
            case "NET_SCR":
                Logger.debug(logTag, " getTopic=" + info.getTopic());
                if (info.getParams() == null) return;
                String scr_result = (String) info.getParams().get("status");
                boolean scrOpen = "1".equals(scr_result);
                screenProjecting = scrOpen;
                // Projection on creates the status helper once and gives it a new external OES
                // texture; off stops and releases it.
                if (scrOpen) {
                    if (deviceStatusHelper == null) {
                        deviceStatusHelper = new DeviceStatusHelper();
                        deviceStatusHelper.start();
                    }
                    deviceStatusHelper.setSurfaceTexture(new SurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES));
                } else {
                    if (deviceStatusHelper != null) {
                        deviceStatusHelper.stop();
                        deviceStatusHelper.release();
                        deviceStatusHelper = null;
                        screenProjecting = false;
                    }
                }
                if (deviceStatusHelper != null) {
                    deviceStatusHelper.setEnabled(scrOpen);
                }
                break;

            case "VIDEO_CYC_SAVEFILE":
                if (info.getParams() == null) return;
                String cyc_result = (String) info.getParams().get("status");
                boolean tmp = "1".equals(cyc_result);
                Logger.debug(logTag, "cyc save video : " + tmp);
                // A failed loop save shows a long toast.
                if (!tmp) ToastUtil.showLong(getString(R.string.cyc_save_video_failed));
                break;

            case "RT_TALK_CTL":
                if (info.getParams() == null) return;
                String sitem_rtTalkCtl = (String) info.getParams().get("status");
                talkActive = "1".equals(sitem_rtTalkCtl);
                // The event hub is fetched and given this listener once a talk. The intercom sender
                // starts only when the hub state is 1.
                if (talkActive) {
                    if (deviceEventHub == null) {
                        deviceEventHub = DeviceEventHub.getInstance();
                        deviceEventHub.setListener(this);
                    }
                    if (deviceEventHub.getState() == 1) {
                        intercomManager = IntercomManager.getInstance(CameraController.getInstance().getAddress());
                        intercomManager.initSendThread();
                        intercomManager.setOnSendStateListener(this);
                    }
                } else {
                    // The hub is let go, so that the next talk joins the microphone again.
                    if (deviceEventHub != null) { deviceEventHub.release(); deviceEventHub = null; }
                    if (intercomManager != null) intercomManager.stopSendDataThread();
                }
                updateVoiceIcon();
                break;

            case "PULL_VIDEO_STATUS":
                if (info.getParams() == null) return;
                String sitem_rear = (String) info.getParams().get("status");
                boolean isRearCameraOnline = "1".equals(sitem_rear);
                Logger.debug(logTag, "PULL_VIDEO_STATUS >>>is rear camera online=" + isRearCameraOnline);
                if (isRearCameraOnline) {
                    boolean isRearCamera = PrefsUtil.getPreferences(app).getBoolean(
                            AppUtil.getCameraKey(app), false);
                    Logger.info(logTag, "is RearCamera=" + isRearCamera + ", " + cameraType);
                } else {
                    ToastUtil.showLong(getString(R.string.rear_camera_offline));
                    Logger.debug(logTag, "is playing " + isStreamActive() + ", mCameraType=" + cameraType);
                    // When the rear camera goes offline while it is shown, RTSP mode goes back to
                    // the front camera, and the stream is closed and reopened 250 ms later.
                    if (isStreamActive() && cameraType == 1) {
                        if (rtspMode) {
                            app.getDeviceSettings().setCameraType(0);

                            String key = AppUtil.getCameraKey(app);
                            PrefsUtil.putBoolean(app, key, false);
                        }
                        disconnectRtsStream();
                        messageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reopenStream();
                            }
                        }, 250);
                    }
                }
                applyDeviceSettings();
                break;

            case "APP_VIDEO_REC":
                if (rtspMode) {
                    ToastUtil.show(getString(R.string.not_supported_in_rtsp_mode));

                    return;
                }
                // App video requests are refused in RTSP mode and while a card is in the device.
                boolean hasSDCard = app.isCardInserted();
                if (hasSDCard) {
                    ToastUtil.show(getString(R.string.dialog_card_inserted));
                    return;
                }

                boolean isRecordOpen = "1".equals(info.getParams().get("status"));
                if (isRecordOpen) {
                    messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LocalRecording.INSTANCE.isRecording();
                        }
                    }, 300);
                } else {
                    LocalRecording.INSTANCE.isRecording();
                }
                break;
            case "APP_TAKE_PHOTO":
            default:
                break;
        }
    }

    private void showNotifyDialog(int msgId) {
        // Shows one download dialog at a time, with only a confirm button.
        if (notifyDialog != null && notifyDialog.isDialogShowing()) return;
        NotifyDialog.NotifyDialogBuilder builder = new NotifyDialog.NotifyDialogBuilder(getActivity());
        builder.setTitle(R.string.dialog_tips);
        builder.setMessage(msgId);
        builder.setCancelable(true);
        builder.setConfirmOnly(true);
        notifyDialog = builder.build();
        if (notifyDialog != null && getActivity() != null)
            notifyDialog.show(getActivity().getSupportFragmentManager(), "DownloadDialog");
    }


    /**
     * Sends a status message to the handler.
     */
    public void sendStatusMessage(int what) {
        // Goes to message 2581 (0x0a15), the low-battery text.
        Message msg = new Message();
        msg.what = 0x0a15;
        msg.arg1 = what;
        messageHandler.sendMessage(msg);
    }

    /**
     * Whether the camera toggle is selected.
     */
    public boolean isCameraSelected() {
        return cameraToggle.isSelected();
    }


    /**
     * Init Motion touch view.
     */
    public void initMotionView() {
        // Starts motion control. Motion messages 131077 send channels 1 and 2 and move the rudder
        // point; a reset centres all four channels.
        motionView.init();
        motionView.setMsgCallback(new MsgCallback() {
            @Override
            public void onReset(Message msg) {
                flightController.setChannel1(128);
                flightController.setChannel2(128);
                flightController.setChannel3(128);
                flightController.setChannel4(128);
            }

            @Override
            public void onMessage(Message msg) {
                if (motionInputDisabled) return;
                if (msg.what == 131077) {
                    Bundle bundle = msg.getData();
                    int value1 = bundle.getInt("Channel1");
                    int value2 = bundle.getInt("Channel2");
                    int degreeCurrent = bundle.getInt("degreeCurrent");
                    boolean step = bundle.getBoolean("step");
                    int rote1 = value1;
                    int rote2 = value2;
                    // With rotation 1 (90 degrees) channel 2 is inverted: 200 becomes 55.
                    if (currentMode == 1) {
                        rote2 = 255 - rote2;
                    }
                    if (manualView.getMotionState()) {
                        if (manualView.isLeftRudder()) {
                            flightController.setChannel1(rote1);
                            // While tracking (gestureFlag), this input cannot raise channel 2
                            // above 128.
                            if (!gestureFlag || rote2 <= 128) {
                                flightController.setChannel2(rote2);
                            }
                            manualView.setLeftRudderPoint(new Point(rote1, 255 - rote2));
                        } else {

                            flightController.setChannel1(rote1);
                            if (!gestureFlag || rote2 <= 128) {
                                flightController.setChannel2(rote2);
                            }
                            manualView.setRightRudderPoint(new Point(rote1, 255 - rote2));
                        }

                    }

                }
            }
        });
    }


    /**
     * Update gps mode label.
     */
    public void updateGpsModeLabel(final int mode) {
        // Runs on the main thread. The mode picks the label, missionMode and the menu highlight.
        // Example: mode 3 shows surround, sets missionMode 1 and highlights item 1.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                selectedIndex = -1;

                if (mode == 0) {
                    if (flightController.getFlightData().gpsMode == 1) {
                        gpsModeText.setText(R.string.gps_gps_mode);
                    } else if (flightController.getFlightData().gpsMode == 2) {
                        gpsModeText.setText(R.string.althold);
                    } else {
                        gpsModeText.setText(R.string.gps_control);
                    }
                    flightController.missionMode = 0;
                } else if (mode == 1) {
                    gpsModeText.setText(R.string.gps_return);
                    flightController.missionMode = 0;
                } else if (mode == 2) {
                    gpsModeText.setText(R.string.gps_follow);
                    ControlStateManager.getInstance().setState(12);
                    flightController.missionMode = 3;
                    selectedIndex = 0;
                } else if (mode == 3) {
                    gpsModeText.setText(R.string.gps_surround);
                    flightController.missionMode = 1;
                    selectedIndex = 1;

                } else if (mode == 4) {
                    gpsModeText.setText(R.string.gps_waypoint);
                    flightController.missionMode = 2;
                    selectedIndex = 2;

                } else if (mode == 5) {
                    gpsModeText.setText(R.string.gps_cruise);
                    flightController.missionMode = 0;
                }
            }
        });
    }

    /**
     * Start take photo.
     */
    private void startPhotoCapture(boolean isTakePhoto) {
        // Captures one frame from the realtime stream. The encoder is made once; the listener is
        // registered on each call and removed after a capture or a failure. Preview mode true
        // sends the picture to the panorama, false saves a photo.
        if (realtimeStream == null) return;
        if (photoCapture == null) {

            int cam_type = app.getDeviceSettings().getCameraType();
            photoCapture = RecorderFactory.createEncoder(realtimeStream, StreamFormatHelper.getVideoConfig(app.getPreferences()).format);
        }
        realtimeStream.registerStreamListener(photoCapture.getStreamListener());
        photoCapture.setOnCaptureListener(new CaptureCallback() {

            @Override
            public void onCaptured(Bitmap bitmap) {
                Logger.info(logTag, "bitmap getWidth= " + bitmap.getWidth() + " ,bitmap getHeight= " + bitmap.getHeight());
                if (photoCapture.isPreviewMode()) {
                    savePanorama(bitmap);
                    photoCapture.setPreviewMode(false);
                } else {
                    lastPhotoPath = photoCapture.getFilePath();
                    FileShareUtil.scanFile(app.getApplicationContext(), new File(photoCapture.getFilePath()), "image/jpeg");
                    if (bitmap != null && !bitmap.isRecycled()) {
                        snapshotBitmap = bitmap;
                        messageHandler.sendEmptyMessage(2569);
                    }
                }
                realtimeStream.unregisterStreamListener(photoCapture.getStreamListener());
                photoCapture.release();
            }

            @Override
            public void onFailed() {
                ToastUtil.showLong(getString(R.string.failure_photo));
                realtimeStream.unregisterStreamListener(photoCapture.getStreamListener());
                photoCapture.release();
            }
        });
        photoCapture.setPreviewMode(isTakePhoto);

        photoCapture.start();
    }

    /**
     * Checks whether the storage card is inserted.
     */
    private void checkCardStatus(boolean isTakePhoto) {
        // Only queries the card state.
        app.isCardInserted();
    }
    private TextView callButton;
    private VideoStreamClient previewController;

    private Button actionButtonC;

    boolean musicSelected = false;
    private TextView speedControlButton;
    private TextView limitLowerText;


    private boolean previewFailed = false;
    private boolean rockerMode;
    private boolean landingMode;
    private boolean imperialUnit;
    private boolean folderCreated;
    private boolean adjustMode;
    private NotifyDialog noCardDialog;
    float translateX = 0.0F;
    float translateY = 0.0F;
    private float lastScale = 0.0F;


    public void showNoCardDialog() {
        // Stops the card check. The dialog is built once, can't be dismissed without a button, and
        // confirming stops the card check again.
        stopSdCheck();
        if (noCardDialog == null) {
            NotifyDialog.NotifyDialogBuilder builder = new NotifyDialog.NotifyDialogBuilder(
                    getActivity());
            builder.setTitle(R.string.dialog_tips);
            builder.setMessage(R.string.no_card_record_tip);
            builder.setNegativeButton(R.string.dialog_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            builder.setPositiveButton(R.string.dialog_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopSdCheck();
                }
            });

            noCardDialog = builder.build();
            noCardDialog.setCancelable(false);
        }
        if (!noCardDialog.isDialogShowing())
            noCardDialog.show(getActivity().getSupportFragmentManager(), "NoCardDialog");
    }

    private void handleCommandError(CmdInfo cmdInfo) {
        Logger.error(logTag, "handleCommandError " + cmdInfo);
        // Error 11 shows the open-file toast, 16 sets the front camera, and 17 marks the preview
        // failed and disables the record buttons. Other errors are logged, and a failed loop save
        // also shows a toast.
        switch (cmdInfo.getErrorType()) {
            case 11:
                ToastUtil.showLong(getString(R.string.open_file_failed));
                return;
            case 16:
                app.getDeviceSettings().setCameraType(0);
                Logger.w(logTag, "The device does not support rear camera");
                return;
            case 17:
                previewFailed = true;
                ToastUtil.show(getString(R.string.preview_failed));
                refreshRecordUi();
                return;
            default:
                switch (cmdInfo.getTopic()){
                    case "MULTI_COVER_FIGURE":
                        Logger.error(logTag, "data : " + cmdInfo.toString());
                        break;
                    case "VIDEO_CYC_SAVEFILE"://保存视频
                        Logger.w(logTag, "CYC SAVE VIDEO failed, reason : " + Code.getCodeDescription(cmdInfo.getErrorType()));
                        ToastUtil.showLong(getString(R.string.cyc_save_video_failed));
                        break;
                    default:
                        Logger.error(logTag, "Device command error:" + cmdInfo);
                }
                return;
        }
    }

    private void updateGpsInfo(int mode) {
        // Mode 0 fills the panel from surroundInfo, mode 1 from the selected waypoint, and mode 2
        // only shows the panel. In feet values are multiplied by 3.28, so a radius of 10 shows
        // about 32.8ft.
        double unitA;
        String unit;
        if (useFeet) {
            unitA = 3.28d;
            unit = "ft";
        } else {
            unitA = 1.0d;
            unit = "m";
        }
        if (mode == 0) {
            waypointSpeedText.setVisibility(View.VISIBLE);
            waypointTimeText.setText(app.getString(R.string.gps_surround_radius) + (mapView.surroundInfo.radius * unitA) + unit);
            waypointHeightText.setText(app.getString(R.string.gps_surround_height) + (mapView.surroundInfo.height * unitA) + unit);
            waypointSpeedText.setText(app.getString(R.string.gps_surround_speed) + (mapView.surroundInfo.speed * unitA) + unit + "/s");
        } else if (mode == 1) {
            if (mapView.waypoints.size() > mapView.selectedIndex) {
                waypointTimeText.setText(app.getString(R.string.gps_standing_time) + mapView.waypoints.get(mapView.selectedIndex).stayTime + "s");
                waypointHeightText.setText(app.getString(R.string.gps_standing_height) + (mapView.waypoints.get(mapView.selectedIndex).height * unitA) + unit);
                waypointSpeedText.setText(app.getString(R.string.gps_surround_speed) + (mapView.waypoints.get(mapView.selectedIndex).speed * unitA) + unit + "/s");
            }
            if (app.uiMode == 3) {
                waypointSpeedText.setVisibility(View.VISIBLE);
            } else {
                waypointSpeedText.setVisibility(View.GONE);
            }
        } else if (mode == 2) {
            waypointLayout.setVisibility(0);
        }
    }

    public void sendControlMessage(int val) {
        // Code 2580 with arg1 2; a val of 1 marks the drone as landed.
        Message ctlMsg = new Message();
        ctlMsg.what = 2580;
        ctlMsg.arg1 = 2;
        ctlMsg.arg2 = val;
        messageHandler.sendMessage(ctlMsg);
    }

    public void setupRockerControl() {
        // Sets up the stick view: rocker style, the hand setting and speed 2. Stick messages
        // 131078 send all four channels while the view shows; a reset centres them.
        rockerMode = true;
        motionView.setVisibility(View.GONE);
        manualView.setRightRudderPoint(new Point(128, 128));
        manualView.setRight(MainApplication.getInstance().isRightHandMode());
        manualView.setSpeed(2);
        manualView.setRockerMode(true);
        manualView.setMsgCallback(new MsgCallback() {
            @Override
            public void onReset(Message msg) {
                flightController.setChannel1(128);
                flightController.setChannel2(128);
                flightController.setChannel4(128);
                flightController.setChannel3(128);
            }

            @Override
            public void onMessage(Message msg) {
                if (msg.what == 131078) {
                    Bundle bundle = msg.getData();
                    if (manualView.getVisibility() == View.VISIBLE) {
                        flightController.setChannel1(bundle.getInt("Channel1"));
                        int ry = bundle.getInt("Channel2");
                        if (!gestureFlag || ry <= 128) {
                            flightController.setChannel2(bundle.getInt("Channel2"));
                        }
                        flightController.setChannel4(bundle.getInt("Channel4"));
                        flightController.setChannel3(bundle.getInt("Channel3"));
                    }
                }

            }
        });
    }


    public void updateLockState(final int state) {
        // States 1 and 2 count as unlocked. 0 shows the take-off icon and the lock toast, and 2
        // the land icon.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                setLocked(state == 1 || state == 2);
                if (state == 0) {
                    flyImage.setImageResource(R.mipmap.btn_rising);
                    landingMode = false;
                    ViewHelper.showToast(R.string.gps_lock);
                } else if (state == 1) {
                    landingMode = false;
                    ViewHelper.showToast(R.string.gps_unlock);
                } else if (state == 2) {
                    flyImage.setImageResource(R.mipmap.btn_comland);
                    landingMode = true;
                }
            }
        });
    }

    // 发送指定航点至设备
    public void sendRouteWaypoint(int index) {
        // An index outside the list sends no point but still sets the run flag.
        if (index < mapView.waypoints.size()) {
            VideoSettings settings = mapView.waypoints.get(index);
            ScreenUtil.LatLng latLng = mapView.toLatLng(settings.pointX, settings.pointY);
            int latitude = (int) (latLng.getLatitude() * 1.0E7d);
            int longtitude = (int) (latLng.getLongitude() * 1.0E7d);
            flightController.buildJoystickPacket(latitude, longtitude, settings.getHeightParam(), settings.getStayParam(),
                    settings.speed, index);
        }
        flightController.setWaypointRunFlag(true);
    }

    public void updateGpsMode(final int type) {
        // Types 0, 3 and 4 change the flight mode label; 1 and 2 change the GPS label and the
        // satellite icon.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                int gpsIconRes;
                if (type == 0) {
                    flightModeText.setText(R.string.gps_notfine_mode);
                } else if (type == 1) {
                    gpsModeText.setText(R.string.gps_gps_mode);
                    if (flightController.getFlightData().gpsFine) {
                        gpsIconRes = R.mipmap.bg_weixing_fine;
                    } else {
                        gpsIconRes = R.mipmap.bg_weixing;
                    }
                    satelliteImage.setImageResource(gpsIconRes);
                } else if (type == 2) {
                    gpsModeText.setText(R.string.althold);
                    satelliteImage.setImageResource(R.mipmap.btn_fisheye_gps);
                } else if (type == 3) {
                    flightModeText.setText(R.string.gps_posture);
                } else if (type == 4) {
                    flightModeText.setText(R.string.gps_height_mode);
                }
            }
        });
    }

    private void updateMusicSelection(boolean isSelected){
        // Music can't change while recording. Songs longer than 100 s are counted 15 s shorter, so
        // 200000 ms gives 185000.
        if(recordingActive)
            return;
        if (isSelected) {
            if (currentSong == null)
                return;
            musicSelected = true;
            countdownMillis = currentSong.duration;
            if (countdownMillis > 100000)
                countdownMillis = countdownMillis - 15000;
            musicNameText.setText(TextUtils.isEmpty(currentSong.title) ? "" : currentSong.title);
            musicFuncImage.setImageResource(R.mipmap.ic_cancle_et_x);
        } else {
            musicSelected = false;
            musicNameText.setText(R.string.select_music);
            countdownMillis = 0;
            musicFuncImage.setImageResource(R.mipmap.music_select);
        }
    }

    public void syncSeekBars(int tilt, int rotation, int vi) {
        // Only in ui mode 4 do the limit bars and novice switch follow the device; a vi of -1
        // leaves the return height as it is.
        if (app.uiMode == 4) {
            axisBar1.setProgress(tilt);
            brightnessBar.setProgress(rotation);
            if (vi != -1) {
                axisBar3.setProgress(vi);
            }
            limitNewerSwitch.setChecked(flightController.isNoviceMode());
        }
    }

    // 移动播放器
    private void moveVideoView(float x, float y) {
        // Target = pivot + drag + carried offset, clamped to the screen; negative coordinates
        // become 0.
        float tansX = x + baseRotation;
        float touchY = y + startRotation;
        float transToX = videoView.getPivotX() + tansX;
        float transToY = videoView.getPivotY() + touchY;
        if (transToX < 0.0f && transToY < 0.0f) {
            transToX = 0.0f;
            transToY = 0.0f;
        } else if (transToX > 0.0f && transToY < 0.0f) {
            if (transToX > MainApplication.screenWidth) {
                transToX = MainApplication.screenWidth;
            }
            transToY = 0.0f;
        } else if (transToX < 0.0f && transToY > 0.0f) {
            if (transToY > MainApplication.screenHeight) {
                transToY = MainApplication.screenHeight;
            }
            transToX = 0.0f;
        } else {
            if (transToX > MainApplication.screenWidth) {
                transToX = MainApplication.screenWidth;
            } else {
                translateX = tansX;
            }
            if (transToY > MainApplication.screenHeight) {
                transToY = MainApplication.screenHeight;
            } else {
                translateY = touchY;
            }
        }
        translateX = transToX - videoView.getPivotX();
        translateY = transToY - videoView.getPivotY();
        videoView.moveTo(transToX, transToY);
    }

    public void markRecordingStopped() {
        // Marks the recording as stopped and disables the record buttons.
        cameraSwitchFailed = true;
        refreshRecordUi();
    }

    /**
     * 初始化播放器 连接视频流
     */
    private void initPlayer(String rtspURL) {
        // Starts ijkplayer on the URL with the stream size, realtime mode, filter and fps. With a
        // connected camera the frame callbacks are wired, and device type 1 also gets the frame
        // processor with gesture input off.
        if (videoView != null && !TextUtils.isEmpty(rtspURL)) {
            dividerB.setVisibility(0);
            videoView.release(false);

            Logger.info(logTag,"ConnectdDevice- Init Player. url=" + rtspURL);
            Uri uri = Uri.parse(rtspURL);
            // init player
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            profiling = true;

            videoView.setVideoSize(videoWidth, videoHeight);
            videoView.setRealtime(true);
            videoView.setVideoURI(uri);
            videoView.start();
            videoView.setMode(0);
            videoView.setFilter(filterIndex);
            videoView.setFrameRate(getFrameRate(app.getDeviceSettings().getCameraType()));
            if(CameraController.getInstance().isConnected()){
                setupVideoCallbacks();

                if(app.deviceType == 1) {
                    setupFrameProcessor();
                    gestureDetector.setGestureEnabled(false);
                }
            }
        } else {
            Logger.error(logTag, "init player failed");
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backgroundCtrlImage.setImageResource(R.color.black);
                    actionButtonC.setBackgroundColor(Color.TRANSPARENT);
                    actionButtonC.getBackground().setAlpha(0);
                }
            });
        }
    }

    private void sendCommand(String cmdTopic, int val) {
        // Stores the value in ParamManager under the given key.
        ParamManager.getInstance().setParam(cmdTopic, val);
    }

    @Override
    public void onCommand(CmdInfo cmdInfo) {
        // Empty topics and keep-alives are ignored; error replies reset the device record state
        // before handling.
        if (cmdInfo == null) {
            return;
        }

        String topic = cmdInfo.getTopic();
        if (TextUtils.isEmpty(topic) || topic.equals("CTP_KEEP_ALIVE")) {
            return;
        }

        if (cmdInfo.getErrorType() != 0) {
            DeviceRecording.INSTANCE.setState(new IdleState());
            if (cameraSwitchFailed) {
                cameraSwitchFailed = false;
            }
            handleCommandError(cmdInfo);
        } else {
            handleCommand(cmdInfo);
        }
    }

    @Override
    public void onSuccess2(String audioFile, String videoFile) {
        // Mixing is done: the waiting text hides and the mixed video is shared.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                waitingText.setVisibility(View.GONE);
            }
        });
        new File(videoFile);
        if (audioFile != null) {
            new File(audioFile).isFile();
        }
        FileShareUtil.shareFile(app.getApplicationContext(), new File(videoFile), "video/mp4");
    }

    @Override
    public void onStart2() {
        // The waiting text shows while the song is mixed in.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                waitingText.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onFailure() {
        // Mixing failed: the waiting text hides and the original recording is shared.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                waitingText.setVisibility(View.GONE);
            }
        });

        FileShareUtil.shareFile(app.getApplicationContext(), new File(lastRecordPath), "video/mp4");
    }

    private void setControlsVisible(boolean visible, boolean fold) {
        // Shows or hides the stick view and stop button; fold also covers the fly and lock
        // buttons. Hiding also hides the trims.
        if (visible) {
            manualView.setVisibility(View.VISIBLE);
            stopText.setVisibility(View.VISIBLE);
            if (fold) {
                flyImage.setVisibility(View.VISIBLE);
                if (app.supportsGpsLock) {
                    lockImage.setVisibility(View.VISIBLE);
                }
            }
        } else {
            manualView.setVisibility(View.INVISIBLE);
            stopText.setVisibility(View.INVISIBLE);
            trimLayout.setVisibility(View.GONE);
            trimView3.setVisibility(View.GONE);
            if (fold) {
                flyImage.setVisibility(View.GONE);
                if (app.supportsGpsLock) {
                    lockImage.setVisibility(View.GONE);
                }
            }
        }
    }

    private void releasePlayer() {
        // Stops the preview client and releases the player.
        if (previewController != null) {
            previewController.stop();
            previewController.release();
            previewController = null;
        }
        videoView.release(false);
    }

    private void showPopupMenu(View anchor) {
        // The resolution levels depend on RTSP mode, recording and camera type. With no levels the
        // menu doesn't open, and one popup exists at a time.
        int cameraType = app.getDeviceSettings().getCameraType();
        boolean recording = DeviceRecording.INSTANCE.isRecording();
        Map<Integer, Integer> levels = AppUtil.getPopupLevels(rtspMode, recording, cameraType);
        if (levels == null) {
            Logger.error(logTag, "showPopupMenu: levels <=1 ");
            return;
        }

        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
        popupMenu = new OverlayView(
                getContext(), levels);
        popupMenu.setOnPopItemClickListener(stateCallback);
        popupMenu.show(anchor);
    }

    @Override
    public void onIntercomData(byte[] data, int len) {
        // Microphone data goes to the intercom sender while it exists.
        if(data != null && intercomManager != null){
            intercomManager.send(data);
        }
    }

    public void openPlayback(FileInfo fileItem) {
        // Leaves the event bus while playback runs; onActivityResult with 4135 registers it again.
        EventBus.getInstance().unregister(this);
        Intent intent = new Intent(getActivity(), PlaybackActivity.class);
        if (fileItem != null) {
            intent.putExtra("file_info", fileItem);
        }
        startActivityForResult(intent, 4135);
    }

    public void onFlightData(FlightData data) {
        // Queues a telemetry refresh and keeps the first attitude for the motion test in onVideo.
        Message message = new Message();
        message.what = 2578;
        messageHandler.sendMessage(message);
        if (lastPosZ == 0.0 && lastPosX == 0.0 && lastPosY == 0.0) {
            lastPosZ = (double) data.yaw;
            lastPosX = (double) data.roll;
            lastPosY = (double) data.pitch;
        }

        // The drone heading turns the map marker.
        mapView.setDroneDirect((float) data.yaw);
    }

    public void setGpsFineIcon(final boolean isFine) {
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                int gpsIconRes;
                if (isFine) {
                    gpsIconRes = R.mipmap.bg_weixing_fine;
                } else {
                    gpsIconRes = R.mipmap.bg_weixing;
                }
                satelliteImage.setImageResource(gpsIconRes);
            }
        });
    }
	private FileStore fileStore;
    private OpenCvHelper cvHelper;
	private SeekBar primarySeekBar;
	private SeekBar secondarySeekBar;

	private boolean stateFlag = false;
	private boolean viewFlag = false;

	private void inputParamValue(String defaultValue, int choice){
		InputContentDialog inputContentDialog = new InputContentDialog();
		inputContentDialog.setDefaultText(defaultValue);
		inputContentDialog.setOnContentListener(new InputContentDialog.OnContentListener() {
			@Override
			public void onContentConfirmed(String resultValue, String msg) {
				// Edits a surround or waypoint value. Empty input counts as 1, and input that
				// isn't digits shows an error.
				if(TextUtils.isEmpty(resultValue)){
					resultValue = "1";
				}
				if (NumberUtils.isDigits(resultValue)){
					int value = Integer.parseInt(resultValue);
					if(mapView.singlePointMode){
						if (mapView.surroundInfo != null) {
							// Surround limits: radius 1 to 100, height 10 to 50, speed 1 to 10.
							if(choice == 0){
								if(value > 100){
									value = 100;
								}else if(value < 1){
									value = 1;
								}
								mapView.surroundInfo.radius = (byte) value;
							}else if(choice == 1){
								if(value > 50){
									value = 50;
								}else if(value < 10){
									value = 10;
								}
								mapView.surroundInfo.height = (byte) value;
							}else if(choice == 2){
								if(value > 10){
									value = 10;
								}else if(value < 1){
									value = 1;
								}
								mapView.surroundInfo.speed = (byte) value;
							}
							updateGpsInfo(0);
							// the orbit target takes the new settings, as the upload sends them
							mapView.refreshRoute();
						}
					}else{
						// Waypoint limits: stay time 1 to 300 s and height 10 to 50.
						if(choice == 0){
							if(value > 300){
								value = 300;
							}else if(value < 1){
								value = 1;
							}
							if (mapView.waypoints.size() > mapView.selectedIndex) {
								mapView.waypoints.get(mapView.selectedIndex).stayTime = value;
							}
						}else if(choice == 1){
							if(value > 50){
								value = 50;
							}else if(value < 10){
								value = 10;
							}
							if (mapView.waypoints.size() > mapView.selectedIndex) {
								mapView.waypoints.get(mapView.selectedIndex).setAltitude((byte) value);
							}
						}
						updateGpsInfo(1);
					}
				}else{
					ToastUtil.show(getString(com.lanvaria.gpskai.R.string.login_user_input_error));
				}
			}

			@Override
			public void onContentCancelled(String msg) {
			}
		});
		if (getActivity() != null) {
			inputContentDialog.show(getActivity().getSupportFragmentManager(), "input_content_dialog");
		}
	}

	@Override
	public void onConnectionReset() {}

	private void downloadFile(FileInfo thumbnailInfo) {
		// Downloads a device photo from port 8080 into the media folder, with progress through
		// message 2592 after 30 ms.
		String address = CameraController.getInstance().getAddress();
		String name = AppUtil.createPhotoName();
		String saveUrl = StoragePaths.mediaDir + File.separator + name;
		String tmpPath = StoragePaths.mediaDir + File.separator + AppUtil.createTempName("download");
		Logger.debug(logTag, "tryToDownload: saveUrl="+saveUrl);
		messageHandler.sendEmptyMessageDelayed(2592, 30L);
		showNotifyDialog(com.lanvaria.gpskai.R.string.download_photo);
		File notifyFile = new File(saveUrl);
		if(notifyFile.exists()){
			ToastUtil.show(getString(com.lanvaria.gpskai.R.string.saved));
		}else {
			UriInfo imageInfo = new UriInfo();
			imageInfo.setSavePath(saveUrl);
			imageInfo.setKey(thumbnailInfo.getKey());
			imageInfo.setUrl(AppUtil.buildUrl(address, 8080,thumbnailInfo.getPath()));
			ImageLoader.getInstance().downloadImage(imageInfo, new ImageDownloadListener(this, saveUrl, name));
		}
	}

    private void setZoom(float factor) {
        // Keeps the zoom between 1 and 6 and shows one decimal, cut down: 2.37 shows 2.3x and 0.5
        // shows 1.0x.
        if (factor >= 1.0F && factor <= 6.0F) {
            videoView.setScale(factor, factor);
        } else if (factor < 1.0F) {
            factor = 1.0F;
            videoView.setScale(factor, factor);
        } else if (factor > 6.0F) {
            factor = 6.0f;
            videoView.setScale(factor, factor);
        } else {
            videoView.setScale(1.0F, 1.0F);
        }

        this.zoomLevel = factor;
        int scaled = (int) (factor * 10.0F);
        this.scaleText.setText(scaled / 10.0F + "x");
    }

    private void switchGestureMode(int gestureMode, boolean followMode) {
        // For control type 1 motion is paused first. A running pad is stopped, with a toast for
        // palm or vision; otherwise it starts in gestureMode. Mode 0 highlights item 7, mode 3
        // item 3, modes 1 and 2 item 6.
        if (app.getDeviceConfig().getControlType() == 1) {
            this.enterMotionPause();
            this.gestureDetector.setActive(false);
        }

        if (gestureMode != 3) {
            this.bizhangEnabled = false;
        }

        this.initTracking();
        this.controlPad.setMode(gestureMode);
        if (this.controlPad.isRunning()) {
            if (this.controlPad.isAvailable()) {
                if (this.controlPad.isPalmActive()) {
                    ToastUtil.show(com.lanvaria.gpskai.R.string.stop_palm);
                } else if (this.controlPad.isVisionActive()) {
                    ToastUtil.show(com.lanvaria.gpskai.R.string.stop_vision);
                }
            }

            this.selectedIndex = -1;
            this.controlPad.stop();
            this.rectOverlay.setVisibility(View.GONE);
            if (app.getDeviceConfig().getControlType() == 1 && !DeviceRecording.INSTANCE.isRecording()) {
                this.gestureDetector.restart();
            }

        } else {
            if (followMode) {
                this.controlPad.setTrackMode(!followMode);
                this.controlPad.setFollowMode(followMode);
            } else {
                this.controlPad.setFollowMode(followMode);
                this.controlPad.setTrackMode(!followMode);
            }

            this.controlPad.start();
            this.rectOverlay.setLines(!followMode);
            if (gestureMode != 2 && gestureMode != 1) {
                if (gestureMode == 0 && this.controlPad.isAvailable()) {
                    this.rectOverlay.setVisibility(View.VISIBLE);
                    this.selectedIndex = 7;
                    ToastUtil.show(com.lanvaria.gpskai.R.string.start_palm);
                } else if (gestureMode == 3) {
                    this.selectedIndex = 3;
                    ToastUtil.show(com.lanvaria.gpskai.R.string.start_bizhang);
                }
            } else {
                this.rectOverlay.setVisibility(View.VISIBLE);
                this.selectedIndex = 6;
                ToastUtil.show(com.lanvaria.gpskai.R.string.start_vision);
            }
        }

    }

    public void onRecordStateChanged(boolean active) {
    }

    public void onModeSelected(int mode) {
    }

    /**
     * Connects the preview client; decoded frames go to the tracking pad and are shown in the
     * player on the main thread.
     */
    private void startVideoStream(String host) {
        // The listener is attached only when the client is first created; later calls reuse it and
        // only reconnect, always on the stream port here.
        if (previewController == null) {
            previewController = VideoStreamClient.getInstance();
            previewController.setListener(new ResponseListener() {
                @Override
                public void onData(byte[] data) {
                    final Bitmap frame = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (frame == null) {
                        return;
                    }
                    if (controlPad != null && controlPad.isRunning()) {
                        controlPad.process(frame);
                    }
                    messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            videoView.showFrame(frame);
                        }
                    });
                }

                @Override
                public void onError(int code, String message) {
                }
            });
        }

        previewController.connect(host, app.getStreamPort());
    }

    private void recordVideoWithMusic(Song song) {
        // Mixes the song into the last recording, written to a new REC_ file. The results come
        // back through onStart2, onSuccess2 or onFailure.
        String outputPath = StoragePaths.mediaDir + "/REC_" + System.currentTimeMillis() + ".mp4";
        waitingText.setVisibility(View.VISIBLE);
        MusicMixer.getInstance(app.getApplicationContext(), this)
                .startMixing(song, lastRecordPath, outputPath, false);
    }

    private void savePanorama(Bitmap bitmap) {
        // Saves a panorama frame. The stitcher is made once and set vertical for pageStep 2.
        if (cvHelper == null) {
            cvHelper = new OpenCvHelper();
        }

        cvHelper.setVertical(pageStep == 2);
        ++pendingIndex;
        String name = AppUtil.createPanoName("pano_num");
        String path = StoragePaths.panoDir + File.separator + name;
        AppUtil.saveBitmap(bitmap, path, 99);
        cvHelper.addImage(bitmap, 1.0F, true);
        FileInfo info = new FileInfo();
        info.setLocalPath(path);
        info.setVideo(false);
        info.setName(name);
        info.setKey(path);
        fileList.add(info);
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                thumbAdapter.setData(fileList);
                thumbAdapter.notifyDataSetChanged();
                deviceMediaRecycler.smoothScrollToPosition(thumbAdapter.getItemCount() - 1);
            }
        });
        // More than 15 means 16 frames, and the merge then starts by itself.
        if (pendingIndex > 15) {
            ToastUtil.show(getString(com.lanvaria.gpskai.R.string.wait_a_moment));
            pendingIndex = 0;
            awaitingSelection = false;
            this.mergePanorama();
        }

    }

    private void openPreview(String host, int port) {
        // Preview from the stream port: frames show in the player at screen size. An open client
        // reconnects, a closed one is dropped.
        if (previewController == null) {
            startVideoStream(host);
        } else {
            if (previewController.isSocketOpen()) {
                previewController.connect(host, port);
            } else {
                previewController = null;
            }
        }

        videoView.setDisplaySize((int) MainApplication.screenWidth, (int) MainApplication.screenHeight);
        videoView.setVideoSize(640, 480);
        videoView.setMode(0);
        videoView.setFilter(filterIndex);
        videoView.setFrameRate(getFrameRate(app.getDeviceConfig().getVideoMode()));
        StreamMonitor.getInstance().start();
    }

    /**
     * Receives device broadcasts.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            // Broadcast actions map to indexes: 0 rssi, 1 card format, 2 language, 3 new file, 4
            // file list, 5 photo, 6 video, 7 photo timer, 8 video timer, 9 hold.
            String action = paramIntent.getAction();
            if ((paramContext != null) && (!TextUtils.isEmpty(action)) && (getActivity() != null)) {
                // Map the broadcast action to a handler index.
                int i = -1;
                switch (action) {
                    case "com.lanvaria_language_change":
                        i = 2;
                        break;
                    case "com.lanvaria_device_file_updated":
                        i = 3;
                        break;
                    case "com.lanvaria_format_sdcard":
                        i = 1;
                        break;
                    case "com.lanvaria_time_finish_video":
                        i = 8;
                        break;
                    case "com.lanvaria_time_finish":
                        i = 7;
                        break;
                    case "com.lanvaria_device_file_json_updated":
                        i = 4;
                        break;
                    case "com.lanvaria_take_photo":
                        i = 5;
                        break;
                    case "com.lanvaria_take_video":
                        i = 6;
                        break;
                    case "com.lanvaria_hold":
                        i = 9;
                        break;
                    case "com.lanvaria_rssi":
                        i = 0;
                        break;
                    default:
                        break;
                }

                if (i != 0) {
                    switch (i) {
                        case 2:
                            refreshDeviceName();
                            break;
                        case 3:
                            // A new device file: with no filter a pending 2561 is dropped, and the
                            // file is downloaded.
                            if (filterIndex == 0) {
                                messageHandler.removeMessages(2561);
                                ControlStateManager.getInstance().reset();
                            }
                            final FileInfo fileInfo = (FileInfo) paramIntent.getParcelableExtra("device_file_updated");
                            downloadFile(fileInfo);
                            break;
                        case 4:
                            paramIntent.getBooleanExtra("device_file_json_updated", false);
                            break;
                        case 5:
							rectOverlay.clear();
							// A photo request starts a 3 s countdown by default; otherwise a photo
							// is taken now and 2561 follows after 600 ms.
							if ( paramIntent.getBooleanExtra("com.lanvaria_count_video", true) ) {
                                new CaptureCountdown(getActivity(), 3030L, 1000L, conTimeImage, "", true).start();
                            } else {
								CameraController.getInstance().tryToTakePhoto(new SendResponse() {
									@Override
									public void onResponse(Integer resultCode) {
										if(resultCode != 1){
											Logger.e(logTag, "Send failed");
										}
									}
								});
								messageHandler.removeMessages(2561);
								messageHandler.sendEmptyMessageDelayed(2561, 600L);
                            }
                            break;
                        case 6: {
                            int value = paramIntent.getIntExtra("com.lanvaria_stop_video", 0);
                            final boolean countVideo = paramIntent.getBooleanExtra("com.lanvaria_count_video",
                                    true);
                            // Video value 0 toggles, with a 3 s countdown by default; 1 only
                            // starts and 2 only stops.
                            if (value == 0) {
                                rectOverlay.clear();
                                if ( countVideo ){
                                    new CaptureCountdown(getActivity(), 3030L, 1000L, conTimeImage, "", false).start();
                                } else {
									messageHandler.removeMessages(2560);
									messageHandler.sendEmptyMessageDelayed(2560, 600L);
                                }
                            } else if (value == 1) {
                                if (!recordingActive) {
                                    messageHandler.removeMessages(2560);
                                    messageHandler.sendEmptyMessageDelayed(2560, 600L);
                                }
                            }else if(value == 2){
                                if (recordingActive) {
                                    messageHandler.removeMessages(2560);
                                    messageHandler.sendEmptyMessageDelayed(2560, 600L);
                                }
							}
                            break;
                        }
                        case 7:
                            // Timers end: the pad's timer flag clears before the photo or video
                            // action.
                            if (controlPad != null) {
                                controlPad.setTimerActive(false);
                            }
							CameraController.getInstance().tryToTakePhoto(new SendResponse() {
								@Override
								public void onResponse(Integer resultCode) {
									if(resultCode != 1){
										Logger.e(logTag, "Send failed");
									}
								}
							});
							messageHandler.removeMessages(2561);
							messageHandler.sendEmptyMessageDelayed(2561 ,600L);
                            break;
                        case 8:
                            if (controlPad != null) {
                                controlPad.setTimerActive(false);
                            }

                            messageHandler.removeMessages(2560);
                            messageHandler.sendEmptyMessageDelayed(2560, 600L);
                            break;
                        case 9:
                            // Hold clears the command state 100 ms later.
                            messageHandler.removeMessages(2577);
                            messageHandler.sendEmptyMessageDelayed(2577, 100L);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Signal strength: pick the wifi icon for the reported level.
                    int value = paramIntent.getIntExtra("com.lanvaria_rssi_num", 0);

                    if (value == 0) {
                        wifiStrengthImage.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi0);
                    } else if (value == 1) {
                        wifiStrengthImage.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi1);
                    } else if (value == 2) {
                        wifiStrengthImage.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi2);
                    } else if (value == 3) {
                        wifiStrengthImage.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi3);
                    } else if (value == 4) {
                        wifiStrengthImage.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi4);
                    } else if (value == 5) {
                        wifiStrengthImage.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi4);
                    } else {
                        wifiStrengthImage.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi_not);
                    }
                }
            }
        }
    }

    /** Reads the drone's telemetry again from the flight link while the screen shows. */
    private void startFlightData() {
        // Starts telemetry refreshes with the activity's current protocol.
        flightController = ((MainActivity) getActivity()).flightProtocol;
        messageHandler.sendEmptyMessage(2578);
    }

    private void stopFlightData() {
        // Stops telemetry refreshes.
        messageHandler.removeMessages(2578);
    }

    /** Asks the camera for its recording state. */
    private void requestDeviceStatus() {
        CameraController.getInstance().tryToRequestRecordState(new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                if (code != 1) {
                    Logger.e(logTag, "request record state failed");
                }
            }
        });
    }

    private void hidePopups() {
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
    }

    private void toggleLocalRecording(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopStreaming();
        }
    }

    private void togglePlay() {
        // The play button closes a running stream, or reopens a stopped one.
        if (isStreamActive()) {
            disconnectRtsStream();
            updatePreview();
        } else {
            reopenStream();
        }
    }

    /** Opens the stream again: the RTSP player, or the realtime stream from the camera. */
    private void reopenStream() {
        if (rtspMode) {
            openStream();
        } else {
            connectDevice();
        }
    }

    /** Restarts the stream; the camera's CLOSE_RT_STREAM reply opens the realtime stream again. */
    private void reloadStream() {
        // RTSP rebuilds the player; otherwise only the close is sent.
        if (rtspMode) {
            deinitPlayer();
            initPlayer(AppUtil.getRtspUrl());
        } else {
            disconnectRtsStream();
        }
    }

    private void restoreCameraView() {
        resetVideoTransform();
        videoView.refreshLayout();
    }

    /** The play button shows while no stream plays. */
    private void updatePreview() {
        playButton.setVisibility(isStreamActive() ? View.GONE : View.VISIBLE);
    }

    private void dismissLoading() {
        waitingText.setVisibility(View.GONE);
    }

    /** After a photo the controls are given back. */
    private void handleStop() {
        ControlStateManager.getInstance().reset();
    }

    private void toggleRightPanel() {
        boolean show = settingView.getVisibility() != View.VISIBLE;
        settingView.setAnimation(AnimationUtils.loadAnimation(getContext(), show ? R.anim.right_enter : R.anim.right_exit));
        settingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void resumeMotionControl() {
        motionPaused = false;
        motionView.setGrayFlagr(true);
        initMotionView();
        motionImage.setSelected(true);
        manualView.setMotionModeN(true);
    }

    /** Ends the recording session that the surface frames are written to; the next one starts a new file. */
    private void finishRecordingSession() {
        // Stops the session only while it records, then resets the flags for the next file.
        if (recordingSession != null && recordingSession.isRecording()) {
            recordingSession.stop();
        }
        isStreaming = false;
        playbackState = 0;
    }

    private void prepareRecordingUi() {
        elapsedTime = 0;
        recTimeText.setText("00:00");
    }

    private void resetPendingAction() {
        pendingAction = false;
    }

    /** The trims go back to their middle with the sticks. */
    private void resetTrimViews() {
        trimView1.setPosition(128);
        trimView2.setPosition(128);
        trimView3.setPosition(128);
        trimView4.setPosition(128);
    }

    private void refreshVideoLayout() {
        videoView.refreshLayout();
    }

    /** A locked stick panel takes no input. */
    private void refreshManualView() {
        manualView.setEnabled(!ctrlLocked);
    }

    private boolean isControlHidden() {
        return manualView.getVisibility() != View.VISIBLE;
    }

    private void stopMix() {
        MusicPlayer.getInstance().stop();
    }

    /** Stops the pending card check. */
    private void stopSdCheck() {
        messageHandler.removeMessages(0x0a10);
    }

    /** The record buttons are enabled only while the preview works. */
    private void refreshRecordUi() {
        // Disables both video buttons after a preview failure or camera switch failure.
        takeVideoImage.setEnabled(!previewFailed && !cameraSwitchFailed);
        takeVideoButton.setEnabled(!previewFailed && !cameraSwitchFailed);
    }

    private void setupListeners() {
        // Creates the recording session and the gesture detector.
        initRecordCallback();
        initDetector();
    }
}
