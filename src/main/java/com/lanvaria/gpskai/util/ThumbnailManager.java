/*
 * Fetches thumbnails from the camera one request at a time. Callers queue a request for video
 * covers or for a single video frame. The queue thread hands each request to requestCallback,
 * which sends the matching command through CameraController and keeps the request as
 * pendingRequest once the send is confirmed. When the device later reports status "0" on the cover
 * or thumbnail topic through EventBus, startThumbnailFetch opens the picture channel. Each
 * received picture (AVI frames as they are, others after JPG conversion by FrameCodec) is then
 * paired on the main thread with the next file of the pending request, and when the device signals
 * completion the channel is closed and the queue moves to the next request.
 */
package com.lanvaria.gpskai.util;

import android.text.TextUtils;

import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.model.PictureInfo;
import com.jieli.lib.dv.control.player.OnCompletedListener;
import com.jieli.lib.dv.control.player.OnFrameListener;
import com.jieli.lib.dv.control.player.VideoThumbnail;
import com.jieli.media.codec.FrameCodec;
import com.jieli.media.codec.bean.MediaMeta;
import com.lanvaria.core.command.callback.CmdCallback;
import com.lanvaria.core.command.callback.EventBus;
import com.lanvaria.sdk.device.thumb.RequestHandler;
import com.lanvaria.sdk.device.thumb.RequestQueueThread;
import com.lanvaria.sdk.device.thumb.ThumbCallback;
import com.lanvaria.sdk.device.thumb.ThumbRequest;
import com.lanvaria.gpskai.bean.FileInfo;

import java.util.ArrayList;
import java.util.List;

public final class ThumbnailManager implements CmdCallback<CmdInfo> {
    /**
     * Volatile so the double-checked getInstance never sees a half-built manager.
     */
    private static volatile ThumbnailManager instance;
    private final String TAG = ThumbnailManager.class.getSimpleName();
    private RequestQueueThread requestQueue;
    private VideoThumbnail thumbnail;
    private FrameCodec frameCodec;
    /**
     * The request whose pictures are arriving. It is set only after the device accepts the send
     * and is read when pictures or errors come in; each one consumes the first remaining file of
     * its list.
     */
    private ThumbRequest pendingRequest;
    /**
     * Called by the queue thread for each queued request; it returns what the handler returns,
     * which is false when there was nothing to send.
     */
    private final RequestHandler<ThumbRequest> requestCallback = new RequestHandler<ThumbRequest>() {
        @Override
        public boolean onRequest(ThumbRequest request) {
            Logger.info(TAG, "requestRequestCallback onRequest");
            if (request.isFrameRequest) { //帧缩略图
                return handleFrameThumbRequest(request);
            } else {
                return handleCoverRequest(request);
            }
        }
    };
    /**
     * Receives the JPG results of convertToJPG for frames that are not AVI.
     */
    private final FrameCodec.OnFrameCodecListener codecListener = new FrameCodec.OnFrameCodecListener() {
        @Override
        public void onCompleted(byte[] data, MediaMeta mediaMeta) {
            deliverThumbnail(data);
        }

        @Override
        public void onError(String msg) {
            deliverError(msg);
        }
    };
    private final OnFrameListener frameListener = new OnFrameListener() {
        @Override
        public void onFrame(byte[] frameData, PictureInfo info) {
            // A missing frame or missing frame info still consumes the pending request's next
            // file, through deliverError.
            if (null == frameData || null == info) {
                Logger.error(TAG, "onFrame: object is null");
                deliverError("Received frame error");
                return;
            }
            String path = info.getPath();

            Logger.info(TAG, "onFrameReceivedListener: mediaInfo =" + info.toString());
            // AVI frames are delivered as received; any other frame is converted to JPG first and
            // reaches deliverThumbnail through codecListener.
            if (!TextUtils.isEmpty(path) && (path.endsWith(".AVI") || path.endsWith(".avi"))) {
                deliverThumbnail(frameData);
            } else {
                int mSurfaceWidth = info.getWidth();
                int mSurfaceHeight = info.getHeight();
                // Without a positive size the frame can't be converted, so its file is reported as
                // failed and skipped.
                if (mSurfaceWidth <= 0 || mSurfaceHeight <= 0) {
                    Logger.error(TAG, "Error:mSurfaceWidth&mSurfaceHeight=" + mSurfaceWidth + " + " + mSurfaceHeight);
                    deliverError("The mSurfaceWidth and mSurfaceHeight of frame incorrect");
                    return;
                }
                frameCodec.setOnFrameCodecListener(codecListener);
                boolean isSuccess = frameCodec.convertToJPG(frameData, mSurfaceWidth, mSurfaceHeight, path);
                // A failed conversion start is only logged; no picture or error is delivered here
                // for that file.
                if (!isSuccess) {
                    Logger.error(TAG, "-convertToJPG- fail!!");
                } else {
                    Logger.info(TAG, "-convertToJPG- success");
                }
            }
        }
    };
    private final OnCompletedListener completedListener = new OnCompletedListener() {
        @Override
        public void onCompleted() {
            // Closing the channel here lets startThumbnailFetch create it again for the next
            // request.
            Logger.info(TAG, "Receive data from device completed...");
            if (thumbnail != null) thumbnail.close();
            //请求下一个视频封面
            if (requestQueue != null) requestQueue.processNext();
        }
    };

