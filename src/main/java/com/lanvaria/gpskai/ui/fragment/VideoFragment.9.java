package com.lanvaria.gpskai.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.projection.OnSendStateListener;
import com.lanvaria.core.command.callback.CmdCallback;
import com.lanvaria.core.config.BaseProtocol;
import com.lanvaria.core.device.DeviceEventHub;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.DeviceInfo;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.adapter.PagerSettingAdapter;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.widget.ControlPadView;
import com.lanvaria.gpskai.ui.widget.FrameProcessor;
import com.lanvaria.gpskai.ui.widget.GestureListenerView;
import com.lanvaria.gpskai.ui.widget.MultiRadioGroup;
import com.lanvaria.gpskai.ui.widget.RectView;
import com.lanvaria.gpskai.ui.widget.SwitchButton;
import com.lanvaria.gpskai.ui.widget.rxcontrol.ManualView;
import com.lanvaria.gpskai.util.ControlStateManager;
import com.lanvaria.gpskai.util.PrefsUtil;
import com.lanvaria.gpskai.util.mix.MusicMixer;
import java.util.ArrayList;

public class VideoFragment extends BaseFragment implements View.OnClickListener, OnSendStateListener, DeviceEventHub.DeviceEventListener, CmdCallback<CmdInfo>, MusicMixer.MixListener {
    private ImageView previewImage;
    private TextView statusText;

    private View rootView;
    private PagerSettingAdapter settingAdapter;
    private ViewPager viewPager;
    private ArrayList<String> pageTitles;
    private PagerTabStrip pagerTabStrip;
    private ArrayList<View> pageViews;
    private View rootView2;
    private View overlayView;
    private View dividerG;
    private TextView mapTrackButton;
    private TextView lockButton;
    private TextView infoButton;
    private TextView caliMagButton;
    private TextView caliGyroButton;
    private TextView frontDistanceText;
    private TextView distanceText;
    private TextView limitRthText;
    private SeekBar axisBar1;
    private SeekBar brightnessBar;
    private SeekBar axisBar3;
    private TextView distanceText2;
    private SwitchButton switchButton;
    private SwitchButton planeBizhangSwitch;
    private RadioGroup modeGroup;
    private ManualView manualView;
    private TextView pvWbText;
    private SeekBar contrastBar;
    private SwitchButton limitNewerSwitch;
    private RadioGroup cameraGroup;
    private MultiRadioGroup cameraGroup2;
    private boolean flagD2;
    private boolean flagE2;
    private boolean flagF2;
    private boolean flagC2;
    private MultiRadioGroup filterGroup;
    private RadioButton photoMode0Button;
    private RadioButton fpvRadio;
    private RadioButton photoMode2Button;
    private RadioButton photoMode3Button;
    private RadioButton modeRadioB;
    private RadioButton photoMode5Button;
    private RadioGroup videoModeGroup;
    private RadioButton radioButtonI;
    private RadioButton radioButtonJ;
    private RadioButton radioButtonK;
    private MultiRadioGroup multiGroupT;
    private  RadioButton radioButtonL;
    private RadioButton radioButtonM;
    private RadioButton radioButtonN;
    private RadioButton radioButtonO;
    private RectView rectOverlay;

    private SeekBar hueBar;
    private SeekBar exposureBar;

    private TextView distanceText3;
    private TextView altitudeText;
    private SwitchButton bizhangSwitch;
    private boolean cameraSwitchFailed;
    private RadioButton leftModeButton;
    private RadioButton radioButtonW;

    private SwitchButton pvSoundSwitch;
    private SwitchButton pvSaveSdSwitch;
    private SwitchButton mainSwitch;
    private RadioButton finishRecording;
    private RadioButton cameraModeRadio;
    private RadioButton radioButtonZ;
    private RadioButton firstRadio;
    private RadioButton radioButtonB;
    private RadioButton radioButtonP;
    private RadioButton radioButtonQ;
    private RadioButton radioButtonR;
    private RadioButton photoRadio;

