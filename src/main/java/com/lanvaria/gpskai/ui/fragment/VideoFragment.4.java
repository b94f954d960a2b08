package com.lanvaria.gpskai.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.projection.OnSendStateListener;
import com.lanvaria.core.camera.callback.CmdCallback;
import com.lanvaria.core.camera.callback.EventBus;
import com.lanvaria.core.camera.debug.CameraSettingsHelper;
import com.lanvaria.core.camera.debug.DebugSettingsHelper;
import com.lanvaria.core.config.BaseProtocol;
import com.lanvaria.core.device.DeviceEventHub;
import com.lanvaria.core.listener.ItemClickListener;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.FileInfo;
import com.lanvaria.gpskai.bean.Song;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.adapter.DeviceMediaThumbAdapter;
import com.lanvaria.gpskai.ui.adapter.PagerSettingAdapter;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.widget.ControlPadView;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.rxcontrol.MicroTrimView;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.CameraController;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.PrefsUtil;
import com.lanvaria.gpskai.util.TimeFormatter;
import com.lanvaria.gpskai.util.ToastUtil;
import com.lanvaria.gpskai.util.mix.MusicMixer;

import java.util.LinkedList;
import java.util.List;

public class VideoFragment extends BaseFragment implements View.OnClickListener, OnSendStateListener,
        DeviceEventHub.DeviceEventListener, CmdCallback<CmdInfo>,
        MusicMixer.MixListener {

    private IjkVideoView videoView;
    private int currentMode = 1;
    private TextView recTimeText;
    public double droneLatitude = 0.00;
    public double droneLongitude = 0.00;
    private int cameraType = 0;
    private ImageView recDotView;

    ControlPadView controlPadView;
    private RadioButton firstRadio;
    private RadioButton modeRadio;
    private RadioButton photoMode5Button;
    private RadioGroup modeGroup;

    private TableLayout settingsTable;

    private PagerSettingAdapter settingAdapter;

    private TextView labelText;

    private boolean pending;

    private boolean active;

    private boolean ready;

    private BaseProtocol flightController;

    private TextView pvWbText;

    private MicroTrimView.OnTrimChangeListener mainTrimListener = new MicroTrimView.OnTrimChangeListener() {
        @Override
        public void onTrimChanged(int cur) {
            // Trims are saved only when trim saving is enabled, but they are always sent to the
            // flight controller. In mode 2 this listener drives trim1; otherwise it drives trim2.
            if (VideoFragment.this.application.isTrimSaveEnabled()) {
                if (application.isMode2()) {//is mode2
                    PrefsUtil.putInt(getContext(), "trim1", cur);
                } else {
                    PrefsUtil.putInt(getContext(), "trim2", cur);
                }
            }
            if (VideoFragment.this.application.isMode2()) {//模式2
                flightController.setTrim1(cur);
            } else {
                flightController.setTrim2(cur);
            }

        }
    };
    private MicroTrimView.OnTrimChangeListener secondTrimListener = new MicroTrimView.OnTrimChangeListener() {
        @Override
        public void onTrimChanged(int cur) {
            // The value is stored under "trim4" and applied with setTrim4.
            if (application.isTrimSaveEnabled()) {
                PrefsUtil.putInt(getContext(), "trim4", cur);
            }
            flightController.setTrim4(cur);
        }
    };
    private MicroTrimView.OnTrimChangeListener thirdTrimListener = new MicroTrimView.OnTrimChangeListener() {
        @Override
        public void onTrimChanged(int cur) {
            if (application.isTrimSaveEnabled()) {
                PrefsUtil.putInt(getContext(), "trim4", cur);
            }
            flightController.setTrim4(cur);
        }
    };

    private TextView statusText;
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // Each tick adds 0.04 s, which matches the default 40 ms delay at 25 fps (1000 / 25 =
            // 40). If frameRate changes, the clock drifts from real time because the increment
            // stays fixed. frameRate must not be zero, since the integer division would throw.
            elapsedTime += 0.04F;// 计时
            elapsedSeconds = (int) elapsedTime;
            frameDelay = 1000 / frameRate;
            String time = TimeFormatter.formatSeconds(elapsedSeconds);
            recTimeText.setText(time);
            // The dot is hidden on even seconds and shown on odd ones, so it blinks with a
            // one-second period.
            if (elapsedSeconds % 2 == 0) {
                recDotView.setBackgroundResource(0);
            } else {
                recDotView.setBackgroundResource(R.mipmap.ic_red_dot);
            }
            // The task reposts itself, so it keeps running until timerTask is removed from
            // messageHandler.
            messageHandler.postDelayed(timerTask, frameDelay);
        }
    };

    private ImageView previewImage;

    private TextView rollText;
    private TextView altitudeText;

    private TextView frontDistanceText;

    private TextView distanceText2;

    private boolean useFeet;
    private TextView distanceText;

    private ViewPager viewPager;

    private TextView limitRthText;

    private View rootView;
    /**
     * 高度距离 改变
     */
    private SeekBar.OnSeekBarChangeListener heightDistanceListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            // Progress below 15 is raised to 15 before use. The stored limits are always in
            // metres; feet are only for display. For example, progress 100 with useFeet shows
            // "328ft" and stores 100.
            if (progress < 15) {
                progress = 15;
            }
            double value = 0;
            String unit = null;
            if (useFeet) {
                value = progress * 3.28;
                unit = "ft";
            } else {
                value = progress;
                unit = "m";
            }
            // The three bars share this listener, and they are told apart by identity.
            if (seekBar == axisBar1) {
                frontDistanceText.setText((int) value + unit);
                flightController.getGpsLimit().maxHeight = progress;
                PrefsUtil.putInt(application, "gps_max_height", flightController.getGpsLimit().maxHeight);
            } else if (seekBar == axisBar2) {
                distanceText.setText((int) value + unit);
                flightController.getGpsLimit().maxDistance = progress;
                PrefsUtil.putInt(application, "gps_max_distance",
                        flightController.getGpsLimit().maxDistance);
            } else if (seekBar == axisBar3) {
                limitRthText.setText((int) value + unit);
                flightController.getGpsLimit().maxRth = progress;
                PrefsUtil.putInt(application, "gps_max_rth",
                        flightController.getGpsLimit().maxRth);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar == axisBar1) {

            } else if (seekBar == axisBar2) {

            } else if (seekBar == axisBar3) {

            }
        }
    };
    private SeekBar axisBar1;

    private SeekBar axisBar2;

    private SeekBar axisBar3;

    private SeekBar.OnSeekBarChangeListener sceneIsoListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            if (seekBar == contrastBar) {
                String wb = "自动";
                // White-balance positions 0–4 map to fixed labels. Any other position shows an
                // empty label.
                switch (i) {
                    case 0:
                        wb = "自动";
                        break;
                    case 1:
                        wb = "日光";
                        break;
                    case 2:
                        wb = "多云";
                        break;
                    case 3:
                        wb = "荧光灯";
                        break;
                    case 4:
                        wb = "白炽灯";
                        break;
                    default:
                        wb = "";
                        break;
                }

                pvWbText.setText(wb);
            } else if (seekBar == hueBar) {
                String iso = "";
                // ISO position 0 is auto, and positions 1–5 double from 200 up to 3200. Other
                // positions leave the label empty.
                switch (i) {

                    case 0:
                        iso = "自动";
                        break;
                    case 1:
                        iso = 200 + "";
                        break;
                    case 2:
                        iso = 400 + "";
                        break;
                    case 3:
                        iso = 800 + "";
                        break;
                    case 4:
                        iso = 1600 + "";
                        break;
                    case 5:
                        iso = 3200 + "";
                        break;
                }

                distanceText2.setText(iso);
            } else if (seekBar == exposureBar) {
                String ev = "";
                // EV positions 0–4 map to -2 through +2, so position 2 is zero. Other positions
                // give an empty label.
                switch (i) {
                    case 0:
                        ev = "-2";
                        break;
                    case 1:
                        ev = "-1";
                        break;
                    case 2:
                        ev = "0";
                        break;
                    case 3:
                        ev = "1";
                        break;
                    case 4:
                        ev = "2";
                        break;

                }
                altitudeText.setText(ev);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private SeekBar contrastBar;

    private SeekBar hueBar;

    private SeekBar exposureBar;

    private boolean rotateMode;
    private boolean rtspMode;
    ImageView snapshotView;
    Bitmap snapshotBitmap;
    /**
     * 截图
     */
    private Runnable hideSnapshotTask = new Runnable() {
        @Override
        public void run() {
            snapshotView.setImageBitmap(null);
            snapshotView.setVisibility(View.GONE);
            // The bitmap is recycled only if it has not been already, then nulled. A second run of
            // this task therefore skips the recycle.
            if (snapshotBitmap != null
                    && !snapshotBitmap.isRecycled()) {
                snapshotBitmap.recycle();
                snapshotBitmap = null;
                System.gc();
            }
        }
    };
    private TextView zoomText;

    private TextView emptyHintText;

    private int elapsedSeconds = 0;
    private float elapsedTime = 0f;

    private float zoomLevel = 1f;
    float currentZoom = 1f;
    float currentRotation = 0f;
    private float baseRotation = 0F;
    private float startRotation = 0F;
    float pivotX = 0f;
    float pivotY = 0f;
    double lastPosZ = 0.0D;
    double lastPosX = 0.0D;
    double lastPosY = 0.0D;
    private float touchStartX = 0f;
    private float touchStartY = 0f;
    private boolean longPressed = false;// 长按
    private boolean multiTouch = false;// 双指
    private ImageView focusIcon;
    private double firstTouchDistance;

    View.OnTouchListener videoTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the first finger's DOWN reaches the control pad, and only when the pad is
            // active and accepts touch. Returning true consumes the event, so the rest of the
            // gesture keeps arriving here.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (controlPadView != null && controlPadView.isActive() && controlPadView.isTouchEnabled()) {
                    controlPadView.touchAt(event.getX(), event.getY());
                }
            }
            return true;
        }
    };
    private double startCenterDistance;
    private double currentCenterDistance;
    private long lastTapTime;

    /**
     * 界面点击 触摸
     */
    View.OnTouchListener previewTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            float diffX;
            float diffY;
            double currentDist;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartX = event.getX();
                    touchStartY = event.getY();
                    startCenterDistance = AppUtil.getCenterDistance(event);
                    long now = System.currentTimeMillis();
                    longPressed = false;
                    // Two DOWNs less than 300 ms apart count as a double tap, unless a second
                    // finger is down. lastTapTime is updated on every DOWN and is also read on UP.
                    if (now - lastTapTime < 300 && !multiTouch) {
                        handleDoubleTap();
                    }
                    lastTapTime = now;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    firstTouchDistance = AppUtil.getFingerSpacing(event);
                    multiTouch = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(!multiTouch) {
                        if(rotateMode) {
                            currentCenterDistance = AppUtil.getCenterDistance(event);
                            // Zoom follows the change in distance from the centre, scaled so that
                            // one full screen width adds 10. For example, on a 1080 px wide
                            // screen, moving 108 px farther out adds 1.0 to zoomLevel.
                            double value = zoomLevel + (currentCenterDistance - startCenterDistance) / MainApplication.screenWidth * 10.0;
                            currentZoom = (float) value;
                            setZoom(currentZoom);
                            // The rotation is the angle of the raw touch point around the screen
                            // centre, so it ignores the view's own offset.
                            int rotation = AppUtil.getAngle(event.getRawX(), event.getRawY(),
                                    MainApplication.screenWidth / 2f, MainApplication.screenHeight / 2f);
                            videoView.setRotation(rotation);
                            currentRotation = rotation;
                        } else {
                            diffX = touchStartX - event.getX();
                            diffY = touchStartY - event.getY();
                            moveVideoView(diffX, diffY);
                        }
                    } else { //双指模式
                        if(!rotateMode) {
                            zoomText.setVisibility(View.VISIBLE);
                            // Pinch zoom adds three times the growth in finger spacing divided by
                            // the view width. For example, spacing that grows by 200 px on a 1000
                            // px wide view adds 0.6.
                            currentDist = AppUtil.getFingerSpacing(event) - firstTouchDistance;
                            double value = zoomLevel + currentDist * 3.0 / videoView.getWidth();
                            setZoom((float) value);
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting any non-last finger ends multi-touch mode and hides the zoom label.
                    multiTouch = false;
                    zoomText.setVisibility(View.GONE);
                    break;
                case MotionEvent.ACTION_UP:
                    now = System.currentTimeMillis();
                    double diffY2 = AppUtil.getDistance(event.getY(), touchStartY);
                    // 快速上下滑动时不处理，长按时复位旋转和缩放
                    if(rotateMode && !(now - lastTapTime < 200 && diffY2 > MainApplication.screenHeight / 3.0f)
                            && longPressed) {
                        // A touch that started on the left half resets rotation to 180; one on the
                        // right half resets it to 0.
                        if (touchStartX < MainApplication.screenWidth / 2.0f) {
                            videoView.setRotation(180);
                            currentRotation = 180;
                        } else {
                            videoView.setRotation(0);
                            currentRotation = 0;
                        }
                        videoView.setScale(1f, 1f);
                        currentZoom = 1f;
                    }
                    touchStartX = 0.0f;
                    touchStartY = 0.0F;
                    // This runs after the reset above, so currentZoom ends each gesture at
                    // zoomLevel even when it was just set to 1.
                    currentZoom = zoomLevel;
                    baseRotation = pivotX;
                    startRotation = pivotY;
                    break;
            }
            // Returning false leaves the event to the view's own onTouchEvent. MOVE and UP reach
            // this listener only if that view consumes the DOWN.
            return false;
        }

    };
    private DeviceMediaThumbAdapter thumbAdapter;
    private boolean filterToggledFlag = false;
    private ActionReceiver controlReceiver;
    private int filterIndex = 0;

    private boolean nightStatus;
    private PowerManager.WakeLock wakeLock;

    private CameraSettingsHelper cameraSettingsHelper;
    public int countdownMillis = 0;
    boolean busy = false;
    int maxItems = 10;
    int pageOffset = 0;
    int pageStep = 1;
    List<FileInfo> fileList = new LinkedList<>();
    Song currentSong;

    /**
     * 缩略图的点击事件
     */
    private ItemClickListener thumbClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View itemView, int pos) {
            Logger.debug(VideoFragment.this.tag, "全景 onItemClick pos =" + pos + ", " + thumbAdapter.getItemCount());
            // Taps are ignored while the adapter is null or holds two or fewer items.
            if (VideoFragment.this.thumbAdapter == null || VideoFragment.this.thumbAdapter.getItemCount() <= 2) {
                return;
            }
             // awaitingSelection is cleared before mergePicture runs, so later taps do not start
             // another merge. pendingIndex restarts at 0.
             if (awaitingSelection) {
                ToastUtil.show(getString(R.string.wait_a_moment));
                emptyHintText.setText(R.string.wait_a_moment);
                pendingIndex = 0;
                awaitingSelection = false;
                mergePicture();
            }
        }

        @Override
        public void onItemLongClick(View itemView, int pos) {

        }
    };
    int pendingIndex;
    boolean awaitingSelection;
    String lastPhotoPath = "";
    private int frameRate = 25;
    private int frameDelay = 40;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.info(tag, "onActivityCreated");
        EventBus.getInstance().register(this);
        rtspMode = PrefsUtil.getPrefs(application).getBoolean("rtsp_state", false);
        CameraController
                .getClient().tryToRequestRecordState(new SendResponse() {
            @Override
            public void onResponse(Integer errorCode) {
                // Any error code other than 1 is treated as a failed send and only logged.
                if (errorCode != 1) {
                    Logger.error(VideoFragment.this.tag, "Send failed!!!");
                }
            }
        });

        if (PrefsUtil.getPrefs(application).getBoolean("debug_settings",
                false)) {
            // The debug helper is created and attached to videoView only once. It is hidden only
            // if it was created earlier.
            if (cameraSettingsHelper == null) {
                cameraSettingsHelper = new DebugSettingsHelper();
                cameraSettingsHelper.attach(videoView);
            }
            cameraSettingsHelper.show(settingsTable);
        } else {
            if (cameraSettingsHelper != null) {
                cameraSettingsHelper.hide(settingsTable);
            }
        }

        // Coordinates are stored as integer degrees times 10^7. For example, 227516460 reads back
        // as 22.7516460. A missing key gives 0.0.
        droneLatitude = PrefsUtil.getPrefs(getContext()).getInt("drone_latitude", 0) / 10000000.0d;
        droneLongitude = PrefsUtil.getPrefs(getContext()).getInt("drone_longitude", 0) / 10000000.0d;

        droneLatitude = 22.75164608317653;
        droneLongitude = 114.23818851364693;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both 4133 and 4135 post message 2562 after 600 ms when PCM is enabled. 4135 also
        // re-registers with the event bus and reloads settings and the camera type.
        if (requestCode == 4133) {
            if (application.isPcmEnabled()) {
                messageHandler.sendMessageDelayed(
                        messageHandler.obtainMessage(2562),
                        600);
            }
        } else if (requestCode == 4135) {
            EventBus.getInstance().register(this);
            refreshSettings();
            cameraType = application.getDeviceConfig().getCameraType();
            if (application.isPcmEnabled()) {
                messageHandler.sendMessageDelayed(
                        messageHandler.obtainMessage(2562),
                        600);
            }
        } else if (resultCode == -1 && requestCode == 10086) {//选择音乐后的回调
            // The song is replaced only when the result carries a "data" extra.
            if ((data != null) && (data.getParcelableExtra("data") != null)) {
                currentSong = (Song) data.getParcelableExtra("data");
                updateMusicSelection(true);
            }

        }

    }


}
