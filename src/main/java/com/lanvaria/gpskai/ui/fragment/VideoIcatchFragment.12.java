package com.lanvaria.gpskai.ui.fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import lib.common.ui.ViewHelper;
import com.lanvaria.core.camera.device.CameraDevice;
import com.lanvaria.core.camera.event.FwUpdateController;
import com.lanvaria.core.camera.icatch.CameraController;
import com.lanvaria.core.camera.icatch.CameraSession;
import com.lanvaria.core.config.HyProtocolHandler;
import com.lanvaria.core.control.MsgCallback;
import com.lanvaria.core.event.DeviceEventHub;
import com.lanvaria.core.storage.FileStore;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.Song;
import com.lanvaria.gpskai.bean.VideoSettings;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.adapter.PagerSettingAdapter;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.dialog.OptionDialog;
import com.lanvaria.gpskai.ui.widget.MultiRadioGroup;
import com.lanvaria.gpskai.ui.widget.RxMapView;
import com.lanvaria.gpskai.ui.widget.SwitchButton;
import com.lanvaria.gpskai.ui.widget.rxcontrol.ManualView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MotionView;
import com.lanvaria.gpskai.util.ControlStateManager;
import com.lanvaria.gpskai.util.FileShareUtil;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.ScreenUtil;
import com.lanvaria.gpskai.util.ToastUtil;
import com.lanvaria.gpskai.util.mix.MusicMixer;

import java.io.File;

/**
 * Fragment for camera preview and recording, stick channel output, GPS and flight status display,
 * and music-mix results; updates from other threads are posted through messageHandler.
 */
public class VideoIcatchFragment extends BaseFragment implements View.OnClickListener, DeviceEventHub.DeviceEventListener, MusicMixer.MixListener {
    CameraSession cameraControl;
    ImageView cardStatusView;
    RecyclerView fileRecyclerView;
    private CameraController cameraModeControl;
    ImageView recordButton;
    private TextView emptyHintText;
    private TextView infoText;
    private SeekBar zoomSeek;
    private boolean isPanelVisible;
    RxMapView mapView;
    private int previewMode;
    private ManualView manualView;
    private MotionView motionView;
    private RadioGroup modeRadioGroup;
    private RadioGroup filterRadioGroup;
    private MultiRadioGroup multiRadioGroup;
    ImageView gallerySwitchView;
    private MultiRadioGroup settingRadioGroup;
    ImageView flyView;
    ImageView gpsSignalView;
    private boolean motionModeActive;
    private RadioButton autoLightRadio;
    private RadioButton radioButton;
    private RadioButton settingRadio;
    ImageView musicButton;
    private boolean flying;
    private FileStore fileStore;
    private RadioButton optionRadio;
    private boolean autoRotate;
    private boolean isConnected;
    private SeekBar countdownBar;
    private TextView mixProgressText;
    TextView countdownLabel;
    private TextView gpsModeText;
    private boolean codecEnabled;
    TextView countdownValue;
    private View rootView;
    private TextView downText;
    private boolean isActive;
    private RecordCountdownTimer progressTimer;
    private HyProtocolHandler droneController;
    private boolean gpsLocked;
    Song currentSong;
    private boolean isLandscape;
    private boolean initialized;
    private TextView altitudeText;
    private TextView distanceText;
    String currentFilePath;
    boolean captureRequested;
    private ViewPager viewPager;
    private TextView heightText;
    private PagerTabStrip pagerTabStrip;
    private View overlayView;
    private TextView musicLibraryView;
    private OptionDialog panoramaDialog;
    private PagerSettingAdapter pagerAdapter;
    private SwitchButton rockerOpenSwitch;
    private SwitchButton bizhangSwitch;
    private boolean isRecording;
    private SwitchButton saveSdSwitch;
    private FwUpdateController cameraEventRegistrar;
    private CameraDevice cameraConnection;
    private SwitchButton previewSwitch;
    private LinearLayout controlBar;
    private int mode = 1;
    private int taskIndex = -1;
    public int countdownDuration;
    boolean hasMusic;
    int pageSelected;
    int panoramaHeight;
    private boolean hasInitSurface;
    private boolean isSoundOn;
    private int bitrateIndex;

