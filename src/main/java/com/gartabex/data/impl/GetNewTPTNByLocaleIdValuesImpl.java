/*
 * Carries five request values (locale id, device id, recaptcha token, push token, platform) set
 * once in the constructor. The class has no getters or other methods, so the values leave the
 * object only through code that reads fields directly.
 */
package com.gartabex.data.impl;

import com.gartabex.data.GetNewTPTNByLocaleIdValues;

/** Request body: allocate a new number in this locale for this device. */
public class GetNewTPTNByLocaleIdValuesImpl implements GetNewTPTNByLocaleIdValues {

    private final String localeId;
    private final String deviceId;
    private final String recaptchaToken;
    private final String pushToken;
    private final String platform;

    /**
     * No argument is checked; nulls are stored as given.
     */
    public GetNewTPTNByLocaleIdValuesImpl(String localeId, String deviceId, String recaptchaToken, String pushToken, String platform) {
        this.localeId = localeId;
        this.deviceId = deviceId;
        this.recaptchaToken = recaptchaToken;
        this.pushToken = pushToken;
        this.platform = platform;
    }
}
