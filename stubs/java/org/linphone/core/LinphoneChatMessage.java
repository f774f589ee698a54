// Stand-in for the liblinphone chat message (listener parameter; the stand-in engine has no SIP chat).
package org.linphone.core;

public interface LinphoneChatMessage {
    String getAppData();

    String getText();
}
