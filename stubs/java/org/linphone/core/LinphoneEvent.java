// Stand-in for the liblinphone LinphoneEvent type (listener parameter only; the stand-in engine never creates one).
package org.linphone.core;

public interface LinphoneEvent {
}
