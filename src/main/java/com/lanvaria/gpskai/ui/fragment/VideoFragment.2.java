package com.lanvaria.gpskai.ui.fragment;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.projection.OnSendStateListener;
import com.lanvaria.core.command.callback.CmdCallback;
import com.lanvaria.core.config.BaseProtocol;
import com.lanvaria.core.config.GpsProtocol2;
import com.lanvaria.core.config.HyProtocolHandler;
import com.lanvaria.core.event.DeviceEventHub;
import com.lanvaria.core.storage.FileStore;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.FlightData;
import com.lanvaria.gpskai.bean.Song;
import com.lanvaria.gpskai.device.record.DeviceRecording;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.dialog.CaliMagDialog;
import com.lanvaria.gpskai.ui.dialog.NotifyDialog;
import com.lanvaria.gpskai.ui.widget.MultiRadioGroup;
import com.lanvaria.gpskai.ui.widget.RxMapView;
import com.lanvaria.gpskai.ui.widget.SwitchButton;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.VerticalSeekBar;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.CameraController;
import com.lanvaria.gpskai.util.HandlerUtils;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.ToastUtil;
import com.lanvaria.gpskai.util.mix.MusicMixer;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Preview screen that shows the live video and flight telemetry and turns button, device and timer
 * events into handler messages. Each message is handled in messageHandler.
 */
public class VideoFragment extends BaseFragment implements View.OnClickListener, OnSendStateListener, DeviceEventHub.DeviceEventListener, CmdCallback<CmdInfo>, MusicMixer.MixListener {
    private IjkVideoView videoView;
    private boolean gestureFlag;
    private BaseProtocol flightController;
    private ProgressBar loadingBar;
    private TextView statusText;
    Bitmap snapshotBitmap;

    private SeekBar brightnessBar;
    private SeekBar contrastBar;
    private SeekBar hueBar;
    private View rootView2;

    private ViewPager viewPager;

    private TextView altitudeText2;
    private TextView distanceLabel;
    private TextView speedText;
    private TextView heightText;
    private TextView groundText;
    private TextView labelText;
    private TextView batteryText;
    public double droneLatitude = 0;
    public double droneLongitude = 0;


    private CaliMagDialog caliMagDialog;
    private NotifyDialog notifyDialog;
    private TextView rollText;
    private TextView pitchText;
    private TextView yawText;
    private TextView latText;
    private TextView lonText;
    private TextView heightDebugText;
    private TextView altitudeText3;
    private TextView batteryText2;




    ImageView snapshotView;

    private ImageView previewImage;

    private TextView recordToggle;
    ImageView cameraToggle;
    private boolean recordingActive;
    Song currentSong;


    private RadioGroup modeGroup;
    private RadioGroup recordGroup;
    private RadioGroup cameraGroup;

    private MultiRadioGroup cameraGroup2;
    private int currentMode = 1;
    private FileStore cameraController;

    private RadioButton photoRadio;
    private RadioButton fpvRadio;
    RxMapView mapView;


    ImageView flyButton;
    private boolean isFlying;
    private boolean rtspMode;
    private boolean switchingCamera;
    private boolean intercomOn;
    private boolean projecting;
    private TextView zoomText;
    private float zoomLevel = 1.0f;
    private SwitchButton mainSwitch;
    private LinearLayout followPanel;


    private VerticalSeekBar verticalSeekBar;
    private boolean useFeet;
    private TextView altitudeText;
    private boolean sliderActive;
    ImageView batteryIcon;
    ImageView batteryIcon2;
    private TextView batteryWarning;
    private boolean cardChecking;
    private boolean deviceRecordEnabled;
    private boolean autoLandTriggered;
    private boolean autoLandEnabled;
    private SwitchButton planeBizhangSwitch;
    private boolean cardReady;

    private ImageButton playButton;


    private int retryCount = 0;
    /**
     * Despite its name, this is the delay in milliseconds between progress ticks of message 2592.
     */
    int maxRetries = 40;
    private float touchStartY = 0f;










