// Stand-in for the jaxmpp XML element: a tree of name, attributes (xmlns is one of them), text value and children.
package tigase.jaxmpp.core.client.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tigase.jaxmpp.core.client.xmpp.utils.EscapeUtils;

/**
 * jaxmpp declares Element as an interface that ElementFactory and the stanza wrappers implement;
 * this stub makes it a concrete class, so the stanza stubs extend it instead of wrapping an
 * instance.
 */
public class Element {
    private final String name;
    private final Map<String, String> attributes;
    private final List<Element> children;
    private String value;

    Element(String name, String value, String xmlns) {
        this.name = name;
        this.value = value;
        this.attributes = new LinkedHashMap<String, String>();
        this.children = new ArrayList<Element>();
        if (xmlns != null) {
            attributes.put("xmlns", xmlns);
        }
    }

    /** Wraps the given element: both share the same attributes and children. */
    protected Element(Element element) {
        this.name = element.name;
        // Only the value is copied, so setValue on a wrapper and on the element it was built from
        // no longer affect each other, unlike jaxmpp's ElementWrapper, which passes every call
        // through to the one element it wraps.
        this.value = element.value;
        this.attributes = element.attributes;
        this.children = element.children;
    }

    public String getName() throws XMLException {
        return name;
    }

    public String getXMLNS() throws XMLException {
        return attributes.get("xmlns");
    }

    public String getValue() throws XMLException {
        return value;
    }

    public void setValue(String value) throws XMLException {
        this.value = value;
    }

    public String getAttribute(String key) throws XMLException {
        return attributes.get(key);
    }

    /** A null value removes the attribute. */
    public void setAttribute(String key, String value) throws XMLException {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    public List<Element> getChildren() throws XMLException {
        synchronized (children) {
            return new ArrayList<Element>(children);
        }
    }

    public List<Element> getChildren(String name) throws XMLException {
        List<Element> result = new ArrayList<Element>();
        for (Element child : getChildren()) {
            if (child.name.equals(name)) {
                result.add(child);
            }
        }
        return result;
    }

    public List<Element> getChildrenNS(String xmlns) throws XMLException {
        List<Element> result = new ArrayList<Element>();
        for (Element child : getChildren()) {
            if (xmlns.equals(child.getXMLNS())) {
                result.add(child);
            }
        }
        return result;
    }

    /** The first child with this name and namespace, or null. */
    public Element getChildrenNS(String name, String xmlns) throws XMLException {
        for (Element child : getChildrenNS(xmlns)) {
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }

    public Element getFirstChild() throws XMLException {
        List<Element> all = getChildren();
        return all.isEmpty() ? null : all.get(0);
    }

    public Element getFirstChild(String name) throws XMLException {
        List<Element> named = getChildren(name);
        return named.isEmpty() ? null : named.get(0);
    }

    public Element addChild(Element child) throws XMLException {
        synchronized (children) {
            children.add(child);
        }
        return child;
    }

    public void removeChild(Element child) throws XMLException {
        synchronized (children) {
            children.remove(child);
        }
    }

    public String getChildElementValue(String name) throws XMLException {
        Element child = getFirstChild(name);
        return child == null ? null : child.value;
    }

    /** A null value removes the child. */
    public void setChildElementValue(String name, String value) throws XMLException {
        Element child = getFirstChild(name);
        if (value == null) {
            if (child != null) {
                removeChild(child);
            }
        } else if (child == null) {
            addChild(new Element(name, value, null));
        } else {
            child.value = value;
        }
    }

    /** The element as XML on one line (line breaks in text become character references). */
    public String getAsString() throws XMLException {
        StringBuilder sb = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            sb.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
        }
        List<Element> all = getChildren();
        if (all.isEmpty() && (value == null || value.isEmpty())) {
            return sb.append("/>").toString();
        }
        sb.append('>');
        if (value != null) {
            sb.append(escape(value));
        }
        for (Element child : all) {
            sb.append(child.getAsString());
        }
        return sb.append("</").append(name).append('>').toString();
    }

    private static String escape(String text) {
        return EscapeUtils.escape(text).replace("\n", "&#10;").replace("\r", "&#13;");
    }
}
