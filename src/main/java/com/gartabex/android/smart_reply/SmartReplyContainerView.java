/*
 * Shows a collapsible horizontal strip of smart reply suggestions for a chat. A caller feeds the
 * latest messages through setLastMessages, which rebuilds a ten-message conversation queue and
 * marks each message as local or remote. The caller then calls showSmartReplies, which asks
 * Firebase for suggestions and expands or collapses the strip. While the view is attached to a
 * window, taps coming from the adapter clear and collapse the strip and are republished on
 * replySelectedObservable. The local user's JID is resolved once at construction and decides which
 * messages count as local.
 */
package com.gartabex.android.smart_reply;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import com.annimon.stream.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.EvictingQueue;
import com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage;
import com.google.firebase.ml.naturallanguage.smartreply.FirebaseTextMessage;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxrelay2.PublishRelay;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.databinding.ViewSmartReplyContainerBinding;
import com.gartabex.data.Message;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.user.UserService;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

public class SmartReplyContainerView extends FrameLayout {

    private static final String TAG = "tp/SmartReplyContainerView";

    public static final int MAX_NUMBER_OF_MESSAGES = 10;

    /**
     * Stays null when any step of the lookup in setUserJid yields nothing; equals(null) is then
     * false for every author, so all messages are treated as remote.
     */
    private String userJid = null;

    private SmartReplyAdapter adapter;
    /**
     * Bounded to MAX_NUMBER_OF_MESSAGES; adding to a full queue drops its oldest head, so it holds
     * the most recent messages added.
     */
    private Queue<FirebaseTextMessage> conversation;
    private Animation expandAnimation;
    private Animation collapseAnimation;

    private PublishRelay<String> replySelectedObservable;
    private CompositeDisposable compositeDisposable;

    public SmartReplyContainerView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public SmartReplyContainerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SmartReplyContainerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SmartReplyContainerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Subscribed on each attach and ended by the next detach. throttleFirst keeps only the
        // first tap in any one-second window, so a double tap sends one reply. The handler runs on
        // the main thread because it touches views.
        addToDisposables(adapter.getSmartReplyObservable().takeUntil(RxView.detaches(this)).throttleFirst(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(smartReply -> {
            adapter.clearSmartReplies();
            animateCollapse();
            replySelectedObservable.accept(smartReply);
        }));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Calling clear rather than dispose leaves the container usable, so a later attach can add
        // a new subscription.
        Optional.ofNullable(compositeDisposable).ifPresent(CompositeDisposable::clear);
        super.onDetachedFromWindow();
    }

    private void init(Context context) {
        replySelectedObservable = PublishRelay.create();
        // Starts hidden; within this class only animateExpand makes it visible.
        setVisibility(GONE);
        setUserJid(context);
        conversation = EvictingQueue.create(MAX_NUMBER_OF_MESSAGES);

        ViewSmartReplyContainerBinding binding = ViewSmartReplyContainerBinding.inflate(LayoutInflater.from(context), this, true);

        binding.smartReplyContainerRoot.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        RecyclerView smartReplyContainerRecycler = binding.smartReplyContainerRecycler;
        // Horizontal with reverseLayout set, so the first suggestion is laid out at the end edge
        // and later ones extend back toward the start.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true);
        adapter = new SmartReplyAdapter(context);
        smartReplyContainerRecycler.setAdapter(adapter);
        smartReplyContainerRecycler.setLayoutManager(linearLayoutManager);

        createAnimations();
    }

    private void setUserJid(Context context) {
        Optional.ofNullable(((GartaBexApplication) context.getApplicationContext()).getGartaBexAPI())
                .map(GartaBexAPI::getUserService)
                .map(UserService::getLoggedInUser)
                .map(User::getCurrentPersona)
                .map(Persona::getJidContactMethod)
                .map(JidUtil::getJid)
                .ifPresent(userJid -> this.userJid = userJid);
    }