    private LinearLayout followPanel;
    private RadioGroup followModeGroup;
    private RadioGroup radioGroupAltitude;
    private int bitrateLevel = 2;
    private BaseProtocol flightController;
    private boolean flagG;
    ControlPadView controlPadView;
    GestureListenerView audioStream;
    private boolean gestureFlag;
    private boolean bizhangEnabled;
    FrameProcessor countdownHelper;
    private int frameRate = 7;

    /**
     * Binds and wires every control on the settings pages. It looks them up in rootView,
     * overlayView, dividerG and rootView2, so those views must be inflated and flightController
     * and application set before this runs. Restored states are applied with feedback muted.
     */
    private void initViews2() {
        // Mutes the click feedback in every listener below until the delayed post sets this back
        // to true. Without it, the programmatic setChecked and setProgress calls used to restore
        // state would play feedback as if the user had tapped.
        flagG = false;
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_setting);
        pagerTabStrip = (PagerTabStrip) rootView.findViewById(R.id.viewpager_setting_tab);

        frontDistanceText = (TextView) overlayView.findViewById(R.id.limit_tv_height);
        distanceText = (TextView) overlayView.findViewById(R.id.limit_tv_distance);
        limitRthText = (TextView) overlayView.findViewById(R.id.limit_tv_rth);

        axisBar1 = (SeekBar) overlayView.findViewById(R.id.limit_seekbar_height);
        brightnessBar = (SeekBar) overlayView.findViewById(R.id.limit_seekbar_distance);
        axisBar3 = (SeekBar) overlayView.findViewById(R.id.limit_seekbar_rth);

        // Initial limits are applied before heightDistanceListener is attached, so loading them
        // does not trigger that listener.
        axisBar1.setProgress(flightController.getLimitSettings().heightLimit);
        brightnessBar.setProgress(flightController.getLimitSettings().distanceLimit);
        axisBar3.setProgress(flightController.getLimitSettings().rthHeight);

        axisBar1.setOnSeekBarChangeListener(heightDistanceListener);
        brightnessBar.setOnSeekBarChangeListener(heightDistanceListener);
        axisBar3.setOnSeekBarChangeListener(heightDistanceListener);

        statusText = (TextView) overlayView.findViewById(R.id.cali_ins_btn);
        caliGyroButton = (TextView) overlayView.findViewById(R.id.cali_gyro_btn);
        caliMagButton = (TextView) overlayView.findViewById(R.id.cali_mag_btn);

        infoButton = (TextView) dividerG.findViewById(R.id.plane_find_btn);
        RelativeLayout planeBizhangLayout = (RelativeLayout) dividerG.findViewById(R.id.plane_bizhang);
        TextView titleRockerView = (TextView) dividerG.findViewById(R.id.title_rocker);
        RelativeLayout rockerSwitchLayout = (RelativeLayout) dividerG.findViewById(R.id.layout_rocker_sw);
        RelativeLayout rockerSetLayout = (RelativeLayout) dividerG.findViewById(R.id.layout_rocker_set);
        RelativeLayout followSetLayout = (RelativeLayout) dividerG.findViewById(R.id.layout_follow_set);
        RelativeLayout rockerModeLayout = (RelativeLayout) dividerG.findViewById(R.id.layout_rocker_mode);
        RelativeLayout speedLayout = (RelativeLayout) dividerG.findViewById(R.id.layout_speed);


        // getDeviceInfo() is dereferenced here without a null check, unlike further down. It must
        // therefore be non-null when this method runs.
        if (application.getDeviceInfo().supportsObstacleAvoidance()) {
            planeBizhangLayout.setVisibility(View.VISIBLE);
        } else {
            planeBizhangLayout.setVisibility(View.GONE);
        }

