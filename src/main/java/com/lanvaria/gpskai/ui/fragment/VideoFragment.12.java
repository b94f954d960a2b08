package com.lanvaria.gpskai.ui.fragment;
import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Message;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import media.recorder.api.RecordCallback;
import media.recorder.api.session.StopController;

import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.projection.OnSendStateListener;
import com.lanvaria.core.command.dispatch.CmdCallback;
import com.lanvaria.core.command.dispatch.EventBus;
import com.lanvaria.core.config.BaseProtocol;
import com.lanvaria.core.detect.DetectorCallback;
import com.lanvaria.core.event.DeviceEventHub;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.DeviceConfig;
import com.lanvaria.gpskai.bean.Song;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.adapter.DeviceMediaThumbAdapter;
import com.lanvaria.gpskai.ui.adapter.PagerSettingAdapter;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.dialog.OptionDialog;
import com.lanvaria.gpskai.ui.widget.BitmapConverter;
import com.lanvaria.gpskai.ui.widget.ControlPadView;
import com.lanvaria.gpskai.ui.widget.FrameProcessor;
import com.lanvaria.gpskai.ui.widget.GestureListenerView;
import com.lanvaria.gpskai.ui.widget.MultiRadioGroup;
import com.lanvaria.gpskai.ui.widget.RectView;
import com.lanvaria.gpskai.ui.widget.SpacesItemDecoration;
import com.lanvaria.gpskai.ui.widget.SwitchButton;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.ManualView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MotionView;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.CameraController;
import com.lanvaria.gpskai.util.ControlStateManager;
import com.lanvaria.gpskai.util.FileShareUtil;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.PrefsUtil;
import com.lanvaria.gpskai.util.ToastUtil;
import com.lanvaria.gpskai.util.mix.MusicMixer;

import java.io.File;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Live-video screen that joins the player, gesture detector, recording session, panorama dialog
 * and telemetry views, and reacts to device events and command replies.
 */
public class VideoFragment extends BaseFragment implements View.OnClickListener, OnSendStateListener, DeviceEventHub.EventListener, CmdCallback<CmdInfo>, MusicMixer.MixListener {

    private BaseProtocol flightController;

    private RelativeLayout bottomLayout;//底部相关布局
    private TextView heightText, distanceLabel, altitudeText2, batteryText, gpsFlightModeText, speedText, labelText;
    private TextView groundText, deviceNameText;
    ImageView batteryIcon, batteryIcon2, gpsModeIcon, sdStateIcon, calibrateButton, backgroundCtrl, motionButton;
    ControlPadView controlPadView;
    FrameProcessor frameProcessor;
    Song currentSong;
    private IjkVideoView videoView;
    private boolean isStreaming;
    private int currentMode = 1;
    private boolean switchButtonOn;
    private ImageView previewImage, cameraSwitchIcon;
    private OptionDialog firstDialog;
    private ViewPager viewPager;
    private PagerTabStrip pagerTabStrip;
    private View rootView, modeLayout;
    private MultiRadioGroup multiGroupT, filterGroup, cameraGroup2;
    boolean musicEnabled = false;
    private boolean rtspMode;
    RecyclerView deviceMediaRecycler;
    private StopController recordingSession;
    private DeviceMediaThumbAdapter thumbAdapter;

    String lastRecordPath;
    /**
     * Frame size handed to the gesture detector and used for bitmap conversion. It starts at 1280
     * x 720.
     */
    private int videoWidth = 1280;
    private int videoHeight = 720;
    private TextView emptyHintText;
    private boolean sdCardOnline;

    private boolean recordingActive;
    private View dividerC, dividerB;
    GestureListenerView gestureDetector;
    private RealtimeStream realtimeStream;

