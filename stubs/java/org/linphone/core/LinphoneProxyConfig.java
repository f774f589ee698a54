// Stand-in for the liblinphone proxy (account) configuration.
package org.linphone.core;

public class LinphoneProxyConfig {
    private boolean registerEnabled;

    LinphoneProxyConfig(boolean registerEnabled) {
        this.registerEnabled = registerEnabled;
    }

    public void enableRegister(boolean enable) {
        registerEnabled = enable;
    }
}
