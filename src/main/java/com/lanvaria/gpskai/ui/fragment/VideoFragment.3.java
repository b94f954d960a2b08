package com.lanvaria.gpskai.ui.fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.projection.OnSendStateListener;
import com.lanvaria.core.cmd.callback.CmdCallback;
import com.lanvaria.core.config.BaseProtocol;
import com.lanvaria.core.control.OnControlClickListener;
import com.lanvaria.core.event.DeviceEventHub;
import com.lanvaria.core.link.LinkManager;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.FlightData;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.adapter.PagerSettingAdapter;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.dialog.NotifyDialog;
import com.lanvaria.gpskai.ui.widget.CircleImageView;
import com.lanvaria.gpskai.ui.widget.ControlPadView;
import com.lanvaria.gpskai.ui.widget.FrameProcessor;
import com.lanvaria.gpskai.ui.widget.GestureListenerView;
import com.lanvaria.gpskai.ui.widget.OverlayView;
import com.lanvaria.gpskai.ui.widget.RectView;
import com.lanvaria.gpskai.ui.widget.RxMapView;
import com.lanvaria.gpskai.ui.widget.SwitchButton;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MicroTrimView;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.CameraController;
import com.lanvaria.gpskai.util.ControlStateManager;
import com.lanvaria.gpskai.util.HandlerUtils;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.PrefsUtil;
import com.lanvaria.gpskai.util.ToastUtil;
import com.lanvaria.gpskai.util.mix.MusicMixer;
import java.util.ArrayList;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoFragment extends BaseFragment implements View.OnClickListener,
		OnSendStateListener, DeviceEventHub.DeviceEventListener,
		CmdCallback<CmdInfo>, MusicMixer.MixListener {
	private RelativeLayout bottomBar;
	private SeekBar speedSeekBar;
	private SeekBar heightSeekBar;
	private LinearLayout topLayout;
	private LinearLayout rightLayout;
	private SeekBar distanceSeekBar;
	private LinearLayout leftLayout;
	private RadioGroup settingGroup;
	private boolean bizhangEnabled;
	RxMapView mapView;
	private boolean recordingActive;
	private RadioGroup cameraGroup;
	private View controlPanel;
	boolean isFrontCamera;
	private RadioGroup modeGroup;
	private RectView rectOverlay;
	private IjkVideoView videoView;
	private ImageButton playButton;
	private RadioButton fpvRadio;
	private ProgressBar loadingBar;
	private boolean screenModeSwitched;
	private RadioButton photoMode3Button;
	private boolean viewCreated;
	private NotifyDialog errorDialog;
	private RadioButton photoMode0Button;
	private RadioButton finishRecording;
	private boolean cameraPanelShown;
	private boolean streamReady;
	private BaseProtocol flightController;// 控制器
	private RadioButton firstRadio;
	private boolean controlStateLinked;
	private TextView statusText;
	private LinkManager linkManager;
	private ViewPager viewPager;
	private ArrayList<String> pageTitles;
	private View rootView2;
	private boolean rtspMode;
	private PagerSettingAdapter settingAdapter;
	private ImageView previewImage;
	private boolean cameraSwitchFailed;
	private SwitchButton switchButton;
	private CircleImageView avatarImage;
	private boolean isSwitchCamera;
	GestureListenerView audioStream;
	ControlPadView controlPadView;
	private SwitchButton bizhangSwitch;
	FrameProcessor countdownHelper;
	private LinearLayout bottomLayout;
	private int currentMode = 1;
	private int selectedIndex = -1;
	private int bitrateLevel = 2;
	double lastPosZ = 0.0;
	double lastPosX = 0.0;
	double lastPosY = 0.0;

	private final IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(IMediaPlayer iMediaPlayer, int framework_err, int impl_err) {
			Logger.log(tag, "Error: " + "framework_err=" + framework_err + ",impl_err=" + impl_err);
			dismissLoading();
			loadingBar.setVisibility(View.GONE);
			// This error code only logs and hides the progress indicators; no dialog is shown for
			// it. Returning true marks the error as handled, so the player does not go on to
			// report completion.
			if (framework_err == -10000) {
				return true;
			}
			NotifyDialog.NotifyDialogBuilder builder = new NotifyDialog.NotifyDialogBuilder(getActivity());
			builder.setTitle(R.string.dialog_tips);
			builder.setMessage(R.string.fail_to_play);
			builder.setPositiveButton(R.string.dialog_ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != getActivity()) {
						getActivity().onBackPressed();
					}
				}
			});
			errorDialog = builder.build();
			// The dialog is built even when the fragment is detached, but it is only shown while
			// an activity is attached.
			if (null != getActivity()) {
				errorDialog.show(getActivity().getSupportFragmentManager(), "ViewDialog");
			}
			return true;
		}
	};

	private OnControlClickListener buttonListener = new OnControlClickListener() {

		@Override
		public void onControlClick(int id) {
			// Taps that AppUtil.isFastClick reports within the 500 window are dropped, so a double
			// tap cannot flip a toggle twice.
			if (AppUtil.isFastClick(500)) {
				return;
			}
			// While controlStateLinked is set, every click moves the shared control state to 2,
			// before the id is handled and even if the action is then refused.
			if (controlStateLinked) {
				ControlStateManager.getInstance().setState(2);
			}
			switch (id) {
				case 0: { // GPS 跟随
					if (!isDeviceConnected()) {
						ToastUtil.show(R.string.please_connect_device_to_use);
						break;
					}
					// A negative distance is refused as well as one above 100, so follow starts
					// only within 0..100.
					if (mapView.getDistanceOfDrone() < 0 || mapView.getDistanceOfDrone() > 100) {
						ToastUtil.show(R.string.out_fly);
						break;
					}
					if (application.gpsDevice) {
						// followMode is flipped before sendFollow. Message 2579 is scheduled 200
						// ms later only while follow is active; otherwise any pending one is
						// removed so it cannot fire after stopping.
						flightController.followMode = !flightController.followMode;
						flightController.sendFollow(true);
						if (!flightController.isFollowActive()) {
							messageHandler.removeMessages(2579);
						} else {
							messageHandler.sendEmptyMessageDelayed(2579, 200L);
						}
						if (flightController.followMode) {
							ToastUtil.show(R.string.start_gps_follow);
						} else {
							ToastUtil.show(R.string.stop_gps_follow);
						}
					} else {
						ToastUtil.show(R.string.curr_dev_not_support);
					}
				}
				break;
				case 1: { // 绕圈
					if (application.gpsDevice) {
						// A running auto flight (state 1 or 2) is cancelled before the route mode
						// changes.
						if (flightController.autoFlightState == 1 || flightController.autoFlightState == 2) {
							flightController.cancelAutoFlight();
						}
						if (!cameraPanelShown) {
							toggleCameraPanel();
						}
						messageHandler.removeMessages(2594);
						mapView.clearWaypoints();
						mapView.refreshRoute();
						// Circle and waypoint modes exclude each other: each case clears the other
						// flag before flipping its own.
						mapView.waypointMode = false;
						mapView.circleMode = !mapView.circleMode;
						if (mapView.circleMode) {
							ToastUtil.show(R.string.start_gps_circle);
						} else {
							ToastUtil.show(R.string.stop_gps_circle);
						}
					} else {
						ToastUtil.show(R.string.curr_dev_not_support);
					}
				}
				break;
				case 2: { // 航线
					if (application.gpsDevice) {
						if (flightController.autoFlightState == 1 || flightController.autoFlightState == 2) {
							flightController.cancelAutoFlight();
						}
						if (!cameraPanelShown) {
							toggleCameraPanel();
						}
						messageHandler.removeMessages(2594);
						mapView.clearWaypoints();
						mapView.circleMode = false;
						mapView.waypointMode = !mapView.waypointMode;
						mapView.refreshRoute();
						// The start message also shows while waypointFlying is set, even if
						// waypointMode has just been turned off.
						if (mapView.waypointMode || mapView.waypointFlying) {
							ToastUtil.show(R.string.start_gps_waypoint);
						} else {
							ToastUtil.show(R.string.stop_gps_waypoint);
						}
					} else {
						ToastUtil.show(R.string.curr_dev_not_support);
					}

				}
				break;
				case 3:
					// In work mode 1, obstacle avoidance, gesture and tracking all answer with the
					// empty-function toast.
					if (MainApplication.workMode != 1 && application.getFeatureConfig().supportObstacle()) {
						if (!bizhangEnabled) {
							bizhangEnabled = true;
							// Turning avoidance on ends active tracking; only when nothing is
							// tracking is the gesture mode switched to 3.
							if (controlPadView != null && controlPadView.isTracking()) {
								controlPadView.setTracking(false);
							} else {
								switchGestureMode(3, false);
							}
							rectOverlay.setVisibility(View.GONE);
							// The obstacle switch stays disabled while avoidance is on and is
							// enabled again when it is turned off.
							bizhangSwitch.setEnabled(false);
							flightController.setObstacleAvoid(true);
						} else {
							// Turning avoidance off clears the selection back to -1.
							selectedIndex = -1;
							bizhangEnabled = false;
							if (controlPadView != null) {
								controlPadView.reset();
							}
							if (application.getCameraConfig().getCameraMode() == 1
									&& !application.getFeatureConfig().supportLocalGesture()) {
								if (audioStream != null) {
									audioStream.reset();
								}
							}
							rectOverlay.setVisibility(View.GONE);
							bizhangSwitch.setEnabled(true);
							flightController.setObstacleAvoid(false);
							ToastUtil.show(R.string.stop_bizhang);
						}
					} else {
						ToastUtil.show(R.string.func_empty);
					}
					break;
				case 4:
					switchButton.setChecked(!switchButton.isChecked());
					break;
				case 5://无头模式
					flightController.getFlightData().headless = !flightController.getFlightData().headless;
					flightController.setHeadless(flightController.getFlightData().headless);
					// Message 2577 follows one second after every headless toggle.
					messageHandler.sendEmptyMessageDelayed(2577, 1000L);
					if (flightController.getFlightData().headless) {
						ToastUtil.show(R.string.start_headless);
					} else {
						ToastUtil.show(R.string.stop_headless);
					}
					break;
				case 6:
					if (MainApplication.workMode != 1 && application.getFeatureConfig().supportGesture()) {
						// A locked tracking session blocks gesture mode until it is released.
						if (controlPadView != null && controlPadView.isTracking() && controlPadView.isLocked()) {
							ToastUtil.show(R.string.bizhang_tip);
							break;
						}
						if (!isDeviceConnected()) {
							ToastUtil.show(R.string.please_connect_device_to_use);
							break;
						}
						switchGestureMode(bitrateLevel, true);
					} else {
						ToastUtil.show(R.string.func_empty);
					}
					break;
				case 7:
					if (MainApplication.workMode != 1 && application.getFeatureConfig().supportTracking()) {
						if (!isDeviceConnected()) {
							ToastUtil.show(R.string.please_connect_device_to_use);
							break;
						}
						// A second tap while a target is being selected cancels the selection
						// instead of restarting tracking.
						if (controlPadView != null && controlPadView.isSelecting()) {
							controlPadView.cancelSelect(true);
							rectOverlay.setLines(false);
							break;
						}
						switchGestureMode(0, true);
					} else {
						ToastUtil.show(R.string.func_empty);
					}
					break;
				case 100:
					avatarImage.setVisibility(View.GONE);
					if (cameraPanelShown) {
						toggleCameraPanel();
					}
					controlPanel.setVisibility(View.INVISIBLE);
					topLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top));
					topLayout.setVisibility(View.INVISIBLE);
					rightLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_exit));
					rightLayout.setVisibility(View.INVISIBLE);
					leftLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_exit));
					leftLayout.setVisibility(View.INVISIBLE);
					// The bottom bar is hidden only for GPS devices.
					if (application.gpsDevice) {
						bottomBar.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_exit));
						bottomBar.setVisibility(View.INVISIBLE);
					}
					bottomLayout.setVisibility(View.INVISIBLE);
					setControlsVisible(false, true);
					break;
				case 101:
					// The screen mode flag flips only while the camera is connected, so it stays
					// in step with the mode last set on videoView.
					if (CameraController.getInstance().isConnected()) {
						screenModeSwitched = !screenModeSwitched;
                        if (screenModeSwitched) {
                            videoView.setScreenMode(1);
                        } else {
                            videoView.setScreenMode(0);
                        }
					}
					break;
				case 102:
					if (application.getCameraConfig().hasRearCamera()) {
						// Camera switch is debounced: a pending 2568 is replaced and re-posted 400
						// ms later, and taps are ignored while a switch is in progress.
						if (!isSwitchCamera) {
							messageHandler.removeMessages(2568);
							messageHandler.sendEmptyMessageDelayed(2568, 400L);
						}
					} else {
						ToastUtil.showText("Have not rear camera!");
					}
					break;
				case 103:
					if (isDeviceConnected()) {
						startCaptureMode(2);
					} else {
						ToastUtil.show(R.string.please_connect_device_to_use);
					}
					break;
				default:
					break;
			}
			// Runs after every id, including refused ones, so the avatar is always hidden after a
			// click.
			avatarImage.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top));
			avatarImage.setVisibility(View.GONE);
		}
	};

	private final Runnable dismissDialogRunnable = new Runnable() {
		@Override
		public void run() {
			if (rtspMode) {
				updateDeviceName();
				updateResolutionIcon();
				restoreCameraView();
			}
			Logger.log(tag, "dismissDialogRunnable " + "isSwitchCamera=" + isSwitchCamera);
		}
	};

	private final OverlayView.OnResultListener stateCallback = new OverlayView.OnResultListener() {
		@Override
		public void onResult(int code, Integer cmd, int result) {
			dismissLoading();
			// In RTSP mode the camera state is applied and the camera restarted 200 ms later;
			// otherwise the failure is flagged and the state only saved.
			if (rtspMode) {
				AppUtil.applyCameraState(code);
				HandlerUtils.postDelayed(new Runnable() {
					@Override
					public void run() {
						restartCamera();
						updateResolutionIcon();
					}
				}, 200L);
			} else {
				cameraSwitchFailed = true;
				AppUtil.saveCameraState(code);
			}
		}
	};

	private final OnRealTimeListener realTimeListener = new OnRealTimeListener() {
		@Override
		public void onError(int i, String s) {
			Logger.log(tag, "code=" + i + ", message=" + s);
		}

		@Override
		public void onStateChanged(int state) {
			Logger.log(tag, "onStateChanged:state=" + state);
			switch (state) {
				case 2:
					if (isSwitchCamera) {//正在切换
						// Removing before posting leaves at most one pending
						// dismissDialogRunnable.
						messageHandler.removeCallbacks(dismissDialogRunnable);
						messageHandler.post(dismissDialogRunnable);
					}
					if (playButton.getVisibility() == View.VISIBLE) {
						playButton.setVisibility(View.GONE);
					}
					break;
				case 5:
					if (loadingBar.getVisibility() == View.VISIBLE) {
						loadingBar.setVisibility(View.GONE);
					}
					playButton.getVisibility();
					// Recording is finished before the stream is stopped.
					if (recordingActive) {
						recordingActive = false;
						finishRecordingStep();
					}
					stopStreaming();
					break;
				default:
					break;
			}
		}

		@Override
		public void onVideo(int streamType, int chn, byte[] data, long timestamp, long pts) {
			// Mode 0 frames feed the frame processor and tracking; mode 1 frames go only to the
			// gesture view.
			if (application.getCameraConfig().getCameraMode() == 0) {
				if (countdownHelper != null) {
					FlightData data2 = flightController.getFlightData();
					// Movement means x or y differs from the last position by more than 3.0, or z
					// by more than 4.0. For example, last x 10.0 and current x 13.5 counts as
					// moving.
					if (Math.abs(data2.x - lastPosX) > 3.0 || Math.abs(data2.y - lastPosY) > 3.0 || Math.abs(data2.z - lastPosZ) > 4.0) {
						countdownHelper.setMoving(true);
					} else {
						countdownHelper.setMoving(false);
					}
					// The frame is copied so the processor and the posted decode work on their own
					// array, independent of later changes to data.
					final byte[] frameCopy = new byte[data.length];
					System.arraycopy(data, 0, frameCopy, 0, data.length);
					// Front camera frames go to the processor; other frames are decoded on the
					// handler and drawn by videoView.
					if (isFrontCamera) {
						countdownHelper.process(frameCopy);
					} else {
						messageHandler.post(new Runnable() {
							@Override
							public void run() {
								Bitmap bitmap = BitmapFactory.decodeByteArray(frameCopy, 0, frameCopy.length);
								videoView.showFrame(bitmap);
							}
						});
					}
				}
				if (controlPadView != null && controlPadView.isTracking()) {
					// Tracking decodes the frame on the calling thread from the original data.
					controlPadView.process(BitmapFactory.decodeByteArray(data, 0, data.length));
				}
			} else if (application.getCameraConfig().getCameraMode() == 1) {
				if (audioStream != null && audioStream.isRunning()) {
					audioStream.process(data);
				}
			}
		}

		@Override
		public void onAudio(int streamType, int chn, byte[] data, long timestamp, long pts) {
		}
	};
	private MicroTrimView.OnTrimChangeListener trimListener = new MicroTrimView.OnTrimChangeListener() {
		@Override
		public void onTrimChanged(int trim) {
			// The trim is stored under trim2 or trim1 only when saving is enabled, but it is
			// always sent to the controller.
			if (application.isTrimSaveEnabled()) {
				if (application.isSecondTrim()) {
					PrefsUtil.putInt(getContext(), "trim2", trim);
				} else {
					PrefsUtil.putInt(getContext(), "trim1", trim);
				}
			}
			if (application.isSecondTrim()) {
				flightController.setSecondTrim(trim);
			} else {
				flightController.setFirstTrim(trim);
			}
		}
	};
}
