package com.lanvaria.gpskai.ui.fragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.intercom.IntercomManager;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.projection.OnSendStateListener;
import com.lanvaria.core.device.DeviceEventHub;
import com.lanvaria.core.command.callback.CmdCallback;
import com.lanvaria.core.config.BaseProtocol;
import com.lanvaria.core.storage.FileStore;
import com.lanvaria.core.storage.PhotoCapture;
import com.lanvaria.core.storage.RecorderFactory;
import com.lanvaria.core.projection.DeviceStatusHelper;
import com.lanvaria.core.capture.CaptureCallback;
import com.lanvaria.core.control.MsgCallback;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.adapter.PagerSettingAdapter;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.dialog.NotifyDialog;
import com.lanvaria.gpskai.ui.widget.MultiRadioGroup;
import com.lanvaria.gpskai.ui.widget.RxMapView;
import com.lanvaria.gpskai.ui.widget.SwitchButton;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.ManualView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MotionView;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.PrefsUtil;
import com.lanvaria.gpskai.util.CameraController;
import com.lanvaria.gpskai.util.ControlStateManager;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.CommandSender;
import com.lanvaria.gpskai.util.StreamFormatHelper;
import com.lanvaria.gpskai.util.FileShareUtil;
import com.lanvaria.gpskai.util.ToastUtil;
import com.lanvaria.gpskai.util.mix.MusicMixer;
import com.lanvaria.gpskai.util.StreamFactory;
import com.lanvaria.gpskai.video.record.LocalRecording;
import com.lanvaria.gpskai.video.record.IdleRecordingState;

import java.io.File;

public class VideoFragment extends BaseFragment implements View.OnClickListener, OnSendStateListener, DeviceEventHub.DeviceEventListener, CmdCallback<CmdInfo>, MusicMixer.MixListener {

    private View rootView;

    private View rootView2;

    private LinearLayout bottomBar;

    private LinearLayout gpsInfoLayout;

    private MotionView motionView;

    private ManualView manualView;

    RxMapView mapView;

    private View overlayView;


    private PagerSettingAdapter settingAdapter;


    private IjkVideoView videoView;


    private RadioGroup modeGroup;


    private RadioButton fpvRadio;

    private RadioGroup cameraGroup;


    private RadioButton cameraModeRadio;


    private MultiRadioGroup multiRadioGroup;


    /**
     * Mode 1 is the mode in which onMove inverts channel 2.
     */
    private int currentMode = 1;

    private int selectedIndex = -1;


    private ImageView previewImage;


    private RealtimeStream realtimeStream;


    private FileStore cameraController;

    boolean isFrontCamera;

    private boolean rtspMode;

    private boolean recordingActive;


    private int videoWidth = 1280;
    private int videoHeight = 720;


    private int retryCount = 0;
    int maxRetries = 40;


    private int cameraType = 0;

    private boolean reopenOnClose = false;


    private boolean motionInputDisabled;
    private boolean gestureFlag;
    private boolean activeFlag;


    /**
     * Both ratios are recomputed in handleCommand from the view size and the size the device
     * reports.
     */
    private float scaleX = MainApplication.screenWidth / 1280;
    private float heightScale = MainApplication.screenHeight / 720;


    private boolean flipRequested;

    private boolean talkActive;

    private boolean featureEnabled;

    private boolean switchingCamera;

    private boolean screenProjecting;

    private TextView statusText;
    private TextView deviceNameText;

    ImageView cameraToggle;


    private TextView resolutionText;


    private boolean lockState;

    private PhotoCapture photoCapture;

    private boolean cameraSwitchFailed;
    private NotifyDialog notifyDialog;

    Bitmap snapshotBitmap;
    private BaseProtocol flightController;

    private DeviceEventHub deviceEventHub;
    private IntercomManager intercomManager;

    private DeviceStatusHelper deviceStatusHelper;

    private ViewPager viewPager;

    /**
     * Path of the last captured photo.
     */
    String lastPhotoPath = "";

