/*
 * Reads and writes game data carried on a chat message stanza, as attributes of a child element
 * named game in the textplus:game namespace. Every getter looks that child up afresh and returns
 * null when it is absent, so reads need no setup call. The setGameData overloads build a new child
 * and append it with addChild. The nested Action enum turns the action attribute into a constant
 * and back into its lowercase wire text.
 */
package tigase.jaxmpp.core.client.xmpp.stanzas;

import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xml.Element;
import tigase.jaxmpp.core.client.xml.ElementFactory;
import tigase.jaxmpp.core.client.xml.XMLException;

public class GameMessage
  extends Message
{
  public static final String XMLNS = "textplus:game";
  public static final String XML_NAME = "game";
  public static final String GAME_ID = "gameID";
  public static final String ACTION = "action";
  public static final String SESSION_ID = "sessionID";
  public static final String IMAGE_URL = "imageURL";
  public static final String ENCRYPTION_KEY = "encryptionKey";
  public static final String RECEIVER_URL = "receiverImageURL";
  public static final String RECEIVER_ENCRYPTION_KEY = "receiverEncryptionKey";
  public static final String ASSET_TYPE = "mediaAssetType";
  public static final String MIME_TYPE = "mime-type";
  public static final String RECEIVER_ASSET_TYPE = "receiverMediaAssetType";
  public static final String RECEIVER_MIME_TYPE = "receivermime-type";
  
  public static final GameMessage create()
    throws JaxmppException
  {
    return createGameMessage();
  }
  
  /**
   * Same precondition as Message: the element must be named message, otherwise a RuntimeException
   * is thrown.
   */
  protected GameMessage(Element element)
    throws XMLException
  {
    super(element);
    if (!"message".equals(element.getName())) {
      throw new RuntimeException("Wrong element name: " + element.getName());
    }
  }
  
  /**
   * Returns the gameID attribute, or null when the message has no game child.
   */
  public String getId() throws XMLException
  {
    String id = null;
    Element game = getChildrenNS("game", "textplus:game");
    if (game != null) {
      id = game.getAttribute("gameID");
    }
    return id;
  }
  
  /**
   * getSessionId, getImageUrl and getEncryptionKey repeat this lookup with their own attribute
   * names.
   */
  public String getSessionId()
    throws XMLException
  {
    String id = null;
    Element game = getChildrenNS("game", "textplus:game");
    if (game != null) {
      id = game.getAttribute("sessionID");
    }
    return id;
  }
  
  public String getImageUrl()
    throws XMLException
  {
    String imageUrl = null;
    Element game = getChildrenNS("game", "textplus:game");
    if (game != null) {
      imageUrl = game.getAttribute("imageURL");
    }
    return imageUrl;
  }
  
  public String getEncryptionKey()
    throws XMLException
  {
    String encryptionKey = null;
    Element game = getChildrenNS("game", "textplus:game");
    if (game != null) {
      encryptionKey = game.getAttribute("encryptionKey");
    }
    return encryptionKey;
  }
  
  /**
   * Only an ACCEPT message yields the receiverImageURL attribute; for any other action, or none,
   * null is returned without reading it. getAction looks the game child up too, so it is fetched
   * twice.
   */
  public String getSenderUrl()
    throws XMLException
  {
    if (getAction() == Action.ACCEPT)
    {
      String url = null;
      Element game = getChildrenNS("game", "textplus:game");
      if (game != null) {
        url = game.getAttribute("receiverImageURL");
      }
      return url;
    }
    return null;
  }
  
  /**
   * Same ACCEPT gate as getSenderUrl, reading receiverEncryptionKey instead.
   */
  public String getSenderKey()
    throws XMLException
  {
    if (getAction() == Action.ACCEPT)
    {
      String key = null;
      Element game = getChildrenNS("game", "textplus:game");
      if (game != null) {
        key = game.getAttribute("receiverEncryptionKey");
      }
      return key;
    }
    return null;
  }
  
  /**
   * A missing or empty action attribute gives null without calling fromString; unknown text also
   * gives null, e.g. "Accept" maps to ACCEPT but "decline" to null.
   */
  public Action getAction()
    throws XMLException
  {
    Action action = null;
    Element game = getChildrenNS("game", "textplus:game");
    if (game != null)
    {
      String result = game.getAttribute("action");
      if ((result != null) && (result.length() > 0)) {
        action = Action.fromString(result);
      }
    }
    return action;
  }
  
  /**
   * An empty attribute becomes null, so callers get null for both a missing and a blank asset
   * type; the mime and receiver getters below do the same.
   */
  public String getAssetType()
    throws XMLException
  {
    String result = null;
    Element game = getChildrenNS("game", "textplus:game");
    if (game != null)
    {
      result = game.getAttribute("mediaAssetType");
      if ((result != null) && (result.length() <= 0)) {
        result = null;
      }
    }
    return result;
  }
  
  public String getMimeType()
    throws XMLException
  {
    String result = null;
    Element game = getChildrenNS("game", "textplus:game");
    if (game != null)
    {
      result = game.getAttribute("mime-type");
      if ((result != null) && (result.length() <= 0)) {
        result = null;
      }
    }
    return result;
  }
  
  /**
   * Reads receiverMediaAssetType; unlike getSenderUrl, no ACCEPT check is made.
   */
  public String getSenderAssetType()
    throws XMLException
  {
    String result = null;
    Element game = getChildrenNS("game", "textplus:game");
    if (game != null)
    {
      result = game.getAttribute("receiverMediaAssetType");
      if ((result != null) && (result.length() <= 0)) {
        result = null;
      }
    }
    return result;
  }
  
  public String getSenderMimeType()
    throws XMLException
  {
    String result = null;
    Element game = getChildrenNS("game", "textplus:game");
    if (game != null)
    {
      result = game.getAttribute("receivermime-type");
      if ((result != null) && (result.length() <= 0)) {
        result = null;
      }
    }
    return result;
  }
  
  /**
   * Appends a new game child with the action's wire text and four values; action must be non-null
   * because toString is called on it. No existing game child is removed first.
   */
  public void setGameData(Action action, String id, String sessionId, String imageUrl, String encryptionKey)
    throws XMLException
  {
    Element game = ElementFactory.create("game", "", "textplus:game");
    game.setAttribute("action", action.toString());
    game.setAttribute("gameID", id);
    game.setAttribute("sessionID", sessionId);
    game.setAttribute("imageURL", imageUrl);
    game.setAttribute("encryptionKey", encryptionKey);
    addChild(game);
  }
  
  /**
   * Also writes the receiver image URL and key, which getSenderUrl and getSenderKey return only
   * when the action is ACCEPT.
   */
  public void setGameData(Action action, String id, String sessionId, String imageUrl, String encryptionKey, String receiverUrl, String receiverKey)
    throws XMLException
  {
    Element game = ElementFactory.create("game", "", "textplus:game");
    game.setAttribute("action", action.toString());
    game.setAttribute("gameID", id);
    game.setAttribute("sessionID", sessionId);
    game.setAttribute("imageURL", imageUrl);
    game.setAttribute("encryptionKey", encryptionKey);
    game.setAttribute("receiverImageURL", receiverUrl);
    game.setAttribute("receiverEncryptionKey", receiverKey);
    addChild(game);
  }
  
  /**
   * Shortest form: writes no image, key, asset or mime attributes.
   */
  public void setGameData(Action action, String id, String sessionId)
    throws XMLException
  {
    Element game = ElementFactory.create("game", "", "textplus:game");
    game.setAttribute("action", action.toString());
    game.setAttribute("gameID", id);
    game.setAttribute("sessionID", sessionId);
    addChild(game);
  }
  
  /**
   * Each action maps to the lowercase text stored in the action attribute; toString gives that
   * text and fromString reverses it.
   */
  public static enum Action
  {
    NUDGE("nudge"),  INVITE("invite"),  ACCEPT("accept"),  COMPLETED("completed");
    
    private final String actionString;
    
    private Action(String value)
    {
      this.actionString = value;
    }
    
    public String toString()
    {
      return this.actionString;
    }
    
    /**
     * Scans values in declaration order and returns the first whose text matches ignoring case,
     * e.g. "INVITE" gives INVITE; null or unmatched text gives null.
     */
    public static Action fromString(String text)
    {
      if (text != null) {
        for (Action b : values()) {
          if (text.equalsIgnoreCase(b.actionString)) {
            return b;
          }
        }
      }
      return null;
    }
  }
}
