/*
 * A full-screen, frameless dialog whose only action is a close button that dismisses it.
 * onCreateView inflates the binding and subscribes to throttled clicks. Each subscription goes
 * into a CompositeDisposable that is created on first use and cleared in onDestroyView. onStart
 * sets the window's enter and exit animation. show is overridden to set DialogFragment's private
 * shown flags by reflection and to add the fragment with a commit that tolerates state loss.
 */
package com.gartabex.android.earning;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.annimon.stream.Optional;
import com.ironsource.sdk.utils.Logger;
import com.jakewharton.rxbinding2.view.RxView;
import com.gartabex.android.R;
import com.gartabex.android.databinding.DialogFragmentNoBalanceAlertBinding;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

public class NoBalanceAlertDialogFragment extends DialogFragment{

    public static final String TAG = "tp/NoBalanceAlertDialogFragment";
    @Nullable
    private CompositeDisposable compositeDisposable;

    public static NoBalanceAlertDialogFragment newInstance() {
        return new NoBalanceAlertDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME with a fullscreen theme gives the dialog no frame and no title bar.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        DialogFragmentNoBalanceAlertBinding binding = DialogFragmentNoBalanceAlertBinding.inflate(getLayoutInflater(), container, false);
        // throttleFirst lets one tap through per second, so taps at 0, 400 and 1200 ms pass only
        // those at 0 and 1200. takeUntil ends the stream when the button detaches, and
        // dismissAllowingStateLoss still works after the host's state is saved.
        addToDisposables(RxView.clicks(binding.closeButton)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .takeUntil(RxView.detaches(binding.closeButton))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(clickEvent -> dismissAllowingStateLoss()));

        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        // If there is no dialog or it has no window, the animation is simply not set.
        Optional.ofNullable(getDialog())
                .map(Dialog::getWindow)
                .ifPresent(window -> window.setWindowAnimations(R.style.dialog_animation_top_to_bottom));
    }

    @Override
    public void onDestroyView() {
        // clear disposes the click subscription but keeps the container usable for the next
        // onCreateView.
        Optional.ofNullable(compositeDisposable)
                .ifPresent(CompositeDisposable::clear);
        super.onDestroyView();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            //These are both a hack to replicate the function of show(manager, tag)
            Field dismissedField = DialogFragment.class.getDeclaredField("mDismissed");
            dismissedField.setAccessible(true);
            dismissedField.setBoolean(this, false);

            Field shownByField = DialogFragment.class.getDeclaredField("mShownByMe");
            shownByField.setAccessible(true);
            shownByField.setBoolean(this, true);
        } catch (NoSuchFieldException nsfe) {
            Logger.e(TAG, "No field for mDismissed or possibly mShownByMe was found");
            nsfe.printStackTrace();
        } catch (IllegalAccessException iae) {
            Logger.e(TAG, "Value was illegally accessed");
            iae.printStackTrace();
        }

        // Runs even when the reflection above failed; the fragment is then added without those
        // flags being set.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        // commitAllowingStateLoss does not throw after onSaveInstanceState, but the add can be
        // lost if the state is later restored.
        ft.commitAllowingStateLoss();
    }

    private void addToDisposables(Disposable disposable) {
        // The container is created on the first add and reused after clear.
        if (compositeDisposable == null) {
            compositeDisposable =  new CompositeDisposable();
        }
        compositeDisposable.add(disposable);
    }
}
