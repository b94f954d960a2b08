package com.lanvaria.gpskai.util;

import android.os.Handler;
import android.os.Message;

import com.lanvaria.gpskai.R;

import cn.bmob.v3.BmobSMS;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.UpdateListener;

/**
 * The user's account on the Bmob sign-in service. Each call answers on the handler given to it:
 * a failure as a message whose what is the service's error code, a success as one of these:
 * 7 the account changed (show it again), 8 send the verification mail for the account's e-mail,
 * 9 a verification mail was sent (check whether the e-mail is verified yet), 10 a toast of the
 * string arg1 (R.string.login_success: the user signed in), 11 the account was registered,
 * 12 a toast of the format string arg1 with the phone the SMS code went to.
 */
public final class UserManager {
    private static final UserManager INSTANCE = new UserManager();

    /** The account name last typed to sign in or register, for the error messages. */
    private String accountName = "";
    /** The phone the last SMS code was asked for. */
    private String verifyPhone = "";

    private UserManager() {
    }

    public static UserManager getInstance() {
        return INSTANCE;
    }

    public boolean isLoggedIn() {
        return BmobUser.isLogin();
    }

    public BmobUser getCurrentUser() {
        return BmobUser.getCurrentUser();
    }

    /**
     * The name typed last: to sign in or register, or sent as the signed-in user's new name (which
     * the service may refuse); else the signed-in user's name.
     */
    public String getAccountName() {
        if (accountName == null && isLoggedIn()) {
            return getCurrentUser().getUsername();
        }
        return accountName;
    }

    public String getVerifyPhone() {
        return verifyPhone;
    }

    public void logout() {
        BmobUser.logOut();
    }

    /** Signs in; 10 with login_success when it did. */
    public void login(String name, String password, final Handler handler) {
        accountName = name;
        BmobUser user = new BmobUser();
        user.setUsername(name);
        user.setPassword(password);
        user.login(new QueryListener<BmobUser>() {
            @Override
            public void done(BmobUser result, BmobException e) {
                if (e == null) {
                    send(handler, 10, R.string.login_success);
                } else {
                    sendError(handler, e);
                }
            }
        });
    }

    /** Creates the account and signs it in; 11 when it did. */
    public void register(String name, String password, final Handler handler) {
        accountName = name;
        BmobUser user = new BmobUser();
        user.setUsername(name);
        user.setPassword(password);
        user.signUp(new QueryListener<BmobUser>() {
            @Override
            public void done(BmobUser result, BmobException e) {
                if (e == null) {
                    send(handler, 11, 0);
                } else {
                    sendError(handler, e);
                }
            }
        });
    }

    /**
     * Saves the changes made on getCurrentUser(); then 7, and 8 when the e-mail changed so that its
     * verification mail goes out.
     */
    public void updateCurrentUser(final Handler handler, final boolean emailChanged) {
        accountName = getCurrentUser().getUsername();
        getCurrentUser().update(new UpdateListener() {
            @Override
            public void done(BmobException e) {
                if (e == null) {
                    send(handler, 7, 0);
                    if (emailChanged) {
                        send(handler, 8, 0);
                    }
                } else {
                    sendError(handler, e);
                }
            }
        });
    }

    /** Sends the verification mail to the address; 9 when it went out. */
    public void requestEmailVerify(String email, final Handler handler) {
        BmobUser.requestEmailVerify(email, new UpdateListener() {
            @Override
            public void done(BmobException e) {
                if (e == null) {
                    send(handler, 9, 0);
                } else {
                    sendError(handler, e);
                }
            }
        });
    }

    /**
     * Whether the signed-in user's e-mail is verified, as last read. When it is not, the account is
     * read again, and 7 follows if the e-mail has been verified since.
     */
    public boolean checkEmailVerified(final Handler handler) {
        if (Boolean.TRUE.equals(getCurrentUser().getEmailVerified())) {
            return true;
        }
        BmobUser.fetchUserInfo(new QueryListener<BmobUser>() {
            @Override
            public void done(BmobUser result, BmobException e) {
                if (e != null) {
                    sendError(handler, e);
                } else if (Boolean.TRUE.equals(result.getEmailVerified())) {
                    send(handler, 7, 0);
                }
            }
        });
        return false;
    }

    /** Asks for an SMS code to the phone; 12 with login_user_sms_sent when it was sent. */
    public void requestSmsCode(String phone, String template, final Handler handler) {
        verifyPhone = phone;
        BmobSMS.requestSMSCode(phone, template, new QueryListener<Integer>() {
            @Override
            public void done(Integer smsId, BmobException e) {
                if (e == null) {
                    send(handler, 12, R.string.login_user_sms_sent);
                } else {
                    sendError(handler, e);
                }
            }
        });
    }

    /** Checks the SMS code sent to the phone, then saves the phone on the account (see updateCurrentUser). */
    public void updatePhoneNumber(final String phone, String code, final Handler handler) {
        BmobSMS.verifySmsCode(phone, code, new UpdateListener() {
            @Override
            public void done(BmobException e) {
                if (e == null) {
                    getCurrentUser().setMobilePhoneNumber(phone);
                    updateCurrentUser(handler, false);
                } else {
                    sendError(handler, e);
                }
            }
        });
    }

    /** Changes the password; 10 with login_user_pwd_changed when it did. */
    public void updatePassword(String oldPassword, String newPassword, final Handler handler) {
        BmobUser.updateCurrentUserPassword(oldPassword, newPassword, new UpdateListener() {
            @Override
            public void done(BmobException e) {
                if (e == null) {
                    send(handler, 10, R.string.login_user_pwd_changed);
                } else {
                    sendError(handler, e);
                }
            }
        });
    }

    private static void send(Handler handler, int what, int arg1) {
        Message message = handler.obtainMessage(what);
        message.arg1 = arg1;
        handler.sendMessage(message);
    }

    private static void sendError(Handler handler, BmobException e) {
        Logger.error("UserManager", e.getErrorCode() + " " + e.getMessage());
        handler.sendEmptyMessage(e.getErrorCode());
    }
}
