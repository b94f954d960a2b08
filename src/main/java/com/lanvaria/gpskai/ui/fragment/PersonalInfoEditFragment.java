/*
 * Shows the signed-in user's name, phone and email, and lets the user rename, change the password,
 * phone or email, log out or delete the account. initViews binds the views and listeners from
 * rootView and then calls refreshUserInfo, which fills the rows from UserManager's current user.
 * It runs on every onResume and again when the language-change broadcast arrives. Each edit goes
 * through an InputContentDialog or NotifyDialog callback into a UserManager call that is given
 * mMsgHandler. Results return as Messages on the main looper, where each code becomes a toast or a
 * follow-up step such as refreshing, asking for email verification or closing the screen. onStart
 * registers the broadcast receiver and onStop unregisters it and clears queued messages, so the
 * two must stay paired.
 */
package com.lanvaria.gpskai.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.base.BaseFragment;
import com.lanvaria.gpskai.ui.dialog.InputContentDialog;
import com.lanvaria.gpskai.ui.dialog.NotifyDialog;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.ControlStateManager;
import com.lanvaria.gpskai.util.ToastUtil;
import com.lanvaria.gpskai.util.UserManager;
import com.lanvaria.gpskai.util.ValidateUtils;

/**
 * 用于显示个人信息修改
 */

