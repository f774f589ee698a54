// Stand-in for the jaxmpp stanza id generator.
package tigase.jaxmpp.core.client;

import java.util.UUID;

public class UIDGenerator {
    public static String next() {
        return UUID.randomUUID().toString();
    }
}
