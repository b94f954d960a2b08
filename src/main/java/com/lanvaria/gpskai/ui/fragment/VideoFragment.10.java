package com.lanvaria.gpskai.ui.fragment;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.projection.OnSendStateListener;
import com.opencv.OpenCvHelper;
import com.lanvaria.core.callback.ResultCallback;
import com.lanvaria.core.cmd.CmdCallback;
import com.lanvaria.core.event.DeviceEventHub;
import com.lanvaria.core.flight.FlightController;
import com.lanvaria.core.record.RecordStateListener;
import com.lanvaria.core.storage.LocalRecorder;
import com.lanvaria.core.storage.RecorderManager;
import com.lanvaria.core.stream.StreamHandler;
import com.lanvaria.gpskai.bean.FileInfo;
import com.lanvaria.gpskai.bean.Song;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.dialog.CaliMagDialog;
import com.lanvaria.gpskai.ui.dialog.FilterDialog;
import com.lanvaria.gpskai.ui.dialog.OptionDialog;
import com.lanvaria.gpskai.ui.widget.MultiRadioGroup;
import com.lanvaria.gpskai.ui.widget.SwitchButton;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.media.MediaSurface;
import com.lanvaria.gpskai.ui.widget.rxcontrol.ManualView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MicroTrimView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MotionView;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.CameraController;
import com.lanvaria.gpskai.util.ControlStateManager;
import com.lanvaria.gpskai.util.FileShareUtil;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.PrefsUtil;
import com.lanvaria.gpskai.util.StoragePaths;
import com.lanvaria.gpskai.util.TimeFormatter;
import com.lanvaria.gpskai.util.ToastUtil;
import com.lanvaria.gpskai.util.mix.MusicMixer;
import com.lanvaria.gpskai.util.mix.MusicPlayer;
import com.lanvaria.gpskai.video.record.ActiveRecordingState;
import com.lanvaria.gpskai.video.record.LocalRecording;

import media.codec.record.RecordCallback;
import media.codec.record.capture.ScreenRecorder;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Live-view screen: opens the device stream (RTSP or realtime), takes photos, records locally or
 * through the media surface, and optionally mixes music into recordings.
 */