    private ThumbnailManager() {
        init();
    }

    public static ThumbnailManager getInstance() {
        if (instance == null) {
            synchronized (ThumbnailManager.class) {
                if (instance == null)
                    instance = new ThumbnailManager();
            }
        }
        return instance;
    }

    @Override
    public void onCommand(CmdInfo info) {
        // Status "0" on either topic means the device is ready to send, so the picture channel is
        // opened; any other status only logs.
        if ("MULTI_COVER_FIGURE".equals(info.getTopic())) {//请求多个视频的封面
            if (info.getParams() != null && "0".equals(info.getParams().get("status"))) {
                Logger.debug(TAG, "-MULTI_VIDEO_COVER- ready " + info);
                startThumbnailFetch();
            } else {
                //finish one video's cover
                Logger.debug(TAG, "-MULTI_VIDEO_COVER- complete");
            }
        } else if ("THUMBNAILS".equals(info.getTopic())) {//帧缩略图
            if (info.getParams() != null && "0".equals(info.getParams().get("status"))) {
                Logger.debug(TAG, "-Frame THUMBNAILS- ready");
                startThumbnailFetch();
            } else {
                //finish one video's frame
                Logger.debug(TAG, "-Frame THUMBNAILS- complete");
            }
        }
    }

    /**
     * Runs once, from the constructor: registers for device events and starts the queue thread
     * that calls requestCallback.
     */
    private void init() {
        EventBus.getInstance().register(this);
        if (thumbnail == null) thumbnail = new VideoThumbnail();
        if (frameCodec == null) frameCodec = new FrameCodec();
        requestQueue = new RequestQueueThread(requestCallback);
        requestQueue.start();
    }

    /**
     * A frame request holds a single file, whose offset is sent along with its path.
     */
    public void requestFrameThumb(FileInfo file, ThumbCallback<FileInfo> callback) {
        List<FileInfo> files = new ArrayList<>();
        files.add(file);
        ThumbRequest request = new ThumbRequest(files, true, callback);
        requestQueue.add(request);
    }

    /**
     * multi picture in one request
     *
     * @param file     file
     * @param callback callback
     */
    public void requestCoverThumb(FileInfo file, ThumbCallback<FileInfo> callback) {
        List<FileInfo> files = new ArrayList<>();
        files.add(file);
        requestCoverThumbs(files, callback);
    }

    /**
     * 请求视频封面，异步返回
     *
     * @param callback 回调函数
     */
    public void requestCoverThumbs(List<FileInfo> files, ThumbCallback<FileInfo> callback) {
        // Requests are only queued here; files that are not videos are dropped later, when the
        // request is handled.
        ThumbRequest request = new ThumbRequest(files, callback);
        Logger.info(TAG, "requestVideoCoverThumb videoThumbQueueTask.add. isRunning=" + requestQueue.isRunning());
        requestQueue.add(request);
    }

