// Stand-in for the liblinphone factory (legacy Java API): creates the stand-in engine and its objects.
package org.linphone.core;

public class LinphoneCoreFactory {
    private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();

    public static LinphoneCoreFactory instance() {
        return INSTANCE;
    }

    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String userConfig, String factoryConfig,
                                           Object userData, Object context) throws LinphoneCoreException {
        // Ignores config files and context; liblinphone loads settings from them.
        return new LinphoneCore(listener);
    }

    public LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException {
        return LinphoneAddress.parse(address);
    }

    public LinphoneAddress createLinphoneAddress(String username, String domain, String displayName) {
        return new LinphoneAddress(username, domain, displayName);
    }

    public LinphoneAuthInfo createAuthInfo(String username, String password, String realm, String domain) {
        // Password and realm are dropped.
        return new LinphoneAuthInfo(username, domain);
    }
}
