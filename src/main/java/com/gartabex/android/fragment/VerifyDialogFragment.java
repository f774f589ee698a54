/*
 * Shows a dialog that asks the user to add or verify a phone number or email. It lists pending
 * contact verifications and closes itself once the account already has a usable contact method.
 * onCreate gets the API from the application object and registers the fragment as a user listener.
 * onResume renders the cached logged-in user and then requests a fresh fetch, whose completion
 * callback renders again. Every click subscription goes into one lazily created
 * CompositeDisposable, which onDismiss and onDestroy both dispose, and both also unregister the
 * listener.
 */
package com.gartabex.android.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.annimon.stream.Optional;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxrelay2.PublishRelay;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.activity.CheckEmailVerificationActivity;
import com.gartabex.android.activity.CheckPhoneVerificationActivity;
import com.gartabex.android.activity.VerificationsActivity;
import com.gartabex.android.databinding.DialogFragmentVerifyBinding;
import com.gartabex.data.Matchable;
import com.gartabex.data.User;
import com.gartabex.data.Verification;
import com.gartabex.network.responses.EarningLedgerResponse;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.user.UserListener;
import com.gartabex.util.Logger;
import com.gartabex.util.Validator;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class VerifyDialogFragment extends DialogFragment implements UserListener {

    public static final String TAG = "tp/VerifyDialogFragment";

    private User user;
    private GartaBexAPI gartaBexAPI;
    private CompositeDisposable compositeDisposable;
    /**
     * Emits true only when the cancel button closes the dialog; dismissals from displayContactInfo
     * emit nothing. A PublishRelay keeps no value, so subscribers added after a click never see
     * it.
     */
    private PublishRelay<Boolean> onDialogDismissedObservable = PublishRelay.create();

    /**
     * Kept so displayContactInfo can rebuild rows outside onCreateView; it is null until the view
     * exists, so earlier renders return without effect.
     */
    private ViewGroup verifyNumberEmailContainer;

    public static VerifyDialogFragment newInstance() {
        return new VerifyDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance survives configuration changes, so the user, the API handle and the
        // listener registration carry over when the activity is recreated.
        setRetainInstance(true);

        // Needs an attached context, and the cast requires the application object to be a
        // GartaBexApplication.
        gartaBexAPI = ((GartaBexApplication) getContext().getApplicationContext()).getGartaBexAPI();
        // Registered here and removed in onDismiss or onDestroy, so the listener stays active for the
        // whole life of the dialog.
        gartaBexAPI.getUserService().registerUserListener(this);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_Dialog_Alert);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        DialogFragmentVerifyBinding binding = DialogFragmentVerifyBinding.inflate(getLayoutInflater(), container, false);

        // throttleFirst lets one click through per 1000 ms and drops the rest, so a double tap
        // opens only one activity; the number button passes 1 to VerificationsActivity and the
        // email button below passes 0.
        addToDisposables(RxView.clicks(binding.verifyAddNumber).throttleFirst(1000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(clickEvent -> VerificationsActivity.startActivity(getContext(), 1)));

        addToDisposables(RxView.clicks(binding.verifyAddEmail).throttleFirst(1000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(clickEvent -> VerificationsActivity.startActivity(getContext(), 0)));

        addToDisposables(RxView.clicks(binding.verifyCancel).throttleFirst(1000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(clickEvent -> {
                // Dismissal comes before the relay emits; the state-loss variant avoids an
                // exception if the host has already saved its state.
                dismissAllowingStateLoss();
                onDialogDismissedObservable.accept(true);
            }));

        verifyNumberEmailContainer = binding.verifyNumberEmailContainer;

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Renders the cached user at once, then asks for a fresh copy; the result arrives through
        // onFetchUserCompleted, which re-reads the user and renders again.
        user = gartaBexAPI.getUserService().getLoggedInUser();
        displayContactInfo();

        gartaBexAPI.getUserService().fetchUser(null);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // keep a retained dialog from being dismissed along with the view
        if (dialog != null && getRetainInstance()) {
            // Without this, tearing down the view on rotation would trigger onDismiss, disposing
            // the click subscriptions and unregistering the listener of a dialog that is still
            // meant to show.
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // A retained dialog is not dismissed when its host finishes, so onDismiss may never run.
        Optional.ofNullable(compositeDisposable).ifPresent(disposable -> compositeDisposable.dispose());
        gartaBexAPI.getUserService().unRegisterUserListener(this);
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The Optional guard covers a dismissal before onCreateView has added any subscription.
        Optional.ofNullable(compositeDisposable).ifPresent(disposable -> compositeDisposable.dispose());

        // Both onDismiss and onDestroy unregister, so whichever runs first stops further user
        // callbacks.
        gartaBexAPI.getUserService().unRegisterUserListener(this);
    }

    @Override
    public void onFetchUserCompleted(final String requestToken) {
        // This callback can arrive after the view is gone; displayContactInfo returns early on a
        // null container or a finishing activity.
        user = gartaBexAPI.getUserService().getLoggedInUser();
        displayContactInfo();
        Logger.debug(TAG, "User data fetched");
    }

    /**
     * This and the callbacks below are required by UserListener and have no effect in this dialog.
     */
    @Override
    public void onAvatarUploadSuccess(Object tag) {

    }

    @Override
    public void onAvatarUploadFailed(int statusCode, Object tag) {

    }

    @Override
    public void onLedgerUpdated(List<EarningLedgerResponse.BalanceLedger> balanceLedgers) {

    }

    @Override
    public void onDeviceDeregistered() {

    }

    @Override
    public void onFetchUserFailed(final String requestToken) {

    }

    @Override
    public void onMatchableDeleted() {

    }

    @Override
    public void onErrorDeletingMatchable() {

    }

    @Override
    public void onUserBalanceUpdated() {

    }

    @Override
    public void onUserDeviceUpdateComplete() {

    }

    @Override
    public void onUserDeviceUpdateFailed(final int statusCode) {

    }

    private void displayContactInfo() {
        // Returns without change when the user is not loaded yet, the view does not exist, or the
        // host is going away; onResume and onFetchUserCompleted call it again later.
        if (user == null || verifyNumberEmailContainer == null || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        
        // Clears the old rows so each render rebuilds the list instead of appending duplicates.
        verifyNumberEmailContainer.removeAllViews();

        // The dialog closes once the user has a non-deleted EMAIL or PSTN matchable, or an
        // EMAIL_PRIMARY one whose value makes Validator.isEmailValid return 1. The break only ends
        // this loop, so the rows below are still built.
        for (Matchable matchable : user.getMatchables()) {
            if ((Matchable.MatchableType.EMAIL.equals(matchable.getType()) || Matchable.MatchableType.PSTN.equals(matchable.getType())
                || (Matchable.MatchableType.EMAIL_PRIMARY.equals(matchable.getType()) && Validator.isEmailValid(matchable.getValue()) == 1))
                && (!Matchable.MatchableStatus.DELETED.equals(matchable.getStatus()))) {
                    dismissAllowingStateLoss();
                break;
            }
        }

        int i = 0;
        // i is the position in the full verifications list and rises for every entry, skipped or
        // not, because checkDuplicateVerifications compares it with list positions.
        for (Verification verification : user.getVerifications()) {
            // only verifications that are not already matchables, and only the first of duplicates
            if (!userMatchableContainsVerification(verification, user)) {
                if (checkDuplicateVerifications(i, verification, user.getVerifications())) {
                    // A verified entry that is not yet a matchable also closes the dialog and
                    // stops adding rows; rows added before it stay.
                    if (verification.isVerified()) {
                        dismissAllowingStateLoss();
                        break;
                    } else {
                        addVerificationRowItem(verification);
                    }
                }

            }
            i++;
        }
    }

    /**
     * Needs the activity for inflation, so it returns early when the activity is missing or
     * finishing. Both the row and its verify button open the same check screen.
     */
    public void addVerificationRowItem(Verification verification) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        
        View rowItem = View.inflate(getActivity(), R.layout.user_contact_method_row, null);
        TextView contactValue = (TextView) rowItem.findViewById(R.id.user_profile_value);
        contactValue.setText(verification.getValue());

        // Both subscriptions join the shared disposable and are disposed with the dialog; rows
        // removed by removeAllViews keep theirs until then.
        addToDisposables(RxView.clicks(rowItem.findViewById(R.id.user_contact_method_container))
            .throttleFirst(1000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(clickEvent -> {
            openVerificationActivity(verification);
        }));

        addToDisposables(RxView.clicks(rowItem.findViewById(R.id.user_profile_contact_method_action_verify))
            .throttleFirst(1000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(clickEvent -> {
                openVerificationActivity(verification);
        }));

        // Show or hide the "verified" icon
        View isVerified = rowItem.findViewById(R.id.user_profile_contact_method_action_verified);
        // displayContactInfo only adds unverified entries, so rows it creates always have this
        // icon hidden.
        isVerified.setVisibility(verification.isVerified() ? View.VISIBLE : View.GONE);

        verifyNumberEmailContainer.addView(rowItem);
    }

    private void openVerificationActivity(Verification verification) {
        // Only PSTN and EMAIL open a screen; any other type does nothing. A null type makes the
        // switch throw a NullPointerException, which the catch logs.
        if (verification != null) {
            try {
                Verification.VerificationType type = verification.getVerificationType();
                switch (type) {
                    case PSTN:
                        CheckPhoneVerificationActivity.startActivity(getContext(), verification.getValue());
                        break;
                    case EMAIL:
                        CheckEmailVerificationActivity.startActivity(getContext(), verification.getValue());
                        break;
                }
            }
            catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    }

    private boolean userMatchableContainsVerification(Verification verification, User user) {
        for (Matchable matchable: user.getMatchables()) {
            if (matchable.getValue().equalsIgnoreCase(verification.getValue())) {
                return true;
            }
            else if (matchable.getValue().equalsIgnoreCase(verification.getValue()) &&
                    verification.getVerificationType() == Verification.VerificationType.EMAIL && matchable.getType() == Matchable.MatchableType.EMAIL_PRIMARY) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds the first position whose value equals this verification's value ignoring case, and
     * returns true only if that position is index, so only the earliest of duplicates is kept.
     * Example: values a@x, B@x, b@x gives false for index 2, whose first match is 1, and true for
     * index 1. If nothing matches, valid_index stays -1 and the result is false.
     */
    private boolean checkDuplicateVerifications(int index, Verification verification, List<Verification> verifications) {
        int valid_index = -1;
        for (int i = 0; i < verifications.size(); i++) {
            if (verifications.get(i).getValue().equalsIgnoreCase(verification.getValue()) && valid_index == -1) {
                valid_index = i;
            }
        }

        return valid_index == index;
    }

    /**
     * Creates the container on first use, so subscriptions from onCreateView and from later rows
     * share the one container that onDismiss and onDestroy dispose.
     */
    private void addToDisposables(Disposable disposable) {
        if (compositeDisposable == null) {
            compositeDisposable = new CompositeDisposable();
        }
        compositeDisposable.add(disposable);
    }

    /**
     * Exposes the relay as a plain Observable, so callers can subscribe but not emit.
     */
    public Observable<Boolean> getOnDialogDismissedObservable() {
        return onDialogDismissedObservable;
    }
}
