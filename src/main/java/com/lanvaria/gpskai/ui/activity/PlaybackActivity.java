/*
 * Shows the camera's realtime stream full screen and can record it to a local file. onCreate opens
 * the stream on STREAM_PORT at the application's camera address and registers a listener. That
 * listener decodes each video frame into a Bitmap and puts it on the screen from the UI thread.
 * startRecording adds the recorder's own listener to the same stream and marks LocalRecording
 * active; stopRecording undoes those steps in reverse and marks it idle. The back and record
 * buttons call into LocalRecording, which can call back into goBack, the recording methods and the
 * stop dialog.
 */
package com.lanvaria.gpskai.ui.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.lanvaria.common.dialog.StopRecordingCallback;
import com.lanvaria.core.record.RecordStateListener;
import com.lanvaria.core.storage.FileStore;
import com.lanvaria.core.storage.RecorderManager;
import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.ui.MainApplication;
import com.lanvaria.gpskai.ui.base.BaseActivity;
import com.lanvaria.gpskai.video.record.ActiveRecordingState;
import com.lanvaria.gpskai.video.record.IdleRecordingState;
import com.lanvaria.gpskai.video.record.LocalRecording;

/**
 * The camera's live picture full screen: it joins the camera's realtime stream and shows each
 * video frame (a JPEG) as it comes. Record toggles a local recording of the stream, and back leaves;
 * both go through LocalRecording, so leaving while recording asks first. The caller hears the
 * end through onActivityResult.
 */
public class PlaybackActivity extends BaseActivity {
    /** The camera's realtime stream port (the front camera's). */
    private static final int STREAM_PORT = 2224;

    private ImageView frameView;
    private TextView statusText;
    private TextView recordButton;
    private RealtimeStream stream;
    /**
     * Non-null exactly while a recording runs; both recording methods test it.
     */
    private FileStore recorder;

    private final OnRealTimeListener frameListener = new OnRealTimeListener() {
        @Override
        public void onError(int code, String message) {
        }

        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onVideo(int streamType, int chn, byte[] data, long timestamp, long pts) {
            final Bitmap frame = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Bytes that do not decode are dropped, so the status text stays until the first frame
            // that decodes.
            if (frame == null) return;
            // Decoding happens on the thread that delivers the frame; only the finished bitmap is
            // handed to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusText.setVisibility(View.GONE);
                    frameView.setImageBitmap(frame);
                }
            });
        }

        @Override
        public void onAudio(int streamType, int chn, byte[] data, long timestamp, long pts) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);
        frameView = findViewById(R.id.activity_playback_frame);
        statusText = findViewById(R.id.activity_playback_status);
        recordButton = findViewById(R.id.activity_playback_record);
        findViewById(R.id.activity_playback_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalRecording.INSTANCE.returnBack(PlaybackActivity.this);
            }
        });
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalRecording.INSTANCE.startRecording(PlaybackActivity.this);
            }
        });
        stream = new RealtimeStream();
        // When create fails, no listener is registered and the status text stays on screen.
        if (stream.create(STREAM_PORT, MainApplication.getInstance().getCameraAddress())) {
            stream.registerStreamListener(frameListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through LocalRecording, like the on-screen back button, rather than finishing
        // directly.
        LocalRecording.INSTANCE.returnBack(this);
    }

    @Override
    protected void onDestroy() {
        // The recording stops first, so the recorder's listener is removed before the stream
        // closes.
        stopRecording();
        stream.unregisterStreamListener(frameListener);
        stream.close();
        super.onDestroy();
    }

    /** Leaves the screen. */
    public void goBack() {
        setResult(RESULT_OK);
        finish();
    }

    /** Records the stream into a file of StoragePaths.recordDir until stopRecording(). */
    public void startRecording() {
        // Refuses a second recording, or one on a stream that is not receiving, and only shows a
        // toast.
        if (recorder != null || !stream.isReceiving()) {
            Toast.makeText(this, R.string.activity_playback_record_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        recorder = RecorderManager.getRecorder(stream);
        recorder.setOnRecordStateListener(new RecordStateListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(String message) {
                // Errors can arrive off the UI thread, so the toast and the stop run there;
                // stopRecording then resets the button and state.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PlaybackActivity.this, R.string.activity_playback_record_failed,
                                Toast.LENGTH_SHORT).show();
                        stopRecording();
                    }
                });
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onCompletion(String fileName) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PlaybackActivity.this, R.string.activity_playback_saved,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        // Registered before start, so the recorder receives the stream's data from its first
        // frame.
        stream.registerStreamListener(recorder.getStreamListener());
        LocalRecording.INSTANCE.setState(new ActiveRecordingState());
        recordButton.setText(R.string.activity_playback_stop);
        recordButton.setTextColor(ContextCompat.getColor(this, R.color.text_red));
        recorder.start();
    }

    /** Ends the recording, if one runs, and saves its file. */
    public void stopRecording() {
        // With no recording running it returns at once, so calling it from onDestroy or after an
        // error does nothing extra.
        if (recorder == null) return;
        // Removed before release, so the stream does not feed a recorder that has been released.
        stream.unregisterStreamListener(recorder.getStreamListener());
        recorder.release();
        RecorderManager.release();
        // Cleared so startRecording will accept a new recording.
        recorder = null;
        LocalRecording.INSTANCE.setState(new IdleRecordingState());
        recordButton.setText(R.string.activity_playback_record);
        recordButton.setTextColor(ContextCompat.getColor(this, R.color.white));
    }

    /** Asks whether to stop the recording; the answer goes to the callback. */
    public void showStopRecordingDialog(final StopRecordingCallback callback) {
        // setCancelable(false) stops back and outside taps from dismissing the dialog, so it
        // closes through one of its two buttons and calls that button's callback method.
        new AlertDialog.Builder(this)
                .setTitle(R.string.activity_playback_stop_title)
                .setMessage(R.string.activity_playback_stop_message)
                .setCancelable(false)
                .setPositiveButton(R.string.activity_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm();
                    }
                })
                .setNegativeButton(R.string.activity_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                })
                .show();
    }
}
