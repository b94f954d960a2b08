package com.lanvaria.gpskai.ui.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.lanvaria.core.camera.device.CameraDevice;
import com.lanvaria.core.camera.media.MediaState;
import com.lanvaria.core.camera.session.CameraSession;
import com.lanvaria.core.config.BaseProtocol;
import com.lanvaria.core.event.DeviceEventHub;
import com.lanvaria.core.listener.ItemClickListener;
import com.lanvaria.core.listener.StopRecordingCallback;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.adapter.DeviceMediaThumbAdapter;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.dialog.NotifyDialog;
import com.lanvaria.gpskai.ui.widget.ControlPadView;
import com.lanvaria.gpskai.ui.widget.GestureListenerView;
import com.lanvaria.gpskai.ui.widget.RectView;
import com.lanvaria.gpskai.ui.widget.RxMapView;
import com.lanvaria.gpskai.ui.widget.SpacesItemDecoration;
import com.lanvaria.gpskai.ui.widget.SwitchButton;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.media.ShareTextureView;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.PrefsUtil;
import com.lanvaria.gpskai.util.mix.MusicMixer;
import java.util.ArrayList;

/**
 * Live video screen: it shows the camera stream, flight telemetry, map and device media
 * thumbnails. It listens for device events and music mix results.
 */
public class VideoIcatchFragment extends BaseFragment implements View.OnClickListener, DeviceEventHub.DeviceEventListener, MusicMixer.MixListener {
    private TextView hintText;
    CameraSession cameraControl;
    private TextView batteryText;
    RecyclerView fileRecyclerView;
    private TextView bitrateText;
    private TextView emptyHintText;
    private DeviceMediaThumbAdapter thumbAdapter;
    private LinearLayout bizhangTip;
    private MediaState cameraRecordControl;
    private SeekBar distanceSeekBar;
    private boolean isPanelVisible;
    private SeekBar brightnessSeekBar;
    private boolean bizhangEnabled;
    private SeekBar contrastSeekBar;
    RxMapView mapView;
    private SeekBar pvEvSeek;
    private RectView rectView;
    private IjkVideoView videoView;
    private IjkVideoView smallVideoView;
    private ShareTextureView shareTextureView;
    private ImageButton backButton;
    private ProgressBar loadingBar;
    private ImageView playIcon;
    private TableLayout hudTable;
    private NotifyDialog errorDialog;
    private ActionBroadcastReceiver fileUpdateReceiver;
    GestureListenerView alertPanel;
    private boolean fullScreen;
    private DeviceEventHub playbackTimer;
    ControlPadView bizhangPanel;
    private boolean flying;
    private boolean isActive;
    private SeekBar countdownBar;
    private boolean isMapExpanded;
    TextView countdownLabel;
    private TextView gpsModeText;
    private boolean autoRotate;
    TextView countdownValue;
    private View rootView;
    private BaseProtocol droneController;
    private boolean isLandscape;
    private TextView altitudeText;
    private TextView distanceText;
    private ArrayList<View> pageViews;
    private TextView nameText;
    private ArrayList<String> pageTitles;
    private View overlayView2;
    private View rockerPageView;
    private View footerView;
    private TextView sizeText;
    private TextView subtitleText;
    private boolean isRecording;
    private SwitchButton autoPlaySwitch;
    SwitchButton recordSwitch;
    private CameraDevice cameraConnection;
    private SwitchButton bizhangSwitch;
    private LinearLayout controlBar;
    private int mode = 1;
    public double droneLatitude = 0.0;
    public double droneLongitude = 0.0;
    View.OnTouchListener rectTouchListener;
    private int counter;
    boolean filterMode;
    private ItemClickListener itemListener;
    private boolean isResumed;
    private SurfaceHolder.Callback surfaceCallback;

    private static final int MSG_UPDATE_POSITION = 2562;

    private static final int MSG_UPDATE_PROGRESS = 2560;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // While recording, any queued progress update is dropped and one is sent at once, so
        // rotation leaves a single pending update rather than two.
        if (isRecording) {
            messageHandler.removeMessages(MSG_UPDATE_PROGRESS);
            messageHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        }
        updateLayoutForRotation(newConfig.orientation);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.info(TAG, "onCreateView...");
        isResumed = false;

        rootView = inflater.inflate(com.lanvaria.gpskai.R.layout.fragment_video_parent, container, false);

        rectView = (RectView) rootView.findViewById(com.lanvaria.gpskai.R.id.rect_view);
        rectView.setOnTouchListener(rectTouchListener);

        videoView = (IjkVideoView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_view);
        // Only aspect modes 1 and 2 change the main view's ratio. Other modes keep the view's own
        // default.
        if (host.aspectMode == 2) {
            videoView.setAspectRatio(3);
        } else if (host.aspectMode == 1) {
            videoView.setAspectRatio(1);
        }
        smallVideoView = (IjkVideoView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_view_small);
        smallVideoView.setAspectRatio(3);
        shareTextureView = (ShareTextureView) rootView.findViewById(com.lanvaria.gpskai.R.id.surface_small);
        backButton = (ImageButton) rootView.findViewById(com.lanvaria.gpskai.R.id.rts_play);
        playIcon = (ImageView) rootView.findViewById(com.lanvaria.gpskai.R.id.record_flag);
        loadingBar = (ProgressBar) rootView.findViewById(com.lanvaria.gpskai.R.id.rts_loading);
        hudTable = (TableLayout) rootView.findViewById(com.lanvaria.gpskai.R.id.hud_view);