    /**
     * 处理请求队列，如果有请求则发送给设备，同步返回
     */
    private synchronized boolean handleCoverRequest(final ThumbRequest request) {
        //处理每一个任务
        // Only videos get covers, and thumbnails are paired with files in order, so the request keeps only its videos.
        request.files.removeIf(info -> !info.isVideo());
        List<String> fileList = new ArrayList<>();
        for (FileInfo info : request.files) {
            if (!info.isVideo()) {
                continue;
            }
            fileList.add(info.getPath());
        }
        // With no videos left, nothing is sent and false goes back to the queue.
        if (fileList.size() <= 0) return false;
        Logger.info(TAG, "handleRequest:" + fileList.size());
        // Asynchronous: only response 1 counts as sent, and only then does the request become
        // pending.
        CameraController.getInstance().tryToRequestVideoCover(fileList, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if (integer != 1) {
                    Logger.error(TAG, "Send failed");
                    HandlerUtils.post(() -> request.callback.onError("Send failed"));
                    // No reply will come to move the queue on.
                    if (requestQueue != null) requestQueue.processNext();
                } else {
                    Logger.error(TAG, "Send OK");
                    pendingRequest = request;
                }
            }
        });
        return true;
    }

    /**
     * 处理帧缩略图的获取
     */
    private synchronized boolean handleFrameThumbRequest(final ThumbRequest request) {
        // Only the first file is used; a missing or empty list sends nothing.
        if (request == null || request.files == null || request.files.size() <= 0) {
            return false;
        }
        Logger.info(TAG, "handleFrameThumbRequest");
        FileInfo info = request.files.get(0);
        CameraController.getInstance().tryToRequestVideoContentThumbnail(info.getPath(), info.getOffset(), 1000, 1, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if (integer != 1) {
                    Logger.error(TAG, "Send failed");
                    HandlerUtils.post(() -> request.callback.onError("Send failed"));
                    // No reply will come to move the queue on.
                    if (requestQueue != null) requestQueue.processNext();
                } else {
                    pendingRequest = request;
                }
            }
        });
        return true;
    }

    private void startThumbnailFetch() {
        String address = CameraController.getInstance().getAddress();
        // If create fails, the channel is closed and create is tried once more with the same
        // arguments.
        if (!thumbnail.create(2226, address)) {
            Logger.debug(TAG, "Close again");
            thumbnail.close();
            thumbnail.create(2226, address);
        }
        thumbnail.setOnFrameListener(frameListener);
        thumbnail.setOnCompletedListener(completedListener);
        // The pending request's callback hears onStart once per fetch.
        if (pendingRequest != null && pendingRequest.callback != null) {
            pendingRequest.callback.onStart();
        }
    }

    private void deliverThumbnail(final byte[] thumb) {
        // The request the picture belongs to: by the time the main thread runs, the queue may have sent the next one.
        final ThumbRequest request = pendingRequest;
        if (request == null || request.files.size() <= 0) {
            Logger.error(TAG, "thumbRequests is null!!");
            return;
        }
        HandlerUtils.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread, because an earlier delivery or deliverError
                // may have emptied the list since the check above.
                if (request.files.size() > 0) {
                    // Pictures pair with files by order: for files A, B and C, the first picture
                    // goes to A, the second to B and the third to C.
                    FileInfo fileInfo = request.files.remove(0);
                    Logger.error(TAG, "thumbRequests left size:" + request.files.size());
                    request.callback.onThumbnail(fileInfo, thumb);
                } else {
                    Logger.error(TAG, "thumbRequests is null");
                }
            }
        });
    }

    private void deliverError(final String message) {
        // The request the failed picture belongs to, as in deliverThumbnail.
        final ThumbRequest request = pendingRequest;
        if (request != null && request.callback != null) {
            HandlerUtils.post(new Runnable() {
                @Override
                public void run() {
                    // Its file gets no picture: the next picture belongs to the file after it.
                    if (request.files.size() > 0) request.files.remove(0);
                    request.callback.onError(message);
                }
            });
        }
    }

    /**
     * Stops the queue, releases the channel and the codec, and unregisters from events; clearing
     * instance makes the next getInstance build and start a fresh manager.
     */
    public void destroy() {
        Logger.info(TAG, "destroy.... ");
        if (requestQueue != null) {
            requestQueue.stopRunning();
            requestQueue = null;
        }
        if (thumbnail != null) {
            thumbnail.release();
            thumbnail = null;
        }
        if (frameCodec != null) {
            frameCodec.setOnFrameCodecListener(null);
            frameCodec.destroy();
            frameCodec = null;
        }
        EventBus.getInstance().unregister(this);
        instance = null;
    }
}
