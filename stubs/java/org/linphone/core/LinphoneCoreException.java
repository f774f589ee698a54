// Stand-in for the liblinphone (legacy Java API) exception; the engine is not served.
package org.linphone.core;

public class LinphoneCoreException extends Exception {
    public LinphoneCoreException(String message) {
        super(message);
    }
}
