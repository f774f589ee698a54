package com.gartabex.data;

import java.io.Serializable;

/** An e-mail address, phone number or handle by which others can find the user. */
public interface Matchable extends Serializable {

    enum MatchableType {
        EMAIL, EMAIL_PRIMARY, PSTN, TPTN, USER_NAME
    }

    enum MatchableStatus {
        NEW, VERIFIED, DELETED
    }

    MatchableType getType();

    String getValue();

    MatchableStatus getStatus();
}
