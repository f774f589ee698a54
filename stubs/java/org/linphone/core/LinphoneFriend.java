// Stand-in for the liblinphone LinphoneFriend type (listener parameter only; the stand-in engine never creates one).
package org.linphone.core;

public interface LinphoneFriend {
}
