// Stand-in for the jaxmpp element factory.
package tigase.jaxmpp.core.client.xml;

public class ElementFactory {
    public static Element create(String name) throws XMLException {
        return create(name, null, null);
    }

    public static Element create(String name, String value, String xmlns) throws XMLException {
        if (name == null) {
            throw new XMLException("Element name is null");
        }
        return new Element(name, value, xmlns);
    }
}
