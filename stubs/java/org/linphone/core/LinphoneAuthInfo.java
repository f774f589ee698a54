// Stand-in for the liblinphone authentication info of an account.
package org.linphone.core;

public class LinphoneAuthInfo {
    private final String username;
    private final String password;
    private final String realm;
    private final String domain;

    LinphoneAuthInfo(String username, String password, String realm, String domain) {
        this.username = username;
        this.password = password;
        this.realm = realm;
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getRealm() {
        return realm;
    }

    public String getDomain() {
        return domain;
    }
}
