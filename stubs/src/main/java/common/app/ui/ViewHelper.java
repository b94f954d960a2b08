/*
 * Stand-in for the screen-recorder library's UI helper (common.app.ui.ViewHelper): shows a short
 * toast of a string resource, through the application's context, on the main thread.
 */
package common.app.ui;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lanvaria.gpskai.ui.MainApplication;

public final class ViewHelper {
    private ViewHelper() {
    }

    public static void showToast(final int resId) {
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(MainApplication.getInstance(), resId, Toast.LENGTH_SHORT).show());
    }
}