    private SwitchButton switchButton, pvSaveSdSwitch;
    private RectView rectOverlay;
    private RadioGroup modeGroup;
    private ManualView manualView;
    private LinearLayout leftLayout, rightLayout, topLayout, bottomBar;
    private CountdownProgressTimer countdownTimer;
    private View overlayView;
    TextView countdownLabel, countdownLabelB;
    private SeekBar exposureBar, countdownBar, brightnessBar, axisBar1;
    boolean awaitingSelection;
    /**
     * Set by the panorama dialog options. Option 0 or 1 gives 0 and 1, option 2 gives 0 and 2, and
     * option 3 gives 2 and 1.
     */
    int pageOffset = 0, pageStep = 1;
    private RadioButton optionRadioButton, finishRecording;
    private PagerSettingAdapter settingAdapter;

    private boolean rtsStarted;
    private SwitchButton mainSwitch;
    private LinearLayout followPanel;
    private SwitchButton planeBizhangSwitch;
    private SwitchButton bizhangSwitch;
    private SwitchButton limitNewerSwitch;
    private boolean pendingAction;
    private boolean motionPaused;
    boolean isFrontCamera;
    private boolean profiling = false;
    private boolean isPortrait;
    private MotionView motionView;
    private LinearLayout gpsModeLayout;


    private void initDetector() {
        if (gestureDetector == null) {
            gestureDetector = new GestureListenerView(app.getApplicationContext());
            gestureDetector.setDetectorCallBack(new DetectorCallback() {
                @Override
                public void onDetected(Object frame) {
                    // Each consumer below gets its own copy of the frame, so controlPadView and
                    // frameProcessor never hold the same array as the detector or each other.
                    byte[] rgbaFrame = (byte[]) frame;
                    if (controlPadView != null) {
                        //clone the array.
                        byte[] bytes = new byte[rgbaFrame.length];
                        System.arraycopy(rgbaFrame, 0, bytes, 0, rgbaFrame.length);
                        controlPadView.updateFrame(bytes);
                    }

                    if (frameProcessor != null) {
                        if (isFrontCamera) {
                            //clone the array.
                            byte[] bytes = new byte[rgbaFrame.length];
                            System.arraycopy(rgbaFrame, 0, bytes, 0, rgbaFrame.length);
                            frameProcessor.process(bytes);
                        } else {
                            Bitmap bitmap = BitmapConverter.getInstance().toBitmap(rgbaFrame, videoWidth, videoHeight);
                            videoView.drawFrame(bitmap);
                        }
                    }
                }
            });
        }
        // This runs even when the detector already exists, so a changed videoWidth or videoHeight
        // takes effect on every restart.
        gestureDetector.setFrameSize(videoWidth, videoHeight);
        gestureDetector.start();
    }

    private void applyDeviceState() {
        // Without GPS the telemetry views become INVISIBLE, so they keep their layout space. Only
        // the flight-mode text is GONE. The device name is filled in only on this path.
        if (!app.gpsEnabled) {
            bottomLayout.setVisibility(View.INVISIBLE);
            deviceNameText.setText(((MainActivity) getActivity()).deviceName);
            gpsFlightModeText.setVisibility(View.GONE);
            calibrateButton.setVisibility(View.INVISIBLE);
            bottomBar.setVisibility(View.INVISIBLE);
            altitudeText2.setVisibility(View.INVISIBLE);
            distanceLabel.setVisibility(View.INVISIBLE);
            heightText.setVisibility(View.INVISIBLE);
            speedText.setVisibility(View.INVISIBLE);
            labelText.setVisibility(View.INVISIBLE);
            gpsModeIcon.setVisibility(View.INVISIBLE);
            groundText.setVisibility(View.INVISIBLE);
            batteryIcon.setVisibility(View.INVISIBLE);
            batteryIcon2.setVisibility(View.INVISIBLE);
            batteryText.setVisibility(View.INVISIBLE);
            limitNewerSwitch.setEnabled(false);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
            calibrateButton.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            altitudeText2.setVisibility(View.VISIBLE);
            distanceLabel.setVisibility(View.VISIBLE);
            heightText.setVisibility(View.VISIBLE);
            speedText.setVisibility(View.VISIBLE);
            labelText.setVisibility(View.VISIBLE);
            gpsModeIcon.setVisibility(View.VISIBLE);
            batteryIcon2.setVisibility(View.VISIBLE);
            batteryText.setVisibility(View.VISIBLE);
            // Type 3 shows the ground text and first battery icon and disables limitNewerSwitch.
            // For other types the switch keeps whatever enabled state it already had.
            if (app.deviceType == 3) {
                groundText.setVisibility(View.VISIBLE);
                batteryIcon.setVisibility(View.VISIBLE);
                limitNewerSwitch.setEnabled(false);
            } else {
                groundText.setVisibility(View.GONE);
                batteryIcon.setVisibility(View.GONE);
            }
        }
    }

