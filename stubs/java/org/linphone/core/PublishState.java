// Stand-in for the liblinphone publish states (event callbacks only; no publishing happens).
package org.linphone.core;

public enum PublishState {
    None, Ok, Error
}
