package com.lanvaria.gpskai.ui.fragment;

import static com.lanvaria.gpskai.ui.fragment.MeTab.shown;
import static com.lanvaria.gpskai.ui.fragment.MeTab.tap;
import static com.lanvaria.gpskai.ui.fragment.MeTab.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jieli.camera.StandInCamera;
import com.lanvaria.gpskai.AppStartTest;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.ui.dialog.QRCodeDialog;
import com.lanvaria.gpskai.util.ControlClient;
import com.lanvaria.gpskai.util.PrefsUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The camera QR code screen (QRCodeFragment), opened from the device list: the phone's hotspot as a
 * QR code for the camera (QRCodeDialog), then the device lists, with the cameras the stand-in camera
 * answers for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeTest {
    private static final String CAMERA = "127.0.0.3";
    private StandInCamera camera;

    @After
    public void tearDown() {
        // JUnit runs this after every test, including failed ones.
        ControlClient.getInstance().release();
        if (camera != null) {
            camera.stop();
        }
    }

    /** The app started on the device list, then its "add" button: the QR code screen. */
    private static MainActivity openQrCode() throws Exception {
        // a camera address of its own, where no camera of another test still answers
        MainApplication.getInstance().getPreferences().edit()
                .putString(MainApplication.KEY_CAMERA_ADDRESS, CAMERA).commit();
        // commit writes the address synchronously, so it is in place before the app is launched.
        MainActivity activity = AppStartTest.launch();
        tap(activity, view(activity, R.id.device_add_btn));
        assertTrue(shown(activity) instanceof QRCodeFragment);
        return activity;
    }

    private static void type(MainActivity activity, String ssid, String pwd) {
        ((EditText) view(activity, R.id.edit_hot_spot_wifi)).setText(ssid);
        ((EditText) view(activity, R.id.edit_hot_spot_pwd)).setText(pwd);
    }

    /**
     * Copies the bitmap's pixels row by row (stride equal to the width) into ZXing's luminance
     * source, binarizes and decodes; an unreadable image makes decode throw, which fails the test.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    private static ListView cameras(MainActivity activity) {
        return view(activity, R.id.device_list);
    }

    @Test
    public void hotspotShownAsQrCodeThenTheListSearchesForTheCamera() throws Exception {
        MainActivity activity = openQrCode();
        // The leading and trailing spaces are expected to be dropped while the inner space and the
        // semicolon stay: the saved name keeps the bare semicolon, and the QR text escapes it as
        // \;.
        type(activity, "  Phone AP;1 ", "secret123");
        view(activity, R.id.save_sta_msg).performClick();
        // a double tap: one dialog
        view(activity, R.id.generate_qr_code_btn).performClick();
        // Idling lets the first click's dialog be committed before the second tap, so the single
        // dialog counted below shows the second tap adds none.
        shadowOf(Looper.getMainLooper()).idle();
        tap(activity, view(activity, R.id.generate_qr_code_btn));
        long dialogs = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof QRCodeDialog).count();
        assertEquals(1, dialogs);

        AlertDialog dialog = MeTab.dialog(activity, "QRDialog");
        ImageView image = dialog.findViewById(R.id.qr_code_image);
        Bitmap code = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // A password gives T:WPA with a P: field; an empty password gives T:nopass and no P:
        // field.
        assertEquals("WIFI:S:Phone AP\\;1;T:WPA;P:secret123;;", decode(code));
        assertEquals("Phone AP;1", PrefsUtil.getPreferences(MainApplication.getInstance()).getString("sta_ssid", null));
        assertEquals("secret123", PrefsUtil.getPreferences(MainApplication.getInstance()).getString("sta_pwd", null));

        MeTab.answer(activity, dialog, DialogInterface.BUTTON_POSITIVE);
        Fragment list = shown(activity);
        assertTrue(list instanceof DeviceListFragment);
        // Confirming opens the device list in search mode 1, so its title reads as searching and
        // it starts empty.
        assertEquals(1, list.requireArguments().getInt("search_mode"));
        assertEquals("Searching for the camera", ((TextView) view(activity, R.id.device_list_title)).getText().toString());
        assertEquals(0, cameras(activity).getCount());

        // the camera joins the hotspot: the next search finds it
        camera = StandInCamera.start(CAMERA, null);
        // One simulated second is given for the list's next search to reach the camera started
        // above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, cameras(activity).getCount());
        assertEquals(CAMERA, cameras(activity).getItemAtPosition(0));
        // Opening the found camera leads to the live video screen.
        AppStartTest.openCamera(activity);
        assertTrue(shown(activity) instanceof VideoFragment);
    }

    @Test
    public void emptySsidOrShortPasswordIsRefusedAndTheButtonsLeadToTheLists() throws Exception {
        // The camera runs from the start here, so the lists reached through the back buttons find
        // it.
        camera = StandInCamera.start(CAMERA, null);
        MainActivity activity = openQrCode();
        // A name of only spaces counts as empty, and "short" has 5 characters, under the
        // 8-character minimum; neither attempt opens QRDialog.
        type(activity, "   ", "secret123");
        tap(activity, view(activity, R.id.generate_qr_code_btn));
        assertEquals("Enter the hotspot name", ShadowToast.getTextOfLatestToast());
        type(activity, "Phone AP", "short");
        tap(activity, view(activity, R.id.generate_qr_code_btn));
        assertEquals("The password needs at least 8 characters", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("QRDialog"));

        // no password at all is an open hotspot; cancel stays on the screen
        type(activity, "Phone AP", "");
        tap(activity, view(activity, R.id.generate_qr_code_btn));
        AlertDialog dialog = MeTab.dialog(activity, "QRDialog");
        Bitmap code = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.qr_code_image)).getDrawable()).getBitmap();
        assertEquals("WIFI:S:Phone AP;T:nopass;;", decode(code));
        // This test never presses the save button, and generating a code alone leaves sta_ssid
        // unset.
        assertNull(PrefsUtil.getPreferences(MainApplication.getInstance()).getString("sta_ssid", null));
        MeTab.answer(activity, dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown(activity) instanceof QRCodeFragment);

        // Back-to-search leads to the station device list, which already shows the running camera.
        tap(activity, view(activity, R.id.back_to_search_btn));
        assertTrue(shown(activity) instanceof StaDeviceListFragment);
        assertEquals(CAMERA, cameras(activity).getItemAtPosition(0));
        tap(activity, view(activity, R.id.device_add_btn));
        tap(activity, view(activity, R.id.hot_spot_return_btn));
        // The return button leads to a plain DeviceListFragment with no arguments, unlike the
        // search-mode one, so the title is the default and the running camera is listed.
        Fragment list = shown(activity);
        assertEquals(DeviceListFragment.class, list.getClass());
        assertNull(list.getArguments());
        assertEquals("Cameras", ((TextView) view(activity, R.id.device_list_title)).getText().toString());
        assertEquals(1, cameras(activity).getCount());
    }
}
