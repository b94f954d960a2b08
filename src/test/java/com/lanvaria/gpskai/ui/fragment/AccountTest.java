/*
 * Exercises the account screen that the personal centre opens when a user is signed in.
 * openAccount creates an account, opens the me tab and taps the name row; each test then answers
 * an input dialog through MeTab's helpers. Results are checked on the screen's rows and toasts and
 * against the account service. serviceSignsIn makes a separate login attempt and leaves the
 * signed-in state as it found it when nobody was signed in. The name of the account opened is kept
 * in a field that the tests compare against.
 */
package com.lanvaria.gpskai.ui.fragment;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.lanvaria.gpskai.ui.fragment.MeTab.answer;
import static com.lanvaria.gpskai.ui.fragment.MeTab.dialog;
import static com.lanvaria.gpskai.ui.fragment.MeTab.shown;
import static com.lanvaria.gpskai.ui.fragment.MeTab.tap;
import static com.lanvaria.gpskai.ui.fragment.MeTab.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.util.ControlClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import cn.bmob.v3.BmobSMS;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

/**
 * The account screen (PersonalInfoEditFragment), opened from the personal centre when signed in: the
 * name, the e-mail and its verification mail, the phone and its SMS code, the password, signing out and
 * deleting the account, each through UserManager and the account service, its answers on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AccountTest {
    /**
     * Set by openAccount; the account the screen is showing.
     */
    private String name;

    @After
    public void tearDown() {
        // Signing out here keeps the account opened in one test out of the next.
        BmobUser.logOut();
        ControlClient.getInstance().release();
    }

    /** Signed in with a new account, the "me" tab open on the account screen. */
    private MainActivity openAccount() throws Exception {
        // The tap lands on the name row, which opens the account screen only while signed in.
        name = MeTab.account("pilot", "secret", true);
        MainActivity activity = MeTab.open();
        tap(activity, view(activity, R.id.tv_user_name));
        assertTrue(shown(activity) instanceof PersonalInfoEditFragment);
        return activity;
    }

    /**
     * Reads a row of the account screen through MeTab.view.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /** Whether the service signs in with that name and password. */
    private static boolean serviceSignsIn(String name, String password) {
        // A fresh user object, so that the check does not use the account screen's current user.
        BmobUser user = new BmobUser();
        user.setUsername(name);
        user.setPassword(password);
        BmobUser current = BmobUser.getCurrentUser();
        // A one-element array lets the listener hand back its answer to this method.
        final BmobException[] error = {null};
        user.login(new QueryListener<BmobUser>() {
            @Override
            public void done(BmobUser result, BmobException e) {
                error[0] = e;
            }
        });
        // Runs the main looper so that the listener has answered before error[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Signs out again only if nobody was signed in before, so a check made while signed out
        // leaves the app signed out.
        if (current == null) {
            BmobUser.logOut();
        }
        return error[0] == null;
    }

    @Test
    public void nameIsChangedOnTheAccountAndAnEmptyNameIsRefused() throws Exception {
        MainActivity activity = openAccount();
        assertEquals(name, text(activity, R.id.tv_user_name));

        tap(activity, view(activity, R.id.tv_user_name));
        // An empty name is refused, and the row keeps the old name.
        answer(activity, dialog(activity, "input_content_dialog"), BUTTON_POSITIVE, "");
        assertEquals(name, text(activity, R.id.tv_user_name));

        tap(activity, view(activity, R.id.tv_user_name));
        answer(activity, dialog(activity, "input_content_dialog"), BUTTON_POSITIVE, name + "-renamed");
        assertEquals(name + "-renamed", text(activity, R.id.tv_user_name));
        // After the rename, the same password works for the new name and no longer works for the
        // old one.
        assertTrue(serviceSignsIn(name + "-renamed", "secret"));
        assertFalse(serviceSignsIn(name, "secret"));
    }

    @Test
    public void newEmailGetsItsVerificationMailAndTheNotVerifiedNotice() throws Exception {
        MainActivity activity = openAccount();
        tap(activity, view(activity, R.id.tv_user_email));
        // Text that is not an address is not saved; the row keeps its "E-mail" placeholder.
        answer(activity, dialog(activity, "input_content_dialog"), BUTTON_POSITIVE, "not an address");
        assertEquals("E-mail", text(activity, R.id.tv_user_email));

        String email = name + "@example.com";
        tap(activity, view(activity, R.id.tv_user_email));
        answer(activity, dialog(activity, "input_content_dialog"), BUTTON_POSITIVE, email);
        assertEquals(email, text(activity, R.id.tv_user_email));
        // A verification mail went to the new address, and the notice that it is not yet verified
        // is showing.
        assertTrue(BmobUser.hasVerifyMail(email));
        assertTrue(dialog(activity, "verified_email").isShowing());
    }

    @Test
    public void phoneIsChangedWithTheSmsCodeSentToIt() throws Exception {
        MainActivity activity = openAccount();
        tap(activity, view(activity, R.id.rb_user_phone_num));
        // the button that asks for the code is the dialog's own view: the dialog stays open
        answer(activity, dialog(activity, "input_content_dialog"), "Send code", "12345");
        // Five digits are refused with a toast, and no code is sent.
        assertEquals("Invalid input", ShadowToast.getTextOfLatestToast());
        assertNull(BmobSMS.getSentCode("12345"));
        // Confirming with a code when none was sent leaves the row at its placeholder.
        answer(activity, dialog(activity, "input_content_dialog"), BUTTON_POSITIVE, "12345", "000000");
        assertEquals("Phone number", text(activity, R.id.rb_user_phone_num));

        // "139" plus eight digits of the clock, zero-padded: a nanoTime ending in 1234567 gives
        // 13901234567, eleven digits.
        String phone = "139" + String.format("%08d", System.nanoTime() % 100_000_000L);
        tap(activity, view(activity, R.id.rb_user_phone_num));
        answer(activity, dialog(activity, "input_content_dialog"), "Send code", phone);
        assertEquals("A verification code was sent to " + phone, ShadowToast.getTextOfLatestToast());
        String code = BmobSMS.getSentCode(phone);
        assertNotNull(code);
        // Picks a code that is surely not the sent one: 111111 when the sent code happens to be
        // 000000.
        String wrong = code.equals("000000") ? "111111" : "000000";
        answer(activity, dialog(activity, "input_content_dialog"), BUTTON_POSITIVE, phone, wrong);
        // A wrong code is refused and the number is not saved.
        assertEquals("Wrong verification code", ShadowToast.getTextOfLatestToast());
        assertEquals("Phone number", text(activity, R.id.rb_user_phone_num));

        tap(activity, view(activity, R.id.rb_user_phone_num));
        // A new dialog with the right code saves the number on the row.
        answer(activity, dialog(activity, "input_content_dialog"), BUTTON_POSITIVE, phone, code);
        assertEquals(phone, text(activity, R.id.rb_user_phone_num));
    }

    @Test
    public void nameOfAnotherAccountIsReportedAndNotShown() throws Exception {
        // A second account is created first; openAccount then signs in to a different one.
        String other = MeTab.account("other", "secret", false);
        MainActivity activity = openAccount();
        tap(activity, view(activity, R.id.tv_user_name));
        // Taking another account's name is refused with a toast, and the row keeps the current
        // name.
        answer(activity, dialog(activity, "input_content_dialog"), BUTTON_POSITIVE, other);
        assertEquals("The account " + other + " is already registered", ShadowToast.getTextOfLatestToast());
        assertEquals(name, text(activity, R.id.tv_user_name));

        // the refused name is not kept: the next change (the e-mail) is saved
        tap(activity, view(activity, R.id.tv_user_email));
        answer(activity, dialog(activity, "input_content_dialog"), BUTTON_POSITIVE, name + "@example.com");
        assertEquals(name + "@example.com", text(activity, R.id.tv_user_email));
        // The e-mail is saved on the service too, as the verification mail shows.
        assertTrue(BmobUser.hasVerifyMail(name + "@example.com"));
    }

    @Test
    public void passwordChangesAndAnEmptyNewOneIsRefused() throws Exception {
        MainActivity activity = openAccount();
        tap(activity, view(activity, R.id.tv_user_change_pwd));
        // An empty new password is refused, and the old one still signs in.
        answer(activity, dialog(activity, "input_content_dialog"), BUTTON_POSITIVE, "secret", "");
        assertTrue(serviceSignsIn(name, "secret"));

        tap(activity, view(activity, R.id.tv_user_change_pwd));
        // Old password first, then the new one; afterwards only the new password is checked.
        answer(activity, dialog(activity, "input_content_dialog"), BUTTON_POSITIVE, "secret", "better");
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        assertTrue(serviceSignsIn(name, "better"));
    }

    @Test
    public void signOutReturnsToThePersonalCentre() throws Exception {
        MainActivity activity = openAccount();
        // Signing out needs no confirmation and returns to the personal centre, whose name row
        // reads "Sign in".
        tap(activity, view(activity, R.id.tv_user_out));
        assertFalse(BmobUser.isLogin());
        assertTrue(shown(activity) instanceof PersonalCenterFragment);
        assertEquals("Sign in", text(activity, R.id.tv_user_name));
    }

    @Test
    public void deleteAccountAfterConfirming() throws Exception {
        MainActivity activity = openAccount();
        // Deletion waits for the positive answer in the "zhuxiao" dialog.
        tap(activity, view(activity, R.id.tv_user_zhuxiao));
        answer(activity, dialog(activity, "zhuxiao"), BUTTON_POSITIVE);
        // The toast ends with a time stamp in the form yyyy-MM-dd HH:mm:ss.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Account deleted \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertFalse(BmobUser.isLogin());
        assertTrue(shown(activity) instanceof PersonalCenterFragment);
        // Once deleted, the account no longer signs in with its password.
        assertFalse(serviceSignsIn(name, "secret"));
    }
}
