package com.gartabex.android.interfaces;

import android.support.v7.view.ActionMode;

/**
 * Host of the inbox; keeps the inbox's action mode.
 */
public interface MessageInboxInterface {

    ActionMode getActionMode();

    void setActionMode(ActionMode actionMode);

    void hideFloatingActionButton();

    void showFloatingActionButton();
}
