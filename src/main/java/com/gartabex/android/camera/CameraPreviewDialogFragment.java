/*
 * Full-screen dialog that plays a recorded video in a loop from a URI argument and offers confirm
 * and undo. Confirm pushes the URI into a PublishRelay, which is exposed to the host as an
 * Observable. Undo only dismisses the dialog. The instance is retained across configuration
 * changes, so the relay and URI survive, and its click subscriptions are disposed on dismissal.
 */
package com.gartabex.android.camera;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.annimon.stream.Optional;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxrelay2.PublishRelay;
import com.gartabex.android.databinding.DialogFragmentCameraPreviewBinding;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class CameraPreviewDialogFragment extends DialogFragment {

    public static final String TAG = "tp/CameraPreviewDialogFragment";

    private static final String EXTRA_PREVIEW_URI = "com.gartabex.android.camera.EXTRA_PREVIEW_URI";

    /**
     * A PublishRelay delivers only to current subscribers, so a confirm made while the host is not
     * subscribed is lost.
     */
    private PublishRelay<Uri> videoConfirmObservable = PublishRelay.create();

    private Uri videoUri;

    private VideoView videoView;

    private CompositeDisposable compositeDisposable;

    /**
     * The URI is stored in the arguments because onCreate reads it from there. Creating the
     * fragment any other way leaves getArguments null.
     */
    public static CameraPreviewDialogFragment newInstance(@NonNull Uri videoUri) {
        CameraPreviewDialogFragment fragment = new CameraPreviewDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_PREVIEW_URI, videoUri);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining keeps the same object and relay, so the host's reattached subscription listens
        // to the same stream.
        setRetainInstance(true);

        videoUri = getArguments().getParcelable(EXTRA_PREVIEW_URI);

        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    public Observable<Uri> getVideoConfirmObservable() {
        return videoConfirmObservable;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        DialogFragmentCameraPreviewBinding binding = DialogFragmentCameraPreviewBinding.inflate(getLayoutInflater(), container, false);

        videoView = binding.previewVideoView;
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoURI(videoUri);

        MediaController mediaController = new MediaController(getContext());
        // The controller is attached but hidden, so no playback controls appear.
        mediaController.setVisibility(View.GONE);
        videoView.setMediaController(mediaController);
        // Once the video is prepared, it loops until the dialog goes away.
        videoView.setOnPreparedListener(mediaPlayer -> {
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        });
        videoView.start();

        // Taps within one second of an accepted confirm are dropped, which limits duplicate URIs
        // sent to the host.
        addToDisposables(RxView.clicks(binding.previewConfirmVideo)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .takeUntil(RxView.detaches(binding.previewConfirmVideo))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aVoid -> videoConfirmObservable.accept(videoUri)));

        addToDisposables(RxView.clicks(binding.previewUndoVideo)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .takeUntil(RxView.detaches(binding.previewUndoVideo))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aVoid -> dismissAllowingStateLoss()));

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if ((dialog != null) && getRetainInstance()) {
            // Clearing the dismiss message before a retained dialog's view is destroyed keeps that
            // teardown from delivering a dismissal.
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The set is null if the view was never created, so there is nothing to dispose.
        Optional.ofNullable(compositeDisposable)
                .ifPresent(disposable -> {
                    compositeDisposable.dispose();
                });
    }

    private void addToDisposables(Disposable disposable) {
        if (compositeDisposable == null) {
            compositeDisposable = new CompositeDisposable();
        }
        compositeDisposable.add(disposable);
    }

}
