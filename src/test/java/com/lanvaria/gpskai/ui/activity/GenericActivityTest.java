/*
 * Drives GenericActivity the way the personal centre starts it. Tapping a row in MeTab makes
 * MainActivity start an intent, which Robolectric records instead of launching. openFrom takes
 * that intent and builds the screen with it. The tests cover signing in and registering against
 * the account service through the name and password fields and the toasts, and the flight-record
 * list of the files in StoragePaths.logDir.
 */
package com.lanvaria.gpskai.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.fragment.MeTab;
import com.lanvaria.gpskai.util.ControlClient;
import com.lanvaria.gpskai.util.StoragePaths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.BmobUser;

/**
 * GenericActivity, opened from the personal centre: 19 the sign-in with the account service, 21 the
 * flight-log files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class GenericActivityTest {
    /**
     * Signs out and releases the shared ControlClient so that each test starts signed out.
     */
    @After
    public void tearDown() {
        BmobUser.logOut();
        ControlClient.getInstance().release();
    }

    /** The screen the personal centre's row of that id opens, started as the phone starts it. */
    private static GenericActivity openFrom(MainActivity main, int rowId) {
        // The tap only records the started intent; getNextStartedActivity takes it, and setup runs
        // the new activity through create, start and resume with that intent.
        MeTab.tap(main, MeTab.view(main, rowId));
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(GenericActivity.class, intent).setup().get();
    }

    /**
     * Both fields are filled before the click; idling the main looper lets the service's answer
     * and its toast arrive before the caller asserts.
     */
    private static void signIn(GenericActivity screen, int buttonId, String name, String password) {
        ((EditText) screen.findViewById(R.id.et_login_name)).setText(name);
        ((EditText) screen.findViewById(R.id.et_login_pwd)).setText(password);
        screen.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInScreenSignsInAndThePersonalCentreNamesTheUser() throws Exception {
        // Creates an account with this password; the returned name is the one to type in.
        String name = MeTab.account("pilot", "secret", false);
        MainActivity main = MeTab.open();
        GenericActivity screen = openFrom(main, R.id.tv_user_name);

        // A wrong password yields a toast and the screen stays open for another try.
        signIn(screen, R.id.btn_login, name, "wrong");
        assertEquals("Wrong account name or password", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // An empty password is refused with its own message and nobody is signed in.
        signIn(screen, R.id.btn_login, name, "");
        assertEquals("Account name or password is empty", ShadowToast.getTextOfLatestToast());
        assertFalse(BmobUser.isLogin());

        // Only a successful sign-in finishes the screen.
        signIn(screen, R.id.btn_login, name, "secret");
        assertEquals("Signed in", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // The personal centre shows the user's name only after it has been left and returned to.
        MeTab.leaveAndReturn(main);
        assertEquals(name, ((TextView) MeTab.view(main, R.id.tv_user_name)).getText().toString());
    }

    @Test
    public void registerMakesTheAccountUnlessTheNameIsTaken() throws Exception {
        String taken = MeTab.account("taken", "secret", false);
        GenericActivity screen = openFrom(MeTab.open(), R.id.iv_user_touxiang);

        // Registering a name that exists is refused and signs nobody in.
        signIn(screen, R.id.btn_register, taken, "other");
        assertEquals("The account " + taken + " is already registered", ShadowToast.getTextOfLatestToast());
        assertFalse(BmobUser.isLogin());

        String name = taken + "-new";
        // A name not yet registered is created, the user is signed in and the screen finishes.
        signIn(screen, R.id.btn_register, name, "secret");
        assertEquals("Registered and signed in", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals(name, BmobUser.getCurrentUser().getUsername());
    }

    @Test
    public void flightRecordsListTheLogFilesNewestFirst() throws Exception {
        // Leftover files are deleted first so that the empty case is really empty.
        File logs = new File(StoragePaths.logDir);
        logs.mkdirs();
        for (File old : logs.listFiles()) {
            old.delete();
        }
        MainActivity main = MeTab.open();
        GenericActivity empty = openFrom(main, R.id.tv_user_record);
        // With no files, the empty notice shows.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_flight_records_empty).getVisibility());

        // Creation order differs from time order, and name order would be Flight-1, Flight-2,
        // Flight. Sorted newest first by time (3,000,000 > 2,000,000 > 1,000,000 ms), the list
        // must read Flight, Flight-1, Flight-2.
        String[] names = {"Flight.txt", "Flight-2.txt", "Flight-1.txt"};
        long[] times = {3_000_000L, 1_000_000L, 2_000_000L};
        for (int i = 0; i < names.length; i++) {
            File log = new File(logs, names[i]);
            assertTrue(log.createNewFile());
            assertTrue(log.setLastModified(times[i]));
        }
        // The files exist before this screen is built, so it lists them.
        GenericActivity screen = openFrom(main, R.id.tv_user_record);
        ListView list = screen.findViewById(R.id.lv_flight_records);
        List<Object> shown = new ArrayList<>();
        // The adapter's items are the file names themselves.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(list.getAdapter().getItem(i));
        }
        assertEquals(List.of("Flight.txt", "Flight-1.txt", "Flight-2.txt"), shown);
        assertEquals(View.GONE, screen.findViewById(R.id.tv_flight_records_empty).getVisibility());
    }
}
