package com.lanvaria.gpskai.ui.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;

/**
 * The countdown before a timed photo or video: shows the remaining seconds (and a text) in an
 * ImageView, then hides it and broadcasts "com.lanvaria_time_finish" (photo) or
 * "com.lanvaria_time_finish_video" (video), which the video screen answers by taking the photo or
 * toggling the recording.
 */
public class CaptureCountdown extends CountDownTimer {

    public static final String ACTION_PHOTO = "com.lanvaria_time_finish";
    public static final String ACTION_VIDEO = "com.lanvaria_time_finish_video";

    private static final int SIZE = 160;

    private final Activity activity;
    private final ImageView view;
    private final String text;
    private final boolean photo;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * @param photo true ends with the photo broadcast, false with the video one
     */
    public CaptureCountdown(Activity activity, long millisInFuture, long interval, ImageView view,
                            String text, boolean photo) {
        super(millisInFuture, interval);
        this.activity = activity;
        this.view = view;
        this.text = text;
        this.photo = photo;
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        show((int) (millisUntilFinished / 1000));
    }

    @Override
    public void onFinish() {
        view.setImageDrawable(null);
        view.setVisibility(View.GONE);
        Intent intent = new Intent(photo ? ACTION_PHOTO : ACTION_VIDEO);
        intent.setPackage(activity.getPackageName());
        activity.sendBroadcast(intent);
    }

    /** Draws the number with the text below it into the ImageView. */
    private void show(int seconds) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        paint.setTextSize(SIZE * 0.6f);
        canvas.drawText(String.valueOf(seconds), SIZE / 2f, SIZE * 0.65f, paint);
        if (!text.isEmpty()) {
            paint.setTextSize(SIZE * 0.15f);
            canvas.drawText(text, SIZE / 2f, SIZE * 0.9f, paint);
        }
        view.setImageBitmap(bitmap);
        view.setVisibility(View.VISIBLE);
    }
}
