/*
 * Callbacks for the results of blocking, unblocking and refreshing the list of blocked contact
 * methods.
 */
package com.gartabex.user;

public interface BlockingListener {

    void onBlockingContactMethodSuccess();

    void onUnblockingContactMethodSuccess();

    void onBlockingContactMethodFailed(int errorCode, int statusCode);

    void onBlockingListRefreshed();
}
