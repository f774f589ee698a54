/*
 * Callbacks for work on user data: fetches tagged with a request token, device updates, balance
 * and ledger changes, deleting a matchable, avatar uploads with an Object tag, and device
 * deregistration.
 */
package com.gartabex.user;

import com.gartabex.network.responses.EarningLedgerResponse;
import java.util.List;

public interface UserListener {

    void onFetchUserCompleted(String requestToken);

    void onFetchUserFailed(String requestToken);

    void onUserDeviceUpdateComplete();

    void onUserDeviceUpdateFailed(int statusCode);

    void onUserBalanceUpdated();

    void onErrorDeletingMatchable();

    void onMatchableDeleted();

    void onAvatarUploadSuccess(Object tag);

    void onAvatarUploadFailed(int errorCode, Object tag);

    void onLedgerUpdated(List<EarningLedgerResponse.BalanceLedger> ledger);

    void onDeviceDeregistered();
}
