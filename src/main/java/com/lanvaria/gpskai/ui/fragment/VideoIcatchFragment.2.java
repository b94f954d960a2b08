package com.lanvaria.gpskai.ui.fragment;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;
import com.icatchtek.reliant.customer.type.ICatchFile;
import com.lanvaria.core.camera.control.CameraSession;
import com.lanvaria.core.camera.control.FileOperation;
import com.lanvaria.core.camera.global.data.GlobalInfo;
import com.lanvaria.core.config.BaseProtocol;
import com.lanvaria.core.config.GpsProtocol2;
import com.lanvaria.core.config.HyProtocolHandler;
import com.lanvaria.core.event.DeviceEventHub;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.FlightData;
import com.lanvaria.gpskai.bean.Song;
import com.lanvaria.gpskai.icatch.utils.file.DirectoryUtil;
import com.lanvaria.gpskai.icatch.utils.file.FileSizeUtil;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.dialog.CaliMagDialog;
import com.lanvaria.gpskai.ui.widget.MultiRadioGroup;
import com.lanvaria.gpskai.ui.widget.RxMapView;
import com.lanvaria.gpskai.ui.widget.SwitchButton;
import com.lanvaria.gpskai.ui.widget.rxcontrol.VerticalSeekBar;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.StoragePaths;
import com.lanvaria.gpskai.util.ToastUtil;
import com.lanvaria.gpskai.util.mix.MusicMixer;

import java.io.File;
import java.io.IOException;

