/*
 * Stand-in for the screen-recorder library's encoder callback (media.codec.record.RecordCallback),
 * as a recording surface uses it: hears that encoding failed or that the file at path is complete.
 */
package media.codec.record;

public interface RecordCallback {
    void onError();

    void onCompletion(String path);
}
