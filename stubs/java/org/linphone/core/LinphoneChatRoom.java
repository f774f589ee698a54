// Stand-in for the liblinphone LinphoneChatRoom type (listener parameter only; the stand-in engine never creates one).
package org.linphone.core;

public interface LinphoneChatRoom {
}