public class VideoIcatchFragment extends BaseFragment implements
        View.OnClickListener, DeviceEventHub.DeviceEventListener,
        MusicMixer.MixListener {

    /**
     * These codes share one switch with the numeric codes 2560–2594, so every value must stay
     * distinct; a duplicate case label will not compile.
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
    private static final int SETTING_OPTION_AUTO_DOWNLOAD = 513;

    private static final int MSG_CAMERA_SWITCH = 2569;
    private static final int MSG_MUSIC_REC = 2584;
    private static final int MSG_TOUCH_ACTION = 2585;
    private static final int MSG_FD_ZOOM = 2593;

    CameraSession cameraControl;
    ImageView recordToggleView;
    private TextView infoText;
    private FileOperation fileOperation;
    private LinearLayout bizhangTip;
    private TextView durationText;
    ImageView snapshotView;
    private boolean isPanelVisible;
    private CaliMagDialog caliMagDialog;
    private SeekBar contrastSeekBar;
    private SeekBar brightnessSeekBar;
    RxMapView mapView;
    private RadioGroup handModeGroup;
    private RadioGroup filterRadioGroup;
    private RadioGroup modeRadioGroup;
    private MultiRadioGroup multiModeGroup;
    ImageView flyView;
    private RadioButton leftModeBtn;
    ImageView diciIcon;
    ImageView batIcon;
    private boolean fullScreen;
    private boolean flying;
    private TextView returnHomeView;
    private boolean isActive;
    private boolean isConnected;
    private boolean isMapExpanded;
    private boolean autoRotate;
    private View rootView;
    private boolean isImperialUnits;
    private boolean isSwitchingCamera;
    private BaseProtocol droneController;
    Song currentSong;
    private boolean initialized;
    private TextView batteryWarningText;
    private ImageView conTimeView;
    private TextView angelText;
    private boolean isLandscape;
    private TextView distanceText;
    private TextView ignoreButton;
    private TextView hintText;
    private ViewPager viewPager;
    private TextView heightText;
    private TextView altitudeText;
    private TextView diciText;
    private TextView batText;
    private View overlayView2;
    private TextView zoomText;
    private Bitmap thumbnailBitmap;
    private RadioButton rightModeBtn;
    private TextView subtitleText;
    private TextView rollText;
    private boolean isRecording;
    private TextView pitchText;
    private TextView yawText;
    private TextView latText;
    private VerticalSeekBar verticalSeekBar;
    SwitchButton recordSwitch;
    private TextView lonText;
    private SwitchButton bizhangSwitch2;
    private TextView heightDebugText;
    private TextView altitudeText3;
    private int mode = 1;
    public double droneLatitude = 0.0;
    public double droneLongitude = 0.0;
    private int currentRecordMode = 0;
    private boolean isRtspMode = false;
    private Runnable clearSnapshotTask;
    private float zoomLevel;
    private int bitrateIndex;
    /**
     * The Handler is built without a Looper, so it runs on the thread that creates the fragment.
     * Every view update below depends on messages being delivered through it.
     */
    private final Handler messageHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Delayed and self-repeating messages can arrive after the fragment has detached.
            // Stopping here keeps the casts to MainActivity and the view updates below from
            // running without a host.
            if (getActivity() == null) {
                return false;
            }
            switch (msg.what) {

                case MSG_CAMERA_SWITCH:

                    // Sets the flag once; a second switch request while it is set is only logged.
                    if (!isSwitchingCamera) {
                        isSwitchingCamera = true;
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
                    // msg.obj must be a non-null Boolean; unboxing null throws here on the handler
                    // thread.
                    if ((Boolean) msg.obj) {
                        GlobalInfo.autoDownload = true;
                    } else {
                        GlobalInfo.autoDownload = false;
                    }
                    break;
                case 2560:
                    hostActivity.flightRecorder.markRecord();
                    if (cameraControl != null
                            && cameraControl.isSessionOpen()) {
                        if (isConnected) {
                            triggerCameraRecord();
                        }
                    }
                    // The hosting activity must be a MainActivity; any other host throws
                    // ClassCastException here.
                    if (((MainActivity) getActivity()).isCameraReady()) {
                        if (isStreaming()) {
                            if (isRtspMode == true) {
                                ToastUtil.show(getString(R.string.not_supported_in_rtsp_mode));
                                // This break leaves the whole switch, so nothing after the RTSP
                                // check runs for this message.
                                break;
                            }
                            // Presses within 500 ms of the last one are refused with a wait
                            // notice, so a double tap cannot start and stop recording at once.
                            if (!AppUtil.isFastDouble(500)) {
                                Logger.warn(logTag, "---is playing "
                                        + isStreaming());
                                if (isRecording) {
                                    stopRecording();
                                } else {
                                    startRecording();
                                }
                            } else {
                                ToastUtil.showNotice(getString(R.string.dialod_wait));
                                Logger.info(logTag,
                                        "debug isFastDouble stopLocalRecording dialod_wait");
                            }
                        } else {
                            ToastUtil.showNotice(getString(R.string.open_rts_tip));
                        }
                    }
                    break;
                case 2561:
                    hostActivity.flightRecorder.markPhoto();
                    if (cameraControl != null && cameraControl.isSessionOpen()) {
                        if (isConnected) {
                            if (cameraControl.isPropertySupported(55218)) {
                                int ack2 = cameraControl.getPropertyValue(55218);

                                // Only results 0, 1 and 2 produce a toast; any other value is
                                // ignored.
                                if (ack2 == 0) {
                                    ToastUtil.showRes(R.string.save_fail);
                                } else if (ack2 == 1) {
                                    ToastUtil.showRes(R.string.save_success);
                                } else if (ack2 == 2) {
                                    ToastUtil.showRes(R.string.refuse_takephoto);
                                }
                            }
                        }
                    }

                    if (((MainActivity) getActivity()).isCameraReady()) {
                        // While the map is expanded, the photo key pauses instead of taking a
                        // picture.
                        if (isMapExpanded) {
                            markPaused();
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
                case 2568:
                    // Removing the pending hide first makes repeated snapshots restart the
                    // two-second window, so an earlier hide cannot cut a newer image short.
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

                    // State 2 moves to 1 here. The preview restart runs on a new thread so that
                    // the camera call does not block the handler thread.
                    if (bitrateIndex == 2) {
                        bitrateIndex = 1;
                        ToastUtil.showNotice(getString(R.string.action_processing));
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
                        ToastUtil.showNotice(getString(R.string.capture_completed));
                    }
                    break;

                case EVENT_CAPTURE_START:
                    Logger.info(logTag, "receive EVENT_CAPTURE_START:curAppStateMode="
                            + bitrateIndex);

                    if (bitrateIndex == 6) {
                        ToastUtil.showNotice(getString(R.string.capture_start));
                    }
                    break;

                case EVENT_SD_CARD_FULL:
                    Logger.info(logTag, "receive EVENT_SD_CARD_FULL");
                    //tf卡满回调
                    ToastUtil.showNotice(getString(R.string.dialog_card_full));
                    break;

                case EVENT_CONNECTION_FAILURE:
                    Logger.info(logTag, "IcatchTest receive EVENT_CONNECTION_FAILURE");
                    //连接失败回调
                    break;

                case EVENT_TIME_LAPSE_STOP:
                    Logger.info(logTag, "receive EVENT_TIME_LAPSE_STOP:curAppStateMode="
                            + bitrateIndex);
                    // Time-lapse stop moves state 5 to 7 and state 6 to 8.
                    if (bitrateIndex == 5) {
                        bitrateIndex = 7;
                    } else if (bitrateIndex == 6) {
                        bitrateIndex = 8;
                    }
                    break;
                case EVENT_VIDEO_ON:
                    Logger.info(logTag, "receive EVENT_VIDEO_ON:curAppStateMode ="
                                    + bitrateIndex);

                    // Video on moves state 3 to 4 and state 7 to 5; other states are left
                    // unchanged.
                    if (bitrateIndex == 3) {
                        bitrateIndex = 4;
                    } else if (bitrateIndex == 7) {
                        bitrateIndex = 5;
                    }
                    break;
                case EVENT_VIDEO_OFF:
                    Logger.info(logTag, "receive EVENT_VIDEO_OFF:curAppStateMode="
                                    + bitrateIndex);

                    // Video off reverses the video-on step (4 to 3, 5 to 7) and also ends a local
                    // recording that is still running.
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
                    if (!GlobalInfo.autoDownload) {
                        Logger.debug(logTag, "GlobalInfo.autoDownload == false");
                        break;
                    }
                    final String path;
                    path = StoragePaths.downloadPath;

                    // The folder size is divided by 1024 with integer division, then compared as a
                    // float against the limit times 1024 times 1024. With autoDownloadSizeLimit 2
                    // the threshold is 2,097,152, so downloads stop once the divided size reaches
                    // that value.
                    if (FileSizeUtil.getFolderSize(new File(path)) / 1024L >= GlobalInfo.autoDownloadSizeLimit
                            * 1024.0f * 1024.0f) {
                        Logger.debug(logTag, "can not download because size limit");
                        break;
                    }
                    // msg.obj must be an ICatchFile for this message; any other type throws
                    // ClassCastException before the thread starts.
                    final ICatchFile file = (ICatchFile) msg.obj;

                    // The directory is created on the handler thread before the worker starts, so
                    // each download thread can assume the folder exists.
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
                            // The file name comes from the camera and is joined to the path
                            // unchecked, so it is resolved here on the worker thread before
                            // anything is written. A name that leaves the download folder is
                            // logged and dropped.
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
                    // Controls are disabled only in full screen; otherwise the message has no
                    // effect.
                    if (fullScreen) {
                        isActive = false;
                        setControlsActive(false);
                    }
                    break;

                case 2577:
                    droneController.cancelReturnHome();
                    droneController.cancelAutoMode();
                    returnHomeView.setSelected(false);
                    recordToggleView.setSelected(false);
                    // The flag is cleared after use, so the sticks are reset once per request:
                    // throttle to 0, aileron and elevator to the centre value 128.
                    if (((MainActivity) getActivity()).needResetSticks) {
                        droneController.setThrottle(0);
                        droneController.setAileron(128);
                        droneController.setElevator(128);
                        ((MainActivity) getActivity()).needResetSticks = false;
                    }
                    break;
                case 2578:
                    droneController = ((MainActivity) getActivity()).droneProtocol;
                    FlightData data = droneController.getFlightData();
                    double scale;
                    String alt;

                    if (isImperialUnits) {
                        // Feet per metre. For example, 10 m/s shows as V:32ft/s, because the int
                        // cast truncates 32.8.
                        scale = 3.28;
                        alt = "ft";
                    } else {
                        alt = "m";
                        scale = 1.0;
                    }

                    angelText.setText("A:" + (int) data.yaw + "°");
                    hintText.setText("V:" + (int) (data.speed * scale) + alt + "/s");
                    distanceText.setText("D:" + (int) (data.distance * scale) + alt);
                    heightText.setText("H:" + (int) (data.height * scale) + alt);
                    altitudeText.setText((int) data.altitude + "");
                    diciText.setText(data.magneticStrength + "");
                    batText.setText(data.batteryPercent + "");
                    rollText.setText("Roll:" + data.roll);
                    pitchText.setText("Pitch:" + data.pitch);
                    yawText.setText("Yaw:" + data.yaw);
                    latText.setText("Lat:" + data.latitude);
                    lonText.setText("Lon:" + data.longitude);
                    altitudeText3.setText("D:" + data.distance);
                    heightDebugText.setText("H:" + data.height);
                    // A negative strength matches no branch and leaves the previous icon in place.
                    if (data.magneticStrength >= 0 && data.magneticStrength < 100) {
                        diciIcon.setImageResource(R.mipmap.dici1);
                    } else if (data.magneticStrength >= 100 && data.magneticStrength < 200) {
                        diciIcon.setImageResource(R.mipmap.dici2);
                    } else if (data.magneticStrength >= 200 && data.magneticStrength < 400) {
                        diciIcon.setImageResource(R.mipmap.dici3);
                    } else if (data.magneticStrength >= 400) {
                        diciIcon.setImageResource(R.mipmap.dici4);
                    }
                    if (data.batteryLevel == 4) {
                        batIcon.setImageResource(R.mipmap.bat_green_4);
                    } else if (data.batteryLevel == 3) {
                        batIcon.setImageResource(R.mipmap.bat_green_3);
                    } else if (data.batteryLevel == 2) {
                        batIcon.setImageResource(R.mipmap.bat_green_2);
                    } else if (data.batteryLevel == 1) {
                        batIcon.setImageResource(R.mipmap.bat_red_1);
                    } else {
                        batIcon.setImageResource(R.mipmap.bat_gray_4);
                    }
                    mapView.updateDroneLocation(data.latitude, data.longitude);
                    // The stored position is read back from the map view after its update, not
                    // taken from the raw flight data.
                    droneLatitude = mapView.x;
                    droneLongitude = mapView.y;

                    if (caliMagDialog != null && caliMagDialog.isDialogShowing()) {
                        caliMagDialog.updateAngles((float) data.yaw, (float) data.roll, (float) data.pitch);
                    }
                    hostActivity.flightRecorder.setDistance((int) data.distance);
                    hostActivity.flightRecorder.setHeight((int) data.height);
                    hostActivity.flightRecorder.setSpeed((int) data.speed);
                    hostActivity.flightRecorder.setAltitude(data.altitude);
                    hostActivity.flightRecorder.setLatitude(data.latitude);
                    hostActivity.flightRecorder.setLongitude(data.longitude);

                    // State 0 means no zoom key. If the zoom label is showing, it is hidden 700 ms
                    // later through MSG_FD_ZOOM.
                    if (data.zoomState == 0) {
                        if (zoomText.getVisibility() == View.VISIBLE) {
                            VideoIcatchFragment.this.messageHandler.sendEmptyMessageDelayed(MSG_FD_ZOOM, 700);
                        }
                    } else if (data.zoomState == 1) {
                        zoomText.setVisibility(View.VISIBLE);
                        setZoom(zoomLevel - (float) 0.1);
                    } else if (data.zoomState == 2) {
                        zoomText.setVisibility(View.VISIBLE);
                        setZoom(zoomLevel + (float) 0.1);
                    }
                    // The zoom request is cleared after it is read, so one press moves the zoom by
                    // 0.1 only once, not on every later update.
                    droneController.getFlightData().zoomState = 0;
                    break;

                case 2579:
                    // Degrees are scaled by 10^7 into an int, e.g. 22.5431 becomes 225431000. ±180
                    // degrees gives ±1,800,000,000, which still fits in an int.
                    int lat1 = (int) (mapView.getCurrentWGS84().getLatitude() * 10000000);
                    int lon1 = (int) (mapView.getCurrentWGS84().getLongitude() * 10000000);
                    droneController.sendTargetPosition(lat1, lon1, 0, 10);
                    // Re-posts itself every 200 ms, so the target position keeps being sent until
                    // the message is removed from the handler.
                    VideoIcatchFragment.this.messageHandler.sendEmptyMessageDelayed(2579, 200);
                    break;
                case 2581:
                    // arg1 values 1–4 choose the warning text; 0 and any other value hide the
                    // warning.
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
                    int first = msg.arg1;
                    // The icon and the flying flag change only when arg2 is 1; any other arg2
                    // leaves both unchanged.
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

                        // Applies only to these two protocol handlers; for any other controller
                        // this message does nothing.
                        if (droneController instanceof HyProtocolHandler
                                || droneController instanceof GpsProtocol2) {
                            droneController.setControlValue(50, 0);

                            if (msg.arg1 == 1) {
                                verticalSeekBar.setProgress(50);
                            }
                            isLandscape = false;
                        }

                    break;
                case MSG_MUSIC_REC:
                    recordVideoWithSong(currentSong);
                    break;
                case 2583:
                    if (caliMagDialog != null && caliMagDialog.isDialogShowing()) {
                        caliMagDialog.updateStep(msg.arg1);
                    }

                    break;
            case MSG_TOUCH_ACTION:
                if (msg.arg1 == 1) {
                    isPanelVisible = true;
                    bizhangTip.setVisibility(View.VISIBLE);
                    // keep the elevator channel from going above its centre value
                    if ((droneController.getElevator() & 0xFF) > 128) {
                            droneController.setElevator(128);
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
                mapView.refresh();
                // Refreshes the map every 10 s in a self-repeating loop that stops only when 2594
                // is removed from the handler.
                VideoIcatchFragment.this.messageHandler.sendEmptyMessageDelayed(2594, 10000);
                break;

                default:
                    break;
            }
            // Returning false lets Handler.handleMessage run as well; the base Handler does
            // nothing there.
            return false;
        }
    });

    /**
     * Resolves both paths with getCanonicalPath so that "..", "." and symbolic links are settled
     * before the compare. For example, base /x/dl and target /x/dl/../a.mp4 give /x/a.mp4, which
     * is rejected. The separator is appended before startsWith so that a sibling such as
     * /x/dl2/a.mp4 does not match /x/dl, and the folder itself is never accepted as a target. Any
     * IOException counts as outside, so that download is skipped.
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

}
