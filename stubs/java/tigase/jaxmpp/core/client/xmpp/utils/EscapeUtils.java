// Stand-in for the jaxmpp XML escaping helper.
package tigase.jaxmpp.core.client.xmpp.utils;

public class EscapeUtils {
    private static final String[][] ENTITIES = {{"&", "&amp;"}, {"<", "&lt;"}, {">", "&gt;"}, {"\"", "&quot;"}, {"'", "&apos;"}};

    public static String escape(String text) {
        if (text == null) {
            return null;
        }
        for (String[] entity : ENTITIES) {
            text = text.replace(entity[0], entity[1]);
        }
        return text;
    }

    public static String unescape(String text) {
        if (text == null) {
            return null;
        }
        for (int i = ENTITIES.length - 1; i >= 0; i--) {
            text = text.replace(ENTITIES[i][1], ENTITIES[i][0]);
        }
        return text;
    }
}