    private void initPanoViews() {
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
        if (recordingSession == null) {
            recordingSession = new StopController();
            recordingSession.setCallback(new RecordCallback() {
                @Override
                public void onRecordFailed() {
                    // The failure toast and stopStreaming() run on the UI thread. The
                    // storage-permission hint is added only when write permission is missing.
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
                    if (musicEnabled && currentSong != null && currentSong.getPath() != null) {
                        lastRecordPath = filePath;
                        // Removing the pending 2584 first means several saves within one second
                        // lead to a single message 1000 ms after the last one, using the last
                        // saved path.
                        messageHandler.removeMessages(2584);
                        messageHandler.sendEmptyMessageDelayed(2584, 1000);
                    } else {
                        // Without music mixing, the recording is added to the media store at once
                        // as video/mp4.
                        FileShareUtil.insertMedia(app.getApplicationContext(), new File(filePath), "video/mp4");
                    }
                }
            });
            // isStreaming is set from prepare() only when the session is first created, so later
            // calls leave it unchanged.
            isStreaming = recordingSession.prepare();
        }
    }

    private void enterMotionPause() {
        motionPaused = true;
        motionView.setGrayFlagr(false);
        motionButton.setSelected(false);
        manualView.setMotionModeN(false);
        motionView.reset();
    }

    private int getFrameRate(int mode) {
        DeviceConfig config = MainApplication.getInstance().getDeviceConfig();
        if (config != null) {
            return mode == 1 ? config.getFrontFps() : config.getRearFps();
        }
        // Used when there is no device config. Otherwise mode 1 reads the front fps and any other
        // mode reads the rear fps.
        return 30;
    }

    private void disconnectRtsStream() {
        Logger.info(tag, "ConnectdDevice- close rts................");
        planeBizhangSwitch.setChecked(false);
        Message msg = new Message();
        // Posted with arg1 2 before the player is torn down.
        msg.what = 2585;
        msg.arg1 = 2;
        messageHandler.sendMessage(msg);
        deinitPlayer();
        // In RTSP mode no close command is sent and realtimeStream is left open. Otherwise the
        // device is told to close its stream only when one is active or was started here, but the
        // local stream is closed in both cases.
        if (!rtspMode) {
            if (hasActiveStream() || rtsStarted) {
                int type = app.getDeviceConfig().getCameraType();
                Logger.info(tag, "cameraType = " + type);
                CameraController.getInstance().tryToCloseRTStream(type, new SendResponse() {
                    @Override
                    public void onResponse(Integer res) {
                        // Any reply other than 1 is only logged. There is no retry, and the rest
                        // of the teardown has already gone ahead.
                        if (res.intValue() != 1) {
                            Logger.error(tag, "Send failed!!!");
                        }
                    }
                });
            } else {
                Logger.error(tag, "Not playing");
            }
            if (realtimeStream != null)
                realtimeStream.close();
        } else {
            Logger.info(tag, "Rtsp Enable");
        }
        // The flag is cleared before finishRecordingSession() so a second disconnect does not
        // finish the same session twice.
        if (recordingActive) {
            recordingActive = false;
            finishRecordingSession();
        }
        stopStreaming();
    }

