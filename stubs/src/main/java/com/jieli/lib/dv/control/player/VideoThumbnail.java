/*
 * Stand-in for the JieLi DV SDK's thumbnail channel (com.jieli.lib.dv.control.player.VideoThumbnail).
 * create(port, address) opens the channel to the in-process stand-in camera at that address; on
 * the channel's own thread, once both listeners are set, every thumbnail the camera was asked for
 * arrives through OnFrameListener, then OnCompletedListener hears the end.
 */
package com.jieli.lib.dv.control.player;

import com.jieli.camera.StandInCamera;
import com.jieli.lib.dv.control.model.PictureInfo;

public class VideoThumbnail {
    private volatile OnFrameListener frameListener;
    private volatile OnCompletedListener completedListener;
    private volatile boolean open;

    public boolean create(int port, String address) {
        final StandInCamera camera = StandInCamera.at(address);
        if (open || camera == null) return false;
        open = true;
        Thread channel = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (open && (frameListener == null || completedListener == null)) Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
                for (PictureInfo info : camera.takeThumbnails()) {
                    if (!open) return;
                    frameListener.onFrame(camera.getJpeg(), info);
                }
                if (open) completedListener.onCompleted();
            }
        }, "VideoThumbnail");
        channel.setDaemon(true);
        channel.start();
        return true;
    }

    public void setOnFrameListener(OnFrameListener listener) {
        frameListener = listener;
    }

    public void setOnCompletedListener(OnCompletedListener listener) {
        completedListener = listener;
    }

    public void close() {
        open = false;
    }

    public void release() {
        close();
        frameListener = null;
        completedListener = null;
    }
}
