/*
 * Picks one of two screens from the intent's key_fragment_tag extra. 21 shows the flight-log list;
 * any other value shows sign-in, including 19 or a missing extra, which reads as 0. Sign-in and
 * registration pass both trimmed fields to UserManager along with loginHandler. That handler
 * receives UserManager's answers on the main thread, turns them into toasts and closes the
 * activity on success. The log list is read from StoragePaths.logDir once, when the screen is
 * built.
 */
package com.lanvaria.gpskai.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.base.BaseActivity;
import com.lanvaria.gpskai.util.StoragePaths;
import com.lanvaria.gpskai.util.ToastUtil;
import com.lanvaria.gpskai.util.UserManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows the screen that the "key_fragment_tag" extra names: 19 sign-in (or registration) with the
 * Bmob account, 21 the flight logs kept under StoragePaths.logDir, newest first.
 */
public class GenericActivity extends BaseActivity {
    public static final String KEY_FRAGMENT_TAG = "key_fragment_tag";
    public static final int SCREEN_LOGIN = 19;
    public static final int SCREEN_FLIGHT_RECORDS = 21;

    private EditText nameEdit, passwordEdit;

    /** UserManager's answers: 10 signed in, 11 registered (and signed in), else an error code. */
    private final Handler loginHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // msg.what picks the case. For 10, msg.arg1 carries a string resource, and only
            // login_success closes the screen, so any other text under 10 leaves the user on the
            // form.
            switch (msg.what) {
                case 10:
                    ToastUtil.show(getString(msg.arg1));
                    if (msg.arg1 == R.string.login_success) {
                        finish();
                    }
                    break;
                case 11:
                    ToastUtil.show(getString(R.string.login_register_success));
                    finish();
                    break;
                case 101:
                    ToastUtil.show(getString(R.string.login_user_msg_0));
                    break;
                case 202:
                    // Fills the message's placeholder with the account name UserManager currently
                    // holds.
                    ToastUtil.show(String.format(getString(R.string.login_user_msg_2),
                            UserManager.getInstance().getAccountName()));
                    break;
                case 304:
                    ToastUtil.show(getString(R.string.login_user_msg_6));
                    break;
                // Any code not listed above falls back to one generic message.
                default:
                    ToastUtil.show(getString(R.string.login_user_msg_7));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra(KEY_FRAGMENT_TAG, 0) == SCREEN_FLIGHT_RECORDS) {
            showFlightRecords();
        } else {
            showLogin();
        }
    }

    private void showLogin() {
        setContentView(R.layout.activity_login);
        nameEdit = findViewById(R.id.et_login_name);
        passwordEdit = findViewById(R.id.et_login_pwd);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons check filled() first, so UserManager never receives an empty name
                // or password.
                if (filled()) {
                    UserManager.getInstance().login(text(nameEdit), text(passwordEdit), loginHandler);
                }
            }
        });
        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filled()) {
                    UserManager.getInstance().register(text(nameEdit), text(passwordEdit), loginHandler);
                }
            }
        });
    }

    /** Whether both fields are filled; tells the user when not. */
    private boolean filled() {
        // Checks after trimming, so a field of only spaces counts as empty. It shows the same text
        // that case 304 shows.
        if (text(nameEdit).isEmpty() || text(passwordEdit).isEmpty()) {
            ToastUtil.show(getString(R.string.login_user_msg_6));
            return false;
        }
        return true;
    }

    private static String text(EditText edit) {
        // Trims surrounding whitespace, so "  bob " is sent as "bob".
        return edit.getText().toString().trim();
    }

    private void showFlightRecords() {
        setContentView(R.layout.activity_flight_records);
        // listFiles returns null when the folder is missing or cannot be read. That case becomes
        // an empty list, so the empty view appears instead of a crash.
        File[] files = new File(StoragePaths.logDir).listFiles();
        List<File> logs = files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
        Collections.sort(logs, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // The arguments are swapped so the larger lastModified sorts first: a log modified
                // at 2000 ms comes before one at 1000 ms.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        List<String> names = new ArrayList<>();
        for (File log : logs) {
            names.add(log.getName());
        }
        ListView list = findViewById(R.id.lv_flight_records);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // The list shows this view in its place whenever the adapter holds no names.
        list.setEmptyView(findViewById(R.id.tv_flight_records_empty));
    }
}
