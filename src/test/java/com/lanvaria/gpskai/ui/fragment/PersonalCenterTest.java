/*
 * Each test opens the app on the "me" tab through MeTab, taps a row, and checks either the
 * fragment the container now shows (by type and tag) or the next activity started. startedScreen
 * requires that activity to be GenericActivity and reads its "key_fragment_tag" extra as a screen
 * number. The signed-in state comes from a real account made by MeTab.account, or from
 * MainApplication.loginEnabled, and tearDown puts both back after every test. For layout, the
 * display rotation is set before the tab opens and changed again afterwards.
 */
package com.lanvaria.gpskai.ui.fragment;

import static com.lanvaria.gpskai.ui.fragment.MeTab.shown;
import static com.lanvaria.gpskai.ui.fragment.MeTab.tap;
import static com.lanvaria.gpskai.ui.fragment.MeTab.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvaria.gpskai.AppStartTest;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.GenericActivity;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.util.ControlClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cn.bmob.v3.BmobUser;

/**
 * The personal centre, the "me" tab's screen: the user's name, and what its rows open (sign-in or
 * the account, the settings, the flight records), back, its layout by rotation and its labels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PersonalCenterTest {
    @After
    public void tearDown() {
        // The session outlives the test and loginEnabled is static, so both are reset; otherwise a
        // signed-in or login-off state would carry into the next test.
        BmobUser.logOut();
        MainApplication.loginEnabled = true;
        ControlClient.getInstance().release();
    }

    private static int startedScreen(MainActivity activity) {
        // Takes the next started activity off the queue; if none was started, the next line fails
        // on null. A missing extra reads as 0.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GenericActivity.class.getName(), started.getComponent().getClassName());
        return started.getIntExtra("key_fragment_tag", 0);
    }

    @Test
    public void signedOutTheNameAsksToSignInAndOpensSignIn() throws Exception {
        MainActivity activity = MeTab.open();
        assertTrue(shown(activity) instanceof PersonalCenterFragment);
        assertEquals("Sign in", ((TextView) view(activity, R.id.tv_user_name)).getText().toString());

        tap(activity, view(activity, R.id.tv_user_name));
        // The name and the avatar both open screen 19 while signed out.
        assertEquals(19, startedScreen(activity));
        tap(activity, view(activity, R.id.iv_user_touxiang));
        assertEquals(19, startedScreen(activity));
    }

    @Test
    public void signedInShowsTheNameAndOpensTheAccount() throws Exception {
        // With signedIn true, the session is kept, so the tab shows the new unique name.
        String name = MeTab.account("pilot", "secret", true);
        MainActivity activity = MeTab.open();
        assertEquals(name, ((TextView) view(activity, R.id.tv_user_name)).getText().toString());

        tap(activity, view(activity, R.id.iv_user_touxiang));
        assertTrue(shown(activity) instanceof PersonalInfoEditFragment);
        assertEquals("PersonalInfoEditFragment", shown(activity).getTag());
        // The account screen replaces the fragment inside the main activity; no activity is
        // started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withSignInTurnedOffTheNameIsHiddenAndOpensNothing() throws Exception {
        // Set before the tab opens, so the fragment reads it as it builds its views.
        MainApplication.loginEnabled = false;
        MainActivity activity = MeTab.open();
        // INVISIBLE, not GONE, so the name keeps its place in the layout.
        assertEquals(View.INVISIBLE, view(activity, R.id.tv_user_name).getVisibility());

        tap(activity, view(activity, R.id.iv_user_touxiang));
        assertTrue(shown(activity) instanceof PersonalCenterFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingsFlightRecordsAndBack() throws Exception {
        MainActivity activity = MeTab.open();
        tap(activity, view(activity, R.id.rb_user_setting));
        assertTrue(shown(activity) instanceof UserSettingFragment);
        assertEquals("UserSettingFragment", shown(activity).getTag());

        activity.onBackPressed();
        // Applies the back-stack pop right away, so the container holds the personal centre again
        // before the next check.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown(activity) instanceof PersonalCenterFragment);
        tap(activity, view(activity, R.id.tv_user_record));
        // Flight records open screen 21.
        assertEquals(21, startedScreen(activity));

        tap(activity, view(activity, R.id.iv_user_back));
        assertTrue(shown(activity) instanceof DeviceListFragment);
    }

    @Test
    public void panesSideBySideWhenRotatedAndStackedUpright() throws Exception {
        MainActivity activity = openRotated(Surface.ROTATION_90);
        LinearLayout center = view(activity, R.id.rl_setting_center);
        View detail = view(activity, R.id.rl_setting_detail);
        // Both sizes derive from the longer screen side, so the expected values do not depend on
        // which way the screen is turned.
        float longSide = Math.max(MainApplication.screenWidth, MainApplication.screenHeight);
        assertEquals(LinearLayout.HORIZONTAL, center.getOrientation());
        // The int cast truncates: with a 1920 long side, 1920 / 2.8 = 685.7, so the width is 685.
        // Upright, 1920 / 2.3 = 834.8 gives a height of 834.
        assertEquals((int) (longSide / 2.8), detail.getLayoutParams().width);
        assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, detail.getLayoutParams().height);

        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        Configuration portrait = new Configuration(activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        // The portrait configuration is handed straight to onConfigurationChanged, without
        // recreating the activity, so the same center and detail views are checked again.
        activity.onConfigurationChanged(portrait);
        assertEquals(LinearLayout.VERTICAL, center.getOrientation());
        assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, detail.getLayoutParams().width);
        assertEquals((int) (longSide / 2.3), detail.getLayoutParams().height);
    }

    private static MainActivity openRotated(int rotation) throws Exception {
        MainActivity activity = AppStartTest.launch();
        // The rotation is set before the tab is tapped, so the fragment creates its layout already
        // rotated.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
        tap(activity, activity.findViewById(R.id.tab_me));
        return activity;
    }

    @Test
    public void languageChangeRelabelsTheScreen() throws Exception {
        MainActivity activity = MeTab.open();
        int[] labels = {R.id.tv_user_title, R.id.rb_user_setting, R.id.tv_user_record, R.id.tv_user_feedback,
                R.id.tv_user_debug, R.id.tv_user_name};
        // Every label is overwritten first, so only a relabel by the broadcast can bring back the
        // expected strings.
        for (int id : labels) {
            ((TextView) view(activity, id)).setText("old language");
        }
        MainApplication.getInstance().sendBroadcast(new Intent("com.lanvaria_language_change"));
        shadowOf(Looper.getMainLooper()).idle();

        // Paired by index with labels; tv_user_debug shows privacy_policy, and the signed-out name
        // shows login_comfirm.
        int[] texts = {R.string.title_persional, R.string.setting, R.string.flight_record_title,
                R.string.setting_feedback, R.string.privacy_policy, R.string.login_comfirm};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(activity.getString(texts[i]), ((TextView) view(activity, labels[i])).getText().toString());
        }
    }
}
