/*
 * Saves one photo by handing the frame to a frame codec and acting on its callback. capture()
 * installs a listener bound to this capture's file path, then asks the codec for a JPEG at the
 * size from the current settings. The listener writes the JPEG to that path and reports success or
 * failure through PhotoCapture's main-thread notifications.
 */
package com.lanvaria.core.storage;

import android.graphics.BitmapFactory;

import com.jieli.lib.dv.control.player.Stream;
import com.jieli.media.codec.FrameCodec;
import com.jieli.media.codec.bean.MediaMeta;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.StreamFormatHelper;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Photo capture for a coded stream (format 1): the frame codec turns the frame, at the stream's
 * configured size, into the JPEG that is saved.
 */
public class JpegPhotoCapture extends PhotoCapture {
    private final FrameCodec frameCodec = new FrameCodec();

    JpegPhotoCapture(Stream stream) {
        super(stream);
    }

    @Override
    protected void capture(byte[] frame) {
        final String path = getFilePath();
        // Replaced on every capture; it keeps the path read when this capture began, even if a
        // later start() picks a new one.
        frameCodec.setOnFrameCodecListener(new FrameCodec.OnFrameCodecListener() {
            @Override
            public void onCompleted(byte[] jpeg, MediaMeta meta) {
                try (FileOutputStream out = new FileOutputStream(path)) {
                    out.write(jpeg);
                } catch (IOException e) {
                    Logger.e(TAG, "Save photo failed: " + e.getMessage());
                    notifyFailed();
                    return;
                }
                notifyCaptured(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
            }

            @Override
            public void onError(String msg) {
                Logger.e(TAG, msg);
                notifyFailed();
            }
        });
        // The size is read from the settings at capture time, not taken from the frame.
        FileStore.VideoConfig config = StreamFormatHelper.getVideoConfig(MainApplication.getInstance().getSettings().getConfig());
        frameCodec.convertToJPG(frame, config.width, config.height, path);
    }
}
