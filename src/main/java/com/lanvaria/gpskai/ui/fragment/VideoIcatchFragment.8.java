package com.lanvaria.gpskai.ui.fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;
import com.lanvaria.core.camera.control.CameraSession;
import com.lanvaria.core.camera.device.CameraDevice;
import com.lanvaria.core.config.BaseProtocol;
import com.lanvaria.core.event.DeviceEventHub;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.DeviceInfo;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.adapter.PagerSettingAdapter;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.widget.ControlPadView;
import com.lanvaria.gpskai.ui.widget.GestureListenerView;
import com.lanvaria.gpskai.ui.widget.MultiRadioGroup;
import com.lanvaria.gpskai.ui.widget.RectView;
import com.lanvaria.gpskai.ui.widget.SwitchButton;
import com.lanvaria.gpskai.ui.widget.rxcontrol.ManualView;
import com.lanvaria.gpskai.util.ControlStateManager;
import com.lanvaria.gpskai.util.PrefsUtil;
import com.lanvaria.gpskai.util.ToastUtil;
import com.lanvaria.gpskai.util.mix.MusicMixer;
import java.util.ArrayList;

/**
 * Settings fragment whose pages sit in a ViewPager with a PagerTabStrip. It also takes clicks,
 * device events and mix callbacks through the interfaces it implements.
 */
