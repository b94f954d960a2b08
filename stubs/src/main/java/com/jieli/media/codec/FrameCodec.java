/*
 * Stand-in for the JieLi media codec (com.jieli.media.codec.FrameCodec). convertToJPG decodes the
 * frame it is given with android.graphics, scales it to the size asked for and hands a real JPEG
 * to the listener; a frame it cannot decode goes to onError.
 */
package com.jieli.media.codec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jieli.media.codec.bean.MediaMeta;

import java.io.ByteArrayOutputStream;

public class FrameCodec {
    private OnFrameCodecListener listener;

    public interface OnFrameCodecListener {
        void onCompleted(byte[] jpeg, MediaMeta meta);

        void onError(String msg);
    }

    public void setOnFrameCodecListener(OnFrameCodecListener listener) {
        this.listener = listener;
    }

    public boolean convertToJPG(byte[] frame, int width, int height, String path) {
        OnFrameCodecListener l = listener;
        Bitmap bitmap = frame == null ? null : BitmapFactory.decodeByteArray(frame, 0, frame.length);
        if (bitmap == null) {
            if (l != null) l.onError("Cannot decode frame of " + path);
            return false;
        }
        if (width > 0 && height > 0) bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        if (l != null) l.onCompleted(out.toByteArray(), new MediaMeta());
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
