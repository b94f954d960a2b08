package com.lanvaria.gpskai.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import com.lanvaria.core.callback.DeviceInfo;
import com.lanvaria.core.camera.control.CameraController;
import com.lanvaria.core.camera.control.CameraSession;
import com.lanvaria.core.camera.control.RecordController;
import com.lanvaria.core.camera.device.CameraDevice;
import com.lanvaria.core.config.BaseProtocol;
import com.lanvaria.core.event.DeviceEventHub;
import com.lanvaria.core.image.util.BitmapUtils;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.widget.ControlPadView;
import com.lanvaria.gpskai.ui.widget.FrameConverter;
import com.lanvaria.gpskai.ui.widget.FrameProcessor;
import com.lanvaria.gpskai.ui.widget.GestureListenerView;
import com.lanvaria.gpskai.ui.widget.MultiRadioGroup;
import com.lanvaria.gpskai.ui.widget.RectView;
import com.lanvaria.gpskai.ui.widget.RxMapView;
import com.lanvaria.gpskai.ui.widget.SwitchButton;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.ManualView;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.FileShareUtil;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.PrefsUtil;
import com.lanvaria.gpskai.util.StoragePaths;
import com.lanvaria.gpskai.util.mix.MusicMixer;

import java.io.File;
import java.util.List;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoIcatchFragment extends BaseFragment implements
                View.OnClickListener,
                DeviceEventHub.DeviceEventListener, MusicMixer.MixListener
{
	private TextView batteryText;
	CameraSession cameraControl;
	private RelativeLayout bottomBar;
	private CameraController cameraModeControl;
	private RecordController cameraPlaybackControl;
	private LinearLayout infoLayout;
	private boolean isPanelVisible;
	private LinearLayout gpsStateLayout;
	private LinearLayout rightPanel;
	RxMapView mapView;
	private LinearLayout bottomPanel;
	private int previewMode;
	private LinearLayout controlLayout;
	private RadioGroup followModeGroup;
	ImageView photoButton;
	private ManualView manualView;
	private RectView rectView;
	private IjkVideoView videoView;
	private View overlayView;
	private MultiRadioGroup multiRadioGroup;
	private View rightExpandPanel;
	private MultiRadioGroup multiRadioGroup2;
	ImageView gallerySwitchView;
	private MultiRadioGroup multiModeGroup;
	ImageView indicatorA;
	ImageView diciIcon;
	private boolean motionModeActive;
	ImageView batIcon;
	GestureListenerView alertPanel;
	private RadioButton radioButton;
	ControlPadView bizhangPanel;
	FrameProcessor objectTracker;
	private boolean isMapExpanded;
	private TextView gpsModeText;
	private boolean autoRotate;
	private View rootView;
	private TextView downText;
	private boolean isImperialUnits;
	private BaseProtocol droneController;
	private boolean initialized;
	private boolean bottomBarShown;
	private TextView angelText;
	private TextView distanceText;
	private TextView hintText;
	boolean captureRequested;
	private ViewPager viewPager;
	private TextView heightText;
	private TextView infoTextE;
	private TextView diciText;
	private TextView batText;
	private View contentView;
	private TextView pitchDownText;
	private View settingView;
	private TextView speedText;
	private TextView altitudeText;
	private Bitmap thumbnailBitmap;
	private SwitchButton switchButton1;
	private TextView heightText2;
	private ImageView previewImage;
	private SwitchButton rockerOpenSwitch;
	private boolean isRecording;
	private boolean captureEnabled;
	private SwitchButton settingSwitch;
	private boolean isWatermarkEnabled;
	SwitchButton optionSwitch;
	private CameraDevice cameraConnection;
	private SwitchButton modeSwitch;
	private LinearLayout bottomBar2;
	private TextView zoomText;
	private TextView distanceTextH;
	private LinearLayout bottomPanel2;
	private int mode = 1;
	private int videoWidth = 1280, videoHeight = 720;
	private boolean nativeProfileLoaded = false;
	private float scaleFactor = MainApplication.screenWidth / 1280;
	private float scaleY = MainApplication.screenHeight / 720;
	private float cropHeight;
	private float cropWidth;
	private float cropOffsetX;
	private float cropOffsetYFlipped;
	private boolean gestureActive;
	private int bitrateIndex;

	private void setupTracker() {
		// The panel and its callback are built once; later calls only refresh rectView's size and
		// the scale factors.
		if (bizhangPanel == null) {
			bizhangPanel = new ControlPadView(app.getApplicationContext(), app.getDeviceConfig().getControlMode());
			bizhangPanel.setCallback(new ControlPadView.Callback() {
				@Override
				public void onTargetRect(final Rect rect) {
					// Callback results are posted to the UI thread because views may only be
					// changed there.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							rectView.setValue(rect);
							((MainActivity) getActivity()).updateTrackRect(rect, bizhangPanel.getTrackMode(), true, true, !bizhangPanel.isTrackingLost(), videoView.getWidth(), videoView.getHeight());
						}
					});
				}

				@Override
				public void onCandidateRects(final List<Rect> rects) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							rectView.showRects(rects, "R");
						}
					});
				}

				@Override
				public void onClear() {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							rectView.clearRects();
						}
					});
				}

				@Override
				public void onTrackingChanged(boolean state) {
					Message msg = new Message();
					msg.what = 2585;
					if (state) {
						if (infoLayout.getVisibility() != View.VISIBLE) {
							isPanelVisible = true;
							msg.arg1 = 1;
							// Clearing pending 2585 messages first stops an earlier delayed arg1 =
							// 2 message from firing after this arg1 = 1 one.
							messageHandler.removeMessages(2585);
							messageHandler.sendMessage(msg);
						}
						// Cap the level at 128 while tracking
						if ((droneController.getAeTarget() & 0xff) > 128) {
							droneController.setAeTarget(128);
						}
						droneController.setTracking(true);
					} else {
						// Loss of tracking is reported 4000 ms later rather than at once, and this
						// branch does not clear earlier queued messages.
						msg.arg1 = 2;
						messageHandler.sendMessageDelayed(msg, 4000);
						droneController.setTracking(false);
					}
				}
			});
		}
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rectView.getLayoutParams();
		// bottomBarShown is true in portrait, where the overlay height follows the video surface;
		// -1 is MATCH_PARENT.
		if (bottomBarShown) {
			params.width = -1;
			params.height = videoView.getSurfaceHeight();
			rectView.setLayoutParams(params);
		} else {
			params.width = -1;
			params.height = -1;
			rectView.setLayoutParams(params);
		}
		// Maps frame pixels to surface pixels, e.g. a 1920-wide surface over a 1280-wide frame
		// gives 1.5.
		scaleFactor = (float) videoView.getSurfaceWidth() / videoWidth;
		scaleY = (float) videoView.getSurfaceHeight() / videoHeight;
		bizhangPanel.setScale(scaleFactor, scaleY);
		bizhangPanel.setFrameSize(videoWidth, videoHeight);
	}

	private void setupDetector() {
		if (alertPanel == null) {
			alertPanel = new GestureListenerView(app.getApplicationContext());
			alertPanel.setDetectorCallBack(new DeviceInfo() {
				@Override
				public void onData(Object data) {
					final byte[] buffer = (byte[]) data;
					// A pending capture saves a photo from the current frame on a worker thread
					if ((isMapExpanded || captureRequested) && captureEnabled) {
						// Cleared before the worker starts so only one frame is captured per
						// request; later frames skip this block until captureEnabled is set again.
						captureEnabled = false;
						// The worker gets its own copy so it never shares the array passed to this
						// callback.
						final byte[] frameCopy = new byte[buffer.length];
						System.arraycopy(buffer, 0, frameCopy, 0, buffer.length);
						new Thread(new Runnable() {
							@Override
							public void run() {
								Logger.info(logTag, " 拍照 onBuffer");
								String fileName = AppUtil.newImageName();
								String imagePath = StoragePaths.photoDir + File.separator + fileName;
								Bitmap bitmap = FrameConverter.getInstance().toBitmap(frameCopy, videoWidth, videoHeight);
								// captureRequested is read on the worker, so its value when the
								// thread runs picks the branch, not its value when the frame was
								// copied.
								if (captureRequested) {
									savePanorama(bitmap);
								} else {
									// 256 x 144 keeps the 16:9 shape of the default 1280 x 720
									// frame.
									thumbnailBitmap = BitmapUtils.scale(bitmap, 256.0F, 144.0F, false);
									Bitmap pngBitmap = BitmapUtils.transform(bitmap, app.displayWidth, app.displayHeight, -cropOffsetX, -cropOffsetYFlipped, (int) cropWidth, cropHeight, null, false);
									// Sent after thumbnailBitmap is set but before the file is
									// written, so the handler can see the thumbnail before the
									// image exists on disk.
									messageHandler.sendEmptyMessage(2569);
									// pngBitmap is recycled only when the save succeeds.
									if (AppUtil.saveImage(app.getApplicationContext(), pngBitmap, imagePath, fileName, 99) && !pngBitmap.isRecycled()) {
										pngBitmap.recycle();
									}
									System.gc();
									// The scan makes the new file visible to media apps as a JPEG.
									FileShareUtil.scanFile(app.getApplicationContext(), new File(imagePath), "image/jpeg");
								}
							}
						}).start();
					}

					// Each consumer gets a separate copy of the frame.
					if (bizhangPanel != null) {
						final byte[] frameCopy = new byte[buffer.length];
						System.arraycopy(buffer, 0, frameCopy, 0, buffer.length);
						bizhangPanel.feedFrame(frameCopy);
					}
					if (objectTracker != null) {
						// With the watermark on, the frame goes only to objectTracker and is not
						// drawn here.
						if (isWatermarkEnabled) {
							byte[] frameCopy = new byte[buffer.length];
							System.arraycopy(buffer, 0, frameCopy, 0, buffer.length);
							objectTracker.process(frameCopy);
						} else {
							Bitmap bitmap = FrameConverter.getInstance().toBitmap(buffer, videoWidth, videoHeight);
							videoView.showFrame(bitmap);
						}
					} else {
						Bitmap bitmap = FrameConverter.getInstance().toBitmap(buffer, videoWidth, videoHeight);
						videoView.showFrame(bitmap);
					}
				}
			});
		}
		// Runs on every call, even when alertPanel already exists, so a changed frame size reaches
		// it before start.
		alertPanel.setFrameSize(videoWidth, videoHeight);
		alertPanel.start();
	}

	private void updatePreviewVisibility() {
		if (app.isConnected) {
			bottomBar.setVisibility(RelativeLayout.VISIBLE);
			photoButton.setVisibility(View.VISIBLE);
			gallerySwitchView.setVisibility(View.VISIBLE);
			bottomBar2.setVisibility(View.VISIBLE);
			angelText.setVisibility(View.VISIBLE);
			distanceText.setVisibility(View.VISIBLE);
			heightText.setVisibility(View.VISIBLE);
			hintText.setVisibility(View.VISIBLE);
			infoTextE.setVisibility(View.VISIBLE);
			indicatorA.setVisibility(View.VISIBLE);
			batIcon.setVisibility(View.VISIBLE);
			batText.setVisibility(View.VISIBLE);
			// For droneType 3, the dici views are shown and switchButton1 is disabled.
			if (app.droneType == 3) {
				diciText.setVisibility(View.VISIBLE);
				diciIcon.setVisibility(View.VISIBLE);
				switchButton1.setEnabled(false);

			} else {
				diciText.setVisibility(View.GONE);
				diciIcon.setVisibility(View.GONE);
			}

		} else {
			bottomBar.setVisibility(RelativeLayout.INVISIBLE);
			photoButton.setVisibility(View.INVISIBLE);
			gallerySwitchView.setVisibility(View.INVISIBLE);
			// The cast requires the host activity to be MainActivity.
			gpsModeText.setText(((MainActivity) getActivity()).statusText);
			downText.setVisibility(View.GONE);
			bottomBar2.setVisibility(View.INVISIBLE);
			angelText.setVisibility(View.INVISIBLE);
			distanceText.setVisibility(View.INVISIBLE);
			heightText.setVisibility(View.INVISIBLE);
			hintText.setVisibility(View.INVISIBLE);
			infoTextE.setVisibility(View.INVISIBLE);
			indicatorA.setVisibility(View.INVISIBLE);
			diciText.setVisibility(View.INVISIBLE);
			diciIcon.setVisibility(View.INVISIBLE);
			batIcon.setVisibility(View.INVISIBLE);
			batText.setVisibility(View.INVISIBLE);
			switchButton1.setEnabled(false);
		}
	}

	/**
	 * Camera state takes priority: recording, time-lapse video and time-lapse still override the
	 * stored bitrateIndex. Otherwise bitrateIndex 0 means nothing has been chosen yet, and the
	 * first supported property decides.
	 */
	private void initPreviewMode() {
		if (cameraPlaybackControl.isRecording()) {
			Logger.info(logTag, "camera is recording...");
			bitrateIndex = 4;
			previewMode = 2;
		} else if (cameraPlaybackControl.isTimeLapseVideoOn()) {
			Logger.info(logTag, "camera is TimeLapseVideoOn...");
			cameraConnection.timeLapseType = 1;
			bitrateIndex = 5;
			previewMode = 4;
		} else if (cameraPlaybackControl.isTimeLapseStillOn()) {
			Logger.info(logTag, "camera is TimeLapseStillOn...");
			cameraConnection.timeLapseType = 0;
			bitrateIndex = 6;
			previewMode = 3;
		} else {
			if (bitrateIndex == 0) {
				if (cameraControl.isSupported(42)) {
					bitrateIndex = 3;
					previewMode = 2;
				} else if (cameraControl.isSupported(43)) {
					bitrateIndex = 7;
					previewMode = 4;
				} else if (cameraControl.isSupported(3)) {
					bitrateIndex = 1;
					previewMode = 1;
				} else {
					bitrateIndex = 3;
					previewMode = 2;
				}
			} else if (bitrateIndex == 3) {
				Logger.info(
						logTag,
						"initPreview curMode == PreviewMode.APP_STATE_VIDEO_PREVIEW");
				previewMode = 2;
			} else if (bitrateIndex == 7) {
				Logger.info(
						logTag,
						"initPreview curMode == PreviewMode.APP_STATE_TIMELAPSE_PREVIEW_VIDEO");
				cameraConnection.timeLapseType = 1;
				previewMode = 4;
			} else if (bitrateIndex == 8) {
				Logger.info(
						logTag,
						"initPreview curMode == PreviewMode.APP_STATE_TIMELAPSE_PREVIEW_STILL");
				cameraConnection.timeLapseType = 0;
				previewMode = 3;
			} else if (bitrateIndex == 1) {
				Logger.info(logTag,
						"initPreview curMode == ICH_STILL_PREVIEW_MODE");
				// Only the still case switches the camera mode before the preview mode changes.
				switchCameraMode(bitrateIndex, 1);
				previewMode = 1;
			} else {
				bitrateIndex = 3;
				previewMode = 2;
			}

		}
		// Every branch above sets previewMode, so this call always gets a value.
		cameraModeControl.changePreviewMode(previewMode);
	}

	private void updateGpsLabels(int mode) {

		boolean usm = isImperialUnits;
		String unit = "m";
		double conv = 1.0;
		if (usm == true) {
			// 3.28 ft per metre, e.g. a 10 m radius shows as 32.8ft.
			conv = 3.28;
			unit = "ft";
		}
		if (mode == 0) {
			speedText.setVisibility(View.VISIBLE);
			altitudeText.setText(app.getString(R.string.gps_surround_radius) + mapView.orbitSettings.radius * conv
					+ unit);
			heightText2.setText(app.getString(R.string.gps_surround_height) + mapView.orbitSettings.height * conv
					+ unit);
			speedText.setText(app.getString(R.string.gps_surround_speed) + mapView.orbitSettings.speed * conv
					+ unit + "/s");
		} else if (mode == 1) {
			// Guards the index; if it is out of range the three labels keep their previous text.
			if (mapView.waypoints.size() > mapView.waypointIndex) {
				altitudeText.setText(app.getString(R.string.gps_standing_time)
						+ mapView.waypoints.get(mapView.waypointIndex).stayTime + "s");

				heightText2.setText(app.getString(R.string.gps_standing_height)
						+ (mapView.waypoints.get(mapView.waypointIndex).height * conv) + unit);
				speedText
						.setText(app.getString(R.string.gps_surround_speed)
								+ (mapView.waypoints.get(mapView.waypointIndex).speed * conv)
								+ unit + "/s");
			}
			if (app.droneType == 3) {
				speedText.setVisibility(View.VISIBLE);
			} else {
				speedText.setVisibility(View.GONE);
			}
		} else if (mode == 2) {
			// Mode 2 only shows bottomPanel2 and leaves the labels unchanged.
			bottomPanel2.setVisibility(View.VISIBLE);
		}
	}

	private void updateLayoutForRotation(int mode) {
		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();
		LinearLayout.LayoutParams lllp = (LinearLayout.LayoutParams) controlLayout
				.getLayoutParams();

		RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) rightExpandPanel
				.getLayoutParams();
		RelativeLayout.LayoutParams rllp2 = (RelativeLayout.LayoutParams) rightPanel
				.getLayoutParams();
		RelativeLayout.LayoutParams mllp = (RelativeLayout.LayoutParams) bottomPanel
				.getLayoutParams();
		RelativeLayout.LayoutParams bllp = (RelativeLayout.LayoutParams) bottomBar
				.getLayoutParams();
		RelativeLayout.LayoutParams rect = (RelativeLayout.LayoutParams) rectView
				.getLayoutParams();
		// Display rotations 1 and 3 are the 90 and 270 degree landscape turns.
		if (rotation == 1 || rotation == 3) {
			bottomBarShown = false;
			gpsStateLayout.setOrientation(LinearLayout.HORIZONTAL);
			multiRadioGroup.setOrientation(LinearLayout.HORIZONTAL);
			multiRadioGroup2.setOrientation(LinearLayout.HORIZONTAL);
			multiModeGroup.setOrientation(LinearLayout.HORIZONTAL);
			// Width 0 with weight 1 lets controlLayout share the row width.
			lllp.width = 0;
			lllp.weight = 1;
			controlLayout.setLayoutParams(lllp);

			rllp.leftMargin = AppUtil.dpToPx(getContext(), 150);
			rightExpandPanel.setLayoutParams(rllp);

			rllp2.removeRule(RelativeLayout.CENTER_HORIZONTAL);
			rllp2.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rllp2.addRule(RelativeLayout.CENTER_VERTICAL);
			rllp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rightPanel.setLayoutParams(rllp2);
			rightPanel.setOrientation(LinearLayout.VERTICAL);

			mllp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mllp.removeRule(RelativeLayout.ABOVE);
			mllp.addRule(RelativeLayout.CENTER_VERTICAL);
			mllp.bottomMargin = 0;
			bottomPanel.setLayoutParams(mllp);


			bllp.removeRule(RelativeLayout.ABOVE);
			bllp.bottomMargin = 0;
			bottomBar.setLayoutParams((RelativeLayout.LayoutParams) bllp);

			videoView.setAspectRatio(3);
			videoView.applyAspectRatio();
			rockerOpenSwitch.setEnabled(true);

			rect.width = -1;
			rect.height = -1;
			rectView.setLayoutParams(rect);
		} else {

			// Only rotations 0 and 2 (portrait) change the layout here; any other value leaves it
			// as it was.
			if (rotation == 0 || rotation == 2) {
				bottomBarShown = true;
				gpsStateLayout.setOrientation(LinearLayout.VERTICAL);
				multiRadioGroup.setOrientation(LinearLayout.VERTICAL);
				multiRadioGroup2.setOrientation(LinearLayout.VERTICAL);
				multiModeGroup.setOrientation(LinearLayout.VERTICAL);
				lllp.width = -1;
				controlLayout.setLayoutParams(lllp);

				rllp.leftMargin = AppUtil.dpToPx(getContext(), 0);
				rightExpandPanel.setLayoutParams(rllp);

				rllp2.removeRule(RelativeLayout.CENTER_VERTICAL);
				rllp2.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				rllp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
				rllp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				rightPanel.setLayoutParams(rllp2);
				rightPanel.setOrientation(LinearLayout.HORIZONTAL);


				bllp.bottomMargin = AppUtil.dpToPx(getContext(), 65);
				bottomBar.setLayoutParams((RelativeLayout.LayoutParams) bllp);
				mllp.removeRule(RelativeLayout.CENTER_VERTICAL);
				mllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				mllp.bottomMargin = AppUtil.dpToPx(getContext(), 140);
				bottomPanel.setLayoutParams(mllp);

				videoView.setAspectRatio(1);
				videoView.applyAspectRatio();
				// In portrait the rocker is forced off and disabled, autoRotate is cleared and the
				// overlay is hidden.
				rockerOpenSwitch.setChecked(false);
				rockerOpenSwitch.setEnabled(false);
				autoRotate = false;
				setOverlayVisible(false, true);
				rect.width = -1;
				rect.height = videoView.getSurfaceHeight();
				rectView.setLayoutParams(rect);
			}
		}

		// With the map expanded, the video and overlay are laid out again before the redraw.
		if (isMapExpanded) {
			layoutBottomView(videoView);
			layoutBottomView(overlayView);
			videoView.invalidate();
		} else {
			videoView.invalidate();
		}
	}
	private void applyRockerMode(int code) {
		// The code is saved before it is applied, so a value outside 0–3 is stored but changes no
		// mode.
		PrefsUtil.putInt(app.getApplicationContext(), "rocker_mode_code", code);
		if (code == 0) {
			manualView.setRockerMode(true);
		} else if (code == 1) {
			manualView.setClassicalMode(true);
		} else if (code == 2) {
			manualView.setMotionMode(true);
			// After 500 ms the rudder mode is toggled only if motionModeActive is still true then.
			messageHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (motionModeActive) {
						toggleRudderMode();
					}
				}
			}, 500);
		} else if (code == 3) {
			manualView.setHiddenMode(true);
		}
	}

	private void onDeviceDisconnected() {
		Logger.info(logTag, "ConnectdDevice- close rts................");
		// The player is released before any recording is finished.
		releasePlayer();
		if (isRecording) {
			// Cleared before finishRecording so a repeated disconnect does not finish the same
			// recording twice.
			isRecording = false;
			finishRecording();
		}
		onStreamClosed();
	}

	private void releasePlayer() {
		Logger.debug(logTag, "ConnectdDevice- deinit Player");
		// With no videoView, the trackers below are not stopped either.
		if (videoView != null) {
			videoView.stopPlayback();
			videoView.release(true);
			videoView.stopBackground();

			if (gestureActive) {
				// alertPanel is stopped only in control mode 1.
				if (app.getDeviceConfig().getControlMode() == 1 && alertPanel != null) {
					alertPanel.stop();
				}
				if (objectTracker != null) {
					objectTracker.release();
				}
			}
		}
		// native_profileEnd runs only when a profile was begun; the flag is reset either way, so a
		// second call skips it.
		if (nativeProfileLoaded) {
			IjkMediaPlayer.native_profileEnd();
		}
		nativeProfileLoaded = false;
	}
}
