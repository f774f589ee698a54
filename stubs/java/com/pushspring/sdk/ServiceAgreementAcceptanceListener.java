// Stand-in for the PushSpring SDK's terms-of-service acceptance callback.
package com.pushspring.sdk;

public interface ServiceAgreementAcceptanceListener {
    void onAcceptanceClick();
}
