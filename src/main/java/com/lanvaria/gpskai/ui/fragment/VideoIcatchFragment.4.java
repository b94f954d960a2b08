package com.lanvaria.gpskai.ui.fragment;
import android.content.Intent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.VideoSettings;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.activity.MusicLibraryActivity;
import com.lanvaria.gpskai.ui.activity.OfflineActivity;
import com.lanvaria.gpskai.ui.adapter.PagerSettingAdapter;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.dialog.TakeoffLandDialog;
import com.lanvaria.gpskai.ui.widget.CircleImageView;
import com.lanvaria.gpskai.ui.widget.MultiRadioGroup;
import com.lanvaria.gpskai.ui.widget.RxMapView;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.ManualView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.VerticalSeekBar;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.ControlStateManager;
import com.lanvaria.gpskai.util.FileShareUtil;
import com.lanvaria.gpskai.util.GeoUtil;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.PrefsUtil;
import com.lanvaria.gpskai.util.StoragePaths;
import com.lanvaria.gpskai.util.ToastUtil;
import com.lanvaria.gpskai.util.mix.MusicMixer;
import com.lanvaria.sdk.callback.StopRecordingCallback;
import com.lanvaria.sdk.control.DroneController;
import com.lanvaria.sdk.device.camera.CameraSession;
import com.lanvaria.sdk.device.link.CameraDevice;
import com.lanvaria.sdk.event.DeviceEventHub;
import java.util.ArrayList;
import java.util.Date;

/**
 * Screen fragment for the live camera and flight controls. Every tap arrives in onClick, and it
 * also takes device events and music-mix callbacks.
 */
