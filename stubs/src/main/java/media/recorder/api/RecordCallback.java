/*
 * Stand-in for the screen-recorder library's session callback (media.recorder.api.RecordCallback):
 * hears that a recording failed or that it was saved, with the file's path.
 */
package media.recorder.api;

public interface RecordCallback {
    void onRecordFailed();

    void onRecordSaved(String path);
}
