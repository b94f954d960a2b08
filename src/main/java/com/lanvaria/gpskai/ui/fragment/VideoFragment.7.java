package com.lanvaria.gpskai.ui.fragment;

import android.os.CountDownTimer;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.projection.OnSendStateListener;
import com.lanvaria.core.command.callback.CmdCallback;
import com.lanvaria.core.config.BaseProtocol;
import com.lanvaria.core.config.GpsProtocol2;
import com.lanvaria.core.config.HyProtocolHandler;
import com.lanvaria.core.device.DeviceEventHub;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.widget.RxMapView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.ManualView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MicroTrimView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MotionView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.VerticalSeekBar;
import com.lanvaria.gpskai.util.ControlStateManager;
import com.lanvaria.gpskai.util.PrefsUtil;
import com.lanvaria.gpskai.util.TimeFormatter;
import com.lanvaria.gpskai.util.mix.MusicMixer;

/**
 * Main flight screen. It shows the video, map, telemetry, trims and gimbal control, and receives
 * device, command, send-state and music-mix callbacks.
 */
public class VideoFragment extends BaseFragment implements
        View.OnClickListener, OnSendStateListener, DeviceEventHub.DeviceEventListener, CmdCallback<CmdInfo>,
        MusicMixer.MixListener {

    private TextView hintText;

    ImageView menuImage;

    private RelativeLayout trimLayout;

    private LinearLayout waypointLayout;

    ImageView sdStateImage;

    private RelativeLayout smallLayout;

    private RadioGroup mapModeRadioGroup;

    ImageView rollImage;

    private RelativeLayout gpsMapLayout;

    ImageView takePhotoImage;

    private RelativeLayout gpsMapSetLayout;

    ImageView takeVideoImage;

    private RelativeLayout mapLayout;

    ImageView fileImage;

    private MicroTrimView trimView1;

    ImageView gestureThumbImage;

    private MicroTrimView trimView2;

    ImageView secondFileImage;

    private MicroTrimView trimView3;

    ImageView pastimeImage;

    private MicroTrimView trimView4;

    ImageView exitPastimeImage;

    private LinearLayout topLayout;

    ImageView takePhotoButton;

    private LinearLayout gpsStateLayout;

    private SeekBar valueSeekBar;

    ImageView takeVideoButton;

    private LinearLayout funcLayout;

    ImageView folderImage;

    private LinearLayout funcLeftLayout;

    ImageView settingImage;

    private LinearLayout gpsModeLayout;

    ImageView rthImage;

    private ManualView manualView;

    RxMapView mapView;

    ImageView filterImage;

    private MotionView motionView;

    ImageView rockerImage;

    private View functionView;

    private RadioGroup modeRadioGroup;

    ImageView qiangImage;

    private View playerView;

    ImageView rotateImage;

    private View settingView;

    ImageView lockImage;

    private View debugView;

    ImageView flyImage;

    private Button gpsViewsButton;

    ImageView satelliteImage;

    private Button offlineButton;

    ImageView magnetImage;

    ImageView droneBatteryImage;

    ImageView wifiStrengthImage;

    private boolean flagIsInit;

    ImageView musicFuncImage;

    private boolean isExpanded;

    private TextView stopText;

    private boolean isMapShown;

    private TextView recTimeText;

    private boolean isFirstShow;

    private TextView waitingText;

    private RadioButton modeRadioButton;

    private TextView gpsModeText;

    private boolean isGimbalShown;

    private View rootView;

    private TextView flightModeText;

    private BaseProtocol protocol;

    private TextView settingTitle;

    private boolean syncControlState;

    private TextView lowBatteryText;

    private TextView droneAngleText;

    private ImageView conTimeImage;

    private boolean gimbalSending;

    private TextView droneDistanceText;

    private TextView tipText;

    private TextView droneSpeedText;

    private TextView droneHeightText;

    private TextView satelliteText;

    private TextView magnetText;

    private TextView droneBatteryText;

    private View overlayView;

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

    private TextView rollText;

    private ImageView phoneMapFineImage;

    private TextView pitchText;

    private ImageView planeMapFineImage;

    ImageView backgroundCtrlImage;

    private TextView yawText;

    private ImageView gimbalImage;

    ImageView backImage;

    private TextView latText;

    private ImageView gimbalCloseImage;

    ImageView cameraSwitchImage;

    private TextView lonText;

    private VerticalSeekBar gimbalPitchBar;

    ImageView motionImage;

    private TextView heightText;

    private LinearLayout mapFineLayout;

    ImageView vrImage;

    private TextView distanceText;

    private LinearLayout gimbalLayout;

    /**
     * Starting mode handed to protocol.setMode when the views are built.
     */
    private int protocolMode = 7;

    private MicroTrimView.TrimListener trim3Listener = new MicroTrimView.TrimListener() {
        @Override
        public void onTrimChanged(int i) {
            // The value is written to preferences only when saving trims is enabled. It is passed
            // to the protocol either way.
            if (appConfig.saveTrimEnabled()) {
                PrefsUtil.putInt(getContext(), "trim4", i);
            }
            protocol.setFourthTrim(i);
        }
    };

    private MicroTrimView.TrimListener trim4Listener = new MicroTrimView.TrimListener() {
        @Override
        public void onTrimChanged(int i) {
            // The fourth trim is stored under "trim4", but only when saving is enabled. The
            // protocol always receives it.
            if (appConfig.saveTrimEnabled()) {
                PrefsUtil.putInt(getContext(), "trim4", i);
            }
            protocol.setFourthTrim(i);
        }
    };

    /**
     * Drives the countdown seek bar and its two labels. When it finishes, all three are hidden
     * and, if resumeAfterCountdown is set, message 2560 is scheduled.
     */
    private class ProgressCountDownTimer extends CountDownTimer {
        public ProgressCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            countdownSeekBar.setVisibility(View.GONE);
            countdownLabel.setVisibility(View.GONE);
            countdownText.setVisibility(View.GONE);
            // Hiding the countdown widgets always happens; message 2560 follows only when
            // resumeAfterCountdown is set.
            if (resumeAfterCountdown) {
                // Clearing any queued 2560 first means at most one is pending, so finishing twice
                // in quick succession still posts it once.
                uiHandler.removeMessages(2560);
                uiHandler.sendEmptyMessageDelayed(2560, 100L);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            VideoFragment fragment = VideoFragment.this;
            // Elapsed time is the total duration minus what remains. For example, 10000 ms total
            // with 7400 ms left gives 2600 ms, which is 2.6 s and rounds to 3. Both the bar and
            // the label work in whole seconds.
            int elapsedMs = fragment.countdownDuration - (int) millisUntilFinished;
            SeekBar bar = fragment.countdownSeekBar;
            float seconds = elapsedMs / 1000.0F;
            bar.setProgress(Math.round(seconds));
            String timeText = TimeFormatter.formatSeconds(Math.round(seconds));
            countdownText.setText("" + timeText);
        }
    }


    /**
     * Binds every view from rootView and wires its listeners. rootView, protocol, uiHandler and
     * appConfig must already be set; protocol is used both in listeners and directly below.
     */
    private void initViews()
    {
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
        lockImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_lock);
        flyImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_fly);
        satelliteImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.gps_drone_weixing_img);
        magnetImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.gps_drone_dici_img);
        droneBatteryImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.gps_drone_bat_img);
        wifiStrengthImage = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.gps_wifi_strength);
        gpsViewsButton = (Button) rootView.findViewById(com.lanvaria.gpskai.R.id.gps_views);
        offlineButton = (Button) rootView.findViewById(com.lanvaria.gpskai.R.id.dl_offline);
        // INVISIBLE rather than GONE keeps the button's space in the layout when offline maps are
        // off.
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
        mapModeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // When syncControlState is on, any map-type change first sets the shared control
                // state to 2.
                if(syncControlState) {
                    ControlStateManager.getInstance().setState(2);
                }
                // The three radio ids map to map types 1, 2 and 3. Any other id leaves the map
                // type unchanged.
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
                // Releasing the bar posts 2582 with arg1 = 1 after 50 ms. Returning false leaves
                // the event to the SeekBar so dragging still works.
                if(motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    Message message = new Message();
                    message.what = 2582;
                    message.arg1 = 1;
                    uiHandler.sendMessageDelayed(message, 50L);
                }
                return false;
            }
        });
        gimbalPitchBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // For this protocol, send one update and hold further ones until message 2582 is handled
                if(protocol instanceof HyProtocolHandler) {
                    // While gimbalSending is true, further progress values are dropped, not
                    // queued. The position reached during the hold is never sent from here.
                    if(!gimbalSending) {
                        gimbalSending = true;
                        protocol.setGimbal(i, 0);
                        // Removing any earlier 2582 before posting keeps a single pending message,
                        // 200 ms after the latest send.
                        uiHandler.removeMessages(2582);
                        uiHandler.sendEmptyMessageDelayed(2582, 200L);
                    }
                }else {
                    // Other protocols get every progress change with no throttling.
                    protocol.setGimbal(i, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                BaseProtocol current = protocol;
                // With these two protocols the gimbal springs back on release: 50 is sent and the
                // bar is reset to 50. setProgress fires onProgressChanged again if the value
                // changes, so HyProtocolHandler may send 50 a second time unless its hold is
                // active.
                if (current instanceof HyProtocolHandler || current instanceof GpsProtocol2) {
                    protocol.setGimbal(50, 0);
                    gimbalPitchBar.setProgress(50);
                }
                // 2577 is posted after the reset above, so it is handled once the bar already
                // shows the released state.
                uiHandler.sendEmptyMessageDelayed(2577, 1L);
            }
        });

        // All these views share this fragment's onClick, so each one needs its own id to be told
        // apart there.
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
        // playerView has both a click and a touch listener. If playerTouchListener returns true
        // for an event, the click is not delivered.
        playerView.setOnTouchListener(playerTouchListener);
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

        // refreshViews runs before the delayed trim setup and before the protocol mode is set
        // below.
        refreshViews();

        // Trim listeners are attached only after a one-second delay, so trim changes in the first
        // second are not saved or sent. They are attached before initTrims, so values set there
        // reach the listeners.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                trimView1.setTrimListener(trim1Listener);
                trimView2.setTrimListener(trim2Listener);
                trimView3.setTrimListener(trim3Listener);
                trimView4.setTrimListener(trim4Listener);
                initTrims();
                // Calling onWindowFocusChanged(true) by hand makes these views run their
                // focus-gained handling now, without waiting for the window to report it.
                trimView1.onWindowFocusChanged(true);
                trimView2.onWindowFocusChanged(true);
                trimView3.onWindowFocusChanged(true);
                trimView4.onWindowFocusChanged(true);
                manualView.onWindowFocusChanged(true);

            }
        }, 1000L);
        // Sends the current protocolMode to the device protocol each time the views are built.
        protocol.setMode(protocolMode);
        int uiStyle = appConfig.uiStyle;
        // Only styles 1 and 2 restyle the mode bar; other values keep the layout's defaults.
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
        int controllerType = MainApplication.controllerType;
        // Only controller type 0 looks at controllerStyle, and styles outside 0 to 3 keep the
        // layout image. Types 2 and 3 leave the rocker button's visibility as it was.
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
        // These flags are reset every time the views are rebuilt, so state from an earlier view
        // does not carry over.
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
        heightText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.height_text);
        distanceText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.distance_text);
        // The debug panel is only ever made visible here. Without debug mode its visibility stays
        // as set in the layout.
        if(appConfig.debugMode) {
            debugView.setVisibility(View.VISIBLE);
        }
    }


}
