package com.gartabex.data;

import java.io.Serializable;

/** One balance of the user, of one type. */
public interface Balance extends Serializable {

    enum BalanceType {
        CREDIT, NUM_NPTN_CHANGED
    }

    BalanceType getBalanceType();

    double getValue();
}
