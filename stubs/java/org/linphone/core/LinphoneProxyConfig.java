// Stand-in for the liblinphone proxy (account) configuration.
package org.linphone.core;

public class LinphoneProxyConfig {
    private final String identity;
    private final String proxy;
    private final String route;
    private boolean registerEnabled;

    LinphoneProxyConfig(String identity, String proxy, String route, boolean registerEnabled) {
        this.identity = identity;
        this.proxy = proxy;
        this.route = route;
        this.registerEnabled = registerEnabled;
    }

    public String getIdentity() {
        return identity;
    }

    public String getProxy() {
        return proxy;
    }

    public String getRoute() {
        return route;
    }

    public void enableRegister(boolean enable) {
        registerEnabled = enable;
    }

    public boolean registerEnabled() {
        return registerEnabled;
    }
}
