/*
 * Serializable rate-plan record with public fields and a private constructor, so it can be filled
 * by reflection or by direct field access. Each getter returns its field unchanged. isTerminated
 * stays a raw int, and value is a boxed Double.
 */
package com.gartabex.billing.impl;

import com.gartabex.billing.RatePlan;

import java.io.Serializable;

public class RatePlanImpl implements RatePlan, Serializable {

	private static final long serialVersionUID = -1;

	public String carrierType;
	public String currencyType;
	public int isTerminated;
	public String label;
	public String npPartyType;
	public String origination;
	public String rateplanType;
	public String responseMessage;
	public String termPrefix;
	public String termination;
	/**
	 * Being boxed, value can be null when it is never filled, and getValue then returns null.
	 */
	public Double value;
	
	
	
	private RatePlanImpl(){}
	
	
	
	@Override
	public String getCarrierType() {
		return carrierType;
	}
	
	@Override
	public String getCurrencyType() {
		return currencyType;
	}

	@Override
	public int getIsTerminated() {
		return isTerminated;
	}
	
	@Override
	public String getLabel() {
		return label;
	}
	
	@Override
	public String getNpPartyType() {
		return npPartyType;
	}
	
	@Override
	public String getOrigination() {
		return origination;
	}
	
	@Override
	public String getRateplanType() {
		return rateplanType;
	}
	
	@Override
	public String getResponseMessage() {
		return responseMessage;
	}
	
	@Override
	public String getTermPrefix() {
		return termPrefix;
	}
	
	@Override
	public String getTermination() {
		return termination;
	}
	
	@Override
	public Double getValue() {
		return value;
	}
}
