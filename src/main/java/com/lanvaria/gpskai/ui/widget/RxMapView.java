package com.lanvaria.gpskai.ui.widget;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.NonNull;

import com.lanvaria.gpskai.bean.VideoSettings;
import com.lanvaria.gpskai.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The flight map. No map SDK is available, so this view draws the map's content itself on a plain
 * background, projected flat around its centre: the drone (with its heading) and its flown path,
 * the phone, the waypoints with the route through them, and the orbit target with its circle.
 * Positions are kept in the map's datum, GCJ-02 (what Chinese map SDKs draw in); the drone's and
 * the phone's GPS fixes are WGS-84 and are converted on the way in, and points handed to the drone
 * are converted back with {@link #convertToWgs84(double, double)}.
 * <p>
 * A tap on a marker reports it; a tap elsewhere adds a waypoint (waypoint mode) or places the
 * orbit target (circle mode) unless the listener takes the tap; a long press reports the spot.
 * Dragging pans, pinching zooms.
 */
public class RxMapView extends View {

    /** What the map reports to its owner. */
    public interface OnMapActionListener {
        /**
         * A marker was tapped: 0 the orbit target, 1 a waypoint (its index is in selectedIndex),
         * 2 the drone or the phone. Returns whether the tap was handled.
         */
        boolean onMarkerClick(int position);

        /** The map was tapped off the markers. Returning false stops the map's own tap action. */
        boolean onMapClick();

        /** A place search was asked for with this text. */
        boolean onSearch(String url);

        /** A long press on the map at this spot (map datum). */
        boolean onLocationSelected(double latitude, double longitude);
    }

    /** The orbit flown around the target: radius and height in metres, speed in m/s. */
    public static class SurroundInfo {
        public byte radius = 10;
        public byte height = 10;
        public byte speed = 1;
    }

    public static final int MAP_NORMAL = 1;
    public static final int MAP_SATELLITE = 2;
    public static final int MAP_NIGHT = 3;

    private static final double EARTH_RADIUS = 6371000.0;
    private static final int DEFAULT_WAYPOINT_HEIGHT = 10;
    private static final int TRAIL_LIMIT = 2000;
    /** A recorded route adds a waypoint each time the drone is this many metres from the last. */
    private static final double RECORD_STEP = 5.0;

    /** The drone's latitude and longitude (map datum), set by updateDronePosition. */
    public double x, y;
    public boolean circleMode, waypointMode, waypointFlying, isPlanning, isRecordingRoute;
    /** Whether the phone's position is known. */
    public boolean hasSelfPosition;
    /** Whether the orbit target is placed, so the orbit settings are what the info panel edits. */
    public boolean singlePointMode;
    /** The orbit target, or null. Its paramA..paramC are the orbit's radius, height, speed. */
    public VideoSettings currentTarget;
    public final List<VideoSettings> waypoints = new ArrayList<>();
    /** The index of the last tapped waypoint. */
    public int selectedIndex;
    public final SurroundInfo surroundInfo = new SurroundInfo();

    private OnMapActionListener listener;
    private final List<double[]> trail = new ArrayList<>();
    private boolean hasDrone;
    private float droneDirection;
    private double selfWgsLat, selfWgsLon, selfLat, selfLon;

    private boolean hasCentre;
    private double centreLat, centreLon;
    private double metresPerPixel = 1.0;
    private int mapType = MAP_NORMAL;
    private boolean followDrone, followSelf, showSelf = true;
    private boolean started, resumed = true, paused;
    private boolean locationRequested;

    private final LocationManager locationManager;
    private final LocationListener locationListener = this::onSelfLocation;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float density;

    public RxMapView(Context context) {
        this(context, null);
    }

    public RxMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * density);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(@NonNull MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(@NonNull MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(@NonNull MotionEvent e) {
                if (listener != null) {
                    double[] p = toMap(e.getX(), e.getY());
                    listener.onLocationSelected(p[0], p[1]);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, @NonNull MotionEvent e2, float dx, float dy) {
                followDrone = false;
                followSelf = false;
                double[] c = toMap(getWidth() / 2f + dx, getHeight() / 2f + dy);
                centreLat = c[0];
                centreLon = c[1];
                invalidate();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(@NonNull ScaleGestureDetector detector) {
                metresPerPixel = Math.max(0.05, Math.min(1000, metresPerPixel / detector.getScaleFactor()));
                invalidate();
                return true;
            }
        });
    }

    /**
     * Sets the listener. The bundle is the owner's saved state, which a map SDK would restore its
     * camera from; this map keeps no state across recreation.
     */
    public void init(Bundle savedInstanceState, OnMapActionListener listener) {
        this.listener = listener;
    }

    // Lifecycle, forwarded by the owner: the phone's position is followed between start and stop,
    // the map is drawn between resume and pause.

    public void onStart() {
        started = true;
        updateLocationRequest();
    }

    public void onResume() {
        resumed = true;
        invalidate();
    }

    public void onPause() {
        resumed = false;
    }

    public void onStop() {
        started = false;
        updateLocationRequest();
    }

    public void onDestroy() {
        started = false;
        updateLocationRequest();
        listener = null;
    }

    /** Stops drawing and touch handling, e.g. while the map is moved between containers. */
    public void pauseMap() {
        paused = true;
    }

    public void resumeMap() {
        paused = false;
        invalidate();
    }

    /** Whether the map keeps centring on the phone as its position changes. */
    public void setMyLocationConfiguration(boolean follow) {
        followSelf = follow;
        if (follow) {
            followDrone = false;
            if (hasSelfPosition) {
                moveTo(selfLat, selfLon);
            }
        }
    }

    /** Whether the map keeps centring on the drone as its position changes. */
    public void setFollowMode(boolean follow) {
        followDrone = follow;
        if (follow) {
            followSelf = false;
            if (hasDrone) {
                moveTo(x, y);
            }
        }
    }

    /** Shows or hides the phone's marker; showing it also centres the map on the phone once. */
    public void showSelfLocation(boolean show) {
        showSelf = show;
        if (show && hasSelfPosition) {
            moveTo(selfLat, selfLon);
        }
        invalidate();
    }

    /** 1 normal, 2 satellite, 3 night: the background and grid colours. */
    public void setMapType(int type) {
        mapType = type;
        invalidate();
    }

    /** Centres the map on this point (map datum). */
    public void moveTo(double latitude, double longitude) {
        centreLat = latitude;
        centreLon = longitude;
        hasCentre = true;
        invalidate();
    }

    /** Centres the map on the drone's current position. */
    public void moveToCurrentLocation() {
        if (hasDrone) {
            moveTo(x, y);
        }
    }

    /**
     * The drone's GPS fix (WGS-84): moves the drone marker and extends its flown path (a point per
     * metre moved). 0, 0 is a drone without a fix: there is nothing to show.
     */
    public void updateDronePosition(double latitude, double longitude) {
        if (latitude == 0 && longitude == 0) {
            return;
        }
        double[] p = wgs84ToGcj02(latitude, longitude);
        x = p[0];
        y = p[1];
        hasDrone = true;
        double[] end = trail.isEmpty() ? null : trail.get(trail.size() - 1);
        if (end == null || distance(end[0], end[1], x, y) >= 1.0) {
            trail.add(p);
            if (trail.size() > TRAIL_LIMIT) {
                trail.remove(0);
            }
        }
        if (isRecordingRoute) {
            VideoSettings last = waypoints.isEmpty() ? null : waypoints.get(waypoints.size() - 1);
            if (last == null || distance(last.latitude, last.longitude, x, y) >= RECORD_STEP) {
                addWaypoint(x, y);
            }
        }
        if (followDrone || !hasCentre) {
            moveTo(x, y);
        }
        invalidate();
    }

    /** The drone's heading in degrees, clockwise from north. */
    public void setDroneDirect(float direction) {
        droneDirection = direction;
        invalidate();
    }

    /** Metres between the drone and the phone (haversine), or -1 while either is unknown. */
    public double getDistanceOfDrone() {
        if (!hasDrone || !hasSelfPosition) {
            return -1;
        }
        return distance(x, y, selfLat, selfLon);
    }

    /** Removes the waypoints and the orbit target. */
    public void clearWaypoints() {
        waypoints.clear();
        selectedIndex = 0;
        isPlanning = false;
        currentTarget = null;
        singlePointMode = false;
        invalidate();
    }

    /**
     * Brings the route up to date after its points or settings changed: the orbit target takes
     * the current orbit settings, and the route is redrawn.
     */
    public void refreshRoute() {
        if (currentTarget != null) {
            applySurround(currentTarget);
        }
        invalidate();
    }

    /** Clears the drone's flown path. */
    public void clearRoute() {
        trail.clear();
        invalidate();
    }

    /** Whether the drone's flown path is being drawn. */
    public boolean isRouteRunning() {
        return !trail.isEmpty();
    }

    /** Back to the plain map: leaves circle and waypoint mode, drops their points, stops following. */
    public void reset() {
        circleMode = false;
        waypointMode = false;
        followDrone = false;
        followSelf = false;
        clearWaypoints();
    }

    /** The phone's position (WGS-84), or null while it is unknown. */
    public ScreenUtil.GeoPoint getSelfWGS84() {
        return hasSelfPosition ? new ScreenUtil.GeoPoint(selfWgsLat, selfWgsLon) : null;
    }

    /** A map point (GCJ-02) in WGS-84. */
    public ScreenUtil.GeoPoint convertToWgs84(double latitude, double longitude) {
        double[] p = gcj02ToWgs84(latitude, longitude);
        return new ScreenUtil.GeoPoint(p[0], p[1]);
    }

    /** The map point (map datum) under a point of this view. */
    public ScreenUtil.LatLng toLatLng(float px, float py) {
        double[] p = toMap(px, py);
        return new ScreenUtil.LatLng(p[0], p[1]);
    }

    // ---- phone position

    private void updateLocationRequest() {
        boolean want = started && getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (want == locationRequested || locationManager == null) {
            return;
        }
        locationRequested = want;
        if (want) {
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && !hasSelfPosition) {
                    onSelfLocation(last);
                }
                locationManager.requestLocationUpdates(provider, 1000L, 1f, locationListener, Looper.getMainLooper());
            }
        } else {
            locationManager.removeUpdates(locationListener);
        }
    }

    private void onSelfLocation(Location location) {
        selfWgsLat = location.getLatitude();
        selfWgsLon = location.getLongitude();
        double[] p = wgs84ToGcj02(selfWgsLat, selfWgsLon);
        selfLat = p[0];
        selfLon = p[1];
        hasSelfPosition = true;
        if (followSelf || !hasCentre) {
            moveTo(selfLat, selfLon);
        }
        invalidate();
    }

    // ---- taps

    private void onTap(float px, float py) {
        if (paused) {
            return;
        }
        float reach = 16 * density;
        for (int i = 0; i < waypoints.size(); i++) {
            float[] s = toScreen(waypoints.get(i).latitude, waypoints.get(i).longitude);
            if (Math.hypot(px - s[0], py - s[1]) <= reach) {
                selectedIndex = i;
                invalidate();
                if (listener != null) {
                    listener.onMarkerClick(1);
                }
                return;
            }
        }
        if (currentTarget != null && near(px, py, currentTarget.latitude, currentTarget.longitude, reach)) {
            if (listener != null) {
                listener.onMarkerClick(0);
            }
            return;
        }
        if ((hasDrone && near(px, py, x, y, reach))
                || (hasSelfPosition && showSelf && near(px, py, selfLat, selfLon, reach))) {
            if (listener != null) {
                listener.onMarkerClick(2);
            }
            return;
        }
        if (listener != null && !listener.onMapClick()) {
            return;
        }
        double[] p = toMap(px, py);
        if (waypointMode) {
            addWaypoint(p[0], p[1]);
            isPlanning = true;
        } else if (circleMode) {
            VideoSettings target = new VideoSettings();
            target.latitude = p[0];
            target.longitude = p[1];
            target.pointX = px;
            target.pointY = py;
            applySurround(target);
            currentTarget = target;
            singlePointMode = true;
        }
        invalidate();
    }

    private boolean near(float px, float py, double latitude, double longitude, float reach) {
        float[] s = toScreen(latitude, longitude);
        return Math.hypot(px - s[0], py - s[1]) <= reach;
    }

    /** Adds a waypoint heading from the previous point (or the drone) towards this one. */
    private void addWaypoint(double latitude, double longitude) {
        VideoSettings point = new VideoSettings();
        point.latitude = latitude;
        point.longitude = longitude;
        float[] s = toScreen(latitude, longitude);
        point.pointX = s[0];
        point.pointY = s[1];
        point.height = DEFAULT_WAYPOINT_HEIGHT;
        point.speed = surroundInfo.speed;
        if (!waypoints.isEmpty()) {
            VideoSettings last = waypoints.get(waypoints.size() - 1);
            point.heading = (int) bearing(last.latitude, last.longitude, latitude, longitude);
        } else if (hasDrone) {
            point.heading = (int) bearing(x, y, latitude, longitude);
        }
        waypoints.add(point);
    }

    private void applySurround(VideoSettings target) {
        target.paramA = surroundInfo.radius;
        target.paramB = surroundInfo.height;
        target.paramC = surroundInfo.speed;
        target.height = surroundInfo.height;
        target.speed = surroundInfo.speed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (paused) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    // ---- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        if (paused || !resumed) {
            return;
        }
        int background, grid;
        if (mapType == MAP_SATELLITE) {
            background = 0xFF3E4A2F;
            grid = 0x33FFFFFF;
        } else if (mapType == MAP_NIGHT) {
            background = 0xFF1B2330;
            grid = 0x335C7A99;
        } else {
            background = 0xFFEDEAE2;
            grid = 0x33000000;
        }
        canvas.drawColor(background);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(grid);
        float step = 50 * density;
        for (float gx = (getWidth() / 2f) % step; gx < getWidth(); gx += step) {
            canvas.drawLine(gx, 0, gx, getHeight(), paint);
        }
        for (float gy = (getHeight() / 2f) % step; gy < getHeight(); gy += step) {
            canvas.drawLine(0, gy, getWidth(), gy, paint);
        }

        paint.setStrokeWidth(2 * density);
        if (trail.size() > 1) {
            paint.setColor(0xFF2196F3);
            path.reset();
            for (int i = 0; i < trail.size(); i++) {
                float[] s = toScreen(trail.get(i)[0], trail.get(i)[1]);
                if (i == 0) {
                    path.moveTo(s[0], s[1]);
                } else {
                    path.lineTo(s[0], s[1]);
                }
            }
            canvas.drawPath(path, paint);
        }

        paint.setColor(0xFFFF9800);
        for (int i = 0; i + 1 < waypoints.size(); i++) {
            float[] a = toScreen(waypoints.get(i).latitude, waypoints.get(i).longitude);
            float[] b = toScreen(waypoints.get(i + 1).latitude, waypoints.get(i + 1).longitude);
            canvas.drawLine(a[0], a[1], b[0], b[1], paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < waypoints.size(); i++) {
            VideoSettings point = waypoints.get(i);
            float[] s = toScreen(point.latitude, point.longitude);
            point.pointX = s[0];
            point.pointY = s[1];
            paint.setColor(i == selectedIndex ? 0xFFE91E63 : 0xFFFF9800);
            canvas.drawCircle(s[0], s[1], 10 * density, paint);
            canvas.drawText(String.valueOf(i + 1), s[0], s[1] + 4 * density, textPaint);
        }

        if (currentTarget != null) {
            float[] s = toScreen(currentTarget.latitude, currentTarget.longitude);
            currentTarget.pointX = s[0];
            currentTarget.pointY = s[1];
            paint.setColor(0xFF9C27B0);
            canvas.drawCircle(s[0], s[1], 6 * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(s[0], s[1], (float) (currentTarget.paramA / metresPerPixel), paint);
            paint.setStyle(Paint.Style.FILL);
        }

        if (hasSelfPosition && showSelf) {
            float[] s = toScreen(selfLat, selfLon);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(s[0], s[1], 8 * density, paint);
            paint.setColor(0xFF1565C0);
            canvas.drawCircle(s[0], s[1], 6 * density, paint);
        }

        if (hasDrone) {
            float[] s = toScreen(x, y);
            float size = 12 * density;
            canvas.save();
            canvas.rotate(droneDirection, s[0], s[1]);
            path.reset();
            path.moveTo(s[0], s[1] - size);
            path.lineTo(s[0] + size * 0.7f, s[1] + size * 0.7f);
            path.lineTo(s[0], s[1] + size * 0.3f);
            path.lineTo(s[0] - size * 0.7f, s[1] + size * 0.7f);
            path.close();
            paint.setColor(0xFFF44336);
            canvas.drawPath(path, paint);
            canvas.restore();
        }
    }

    // ---- projection and geodesy

    /** A map point to view pixels, flat around the centre. */
    private float[] toScreen(double latitude, double longitude) {
        double metresX = Math.toRadians(longitude - centreLon) * Math.cos(Math.toRadians(centreLat)) * EARTH_RADIUS;
        double metresY = Math.toRadians(latitude - centreLat) * EARTH_RADIUS;
        return new float[]{(float) (getWidth() / 2.0 + metresX / metresPerPixel),
                (float) (getHeight() / 2.0 - metresY / metresPerPixel)};
    }

    /** View pixels to a map point: latitude at [0], longitude at [1]. */
    private double[] toMap(float px, float py) {
        double metresX = (px - getWidth() / 2.0) * metresPerPixel;
        double metresY = (getHeight() / 2.0 - py) * metresPerPixel;
        double latitude = centreLat + Math.toDegrees(metresY / EARTH_RADIUS);
        double longitude = centreLon
                + Math.toDegrees(metresX / (EARTH_RADIUS * Math.cos(Math.toRadians(centreLat))));
        return new double[]{latitude, longitude};
    }

    /** Great-circle distance in metres (haversine). */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Initial bearing from the first point to the second, degrees clockwise from north, 0-360. */
    private static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1), phi2 = Math.toRadians(lat2);
        double dLon = Math.toRadians(lon2 - lon1);
        double yy = Math.sin(dLon) * Math.cos(phi2);
        double xx = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(yy, xx)) + 360) % 360;
    }

    // GCJ-02 is WGS-84 shifted by a published polynomial offset (Krasovsky ellipsoid), applied
    // only inside China.
    private static final double GCJ_A = 6378245.0;
    private static final double GCJ_EE = 0.00669342162296594323;

    private static boolean outOfChina(double latitude, double longitude) {
        return longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271;
    }

    private static double[] wgs84ToGcj02(double latitude, double longitude) {
        if (outOfChina(latitude, longitude)) {
            return new double[]{latitude, longitude};
        }
        double dLat = offsetLat(longitude - 105.0, latitude - 35.0);
        double dLon = offsetLon(longitude - 105.0, latitude - 35.0);
        double radLat = Math.toRadians(latitude);
        double magic = 1 - GCJ_EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((GCJ_A * (1 - GCJ_EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (GCJ_A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{latitude + dLat, longitude + dLon};
    }

    /** The inverse, by fixed-point iteration (converges to well under a centimetre). */
    private static double[] gcj02ToWgs84(double latitude, double longitude) {
        double lat = latitude, lon = longitude;
        for (int i = 0; i < 5; i++) {
            double[] g = wgs84ToGcj02(lat, lon);
            lat -= g[0] - latitude;
            lon -= g[1] - longitude;
        }
        return new double[]{lat, lon};
    }

    private static double offsetLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double offsetLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
