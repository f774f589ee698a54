package com.gartabex.data;

import java.io.Serializable;

/** The verification state of one e-mail address or phone number of the user. */
public interface Verification extends Serializable {

    enum VerificationType {
        EMAIL, EMAIL_PRIMARY, PSTN
    }

    String getId();

    String getValue();

    VerificationType getVerificationType();

    boolean isVerified();
}
