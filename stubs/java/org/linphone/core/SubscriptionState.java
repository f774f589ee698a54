// Stand-in for the liblinphone subscription states (event callbacks only; no subscriptions happen).
package org.linphone.core;

public enum SubscriptionState {
    None, Active, Terminated
}
