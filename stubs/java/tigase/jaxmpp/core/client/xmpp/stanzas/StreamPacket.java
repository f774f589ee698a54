// Stand-in for the jaxmpp stream packet: any top-level element read from the stream.
package tigase.jaxmpp.core.client.xmpp.stanzas;

import tigase.jaxmpp.core.client.xml.Element;

public abstract class StreamPacket extends Element {
    protected StreamPacket(Element element) {
        super(element);
    }
}
