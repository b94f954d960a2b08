/*
 * A settings screen whose tab row switches among five panels: the Wi-Fi band label, UI style,
 * cache sizes with clearing, general options (sound, EIS, language, orientation, map) and versions
 * with firmware updates. Camera firmware goes out on a worker thread, through the camera SDK's
 * file upload in camera mode 1 or through FwUploadManager otherwise. GPS firmware is read from a
 * raw resource on a background thread. It is then sent through ControlClient in a request and
 * reply loop, driven by responseListener and by resend ticks (message 258) on the main-thread
 * handler. That handler is the shared hub: 256 and 257 end an upload by closing the progress
 * dialog, and 261 shows the loaded GPS version. onStart and onStop pair the language receiver, and
 * onStop also detaches the client and drops every pending handler message.
 */
package com.lanvaria.gpskai.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.DeviceInfo;
import com.lanvaria.gpskai.bean.LanguageItem;
import com.lanvaria.gpskai.icatch.utils.file.RawFileUtil;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.adapter.LanguageAdapter;
import com.lanvaria.gpskai.ui.base.BaseDialogFragment;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.dialog.NotifyDialog;
import com.lanvaria.gpskai.ui.widget.SwitchButton;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.ByteUtil;
import com.lanvaria.gpskai.util.ControlClient;
import com.lanvaria.gpskai.util.ControlStateManager;
import com.lanvaria.gpskai.util.FileUtil;
import com.lanvaria.gpskai.util.FwUploadManager;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.PrefsUtil;
import com.lanvaria.gpskai.util.SoundPlayer;
import com.lanvaria.gpskai.util.StoragePaths;
import com.lanvaria.gpskai.util.ToastUtil;
import com.lanvaria.sdk.camera.control.FileControl;
import com.lanvaria.sdk.camera.control.InfoControl;
import com.lanvaria.sdk.camera.control.PropertyControl;
import com.lanvaria.sdk.camera.device.CameraDevice;
import com.lanvaria.sdk.camera.device.CameraManager;
import com.lanvaria.sdk.camera.event.FwUpdateController;
import com.lanvaria.sdk.net.ResponseListener;
import com.lanvaria.core.config.UpdatePacketBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One onClick serves every tappable view; it tells them apart by comparing the clicked view with
 * each field by identity.
 */
public class UserSettingFragment extends BaseFragment implements View.OnClickListener {

    private ImageView ivBack;
    private View rootView;
    private TextView tvTitle, tvSettingPinduan;
    private TextView tvStyleItem;
    private ImageView ivStyleImg;
    private RelativeLayout rlSettingDetail;
    private RelativeLayout rlSettingStyle;
    private LinearLayout llStyleItem, llSettingCache, llUserVersion, llSettingSet, rlUserSet;
    private RadioGroup rgSettingList;
    private RadioButton rbStyle,rbCache,rbVersion,rbSet,rbPinduan;
    private SwitchButton sbSound,sbEis;
    private ControlClient gpsUpgradeClient;
    private TextView tvStyle1, tvStyle2, tvStyle3, tvStyle4;
    private TextView tvMapName, tvSoundTitle, tvMapTitle, tvPinduanTitle1, tvPinduanTitle2, tvPinduanButton, tvPinduanMsg1, tvPinduanMsg2, tvLanguageName, tvLanguageTitle, tvPortraitName, tvPortraitTitle;
    private TextView tvGpsVersion, tvGpsVersionLatest, tvWifiVersion, tvWifiVersionLatest, tvCacheVideo, tvCachePhoto, tvCacheMusic, tvGpsLv, tvGpsCv, tvWifiLv, tvWifiCv,tvCacheDebug,tvCacheRecord;
    private ImageView ivClearDebug,ivClearVideo,ivClearPhoto,ivClearMusic,ivClearRecord;
    private ListView lvLanguage;

    /**
     * Set to true by the loader thread only after loadGpsFirmware returns true; until then a tap
     * on the latest GPS version starts nothing.
     */
    private boolean fwInfoLoaded ;
    private LanguageAdapter languageAdapter;

    /**
     * onStop dismisses this dialog if it is showing and then drops the reference.
     */
    private NotifyDialog notifyDialog;
    /**
     * A main-looper handler created at the start of onCreateView. It has to exist before initView,
     * initCamera and the loader thread run, because all three post to it.
     */
    private Handler handler;


    /**
     * Created on first use in updateCameraFirmware and given the handler. The handler's cases 14,
     * 26 and 27 remove the five listeners that are added before each camera upload.
     */
    private FwUpdateController fwUpdateController;
    /**
     * These four are set by initCamera only when the current device is connected, and otherwise
     * stay null; the EIS switch checks cameraDevice and propertyControl before using them.
     */
    private FileControl fileControl;
    private InfoControl infoControl;
    private PropertyControl propertyControl;
    private CameraDevice cameraDevice;
    /**
     * showProgressDialog replaces this reference on every call, so dismissProgressDialog only
     * reaches the most recent dialog.
     */
    ProgressDialog progressDialog;

