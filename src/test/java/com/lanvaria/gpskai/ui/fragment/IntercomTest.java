/*
 * Checks that the voice button opens the camera's talk channel, streams the microphone and closes
 * it again, over two rounds. A fake microphone source is installed before the app starts, and the
 * app is brought up on the live view through LiveView. Each press is followed by waiting for the
 * camera's running count of RT_TALK_CTL commands. Then the test checks whether talk audio keeps
 * growing or has stopped, and which icon the button shows. The shared live field is closed in
 * tearDown, which also clears the audio source.
 */
package com.lanvaria.gpskai.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;

import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.lanvaria.gpskai.CameraTests;
import com.lanvaria.gpskai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The intercom: the voice button opens the camera's talk channel (RT_TALK_CTL), and the phone's
 * microphone goes to the camera through IntercomManager until the button closes it again; the
 * button's icon follows the talk state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class IntercomTest {
    /** A piece of the microphone's sound: 0x11 bytes. */
    private static final byte VOICE = 0x11;
    /**
     * Stays null when LiveView.start throws, which is why tearDown checks it before closing.
     */
    private LiveView live;

    @After
    public void tearDown() {
        if (live != null) live.close();
        // ShadowAudioRecord.setSource is static, so the fake source is cleared here to keep it
        // from being read by a later test in the same run.
        ShadowAudioRecord.clearSource();
    }

    private int icon() {
        ImageButton voice = live.view(R.id.voice_control);
        // getCreatedFromResId gives the resource id the drawable was loaded from, so it can be
        // compared directly with R.mipmap and R.drawable ids.
        return shadowOf(voice.getDrawable()).getCreatedFromResId();
    }

    private void pressVoice() {
        // LiveView.tap already waits 600 ms before clicking; the extra 600 ms after it runs work
        // the press posts with a delay before anything is checked.
        live.tap(live.view(R.id.voice_control));
        LiveView.idle(600);
    }

    @Test
    public void voiceButtonSendsTheMicrophoneToTheCameraUntilPressedAgain() throws Exception {
        // Every read sleeps 10 ms of real time and returns up to 320 bytes of VOICE, so the
        // microphone behaves like a steady live stream rather than an endless burst.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // A read asking for 4096 bytes gets 320; one asking for 100 gets 100, and the
                // returned count is what the reader uses.
                int n = Math.min(sizeInBytes, 320);
                java.util.Arrays.fill(audioData, offsetInBytes, offsetInBytes + n, VOICE);
                return n;
            }
        });
        live = LiveView.start();
        // The camera's RT_TALK_CTL count only grows: round 1 expects 1 after opening and 2 after
        // closing, round 2 expects 3 and 4.
        for (int talk = 1; talk <= 2; talk++) {
            // The length before the press is the baseline, so only audio sent in this round counts
            // toward the 1000 new bytes.
            int heard = live.camera.getTalkAudio().length;
            pressVoice();
            live.awaitReceived("RT_TALK_CTL", 2 * talk - 1);
            CameraTests.waitFor(() -> live.camera.getTalkAudio().length > heard + 1000);
            assertEquals(R.mipmap.ic_microphone_selected, icon());
            byte[] voice = live.camera.getTalkAudio();
            // The newest byte the camera holds is the source's fill value, showing the
            // microphone's bytes reach the camera as read.
            assertEquals(VOICE, voice[voice.length - 1]);

            pressVoice();
            live.awaitReceived("RT_TALK_CTL", 2 * talk);
            CameraTests.waitFor(() -> icon() == R.drawable.drawable_voice_control);
            // The first 200 ms lets bytes already in flight arrive; the length must then stay the
            // same over the next 200 ms, showing sending stopped.
            Thread.sleep(200);
            int stopped = live.camera.getTalkAudio().length;
            Thread.sleep(200);
            assertEquals(stopped, live.camera.getTalkAudio().length);
        }
        // The status parameter of every RT_TALK_CTL command in the order received, which must
        // alternate open and close.
        List<String> states = live.camera.getReceived().stream().filter(c -> c.getTopic().equals("RT_TALK_CTL"))
                .map(CmdInfo::getParams).map(p -> p.get("status")).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("1", "0", "1", "0"), states);
        // Each round waited for more than 1000 new bytes, so two rounds give over 2000.
        assertTrue(live.camera.getTalkAudio().length > 2000);
    }
}
