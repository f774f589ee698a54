package com.gartabex.data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/** The logged-in account: its personas, matchables, verifications, entitlements and balances. */
public interface User extends Serializable {

    String getUserId();

    Persona getCurrentPersona();

    String getCountry();

    String getLocale();

    Date getDateOfBirth();

    String getCurrencyType();

    /** The credit balance. */
    double getBalance();

    double getBalanceForType(Balance.BalanceType balanceType);

    List<Matchable> getMatchables();

    List<Verification> getVerifications();

    List<Entitlement> getEntitlements();

    /** The entitlements that have not expired. */
    List<Entitlement> getValidEntitlements();

    /** True when a valid entitlement is held for this sku. */
    boolean hasProduct(String sku);

    List<String> getBlockedContactMethods();
}
