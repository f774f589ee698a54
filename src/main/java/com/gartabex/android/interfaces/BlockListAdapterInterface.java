package com.gartabex.android.interfaces;

import com.gartabex.data.ContactMethod;

/**
 * Row actions of the block list.
 */
public interface BlockListAdapterInterface {

    void onUnBlockPressed(int adapterPosition, ContactMethod contactMethod);
}
