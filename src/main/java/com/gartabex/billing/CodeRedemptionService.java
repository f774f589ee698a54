/*
 * Declares a destroyable service that redeems a code together with a SIM serial number and adds or
 * removes response-handler listeners.
 */
package com.gartabex.billing;

import com.gartabex.handler.BaseResponseHandler;
import com.gartabex.npi.Destroyable;

public interface CodeRedemptionService extends Destroyable {

    void redeemCode(String code, String simSerialNumber);

    void registerCodeRedemptionListener(BaseResponseHandler baseResponseHandler);

    void unRegisterCodeRedemptionListener(BaseResponseHandler baseResponseHandler);
}
