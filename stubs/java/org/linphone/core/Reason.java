// Stand-in for the liblinphone call end reasons.
package org.linphone.core;

public enum Reason {
    None, Declined, NotFound, Busy, IOError
}