    /**
     * Messages are handled on the thread this handler was created on. Returning false lets the
     * handler's own handleMessage run too, and a delayed message arriving after the fragment is
     * detached is dropped by the activity check.
     */
    final Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if(getActivity() == null){
                return false;
            }
            switch (msg.what) {
                case 2560: {
                    // Telemetry recording and auto-recording start before the preview checks, so
                    // the breaks below only skip the streaming toggle.
                    device.telemetryRecorder.start();

                    if(MainApplication.getInstance().isAutoRecordEnabled()){
                        if(deviceRecordEnabled){
                            DeviceRecording.INSTANCE.startRecording(device);
                        }
                    }

                    if(((MainActivity)getActivity()).isPreviewActive() ) {
                        if (!(isPlaying()||device.streamMode == 2)) {
                            ToastUtil.show(getString(R.string.open_rts_tip));
                            break;
                        }
                        if (rtspMode) {
                            ToastUtil.showWarning(getString(R.string.not_supported_in_rtsp_mode));
                            break;
                        }
                        // Presses within 500 ms of the last one are refused with a wait message
                        // instead of toggling.
                        if (!AppUtil.isFastClick(500)) {
                            Logger.warn(tag, "---is playing " + isPlaying());
                            if (recordingActive) {
                                stopStreaming();
                            } else {
                                startStreaming();
                            }
                        } else {
                            ToastUtil.show(getString(R.string.dialod_wait));
                        }
                    }
                    break;
                }
                case 2561: {
                    device.telemetryRecorder.stop();
                    MainApplication.getInstance().isAutoRecordEnabled();
                    if(((MainActivity)getActivity()).isPreviewActive() ){
                        handleStop();
                    }
                    break;
                }
                case 2562: {
                    capture();
                    break;
                }
                case 2568: {
                    // The flag blocks a second switch while one is in progress. The index only
                    // flips between 0 and 1, and any other value becomes 1 after two switches.
                    if (!switchingCamera) {
                        switchingCamera = true;
                        cardReady = false;
                        stopPreview();
                        int currentCamera = device.getCameraConfig().getCameraIndex();
                        int newCamera = currentCamera == 0 ? 1 : 0;
                        device.getCameraConfig().setCameraIndex(newCamera);
                        // RTSP restarts the stream itself, so the dialog can close after 500 ms.
                        // Otherwise it waits up to 15 s for the camera change.
                        if (rtspMode) {
                            restartRtspStream();
                            messageHandler.postDelayed(dismissDialogRunnable, 500);
                        } else {
                            messageHandler.postDelayed(dismissDialogRunnable, 15000);
                        }
                    } else {
                        Logger.debug(tag, "MSG_CAMERA_SWITCH: isSwitchCamera is true");
                    }
                    break;
                }
                case 2563: {
                    Logger.debug(tag, "MSG_PROJECTION_CONTROL:  isProjection=" + projecting);
                    // Requests the opposite of the current projection state at 480x272 and 30.
                    CameraController.getInstance().tryToStreamingPush(!projecting, 480, 272,30, new SendResponse(){

                        @Override
                        public void onResponse(Integer resultCode) {
                            // Any result other than 1 is only logged, and the projecting flag is
                            // not changed here.
                            if(resultCode != 1){
                                Logger.warn(tag, "send failed!!!");
                            }
                        }
                    });
                    break;
                }
                case 2564: {
                    if (rtspMode) {
                        ToastUtil.showWarning(getString(R.string.not_supported_in_rtsp_mode));
                        break;
                    }
                    // Toggles intercom to the opposite of intercomOn, and the result is ignored.
                    CameraController.getInstance().tryToRTIntercom(!intercomOn,new SendResponse() {
                        @Override
                        public void onResponse(Integer resultCode) {

                        }
                    });
                    break;
                }
                case 2569:{
                    if (snapshotBitmap != null) {
                        snapshotView.setVisibility(View.VISIBLE);
                        snapshotView.setImageBitmap(snapshotBitmap);

                        // 启动一个短暂的延迟任务来隐藏图片
                        messageHandler.removeCallbacks(hideSnapshotTask);
                        messageHandler.postDelayed(hideSnapshotTask, 2000); // 显示 2 秒
                    }
                    break;
                }
                case 2565: {
                    DeviceRecording.INSTANCE.recordOneFile(device);
                    break;
                }
                case 2576: {
                    // The card status is rechecked only once the card is marked ready, which a
                    // camera switch clears.
                    if (cardReady) {
                        cardChecking = false;
                        checkCardStatus(false);
                    }
                    break;
                }
                case 2578: {
                    flightController = ((MainActivity) getActivity()).flightProtocol;

                    FlightData gpsFlightData = flightController.getFlightData();
                    double conversionFactor = 1.0;
                    String unit = "m";
                    // Metres are multiplied by 3.28 and truncated, so a height of 10 m shows
                    // "H:32ft". Yaw is an angle and is never converted.
                    if (useFeet) {
                        conversionFactor = 3.28;
                        unit = "ft";
                    }
                    altitudeText2.setText("A:" + ((int) gpsFlightData.yaw) + "°");
                    speedText.setText("V:" + ((int) (gpsFlightData.speed * conversionFactor)) + unit + "/s");
                    distanceLabel.setText("D:" + ((int) (gpsFlightData.distance * conversionFactor)) + unit);
                    heightText.setText("H:" + ((int) (gpsFlightData.height * conversionFactor)) + unit);
                    labelText.setText("" + ((int) gpsFlightData.gpsSignal));
                    groundText.setText("" + gpsFlightData.magneticField);
                    batteryText.setText("" + gpsFlightData.batteryLevel);
                    rollText.setText("Roll:" + gpsFlightData.roll);
                    pitchText.setText("Pitch:" + gpsFlightData.pitch);
                    yawText.setText("Yaw:" + gpsFlightData.yaw);
                    latText.setText("Lat:" + gpsFlightData.latitude);
                    lonText.setText("Lon:" + gpsFlightData.longitude);
                    heightDebugText.setText("H:" + gpsFlightData.height);
                    altitudeText3.setText("D:" + gpsFlightData.distance);
                    // Bands are [0,100), [100,200), [200,400) and 400 or more. A negative value
                    // leaves the previous icon in place.
                    if(gpsFlightData.magneticField>=0 && gpsFlightData.magneticField<100){
                        batteryIcon.setImageResource(R.mipmap.dici1);
                    }else if(gpsFlightData.magneticField>=100&& gpsFlightData.magneticField<200){
                        batteryIcon.setImageResource(R.mipmap.dici2);
                    }else if(gpsFlightData.magneticField>=200&& gpsFlightData.magneticField<400){
                        batteryIcon.setImageResource(R.mipmap.dici3);
                    }else if(gpsFlightData.magneticField>=400){
                        batteryIcon.setImageResource(R.mipmap.dici4);
                    }

                    //遥控器电压
                    double voltageLevel =  gpsFlightData.remoteBatteryLevel;
                    // These are exact double comparisons, so only the whole values 1 to 4 pick a
                    // level. Anything else, including fractions, shows the grey icon.
                    if(voltageLevel == 4.0){
                        batteryIcon2.setImageResource(R.mipmap.bat_green_4);
                    }else if(voltageLevel == 3.0){
                        batteryIcon2.setImageResource(R.mipmap.bat_green_3);
                    }else if(voltageLevel == 2.0){
                        batteryIcon2.setImageResource(R.mipmap.bat_green_2);
                    }else if(voltageLevel == 1.0){
                        batteryIcon2.setImageResource(R.mipmap.bat_red_1);
                    }else {
                        batteryIcon2.setImageResource(R.mipmap.bat_gray_4);
                    }

                    mapView.updateDronePosition(gpsFlightData.latitude, gpsFlightData.longitude);
                    // Position is read back from the map after the update rather than taken from
                    // the telemetry directly.
                    droneLatitude =  mapView.x;
                    droneLongitude =  mapView.y;
                    if (caliMagDialog != null && caliMagDialog.isShowing()) {
                        caliMagDialog.updateAngles((float) gpsFlightData.yaw, (float) gpsFlightData.roll, (float) gpsFlightData.pitch);
                    }

                    device.telemetryRecorder.setDistance((int) gpsFlightData.distance);
                    device.telemetryRecorder.setHeight((int) gpsFlightData.height);
                    device.telemetryRecorder.setSpeed((int) gpsFlightData.speed);
                    device.telemetryRecorder.setGpsSignal(gpsFlightData.gpsSignal);
                    device.telemetryRecorder.setLatitude(gpsFlightData.latitude);
                    device.telemetryRecorder.setLongitude(gpsFlightData.longitude);

                    // While no zoom command comes in, a hide is queued 700 ms later on every
                    // telemetry update with the label visible. Repeats are harmless because each
                    // one only sets it to GONE.
                    if (gpsFlightData.zoomCommand == 0) {
                        if (zoomText.getVisibility() == View.VISIBLE) {
                            messageHandler.sendEmptyMessageDelayed(2593, 700);
                        }
                    } else if (gpsFlightData.zoomCommand == 1) {
                        zoomText.setVisibility(View.VISIBLE);
                        setZoom(zoomLevel - 0.1f);
                    } else if (gpsFlightData.zoomCommand == 2) {
                        zoomText.setVisibility(View.VISIBLE);
                        setZoom(zoomLevel + 0.1f);
                    }
                    // Clears the zoom command after it is handled, so one command moves the zoom
                    // by exactly one 0.1 step, not one step per repaint.
                    flightController.getFlightData().zoomCommand = 0;
                    break;
                }
                case 2577: {
                    flightController.resetCommands();
                    flightController.resetControls();
                    recordToggle.setSelected(false);
                    cameraToggle.setSelected(false);
                    // The stick reset runs once per request because the flag is cleared right
                    // after.
                    if (((MainActivity) getActivity()).needsStickReset) {
                        flightController.setFunction(0);
                        flightController.setRoll(128);
                        flightController.setPitch(128);
                        ((MainActivity) getActivity()).needsStickReset = false;
                    }
                    break;
                }
                case 2593: {
                    zoomText.setVisibility(View.GONE);
                    break;
                }
                case 2594: {
                    mapView.moveToCurrentLocation();
                    // Re-centres the map every 6 s. Nothing in this case stops the loop.
                    messageHandler.sendEmptyMessageDelayed(2594, 6000);
                    break;
                }
                case 2582: {
                    if (flightController instanceof HyProtocolHandler || flightController instanceof GpsProtocol2) {
                        // 0x32 is 50, the same value the seek bar is reset to when arg1 is 1.
                        // Other protocols ignore this message.
                        flightController.setSliderValue(0x32, 0);
                        if (msg.arg1 == 1) {
                            verticalSeekBar.setProgress(50);
                        }
                        sliderActive = false;
                    }

                    break;
                }
                case 2579: {
                    // The two getCurrentWGS84 calls are separate reads, so a position update
                    // between them could pair the latitude and longitude of different fixes.
                    int latitudeE7 = (int) (mapView.getCurrentWGS84().getLatitude() * 1e7);
                    int longitudeE7 = (int) (mapView.getCurrentWGS84().getLongitude() * 1e7);
                    flightController.sendPhoneLocation(latitudeE7, longitudeE7, 0, 10);
                    messageHandler.sendEmptyMessageDelayed(2579, 200);
                    break;
                }
                case 2583: {
                    if (caliMagDialog != null && caliMagDialog.isShowing()) {
                        caliMagDialog.setProgress(msg.arg1);
                    }
                    break;
                }
                case 2584: {
                    recordVideoWithMusic(currentSong);
                    break;
                }
                case 2585:{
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
                    // One progress step per tick, with maxRetries used as the delay in
                    // milliseconds. 100 ticks of 40 ms fill the bar in about 4 s. The loop stops
                    // early if the dialog is closed, and the count is not reset here.
                    retryCount++;
                    if (notifyDialog != null && notifyDialog.isShowing()) {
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
                    int typeWarning = msg.arg1;
                    // Values 1 to 4 select a warning text. 0 and every unknown value hide the
                    // warning.
                    if (typeWarning == 0) {
                        batteryWarning.setVisibility(View.GONE);
                    } else if (typeWarning == 1) {
                        batteryWarning.setText(R.string.bat_low);
                        batteryWarning.setVisibility(View.VISIBLE);
                    } else if (typeWarning == 2) {
                        batteryWarning.setText(R.string.bat_low1);
                        batteryWarning.setVisibility(View.VISIBLE);
                    } else if (typeWarning == 3) {
                        batteryWarning.setText(R.string.bat_low2);
                        batteryWarning.setVisibility(View.VISIBLE);
                    } else if (typeWarning == 4) {
                        batteryWarning.setText(R.string.bat_low3);
                        batteryWarning.setVisibility(View.VISIBLE);
                    } else {
                        batteryWarning.setVisibility(View.GONE);
                    }
                    break;
                }
                case 2580: {
                    int command = msg.arg1;
                    int flightState = msg.arg2;
                    // arg1 is the command and arg2 its result. Only a result of 1 changes the
                    // button and isFlying, so failures keep the old state.
                    if (command == 1) {
                        if (flightState == 1) {
                            flyButton.setImageResource(R.mipmap.btn_comland);
                            isFlying = true;
                        }
                    } else if (command == 2) {
                        if (flightState == 1) {
                            flyButton.setImageResource(R.mipmap.btn_rising);
                            isFlying = false;
                        }
                    }
                    break;
                }
            }
            return false;
        }
    });

    private final IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {
            Logger.debug(tag, "onPrepared");
            // The play button is hidden only for RTSP with a live connection. In other modes its
            // visibility is left alone.
            if(rtspMode && CameraController.getInstance().isConnected()){
                playButton.setVisibility(View.GONE);
            }
            // The device name, settings refresh and hiding of the loader run 100 ms after
            // preparation instead of straight away.
            HandlerUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateDeviceName();
                    refreshDeviceSettings();
                    loadingBar.setVisibility(View.GONE);
                }
            }, 100);
            updatePreview();

        }
    };
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            // Commands go to port 7080 before the preview opens on 7070. Both are sent only for
            // the one expected device address, while updatePreview always runs.
            String str = addressProvider.getAddress(device);
            if (str.contains("192.168.28.1")) {
                sendCommand(str, 7080);
                openPreview(str, 7070);
            }
            updatePreview();
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            // Passes the new surface size to the player before relayout so the video matches the
            // surface.
            videoView.setVideoSize(width, height);
            videoView.updateLayout();
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {

        }

    };

}