    public void onCaptureClick() {
        // Does nothing unless a camera connection exists and reports connected.
        if (this.cameraConnection == null) {
            return;
        }

        if (!this.cameraConnection.isConnected()) {
            return;
        }
        // bitrateIndex doubles as the capture state: 3 starts a recording and moves to 4, 4 stops
        // it and moves back to 3, and 1 moves to 2 before a photo is taken.
        if (this.bitrateIndex == 3) {
            if (this.cameraControl == null) {
                return;
            }
            if (!this.cameraControl.hasSdCard()) {
                ToastUtil.show(getString(R.string.dialog_card_not_exist));
                return;
            } else if (this.cameraControl.getFreeSpace() <= 0) {
                ToastUtil.show(getString(R.string.dialog_card_full));
                return;
            } else {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Recording starts 50 ms after the tap; an interrupt is only printed,
                            // and the start is still attempted.
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The state changes only when the camera call returns true, so a failed
                        // start leaves it at 3 and the next tap tries again.
                        if (VideoIcatchFragment.this.cameraModeControl.startVideoRecord()) {
                            VideoIcatchFragment.this.bitrateIndex = 4;
                        }
                    }
                }).start();
            }
        } else if (this.bitrateIndex == 4) {
            new Thread(new Runnable() {
                public void run() {
                    // Stopping needs no card checks; on a false return the state stays 4.
                    if (VideoIcatchFragment.this.cameraModeControl.stopVideoRecord()) {
                        VideoIcatchFragment.this.bitrateIndex = 3;
                    }
                }
            }).start();
        } else if (this.bitrateIndex == 1) {
            if (this.cameraControl == null) {
                return;
            }
            if (!this.cameraControl.hasSdCard()) {
                ToastUtil.show(getString(R.string.dialog_card_not_exist));
                return;
            }
            if (this.cameraControl.getFreeSpace() <= 0) {
                ToastUtil.show(getString(R.string.dialog_card_full));
                return;
            }
            this.bitrateIndex = 2;
            takePhoto();

        }
        // Reached by every path that does not return early, including states the branches above do
        // not handle.
        Logger.debug(logTag, "end processing for responsing captureBtn clicking");
    }

    public void releaseCamera() {
        stopVideoRecord();
        stopStream();
        this.isRecording = false;
        // fileStore is nulled after release, so a second call skips it.
        if (this.fileStore != null) {
            this.fileStore.release();
            this.fileStore = null;
        }
        resetCameraState();
    }

    public void bindProtocolHandler() {
        this.droneController = ((MainActivity) getActivity()).protocolHandler;
    }

    public void sendPreviewMode(int previewMode) {
        Message msg = new Message();
        msg.what = 2583;
        msg.arg1 = previewMode;
        this.messageHandler.sendMessage(msg);
    }

    private void cancelCountdown() {
        // Does nothing without a running timer; nulling it makes repeat calls harmless.
        if (this.progressTimer != null) {
            this.countdownBar.setVisibility(View.GONE);
            this.countdownLabel.setVisibility(View.GONE);
            this.countdownValue.setVisibility(View.GONE);
            this.progressTimer.cancel();
            this.progressTimer = null;
        }
    }

    private void showPanoramaDialog(int index) {
        // A second request after a capture option has been chosen does not reopen the dialog; it
        // resets playback and deletes the pano files instead.
        if (this.captureRequested) {
            resetPlaybackState();
            deletePanoFiles();
            return;
        }
        // The dialog is built once and reused, so its listener keeps this fragment for as long as
        // the dialog exists.
        if (this.panoramaDialog == null) {
            this.panoramaDialog = new OptionDialog(getActivity(), new OptionDialog.OnOptionSelectedListener() {
                public void onOptionSelected(int dialog, int which) {
                    // State 2 is cleared for every option, including the ones that change nothing
                    // else.
                    ControlStateManager.getInstance().clearState(2);
                    if (dialog == 0 || dialog == 1) {
                        VideoIcatchFragment.this.fileRecyclerView.setVisibility(View.VISIBLE);
                        VideoIcatchFragment.this.emptyHintText.setVisibility(View.VISIBLE);
                        VideoIcatchFragment.this.emptyHintText.setText(R.string.pano_msg_2);
                        VideoIcatchFragment.this.pageSelected = 0;
                        VideoIcatchFragment.this.panoramaHeight = 1;
                        VideoIcatchFragment.this.captureRequested = true;
                        ToastUtil.show(VideoIcatchFragment.this.getString(R.string.pano_msg_0));
                    } else if (dialog == 2) {
                        VideoIcatchFragment.this.pageSelected = 0;
                        VideoIcatchFragment.this.panoramaHeight = 2;
                    } else if (dialog == 3) {
                        VideoIcatchFragment.this.pageSelected = 2;
                        VideoIcatchFragment.this.panoramaHeight = 1;
                    }
                }
            }, -1);
        }
        // The checked index is cleared on every show, so the dialog never preselects an earlier
        // choice.
        this.panoramaDialog.setCheckedIndex(-1);
        this.panoramaDialog.showOptions(index, getString(R.string.text_panorama_0), getString(R.string.text_panorama_1), getString(R.string.text_panorama_2), getString(R.string.text_panorama_3));
    }

    public void bindMotionCallback() {
        this.motionView.init();
        this.motionView.setMsgCallback(new MsgCallback() {
            // Reset puts all four channels at the 128 midpoint.
            public void onReset(Message msg) {
                VideoIcatchFragment.this.droneController.setChannel1(128);
                VideoIcatchFragment.this.droneController.setChannel2(128);
                VideoIcatchFragment.this.droneController.setChannel4(128);
                VideoIcatchFragment.this.droneController.setChannel3(128);
            }

            public void onMessage(Message msg) {
                // Once enableRockerMode sets motionModeActive, this callback stops forwarding
                // motion input, and only the rocker callback drives the channels.
                if (!VideoIcatchFragment.this.motionModeActive && msg.what == 131077) {
                    Bundle flightData = msg.getData();
                    int c1 = flightData.getInt("Channel1");
                    int c2 = flightData.getInt("Channel2");
                    flightData.getInt("degreeCurrent");
                    flightData.getBoolean("step");
                    if (VideoIcatchFragment.this.mode == 1) {
                        // In mode 1 the forward/back value is flipped within 0–255 (200 becomes
                        // 55); the rudder point below flips it back, so the drawn point always
                        // uses the raw stick value.
                        c2 = 255 - c2;
                    } else {
                        int currentMode = VideoIcatchFragment.this.mode;
                    }
                    // Channels are sent only while the manual view reports motion state; the
                    // rudder side decides which on-screen point mirrors the input.
                    if (VideoIcatchFragment.this.manualView.getMotionState()) {
                        if (VideoIcatchFragment.this.manualView.isLeftRudder()) {
                            VideoIcatchFragment.this.droneController.setChannel1(c1);
                            // While the panel is visible, channel2 values above 128, the midpoint
                            // of the 0–255 range, are not forwarded; values at or below 128 still
                            // go through.
                            if (!VideoIcatchFragment.this.isPanelVisible || c2 <= 128) {
                                VideoIcatchFragment.this.droneController.setChannel2(c2);
                            }
                            VideoIcatchFragment.this.manualView.setLeftRudderPoint(new Point(c1, 255 - c2));
                            return;
                        }
                        VideoIcatchFragment.this.droneController.setChannel1(c1);
                        if (!VideoIcatchFragment.this.isPanelVisible || c2 <= 128) {
                            VideoIcatchFragment.this.droneController.setChannel2(c2);
                        }
                        VideoIcatchFragment.this.manualView.setRightRudderPoint(new Point(c1, 255 - c2));
                    }
                }
            }
        });
    }

    public void sendCameraMode(int cameraMode) {
        Message msg = new Message();
        // Camera mode and camera option share message 2580 and differ only by arg1, 1 for mode and
        // 2 for option.
        msg.what = 2580;
        msg.arg1 = 1;
        msg.arg2 = cameraMode;
        this.messageHandler.sendMessage(msg);
    }

    public void sendZoomMessage(int value) {
        Message msg = new Message();
        msg.what = 2581;
        msg.arg1 = value;
        this.messageHandler.sendMessage(msg);
    }

    public void startIcatchPreview() {
        Logger.info(logTag, "IcatchTest startIcatchPreview");
        new Thread(new Runnable() {
            public void run() {
                // The session is set up and the stream started in this order on one background
                // thread, off the caller's thread.
                VideoIcatchFragment.this.initIcatchSession();
                VideoIcatchFragment.this.startPreviewStream();
            }
        }).start();
    }

    public void applyWaypoint(int index) {
        // An index past the last marker sends no waypoint, but waypoint-ready is still set.
        if (index < this.mapView.markers.size()) {
            VideoSettings marker = this.mapView.markers.get(index);
            ScreenUtil.GeoPoint position = this.mapView.convertCoordinate(marker.latitude, marker.longitude);
            // coordinates are sent as degrees scaled by 1e7
            int i = (int) (position.getLatitude() * 1E07);
            // The int cast truncates toward zero; 180 degrees gives 1800000000, which is still
            // below Integer.MAX_VALUE.
            int i2 = (int) (position.getLongitude() * 1E07);
            this.droneController.sendWaypoint(i, i2, marker.getAltitude(), marker.getSpeed(), marker.hoverTime, index);
        }
        this.droneController.setWaypointReady(true);
    }

    public void enableRockerMode() {
        this.motionModeActive = true;
        this.motionView.setVisibility(View.GONE);
        // The right stick starts at 128,128, the midpoint of both axes.
        this.manualView.setRightRudderPoint(new Point(128, 128));
        this.manualView.setRight(MainApplication.getInstance().getRightMode());
        this.manualView.setSpeed(2);
        this.manualView.setRockerMode(true);
        this.manualView.setMsgCallback(new MsgCallback() {
            public void onReset(Message msg) {
                VideoIcatchFragment.this.droneController.setChannel1(128);
                VideoIcatchFragment.this.droneController.setChannel2(128);
                VideoIcatchFragment.this.droneController.setChannel4(128);
                VideoIcatchFragment.this.droneController.setChannel3(128);
            }

            public void onMessage(Message msg) {
                if (msg.what == 131078) {
                    Bundle data = msg.getData();
                    if (VideoIcatchFragment.this.manualView.getVisibility() == View.VISIBLE) {
                        VideoIcatchFragment.this.droneController.setChannel1(data.getInt("Channel1"));
                        int channel2 = data.getInt("Channel2");
                        // The same channel2 limit as the motion path applies here, and channels 3
                        // and 4 are forwarded as they are.
                        if (!VideoIcatchFragment.this.isPanelVisible || channel2 <= 128) {
                            VideoIcatchFragment.this.droneController.setChannel2(data.getInt("Channel2"));
                        }
                        VideoIcatchFragment.this.droneController.setChannel4(data.getInt("Channel4"));
                        VideoIcatchFragment.this.droneController.setChannel3(data.getInt("Channel3"));
                    }
                }
            }
        });
    }

    private void disableMotionControl() {
        // Listeners are removed only while isSoundOn is true; clearing it afterwards makes later
        // calls do nothing.
        if (this.cameraEventRegistrar != null && isSoundOn) {
            this.cameraEventRegistrar.removeEventListener(17);
            this.cameraEventRegistrar.removeEventListener(36);
            this.cameraEventRegistrar.removeEventListener(34);
            this.cameraEventRegistrar.removeEventListener(33);
            this.cameraEventRegistrar.removeEventListener(82);
            this.cameraEventRegistrar.removeEventListener(35);
            this.cameraEventRegistrar.removeEventListener(1);
            this.cameraEventRegistrar.removeEventListener(74);
            this.cameraEventRegistrar.removeEventListener(81);
            this.cameraEventRegistrar.removeCustomEventListener(20481);
            this.cameraEventRegistrar.removeCustomEventListener(14081);
            this.cameraEventRegistrar.removeEventListener(103);
            isSoundOn = false;
        }
    }

    private void initMapView(Bundle bundle) {
        this.mapView = (RxMapView) this.rootView.findViewById(R.id.rxmap);
        this.mapView.init(bundle, new RxMapView.OnMapEventListener() {
            @Override
            public boolean onMarkerClick(int index) {
                VideoIcatchFragment fragment = VideoIcatchFragment.this;
                // In display mode 6 marker clicks are consumed without toggling the bar or
                // selecting the marker.
                if (fragment.baseActivity.displayMode == 6) {
                    return true;
                }
                if (fragment.controlBar.getVisibility() != View.VISIBLE) {
                    VideoIcatchFragment.this.controlBar.setVisibility(View.VISIBLE);
                } else {
                    VideoIcatchFragment.this.controlBar.setVisibility(View.GONE);
                }
                VideoIcatchFragment.this.selectMarker(index);
                return true;
            }

            @Override
            public boolean onMapClick() {
                // Returns false only when this click hid the control bar.
                if (VideoIcatchFragment.this.controlBar.getVisibility() == View.VISIBLE) {
                    VideoIcatchFragment.this.controlBar.setVisibility(View.GONE);
                    return false;
                }
                return true;
            }

            @Override
            public boolean onMapLongClick(double latitude, double longitude) {
                return false;
            }

            @Override
            public boolean onSearch(String keyword) {
                return false;
            }
        });
    }

    public void updateGpsSignalIcon(final boolean isFine) {
        this.messageHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isFine) {
                    VideoIcatchFragment.this.gpsSignalView.setImageResource(R.mipmap.bg_weixing_fine);
                } else {
                    VideoIcatchFragment.this.gpsSignalView.setImageResource(R.mipmap.bg_weixing);
                }
            }
        });
    }

    private void changeCameraMode(final int previewMode, final int ichVideoPreviewMode) {
        Logger.info(logTag, "start changeCameraMode ichVideoPreviewMode=" + ichVideoPreviewMode);
        Logger.info(logTag, "start changeCameraMode previewMode=" + previewMode + "  hasInitSurface=" + this.hasInitSurface);
        // The previewMode field takes the camera preview mode, while bitrateIndex gets the
        // previewMode argument only after the background thread has switched modes and restarted
        // the stream.
        this.previewMode = ichVideoPreviewMode;
        new Thread(new Runnable() {
            @Override
            public void run() {
                VideoIcatchFragment.this.cameraModeControl.changePreviewMode(ichVideoPreviewMode);
                VideoIcatchFragment.this.startPreviewStream();
                // This is set even if changePreviewMode or startPreviewStream fails.
                VideoIcatchFragment.this.bitrateIndex = previewMode;
            }
        }).start();

    }

    public void disconnectCamera() {
        Logger.info(logTag, "IcatchTest disconnectIcatchVideo");
        // The switch is unchecked and message 2585 is queued before the camera is released, closed
        // and its preview shut down.
        this.previewSwitch.setChecked(false);
        Message msg = new Message();
        msg.what = 2585;
        msg.arg1 = 2;
        this.messageHandler.sendMessage(msg);
        releaseCamera();
        closePreview();
        closeCamera();

    }

    public void checkCardState() {
        if (this.cameraControl != null) {
            onSdCardStateChanged(this.cameraControl.hasSdCard());
        }
    }

    public void onGpsStateChanged(final int state) {
        this.messageHandler.post(new Runnable() {
            public void run() {
                // States 1 and 2 set gpsLocked to true; any other state sets it to false.
                VideoIcatchFragment.this.setLockIcon(state == 1 || state == 2);
                if (state == 0) {
                    VideoIcatchFragment.this.flyView.setImageResource(R.mipmap.btn_rising);
                    VideoIcatchFragment.this.flying = false;
                    ViewHelper.showToast(R.string.gps_lock);
                } else if (state == 1) {
                    VideoIcatchFragment.this.flying = false;
                    ViewHelper.showToast(R.string.gps_unlock);
                } else if (state == 2) {
                    VideoIcatchFragment.this.flyView.setImageResource(R.mipmap.btn_comland);
                    VideoIcatchFragment.this.flying = true;
                }
            }
        });
    }

    private void setLockIcon(boolean isLocked) {
        if (isLocked) {
            this.gallerySwitchView.setImageResource(R.mipmap.btn_unlock);
        } else {
            this.gallerySwitchView.setImageResource(R.mipmap.btn_lock);
        }
        this.gpsLocked = isLocked;
    }

    public void onGpsModeChanged(final int state) {
        this.messageHandler.post(new Runnable() {
            public void run() {
                // States 0, 3 and 4 write downText, states 1 and 2 write gpsModeText, and other
                // values change nothing.
                if (state == 0) {
                    VideoIcatchFragment.this.downText.setText(R.string.gps_notfine_mode);
                } else if (state == 1) {
                    VideoIcatchFragment.this.gpsModeText.setText(R.string.gps_gps_mode);
                    if (VideoIcatchFragment.this.droneController.getFlightStatus().gpsFine) {
                        VideoIcatchFragment.this.gpsSignalView.setImageResource(R.mipmap.bg_weixing_fine);
                    } else {
                        VideoIcatchFragment.this.gpsSignalView.setImageResource(R.mipmap.bg_weixing);
                    }
                } else if (state == 2) {
                    VideoIcatchFragment.this.gpsModeText.setText(R.string.althold);
                    VideoIcatchFragment.this.gpsSignalView.setImageResource(R.mipmap.btn_fisheye_gps);
                } else if (state == 3) {
                    VideoIcatchFragment.this.downText.setText(R.string.gps_posture);
                } else if (state == 4) {
                    VideoIcatchFragment.this.downText.setText(R.string.gps_height_mode);
                }
            }
        });
    }

    public void sendCameraOption(int cameraOption) {
        Message msg = new Message();
        msg.what = 2580;
        msg.arg1 = 2;
        msg.arg2 = cameraOption;
        this.messageHandler.sendMessage(msg);
    }

    private void refreshActivityView(boolean show) {
        this.baseActivity.refreshStatus();
    }

    @Override
    public void onSuccess2(String tempPath, String filePath) {
        messageHandler.post(new Runnable() {
            public void run() {
                VideoIcatchFragment.this.mixProgressText.setVisibility(View.GONE);
            }
        });
        File fileSuccess = new File(filePath);
        if (tempPath != null) {
            new File(tempPath).isFile();
        }
        // The share starts on the calling thread, while hiding the progress text is posted to the
        // handler and may happen later.
        FileShareUtil.shareFile(getActivity().getApplicationContext(), fileSuccess, "video/mp4");
    }

    public boolean isRecordSelected() {
        return this.recordButton.isSelected();
    }

    private void setMusicSelected(boolean isSelect) {
        // Selecting or clearing music is ignored while recording, so the countdown length cannot
        // change mid-recording.
        if (!this.isRecording) {
            if (isSelect) {
                Song currentSong = this.currentSong;
                if (currentSong == null) {
                    return;
                }
                this.hasMusic = true;
                this.countdownDuration = this.currentSong.duration;
                // Long songs are trimmed for the countdown: 180000 becomes 165000, while 100000 is
                // kept as it is.
                if (this.countdownDuration > 100000) {
                    this.countdownDuration -= 15000;
                }
                TextView textView = this.musicLibraryView;
                String str = "";
                if (!TextUtils.isEmpty(this.currentSong.title)) {
                    str = this.currentSong.title;
                }
                textView.setText(str);
                this.musicButton.setImageResource(R.mipmap.ic_cancle_et_x);
            } else {
                this.hasMusic = false;
                this.musicLibraryView.setText(R.string.select_music);
                this.countdownDuration = 0;
                this.musicButton.setImageResource(R.mipmap.music_select);
            }
        }
    }

    public void onFlightTaskChanged(final int task) {
        this.messageHandler.post(new Runnable() {
            @Override
            public void run() {
                // taskIndex is reset first, so only tasks 2, 3 and 4 leave it set, to 0, 1 and 2
                // in turn.
                VideoIcatchFragment.this.taskIndex = -1;
                if (task == 0) {
                    if (VideoIcatchFragment.this.droneController.getFlightStatus().flightMode == 1) {
                        VideoIcatchFragment.this.gpsModeText.setText(R.string.gps_gps_mode);
                    } else if (VideoIcatchFragment.this.droneController.getFlightStatus().flightMode == 2) {
                        VideoIcatchFragment.this.gpsModeText.setText(R.string.althold);
                    } else {
                        VideoIcatchFragment.this.gpsModeText.setText(R.string.gps_control);
                    }
                    // missionMode is 0 for tasks 0, 1 and 5, 3 for task 2, 1 for task 3 and 2 for
                    // task 4; other values change only taskIndex.
                    VideoIcatchFragment.this.droneController.missionMode = 0;
                } else if (task == 1) {
                    VideoIcatchFragment.this.gpsModeText.setText(R.string.gps_return);
                    VideoIcatchFragment.this.droneController.missionMode = 0;
                } else if (task == 2) {
                    VideoIcatchFragment.this.gpsModeText.setText(R.string.gps_follow);
                    ControlStateManager.getInstance().setState(12);
                    VideoIcatchFragment.this.droneController.missionMode = 3;
                    VideoIcatchFragment.this.taskIndex = 0;
                } else if (task == 3) {
                    VideoIcatchFragment.this.gpsModeText.setText(R.string.gps_surround);
                    VideoIcatchFragment.this.droneController.missionMode = 1;
                    VideoIcatchFragment.this.taskIndex = 1;
                } else if (task == 4) {
                    VideoIcatchFragment.this.gpsModeText.setText(R.string.gps_waypoint);
                    VideoIcatchFragment.this.droneController.missionMode = 2;
                    VideoIcatchFragment.this.taskIndex = 2;
                } else if (task == 5) {
                    VideoIcatchFragment.this.gpsModeText.setText(R.string.gps_cruise);
                    VideoIcatchFragment.this.droneController.missionMode = 0;
                }
            }
        });
    }

    @Override
    public void onFailure() {
        messageHandler.post(new Runnable() {
            public void run() {
                VideoIcatchFragment.this.mixProgressText.setVisibility(View.GONE);
            }
        });
        // currentFilePath must be set before a mix fails, because new File(null) throws
        // NullPointerException.
        FileShareUtil.shareFile(baseActivity.getApplicationContext(), new File(currentFilePath), "video/mp4");
    }

    public void onSdCardStateChanged(final boolean isOnline) {
        this.messageHandler.post(new Runnable() {
            public void run() {
                if (isOnline) {
                    Logger.info(VideoIcatchFragment.this.logTag, "TF state online ");
                    // A card coming online first releases the camera and then marks it connected;
                    // the SD switch below always mirrors isConnected.
                    VideoIcatchFragment.this.releaseCamera();
                    VideoIcatchFragment.this.isConnected = true;
                    VideoIcatchFragment.this.cardStatusView.setImageResource(R.mipmap.btn_sdcard_pre);
                } else {
                    VideoIcatchFragment.this.isConnected = false;
                    VideoIcatchFragment.this.cardStatusView.setImageResource(R.mipmap.btn_sdcard);
                }
                VideoIcatchFragment.this.saveSdSwitch.setChecked(VideoIcatchFragment.this.isConnected);
            }
        });
    }
}
