package com.lanvaria.gpskai.ui.fragment;

import android.content.Intent;
import android.os.CountDownTimer;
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
import androidx.viewpager.widget.ViewPager;

import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.projection.OnSendStateListener;
import com.lanvaria.core.command.callback.CmdCallback;
import com.lanvaria.core.config.BaseProtocol;
import com.lanvaria.core.event.DeviceEventHub;
import com.lanvaria.core.listener.StopRecordingCallback;
import com.lanvaria.core.storage.FileStore;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.VideoSettings;
import com.lanvaria.gpskai.device.record.DeviceRecording;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.activity.MusicLibraryActivity;
import com.lanvaria.gpskai.ui.activity.OfflineActivity;
import com.lanvaria.gpskai.ui.adapter.PagerSettingAdapter;
import com.lanvaria.gpskai.ui.base.BaseDialogFragment;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.dialog.NotifyDialog;
import com.lanvaria.gpskai.ui.dialog.TakeoffLandDialog;
import com.lanvaria.gpskai.ui.widget.CircleImageView;
import com.lanvaria.gpskai.ui.widget.MultiRadioGroup;
import com.lanvaria.gpskai.ui.widget.OverlayView;
import com.lanvaria.gpskai.ui.widget.RxMapView;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.ManualView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.VerticalSeekBar;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.CameraController;
import com.lanvaria.gpskai.util.CommandSender;
import com.lanvaria.gpskai.util.ControlStateManager;
import com.lanvaria.gpskai.util.FileShareUtil;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.PrefsUtil;
import com.lanvaria.gpskai.util.ScreenUtil;
import com.lanvaria.gpskai.util.StoragePaths;
import com.lanvaria.gpskai.util.TimeFormatter;
import com.lanvaria.gpskai.util.ToastUtil;
import com.lanvaria.gpskai.util.mix.MusicMixer;
import java.util.ArrayList;
import java.util.Date;

