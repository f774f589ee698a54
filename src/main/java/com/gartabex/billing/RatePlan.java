package com.gartabex.billing;

/** The rate of calls or texts to a destination. */
public interface RatePlan {

    String getCarrierType();

    String getCurrencyType();

    int getIsTerminated();

    String getLabel();

    String getNpPartyType();

    String getOrigination();

    String getRateplanType();

    String getResponseMessage();

    String getTermPrefix();

    String getTermination();

    Double getValue();
}
