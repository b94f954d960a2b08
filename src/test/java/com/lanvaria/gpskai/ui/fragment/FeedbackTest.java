/*
 * Drives the personal centre's feedback dialog under Robolectric and checks two things: the file
 * it leaves in the crash folder and the share chooser it starts. Before each test the crash folder
 * is emptied, and after it the ControlClient singleton is released, so no log or connection
 * carries into the next test. sendFeedback taps the feedback entry and confirms the input dialog
 * with the given text. assertShared then takes the next started activity off the shadow's queue
 * and checks it. The tests cover two logs told apart by modification time, no log at all, and
 * empty text.
 */
package com.lanvaria.gpskai.ui.fragment;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.lanvaria.gpskai.ui.fragment.MeTab.answer;
import static com.lanvaria.gpskai.ui.fragment.MeTab.dialog;
import static com.lanvaria.gpskai.ui.fragment.MeTab.tap;
import static com.lanvaria.gpskai.ui.fragment.MeTab.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.activity.MainActivity;
import com.lanvaria.gpskai.util.ControlClient;
import com.lanvaria.gpskai.util.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Feedback from the personal centre: the text typed goes into the newest crash log (a new one when
 * there is none), which is then offered to other apps through the FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class FeedbackTest {
    private final File crashDir = new File(StoragePaths.crashDir);

    @Before
    public void emptyCrashFolder() throws Exception {
        // mkdirs comes first because listFiles returns null for a missing directory, and the loop
        // would then throw NullPointerException.
        crashDir.mkdirs();
        for (File old : crashDir.listFiles()) {
            old.delete();
        }
    }

    @After
    public void tearDown() {
        ControlClient.getInstance().release();
    }

    private static void sendFeedback(MainActivity activity, String text) {
        tap(activity, view(activity, R.id.tv_user_feedback));
        // Types the text into the dialog tagged "input_content_dialog" and confirms it with the
        // positive button.
        answer(activity, dialog(activity, "input_content_dialog"), BUTTON_POSITIVE, text);
    }

    /** Whether the share intent the screen started offers that file, through the app's FileProvider. */
    private static void assertShared(MainActivity activity, File file) {
        // getNextStartedActivity removes the intent it returns, so each call checks a separate
        // start; it returns null when nothing was started.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/*", send.getType());
        // The read grant is a bit in the flags word, so it is masked out rather than compared with
        // the whole value.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI must come from this exact authority; a URI built for another provider or a plain
        // file URI would not be equal.
        assertEquals(FileProvider.getUriForFile(activity, "com.lanvaria.gpskai.fileprovider", file), uri);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void feedbackIsAddedToTheNewestCrashLogAndShared() throws Exception {
        File older = new File(crashDir, "crash-1.txt");
        File newest = new File(crashDir, "crash-2.txt");
        Files.write(older.toPath(), "trace 1".getBytes(StandardCharsets.UTF_8));
        Files.write(newest.toPath(), "trace 2".getBytes(StandardCharsets.UTF_8));
        // setLastModified returns false when it cannot set the time, so it is asserted. With
        // 3,000,000 ms against 2,000,000 ms, crash-2 is the newest by time, not just by name.
        assertTrue(older.setLastModified(2_000_000L));
        assertTrue(newest.setLastModified(3_000_000L));
        MainActivity activity = MeTab.open();

        sendFeedback(activity, "It drifts left");
        // The feedback is appended after a newline and the prefix, while the older log stays byte
        // for byte as written.
        assertEquals("trace 2\n问题详情：It drifts left", read(newest));
        assertEquals("trace 1", read(older));
        assertShared(activity, newest);
    }

    @Test
    public void withoutACrashLogTheFeedbackGetsOneOfItsOwn() throws Exception {
        MainActivity activity = MeTab.open();
        sendFeedback(activity, "No video");
        File[] logs = crashDir.listFiles();
        // Exactly one file proves that a log is created when none exists, and that nothing else is
        // written beside it.
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().startsWith("crash-"));
        assertEquals("问题详情：No video", read(logs[0]));
        assertShared(activity, logs[0]);
    }

    @Test
    public void emptyFeedbackWritesAndSharesNothing() throws Exception {
        MainActivity activity = MeTab.open();
        sendFeedback(activity, "");
        assertEquals(0, crashDir.listFiles().length);
        // Null means no chooser or other activity was started for empty text.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
