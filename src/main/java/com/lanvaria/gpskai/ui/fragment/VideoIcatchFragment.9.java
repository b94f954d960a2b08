package com.lanvaria.gpskai.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerTabStrip;

import codec.recorder.api.RecordCallback;
import codec.recorder.api.control.StopController;

import com.icatchtek.pancam.customer.ICatchPancamConfig;
import com.icatchtek.reliant.customer.type.ICatchStreamParam;
import com.icatchtek.reliant.customer.type.ICatchVideoFormat;
import com.lanvaria.core.camera.control.CameraController;
import com.lanvaria.core.camera.control.CameraSession;
import com.lanvaria.core.camera.control.ConnectionController;
import com.lanvaria.core.camera.control.StreamInfo;
import com.lanvaria.core.camera.device.CameraDevice;
import com.lanvaria.core.camera.setting.config.MediaConstants;
import com.lanvaria.core.event.DeviceEventHub;
import com.lanvaria.core.listener.ResultCallback;
import com.lanvaria.core.config.BaseProtocol;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.FileInfo;
import com.lanvaria.gpskai.bean.Song;
import com.lanvaria.gpskai.icatch.Function.streaming.StreamingHelper;
import com.lanvaria.gpskai.icatch.data.type.Tristate;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.dialog.CaliMagDialog;
import com.lanvaria.gpskai.ui.dialog.FilterDialog;
import com.lanvaria.gpskai.ui.dialog.OptionDialog;
import com.lanvaria.gpskai.ui.widget.GestureListenerView;
import com.lanvaria.gpskai.ui.widget.MultiRadioGroup;
import com.lanvaria.gpskai.ui.widget.SwitchButton;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.media.MediaSurface;
import com.lanvaria.gpskai.ui.widget.rxcontrol.ManualView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MicroTrimView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MotionView;
import com.lanvaria.gpskai.util.ControlStateManager;
import com.lanvaria.gpskai.util.FileShareUtil;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.PrefsUtil;
import com.lanvaria.gpskai.util.StoragePaths;
import com.lanvaria.gpskai.util.TimeFormatter;
import com.lanvaria.gpskai.util.ToastUtil;
import com.lanvaria.gpskai.util.mix.MediaScanner;
import com.lanvaria.gpskai.util.mix.MusicMixer;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class VideoIcatchFragment extends BaseFragment implements View.OnClickListener, DeviceEventHub.DeviceEventListener, MusicMixer.MixListener {

    // 参数信息
    private TextView sizeText;
    // 相机控制
    CameraSession cameraControl;
    // 文件管理
    RecyclerView fileRecyclerView;
    private CameraController cameraModeControl;
    private TextView durationText;
    private TextView bitrateText;
    private TextView emptyHintText;
    // 微调
    private MicroTrimView trim1View;
    private TextView lonText;
    private MicroTrimView trim2View;
    private SeekBar limitDistanceSeek;
    private MicroTrimView microTrimView;
    private MicroTrimView trim4View;
    private SeekBar firstDistanceSeekBar;
    private CaliMagDialog caliMagDialog;
    private SeekBar contrastSeekBar;
    private SeekBar exposureSeekBar;
    private SeekBar brightnessSeekBar;
    private SeekBar pvEvSeek;
    private int previewMode;
    private RadioGroup rockerModeGroup;//拨杆飞行模式
    private RadioGroup handModeGroup;
    private ManualView manualView;// 控制底
    private RadioGroup followModeGroup;
    private MotionView motionView;
    private IjkVideoView videoView; // 包含Ijkplayer播放类
    private RadioGroup modeGroup;
    private RadioGroup settingGroup;
    private MultiRadioGroup multiRadioGroup;
    private MultiRadioGroup multiRadioGroup2;
    private MultiRadioGroup multiModeGroup;
    private ImageView playIcon;//音乐图标
    private RadioButton radioButton;
    private RadioButton radioButton2;
    // 飞行模式
    private boolean motionModeActive;
    private RadioButton cloudyRadio;
    private ActionBroadcastReceiver fileUpdateReceiver;
    GestureListenerView alertPanel;
    private RadioButton autoLightRadio;
    private RadioButton leftModeBtn;
    private RadioButton radioButton5;
    private TextView playTimeText;//播放时间
    private SeekBar countdownBar;// 进度条
    private RadioButton radioButton6;
    TextView countdownLabel;
    private boolean isImperialUnits;//是否开启计量单位
    private boolean isCameraConnected;
    TextView countdownValue;
    private View rootView;//根布局
    private boolean isRecording;
    private boolean isSwitchingCamera;
    private RecordCountdownTimer progressTimer;
    private BaseProtocol droneController;// 无人机控制
    private TextView altitudeText;
    Song currentSong;
    private boolean autoRotate;
    private TextView distanceText;
    private TextView distanceTextI;
    String currentFilePath;
    boolean captureRequested;
    int panoramaCount;
    private PagerTabStrip pagerTabStrip;
    private View overlayView2;
    private TextView zoomText;
    private SwitchButton switchButton1;
    private TextView batteryText;
    private OptionDialog holdModeDialog;
    private boolean isRecording1;//是否正在录像中
    private boolean isSnapshotRequested;
    ImageView backgroundCtrlView;
    private boolean captureEnabled;
    private MediaSurface recorder;//mp4的音频视频在recorder中处理
    SwitchButton recordSwitch;
    private TextView countdownBarText;
    private StopController recordHelper;
    private CameraDevice cameraConnection;
    private boolean isRecorderStarted;
    private StreamingHelper streamingController;
    private int frameCount;
    private ConnectionController cameraStreamSource;
    private int mode = 1;//设备界面方向
    private int videoWidth = 1280;//视频宽高
    private int videoHeight = 720;
    private boolean isRtspMode = false;
    private Runnable progressRunnable;
    private int elapsedSeconds;
    private float progressOffset;//进度条按下的进度
    private float zoomLevel; // 缩放倍数
    private float cropHeight;// 视频裁剪比
    private float panOriginX;// 旋转原点坐标
    private float panOriginY;
    private float cropOffsetX;//up down 翻转偏移
    private float cropOffsetYFlipped;
    private boolean isFlipped;//反转
    private boolean isFilterChanged;// 滤镜
    private int filterIndex;
    public int countdownDuration;
    boolean filterMode;
    List<FileInfo> fileList;
    private int fpsCount;
    private boolean hasInitSurface;
    private int bitrateIndex;

    /**
     * Reads the flag directly, so cameraConnection must be non-null before this is called.
     */
    private boolean isPreviewing() {
        return cameraConnection.isStreamOn;
    }

    // 注册广播
    private void registerActionReceiver() {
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
        List<String> list = new LinkedList<String>();
        File file = new File(StoragePaths.panoramaDir);
        if (file.exists()) {
            File[] file2 = file.listFiles();
            for (int i = 0; i < file2.length; i++) {
                String fileName = file2[i].getName();
                // Only files whose names contain "pano_num" are deleted; other files in the folder
                // stay.
                if (fileName.contains("pano_num")) {
                    file2[i].delete();
                }
            }
        }

    }

    /**
     * Returns the view to rotation 0, scale 1 and zoom 1.0x, clears the pan and crop offsets and
     * marks the view as flipped.
     */
    private void resetVideoTransform() {
        videoView.setRotation(0);//旋转
        videoView.setFlip(0, 1, 0, 0);//翻转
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
        if (isPreviewing()) {
            // Snapshots are refused in RTSP mode even while streaming.
            if (isRtspMode) {
                ToastUtil.showShort(getString(R.string.not_supported_in_rtsp_mode));
                return;
            }
            // The flag is set before the listener and snapshot calls so it is already true when
            // the snapshot result arrives.
            isSnapshotRequested = true;
            setupVideoListener();
            videoView.takeSnapshot();
            ControlStateManager.getInstance().notifyCapture();
        } else {
            // The hint is shown only when neither connected nor switching cameras. During a switch
            // the request is only logged.
            if (!isCameraConnected && !isSwitchingCamera) {
                ToastUtil.showLong(getString(R.string.open_rts_tip));
            } else {
                Logger.debug(TAG, "photo===");
            }
        }
    }

    private void enableCapture() {
        captureEnabled = true;
    }

    private void refreshRecordSwitch() {
        int state = cameraControl.getCurrentPropertyValue(55076);
        List<Integer> list = cameraControl.getSupportedPropertyValues(55076);
        // The switch is disabled when property 55076 offers fewer than two values (null, empty or
        // one). This method never enables it again.
        if (list != null && list.size() > 1) {
        } else {
          if(recordSwitch!=null){
              recordSwitch.setEnabled(false);
          }
        }
        boolean bool = false;
        // Any nonzero value of the property counts as on.
        if (state != 0) {
            bool = true;
        }
      if(recordSwitch!=null){
          recordSwitch.setChecked(bool);
      }
    }

    private void loadTrimPositions() {
        SharedPreferences sp = PrefsUtil.get(getContext());
        if (application.isTrimSaved()) {
            Logger.debug(TAG, "trim1 = " + sp.getInt("trim1", 128));
            Logger.debug(TAG, "trim2 = " + sp.getInt("trim2", 128));
            Logger.debug(TAG, "trim3 = " + sp.getInt("trim4", 128));

            // 128 is the position used when nothing is saved. Both microTrimView and trim4View are
            // restored from the "trim4" key.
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
        // The display rotation is stored in mode on every toggle, before the state changes.
        mode = ((WindowManager) getActivity()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        if (motionModeActive) {
            motionView.setGrayFlagr(true);
            motionModeActive = false;
            exitMotionMode();
            manualView.setMotionModeN(true);
        } else {
            motionModeActive = true;
            // Entering motion mode resets only the stick on the active hand's side to (128, 128).
            // Roll and pitch are sent as 128 too, so motion control starts from the same value on
            // screen and on the drone.
            if (application.isLeftHandMode()) {
                manualView.setLeftRudderPoint(new Point(128, 128));
            } else {
                manualView.setRightRudderPoint(new Point(128, 128));
            }
            droneController.setRoll(128);
            droneController.setPitch(128);
            resetMotionState();
        }
    }

    private void showCalibrationDialog() {
        if (caliMagDialog == null) {
            caliMagDialog = CaliMagDialog.newInstance();
        }
        // The dialog is created once and shown only when not already showing, so repeated calls do
        // not stack it.
        if (false== caliMagDialog.isShowing()) {
            caliMagDialog.show(getActivity().getSupportFragmentManager(), "calibration");
        }
    }

    private void showFilterDialog() {
        if (MainApplication.filterEnabled) {
            // The flag flips every time the dialog opens, whether or not a filter is then chosen.
            isFilterChanged = !isFilterChanged;
            new FilterDialog(getActivity(), filterIndex, new ResultCallback() {
                @Override
                public void onResult(Object obejct) {
                    // The callback result must be an Integer; anything else fails the cast.
                    filterIndex = (int) obejct;
                    int fliter = filterIndex;
                    videoView.setFilter(filterIndex);
                }
            }).show();
        }

    }

    private void showHoldModeDialog() {
        if (holdModeDialog == null) {
            holdModeDialog = new OptionDialog(getActivity(), new OptionDialog.OptionListener() {
                @Override
                public void onSelected(int position, int value) {
                    // State 2 is set for every selection. Positions 0, 1 and 2 map to flight modes
                    // 2, 4 and 1, and other positions change no mode.
                    ControlStateManager.getInstance().setState(2);
                    if (0 == position) {//定高
                        droneController.setFlightMode((byte) 2);
                    } else if (1 == position) {//定点GPS
                        droneController.setFlightMode((byte) 4);
                    } else if (2 == position) {//GPS
                        droneController.setFlightMode((byte) 1);
                    }
                }
            }, -1);
        }

        // The selection is cleared each time so the reused dialog does not show the last choice.
        holdModeDialog.setSelectedIndex(-1);
        holdModeDialog.show(2,
                getString(R.string.althold),
                getString(R.string.gps_gps_mode),
                getString(R.string.change_hold_mode),
                getString(R.string.gps_control));
    }

    private void showRecordingProgress() {
        playIcon.setVisibility(View.VISIBLE);
        playTimeText.setVisibility(View.VISIBLE);
        messageHandler.post(progressRunnable);
        if(filterMode) {
            // Song duration is in milliseconds and the bar counts seconds: 185000 ms gives a
            // maximum of 185. With filterMode on, currentSong must be non-null.
            countdownBar.setMax(currentSong.getDuration() / 1000);
            // countdownDuration is also in milliseconds; 60000 is formatted from 60 seconds.
            String timeStr = TimeFormatter.formatSeconds(countdownDuration / 1000);
            countdownLabel.setText("" + timeStr);
            countdownValue.setText("00:00");
            countdownBar.setProgress(0);
            startCountdown();
            MediaScanner.getInstance().start(getActivity(), currentSong.uri);
        }

    }

    private void refreshPreviewState() {
        // No-op while disconnected.
        if (cameraConnection == null || !cameraConnection.isConnected()) {
            return;
        }
        // When property 55280 is missing, the preview is stopped only if 55044 is missing as well.
        if (!cameraControl.hasProperty(55280)) {
            if (!cameraControl.hasProperty(55044)) {
                stopPreview();
            }
            // The mode query runs on its own thread so the caller is not blocked. bitrateIndex
            // becomes 1 only when the query returns false.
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

        Logger.debug(TAG,"start startPreview hasInitSurface="+hasInitSurface);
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
            Logger.debug(TAG,"null point");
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
        Logger.debug(TAG,"start startPreview isSupportPreview="+isSupportPreview);
        if (isSupportPreview == false) {
            return;
        }
        setupDetector();

        if (MediaConstants.dumpTransportStream) {
            // 创建
            String dumpPath = Environment.getExternalStorageDirectory().toString() + "/MobileCam/Resoure/Raw/";
            com.lanvaria.gpskai.icatch.utils.file.FileHelper.makeDirs(dumpPath);
            try {
                ICatchPancamConfig.getInstance().enableDumpTransportStream(true, dumpPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A positive cache time below 200 is raised to 200, while 0 or a negative value passes
        // through unchanged; for example 150 becomes 200 and 0 stays 0. The second argument is
        // always 500.
        int maxDelay = cameraControl.getPreviewCacheTime();
        if (maxDelay > 0 && maxDelay < 200) {
            maxDelay = 200;//小于200设置为200
        }
        // On Android 10 (Q) and later the cache time is forced to 0, whatever the camera reported.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            maxDelay = 0;
        }
        Logger.debug(TAG, "setPreviewCacheParam cacheTime:" + maxDelay);
        ICatchPancamConfig.getInstance().setPreviewCacheParam(maxDelay, 500);

        ICatchStreamParam streamParam = buildStreamParam();
        Tristate retValue = Tristate.NORMAL;
        if (MediaConstants.panoramaMode) {
            com.lanvaria.gpskai.icatch.utils.PanoramaConfig.setImageSize(streamParam.getWidth(), streamParam.getHeight());
            retValue = cameraStreamSource.start(streamParam);
            Logger.debug(TAG,"panoramaPreviewPlayback.start");
        } else {
            streamingController.setDisplayView(alertPanel);
            retValue = streamingController.startStream(streamParam, false);
        }

        // On success the size reported by the camera's current video format wins over the one from
        // the streaming helper. This is read from the helper even in panorama mode.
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
        // The preview mode is read whether or not the stream started.
        previewMode = cameraModeControl.getPreviewMode();
        Logger.debug(TAG, "dataHeight= " + videoHeight + " ," + "dataWidth= " + videoWidth);

        // The view's video size comes from the stream info, separately from videoWidth and
        // videoHeight, and is left unchanged when either value is null.
        StreamInfo streamInfo= streamingController.getStreamInfo();
        if(null != streamInfo){
            ICatchVideoFormat videoFomat =streamInfo.getVideoFormat();
            if(null != videoFomat){
                videoView.setVideoSize(videoFomat.getVideoW(), videoFomat.getVideoH());
            }
        }
        videoView.setMode(0);
        videoView.setFilter(filterIndex);
        int framrate = application.getVideoSettings().getFrameRate();
        videoView.setFrameRate(getDefaultProgress(framrate));

        Logger.debug(TAG, "end startPreview retValue="+retValue);
        // View changes are posted to the UI thread. The null check skips them once the fragment
        // has no activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backgroundCtrlView.setImageResource(R.color.black);
                }
            });
        }
    }



    /**
     * The recorder and its callbacks are created once and reused. A call while it is already
     * recording does nothing.
     */
    private void startRecording() {
        if (recorder == null) {
            recorder = new MediaSurface(getContext());
            recorder.setRecordCallback(new RecordCallback() {
                @Override
                public void onError() {
                    getActivity().runOnUiThread(() -> {
                        String str = getString(R.string.record_fail);
                        int hasPermission = ContextCompat.checkSelfPermission(application,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        // The storage permission hint is appended only when WRITE_EXTERNAL_STORAGE
                        // is not granted. Any other cause gets only the generic failure text.
                        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                            str += "--";
                            str += getString(R.string.request_sdcard_permission);
                        }
                        ToastUtil.showLong(str);
                    });
                }
                @Override
                public void onComplete(String path) {
                    if (filterMode && currentSong != null && (currentSong.getPath() != null)) {
                        currentFilePath = path;
                        // Removing message 2584 before re-sending keeps only one delayed message
                        // pending, so several completions within one second lead to a single
                        // handling.
                        messageHandler.removeMessages(2584);
                        messageHandler.sendEmptyMessageDelayed(2584, 1000);
                    } else {
                        FileShareUtil.scanFile(application.getApplicationContext(), new File(path), "video/mp4");
                    }
                }
            });
        }
        if (recorder == null || recorder.isRecording()) {
            return;
        }
        isRecording1 = true;
        frameCount = 0;
        // Each file name carries the current time in milliseconds, giving a name like
        // REC_t<millis>.mp4 so names do not repeat.
        currentFilePath = StoragePaths.videoDir + "/REC_t" + System.currentTimeMillis() + ".mp4";
        Logger.debug(TAG,"startRecording-videoWidthSave= "+application.videoWidthSave+" ," +
                "videoHeightSave= "+application.videoHeightSave);
        // Size comes from the application's saved values, not from the preview's videoWidth and
        // videoHeight.
        recorder.start(application.videoWidthSave,
                application.videoHeightSave, 12441600, currentFilePath,
                fpsCount);
        showRecordingProgress();
    }

    private void startCountdown() {

        // The timer is created only once with the countdownDuration of that moment. Later changes
        // to countdownDuration do not reach the reused timer.
        if (progressTimer == null) {
            progressTimer = new RecordCountdownTimer(countdownDuration, 1000L);
        }
        countdownBar.setVisibility(View.VISIBLE);
        countdownLabel.setVisibility(View.VISIBLE);
        countdownValue.setVisibility(View.VISIBLE);

        // Counters are cleared before starting so a restarted countdown begins at zero.
        elapsedSeconds = 0;
        progressOffset = 0;

        progressTimer.start();
    }

    private void stopPreview() {
        // Does nothing unless both the connection and the streaming helper exist.
        if (cameraConnection != null && streamingController != null) {
            if (MediaConstants.dumpTransportStream) {
                ICatchPancamConfig.getInstance().disableDumpTransportStream(true);
            }
            if (MediaConstants.panoramaMode) {
                if (cameraStreamSource != null
                        && cameraConnection.isStreamOn) {
                    // The stream flag is cleared before the stop call, so code reading isStreamOn
                    // no longer treats the preview as running while it stops.
                    cameraConnection.isStreamOn = false;
                    cameraStreamSource.stop();
                    Logger.debug(TAG,"panoramaPreviewPlayback.stop");
                }
            } else {
                if (cameraConnection.isStreamOn) {
                    cameraConnection.isStreamOn = false;
                    streamingController.stopStream();
                } else if (streamingController.isStreaming()) {
                    streamingController.stopStream();
                }
            }
            videoView.setStreaming(false);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The idle background depends on skin type and, for skin 0, on
                        // ctrlBackground. Any other value leaves the current image in place.
                        if (MainApplication.skinType == 0) {
                            if (MainApplication.ctrlBackground == 0) {
                                backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_0);
                            } else if (MainApplication.ctrlBackground == 1) {
                                backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_1);
                            } else if (MainApplication.ctrlBackground == 2) {
                                backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_2);
                            } else if (MainApplication.ctrlBackground == 3) {
                                backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_3);
                            }
                        } else if (MainApplication.skinType == 1) {
                            backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_xil);

                        } else if (MainApplication.skinType == 2) {
                            backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_csj);

                        } else if (MainApplication.skinType == 3) {
                            backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_kai);

                        }
                    }
                });
            }
        }
    }

    private void stopRecorder() {//停止recorder
        // Does nothing unless the recorder was started, so a second call is harmless.
        if (isRecorderStarted) {
            videoView.setRecordState(isRecording1);
            recordHelper.stop();
            isRecorderStarted = false;
            if (filterMode && currentSong != null && currentSong.getPath() != null) {
                // Same one-second message 2584 as in the recorder's completion callback, so both
                // stop paths handle a filter-mode file the same way.
                messageHandler.removeMessages(2584);
                messageHandler.sendEmptyMessageDelayed(2584, 1000);
            } else {
                FileShareUtil.scanFile(application.getApplicationContext(), new File(currentFilePath), "video/mp4");
            }
        }
    }

    /**
     * isRecording1 is cleared even when no recorder exists.
     */
    private void stopRecording() {
        if (recorder != null) {
            recorder.stop();
        }
        isRecording1 = false;
        if (recorder != null) {
            recorder.release();
        }
    }

    private void resetPanorama() {
        this.panoramaCount = 0;
        this.captureRequested = false;
        // fileList and the list views must already exist.
        this.fileList.clear();
        this.fileRecyclerView.setVisibility(View.GONE);
        this.emptyHintText.setVisibility(View.GONE);
        com.opencv.a.a();
    }
}
