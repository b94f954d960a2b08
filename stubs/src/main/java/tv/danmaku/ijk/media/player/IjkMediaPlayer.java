/*
 * Stand-in for ijkplayer's player (tv.danmaku.ijk.media.player.IjkMediaPlayer). It has no native
 * decoder: it plays a tcp:// address (an rtsp:// one the same way, port 554 by default) by
 * connecting to it and reading JPEG frames sent one after another, each decoded into a Bitmap and
 * handed to its video output while it is started. Prepared (at the first frame) and errors (no
 * connection, a broken one, an address it cannot play) are reported on the main thread; the end of
 * the stream ends playback quietly.
 */
package tv.danmaku.ijk.media.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final int CONNECT_TIMEOUT_MS = 3000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String dataSource;
    private volatile OnPreparedListener preparedListener;
    private volatile OnErrorListener errorListener;
    private volatile OnVideoFrameListener videoFrameListener;
    private volatile boolean started, closed;
    private volatile Socket socket;

    /** Loads the player's native libraries through a loader of the app's. */
    public interface LibLoader {
        void loadLibrary(String libName);
    }

    /** The stand-in has no native libraries, so there is nothing to load. */
    public static void loadLibrariesOnce(LibLoader loader) {
    }

    /** Native profiling: without a native library there is nothing to profile. */
    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    @Override
    public void setDataSource(String path) {
        dataSource = path;
    }

    /** Connects and reads on a thread of its own; addresses other than tcp:// and rtsp:// fail. */
    @Override
    public void prepareAsync() {
        URI uri;
        try {
            uri = URI.create(dataSource);
        } catch (IllegalArgumentException e) {
            postError(MEDIA_ERROR_UNSUPPORTED);
            return;
        }
        String scheme = uri.getScheme();
        int port = uri.getPort() >= 0 ? uri.getPort() : "rtsp".equals(scheme) ? 554 : -1;
        if (!("tcp".equals(scheme) || "rtsp".equals(scheme)) || uri.getHost() == null || port < 0) {
            postError(MEDIA_ERROR_UNSUPPORTED);
            return;
        }
        Thread reader = new Thread(() -> play(uri.getHost(), port), "IjkMediaPlayer");
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public void start() {
        started = !closed;
    }

    @Override
    public void stop() {
        closed = true;
        started = false;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // closing is all that is wanted
            }
        }
    }

    @Override
    public void release() {
        stop();
        preparedListener = null;
        errorListener = null;
        videoFrameListener = null;
    }

    @Override
    public boolean isPlaying() {
        return started;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnVideoFrameListener(OnVideoFrameListener listener) {
        videoFrameListener = listener;
    }

    private void play(String host, int port) {
        boolean prepared = false;
        try (Socket s = new Socket()) {
            socket = s;
            if (closed) {
                return;
            }
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            InputStream in = new BufferedInputStream(s.getInputStream());
            byte[] jpeg;
            while (!closed && (jpeg = readJpeg(in)) != null) {
                Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                if (frame == null) {
                    continue;
                }
                if (!prepared) {
                    prepared = true;
                    mainHandler.post(() -> {
                        OnPreparedListener listener = preparedListener;
                        if (!closed && listener != null) listener.onPrepared(this);
                    });
                }
                OnVideoFrameListener output = videoFrameListener;
                if (started && output != null) {
                    output.onVideoFrame(this, frame);
                }
            }
        } catch (IOException e) {
            if (!closed) {
                postError(MEDIA_ERROR_IO);
            }
        } finally {
            started = false;
        }
    }

    private void postError(int extra) {
        started = false;
        mainHandler.post(() -> {
            OnErrorListener listener = errorListener;
            if (!closed && listener != null) listener.onError(this, MEDIA_ERROR_UNKNOWN, extra);
        });
    }

    /**
     * Reads the next JPEG of the stream, from its start marker (FFD8) to its end marker (FFD9),
     * following the marker segments so that bytes inside them are never taken for the end.
     * Returns null at the end of the stream, a frame cut short included.
     */
    private static byte[] readJpeg(InputStream in) throws IOException {
        int previous = 0, b;
        while ((b = in.read()) >= 0 && !(previous == 0xFF && b == 0xD8)) {
            previous = b;
        }
        if (b < 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(0xD8);
        try {
            int marker = nextMarker(in);
            while (true) {
                out.write(0xFF);
                out.write(marker);
                if (marker == 0xD9) {
                    return out.toByteArray();
                }
                int next = -1;
                // TEM and the restart markers stand alone; every other marker has a length
                if (marker != 0x01 && (marker < 0xD0 || marker > 0xD7)) {
                    int high = readByte(in), low = readByte(in);
                    out.write(high);
                    out.write(low);
                    int length = (high << 8 | low) - 2;
                    byte[] segment = in.readNBytes(Math.max(length, 0));
                    if (segment.length < length) {
                        throw new EOFException();
                    }
                    out.write(segment);
                    if (marker == 0xDA) {
                        next = copyScan(in, out);
                    }
                }
                marker = next >= 0 ? next : nextMarker(in);
            }
        } catch (EOFException e) {
            return null;
        }
    }

    /**
     * Copies the coded data after a start-of-scan segment up to the next marker and returns that
     * marker's code; stuffed FF00 bytes and restart markers belong to the data.
     */
    private static int copyScan(InputStream in, ByteArrayOutputStream out) throws IOException {
        while (true) {
            int b = readByte(in);
            if (b != 0xFF) {
                out.write(b);
                continue;
            }
            int code = readByte(in);
            while (code == 0xFF) {
                code = readByte(in);
            }
            if (code != 0x00 && (code < 0xD0 || code > 0xD7)) {
                return code;
            }
            out.write(0xFF);
            out.write(code);
        }
    }

    /** Reads up to the next marker and returns its code, skipping fill bytes. */
    private static int nextMarker(InputStream in) throws IOException {
        int b = readByte(in);
        while (b != 0xFF) {
            b = readByte(in);
        }
        while (b == 0xFF) {
            b = readByte(in);
        }
        return b;
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }
}
