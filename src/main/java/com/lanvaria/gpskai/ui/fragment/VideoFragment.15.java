package com.lanvaria.gpskai.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerTabStrip;

import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.projection.OnSendStateListener;
import com.opencv.OpenCvHelper;
import com.lanvaria.core.command.callback.CmdCallback;
import com.lanvaria.core.command.handler.CommandHandler;
import com.lanvaria.core.event.DeviceEventHub;
import com.lanvaria.core.storage.FileStore;
import com.lanvaria.core.stream.ResponseListener;
import com.lanvaria.gpskai.bean.FileInfo;
import com.lanvaria.gpskai.bean.Song;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.adapter.DeviceMediaThumbAdapter;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.dialog.InputContentDialog;
import com.lanvaria.gpskai.ui.widget.CaptureCountdown;
import com.lanvaria.gpskai.ui.widget.ControlPadView;
import com.lanvaria.gpskai.ui.widget.GestureListenerView;
import com.lanvaria.gpskai.ui.widget.MultiRadioGroup;
import com.lanvaria.gpskai.ui.widget.RectView;
import com.lanvaria.gpskai.ui.widget.RxMapView;
import com.lanvaria.gpskai.ui.widget.SwitchButton;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.CameraController;
import com.lanvaria.gpskai.util.ControlStateManager;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.StoragePaths;
import com.lanvaria.gpskai.util.StreamMonitor;
import com.lanvaria.gpskai.util.TimeFormatter;
import com.lanvaria.gpskai.util.ToastUtil;
import com.lanvaria.gpskai.util.VideoStreamClient;
import com.lanvaria.gpskai.util.mix.MusicMixer;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.mom.imageloader.core.ImageLoader;
import org.mom.imageloader.core.model.UriInfo;

/**
 * Live video screen: stream preview, gesture and vision control overlays,
 * panorama capture and handling of device broadcasts.
 */
