/*
 * Maps integer format codes to concrete writers: createRecorder picks the AVI or MOV recorder from
 * config.format, and createEncoder picks BMP or JPEG photo capture.
 */
package com.lanvaria.core.storage;

import android.content.res.Resources;

import com.jieli.lib.dv.control.player.Stream;

public class RecorderFactory {

    public static FileStore createRecorder(Stream stream, FileStore.VideoConfig config) {
        FileStore result;
        switch (config.format) {
            case 0:
                result = new AviRecorder(stream, config);
                break;

            case 1:
                result = new MovRecorder(stream, config);
                break;

            default:
                // Unknown codes throw the unchecked Resources.NotFoundException instead of
                // returning null, so callers get a usable object or an exception; this message
                // names the code, createEncoder's does not.
                throw new Resources.NotFoundException("Not found format:" + config.format);
        }
        return result;
    }

    public static PhotoCapture createEncoder(Stream stream, int format) {
        PhotoCapture result;
        switch (format) {
            case 0:
                result = new BmpPhotoCapture(stream);
                break;

            case 1:
                result = new JpegPhotoCapture(stream);
                break;

            default:
                throw new Resources.NotFoundException("Not found format!");
        }
        return result;
    }

}