public class VideoFragment extends BaseFragment implements View.OnClickListener, OnSendStateListener,
        DeviceEventHub.DeviceEventListener, CmdCallback<CmdInfo>, MusicMixer.MixListener {
    private TimeClass timer;
    private TextView infoText;
    Song currentSong;
    private TextView hintText;
    RecyclerView deviceMediaRecycler;
    private TextView emptyHintText;
    String lastRecordPath;
    private MicroTrimView trimView1;
    boolean panoramaStarted;
    private TextView tipText;
    private MicroTrimView trimView2;
    int panoramaShotCount;
    private SeekBar sensitivityBar;
    private MicroTrimView trimView3;
    private SeekBar speedBar;
    private MicroTrimView trimView4;
    private SeekBar gimbalBar;
    private SeekBar heightLimitBar;
    private SeekBar distanceLimitBar;
    private SeekBar volumeBar;
    private RadioGroup speedGroup;
    private RadioGroup handModeGroup;
    private ManualView manualView;
    private boolean recordingActive;
    private OptionDialog flightModeDialog;
    private RadioGroup resolutionGroup;
    private MotionView motionView;
    private boolean photoRequested;
    private RadioGroup frameRateGroup;
    private RadioGroup cameraGroup;
    private ScreenRecorder screenRecorder;
    private MultiRadioGroup controlModeGroup;
    private IjkVideoView videoView;
    private boolean screenRecording;
    private MultiRadioGroup displayGroup;
    private int recordSeconds;
    private MediaSurface playerController;
    private MultiRadioGroup optionGroup;
    private RadioButton lowSpeedButton;
    private ImageButton playButton;
    private RadioButton midSpeedButton;
    private boolean stickControlEnabled;
    private RadioButton highSpeedButton;
    private ProgressBar loadingBar;
    private RadioButton leftHandButton;
    private ImageView recordIndicator;
    private RadioButton rightHandButton;
    private TextView recTimeText;
    private RadioButton defaultSettingButton;
    private boolean controlsLocked;
    private PowerManager.WakeLock wakeLock;
    private RealtimeStream realtimeStream;
    private FlightController flightController;
    private DeviceReceiver deviceReceiver;
    private boolean fragmentVisible;
    private DeviceEventHub deviceEventHub;
    private CaliMagDialog caliMagDialog;
    private TextView speedText;
    private LocalRecorder mRecorder;
    private ViewPager viewPager;
    private PagerTabStrip tabStrip;
    private StreamHandler streamHandler;
    private TextView scaleText;
    private ImageView signalImage;
    private boolean rtspMode;
    private TextView altitudeText;
    private ImageView batteryImage;
    private boolean streamOpening;
    private SwitchButton switchButton;
    private TextView distanceText;
    private boolean rtspStarting;
    private SeekBar countdownBar;
    TextView countdownLabel;
    TextView countdownLabelB;
    private int currentMode = 1;
    private int cameraType = 0;
    private int elapsedSeconds = 0;
    private float elapsedTime = 0.0F;
    private float currentZoom = 1.0F;
    float zoomLevel = 1.0F;
    private float baseRotation = 0.0F;
    private float startRotation = 0.0F;
    float pivotX = 0.0F;
    float pivotY = 0.0F;
    private boolean transformReset = false;
    private boolean filterDialogShown = false;
    private int filterIndex = 0;
    public int countdownMillis = 0;
    boolean mixMusic = false;
    List<FileInfo> panoramaFiles = new LinkedList<>();
    private int frameRate = 25;

    /**
     * Countdown shown while a song-backed recording runs. The bar and labels are in whole seconds.
     */
    private class TimeClass extends CountDownTimer {
        public TimeClass(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            VideoFragment.this.countdownBar.setVisibility(8);
            VideoFragment.this.countdownLabel.setVisibility(8);
            VideoFragment.this.countdownLabelB.setVisibility(8);
            if (VideoFragment.this.recordingActive) {
                // Removing first keeps at most one pending 2560 message, even if onFinish fires
                // again within 100 ms.
                VideoFragment.this.messageHandler.removeMessages(2560);
                VideoFragment.this.messageHandler.sendEmptyMessageDelayed(2560, 100L);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            VideoFragment fragment = VideoFragment.this;
            // Progress is elapsed milliseconds converted to whole seconds. For example,
            // countdownMillis 30000 and millisUntilFinished 27400 give 2600 ms, which rounds to 3
            // s on both the bar and the label.
            int progress = fragment.countdownMillis - (int) millisUntilFinished;
            SeekBar bar = fragment.countdownBar;
            float seconds = progress / 1000.0F;
            bar.setProgress(Math.round(seconds));
            String timeStr = TimeFormatter.formatSeconds(Math.round(seconds));
            VideoFragment.this.countdownLabelB.setText("" + timeStr);
        }
    }

    /**
     * A null player or stream counts as inactive. RTSP mode checks the video view, and otherwise
     * the realtime stream.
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

    private void openStream() {
        startStreamHandler();
        playButton.setVisibility(8);
        loadingBar.setVisibility(0);
        // The RTSP path returns before the "already playing" check, so calling this again restarts
        // playback. rtspStarting is cleared as soon as play is requested, not when frames arrive.
        if (rtspMode) {
            playRtsp(AppUtil.getRtspUrl());
            rtspStarting = false;
            return;
        }
        if (isStreamActive()) {
            Logger.e(tag, "It is playing, please stop it first.");
            return;
        }
        int format = AppUtil.getStreamFormat();
        int cameraIndex = application.getDeviceSettings().getCameraType();
        int[] resolution = AppUtil.getResolution(AppUtil.getResolutionLevel());
        Logger.i(tag, new StringBuilder().append("ConnectdDevice- open rts........... front? ").append(cameraIndex)
                .append(", h264? ").append(format == 1).toString());
        CameraController.getInstance().tryToOpenRTStream(cameraIndex, format, resolution[0], resolution[1],
                resolveStreamMode(cameraIndex), new SendResponse() {
                    @Override
                    public void onResponse(Integer integer) {
                        // A response of 1 means the open request was sent. Any other value is only
                        // logged, and the loading bar stays visible.
                        if (integer.intValue() != 1) {
                            Logger.e(VideoFragment.this.tag, "Send failed!!!");
                        }
                    }
                });
    }

    /**
     * One receiver instance is reused, so unregistering it removes all the actions added below.
     */
    private void registerDeviceReceiver() {
        if (deviceReceiver == null) {
            deviceReceiver = new DeviceReceiver();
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
        MainApplication.getInstance().registerReceiver(deviceReceiver, filter);
    }

    private void deletePanoramaFiles() {
        new LinkedList<>();
        File file = new File(StoragePaths.panoDir);
        // A missing directory is a no-op. Only files whose names contain "pano_num" are removed.
        if (file.exists()) {
            for (File child : file.listFiles()) {
                if (child.getName().contains("pano_num")) {
                    child.delete();
                }
            }
        }
    }

    private void requestFileMsgText() {
        Logger.d(tag, "-requestFileMsgText-isSdcardExist=" + application.isSdcardExist());
        // Media files are requested only when an SD card is reported. cameraType is refreshed from
        // device settings first.
        if (application.isSdcardExist()) {
            cameraType = application.getDeviceSettings().getCameraType();
            Logger.d(tag, "-requestFileMsgText- CameraType : " + cameraType);
            CameraController.getInstance().tryToRequestMediaFiles(cameraType, new SendResponse() {
                @Override
                public void onResponse(Integer integer) {
                    if (integer.intValue() != 1) {
                        Logger.e(VideoFragment.this.tag, "Send failed");
                    }
                }
            });
        }
    }

    /**
     * Rotation, pivot state, scale and zoom are all returned to identity, and the zoom label to
     * 1.0x.
     */
    private void resetVideoTransform() {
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
        // With linkMode 2 a capture is allowed even when no stream is active. Otherwise the user
        // is told to open the stream, unless an open is already in progress.
        if (!isStreamActive() && application.linkMode != 2) {
            if (!streamOpening && !rtspStarting) {
                ToastUtil.showToast(getString(com.lanvaria.gpskai.R.string.open_rts_tip));
            }
        } else {
            if (rtspMode) {
                ToastUtil.showLeftTopToast(getString(com.lanvaria.gpskai.R.string.not_supported_in_rtsp_mode));
                return;
            }
            // Only unfiltered captures outside linkMode 2 go through startPhotoCapture. Any other
            // case grabs the frame from the video view so the applied filter is included.
            if (filterIndex == 0 && application.linkMode != 2) {
                startPhotoCapture(false);
            } else {
                photoRequested = true;
                resetPendingAction();
                videoView.takePicture();
            }
            // Runs only when a capture was actually started.
            ControlStateManager.getInstance().reset();
        }
    }

    private void loadTrimPositions() {
        SharedPreferences preferences = PrefsUtil.getPreferences(getContext());
        // Saved positions are used only when saving trim is enabled. 128 is the centre default in
        // both branches.
        if (application.isSaveTrimEnabled()) {
            Logger.i(tag, "trim1 = " + preferences.getInt("trim1", 128));
            Logger.i(tag, "trim2 = " + preferences.getInt("trim2", 128));
            Logger.i(tag, "trim3 = " + preferences.getInt("trim4", 128));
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
        // Stores the display rotation, a value from 0 to 3.
        currentMode = ((WindowManager) getActivity().getSystemService("window")).getDefaultDisplay().getRotation();
        // Turning stick control off greys out the motion view and re-initialises it. Turning it on
        // recentres the active stick, and the flight controller's X/Y, at 128.
        if (stickControlEnabled) {
            motionView.setGrayFlagr(true);
            stickControlEnabled = false;
            initMotionView();
            manualView.setMotionModeN(true);
        } else {
            stickControlEnabled = true;
            // 128 is the stick center position
            if (application.isLeftHandMode()) {
                manualView.setLeftRudderPoint(new Point(128, 128));
            } else {
                manualView.setRightRudderPoint(new Point(128, 128));
            }
            flightController.setStickX(128);
            flightController.setStickY(128);
            resetTrimViews();
        }
    }

    private void showCaliMagDialog() {
        // A single dialog instance is reused, and it is not shown again while already showing.
        if (caliMagDialog == null) {
            caliMagDialog = CaliMagDialog.newInstance();
        }
        if (!caliMagDialog.isShowing()) {
            caliMagDialog.show(getActivity().getSupportFragmentManager(), "calibration");
        }
    }

    private void showFilterDialog() {
        // Filters exist only when recording through the surface, so the dialog is skipped
        // otherwise.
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
        if (flightModeDialog == null) {
            flightModeDialog = new OptionDialog(getActivity(), new OptionDialog.OnOptionSelectedListener() {
                @Override
                public void onSelected(int index, int value) {
                    ControlStateManager.getInstance().setState(2);
                    // Only indexes 0, 1 and 2 change the fly mode. Control state is set to 2 for
                    // any selection, including unmatched indexes.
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
        // Resetting to -1 on every show means no option appears preselected.
        flightModeDialog.setSelectedIndex(-1);
        flightModeDialog.showOptions(2, getString(com.lanvaria.gpskai.R.string.althold),
                getString(com.lanvaria.gpskai.R.string.gps_gps_mode),
                getString(com.lanvaria.gpskai.R.string.change_hold_mode),
                getString(com.lanvaria.gpskai.R.string.gps_control));
    }

    private void onRecordingStarted() {
        PowerManager.WakeLock wakeLock = this.wakeLock;
        if (wakeLock != null) {
            // The timeout is in milliseconds: 216000 ms is 3.6 minutes. After that the lock
            // releases itself even if recording continues.
            wakeLock.acquire(216000L);
        }
        recordIndicator.setVisibility(0);
        recTimeText.setVisibility(0);
        messageHandler.post(timerTask);
        if (mixMusic) {
            // Bar values are seconds, matching onTick. A 185000 ms song gives a max of 185.
            countdownBar.setMax(currentSong.getDuration() / 1000);
            // The label shows the total countdown length, while countdownLabelB counts up from
            // 00:00.
            String duration = TimeFormatter.formatSeconds(countdownMillis / 1000);
            countdownLabel.setText("" + duration);
            countdownLabelB.setText("00:00");
            countdownBar.setProgress(0);
            startTimerCount();
            MusicPlayer.getInstance().play(getActivity(), currentSong.url);
        }
    }

    private void startStreamHandler() {
        StreamHandler handler = this.streamHandler;
        // The current realtimeStream is attached before start. An already-running handler is left
        // untouched.
        if (handler != null && !handler.isRunning()) {
            this.streamHandler.setStream(realtimeStream);
            this.streamHandler.start();
        }
    }

    private void startLocalRecord() {
        // The recorder's listener must be registered on the stream before start(), or the recorder
        // receives no frames.
        LocalRecorder recorder = mRecorder = RecorderManager.getRecorder(realtimeStream);
        realtimeStream.registerStreamListener(recorder.getRecordListener());
        mRecorder.setOnRecordStateListener(new RecordStateListener() {
            @Override
            public void onStart() {
                VideoFragment.this.onRecordingStarted();
            }

            @Override
            public void onError(String error) {
                if (!TextUtils.isEmpty(error)) {
                    Logger.e(VideoFragment.this.tag, "Record error:" + error);
                } else {
                    // An empty error message is replaced so the toast is never blank.
                    error = "ERROR";
                }
                // checkSelfPermission returns 0 when the permission is granted. For any other
                // value, the storage-permission hint is appended to the message.
                ToastUtil.showToast(ContextCompat.checkSelfPermission(VideoFragment.this.application,
                        "android.permission.WRITE_EXTERNAL_STORAGE") != 0
                        ? error + "--"
                        + VideoFragment.this.getString(com.lanvaria.gpskai.R.string.request_sdcard_permission) : error);
                // A failed local recording also stops streaming.
                VideoFragment.this.stopStreaming();
            }

            @Override
            public void onStop() {
                Logger.i(VideoFragment.this.tag, "LocalRecord: onStop");
                VideoFragment.this.resetRecordingState();
            }

            @Override
            public void onCompletion(String path) {
                Logger.i(VideoFragment.this.tag, "LocalRecord: onCompletion- " + path);
                // The 500 ms delay runs the completion work on the message handler rather than
                // inside the recorder callback.
                VideoFragment.this.messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Here the recorder reports only a file name, so recordDir is prefixed.
                        // The media-surface callback in startMediaRecord already receives a full
                        // path.
                        VideoFragment.this.lastRecordPath = StoragePaths.recordDir + File.separator + path;
                        VideoFragment fragment = VideoFragment.this;
                        // When music is being mixed into a song file, sharing is left to message
                        // 2584, sent after 1 s. Otherwise the file is shared at once as video/mp4.
                        if (fragment.mixMusic) {
                            Song song = fragment.currentSong;
                            if (song != null && song.getPath() != null) {
                                VideoFragment.this.messageHandler.removeMessages(2584);
                                VideoFragment.this.messageHandler.sendEmptyMessageDelayed(2584, 1000L);
                                return;
                            }
                        }
                        FileShareUtil.shareFile(VideoFragment.this.application.getApplicationContext(),
                                new File(VideoFragment.this.lastRecordPath), "video/mp4");
                    }
                }, 500L);
            }
        });
        mRecorder.start();
        LocalRecording.INSTANCE.setState(new ActiveRecordingState());
    }

    private void startRecording() {
        prepareRecordingUi();
        // In the surface-record path the video view records, so recordingActive is set here. In
        // the local path the recorder itself is started instead.
        if (MainApplication.useSurfaceRecord) {
            resetPendingAction();
            recordingActive = true;
            recordSeconds = 0;
            videoView.setRecordState(true);
            onRecordingStarted();
        } else {
            startLocalRecord();
            onRecordingStarted();
        }
    }

    private void startMediaRecord() {
        if (playerController == null) {
            (playerController = new MediaSurface(getContext())).setRecordCallback(new RecordCallback() {
                @Override
                public void onError() {
                    // The toast is shown from the UI thread because this callback is not
                    // guaranteed to run on it.
                    VideoFragment.this.getActivity().runOnUiThread(() -> {
                        String tip = VideoFragment.this.getString(com.lanvaria.gpskai.R.string.record_fail);
                        ToastUtil.showToast(ContextCompat.checkSelfPermission(VideoFragment.this.application,
                                "android.permission.WRITE_EXTERNAL_STORAGE") != 0
                                ? tip + "--"
                                + VideoFragment.this.getString(com.lanvaria.gpskai.R.string.request_sdcard_permission)
                                : tip);
                    });
                }

                @Override
                public void onCompletion(String path) {
                    VideoFragment fragment = VideoFragment.this;
                    if (fragment.mixMusic) {
                        Song song = fragment.currentSong;
                        if (song != null && song.getPath() != null) {
                            VideoFragment current = VideoFragment.this;
                            current.lastRecordPath = path;
                            current.messageHandler.removeMessages(2584);
                            VideoFragment.this.messageHandler.sendEmptyMessageDelayed(2584, 1000L);
                            return;
                        }
                    }
                    FileShareUtil.shareFile(VideoFragment.this.application.getApplicationContext(), new File(path),
                            "video/mp4");
                }
            });
        }
        MediaSurface surface = playerController;
        // Starting while already recording does nothing, so lastRecordPath keeps the file in
        // progress.
        if (surface != null && !surface.isRecording()) {
            recordingActive = true;
            recordSeconds = 0;
            // The millisecond timestamp keeps file names distinct between recordings.
            String path = lastRecordPath = StoragePaths.recordDir + "/REC_t" + System.currentTimeMillis() + ".mp4";
            Logger.i(tag, "startRecording-videoWidthSave= " + application.videoWidthSave + " ,videoHeightSave= "
                    + application.videoHeightSave);
            MediaSurface recorder = playerController;
            MainApplication app = application;
            recorder.startRecording(app.videoWidthSave, app.videoHeightSave, 12441600, path, frameRate);
            onRecordingStarted();
        }
    }

    private void startTimerCount() {
        if (timer == null) {
            // The timer is created only once, so its length is the countdownMillis of the first
            // call. Later calls restart the same timer, but onTick still reads the current
            // countdownMillis.
            timer = new TimeClass(countdownMillis, 1000L);
        }
        countdownBar.setVisibility(0);
        countdownLabel.setVisibility(0);
        countdownLabelB.setVisibility(0);
        elapsedSeconds = 0;
        elapsedTime = 0.0F;
        timer.start();
    }

    private void stopStreamHandler() {
        StreamHandler handler = this.streamHandler;
        // Stops only a running handler, so repeated calls are harmless.
        if (handler != null && handler.isRunning()) {
            this.streamHandler.stop();
        }
    }

    private void stopScreenRecord() {
        // Does nothing unless a screen recording is running. The video view's record state falls
        // back to recordingActive.
        if (screenRecording) {
            videoView.setRecordState(recordingActive);
            screenRecorder.stop();
            screenRecording = false;
            if (mixMusic) {
                Song song = currentSong;
                if (song != null && song.getPath() != null) {
                    messageHandler.removeMessages(2584);
                    messageHandler.sendEmptyMessageDelayed(2584, 1000L);
                    return;
                }
            }
            FileShareUtil.shareFile(application.getApplicationContext(), new File(lastRecordPath), "video/mp4");
        }
    }

    private void stopMediaRecord() {
        MediaSurface surface = playerController;
        // Recording is stopped before the controller is released.
        if (surface != null) {
            surface.stopRecording();
        }
        recordingActive = false;
        MediaSurface current = playerController;
        if (current != null) {
            current.release();
        }
    }

    /**
     * Clears the shot count, collected files and panorama views, and resets the OpenCV state for a
     * fresh panorama.
     */
    private void resetPanorama() {
        panoramaShotCount = 0;
        panoramaStarted = false;
        panoramaFiles.clear();
        deviceMediaRecycler.setVisibility(8);
        emptyHintText.setVisibility(8);
        OpenCvHelper.reset();
    }
}
