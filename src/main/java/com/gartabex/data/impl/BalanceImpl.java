/*
 * Immutable balance record that keeps its type as strings from the server and matches them to the
 * BalanceType enum only when getBalanceType is called. The value and currency are read directly.
 * Dates are stored, but no method returns them.
 */
package com.gartabex.data.impl;

import com.gartabex.data.Balance;

public class BalanceImpl implements Balance {

    private final String creditType;
    private final String currencyType;
    private final String createdDate;
    private final String lastModifiedDate;
    private final double value;
    private final String balanceType;

    public BalanceImpl(String creditType, String currencyType, String createdDate, String lastModifiedDate, double value,
                       String balanceType) {
        this.creditType = creditType;
        this.currencyType = currencyType;
        this.createdDate = createdDate;
        this.lastModifiedDate = lastModifiedDate;
        this.value = value;
        this.balanceType = balanceType;
    }

    /** The type named by balanceType, or else by creditType; null when neither names one. */
    @Override
    public BalanceType getBalanceType() {
        // Matching ignores case, so "credit" gives CREDIT; a null string matches nothing.
        for (BalanceType type : BalanceType.values()) {
            if (type.name().equalsIgnoreCase(balanceType)) {
                return type;
            }
        }
        for (BalanceType type : BalanceType.values()) {
            if (type.name().equalsIgnoreCase(creditType)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public double getValue() {
        return value;
    }

    public String getCurrencyType() {
        return currencyType;
    }
}
