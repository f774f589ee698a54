/*
 * Shows a persona's presence text from UIUtils.getPresenceText and re-renders it once a minute
 * while the view can be seen. updateRefreshTimer is the single gate: it keeps a main-looper
 * Handler only while the view is attached, visible and has both a persona and a ContactsService.
 * Creating the handler renders at once, and each render posts the next one.
 */
package com.gartabex.android.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.gartabex.android.util.UIUtils;
import com.gartabex.contacts.ContactsService;
import com.gartabex.data.Persona;
import com.gartabex.util.Logger;

public class LastSeenTextView extends FontableTextView {

    /**
     * Refresh period in milliseconds: 60 * 1000 = 60000, one minute.
     */
    private static final long REFRESH_INTERVAL = 60 * 1000;

    private Persona persona;
    private ContactsService contactsService;
    private Handler handler;
    private boolean attachedToWindow;
    private boolean isVisible;

    /**
     * Posted on the handler; each run calls updateText, which posts this runnable again, so the
     * refresh repeats until the handler's callbacks are removed.
     */
    private final Runnable updateText = new Runnable() {
        @Override
        public void run() {
            Logger.debug("LastSeenTextView", "updateText Runnable");
            updateText();
        }
    };

    public LastSeenTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LastSeenTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LastSeenTextView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching marks the view as attached and visible so updateRefreshTimer can start the
        // refresh loop; detaching clears both so the handler is dropped.
        attachedToWindow = true;
        isVisible = true;
        updateRefreshTimer();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attachedToWindow = false;
        isVisible = false;
        updateRefreshTimer();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only records the flag here; the refresh state is re-evaluated on the next
        // updateRefreshTimer call from setVisibility, setPersona or attach/detach.
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            isVisible = false;
        } else {
            isVisible = true;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        updateRefreshTimer();
    }

    public void setPersona(Persona persona, ContactsService contactsService) {
        this.persona = persona;
        this.contactsService = contactsService;
        updateRefreshTimer();
    }

    public Persona getPersona() {
        return persona;
    }

    /**
     * Does nothing until both persona and service are set, and reposts only while a handler
     * exists, so with the timer off it renders no more than once.
     */
    private void updateText() {
        if (persona != null && contactsService != null) {
            setText(UIUtils.getPresenceText(persona, getContext(), contactsService));
            if (handler != null) {
                // Clearing pending posts before re-posting keeps at most one refresh queued.
                handler.removeCallbacks(updateText);
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(updateText, REFRESH_INTERVAL);
            }
        }
    }

    /**
     * Acts only on a change of state. The initial value of shouldHandle is overwritten at once. A
     * handler is destroyed when the conditions fail, or created, followed by an immediate render,
     * when they newly hold.
     */
    private void updateRefreshTimer() {
        boolean shouldHandle = (handler != null);
        if (attachedToWindow && persona != null && contactsService != null
                && getVisibility() == View.VISIBLE && isVisible) {
            shouldHandle = true;
        } else {
            shouldHandle = false;
        }

        if (shouldHandle != (handler != null)) {
            if (handler != null) {
                handler.removeCallbacks(updateText);
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }

            if (shouldHandle) {
                handler = new Handler(getContext().getMainLooper());
                updateText();
            }
        }
    }
}
