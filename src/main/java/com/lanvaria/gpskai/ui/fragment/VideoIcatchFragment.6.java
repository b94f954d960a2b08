package com.lanvaria.gpskai.ui.fragment;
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
import com.lanvaria.core.event.DeviceEventHub;
import com.lanvaria.core.config.BaseProtocol;
import com.lanvaria.core.config.GpsProtocol2;
import com.lanvaria.core.config.HyProtocolHandler;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.widget.RxMapView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.ManualView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MicroTrimView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MotionView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.VerticalSeekBar;
import com.lanvaria.gpskai.util.ControlStateManager;
import com.lanvaria.gpskai.util.mix.MusicMixer;

/**
 * Video screen fragment. It binds the flight, map, gimbal and trim controls, forwards their clicks
 * to onClick, and drives the gimbal pitch seek bar through droneController, with delayed messages
 * on messageHandler.
 */
public class VideoIcatchFragment extends BaseFragment implements View.OnClickListener, DeviceEventHub.DeviceEventListener, MusicMixer.MixListener {

    View.OnTouchListener touchListener;
    ImageView backIconView;
    ImageView cameraSwitchView;
    ImageView motionButton;

    ImageView yunTaiView;
    ImageView menuView;
    ImageView cardStatusView;
    ImageView recordToggleView;
    ImageView lockView;
    ImageView takeVideoView;
    ImageView downView;
    ImageView fileIconView;
    ImageView gestureThumb;
    private TextView statusText;
    private TextView returnHomeView;
    private TextView playTimeText;
    private TextView photoStatusText;
    private TextView zoomText;
    private TextView musicLibraryView;
    private TextView altitudeText2;
    private TextView pitchDownText;
    private TextView altitudeText3;
    private LinearLayout topLayout;
    private LinearLayout gpsStateLayout;
    private LinearLayout controlLayout;
    private LinearLayout bottomPanel;
    private LinearLayout controlBar;
    private RelativeLayout bottomBar;
    private RelativeLayout fullscreenContainer;
    private RelativeLayout controlPanelLayout;
    private RelativeLayout mapContainer;

    private ManualView manualView;
    private MotionView motionView;
    ImageView backgroundCtrlView;

    private RelativeLayout controlPanel;
    private MicroTrimView trim1View;
    private MicroTrimView trim2View;
    private MicroTrimView.TrimListener trim1Callback;
    private MicroTrimView.TrimListener trim2Callback;
    private MicroTrimView microTrimView;
    private MicroTrimView.TrimListener trim3Callback;
    private MicroTrimView trim4View;
    private MicroTrimView.TrimListener trim4Callback;
    private View overlayView;
    private View gridView;
    private View rightExpandPanel;
    private View containerView;

    ImageView pastimeView;
    ImageView exitPastimeView;
    ImageView backView;
    ImageView hoverView;
    ImageView folderView;
    ImageView rightExpandView;
    private TextView gpsModeText;
    private TextView downText;
    private TextView closePanelView;
    private TextView angelText;
    private TextView distanceText;
    private TextView hintText;
    private TextView heightText;
    private TextView infoTextE;
    private TextView diciText;
    private TextView batText;
    private TextView altitudeText;
    ImageView photoButton;
    ImageView filterView;
    ImageView rockerView;
    ImageView qiangView;
    ImageView filterView2;
    ImageView gallerySwitchView;
    ImageView flyView;
    ImageView indicatorA;
    ImageView diciIcon;
    ImageView batIcon;
    ImageView wifiIcon;
    private Button controlBackgroundButton;
    private Button modeButton;
    ImageView musicButton;
    private ImageView conTimeView;
    private ImageView flipView;
    private ImageView mapFineView;
    private ImageView mapToggleView;
    private ImageView mapCancelView;
    private ImageView clearMapView;

    private TextView rollText;
    private TextView pitchText;
    private TextView yawText;
    private TextView latText;
    private TextView lonText;
    private TextView heightDebugText;
    private TextView distanceDebugText;
    private View debugView;

    private boolean controlsVisible;
    private boolean fullScreen;
    private boolean flying;
    private boolean isActive;
    private LinearLayout mapFineLayout;
    RxMapView mapView;
    private RadioGroup mainRadioGroup;
    private RadioGroup handModeGroup, rockerModeGroup;
    private RadioButton lightRadio4;
    private ImageView rockerMode1Btn;