        videoView.setHudView(hudTable);
        countdownBar = (SeekBar) rootView.findViewById(com.lanvaria.gpskai.R.id.music_player_progress);
        countdownLabel = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.total_time);
        countdownValue = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.current_time);


        backButton.setOnClickListener(this);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setmSurfaceHolderCallback(surfaceCallback);

        int width = videoView.getWidth();
        int height = videoView.getHeight();
        overlayView2 = inflater.inflate(com.lanvaria.gpskai.R.layout.view_setting_layout1, null);

        rockerPageView = inflater.inflate(com.lanvaria.gpskai.R.layout.view_setting_layout2, null);

        footerView = inflater.inflate(com.lanvaria.gpskai.R.layout.view_setting_layout3, null);

        pageViews = new ArrayList<View>();
        pageViews.add(overlayView2);
        pageViews.add(rockerPageView);
        pageViews.add(footerView);


        pageTitles = new ArrayList<>();

        pageTitles.add(getString(com.lanvaria.gpskai.R.string.setting_pager_title_0));

        pageTitles.add(getString(com.lanvaria.gpskai.R.string.setting_pager_title_1));

        pageTitles.add(getString(com.lanvaria.gpskai.R.string.setting_pager_title_2));


        // The host must be a MainActivity, or this cast throws. The protocol is read again in
        // onResume.
        droneController = ((MainActivity) getActivity()).protocol;

        findViews();
        restoreState(savedInstanceState);
        initMenuIcons();
        bindViews();
        initPanoView();

        updatePreviewVisibility();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
        Logger.info(TAG, "onDestroy ");
        if (playbackTimer != null) {
            playbackTimer.release();
            playbackTimer = null;
        }
        // Passing null clears every pending message and callback, so none run against a destroyed
        // fragment.
        messageHandler.removeCallbacksAndMessages(null);
        if (errorDialog != null) {
            if (errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
        }
        System.gc();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing hides the control bar and clears motion, preview, panel and obstacle-avoidance
        // state, so onResume starts from a known state.
        isPanelVisible = false;
        controlBar.setVisibility(View.GONE);
        resetMotionState();
        Logger.info(TAG, "onPause ");
        stopPreview();

        onDeviceDisconnected();
        counter = 0;
        if (mapView != null) mapView.onPause();
        if (bizhangPanel != null) bizhangPanel.pause();
        bizhangEnabled = false;
        if (alertPanel != null) alertPanel.pause();

        // Coordinates are stored as integers scaled by 1e7, truncated toward zero (22.5431234
        // becomes 225431234). The largest longitude, 180 * 1e7 = 1.8e9, still fits in an int. A
        // value of exactly 0 on either axis counts as no fix, so neither coordinate is saved then.
        if (droneLatitude != 0 && droneLongitude != 0) {
            PrefsUtil.putInt(getContext(), "drone_latitude", (int) (droneLatitude * 1e7));
            PrefsUtil.putInt(getContext(), "drone_longitude", (int) (droneLongitude * 1e7));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        droneController = ((MainActivity) getActivity()).protocol;
        fullScreen = false;
        isActive = true;
        flying = false;
        // The expanded-map flag is cleared only when the small texture view exists and is hidden.
        // A null view keeps the previous flag.
        if (shareTextureView != null && shareTextureView.getVisibility() != View.VISIBLE) {
            isMapExpanded = false;
        }
        isLandscape = false;
        droneController.resume();
        setOverlayVisible(autoRotate, true);
        Logger.info(TAG, "onResume...");
        if (mapView != null) {
            mapView.onResume();
        }
        initIcatchVideo();

        Intent intent = new Intent("com.lanvaria_rssi");
        intent.putExtra("com.lanvaria_rssi_num", host.rssi);
        host.sendBroadcast(intent);

        setupDetector();
        // isResumed is set to false in onCreateView, so a freshly created view only starts the
        // preview here once something else has set the flag and the camera reports connected.
        if (cameraConnection != null && cameraConnection.isConnected() && isResumed) {
            Logger.debug(TAG, "from onResume...0");
            startPreview();
        }

        if (!host.orientationLocked) {
            Configuration configuration = getResources().getConfiguration();
            // Mode 0 follows the current configuration. Modes 1 and 2 force the layout to the
            // Configuration values for portrait and landscape. Any other mode leaves the layout
            // unchanged.
            if (host.orientationMode == 0)
                updateLayoutForRotation(configuration.orientation);
            else {
                if (host.orientationMode == 1)
                    updateLayoutForRotation(1);
                else if (host.orientationMode == 2)
                    updateLayoutForRotation(2);
            }
        }

        // Flight modes other than 1 and 2 leave the text as it was.
        if (droneController.getFlightStatus().flightMode == 1) {
            gpsModeText.setText(com.lanvaria.gpskai.R.string.gps_gps_mode);
        } else if (droneController.getFlightStatus().flightMode == 2) {
            gpsModeText.setText(com.lanvaria.gpskai.R.string.althold);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        Logger.info(TAG, "onStart...");
        registerFileReceiver();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.info(TAG, "onStop ");
        // The field is cleared after unregistering, so a later onStop does not unregister the same
        // receiver twice.
        if (fileUpdateReceiver != null) {
            MainApplication.getInstance().unregisterReceiver(fileUpdateReceiver);
            fileUpdateReceiver = null;
        }

        // Only position updates are dropped here. Progress updates are removed only in onDestroy.
        messageHandler.removeMessages(MSG_UPDATE_POSITION);

        if (filterMode) {
            setFilterMode(false);
        }
        if (mapView != null) {
            mapView.onStop();
        }
    }

    public void showStopLocalRecordingDialog(final StopRecordingCallback callback) {
        NotifyDialog.NotifyDialogBuilder builder = new NotifyDialog.NotifyDialogBuilder(getActivity());
        builder.setTitle(com.lanvaria.gpskai.R.string.dialog_tips);
        builder.setMessage(com.lanvaria.gpskai.R.string.recording_will_stop);
        builder.setNegativeButton(com.lanvaria.gpskai.R.string.dialog_no, new View.OnClickListener() {
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        builder.setPositiveButton(com.lanvaria.gpskai.R.string.dialog_yes, new View.OnClickListener() {
            public void onClick(View v) {
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        });
        NotifyDialog dialog = builder.create();
        // Not cancelable, so the user must answer and one of the callback methods runs. A null
        // callback makes both buttons just close the dialog.
        dialog.setCancelable(false);
        // A newly created dialog is not showing yet, so in practice this only guards against a
        // detached fragment.
        if (!dialog.isShowing() && getActivity() != null) {
            dialog.show(getActivity().getSupportFragmentManager(), "Stop_local_recording");
        }
    }

    /**
     * Horizontal thumbnail strip with 2-pixel spacing. setHasFixedSize assumes item changes never
     * resize the RecyclerView itself.
     */
    private void initPanoView() {
        fileRecyclerView = (RecyclerView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_pano_photo);
        emptyHintText = (TextView) rootView.findViewById(com.lanvaria.gpskai.R.id.video_pano_text);
        bizhangTip = (LinearLayout) rootView.findViewById(com.lanvaria.gpskai.R.id.tip_bizhang);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        fileRecyclerView.setLayoutManager(layoutManager);
        fileRecyclerView.addItemDecoration(new SpacesItemDecoration(2));
        fileRecyclerView.setItemAnimator(new DefaultItemAnimator());
        fileRecyclerView.setHasFixedSize(true);
        thumbAdapter = new DeviceMediaThumbAdapter();
        thumbAdapter.setOnItemClickListener(itemListener);
        fileRecyclerView.setAdapter(thumbAdapter);
    }

    /**
     * Reads the camera's current brightness, contrast, EV and name settings into the matching
     * controls. Seek bars that are still null are skipped.
     */
    private void refreshSettingControls() {

        String[] tempLimits = cameraRecordControl.getBrightnessOption().getValues();
        if (tempLimits != null) {
            int keys = tempLimits.length;
            String tempValue = cameraRecordControl.getBrightnessOption().getSelectedValue();
            int value = 0;
            // The index of the selected value becomes the seek position. The last match wins, and
            // no match leaves position 0.
            for (int i = 0; i < keys; i++) {
                if (tempLimits[i] != null && tempLimits[i].equals(tempValue)) {
                    value = i;
                }
            }
            if (brightnessSeekBar != null) {
                // The maximum is fixed at 4, so only the first five brightness values can be
                // shown, whatever the option list length.
                brightnessSeekBar.setMax(4);
                brightnessSeekBar.setProgress(value);
            }
        }

        if (cameraControl.hasProperty(0x5010)) {
            int contrast = cameraControl.getContrast();
            if (contrastSeekBar != null) {
                // Contrast is shifted by 2 to become a non-negative seek position, so -2 maps to 0
                // and 2 maps to 4.
                contrastSeekBar.setProgress(contrast + 2);
            }
        }

        String[] evList = cameraRecordControl.getEvOption().getValues();
        if (evList != null) {
            int count = evList.length;
            String ev = cameraRecordControl.getEvOption().getCurrentValue();
            int current = 0;
            for (int i = 0; i < count; i++) {
                if (evList[i].equals(ev)) {
                    current = i;
                }
            }
            if (pvEvSeek != null) {
                // Unlike brightness, the EV bar's range follows the list length, so ten values
                // give positions 0 to 9.
                pvEvSeek.setMax(count - 1);
                pvEvSeek.setProgress(current);
            }
        }

        final String s = cameraRecordControl.getNameOption().getCurrentValue();
        // Posted to the UI thread so the text view is only touched there. If already on the UI
        // thread, it runs immediately.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                nameText.setText(s);
            }
        });

    }

}
