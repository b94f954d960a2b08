package com.lanvaria.gpskai.ui.fragment;

import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.util.Logger;

import org.mom.imageloader.core.DownloadListener;
import org.mom.imageloader.core.model.UriInfo;

import java.lang.ref.WeakReference;

/**
 * Hears the download of a photo from the camera that VideoFragment started, and reports its end
 * back on the main thread: the fragment's download dialog closes, a saved photo is added to the
 * gallery, and a toast tells how it went. The fragment is held weakly, as the download may
 * outlast it; once it is gone or detached, only the gallery still learns of the photo.
 */
public class ImageDownloadListener implements DownloadListener {
    private static final String TAG = "ImageDownloadListener";
    private final WeakReference<VideoFragment> fragmentRef;
    private final String savePath;
    private final String name;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageDownloadListener(VideoFragment fragment, String savePath, String name) {
        this.fragmentRef = new WeakReference<>(fragment);
        this.savePath = savePath;
        this.name = name;
    }

    /** The fragment's dialog shows its own progress ticks (message 2592), so progress is logged only. */
    @Override
    public void onProgress(UriInfo info, int percent) {
        Logger.debug(TAG, name + ": " + percent + "%");
    }

    @Override
    public void onSuccess(UriInfo info) {
        Logger.info(TAG, name + " saved at " + savePath);
        MediaScannerConnection.scanFile(MainApplication.getInstance(), new String[]{savePath},
                new String[]{"image/jpeg"}, null);
        mainHandler.post(() -> {
            VideoFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) return;
            fragment.resetDialogState();
            Toast.makeText(fragment.requireContext(), R.string.save_success, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onFailure(UriInfo info, String reason) {
        Logger.error(TAG, reason);
        mainHandler.post(() -> {
            VideoFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) return;
            fragment.resetDialogState();
            Toast.makeText(fragment.requireContext(), R.string.failure_photo, Toast.LENGTH_SHORT).show();
        });
    }
}
