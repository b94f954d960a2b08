package com.lanvaria.gpskai.ui.fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.jieli.lib.dv.control.intercom.IntercomManager;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.projection.OnSendStateListener;
import com.lanvaria.core.command.client.CommandClient;
import com.lanvaria.core.command.dispatch.CommandDispatcher;
import com.lanvaria.core.command.dispatch.CommandListener;
import com.lanvaria.core.device.DeviceEventHub;
import com.lanvaria.core.flight.FlightController;
import com.lanvaria.core.record.StopRecordingCallback;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.adapter.PagerSettingAdapter;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.dialog.NotifyDialog;
import com.lanvaria.gpskai.ui.widget.AudioStreamWidget;
import com.lanvaria.gpskai.ui.widget.ControlPadView;
import com.lanvaria.gpskai.ui.widget.MenuPopup;
import com.lanvaria.gpskai.ui.widget.RectView;
import com.lanvaria.gpskai.ui.widget.RxMapView;
import com.lanvaria.gpskai.ui.widget.SwitchButton;
import com.lanvaria.gpskai.ui.widget.media.IjkVideoView;
import com.lanvaria.gpskai.ui.widget.media.ShareTextureView;
import com.lanvaria.gpskai.util.ClientManager;
import com.lanvaria.gpskai.util.LogUtil;
import com.lanvaria.gpskai.util.PreferenceUtil;
import com.lanvaria.gpskai.util.SoundPlayer;
import com.lanvaria.gpskai.util.ThreadUtil;
import com.lanvaria.gpskai.util.media.MediaHelper;
import java.util.ArrayList;

public class VideoFragment extends BaseFragment implements View.OnClickListener, DeviceEventHub.OnEventListener, CommandListener<CmdInfo>, MediaHelper.OnMediaListener, OnSendStateListener {
    boolean isLocalRecording = false;
    public double droneLatitude = 0;
    public double droneLongitude = 0;
    RxMapView mapView;
    private boolean layoutRefreshEnabled;
    private RectView rectOverlay;
    private boolean isRecording;
    private boolean checkCard;
    private View rootView;
    private View settingPage3;
    private ImageButton voiceButton;
    private ImageView recordFlag;
    private IjkVideoView videoView;
    private IjkVideoView smallVideoView;
    private ProgressBar loadingBar;
    private ImageButton resolutionButton;
    private boolean smallPreviewVisible;
    private ShareTextureView shareTextureView;
    private TableLayout settingsTable;
    private boolean controlsShown;
    private boolean intercomActive;
    private boolean gestureFlag;
    private boolean streamOpened;
    private LinearLayout gpsInfoLayout;
    private TextView distanceText;
    private TextView distanceText2;
    private TextView altitudeText;
    ControlPadView controlPadView;
    private SwitchButton pvSoundSwitch;
    private MenuPopup popupMenu;
    private RealtimeStream realtimeStream;
    private IntercomManager intercomManager;
    private ImageButton playButton;
    private TextView deviceNameText;
    private ViewPager viewPager;
    private PagerSettingAdapter settingAdapter;
    private boolean bizhangEnabled;
    private boolean isPlaying;
    private SwitchButton bizhangSwitch;
    private SwitchButton planeBizhangSwitch;
    private boolean isSwitching;
    private SeekBar playProgressBar;
    AudioStreamWidget audioStream;
    private SwitchButton mainSwitch;
    private FlightController flightController;
    private RadioButton radioButton;
    private ArrayList<View> pageViews;
    private ArrayList<String> pageTitles;
    private ImageView statusIcon;
    TextView totalTimeText;
    TextView currentTimeText;
    View settingPage1;
    View settingPage2;
    private int filterIndex = 0;

    private ActionReceiver controlReceiver;
    private NotifyDialog errorDialog;
    private DeviceEventHub deviceEventHub;
    private PowerManager.WakeLock wakeLock;
    private CommandClient commandClient;

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (layoutRefreshEnabled) {
            // re-post the layout refresh for the new configuration
            messageHandler.removeMessages(2560);
            messageHandler.sendEmptyMessage(2560);
        }
        applyOrientation(configuration.orientation);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        LogUtil.i(TAG, "onCreateView...");
        rootView = inflater.inflate(R.layout.fragment_video, container, false);

        rectOverlay = rootView.findViewById(R.id.rect_view);
        rectOverlay.setOnTouchListener(videoTouchListener);

