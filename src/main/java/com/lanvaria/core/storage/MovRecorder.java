/*
 * Writes a live stream into an .mp4 file through a MovWrapper. start() runs prepareOutput, which
 * checks free space, sizes the clip duration from it, configures the wrapper and creates the file,
 * and calls notifyReady only if every step passed. writeData then hands each packet to the
 * wrapper, and close() closes and drops it, so writes after close fail. The config, listener, TAG
 * and path fields are inherited from FileStore.
 */
package com.lanvaria.core.storage;

import android.text.TextUtils;

import com.jieli.lib.dv.control.player.MovWrapper;
import com.jieli.lib.dv.control.player.Stream;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.StoragePaths;

import java.io.File;

public final class MovRecorder extends FileStore {
    /**
     * Null before prepareOutput builds it and after close; writeData treats null as a failed
     * write.
     */
    private MovWrapper movWrapper = null;

    MovRecorder(Stream stream, VideoConfig config) {
        super(stream);
        this.config = config;
    }

    /**
     * Reports the reason and returns false on each failure.
     */
    private boolean prepareOutput() {
        long availableSpace = AppUtil.getAvailableSpace();
        // 209715200 bytes is 200 MiB; with less free space nothing is configured or created.
        if (availableSpace < 209715200L) {
            reportError("Not enough storage space");
            return false;
        }
        //根据缓存空间和码率来计算录制时长
        long perBitrate = 62914560L;
        // Each unit of recording time is budgeted at 60 MiB (62914560 bytes). For example, 1 GiB
        // free gives 1073741824 / 62914560 = 17 units, so duration is 17 - 5 = 12. Above 35 units,
        // duration is capped at 30.
        // Under 6 units (about 360 MiB) it is 1, so the writer never gets zero or less.
        long maxRecording = availableSpace / perBitrate;  //查看空间可录制的最长时间
        int duration;
        if (maxRecording > 35) {
            duration = 30;
        } else {
            duration = Math.max((int) maxRecording - 5, 1);
        }
        movWrapper = new MovWrapper();
        movWrapper.setVideoDuration(duration);
        movWrapper.setResolution(config.width, config.height);
        movWrapper.setOnRecordListener(listener);
        // Frame-rate and audio-track failures are only logged; preparation goes on.
        if (!movWrapper.setFrameRate(config.frameRate)) {
            Logger.w(TAG, "Set frame rate failed");
        }
        if (!movWrapper.setAudioTrack(config.audioTrack, 1, 16)) {
            Logger.w(TAG, "Set audio track failed");
        }
        int index = config.index;
        String fileName = AppUtil.getVideoName(index, ".mp4");
        // A custom name is used once and cleared, so the next start goes back to the generated
        // name; it is still placed under recordDir.
        if (customOutputPath != null) {
            fileName = customOutputPath;
            customOutputPath = null;
        }
        fileName = StoragePaths.recordDir + File.separator + fileName;
        if (TextUtils.isEmpty(fileName)) {
            reportError("Output path is incorrect");
            return false;
        }
        Logger.i(TAG, "output path " + fileName);
        // Set before create, so getOutputPath returns this path even when creation fails.
        outputPath = fileName;
        if (!movWrapper.create(fileName)) {
            reportError("Create MOV wrapper failed");
            return false;
        }
        Logger.i(TAG, "videoConfig:" + config.toString());
        return true;
    }

    @Override
    public boolean close() {
        if (movWrapper != null) {
            if (!movWrapper.close()) {
                Logger.w(TAG, "Mov close failed");
            }
        }
        movWrapper = null;
        return false;
    }

    @Override
    public String getOutputPath() {
        return outputPath;
    }

    @Override
    public void start() {
        if (prepareOutput()) {
            notifyReady();
        }
    }

    @Override
    public boolean writeData(int dataType, byte[] data) {
        // A null wrapper gives false without calling write; the log then prints null.
        boolean result = movWrapper == null ? false : movWrapper.write(dataType, data);
        if (!result) {
            Logger.e(TAG, "write data failed." + movWrapper);
        }
        return result;
    }
}
