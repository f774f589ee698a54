/*
 * Shows a strip of evenly spaced thumbnails from a video, with two draggable handles that pick a
 * start and end time for trimming. Each handle's x position is turned into milliseconds as a
 * fraction of the thumbnail strip's width. Handles are clamped so they cannot cross or leave the
 * screen. For videos of at least 30 seconds, the handles are kept no farther apart than the pixel
 * width of 30 seconds. Seek requests go out through a relay for the owner to perform, while a
 * polling runnable reads the player position to loop playback. populateVideoFrames sets the video
 * length and the initial handles, so drag times are zero until it has run.
 */
package com.gartabex.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.jakewharton.rxrelay2.PublishRelay;
import com.gartabex.android.R;
import com.gartabex.android.databinding.ViewVideoTrimmerBinding;
import com.gartabex.android.util.MediaUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoTrimView extends ConstraintLayout {

    private static final String TAG = "tp/VideoTrimView";

    private final int NUM_IMAGES = 12;
    private final int VIDEO_PROGRESS_INTERVAL = 50;
    /**
     * Longest trim span in milliseconds, enforced only when the whole video is at least this long.
     */
    private final long MAX_VIDEO_TIME = 30000;
    private int screenWidth;
    private long totalVideoLength;
    /**
     * Pixel limit between the two handles' x positions; stays -1 unless setInitialTrimLocation
     * locks the distance.
     */
    private int maxTrimDistance = -1;
    private Uri videoUri;

    private View loadingSpinner;
    private View trimStart;
    private View trimEnd;
    private LinearLayout imageHolder;
    private boolean lockTrimDistance;
    private Paint shadePaint;
    private List<ImageView> frames;
    /**
     * Trim bounds in milliseconds, package-visible so ProgressRunnable can compare the player
     * position against them.
     */
    long startMs;
    long endMs;

    /**
     * Carries positions in milliseconds to seek to; the subscriber performs the actual seek.
     */
    PublishRelay<Integer> seekToObservable = PublishRelay.create();
    Handler progressHandler = new Handler();

    MediaPlayer mediaPlayer;
    private Runnable progressRunnable = new ProgressRunnable(this);

    public VideoTrimView(Context context) {
        super(context);
        init(context);
    }

    public VideoTrimView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoTrimView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        ViewVideoTrimmerBinding bind = ViewVideoTrimmerBinding.inflate((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE), this, true);
        trimStart = bind.videoTrimStart;
        trimEnd = bind.videoTrimEnd;
        imageHolder = bind.videoTrimImageHolder;
        loadingSpinner = bind.loadingSpinner;

        addTouchListener(trimStart);
        addTouchListener(trimEnd);

        shadePaint = new Paint();
        shadePaint.setColor(ContextCompat.getColor(context, R.color.video_trimmer_border));
    }

    /**
     * Moves the given handle. When the distance is locked, it also drags the other handle so the
     * gap is at most maxTrimDistance. For example, with a limit of 200, the start moved to 300 and
     * the end at 600, the end moves to 500. The recursive call stops there because the gap then
     * equals the limit exactly.
     */
    private void updateTrimPosition(View trimView, float trimX) {
        trimView.setX(trimX);

        if (!lockTrimDistance) {
            return;
        }

        if (trimEnd.getX() - trimStart.getX() > maxTrimDistance) {
            if (trimView.equals(trimStart)) {
                updateTrimPosition(trimEnd, trimStart.getX() + maxTrimDistance);
            } else {
                updateTrimPosition(trimStart, trimEnd.getX() - maxTrimDistance);
            }
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Draws one bar above and one below the thumbnail strip, spanning from the start handle's
        // left edge to the end handle's right edge, to frame the selected range.
        int height = getResources().getDimensionPixelSize(R.dimen.video_trimmer_border_width);
        canvas.drawRect(trimStart.getX(), imageHolder.getTop() - height,
                trimEnd.getX() + trimEnd.getWidth(), imageHolder.getTop(), shadePaint);
        canvas.drawRect(trimStart.getX(), imageHolder.getBottom(),
                trimEnd.getX() + trimEnd.getWidth(), imageHolder.getBottom() + height, shadePaint);
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Acts only once a player is set. Becoming visible seeks to the trim start, and any other
        // visibility stops the polling runnable.
        Optional.ofNullable(mediaPlayer).ifPresent(player -> {
            if (visibility == VISIBLE) {
                seekToObservable.accept((int) startMs);
            } else {
                stopRunnable();
            }
        });
    }

    public void stopRunnable() {
        progressHandler.removeCallbacks(progressRunnable);
    }

    /**
     * Reads the duration, places the initial handles and fills the strip with NUM_IMAGES frames
     * sampled at equal time steps. Each thumbnail gets an equal share of the screen width minus
     * one bar width per side; a 1080 px screen with 24 px bars gives (1080 - 48) / 12 = 86 px per
     * frame.
     */
    public void populateVideoFrames(Uri videoUri, int screenWidth) {
        this.screenWidth = screenWidth;
        this.videoUri = videoUri;
        int padding = getResources().getDimensionPixelSize(R.dimen.video_trimmer_bar_width);
        int width = (screenWidth - (padding * 2)) / NUM_IMAGES;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
        retriever.setDataSource(getContext(), videoUri);
        // Duration metadata is in milliseconds. A missing value makes parseLong throw, and the
        // finally block still releases the retriever.
        totalVideoLength = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        Observable.just(totalVideoLength)
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(length -> setInitialTrimLocation(length, screenWidth - padding))
                .subscribe();
        // For a 60000 ms video the sample times are 0, 5000, … 55000 ms. getFrameAtTime takes
        // microseconds, hence the factor of 1000.
        long interval = totalVideoLength / NUM_IMAGES;
        frames = new ArrayList<>();
        for (int i = 0; i < NUM_IMAGES; i++){
            long time = i * interval;
            Bitmap bitmap = retriever.getFrameAtTime(time * 1000);
            addVideoFrame(bitmap, width);
        }

        // Frames are collected in a list first and attached to the layout, with the spinner
        // hidden, only after every frame has been extracted.
        Observable.just(imageHolder)
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(layout -> Stream.of(frames).forEach(imageHolder::addView))
                .doOnNext(layout -> loadingSpinner.setVisibility(GONE))
                .subscribe();
        } finally {
        try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); } // release() throws IOException since API 29
        }
    }

    private void addVideoFrame(Bitmap bitmap, int width) {
        ImageView image = new ImageView(getContext());
        image.setImageBitmap(bitmap);
        image.setBackgroundColor(Color.BLUE);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        image.setLayoutParams(lp);
        frames.add(image);
    }

    /**
     * Starts the selection at 0 ms and puts the end handle at w. For videos of 30 s or more it
     * instead puts the end handle at the pixel share of 30 s and locks that distance. For a 60000
     * ms video and w = 1000, the limit is 30000 / 60000 * 1000 = 500 px.
     */
    private void setInitialTrimLocation(long totalVideoLength, int w) {
        startMs = 0;
        if (totalVideoLength >= MAX_VIDEO_TIME) {
            maxTrimDistance = (int) (MAX_VIDEO_TIME / (float) totalVideoLength * w);
            trimEnd.setX(maxTrimDistance);
            lockTrimDistance = true;
            endMs = calculateEndMs();
        } else {
            trimEnd.setX(w);
            invalidate();
            endMs = calculateEndMs();
        }
    }

    /**
     * Each handle keeps its own touch-down point and running x. Moves are applied as deltas from
     * that point, clamped, and then turned into new start and end times.
     */
    private void addTouchListener(View view) {
        view.setOnTouchListener(new OnTouchListener() {
            float downX = 0;
            float startX = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        startX = view.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float delta = event.getX() - downX;
                        startX = restrictBounds((int) (startX + delta), view);
                        updateTrimPosition(view, startX);

                        startMs = calculateStartMs();
                        endMs = calculateEndMs();

                        // If the playback position has fallen outside the new range, a seek to the
                        // new start keeps the preview inside the selection.
                        if (mediaPlayer != null && (mediaPlayer.getCurrentPosition() < startMs || mediaPlayer.getCurrentPosition() > endMs)) {
                            seekToObservable.accept((int) startMs);
                        }
                        invalidate();
                        break;
                }
                // Consuming every event keeps this handle receiving the rest of the gesture.
                return true;
            }
        });
    }

    /**
     * Uses the right edge of the start handle, so a start handle at x 0 with width 40 on a 1000 px
     * strip of a 60000 ms video gives 40 / 1000 * 60000 = 2400 ms.
     */
    private long calculateStartMs() {
        return (long) ((trimStart.getX() + trimStart.getWidth()) / imageHolder.getWidth() * totalVideoLength);
    }

    /**
     * Uses the end handle's left edge; with a 1000 px strip, a 60000 ms video and the handle at x
     * 500, endMs is 30000.
     */
    private long calculateEndMs() {
        return (long) (trimEnd.getX() / imageHolder.getWidth() * totalVideoLength);
    }

    /**
     * Clamps a proposed x to between 0 and screenWidth minus the end handle's width. It then keeps
     * at least 1 px between the start handle's right edge and the end handle's left edge, so the
     * range never becomes empty.
     */
    private int restrictBounds(int startX, View moveView) {
        if (startX < 0) {
            return 0;
        } else if (startX > screenWidth - trimEnd.getWidth()) {
            return screenWidth - trimEnd.getWidth();
        }

        if (moveView.equals(trimStart)) {
            //  ------>][<                X
            if ((startX + trimStart.getWidth()) >= trimEnd.getX()) {
                return (int) (trimEnd.getX() - trimStart.getWidth() - 1);
            }
        } else if (moveView.equals(trimEnd)) {
            //  -----<][------->            X
            if (startX <= trimStart.getX() + trimStart.getWidth()) {
                return (int) trimStart.getX() + trimStart.getWidth() + 1;
            }
        }

        return startX;
    }

    public Uri getTrimmedVideo() throws IOException {
        // Passes the current bounds, narrowed to int milliseconds, to MediaUtil, which performs
        // the trim.
        return MediaUtil.trimVideo(getContext(), videoUri, (int) startMs, (int) endMs);
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        // Running it directly starts the 50 ms polling loop at once, rather than after the first
        // delay.
        progressRunnable.run();
    }

    public Observable<Integer> getSeekToObservable() {
        return seekToObservable;
    }
}
