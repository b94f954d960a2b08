package com.lanvaria.gpskai.ui.fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import common.app.ui.ViewHelper;
import com.jieli.lib.dv.control.intercom.IntercomManager;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.projection.OnSendStateListener;
import com.jieli.lib.dv.control.utils.Code;
import com.lanvaria.core.command.callback.CmdCallback;
import com.lanvaria.core.command.callback.EventBus;
import com.lanvaria.core.config.BaseProtocol;
import com.lanvaria.core.control.MsgCallback;
import com.lanvaria.core.device.DeviceEventHub;
import com.lanvaria.core.storage.FileStore;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.FileInfo;
import com.lanvaria.gpskai.bean.FlightData;
import com.lanvaria.gpskai.bean.Song;
import com.lanvaria.gpskai.bean.VideoSettings;
import com.lanvaria.gpskai.device.record.DeviceRecording;
import com.lanvaria.gpskai.device.record.IdleState;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.PlaybackActivity;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.dialog.NotifyDialog;
import com.lanvaria.gpskai.ui.widget.GestureListenerView;
import com.lanvaria.gpskai.ui.widget.MultiRadioGroup;
import com.lanvaria.gpskai.ui.widget.OverlayView;
import com.lanvaria.gpskai.ui.widget.RxMapView;
import com.lanvaria.gpskai.ui.widget.SwitchButton;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.ManualView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MicroTrimView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MotionView;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.FileShareUtil;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.ParamManager;
import com.lanvaria.gpskai.util.ScreenUtil;
import com.lanvaria.gpskai.util.TimeFormatter;
import com.lanvaria.gpskai.util.ToastUtil;
import com.lanvaria.gpskai.util.VideoStreamClient;
import com.lanvaria.gpskai.util.mix.MusicMixer;