public class VideoFragment extends BaseFragment implements View.OnClickListener, OnSendStateListener,
        DeviceEventHub.DeviceEventListener, CmdCallback<CmdInfo>, MusicMixer.MixListener {
    /**
     * Named code for the delayed photo follow-up. The other handler messages here use bare
     * literals from 0x0a00 to 0x0a22, so any new code must not reuse one of those values.
     */
    private static final int MESSAGE_PHOTO_ACTION = 0x0a01;

    ImageView menuButton;
    private LinearLayout gpsInfoLayout;
    ImageView reservedButton;
    private RelativeLayout bottomLayout;
    private RadioGroup radioGroupAltitude;
    ImageView cameraToggle;
    private TextView titleText;
    ImageView photoButton;
    ImageView fullScreenButton;
    ImageView fileButton;
    boolean awaitingSelection;
    ImageView fileIcon;
    private SeekBar exposureBar;
    ImageView hideUiButton;
    private SeekBar brightnessBar;
    ImageView exitPastimeButton;
    private SeekBar contrastBar;
    ImageView photoButton2;
    private LinearLayout topLayout;
    ImageView fullScreenButtonAlt;
    private LinearLayout rightLayout;
    private SeekBar axisBar;
    ImageView folderButton;
    private LinearLayout leftLayout;
    private RadioGroup modeGroup;
    ImageView rightPanelButton;
    private RadioGroup cameraGroup;
    ImageView calibrateButton;
    private ManualView manualView;
    RxMapView mapView;
    private boolean recordingActive;
    private RadioGroup focusGroup;
    ImageView filterButton;
    private RadioGroup bottomRadioGroup;
    ImageView rockerButton;
    private View controlPanel;
    private RadioGroup optionGroup;
    ImageView emptyButton;
    private View touchView;
    private MultiRadioGroup filterGroup;
    ImageView headlessButton;
    private View settingPanel;
    private IjkVideoView videoView;
    ImageView gpsLockButton;
    ImageView flyButton;
    private Button cameraPanelButton;
    private Button offlineButton;
    private ImageButton playButton;
    private ImageButton actionButton;
    private boolean lockPressed;
    private boolean ctrlLocked;
    ImageView musicButton;
    private boolean screenModeSwitched;
    private ImageButton popupMenuButton;
    private TextView recordToggle;
    private boolean flying;
    private boolean barsShown;
    private RadioButton modeRadioButton;
    private TextView panelTitleText;
    private boolean cameraPanelOpen;
    private TextView deviceNameText;
    private boolean manualVisible;
    private BaseProtocol flightController;
    private TextView settingTitle;
    private boolean started;
    private boolean gpsMode;
    private boolean playerUnsupported;
    private TextView statusText;
    private FileStore cameraController;
    private TextView caliGyroButton;
    private ViewPager viewPager;
    private TextView caliMagButton;
    private TextView lockButton;
    private TextView mapTrackButton;
    private ArrayList<String> pageTitles;
    private TextView infoButton;
    private View contentView;
    private ImageView altitudeButton;
    private TextView musicLibraryText;
    private ImageView followModeButton;
    private boolean headlessMode;
    private View overlayView;
    private TextView textTipButton;
    private ImageView focusIcon;
    private PagerSettingAdapter settingAdapter;
    private TextView inputTipButton;
    private ImageView cancelTaskButton;
    private TextView statusLabel;
    private ImageView previewImage;
    private CircleImageView avatarImage;
    private ImageView locateSelfButton;
    private boolean switchingCamera;
    private ImageView followButton;
    ImageView backgroundImage;
    private ImageView gimbalButton;
    ImageView backButton;
    private ImageView gimbalCloseButton;
    OverlayView lockOverlay;
    ImageView cameraSwitchButton;
    private VerticalSeekBar verticalSeekBar;
    ImageView lockControlButton;
    private LinearLayout followModeGroup;
    ImageView screenModeButton;
    private TextView hintText;
    private LinearLayout bottomBar;
    private int currentMode = 1;
    private int selectedIndex = -1;
    /**
     * A coordinate of exactly 0.0 means no drone position is known. The follow and map-track
     * branches check for it before using these values.
     */
    public double droneLatitude = 0.0;
    public double droneLongitude = 0.0;
    private float scaleFactor = 0.0F;
    private int filterIndex = 0;
    boolean musicPlaying = false;

    /**
     * Counts up elapsed time in whole seconds while the underlying CountDownTimer counts down.
     * When it finishes, it hides the countdown views and, if recording is still active, re-posts
     * 0x0a00 after 100 ms.
     */
    private class CountdownProgressTimer extends CountDownTimer {

        public CountdownProgressTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            countdownBar.setVisibility(View.GONE);
            countdownLabel.setVisibility(View.GONE);
            countdownLabelB.setVisibility(View.GONE);
            if (recordingActive) {
                // Removing any pending 0x0a00 first means only one is ever queued, even if a click
                // already scheduled one.
                messageHandler.removeMessages(0x0a00);
                messageHandler.sendEmptyMessageDelayed(0x0a00, 100);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Converts remaining time into elapsed time. For example, countdownMillis 10000 with
            // 7400 left gives 2600 ms, which is 2.6 s and rounds to 3 for both the bar and the
            // label.
            int interval = countdownMillis - (int) millisUntilFinished;
            float offset = interval / 1000.0f;
            countdownBar.setProgress(Math.round(offset));
            String timeText = TimeFormatter.format(Math.round(offset));
            countdownLabelB.setText(timeText + "");
        }
    }

    @Override
    public void onClick(final View v) {
        Logger.d(logTag, "onClick id= " + v.getId());
        // Clicks that isFastClick(300) rejects return here. They also skip the auto-hide
        // rescheduling at the end of this method.
        if (AppUtil.isFastClick(300)) {
            return;
        }
        if (v == null) return;
        if (getActivity() == null) return;
        if (v == backButton) {
            // Most branches set this state first. The play, photo, touch, camera-panel and
            // text-input branches do not.
            ControlStateManager.getInstance().setState(2);
            screenModeSwitched = false;
            flying = false;
            barsShown = false;
            // Playback is stopped before leaving, so the stream is not left running behind the
            // previous screen.
            stopPlayback();
            getActivity().onBackPressed();
            // The flight log is written and flushed only when secondsSince reports more than 10
            // for the current time.
            if (device.flightLog.secondsSince(System.currentTimeMillis()) > 10) {
                device.flightLog.start(new Date());
                FileShareUtil.saveFile(StoragePaths.logDir, "Flight.txt", device.flightLog, false, false);
                device.flightLog.flush();
            }
        } else if (v == playButton) {
            togglePlay();
        } else if (v == fullScreenButton || v == fullScreenButtonAlt) {
            // Remove-then-post coalesces rapid taps into a single 0x0a00 that fires 600 ms after
            // the last one.
            messageHandler.removeMessages(0x0a00);
            messageHandler.sendEmptyMessageDelayed(0x0a00, 600);
        } else if (v == photoButton || v == photoButton2) {
            boolean setup = true;
            // While a selection is pending, the tap goes to startPhotoCapture and no photo command
            // is sent to the camera.
            if (awaitingSelection) {
                startPhotoCapture(setup);
                return;
            }
            CameraController.getInstance().tryToTakePhoto(new SendResponse() {
                @Override
                public void onResponse(Integer result) {
                    if (result.intValue() != 1) {
                        Logger.e(logTag, "Send failed");
                    }
                }
            });
            // The photo command goes out immediately, and the follow-up message is coalesced to
            // 600 ms after the last tap.
            messageHandler.removeMessages(MESSAGE_PHOTO_ACTION);
            messageHandler.sendEmptyMessageDelayed(MESSAGE_PHOTO_ACTION, 600);
        } else if (v == actionButton) {
            ControlStateManager.getInstance().setState(2);
            messageHandler.removeMessages(0x0a04);
            messageHandler.sendEmptyMessageDelayed(0x0a04, 600);
        } else if (v == cameraSwitchButton) {
            if (device.getSession().hasRearCamera()) {
                ControlStateManager.getInstance().setState(2);
                // While a switch is in progress, further taps queue nothing.
                if (!switchingCamera) {
                    messageHandler.removeMessages(0x0a08);
                    messageHandler.sendEmptyMessageDelayed(0x0a08, 400);
                }
            } else {
                ToastUtil.show("Have not rear camera!");
            }
        } else if (v == popupMenuButton) {
            if (videoView.isPlaying() || isStreamActive()) {
                ControlStateManager.getInstance().setState(2);
                boolean isRecording = DeviceRecording.INSTANCE.isRecording();
                String dvt = device.getDeviceInfo().getDeviceType();
                Logger.d(logTag, "isRecording=" + isRecording + ", getDevice_type=" + dvt);
                // Device type "1" cannot open the popup menu while a recording is running. Other
                // types can.
                if ("1".equals(dvt) && isRecording) {
                    ToastUtil.show(getString(R.string.stop_recording_first));
                } else {
                    showPopupMenu(v);
                }
            } else {
                ToastUtil.show(getString(R.string.open_rts_tip));
            }
        } else if (v == rockerButton) {
            ControlStateManager.getInstance().setState(2);
            // In device mode 1 the on-screen sticks stay unavailable. The early return also skips
            // the auto-hide rescheduling.
            if (device.mode == 1) {
                ToastUtil.show(getString(R.string.rocker_msg));
                return;
            }
            // Toggles the stick panel to the opposite of its current visibility.
            boolean visible = manualView.getVisibility() != View.VISIBLE;
            setControlsVisible(visible, false);
        } else if (v == lockControlButton) {
            ControlStateManager.getInstance().setState(2);
            if (manualView.getVisibility() == View.VISIBLE) {
                // The lock only toggles while the stick panel is shown. Otherwise it is forced off
                // and playback stops, and the button reflects the result either way.
                ctrlLocked = !ctrlLocked;
                refreshManualView();
            } else {
                ctrlLocked = false;
                stopPlayback();
            }
            lockControlButton.setSelected(ctrlLocked);
        } else if (v == screenModeButton) {
            ControlStateManager.getInstance().setState(2);
            if (CameraController.getInstance().isConnected()) {
                // flips the flag and branches on its new value
                if (screenModeSwitched = !screenModeSwitched) {
                    // Switched screen mode (1) starts with the bars hidden. Mode 0 starts with
                    // them shown.
                    barsShown = false;
                    checkCardStatus(barsShown);
                    videoView.setScreenMode(1);
                } else {
                    barsShown = true;
                    checkCardStatus(barsShown);
                    videoView.setScreenMode(0);
                }
            }
        } else if (v == lockButton) {
            ControlStateManager.getInstance().setState(2);
            lockPressed = true;
            CommandSender.getInstance().send(new SendResponse() {
                // The send result is ignored. The overlay is activated whatever the device
                // answers.
                @Override
                public void onResponse(Integer result) {
                }
            });
            if (lockOverlay != null) {
                lockOverlay.setActive(true);
            }
        } else if (v == infoButton) {
            ControlStateManager.getInstance().setState(2);
        } else if (v == gimbalButton) {
            ControlStateManager.getInstance().setState(2);
            if (verticalSeekBar.getVisibility() != View.VISIBLE) {
                verticalSeekBar.setVisibility(View.VISIBLE);
                gimbalCloseButton.setVisibility(View.VISIBLE);
                gimbalButton.setVisibility(View.INVISIBLE);
            }
        } else if (v == gimbalCloseButton) {
            ControlStateManager.getInstance().setState(2);
            gimbalCloseButton.setVisibility(View.GONE);
            verticalSeekBar.setVisibility(View.GONE);
            gimbalButton.setVisibility(View.VISIBLE);
        } else if (v == menuButton) {
            ControlStateManager.getInstance().setState(2);
            gpsInfoLayout.setVisibility(View.GONE);
            if (avatarImage.getVisibility() == View.VISIBLE) {
                avatarImage.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top));
                avatarImage.setVisibility(View.GONE);
            } else {
                avatarImage.setSelectState(selectedIndex);
                avatarImage.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top));
                avatarImage.setVisibility(View.VISIBLE);
            }
        } else if (v == cameraToggle) {
            ControlStateManager.getInstance().setState(2);
            // Hiding posts 0x0a11 after 10 ms, replacing any pending one. Showing posts it after 4
            // s without removing an earlier pending 0x0a11.
            if (((MainActivity) getActivity()).showTopBar) {
                ((MainActivity) getActivity()).showTopBar = false;
                cameraToggle.setSelected(false);
                messageHandler.removeMessages(0x0a11);
                messageHandler.sendEmptyMessageDelayed(0x0a11, 10);
            } else {
                ((MainActivity) getActivity()).showTopBar = true;
                cameraToggle.setSelected(true);
                messageHandler.sendEmptyMessageDelayed(0x0a11, 4000);
            }
        } else if (v == flyButton) {
            if (CameraController.getInstance().isConnected()) {
                ControlStateManager.getInstance().setState(2);
                // On extended devices, GPS mode must be on before take-off or landing is offered.
                if (!gpsMode && device.isExtended) {
                    ToastUtil.show(getString(R.string.gps_unlock_msg));
                    return;
                }
                // The dialog text is chosen from flying when it opens, but onConfirm reads flying
                // again at confirm time. Nothing here changes flying.
                TakeoffLandDialog dialog = new TakeoffLandDialog(getActivity(), new StopRecordingCallback() {
                    @Override
                    public void onConfirm() {
                        if (!flying) {
                            flightController.takeOff();
                            if (!device.isExtended) {
                                // Non-extended devices show the icon of the next action: land
                                // after take-off, rise after landing.
                                flyButton.setImageResource(R.mipmap.btn_comland);
                            }
                        } else {
                            flightController.land();
                            if (!device.isExtended) {
                                flyButton.setImageResource(R.mipmap.btn_rising);
                            }
                        }
                        // 0x0a11 follows the command by 1 s, as in the calibration and status
                        // branches.
                        messageHandler.sendEmptyMessageDelayed(0x0a11, 1000);
                    }

                    @Override
                    public void onCancel() {
                        ControlStateManager.getInstance().setState(2);
                    }
                });
                if (!flying) {
                    dialog.setContent(R.string.take_off, R.string.takeoff_msg, R.string.takeoff_detail,
                            R.mipmap.btn_rising);
                } else {
                    dialog.setContent(R.string.con_land, R.string.land_msg, R.string.land_detail, R.mipmap.btn_comland);
                }
                dialog.show();
            }
        } else if (v == fileButton || v == fileIcon || v == folderButton) {
            ControlStateManager.getInstance().setState(2);
            if (((MainActivity) getActivity()).isMenuOpen()) {
                ((MainActivity) getActivity()).closeMenu();
            }
        } else if (v == recordToggle) {
            if (CameraController.getInstance().isConnected()) {
                ControlStateManager.getInstance().setState(2);
                NotifyDialog.NotifyDialogBuilder notifyDialogBuilder = new NotifyDialog.NotifyDialogBuilder(getActivity());
                notifyDialogBuilder.setTitle(R.string.btn_quit_text);
                notifyDialogBuilder.setMessage(R.string.stop_msg);
                notifyDialogBuilder.setNegativeButton(R.string.dialog_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                notifyDialogBuilder.setPositiveButton(R.string.dialog_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sent only after the positive confirmation. Cancel does nothing.
                        flightController.emergencyStop();

                        recordToggle.setSelected(true);
                        messageHandler.sendEmptyMessageDelayed(0x0a11, 1000);
                    }
                });
                BaseDialogFragment notifyDialog = notifyDialogBuilder.build();
                // Shown only when it is not already on screen and the fragment still has an
                // activity.
                if (!notifyDialog.isDialogShowing() && getActivity() != null) {
                    notifyDialog.show(getActivity().getSupportFragmentManager(), "Stop_Tips");
                }
            }
        } else if (v == touchView || v == backgroundImage) {
            // In switched screen mode, a tap on the background toggles the bars and the card
            // status together.
            if (screenModeSwitched) {
                barsShown = !barsShown;
                checkCardStatus(barsShown);
            }

            // The bars are restored only when neither they nor the control panel are visible. A
            // tap while either is shown changes no layout.
            if (topLayout.getVisibility() != View.VISIBLE && controlPanel.getVisibility() != View.VISIBLE) {
                controlPanel.setVisibility(View.INVISIBLE);
                topLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top));
                topLayout.setVisibility(View.VISIBLE);
                rightLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_enter));
                rightLayout.setVisibility(View.VISIBLE);
                leftLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_enter));
                leftLayout.setVisibility(View.VISIBLE);
                if (device.isExtended) {
                    bottomLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_enter));
                    bottomLayout.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                }
                setControlsVisible(manualVisible, true);
            }
            if (settingPanel.getVisibility() == View.VISIBLE) {
                settingPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_exit));
                settingPanel.setVisibility(View.GONE);
            }
        } else if (v == hideUiButton || v == exitPastimeButton) {
            ControlStateManager.getInstance().setState(2);
            avatarImage.setVisibility(View.GONE);
            // While recording, only the avatar is hidden and the panels stay as they are. The
            // early return also skips the auto-hide rescheduling.
            if (recordingActive) {
                return;
            }

            if (cameraPanelOpen) {
                toggleCameraPanel();
            }
            // Switches between the full-screen control panel and the normal bars. Entering the
            // panel forces screen mode 0 when connected.
            if (controlPanel.getVisibility() != View.VISIBLE) {
                controlPanel.setVisibility(View.VISIBLE);
                topLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top));
                topLayout.setVisibility(View.INVISIBLE);
                rightLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_exit));
                rightLayout.setVisibility(View.INVISIBLE);
                leftLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_exit));
                leftLayout.setVisibility(View.INVISIBLE);
                if (device.isExtended) {
                    bottomLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_exit));
                    bottomLayout.setVisibility(View.INVISIBLE);
                }
                // The bottom bar is always hidden here, but the restore paths show it again only
                // on extended devices.
                bottomBar.setVisibility(View.INVISIBLE);
                if (CameraController.getInstance().isConnected()) {
                    screenModeSwitched = false;
                    videoView.setScreenMode(0);
                }
            } else {
                controlPanel.setVisibility(View.INVISIBLE);
                topLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top));
                topLayout.setVisibility(View.VISIBLE);
                rightLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_enter));
                rightLayout.setVisibility(View.VISIBLE);
                leftLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_enter));
                leftLayout.setVisibility(View.VISIBLE);
                if (device.isExtended) {
                    bottomLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_enter));
                    bottomLayout.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                }
                refreshVideoLayout();
                // Leaving the control panel resets headless mode, the video filter and the music
                // mix, so the normal view starts plain.
                headlessMode = false;
                if (filterIndex != 0) {
                    filterIndex = 0;
                    videoView.setFilter(filterIndex);
                }
                if (musicPlaying) {
                    updateMusicSelection(false);
                }
            }
            setControlsVisible(manualVisible, true);
        } else if (v == followButton) {
            ControlStateManager.getInstance().setState(2);
            mapView.setFollowMode(true);
            // The position is stored as an int of degrees × 1e7, truncated toward zero. For
            // example, 22.5431234 becomes 225431234, and ±180 × 1e7 still fits in an int.
            if (droneLatitude != 0.0 && droneLongitude != 0.0) {
                PrefsUtil.put(getContext(), "drone_latitude", (int) (droneLatitude * 10000000));
                PrefsUtil.put(getContext(), "drone_longitude", (int) (droneLongitude * 10000000));
            }
        } else if (v == locateSelfButton) {
            ControlStateManager.getInstance().setState(2);
            mapView.showSelfLocation(true);
        } else if (v == previewImage) {
            ControlStateManager.getInstance().setState(2);
            messageHandler.removeMessages(0x0a22);
            mapView.clearRoute();
            mapView.reset();
        } else if (v == cancelTaskButton) {
            ControlStateManager.getInstance().setState(2);
            flightController.cancelTask();
        } else if (v == focusIcon) {
            ControlStateManager.getInstance().setState(2);
            if (!isStreamActive()) {
                ToastUtil.show(R.string.please_connect_device_to_use);
                return;
            }
            int mode = flightController.flightMode;
            // In flight mode 1 or 2 this button only cancels the task. It never starts a new one.
            if (mode == 1 || mode == 2) {
                flightController.cancelTask();
                return;
            } else if (mapView.isPlanning || mapView.isRecordingRoute) {
                if (mapView.waypoints.size() > 0) {
                    // The count is set before the points and the run flag, so it matches what
                    // follows.
                    flightController.setWaypointCount(mapView.waypoints.size());
                    // A loop route sends only the first waypoint, with its own paramC and index 0.
                    // Otherwise every waypoint is sent with type 2 and its list index.
                    if (((MainActivity) getActivity()).routeConfig.loopRoute) {
                        VideoSettings wp = mapView.waypoints.get(0);
                        ScreenUtil.GeoPoint wgs = mapView.convertToWgs84(wp.latitude, wp.longitude);
                        // coordinates are sent as degrees * 1e7
                        int latitude = (int) (wgs.getLatitude() * 10000000);
                        int longitude = (int) (wgs.getLongitude() * 10000000);
                        flightController.buildJoystickPacket(latitude, longitude, wp.getHeading(), wp.getSpeed(),
                                wp.paramC, 0);
                    } else {
                        for (int i = 0; i < mapView.waypoints.size(); i++) {
                            VideoSettings wp = mapView.waypoints.get(i);
                            ScreenUtil.GeoPoint wgs = mapView.convertToWgs84(wp.latitude, wp.longitude);
                            int latitude = (int) (wgs.getLatitude() * 10000000);
                            int longitude = (int) (wgs.getLongitude() * 10000000);
                            flightController.buildJoystickPacket(latitude, longitude, wp.getHeading(), wp.getSpeed(),
                                    2, i);
                        }
                    }
                    flightController.setWaypointRunFlag(true);
                } else {
                    ToastUtil.show(getString(R.string.no_data_tip));
                }
            } else if (mapView.hasSelfPosition) {
                // With a target, it circles the target's parameters around the phone's own
                // position. Without one, it uses 10, 5 and 1 around the current map position.
                if (mapView.currentTarget != null) {
                    ScreenUtil.GeoPoint sg = mapView.getSelfWGS84();
                    int latitude = (int) (sg.getLatitude() * 10000000);
                    int longitude = (int) (sg.getLongitude() * 10000000);
                    VideoSettings params = mapView.currentTarget;
                    flightController.buildTrimPacket(params.paramA, params.paramB,
                            params.paramC, latitude, longitude, 0);
                } else {
                    ScreenUtil.GeoPoint sg = mapView.getCurrentWGS84();
                    int latitude = (int) (sg.getLatitude() * 10000000);
                    int longitude = (int) (sg.getLongitude() * 10000000);
                    flightController.buildTrimPacket(10, 5, 1, latitude, longitude, 0);
                }
                flightController.setSurroundFlag(true);
            } else {
                ToastUtil.show(getString(R.string.no_data_tip));
            }
        } else if (v == mapTrackButton) {
            ControlStateManager.getInstance().setState(2);
            // Zero coordinates mean no drone fix, so tracking cannot start.
            if (droneLatitude != 0 && droneLongitude != 0) {
                // The same button toggles tracking. A running route is cleared, otherwise tracking
                // starts and 0x0a22 is armed 10 s later.
                if (mapView.isRouteRunning()) {
                    messageHandler.removeMessages(0x0a22);
                    mapView.clearRoute();
                    mapView.reset();
                } else {
                    if (!cameraPanelOpen) {
                        toggleCameraPanel();
                    }
                    mapView.reset();
                    mapView.moveTo(droneLatitude, droneLongitude);
                    messageHandler.removeMessages(0x0a22);
                    messageHandler.sendEmptyMessageDelayed(0x0a22, 10000);
                }

            } else {
                ToastUtil.show(getString(R.string.no_data_tip));
            }
        } else if (v == musicLibraryText) {
            ControlStateManager.getInstance().setState(2);
            // The request code 10086 is also used by the music button. Results for both arrive
            // under this code.
            MusicLibraryActivity.startForResult(this, 10086);
            getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        } else if (v == filterButton) {
            ControlStateManager.getInstance().setState(2);
            showFilterMenu();
        } else if (v == rightPanelButton) {
            ControlStateManager.getInstance().setState(2);
            gpsInfoLayout.setVisibility(View.GONE);
            avatarImage.setVisibility(View.GONE);
            settingPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_enter));
            settingPanel.setVisibility(View.VISIBLE);
        } else if (v == calibrateButton) {
            ControlStateManager.getInstance().setState(2);
            flightController.calibrate();
            messageHandler.sendEmptyMessageDelayed(0x0a11, 1000);
        } else if (v == panelTitleText || v == deviceNameText) {
            // Non-extended devices ignore the tap. The return skips both the state change and the
            // auto-hide rescheduling.
            if (!device.isExtended) {
                return;
            }
            ControlStateManager.getInstance().setState(2);
            toggleRightPanel();
            messageHandler.sendEmptyMessageDelayed(0x0a11, 1000);
        } else if (v == settingTitle) {
            ControlStateManager.getInstance().setState(2);
            settingPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_exit));
            settingPanel.setVisibility(View.GONE);
        } else if (v == emptyButton) {
            ControlStateManager.getInstance().setState(2);
        } else if (v == headlessButton) {
            ControlStateManager.getInstance().setState(2);
            if (playerUnsupported) {
                ToastUtil.show(R.string.player_not_support_dev);
                return;
            }
            headlessMode = !headlessMode;
            refreshVideoLayout();
        } else if (v == gpsLockButton) {
            // GPS mode cannot change while flying, and the tap is ignored silently.
            if (flying) {
                return;
            }
            ControlStateManager.getInstance().setState(2);
            // The flag is flipped first. GPS mode on clears status bit 5 and GPS mode off sets it.
            if (gpsMode = !gpsMode) {
                flightController.setStatusBit5(false);
            } else {
                flightController.setStatusBit5(true);
            }
            setLocked(gpsMode);
            messageHandler.sendEmptyMessageDelayed(0x0a11, 1000);
        } else if (v == cameraPanelButton) {
            toggleCameraPanel();
        } else if (v == offlineButton) {
            ControlStateManager.getInstance().setState(2);
            Intent intent = new Intent(getActivity(), OfflineActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        } else if (v == statusText) {
            ControlStateManager.getInstance().setState(2);
            flightController.sendStatusCommand();
            messageHandler.sendEmptyMessageDelayed(0x0a11, 1000);
        } else if (v == caliGyroButton) {
            ControlStateManager.getInstance().setState(2);
            if (!device.isExtended) {
                ToastUtil.show(R.string.curr_dev_not_support);
                return;
            }
            flightController.calibrateGyro();
            messageHandler.sendEmptyMessageDelayed(0x0a11, 1000);
        } else if (v == caliMagButton) {
            ControlStateManager.getInstance().setState(2);
            if (!device.isExtended) {
                ToastUtil.show(R.string.curr_dev_not_support);
                return;
            }
            // 0x0a11 is queued before the calibration starts, so it still fires if
            // startMagCalibration takes time.
            messageHandler.sendEmptyMessageDelayed(0x0a11, 1000);
            startMagCalibration();
        } else if (v == altitudeButton) {
            ControlStateManager.getInstance().setState(2);
            // The altitude and follow-mode pickers are mutually exclusive. Opening or closing one
            // always hides the other.
            if (radioGroupAltitude.getVisibility() == View.VISIBLE) {
                radioGroupAltitude.setVisibility(View.GONE);
            } else {
                radioGroupAltitude.setVisibility(View.VISIBLE);
            }
            followModeGroup.setVisibility(View.GONE);
        } else if (v == followModeButton) {
            ControlStateManager.getInstance().setState(2);
            if (!device.isExtended) {
                ToastUtil.show(R.string.curr_dev_not_support);
                return;
            }
            if (followModeGroup.getVisibility() == View.VISIBLE) {
                followModeGroup.setVisibility(View.GONE);
            } else {
                followModeGroup.setVisibility(View.VISIBLE);
            }
            radioGroupAltitude.setVisibility(View.GONE);
        } else if (v == textTipButton) {
            // The index picks which parameter the input edits: 2, 0 or 1 for these three views.
            inputParamValue(getString(R.string.input_content_tip), 2);
        } else if (v == inputTipButton) {
            inputParamValue(getString(R.string.input_content_tip), 0);
        } else if (v == statusLabel) {
            inputParamValue(getString(R.string.input_content_tip), 1);
        } else if (v == musicButton) {
            ControlStateManager.getInstance().setState(2);
            if (recordingActive) {
                return;
            }
            if (musicPlaying) {
                updateMusicSelection(false);
            } else {
                MusicLibraryActivity.startForResult(this, 10086);
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        }
        // Every click that reaches this point cancels the pending auto-hide. The 5 s auto-hide is
        // re-armed only while screen mode is switched and the bars are shown.
        messageHandler.removeMessages(0x0a10);
        if (screenModeSwitched && barsShown) {
            messageHandler.sendEmptyMessageDelayed(0x0a10, 5000);
        }
    }
}