    private SwitchButton switchButton;

    /**
     * Gps lock or not
     */
    ImageView gpsLockButton;

    /**
     * The command is queued on messageHandler rather than handled here; arg1 is always 1 and arg2
     * carries cmd.
     */
    public void sendVideoCommand(int cmd) {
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
        int connectChannel = activity.getConnection().getProtocol();
        // A negative protocol returns before any stream is created or any listener is registered.
        if (connectChannel < 0) {
            Logger.error(tag, "Unknown protocol:" + connectChannel);
            return;
        }
        // The port depends on protocol and camera type. Protocol 1 uses 2224 for camera type 0 and
        // 2225 otherwise; every other protocol uses 2229.
        int port;
        if (activity.getConnection().getProtocol() == 1) {
            if (activity.getDeviceSettings().getCameraType() ==
                    0) {
                port = 2224;
            } else {
                port = 2225;
            }
        } else {
            port = 2229;
        }
        // Each call creates a fresh stream and registers realTimeListener on it, replacing the
        // previous reference.
        realtimeStream = StreamFactory.create(connectChannel);
        realtimeStream.registerStreamListener(realTimeListener);
        Logger.info(tag, "ConnectdDevice- createStream==========protocol=" + connectChannel + ", port=" + port + ", " + realtimeStream.isReceiving());
        // If the new stream already reports receiving, no client is created and startRtsStream is
        // not called.
        if (!realtimeStream.isReceiving()) {
            boolean iscreate = false;
            // Protocol 0 needs a non-empty device address. Protocol 1 binds by port alone. Any
            // other value leaves iscreate false, so the stream is closed below.
            if (connectChannel == 0) {
                String ip = CameraController.getInstance().getAddress();
                if (!TextUtils.isEmpty(ip)) {
                    iscreate = realtimeStream.create(port, ip);
                } else {
                    Logger.error(tag, "IP is null");
                }
            } else if (connectChannel == 1) {
                iscreate = realtimeStream.create(port);
            } else {
                Logger.error(tag, "Unknown protocol:" + connectChannel);
            }
            // The timeout, timestamp and configure settings are applied before startRtsStream. On
            // failure the stream is closed so no unstarted client stays open.
            if (iscreate) {
                realtimeStream.setSoTimeout(5000);
                realtimeStream.useDeviceTimestamp(true);
                realtimeStream.configure(6666, 1234);
                startRtsStream();
            } else {
                realtimeStream.close();
                Logger.error(tag, "Create client failed");
            }
        } else {
            Logger.debug(tag, "It's streaming");
        }
    }


    /**
     * Stop streaming.
     */
    public void stopStreaming() {
        // Video and recording state are cleared first. The capture's listener is unregistered
        // before release so no frame reaches a released object. The field is then nulled, so a
        // second call skips this block.
        clearVideoState();

        resetRecordingState();
        recordingActive = false;
        if (cameraController != null) {
            realtimeStream.unregisterStreamListener(cameraController.getStreamListener());
            cameraController.release();
            cameraController = null;
        }
        LocalRecording.INSTANCE.setState(new IdleRecordingState());
    }

    /**
     * Reset the dialog state.
     */
    final void resetDialogState() {
        // Pending 0x0a20 messages are dropped and the retry counters return to their starting
        // values of 0 and 40.
        if (notifyDialog != null) {
            if (notifyDialog.isShowing()) notifyDialog.dismiss();

            notifyDialog = null;
        }
        messageHandler.removeMessages(0x0a20);
        retryCount = 0;
        maxRetries = 40;

    }

    /**
     * true shows btn_unlock and false shows btn_lock; lockState stores the flag itself.
     */
    private void setLocked(boolean flag) {
        if (flag){
            gpsLockButton.setImageResource(R.mipmap.btn_unlock);
        }else {
            gpsLockButton.setImageResource(R.mipmap.btn_lock);
        }
        lockState = flag;
    }