    private boolean isMapExpanded;

    private VerticalSeekBar verticalSeekBar;

    //云台控制
    private ImageView centerMapView;
    private ImageView collapseSeekView;
    private LinearLayout yuntaiLayout;
    //航点轨迹
    private LinearLayout waypointLayout;
    //定点飞行
    private LinearLayout mapFineLinearLayout;
    /**
     * In the code shown, this flag is the gimbal send window for HyProtocolHandler. While it is
     * true, pitch changes from the seek bar are not sent.
     */
    private boolean isLandscape;

    private ImageView previewImage;

    private BaseProtocol droneController;

    private View rootView;
    private boolean initialized;
    /**
     * Mode passed to droneController.setMode each time the views are bound.
     */
    private int defaultMode = 7;

    /**
     * Binds every view from rootView, registers this fragment as the click listener, and applies
     * the UI style, controller skin and debug settings. It also resets the mode and the visibility
     * flags. rootView, droneController and messageHandler must be set before it is called. Calling
     * it twice re-registers the same listeners and resets the flags again.
     */
    private void findViews() {


        backIconView = rootView.findViewById(R.id.video_back);
        cameraSwitchView = (ImageView) rootView.findViewById(R.id.video_camera_switch);
        motionButton = (ImageView) rootView.findViewById(R.id.video_motion);

        yunTaiView = (ImageView) rootView.findViewById(R.id.video_vr);
        menuView = (ImageView) rootView.findViewById(R.id.video_menu);
        cardStatusView = (ImageView) rootView.findViewById(R.id.video_sd_state);
        recordToggleView = (ImageView) rootView.findViewById(R.id.video_roll);
        lockView = (ImageView) rootView.findViewById(R.id.video_takephoto);
        takeVideoView = (ImageView) rootView.findViewById(R.id.video_takevideo);
        downView = (ImageView) rootView.findViewById(R.id.video_file);
        // Both fields take the view with id video_file, so downView and fileIconView are the same
        // object.
        fileIconView = (ImageView) rootView.findViewById(R.id.video_file);
        gestureThumb = (ImageView) rootView.findViewById(R.id.gesture_thum);
        returnHomeView = (TextView) rootView.findViewById(R.id.video_stop);
        playTimeText = (TextView) rootView.findViewById(R.id.tvRecTime);
        photoStatusText = (TextView) rootView.findViewById(R.id.waitting);
        zoomText = (TextView) rootView.findViewById(R.id.scale_num);
        musicLibraryView = (TextView) rootView.findViewById(R.id.tv_music_name);
        altitudeText2 = (TextView) rootView.findViewById(R.id.waypoint_speed);
        pitchDownText = (TextView) rootView.findViewById(R.id.waypoint_time);
        altitudeText3 = (TextView) rootView.findViewById(R.id.waypoint_heigt);
        topLayout = (LinearLayout) rootView.findViewById(R.id.linear_top);
        gpsStateLayout = (LinearLayout) rootView.findViewById(R.id.video_gps_state);
        controlLayout = (LinearLayout) rootView.findViewById(R.id.video_func_ll);
        bottomPanel = (LinearLayout) rootView.findViewById(R.id.video_func_ll_lelt);
        controlBar = (LinearLayout) rootView.findViewById(R.id.video_gps_mode_ll);
        bottomBar = (RelativeLayout) rootView.findViewById(R.id.relativelayout_small);
        fullscreenContainer = (RelativeLayout) rootView.findViewById(R.id.video_gps_map);
        controlPanelLayout = (RelativeLayout) rootView.findViewById(R.id.video_gps_map_set);
        mapContainer = (RelativeLayout) rootView.findViewById(R.id.map_layout);

        manualView = (ManualView) rootView.findViewById(R.id.manualView);
        motionView = (MotionView) rootView.findViewById(R.id.motionView);
        backgroundCtrlView = (ImageView) rootView.findViewById(R.id.video_background_ctrl);

        controlPanel = (RelativeLayout) rootView.findViewById(R.id.con_ll_trim);
        trim1View = (MicroTrimView) rootView.findViewById(R.id.trim_1);
        trim2View = (MicroTrimView) rootView.findViewById(R.id.trim_2);
        microTrimView = (MicroTrimView) rootView.findViewById(R.id.trim_3);
        trim4View = (MicroTrimView) rootView.findViewById(R.id.trim_4);
        overlayView = rootView.findViewById(R.id.video_function);
        gridView = rootView.findViewById(R.id.video_playerview);

        rightExpandPanel = rootView.findViewById(R.id.view_setting_view);

        pastimeView = (ImageView) rootView.findViewById(R.id.video_pastime);
        exitPastimeView = (ImageView) rootView.findViewById(R.id.video_exit_pastime);
        backView = (ImageView) rootView.findViewById(R.id.video_take_photo);
        hoverView = (ImageView) rootView.findViewById(R.id.video_take_video);
        folderView = (ImageView) rootView.findViewById(R.id.video_folder);
        rightExpandView = (ImageView) rootView.findViewById(R.id.video_setting);
        gpsModeText = (TextView) rootView.findViewById(R.id.video_gps_mode);
        downText = (TextView) rootView.findViewById(R.id.video_gps_flight_mode);
        closePanelView = (TextView) rootView.findViewById(R.id.setting_title);
        angelText = rootView.findViewById(R.id.gps_drone_angel);
        distanceText = rootView.findViewById(R.id.gps_drone_distance);
        hintText = rootView.findViewById(R.id.gps_drone_speed);
        heightText = rootView.findViewById(R.id.gps_drone_height);
        infoTextE = rootView.findViewById(R.id.gps_drone_weixing);
        diciText = rootView.findViewById(R.id.gps_drone_dici);
        batText = (TextView) rootView.findViewById(R.id.gps_drone_bat);
        altitudeText = (TextView) rootView.findViewById(R.id.video_plane_low_bat);
        photoButton = rootView.findViewById(R.id.video_rth);
        filterView = rootView.findViewById(R.id.video_filter);
        rockerView = rootView.findViewById(R.id.video_rocker);
        qiangView = rootView.findViewById(R.id.video_qiang);
        filterView2 = rootView.findViewById(R.id.video_rotate);
        gallerySwitchView = rootView.findViewById(R.id.video_lock);
        flyView = rootView.findViewById(R.id.video_fly);
        indicatorA = (ImageView) rootView.findViewById(R.id.gps_drone_weixing_img);
        diciIcon = rootView.findViewById(R.id.gps_drone_dici_img);
        batIcon = rootView.findViewById(R.id.gps_drone_bat_img);
        wifiIcon = rootView.findViewById(R.id.gps_wifi_strength);
        controlBackgroundButton = rootView.findViewById(R.id.gps_views);
        modeButton = rootView.findViewById(R.id.dl_offline);
        if (MainApplication.offlineDownloadEnabled) {
            modeButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's space in the layout, so the surrounding views do not
            // shift when offline download is off.
            modeButton.setVisibility(View.INVISIBLE);
        }
        musicButton = rootView.findViewById(R.id.iv_music_func_btn);
        conTimeView = rootView.findViewById(R.id.video_con_time);
        flipView = rootView.findViewById(R.id.video_map_mode);
        mapFineView = rootView.findViewById(R.id.video_map_fine);
        mapToggleView = rootView.findViewById(R.id.video_map_upload);
        mapCancelView = rootView.findViewById(R.id.video_map_cancel);
        clearMapView = rootView.findViewById(R.id.video_map_clear);
        rockerMode1Btn = rootView.findViewById(R.id.video_phonemap_fine);
        previewImage = rootView.findViewById(R.id.video_planemap_fine);
        centerMapView = (ImageView) rootView.findViewById(R.id.video_yuntai);
        collapseSeekView = (ImageView) rootView.findViewById(R.id.video_yuntai_close);
        verticalSeekBar = (VerticalSeekBar) rootView.findViewById(R.id.gps_yun_pitch);
        yuntaiLayout = (LinearLayout) rootView.findViewById(R.id.video_yuntai_ll);
        waypointLayout = (LinearLayout) rootView.findViewById(R.id.waypoint_layout);
        mapFineLinearLayout = (LinearLayout) rootView.findViewById(R.id.video_map_fine_ll);
        mainRadioGroup = (RadioGroup) rootView.findViewById(R.id.video_map_mode_rg);
        mainRadioGroup.setOnCheckedChangeListener((group, checkId) -> {
            // The check-change listener also fires when a button is checked from code. This guard
            // keeps the control state unchanged until initialized is true, while the map type is
            // still applied.
            if (initialized) {
                ControlStateManager.getInstance().setState(2);
            }
            // Map types 1, 2 and 3 follow the order of map_mode_0..2. Any other checked id leaves
            // the map type unchanged.
            if (checkId == R.id.map_mode_0) {
                mapView.setMapType(1);
            } else if (checkId == R.id.map_mode_1) {
                mapView.setMapType(2);
            } else if (checkId == R.id.map_mode_2) {
                mapView.setMapType(3);
            }
        });
        //监听松手监听
        verticalSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    Message msg = new Message();
                    // Uses the same 2582 code as the throttle window, but with arg1 = 1 to mark
                    // that the finger was lifted.
                    msg.what = 2582;
                    msg.arg1 = 1;
                    messageHandler.sendMessageDelayed(msg, 50);
                }
                // Returning false leaves the event unconsumed, so the seek bar still runs its own
                // drag handling. This listener only observes the lift.
                return false;
            }
        });
        verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // this protocol gets one gimbal command per window; the handler message clears the flag
                if (droneController instanceof HyProtocolHandler) {
                    if (!isLandscape) {
                        isLandscape = true;
                        droneController.sendGimbalPitch(progress, 0);
                        // Clears every pending 2582, including the arg1 = 1 message posted on
                        // finger lift. At most one 2582 is queued after this line.
                        messageHandler.removeMessages(2582);
                        // An empty message has arg1 = 0, which tells it apart from the arg1 = 1
                        // message posted on finger lift.
                        messageHandler.sendEmptyMessageDelayed(2582, 200);
                    }
                } else {
                    // For other protocols every progress step is sent at once, with no throttle.
                    droneController.sendGimbalPitch(progress, 0);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // setProgress(50) below calls onProgressChanged again when the progress was not
                // already 50, and fromUser is not checked there. For GpsProtocol2 that sends a
                // second pitch of 50. For HyProtocolHandler it sends one only if the window flag
                // is clear.
                if (droneController instanceof HyProtocolHandler || droneController instanceof GpsProtocol2) {
                    // recenter the gimbal pitch on release
                    droneController.sendGimbalPitch(50, 0);
                    verticalSeekBar.setProgress(50);
                }
                // Posted on every release, whatever the protocol, with no removeMessages first, so
                // repeated releases queue one 2577 each.
                messageHandler.sendEmptyMessageDelayed(2577, 1);
            }
        });


        backgroundCtrlView.setOnClickListener(this);
        backIconView.setOnClickListener(this);
        cameraSwitchView.setOnClickListener(this);
        backView.setOnClickListener(this);
        motionButton.setOnClickListener(this);
        yunTaiView.setOnClickListener(this);
        menuView.setOnClickListener(this);
        cardStatusView.setOnClickListener(this);
        recordToggleView.setOnClickListener(this);
        lockView.setOnClickListener(this);
        takeVideoView.setOnClickListener(this);
        downView.setOnClickListener(this);
        fileIconView.setOnClickListener(this);
        returnHomeView.setOnClickListener(this);
        musicLibraryView.setOnClickListener(this);
        altitudeText2.setOnClickListener(this);
        pitchDownText.setOnClickListener(this);
        altitudeText3.setOnClickListener(this);
        gridView.setOnClickListener(this);
        // If touchListener consumes a gesture by returning true, the click for that gesture is not
        // delivered to onClick.
        gridView.setOnTouchListener(touchListener);
        pastimeView.setOnClickListener(this);
        exitPastimeView.setOnClickListener(this);
        backView.setOnClickListener(this);
        hoverView.setOnClickListener(this);
        folderView.setOnClickListener(this);
        rightExpandView.setOnClickListener(this);
        gpsModeText.setOnClickListener(this);
        downText.setOnClickListener(this);
        closePanelView.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        filterView.setOnClickListener(this);
        rockerView.setOnClickListener(this);
        qiangView.setOnClickListener(this);
        filterView2.setOnClickListener(this);
        gallerySwitchView.setOnClickListener(this);
        flyView.setOnClickListener(this);
        controlBackgroundButton.setOnClickListener(this);
        modeButton.setOnClickListener(this);
        musicButton.setOnClickListener(this);
        flipView.setOnClickListener(this);
        mapFineView.setOnClickListener(this);
        mapToggleView.setOnClickListener(this);
        mapCancelView.setOnClickListener(this);
        clearMapView.setOnClickListener(this);
        rockerMode1Btn.setOnClickListener(this);
        previewImage.setOnClickListener(this);
        centerMapView.setOnClickListener(this);
        collapseSeekView.setOnClickListener(this);
        // Runs after all listeners are registered, so any state change it makes from code already
        // reaches the handlers above.
        initViewState();
        // attach the trim listeners once the layout has settled
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                trim1View.setTrimListener(trim1Callback);
                trim2View.setTrimListener(trim2Callback);
                microTrimView.setTrimListener(trim3Callback);
                trim4View.setTrimListener(trim4Callback);
                updateTrimViews();
                // Called directly instead of waiting for the window to deliver focus, so each view
                // runs its focus-gained handling after its listener is set.
                trim1View.onWindowFocusChanged(true);
                trim2View.onWindowFocusChanged(true);
                microTrimView.onWindowFocusChanged(true);
                trim4View.onWindowFocusChanged(true);
                manualView.onWindowFocusChanged(true);
            }
        }, 1000);
        // Every call to findViews resets the drone controller to defaultMode. droneController must
        // already be set at this point, because a null here throws.
        droneController.setMode(defaultMode);
        // Only styles 1 and 2 are handled. Any other value keeps the backgrounds and text colours
        // from the inflated layout.
        int uiStyle = UiConfig.uiStyle;
        if (uiStyle == 1) {
            controlBar.setBackgroundResource(R.mipmap.bg_gps_mode);
            controlLayout.setBackgroundResource(R.color.black_transparent_30);
            gpsModeText.setTextColor(getResources().getColor(R.color.white));
            downText.setTextColor(getResources().getColor(R.color.white));
        } else if (uiStyle == 2) {
            controlBar.setBackgroundResource(R.color.background_transparent);
            controlLayout.setBackgroundResource(R.color.background_transparent);
            gpsModeText.setTextColor(getResources().getColor(R.color.text_red));
            downText.setTextColor(getResources().getColor(R.color.text_red));
        }
        int controllerType = MainApplication.controllerType;
        // Only type 0 looks at controllerStyle, and a style outside 0..3 keeps the layout's image.
        // Type 1 hides the rocker. Types 2 and 3 leave the rocker's visibility as inflated.
        if (controllerType == 0) {
            int controllerStyle = MainApplication.controllerStyle;
            if (controllerStyle == 0) {
                backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_0);
            } else if (controllerStyle == 1) {
                backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_1);
            } else if (controllerStyle == 2) {
                backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_2);
            } else if (controllerStyle == 3) {
                backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_3);
            }
            rockerView.setVisibility(View.VISIBLE);
        } else if (controllerType == 1) {
            backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_xil);
            rockerView.setVisibility(View.GONE);
        } else if (controllerType == 2) {
            backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_csj);
        } else if (controllerType == 3) {
            backgroundCtrlView.setImageResource(R.mipmap.bg_background_ctrl_kai);
        }
        // Each call resets these flags to the hidden, windowed, not-flying and collapsed state,
        // whatever the views were showing before.
        controlsVisible = false;
        fullScreen = false;
        isActive = true;
        flying = false;
        isMapExpanded = false;
        debugView = rootView.findViewById(R.id.view_debug_view);
        rollText = (TextView) rootView.findViewById(R.id.roll_text);
        pitchText = (TextView) rootView.findViewById(R.id.pitch_text);
        yawText = (TextView) rootView.findViewById(R.id.yaw_text);
        latText = (TextView) rootView.findViewById(R.id.lat_text);
        lonText = (TextView) rootView.findViewById(R.id.lon_text);
        heightDebugText = (TextView) rootView.findViewById(R.id.height_text);
        distanceDebugText = (TextView) rootView.findViewById(R.id.distance_text);
        // This only ever shows the debug view. When debugging is off, it stays at the visibility
        // set in the layout.
        if (UiConfig.debugEnabled) {
            debugView.setVisibility(View.VISIBLE);
        }
    }
}