public class VideoFragment extends BaseFragment
        implements View.OnClickListener, OnSendStateListener, DeviceEventHub.DeviceEventListener,
        CmdCallback<CmdInfo>, MusicMixer.MixListener {
    private RadioButton firstRadio;
    private RadioButton modeRadioB;
    private ImageView previewImage;
    private PagerTabStrip pagerTabStrip;
    private RadioGroup radioGroup;
    //Rectangular view.
    private RectView rectOverlay;
	ControlPadView controlPadView;
	private IjkVideoView videoView;
	private TextView loadingLabel;
	private TextView rollText;
	private TextView statusText;
	private TextView zoomText;
	private TextView lockButton;
	private MultiRadioGroup filterGroup;
	private TextView statusLabel;
	private CommandHandler commandHandler;
	private FileStore fileStore;
	private VideoStreamClient previewController;
    private OpenCvHelper cvHelper;
	TextView countdownLabel,countdownLabelB;
	private SeekBar countdownBar;
	private SeekBar primarySeekBar;
	private SeekBar secondarySeekBar;
	private ImageView conTimeIcon;

	ImageView thumbView25;
	RxMapView mapView;
	GestureListenerView audioStream;
	private SwitchButton bizhangSwitch;
	private boolean stateFlag = false;
	private boolean viewFlag = false;
	private int selectedIndex = -1;
	public int countdownMillis = 0;
	private boolean cameraSwitchFailed = false;
	private int currentMode = 1;
	private float zoomLevel = 1.0f;
	private int filterIndex = 0;
    private boolean bizhangEnabled = false;
    int pendingIndex = 0;
	private boolean recordingActive = false;
	String lastRecordPath = null;
	int pageStep = 1;
	List<FileInfo> fileList = new LinkedList<>();
	boolean awaitingSelection = false;
	private DeviceMediaThumbAdapter thumbAdapter;
	RecyclerView deviceMediaRecycler;

	private void inputParamValue(String defaultValue, int choice){
		InputContentDialog inputContentDialog = new InputContentDialog();
		inputContentDialog.setDefaultText(defaultValue);
		inputContentDialog.setOnContentListener(new InputContentDialog.OnContentListener() {
			@Override
			public void onContentConfirmed(String resultValue, String msg) {
				// Empty input counts as "1". Input that fails the numeric check only shows an
				// error toast and changes nothing.
				if(TextUtils.isEmpty(resultValue)){
					resultValue = "1";
				}
				if (NumberUtils.a(resultValue)){
					int value = Integer.parseInt(resultValue);
					// In single point mode choice 0, 1 and 2 set radius, altitude and speed and
					// refresh with 0. Otherwise choice 0 and 1 set the selected waypoint's stay
					// time and altitude and refresh with 1.
					if(mapView.singlePointMode){
						if (mapView.pointSettings != null) {
							if(choice == 0){
								if(value > 100){
									value = 100;
								}else if(value < 1){
									value = 1;
								}
								// Each value is clamped before the byte cast, so it stays at or
								// below 127 and keeps its sign.
								mapView.pointSettings.radius = (byte) value;
							}else if(choice == 1){
								if(value > 50){
									value = 50;
								}else if(value < 10){
									value = 10;
								}
								mapView.pointSettings.altitude = (byte) value;
							}else if(choice == 2){
								if(value > 10){
									value = 10;
								}else if(value < 1){
									value = 1;
								}
								mapView.pointSettings.speed = (byte) value;
							}
							updateGpsInfo(0);
						}
					}else{
						if(choice == 0){
							if(value > 300){
								value = 10;
							}else if(value < 1){
								value = 1;
							}
							// The size check keeps an index past the end of the list from reaching
							// get().
							if (mapView.waypoints.size() > mapView.selectedWaypointIndex) {
								mapView.waypoints.get(mapView.selectedWaypointIndex).setStayTime((byte) value);
							}
						}else if(choice == 1){
							if(value > 50){
								value = 50;
							}else if(value < 10){
								value = 10;
							}
							if (mapView.waypoints.size() > mapView.selectedWaypointIndex) {
								mapView.waypoints.get(mapView.selectedWaypointIndex).setAltitude((byte) value);
							}
						}
						updateGpsInfo(1);
					}
				}else{
					ToastUtil.showMessage(getString(com.lanvaria.gpskai.R.string.login_user_input_error));
				}
			}

			@Override
			public void onContentCancelled(String msg) {
			}
		});
		// The dialog appears only while attached to an activity; otherwise the call does nothing.
		if (getActivity() != null) {
			inputContentDialog.show(getActivity().getSupportFragmentManager(), "input_content_dialog");
		}
	}

	@Override
	public void onConnectionReset() {}

	private void downloadFile(FileInfo thumbnailInfo) {
		String address = CameraController.getInstance().getAddress();
		String name = AppUtil.createPhotoName();
		String saveUrl = StoragePaths.mediaDir + File.separator + name;
		String tmpPath = StoragePaths.mediaDir + File.separator + AppUtil.createTempName("download");
		Logger.d(TAG, "tryToDownload: saveUrl="+saveUrl);
		messageHandler.sendEmptyMessageDelayed(2592, 30L);
		showNotifyDialog(com.lanvaria.gpskai.R.string.download_photo);
		File notifyFile = new File(saveUrl);
		// An existing file with the generated name is only reported. The notify dialog and delayed
		// message 2592 above are posted either way.
		if(notifyFile.exists()){
			ToastUtil.showMessage(getString(com.lanvaria.gpskai.R.string.saved));
		}else {
			UriInfo imageInfo = new UriInfo();
			imageInfo.setSavePath(saveUrl);
			imageInfo.setKey(thumbnailInfo.getKey());
			imageInfo.setUrl(AppUtil.buildUrl(address, 8080,thumbnailInfo.getPath()));
			ImageLoader.getInstance().downloadImage(imageInfo, new ImageDownloadListener(this, saveUrl, name));
		}
	}

    /**
     * The scale is kept within 1 to 6. Only NaN fails every comparison and reaches the last
     * branch.
     */
    private void setZoom(float factor) {
        if (factor >= 1.0F && factor <= 6.0F) {
            videoView.setScale(factor, factor);
        } else if (factor < 1.0F) {
            factor = 1.0F;
            videoView.setScale(factor, factor);
        } else if (factor > 6.0F) {
            factor = 6.0f;
            videoView.setScale(factor, factor);
        } else {
            videoView.setScale(1.0F, 1.0F);
        }

        this.zoomLevel = factor;
        // The label is cut, not rounded, to one decimal: 2.37 becomes 23 and shows "2.3x".
        int scaled = (int) (factor * 10.0F);
        this.zoomText.setText(scaled / 10.0F + "x");
    }

    private void switchGestureMode(int gestureMode, boolean followMode) {
        // With control type 1 the motion preview and audio stream pause before any mode change;
        // they restart only when the pad stops and the device is not busy.
        if (app.getDeviceConfig().getControlType() == 1) {
            this.stopMotionPreview();
            this.audioStream.setActive(false);
        }

        // Any mode other than 3 clears bizhangEnabled.
        if (gestureMode != 3) {
            this.bizhangEnabled = false;
        }

        this.initVideoOverlay();
        this.controlPadView.setMode(gestureMode);
        // This acts as a toggle: a running pad is stopped, the overlay hidden and selectedIndex
        // reset to -1; otherwise the pad starts in the requested mode.
        if (this.controlPadView.isRunning()) {
            if (this.controlPadView.isAvailable()) {
                if (this.controlPadView.isPalmActive()) {
                    ToastUtil.showMessageRes(com.lanvaria.gpskai.R.string.stop_palm);
                } else if (this.controlPadView.isVisionActive()) {
                    ToastUtil.showMessageRes(com.lanvaria.gpskai.R.string.stop_vision);
                }
            }

            this.selectedIndex = -1;
            this.controlPadView.stop();
            this.rectOverlay.setVisibility(View.GONE);
            if (app.getDeviceConfig().getControlType() == 1 && !app.getDeviceState().isBusy()) {
                this.audioStream.restart();
            }

        } else {
            // The flag being turned off is always set before the one being turned on, so track and
            // follow mode are never both enabled at the same moment.
            if (followMode) {
                this.controlPadView.setTrackMode(!followMode);
                this.controlPadView.setFollowMode(followMode);
            } else {
                this.controlPadView.setFollowMode(followMode);
                this.controlPadView.setTrackMode(!followMode);
            }

            this.controlPadView.start();
            this.rectOverlay.setLines(!followMode);
            // Modes 1 and 2 show the overlay with index 6. Mode 0 does so with index 7 only if the
            // pad is available. Mode 3 sets index 3 without the overlay.
            if (gestureMode != 2 && gestureMode != 1) {
                if (gestureMode == 0 && this.controlPadView.isAvailable()) {
                    this.rectOverlay.setVisibility(View.VISIBLE);
                    this.selectedIndex = 7;
                    ToastUtil.showMessageRes(com.lanvaria.gpskai.R.string.start_palm);
                } else if (gestureMode == 3) {
                    this.selectedIndex = 3;
                    ToastUtil.showMessageRes(com.lanvaria.gpskai.R.string.start_bizhang);
                }
            } else {
                this.rectOverlay.setVisibility(View.VISIBLE);
                this.selectedIndex = 6;
                ToastUtil.showMessageRes(com.lanvaria.gpskai.R.string.start_vision);
            }
        }

    }

    public void onRecordStateChanged(boolean active) {
    }

    public void onModeSelected(int mode) {
    }

    private void startVideoStream(String host) {
        // The listener is attached only when the client is first created; later calls reuse it and
        // only reconnect, always on port 7070 here.
        if (previewController == null) {
            previewController = VideoStreamClient.getInstance();
            previewController.setListener(new ResponseListener() {
                @Override
                public void onData(byte[] data) {
                    // Frames that do not decode are dropped. The pad receives the frame on the
                    // receiving thread; drawing goes through messageHandler.
                    final Bitmap frame = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (frame == null) {
                        return;
                    }
                    if (controlPadView != null && controlPadView.isRunning()) {
                        controlPadView.onFrame(frame);
                    }
                    messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            videoView.showFrame(frame);
                        }
                    });
                }

                @Override
                public void onError(int code, String message) {
                }
            });
        }

        previewController.connect(host, 7070);
    }

    private void recordVideoWithMusic(Song song) {
        // Output names carry the current time in milliseconds, so two recordings started in the
        // same millisecond would share a path.
        String outputPath = StoragePaths.mediaDir + "/REC_" + System.currentTimeMillis() + ".mp4";
        loadingLabel.setVisibility(View.VISIBLE);
        MusicMixer.getInstance(app.getApplicationContext(), this)
                .startMixing(song, lastRecordPath, outputPath, false);
    }

    private void savePanorama(Bitmap bitmap) {
        if (cvHelper == null) {
            cvHelper = new OpenCvHelper();
        }

        // pageStep 2 stitches vertically; any other value stitches horizontally.
        cvHelper.setVertical(pageStep == 2);
        ++pendingIndex;
        String name = AppUtil.createPanoName("pano_num");
        String path = StoragePaths.panoDir + File.separator + name;
        // The bitmap is written to disk, at quality 99, before it is handed to the stitcher. The
        // saved path also serves as the thumbnail key.
        AppUtil.saveBitmap(bitmap, path, 99);
        cvHelper.addImage(bitmap, 1.0F, true);
        FileInfo info = new FileInfo();
        info.setLocalPath(path);
        info.setVideo(false);
        info.setName(name);
        info.setKey(path);
        fileList.add(info);
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                thumbAdapter.setData(fileList);
                thumbAdapter.notifyDataSetChanged();
                // At least one item was added above, so the target position is never negative.
                deviceMediaRecycler.smoothScrollToPosition(thumbAdapter.getItemCount() - 1);
            }
        });
        // pendingIndex is raised before this check, so the merge runs on the 16th image, and the
        // counter and selection flag are reset for the next set.
        if (pendingIndex > 15) {
            ToastUtil.showMessage(getString(com.lanvaria.gpskai.R.string.wait_a_moment));
            pendingIndex = 0;
            awaitingSelection = false;
            this.mergePicture();
        }

    }

    private void openPreview(String host, int port) {
        if (previewController == null) {
            startVideoStream(host);
        } else {
            if (previewController.isSocketOpen()) {
                // The port argument is used only when reconnecting an existing client.
                previewController.connect(host, port);
            } else {
                // A client whose socket is closed is dropped without connecting in this call; the
                // next call builds a fresh one through startVideoStream.
                previewController = null;
            }
        }

        // The stream is decoded at 640x480 and scaled to the full screen size, and the frame rate
        // comes from the device video mode.
        videoView.setDisplaySize((int) MainApplication.screenWidth, (int) MainApplication.screenHeight);
        videoView.setVideoSize(640, 480);
        videoView.setMode(0);
        videoView.setFilter(filterIndex);
        videoView.setFrameRate(calcFrameRate(app.getDeviceConfig().getVideoMode()));
        StreamMonitor.getInstance().start();
    }

    /**
     * Countdown progress timer.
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
            // Message 2560 is posted when the countdown ends only if recording is active. Removing
            // it first keeps a single pending copy and restarts its delay.
            if (recordingActive) {
                messageHandler.removeMessages(2560);
                messageHandler.sendEmptyMessageDelayed(2560, 100L);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Elapsed time is the full length minus the time left, e.g. 10000 ms total with 7400
            // ms left gives 2600 ms, rounded to 3 seconds.
            int elapsed = (int) (countdownMillis - millisUntilFinished);
            countdownBar.setProgress(Math.round(elapsed / 1000.0F));
            String timeText = TimeFormatter.formatSeconds(Math.round(elapsed / 1000.0F));
            countdownLabelB.setText("" + timeText);
        }
    }

    /**
     * Receives device broadcasts.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String action = paramIntent.getAction();
            if ((paramContext != null) && (!TextUtils.isEmpty(action)) && (getActivity() != null)) {
                // Map the broadcast action to a handler index.
                int i = -1;
                switch (action) {
                    case "com.lanvaria_language_change":
                        i = 2;
                        break;
                    case "com.lanvaria_device_file_updated":
                        i = 3;
                        break;
                    case "com.lanvaria_format_sdcard":
                        i = 1;
                        break;
                    case "com.lanvaria_time_finish_video":
                        i = 8;
                        break;
                    case "com.lanvaria_time_finish":
                        i = 7;
                        break;
                    case "com.lanvaria_device_file_json_updated":
                        i = 4;
                        break;
                    case "com.lanvaria_take_photo":
                        i = 5;
                        break;
                    case "com.lanvaria_take_video":
                        i = 6;
                        break;
                    case "com.lanvaria_hold":
                        i = 9;
                        break;
                    case "com.lanvaria_rssi":
                        i = 0;
                        break;
                    default:
                        break;
                }

                // Only the rssi action maps to 0 and goes to the signal branch below; unknown
                // actions keep -1 and fall through to the default case, doing nothing.
                if (i != 0) {
                    switch (i) {
                        case 2:
                            reloadDeviceName();
                            break;
                        case 3:
                            // The pending 2561 message and control state are reset only when
                            // filterIndex is 0. The download runs in every case.
                            if (filterIndex == 0) {
                                messageHandler.removeMessages(2561);
                                ControlStateManager.getInstance().reset();
                            }
                            final FileInfo fileInfo = (FileInfo) paramIntent.getParcelableExtra("device_file_updated");
                            downloadFile(fileInfo);
                            break;
                        case 4:
                            paramIntent.getBooleanExtra("device_file_json_updated", false);
                            break;
                        case 5:
							rectOverlay.clear();
							// A missing extra counts as true, so the countdown path is the
							// default.
							if ( paramIntent.getBooleanExtra("com.lanvaria_count_video", true) ) {
                                // With a 1000 ms interval, 3030 ms gives ticks at 3, 2 and 1
                                // seconds before finishing.
                                new CaptureCountdown(getActivity(), 3030L, 1000L, conTimeIcon, "", true).start();
                            } else {
								CameraController.getInstance().tryToTakePhoto(new SendResponse() {
									@Override
									public void onResponse(Integer resultCode) {
										if(resultCode != 1){
											Logger.e(TAG, "Send failed");
										}
									}
								});
								// Removing before re-posting leaves at most one pending 2561
								// message and restarts its 600 ms delay.
								messageHandler.removeMessages(2561);
								messageHandler.sendEmptyMessageDelayed(2561, 600L);
                            }
                            break;
                        case 6: {
                            // A missing stop value counts as 0. Value 1 posts only while not
                            // recording and value 2 only while recording. Value 0 without a
                            // countdown posts in either state.
                            int value = paramIntent.getIntExtra("com.lanvaria_stop_video", 0);
                            final boolean countVideo = paramIntent.getBooleanExtra("com.lanvaria_count_video",
                                    true);
                            if (value == 0) {
                                rectOverlay.clear();
                                if ( countVideo ){
                                    new CaptureCountdown(getActivity(), 3030L, 1000L, conTimeIcon, "", false).start();
                                } else {
									messageHandler.removeMessages(2560);
									messageHandler.sendEmptyMessageDelayed(2560, 600L);
                                }
                            } else if (value == 1) {
                                if (!recordingActive) {
                                    messageHandler.removeMessages(2560);
                                    messageHandler.sendEmptyMessageDelayed(2560, 600L);
                                }
                            }else if(value == 2){
                                if (recordingActive) {
                                    messageHandler.removeMessages(2560);
                                    messageHandler.sendEmptyMessageDelayed(2560, 600L);
                                }
							}
                            break;
                        }
                        case 7:
                            if (controlPadView != null) {
                                controlPadView.setTimerActive(false);
                            }
							CameraController.getInstance().tryToTakePhoto(new SendResponse() {
								@Override
								public void onResponse(Integer resultCode) {
									if(resultCode != 1){
										Logger.e(TAG, "Send failed");
									}
								}
							});
							messageHandler.removeMessages(2561);
							messageHandler.sendEmptyMessageDelayed(2561 ,600L);
                            break;
                        case 8:
                            if (controlPadView != null) {
                                controlPadView.setTimerActive(false);
                            }

                            messageHandler.removeMessages(2560);
                            messageHandler.sendEmptyMessageDelayed(2560, 600L);
                            break;
                        case 9:
                            messageHandler.removeMessages(2577);
                            messageHandler.sendEmptyMessageDelayed(2577, 100L);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Signal strength: pick the wifi icon for the reported level.
                    int value = paramIntent.getIntExtra("com.lanvaria_rssi_num", 0);

                    // Missing extras count as level 0. Levels 4 and 5 share one icon, and anything
                    // outside 0 to 5 shows the no-signal icon.
                    if (value == 0) {
                        thumbView25.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi0);
                    } else if (value == 1) {
                        thumbView25.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi1);
                    } else if (value == 2) {
                        thumbView25.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi2);
                    } else if (value == 3) {
                        thumbView25.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi3);
                    } else if (value == 4) {
                        thumbView25.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi4);
                    } else if (value == 5) {
                        thumbView25.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi4);
                    } else {
                        thumbView25.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi_not);
                    }
                }
            }
        }
    }
}
