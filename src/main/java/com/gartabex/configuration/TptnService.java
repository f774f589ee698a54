/*
 * Declares a destroyable Tptn service: listener registration, fetching locales for a user country,
 * requesting a new Tptn for a locale id with a recaptcha token, and reclaiming a Tptn for a
 * persona.
 */
package com.gartabex.configuration;

import com.gartabex.data.Persona;
import com.gartabex.data.Tptn;
import com.gartabex.npi.Destroyable;

public interface TptnService extends Destroyable {

    void registerTptnServiceListener(TptnServiceListener listener);

    void unregisterTptnServiceListener(TptnServiceListener listener);

    void fetchLocales(String userCountry);

    void getNewTPTNByLocaleId(String localeId, String recaptchaToken);

    boolean reclaimTptn(Persona persona, Tptn tptn);
}