    private void applyOrientation(int setPortrait) {
        // The layout follows the real display rotation, and setPortrait is only logged. A rotation
        // value outside the four cases leaves every view as it was.
        int rotation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        Logger.info(tag, "setPortrait= " + setPortrait);
        LinearLayout.LayoutParams modeLayoutParams = (LinearLayout.LayoutParams) gpsModeLayout.getLayoutParams();
        RelativeLayout.LayoutParams dividerParams = (RelativeLayout.LayoutParams) dividerC.getLayoutParams();
        RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) rightLayout.getLayoutParams();
        RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) leftLayout.getLayoutParams();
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
                cameraGroup2.setOrientation(LinearLayout.VERTICAL);
                modeLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                gpsModeLayout.setLayoutParams(modeLayoutParams);
                dividerParams.leftMargin = AppUtil.dp2px(getContext(), 0);
                dividerC.setLayoutParams(dividerParams);
                // Each branch removes the rules the other branch adds, so repeated rotations never
                // pile up conflicting rules.
                rightParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                rightParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rightParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // -1 is RelativeLayout.TRUE, which makes this a plain alignment rule with no
                // anchor view.
                rightParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                rightLayout.setLayoutParams(rightParams);
                rightLayout.setOrientation(LinearLayout.HORIZONTAL);
                bottomParams.bottomMargin = AppUtil.dp2px(getContext(), 65);
                bottomLayout.setLayoutParams(bottomParams); // 为底部相关布局增加底边距
                leftParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                leftParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                leftParams.bottomMargin = AppUtil.dp2px(getContext(), 140);
                leftLayout.setLayoutParams(leftParams);
                if (hasActiveStream()) {
                    dividerB.setVisibility(View.VISIBLE);
                } else if (netHelper.getIpAddress(app).contains("192.168.28.1")) {
                    dividerB.setVisibility(View.VISIBLE);
                } else {
                    dividerB.setVisibility(View.INVISIBLE);
                }
                videoView.setAspectRatio(1);
                videoView.refreshLayout();

                // In portrait the switch is forced off and disabled and the controls are hidden.
                // The landscape branch enables it again but leaves it unchecked.
                switchButton.setChecked(false);
                switchButton.setEnabled(false);
                switchButtonOn = false;
                setControlsVisible(false, true);

                rectParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                // In portrait the overlay height is copied from the video surface. In landscape it
                // fills the parent.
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
                cameraGroup2.setOrientation(LinearLayout.HORIZONTAL);
                modeLayoutParams.width = 0;
                modeLayoutParams.weight = 1f;
                gpsModeLayout.setLayoutParams(modeLayoutParams);
                dividerParams.leftMargin = AppUtil.dp2px(getContext(), 150);
                dividerC.setLayoutParams(dividerParams);
                rightParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                rightParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
                rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rightLayout.setLayoutParams(rightParams);
                rightLayout.setOrientation(LinearLayout.VERTICAL);
                leftParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                leftParams.removeRule(RelativeLayout.ABOVE);
                leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
                leftParams.bottomMargin = 0;
                leftLayout.setLayoutParams(leftParams);
                bottomParams.removeRule(RelativeLayout.ABOVE);
                bottomParams.bottomMargin = 0;
                bottomLayout.setLayoutParams(bottomParams);

                if (hasActiveStream()) {
                    dividerB.setVisibility(View.VISIBLE);
                } else if (netHelper.getIpAddress(app).contains("192.168.28.1")) {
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
        // The mode is saved before it is applied. Values other than 0 to 3 are still saved, but no
        // view mode is switched.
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
                    // This check runs 500 ms later, so motion control resumes only if it is still
                    // paused by then.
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
        Logger.debug(tag, "ConnectdDevice- deinit Player");
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.release(true);
            videoView.resetSurface();
            // The gesture detector is stopped only in camera mode 1. frameProcessor is released
            // whenever gestures are enabled. Both steps are skipped when videoView is null.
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
        // The flag is cleared even when profiling was off, so native_profileEnd() is never called
        // twice.
        profiling = false;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A skinType or skinColor value with no matching case leaves the current
                    // background image in place.
                    if (MainApplication.skinType == 0) {
                        if (MainApplication.skinColor == 0) {
                            backgroundCtrl.setImageResource(R.mipmap.bg_background_ctrl_0);
                        } else if (MainApplication.skinColor == 1) {
                            backgroundCtrl.setImageResource(R.mipmap.bg_background_ctrl_1);
                        } else if (MainApplication.skinColor == 2) {
                            backgroundCtrl.setImageResource(R.mipmap.bg_background_ctrl_2);
                        } else if (MainApplication.skinColor == 3) {
                            backgroundCtrl.setImageResource(R.mipmap.bg_background_ctrl_3);
                        }
                    } else if (MainApplication.skinType == 1) {
                        backgroundCtrl.setImageResource(R.mipmap.bg_background_ctrl_xil);
                    } else if (MainApplication.skinType == 2) {
                        backgroundCtrl.setImageResource(R.mipmap.bg_background_ctrl_csj);
                    } else if (MainApplication.skinType == 3) {
                        backgroundCtrl.setImageResource(R.mipmap.bg_background_ctrl_kai);
                    }
                }
            });
        }
    }

    /**
     * Show Panorama dialog, or cancel a pending panorama capture.
     */
    private void showPanoramaDialog(int what) {
        // While a panorama capture is waiting for a choice, calling this cancels the capture
        // instead of showing the dialog.
        if (awaitingSelection) {
            cancelPanoramaCapture();
            clearPlaybackState();
            return;
        }
        if (firstDialog == null) {
            firstDialog = new OptionDialog(getActivity(), new OptionDialog.OptionListener() {

                @Override
                public void onOptionSelected(int what, int pos) {
                    // Every option switches the control mode to 2. Only options 0 and 1 start a
                    // capture. Options 2 and 3 only set pageOffset and pageStep.
                    ControlStateManager.getInstance().setMode(2);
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
        // The dialog is built once and reused, so the last choice is cleared before each show.
        firstDialog.setSelection(-1);
        firstDialog.show(what,
                getString(R.string.text_panorama_0),
                getString(R.string.text_panorama_1),
                getString(R.string.text_panorama_2),
                getString(R.string.text_panorama_3));
    }

    private void refreshSdCardState() {
        // When the card comes online, streaming is stopped and the recording UI is reset before
        // the state flag and icon change.
        if (app.isSdCardOnline()) {
            Logger.info(tag, "TF state online ");
            stopStreaming();
            resetRecordingUi();
            sdCardOnline = true;
            sdStateIcon.setImageResource(R.mipmap.btn_sdcard_pre);
        } else {
            sdCardOnline = false;
            sdStateIcon.setImageResource(R.mipmap.btn_sdcard);
        }
        // The save-to-SD switch always shows the last card state read here.
        pvSaveSdSwitch.setChecked(sdCardOnline);
    }

    public void registerAndConnect() {
        // The listener is registered before connecting, so events produced while connecting are
        // not lost.
        EventBus.getInstance().register(this);
        if (rtspMode) {
            launchRtsStream();
        } else {
            connectDevice();
        }
    }

    public void bindProtocol() {
        // This must run after the activity has set flightProtocol, because only the reference at
        // this moment is kept.
        flightController = ((MainActivity) getActivity()).flightProtocol;
    }

    private void hideCountdown() {
        // A null timer means the countdown is already hidden. The timer is set to null afterwards,
        // so a second call does nothing.
        if (countdownTimer != null) {
            countdownBar.setVisibility(View.GONE);
            countdownLabel.setVisibility(View.GONE);
            countdownLabelB.setVisibility(View.GONE);
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    public void sendCodeMessage(int code) {
        // The code is passed in arg1 of message 2583 and handled later by messageHandler, not
        // during this call.
        Message message = new Message();
        message.what = 2583;
        message.arg1 = code;
        messageHandler.sendMessage(message);
    }
}
