// Stand-in for the liblinphone LinphoneContent type (listener parameter only; the stand-in engine never creates one).
package org.linphone.core;

public interface LinphoneContent {
}