        videoView = rootView.findViewById(R.id.video_view);
        // Mode 2 uses ratio 3 and mode 1 uses ratio 1; any other mode leaves the view's own
        // default ratio.
        if (application.aspectRatioMode == 2) {
            videoView.setAspectRatio(3);
        } else if (application.aspectRatioMode == 1) {
            videoView.setAspectRatio(1);
        }
        smallVideoView = rootView.findViewById(R.id.video_view_small);
        // The small preview always uses ratio 3, whatever aspectRatioMode says.
        smallVideoView.setAspectRatio(3);

        shareTextureView = rootView.findViewById(R.id.surface_small);
        playButton = rootView.findViewById(R.id.rts_play);
        voiceButton = rootView.findViewById(R.id.voice_control);

        recordFlag = rootView.findViewById(R.id.record_flag);
        loadingBar = rootView.findViewById(R.id.rts_loading);
        resolutionButton = rootView.findViewById(R.id.adjust_rts_resolution);

        settingsTable = rootView.findViewById(R.id.hud_view);
        videoView.setHudView(settingsTable);
        playProgressBar = rootView.findViewById(R.id.music_player_progress);
        totalTimeText = rootView.findViewById(R.id.total_time);
        currentTimeText = rootView.findViewById(R.id.current_time);

        playButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        resolutionButton.setOnClickListener(this);

        //播放器
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnErrorListener(errorListener);
        videoView.setmSurfaceHolderCallback(surfaceCallback);

        // Inflated without a parent, so the root layout params apply only once the pager adds the
        // page. Page order must match the title order below.
        settingPage1 = inflater.inflate(R.layout.view_setting_layout1, null);
        settingPage2 = inflater.inflate(R.layout.view_setting_layout2, null);
        settingPage3 = inflater.inflate(R.layout.view_setting_layout3, null);
        pageViews = new ArrayList<>();

        pageViews.add(settingPage1);
        pageViews.add(settingPage2);
        pageViews.add(settingPage3);

        pageTitles = new ArrayList<>();
        pageTitles.add(getString(R.string.setting_pager_title_0));
        pageTitles.add(getString(R.string.setting_pager_title_1));
        pageTitles.add(getString(R.string.setting_pager_title_2));

        // Throws ClassCastException if this fragment is hosted by anything other than
        // MainActivity.
        flightController = ((MainActivity) getActivity()).flightController;

        initViews();
        initMap(savedInstanceState);
        initMenuButtons();
        initSettingViews();