    private void createAnimations() {
        // Scales height only, from 0 to full, around the vertical middle; fillAfter keeps the
        // final scale once the 200 ms run ends.
        expandAnimation = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);
        expandAnimation.setFillAfter(true);
        expandAnimation.setDuration(200);
        collapseAnimation = new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);
        collapseAnimation.setFillAfter(true);
        collapseAnimation.setDuration(200);

        collapseAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                //do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the view once the shrink has played, so it stops taking layout space.
                setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                //do nothing
            }
        });
    }

    private void animateExpand() {
        // A running collapse is cancelled and reset first, as its end listener hides the view. The
        // view is then made visible, because a GONE view does not draw the animation.
        collapseAnimation.cancel();
        collapseAnimation.reset();
        setVisibility(VISIBLE);
        startAnimation(expandAnimation);
    }

    private void animateCollapse() {
        // A running expand is stopped and reset so the two animations do not overlap.
        expandAnimation.cancel();
        expandAnimation.reset();
        startAnimation(collapseAnimation);
    }

    /**
     * Asks for suggestions on whatever conversation the last setLastMessages call left. The result
     * arrives asynchronously through the task listeners, which by default run on the main thread.
     */
    public void showSmartReplies() {

        // The suggestions are copied because the adapter sorts its argument in place. A failure is
        // only logged and leaves the strip as it was. No suggestions clear and collapse the strip
        // instead of expanding it empty.
        FirebaseNaturalLanguage.getInstance().getSmartReply().suggestReplies(new ArrayList<>(conversation)).addOnSuccessListener(result -> {
            if (result.getSuggestions().isEmpty()) {
                adapter.clearSmartReplies();
                animateCollapse();
                return;
            }
            adapter.setFirebaseTextReplies(new ArrayList<>(result.getSuggestions()));
            animateExpand();
        }).addOnFailureListener(e -> Logger.debug(TAG, "Error: " + e.getMessage()));
    }

    public boolean setLastMessages(List<Message> messages) {

        // Null or empty input leaves the queue untouched and reports false.
        if (messages == null || messages.isEmpty()) {
            return false;
        }

        // With fewer than ten messages the old queue is dropped. With twelve, nothing is cleared,
        // and adding all twelve leaves the ten added last, indices 9 down to 0.
        if (messages.size() < MAX_NUMBER_OF_MESSAGES)
            //a full batch evicts every older message anyway
            conversation.clear();
        // Walks from the last index to index 0, so index 0 is added last and ends at the tail of
        // the queue.
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message message = messages.get(i);
            if (JidUtil.getJid(message.getAuthor()).equals(userJid)) {
                conversation.add(FirebaseTextMessage.createForLocalUser(message.getContent().getText(), message.getTimestamp()));
            } else {
                // The remote author id falls back from persona id to persona display name, and
                // without a persona the address is used. 'tempId' remains when a persona has
                // neither value, or when there is no persona and no address.
                String authorId = "tempId";
                if (message.getAuthor().getPersona() != null) {
                    if (!Strings.isNullOrEmpty(message.getAuthor().getPersona().getId())) {
                        authorId = message.getAuthor().getPersona().getId();
                    }
                    else if (!Strings.isNullOrEmpty(message.getAuthor().getPersona().getDisplayName())) {
                        authorId = message.getAuthor().getPersona().getDisplayName();
                    }
                }
                else if (!Strings.isNullOrEmpty(message.getAuthor().getAddress())) {
                    authorId = message.getAuthor().getAddress();
                }
                conversation.add(FirebaseTextMessage.createForRemoteUser(message.getContent().getText(), message.getTimestamp(), authorId));
            }
        }
        // True when the message at index 0, the last one added, was written by someone other than
        // the local user.
        return !JidUtil.getJid(messages.get(0).getAuthor()).equals(userJid);
    }

    private void addToDisposables(Disposable disposable) {
        // Created lazily on first use and reused afterwards, since onDetachedFromWindow only
        // clears it.
        if (compositeDisposable == null) {
            compositeDisposable = new CompositeDisposable();
        }
        compositeDisposable.add(disposable);
    }

    public Observable<String> getReplySelectedObservable() {
        return replySelectedObservable;
    }
}
