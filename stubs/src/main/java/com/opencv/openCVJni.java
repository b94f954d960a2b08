/*
 * Stand-in for the com.opencv JNI helper's native entry (com.opencv.openCVJni, obfuscated name
 * a). The app calls a(videoWidth / 8) once before it builds its frame processor; nothing in the
 * callers tells what the native side does with the value, and no native code runs in this JVM,
 * so the stand-in does nothing.
 */
package com.opencv;

public final class openCVJni {
    private openCVJni() {
    }

    public static void a(int value) {
    }
}
