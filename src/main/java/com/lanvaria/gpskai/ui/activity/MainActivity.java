/*
 * Runs the drone's flight link and hosts the app's main screens under a bottom tab bar. A send
 * tick on the main looper posts itself every SEND_INTERVAL ms. Once a protocol is chosen, each
 * tick stores that protocol's frame as ControlClient's command payload. Replies arrive in onData:
 * the first one chooseProtocol recognises replaces the starting GpsProtocol, and every reply goes
 * to the current protocol's parser. The protocol calls back into the CommChannel methods, which
 * store each event in a public field and forward it to whichever live view fragment currently has
 * a view.
 */
package com.lanvaria.gpskai.ui.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lanvaria.core.callback.CommChannel;
import com.lanvaria.core.config.BaseProtocol;
import com.lanvaria.core.config.GpsProtocol;
import com.lanvaria.core.config.GpsProtocol2;
import com.lanvaria.core.config.HyProtocolHandler;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.DebugInfo;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.base.BaseActivity;
import com.lanvaria.gpskai.ui.fragment.DeviceListFragment;
import com.lanvaria.gpskai.ui.fragment.VideoFragment;
import com.lanvaria.gpskai.ui.fragment.VideoIcatchFragment;
import com.lanvaria.gpskai.util.ControlClient;
import com.lanvaria.gpskai.util.ControlStateManager;
import com.lanvaria.gpskai.video.record.LocalRecording;
import com.lanvaria.sdk.net.ResponseListener;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

import java.util.Date;

/**
 * The launcher activity: the fragment container above the bottom bar's tabs. It runs the flight link:
 * the drone's first reply tells its protocol, each send tick the protocol builds its frame for
 * ControlClient, every reply goes to the protocol's parser, and the protocol's events are kept here and
 * handed to the live view's callbacks, the iCatch camera's or the other's.
 */
public class MainActivity extends BaseActivity implements CommChannel, ResponseListener {
    /** Milliseconds between two frames to the drone. */
    public static final int SEND_INTERVAL = 40;

    /**
     * Its visibility doubles as the menu state read by isMenuOpen and closeMenu.
     */
    private BottomBar bottomBar;
    /**
     * Bound to the main looper, so the send tick runs on the UI thread alongside onData's protocol
     * swap and sees the same flightProtocol.
     */
    private final Handler sendHandler = new Handler(Looper.getMainLooper());
    private final Runnable sendTick = new Runnable() {
        @Override
        public void run() {
            // Until a reply names the family, no payload is set, so the starting GpsProtocol never
            // builds a frame.
            if (protocolChosen) {
                ControlClient.getInstance().setCommandPayload(buildFrame(flightProtocol));
            }
            // The tick re-posts itself, so the loop runs until onDestroy removes it.
            sendHandler.postDelayed(this, SEND_INTERVAL);
        }
    };

    /** The drone's protocol: GpsProtocol's family until the drone's first reply names its own. */
    public BaseProtocol flightProtocol = new GpsProtocol(this);
    /**
     * Set once and never cleared, so onError and later replies keep the family first chosen.
     */
    private boolean protocolChosen;

    // The drone's events, kept for the screen.
    public int armedState, takeoffState, landState, flyMode, holdMode, lowBattery, lowBatteryWarning;
    public int compassCalibState, compassCalibStep, accCalibState, gyroCalibState, missionState, nextWaypoint;
    public int maxHeight, maxDistance, maxExtra, goHomeStatus, rcSignal, rcRoll, rcPitch, rcYaw, rcError;
    public int warningState;
    public boolean gpsFine, headless, commandDone, commandSuccess, recordContinuous, recordStart;
    /**
     * Counters: commandAcks grows with each onCommandSuccess, eventFlags with each onEventFlag.
     */
    public int commandAcks, eventFlags;

