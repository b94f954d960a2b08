/*
 * Stand-in for the image loader (org.mom.imageloader.core.ImageLoader), of which the app only
 * downloads pictures to a file: downloadImage() fetches the URL over HTTP on the loader's
 * download thread, one request after another, writes the body to the save path and reports
 * progress, success or failure to the listener. A failed download leaves no file behind.
 */
package org.mom.imageloader.core;

import org.mom.imageloader.core.model.UriInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();
    private final ExecutorService downloader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ImageLoader");
        t.setDaemon(true);
        return t;
    });

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public void downloadImage(final UriInfo info, final DownloadListener listener) {
        downloader.execute(() -> download(info, listener));
    }

    private void download(UriInfo info, DownloadListener listener) {
        File file = new File(info.getSavePath());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(info.getUrl()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            long length = connection.getContentLengthLong();
            file.getAbsoluteFile().getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (length > 0) {
                        int percent = (int) (done * 100 / length);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            listener.onProgress(info, percent);
                        }
                    }
                }
            }
            listener.onSuccess(info);
        } catch (IOException e) {
            file.delete();
            listener.onFailure(info, "Download of " + info.getKey() + " failed: " + e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
