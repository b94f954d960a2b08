/*
 * Collects a Wi-Fi SSID and password and opens QRCodeDialog to show them as a QR code.
 * generateQrCode requires a non-empty SSID and a password that is either empty or at least 8
 * characters, then passes both with the save checkbox state to the dialog. When the dialog reports
 * true, the screen switches to DeviceListFragment with search_mode 1. The other buttons toggle
 * password masking or navigate through MainActivity.replaceFragment, so the host must be a
 * MainActivity.
 */
package com.lanvaria.gpskai.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.dialog.QRCodeDialog;
import com.lanvaria.gpskai.util.common.listener.CompletedListener;
import com.lanvaria.gpskai.util.ToastUtil;

public class QRCodeFragment extends BaseFragment implements View.OnClickListener {
    private EditText ssidEdit, pwdEdit;
    private Button generateButton, returnButton, backButton;
    private ImageView showPwdToggle;
    private CheckBox saveCheckBox;
    /**
     * Flipped on each toggle tap, and updatePasswordVisibility applies the new value to the field.
     */
    private boolean passwordVisible = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sta_qr_code, container, false);

        ssidEdit = view.findViewById(R.id.edit_hot_spot_wifi);
        pwdEdit = view.findViewById(R.id.edit_hot_spot_pwd);
        generateButton = view.findViewById(R.id.generate_qr_code_btn);
        showPwdToggle = view.findViewById(R.id.show_or_hide_pwd);
        returnButton = view.findViewById(R.id.hot_spot_return_btn);
        saveCheckBox = view.findViewById(R.id.save_sta_msg);
        backButton = view.findViewById(R.id.back_to_search_btn);

        generateButton.setOnClickListener(this);
        showPwdToggle.setOnClickListener(this);
        returnButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v == generateButton) {
            // Both values are trimmed, so an SSID of only spaces counts as empty and outer spaces
            // never reach the password.
            generateQrCode(ssidEdit.getText().toString().trim(), pwdEdit.getText().toString().trim());
        } else if (v == showPwdToggle) {
            passwordVisible = !passwordVisible;
            updatePasswordVisibility();
        } else if (v == returnButton) {
            showDeviceList(null);
        } else if (v == backButton) {
            showStaDeviceList();
        }
    }

    private void generateQrCode(String ssid, String pwd) {
        if (TextUtils.isEmpty(ssid)) {
            ToastUtil.show(getString(R.string.wifi_ssid_empty_tip));
            return;
        }
        // An empty password passes. "abc1234" has 7 characters and is rejected, while "abcd1234"
        // with 8 passes.
        if (!TextUtils.isEmpty(pwd) && pwd.length() < 8) {
            ToastUtil.show(getString(R.string.pwd_lenth_limits));
            return;
        }

        QRCodeDialog qrCodeDialog = QRCodeDialog.newInstance(ssid, pwd, saveCheckBox.isChecked());
        qrCodeDialog.setOnCompletedListener(new CompletedListener<Boolean>() {
            @Override
            public void onCompleted(Boolean val) {
                // Only a true result moves on; false keeps the user on this screen.
                if (val) {
                    Bundle args = new Bundle();
                    // Mode 1 goes to the device list only on this path; returnButton passes null
                    // instead.
                    args.putInt("search_mode", 1);
                    showDeviceList(args);
                }
            }
        });
        // A dialog already shown under the tag (a double tap) is left alone, so only one opens.
        if (getActivity().getSupportFragmentManager().findFragmentByTag("QRDialog") == null) {
            qrCodeDialog.show(getActivity().getSupportFragmentManager(), "QRDialog");
        }
    }

    private void updatePasswordVisibility() {
        if (passwordVisible) {
            // Shows the password characters in plain text; the else branch masks them again.
            pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showPwdToggle.setImageResource(R.drawable.dbg_show_pwd_selector);
        } else {
            pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            // Focus is given back to the field when it is masked again.
            pwdEdit.requestFocus();
            showPwdToggle.setImageResource(R.mipmap.ic_hide_pwd);
        }
    }

    private void showStaDeviceList() {
        String targetTag = StaDeviceListFragment.class.getSimpleName();
        // An existing instance found by its class-name tag is reused; only when none exists is a
        // new one made.
        BaseFragment fragment = (BaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag(targetTag);
        if (fragment == null) {
            fragment = new StaDeviceListFragment();
        }
        ((MainActivity) getActivity()).replaceFragment(R.id.container, fragment, fragment.getClass().getSimpleName());
    }

    private void showDeviceList(Bundle bundle) {
        // The fragment in the container is reused only if it is already a DeviceListFragment.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.container);
        if (!(fragment instanceof DeviceListFragment)) {
            fragment = new DeviceListFragment();
        }
        // A null bundle sets no arguments, so no search_mode reaches the list.
        fragment.setArguments(bundle);
        ((MainActivity) getActivity()).replaceFragment(R.id.container, fragment, fragment.getClass().getSimpleName());
    }
}
