package com.lanvaria.gpskai.ui.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.lanvaria.gpskai.AppStartTest;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.activity.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

/** Shared by the "me" tab's tests: the app started on that tab, taps, dialogs, and an account to sign in with. */
public final class MeTab {
    private MeTab() {
    }

    /** Starts the app and selects the "me" tab on the bottom bar. */
    public static MainActivity open() throws Exception {
        MainActivity activity = AppStartTest.launch();
        tap(activity, activity.findViewById(R.id.tab_me));
        return activity;
    }

    /** The fragment the container shows. */
    public static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The view of that id on the screen the container shows. */
    public static <T extends View> T view(MainActivity activity, int id) {
        return shown(activity).getView().findViewById(id);
    }

    /** A tap as a user makes it: more than the screens' fast-click guard (500 ms) after the last one. */
    public static void tap(MainActivity activity, View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen shown is left (stopped, as when another activity comes up) and comes back. */
    public static void leaveAndReturn(MainActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment fragment = shown(activity);
        manager.beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.CREATED).commitNow();
        manager.beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.RESUMED).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown under that tag. */
    public static AlertDialog dialog(MainActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    /** Types the texts into the dialog's fields, in order, and presses its button (DialogInterface.BUTTON_*). */
    public static void answer(MainActivity activity, AlertDialog dialog, int button, String... texts) {
        press(activity, dialog, dialog.getButton(button), texts);
    }

    /** Types the texts into the dialog's fields, in order, and presses its view that shows that text. */
    public static void answer(MainActivity activity, AlertDialog dialog, String viewText, String... texts) {
        ArrayList<View> views = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(views, viewText, View.FIND_VIEWS_WITH_TEXT);
        press(activity, dialog, views.get(0), texts);
    }

    private static void press(MainActivity activity, AlertDialog dialog, View view, String... texts) {
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts[i]);
        }
        view.performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    /** A new account on the sign-in service, its name made from the prefix; signed in or not. */
    public static String account(String prefix, String password, boolean signedIn) {
        String name = prefix + "-" + System.nanoTime();
        BmobUser user = new BmobUser();
        user.setUsername(name);
        user.setPassword(password);
        final BmobException[] error = {null};
        user.signUp(new QueryListener<BmobUser>() {
            @Override
            public void done(BmobUser result, BmobException e) {
                error[0] = e;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(error[0]);
        if (!signedIn) {
            BmobUser.logOut();
        }
        return name;
    }
}