public class VideoIcatchFragment extends BaseFragment implements View.OnClickListener,
        DeviceEventHub.DeviceEventListener, MusicMixer.MixListener {
    ImageView menuView;
    private RadioGroup mainRadioGroup;
    CameraSession cameraControl;
    ImageView cardStatusView;
    private RelativeLayout bottomBar;
    ImageView recordToggleView;
    private TextView titleText;
    ImageView lockView;
    ImageView takeVideoView;
    ImageView downView;
    ImageView fileIconView;
    private SeekBar seekBar1;
    ImageView filterView;
    private SeekBar seekBar2;
    ImageView filterView2;
    private SeekBar seekBar3;
    ImageView lockView2;
    private LinearLayout gpsStateLayout;
    private SeekBar seekBar4;
    ImageView takeVideoView2;
    private LinearLayout rightPanel;
    RxMapView mapView;
    private SeekBar seekBar5;
    ImageView folderView;
    private LinearLayout bottomPanel;
    private RadioGroup modeRadioGroup;
    ImageView rightExpandView;
    private RadioGroup settingRadioGroup;
    ImageView headlessView;
    private ManualView manualView;
    private RadioGroup handModeGroup;
    ImageView settingsView;
    private IjkVideoView videoView;
    private RadioGroup followModeGroup;
    ImageView rockerView;
    private View overlayView;
    private RadioGroup speedRadioGroup;
    ImageView qiangView;
    private View backgroundCtrlView;
    private MultiRadioGroup multiRadioGroup;
    ImageView filterSwitchView;
    private View rightExpandPanel;
    private ImageButton backButton;
    private boolean filterEnabled;
    ImageView gallerySwitchView;
    ImageView flyView;
    private Button controlBackgroundButton;
    private Button modeButton;
    private boolean controlsVisible;
    private boolean fullScreen;
    ImageView musicButton;
    private boolean flying;
    private TextView returnHomeView;
    private boolean isActive;
    private boolean isMapExpanded;
    private RadioButton modeRadioButton;
    private TextView gpsModeText;
    private boolean autoRotate;
    private View rootView;
    private TextView downText;
    private boolean isSwitchingCamera;
    private DroneController droneController;
    private TextView closePanelView;
    private boolean gpsLocked;
    private boolean initialized;
    private boolean bottomShown;
    private TextView caliInsBtn;
    private boolean pageVisible;
    private TextView infoText;
    private TextView subtitleText;
    String currentFilePath;
    private TextView caliMagBtn;
    boolean captureRequested;
    private ViewPager viewPager;
    private TextView heightText;
    private TextView cameraSettingsView;
    private PagerTabStrip pagerTabStrip;
    private TextView locateDroneView;
    private TextView nameText;
    private ArrayList<String> pageTitles;
    private ImageView flipView;
    private View footerView;
    private ImageView mapFineView;
    private TextView musicLibraryView;
    private ImageView mapToggleView;
    private View headerView;
    private TextView altitudeText2;
    private ImageView mapCancelView;
    private PagerSettingAdapter pagerAdapter;
    private TextView pitchDownText;
    private ImageView clearMapView;
    private TextView batteryText;
    private ImageView previewImage;
    private CircleImageView avatarImage;
    private ImageView centerMapView;
    private boolean isRecording;
    private ImageView expandSeekView;
    ImageView gridView;
    private ImageView collapseSeekView;
    ImageView backIconView;
    private VerticalSeekBar verticalSeekBar;
    ImageView cameraSwitchView;
    private LinearLayout mapFineLayout;
    private CameraDevice cameraConnection;
    ImageView motionButton;
    private LinearLayout bottomBar2;
    ImageView fullScreenView;
    private TextView tipText;
    private LinearLayout controlBar;
    /**
     * mode starts at 1. modeState starts at -1 and is passed unchanged to
     * avatarImage.setSelectState when the menu opens.
     */
    private int mode = 1;
    private int modeState = -1;
    /**
     * The position 0.0/0.0 means no drone fix yet. The center and locate branches test for
     * non-zero before using it.
     */
    public double droneLatitude = 0.0;
    public double droneLongitude = 0.0;
    private int counterA;
    boolean filterMode;

    /**
     * Branches that return early skip the auto-hide timer at the end, so any pending hide message
     * is left as it was. All other branches fall through to that timer.
     */
    @Override
    public void onClick(View v) {
        Logger.log(TAG, "onClick id= " + v.getId());
        // Taps within 300 ms of the previous one are dropped before any state changes, including
        // the auto-hide rescheduling at the end.
        if (AppUtil.isFastClick(300)) {
            return;
        }
        if (v == null || getActivity() == null) {
            return;
        }
        if (v == backIconView) {
            ControlStateManager.getInstance().notifyClick(2);
            fullScreen = false;
            flying = false;
            isActive = false;
            // The panel is hidden and the back press issued before the flight log is written, so
            // the log is written even though the screen is leaving.
            hideControlPanel();
            getActivity().onBackPressed();

            // 隔多久保存数据
            if (drone.flightData.elapsedSince(System.currentTimeMillis()) > 10) {
                // 记录时间
                drone.flightData.setEndTime(new Date());
                // 保存为日志文件
                FileShareUtil.save(StoragePaths.logDir, "Flight.txt", drone.flightData, false, false);
                // 重置数据
                drone.flightData.reset();
            }
        } else if (v == backButton) {
            // no action besides the panel timer below
        } else if (v == takeVideoView || v == takeVideoView2) {
            // Removing the pending message before posting it again debounces the button. Taps
            // closer than 600 ms apart push the send back, so only one message fires.
            messageHandler.removeMessages(2560);
            messageHandler.sendEmptyMessageDelayed(2560, 600L);
        } else if (v == lockView || v == lockView2) {
            // A second tap while a capture is pending cancels it and returns, without queueing
            // another capture message.
            if (captureRequested) {
                stopCapture();
                return;
            }
            messageHandler.removeMessages(2561);
            messageHandler.sendEmptyMessageDelayed(2561, 600L);
        } else if (v == cameraSwitchView) {// 切换摄像头
            if (drone.getCamera().hasRearCamera()) {
                ControlStateManager.getInstance().notifyClick(2);
                // While a camera switch is in progress, further taps are ignored instead of
                // queueing another switch.
                if (isSwitchingCamera == false) {
                    messageHandler.removeMessages(2568);
                    messageHandler.sendEmptyMessageDelayed(2568, 400L);
                }
            } else {
                ToastUtil.show("Have not rear camera!");
            }
        } else if (v == rockerView) {
            ControlStateManager.getInstance().notifyClick(2);
            // In rocker mode 1 the manual overlay cannot be toggled; the user only gets a toast.
            if (drone.rockerMode == 1) {
                ToastUtil.show(getString(R.string.rocker_msg));
                return;
            }
            setOverlayVisible(manualView.getVisibility() == View.VISIBLE ? false : true, false);
        } else if (v == motionButton) {
            ControlStateManager.getInstance().notifyClick(2);
            // The control panel can only be toggled while the manual view is shown. Otherwise the
            // flag is forced off so the button state matches the hidden panel.
            if (manualView.getVisibility() == View.VISIBLE) {
                controlsVisible = !controlsVisible;
                refreshControlPanel();
            } else {
                controlsVisible = false;
                hideControlPanel();
            }
            motionButton.setSelected(controlsVisible);
        } else if (v == fullScreenView) {
            ControlStateManager.getInstance().notifyClick(2);
            // Fullscreen only changes while the camera link is up. isActive follows the panels:
            // false with panels hidden in screen mode 1, true with panels shown in mode 0.
            if (cameraConnection.isConnected()) {
                fullScreen = !fullScreen;
                if (fullScreen) {
                    isActive = false;
                    showPanels(false);
                    videoView.setScreenMode(1);
                } else {
                    isActive = true;
                    showPanels(true);
                    videoView.setScreenMode(0);
                }
            }
        } else if (v == cameraSettingsView) {
            ControlStateManager.getInstance().notifyClick(2);
        } else if (v == nameText) {
            ControlStateManager.getInstance().notifyClick(2);
            showDeviceInfo(getContext());
        } else if (v == cardStatusView) { // SD卡状态
            // Card status is only reported when a camera connection exists and is connected.
            // Otherwise the tap does nothing.
            if (cameraConnection != null && cameraConnection.isConnected()) {
                if (cameraControl.hasSdCard()) {
                    ToastUtil.show(getString(R.string.dialog_card_inserted));
                    return;
                }
                ToastUtil.show(getString(R.string.dialog_card_removed));
            }
        } else if (v == menuView) {
            ControlStateManager.getInstance().notifyClick(2);
            controlBar.setVisibility(View.GONE);
            if (avatarImage.getVisibility() == View.VISIBLE) {
                avatarImage.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top));
                avatarImage.setVisibility(View.GONE);
            } else {
                avatarImage.setSelectState(modeState);
                avatarImage.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top));
                avatarImage.setVisibility(View.VISIBLE);
            }
        } else if (v == recordToggleView) {
            ControlStateManager.getInstance().notifyClick(2);
            // The flag lives on the activity, so it survives this fragment. Turning it off clears
            // any pending 4 s message and fires one after 10 ms. Turning it on fires one after 4
            // s.
            if (((MainActivity) getActivity()).recordToggled) {
                ((MainActivity) getActivity()).recordToggled = false;
                recordToggleView.setSelected(false);
                messageHandler.removeMessages(2577);
                messageHandler.sendEmptyMessageDelayed(2577, 10L);
            } else {
                ((MainActivity) getActivity()).recordToggled = true;
                recordToggleView.setSelected(true);
                messageHandler.sendEmptyMessageDelayed(2577, 4000L);
            }
        } else if (flyView == v) { // 飞行
            if (cameraConnection.isConnected()) {
                ControlStateManager.getInstance().notifyClick(2);
                // When a drone is connected, takeoff and land are refused until gpsLocked is true.
                if (!gpsLocked && drone.connected) {
                    ToastUtil.show(getString(R.string.gps_unlock_msg));
                    return;
                }
                // The dialog text is chosen from flying at tap time. onConfirm reads flying again
                // when the user confirms, so the command follows the state at confirm time.
                final TakeoffLandDialog dialog = new TakeoffLandDialog(getActivity(),
                        new StopRecordingCallback() {
                            @Override
                            public void onConfirm() {
                                if (flying == false) {
                                    droneController.takeOff();
                                    // The icon is only switched here when no drone is connected.
                                    // With a connected drone this handler leaves the icon
                                    // unchanged.
                                    if (!drone.connected) {
                                        flyView.setImageResource(R.mipmap.btn_comland);
                                    }
                                } else {
                                    droneController.land();
                                    if (!drone.connected) {
                                        flyView.setImageResource(R.mipmap.btn_rising);
                                    }
                                }
                                // The follow-up message is queued 1 s after the command, not
                                // straight away.
                                messageHandler.sendEmptyMessageDelayed(2577, 1000L);
                            }

                            @Override
                            public void onCancel() {
                                ControlStateManager.getInstance().notifyClick(2);
                            }
                        });
                if (flying == false) {
                    dialog.setContent(R.string.take_off, R.string.takeoff_msg,
                            R.string.takeoff_detail, R.mipmap.btn_rising);
                } else {
                    dialog.setContent(R.string.con_land, R.string.land_msg,
                            R.string.land_detail, R.mipmap.btn_comland);
                }
                dialog.show();
            }
        } else if (downView == v || fileIconView == v || folderView == v) {
            ControlStateManager.getInstance().notifyClick(2);
            if (((MainActivity) getActivity()).isSwitchable()) {
                ((MainActivity) getActivity()).switchPage();
            }
        } else if (returnHomeView == v) {// 返航
            if (cameraConnection.isConnected()) {
                ControlStateManager.getInstance().notifyClick(2);
                droneController.returnHome();
                returnHomeView.setSelected(true);
                messageHandler.sendEmptyMessageDelayed(2577, 1000L);
            }
        } else if (backgroundCtrlView == v || gridView == v) {
            if (fullScreen) {
                isActive = !isActive;
                showPanels(isActive);
            }
            // Panels are restored only when both the GPS bar and the overlay are hidden. A tap
            // while the overlay is open leaves it open.
            if (gpsStateLayout.getVisibility() != View.VISIBLE && overlayView.getVisibility() != View.VISIBLE) {
                overlayView.setVisibility(View.INVISIBLE);
                gpsStateLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top));
                gpsStateLayout.setVisibility(View.VISIBLE);
                rightPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_enter));
                rightPanel.setVisibility(View.VISIBLE);
                bottomPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_enter));
                bottomPanel.setVisibility(View.VISIBLE);
                // The two bottom bars are only brought back for a connected drone.
                if (drone.connected) {
                    bottomBar.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_enter));
                    bottomBar.setVisibility(View.VISIBLE);
                    bottomBar2.setVisibility(View.VISIBLE);
                }
                setOverlayVisible(autoRotate, true);
            }
            if (rightExpandPanel.getVisibility() == View.VISIBLE) {
                rightExpandPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_exit));
                rightExpandPanel.setVisibility(View.GONE);
            }
        } else if (filterView == v || filterView2 == v) {
            ControlStateManager.getInstance().notifyClick(2);
            avatarImage.setVisibility(View.GONE);
            // While recording, the filter overlay can neither open nor close. The avatar has
            // already been hidden at this point.
            if (isRecording) {
                return;
            }
            // The map is collapsed first so the overlay does not open over an expanded map.
            if (isMapExpanded) {
                toggleMapSize();
            }
            if (overlayView.getVisibility() != View.VISIBLE) {
                overlayView.setVisibility(View.VISIBLE);
                gpsStateLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top));
                gpsStateLayout.setVisibility(View.INVISIBLE);
                rightPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_exit));
                rightPanel.setVisibility(View.INVISIBLE);
                bottomPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_exit));
                bottomPanel.setVisibility(View.INVISIBLE);
                if (drone.connected) {
                    bottomBar.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_exit));
                    bottomBar.setVisibility(View.INVISIBLE);
                }
                // bottomBar2 is hidden whether or not a drone is connected, but it is only shown
                // again when one is.
                bottomBar2.setVisibility(View.INVISIBLE);
                // Opening the overlay leaves fullscreen, but only while the camera is connected.
                if (cameraConnection.isConnected()) {
                    fullScreen = false;
                    videoView.setScreenMode(0);
                }
            } else {
                overlayView.setVisibility(View.INVISIBLE);
                gpsStateLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top));
                gpsStateLayout.setVisibility(View.VISIBLE);
                rightPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_enter));
                rightPanel.setVisibility(View.VISIBLE);
                bottomPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_enter));
                bottomPanel.setVisibility(View.VISIBLE);
                if (drone.connected) {
                    bottomBar.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_enter));
                    bottomBar.setVisibility(View.VISIBLE);
                    bottomBar2.setVisibility(View.VISIBLE);
                }
                // applyFilterState runs before filterEnabled is cleared, so it sees the flag as it
                // was while the overlay was open.
                applyFilterState();
                filterEnabled = false;
                // The video filter is reset to 0 only if a filter index was in use, which avoids a
                // redundant setFilter call.
                if (counterA != 0) {
                    counterA = 0;
                    videoView.setFilter(0);
                }
                // In filter mode, closing the overlay also turns background music off.
                if (filterMode) {
                    setBackgroundMusic(false);
                }
            }
            setOverlayVisible(autoRotate, true);
        } else if (v == settingsView) {
            ControlStateManager.getInstance().notifyClick(2);
            openSettings();
        } else if (v == rightExpandView) {
            ControlStateManager.getInstance().notifyClick(2);
            controlBar.setVisibility(View.GONE);
            avatarImage.setVisibility(View.GONE);
            rightExpandPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_enter));
            rightExpandPanel.setVisibility(View.VISIBLE);
        } else if (v == headlessView) {
            ControlStateManager.getInstance().notifyClick(2);
            droneController.toggleHeadless();
            messageHandler.sendEmptyMessageDelayed(2577, 1000L);
        } else if ((v == gpsModeText) || (v == downText)) {
            if (!drone.connected) {
                return;
            }
            ControlStateManager.getInstance().notifyClick(2);
            toggleGpsMode();
            messageHandler.sendEmptyMessageDelayed(2577, 1000L);
        } else if (closePanelView == v) {
            ControlStateManager.getInstance().notifyClick(2);
            rightExpandPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_exit));
            rightExpandPanel.setVisibility(View.GONE);
        } else if (qiangView == v) {
            ControlStateManager.getInstance().notifyClick(2);
        } else if (filterSwitchView == v) {
            ControlStateManager.getInstance().notifyClick(2);
            // The filter switch is refused while bottomShown is set.
            if (bottomShown) {
                ToastUtil.showRes(R.string.player_not_support_dev);
                return;
            }
            filterEnabled = !filterEnabled;
            applyFilterState();
        } else if (gallerySwitchView == v) {
            // The GPS setting cannot change in flight. gpsLocked true sends setGpsEnabled(false),
            // and false sends setGpsEnabled(true).
            if (flying) {
                return;
            }
            ControlStateManager.getInstance().notifyClick(2);
            gpsLocked = !gpsLocked;
            if (gpsLocked) {
                droneController.setGpsEnabled(false);
            } else {
                droneController.setGpsEnabled(true);
            }
            updateGpsView(gpsLocked);
            messageHandler.sendEmptyMessageDelayed(2577, 1000L);
        } else if (controlBackgroundButton == v) {
            toggleMapSize();
        } else if (modeButton == v) {
            ControlStateManager.getInstance().notifyClick(2);
            startActivity(new Intent(getActivity(), OfflineActivity.class));
            getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        } else if (caliInsBtn == v) {
            ControlStateManager.getInstance().notifyClick(2);
            droneController.calibrateInertial();
            messageHandler.sendEmptyMessageDelayed(2577, 1000L);
        } else if (subtitleText == v) {
            ControlStateManager.getInstance().notifyClick(2);
            if (!drone.connected) {
                ToastUtil.showRes(R.string.curr_dev_not_support);
                return;
            }
            droneController.startCalibration();
            messageHandler.sendEmptyMessageDelayed(2577, 1000L);
        } else if (caliMagBtn == v) {
            ControlStateManager.getInstance().notifyClick(2);
            if (!drone.connected) {
                ToastUtil.showRes(R.string.curr_dev_not_support);
                return;
            }
            messageHandler.sendEmptyMessageDelayed(2577, 1000L);
            startCompassCalibration();
        } else if (v == flipView) {
            ControlStateManager.getInstance().notifyClick(2);
            if (mainRadioGroup.getVisibility() == View.VISIBLE) {
                mainRadioGroup.setVisibility(View.GONE);
            } else {
                mainRadioGroup.setVisibility(View.VISIBLE);
            }
            mapFineLayout.setVisibility(View.GONE);
        } else if (v == mapFineView) {
            ControlStateManager.getInstance().notifyClick(2);
            if (!drone.connected) {
                ToastUtil.showRes(R.string.curr_dev_not_support);
                return;
            }
            if (mapFineLayout.getVisibility() == View.VISIBLE) {
                mapFineLayout.setVisibility(View.GONE);
            } else {
                mapFineLayout.setVisibility(View.VISIBLE);
            }
            mainRadioGroup.setVisibility(View.GONE);
        } else if (v == mapToggleView) {
            ControlStateManager.getInstance().notifyClick(2);
            // During mission mode 1 or 2, this button exits the mission instead of starting one.
            int missionMode = droneController.missionMode;
            if (missionMode == 1 || missionMode == 2) {
                droneController.exitMission();
                return;
            }
            // Target mode is used only when neither waypoint mode nor draw mode is on.
            if (!(mapView.waypointMode || mapView.drawMode)) {
                if (mapView.targetMode) { // 规划轨迹
                    if (mapView.target != null) {
                        GeoUtil.Coord coord = mapView.getSelfWGS84(); // 当前座标
                        // Degrees are sent as int × 1e7. For example, 22.5431234 becomes
                        // 225431234. ±180° gives ±1.8e9, which fits in an int. The cast truncates
                        // toward zero.
                        int latHome = (int) (coord.getLatitude() * 1e7);
                        int lngHome = (int) (coord.getLongitude() * 1e7);
                        VideoSettings target = mapView.target;
                        droneController.sendTarget(target.altitude,
                                target.speed,
                                target.mode,
                                latHome,
                                lngHome,
                                0);
                    } else {
                        // With no target set, the current position is sent with altitude 10, speed
                        // 5 and mode 1.
                        GeoUtil.Coord coord = mapView.getCurrentWGS84();
                        int lat = (int) (coord.getLatitude() * 1e7);
                        int lng = (int) (coord.getLongitude() * 1e7);
                        droneController.sendTarget(10,
                                5,
                                1,
                                lat,
                                lng,
                                0);
                    }
                    // The mission start is only issued after the target has been sent.
                    droneController.startTargetMission(true);

                } else {
                    ToastUtil.show(getString(R.string.no_data_tip));
                }
            } else {
                // The waypoint count is sent before any point. An empty list only shows a toast
                // and starts nothing.
                if (mapView.waypoints.size() > 0) {
                    droneController.sendWaypointCount(mapView.waypoints.size());
                    // With singleTarget set, only the first waypoint is sent, with its own mode.
                    // Otherwise every point is sent with mode 2 and its list index.
                    if (((MainActivity) getActivity()).settings.singleTarget) {
                        // 发送航线数据
                        VideoSettings vs = mapView.waypoints.get(0);
                        GeoUtil.Coord coord = mapView.toWGS84(vs.x, vs.y);
                        int lat = (int) (coord.getLatitude() * 1e7);
                        int lng = (int) (coord.getLongitude() * 1e7);
                        droneController.sendWaypoint(lat, lng,
                                vs.getHeight(),
                                vs.getVelocity(),
                                vs.mode, 0);
                    } else {
                        // 发航线数据
                        for (int i = 0; i < mapView.waypoints.size(); i++) {
                            VideoSettings vs = mapView.waypoints.get(i);
                            GeoUtil.Coord coord = mapView.toWGS84(vs.x, vs.y);
                            int lat = (int) (coord.getLatitude() * 1e7);
                            int lng = (int) (coord.getLongitude() * 1e7);
                            droneController.sendWaypoint(lat,
                                    lng,
                                    vs.getHeight(),
                                    vs.getVelocity(),
                                    2, i);
                        }
                    }
                    // The mission starts only after all points have been sent.
                    droneController.startWaypointMission(true);
                } else {
                    ToastUtil.show(getString(R.string.no_data_tip));
                }
            }
        } else if (v == mapCancelView) {
            ControlStateManager.getInstance().notifyClick(2);
            droneController.exitMission();
        } else if (v == clearMapView) {
            ControlStateManager.getInstance().notifyClick(2);
            // The pending delayed message is cancelled before clearing, so it cannot fire against
            // the cleared map.
            messageHandler.removeMessages(2594);
            mapView.clear();
            mapView.refresh();
        } else if (v == previewImage) {
            ControlStateManager.getInstance().notifyClick(2);
            mapView.locateSelf(true);
        } else if (v == centerMapView) {// 居中
            ControlStateManager.getInstance().notifyClick(2);
            mapView.locateDrone(true);
            // The drone position is saved only when both coordinates are non-zero, as int × 1e7
            // like the mission coordinates.
            if (droneLatitude != 0 && droneLongitude != 0) {
                PrefsUtil.putInt(getContext(), "drone_latitude",
                        (int) (droneLatitude * 1e7));
                PrefsUtil.putInt(getContext(), "drone_longitude",
                        (int) (droneLongitude * 1e7));
            }
        } else if (v == locateDroneView) {
            ControlStateManager.getInstance().notifyClick(2);
            if (droneLatitude != 0 && droneLongitude != 0) {
                // This tap toggles tracking. If tracking, the map is cleared. If not, the map is
                // expanded if needed and moved to the drone, and the delayed message is re-armed
                // for 10 s, replacing any pending one.
                if (mapView.isTracking()) {
                    messageHandler.removeMessages(2594);
                    mapView.clear();
                    mapView.refresh();
                } else {
                    if (isMapExpanded == false) {
                        toggleMapSize();
                    }
                    mapView.refresh();
                    mapView.moveTo(droneLatitude, droneLongitude);
                    messageHandler.removeMessages(2594);
                    messageHandler.sendEmptyMessageDelayed(2594, 10000L);
                }
            } else {
                ToastUtil.show(getString(R.string.no_data_tip));
            }

        } else if (v == expandSeekView) {
            ControlStateManager.getInstance().notifyClick(2);
            // The expand icon becomes INVISIBLE and keeps its layout space, while collapsing uses
            // GONE. The expand step only runs if the seek bar is not already showing.
            if (verticalSeekBar.getVisibility() != View.VISIBLE) {
                verticalSeekBar.setVisibility(View.VISIBLE);
                collapseSeekView.setVisibility(View.VISIBLE);
                expandSeekView.setVisibility(View.INVISIBLE);
            }
        } else if (v == collapseSeekView) {
            ControlStateManager.getInstance().notifyClick(2);
            collapseSeekView.setVisibility(View.GONE);
            verticalSeekBar.setVisibility(View.GONE);
            expandSeekView.setVisibility(View.VISIBLE);
        } else if (v == musicLibraryView) {
            ControlStateManager.getInstance().notifyClick(2);
            // Both music-library launches use request code 10086, so their results are handled the
            // same way.
            MusicLibraryActivity.startForResult(this, 10086);
            getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        } else if (v == musicButton) {
            ControlStateManager.getInstance().notifyClick(2);
            // Music cannot change while recording. In filter mode the button turns music off
            // instead of opening the library.
            if (isRecording) {
                return;
            }
            if (filterMode) {
                setBackgroundMusic(false);
            } else {
                MusicLibraryActivity.startForResult(this, 10086);
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        } else if (v == altitudeText2) {
            // The three text fields open the same input dialog, told apart only by the index
            // argument: 2, 0 or 1.
            showInputDialog(getString(R.string.input_content_tip), 2);
        } else if (v == pitchDownText) {
            showInputDialog(getString(R.string.input_content_tip), 0);
        } else if (v == batteryText) {
            showInputDialog(getString(R.string.input_content_tip), 1);
        }

        // 全屏时定时隐藏操作面板
        messageHandler.removeMessages(2576);
        if (fullScreen && isActive) {
            messageHandler.sendEmptyMessageDelayed(2576, 5000L);
        }
    }
}