public class VideoIcatchFragment extends BaseFragment
        implements View.OnClickListener,
        DeviceEventHub.DeviceEventListener,
        MusicMixer.MixListener {

    private TextView distanceTextI;
    CameraSession cameraControl;
    private TextView bitrateText;
    private TextView sizeText2;
    private TextView infoText2;
    private LinearLayout bizhangTip;
    private TextView durationText2;
    private SeekBar firstDistanceSeekBar;
    private SeekBar limitDistanceSeek;
    private SeekBar exposureSeekBar;
    private SeekBar brightnessSeekBar;
    private boolean bizhangEnabled;
    private SeekBar contrastSeekBar;
    private SeekBar pvEvSeek;
    private RadioGroup handModeGroup;
    private RadioGroup followModeGroup;
    private ManualView manualView;
    private RectView rectView;
    private RadioGroup modeRadioGroup;
    private RadioGroup filterRadioGroup;
    private RadioGroup videoModeGroup;
    private MultiRadioGroup multiRadioGroup;
    private MultiRadioGroup multiRadioGroup2;
    private MultiRadioGroup multiModeGroup;
    private RadioButton leftModeBtn;
    private RadioButton radioButton2;
    private RadioButton autoLightRadio;
    GestureListenerView alertPanel;
    private RadioButton radioButton;
    ControlPadView bizhangPanel;
    private RadioButton radioButton5;
    private RadioButton radioButton6;
    private RadioButton unitYingBtn;
    private boolean isConnected;
    private RadioButton cloudyRadio;
    private RadioButton lightRadio4;
    private boolean autoRotate;
    private View rootView;
    private RadioButton photoMode2Btn;
    private boolean isImperialUnits;
    private BaseProtocol droneController;
    private RadioButton photoMode3Btn;
    private boolean initialized;
    private RadioButton modeRadioButton3;
    private RadioButton modeRadioButton4;
    private TextView caliInsBtn;
    private RadioButton videoMode0Btn;
    private TextView statusText;
    private TextView gyroCaliBtn;
    private RadioButton videoMode1Btn;
    private TextView caliMagBtn;
    private ViewPager viewPager;
    private RadioButton videoMode2Btn;
    private TextView pvFlipBtn;
    private PagerTabStrip pagerTabStrip;
    private RadioButton voiceMode0Btn;
    private TextView cameraSettingsView;
    private ArrayList<View> pageViews;
    private RadioButton voiceMode1Btn;
    private TextView nameText2;
    private ArrayList<String> pageTitles;
    private RadioButton voiceMode2Btn;
    private View overlayView2;
    private RadioButton voiceMode3Btn;
    private View rockerPageView;
    private RadioButton rockerMode0Btn;
    private View footerView;
    private RadioButton rockerMode1Btn;
    private PagerSettingAdapter pagerAdapter;
    private RadioButton rockerMode2Btn;
    private SwitchButton switchButton1;
    private RadioButton autoRadioButton;
    private TextView tipText;
    private ImageView statusIcon;
    private SwitchButton rockerOpenSwitch;
    private SwitchButton autoPlaySwitch;
    private SwitchButton saveSdSwitch;
    private SwitchButton bizhangSwitch;
    SwitchButton recordSwitch;
    private CameraDevice cameraConnection;
    private SwitchButton bizhangSwitch2;
    private TextView distanceTextH;
    private TextView titleText;
    /**
     * defaultMode picks the speed button checked at setup and ends up as 5, 7 or 10.
     */
    private int defaultMode = 7;
    /**
     * defaultMode2 is 2 for body following and 1 for face following.
     */
    private int defaultMode2 = 2;
    private SeekBar.OnSeekBarChangeListener distanceSeekListener;
    private SeekBar.OnSeekBarChangeListener lightSeekListener;
    private boolean gestureActive;

    /**
     * Looks up the settings views in rootView, overlayView2, rockerPageView and footerView,
     * restores saved state and attaches listeners. rootView, those three views, droneController
     * and app must be set before this runs. Whether a value is set before or after its listener is
     * attached decides which restore calls reach the device.
     */
    private void bindViews() {
        // Cleared here and set again only by the delayed task below, so every switch and radio
        // listener skips the voice prompt while this method restores saved state through code.
        initialized = false;
        viewPager = rootView.findViewById(R.id.viewpager_setting);
        pagerTabStrip = rootView.findViewById(R.id.viewpager_setting_tab);
        distanceTextH = overlayView2.findViewById(R.id.limit_tv_height);
        distanceTextI = overlayView2.findViewById(R.id.limit_tv_distance);
        bitrateText = overlayView2.findViewById(R.id.limit_tv_rth);
        firstDistanceSeekBar = overlayView2.findViewById(R.id.limit_seekbar_height);
        limitDistanceSeek = overlayView2.findViewById(R.id.limit_seekbar_distance);
        exposureSeekBar = overlayView2.findViewById(R.id.limit_seekbar_rth);

        // The limit bars get their values before the shared listener is attached, so these first
        // setProgress calls never reach distanceSeekListener. Here firstDistanceSeekBar holds
        // heightLimit, limitDistanceSeek holds distanceLimit and exposureSeekBar holds rthHeight.
        firstDistanceSeekBar.setProgress(droneController.getLimitParams().heightLimit);
        limitDistanceSeek.setProgress(droneController.getLimitParams().distanceLimit);
        exposureSeekBar.setProgress(droneController.getLimitParams().rthHeight);

        firstDistanceSeekBar.setOnSeekBarChangeListener(distanceSeekListener);
        limitDistanceSeek.setOnSeekBarChangeListener(distanceSeekListener);
        exposureSeekBar.setOnSeekBarChangeListener(distanceSeekListener);

        caliInsBtn = overlayView2.findViewById(R.id.cali_ins_btn);
        gyroCaliBtn = overlayView2.findViewById(R.id.cali_gyro_btn);
        caliMagBtn = overlayView2.findViewById(R.id.cali_mag_btn);
        cameraSettingsView = rockerPageView.findViewById(R.id.plane_find_btn);
        pvFlipBtn = footerView.findViewById(R.id.pv_flip_btn);
        nameText2 = footerView.findViewById(R.id.pv_resulotion_sd);
        caliInsBtn.setOnClickListener(this);
        gyroCaliBtn.setOnClickListener(this);
        caliMagBtn.setOnClickListener(this);
        pvFlipBtn.setOnClickListener(this);
        nameText2.setOnClickListener(this);
        cameraSettingsView.setOnClickListener(this);
        pagerTabStrip.setTabIndicatorColorResource(R.color.text_orange);
        pagerTabStrip.setTextColor(getResources().getColor(R.color.white));
        pagerTabStrip.setTextSpacing(0);
        pagerAdapter = new PagerSettingAdapter(getContext(), pageViews, pageTitles);
        viewPager.setAdapter(pagerAdapter);
        TextView textLimit = overlayView2.findViewById(R.id.title_limit);
        RelativeLayout layoutLimitNewer = overlayView2.findViewById(R.id.limit_layout_newer);
        RelativeLayout layoutLimitHeight = overlayView2.findViewById(R.id.limit_layout_height);
        RelativeLayout layoutLimitDis = overlayView2.findViewById(R.id.limit_layout_dis);
        RelativeLayout layoutLimitRth = overlayView2.findViewById(R.id.limit_layout_rth);
        switchButton1 = overlayView2.findViewById(R.id.limit_newer_sb);
        rockerOpenSwitch = rockerPageView.findViewById(R.id.rocker_open_sb);
        bizhangSwitch2 = rockerPageView.findViewById(R.id.plane_bizhang_sb);
        autoPlaySwitch = footerView.findViewById(R.id.pv_sound_open_sb);
        saveSdSwitch = footerView.findViewById(R.id.pv_save_sd_sb);
        bizhangSwitch = footerView.findViewById(R.id.pv_gesture_sb);
        recordSwitch = footerView.findViewById(R.id.pv_user_eis_sb);
        sizeText2 = footerView.findViewById(R.id.pv_tv_wb);
        infoText2 = footerView.findViewById(R.id.pv_tv_iso);
        durationText2 = footerView.findViewById(R.id.pv_tv_ev);
        brightnessSeekBar = footerView.findViewById(R.id.pv_seekbar_wb);
        contrastSeekBar = footerView.findViewById(R.id.pv_seekbar_iso);
        pvEvSeek = footerView.findViewById(R.id.pv_seekbar_ev);
        TextView textPro = footerView.findViewById(R.id.title_pro);
        RelativeLayout layoutWb = footerView.findViewById(R.id.pv_rl_wb);
        RelativeLayout layoutIso = footerView.findViewById(R.id.pv_rl_iso);
        RelativeLayout layoutEv = footerView.findViewById(R.id.pv_rl_ev);
        RelativeLayout layoutGesture = footerView.findViewById(R.id.layout_gesture);
        RelativeLayout layoutUserEis = footerView.findViewById(R.id.pv_user_eis);
        RelativeLayout layoutSdResolution = footerView.findViewById(R.id.pv_resulotion_sd_rl);

        TextView pagerTitle2 = rockerPageView.findViewById(R.id.title_rocker);
        RelativeLayout layoutRockerSw = rockerPageView.findViewById(R.id.layout_rocker_sw); //遥感开关
        RelativeLayout layoutRockerSet = rockerPageView.findViewById(R.id.layout_rocker_set);
        RelativeLayout layoutFollowSet = rockerPageView.findViewById(R.id.layout_follow_set);
        RelativeLayout layoutRockerMode = rockerPageView.findViewById(R.id.layout_rocker_mode);
        RelativeLayout layoutSpeed = rockerPageView.findViewById(R.id.layout_speed);
        RelativeLayout layoutBizhangSw = rockerPageView.findViewById(R.id.plane_bizhang);

        // The obstacle switch row is shown only when the device reports support. The EIS row below
        // is only ever made visible here, never hidden.
        if (app.getDeviceInfo().supportsObstacleAvoidance()) {
            layoutBizhangSw.setVisibility(View.VISIBLE);
        } else {
            layoutBizhangSw.setVisibility(View.GONE);
        }

        if (app.getDeviceInfo().supportsEis()) {
            layoutUserEis.setVisibility(View.VISIBLE);
        }

        // The three picture bars share lightSeekListener. Unlike the limit bars, they get no
        // starting progress here.
        brightnessSeekBar.setOnSeekBarChangeListener(lightSeekListener);
        contrastSeekBar.setOnSeekBarChangeListener(lightSeekListener);
        pvEvSeek.setOnSeekBarChangeListener(lightSeekListener);
        //新手模式开关
        switchButton1.setOnCheckedChangeListener((compoundButton, b) -> {
            if (initialized) {
                ControlStateManager.getInstance().playPrompt(2);
            }
            droneController.setBeginnerMode(b);
            if (b) {
                // These calls go through distanceSeekListener, which is already attached at this
                // point.
                firstDistanceSeekBar.setProgress(30);
                limitDistanceSeek.setProgress(30);
                exposureSeekBar.setProgress(20);
            }
            firstDistanceSeekBar.setClickable(!b);
            firstDistanceSeekBar.setEnabled(!b);
            firstDistanceSeekBar.setFocusable(!b);

            limitDistanceSeek.setClickable(!b);
            limitDistanceSeek.setEnabled(!b);
            limitDistanceSeek.setFocusable(!b);

            exposureSeekBar.setClickable(!b);
            exposureSeekBar.setEnabled(!b);
            exposureSeekBar.setFocusable(!b);
        });
        //遥感开关
        rockerOpenSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if (initialized) {
                ControlStateManager.getInstance().playPrompt(2);
            }
            autoRotate = b;
            setOverlayVisible(b, true);
        });
        // autoPlaySwitch is disabled, and its listener only plays the prompt.
        autoPlaySwitch.setEnabled(false);
        autoPlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (initialized) {
                    ControlStateManager.getInstance().playPrompt(2);
                }
            }
        });

        // The switch state is stored in isConnected.
        saveSdSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if (initialized) {
                ControlStateManager.getInstance().playPrompt(2);
            }
            isConnected = b;
        });

        //屏幕手势控制
        bizhangSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if (initialized) {
                ControlStateManager.getInstance().playPrompt(2);
            }
            if (b) {
                //打开屏幕手势控制
                if (bizhangPanel != null && bizhangPanel.isActive()) {
                    // A panel that is already running is only switched to gesture mode, with its
                    // frame lines shown. Otherwise recognition starts in mode 0.
                    bizhangPanel.switchMode(true);
                    rectView.setLines(true);
                    rectView.setVisibility(View.VISIBLE);
                } else {
                    switchRecognitionMode(0, false);
                }
                bizhangSwitch2.setEnabled(false);
                bizhangTip.setVisibility(View.GONE);
            } else {
                //关闭屏幕手势控制
                if (bizhangPanel != null) {
                    bizhangPanel.stop();
                }
                // alertPanel is reset only in control mode 1, and only while gestureActive is
                // false.
                if (app.getControlSettings().getMode() == 1
                        && !gestureActive && alertPanel != null) {
                    alertPanel.reset();
                }
                rectView.setVisibility(View.GONE);
                bizhangSwitch2.setEnabled(true);
            }
        });

        //图像防抖开关
        recordSwitch.setChecked(app.eisEnabled);

        recordSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if (initialized) {
                ControlStateManager.getInstance().playPrompt(2);
            }
            // The camera property is written only for cameraType 1 with a non-null, connected
            // cameraConnection and a non-null cameraControl. In every other case the toggle
            // changes only the switch and plays the prompt.
            if (app.cameraType == 1) {
                if (cameraConnection != null) {
                    if (cameraConnection.isConnected() && cameraControl != null) {
                        // When the switch is disabled, only a toast is shown and no property is
                        // written.
                        if (!recordSwitch.isEnabled()) {
                            ToastUtil.show(R.string.current_size_not_support_image_stabilization);
                        } else {
                            setupDetector();
                            // 1 turns EIS on and 0 turns it off.
                            int state = b ? 1 : 0;
                            cameraControl.setProperty(55076, state);
                            // EisUpdateTask runs 300 ms after the property write.
                            messageHandler.postDelayed(new EisUpdateTask(this), 300L);
                        }
                    }
                }
            }
        });

        //避障开关
        bizhangSwitch2.setOnCheckedChangeListener((compoundButton, b) -> {
            if (initialized) {
                ControlStateManager.getInstance().playPrompt(2);
            }
            bizhangEnabled = b;
            if (b) {
                if (bizhangPanel != null && bizhangPanel.isActive()) {
                    bizhangPanel.switchMode(false);
                } else {
                    switchRecognitionMode(3, false);
                }
                rectView.setVisibility(View.GONE);
                bizhangSwitch.setEnabled(false);
                droneController.setObstacleAvoidance(true);
            } else {
                if (bizhangPanel != null) {
                    bizhangPanel.stop();
                }
                // Here the alertPanel reset in control mode 1 depends on the device lacking EIS
                // rather than on gestureActive.
                if (app.getControlSettings().getMode() == 1
                        && !app.getDeviceInfo().supportsEis()
                        && alertPanel != null) {
                    alertPanel.reset();
                }
                rectView.setVisibility(View.GONE);
                bizhangSwitch.setEnabled(true);
                droneController.setObstacleAvoidance(false);
            }
        });
        handModeGroup = rockerPageView.findViewById(R.id.hand_mode);
        followModeGroup = rockerPageView.findViewById(R.id.follow_mode);
        modeRadioGroup = rockerPageView.findViewById(R.id.speed_mode);
        filterRadioGroup = rockerPageView.findViewById(R.id.unit_mode);
        multiModeGroup = rockerPageView.findViewById(R.id.rocker_mode);
        multiRadioGroup = footerView.findViewById(R.id.photo_mode);
        videoModeGroup = footerView.findViewById(R.id.video_mode);
        multiRadioGroup2 = footerView.findViewById(R.id.voice_mode);

        leftModeBtn = rockerPageView.findViewById(R.id.left_mode);
        radioButton2 = rockerPageView.findViewById(R.id.right_mode);
        autoLightRadio = rockerPageView.findViewById(R.id.speed_mode_0);
        radioButton = rockerPageView.findViewById(R.id.speed_mode_1);
        radioButton5 = rockerPageView.findViewById(R.id.speed_mode_2);
        radioButton6 = rockerPageView.findViewById(R.id.unit_gong);
        unitYingBtn = rockerPageView.findViewById(R.id.unit_ying);
        rockerMode0Btn = rockerPageView.findViewById(R.id.rocker_mode_0);
        rockerMode1Btn = rockerPageView.findViewById(R.id.rocker_mode_1);
        rockerMode2Btn = rockerPageView.findViewById(R.id.rocker_mode_2);
        autoRadioButton = rockerPageView.findViewById(R.id.rocker_mode_3);
        cloudyRadio = footerView.findViewById(R.id.photo_mode_0);
        lightRadio4 = footerView.findViewById(R.id.photo_mode_1);
        photoMode2Btn = footerView.findViewById(R.id.photo_mode_2);
        photoMode3Btn = footerView.findViewById(R.id.photo_mode_3);
        modeRadioButton3 = footerView.findViewById(R.id.photo_mode_4);
        modeRadioButton4 = footerView.findViewById(R.id.photo_mode_5);
        videoMode0Btn = footerView.findViewById(R.id.video_mode_0);
        videoMode1Btn = footerView.findViewById(R.id.video_mode_1);
        videoMode2Btn = footerView.findViewById(R.id.video_mode_2);
        voiceMode0Btn = footerView.findViewById(R.id.voice_mode_0);
        voiceMode1Btn = footerView.findViewById(R.id.voice_mode_1);
        voiceMode2Btn = footerView.findViewById(R.id.voice_mode_2);
        voiceMode3Btn = footerView.findViewById(R.id.voice_mode_3);

        DeviceInfo deviceInfo = app.getDeviceInfo();

        // A null DeviceInfo leaves the EIS switch disabled and skips all size setup.
        if (deviceInfo != null) {
            if (deviceInfo.supportsEis()) {
                recordSwitch.setEnabled(true);
            } else {
                recordSwitch.setEnabled(false);
            }
            String photoMode = deviceInfo.getPhotoSizes();

            String videoMode = deviceInfo.getVideoSizes();

            // These rules apply only to productType 1 and 2. "2", "3" and "4" keep buttons 0 to 2,
            // 0 to 3 and 0 to 4 visible. "0", "1" and every other value keep only buttons 0 and 1.
            // getPhotoSizes() and getVideoSizes() must not return null, because equals is called
            // on them directly.
            if (photoMode.equals("0")) {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    photoMode2Btn.setVisibility(View.GONE);
                    photoMode3Btn.setVisibility(View.GONE);
                    modeRadioButton3.setVisibility(View.GONE);
                    modeRadioButton4.setVisibility(View.GONE);
                }
            } else if (photoMode.equals("1")) {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    photoMode2Btn.setVisibility(View.GONE);
                    photoMode3Btn.setVisibility(View.GONE);
                    modeRadioButton3.setVisibility(View.GONE);
                    modeRadioButton4.setVisibility(View.GONE);
                }
            } else if (photoMode.equals("2")) {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    photoMode3Btn.setVisibility(View.GONE);
                    modeRadioButton3.setVisibility(View.GONE);
                    modeRadioButton4.setVisibility(View.GONE);
                }
            } else if (photoMode.equals("3")) {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    modeRadioButton3.setVisibility(View.GONE);
                    modeRadioButton4.setVisibility(View.GONE);
                }
            } else if (photoMode.equals("4")) {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    modeRadioButton4.setVisibility(View.GONE);
                }
            } else {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    photoMode2Btn.setVisibility(View.GONE);
                    photoMode3Btn.setVisibility(View.GONE);
                    modeRadioButton3.setVisibility(View.GONE);
                    modeRadioButton4.setVisibility(View.GONE);
                }
            }

            if (app.photoWidth == 1280) {
                cloudyRadio.setChecked(true);
            } else if (app.photoWidth == 1920) {
                lightRadio4.setChecked(true);
            } else if (app.photoWidth == 2560) {
                photoMode2Btn.setChecked(true);
            } else if (app.photoWidth == 3840) {
                photoMode3Btn.setChecked(true);
            } else if (app.photoWidth == 6144) {
                modeRadioButton3.setChecked(true);
            } else if (app.photoWidth == 7680) {
                modeRadioButton4.setChecked(true);
            } else {
                // Any width not in the list shows the 1920 button as selected. app.photoWidth
                // itself keeps its old value because the photo listener is not attached yet.
                lightRadio4.setChecked(true);
            }

            // Only "3" keeps video_mode_2 visible. "0" also hides video_mode_1, leaving only
            // video_mode_0. This applies to every product type.
            if (videoMode.equals("0")) {
                videoMode1Btn.setVisibility(View.GONE);
                videoMode2Btn.setVisibility(View.GONE);
            } else if (videoMode.equals("1")) {
                videoMode2Btn.setVisibility(View.GONE);
            } else if (videoMode.equals("2")) {
                videoMode2Btn.setVisibility(View.GONE);
            } else if (!videoMode.equals("3")) {
                videoMode2Btn.setVisibility(View.GONE);
            }

            // A width of 640 checks no video button. Any other unlisted width shows 1920 as
            // selected. The video listener is attached later, so app.videoWidth is not changed
            // here.
            if (app.videoWidth != 640) {
                if (app.videoWidth == 1280) {
                    videoMode0Btn.setChecked(true);
                } else if (app.videoWidth == 1920) {
                    videoMode1Btn.setChecked(true);
                } else if (app.videoWidth == 2048) {
                    videoMode2Btn.setChecked(true);
                } else {
                    videoMode1Btn.setChecked(true);
                }
            }
        } else {
            recordSwitch.setEnabled(false);
        }
        //遥感选择
        handModeGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if (initialized) {
                ControlStateManager.getInstance().playPrompt(2);
            }
            if (i == R.id.left_mode) {
                //太空模式
                manualView.setRight(false);
                manualView.setGun(false);
                //开启左手开关
                MainApplication.getControlConfig().setRightHanded(false);

                // Saved as rocker_code 0 for left and 1 for right, and read back below.
                PrefsUtil.putInt(app.getApplicationContext(), "rocker_code", 0);

            } else if (i == R.id.right_mode) {
                //枪把模式
                manualView.setRight(true);
                manualView.setGun(true);
                //开启右手开关
                MainApplication.getControlConfig().setRightHanded(true);
                PrefsUtil.putInt(app.getApplicationContext(), "rocker_code", 1);
            }
        });

        int rockerSelection = PrefsUtil.getPrefs(app.getApplicationContext())
                .getInt("rocker_code", 0);

        // A stored value other than 0 or 1 checks neither hand button here.
        if (rockerSelection == 0) {
            leftModeBtn.setChecked(true);
        } else if (rockerSelection == 1) {
            radioButton2.setChecked(true);
        }
        //跟随模式选择
        followModeGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if (initialized) {
                ControlStateManager.getInstance().playPrompt(2);
            }
            if (i == R.id.body_mode) {
                defaultMode2 = 2;
            } else if (i == R.id.face_mode) {
                defaultMode2 = 1;
            }
        });
        // 5 and 7 pick the first two speed buttons. Any other value is rewritten to 10 and picks
        // the third.
        if (defaultMode == 5) {
            autoLightRadio.setChecked(true);
        } else if (defaultMode == 7) {
            radioButton.setChecked(true);
        } else {
            defaultMode = 10;
            radioButton5.setChecked(true);
        }
        //速度选择
        modeRadioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if (initialized) {
                ControlStateManager.getInstance().playPrompt(2);
            }
            if (i == R.id.speed_mode_0) {
                droneController.setSpeed(5);
            } else if (i == R.id.speed_mode_1) {
                droneController.setSpeed(7);
            } else if (i == R.id.speed_mode_2) {
                droneController.setSpeed(10);
            }
        });
        //单位选择
        filterRadioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if (initialized) {
                ControlStateManager.getInstance().playPrompt(2);
            }
            if (i == R.id.unit_gong) {
                // unit_gong stores 0 and clears isImperialUnits; unit_ying stores 1 and sets it.
                isImperialUnits = false;
                PrefsUtil.putInt(app.getApplicationContext(), "unit_code", 0);
            } else if (i == R.id.unit_ying) {
                isImperialUnits = true;
                PrefsUtil.putInt(app.getApplicationContext(), "unit_code", 1);
            }

            firstDistanceSeekBar.setProgress(droneController.getLimitParams().heightLimit);
            limitDistanceSeek.setProgress(droneController.getLimitParams().distanceLimit);
            exposureSeekBar.setProgress(droneController.getLimitParams().rthHeight);

            updateDistanceLabels();
        });

        int unitSpn = PrefsUtil.getPrefs(app.getApplicationContext())
                .getInt("unit_code", 0);

        if (unitSpn == 0) {
            radioButton6.setChecked(true);
        } else if (unitSpn == 1) {
            unitYingBtn.setChecked(true);
        }
        //摇杆模式选择
        multiModeGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if (initialized) {
                ControlStateManager.getInstance().playPrompt(2);
            }
            if (i == R.id.rocker_mode_0) {
                applyRockerMode(0);
            } else if (i == R.id.rocker_mode_1) {
                applyRockerMode(1);
            } else if (i == R.id.rocker_mode_2) {
                applyRockerMode(2);
            } else if (i == R.id.rocker_mode_3) {
                applyRockerMode(3);
            }
        });

        // The stick mode is restored with performClick. Clicking an unchecked button checks it,
        // and the group listener then calls applyRockerMode with the stored value. Values outside
        // 0 to 3 click nothing.
        int rockerMode = PrefsUtil.getPrefs(app.getApplicationContext())
                .getInt("rocker_mode_code", 0);

        if (rockerMode == 0) {
            rockerMode0Btn.performClick();
        } else if (rockerMode == 1) {
            rockerMode1Btn.performClick();
        } else if (rockerMode == 2) {
            rockerMode2Btn.performClick();
        } else if (rockerMode == 3) {
            autoRadioButton.performClick();
        }

        //拍照选择
        multiRadioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if (initialized) {
                ControlStateManager.getInstance().playPrompt(2);
            }
            if (i == R.id.photo_mode_0) {
                // Each photo button sets width and height together, all in 16:9, e.g. photo_mode_4
                // gives 6144 x 3456.
                app.photoWidth = 1280;
                app.photoHeight = 720;
            } else if (i == R.id.photo_mode_1) {
                app.photoWidth = 1920;
                app.photoHeight = 1080;
            } else if (i == R.id.photo_mode_2) {
                app.photoWidth = 2560;
                app.photoHeight = 1440;
            } else if (i == R.id.photo_mode_3) {
                app.photoWidth = 3840;
                app.photoHeight = 2160;
            } else if (i == R.id.photo_mode_4) {
                app.photoWidth = 6144;
                app.photoHeight = 3456;
            } else if (i == R.id.photo_mode_5) {
                app.photoWidth = 7680;
                app.photoHeight = 4320;
            }
        });
        //录影选择
        videoModeGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if (initialized) {
                ControlStateManager.getInstance().playPrompt(2);
            }
            if (i == R.id.video_mode_0) {
                app.videoWidth = 1280;
                app.videoHeight = 720;
            } else if (i == R.id.video_mode_1) {
                app.videoWidth = 1920;
                app.videoHeight = 1080;
            } else if (i == R.id.video_mode_2) {
                // video_mode_2 pairs a width of 2048 with a height of 1080, so unlike the other
                // two video sizes it is not 16:9.
                app.videoWidth = 2048;
                app.videoHeight = 1080;
            }
        });
        //语音提示选择
        int defaultVolSelection = MainApplication.briefVoiceDefault ? 1 : 3;

        int volSelection = PrefsUtil.getPrefs(app.getApplicationContext())
                .getInt("voice_code", defaultVolSelection);

        if (volSelection == 0) {
            voiceMode0Btn.setChecked(true);
        } else if (volSelection == 1) {
            voiceMode1Btn.setChecked(true);
        } else if (volSelection == 2) {
            voiceMode2Btn.setChecked(true);
        } else if (volSelection == 3) {
            voiceMode3Btn.setChecked(true);
        }

        multiRadioGroup2.setOnCheckedChangeListener((radioGroup, i) -> {
            if (initialized) {
                ControlStateManager.getInstance().playPrompt(2);
            }
            if (i == R.id.voice_mode_0) {
                ControlStateManager.getInstance().setVoiceMode(0);
                PrefsUtil.putInt(app.getApplicationContext(), "voice_code", 0);
            } else if (i == R.id.voice_mode_1) {
                ControlStateManager.getInstance().setVoiceMode(1);
                PrefsUtil.putInt(app.getApplicationContext(), "voice_code", 1);
            } else if (i == R.id.voice_mode_2) {
                ControlStateManager.getInstance().setVoiceMode(2);
                PrefsUtil.putInt(app.getApplicationContext(), "voice_code", 2);
            } else if (i == R.id.voice_mode_3) {
                ControlStateManager.getInstance().setVoiceMode(3);
                PrefsUtil.putInt(app.getApplicationContext(), "voice_code", 3);
            }
        });

        // Prompts stay muted for 1000 ms after binding. This covers the restore calls above and
        // any change events they trigger shortly after, but a user tap inside that window also
        // plays no prompt.
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initialized = true;
            }
        }, 1000L);
        updateDistanceLabels();

        // productType 1 hides the limit section, the rocker page sections and the gesture row.
        // productType 2 hides only the limit section.
        if (MainApplication.productType == 1) {
            textLimit.setVisibility(View.GONE);
            layoutLimitNewer.setVisibility(View.GONE);
            layoutLimitHeight.setVisibility(View.GONE);
            layoutLimitDis.setVisibility(View.GONE);
            layoutLimitRth.setVisibility(View.GONE);

            pagerTitle2.setVisibility(View.GONE);
            layoutRockerSw.setVisibility(View.GONE);
            layoutRockerSet.setVisibility(View.GONE);
            layoutFollowSet.setVisibility(View.GONE);
            layoutRockerMode.setVisibility(View.GONE);
            layoutSpeed.setVisibility(View.GONE);
            layoutGesture.setVisibility(View.GONE);
        } else if (MainApplication.productType == 2) {
            textLimit.setVisibility(View.GONE);
            layoutLimitNewer.setVisibility(View.GONE);
            layoutLimitHeight.setVisibility(View.GONE);
            layoutLimitDis.setVisibility(View.GONE);
            layoutLimitRth.setVisibility(View.GONE);
        }
    }

}