        lockButton = (TextView) rootView2.findViewById(R.id.pv_flip_btn);
        mapTrackButton = (TextView) rootView2.findViewById(R.id.pv_resulotion_sd);
        statusText.setOnClickListener(this);
        caliGyroButton.setOnClickListener(this);
        caliMagButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);
        mapTrackButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);

        pagerTabStrip.setTabIndicatorColorResource(R.color.text_orange);
        pagerTabStrip.setTextColor(getResources().getColor(R.color.white));
        pagerTabStrip.setTextSpacing(0);

        settingAdapter = new PagerSettingAdapter(getContext(), pageViews, pageTitles);
        viewPager.setAdapter(settingAdapter);


        TextView titleLimitView = (TextView) overlayView.findViewById(R.id.title_limit);
        RelativeLayout limitNewerLayout = (RelativeLayout) overlayView.findViewById(R.id.limit_layout_newer);
        RelativeLayout limitHeightLayout = (RelativeLayout) overlayView.findViewById(R.id.limit_layout_height);
        RelativeLayout limitDistanceLayout = (RelativeLayout) overlayView.findViewById(R.id.limit_layout_dis);
        RelativeLayout limitRthLayout = (RelativeLayout) overlayView.findViewById(R.id.limit_layout_rth);

        limitNewerSwitch = (SwitchButton) overlayView.findViewById(R.id.limit_newer_sb);
        switchButton = (SwitchButton) dividerG.findViewById(R.id.rocker_open_sb);
        planeBizhangSwitch = (SwitchButton) dividerG.findViewById(R.id.plane_bizhang_sb);


        pvSoundSwitch = (SwitchButton) rootView2.findViewById(R.id.pv_sound_open_sb);
        pvSaveSdSwitch = (SwitchButton) rootView2.findViewById(R.id.pv_save_sd_sb);
        bizhangSwitch = (SwitchButton) rootView2.findViewById(R.id.pv_gesture_sb);
        mainSwitch = (SwitchButton) rootView2.findViewById(R.id.pv_user_eis_sb);

        pvWbText = (TextView) rootView2.findViewById(R.id.pv_tv_wb);
        distanceText2 = (TextView) rootView2.findViewById(R.id.pv_tv_iso);
        altitudeText = (TextView) rootView2.findViewById(R.id.pv_tv_ev);

        contrastBar = (SeekBar) rootView2.findViewById(R.id.pv_seekbar_wb);
        hueBar = (SeekBar) rootView2.findViewById(R.id.pv_seekbar_iso);
        exposureBar = (SeekBar) rootView2.findViewById(R.id.pv_seekbar_ev);


        TextView titleProView = (TextView) rootView2.findViewById(R.id.title_pro);
        RelativeLayout wbLayout = (RelativeLayout) rootView2.findViewById(R.id.pv_rl_wb);
        RelativeLayout isoLayout = (RelativeLayout) rootView2.findViewById(R.id.pv_rl_iso);
        RelativeLayout evLayout = (RelativeLayout) rootView2.findViewById(R.id.pv_rl_ev);

        RelativeLayout gestureLayout = (RelativeLayout) rootView2.findViewById(R.id.layout_gesture);

        RelativeLayout userEisLayout = (RelativeLayout)rootView2.findViewById(R.id.pv_user_eis);

        RelativeLayout resolutionSdLayout = (RelativeLayout)rootView2.findViewById(R.id.pv_resulotion_sd_rl);

        // The white balance, ISO and EV rows and the SD resolution row are always hidden. Their
        // seek bars still get sceneIsoListener below.
        titleProView.setVisibility(View.GONE);
        wbLayout.setVisibility(View.GONE);
        isoLayout.setVisibility(View.GONE);
        evLayout.setVisibility(View.GONE);

        resolutionSdLayout.setVisibility(View.GONE);

        contrastBar.setOnSeekBarChangeListener(sceneIsoListener);
        hueBar.setOnSeekBarChangeListener(sceneIsoListener);
        exposureBar.setOnSeekBarChangeListener(sceneIsoListener);

        // Novice mode forces the limits to 30 / 30 / 20 and locks the three bars.
        // heightDistanceListener is already attached, so these presets go through it like a user
        // change. Turning novice mode off only unlocks the bars and leaves the preset values in
        // place.
        limitNewerSwitch.setOnCheckedChangeListener((sb, isChecked) -> {
            if (flagG) {
                ControlStateManager.getInstance().playFeedback(2);
            }

            flightController.setNoviceMode(isChecked);

            if (isChecked) {
                axisBar1.setProgress(30);
                brightnessBar.setProgress(30);
                axisBar3.setProgress(20);
            }

            axisBar1.setClickable(!isChecked);
            axisBar1.setEnabled(!isChecked);
            axisBar1.setFocusable(!isChecked);

            brightnessBar.setClickable(!isChecked);
            brightnessBar.setEnabled(!isChecked);
            brightnessBar.setFocusable(!isChecked);

            axisBar3.setClickable(!isChecked);
            axisBar3.setEnabled(!isChecked);
            axisBar3.setFocusable(!isChecked);

        });

        // flagE2 keeps the rocker on/off state that setControlsVisible is driven by.
        switchButton.setOnCheckedChangeListener((sb, isChecked) -> {
            if (flagG) {
                ControlStateManager.getInstance().playFeedback(2);
            }

            flagE2 = isChecked;
            setControlsVisible(flagE2, true);
        });

        // The sound switch is disabled and its listener only plays feedback, so this setting has
        // no other effect here.
        pvSoundSwitch.setEnabled(false);
        pvSoundSwitch.setOnCheckedChangeListener((sb, isChecked) -> {
            if (flagG) {
                ControlStateManager.getInstance().playFeedback(2);
            }
        });
        pvSaveSdSwitch.setOnCheckedChangeListener((sb, isChecked) -> {
            if (flagG) {
                ControlStateManager.getInstance().playFeedback(2);
            }

            flagC2 = isChecked;
        });

        // The gesture switch and the obstacle-avoidance switch exclude each other. Each one
        // disables the other while it is on and re-enables it when turned off.
        bizhangSwitch.setOnCheckedChangeListener((sb, isChecked) -> {
            if (flagG) {
                ControlStateManager.getInstance().playFeedback(2);
            }

            if (isChecked) {
                // An active control pad is switched into gesture mode with the rectangle overlay.
                // Otherwise the mode change goes through switchGestureMode with mode 0.
                if (controlPadView != null && controlPadView.isActive()) {
                    controlPadView.setGestureMode(true);
                    rectOverlay.setLines(true);
                    rectOverlay.setVisibility(View.VISIBLE);
                } else {
                    switchGestureMode(0, false);
                }
                planeBizhangSwitch.setEnabled(false);
                followPanel.setVisibility(View.GONE);
            } else {
                if (controlPadView != null) {
                    controlPadView.stop();
                }

                // The stream is restarted only for protocol type 1 on devices without EIS support.
                if (application.getConnection().getProtocolType() == 1 && !application.getDeviceInfo().supportsEis()) {
                    if (audioStream != null) {
                        audioStream.restart();
                    }
                }

                rectOverlay.setVisibility(View.GONE);

                planeBizhangSwitch.setEnabled(true);
                gestureFlag = false;

                followPanel.setVisibility(View.GONE);
            }
        });

        // The EIS setting is forwarded only when countdownHelper exists. The switch itself is
        // enabled only for devices that report EIS support.
        mainSwitch.setOnCheckedChangeListener((sb, isChecked) -> {
            if (flagG) {
                ControlStateManager.getInstance().playFeedback(2);
            }

            if (countdownHelper != null) {
                countdownHelper.setEisEnabled(isChecked);
            }
        });

        planeBizhangSwitch.setOnCheckedChangeListener((sb, isChecked) -> {
            if (flagG) {
                ControlStateManager.getInstance().playFeedback(2);
            }

            bizhangEnabled = isChecked;

            if (isChecked) {
                // With an active control pad, obstacle avoidance just turns gesture mode off.
                // Otherwise the change goes through switchGestureMode with mode 3.
                if (controlPadView != null && controlPadView.isActive()) {
                    controlPadView.setGestureMode(false);
                } else {
                    switchGestureMode(3, false);
                }
                rectOverlay.setVisibility(View.GONE);

                bizhangSwitch.setEnabled(false);
                flightController.setObstacleAvoidance(true);
            } else {
                if (controlPadView != null) {
                    controlPadView.stop();
                }

                if (application.getConnection().getProtocolType() == 1 && !application.getDeviceInfo().supportsEis()) {
                    if (audioStream != null) {
                        audioStream.restart();
                    }
                }

                rectOverlay.setVisibility(View.GONE);
                bizhangSwitch.setEnabled(true);
                flightController.setObstacleAvoidance(false);
            }
        });

        modeGroup = dividerG.findViewById(R.id.hand_mode);
        followModeGroup = dividerG.findViewById(R.id.follow_mode);
        radioGroupAltitude = dividerG.findViewById(R.id.speed_mode);
        cameraGroup = dividerG.findViewById(R.id.unit_mode);
        cameraGroup2 = dividerG.findViewById(R.id.rocker_mode);
        filterGroup = rootView2.findViewById(R.id.photo_mode);
        videoModeGroup = rootView2.findViewById(R.id.video_mode);
        multiGroupT = rootView2.findViewById(R.id.voice_mode);

        leftModeButton = dividerG.findViewById(R.id.left_mode);
        radioButtonW = (RadioButton) dividerG.findViewById(R.id.right_mode);

        finishRecording = dividerG.findViewById(R.id.speed_mode_0);
        cameraModeRadio = dividerG.findViewById(R.id.speed_mode_1);
        radioButtonZ = dividerG.findViewById(R.id.speed_mode_2);

        firstRadio = dividerG.findViewById(R.id.unit_gong);
        radioButtonB = dividerG.findViewById(R.id.unit_ying);

        radioButtonP = (RadioButton) dividerG.findViewById(R.id.rocker_mode_0);
        radioButtonQ = (RadioButton) dividerG.findViewById(R.id.rocker_mode_1);
        radioButtonR = (RadioButton) dividerG.findViewById(R.id.rocker_mode_2);
        photoRadio = (RadioButton) dividerG.findViewById(R.id.rocker_mode_3);

        photoMode0Button = rootView2.findViewById(R.id.photo_mode_0);
        fpvRadio = rootView2.findViewById(R.id.photo_mode_1);
        photoMode2Button = rootView2.findViewById(R.id.photo_mode_2);
        photoMode3Button = rootView2.findViewById(R.id.photo_mode_3);
        modeRadioB = rootView2.findViewById(R.id.photo_mode_4);
        photoMode5Button = rootView2.findViewById(R.id.photo_mode_5);

        radioButtonI = rootView2.findViewById(R.id.video_mode_0);
        radioButtonJ = rootView2.findViewById(R.id.video_mode_1);
        radioButtonK = rootView2.findViewById(R.id.video_mode_2);

        radioButtonL = rootView2.findViewById(R.id.voice_mode_0);

        radioButtonM = rootView2.findViewById(R.id.voice_mode_1);
        radioButtonN = rootView2.findViewById(R.id.voice_mode_2);
        radioButtonO = rootView2.findViewById(R.id.voice_mode_3);

        DeviceInfo deviceInfo = application.getDeviceInfo();
        if (deviceInfo != null) {
            if (deviceInfo.supportsEis()) {
                mainSwitch.setEnabled(true);
            } else {
                mainSwitch.setEnabled(false);
            }
            String photoMode = deviceInfo.getPhotoCapability();
            String videoMode = deviceInfo.getVideoCapability();
            // Photo resolution buttons are hidden only for product types 1 and 2. Capability "0",
            // "1" and any unknown value keep modes 0 and 1. "2" keeps 0 to 2, "3" keeps 0 to 3,
            // and "4" keeps 0 to 4. getPhotoCapability and getVideoCapability must not return
            // null, since equals is called on them directly.
            if (photoMode.equals("0")) {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    photoMode2Button.setVisibility(View.GONE);
                    photoMode3Button.setVisibility(View.GONE);
                    modeRadioB.setVisibility(View.GONE);
                    photoMode5Button.setVisibility(View.GONE);
                }
            } else if (photoMode.equals("1")) {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    photoMode2Button.setVisibility(View.GONE);
                    photoMode3Button.setVisibility(View.GONE);
                    modeRadioB.setVisibility(View.GONE);
                    photoMode5Button.setVisibility(View.GONE);
                }
            } else if (photoMode.equals("2")) {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    photoMode3Button.setVisibility(View.GONE);
                    modeRadioB.setVisibility(View.GONE);
                    photoMode5Button.setVisibility(View.GONE);
                }
            } else if (photoMode.equals("3")) {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    modeRadioB.setVisibility(View.GONE);
                    photoMode5Button.setVisibility(View.GONE);
                }
            } else if (photoMode.equals("4")) {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    photoMode5Button.setVisibility(View.GONE);
                }
            } else {
                if (MainApplication.productType == 1 || MainApplication.productType == 2) {
                    photoMode2Button.setVisibility(View.GONE);
                    photoMode3Button.setVisibility(View.GONE);
                    modeRadioB.setVisibility(View.GONE);
                    photoMode5Button.setVisibility(View.GONE);
                }
            }

            // Runs before the filterGroup listener is attached, so checking a button here does not
            // write application.photoWidth. An unrecognised width checks the 1920 button but
            // leaves the stored width unchanged.
            int photoResolution = application.photoWidth;
            if (photoResolution == 1280) {
                photoMode0Button.setChecked(true);
            } else if (photoResolution == 1920) {
                fpvRadio.setChecked(true);
            } else if (photoResolution == 2560) {
                photoMode2Button.setChecked(true);
            } else if (photoResolution == 3840) {
                photoMode3Button.setChecked(true);
            } else if (photoResolution == 6144) {
                modeRadioB.setChecked(true);
            } else if (photoResolution == 7680) {
                photoMode5Button.setChecked(true);
            } else {
                fpvRadio.setChecked(true);
            }
            // Video capability "0" keeps only the 1280 option and "3" keeps all three. "1", "2"
            // and any other value hide the 2048 option.
            if (videoMode.equals("0")) {
                radioButtonJ.setVisibility(View.GONE);
                radioButtonK.setVisibility(View.GONE);
            } else if (videoMode.equals("1")) {
                radioButtonK.setVisibility(View.GONE);
            } else if (videoMode.equals("2")) {
                radioButtonK.setVisibility(View.GONE);
            } else if (!videoMode.equals("3")) {
                radioButtonK.setVisibility(View.GONE);
            }
            int videoResolution = application.videoWidth;
            // A width of 640 leaves every video button unchecked. Any other unrecognised width
            // falls back to the 1920 button.
            if (videoResolution != 640) {
                if (videoResolution == 1280) {
                    radioButtonI.setChecked(true);
                } else if (videoResolution == 1920) {
                    radioButtonJ.setChecked(true);
                } else if (videoResolution == 2048) {
                    radioButtonK.setChecked(true);
                } else {
                    radioButtonJ.setChecked(true);
                }
            }
        } else {
            mainSwitch.setEnabled(false);
        }

        // Attached before the saved rocker_code is restored, so restoring the hand mode runs this
        // listener. That updates manualView and the control settings and writes the same code
        // back.
        modeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (flagG) {
                ControlStateManager.getInstance().playFeedback(2);
            }

            if (checkedId == R.id.left_mode) {
                manualView.setRight(false);
                manualView.setGun(false);
                MainApplication.getControlSettings().setRightHanded(false);
                PrefsUtil.putInt(application.getApplicationContext(), "rocker_code", 0);
            } else if (checkedId == R.id.right_mode) {
                manualView.setRight(true);
                manualView.setGun(true);
                MainApplication.getControlSettings().setRightHanded(true);
                PrefsUtil.putInt(application.getApplicationContext(), "rocker_code", 1);
            }
        });
        // Only codes 0 and 1 are recognised. Any other stored value leaves both hand buttons as
        // they were.
        int rockerCode = PrefsUtil.getPreferences(application.getApplicationContext()).getInt("rocker_code", 0);
        if (rockerCode == 0) {
            leftModeButton.setChecked(true);
        } else if (rockerCode == 1) {
            radioButtonW.setChecked(true);
        }

        // Body tracking selects level 2 and face tracking level 1. The field starts at 2, and no
        // button is checked from it here.
        followModeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (flagG) {
                ControlStateManager.getInstance().playFeedback(2);
            }

            if (checkedId == R.id.body_mode) {
                bitrateLevel = 2;
            } else if (checkedId == R.id.face_mode) {
                bitrateLevel = 1;
            }
        });

        // frameRate maps to the speed buttons: 5 to speed_mode_0 and 7 to speed_mode_1. Anything
        // else is normalised to 10 and speed_mode_2. This runs before the speed listener is
        // attached, so no setSpeed command is sent on restore.
        if (frameRate == 5) {
            finishRecording.setChecked(true);
        } else if (frameRate == 7) {
            cameraModeRadio.setChecked(true);

        } else {
            frameRate = 10;
            radioButtonZ.setChecked(true);
        }

        radioGroupAltitude.setOnCheckedChangeListener((group, checkedId) -> {
            if (flagG) {
                ControlStateManager.getInstance().playFeedback(2);
            }

            if (checkedId == R.id.speed_mode_0) {
                flightController.setSpeed(5);
            } else if (checkedId == R.id.speed_mode_1) {
                flightController.setSpeed(7);
            } else if (checkedId == R.id.speed_mode_2) {
                flightController.setSpeed(10);
            }
        });

        // Attached before unit_code is restored, so restoring the unit sets flagF2 and refreshes
        // the limit bars and labels. The bars are reloaded from flightController after every unit
        // change, so the stored limits, not the old bar positions, decide what is shown.
        cameraGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (flagG) {
                ControlStateManager.getInstance().playFeedback(2);
            }

            if (checkedId == R.id.unit_gong) {
                flagF2 = false;
                PrefsUtil.putInt(application.getApplicationContext(), "unit_code", 0);
            } else if (checkedId == R.id.unit_ying) {
                flagF2 = true;
                PrefsUtil.putInt(application.getApplicationContext(), "unit_code", 1);
            }

            axisBar1.setProgress(flightController.getLimitSettings().heightLimit);
            brightnessBar.setProgress(flightController.getLimitSettings().distanceLimit);
            axisBar3.setProgress(flightController.getLimitSettings().rthHeight);
            updateDistanceLabels();
        });

        int cameraCode = PrefsUtil.getPreferences(application.getApplicationContext()).getInt("unit_code", 0);
        if (cameraCode == 0) {
            firstRadio.setChecked(true);
        } else if (cameraCode == 1) {
            radioButtonB.setChecked(true);
        }

        cameraGroup2.setOnCheckedChangeListener((group, checkedId) -> {
            if (flagG) {
                ControlStateManager.getInstance().playFeedback(2);
            }

            if (checkedId == R.id.rocker_mode_0) {
                setRockerMode(0);
            } else if (checkedId == R.id.rocker_mode_1) {
                setRockerMode(1);
            } else if (checkedId == R.id.rocker_mode_2) {
                setRockerMode(2);
            } else if (checkedId == R.id.rocker_mode_3) {
                setRockerMode(3);
            }
        });

        // performClick is used instead of setChecked so the restored choice goes through the same
        // group listener as a tap and reaches setRockerMode. Values outside 0 to 3 select nothing.
        int rockerMode = PrefsUtil.getPreferences(application.getApplicationContext()).getInt("rocker_mode_code", 0);
        if (rockerMode == 0) {
            radioButtonP.performClick();
        } else if (rockerMode == 1) {
            radioButtonQ.performClick();
        } else if (rockerMode == 2) {
            radioButtonR.performClick();
        } else if (rockerMode == 3) {
            photoRadio.performClick();
        }

        filterGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (flagG) {
                ControlStateManager.getInstance().playFeedback(2);
            }

            // Each photo mode stores a width and height pair, all 16:9. For example, photo_mode_3
            // stores 3840 x 2160.
            if (checkedId == R.id.photo_mode_0) {
                application.photoWidth = 1280;
                application.photoHeight = 720;
            } else if (checkedId == R.id.photo_mode_1) {
                application.photoWidth = 1920;
                application.photoHeight = 1080;
            } else if (checkedId == R.id.photo_mode_2) {
                application.photoWidth = 2560;
                application.photoHeight = 1440;
            } else if (checkedId == R.id.photo_mode_3) {
                application.photoWidth = 3840;
                application.photoHeight = 2160;
            } else if (checkedId == R.id.photo_mode_4) {
                application.photoWidth = 6144;
                application.photoHeight = 3456;
            } else if (checkedId == R.id.photo_mode_5) {
                application.photoWidth = 7680;
                application.photoHeight = 4320;
            }
        });

        videoModeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (flagG) {
                ControlStateManager.getInstance().playFeedback(2);
            }

            if (checkedId == R.id.video_mode_0) {
                application.videoWidth = 1280;
                application.videoHeight = 720;
            } else if (checkedId == R.id.video_mode_1) {
                application.videoWidth = 1920;
                application.videoHeight = 1080;
            } else if (checkedId == R.id.video_mode_2) {
                // Unlike the other video modes, 2048 is paired with a height of 1080, not a 16:9
                // height.
                application.videoWidth = 2048;
                application.videoHeight = 1080;
            }
        });

        // The default voice mode is 1 when voiceModeFlag is set and 3 otherwise. It applies only
        // if no voice_code has been saved.
        int v = !MainApplication.voiceModeFlag ? 3 : 1;
        int voiceMode = PrefsUtil.getPreferences(application.getApplicationContext()).getInt("voice_code", v);
        // Restored before the multiGroupT listener is attached, so setVoiceMode is not called
        // during restore. The code is only reflected in the buttons.
        if (voiceMode == 0) {
            radioButtonL.setChecked(true);
        } else if (voiceMode == 1) {
            radioButtonM.setChecked(true);
        } else if (voiceMode == 2) {
            radioButtonN.setChecked(true);
        } else if (voiceMode == 3) {
            radioButtonO.setChecked(true);
        }

        multiGroupT.setOnCheckedChangeListener((group, checkedId) -> {
            if (flagG) {
                ControlStateManager.getInstance().playFeedback(2);
            }

            if (checkedId == R.id.voice_mode_0) {
                ControlStateManager.getInstance().setVoiceMode(0);
                PrefsUtil.putInt(application.getApplicationContext(), "voice_code", 0);
            } else if (checkedId == R.id.voice_mode_1) {
                ControlStateManager.getInstance().setVoiceMode(1);
                PrefsUtil.putInt(application.getApplicationContext(), "voice_code", 1);
            } else if (checkedId == R.id.voice_mode_2) {
                ControlStateManager.getInstance().setVoiceMode(2);
                PrefsUtil.putInt(application.getApplicationContext(), "voice_code", 2);
            } else if (checkedId == R.id.voice_mode_3) {
                ControlStateManager.getInstance().setVoiceMode(3);
                PrefsUtil.putInt(application.getApplicationContext(), "voice_code", 3);
            }
        });
        // Feedback is enabled only after the initial states above have been applied
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                flagG = true;
            }
        }, 1000);


        // Labels are refreshed once more so they match the limits loaded above even if the unit
        // restore did not fire its listener.
        updateDistanceLabels();
        // Product type 1 hides the limit, rocker, follow, speed and gesture sections. Product type
        // 2 hides only the limit section.
        if (MainApplication.productType == 1) {
            titleLimitView.setVisibility(View.GONE);
            limitNewerLayout.setVisibility(View.GONE);
            limitHeightLayout.setVisibility(View.GONE);
            limitDistanceLayout.setVisibility(View.GONE);
            limitRthLayout.setVisibility(View.GONE);
            titleRockerView.setVisibility(View.GONE);
            rockerSwitchLayout.setVisibility(View.GONE);
            rockerSetLayout.setVisibility(View.GONE);
            followSetLayout.setVisibility(View.GONE);
            rockerModeLayout.setVisibility(View.GONE);
            speedLayout.setVisibility(View.GONE);
            gestureLayout.setVisibility(View.GONE);
        } else if (MainApplication.productType == 2) {
            titleLimitView.setVisibility(View.GONE);
            limitNewerLayout.setVisibility(View.GONE);
            limitHeightLayout.setVisibility(View.GONE);
            limitDistanceLayout.setVisibility(View.GONE);
            limitRthLayout.setVisibility(View.GONE);
        }
    }
}