    private void initMapView(Bundle bundle) {
        mapView = rootView.findViewById(R.id.rxmap);
        mapView.init(bundle, new RxMapView.OnMapActionListener() {

            @Override
            public boolean onMarkerClick(int positin) {
                // In flight mode 6 marker clicks are consumed without toggling the info panel.
                if (activity.flightMode == 6) {
                    return true;
                }
                if (gpsInfoLayout.getVisibility() != View.VISIBLE) {
                    gpsInfoLayout.setVisibility(View.VISIBLE);
                } else {
                    gpsInfoLayout.setVisibility(View.GONE);
                }
                updateGpsInfo(positin);
                return true;
            }

            @Override
            public boolean onMapClick() {
                // Returns false when this click hid the info panel, true otherwise.
                if (gpsInfoLayout.getVisibility() == View.VISIBLE) {
                    gpsInfoLayout.setVisibility(View.GONE);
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
        String topic = info.getTopic();
        switch (topic) {
            case "OPEN_RT_STREAM":
            case "OPEN_PULL_RT_STREAM":
                // Camera type 0 counts as the front camera and selects front_view_info; any other
                // type selects rear_view_info.
                isFrontCamera = activity.getDeviceSettings().getCameraType() == 0;

                String format = (String) info.getParams().get("format");
                String fps = (String) info.getParams().get("fps");
                String bandRate = (String) info.getParams().get("rate");
                String video_w = (String) info.getParams().get("w");
                String video_h = (String) info.getParams().get("h");
                // Width and height are taken only when the value is all digits. The scale is view
                // size over stream size, e.g. a 1920 px wide view over a 1280 px stream gives 1.5.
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

                Logger.info(tag, "ConnectdDevice- isFrontCamera: " + isFrontCamera + ", Open result:" + info);
                SharedPreferences preferences;
                if (isFrontCamera) {
                    preferences = PrefsUtil.getPreferences("front_view_info");

                } else {
                    preferences = PrefsUtil.getPreferences("rear_view_info");
                }

                // A new stream object replaces the one from connectDevice. Resolution is applied
                // only when the saved format is 0, defaulting to 640x480. Frame rate defaults to
                // 30 and sample rate to 8000.
                realtimeStream = StreamFactory.create(activity.getConnection().getProtocol());

                if (preferences.getInt("live_v_format", 0) == 0) {
                    int width = preferences.getInt("live_v_width", 640);
                    int height = preferences.getInt("live_v_height", 480);
                    realtimeStream.setResolution(width, height);

                }
                realtimeStream.setFrameRate(preferences.getInt("live_v_fps", 30));
                realtimeStream.setSampleRate(preferences.getInt("live_a_sample", 8000));
                initPlayer("tcp://127.0.0.1:6789");
                if (!activity.getDeviceSettings().isNameShown()) {
                    updateDeviceName();
                }
                if (switchingCamera) {
                    switchingCamera = false;
                }
                break;
            case "FLIGHT_FLIP":
                // A flip is sent only when one was requested, and the flag is cleared afterwards,
                // so each request sends at most one flip.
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
                // A status of "1" counts as a successful close; anything else, including a missing
                // value, counts as failure.
                int ret = "1".equals(sitem) ? 0 : -1;
                boolean ret_flag = ret == 0;
                Logger.debug(tag, "ConnectdDevice- close rt stream result : " + ret_flag + ", isAdjustResolution=" + cameraSwitchFailed + ", isSwitchCamera=" + switchingCamera);
                // The stream is reopened only when the close succeeded and a camera switch or
                // failed switch was pending. If reopenOnClose is false, connectDevice runs at once
                // and switchingCamera stays set; the following OPEN_RT_STREAM reply clears it.
                if (ret_flag && (cameraSwitchFailed || switchingCamera)) {
                    Logger.error(tag, "close=ok=" + topic);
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
                Logger.info(tag, "VIDEO_CTRL" + info);
                break;
            case "FILES_DELETE":
                if (info.getParams() == null) return;
                TextUtils.isEmpty((String) info.getParams().get("path"));
                break;
            case "SD_STATUS":
                Logger.info(tag, "tf status=" + info);
                updateCardStatus();
                break;
            case "NET_SCR":
                Logger.debug(tag, " getTopic=" + info.getTopic());
                if (info.getParams() == null) return;
                String scr_result = (String) info.getParams().get("status");
                // The status helper is created and started only once. Each open gives it a new
                // SurfaceTexture. On close it is stopped before release and then dropped.
                boolean scrOpen = "1".equals(scr_result);
                screenProjecting = scrOpen;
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
                Logger.debug(tag, "cyc save video : " + tmp);
                if (!tmp) ToastUtil.showLong(getString(R.string.cyc_save_video_failed));
                break;

            case "RT_TALK_CTL":
                if (info.getParams() == null) return;
                String sitem_rtTalkCtl = (String) info.getParams().get("status");
                talkActive = "1".equals(sitem_rtTalkCtl);
                // The event hub is fetched and given this listener only once. The intercom sender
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
                    if (deviceEventHub != null) deviceEventHub.stop();
                    if (intercomManager != null) intercomManager.stopSendDataThread();
                }
                updateVoiceIcon();
                break;

            case "PULL_VIDEO_STATUS":
                if (info.getParams() == null) return;
                String sitem_rear = (String) info.getParams().get("status");
                boolean isRearCameraOnline = "1".equals(sitem_rear);
                Logger.debug(tag, "PULL_VIDEO_STATUS >>>is rear camera online=" + isRearCameraOnline);
                if (isRearCameraOnline) {
                    boolean isRearCamera = PrefsUtil.getPreferences(activity).getBoolean(
                            AppUtil.getCameraKey(activity), false);
                    Logger.info(tag, "is RearCamera=" + isRearCamera + ", " + cameraType);
                } else {
                    ToastUtil.showLong(getString(R.string.rear_camera_offline));
                    Logger.debug(tag, "is playing " + isStreamActive() + ", mCameraType=" + cameraType);
                    // Only a playing rear stream (camera type 1) is restarted. In RTSP mode the
                    // settings and stored preference switch to camera 0 first. The player is
                    // stopped, and the stream reopens 250 ms later.
                    if (isStreamActive() && cameraType == 1) {
                        if (rtspMode) {
                            activity.getDeviceSettings().setCameraType(0);

                            String key = AppUtil.getCameraKey(activity);
                            PrefsUtil.putBoolean(activity, key, true);
                        }
                        stopPlayer();
                        messageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reopenStream();
                            }
                        }, 250);
                    }
                }
                refreshDeviceSettings();
                break;

            case "APP_VIDEO_REC":
                // Recording is refused in RTSP mode and while a card is inserted. When recording
                // opens, the check runs after a 300 ms delay.
                if (rtspMode) {
                    ToastUtil.showShort(getString(R.string.not_supported_in_rtsp_mode));

                    return;
                }
                boolean hasSDCard = activity.isCardInserted();
                if (hasSDCard) {
                    ToastUtil.showShort(getString(R.string.dialog_card_inserted));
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
        // A second dialog is never built while one is showing. It is shown only while the fragment
        // has an activity.
        if (notifyDialog != null && notifyDialog.isShowing()) return;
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
        // The status value travels in arg1 of a queued message, not handled directly.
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
        motionView.init();
        motionView.setMsgCallback(new MsgCallback() {
            @Override
            public void onReset(Message msg) {
                // All four channels go back to 128, the centre of the 0–255 range used in onMove.
                flightController.setChannel1(128);
                flightController.setChannel2(128);
                flightController.setChannel3(128);
                flightController.setChannel4(128);
            }

            @Override
            public void onMove(Message msg) {
                if (motionInputDisabled) return;
                if (msg.what == 131077) {
                    Bundle bundle = msg.getData();
                    int value1 = bundle.getInt("Channel1");
                    int value2 = bundle.getInt("Channel2");
                    int degreeCurrent = bundle.getInt("degreeCurrent");
                    boolean step = bundle.getBoolean("step");
                    int rote1 = value1;
                    int rote2 = value2;
                    // In mode 1 channel 2 is inverted before use, e.g. 200 becomes 55. The rudder
                    // point's y is 255 - rote2, so in mode 1 it receives the raw 200 again.
                    if (currentMode == 1) {
                        rote2 = 255 - rote2;
                    }
                    if (manualView.getMotionState()) {
                        if (manualView.isLeftRudder()) {
                            flightController.setChannel1(rote1);
                            // While gestureFlag is set, channel 2 only takes values up to 128;
                            // higher values leave the previous channel 2 value in place.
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
        // The update is posted to messageHandler. selectedIndex is reset to -1, and only follow,
        // surround and waypoint set it to 0, 1 and 2.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                selectedIndex = -1;

                if (mode == 0) {
                    if (flightController.getFlightState().mode == 1) {
                        deviceNameText.setText(R.string.gps_gps_mode);
                    } else if (flightController.getFlightState().mode == 2) {
                        deviceNameText.setText(R.string.althold);
                    } else {
                        deviceNameText.setText(R.string.gps_control);
                    }
                    flightController.gpsMode = 0;
                } else if (mode == 1) {
                    deviceNameText.setText(R.string.gps_return);
                    flightController.gpsMode = 0;
                } else if (mode == 2) {
                    deviceNameText.setText(R.string.gps_follow);
                    ControlStateManager.getInstance().setState(12);
                    // Mode 2 maps to gpsMode 3, mode 3 to 1 and mode 4 to 2; every other mode sets
                    // gpsMode to 0.
                    flightController.gpsMode = 3;
                    selectedIndex = 0;
                } else if (mode == 3) {
                    deviceNameText.setText(R.string.gps_surround);
                    flightController.gpsMode = 1;
                    selectedIndex = 1;

                } else if (mode == 4) {
                    deviceNameText.setText(R.string.gps_waypoint);
                    flightController.gpsMode = 2;
                    selectedIndex = 2;

                } else if (mode == 5) {
                    deviceNameText.setText(R.string.gps_cruise);
                    flightController.gpsMode = 0;
                }
            }
        });
    }

    /**
     * Start take photo.
     */
    private void startPhotoCapture(boolean isTakePhoto) {
        // Without a stream this does nothing. The encoder is created only once, but its listener
        // is registered on every call; onCaptured unregisters it and releases the encoder.
        if (realtimeStream == null) return;
        if (photoCapture == null) {

            int cam_type = activity.getDeviceSettings().getCameraType();
            photoCapture = RecorderFactory.createEncoder(realtimeStream, StreamFormatHelper.getFormat(cam_type));
        }
        realtimeStream.registerStreamListener(photoCapture.getStreamListener());
        photoCapture.setOnCaptureListener(new CaptureCallback() {

            @Override
            public void onCaptured(Bitmap bitmap) {
                Logger.info(tag, "bitmap getWidth= " + bitmap.getWidth() + " ,bitmap getHeight= " + bitmap.getHeight());
                // In preview mode the bitmap goes to handleCapturedBitmap and nothing is recorded
                // as a saved photo. Otherwise the file path is kept, the file is passed to the
                // media scanner, and a usable bitmap is stored before message 2569 is sent.
                if (photoCapture.isPreviewMode()) {
                    handleCapturedBitmap(bitmap);
                    photoCapture.setPreviewMode(false);
                } else {
                    lastPhotoPath = photoCapture.getFilePath();
                    FileShareUtil.scanFile(activity.getApplicationContext(), new File(photoCapture.getFilePath()), "image/jpeg");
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
            }
        });
        // Preview mode is set before start so that onCaptured sees the mode for this capture.
        photoCapture.setPreviewMode(isTakePhoto);

        photoCapture.start();
    }

    /**
     * Checks whether the storage card is inserted.
     */
    private void checkCardStatus(boolean isTakePhoto) {
        activity.isCardInserted();
    }



}
