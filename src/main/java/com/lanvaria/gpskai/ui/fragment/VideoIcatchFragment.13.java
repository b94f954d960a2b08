package com.lanvaria.gpskai.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerTabStrip;

import com.opencv.OpenCvHelper;
import com.lanvaria.sdk.camera.settings.CameraSettingsManager;
import com.lanvaria.sdk.control.DroneController;
import com.lanvaria.sdk.device.DeviceEventHub;
import com.lanvaria.gpskai.bean.FileInfo;
import com.lanvaria.gpskai.bean.FlightData;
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
import com.lanvaria.gpskai.ui.widget.rxcontrol.ManualView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MicroTrimView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MotionView;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.StoragePaths;
import com.lanvaria.gpskai.util.TimeFormatter;
import com.lanvaria.gpskai.util.ToastUtil;
import com.lanvaria.gpskai.util.mix.MusicMixer;

import java.io.File;
import java.util.List;

/**
 * 飞行操控 飞行页面
 */

public class VideoIcatchFragment extends BaseFragment implements View.OnClickListener,
        DeviceEventHub.DeviceEventListener, MusicMixer.MixListener {

    private RelativeLayout controlPanel;
    RecyclerView fileRecyclerView;
    private DeviceMediaThumbAdapter thumbAdapter;
    private CameraSettingsManager cameraSettings;
    private SeekBar colorSeekBar;
    private MicroTrimView microTrimView;
    private SeekBar brightnessSeekBar;
    private SeekBar exposureSeekBar;
    private SeekBar settingSeekBar;
    private boolean bizhangEnabled;
    RxMapView mapView;
    private ManualView rxcontrolView;
    private RectView rectView;
    private MotionView motionView;
    private IjkVideoView videoView;
    private RadioGroup radioGroup;
    private MultiRadioGroup multiRadioGroup;
    ImageView gallerySwitchView;
    ImageView flyButton;
    private boolean motionModeActive;
    GestureListenerView alertPanel;
    ImageView wifiIcon;
    ControlPadView bizhangPanel;
    private TextView returnHomeView;
    private SeekBar countdownBar;
    private TextView photoStatusText;
    TextView countdownLabel;
    TextView countdownValue;
    private View rootView;
    private DroneController droneController;
    private RadioButton modeRadioButton1;
    private TextView altitudeText;
    private boolean gpsLocked;
    private boolean initialized;
    private TextView distanceText;
    private ImageView conTimeView;
    private boolean bottomBarShown;
    private RadioButton modeRadioButton2;
    private boolean panelShown;
    private TextView batteryText;
    private TextView textWaypoint;
    String currentFilePath;
    boolean captureRequested;
    int panoramaCount;
    private PagerTabStrip tabStrip;
    private TextView nameText;
    private TextView textGoto;
    private TextView recordQualityText;
    private TextView zoomText;
    private OpenCvHelper panoramaMerger;//全景图
    private SwitchButton cameraAutoSwitch;
    private TextView subtitleText;
    private ImageView rectImg;
    private boolean isRecording;
    private SwitchButton saveButton;
    private SwitchButton sdSwitch;
    SwitchButton timeLapseSwitch;
    ImageView motionButton;

    private int CURRENT_MODE_TYPE = 1;
    private int modeState = -1;//7 手势 6 视觉 3 辟障 -1 无
    private float zoom;
    private float panOffsetX;
    private float panOffsetY;
    private float pivotOffsetX;
    private float pivotOffsetY;
    private boolean gestureActive;
    public int countdownDuration;
    int panoramaHeight;
    List<FileInfo> fileList;

    //设置控制层显示
    private void setOverlayVisible(boolean show, boolean showExtra) {
        // Hiding also collapses controlPanel and microTrimView, but showing does not bring them
        // back.
        if (show) {
            rxcontrolView.setVisibility(View.VISIBLE);
            returnHomeView.setVisibility(View.VISIBLE);
            // showExtra decides whether the fly and gallery buttons follow the same change. The
            // gallery button also requires app.showExtraButton.
            if (showExtra) {
                flyButton.setVisibility(View.VISIBLE);
                if (app.showExtraButton) gallerySwitchView.setVisibility(View.VISIBLE);
            }
        } else {
            rxcontrolView.setVisibility(View.INVISIBLE);
            returnHomeView.setVisibility(View.INVISIBLE);
            controlPanel.setVisibility(View.GONE);
            microTrimView.setVisibility(View.GONE);
            if (showExtra) {
                flyButton.setVisibility(View.GONE);
                if (app.showExtraButton) gallerySwitchView.setVisibility(View.GONE);
            }
        }
    }

    //新加载
    public void initIcatchVideo() {
        Logger.info(TAG, "IcatchTest initIcatchVideo");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The camera is initialised before the file list is loaded, and both run off the
                // calling thread.
                initCamera();
                loadFileList();
            }
        }).start();
    }

    public void handleDroneInfo(FlightData flightData) {
        // Flight data reaches the UI through the handler, but the map heading is set directly on
        // the calling thread.
        Message message = new Message();
        message.what = 2578;
        message.obj = flightData;
        messageHandler.sendMessage(message);
        mapView.setDroneDirect((float) flightData.heading);
    }

    //更新图片色彩，亮度，曝光
    public void updateSeekBars(int cameraColor, int cameraBrightness, int exposure) {
        // Only device type 4 has these camera sliders. Every other type returns without touching
        // any view.
        if (app.deviceType != 4) {
            return;
        }
        colorSeekBar.setProgress(cameraColor);
        brightnessSeekBar.setProgress(cameraBrightness);
        // An exposure of -1 leaves that slider where it is.
        if (exposure != -1) {
            exposureSeekBar.setProgress(exposure);
        }
        cameraAutoSwitch.setChecked(droneController.getCameraParams().autoMode);
    }

    //图片缩放移动功能
    private void panView(float dx, float dy) {
        // Adds the drag to the stored offset and moves the pivot, then clamps it into the screen
        // rectangle, from 0 to screenWidth and from 0 to screenHeight. For example, pivotX 500
        // with dx -600 gives -100, which clamps to 0.
        float newTempD = panOffsetX + dx;
        float newTempL = panOffsetY + dy;
        float newTempR = videoView.getPivotX() + newTempD;
        float newTempT = videoView.getPivotY() + newTempL;

        if (newTempR < 0 && newTempT < 0) {
            newTempR = 0;
            newTempT = 0;
        } else if (newTempR > 0 && newTempT < 0) {
            float maxX = MainApplication.screenWidth;
            if (newTempR > maxX) {
                newTempR = maxX;
            }
            newTempT = 0;
        } else if (newTempR < 0 && newTempT > 0) {
            float maxY = MainApplication.screenHeight;
            if (newTempT > maxY) {
                newTempT = maxY;
            }
            newTempR = 0;
        } else {
            float maxX = MainApplication.screenWidth;
            if (newTempR > maxX) {
                newTempR = maxX;
            } else {
                pivotOffsetX = newTempD;
            }
            float maxY = MainApplication.screenHeight;
            if (newTempT > maxY) {
                newTempT = maxY;
            } else {
                pivotOffsetY = newTempL;
            }
        }

        // The offsets are always recomputed from the clamped pivot, so they never carry a position
        // outside the screen.
        pivotOffsetX = newTempR - videoView.getPivotX();

        pivotOffsetY = newTempT - videoView.getPivotY();
        //重新定义图片显示的pivot位置

        videoView.setPivotPoint(newTempR, newTempT);
    }

    private void resetMotionState() {
        // The flag is set to true while the button, the view and the control mode are all cleared.
        motionModeActive = true;
        motionView.setGrayFlagr(false);
        motionButton.setSelected(false);
        rxcontrolView.setMotionModeN(false);
        motionView.reset();
    }

    private void setZoom(float zoom) {
        // Zoom is held between 1 and 6. The stored field and the label take the clamped value.
        if (zoom >= 1 && zoom <= 6) {
            videoView.setZoomScale(zoom, zoom);
        } else if (zoom < 1) {
            zoom = 1;
            videoView.setZoomScale(zoom, zoom);
        } else if (zoom > 6) {
            zoom = 6;
            videoView.setZoomScale(zoom, zoom);
        }
        else
        {
            videoView.setZoomScale(1, 1);
        }
        this.zoom = zoom;
        // Truncates to one decimal for display, so 2.37 shows as "2.3x".
        zoomText.setText((((int) (zoom * 10)) / 10f) + "x");

    }

    private void switchRecognitionMode(int modeIndex, boolean turnOn) {

        if (app.getEngine().getType() == 1) {
            setupDetector();
            alertPanel.setActive(true);
        }
        // Only mode 3 keeps bizhangEnabled. Choosing any other mode clears it, even when this call
        // stops the panel.
        if (modeIndex != 3) {
            bizhangEnabled = false;
        }
        setupTracker();
        bizhangPanel.setMode(modeIndex);
        if (!bizhangPanel.isStarted()) {
            // The flag being cleared is set before the one being raised, in both branches.
            if (turnOn) {
                bizhangPanel.setLineMode(!turnOn);
                bizhangPanel.setFrameMode(turnOn);
            } else {
                bizhangPanel.setFrameMode(turnOn);
                bizhangPanel.setLineMode(!turnOn);
            }
            bizhangPanel.start();
            rectView.setLines(!turnOn);
            rectView.setVisibility(View.VISIBLE);
            if (modeIndex == 2 || modeIndex == 1) {
                rectView.setVisibility(View.VISIBLE);
                modeState = 6;
                ToastUtil.showMessage(com.lanvaria.gpskai.R.string.start_vision);
            } else if (modeIndex == 0 && bizhangPanel.isActive()) {
                rectView.setVisibility(View.VISIBLE);
                modeState = 7;
                ToastUtil.showMessage(com.lanvaria.gpskai.R.string.start_palm);
            } else if (modeIndex == 3) {
                modeState = 3;
                ToastUtil.showMessage(com.lanvaria.gpskai.R.string.start_bizhang);
            }
        } else {
            if (bizhangPanel.isActive()) {
                if (bizhangPanel.isPalmActive()) {
                    ToastUtil.showMessage(com.lanvaria.gpskai.R.string.stop_palm);
                } else if (bizhangPanel.isVisionActive()) {
                    ToastUtil.showMessage(com.lanvaria.gpskai.R.string.stop_vision);
                }
            }
            // Stopping always returns modeState to -1, whatever mode was passed in.
            modeState = -1;

            bizhangPanel.stop();
            rectView.setVisibility(View.GONE);
            // The alert panel is restarted only for engine type 1, and not while a gesture is in
            // progress.
            if (app.getEngine().getType() == 1 && !gestureActive) {
                alertPanel.restart();
            }
        }
    }

    private void recordVideoWithSong(Song song) {
        // Each recording gets a new name from the current time in milliseconds.
        String videoPath = StoragePaths.videoDir + "/REC_" + System.currentTimeMillis() + ".mp4";

        photoStatusText.setVisibility(View.VISIBLE);
        // The mix is built from the file at currentFilePath. Its outcome arrives through this
        // fragment's MixListener callbacks.
        MusicMixer.getInstance(app.getApplicationContext(), this).startMixing(song, currentFilePath, videoPath, false);
    }

    private void savePanorama(Bitmap bitmap) {
        if (panoramaMerger == null) {
            panoramaMerger = new OpenCvHelper();
        }

        // Split mode is switched on only when panoramaHeight is 2, and it is set again before
        // every frame.
        panoramaMerger.setSplitMode(panoramaHeight == 2);
        panoramaCount++;

        String name = AppUtil.generateName("pano_num");
        // This local hides the field of the same name, so saving a panorama frame never changes
        // the path that recordVideoWithSong mixes.
        String currentFilePath = StoragePaths.panoramaDir + File.separator + name;
        AppUtil.saveBitmap(bitmap, currentFilePath, 99);
        panoramaMerger.addFrame(bitmap, 1f, true);
        FileInfo fileInfo = new FileInfo();
        fileInfo.setThumbPath(currentFilePath);
        fileInfo.setSelected(false);
        fileInfo.setName(name);
        fileInfo.setPath(currentFilePath);
        // The list is changed on the calling thread. The adapter refresh is posted so the views
        // are only touched on the handler's thread.
        fileList.add(fileInfo);
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                thumbAdapter.setData(fileList);
                thumbAdapter.notifyDataSetChanged();
                fileRecyclerView.smoothScrollToPosition(thumbAdapter.getItemCount() - 1);
            }
        });
        // The merge runs on the 16th frame. The counter and the capture request are reset first,
        // so a frame arriving during the merge starts a new batch.
        if (panoramaCount > 15) {
            ToastUtil.showText(getString(com.lanvaria.gpskai.R.string.wait_a_moment));
            panoramaCount = 0;
            captureRequested = false;
            mergePanoramaPicture();
        }
    }

    private void showInputDialog(String type, int editType) {
        InputContentDialog fragment = new InputContentDialog();
        fragment.setTitle(type);
        fragment.setOnContentListener(new InputContentDialog.InputContentListener() {
            @Override
            public void onContentConfirm(String content, String dialogTag) {
                // An empty entry is treated as "1", so it ends up at the lower bound of each range
                // below.
                if (TextUtils.isEmpty(content)) {
                    content = "1";
                }
                if (org.apache.commons.lang3.math.NumberUtils.a(content)) {
                    int digit = Integer.parseInt(content);
                    if (mapView.poiMode) {
                        if (mapView.poiInfo == null) return;
                        if (editType == 0) {
                            // POI distance is clamped to 1..100. All POI values fit a byte without
                            // wrapping.
                            if (digit > 100) {
                                digit = 100;
                            } else if (digit < 1) {
                                digit = 1;
                            }
                            mapView.poiInfo.distance = (byte) digit;
                        } else if (editType == 1) {
                            // Speed is clamped to 10..50 in both POI and waypoint mode.
                            if (digit > 50) {
                                digit = 50;
                            } else if (digit < 10) {
                                digit = 10;
                            }
                            mapView.poiInfo.speed = (byte) digit;
                        } else if (editType == 2) {
                            // POI rotation is clamped to 1..10.
                            if (digit > 10) {
                                digit = 10;
                            } else if (digit < 1) {
                                digit = 1;
                            }
                            mapView.poiInfo.rotation = (byte) digit;
                        }
                        updateGpsLabels(0);
                    } else {
                        if (editType == 0) {
                            if (digit > 300) {
                                digit = 10;
                            } else if (digit < 1) {
                                digit = 1;
                            }
                            // The write is skipped when selectedIndex is past the end of the
                            // waypoint list.
                            if (mapView.waypoints.size() > mapView.selectedIndex)
                                mapView.waypoints.get(mapView.selectedIndex).setAltitude((byte) digit);
                        } else if (editType == 1) {
                            if (digit > 50) {
                                digit = 50;
                            } else if (digit < 10) {
                                digit = 10;
                            }
                            if (mapView.waypoints.size() > mapView.selectedIndex)
                                mapView.waypoints.get(mapView.selectedIndex).setSpeed((byte) digit);
                        }
                        updateGpsLabels(1);
                    }
                } else {
                    ToastUtil.showText(getString(com.lanvaria.gpskai.R.string.login_user_input_error));
                }
            }

            @Override
            public void onContentCancel(String dialogTag) {
            }
        });
        if (getActivity() != null)
            fragment.show(getActivity().getSupportFragmentManager(), "input_content_dialog");
    }

    private void layoutBottomView(View rootView) {
        // The width and base height are raw pixels, while the margins are converted from dp. For
        // example, at density 2 the shown bar adds 56 px, so the height becomes 236.
        ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(rootView.getLayoutParams());
        int rightMargin = AppUtil.dp2px(getContext(), 10);
        int bottomMargin = AppUtil.dp2px(getContext(), 0);
        int height;
        if (bottomBarShown) {
            bottomMargin = AppUtil.dp2px(getContext(), 28);
            height = bottomMargin + 180;
        } else {
            height = 180;
        }
        marginParams.setMargins(0, 0, rightMargin, bottomMargin);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(marginParams);
        params.width = 320;
        params.height = height;
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootView.setLayoutParams(params);
    }

    private void showRecordQualityDialog(Context context) {
        String title = context.getResources().getString(com.lanvaria.gpskai.R.string.setting_record_quality);
        String[] names = cameraSettings.getVideoSettings().getOptionNames();
        List values = cameraSettings.getVideoSettings().getOptionValues();
        if (names == null) {
            return;
        }
        int length = names.length;
        String current = cameraSettings.getVideoSettings().getCurrentOption();
        // If the current option matches no name, the first item is preselected. If it matches
        // several, the last one wins.
        int checkedIndex = 0;
        for (int i = 0; i < length; i++) {
            if (names[i].equals(current)) {
                checkedIndex = i;
            }
        }
        cameraSettings.getImageSettings().getOptionNames();
        cameraSettings.getImageSettings().getOptionValues();
        showSingleChoiceDialog(title, names, checkedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Names and values are read by the same index, so the two lists must stay aligned.
                String value = (String) values.get(which);
                // The label is updated only when the camera accepts the option. The dialog is
                // closed in either case.
                if (cameraSettings.getVideoSettings().selectOption(value)) {
                    recordQualityText.setText(names[which]);
                }
                dialog.dismiss();
            }
        }, false);
    }

    private void showSingleChoiceDialog(CharSequence title, CharSequence[] items, int checkedItem,
            DialogInterface.OnClickListener listener, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title).setSingleChoiceItems(items, checkedItem, listener).create();
        builder.setCancelable(cancelable);
        builder.show();
    }

    public void onLanguageChange() {
    }

    private int getDefaultProgress(int index) {
        // The index is ignored, and every slider gets 30.
        return 30;
    }

    @Override
    public void onDataReceived(byte[] data, int length) {

    }

    @Override
    public void onDisconnected() {

    }

    public void onRecordToggle(boolean enabled) {
    }

    public void onProgressChanged(int value) {
    }

    private class RecordCountdownTimer extends CountDownTimer {
        public RecordCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            countdownBar.setVisibility(View.GONE);
            countdownLabel.setVisibility(View.GONE);
            countdownValue.setVisibility(View.GONE);
            if (VideoIcatchFragment.this.isRecording) {
                // Removing first keeps only one stop message pending. 2560 is the same message the
                // video broadcasts below use.
                VideoIcatchFragment.this.messageHandler.removeMessages(2560);
                VideoIcatchFragment.this.messageHandler.sendEmptyMessageDelayed(2560, 100L);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // countdownDuration and millisUntilFinished are both in milliseconds, so this is the
            // elapsed time. For example, 10000 - 7400 = 2600 ms, which is 2.6 s and rounds to 3
            // for both the bar and the label.
            int second = VideoIcatchFragment.this.countdownDuration - (int) millisUntilFinished;
            float seconds = second / 1000f;
            countdownBar.setProgress(Math.round(seconds));
            String src = TimeFormatter.formatSeconds(Math.round(seconds));
            countdownValue.setText("" + src);
        }
    }

    private class ActionBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored once the fragment has no activity, so views and getActivity()
            // are never used after detach.
            if (context == null || TextUtils.isEmpty(action) || getActivity() == null) {
                return;
            }
            switch (action) {
                case "com.lanvaria_rssi":
                    int rssiNum = intent.getIntExtra("com.lanvaria_rssi_num", 0);
                    // A missing extra reads as 0 and shows the weakest icon. Level 5 reuses the
                    // level-4 icon, and any other value shows the not-connected icon.
                    if (rssiNum == 0) {
                        wifiIcon.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi0);
                    } else if (rssiNum == 1) {
                        wifiIcon.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi1);
                    } else if (rssiNum == 2) {
                        wifiIcon.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi2);
                    } else if (rssiNum == 3) {
                        wifiIcon.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi3);
                    } else if (rssiNum == 4) {
                        wifiIcon.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi4);
                    } else if (rssiNum == 5) {
                        wifiIcon.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi4);
                    } else {
                        wifiIcon.setImageResource(com.lanvaria.gpskai.R.mipmap.bg_wifi_not);
                    }
                    break;
                case "com.lanvaria_language_change":
                    onLanguageChange();
                    break;
                case "com.lanvaria_hold":
                    // Each handler message in this receiver is removed before it is resent, so a
                    // burst of broadcasts collapses into one delayed message.
                    messageHandler.removeMessages(2577);
                    messageHandler.sendEmptyMessageDelayed(2577, 100L);
                    break;
                case "com.lanvaria_take_photo":
                    rectView.reset();
                    boolean isStartCount = intent.getBooleanExtra("com.lanvaria_count_video", true);
                    if (isStartCount) {
                        // Uses a 3030 ms countdown that ticks every 1000 ms. The last argument is
                        // true for photos and false for video.
                        new CaptureCountdown(getActivity(), 3030L, 1000L, conTimeView, "", true).start();
                    } else {
                        messageHandler.removeMessages(2561);
                        messageHandler.sendEmptyMessageDelayed(2561, 600L);
                    }
                    break;
                case "com.lanvaria_take_video":
                    // Type 0 starts a recording, with or without the on-screen countdown. Type 1
                    // only acts while not recording, and type 2 only while recording. Any other
                    // type does nothing.
                    int stopVideoType = intent.getIntExtra("com.lanvaria_stop_video", 0);
                    boolean isStart = intent.getBooleanExtra("com.lanvaria_count_video", true);
                    if (stopVideoType == 0) {
                        rectView.reset();
                        if (isStart) {
                            new CaptureCountdown(getActivity(), 3030L, 1000L, conTimeView, "", false).start();
                        } else {
                            messageHandler.removeMessages(2560);
                            messageHandler.sendEmptyMessageDelayed(2560, 600L);
                        }
                    } else if (stopVideoType == 1) {
                        if (!isRecording) {
                            messageHandler.removeMessages(2560);
                            messageHandler.sendEmptyMessageDelayed(2560, 600L);
                        }
                    } else if (stopVideoType == 2) {
                        if (isRecording) {
                            messageHandler.removeMessages(2560);
                            messageHandler.sendEmptyMessageDelayed(2560, 600L);
                        }
                    }
                    break;
                case "com.lanvaria_time_finish": {
                    // The panel can be null here, unlike the other views this receiver uses, so it
                    // is checked before capturing is cleared.
                    ControlPadView controlPadView = bizhangPanel;
                    if (controlPadView != null) {
                        controlPadView.setCapturing(false);
                    }
                    messageHandler.removeMessages(2561);
                    messageHandler.sendEmptyMessageDelayed(2561, 600L);
                    break;
                }
                case "com.lanvaria_time_finish_video": {
                    ControlPadView controlPadView = bizhangPanel;
                    if (controlPadView != null) {
                        controlPadView.setCapturing(false);
                    }
                    messageHandler.removeMessages(2560);
                    messageHandler.sendEmptyMessageDelayed(2560, 600L);
                    break;
                }
                default:
                    break;
            }
        }

    }


}
