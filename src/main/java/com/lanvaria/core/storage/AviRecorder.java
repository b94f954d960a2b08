/*
 * Writes one AVI file per recording in three steps that share the open file and the in-memory
 * index: start() creates or truncates the file and writes a header with zero counts, writeData()
 * appends one chunk per frame and buffers its index entry, and close() appends the index and seeks
 * back to rewrite the header with the real counts and sizes. All three are synchronized. A null
 * file means no recording is open, so writes before start() or after close() return false.
 */
package com.lanvaria.core.storage;

import com.jieli.lib.dv.control.player.Stream;
import com.lanvaria.gpskai.util.AppUtil;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.StoragePaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Records the stream's JPEG frames and 16-bit mono PCM audio into an AVI file: an MJPG video
 * stream and a PCM audio stream, chunks in 'movi' and an 'idx1' index. close() writes the index
 * and the final counts into the header.
 */
public final class AviRecorder extends FileStore {
    /**
     * The header ends with the 'movi' list's size and fourcc, so the first data chunk starts at
     * byte 324.
     */
    private static final int HEADER_SIZE = 324;
    /**
     * Position of the 'movi' fourcc (byte 320); idx1 offsets and the movi list size count from
     * here.
     */
    private static final int MOVI_OFFSET = HEADER_SIZE - 4;
    private RandomAccessFile file;
    private final ByteArrayOutputStream index = new ByteArrayOutputStream();
    private int videoFrames;
    private long audioBytes;

    AviRecorder(Stream stream, VideoConfig config) {
        super(stream);
        this.config = config;
    }

    @Override
    public synchronized void start() {
        // Needs at least 200 MiB free; otherwise the listener hears an error and ready stays
        // unset.
        if (AppUtil.getAvailableSpace() < 209715200L) {
            reportError("Not enough storage space");
            return;
        }
        outputPath = StoragePaths.recordDir + File.separator + AppUtil.getVideoName(config.index, ".avi");
        try {
            file = new RandomAccessFile(outputPath, "rw");
            // Truncates any file left at the same path so no old bytes follow the new data.
            file.setLength(0);
            // Placeholder: movi size 4 covers only the 'movi' fourcc and the RIFF size 316 is the
            // header minus its first 8 bytes; close() overwrites both.
            file.write(header(0, 0, 4, HEADER_SIZE - 8));
        } catch (IOException e) {
            file = null;
            reportError("Create AVI file failed");
            return;
        }
        videoFrames = 0;
        audioBytes = 0;
        index.reset();
        Logger.i(TAG, "output path " + outputPath + " " + config);
        notifyReady();
    }

    @Override
    public synchronized boolean writeData(int dataType, byte[] data) {
        if (file == null) {
            Logger.e(TAG, "write data failed: not recording");
            return false;
        }
        boolean audio = dataType == DATA_AUDIO;
        String id = audio ? "01wb" : "00dc";
        try {
            // Taken before the chunk header is written, so the first chunk gets 324 - 320 = 4.
            long offset = file.getFilePointer() - MOVI_OFFSET;
            file.write(chunk(id, data.length, 8).array());
            file.write(data);
            // Pads odd data to an even length; the chunk header and index entry still hold the
            // unpadded size.
            if (data.length % 2 != 0) file.write(0);
            // 16-byte idx1 entry: chunk id, flags 0x10 marking a key frame, then offset and size.
            ByteBuffer entry = chunk(id, 0x10, 16);
            entry.putInt((int) offset).putInt(data.length);
            index.write(entry.array());
        } catch (IOException e) {
            Logger.e(TAG, "write data failed: " + e.getMessage());
            return false;
        }
        if (audio) {
            audioBytes += data.length;
        } else {
            videoFrames++;
        }
        return true;
    }

    @Override
    public synchronized boolean close() {
        if (file == null) return false;
        try {
            // The pointer sits just past the last chunk, so moviEnd - 320 is the movi list size.
            long moviEnd = file.getFilePointer();
            file.write(chunk("idx1", index.size(), 8).array());
            file.write(index.toByteArray());
            long end = file.getFilePointer();
            file.seek(0);
            file.write(header(videoFrames, audioBytes, moviEnd - MOVI_OFFSET, end - 8));
            file.close();
            return true;
        } catch (IOException e) {
            Logger.w(TAG, "Avi close failed: " + e.getMessage());
            return false;
        } finally {
            // A failed close still ends the recording, so later writes return false.
            file = null;
        }
    }

    @Override
    public String getOutputPath() {
        return outputPath;
    }

    private static ByteBuffer chunk(String fourcc, int value, int capacity) {
        ByteBuffer b = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
        return b.put(fourcc.getBytes(StandardCharsets.US_ASCII)).putInt(value);
    }

    private byte[] header(int frames, long audio, long moviSize, long riffSize) {
        // Clamped to 1 to avoid dividing by zero; at 30 fps the frame time is 1000000 / 30 = 33333
        // microseconds.
        int fps = Math.max(config.frameRate, 1);
        int rate = config.audioTrack;
        ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.put(chunk("RIFF", (int) riffSize, 8).array()).put(ascii("AVI "));
        // 292 = 324 minus 12 bytes of RIFF header and 'AVI ', this list's 8-byte header, and the
        // 12 trailing movi bytes.
        b.put(chunk("LIST", 292, 8).array()).put(ascii("hdrl"));
        b.put(chunk("avih", 56, 8).array());
        b.putInt(1000000 / fps).putInt(0).putInt(0).putInt(0x10).putInt(frames).putInt(0).putInt(2)
                .putInt(0).putInt(config.width).putInt(config.height).putInt(0).putInt(0).putInt(0).putInt(0);
        b.put(chunk("LIST", 116, 8).array()).put(ascii("strl"));
        b.put(chunk("strh", 56, 8).array()).put(ascii("vids")).put(ascii("MJPG"));
        b.putInt(0).putInt(0).putInt(0).putInt(1).putInt(fps).putInt(0).putInt(frames).putInt(0).putInt(-1)
                .putInt(0).putShort((short) 0).putShort((short) 0)
                .putShort((short) config.width).putShort((short) config.height);
        b.put(chunk("strf", 40, 8).array());
        b.putInt(40).putInt(config.width).putInt(config.height).putShort((short) 1).putShort((short) 24)
                .put(ascii("MJPG")).putInt(config.width * config.height * 3).putInt(0).putInt(0).putInt(0).putInt(0);
        b.put(chunk("LIST", 92, 8).array()).put(ascii("strl"));
        b.put(chunk("strh", 56, 8).array()).put(ascii("auds")).putInt(0);
        // Audio is 16-bit mono, so rate*2 is the byte rate and audio/2 the sample count, e.g.
        // 32000 bytes give 16000 samples.
        b.putInt(0).putInt(0).putInt(0).putInt(2).putInt(rate * 2).putInt(0).putInt((int) (audio / 2)).putInt(0)
                .putInt(-1).putInt(2).putLong(0);
        b.put(chunk("strf", 16, 8).array());
        b.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put(chunk("LIST", (int) moviSize, 8).array()).put(ascii("movi"));
        return b.array();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