    // set once the screen has settled, so that initial state changes play no click sound
    private boolean viewReady = false;
    /**
     * Registered on the application context in onStart and removed in onStop. It redraws the texts
     * when itemClickListener broadcasts a language change, and ignores intents that have no
     * action.
     */
    private final BroadcastReceiver languageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if ("com.lanvaria_language_change".equals(action)) {
                refreshTexts();
            }
        }
    };
    /**
     * Hex text of header bytes 27 down to 24, which is the reverse of the order used for
     * swVersion. It holds the text "null" until a firmware header has been read.
     */
    private String gpsFirmwareHex = "null";
    /**
     * Both values come from the firmware file's header and stay 0 until loadGpsFirmware reads one.
     * hwVersion must equal the device type reported in the 0xFB reply for the transfer to
     * continue.
     */
    private int hwVersion = 0;
    private int swVersion = 0;
    /**
     * Passed to connectDefault when a GPS update starts.
     */
    private int packetInterval = 40;
    /**
     * Delay in milliseconds of each resend tick (message 258); every sent payload arms one.
     */
    private int retryIntervalMs = 200;
    /**
     * Counts resend ticks since the last recognised reply; each handled command resets it to 0.
     */
    private int retryCount = 0;
    /**
     * While true, responseListener drops every reply. Only startGpsUpdate clears it.
     */
    private boolean transferCancelled = false;

    /**
     * Holds the firmware bytes and total length that loadGpsFirmware gives it, and builds the
     * handshake, header and indexed data packets.
     */
    private UpdatePacketBuilder packetBuilder = new UpdatePacketBuilder();
    /**
     * Receives each reply from gpsUpgradeClient. Only frames whose first byte is 0x99 are handled,
     * and the second byte, taken unsigned, selects the command.
     */
    private ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onData(byte[] data) {

            if (transferCancelled) {
                return;
            }
            Logger.debug(logTag, "gpsUpdateInfo Receive data setting>>> : " + ByteUtil.toHexString(data));
            // Each handled command first resets retryCount and removes the pending tick, so the
            // resend timer restarts from the payload just prepared.
            if (data[0] == (byte) 0x99) {
                int cmd = ByteUtil.toUnsigned(data[1]);
                switch (cmd) {

                    case 0xFB:
                        // device info: type, software and hardware version
                        retryCount = 0;
                        handler.removeMessages(258);
                        // The device type comes from bytes 4 and 5, passed in the order 5 then 4.
                        // sw comes from bytes 6 to 9 and is only logged; hw comes from bytes 10 to
                        // 13 and is shown after the type.
                        final int type = ByteUtil.bytesToInt(data[5], data[4]);
                        int sw = (int) ByteUtil.bytesToLong(data[6], data[7], data[8], data[9]);
                        final int hw = (int) ByteUtil.bytesToLong(data[10], data[11], data[12], data[13]);
                        Logger.debug("gpsUpdateInfo", "type:" + type + ",sw:" + sw + ",hw:" + hw);
                        // Stored on the application, where the next tap on the latest GPS version
                        // compares it with hwVersion; -1 or an equal value lets an update start.
                        MainApplication.getInstance().hwVersion = type;
                        // The version text is posted to the handler rather than set directly from
                        // the listener.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                tvGpsVersion.setText(type + "-" + hw);
                            }
                        });
                        // On a type mismatch a single 0 byte becomes the payload, fixed payload
                        // mode is turned off and message 257 shows the failure toast after closing
                        // the dialog.
                        if (type != hwVersion) {
                            ToastUtil.show("ERROR: Device type error!");
                            byte[] content = new byte[1];
                            content[0] = 0x00;
                            gpsUpgradeClient.setDataPayload(content);
                            // the update ends as failed, as when the device stops answering
                            transferCancelled = true;
                            gpsUpgradeClient.setFixedPayloadMode(false);
                            handler.sendEmptyMessage(257);
                            return;
                        }

                        // On a match the header packet is queued. setPayloadReady marks it for
                        // sending, and the tick armed next resends it if no reply comes within
                        // retryIntervalMs.
                        gpsUpgradeClient.setDataPayload(packetBuilder.buildHeaderPacket());
                        gpsUpgradeClient.setPayloadReady(true);
                        handler.sendEmptyMessageDelayed(258, retryIntervalMs);
                        break;
                    case 0xFD:
                        // device requests the packet with the given index
                        retryCount = 0;
                        handler.removeMessages(258);
                        // The requested index, taken from bytes 4 and 5 in the same order as the
                        // type. The builder then produces that packet; for example, index 12
                        // yields data packet 12.
                        int seq = ByteUtil.bytesToInt(data[5], data[4]);
                        packetBuilder.setPacketIndex(seq);
                        gpsUpgradeClient.setDataPayload(packetBuilder.buildDataPacket());
                        gpsUpgradeClient.setPayloadReady(true);
                        handler.sendEmptyMessageDelayed(258, retryIntervalMs);
                        Logger.debug("gpsUpdateInfo", "序号:" + seq);
                        break;
                    case 0xFE:
                        // transfer finished
                        retryCount = 0;
                        handler.removeMessages(258);
                        // The finish reply becomes message 256 with arg1 2, which closes the
                        // dialog and shows the success toast after 10 ms.
                        Message message = new Message();
                        message.what = 256;
                        message.arg1 = 2;
                        handler.sendMessage(message);
                        break;
                    case 0xFC:
                        // start sending from the first packet
                        retryCount = 0;
                        handler.removeMessages(258);
                        // Restarts the data stream at packet 0 and arms a resend tick, as the
                        // indexed request does.
                        packetBuilder.setPacketIndex(0);
                        gpsUpgradeClient.setDataPayload(packetBuilder.buildDataPacket());
                        gpsUpgradeClient.setPayloadReady(true);
                        handler.sendEmptyMessageDelayed(258, retryIntervalMs);
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onError(int code, String error) {
            Logger.error(logTag, error);
        }
    };

    private String cameraVersion = "";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The handler is built right after inflating because initView, initCamera and the loader
        // thread below all post to it.
        rootView = inflater.inflate(R.layout.fragment_user_setting, container, false);
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Messages 13 to 27 are handled for camera firmware events, 256 and 257 end an
                // upload, 258 drives GPS resends and 261 shows the loaded GPS version.
                switch (msg.what) {
                    // A pending 256, such as the one sent 500 ms after a camera upload returns, is
                    // removed here. The dialog then closes with the success toast after 30 s
                    // instead of 10 ms.
                    case 13:
                        Logger.debug(logTag, " receive COMPLETED");
                        handler.removeMessages(256);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                ToastUtil.show(MainApplication.getInstance().getString(R.string.save_success));
                            }
                        }, 30000L);
                        break;
                    // This case, along with 26 and 27, shows a toast and removes the five
                    // listeners added in updateCameraFirmware, so the next upload adds them again.
                    case 14:
                        Logger.info(logTag, "receive EVENT_FW_UPDATE_POWEROFF");
                        ToastUtil.show(getString(R.string.setting_updatefw_closeAppInfo));
                        fwUpdateController.removeEventListener(97);
                        fwUpdateController.removeEventListener(98);
                        fwUpdateController.removeEventListener(96);
                        fwUpdateController.removeEventListener(99);
                        fwUpdateController.removeEventListener(100);
                        break;
                    // Only logged; no state changes.
                    case 25:
                        Logger.info(logTag, "receive EVENT_FW_UPDATE_CHECK");
                        break;
                    case 26:
                        Logger.info(logTag, "receive EVENT_FW_UPDATE_CHKSUMERR");
                        ToastUtil.show(getString(R.string.setting_updatefw_chec_sum_failed));
                        fwUpdateController.removeEventListener(97);
                        fwUpdateController.removeEventListener(98);
                        fwUpdateController.removeEventListener(96);
                        fwUpdateController.removeEventListener(99);
                        fwUpdateController.removeEventListener(100);
                        break;
                    case 27:
                        Logger.info(logTag, "receive EVENT_FW_UPDATE_NG");
                        ToastUtil.show(getString(R.string.setting_updatefw_failed));
                        fwUpdateController.removeEventListener(97);
                        fwUpdateController.removeEventListener(98);
                        fwUpdateController.removeEventListener(96);
                        fwUpdateController.removeEventListener(99);
                        fwUpdateController.removeEventListener(100);
                        break;
                    // Success path for both uploads; arg1 (1 for Wi-Fi, 2 for GPS) is set by the
                    // senders but not read here.
                    case 256: {
                        Logger.debug(logTag, "receive MSG_UPLOAD_FINISH");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                ToastUtil.show(MainApplication.getInstance().getString(R.string.save_success));
                            }
                        }, 10L);
                        break;
                    }
                    // Failure path. The dialog closes and the failure toast shows after 1 s.
                    case 257: {
                        Logger.debug(logTag, "receive MSG_UPLOAD_FAILED");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                ToastUtil.show(MainApplication.getInstance().getString(R.string.upload_failed));
                            }
                        }, 1000L);
                        break;
                    }
                    // Worked timing: startGpsUpdate arms the first tick with retryCount 0. Ticks 1
                    // to 51 each resend and count up to 51, and tick 52 fails. So a silent device
                    // ends the update about 52 × 200 ms ≈ 10.4 s after the last reply.
                    case 258:
                        // no reply from the device: resend, give up after 50 tries
                        if (retryCount > 50) {
                            transferCancelled = true;
                            retryCount = 0;
                            handler.removeMessages(258);
                            Message failMessage = new Message();
                            failMessage.what = 257;
                            failMessage.arg1 = 2;
                            handler.sendMessage(failMessage);
                            gpsUpgradeClient.setFixedPayloadMode(false);
                            break;
                        }
                        handler.sendEmptyMessageDelayed(258, retryIntervalMs);
                        gpsUpgradeClient.setPayloadReady(true);
                        retryCount++;
                        break;
                    // msg.obj is the "hw-sw" text built by the loader thread, for example "3-7"
                    // for hwVersion 3 and swVersion 7.
                    case 261:
                        tvGpsVersionLatest.setText("" + msg.obj);
                        // A newer GPS firmware is known when the one carried has a higher software
                        // version than the module reported (0 while it has not).
                        app.gpsUpdateAvailable = app.swVersion < swVersion;
                        break;
                    default:
                        break;
                }
                // Returning false lets the Handler's own handleMessage run as well; a plain
                // Handler's version does nothing.
                return false;
            }
        });
        // initView runs before initCamera because initCamera posts text into views that initView
        // looks up.
        initView();
        if (app.cameraMode == 1) {
            initCamera();
        }
        refreshTexts();
        // loadGpsFirmware reads the whole resource and sleeps 1 s, so it runs off the main thread.
        // Its result comes back to the main thread as message 261.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (loadGpsFirmware(getActivity())) {
                    fwInfoLoaded = true;
                    handler.sendMessage(handler.obtainMessage(261, hwVersion + "-" + swVersion));
                }
            }
        }).start();

        return rootView;
    }

    /**
     * adjustLayout picks the layout from the display's current rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        adjustLayout(configuration.orientation);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Turns the tab and switch click sounds off.
        viewReady = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unless orientation is locked, the layout follows orientationMode: 0 uses the current
        // configuration, 1 forces portrait and 2 forces landscape. Any other value leaves the
        // layout as it is.
        if (!app.orientationLocked) {
            Configuration configuration = getResources().getConfiguration();
            int mode = app.orientationMode;
            if (mode == 0) {
                adjustLayout(configuration.orientation);
            } else if (mode == 1) {
                adjustLayout(Configuration.ORIENTATION_PORTRAIT);
            } else if (mode == 2) {
                adjustLayout(Configuration.ORIENTATION_LANDSCAPE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the receiver is registered only while the
        // fragment is started.
        IntentFilter filter = new IntentFilter("com.lanvaria_language_change");
        MainApplication.getInstance().registerReceiver(languageReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        viewReady = false;
        MainApplication.getInstance().unregisterReceiver(languageReceiver);
        // The client leaves fixed payload mode and loses responseListener before its reference is
        // dropped, so later replies no longer reach this fragment.
        ControlClient client = this.gpsUpgradeClient;
        if (client != null) {
            client.setFixedPayloadMode(false);
            this.gpsUpgradeClient.removeListener(responseListener);
            this.gpsUpgradeClient = null;
        }
        BaseDialogFragment dialog = notifyDialog;
        if (dialog != null) {
            if (dialog.isDialogShowing()) {
                notifyDialog.dismiss();
            }
            notifyDialog = null;
        }
        // Removing everything with the null token drops pending resend ticks, the delayed
        // dialog-closing runnables and the viewReady post.
        Handler currentHandler = this.handler;
        if (currentHandler != null) {
            currentHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Does nothing when no dialog was created or the last one is already closed, so it can be
     * called more than once.
     */
    private void dismissProgressDialog() {
        ProgressDialog dialog = this.progressDialog;
        if (dialog != null && dialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Runs only while the version is empty. The raw resource is copied into the firmware directory
     * as sphost.BRN, which is the path updateCameraFirmware uploads from, and the version is the
     * text between the first space and the first "@". For example, "A 1.2.3@x" gives "1.2.3".
     * Without a space the text starts at index 0; without "@" substring throws and the version
     * stays empty.
     */
    private void loadSphostVersion() {
        if (app.sphostVersion.isEmpty()) {
            try {
                String content = RawFileUtil.copyRawAndRead(R.raw.sphost, StoragePaths.firmwareDir, "sphost.BRN");
                app.sphostVersion = content.substring(content.indexOf(" ") + 1, content.indexOf("@"));
            } catch (Exception ignored) {
                // the version stays empty when the file can't be read
            }
        }
    }

    /**
     * Looks up every view, builds the language list, attaches listeners and applies the stored
     * states; the handler must already exist because of the delayed post near the end.
     */
    private void initView() {
        rgSettingList = rootView.findViewById(R.id.ll_setting_list);
        rbPinduan = rootView.findViewById(R.id.rb_user_pinduan);
        rbStyle = rootView.findViewById(R.id.rb_user_style);
        rbCache = rootView.findViewById(R.id.rb_user_cache);
        rbSet = rootView.findViewById(R.id.rb_user_set);
        rbVersion = rootView.findViewById(R.id.rb_set_version);
        tvTitle = rootView.findViewById(R.id.tv_user_title);
        ivBack = rootView.findViewById(R.id.iv_user_back);
        ivStyleImg = rootView.findViewById(R.id.iv_user_style_img);
        tvStyleItem = rootView.findViewById(R.id.rl_setting_style_item);
        tvStyle1 = rootView.findViewById(R.id.tv_user_style1);
        tvStyle2 = rootView.findViewById(R.id.tv_user_style2);
        tvStyle3 = rootView.findViewById(R.id.tv_user_style3);
        tvStyle4 = rootView.findViewById(R.id.tv_user_style4);
        tvWifiVersion = rootView.findViewById(R.id.tv_user_wifi_version);
        tvWifiVersionLatest = rootView.findViewById(R.id.tv_user_wifi_version_lastest);
        tvGpsVersion = rootView.findViewById(R.id.tv_user_gps_version);
        tvGpsVersionLatest = rootView.findViewById(R.id.tv_user_gps_version_lastest);
        tvLanguageName = rootView.findViewById(R.id.tv_language_name);
        tvPortraitName = rootView.findViewById(R.id.tv_portrait_name);
        tvMapName = rootView.findViewById(R.id.tv_map_name);
        tvCacheVideo = rootView.findViewById(R.id.tv_user_cache_video);
        tvCachePhoto = rootView.findViewById(R.id.tv_user_cache_photo);
        tvCacheMusic = rootView.findViewById(R.id.tv_user_cache_music);
        tvCacheRecord = rootView.findViewById(R.id.tv_user_cache_record);
        tvCacheDebug = rootView.findViewById(R.id.tv_user_cache_debug);
        ivClearVideo = rootView.findViewById(R.id.iv_clear_video);
        ivClearPhoto = rootView.findViewById(R.id.iv_clear_photo);
        ivClearMusic = rootView.findViewById(R.id.iv_clear_music);
        ivClearRecord = rootView.findViewById(R.id.iv_clear_record);
        ivClearDebug = rootView.findViewById(R.id.iv_clear_debug);
        tvPinduanButton = rootView.findViewById(R.id.setting_pinduan);
        rlSettingDetail = rootView.findViewById(R.id.rl_setting_detail);
        rlSettingStyle = rootView.findViewById(R.id.rl_setting_style);
        llSettingSet = rootView.findViewById(R.id.ll_setting_set);
        llUserVersion = rootView.findViewById(R.id.ll_user_version);
        rlUserSet = rootView.findViewById(R.id.rl_user_set);
        llSettingCache = rootView.findViewById(R.id.ll_setting_cache);
        llStyleItem = rootView.findViewById(R.id.ll_user_style_item);
        tvSettingPinduan = rootView.findViewById(R.id.tv_setting_pinduan);
        tvPinduanTitle1 = rootView.findViewById(R.id.tv_pinduan_title1);
        tvPinduanMsg1 = rootView.findViewById(R.id.tv_pinduan_msg1);
        tvPinduanTitle2 = rootView.findViewById(R.id.tv_pinduan_title2);
        tvPinduanMsg2 = rootView.findViewById(R.id.tv_pinduan_msg2);
        tvSoundTitle = rootView.findViewById(R.id.tv_user_sound_title);
        tvPortraitTitle = rootView.findViewById(R.id.tv_user_portrait_title);
        tvLanguageTitle = rootView.findViewById(R.id.tv_user_language_title);
        tvMapTitle = rootView.findViewById(R.id.tv_user_map_title);
        tvWifiCv = rootView.findViewById(R.id.tv_user_wifi_cv);
        tvWifiLv = rootView.findViewById(R.id.tv_user_wifi_lv);
        tvGpsCv = rootView.findViewById(R.id.tv_user_gps_cv);
        tvGpsLv = rootView.findViewById(R.id.tv_user_gps_lv);
        sbSound = rootView.findViewById(R.id.sb_user_sound);
        sbEis = rootView.findViewById(R.id.sb_user_eis);
        lvLanguage = rootView.findViewById(R.id.rv_user_language_recyclerview);

        //选择语言
        String[] languages = getResources().getStringArray(R.array.language);
        List<LanguageItem> list = new ArrayList<>();
        for (String language : languages) {
            if (!TextUtils.isEmpty(language)) {
                LanguageItem languageItem = new LanguageItem<>();
                languageItem.setType(0);
                languageItem.setTitle(" ");
                languageItem.setValue(language);
                list.add(languageItem);
            }
        }
        lvLanguage.setOnItemClickListener(itemClickListener);
        languageAdapter = new LanguageAdapter(getContext(), list, true);
        languageAdapter.getCount();
        lvLanguage.setAdapter(languageAdapter);
        languageAdapter.notifyDataSetChanged();

        ivBack.setOnClickListener(this);
        tvStyleItem.setOnClickListener(this);
        tvStyle1.setOnClickListener(this);
        tvStyle2.setOnClickListener(this);
        tvStyle3.setOnClickListener(this);
        tvStyle4.setOnClickListener(this);
        tvWifiVersionLatest.setOnClickListener(this);
        tvGpsVersionLatest.setOnClickListener(this);
        tvLanguageName.setOnClickListener(this);
        tvPortraitName.setOnClickListener(this);
        tvMapName.setOnClickListener(this);
        ivClearVideo.setOnClickListener(this);
        ivClearPhoto.setOnClickListener(this);
        ivClearMusic.setOnClickListener(this);
        ivClearRecord.setOnClickListener(this);
        ivClearDebug.setOnClickListener(this);
        tvPinduanButton.setOnClickListener(this);

        // With mode 0 the orientation label keeps its layout text.
        int mode = app.orientationMode;
        if (mode == 1) {
            tvPortraitName.setText(R.string.portrait_style_1);
        } else if (mode == 2) {
            tvPortraitName.setText(R.string.portrait_style_2);
        }
        if (MainApplication.useDefaultMap) {
            tvMapName.setText(R.string.map_style_1);
        } else {
            tvMapName.setText(R.string.map_style_2);
        }

        // The first tab is checked before the group listener is attached, so that listener does
        // not run for this initial check.
        rbPinduan.setChecked(true);
        rgSettingList.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The click sound plays only once viewReady is set, one second after initView.
                if (viewReady) {
                    SoundPlayer.getInstance().play(2);
                }
                llStyleItem.setVisibility(View.GONE);
                // only the chosen tab is underlined; each tab keeps its other paint flags
                for (RadioButton tab : new RadioButton[]{rbPinduan, rbStyle, rbCache, rbSet, rbVersion}) {
                    tab.setPaintFlags(tab.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                }
                // Each branch underlines one tab, shows its panel and hides the other four; an
                // unknown id leaves every panel as it was.
                int checkedRadioButtonId = group.getCheckedRadioButtonId();
                if (checkedRadioButtonId == R.id.rb_user_pinduan) {
                    rbPinduan.setPaintFlags(rbPinduan.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    rlSettingDetail.setVisibility(View.VISIBLE);
                    rlSettingStyle.setVisibility(View.GONE);
                    llSettingCache.setVisibility(View.GONE);
                    llSettingSet.setVisibility(View.GONE);
                    llUserVersion.setVisibility(View.GONE);
                } else if (checkedRadioButtonId == R.id.rb_user_style) {
                    rbStyle.setPaintFlags(rbStyle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    rlSettingDetail.setVisibility(View.GONE);
                    rlSettingStyle.setVisibility(View.VISIBLE);
                    llSettingCache.setVisibility(View.GONE);
                    llSettingSet.setVisibility(View.GONE);
                    llUserVersion.setVisibility(View.GONE);
                } else if (checkedRadioButtonId == R.id.rb_user_cache) {
                    rbCache.setPaintFlags(rbCache.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    rlSettingDetail.setVisibility(View.GONE);
                    rlSettingStyle.setVisibility(View.GONE);
                    llSettingCache.setVisibility(View.VISIBLE);
                    llSettingSet.setVisibility(View.GONE);
                    llUserVersion.setVisibility(View.GONE);
                } else if (checkedRadioButtonId == R.id.rb_user_set) {
                    rbSet.setPaintFlags(rbSet.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    rlSettingDetail.setVisibility(View.GONE);
                    rlSettingStyle.setVisibility(View.GONE);
                    llSettingCache.setVisibility(View.GONE);
                    llSettingSet.setVisibility(View.VISIBLE);
                    llUserVersion.setVisibility(View.GONE);
                } else if (checkedRadioButtonId == R.id.rb_set_version) {
                    rbVersion.setPaintFlags(rbVersion.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    rlSettingDetail.setVisibility(View.GONE);
                    rlSettingStyle.setVisibility(View.GONE);
                    llSettingCache.setVisibility(View.GONE);
                    llSettingSet.setVisibility(View.GONE);
                    llUserVersion.setVisibility(View.VISIBLE);
                }
            }
        });

        //音效
        sbSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // The player is switched before the preference is written, so the sound below
                // plays only when it has just been enabled.
                SoundPlayer.getInstance().setEnabled(isChecked);
                if (viewReady) {
                    SoundPlayer.getInstance().play(2);
                }
                PrefsUtil.putBoolean(app.getApplicationContext(), "sound_code", isChecked);
            }
        });
        // The stored preference defaults to true when nothing has been saved yet.
        boolean soundOn = PrefsUtil.getPreferences(app.getApplicationContext()).getBoolean("sound_code", true);
        sbSound.setChecked(soundOn);

        sbEis.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (viewReady) {
                    SoundPlayer.getInstance().play(2);
                }
                // The value is written only in camera mode 1 with a connected device. Otherwise
                // the switch moves but nothing is sent or stored.
                if (app.cameraMode == 1 && cameraDevice != null && cameraDevice.isConnected()
                        && propertyControl != null) {
                    // 55076: EIS property of the camera
                    propertyControl.setProperty(55076, isChecked ? 1 : 0);
                    // eisEnabled takes the value read back from the camera, not the value that was
                    // requested.
                    int resultCode = propertyControl.getProperty(55076);
                    app.eisEnabled = resultCode == 1;
                }
            }
        });
        sbEis.setChecked(app.eisEnabled);

        // Shows the type and software version kept on the application, which an earlier 0xFB reply
        // may have set.
        tvGpsVersion.setText(app.hwVersion + "-" + app.swVersion);
        WifiInfo connectionInfo = ((WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        // The frequency is in MHz: 2401 to 2499 shows "2.4G" and 4901 to 5899 shows "5G". For
        // example, 2437 gives "2.4G" and 5180 gives "5G"; any other value keeps the layout's text.
        if (connectionInfo.getFrequency() < 2500 && connectionInfo.getFrequency() > 2400) {
            tvPinduanButton.setText("2.4G");
        } else if (connectionInfo.getFrequency() > 4900 && connectionInfo.getFrequency() < 5900) {
            tvPinduanButton.setText("5G");
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewReady = true;
            }
        }, 1000L);

        // The latest Wi-Fi version text is fixed here; the check below compares the device's
        // version with it.
        tvWifiVersionLatest.setText("63.13.V82275T21.HFGPS");
        DeviceInfo deviceInfo = MainApplication.getInstance().getDeviceInfo();
        if (deviceInfo != null) {
            tvWifiVersion.setText(deviceInfo.getVersion());
            if (app.cameraMode != 1 && !deviceInfo.getVersion().isEmpty()) {
                // The JieLi camera: a newer firmware when it runs another version than the latest named above.
                app.wifiUpdateAvailable = !deviceInfo.getVersion().contentEquals(tvWifiVersionLatest.getText());
            }
            // When no update is known, the latest label is set to the current version so the two
            // match.
            if (!app.wifiUpdateAvailable) {
                tvWifiVersionLatest.setText(deviceInfo.getVersion());
            }
            // EIS can be toggled only when device info exists and reports EIS support; without
            // device info the switch stays disabled.
            if (deviceInfo.supportsEis()) {
                sbEis.setEnabled(true);
            } else {
                sbEis.setEnabled(false);
            }
        } else {
            sbEis.setEnabled(false);
        }
    }

    /**
     * Callers must have set gpsUpgradeClient and loaded the firmware into packetBuilder first. The
     * handshake is queued in fixed payload mode before connecting, and the first resend tick is
     * armed only after a pending one is removed.
     */
    private void startGpsUpdate() {
        retryCount = 0;
        transferCancelled = false;
        gpsUpgradeClient.setFixedPayloadMode(true);
        gpsUpgradeClient.setDataPayload(packetBuilder.buildHandshakePacket());
        gpsUpgradeClient.setPayloadReady(true);
        gpsUpgradeClient.connectDefault(packetInterval);
        handler.removeMessages(258);
        handler.sendEmptyMessageDelayed(258, retryIntervalMs);
    }

    /**
     * Sets every label again from resources so that a newly applied locale shows, then refreshes
     * the language name, cache sizes and style name.
     */
    private void refreshTexts() {
        tvTitle.setText(R.string.setting);
        rbPinduan.setText(R.string.wifi_channel);
        rbStyle.setText(R.string.ui_style_title);
        rbCache.setText(R.string.set_cache_title);
        rbSet.setText(R.string.set_general_title);
        rbVersion.setText(R.string.set_version_title);
        tvStyle1.setText(R.string.ui_style_1);
        tvStyle2.setText(R.string.ui_style_2);
        tvStyle3.setText(R.string.ui_style_3);
        tvStyle4.setText(R.string.ui_style_4);
        tvSettingPinduan.setText(R.string.wifi_channel);
        tvPinduanTitle1.setText(R.string.wifi_channel_introduc);
        tvPinduanMsg1.setText(R.string.wifi_channel_msg);
        tvPinduanTitle2.setText(R.string.dialog_warning);
        tvPinduanMsg2.setText(R.string.wifi_channel_msg_warn);
        tvSoundTitle.setText(R.string.set_sound_title);
        tvLanguageTitle.setText(R.string.set_language_title);
        tvPortraitTitle.setText(R.string.set_portrait_title);
        tvMapTitle.setText(R.string.set_map_title);
        tvWifiCv.setText(R.string.set_wifi_version_title);
        tvWifiLv.setText(R.string.set_wifi_latest_version_title);
        tvGpsCv.setText(R.string.set_gps_version_title);
        tvGpsLv.setText(R.string.set_gps_latest_version_title);

        // Language codes are stored as strings and match the ones itemClickListener writes; "-1"
        // or an unknown code shows the default-language label.
        String strLanguage = PrefsUtil.getPreferences(app.getApplicationContext()).getString("language_code", "-1");
        if (!"-1".equals(strLanguage)) {
            if (strLanguage.equals("1")) {
                tvLanguageName.setText(R.string.language_zh_r);
            } else if (strLanguage.equals("2")) {
                tvLanguageName.setText(R.string.language_zh_com);
            } else if (strLanguage.equals("5")) {
                tvLanguageName.setText(R.string.language_english_us);
            } else if (strLanguage.equals("6")) {
                tvLanguageName.setText(R.string.language_french);
            } else if (strLanguage.equals("7")) {
                tvLanguageName.setText(R.string.language_german);
            } else if (strLanguage.equals("3")) {
                tvLanguageName.setText(R.string.language_japanese);
            } else if (strLanguage.equals("11")) {
                tvLanguageName.setText(R.string.language_spanish);
            } else if (strLanguage.equals("8")) {
                tvLanguageName.setText(R.string.language_italian);
            } else if (strLanguage.equals("15")) {
                tvLanguageName.setText(R.string.language_polish);
            } else if (strLanguage.equals("4")) {
                tvLanguageName.setText(R.string.language_korean);
            } else if (strLanguage.equals("23")) {
                tvLanguageName.setText(R.string.language_persian);
            } else {
                tvLanguageName.setText(R.string.setting_language0);
            }
        } else {
            tvLanguageName.setText(R.string.setting_language0);
        }

        try {
            long videoSize = AppUtil.getFolderSize(new File(StoragePaths.videoDir));
            long photoSize = AppUtil.getFolderSize(new File(StoragePaths.photoDir));
            long musicSize = AppUtil.getFolderSize(new File(StoragePaths.MP3_DIR));
            long recordSize = AppUtil.getFolderSize(new File(StoragePaths.recordDir));
            long debugSize = AppUtil.getFolderSize(new File(StoragePaths.crashDir));
            tvCacheVideo.setText(getString(R.string.title_cache_video) + "\uff08" + videoSize / 1000L + "KB)");
            tvCachePhoto.setText(getString(R.string.title_cache_photo) + "\uff08" + photoSize / 1000L + "KB)");
            tvCacheMusic.setText(getString(R.string.title_cache_music) + "\uff08" + musicSize / 1000L + "KB)");
            tvCacheRecord.setText(getString(R.string.title_cache_record) + "\uff08" + recordSize / 1000L + "KB)");
            tvCacheDebug.setText(getString(R.string.title_cache_debug) + "\uff08" + debugSize / 1000L + "KB)");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Styles 1 to 4 set the label; any other value leaves it as it was.
        int style = app.uiStyle;
        if (style == 1) {
            tvStyleItem.setText(R.string.ui_style_1);
        } else if (style == 2) {
            tvStyleItem.setText(R.string.ui_style_2);
        } else if (style == 3) {
            tvStyleItem.setText(R.string.ui_style_3);
        } else if (style == 4) {
            tvStyleItem.setText(R.string.ui_style_4);
        }
    }

    /**
     * Called on a worker thread from onClick. If the camera's version already equals the carried
     * one, a toast says so and the dialog closes. If the camera is disconnected, only the dialog
     * closes.
     */
    private void updateCameraFirmware() {
        CameraDevice device = cameraDevice;
        if (device != null && device.isConnected()) {
            if (fwUpdateController == null) {
                fwUpdateController = new FwUpdateController(handler);
            }
            if (cameraVersion.equals(app.sphostVersion)) {
                ToastUtil.show(R.string.latest_version);
                dismissProgressDialog();
                return;
            }
            // The five listeners are added only when an upload will follow; handler cases 14, 26
            // and 27 remove them again.
            fwUpdateController.addEventListener(97);
            fwUpdateController.addEventListener(98);
            fwUpdateController.addEventListener(96);
            fwUpdateController.addEventListener(99);
            fwUpdateController.addEventListener(100);
            // The upload runs on another thread. It needs sphost.BRN, which loadSphostVersion
            // copies into the firmware directory, and an SD card in the camera. Success posts 256
            // after 500 ms, and a failure or a missing card posts 257.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String path = StoragePaths.firmwareDir + File.separator + "sphost.BRN";
                    if (!new File(path).exists()) {
                        dismissProgressDialog();
                        return;
                    }
                    PropertyControl control = cameraDevice.getPropertyControl();
                    if (control != null && control.isSdCardPresent()) {
                        if (!fileControl.uploadFirmware(path)) {
                            handler.sendEmptyMessage(257);
                        } else {
                            handler.sendEmptyMessageDelayed(256, 500L);
                        }
                    } else {
                        ToastUtil.show(R.string.dialog_card_removed);
                        handler.sendEmptyMessage(257);
                    }
                }
            }).start();
            return;
        }
        dismissProgressDialog();
    }

    /**
     * Builds a new indeterminate dialog on each call and keeps only the latest one in
     * progressDialog.
     */
    private void showProgressDialog(String title, String message) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    /**
     * Rotations 0 and 180 stack the panels vertically with the tab list height set to the longer
     * screen side / 2.3. For example, on a 1080×2340 screen that is 2340 / 2.3 ≈ 1017. Rotations
     * 90 and 270 lay them out side by side with the list width set to the longer side / 2.8, here
     * 835.
     */
    private void adjustLayout(int orientation) {
        int rotation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rgSettingList.getLayoutParams();
        if (rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                rlUserSet.setOrientation(LinearLayout.VERTICAL);
                float width = MainApplication.screenWidth;
                float height = MainApplication.screenHeight;
                int listHeight = width < height ? (int) (height / 2.3) : (int) (width / 2.3);
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = listHeight;
                rgSettingList.setLayoutParams(layoutParams);
            }
        } else {
            rlUserSet.setOrientation(LinearLayout.HORIZONTAL);
            float width = MainApplication.screenWidth;
            float height = MainApplication.screenHeight;
            layoutParams.width = width < height ? (int) (height / 2.8) : (int) (width / 2.8);
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            rgSettingList.setLayoutParams(layoutParams);
        }
    }

    /**
     * Reads the whole raw resource into one buffer sized by available(). It sets hwVersion and
     * swVersion from the trailing header and returns true only when the read filled the buffer,
     * after giving packetBuilder the full data, header included. An IOException returns false.
     */
    public boolean loadGpsFirmware(Activity activity) {
        try (InputStream stream = activity.getResources().openRawResource(R.raw.copter_lock)) {
            int available = stream.available();
            if (stream != null && available > 0) {
                byte[] data = new byte[available];
                int read = stream.read(data);
                // the last 32 bytes, reversed and offset by one, hold the firmware header
                byte[] header = new byte[32];
                for (int i = 0; i < 32; i++) {
                    // header[0] comes from the last byte and header[31] from the 32nd byte from
                    // the end, each decreased by one; a last byte of 0x05 gives header[0] = 0x04.
                    header[i] = (byte) (data[read - i - 1] - 1);
                }
                hwVersion = ByteUtil.bytesToInt(header[21], header[20]);
                swVersion = (int) ByteUtil.bytesToLong(header[24], header[25], header[26], header[27]);
                Logger.debug("gpsUpdateInfo", "phoneHWVersion = " + hwVersion + ",phoneSWVersion = " + swVersion);
                byte[] swBytes = {header[27], header[26], header[25], header[24]};
                gpsFirmwareHex = ByteUtil.toHexString(swBytes);
                Logger.debug("gpsUpdateInfo", "固件硬件类型：" + ByteUtil.toHexString(swBytes));
                // The one-second pause happens on the loader thread before the buffer goes to
                // packetBuilder.
                SystemClock.sleep(1000L);
                if (read >= available) {
                    packetBuilder.setTotalLength(available);
                    packetBuilder.setFirmware(data);
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The preselected row is the current orientationMode. The choice is saved as portrait_code and
     * applied at once: 0 follows the sensor, 1 is portrait and 2 is landscape. The dialog cannot
     * be cancelled, and it closes itself after a choice.
     */
    private void showPortraitDialog(Context context) {
        String title = context.getResources().getString(R.string.set_portrait_title);
        String[] items = {getString(R.string.setting_language0),
                getString(R.string.portrait_style_1),
                getString(R.string.portrait_style_2)};
        showSingleChoiceDialog(title, items, app.orientationMode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefsUtil.putInt(app.getApplicationContext(), "portrait_code", which);
                String selected = items[which];
                tvPortraitName.setText(selected);
                app.orientationMode = which;
                if (getActivity() != null) {
                    if (which == 0) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else if (which == 1) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else if (which == 2) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
                dialog.dismiss();
            }
        }, false);
    }

    /**
     * Called on the main thread from onCreateView and on a worker thread from onClick.
     * loadSphostVersion must run before the comparison below, because it fills the carried
     * version.
     */
    public void initCamera() {
        CameraDevice device = CameraManager.getInstance().getCurrentDevice();
        cameraDevice = device;
        if (device != null && device.isConnected()) {
            cameraDevice.init();
            propertyControl = cameraDevice.getPropertyControl();
            fileControl = cameraDevice.getFileControl();
            infoControl = cameraDevice.getInfoControl();
            loadSphostVersion();
            // A null version leaves cameraVersion as it was, "" at first; it is then compared with
            // the carried version all the same.
            String version = infoControl.getFirmwareVersion();
            if (version != null) {
                // Only the text before the first space is kept, so "1.0.5 build" becomes "1.0.5";
                // a version without a space is kept whole. This is the value compared with
                // sphostVersion to detect an up-to-date camera.
                cameraVersion = version.contains(" ") ? version.substring(0, version.indexOf(" ")) : version;
            }
            // A newer firmware is known when the camera runs another version than the one carried.
            app.wifiUpdateAvailable = !cameraVersion.equals(app.sphostVersion);
            // The update's worker thread may get here: the texts are set on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tvWifiVersionLatest.setText(app.sphostVersion);
                    tvWifiVersion.setText(cameraVersion);
                }
            });
        }
    }

    /**
     * checkedItem is preselected and the listener gets the chosen index. A dialog that is not
     * cancelable ignores back and outside taps, so each listener closes the dialog itself.
     */
    private void showSingleChoiceDialog(CharSequence title, CharSequence[] items, int checkedItem,
                                        DialogInterface.OnClickListener listener, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title).setSingleChoiceItems(items, checkedItem, listener).create();
        builder.setCancelable(cancelable);
        builder.show();
    }

    /**
     * Row 1 is preselected when the default map is off. The choice is saved as map_code, and
     * useDefaultMap is true only for row 0.
     */
    private void showMapDialog(Context context) {
        String title = context.getResources().getString(R.string.set_map_title);
        String[] items = {getString(R.string.map_style_1),
                getString(R.string.map_style_2)};
        showSingleChoiceDialog(title, items, !MainApplication.useDefaultMap ? 1 : 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefsUtil.putInt(app.getApplicationContext(), "map_code", which);
                String selected = items[which];
                tvMapName.setText(selected);
                MainApplication.useDefaultMap = which == 0;
                dialog.dismiss();
            }
        }, false);
    }

    /**
     * Maps the chosen display text back to a language code by comparing it with the current
     * locale's strings; text matching none of them stays "-1". The code is then applied, stored as
     * language_code and broadcast, which leads languageReceiver to call refreshTexts.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            if (languageAdapter != null) {
                LanguageItem item = (LanguageItem) languageAdapter.getItem(position);
                if (item != null) {
                    String selectLanguage = (String) item.getValue();
                    tvLanguageName.setText(selectLanguage);

                    String language_id = "-1";
                    if (getString(R.string.setting_language0).equals(selectLanguage)) { // 默认语言
                        language_id = "-1";
                    } else if (getString(R.string.language_zh_r).equals(selectLanguage)) { //中文-r
                        language_id = "1";
                    } else if (getString(R.string.language_zh_com).equals(selectLanguage)) { //中文-com
                        language_id = "2";
                    } else if (getString(R.string.language_english_us).equals(selectLanguage)) { //英语-us
                        language_id = "5";
                    } else if (getString(R.string.language_french).equals(selectLanguage)) { //法语
                        language_id = "6";
                    } else if (getString(R.string.language_german).equals(selectLanguage)) { //德语
                        language_id = "7";
                    } else if (getString(R.string.language_spanish).equals(selectLanguage)) { //西班牙语
                        language_id = "11";
                    } else if (getString(R.string.language_italian).equals(selectLanguage)) { //意大利语
                        language_id = "8";
                    } else if (getString(R.string.language_polish).equals(selectLanguage)) { //波兰
                        language_id = "15";
                    } else if (getString(R.string.language_japanese).equals(selectLanguage)) { //日本
                        language_id = "3";
                    } else if (getString(R.string.language_korean).equals(selectLanguage)) { //韩国
                        language_id = "4";
                    } else if (getString(R.string.language_persian).equals(selectLanguage)) { //波斯
                        language_id = "23";
                    }

                    AppUtil.applyLanguage(getContext(),language_id);
                    PrefsUtil.putString(app.getApplicationContext(), "language_code", language_id);
                    //通知改变成功
                    app.sendBroadcast(new Intent("com.lanvaria_language_change"));
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Taps that AppUtil.isFastClick(500) flags are dropped before the click sound plays.
        if (AppUtil.isFastClick(500)) {
            return;
        }
        SoundPlayer.getInstance().play(2);
        if (ivBack == v) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        } else if (tvStyleItem == v) {
            if (llStyleItem.getVisibility() == View.VISIBLE) {
                llStyleItem.setVisibility(View.GONE);
            } else {
                llStyleItem.setVisibility(View.VISIBLE);
            }
        } else if (tvStyle1 == v) {
            llStyleItem.setVisibility(View.GONE);
            ivStyleImg.setImageResource(R.mipmap.bg_style1);
            tvStyleItem.setText(R.string.ui_style_1);
            app.uiStyle = 1;
        } else if (tvStyle2 == v) {
            llStyleItem.setVisibility(View.GONE);
            ivStyleImg.setImageResource(R.mipmap.bg_style2);
            tvStyleItem.setText(R.string.ui_style_2);
            app.uiStyle = 2;
        } else if (tvStyle3 == v) {
            llStyleItem.setVisibility(View.GONE);
            ivStyleImg.setImageResource(R.mipmap.bg_style3);
            tvStyleItem.setText(R.string.ui_style_3);
            app.uiStyle = 3;
        } else if (tvStyle4 == v) {
            llStyleItem.setVisibility(View.GONE);
            ivStyleImg.setImageResource(R.mipmap.bg_style4);
            tvStyleItem.setText(R.string.ui_style_4);
            app.uiStyle = 4;
        } else if (tvWifiVersionLatest == v) {
            // No update is started unless one is known. Without a control connection outside
            // camera mode 1, the tap does nothing and shows no dialog.
            if (!app.wifiUpdateAvailable) {
                ToastUtil.show(R.string.latest_version);
                return;
            }
            if (ControlStateManager.getInstance().isConnected() || app.cameraMode == 1) {
                showProgressDialog(getString(R.string.uploading), getString(R.string.wait_a_moment));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Camera mode 1 sets up the camera if that has not happened yet and then
                        // uploads through the SDK; every other mode sends a file picked by the
                        // device model through FwUploadManager.
                        if (app.cameraMode == 1) {
                            if (cameraDevice == null) {
                                initCamera();
                            }
                            updateCameraFirmware();
                        } else {
                            // The model is checked for "54" first, then "52", then "79", and any
                            // other model keeps JL_AC54.bfu. For example, a model containing "52"
                            // but not "54" sends JL_AC5X.bfu.
                            boolean contains = MainApplication.getInstance().getDeviceInfo().getModel().contains("54");
                            String fileName = "JL_AC54.bfu";
                            if (!contains) {
                                if (MainApplication.getInstance().getDeviceInfo().getModel().contains("52")) {
                                    fileName = "JL_AC5X.bfu";
                                } else if (MainApplication.getInstance().getDeviceInfo().getModel().contains("79")) {
                                    fileName = "JL_OTA.bfu";
                                }
                            }
                            // The result goes to the handler as 256 or 257 with arg1 1, which
                            // closes the dialog opened above.
                            if (FwUploadManager.getInstance().upload(fileName, "", handler, getActivity())) {
                                Message message = new Message();
                                message.what = 256;
                                message.arg1 = 1;
                                handler.sendMessage(message);
                            } else {
                                Message message = new Message();
                                message.what = 257;
                                message.arg1 = 1;
                                handler.sendMessage(message);
                            }
                        }
                    }
                }).start();
            }
        } else if (tvGpsVersionLatest == v) {
            // A GPS update needs a known newer firmware and a live control connection; otherwise
            // the tap is ignored.
            if (!app.gpsUpdateAvailable || !ControlStateManager.getInstance().isConnected()) {
                return;
            }
            // The client is fetched and given responseListener only once; onStop drops it, so the
            // next tap fetches it again.
            if (gpsUpgradeClient == null) {
                gpsUpgradeClient = ControlClient.getInstance();
                gpsUpgradeClient.addListener(responseListener);
            }
            if (fwInfoLoaded) {
                tvGpsVersionLatest.setText(hwVersion + "-" + swVersion);
                int deviceType = app.hwVersion;
                // A device type of -1 or one equal to the file's hardware type starts the
                // transfer. Any other type starts nothing and shows no dialog.
                if (deviceType == -1 || deviceType == hwVersion) {
                    startGpsUpdate();
                    showProgressDialog(getString(R.string.uploading), getString(R.string.wait_a_moment));
                }
            }
        } else if (tvLanguageName == v) {
            // Tapping the language name shows or hides the language list; a choice is handled by
            // itemClickListener.
            if (lvLanguage.getVisibility() == View.VISIBLE) {
                lvLanguage.setVisibility(View.GONE);
            } else {
                lvLanguage.setVisibility(View.VISIBLE);
            }
        } else if (tvPortraitName == v) {
            showPortraitDialog(getActivity());
        } else if (tvMapName == v) {
            // The warning toast shows before the map choice dialog opens.
            Toast.makeText(getContext(), R.string.gps_map_warn, Toast.LENGTH_LONG).show();
            showMapDialog(getActivity());
        } else if (ivClearVideo == v) {
            // Each clear button deletes its folder and sets the label to 0KB directly, without
            // measuring the folder again.
            FileUtil.delete(new File(StoragePaths.videoDir));
            tvCacheVideo.setText(getString(R.string.title_cache_video) + "\uff080KB)");
        } else if (ivClearPhoto == v) {
            FileUtil.delete(new File(StoragePaths.photoDir));
            tvCachePhoto.setText(getString(R.string.title_cache_photo) + "\uff080KB)");
        } else if (ivClearMusic == v) {
            FileUtil.delete(new File(StoragePaths.MP3_DIR));
            tvCacheMusic.setText(getString(R.string.title_cache_music) + "\uff080KB)");
        } else if (ivClearRecord == v) {
            FileUtil.delete(new File(StoragePaths.recordDir));
            tvCacheRecord.setText(getString(R.string.title_cache_record) + "\uff080KB)");
        } else if (ivClearDebug == v) {
            FileUtil.delete(new File(StoragePaths.crashDir));
            tvCacheDebug.setText(getString(R.string.title_cache_debug) + "\uff080KB)");
        } else if (tvPinduanButton == v) {
            // the band label has no action of its own
        }
    }
}