    // The live view's state kept across its screens.
    private boolean previewActive;
    public boolean needsStickReset, loopRoute, showTopBar;
    public CharSequence deviceName = "";
    /** The target the tracker follows, in the video view's size. */
    public final Rect trackRect = new Rect();
    /**
     * The track fields are written together by updateTrackRect.
     */
    public int trackMode, trackViewWidth, trackViewHeight;
    /**
     * tracking is stored as tracking AND visible, so a hidden target reads as not tracked.
     */
    public boolean tracking, manualTracking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flight link speaks the drone's GPS module protocols: the screens offer the GPS jobs.
        MainApplication.getInstance().gpsDevice = true;
        setContentView(R.layout.activity_main);
        bottomBar = findViewById(R.id.bottomBar);
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(int tabId) {
                // The device tab replaces the container only when neither live view stands;
                // otherwise a standing live view is left in place.
                if (tabId == R.id.tab_device && videoFragment() == null && videoIcatchFragment() == null) {
                    // the cameras to choose from; a live view that stands is kept
                    showFragment(R.id.container, new DeviceListFragment(), DeviceListFragment.class.getSimpleName());
                } else if (tabId == R.id.tab_gallery) {
                    LocalRecording.INSTANCE.gotoGallery(MainActivity.this, bottomBar);
                } else if (tabId == R.id.tab_me) {
                    LocalRecording.INSTANCE.gotoSettings(MainActivity.this, bottomBar);
                }
            }
        });

        // The listener is added before connecting, so replies from the link reach onData and
        // onError.
        ControlClient.getInstance().addListener(this);
        ControlClient.getInstance().connectDefault(SEND_INTERVAL);
        // Starts the send loop; its first run happens on the next pass of the main looper.
        sendHandler.post(sendTick);
    }

    @Override
    protected void onDestroy() {
        // Stops the self-posting tick before the link is released, so no further payloads are set.
        sendHandler.removeCallbacks(sendTick);
        ControlClient.getInstance().release();
        super.onDestroy();
    }

    /** The family of the drone's protocol, from the first bytes of a reply: "FH", FF FE or 58. */
    static BaseProtocol chooseProtocol(byte[] data, CommChannel channel) {
        // The two-byte checks come first and each length test guards the index, so an empty or
        // one-byte reply cannot throw; a lone 0x58 byte picks HyProtocolHandler, and anything else
        // returns null.
        if (data.length >= 2 && data[0] == 0x46 && data[1] == 0x48) {
            return new GpsProtocol(channel);
        } else if (data.length >= 2 && data[0] == (byte) 0xFF && data[1] == (byte) 0xFE) {
            return new GpsProtocol2(channel);
        } else if (data.length >= 1 && data[0] == 0x58) {
            return new HyProtocolHandler(channel);
        }
        return null;
    }

    /**
     * Each family names its frame builder differently; any protocol that is neither GpsProtocol
     * nor GpsProtocol2 (here HyProtocolHandler) uses buildOutgoingPacket.
     */
    private static byte[] buildFrame(BaseProtocol protocol) {
        if (protocol instanceof GpsProtocol) {
            return protocol.buildPacket();
        } else if (protocol instanceof GpsProtocol2) {
            return protocol.buildSendData();
        }
        return protocol.buildOutgoingPacket();
    }

    @Override
    public void onData(byte[] data) {
        // Any reply at all marks the link as up, even one that names no family.
        ControlStateManager.getInstance().setConnected(true);
        // Every reply is tried until one matches; replies that match nothing leave the starting
        // GpsProtocol in place.
        if (!protocolChosen) {
            BaseProtocol chosen = chooseProtocol(data, this);
            if (chosen != null) {
                // The new protocol is given the one it replaces before the field is switched.
                chosen.takeOver(flightProtocol);
                flightProtocol = chosen;
                protocolChosen = true;
                // Live views standing at the moment of the switch rebind to the new protocol;
                // views created later are not rebound here.
                VideoFragment videoFragment = videoFragment();
                if (videoFragment != null) {
                    videoFragment.bindProtocol();
                }
                VideoIcatchFragment icatchFragment = videoIcatchFragment();
                if (icatchFragment != null) {
                    icatchFragment.bindProtocolHandler();
                }
            }
        }
        // Dispatch follows the current protocol's family. Before a choice is made, flightProtocol
        // is still the starting GpsProtocol, so unmatched replies go to its onPacketReceived.
        if (flightProtocol instanceof GpsProtocol) {
            flightProtocol.onPacketReceived(data);
        } else if (flightProtocol instanceof GpsProtocol2) {
            flightProtocol.parseData(data);
        } else if (protocolChosen) {
            flightProtocol.parseMessage(data);
        }
    }

    @Override
    public void onError(int code, String message) {
        // ControlClient reports no reply within its receive timeout (or no socket) here.
        ControlStateManager.getInstance().setConnected(false);
    }

    /** The live view while its screen stands, or null: the protocol's events go to its callbacks. */
    private VideoFragment videoFragment() {
        return standing(VideoFragment.class);
    }

    /** The iCatch camera's live view while its screen stands, or null: it gets the same events. */
    private VideoIcatchFragment videoIcatchFragment() {
        return standing(VideoIcatchFragment.class);
    }

    /** The fragment of this type, shown under its class's name, while its view stands; else null. */
    private <T extends Fragment> T standing(Class<T> type) {
        // Fragments are looked up by the simple name of their class. isInstance is false for null,
        // so a missing fragment, one of another type, or one without a view all give null.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
        return type.isInstance(fragment) && fragment.getView() != null ? type.cast(fragment) : null;
    }

    @Override
    public void showMessage(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void refreshStatus(int what) {
    }

    @Override
    public void onDataUpdated() {
        // The flight log keeps the drone's state row of each telemetry update.
        DebugInfo row = flightProtocol.getTelemetry();
        row.setDate(new Date());
        MainApplication.getInstance().flightLog.add(row.toString().trim());
        // Both live views are checked, and each one that stands gets the same flight data.
        VideoFragment videoFragment = videoFragment();
        if (videoFragment != null) {
            videoFragment.onFlightData(flightProtocol.getFlightData());
        }
        VideoIcatchFragment icatchFragment = videoIcatchFragment();
        if (icatchFragment != null) {
            icatchFragment.handleDroneInfo(flightProtocol.getFlightData());
        }
    }

    @Override
    public void onArmedChanged(int state) {
        armedState = state;
        VideoFragment videoFragment = videoFragment();
        if (videoFragment != null) {
            // VideoFragment shows the armed state as its lock state; the iCatch view receives it
            // through onGpsStateChanged.
            videoFragment.updateLockState(state);
        }
        VideoIcatchFragment icatchFragment = videoIcatchFragment();
        if (icatchFragment != null) {
            icatchFragment.onGpsStateChanged(state);
        }
    }

    @Override
    public void onTakeoffChanged(int state) {
        takeoffState = state;
        VideoFragment videoFragment = videoFragment();
        if (videoFragment != null) {
            videoFragment.sendVideoCommand(state);
        }
        VideoIcatchFragment icatchFragment = videoIcatchFragment();
        if (icatchFragment != null) {
            icatchFragment.sendTakeoffState(state);
        }
    }

    @Override
    public void onLandStateChanged(int state) {
        landState = state;
        VideoFragment videoFragment = videoFragment();
        if (videoFragment != null) {
            videoFragment.sendControlMessage(state);
        }
        VideoIcatchFragment icatchFragment = videoIcatchFragment();
        if (icatchFragment != null) {
            icatchFragment.sendLandState(state);
        }
    }

    @Override
    public void onFlyModeChanged(int mode) {
        flyMode = mode;
        VideoFragment videoFragment = videoFragment();
        if (videoFragment != null) {
            videoFragment.updateGpsModeLabel(mode);
        }
        VideoIcatchFragment icatchFragment = videoIcatchFragment();
        if (icatchFragment != null) {
            icatchFragment.onFlightTaskChanged(mode);
        }
    }

    @Override
    public void onModeChanged(int mode) {
        holdMode = mode;
        VideoFragment videoFragment = videoFragment();
        if (videoFragment != null) {
            videoFragment.updateGpsMode(mode);
        }
        VideoIcatchFragment icatchFragment = videoIcatchFragment();
        if (icatchFragment != null) {
            icatchFragment.onGpsModeChanged(mode);
        }
    }

    @Override
    public void onGpsFineChanged(boolean fine) {
        gpsFine = fine;
        VideoFragment videoFragment = videoFragment();
        if (videoFragment != null) {
            videoFragment.setGpsFineIcon(fine);
        }
        VideoIcatchFragment icatchFragment = videoIcatchFragment();
        if (icatchFragment != null) {
            icatchFragment.updateGpsSignalIcon(fine);
        }
    }

    @Override
    public void onLowBattery(int level) {
        // Stored apart from lowBatteryWarning, although both reach the views through the same
        // methods.
        lowBattery = level;
        VideoFragment videoFragment = videoFragment();
        if (videoFragment != null) {
            videoFragment.sendStatusMessage(level);
        }
        VideoIcatchFragment icatchFragment = videoIcatchFragment();
        if (icatchFragment != null) {
            icatchFragment.sendLowBatteryLevel(level);
        }
    }

    @Override
    public void onCompassCalib(int state, int step, int extra) {
        compassCalibState = state;
        compassCalibStep = step;
        // The calibration dialog shows the step the drone is at; a failure shows the first text.
        VideoFragment videoFragment = videoFragment();
        if (videoFragment != null) {
            // State 2 sends step 0, any other state sends the step itself: state 1 with step 3
            // sends 3, state 2 with step 3 sends 0.
            videoFragment.sendCodeMessage(state == 2 ? 0 : step);
        }
        VideoIcatchFragment icatchFragment = videoIcatchFragment();
        if (icatchFragment != null) {
            icatchFragment.sendCompassCalibStep(state == 2 ? 0 : step);
        }
    }

    @Override
    public void onAccCalib(int state) {
        accCalibState = state;
    }

    @Override
    public void setGyroCalib(int state) {
        gyroCalibState = state;
    }

    @Override
    public void onMissionState(int state) {
        missionState = state;
    }

    @Override
    public void onWaypointReached(int nextIndex) {
        nextWaypoint = nextIndex;
        VideoFragment videoFragment = videoFragment();
        if (videoFragment != null) {
            videoFragment.sendRouteWaypoint(nextIndex);
        }
        VideoIcatchFragment icatchFragment = videoIcatchFragment();
        if (icatchFragment != null) {
            icatchFragment.applyWaypoint(nextIndex);
        }
    }

    @Override
    public void onLimitsReceived(int maxHeight, int maxDistance, int extra) {
        this.maxHeight = maxHeight;
        this.maxDistance = maxDistance;
        this.maxExtra = extra;
        VideoFragment videoFragment = videoFragment();
        if (videoFragment != null) {
            videoFragment.syncSeekBars(maxHeight, maxDistance, extra);
        }
        VideoIcatchFragment icatchFragment = videoIcatchFragment();
        if (icatchFragment != null) {
            icatchFragment.updateSeekBars(maxHeight, maxDistance, extra);
        }
    }

    @Override
    public void onGoHomeStatusChanged(int status) {
        goHomeStatus = status;
    }

    @Override
    public void onEventFlag() {
        // Counts calls only; the event carries no value.
        eventFlags++;
    }

    @Override
    public void onRcSignalChanged(int present) {
        // This overload stores the presence value; the three-argument one stores the stick axes.
        rcSignal = present;
    }

    @Override
    public void onRcSignalChanged(int roll, int pitch, int yaw) {
        rcRoll = roll;
        rcPitch = pitch;
        rcYaw = yaw;
    }

    @Override
    public void onRecordCommand(boolean continuous, boolean start) {
        recordContinuous = continuous;
        recordStart = start;
    }

    @Override
    public void onCommandSuccess() {
        commandAcks++;
    }

    @Override
    public void onCommandResult(boolean done, boolean success) {
        commandDone = done;
        commandSuccess = success;
    }

    @Override
    public void onWarningChanged(int state) {
        // Stored in warningState but sent to the same view methods as onLandStateChanged.
        warningState = state;
        // GpsProtocol2's warning bit is its landing flag.
        VideoFragment videoFragment = videoFragment();
        if (videoFragment != null) {
            videoFragment.sendControlMessage(state);
        }
        VideoIcatchFragment icatchFragment = videoIcatchFragment();
        if (icatchFragment != null) {
            icatchFragment.sendLandState(state);
        }
    }

    @Override
    public void onLowBatteryChanged(int state) {
        lowBatteryWarning = state;
        VideoFragment videoFragment = videoFragment();
        if (videoFragment != null) {
            videoFragment.sendStatusMessage(state);
        }
        VideoIcatchFragment icatchFragment = videoIcatchFragment();
        if (icatchFragment != null) {
            icatchFragment.sendLowBatteryLevel(state);
        }
    }

    @Override
    public void onRcErrorChanged(int error) {
        rcError = error;
    }

    @Override
    public void onHeadlessModeChanged(boolean headless) {
        this.headless = headless;
    }

    public boolean isPreviewActive() {
        return previewActive;
    }

    public void setPreviewActive(boolean previewActive) {
        this.previewActive = previewActive;
    }

    /** The tab bar is the activity's menu. */
    public boolean isMenuOpen() {
        // True until closeMenu hides the bar; nothing in this class shows it again.
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    public void closeMenu() {
        bottomBar.setVisibility(View.GONE);
    }

    public void updateTrackRect(Rect rect, int mode, boolean tracking, boolean visible, boolean manual,
                                int viewWidth, int viewHeight) {
        // Copies the rectangle's coordinates into the kept Rect, so later changes to the caller's
        // rect do not reach it.
        trackRect.set(rect);
        trackMode = mode;
        this.tracking = tracking && visible;
        manualTracking = manual;
        trackViewWidth = viewWidth;
        trackViewHeight = viewHeight;
    }
}
