/*
 * Tests for the settings screen, reached from the "me" tab through the rb_user_setting button.
 * Each test picks a section, acts on its controls and checks three things: the saved preference,
 * the MainApplication field the app reads, and the text the screen shows. Some tests then run
 * MainApplication.onCreate again to check that saved choices are read back at start. The static
 * open, openSettings and text helpers are shared with other tests in the package. tearDown puts
 * back the default locale, releases the ControlClient singleton, and closes the GPS module or
 * stops the camera when a test created one.
 */
package com.lanvaria.gpskai.ui.fragment;

import static com.lanvaria.gpskai.ui.fragment.MeTab.shown;
import static com.lanvaria.gpskai.ui.fragment.MeTab.tap;
import static com.lanvaria.gpskai.ui.fragment.MeTab.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jieli.camera.StandInCamera;
import com.lanvaria.gpskai.AppStartTest;
import com.lanvaria.gpskai.CameraTests;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.ControlClient;
import com.lanvaria.gpskai.util.PrefsUtil;
import com.lanvaria.gpskai.util.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * The settings screen (UserSettingFragment, from the "me" tab): the language, the other choices it
 * saves and where the app reads them back, the cache folders, and the versions it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSettingTest {
    /**
     * The default locale at setUp, put back in tearDown so a language picked in one test does not
     * carry into the next.
     */
    private Locale locale;
    /**
     * Set only by the versions test; null otherwise, hence the check in tearDown.
     */
    private GpsModule module;
    /**
     * Set only by the UI-style test, which needs a camera for the live view.
     */
    private StandInCamera camera;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
    }

    @After
    public void tearDown() throws Exception {
        Locale.setDefault(locale);
        ControlClient.getInstance().release();
        if (module != null) {
            module.close();
        }
        if (camera != null) {
            camera.stop();
        }
    }

    /** The app started, the "me" tab, its settings. */
    static MainActivity open() throws Exception {
        // MeTab.open starts the app on the "me" tab; the settings are opened from there.
        MainActivity activity = MeTab.open();
        return openSettings(activity);
    }

    /**
     * Also used to reopen the screen after going back. The assertion fails when the tap does not
     * bring UserSettingFragment to the front. It returns the same activity so calls can be
     * chained.
     */
    static MainActivity openSettings(MainActivity activity) {
        tap(activity, view(activity, R.id.rb_user_setting));
        assertTrue(shown(activity) instanceof UserSettingFragment);
        return activity;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    private static SharedPreferences prefs() {
        return PrefsUtil.getPreferences(MainApplication.getInstance());
    }

    /** Picks the item of the single-choice dialog the screen shows. */
    private static void choose(int which) {
        // Works on the most recent dialog. It runs the main looper so the click's posted work
        // happens, then requires that the pick closed the dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        items.performItemClick(items.getChildAt(which), which, which);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * Creates any missing folders and fills the file with the given number of zero bytes, so the
     * cache test controls each folder's size exactly.
     */
    private static void write(File file, int bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    @Test
    public void languagePickIsSavedAppliedAndRelabelsTheScreen() throws Exception {
        MainActivity activity = open();
        tap(activity, view(activity, R.id.rb_user_set));
        assertEquals("Default", text(activity, R.id.tv_language_name));
        tap(activity, view(activity, R.id.tv_language_name));
        ListView languages = view(activity, R.id.rv_user_language_recyclerview);
        assertEquals(View.VISIBLE, languages.getVisibility());
        ((TextView) view(activity, R.id.tv_user_title)).setText("old language");

        // List position 4 is French, which is saved as code "6": the position and the stored code
        // are not the same number.
        languages.performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("French", text(activity, R.id.tv_language_name));
        assertEquals("6", prefs().getString("language_code", null));
        assertEquals(Locale.FRENCH, activity.getResources().getConfiguration().getLocales().get(0));
        assertEquals(Locale.FRENCH, MainApplication.getInstance().getResources().getConfiguration().getLocales().get(0));
        // the screen heard the language-change broadcast and set its texts again
        assertEquals("Settings", text(activity, R.id.tv_user_title));

        // at the next start the app shows its texts in the saved language
        AppUtil.applyLanguage(MainApplication.getInstance(), "5");
        // Code "5" gives Locale.US. onCreate then puts back French from the saved "6", which shows
        // that start reads the preference.
        assertEquals(Locale.US, MainApplication.getInstance().getResources().getConfiguration().getLocales().get(0));
        MainApplication.getInstance().onCreate();
        assertEquals(Locale.FRENCH, MainApplication.getInstance().getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void choicesAreSavedAndReadBackWhereTheAppReadsThem() throws Exception {
        MainActivity activity = open();
        MainApplication app = MainApplication.getInstance();
        tap(activity, view(activity, R.id.rb_user_set));

        // sound: a tap plays its tone until the switch is turned off
        ShadowToneGenerator.reset();
        tap(activity, view(activity, R.id.tv_user_style1));
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        // Turning the switch off saves sound_code as false. The check reads with a default of
        // true, so a missing key would fail.
        view(activity, R.id.sb_user_sound).performClick();
        assertFalse(prefs().getBoolean("sound_code", true));

        // Item 2 is Landscape: it is saved as portrait_code 2, copied to orientationMode and
        // applied to the activity at once.
        tap(activity, view(activity, R.id.tv_portrait_name));
        choose(2);
        assertEquals(2, prefs().getInt("portrait_code", -1));
        assertEquals(2, app.orientationMode);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("Landscape", text(activity, R.id.tv_portrait_name));

        // Item 1 is "Other map". It saves map_code 1 and clears the static useDefaultMap.
        tap(activity, view(activity, R.id.tv_map_name));
        choose(1);
        assertEquals(1, prefs().getInt("map_code", -1));
        assertFalse(MainApplication.useDefaultMap);
        assertEquals("Other map", text(activity, R.id.tv_map_name));

        // The style row opens the style choices, and tv_user_style3 sets uiStyle to 3.
        tap(activity, view(activity, R.id.rl_setting_style_item));
        tap(activity, view(activity, R.id.tv_user_style3));
        assertEquals(3, app.uiStyle);
        assertEquals("Style 3", text(activity, R.id.rl_setting_style_item));

        // the next start reads the saved choices back
        app.orientationMode = 0;
        MainApplication.useDefaultMap = true;
        app.onCreate();
        assertEquals(2, app.orientationMode);
        assertFalse(MainApplication.useDefaultMap);
        // Reset so the check after reopening counts only tones played while reopening.
        ShadowToneGenerator.reset();

        // the screen opened again shows them (and no tone plays: the sound is off)
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        openSettings(activity);
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
        assertEquals("Landscape", text(activity, R.id.tv_portrait_name));
        assertEquals("Other map", text(activity, R.id.tv_map_name));
        assertEquals("Style 3", text(activity, R.id.rl_setting_style_item));
        assertFalse(((android.widget.CompoundButton) view(activity, R.id.sb_user_sound)).isChecked());
    }

    @Test
    public void uiStyleChosenHereRestylesTheLiveView() throws Exception {
        // The live view reached through the device tab needs a running camera.
        camera = CameraTests.startCamera(null);
        MainActivity activity = open();
        tap(activity, view(activity, R.id.rb_user_style));
        tap(activity, view(activity, R.id.rl_setting_style_item));
        tap(activity, view(activity, R.id.tv_user_style2));

        tap(activity, activity.findViewById(R.id.tab_device));
        AppStartTest.openCamera(activity);
        VideoFragment live = (VideoFragment) shown(activity);
        TextView mode = live.getView().findViewById(R.id.video_gps_mode);
        // With style 2 chosen, the live view's mode text is drawn in text_red.
        assertEquals(activity.getColor(R.color.text_red), mode.getCurrentTextColor());
    }

    @Test
    public void cacheShowsTheFoldersSizesAndClearEmptiesThem() throws Exception {
        // The expected texts are whole thousands of bytes cut down: 1500 gives 1KB, 2500 gives
        // 2KB, 1000 gives 1KB and 4000 gives 4KB, while 999 gives 0KB. The photo sits in a
        // subfolder, so files below the folder's top level are counted too.
        write(new File(StoragePaths.videoDir, "a.mp4"), 1500);
        write(new File(StoragePaths.photoDir, "2024/b.jpg"), 2500);
        write(new File(StoragePaths.MP3_DIR, "c.mp3"), 1000);
        write(new File(StoragePaths.recordDir, "d.mov"), 4000);
        write(new File(StoragePaths.crashDir, "crash.txt"), 999);
        MainActivity activity = open();
        tap(activity, view(activity, R.id.rb_user_cache));
        assertEquals(View.VISIBLE, view(activity, R.id.ll_setting_cache).getVisibility());
        assertEquals("Camera videos\uff081KB)", text(activity, R.id.tv_user_cache_video));
        assertEquals("Photos\uff082KB)", text(activity, R.id.tv_user_cache_photo));
        assertEquals("Music\uff081KB)", text(activity, R.id.tv_user_cache_music));
        assertEquals("Recordings\uff084KB)", text(activity, R.id.tv_user_cache_record));
        assertEquals("Crash logs\uff080KB)", text(activity, R.id.tv_user_cache_debug));

        // Clearing the photo and crash folders removes the photo subfolder as well. The video and
        // recording folders keep their one file each.
        tap(activity, view(activity, R.id.iv_clear_photo));
        tap(activity, view(activity, R.id.iv_clear_debug));
        assertEquals("Photos\uff080KB)", text(activity, R.id.tv_user_cache_photo));
        assertEquals(0, new File(StoragePaths.photoDir).list().length);
        assertEquals(0, new File(StoragePaths.crashDir).list().length);
        assertEquals(1, new File(StoragePaths.videoDir).list().length);
        assertEquals(1, new File(StoragePaths.recordDir).list().length);
    }

    @Test
    public void versionsShowTheGpsModulesAndTheCarriedFirmware() throws Exception {
        // 0x00010004 is 65540, so the module reports type 3 and software 65540. The carried
        // firmware reads 65541, one higher, and the app's update flag is expected to be set.
        module = new GpsModule(3, 0x00010004);
        MainActivity activity = module.launchApp();
        tap(activity, activity.findViewById(R.id.tab_me));
        openSettings(activity);
        tap(activity, view(activity, R.id.rb_set_version));
        assertEquals(View.VISIBLE, view(activity, R.id.ll_user_version).getVisibility());
        // as the drone's protocol reported them (type-software)
        assertEquals("3-65540", text(activity, R.id.tv_user_gps_version));
        // the GPS firmware the app carries, once read (type-software)
        com.lanvaria.gpskai.CameraTests.waitFor(() -> "3-65541".equals(text(activity, R.id.tv_user_gps_version_lastest)));
        assertTrue(MainApplication.getInstance().gpsUpdateAvailable);
    }
}