import java.io.File;
import java.util.Map;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoFragment extends BaseFragment implements View.OnClickListener,
        OnSendStateListener, DeviceEventHub.DeviceEventListener, CmdCallback<CmdInfo>, MusicMixer.MixListener {

    private IjkVideoView videoView;
    private FileStore cameraController;
    private RadioButton lockButton;
    GestureListenerView audioStream;
    private MultiRadioGroup multiRadioGroup;
    private RadioGroup modeRadioGroup;
    private ViewPager viewPager;
    private PagerTabStrip pagerTabStrip;
    private TextView callButton;
    private TextView deviceNameText;
    private TextView gpsFlightModeText;
    RxMapView mapView;
    private LinearLayout gpsInfoLayout;
    private TextView actionButtonA;
    private View bottomLayout;
    private SwitchButton bizhangSwitch;
    private OverlayView popupMenu;

    private ManualView manualView;
    private MotionView motionView;
    private VideoStreamClient previewController;
    String lastRecordPath;
    Song currentSong;

    private Button actionButtonC;
    private View dividerB;

    private TextView loadingLabel;
    private int videoWidth = 1280;
    private int videoHeight = 720;

    ImageView gpsModeIcon;
    boolean musicSelected = false;

    private RelativeLayout trimLayout;
    private MicroTrimView trimView3;
    private TextView speedControlButton;
    private TextView limitLowerText;

    private SeekBar axisBar1;
    private SeekBar brightnessBar;
    private SeekBar axisBar3;

    private SwitchButton limitNewerSwitch;

    private TextView musicButton2;
    private TextView countdownLabelA;
    private TextView countdownLabelB;
    private TextView recordToggle;

    ImageView gpsLockButton;
    ImageView backgroundCtrl;
    ImageView flyButton;
    ImageView musicButton;

    private boolean playerStarted = false;
    private boolean previewFailed = false;
    private boolean gestureFlag;
    private boolean rockerMode;
    private boolean landingMode;
    private boolean imperialUnit;
    private boolean folderCreated;
    private boolean adjustMode;
    private boolean rtspMode;

    private BaseProtocol flightController;
    private IntercomManager intercomManager;
    private int filterIndex = 0;

    /**
     * countdownMillis is 0 when no music is selected, and the song length in ms otherwise.
     */
    public int countdownMillis = 0;

    private boolean recordingActive;
    private boolean cameraSwitchFailed;
    private NotifyDialog noCardDialog;

    private float baseRotation = 0.0F;
    private float startRotation = 0.0F;
    float translateX = 0.0F;
    float translateY = 0.0F;
    double lastPosZ = 0.0;
    double lastPosX = 0.0;
    double lastPosY = 0.0;
    private float lastScale = 0.0F;

    // 按所选音乐的时长推进录像进度条
    private class RecordCountDownTimer extends CountDownTimer {
        public RecordCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            countdownBar.setVisibility(View.GONE);
            countdownTitleText.setVisibility(View.GONE);
            countdownTimeText.setVisibility(View.GONE);
            // When the music countdown ends during a recording, any pending 2560 message is
            // removed and one is queued 100 ms later, so only one is ever waiting.
            if (recordingActive) {
                messageHandler.removeMessages(2560);
                messageHandler.sendEmptyMessageDelayed(2560, 100L);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Progress counts up in whole seconds. For example, countdownMillis 60000 with 45300
            // ms left gives 14700 ms elapsed, 14.7 s, shown as 15.
            int elapsed = countdownMillis - (int) millisUntilFinished;
            float seconds = elapsed / 1000.0F;
            countdownBar.setProgress(Math.round(seconds));
            String time = TimeFormatter.formatSeconds(Math.round(seconds));
            countdownTimeText.setText("" + time);
        }
    }

    public void showNoCardDialog() {
        // The SD check stops before the dialog is shown, and stops again on confirm.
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

            noCardDialog = builder.create();
            // The dialog is built once and reused. It cannot be cancelled, so only its buttons
            // close it.
            noCardDialog.setCancelable(false);
        }
        if (!noCardDialog.isShowing())
            getActivity();
    }

    private void handleCommandError(CmdInfo cmdInfo) {
        Logger.error(TAG, "handleCommandError " + cmdInfo);
        switch (cmdInfo.getErrorType()) {
            case 11:
                ToastUtil.showError(getString(R.string.open_file_failed));
                return;
            case 16:
                // Error 16 drops the camera type back to 0 so later requests stop asking for the
                // rear camera.
                application.getDeviceManager().setCameraType(0);
                Logger.warn(TAG, "The device does not support rear camera");
                return;
            case 17:
                // previewFailed is set before refreshRecordUi so the refreshed controls reflect
                // the failed preview.
                previewFailed = true;
                ToastUtil.showToast(getString(R.string.preview_failed));
                refreshRecordUi();
                return;
            default:
                switch (cmdInfo.getTopic()){
                    case "MULTI_COVER_FIGURE":
                        Logger.error(TAG, "data : " + cmdInfo.toString());
                        break;
                    case "VIDEO_CYC_SAVEFILE"://保存视频
                        Logger.warn(TAG, "CYC SAVE VIDEO failed, reason : " + Code.getCodeDescription(cmdInfo.getErrorType()));
                        ToastUtil.showError(getString(R.string.cyc_save_video_failed));
                        break;
                    default:
                        Logger.error(TAG, "Device command error:" + cmdInfo);
                }
                return;
        }
    }

    private void updateGpsInfo(int mode) {
        double unitA;
        String discuss;
        if (imperialUnit) {
            // 3.28 converts metres to feet, so a 10 m radius shows as 32.8 ft.
            unitA = 3.28d;
            discuss = "ft";
        } else {
            unitA = 1.0d;
            discuss = "m";
        }
        if (mode == 0) {
            actionButtonA.setVisibility(View.VISIBLE);
            countdownLabelB.setText(application.getString(R.string.gps_surround_radius) + (mapView.surroundInfo.radius * unitA) + discuss);
            countdownLabelA.setText(application.getString(R.string.gps_surround_height) + (mapView.surroundInfo.height * unitA) + discuss);
            actionButtonA.setText(application.getString(R.string.gps_surround_speed) + (mapView.surroundInfo.speed * unitA) + discuss + "/s");
        } else if (mode == 1) {
            // Waypoint text is refreshed only when selectedIndex falls inside the list. Otherwise
            // the labels keep their previous text.
            if (mapView.waypoints.size() > mapView.selectedIndex) {
                countdownLabelB.setText(application.getString(R.string.gps_standing_time) + (mapView.waypoints.get(mapView.selectedIndex).stayTime * unitA) + "s");
                countdownLabelA.setText(application.getString(R.string.gps_standing_height) + (mapView.waypoints.get(mapView.selectedIndex).height * unitA) + discuss);
                actionButtonA.setText(application.getString(R.string.gps_surround_speed) + (mapView.waypoints.get(mapView.selectedIndex).speed * unitA) + discuss + "/s");
            }
            if (application.uiMode == 3) {
                actionButtonA.setVisibility(View.VISIBLE);
            } else {
                actionButtonA.setVisibility(View.GONE);
            }
        } else if (mode == 2) {
            gpsInfoLayout.setVisibility(0);
        }
    }

    public void sendControlMessage(int val) {
        Message ctlMsg = new Message();
        // Control messages use what 2580 and arg1 2, with the value in arg2.
        ctlMsg.what = 2580;
        ctlMsg.arg1 = 2;
        ctlMsg.arg2 = val;
        messageHandler.sendMessage(ctlMsg);
    }

    public void setupRockerControl() {
        rockerMode = true;
        motionView.setVisibility(View.GONE);
        manualView.setRightRudderPoint(new Point(128, 128));
        manualView.setRight(MainApplication.getInstance().isRightHandMode());
        manualView.setSpeed(2);
        manualView.setRockerMode(true);
        manualView.setMsgCallback(new MsgCallback() {
            @Override
            public void onReset(Message msg) {
                // Resetting puts all four channels back to 128, the centre value also used for the
                // right rudder point.
                flightController.setChannel1(128);
                flightController.setChannel2(128);
                flightController.setChannel4(128);
                flightController.setChannel3(128);
            }

            @Override
            public void onMessage(Message msg) {
                if (msg.what == 131078) {
                    Bundle bundle = msg.getData();
                    // Stick values are forwarded only while the manual view is visible. Otherwise
                    // the channels keep what they last held.
                    if (manualView.getVisibility() == View.VISIBLE) {
                        flightController.setChannel1(bundle.getInt("Channel1"));
                        int ry = bundle.getInt("Channel2");
                        // While gestureFlag is set, Channel2 values above the 128 centre are
                        // dropped and the channel keeps its last value. Values at or below centre
                        // always pass.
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
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                // setLocked gets true for states 1 and 2 and false for 0 or any other value.
                // Unknown states change nothing else.
                setLocked(state == 1 || state == 2);
                if (state == 0) {
                    flyButton.setImageResource(R.mipmap.btn_rising);
                    landingMode = false;
                    ViewHelper.showToast(R.string.gps_lock);
                } else if (state == 1) {
                    landingMode = false;
                    ViewHelper.showToast(R.string.gps_unlock);
                } else if (state == 2) {
                    flyButton.setImageResource(R.mipmap.btn_comland);
                    landingMode = true;
                }
            }
        });
    }

    // 发送指定航点至设备
    public void sendRouteWaypoint(int index) {
        if (index < mapView.waypoints.size()) {
            VideoSettings settings = mapView.waypoints.get(index);
            ScreenUtil.LatLng latLng = mapView.toLatLng(settings.pointX, settings.pointY);
            // Coordinates go to the device as integer degrees times 1e7, so 22.5431234 becomes
            // 225431234. The cast truncates toward zero, and ±180 degrees (1.8e9) still fits in an
            // int.
            int latitude = (int) (latLng.getLatitude() * 1.0E7d);
            int longtitude = (int) (latLng.getLongitude() * 1.0E7d);
            flightController.sendWaypoint(latitude, longtitude, settings.getHeightParam(), settings.getStayParam(),
                    settings.speed, index);
        }
        // The ready flag is set even when index is past the end of the list and no waypoint was
        // sent.
        flightController.setWaypointsReady(true);
    }

    public void updateGpsMode(final int type) {
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                int gpsIconRes;
                if (type == 0) {
                    gpsFlightModeText.setText(R.string.gps_notfine_mode);
                } else if (type == 1) {
                    deviceNameText.setText(R.string.gps_gps_mode);
                    if (flightController.getStatus().gpsFine) {
                        gpsIconRes = R.mipmap.bg_weixing_fine;
                    } else {
                        gpsIconRes = R.mipmap.bg_weixing;
                    }
                    gpsModeIcon.setImageResource(gpsIconRes);
                } else if (type == 2) {
                    deviceNameText.setText(R.string.althold);
                    gpsModeIcon.setImageResource(R.mipmap.btn_fisheye_gps);
                } else if (type == 3) {
                    gpsFlightModeText.setText(R.string.gps_posture);
                } else if (type == 4) {
                    gpsFlightModeText.setText(R.string.gps_height_mode);
                }
            }
        });
    }

    private void updateMusicSelection(boolean isSelected){
        // While recording, the song and countdown stay fixed, so the running timer and progress
        // bar keep the length they started with.
        if(recordingActive)
            return;
        if (isSelected) {
            if (currentSong == null)
                return;
            musicSelected = true;
            countdownMillis = currentSong.duration;
            // Songs longer than 100000 ms are shortened by 15 s, so 180000 becomes 165000. Songs
            // of 100 s or less keep their full length.
            if (countdownMillis > 100000)
                countdownMillis = countdownMillis - 15000;
            musicButton2.setText(TextUtils.isEmpty(currentSong.title) ? "" : currentSong.title);
            musicButton.setImageResource(R.mipmap.ic_cancle_et_x);
        } else {
            musicSelected = false;
            musicButton2.setText(R.string.select_music);
            countdownMillis = 0;
            musicButton.setImageResource(R.mipmap.music_select);
        }
    }

    public void syncSeekBars(int tilt, int rotation, int vi) {
        // Seek bars are synced only in uiMode 4. In other modes they keep their values.
        if (application.uiMode == 4) {
            axisBar1.setProgress(tilt);
            brightnessBar.setProgress(rotation);
            // A vi of -1 leaves the third bar unchanged.
            if (vi != -1) {
                axisBar3.setProgress(vi);
            }
            limitNewerSwitch.setChecked(flightController.getStatus().limitNewer);
        }
    }

    // 移动播放器
    private void moveVideoView(float x, float y) {
        float tansX = x + baseRotation;
        float touchY = y + startRotation;
        float transToX = videoView.getPivotX() + tansX;
        float transToY = videoView.getPivotY() + touchY;
        // The target point is clamped to the screen, 0..screenWidth by 0..screenHeight. For
        // example, pivot 640 plus an offset of 800 gives 1440, clamped to 1280 when the screen is
        // 1280 wide.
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
        // The translation is recomputed from the clamped point, so it always equals the final
        // offset from the pivot. In the example above it becomes 640, and the values set in the
        // branches are overwritten.
        translateX = transToX - videoView.getPivotX();
        translateY = transToY - videoView.getPivotY();
        videoView.moveTo(transToX, transToY);
    }

    public void markRecordingStopped() {
        cameraSwitchFailed = true;
        refreshRecordUi();
    }

    /**
     * 初始化播放器 连接视频流
     */
    private void initPlayer(String rtspURL) {
        if (videoView != null && !TextUtils.isEmpty(rtspURL)) {
            dividerB.setVisibility(0);
            // Any previous stream is released before the new URI is attached, so two streams never
            // play at once.
            videoView.release(false);

            Logger.info(TAG,"ConnectdDevice- Init Player. url=" + rtspURL);
            Uri uri = Uri.parse(rtspURL);
            // init player
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            playerStarted = true;

            // The size defaults to 1280x720 until videoWidth and videoHeight change.
            videoView.setVideoSize(videoWidth, videoHeight);
            videoView.setRealtime(true);
            videoView.setVideoURI(uri);
            videoView.start();
            videoView.setMode(0);
            videoView.setFilter(filterIndex);
            videoView.setFrameRate(frameRateOf(application.getDeviceManager().getCameraType()));
            // Device playback setup runs only when the connector reports I/O is possible. Gestures
            // are disabled only for device type 1.
            if(application.getDeviceConnector().canIO()){
                setupDevicePlayback();

                if(application.getDeviceManager().retrieveDeviceType() == 1) {
                    setupVideoMode();
                    audioStream.setGestureEnabled(false);
                }
            }
        } else {
            Logger.error(TAG, "init player failed");
        }
        // View changes are posted to the UI thread, and skipped when the fragment has no activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backgroundCtrl.setImageResource(R.color.black);
                    actionButtonC.setBackgroundColor(Color.TRANSPARENT);
                    actionButtonC.getBackground().setAlpha(0);
                }
            });
        }
    }

    private void sendCommand(String cmdTopic, int val) {
        ParamManager.getInstance().setParam(cmdTopic, val);
    }

    @Override
    public void onCommand(CmdInfo cmdInfo) {
        if (cmdInfo == null) {
            return;
        }

        String topic = cmdInfo.getTopic();
        // Keep-alive replies and topicless commands are ignored, so they never reset recording
        // state or show errors.
        if (TextUtils.isEmpty(topic) || topic.equals("CTP_KEEP_ALIVE")) {
            return;
        }

        // Any nonzero error type first returns the recording state machine to idle and clears
        // cameraSwitchFailed, then the error is handled.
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
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                loadingLabel.setVisibility(View.GONE);
            }
        });
        new File(videoFile);
        if (audioFile != null) {
            new File(audioFile).isFile();
        }
        // On success, the mixed video file is shared as video/mp4.
        FileShareUtil.share(getActivity().getApplicationContext(), new File(videoFile), "video/mp4");
    }

    @Override
    public void onFailure() {
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                loadingLabel.setVisibility(View.GONE);
            }
        });

        // When mixing fails, the unmixed recording at lastRecordPath is shared instead.
        FileShareUtil.share(application.getApplicationContext(), new File(lastRecordPath), "video/mp4");
    }

    private void setControlsVisible(boolean mix, boolean fold) {
        if (mix) {
            manualView.setVisibility(View.VISIBLE);
            recordToggle.setVisibility(View.VISIBLE);
            // fold also controls the fly and GPS lock buttons. The GPS lock button is touched only
            // when the application supports it.
            if (fold) {
                flyButton.setVisibility(View.VISIBLE);
                if (application.supportsGpsLock) {
                    gpsLockButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            manualView.setVisibility(View.INVISIBLE);
            recordToggle.setVisibility(View.INVISIBLE);
            // Hiding the controls also hides the trim views, but showing them does not bring those
            // back.
            trimLayout.setVisibility(View.GONE);
            trimView3.setVisibility(View.GONE);
            if (fold) {
                flyButton.setVisibility(View.GONE);
                if (application.supportsGpsLock) {
                    gpsLockButton.setVisibility(View.GONE);
                }
            }
        }
    }

    private void releasePlayer() {
        // previewController is set to null after release, so a second call skips it and only
        // releases videoView.
        if (previewController != null) {
            previewController.stop();
            previewController.release();
            previewController = null;
        }
        videoView.release(false);
    }

    private void showPopupMenu(View anchor) {
        int cameraType = application.getDeviceManager().getCameraType();
        boolean recording = DeviceRecording.INSTANCE.isRecording();
        Map<Integer, Integer> levels = AppUtil.getPopupLevels(rtspMode, recording, cameraType);
        // A null level map shows nothing and leaves any current popup untouched.
        if (levels == null) {
            Logger.error(TAG, "showPopupMenu: levels <=1 ");
            return;
        }

        // The old popup is dismissed before a new one is built, so only one is ever shown.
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
        // Audio is forwarded only when there is data and an intercom manager. Otherwise it is
        // dropped.
        if(data != null && intercomManager != null){
            intercomManager.send(data);
        }
    }

    public void openPlayback(FileInfo fileItem) {
        // The fragment unregisters from EventBus before opening playback, so device events stop
        // reaching it while playback is open. The result comes back with request code 4135.
        EventBus.getInstance().unregister(this);
        Intent intent = new Intent(getActivity(), PlaybackActivity.class);
        if (fileItem != null) {
            intent.putExtra("file_info", fileItem);
        }
        startActivityForResult(intent, 4135);
    }

    public void onFlightData(FlightData data) {
        // Message 2578 is queued for every flight data sample, before the position check.
        Message message = new Message();
        message.what = 2578;
        messageHandler.sendMessage(message);
        // The first sample is stored only while all three stored values are zero. A sample that is
        // really 0,0,0 lets the next one overwrite it.
        if (lastPosZ == 0.0 && lastPosX == 0.0 && lastPosY == 0.0) {
            lastPosZ = (double) data.heading;
            lastPosX = (double) data.posX;
            lastPosY = (double) data.posY;
        }

        mapView.setDroneDirect((float) data.heading);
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
                gpsModeIcon.setImageResource(gpsIconRes);
            }
        });
    }

}
