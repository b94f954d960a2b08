/*
 * Stand-in for the Bmob cloud SDK's user (cn.bmob.v3.BmobUser) and its sign-in service. The
 * accounts live in this process's memory, in a map that plays the server; the signed-in user is a
 * copy of its account that the app edits and then sends with update(), after which it holds what the
 * account saved (a refused change is dropped). Every call answers through
 * its callback, posted to the main looper as the service's answers are. Error codes: 101 wrong name
 * or password (or no such account), 202 name taken, 203 e-mail taken, 205 no account with that
 * e-mail, 209 phone number taken, 210 wrong old password, 304 empty name or password. A test reads
 * the verification mails sent with hasVerifyMail and follows one with verifyEmail.
 */
package cn.bmob.v3;

import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.UpdateListener;

public class BmobUser {
    /** The server's accounts by object id. */
    private static final Map<String, BmobUser> ACCOUNTS = new LinkedHashMap<>();
    /** The addresses a verification mail was sent to and not yet followed. */
    private static final Set<String> VERIFY_MAILS = new HashSet<>();
    private static BmobUser current;

    private String objectId;
    private String username;
    private String password;
    private String email;
    private Boolean emailVerified;
    private String mobilePhoneNumber;
    private String updatedAt;

    public String getObjectId() {
        return objectId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Boolean getEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(Boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    /** When the account was last saved, "yyyy-MM-dd HH:mm:ss". */
    public String getUpdatedAt() {
        return updatedAt;
    }

    public static synchronized boolean isLogin() {
        return current != null;
    }

    public static synchronized BmobUser getCurrentUser() {
        return current;
    }

    public static synchronized void logOut() {
        current = null;
    }

    /** Creates the account with this name, password and any e-mail or phone set, and signs it in. */
    public void signUp(final QueryListener<BmobUser> listener) {
        BmobException error;
        synchronized (BmobUser.class) {
            error = isEmpty(username) || isEmpty(password)
                    ? new BmobException(304, "username or password is empty") : conflict(null);
            if (error == null) {
                objectId = UUID.randomUUID().toString();
                BmobUser account = copy();
                account.password = password;
                account.updatedAt = updatedAt = now();
                ACCOUNTS.put(objectId, account);
                current = this;
            }
        }
        answer(listener, error == null ? this : null, error);
    }

    /** Signs in the account with this name and password; the result is its signed-in copy. */
    public void login(final QueryListener<BmobUser> listener) {
        BmobUser user = null;
        synchronized (BmobUser.class) {
            for (BmobUser account : ACCOUNTS.values()) {
                if (account.username.equals(username) && account.password.equals(password)) {
                    user = current = account.copy();
                }
            }
        }
        answer(listener, user, user == null ? new BmobException(101, "username or password incorrect") : null);
    }

    /** Saves this user's name, e-mail (and its verified flag) and phone number to its account. */
    public void update(final UpdateListener listener) {
        BmobException error;
        synchronized (BmobUser.class) {
            BmobUser account = ACCOUNTS.get(objectId);
            error = account == null ? new BmobException(101, "object not found") : conflict(objectId);
            if (error == null) {
                account.username = username;
                account.email = email;
                account.emailVerified = emailVerified;
                account.mobilePhoneNumber = mobilePhoneNumber;
                account.updatedAt = updatedAt = now();
            }
            if (account != null && current != null && objectId.equals(current.objectId)) {
                // the signed-in user holds what was saved: a refused change is dropped
                current = account.copy();
            }
        }
        answer(listener, error);
    }

    /** Deletes this user's account. */
    public void delete(final UpdateListener listener) {
        boolean removed;
        synchronized (BmobUser.class) {
            removed = ACCOUNTS.remove(objectId) != null;
        }
        answer(listener, removed ? null : new BmobException(101, "object not found"));
    }

    /** Reads the signed-in user's account again into the signed-in copy. */
    public static void fetchUserInfo(final QueryListener<BmobUser> listener) {
        BmobUser user = null;
        synchronized (BmobUser.class) {
            BmobUser account = current == null ? null : ACCOUNTS.get(current.objectId);
            if (account != null) {
                user = current = account.copy();
            }
        }
        answer(listener, user, user == null ? new BmobException(101, "object not found") : null);
    }

    public static void updateCurrentUserPassword(String oldPassword, String newPassword,
                                                 final UpdateListener listener) {
        BmobException error = null;
        synchronized (BmobUser.class) {
            BmobUser account = current == null ? null : ACCOUNTS.get(current.objectId);
            if (account == null) {
                error = new BmobException(101, "object not found");
            } else if (!account.password.equals(oldPassword)) {
                error = new BmobException(210, "old password incorrect");
            } else {
                account.password = newPassword;
                account.updatedAt = current.updatedAt = now();
            }
        }
        answer(listener, error);
    }

    /** Sends the mail whose link marks the address verified on the account that has it. */
    public static void requestEmailVerify(String email, final UpdateListener listener) {
        BmobException error = new BmobException(205, "no user found with email");
        synchronized (BmobUser.class) {
            for (BmobUser account : ACCOUNTS.values()) {
                if (email != null && email.equals(account.email)) {
                    VERIFY_MAILS.add(email);
                    error = null;
                }
            }
        }
        answer(listener, error);
    }

    /** Whether a verification mail was sent to the address and not yet followed. */
    public static synchronized boolean hasVerifyMail(String email) {
        return VERIFY_MAILS.contains(email);
    }

    /** Follows the verification mail sent to the address: its account's e-mail becomes verified. */
    public static synchronized boolean verifyEmail(String email) {
        if (!VERIFY_MAILS.remove(email)) {
            return false;
        }
        for (BmobUser account : ACCOUNTS.values()) {
            if (email.equals(account.email)) {
                account.emailVerified = true;
            }
        }
        return true;
    }

    /** The error of another account (not the one with exceptId) already having this name, e-mail or phone. */
    private BmobException conflict(String exceptId) {
        for (BmobUser account : ACCOUNTS.values()) {
            if (account.objectId.equals(exceptId)) {
                continue;
            }
            if (account.username.equals(username)) {
                return new BmobException(202, "username already taken");
            }
            if (!isEmpty(email) && email.equals(account.email)) {
                return new BmobException(203, "email already taken");
            }
            if (!isEmpty(mobilePhoneNumber) && mobilePhoneNumber.equals(account.mobilePhoneNumber)) {
                return new BmobException(209, "mobile phone number already taken");
            }
        }
        return null;
    }

    private BmobUser copy() {
        BmobUser user = new BmobUser();
        user.objectId = objectId;
        user.username = username;
        user.email = email;
        user.emailVerified = emailVerified;
        user.mobilePhoneNumber = mobilePhoneNumber;
        user.updatedAt = updatedAt;
        return user;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static void answer(final UpdateListener listener, final BmobException error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.done(error);
            }
        });
    }

    static <T> void answer(final QueryListener<T> listener, final T result, final BmobException error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.done(result, error);
            }
        });
    }
}
