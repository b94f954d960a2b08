/*
 * Stand-in for RxFFmpeg's (io.microshow.rxffmpeg, names obfuscated) editing callback: onSuccess()
 * when the job's output is written, a(message) when it failed.
 */
package io.microshow.rxffmpeg;

public interface c_2 {
    void onSuccess();

    void a(String message);
}
