/*
 * Full-screen dialog that previews a video in a looping VideoView above a VideoTrimView. On
 * confirm, it trims and compresses the selected range and publishes the resulting string through a
 * relay. onCreateView wires everything: once the player is prepared it goes to the trim view, and
 * seek requests from the trim view are forwarded to the VideoView. Thumbnails are extracted on the
 * io scheduler, and confirm and undo clicks are handled as throttled streams. Every subscription
 * goes into one CompositeDisposable that onDestroyView disposes. The input URI travels through the
 * fragment arguments written by newInstance.
 */
package com.gartabex.android.video;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.annimon.stream.Optional;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxrelay2.PublishRelay;
import com.gartabex.android.R;
import com.gartabex.android.databinding.DialogFragmentVideoTrimmerBinding;
import com.gartabex.android.util.MediaUtil;
import com.gartabex.util.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class VideoTrimmerDialogFragment extends DialogFragment {

    private static final String TAG = "TP/VideoTrimmerDialogFragment";
    private static final String EXTRA_PREVIEW_URI = "com.gartabex.android.camera.EXTRA_PREVIEW_URI";
    private View loadingSpinner;
    private VideoView videoView;
    private VideoTrimView videoTrimView;
    private Uri videoUri;
    private int videoWidth;
    private int videoHeight;

    private CompositeDisposable compositeDisposable;
    /**
     * Emits the compressed result; callers subscribe through getVideoConfirmObservable.
     */
    private PublishRelay<String> videoConfirmObservable = PublishRelay.create();

    public static VideoTrimmerDialogFragment newInstance(Uri previewUri) {
        VideoTrimmerDialogFragment fragment = new VideoTrimmerDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_PREVIEW_URI, previewUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the URI that newInstance stored in the arguments.
        videoUri = getArguments().getParcelable(EXTRA_PREVIEW_URI);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        DialogFragmentVideoTrimmerBinding dialogFragmentVideoTrimmerBinding = DialogFragmentVideoTrimmerBinding.inflate(getLayoutInflater(),container, false);
        videoView = dialogFragmentVideoTrimmerBinding.previewVideoView;
        videoTrimView = dialogFragmentVideoTrimmerBinding.videoTrimView;
        loadingSpinner = dialogFragmentVideoTrimmerBinding.loadingSpinner;

        this.videoView.setVisibility(View.VISIBLE);
        this.videoView.setVideoURI(videoUri);

        MediaController mediaController = new MediaController(getContext());
        // The controller is attached but hidden, so no playback controls appear over the preview.
        mediaController.setVisibility(View.GONE);
        videoView.setMediaController(mediaController);
        // The prepared player is only available here. Handing it to the trim view starts the
        // polling that keeps playback inside the trim range. Looping keeps the preview running
        // past the end of the file.
        videoView.setOnPreparedListener((mediaPlayer) -> {
            videoTrimView.setMediaPlayer(mediaPlayer);
            videoWidth = mediaPlayer.getVideoWidth();
            videoHeight = mediaPlayer.getVideoHeight();
            setVideoViewWidthHeight(videoWidth, videoHeight);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        });

        videoView.start();
        // Only the first click in each second is handled; it shows the spinner and blocks touches.
        // Trimming and compression then run on the io scheduler, and a null trim result is
        // filtered out, producing no emission. On success, polling stops, the result is published
        // and the dialog closes. An error hides the spinner, logs, shows an alert and ends this
        // subscription, so later confirm clicks do nothing.
        addToDisposables(RxView.clicks(dialogFragmentVideoTrimmerBinding.previewConfirmVideo)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .doOnNext(o -> showLoading())
                .takeUntil(RxView.detaches(dialogFragmentVideoTrimmerBinding.previewConfirmVideo))
                .observeOn(Schedulers.io())
                .map(o -> Optional.ofNullable(videoTrimView.getTrimmedVideo()))
                .filter(Optional::isPresent)
                .map(trimmedVideoUri -> MediaUtil.compressVideo(getContext(), trimmedVideoUri.get(), 0, 0))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(s -> videoTrimView.stopRunnable())
                .subscribe(s -> {
                    videoConfirmObservable.accept(s);
                    dismissLoading();
                    dismissAllowingStateLoss();
                }, e -> {
                    dismissLoading();
                    Logger.error(TAG, e.getMessage());
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.error_encountered))
                            .setMessage(getString(R.string.processing_video))
                            .create().show();
                })
        );

        // Undo stops the polling loop before closing, because ProgressRunnable would otherwise
        // keep reposting itself on the handler.
        addToDisposables(RxView.clicks(dialogFragmentVideoTrimmerBinding.previewUndoVideo)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .takeUntil(RxView.detaches(dialogFragmentVideoTrimmerBinding.previewUndoVideo))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(o -> videoTrimView.stopRunnable())
                .subscribe(o -> dismissAllowingStateLoss())
        );

        // Seeks are applied on the main thread and forwarded only until the trim view is detached.
        addToDisposables(videoTrimView.getSeekToObservable()
                .takeUntil(RxView.detaches(videoTrimView))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(videoView::seekTo));

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Frame extraction runs on the io scheduler because populateVideoFrames decodes twelve
        // bitmaps synchronously.
        addToDisposables(Observable.just(displayMetrics.widthPixels)
                .subscribeOn(Schedulers.io())
                .doOnNext(integer -> videoTrimView.populateVideoFrames(videoUri, displayMetrics.widthPixels))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe()
        );


        return dialogFragmentVideoTrimmerBinding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // Disposes every subscription made in onCreateView, so results from a trim still in
        // progress are dropped instead of reaching destroyed views.
        compositeDisposable.dispose();
        dismissLoading();
        super.onDestroyView();
    }

    /**
     * Portrait videos fill the height and landscape videos fill the width. A square video matches
     * neither branch and keeps the existing layout params.
     */
    private void setVideoViewWidthHeight(int videoWidth, int videoHeight) {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) videoView.getLayoutParams();
        if (videoHeight > videoWidth) {
            lp.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            lp.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
        } else if (videoWidth > videoHeight) {
            lp.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
            lp.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        }

        videoView.setLayoutParams(lp);
    }

    /**
     * Creates the container lazily on the first add.
     */
    private void addToDisposables(Disposable disposable) {
        if (compositeDisposable == null) {
            compositeDisposable = new CompositeDisposable();
        }
        compositeDisposable.add(disposable);
    }

    public Observable<String> getVideoConfirmObservable() {
        return videoConfirmObservable;
    }

    /**
     * FLAG_NOT_TOUCHABLE on the activity window blocks input while processing, and dismissLoading
     * clears it. Both do nothing before the views are inflated, while loadingSpinner is still
     * null.
     */
    private void showLoading() {
        Optional.ofNullable(loadingSpinner).ifPresent(v -> {
            loadingSpinner.setVisibility(View.VISIBLE);
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        });
    }

    private void dismissLoading() {
        Optional.ofNullable(loadingSpinner).ifPresent(v -> {
            loadingSpinner.setVisibility(View.GONE);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        });
    }
}
