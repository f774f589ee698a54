/*
 * The one callback sent when a data balance fetch ends.
 */
package com.gartabex.mvno;

public interface MvnoListener {

    void onFetchDataBalanceCompleted();
}
