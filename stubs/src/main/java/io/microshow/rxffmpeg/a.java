/*
 * Stand-in for RxFFmpeg's (io.microshow.rxffmpeg) input item: one media file given to EpEditor.
 */
package io.microshow.rxffmpeg;

public class a {
    final String path;

    public a(String path) {
        this.path = path;
    }
}
