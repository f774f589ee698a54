/*
 * Declares callbacks for Tptn allocation, locale fetching and new-Tptn requests. The last two each
 * have success, failure and finish calls, locale success delivers a map of string lists plus a map
 * of locale ids, and a recaptcha URL has its own call.
 */
package com.gartabex.configuration;

import java.util.HashMap;
import java.util.List;

public interface TptnServiceListener {

    void onTptnAllocationSucceeded(String tptn, String persona);

    void onTptnAllocationFailed(String reason, int statusCode);

    void onFetchAvailableLocaleSuccess(HashMap<String, List<String>> locales, HashMap<String, String> localeIds);

    void onFetchAvailableLocaleFailure(Object error);

    void onFetchAvailableLocaleFinish();

    void onRecaptchaValidationRequired(String url);

    void onGetNewTptnByLocaleSuccess(String tptn);

    void onGetNewTptnByLocaleFailure(Object error);

    void onGetNewTptnByLocaleIdFinish();
}
