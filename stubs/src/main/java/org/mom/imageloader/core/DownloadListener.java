/*
 * Stand-in for the image loader's download callback (org.mom.imageloader.core): hears how a
 * downloadImage() request goes. Every call comes on the loader's download thread.
 */
package org.mom.imageloader.core;

import org.mom.imageloader.core.model.UriInfo;

public interface DownloadListener {
    /** percent is 0 to 100; it is reported only when the server tells the length. */
    void onProgress(UriInfo info, int percent);

    /** The picture is saved at info.getSavePath(). */
    void onSuccess(UriInfo info);

    /** Nothing is left at info.getSavePath(). */
    void onFailure(UriInfo info, String reason);
}
