package com.lanvaria.gpskai.ui.fragment;

import static com.lanvaria.gpskai.LoopbackDrone.click;
import static com.lanvaria.gpskai.LoopbackDrone.hy;
import static com.lanvaria.gpskai.LoopbackDrone.idle;
import static com.lanvaria.gpskai.ui.fragment.FlightCommandsTest.HY_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lanvaria.gpskai.LoopbackDrone;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.OfflineActivity;
import com.lanvaria.gpskai.ui.widget.RxMapView;
import com.lanvaria.gpskai.util.ScreenUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The map and the GPS missions with a HyProtocolHandler drone (at 22.5431234, 113.9876543)
 * and the phone about 20 m away: follow me, an orbit around a point, a waypoint route fed point by
 * point, cancel and clear, locating the phone and the drone, and the offline maps; the iCatch camera's
 * live view does the same jobs, its map type too.
 */
@RunWith(RobolectricTestRunner.class)
public class MapMissionsTest {
    private static final int PHONE_LAT = 225433000, PHONE_LON = 1139877000;

    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private LoopbackDrone drone;
    private View screen;
    private RxMapView map;
    private LocationManager locations;
    private long fixTime = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Starts the drone and the app, on the iCatch camera's live view if icatch, with the phone near the drone. */
    private void start(boolean icatch) throws Exception {
        drone = new LoopbackDrone(card.getRoot(), HY_LOCATION, icatch);
        screen = drone.view();
        map = screen.findViewById(R.id.rxmap);
        phoneAt(PHONE_LAT, PHONE_LON);
        // the live stream runs: missions can be uploaded
        drone.cameraFrame();
        idle(100);
    }

    @After
    public void tearDown() {
        if (drone != null) drone.close();
    }

