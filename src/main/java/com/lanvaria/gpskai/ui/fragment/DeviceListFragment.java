package com.lanvaria.gpskai.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.icatchtek.control.customer.ICatchCameraSession;
import com.jieli.lib.dv.control.connect.DeviceClient;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.lanvaria.core.command.callback.CmdCallback;
import com.lanvaria.core.command.callback.EventBus;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.util.CameraController;
import com.lanvaria.sdk.camera.device.CameraDevice;
import com.lanvaria.sdk.camera.device.CameraManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cameras the phone reaches: the one at the camera address of the settings, when the JieLi
 * camera's client or the iCatch camera's session finds it there. A tap on one drives that camera
 * (MainApplication.cameraMode) and opens its live view above the list.
 * With "search_mode" 1 in the arguments (after the QR code, while the camera joins the phone's
 * hotspot) it asks again every second until one answers. "Add" opens the QR code screen.
 */
public class DeviceListFragment extends BaseFragment {
    private static final long SEARCH_INTERVAL_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> cameras = new ArrayList<>();
    /** The cameraMode of each listed camera: 1 the iCatch camera, 0 the JieLi one. */
    private final List<Integer> cameraModes = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private final Runnable search = new Runnable() {
        @Override
        public void run() {
            cameras.clear();
            cameraModes.clear();
            String address = CameraController.getInstance().getAddress();
            DeviceClient client = new DeviceClient(info -> { });
            if (client.create(address)) {
                cameras.add(address);
                cameraModes.add(0);
            }
            client.close();
            if (ICatchCameraSession.connect(address) != null) {
                cameras.add(address);
                cameraModes.add(1);
            }
            adapter.notifyDataSetChanged();
            if (cameras.isEmpty() && isSearchMode()) {
                handler.postDelayed(this, SEARCH_INTERVAL_MS);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_list, container, false);
        ((TextView) view.findViewById(R.id.device_list_title)).setText(
                isSearchMode() ? R.string.device_list_searching : R.string.device_list_title);
        ListView list = view.findViewById(R.id.device_list);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, cameras);
        list.setAdapter(adapter);
        list.setEmptyView(view.findViewById(R.id.device_list_empty));
        list.setOnItemClickListener((parent, item, position, id) -> openCamera(position));
        view.findViewById(R.id.device_add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QRCodeFragment fragment = new QRCodeFragment();
                ((MainActivity) getActivity()).replaceFragment(R.id.container, fragment, fragment.getClass().getSimpleName());
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        search.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(search);
        EventBus.getInstance().unregister(descriptionReply);
    }

    /**
     * The chosen camera describes itself (MainApplication's DeviceInfo and DeviceConfig), then its live
     * view opens: the iCatch camera's session answers at once, the JieLi camera with its DEVICE_INFO reply.
     */
    private void openCamera(int position) {
        MainApplication.getInstance().cameraMode = cameraModes.get(position);
        if (cameraModes.get(position) == 1) {
            CameraDevice device = CameraManager.getInstance().connect(cameras.get(position));
            if (device != null) {
                MainApplication.getInstance().setDeviceDescription(device.getDescription());
            }
            showLiveView(new VideoIcatchFragment());
        } else {
            EventBus.getInstance().register(descriptionReply);
            CameraController.getInstance().tryToRequestDeviceInfo(new SendResponse() {
                @Override
                public void onResponse(Integer result) {
                    if (result != 1) {
                        // no camera answers now: its live view, undescribed, shows that
                        handler.post(() -> openJieliLiveView(new HashMap<>()));
                    }
                }
            });
        }
    }

    private final CmdCallback<CmdInfo> descriptionReply = new CmdCallback<CmdInfo>() {
        @Override
        public void onCommand(CmdInfo info) {
            if ("DEVICE_INFO".equals(info.getTopic())) {
                openJieliLiveView(info.getParams());
            }
        }
    };

    private void openJieliLiveView(Map<String, String> description) {
        if (!isResumed()) return;
        EventBus.getInstance().unregister(descriptionReply);
        MainApplication.getInstance().setDeviceDescription(description);
        showLiveView(new VideoFragment());
    }

    private void showLiveView(BaseFragment liveView) {
        ((MainActivity) getActivity()).showFragment(R.id.container, liveView, liveView.getClass().getSimpleName());
    }

    /** Whether it keeps searching until a camera answers. */
    protected boolean isSearchMode() {
        return getArguments() != null && getArguments().getInt("search_mode") == 1;
    }
}
