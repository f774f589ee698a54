/*
 * Wraps an XMPP message stanza element, giving typed access to its body, subject and thread child
 * texts, to a media child in the textplus:media namespace, and to an addresses child in the
 * extended-addressing namespace that lists recipient JIDs. Every accessor works directly on the
 * underlying element, so setters and getters pair up by child name and need no call order.
 */
package tigase.jaxmpp.core.client.xmpp.stanzas;

import java.util.ArrayList;

import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xml.Element;
import tigase.jaxmpp.core.client.xml.ElementFactory;
import tigase.jaxmpp.core.client.xml.XMLException;
import tigase.jaxmpp.core.client.xmpp.utils.EscapeUtils;

public class Message
  extends Stanza
{
  public static Message create()
    throws JaxmppException
  {
    return createMessage();
  }
  
  /**
   * Rejects any element not named message with a RuntimeException, after the Stanza constructor
   * has run.
   */
  protected Message(Element element)
    throws XMLException
  {
    super(element);
    if (!"message".equals(element.getName())) {
      throw new RuntimeException("Wrong element name: " + element.getName());
    }
  }
  
  /**
   * The stored text is unescaped with EscapeUtils on the way out; setBody passes its text on
   * without this step.
   */
  public String getBody()
    throws XMLException
  {
    return EscapeUtils.unescape(getChildElementValue("body"));
  }
  
  public String getSubject()
    throws XMLException
  {
    return getChildElementValue("subject");
  }
  
  public String getThread()
    throws XMLException
  {
    return getChildElementValue("thread");
  }
  
  /**
   * Passes StanzaType.normal to Stanza.getType as the fallback type.
   */
  public StanzaType getType()
    throws XMLException
  {
    return super.getType(StanzaType.normal);
  }
  
  public void setBody(String body)
    throws XMLException
  {
    setChildElementValue("body", body);
  }
  
  public void setSubject(String subject)
    throws XMLException
  {
    setChildElementValue("subject", subject);
  }
  
  public void setThread(String thread)
    throws XMLException
  {
    setChildElementValue("thread", thread);
  }
  
  /**
   * Appends a media child whose mediaKey attribute takes the Key argument and smsAsset the
   * smsAssetUrl; no existing media child is removed first.
   */
  public void setMedia(String url, String smsAssetUrl, String mimeType, String assetType, String Key)
    throws XMLException
  {
    Element mediaElement = ElementFactory.create("media", "", "textplus:media");
    mediaElement.setAttribute("href", url);
    mediaElement.setAttribute("mime-type", mimeType);
    mediaElement.setAttribute("mediaAssetType", assetType);
    mediaElement.setAttribute("mediaKey", Key);
    mediaElement.setAttribute("smsAsset", smsAssetUrl);
    addChild(mediaElement);
  }
  
  /**
   * Returns the media child from getFirstChild, or null; an XMLException is printed and also
   * yields null.
   */
  public Element getMedia()
  {
    Element medialElement = null;
    try
    {
      medialElement = getFirstChild("media");
    }
    catch (XMLException e)
    {
      e.printStackTrace();
    }
    return medialElement;
  }
  
  /**
   * Builds one address child of type to per JID; an empty list still appends an addresses element
   * with no children.
   */
  public void setAddresses(ArrayList<String> verifiedUsers)
    throws XMLException
  {
    Element mToElement = ElementFactory.create("addresses", "", "http://jabber.org/protocol/address");
    for (String id : verifiedUsers)
    {
      Element mAddressElement = ElementFactory.create("address");
      mAddressElement.setAttribute("type", "to");
      mAddressElement.setAttribute("jid", id);
      mToElement.addChild(mAddressElement);
    }
    addChild(mToElement);
  }
  
  /**
   * Collects the jid attribute of every child of the addresses element, whatever its type; no such
   * element or an XMLException gives an empty list, never null.
   */
  public ArrayList<String> getAddresses()
  {
    ArrayList<String> addresseList = new ArrayList();
    try
    {
      Element addressmToElement = getFirstChild("addresses");
      if ((addressmToElement != null) && (addressmToElement.getChildren().size() > 0)) {
        for (Element to : addressmToElement.getChildren()) {
          addresseList.add(to.getAttribute("jid"));
        }
      }
    }
    catch (XMLException e)
    {
      e.printStackTrace();
    }
    return addresseList;
  }
}
