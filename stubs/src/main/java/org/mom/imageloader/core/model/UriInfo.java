/*
 * Stand-in for the image loader's request description (org.mom.imageloader.core.model.UriInfo):
 * where to download from, where to save, and the key that names the picture.
 */
package org.mom.imageloader.core.model;

public class UriInfo {
    private String url;
    private String savePath;
    private String key;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