    private void phoneAt(int lat, int lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat / 1e7);
        location.setLongitude(lon / 1e7);
        // a newer fix each time: the map asks for one a second at most
        fixTime += 2000;
        location.setTime(fixTime);
        location.setElapsedRealtimeNanos(fixTime * 1000000L);
        shadowOf(locations).simulateLocation(location);
        idle(1);
    }

    /** The value's four bytes, lowest first, as HyProtocolHandler sends coordinates. */
    private static String le(int value) {
        // the screen sends a position in degrees as (int) (degrees * 1e7)
        return hexLe((int) (value / 1e7 * 1e7));
    }

    private static String hexLe(int value) {
        return String.format("%02X %02X %02X %02X", value & 0xFF, value >> 8 & 0xFF, value >> 16 & 0xFF, value >>> 24);
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** A tap on the map at this share of its width and height. */
    private void tapMap(float x, float y) {
        float px = map.getWidth() * x;
        float py = map.getHeight() * y;
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
        idle(400);
    }

    /** Types the value into the input dialog the tap opened and confirms it. */
    private void enter(View field, String value) {
        click(field);
        DialogFragment dialog = (DialogFragment) drone.activity.getSupportFragmentManager()
                .findFragmentByTag("input_content_dialog");
        EditText input = find(dialog.getDialog().getWindow().getDecorView(), EditText.class);
        input.setText(value);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void followMeSendsThePhonesPositionEvery200MsUntilStopped() throws Exception {
        start(false);
        followMe();
    }

    /** Follow me: the phone's position goes out every 200 ms until stopped; cancel reaches the drone. */
    private void followMe() throws Exception {
        drone.tapMenu(0);
        assertEquals(drone.activity.getString(R.string.start_gps_follow), ShadowToast.getTextOfLatestToast());
        String follow = "68 02 08 " + le(PHONE_LON) + " " + le(PHONE_LAT);
        drone.await(d -> hex(d).contains(follow));
        // the phone moves
        idle(1000);
        phoneAt(PHONE_LAT + 1000, PHONE_LON);
        drone.await(d -> hex(d).contains("68 02 08 " + le(PHONE_LON) + " " + le(PHONE_LAT + 1000)));

        drone.tapMenu(0);
        assertEquals(drone.activity.getString(R.string.stop_gps_follow), ShadowToast.getTextOfLatestToast());
        idle(1000);
        drone.await(d -> d[0] == 0x68 && d[1] == 0x01);
        for (int i = 0; i < 10; i++) {
            assertFalse(hex(drone.await(d -> true)).contains("68 02 08"));
        }
        // cancel: the drone hears it (statusA bit 7)
        click(screen.findViewById(R.id.video_map_cancel));
        drone.await(d -> d[0] == 0x68 && d[1] == 0x01 && (d[8] & 0x80) != 0);
    }

    /** An orbit around a point, its radius edited to 20 m through the panel its marker opens, uploaded. */
    private void orbitOf20m() throws Exception {
        drone.tapMenu(1);
        assertEquals(View.VISIBLE, map.getVisibility());
        tapMap(0.2f, 0.2f);
        assertTrue(map.circleMode && map.currentTarget != null);
        float[] target = {map.currentTarget.pointX, map.currentTarget.pointY};
        tapMap(target[0] / map.getWidth(), target[1] / map.getHeight());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.waypoint_layout).getVisibility());
        enter(screen.findViewById(R.id.waypoint_time), "20");
        assertTrue(((TextView) screen.findViewById(R.id.waypoint_time)).getText().toString().contains("20.0m"));
        click(screen.findViewById(R.id.video_map_upload));
        // around the phone: radius 200 dm in byte 12
        String orbit = "68 03 0C " + le(PHONE_LON) + " " + le(PHONE_LAT) + " 0A C8";
        drone.await(d -> hex(d).contains(orbit));
    }

    /** A route of three waypoints set on the map, the second one tapped for its panel. */
    private void threeWaypointsTheSecondSelected() {
        tapMap(0.2f, 0.2f);
        tapMap(0.8f, 0.2f);
        tapMap(0.8f, 0.8f);
        assertEquals(3, map.waypoints.size());
        tapMap(map.waypoints.get(1).pointX / map.getWidth(), map.waypoints.get(1).pointY / map.getHeight());
        assertEquals(1, map.selectedIndex);
    }

    @Test
    public void anOrbitAndAWaypointRouteAreEditedUploadedAndFedPointByPoint() throws Exception {
        start(false);
        orbitOf20m();

        // a route of three waypoints; the second stays 120 s
        drone.tapMenu(2);
        assertFalse(map.circleMode);
        assertEquals(View.VISIBLE, map.getVisibility());
        // the menu closed the orbit's panel
        assertEquals(View.GONE, screen.findViewById(R.id.waypoint_layout).getVisibility());
        threeWaypointsTheSecondSelected();
        enter(screen.findViewById(R.id.waypoint_time), "120");
        assertEquals(120, map.waypoints.get(1).stayTime);
        click(screen.findViewById(R.id.video_map_upload));
        // HyProtocolHandler holds one point: the upload leaves the last one (index 2 in byte 11)
        ScreenUtil.GeoPoint last = map.convertToWgs84(map.waypoints.get(2).latitude, map.waypoints.get(2).longitude);
        String third = "68 04 0C " + hexLe((int) (last.getLongitude() * 1e7)) + " " + hexLe((int) (last.getLatitude() * 1e7));
        byte[] sent = drone.await(d -> hex(d).contains(third));
        assertEquals(2, sent[LoopbackDrone.indexOf(sent, (byte) 0x68, (byte) 0x04) + 11] & 0x1F);
        // the drone reached the first point: the second goes out, with its stay time in byte 14
        drone.send(hy(0x84, 0));
        byte[] second = drone.await(d -> {
            int at = LoopbackDrone.indexOf(d, (byte) 0x68, (byte) 0x04, (byte) 0x0C);
            return at >= 0 && (d[at + 11] & 0x1F) == 1;
        });
        assertEquals(120, second[LoopbackDrone.indexOf(second, (byte) 0x68, (byte) 0x04, (byte) 0x0C) + 14]);

        // clear: the route and the modes go
        click(screen.findViewById(R.id.video_map_clear));
        assertTrue(map.waypoints.isEmpty());
        assertFalse(map.waypointMode);
    }

    @Test
    public void inFeetAWaypointsStayTimeIsShownAndKeptInSecondsAsEntered() throws Exception {
        MainApplication.getInstance().getPreferences().edit().putInt("unit_code", 1).commit();
        start(false);
        drone.tapMenu(2);
        threeWaypointsTheSecondSelected();
        TextView time = screen.findViewById(R.id.waypoint_time);
        enter(time, "280");
        assertEquals(280, map.waypoints.get(1).stayTime);
        assertTrue(time.getText().toString(), time.getText().toString().endsWith(":280s"));
    }

    /** The phone button centres the map on the phone, the plane button on the drone. */
    private void locatePhoneThenDrone() {
        click(screen.findViewById(R.id.video_phonemap_fine));
        ScreenUtil.LatLng centre = map.toLatLng(map.getWidth() / 2f, map.getHeight() / 2f);
        ScreenUtil.GeoPoint phone = map.convertToWgs84(centre.getLatitude(), centre.getLongitude());
        assertEquals(PHONE_LAT / 1e7, phone.getLatitude(), 1e-5);
        click(screen.findViewById(R.id.video_planemap_fine));
        centre = map.toLatLng(map.getWidth() / 2f, map.getHeight() / 2f);
        ScreenUtil.GeoPoint plane = map.convertToWgs84(centre.getLatitude(), centre.getLongitude());
        assertEquals(22.5431234, plane.getLatitude(), 1e-5);
        assertEquals(113.9876543, plane.getLongitude(), 1e-5);
    }

    @Test
    public void theMapLocatesThePhoneAndTheDroneAndOpensTheOfflineMaps() throws Exception {
        start(false);
        locatePhoneThenDrone();

        click(screen.findViewById(R.id.dl_offline));
        assertEquals(OfflineActivity.class.getName(),
                shadowOf(drone.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onIcatchFollowMeSendsThePhonesPositionEvery200MsUntilStopped() throws Exception {
        start(true);
        followMe();
    }

    @Test
    public void onIcatchAnOrbitAndAWaypointRouteAreEditedUploadedAndFedPointByPoint() throws Exception {
        start(true);
        orbitOf20m();

        // waypoints: the map stays full size and the orbit's panel closes
        drone.tapMenu(2);
        assertFalse(map.circleMode);
        assertEquals(R.id.video_gps_map, ((View) screen.findViewById(R.id.map_layout).getParent()).getId());
        assertEquals(View.GONE, screen.findViewById(R.id.waypoint_layout).getVisibility());
        threeWaypointsTheSecondSelected();
        // the stay time: at most 300 s, and 200 stays 200; the height label edits the height
        TextView time = screen.findViewById(R.id.waypoint_time);
        enter(time, "400");
        assertTrue(time.getText().toString().endsWith("300s"));
        enter(time, "200");
        assertTrue(time.getText().toString().endsWith("200s"));
        enter(screen.findViewById(R.id.waypoint_heigt), "30");
        assertEquals(30, map.waypoints.get(1).height);
        click(screen.findViewById(R.id.video_map_upload));
        ScreenUtil.GeoPoint last = map.convertToWgs84(map.waypoints.get(2).latitude, map.waypoints.get(2).longitude);
        drone.await(d -> hex(d).contains("68 04 0C " + hexLe((int) (last.getLongitude() * 1e7)) + " "
                + hexLe((int) (last.getLatitude() * 1e7))));
        // the drone reached the first point: the second goes out (index 1, height 30, stay 200)
        drone.send(hy(0x84, 0));
        ScreenUtil.GeoPoint second = map.convertToWgs84(map.waypoints.get(1).latitude, map.waypoints.get(1).longitude);
        drone.await(d -> hex(d).contains("68 04 0C " + hexLe((int) (second.getLongitude() * 1e7)) + " "
                + hexLe((int) (second.getLatitude() * 1e7)) + " 81 25 D0"));

        click(screen.findViewById(R.id.video_map_clear));
        assertTrue(map.waypoints.isEmpty());
        assertFalse(map.waypointMode);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onIcatchTheMapLocatesThePhoneAndTheDroneAndChangesItsType() throws Exception {
        start(true);
        locatePhoneThenDrone();

        click(screen.findViewById(R.id.video_map_fine));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.video_map_fine_ll).getVisibility());
        click(screen.findViewById(R.id.video_map_mode));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.video_map_mode_rg).getVisibility());
        ((RadioButton) screen.findViewById(R.id.map_mode_1)).setChecked(true);
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(drawn));
        // the satellite map's ground colour
        assertEquals(0xFF3E4A2F, drawn.getPixel(90, 90));
    }
}
