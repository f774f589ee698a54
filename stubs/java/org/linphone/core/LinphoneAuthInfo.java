// Stand-in for the liblinphone authentication info of an account.
package org.linphone.core;

public class LinphoneAuthInfo {
    private final String username;
    private final String domain;

    LinphoneAuthInfo(String username, String domain) {
        this.username = username;
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }
}
