// Stand-in for the jaxmpp session: a property map (user JID, password, resource, module state).
package tigase.jaxmpp.core.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionObject {
    public static final String USER_BARE_JID = "userBareJid";
    public static final String RESOURCE = "resource";
    public static final String PASSWORD = "password";

    private final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();

    public Object getProperty(String key) {
        return properties.get(key);
    }

    /** A null value removes the property. */
    public void setProperty(String key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public void setUserProperty(String key, Object value) {
        setProperty(key, value);
    }

    public BareJID getUserBareJid() {
        return (BareJID) getProperty(USER_BARE_JID);
    }
}
