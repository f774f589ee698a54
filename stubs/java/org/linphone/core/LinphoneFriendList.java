// Stand-in for the liblinphone LinphoneFriendList type (listener parameter only; the stand-in engine never creates one).
package org.linphone.core;

public interface LinphoneFriendList {
}