        setupPanels();
        setupListeners();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
        LogUtil.i(TAG, "onDestroy ");
        // Releases only a held lock, because releasing an unheld wake lock throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (deviceEventHub != null) {
            deviceEventHub.release();
            deviceEventHub = null;
        }
        if (intercomManager != null) {
            intercomManager.closeClient();
            intercomManager = null;
        }
        // A null token drops every pending message and callback, so none runs after destroy.
        messageHandler.removeCallbacksAndMessages(null);
        if (errorDialog != null) {
            if (errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
        }
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
        if (commandClient != null) {
            commandClient.destroy();
            commandClient = null;
        }
        System.gc();
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtil.i(TAG, "onStart...");
        CommandDispatcher.getInstance().addListener(this);
        initJLApplication();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched again on every resume so the fragment uses the activity's current instance. It
        // must not be null, because resume() is called on it below.
        flightController = ((MainActivity) getActivity()).flightController;

        // Per-session state is reset each time the fragment becomes visible.
        streamOpened = false;
        checkCard = true;
        isRecording = false;
        // The small-preview flag is kept only while its texture view is still visible.
        if (shareTextureView != null && shareTextureView.getVisibility() != View.VISIBLE) {
            smallPreviewVisible = false;
        }
        isSwitching = false;
        flightController.resume();
        checkCardStatus(checkCard);
        setControlsVisible(controlsShown, true);
        LogUtil.i(TAG, "onResume...");

        // Flight data and status are requested only while connected. Otherwise the preview flag
        // stays false, as onPause left it.
        if (ClientManager.getClient().isConnected()) {
            startFlightData();
            requestDeviceStatus();
            ((MainActivity) getActivity()).setPreviewActive(true);
        }
        if (mapView != null) {
            mapView.onResume();
        }

        // Rebroadcasts the last known RSSI so receivers can refresh straight away.
        Intent intent = new Intent("com.lanvaria_rssi");
        intent.putExtra("com.lanvaria_rssi_num", application.rssi);
        application.sendBroadcast(intent);
        registerActionReceiver();
        // Mode 0 follows the current configuration, 1 forces portrait and 2 forces landscape.
        // Other values apply nothing.
        if (!application.orientationLocked) {
            Configuration configuration = getResources().getConfiguration();// 获取设置的配置信息
            if (application.orientationMode == 0) {
                applyOrientation(configuration.orientation);
            } else if (application.orientationMode == 1) {
                applyOrientation(Configuration.ORIENTATION_PORTRAIT);
            } else if (application.orientationMode == 2) {
                applyOrientation(Configuration.ORIENTATION_LANDSCAPE);
            }

        }
        // Flight modes other than 1 and 2 leave the name text unchanged.
        if (flightController.getFlightData().flightMode == 1) {
            deviceNameText.setText(R.string.gps_gps_mode);//GPS模式
        } else if (flightController.getFlightData().flightMode == 2) {
            deviceNameText.setText(R.string.althold);//定高模式
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        gestureFlag = false;
        gpsInfoLayout.setVisibility(View.GONE);
        closeMenus();
        LogUtil.i(TAG, "onPause ");
        stopFlightData();
        if (realtimeStream != null) {
            realtimeStream.unregisterStreamListener(realTimeListener);
        }
        // Turns the intercom off through the same click path the user would take.
        if (intercomActive) {
            voiceButton.performClick();
        }
        // The filter index goes back to 0 every time the fragment pauses.
        filterIndex = 0;

        if (mapView != null) {
            mapView.onPause();
        }
        if (controlPadView != null) {
            controlPadView.onPause();
        }
        bizhangEnabled = false;
        if (audioStream != null) {
            audioStream.onPause();
        }
        // Skipped if either coordinate is exactly 0, so a position on the equator or the prime
        // meridian is not saved. Example: 22.5431 becomes 225431000. Even 180 degrees gives 1.8e9,
        // which still fits in an int. The cast truncates toward zero.
        if (droneLatitude != 0 && droneLongitude != 0) {
            // stored as degrees * 1e7
            PreferenceUtil.putInt(getContext(), "drone_latitude", (int) (droneLatitude * 10000000));
            PreferenceUtil.putInt(getContext(), "drone_longitude", (int) (droneLongitude * 10000000));
        }
        ((MainActivity) getActivity()).setPreviewActive(false);
        SoundPlayer.getInstance().release();
        // The player is released last, after the stream listener is unregistered above.
        releasePlayer();
    }

    /**
     * Any send-state report ends intercom sending. The sender thread is stopped on the calling
     * thread, and the flag and button are updated on the UI thread.
     */
    @Override
    public void onState(int state, String message) {
        if (intercomManager != null) {
            intercomManager.stopSendDataThread();
        }
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoFragment.this.intercomActive = false;
                VideoFragment.this.refreshVoiceButton();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtil.i(TAG, "onStop ");
        // The receiver is nulled after unregistering so a later onStop does not unregister it
        // twice, which throws IllegalArgumentException.
        if (controlReceiver != null) {
            MainApplication.getInstance().unregisterReceiver(controlReceiver);
            controlReceiver = null;
        }
        // Pairs with addListener in onStart, so commands reach this fragment only between onStart
        // and onStop.
        CommandDispatcher.getInstance().removeListener(this);
        messageHandler.removeMessages(2562);
        releaseJLApplication();
        // Local recording is stopped once the fragment is no longer visible.
        if (isLocalRecording) {
            toggleLocalRecording(false);
        }
        if (mapView != null) {
            mapView.onStop();
        }
    }

    /**
     * Asks whether to stop local recording. The callback may be null, and then both buttons only
     * close the dialog.
     */
    public void showStopLocalRecordingDialog(StopRecordingCallback callback) {
        NotifyDialog.Builder builder = new NotifyDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_tips);
        builder.setContent(R.string.recording_will_stop);
        builder.setNegativeButton(R.string.dialog_no, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        builder.setPositiveButton(R.string.dialog_yes, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        });
        NotifyDialog dialog = builder.create();
        // Not cancelable, so the user must pick yes or no.
        dialog.setCancelable(false);
        // A detached fragment shows nothing, and then neither callback is ever invoked.
        if (!dialog.isShowing() && getActivity() != null) {
            dialog.show(getActivity().getSupportFragmentManager(), "Stop_local_recording");
        }
    }

}