public class PersonalInfoEditFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Inflated once in onCreateView; initViews looks up every child from it, so initViews must not
     * run before onCreateView.
     */
    private View rootView;
    private ImageView avatarImage, userNameImg, changePwdImg, logoutImg, phoneNumImg, emailImg, cancelAccountImg, backImg;
    private TextView userNameText, changePwdText, logoutText, phoneNumText, emailText, cancelAccountText, titleText;
    private RelativeLayout detailLayout;
    private LinearLayout centerLayout;
    /**
     * Both dialogs are built on first use and then kept for the fragment's life, so their button
     * callbacks are set only once and later calls only show them again.
     */
    private NotifyDialog cancelAccountDialog, verifiedEmailDialog;

    /**
     * Bound to the main looper, so UserManager replies from any thread can safely touch views and
     * show toasts here. The what field picks a toast or an action, and codes not listed reach
     * default and are ignored.
     */
    private final Handler mMsgHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 101:
                    ToastUtil.show(getString(R.string.login_user_msg_0));
                    break;
                // Code 109 shows two toasts one after the other; 202 shows only the second of
                // them.
                case 109:
                    ToastUtil.show(getString(R.string.login_user_msg_1));
                    ToastUtil.show(String.format(getString(R.string.login_user_msg_2), UserManager.getInstance().getAccountName()));
                    break;
                case 202:
                    ToastUtil.show(String.format(getString(R.string.login_user_msg_2), UserManager.getInstance().getAccountName()));
                    break;
                case 203:
                    ToastUtil.show(String.format(getString(R.string.login_user_msg_3), UserManager.getInstance().getAccountName()));
                    break;
                case 207:
                case 10007:
                    ToastUtil.show(getString(R.string.login_user_msg_8));
                    break;
                case 209:
                    ToastUtil.show(String.format(getString(R.string.login_user_msg_5), UserManager.getInstance().getAccountName()));
                    break;
                case 304:
                    ToastUtil.show(getString(R.string.login_user_msg_6));
                    break;
                case 9010:
                    ToastUtil.show(getString(R.string.login_user_msg_9));
                    break;
                case 9015:
                    ToastUtil.show(getString(R.string.login_user_msg_7));
                    break;
                case 9016:
                    ToastUtil.show(getString(R.string.login_user_msg_10));
                    break;
                case 9019:
                    ToastUtil.show(getString(R.string.login_user_msg_11));
                    break;
                case 7:
                    // Re-reads the current user into the rows, and closes the screen if no user is
                    // logged in any more.
                    refreshUserInfo();
                    break;
                case 8:
                    // Asks UserManager to send a verification mail to the email now stored on the
                    // current user.
                    UserManager.getInstance().requestEmailVerify(UserManager.getInstance().getCurrentUser().getEmail(), mMsgHandler);
                    break;
                case 9:
                    // The prompt opens only when checkEmailVerified returns false.
                    if (!UserManager.getInstance().checkEmailVerified(mMsgHandler)) {
                        showVerifiedEmailDialog();
                    }
                    break;
                case 10:
                    // arg1 carries a string resource id, and only R.string.login_success also
                    // closes the screen.
                    ToastUtil.show(getString(msg.arg1));
                    if (msg.arg1 == R.string.login_success) {
                        getActivity().onBackPressed();
                    }
                    break;
                case 11:
                    ToastUtil.show(getString(R.string.login_register_success));
                    break;
                case 12:
                    // arg1 is a format string resource whose placeholder is filled with
                    // UserManager's verify phone.
                    ToastUtil.showLong(String.format(getString(msg.arg1), UserManager.getInstance().getVerifyPhone()));
                    break;
                default:
                    break;
            }
        }
    };

    //region onCreateView
    public static PersonalInfoEditFragment newInstance() {
        // No arguments are set; everything the screen shows comes from UserManager and the app
        // object.
        return new PersonalInfoEditFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_user_edit, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding at every resume means changes made to the user elsewhere are read again
        // whenever the screen comes back.
        initViews();
        // Mode 0 follows the current configuration, 1 forces portrait and 2 forces landscape; any
        // other mode, or a locked orientation, leaves the inflated layout as it is.
        if (!app.orientationLocked) {
            Configuration configuration = getResources().getConfiguration();
            if (app.orientationMode == 0) {
                adjustLayoutForOrientation(configuration.orientation);
            } else if (app.orientationMode == 1) {
                adjustLayoutForOrientation(Configuration.ORIENTATION_PORTRAIT);
            } else if (app.orientationMode == 2) {
                adjustLayoutForOrientation(Configuration.ORIENTATION_LANDSCAPE);
            }
        }
    }

    //endregion

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // as in onResume, a locked layout or a forced orientation stays
        if (app.orientationLocked || app.orientationMode != 0) {
            return;
        }
        adjustLayoutForOrientation(newConfig.orientation);
    }

    /**
     * The branch is chosen by the orientation given. Sizes come from the longer screen
     * side. Example, 1080 x 2340: landscape gives a detail width of 2340 / 2.8 = 835 px, portrait
     * a detail height of 2340 / 2.3 = 1017 px.
     */
    private void adjustLayoutForOrientation(int orientation) {
        // The cast requires detailLayout to sit inside a LinearLayout, otherwise it throws
        // ClassCastException.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) detailLayout.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Horizontal orientation places the detail panel beside the rest of centerLayout, at
            // full height.
            centerLayout.setOrientation(LinearLayout.HORIZONTAL);
            params.width = (int) ((MainApplication.screenWidth < MainApplication.screenHeight) ? MainApplication.screenHeight / 2.8 : MainApplication.screenWidth / 2.8);
            params.height = LinearLayout.LayoutParams.MATCH_PARENT;
            detailLayout.setLayoutParams(params);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Vertical orientation stacks the panel at full width; an orientation that is neither
            // landscape nor portrait changes nothing.
            centerLayout.setOrientation(LinearLayout.VERTICAL);
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params.height = (MainApplication.screenWidth < MainApplication.screenHeight) ? (int) (MainApplication.screenHeight / 2.3) : (int) (MainApplication.screenWidth / 2.3);
            detailLayout.setLayoutParams(params);
        }
    }

    private void refreshUserInfo() {
        if (UserManager.getInstance().isLoggedIn()) {
            userNameText.setText(UserManager.getInstance().getCurrentUser().getUsername());
            String email = UserManager.getInstance().getCurrentUser().getEmail();
            String number = UserManager.getInstance().getCurrentUser().getMobilePhoneNumber();
            if (number != null) {
                if (number.isEmpty()) {
                    phoneNumText.setText(getString(R.string.login_user_phone));
                } else {
                    phoneNumText.setText(number);
                }
            }
            if (email != null) {
                if (email.isEmpty()) {
                    emailText.setText(getString(R.string.login_user_email));
                } else {
                    emailText.setText(email);
                }
            }
        } else {
            // With no logged-in user there is nothing to edit, so the screen is closed.
            getActivity().onBackPressed();
        }
    }

    /**
     * Running it again after a language change also re-applies the placeholder strings through
     * refreshUserInfo.
     */
    private void initViews() {
        detailLayout = rootView.findViewById(R.id.rl_setting_detail);
        centerLayout = rootView.findViewById(R.id.rl_setting_center);
        avatarImage = rootView.findViewById(R.id.iv_user_touxiang);
        userNameText = rootView.findViewById(R.id.tv_user_name);
        userNameImg = rootView.findViewById(R.id.iv_user_name);
        changePwdText = rootView.findViewById(R.id.tv_user_change_pwd);
        changePwdImg = rootView.findViewById(R.id.iv_user_change_pwd);
        logoutText = rootView.findViewById(R.id.tv_user_out);
        logoutImg = rootView.findViewById(R.id.iv_user_out);
        phoneNumText = rootView.findViewById(R.id.rb_user_phone_num);
        phoneNumImg = rootView.findViewById(R.id.iv_user_phone_num);
        emailText = rootView.findViewById(R.id.tv_user_email);
        emailImg = rootView.findViewById(R.id.iv_user_email);
        cancelAccountText = rootView.findViewById(R.id.tv_user_zhuxiao);
        cancelAccountImg = rootView.findViewById(R.id.iv_user_zhuxiao);
        titleText = rootView.findViewById(R.id.tv_user_edit_title);
        backImg = rootView.findViewById(R.id.iv_user_edit_back);

        // The text and the icon of each row share this one listener; onClick tells them apart by
        // object identity.
        avatarImage.setOnClickListener(this);
        userNameText.setOnClickListener(this);
        userNameImg.setOnClickListener(this);
        changePwdText.setOnClickListener(this);
        changePwdImg.setOnClickListener(this);
        logoutText.setOnClickListener(this);
        logoutImg.setOnClickListener(this);
        phoneNumText.setOnClickListener(this);
        phoneNumImg.setOnClickListener(this);
        emailText.setOnClickListener(this);
        emailImg.setOnClickListener(this);
        cancelAccountText.setOnClickListener(this);
        cancelAccountImg.setOnClickListener(this);
        backImg.setOnClickListener(this);
        // It must come last because it writes into the fields bound above.
        refreshUserInfo();
    }

    @Override
    public void onClick(View view) {
        // When AppUtil.isFastClick(500) reports a quick repeat, the tap is dropped before any
        // dialog or action runs.
        if (AppUtil.isFastClick(500)) {
            return;
        }
        // Set on every accepted tap, before the branch is chosen, including taps on the avatar.
        ControlStateManager.getInstance().setState(2);
        if (avatarImage == view) {
            // The avatar has no edit action.
        } else if (userNameText == view || userNameImg == view) {
            InputContentDialog userNameDialog = new InputContentDialog();
            userNameDialog.setTitleText(getString(R.string.login_user_change_name));
            userNameDialog.setOnContentListener(new InputContentDialog.InputContentListener() {
                @Override
                public void onSubmit(String content) {

                }

                @Override
                public void onConfirm(String content, String reNew) {
                    // An empty name is ignored. Otherwise the local user object is changed first
                    // and then updateCurrentUser sends it, with false where the email path passes
                    // true.
                    if (!TextUtils.isEmpty(content) && UserManager.getInstance().isLoggedIn()) {
                        UserManager.getInstance().getCurrentUser().setUsername(content);
                        UserManager.getInstance().updateCurrentUser(mMsgHandler, false);
                    }
                }
            });
            if (getActivity() != null) {
                userNameDialog.show(getActivity().getSupportFragmentManager(), "input_content_dialog");
            }
        } else if (changePwdText == view || changePwdImg == view) {
            showChangePwdDialog();
        } else if (logoutText == view || logoutImg == view) {
            // The rows are reset to placeholders before leaving, so the old user's data does not
            // stay in the views.
            UserManager.getInstance().logout();
            phoneNumText.setText(getString(R.string.login_user_phone));
            emailText.setText(getString(R.string.login_user_email));
            userNameText.setText(getString(R.string.login_comfirm));
            getActivity().onBackPressed();
        } else if (phoneNumText == view || phoneNumImg == view) {
            // Mode 1 with phone and code hints: onSubmit asks for an SMS code and onConfirm sends
            // the number together with that code.
            InputContentDialog phoneDialog = new InputContentDialog(1, R.string.login_user_phone, R.string.login_vcode);
            phoneDialog.setTitleText(getString(R.string.login_user_change_phone));
            phoneDialog.setOnContentListener(new InputContentDialog.InputContentListener() {
                @Override
                public void onSubmit(String phone) {
                    // An invalid number shows a toast and no SMS is requested.
                    if (ValidateUtils.isPhoneNumber(phone)) {
                        pendingPhone = phone;
                        UserManager.getInstance().requestSmsCode(phone, "HFDrone", mMsgHandler);
                    } else {
                        ToastUtil.show(getString(R.string.login_user_input_error));
                    }
                }

                @Override
                public void onConfirm(String phone, String verifyCode) {
                    // The number is checked again at confirm time because the field can be edited
                    // after the code was requested.
                    if (!TextUtils.isEmpty(phone) && ValidateUtils.isPhoneNumber(phone) && UserManager.getInstance().isLoggedIn()) {
                        UserManager.getInstance().updatePhoneNumber(phone, verifyCode, mMsgHandler);
                    }
                }
            });
            if (getActivity() != null) {
                phoneDialog.show(getActivity().getSupportFragmentManager(), "input_content_dialog");
            }
        } else if (emailText == view || emailImg == view) {
            InputContentDialog emailDialog = new InputContentDialog();
            emailDialog.setTitleText(getString(R.string.login_user_change_email));
            emailDialog.setOnContentListener(new InputContentDialog.InputContentListener() {
                @Override
                public void onSubmit(String content) {

                }

                @Override
                public void onConfirm(String email, String reNew) {
                    if (!TextUtils.isEmpty(email) && ValidateUtils.isEmail(email) && UserManager.getInstance().isLoggedIn()) {
                        // The address is marked unverified before it is saved, so the new email
                        // does not keep the old verified state.
                        UserManager.getInstance().getCurrentUser().setEmailVerified(false);
                        UserManager.getInstance().getCurrentUser().setEmail(email);
                        UserManager.getInstance().updateCurrentUser(mMsgHandler, true);
                    }
                }
            });
            if (getActivity() != null) {
                emailDialog.show(getActivity().getSupportFragmentManager(), "input_content_dialog");
            }
        } else if (cancelAccountText == view || cancelAccountImg == view) {
            // A logged-out user gets no dialog at all.
            if (!UserManager.getInstance().isLoggedIn()) {
                return;
            }
            showCancelAccountDialog();
        } else if (backImg == view) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * Positive deletes the current user on the server; on success it logs out locally and closes
     * the screen, and on failure it shows the exception message. The negative button's listener is
     * empty, so that button only closes the dialog.
     */
    private void showCancelAccountDialog() {
        if (cancelAccountDialog == null) {
            NotifyDialog.NotifyDialogBuilder ndb = new NotifyDialog.NotifyDialogBuilder(getActivity());
            ndb.setTitle(R.string.login_user_zhuxiao);
            ndb.setMessage(R.string.login_user_zhuxiao_tip);
            ndb.setNegativeButton(R.string.dialog_exit, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            ndb.setPositiveButton(R.string.dialog_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BmobUser bmobUser = UserManager.getInstance().getCurrentUser();
                    bmobUser.delete(new UpdateListener() {
                        @Override
                        public void done(BmobException e) {
                            if (e == null) {
                                // The success toast appends the user's getUpdatedAt value to the
                                // message.
                                ToastUtil.show(getString(R.string.zhuxiao_suc) + bmobUser.getUpdatedAt());
                                UserManager.getInstance().logout();
                                getActivity().onBackPressed();
                            } else {
                                ToastUtil.show(getString(R.string.zhuxiao_fail) + e.getMessage());
                            }
                        }
                    });

                }
            });
            cancelAccountDialog = ndb.build();
        }
        // The isDialogShowing check stops a second show while the cached dialog is already open.
        if (!cancelAccountDialog.isDialogShowing() && (getActivity() != null)) {
            cancelAccountDialog.show(getActivity().getSupportFragmentManager(), "zhuxiao");
        }
    }

    /**
     * Same caching as the delete dialog; positive sends the verification mail again to the current
     * email.
     */
    private void showVerifiedEmailDialog() {
        if (verifiedEmailDialog == null) {
            NotifyDialog.NotifyDialogBuilder ndb = new NotifyDialog.NotifyDialogBuilder(getActivity());
            ndb.setTitle(R.string.login_user_email_verified_send);
            ndb.setMessage(R.string.login_user_verified_error);
            ndb.setNegativeButton(R.string.dialog_exit, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            ndb.setPositiveButton(R.string.dialog_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserManager.getInstance().requestEmailVerify(UserManager.getInstance().getCurrentUser().getEmail(), mMsgHandler);
                }
            });
            verifiedEmailDialog = ndb.build();
        }
        if (!verifiedEmailDialog.isDialogShowing() && (getActivity() != null)) {
            verifiedEmailDialog.show(getActivity().getSupportFragmentManager(), "verified_email");
        }
    }

    /**
     * A new dialog is built on each call, in mode 2 with old and new password hints. An empty new
     * password is ignored, and the old password is passed on unchecked.
     */
    private void showChangePwdDialog() {
        InputContentDialog dialog = new InputContentDialog(2, R.string.title_old_pwd, R.string.title_enter_pwd);
        dialog.setTitleText(getString(R.string.login_user_change_pwd));
        dialog.setOnContentListener(new InputContentDialog.InputContentListener() {
            @Override
            public void onSubmit(String content) {

            }

            @Override
            public void onConfirm(String oldPwd, String newPwd) {
                if (!TextUtils.isEmpty(newPwd)) {
                    UserManager.getInstance().updatePassword(oldPwd, newPwd, mMsgHandler);
                }
            }
        });
        if (getActivity() != null) {
            dialog.show(getActivity().getSupportFragmentManager(), "input_content_dialog");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered on the application object, not the activity, so it outlives
        // the view unless onStop unregisters it.
        IntentFilter filter = new IntentFilter("com.lanvaria_language_change");
        MainApplication.getInstance().registerReceiver(languageChangeReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops queued replies so none is handled while the fragment is stopped; messages posted
        // after this point are still delivered.
        MainApplication.getInstance().unregisterReceiver(languageChangeReceiver);
        if (mMsgHandler != null) {
            mMsgHandler.removeCallbacksAndMessages(null);
        }
    }

    String pendingPhone = "";

    private final BroadcastReceiver languageChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts without an action are ignored.
            if (action == null) {
                return;
            }
            if ("com.lanvaria_language_change".equals(action)) {
                // Rebinds the views and rewrites the user rows with strings in the new language.
                initViews();
            }
        }
    };
}
