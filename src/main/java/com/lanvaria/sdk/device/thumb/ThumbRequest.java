package com.lanvaria.sdk.device.thumb;

import com.lanvaria.gpskai.bean.FileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One thumbnail request: its files (a copy, emptied as pictures are delivered), whether it asks for
 * a frame inside a video rather than covers, and who hears the result.
 */
public class ThumbRequest {
    public final boolean isFrameRequest;
    public final List<FileInfo> files;
    public final ThumbCallback<FileInfo> callback;

    public ThumbRequest(List<FileInfo> files, boolean isFrameRequest, ThumbCallback<FileInfo> callback) {
        this.files = new ArrayList<>(files);
        this.isFrameRequest = isFrameRequest;
        this.callback = callback;
    }

    public ThumbRequest(List<FileInfo> files, ThumbCallback<FileInfo> callback) {
        this(files, false, callback);
    }
}
