package com.gartabex.android.xmpp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.gartabex.analytics.NPAnalyticsWrapper;
import com.gartabex.android.ListenerRunnable;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.contacts.ContactsListener;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.GameMessage;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.Persona;
import com.gartabex.data.impl.ConversationImpl;
import com.gartabex.messaging.MessageListener;
import com.gartabex.messaging.MessageWrapper;
import com.gartabex.network.UrlHelper;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.Pair;
import com.gartabex.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import tigase.jaxmpp.core.client.AsyncCallback;
import tigase.jaxmpp.core.client.BareJID;
import tigase.jaxmpp.core.client.Connector;
import tigase.jaxmpp.core.client.JID;
import tigase.jaxmpp.core.client.JaxmppCore;
import tigase.jaxmpp.core.client.SessionObject;
import tigase.jaxmpp.core.client.UIDGenerator;
import tigase.jaxmpp.core.client.XMPPException;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xml.Element;
import tigase.jaxmpp.core.client.xml.ElementFactory;
import tigase.jaxmpp.core.client.xml.XMLException;
import tigase.jaxmpp.core.client.xmpp.modules.PingModule;
import tigase.jaxmpp.core.client.xmpp.modules.auth.AuthModule;
import tigase.jaxmpp.core.client.xmpp.modules.auth.SaslModule;
import tigase.jaxmpp.core.client.xmpp.modules.chat.Chat;
import tigase.jaxmpp.core.client.xmpp.modules.chat.MessageCarbonsModule;
import tigase.jaxmpp.core.client.xmpp.modules.chat.MessageModule;
import tigase.jaxmpp.core.client.xmpp.modules.chat.xep0085.ChatState;
import tigase.jaxmpp.core.client.xmpp.modules.chat.xep0085.ChatStateExtension;
import tigase.jaxmpp.core.client.xmpp.modules.game.GameModule;
import tigase.jaxmpp.core.client.xmpp.modules.presence.PresenceModule;
import tigase.jaxmpp.core.client.xmpp.modules.presence.PresenceStore;
import tigase.jaxmpp.core.client.xmpp.modules.roster.DefaultRosterStore;
import tigase.jaxmpp.core.client.xmpp.modules.roster.RosterItem;
import tigase.jaxmpp.core.client.xmpp.modules.roster.RosterModule;
import tigase.jaxmpp.core.client.xmpp.modules.roster.RosterStore;
import tigase.jaxmpp.core.client.xmpp.modules.streammng.StreamManagementModule;
import tigase.jaxmpp.core.client.xmpp.stanzas.Presence;
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza;
import tigase.jaxmpp.core.client.xmpp.stanzas.StanzaType;
import tigase.jaxmpp.core.client.xmpp.stanzas.StreamPacket;
import tigase.jaxmpp.core.client.xmpp.utils.EscapeUtils;
import tigase.jaxmpp.core.xmpp.modules.deliveryreceipt.MessageDeliveryReceiptsExtension;
import tigase.jaxmpp.j2se.ConnectionConfiguration;
import tigase.jaxmpp.j2se.J2SEPresenceStore;
import tigase.jaxmpp.j2se.Jaxmpp;

public class XmppWrapper implements MessageWrapper, StorageWrapper.StorageListener, Destroyable {
    private static final String TAG = XmppWrapper.class.getSimpleName();

    /**
     * Seconds between login and the delayed onConnected broadcast to message listeners when stream
     * management is available. It is multiplied by 1000 when posted, so 5.0f becomes a 5000 ms
     * delay on the main-thread handler.
     */
    private static final float DELAYED_ON_CONNECT_TIMEOUT = 5.0f;
    private static final boolean ENABLE_ACKS = true;
    /**
     * Seconds, used in two places: the longest time disconnect waits for outstanding acks to empty
     * messageReceiptMap (5000 ms), and the debounce delay for roster syncs after login and after
     * contact or favourite changes.
     */
    private static final float DELAYED_DISCONNECT_TIMEOUT = 5.0f;
    /**
     * When true, every roster item added with a non-empty local part and domain gets any missing
     * presence subscription direction granted or requested, so presence flows both ways.
     */
    private static final boolean FORCE_PRESENCE_SUBSCRIPTION = true;

    /**
     * Base reconnect delay in seconds. reconnectTime starts at 3 * 1000 = 3000 ms, and
     * getReconnectDelay doubles it on every third attempt up to the configured maximum.
     */
    private final int DEFAULT_RETRY_STEP = 3;

    /**
     * The live client. reInitializeXmpp replaces it with a new instance, so code should read this
     * field each time it needs the client rather than keep an older reference.
     */
    private Jaxmpp jaxmpp;
    /**
     * Bare JID of the account. connect and both authentication handlers set it. It filters out
     * self-sent one-to-one messages, gives the ping target's domain and is reused by scheduled
     * reconnects; while it is null, triggerReconnectIfNeeded schedules nothing and reports
     * onDisconnected instead.
     */
    private String jidToConnect;
    private List<XmppWrapper.MessageWrapperListener> listeners;
    // mapping between sent message's id and a pair of message and corresponding conversation
    private HashMap<String, Pair<Message, Conversation>> messageReceiptMap;
    /**
     * Single monitor listener for connection progress and pong times. addNetworkListener replaces
     * any previous one rather than keeping a list.
     */
    private XmppWrapper.XmppMonitorListener xmppListener;
    /**
     * Monitor object that removeMessageFromReceiptMap notifies once the receipt map becomes empty,
     * and that disconnect waits on for at most 5000 ms.
     */
    private final Object messageReceiptMapEmptyLock = new Object();
    private UrlHelper urlHelper;
    private final NPAnalyticsWrapper npAnalyticsWrapper;
    private final StorageWrapper storageWrapper;
    private boolean disconnectRequested = false;
    /**
     * Passed to the client as the login password and captured by each scheduled reconnect.
     * onServiceTicketChanged replaces it and may schedule a reconnect with the new value.
     */
    private String serviceTicket = "";
    /**
     * Timer that runs the pending reconnect. triggerReconnectIfNeeded cancels the old timer and
     * creates a fresh one for each attempt; resetReconnectData cancels and purges it and sets it
     * to null.
     */
    private Timer reconnectTimer;
    /**
     * Pending reconnect task. While it is non-null an attempt is already scheduled, and
     * triggerReconnectIfNeeded returns without doing anything, so several triggers never stack
     * several attempts.
     */
    private TimerTask reconnectTask;
    /**
     * Posts work to the UI thread. Incoming message and carbon callbacks reach the message
     * listeners through it, while other events call the listeners on the client's own threads.
     */
    private final ListenerRunnable listenerRunnable;
    /**
     * Monitor notified by the logged-out handler at the end of every logout, for any thread
     * waiting on it.
     */
    private final Object lock = new Object();
    /**
     * Resource part of the full JID, taken from Settings.Secure.ANDROID_ID, so each device logs in
     * with its own resource; when it is null no resource property is set.
     */
    private String jidResource;
    /**
     * Attempts counted since the last reset. getReconnectDelay increments it on each call and
     * doubles reconnectTime whenever the count is a multiple of three.
     */
    private int reconnectAttempt = 0;
    /**
     * Current reconnect delay in milliseconds. It grows through getReconnectDelay and goes back to
     * 3000 in resetTimingForReconnect.
     */
    private long reconnectTime;
    private TimerTask pingTask;
    private Timer pingTimer;
    /**
     * Guards every check and update of reconnectTask, both in triggerReconnectIfNeeded and in the
     * reconnect TimerTask itself, which clears the field under this lock before it connects.
     */
    private final Object reconnectLock = new Object();
    /**
     * Last chat state that setChatState could not send, stored with its target JID and
     * conversation id.
     */
    private FailedChatState failedChatState = null;
    /**
     * Millisecond time at which connect started a login. sendConnectionAnalytic measures the total
     * login time from it and then resets it to -1.
     */
    private long connectionTimeStamp = -1;
    /**
     * A single worker thread, so roster reconciliation, chat-state sends, receipt writes and the
     * destroy disconnect run one at a time in the order they were submitted.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * connect reads this flag to skip a login while it is set; the logged-in and logged-out
     * handlers clear it.
     */
    private AtomicBoolean isConnecting;
    /**
     * Set through isForeground(boolean). Scheduled reconnects, reInitializeXmpp,
     * resetReconnectTimer, the ping-failure reconnect and the logout recovery act only while it is
     * true.
     */
    private AtomicBoolean isForeground;
    /**
     * Whether the server accepted the carbons enable request sent at login. disconnect sends a
     * disable request first only while it is true, and every outcome of that request clears it.
     */
    private AtomicBoolean carbonsEnabled;
    /**
     * Handler on the main looper that runs the delayed onConnected broadcast and the debounced
     * roster syncs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created once and kept when reInitializeXmpp runs, so the start time that connect sets always
     * reaches the handler registered on the current client, and sendConnectionAnalytic can read
     * the connector time from it.
     */
    private Connector.ConnectedHandler jaxmppConnectorConnectedHandler = null;
    /**
     * Mirrors the session's stream-management ack flag. When it is true, sends wait for the stream
     * report before onMessageSent is called, and a logout reports every pending message as failed.
     */
    private boolean isAckEnabled = false;
    /**
     * Network availability flag set by setNetworkConnected; the reconnect paths only log it.
     */
    private AtomicBoolean isNetworkConnected = new AtomicBoolean(true);
    /**
     * Source of the contacts, messaging, analytics and remote configuration services, set through
     * setGartaBexAPI.
     */
    private GartaBexAPI gartaBexAPI;
    /**
     * Kept as a single instance so syncRosterAfter can remove a pending post of it before posting
     * it again; a new Runnable each time would not be found by removeCallbacks.
     */
    private final Runnable syncRoster = new Runnable() {
        @Override
        public void run() {
            syncRoster();
        }
    };
    /**
     * Pending onConnected broadcast to the message listeners. It is created at login, posted with
     * a delay, and may be posted again at once by the stream-management-failed handler. Its run
     * sets the field to null, so whichever post runs first notifies and the other does nothing.
     */
    private Runnable delayedOnConnect = null;
    /**
     * Set when sendMessage catches a JaxmppException and cleared by its next successful send.
     * While it is set, triggerReconnectIfNeeded closes and rebuilds the client even when the
     * client reports being connected.
     */
    private boolean failedToSendMessage = false;
    /**
     * Shared ping callback: a pong forwards the round-trip time to the monitor listener, while
     * errors and timeouts are only logged and start no reconnect.
     */
    private PingModule.PingAsyncCallback pingAsyncCallback = new PingModule.PingAsyncCallback() {
        @Override
        protected void onPong(long time) {
            Logger.debug(TAG, "onPong time to pong " + time);
            xmppListener.onPong(time);
        }

        @Override
        public void onError(Stanza stanza, XMPPException.ErrorCondition errorCondition) throws
                JaxmppException {
            Logger.debug(TAG, "onError stanza" + stanza.getAsString() + " errorCondition " +
                    errorCondition.toString());
        }

        @Override
        public void onTimeout() throws JaxmppException {
            Logger.debug(TAG, "onTimeout ");
        }
    };

	/**
	 * False after each login until syncRoster runs. While it is false, every roster item added or
	 * removed event moves the pending sync to one second from now.
	 */
	private boolean rosterPopulated;

    @Override
    public void getConversation(UUID id, List<ContactMethod> contactMethods) {
    }

    /**
     * Carries the received stanza into a Runnable posted to the UI thread; subclasses read it
     * through the messageRunnable field.
     */
    private abstract class MessageRunnable implements Runnable {
        protected tigase.jaxmpp.core.client.xmpp.stanzas.Message messageRunnable;

        public MessageRunnable(tigase.jaxmpp.core.client.xmpp.stanzas.Message message) {
            this.messageRunnable = message;
        }

        public tigase.jaxmpp.core.client.xmpp.stanzas.Message getMessage() {
            return messageRunnable;
        }
    }

    /**
     * Keeps the API object and subscribes to its contacts and message services, so contact,
     * favourite and new-conversation events resync the roster. Every other callback in both
     * listeners is empty or only logs.
     */
    public void setGartaBexAPI(GartaBexAPI gartaBexAPI) {
        this.gartaBexAPI = gartaBexAPI;

        this.gartaBexAPI.getContactsService().registerContactsListener(new ContactsListener() {
            @Override
            public void onContactsLoaded(List<Contact> contacts) {
            }

            @Override
            public void onPersonasLoaded(List<Persona> personas) {
            }

            @Override
            public void onFavoritesContactsLoaded(List<ContactMethod> favoriteContactMethods) {
            }

            @Override
            public void onFrequentPeopleLoaded(List<ContactMethod> frequentPeople) {
            }

            @Override
            public void onFavoritesUpdated() {
                // Favourite changes resync after DELAYED_DISCONNECT_TIMEOUT, 5000 ms; a further
                // change within that time replaces the pending sync instead of adding another.
                syncRosterAfter(DELAYED_DISCONNECT_TIMEOUT);
            }

            @Override
            public void onContactUpdated(Contact contact) {
            }

            @Override
            public void onContactMethodUpdated(ContactMethod contactMethod) {
            }

            @Override
            public void onContactsUpdated(List<Contact> contacts) {
                // Bulk contact updates use the same 5000 ms debounce, so a burst of updates ends
                // in a single roster sync.
                syncRosterAfter(DELAYED_DISCONNECT_TIMEOUT);
            }

            @Override
            public void onContactsMatchCompleted() {
            }

            @Override
            public void onContactMatchCompleted(Contact contact) {
            }

            @Override
            public void onSearchFinished(Persona persona, ContactMethod number) {

            }
        });
        this.gartaBexAPI.getMessageService().addListener(new MessageListener() {


            @Override
            public void onSendMessageSuccess(Conversation conversation, Message message, HashMap<String, String> analytics) {
            }

            @Override
            public void onSendMessageFailed(Conversation conversation, Message message, int errorCode) {
            }

            @Override
            public void onSendMessagePolicyViolation(Conversation conversation, Message message, int errorCode, String errorMessage, String entitlementMissingCode) {
            }

            @Override
            public void onConversationAdded(Conversation conversation) {
                // A new conversation resyncs sooner, after 1000 ms, and also replaces any sync
                // that is already pending.
                syncRosterAfter(1.0f);
            }

            @Override
            public void onConversationOpened(Conversation conversation) {
            }

            @Override
            public void onMessagesFetched(Conversation conversation, List<Message> messages, int count) {
            }

            @Override
            public void onConversationUpdated(Conversation conversation) {
            }

            @Override
            public void onConversationTopicChanged(Conversation conversation, String topic) {
            }

            @Override
            public void onConversationsDeletedResult(List<String> successfulConversationIds, List<String> unsuccessfulConversationIds) {

            }

            @Override
            public void onConversationTypeChanged(Conversation conversation, int type) {
            }

            @Override
            public void onConversationsListUpdated() {
            }

            @Override
            public void onMembersAdded(Conversation conversation) {
            }

            @Override
            public void onMembersRemoved(Conversation conversation) {
            }

            @Override
            public void onUserMessageBlocked(Conversation conversation, Message message) {
                Logger.debug(TAG, "onUserMessageBlocked");
            }

            @Override
            public void onPersonaHasLeftConversation(Conversation conversation, com.gartabex.data.Persona persona) {

            }

            @Override
            public void onTypingChanged(Conversation conversation, ContactMethod contactMethod, boolean isTyping) {
            }

            @Override
            public void onNeedsTptn() {
            }

            @Override
            public void onTptnSuccessfullyAllocated() {
            }

            @Override
            public void onTptnFailed(int status) {
            }

            @Override
            public void onSendGroupMessageNptnAllocationPolicyViolation(Conversation conversation, String message, Conversation previousConversation, String topic, String mediaPath, List<String> failedNptnJidList, int status, String statusMessage) {
            }

            @Override
            public void onMessageUpdated(Conversation conversation, Message message) {

            }

            @Override
            public void onMessageReceived(Conversation conversation, Message message) {

            }

            @Override
            public void onSendGroupMessagePolicyViolation(Conversation conversation, Message message, int statusCode, List<String> phoneNumber, String errorText) {

            }
        });
    }

    @Override
    public void addNetworkListener(XmppWrapper.XmppMonitorListener listener) {
        // Replaces any monitor listener set earlier rather than adding a second one.
        this.xmppListener = listener;
    }

    @Override
    public void removeNetworkListener(XmppWrapper.XmppMonitorListener listener) {
        // The field is cleared only when the given listener is the one currently set; any other
        // listener leaves it unchanged.
        if (listener.equals(xmppListener)) {
            this.xmppListener = null;
        }
    }

    @Override
    public void addListener(XmppWrapper.MessageWrapperListener listener) {
        // Duplicates are ignored, so a listener added twice is notified once per event and a
        // single removeListener call removes it.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public void removeListener(XmppWrapper.MessageWrapperListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Builds the client, points it at the URL helper's XMPP domain and port, and registers the
     * message, carbons, presence, roster and game modules with their stores and extensions. It
     * then attaches this wrapper's event handlers. reInitializeXmpp repeats the same configuration
     * for rebuilt clients, so a change to the setup has to be made in both places.
     */
    public XmppWrapper(final Context context, final StorageWrapper storageWrapper, NPAnalyticsWrapper analyticsWrapper, UrlHelper urlHelper, ListenerRunnable listenerRunnable) {
        jaxmpp = new AndroidJaxmpp();
        jaxmpp.getConnectionConfiguration().setServer(urlHelper.getXmppServerDomain());
        jaxmpp.getConnectionConfiguration().setPort(urlHelper.getXmppPort());
        Logger.debug(TAG, "urlHelper.getXmppServerDomain() " + urlHelper.getXmppServerDomain());

        // A domain beginning with ws is used as a websocket address: it becomes the BOSH service
        // value as domain, colon and port, so domain D with port P gives D:P. Any other domain is
        // treated as a plain socket server and port.
        if (urlHelper.getXmppServerDomain().startsWith("ws")) {
            jaxmpp.getConnectionConfiguration().setBoshService(urlHelper.getXmppServerDomain() + ":" + urlHelper.getXmppPort());
            jaxmpp.getConnectionConfiguration().setConnectionType(ConnectionConfiguration.ConnectionType.websocket);
        } else {
            jaxmpp.getConnectionConfiguration().setServer(urlHelper.getXmppServerDomain());
            jaxmpp.getConnectionConfiguration().setPort(urlHelper.getXmppPort());
            jaxmpp.getConnectionConfiguration().setConnectionType(ConnectionConfiguration.ConnectionType.socket);
        }
        jaxmpp.getSessionObject().setProperty("BOSH#SEE_OTHER_HOST_KEY", false);
        this.listeners = new ArrayList<XmppWrapper.MessageWrapperListener>();
        // put, remove, size, clear and values are synchronized on the map itself. values returns a
        // new list, so the logout handler can iterate over it while other threads add or remove
        // entries.
        this.messageReceiptMap = new HashMap<String, Pair<Message, Conversation>>() {
            @Override
            public synchronized Pair<Message, Conversation> put(String key, Pair<Message, Conversation> value) {
                return super.put(key, value);
            }

            @Override
            public synchronized Pair<Message, Conversation> remove(Object key) {
                return super.remove(key);
            }

            @Override
            public synchronized int size() {
                return super.size();
            }

            @Override
            public synchronized void clear() {
                super.clear();
            }

            @Override
            public synchronized Collection<Pair<Message, Conversation>> values() {
                return new ArrayList<Pair<Message, Conversation>>(super.values());
            }
        };
        this.reconnectTimer = new Timer();
        this.urlHelper = urlHelper;
        this.npAnalyticsWrapper = analyticsWrapper;
        this.storageWrapper = storageWrapper;
        this.listenerRunnable = listenerRunnable;
        // ANDROID_ID gives a per-device string that is used as the XMPP resource in connect.
        this.jidResource = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The first reconnect delay is 3 * 1000 = 3000 ms.
        this.reconnectTime = DEFAULT_RETRY_STEP * 1000;
        this.isConnecting = new AtomicBoolean(false);
        this.isForeground = new AtomicBoolean(true);
        this.carbonsEnabled = new AtomicBoolean(false);
        // Session keep-alive delay of 45000 ms, that is 45 seconds.
        jaxmpp.getContext().getSessionObject().setProperty("KEEP_ALIVE_DELAY_KEY", 45000);
        Logger.debug(TAG, "context " + jaxmpp.getContext());


        final MessageModule messageModule = new MessageModule();
        jaxmpp.getModulesManager().register(messageModule);
        // The carbons module is registered in its own try, so a failure here is logged and the
        // remaining modules are still registered.
        try {
            final MessageCarbonsModule messageCarbonsModule = new MessageCarbonsModule();
            jaxmpp.getModulesManager().register(messageCarbonsModule);
        } catch (JaxmppException ex) {
            Logger.error(TAG, ex);
        }

        // The presence and roster stores are attached to the session object. isOnline, disconnect
        // and syncRoster later read them back from the session through
        // PresenceModule.getPresenceStore and RosterModule.getRosterStore.
        PresenceModule.setPresenceStore(jaxmpp.getSessionObject(),
                new J2SEPresenceStore());
        final PresenceModule presenceModule = new PresenceModule();
        jaxmpp.getModulesManager().register(presenceModule);
        final RosterModule rosterModule = new RosterModule();
        RosterModule.setRosterStore(jaxmpp.getSessionObject(),
                new DefaultRosterStore());
        jaxmpp.getModulesManager().register(rosterModule);

        // Chat states travel on message stanzas, so the extension is added to the message module's
        // chain and enabled at once; the login and logout handlers enable it again each time.
        final ChatStateExtension chatStateExtension = new ChatStateExtension(messageModule.getChatManager());
        messageModule.addExtension(chatStateExtension);
        chatStateExtension.setDisabled(false);

        // The send methods call this extension's beforeSend themselves to prepare each outgoing
        // stanza before it is sent.
        final MessageDeliveryReceiptsExtension messageDeliveryExtension = new MessageDeliveryReceiptsExtension(jaxmpp.getContext());
        messageModule.addExtension(messageDeliveryExtension);

        final GameModule gameModule = new GameModule();
        jaxmpp.getModulesManager().register(gameModule);
        // Handlers are attached last, once every module they refer to has been registered.
        initializeListeners(jaxmpp);
    }

    /**
     * Measures the time from connect starting a login to the connector reporting that it is
     * connected; getConnectTime hands the value over once and then resets it.
     */
    private class JaxmppConnectorConnectHandler implements Connector.ConnectedHandler {
        private long startTime = 0;
        private long connectTime = 0;

        @Override
        public void onConnected(SessionObject sessionObject) {
            Logger.debug(TAG, "Connector connected");
            // Example: setStartTime(1000) followed by a connected event at 1400 stores 400 ms and
            // sets startTime back to 0.
            connectTime = (System.currentTimeMillis() - startTime);
            startTime = 0;
        }

        public void setStartTime(long millis) {
            startTime = millis;
        }

        /**
         * Read and reset: a second call with no new connection in between returns 0.
         */
        public long getConnectTime() {
            long ping = connectTime;
            connectTime = 0;
            return ping;
        }
    }

    /**
     * Only logs; all disconnect handling is done by the logged-out handler.
     */
    private class JaxmppConnectorDisconnectHandler implements Connector.DisconnectedHandler {
        @Override
        public void onDisconnected(SessionObject sessionObject) {
            Logger.debug(TAG, "connector disconnected");
        }
    }

    /**
     * Runs on each successful login. It records timing analytics, clears pending reconnects and
     * the backoff, starts pings, enables carbons, announces the connection and schedules a roster
     * sync five seconds later.
     */
    private class JaxmppConnectEventListener implements JaxmppCore.LoggedInHandler {
        @Override
        public void onLoggedIn(SessionObject sessionObject) {
            Logger.debug(TAG, "Connected!");
            sendConnectionAnalytic();
            // Clearing scheduled reconnects and the backoff here means the next failure starts
            // again from the 3000 ms delay.
            resetReconnectData();
            resetTimingForReconnect();
            isConnecting.set(false);
            setPingTask();
            final MessageModule messageModule = jaxmpp.getModule(MessageModule.class);
            final ChatStateExtension chatStateExtension = messageModule.getExtensionChain().getExtension(ChatStateExtension.class);
            chatStateExtension.setDisabled(false);

            try {
                Logger.debug(TAG, "is really connected " + jaxmpp.getConnector().getState());
                Logger.debug(TAG, "message carbons " + (jaxmpp.getModule(MessageCarbonsModule.class) == (null)));
                // The outcome of the carbons request sets carbonsEnabled, which disconnect later
                // reads to decide whether to send a disable request first.
                if (jaxmpp != null && jaxmpp.getModule(MessageCarbonsModule.class) != null) {
                    jaxmpp.getModule(MessageCarbonsModule.class).enable(new AsyncCallback() {
                        @Override
                        public void onError(Stanza stanza, XMPPException.ErrorCondition errorCondition) throws JaxmppException {
                            Logger.debug(TAG, "onError " + stanza.getAsString() + " errorCondition "
                                    + errorCondition);
                            carbonsEnabled.set(false);
                        }

                        @Override
                        public void onSuccess(Stanza stanza) throws JaxmppException {
                            Logger.debug(TAG, "onSuccess " + stanza.getAsString());
                            carbonsEnabled.set(true);
                        }

                        @Override
                        public void onTimeout() throws JaxmppException {
                            Logger.debug(TAG, "onTimeout ");
                            carbonsEnabled.set(false);
                        }
                    });
                } else {
                    carbonsEnabled.set(false);
                }
                // With stream management, the monitor listener hears of the connection at once,
                // but the message listeners wait 5000 ms, or less if the stream-management-failed
                // handler posts delayedOnConnect early. Without stream management, setConnected
                // notifies everyone now.
                if (StreamManagementModule.isStreamManagementAvailable(jaxmpp.getContext().getSessionObject())) {
                    if (xmppListener != null) {
                        xmppListener.onConnected();
                    }

                    delayedOnConnect = new Runnable() {
                        @Override
                        public void run() {
                            // isConnected skips the broadcast if the session dropped in the
                            // meantime; the null check skips it when the other post has already
                            // delivered it.
                            if (isConnected() && delayedOnConnect != null) {
                                Logger.debug(TAG, "Sending onConnected event");
                                for (MessageWrapperListener listener : listeners) {
                                    listener.onConnected();
                                }
                            }
                            delayedOnConnect = null;
                        }
                    };
                    handler.postDelayed(delayedOnConnect, (int) (DELAYED_ON_CONNECT_TIMEOUT * 1000));
                } else {
                    setConnected(true);
                }
            } catch (XMLException e) {
                Logger.error(TAG, e);
            } catch (JaxmppException e) {
                Logger.error(TAG, e);
            }
            // Resetting the flag lets roster item events within the next five seconds move the
            // sync forward to one second.
            rosterPopulated = false;
            syncRosterAfter(DELAYED_DISCONNECT_TIMEOUT);
        }
    }

    /**
     * Runs on every logout, requested or not. It stops pings, reports the disconnection, fails
     * outstanding sends, and then either starts reconnect recovery or finishes a requested
     * disconnect; at the end it wakes any thread waiting on lock.
     */
    private class JaxmppDisconnectEventListener implements JaxmppCore.LoggedOutHandler {

        @Override
        public void onLoggedOut(SessionObject sessionObject) {
            Logger.debug(TAG, "onDisconnected");
            cancelPingTask();
            isConnecting.set(false);
            setConnected(false);
            jaxmpp.getModule(MessageModule.class).getExtensionChain().getExtension(ChatStateExtension.class).setDisabled(false);
            // With acks enabled, every pending pair is reported failed with code 3 before the map
            // is cleared. Without acks, those messages were already reported sent when they went
            // out, so they are only dropped.
            if (isAckEnabled) {
                for (Pair<Message, Conversation> entry : messageReceiptMap.values()) {
                    for (XmppWrapper.MessageWrapperListener listener : listeners) {
                        listener.onSendMessageFailed(entry.snd, entry.fst, 3);
                    }
                }
                isAckEnabled = false;
            }

            messageReceiptMap.clear();
            // An unrequested logout is logged to analytics and, in the foreground,
            // resetReconnectPattern rebuilds the client and schedules a reconnect. A requested one
            // rebuilds the client and clears disconnectRequested and the reconnect timers, so no
            // attempt follows.
            if (!disconnectRequested) {
                sendErrorConnectionAnalytic();
                if (isForeground.get()) {
                    resetReconnectPattern(serviceTicket);
                }
            } else {
                reInitializeXmpp();
                resetReconnectData();
                Logger.debug(TAG, "Disconnect requested");
            }

            Logger.debug(TAG, "notifying the lock of disconnected");
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Stores the bare JID that failed so a later reconnect uses it, sends the authorization
     * analytic and reports code 1001 with that JID to every listener.
     */
    private class XmppFailureAuthenticationListener implements AuthModule.AuthFailedHandler {

        @Override
        public void onAuthFailed(SessionObject sessionObject, SaslModule.SaslError saslError) throws JaxmppException {
            Logger.debug(TAG, "onAuthFailed");
            sendErrorAuthorizationAnalytic();
            jidToConnect = sessionObject.getUserBareJid().toString();
            for (XmppWrapper.MessageWrapperListener listener : listeners) {
                listener.onAuthenticationFailed(sessionObject.getUserBareJid().toString(), 1001);
            }
        }
    }

    /**
     * Records the authenticated bare JID, which later filters self-sent messages and feeds
     * reconnects, and passes it to every listener.
     */
    private class XmppSuccessdAuthenticationListener implements AuthModule.AuthSuccessHandler {

        @Override
        public void onAuthSuccess(SessionObject sessionObject) throws JaxmppException {
            Logger.debug(TAG, "onAuthSuccess");
            jidToConnect = sessionObject.getUserBareJid().toString();
            for (XmppWrapper.MessageWrapperListener listener : listeners) {
                listener.onAuthenticationSuccess(jidToConnect);
            }
        }
    }

    /**
     * Only logs the start of authentication.
     */
    private class XmppStartedAuthenticationListener implements AuthModule.AuthStartHandler {

        @Override
        public void onAuthStart(SessionObject sessionObject) {
            Logger.debug(TAG, "onAuthStart ");
        }
    }

    /**
     * Forwards each chat update to the listeners as the chat's thread id.
     */
    private class XmppChatUpdateListener implements MessageModule.ChatUpdatedHandler {

        @Override
        public void onChatUpdated(SessionObject sessionObject, Chat chat) {
            for (XmppWrapper.MessageWrapperListener listener : listeners) {
                listener.onConversationUpdated(chat.getThreadId());
            }
        }
    }

    /**
     * Routes each incoming message. It first looks at receipt requests for open chats, then
     * dispatches the message to the listeners on the UI thread, split by media or plain text and
     * by group or one-to-one.
     */
    private class XmppMessageListener implements MessageModule.MessageReceivedHandler {

        @Override
        public void onMessageReceived(SessionObject sessionObject, Chat chat, final tigase.jaxmpp
                .core.client.xmpp.stanzas.Message message) {
            try {
                Logger.debug(TAG, "onMessageReceived " + (message.getAsString()));
                if (!message.getChildrenNS("urn:xmpp:receipts").isEmpty()) {
                    final MessageModule messageModule = jaxmpp.getModule(MessageModule.class);
                    // A receipt reply is considered only when a chat with the sender's bare JID is
                    // open and the stanza's type is not error.
                    boolean chatOpenFor = messageModule.getChatManager().isChatOpenFor(message.getFrom().getBareJid());
                    Logger.debug(TAG, "chatOpenFor " + (chatOpenFor));
                    if (chatOpenFor) {
                        if (message.getType() != tigase.jaxmpp.core.client.xmpp.stanzas.StanzaType.error) {
                            final tigase.jaxmpp.core.client.xmpp.stanzas.Message finalMessage = createAnswerForMessageReceipt(message);
                            if (finalMessage != null) {
                                // The write goes through the single executor, off the thread that
                                // received the stanza.
                                executorService.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Logger.debug(TAG, "final Message " + finalMessage.getAsString());
                                            jaxmpp.getContext().getWriter().write(finalMessage);

                                        } catch (JaxmppException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            }
                        }
                    }
                }
                // A media child marks a multimedia message. Its attributes are read here, on the
                // receiving thread, and the posted runnable captures them as final locals.
                Element media = message.getMedia();
                Logger.debug(TAG, "XmppMessageListener onMessageReceived message.getMedia(): " + (message.getMedia()) + " , message.getAddresses(): " + (message.getAddresses()) + ", message.getAddresses().size(): " + (message.getAddresses().size()));
                if (media != null) {
                    Logger.debug(TAG, "XmppMessageListener xmpp multimedia message as an stanza " + (message.getAsString()));
                    final String href = media.getAttribute("href");
                    final String smsUrl = media.getAttribute("smsAsset");
                    final String mime = media.getAttribute("mime-type");
                    final String type = media.getAttribute("mediaAssetType");
                    final String key = media.getAttribute("mediaKey");
                    // A non-empty addresses list marks a group message; group messages skip the
                    // self-sender check below.
                    if (message.getAddresses() != null && message.getAddresses().size() != 0) {
                        listenerRunnable.runOnUiThread(new MessageRunnable(message) {
                            @Override
                            public void run() {
                                // Each listener is called inside its own try, so one listener that
                                // throws does not stop the others from being notified.
                                for (XmppWrapper.MessageWrapperListener listener : listeners) {
                                    try {
                                        listener.onGroupMultiMediaMessageReceived(messageRunnable.getId(), messageRunnable.getThread(), messageRunnable.getBody(), messageRunnable.getFrom().getBareJid().toString(),
                                                message.getAddresses(), href, smsUrl, mime, type, key);
                                    } catch (Exception ex) {
                                        Logger.error(TAG, ex);
                                    }
                                }
                            }
                        });
                    } else {
                        // One-to-one messages whose bare sender is the account's own JID are
                        // dropped.
                        if (message.getFrom().getBareJid().toString().equals(jidToConnect)) {
                            Logger.debug(TAG, "dropping message since the jid is the same fromjid as my jid");
                            return;
                        } else if (message.getFrom().getBareJid().toString().equals(jidToConnect)) {
                            return;
                        }

                        listenerRunnable.runOnUiThread(new MessageRunnable(message) {
                            @Override
                            public void run() {
                                for (XmppWrapper.MessageWrapperListener listener : listeners) {
                                    try {
                                        // The thread id comes from the stanza and falls back to
                                        // the chat's thread id when the stanza has none.
                                        listener.onMultiMediaMessageReceived(messageRunnable.getId(), (messageRunnable != null && messageRunnable.getThread() != null) ? messageRunnable.getThread() : chat.getThreadId(),
                                                messageRunnable.getBody(), messageRunnable.getFrom().getBareJid().
                                                toString(), messageRunnable.getTo().getBareJid().toString(), href, smsUrl, mime, type, key);
                                    } catch (Exception ex) {
                                        Logger.error(TAG, ex);
                                    }
                                }
                            }
                        });
                    }
                } else {
                    Logger.debug(TAG, "XmppMessageListener xmpp message as an stanza " + (message.getAsString()));
                    if (message.getAddresses() != null && message.getAddresses().size() != 0) {
                        listenerRunnable.runOnUiThread(new MessageRunnable(message) {
                            @Override
                            public void run() {
                                for (XmppWrapper.MessageWrapperListener listener : listeners) {
                                    try {
                                        // Group text uses the chat's thread id, not the stanza's.
                                        listener.onGroupMessageReceived(messageRunnable.getId(), chat.getThreadId(), messageRunnable.getBody(), messageRunnable.getFrom().getBareJid().toString(),
                                                message.getAddresses());
                                    } catch (Exception ex) {
                                        Logger.error(TAG, ex);
                                    }
                                }
                            }
                        });
                    } else {
                        if (message.getFrom().getBareJid().toString().equals(jidToConnect)) {
                            Logger.debug(TAG, "dropping message since the jid is the same fromjid as my jid");
                            return;
                        }
                        // Plain one-to-one stanzas with an empty body are not forwarded to the
                        // listeners.
                        if (TextUtils.isEmpty(message.getBody())) {
                            Logger.debug(TAG, "dropping message since we think this could be a message but has no body");
                            return;
                        }

                        listenerRunnable.runOnUiThread(new MessageRunnable(message) {
                            @Override
                            public void run() {
                                for (XmppWrapper.MessageWrapperListener listener : listeners) {
                                    try {
                                        listener.onMessageReceived(messageRunnable.getId(), chat.getThreadId(), messageRunnable.getBody(), messageRunnable.getFrom().getBareJid().toString(),
                                                messageRunnable.getTo().getBareJid().toString());
                                    } catch (Exception ex) {
                                        Logger.error(TAG, ex);
                                    }
                                }
                            }
                        });
                    }
                }
            } catch (JaxmppException xe) {
                Logger.error(TAG, xe);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    }

    /**
     * Presence changes only refresh the contact's last-seen time through the contacts service;
     * updateOnlineStatus does not use the online flag it is given.
     */
    private class XmppPresenceContactAvailableListener implements PresenceModule
            .ContactAvailableHandler {

        @Override
        public void onContactAvailable(SessionObject sessionObject, Presence stanza, JID jid, Presence.Show show, String status, Integer priority) throws JaxmppException {
            Logger.debug(TAG, "Presence: Contact is now online: " + jid);
            updateOnlineStatus(jid, true);
        }
    }

    private class XmppPresenceContactUnavialableListener implements PresenceModule.ContactUnavailableHandler {

        @Override
        public void onContactUnavailable(SessionObject sessionObject, Presence stanza, JID jid, String status) {
            Logger.debug(TAG, "Presence: Contact is now offline: " + jid);
            updateOnlineStatus(jid, false);
        }
    }

    /**
     * Every subscription request is accepted by sending subscribed to the sender's full JID.
     */
    private class XmppPresenceSubscribeRequestListener implements PresenceModule.SubscribeRequestHandler {

        @Override
        public void onSubscribeRequest(SessionObject sessionObject, Presence stanza, BareJID jid) {
            Logger.debug(TAG, "Presence: Accepting subscription request from: " + jid);
            try {
                jaxmpp.getModulesManager().getModule(PresenceModule.class).subscribed(stanza.getFrom());
            } catch (JaxmppException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches game stanzas by action. ACCEPT and COMPLETED both go to onGameAcceptanceReceived
     * with the sender's media fields, INVITE and NUDGE go to their own callbacks without them, and
     * any other action is only logged.
     */
    private class XmppGameMessageReceivedListener implements GameModule.GameMessageReceivedHandler {

        @Override
        public void onGameMessageReceived(SessionObject sessionObject,
                tigase.jaxmpp.core.client.xmpp.stanzas.GameMessage.Action action,
                tigase.jaxmpp.core.client.xmpp.stanzas.GameMessage msg) {
            try {
                Logger.debug(TAG, "onGameMessageReceived " + (msg.getAsString()));
            } catch (XMLException e) {
                e.printStackTrace();
            }
            switch (action) {
                case ACCEPT:
                    try {
                        Logger.debug(TAG, "onGameMessageReceived ACCEPT" + (msg.getAsString()));
                        for (MessageWrapperListener listener : listeners) {
                            listener.onGameAcceptanceReceived(msg.getAttribute("id"), msg.getThread(),
                                    msg.getFrom().getBareJid().toString(), jidToConnect, action.toString(), msg.getId(),
                                    msg.getSessionId(), msg.getImageUrl(), msg.getEncryptionKey(), msg.getAssetType(), msg.getMimeType(),
                                    msg.getSenderUrl(), msg.getSenderKey(), msg.getSenderAssetType(), msg.getSenderMimeType());
                        }
                    } catch (XMLException e) {
                        Logger.error(TAG, e);
                    }
                    break;
                case COMPLETED:
                    try {
                        for (MessageWrapperListener listener : listeners) {
                            listener.onGameAcceptanceReceived(msg.getAttribute("id"), msg.getThread(),
                                    msg.getFrom().getBareJid().toString(), jidToConnect, action.toString(), msg.getId(),
                                    msg.getSessionId(), msg.getImageUrl(), msg.getEncryptionKey(), msg.getAssetType(), msg.getMimeType(),
                                    msg.getSenderUrl(), msg.getSenderKey(), msg.getSenderAssetType(), msg.getSenderMimeType());
                        }
                    } catch (XMLException e) {
                        Logger.error(TAG, e);
                    }
                    break;
                case INVITE:
                    try {
                        for (MessageWrapperListener listener : listeners) {
                            listener.onGameInviteReceived(msg.getAttribute("id"), msg.getThread(),
                                    msg.getFrom().getBareJid().toString(), jidToConnect, action.toString(),
                                    msg.getId(), msg.getSessionId(), msg.getImageUrl(), msg.getEncryptionKey(), msg.getAssetType(), msg.getMimeType());
                        }
                    } catch (XMLException e) {
                        Logger.error(TAG, e);
                    }
                    break;
                case NUDGE:
                    try {
                        for (MessageWrapperListener listener : listeners) {
                            listener.onGameNudgeReceived(msg.getAttribute("id"), msg.getThread(),
                                    msg.getFrom().getBareJid().toString(), jidToConnect, action.toString(),
                                    msg.getId(), msg.getSessionId(), msg.getImageUrl(), msg.getEncryptionKey(), msg.getAssetType(), msg.getMimeType());
                        }
                    } catch (XMLException e) {
                        Logger.error(TAG, e);
                    }
                    break;
                default:
                    Logger.debug(TAG, "Error package not identified.");
                    break;
            }
        }
    }

    /**
     * Reports each non-error receipt to every listener as delivered, with the acknowledged id
     * taken from the stanza's first child.
     */
    private class XmppMessageDeliveryReceiptsModuleListener implements MessageDeliveryReceiptsExtension
            .ReceiptReceivedHandler {

        @Override
        public void onReceiptReceived(SessionObject sessionObject, Chat chat, final tigase.jaxmpp.core.client.xmpp.stanzas.Message receipt, String msgId) {
            try {
                if (receipt.getType() != tigase.jaxmpp.core.client.xmpp.stanzas.StanzaType.error) {
                    try {
                        Logger.debug(TAG, "onReceiptReceived");
                        Logger.debug(TAG, "xmpp message receipt as an stanza " + (receipt.getAsString()));
                        for (XmppWrapper.MessageWrapperListener listener : listeners) {
                            String senderAddress = receipt.getFrom().getBareJid().toString();
                            String localAddress = receipt.getTo().getBareJid().toString();
                            final String messageId = receipt.getFirstChild().getAttribute("id");
                            // typing is true only when the receipt carries a chat state element
                            // whose state is active.
                            boolean typing = false;
                            if (!receipt.getChildrenNS(ChatState.XMLNS).isEmpty()) {
                                final Element element = receipt.getChildrenNS(ChatState.XMLNS).get(0);
                                final ChatState chatState = ChatState.fromElement(element);
                                typing = chatState.equals(ChatState.active);
                            }
                            listener.onMessageDelivered(senderAddress, localAddress, messageId, typing);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                }
            } catch (XMLException e) {
                Logger.error(TAG, e);
            }
        }
    }

    /**
     * Handles copies of messages exchanged by the account's other resources. Only chat-type
     * stanzas with a non-empty thread id pass the first check.
     */
    private class XmppMessageCarbonsModuleListener implements MessageCarbonsModule.CarbonReceivedHandler {
        @Override
        public void onCarbonReceived(SessionObject sessionObject, MessageCarbonsModule.CarbonEventType carbonEventType, final tigase.jaxmpp.core.client.xmpp.stanzas.Message message, Chat chat) {
            try {
                Logger.debug(TAG, "onCarbonReceived carbonEventType" + (carbonEventType));
                Logger.debug(TAG, "onCarbonReceived message" + (message.getAsString()));
                Logger.debug(TAG, "onCarbonReceived chat " + (chat));
                if (message != null && message.getType() == StanzaType.chat && !TextUtils.isEmpty(message.getThread())
                        && message.getChildrenNS("game", "textplus:game") == null) {
                    Logger.debug(TAG, "onCarbonReceived message.getMedia(): " + (message.getMedia()) + " , message.getAddresses(): " + (message.getAddresses()) + ", message.getAddresses().size(): " + (message.getAddresses().size()));
                    // A media child with content takes priority over the body. Whether the message
                    // is a group or a one-to-one message is decided inside the runnable from its
                    // addresses list, and thread ids come only from the stanza.
                    if (message.getMedia() != null && !TextUtils.isEmpty(message.getMedia().getAsString())) {
                        Logger.debug(TAG, "onCarbonReceived media " + (message.getMedia()));
                        listenerRunnable.runOnUiThread(new MessageRunnable(message) {
                            @Override
                            public void run() {
                                for (final MessageWrapperListener listener : listeners) {
                                    try {
                                        if (message.getAddresses() != null && message.getAddresses().size() != 0) {
                                            listener.onGroupMultiMediaMessageReceived(messageRunnable.getId(), messageRunnable.getThread(), messageRunnable.getBody(), messageRunnable.getFrom().getBareJid().toString(),
                                                    message.getAddresses(), messageRunnable.getMedia().getAttribute("href"),
                                                    messageRunnable.getMedia().getAttribute("smsAsset"), messageRunnable.getMedia().getAttribute("mime-type"),
                                                    messageRunnable.getMedia().getAttribute("mediaAssetType"), messageRunnable.getMedia().getAttribute("mediaKey"));
                                        } else {
                                            listener.onMultiMediaMessageReceived(messageRunnable.getId(), messageRunnable.getThread(), messageRunnable.getBody(),
                                                    messageRunnable.getFrom().getBareJid().toString(), messageRunnable.getTo().getBareJid().toString(), messageRunnable.getMedia().getAttribute("href"),
                                                    messageRunnable.getMedia().getAttribute("smsAsset"), messageRunnable.getMedia().getAttribute("mime-type"),
                                                    messageRunnable.getMedia().getAttribute("mediaAssetType"), messageRunnable.getMedia().getAttribute("mediaKey"));
                                        }
                                    } catch (Exception ex) {
                                        Logger.error(TAG, ex);
                                    }
                                }
                            }
                        });
                    } else if (!TextUtils.isEmpty(message.getBody())) {
                        listenerRunnable.runOnUiThread(new MessageRunnable(message) {
                            @Override
                            public void run() {
                                for (MessageWrapperListener listener : listeners) {
                                    try {
                                        if (message.getAddresses() != null && message.getAddresses().size() != 0) {
                                            listener.onGroupMessageReceived(messageRunnable.getId(), messageRunnable.getThread(), messageRunnable.getBody(), messageRunnable.getFrom().getBareJid().toString(),
                                                    message.getAddresses());
                                        } else {
                                            listener.onMessageReceived(messageRunnable.getId(), messageRunnable.getThread(), messageRunnable.getBody(), messageRunnable.getFrom().getBareJid().toString(),
                                                    messageRunnable.getTo().getBareJid().toString());
                                        }
                                    } catch (Exception ex) {
                                        Logger.error(TAG, ex);
                                    }
                                }
                            }
                        });
                    } else {
                        Logger.debug(TAG, "we received a message that we don't know how to handle " + (message.getAsString()));
                    }
                }
            } catch (JaxmppException xe) {
                Logger.error(TAG, xe);
            }
        }
    }

    /**
     * Composing and paused become onTypingChanged, true for composing. Other states go through
     * convertChatState to onChatStateReceived, and states it maps to null are skipped.
     */
    private class XmppMessageChatStateModuleListener implements ChatStateExtension.ChatStateChangedHandler {
        @Override
        public void onChatStateChanged(SessionObject sessionObject, Chat chat, ChatState chatState) {
            Logger.debug(TAG, "onChatStateChanged jid" + (chat.getJid()));
            Logger.debug(TAG, "onChatStateChanged threadId" + (chat.getThreadId()));
            if (ChatState.composing.equals(chatState) || ChatState.paused.equals(chatState)) {
                for (XmppWrapper.MessageWrapperListener listener : listeners) {
                    listener.onTypingChanged(ChatState.composing.equals(chatState), chat.getJid().getBareJid().
                            toString(), sessionObject.getUserBareJid().toString());
                }
            } else {
                for (XmppWrapper.MessageWrapperListener listener : listeners) {
                    final State newState = convertChatState(chatState);
                    if (newState != null) {
                        listener.onChatStateReceived(newState, chat.getJid().getBareJid().
                                toString(), sessionObject.getUserBareJid().toString());
                    }
                }
            }
        }
    }

    /**
     * For each message stanza in the reported list, the pending entry is removed and, when acks
     * are enabled, reported sent; other elements and unknown ids are ignored. Removal through this
     * path can also end disconnect's wait.
     */
    private class XmppStreamAcknowledgeListener implements StreamManagementModule.UnacknowledgedHandler {
        @Override
        public void onUnacknowledged(SessionObject sessionObject, List<Element> unacknowledged) throws JaxmppException {
            for (Element element : unacknowledged) {
                if (element instanceof tigase.jaxmpp.core.client.xmpp.stanzas.Message) {
                    tigase.jaxmpp.core.client.xmpp.stanzas.Message message =
                            (tigase.jaxmpp.core.client.xmpp.stanzas.Message) element;
                    String id = message.getId();
                    Pair<Message, Conversation> entry = removeMessageFromReceiptMap(id);
                    if (entry != null && isAckEnabled) {
                        Logger.debug(TAG, "Received ACK for message " + entry.fst.getId());
                        for (XmppWrapper.MessageWrapperListener listener : listeners) {
                            listener.onMessageSent(entry.fst, entry.snd, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the ack flag again and posts delayedOnConnect now, so the listeners do not wait the
     * full 5000 ms for the connected event.
     */
    private class XmppStreamManagementFailed implements StreamManagementModule.StreamManagementFailedHandler {
        @Override
        public void onStreamManagementFailed(SessionObject sessionObject, XMPPException.ErrorCondition errorCondition) {
            isAckEnabled = StreamManagementModule.isAckEnabled(jaxmpp.getSessionObject());
            Logger.debug(TAG, "Stream management ACKs " + (isAckEnabled ? "enabled" : "disabled"));
            if (delayedOnConnect != null) {
                handler.post(delayedOnConnect);
            }
        }
    }

    /**
     * Only refreshes the ack flag; the listeners still hear of the connection from the delayed
     * broadcast.
     */
    private class XmppStreamManagementEnable implements StreamManagementModule.StreamManagementEnabledHandler {
        @Override
        public void onStreamManagementEnabled(SessionObject sessionObject, Boolean resumption, String resumptionId) {
            isAckEnabled = StreamManagementModule.isAckEnabled(jaxmpp.getSessionObject());
            Logger.debug(TAG, "Stream management ACKs " + (isAckEnabled ? "enabled" : "disabled"));
        }
    }

    /**
     * Before the first sync after login, a removal moves the sync forward to one second.
     */
    private class XmppItemRemovedRosterListener implements RosterModule.ItemRemovedHandler {
        @Override
        public void onItemRemoved(SessionObject sessionObject, RosterItem rosterItem, Set<String> result) {
            Logger.debug(TAG, "Presence: Removed from roster: " + rosterItem.getJid());
			if (!rosterPopulated) {
				syncRosterAfter(1.0f);
			}
        }
    }

    private class XmppItemAddedRosterListener implements RosterModule.ItemAddedHandler {
        @Override
        public void onItemAdded(SessionObject sessionObject, RosterItem rosterItem, Set<String> result) {
            Logger.debug(TAG, "Presence: In Roster: " + rosterItem.getJid() + " from-me:" + rosterItem.getSubscription().isFrom() + " to-me:" + rosterItem.getSubscription().isTo() + " ask: " + rosterItem.isAsk());
            // Items without a non-empty local part and domain are left alone; for all others each
            // missing direction is granted with subscribed or requested with subscribe.
            JID jid = JID.jidInstance(rosterItem.getJid());
            //make sure the presence subscription exists in both directions
            if (jid != null && !Util.isEmpty(jid.getLocalpart()) && !Util.isEmpty(jid.getDomain())) {
                if (FORCE_PRESENCE_SUBSCRIPTION) {
                    if (!rosterItem.getSubscription().isFrom()) {
                        try {
                            jaxmpp.getModule(PresenceModule.class).subscribed(jid);
                        } catch (JaxmppException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!rosterItem.getSubscription().isTo()) {
                        try {
                            jaxmpp.getModule(PresenceModule.class).subscribe(jid);
                        } catch (JaxmppException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
			if (!rosterPopulated) {
				syncRosterAfter(1.0f);
			}
        }
    }

    /**
     * Creates new handler objects and attaches them to the given client's event bus. It runs for
     * the constructor's client and again for each rebuilt one; only the connector-connected
     * handler object is shared between clients.
     */
    private void initializeListeners(Jaxmpp jaxmpp) {
        final JaxmppConnectEventListener opened = new JaxmppConnectEventListener();
        final JaxmppDisconnectEventListener closed = new JaxmppDisconnectEventListener();
        final JaxmppConnectorDisconnectHandler connectorDisconnectHandler = new JaxmppConnectorDisconnectHandler();
        if (jaxmppConnectorConnectedHandler == null) {
            jaxmppConnectorConnectedHandler = new JaxmppConnectorConnectHandler();
        }

        jaxmpp.getEventBus().addHandler(JaxmppCore.LoggedInHandler.LoggedInEvent.class, opened);
        jaxmpp.getEventBus().addHandler(JaxmppCore.LoggedOutHandler.LoggedOutEvent.class, closed);

        jaxmpp.getEventBus().addHandler(Connector.ConnectedHandler.ConnectedEvent.class, jaxmppConnectorConnectedHandler);
        jaxmpp.getEventBus().addHandler(Connector.DisconnectedHandler.DisconnectedEvent.class, connectorDisconnectHandler);

        final XmppStartedAuthenticationListener xmppStartAuthenticationListener = new XmppStartedAuthenticationListener();
        final XmppSuccessdAuthenticationListener xmppAuthenticationSuccessListener = new XmppSuccessdAuthenticationListener();
        final XmppFailureAuthenticationListener xmppAuthenticationFailureListener = new XmppFailureAuthenticationListener();

        jaxmpp.getEventBus().addHandler(AuthModule.AuthStartHandler.AuthStartEvent.class, xmppStartAuthenticationListener);
        jaxmpp.getEventBus().addHandler(AuthModule.AuthSuccessHandler.AuthSuccessEvent.class, xmppAuthenticationSuccessListener);
        jaxmpp.getEventBus().addHandler(AuthModule.AuthFailedHandler.AuthFailedEvent.class, xmppAuthenticationFailureListener);

        final XmppChatUpdateListener xmppChatUpdateListener = new XmppChatUpdateListener();
        jaxmpp.getEventBus().addHandler(MessageModule.ChatUpdatedHandler.ChatUpdatedEvent.class, xmppChatUpdateListener);

        final XmppMessageListener xmppMessageListener = new XmppMessageListener();
        final XmppMessageCarbonsModuleListener xmppMessageCarbonsModuleListener = new XmppMessageCarbonsModuleListener();
        final XmppMessageChatStateModuleListener xmppMessageChatStateModuleListener = new XmppMessageChatStateModuleListener();
        final XmppMessageDeliveryReceiptsModuleListener xmppMessageDeliveryReceiptsModuleListener = new
                XmppMessageDeliveryReceiptsModuleListener();

        jaxmpp.getEventBus().addHandler(MessageModule.MessageReceivedHandler.MessageReceivedEvent.class, xmppMessageListener);
        jaxmpp.getEventBus().addHandler(MessageCarbonsModule.CarbonReceivedHandler.CarbonReceivedEvent.class, xmppMessageCarbonsModuleListener);
        jaxmpp.getEventBus().addHandler(ChatStateExtension.ChatStateChangedHandler.ChatStateChangedEvent.class, xmppMessageChatStateModuleListener);
        jaxmpp.getEventBus().addHandler(MessageDeliveryReceiptsExtension.ReceiptReceivedHandler.ReceiptReceivedEvent.class, xmppMessageDeliveryReceiptsModuleListener);

        final XmppItemAddedRosterListener xmppItemAddedRosterListener = new XmppItemAddedRosterListener();
        jaxmpp.getEventBus().addHandler(RosterModule.ItemAddedHandler.ItemAddedEvent.class, xmppItemAddedRosterListener);

        final XmppItemRemovedRosterListener xmppItemRemovedRosterListener = new XmppItemRemovedRosterListener();
        jaxmpp.getEventBus().addHandler(RosterModule.ItemRemovedHandler.ItemRemovedEvent.class, xmppItemRemovedRosterListener);

        final XmppPresenceContactAvailableListener contactAvailableListener = new XmppPresenceContactAvailableListener();
        final XmppPresenceContactUnavialableListener contactUnavialableListener = new XmppPresenceContactUnavialableListener();
        final XmppPresenceSubscribeRequestListener subscribeRequestListener = new XmppPresenceSubscribeRequestListener();

        jaxmpp.getEventBus().addHandler(PresenceModule.ContactAvailableHandler.ContactAvailableEvent.class, contactAvailableListener);
        jaxmpp.getEventBus().addHandler(PresenceModule.ContactUnavailableHandler.ContactUnavailableEvent.class, contactUnavialableListener);
        jaxmpp.getEventBus().addHandler(PresenceModule.SubscribeRequestHandler.SubscribeRequestEvent.class, subscribeRequestListener);

        final XmppGameMessageReceivedListener xmppGameMessageReceivedListener = new
                XmppGameMessageReceivedListener();
        jaxmpp.getEventBus().addHandler(GameModule.GameMessageReceivedHandler
                        .GameMessageReceivedEvent.class, xmppGameMessageReceivedListener
        );

        // The stream-management handlers decide isAckEnabled and settle the entries in
        // messageReceiptMap.
        final XmppStreamAcknowledgeListener streamAcknowledgeListener = new XmppStreamAcknowledgeListener();
        final XmppStreamManagementEnable streamManagementEnable = new XmppStreamManagementEnable();
        final XmppStreamManagementFailed streamManagementFailed = new XmppStreamManagementFailed();
        jaxmpp.getEventBus().addHandler(StreamManagementModule.UnacknowledgedHandler.UnacknowledgedEvent.class, streamAcknowledgeListener);
        jaxmpp.getEventBus().addHandler(StreamManagementModule.StreamManagementEnabledHandler.StreamManagementEnabledEvent.class, streamManagementEnable);
        jaxmpp.getEventBus().addHandler(StreamManagementModule.StreamManagementFailedHandler.StreamManagementFailedEvent.class, streamManagementFailed);

        // Examines every raw incoming stanza for message errors, so a failed pending send is
        // reported through the most specific callback that the error text allows.
        jaxmpp.getEventBus().addHandler(Connector.StanzaReceivedHandler.StanzaReceivedEvent.class, new Connector.StanzaReceivedHandler() {
            @Override
            public void onStanzaReceived(SessionObject sessionObject, StreamPacket stanza) {
                try {
                    // Only message stanzas whose type attribute equals error, ignoring case, go
                    // further.
                    if (stanza != null && stanza.getName() != null && stanza.getName().equalsIgnoreCase("message") && stanza.getAttribute("type") != null && stanza.getAttribute("type").equalsIgnoreCase(StanzaType.error.toString())) {

                        final tigase.jaxmpp.core.client.xmpp.stanzas.Message message = (tigase.jaxmpp.core.client.xmpp.stanzas.Message) stanza;
                        if (StanzaType.error.equals(message.getType())) {
                            // Policy violations are kept out of the error-stanza analytic; every
                            // other error stanza is logged there with its full text.
                            if ((message.getErrorCondition() != null) && (message.getErrorCondition().equals(XMPPException.ErrorCondition.policy_violation))) {
                            } else {
                                sendErrorStanza(message.getAsString());
                            }

                            // The pending entry is removed once, before the loop over listeners,
                            // so every listener sees the same pair; stanzas with no matching entry
                            // are not reported.
                            final Pair<Message, Conversation> entry = messageReceiptMap.remove(message.getId());
                            Logger.debug(TAG, "XmppMessageListener messageEvent" + (message.getAsString()) + " message.getErrorCondition() " + (message.getErrorCondition()));
                            if (message.getAttribute("id") != null && entry != null) {
                                for (final XmppWrapper.MessageWrapperListener listener : listeners) {
                                    // An error without a condition is reported as a plain failure
                                    // with code 3.
                                    if (message.getErrorCondition() == null) {
                                        listener.onSendMessageFailed(entry.snd, entry.fst, 3);
                                    } else {
                                        String errorText = "";
                                        String entitlementMissingCode = "";
                                        String entitlementMissingNumbers = "";
                                        String stringTokenizer = "";
                                        final XMPPException.ErrorCondition errorCondition = message.getErrorCondition();
                                        Logger.debug(TAG, "jaxmpp.getEventBus().addHandler errorCondition: " + (errorCondition));
                                        if (errorCondition.equals(XMPPException.ErrorCondition.policy_violation)) {
                                            try {
                                                // The text comes from the first error child's first
                                                // text child; when either is missing it stays empty,
                                                // which leads to a plain failure below.
                                                if (!message.getChildren("error").isEmpty() && !message.getChildren("error").get(0).getChildren("text").isEmpty()) {
                                                    errorText = message.getChildren("error").get(0).getChildren("text").get(0).getValue();
                                                }
                                                Logger.debug(TAG, "onSendMessageFailedPolicyError errorText: " + (errorText));
                                                if (errorText != null && errorText.length() > 0) {
                                                    // The entitlement text forwards the first
                                                    // required-entitlement code, or an empty string,
                                                    // with code 10.
                                                    if (errorText.equalsIgnoreCase("You do not have permission to send an SMS message to this country.")) {
                                                        if (!message.getChildren("error").isEmpty() && !message.getChildren("error").get(0).getChildren("required-entitlement").isEmpty() && !message.getChildren("error").get(0).getChildren("required-entitlement").get(0).getChildren("code").isEmpty()) {
                                                            entitlementMissingCode = message.getChildren("error").get(0).getChildren("required-entitlement").get(0).getChildren("code").get(0).getValue();
                                                        }
                                                        Logger.debug(TAG, "onSendMessageFailedPolicyError entitlementMissingCode " + (entitlementMissingCode));
                                                        listener.onSendMessageFailedPolicyError(entry.snd, message.getAttribute("id"), 10, errorText, entitlementMissingCode);
                                                    } else if (errorText.equalsIgnoreCase("carrier does not support group chat")) {
                                                        if (!message.getChildren("error").isEmpty() && !message.getChildren("error").get(0).getChildren("non-supported-carrier").isEmpty() && !message.getChildren("error").get(0).getChildren("non-supported-carrier").get(0).getChildren("phone").isEmpty()) {
                                                            List<String> phoneNumbers = new ArrayList<String>();
                                                            entitlementMissingNumbers = message.getChildren("error").get(0).getChildren("non-supported-carrier").get(0).getChildren("phone").get(0).getValue();

                                                            stringTokenizer = entitlementMissingNumbers;
                                                            final StringTokenizer st = new StringTokenizer(stringTokenizer, ",");
                                                            while (st.hasMoreTokens()) {
                                                                phoneNumbers.add(st.nextToken());
                                                            }
                                                            Logger.debug(TAG, "phoneNumbers.size(): " + (phoneNumbers.size()) + ", phoneNumbers: " + (phoneNumbers));
                                                            if (phoneNumbers.size() > 0) {
                                                                listener.onSendGroupMessageFailedPolicyError(entry.snd, message.getAttribute("id"), 10, errorText, phoneNumbers, entitlementMissingNumbers);
                                                            }
                                                        }
                                                    } else if (errorText.equalsIgnoreCase("phone allocation failed")) {
                                                        String conversationId;
                                                        if (!message.getChildren("error").isEmpty() && !message.getChildren("error").get(0).getChildren("nptn-allocation-failed").isEmpty() && !message.getChildren("error").get(0).getChildren("nptn-allocation-failed").get(0).getChildren("jid").isEmpty() && !message.getChildren("error").get(0).getChildren("nptn-allocation-failed").get(0).getChildren("conversationId").isEmpty()) {
                                                            List<String> failedTNJidList = new ArrayList<String>();
                                                            entitlementMissingNumbers = message.getChildren("error").get(0).getChildren("nptn-allocation-failed").get(0).getChildren("jid").get(0).getValue();
                                                            stringTokenizer = entitlementMissingNumbers;
                                                            final StringTokenizer st = new StringTokenizer(stringTokenizer, ",");
                                                            while (st.hasMoreTokens()) {
                                                                failedTNJidList.add(st.nextToken());
                                                            }
                                                            Logger.debug(TAG, "phone-allocation-failed failedTNJidList.size(): " + (failedTNJidList.size()) + ", failedTNJidList: " + (failedTNJidList));
                                                            conversationId = message.getChildren("error").get(0).getChildren("nptn-allocation-failed").get(0).getChildren("conversationId").get(0).getValue();
                                                            Logger.debug(TAG, "phone-allocation-failed conversationId: " + (conversationId));
                                                            if (failedTNJidList.size() > 0
                                                                    && !TextUtils.isEmpty(conversationId)) {
                                                                listener.onSendGroupMessageNptnAllocateFailedPolicyError(entry.snd, message.getAttribute("id"), 10, errorText, failedTNJidList, conversationId);
                                                            }
                                                        }
                                                    } else {
                                                        listener.onSendMessageFailed(entry.snd, entry.fst, 3);
                                                    }
                                                } else {
                                                    listener.onSendMessageFailed(entry.snd, entry.fst, 3);
                                                }
                                            } catch (Exception e) {
                                                Logger.error(TAG, e);
                                                listener.onSendMessageFailed(entry.snd, entry.fst, 3);
                                            }
                                        } else {
                                            // Any other condition is a plain failure and may start
                                            // a reconnect. One call per listener does not stack
                                            // attempts, because triggerReconnectIfNeeded schedules
                                            // only when no task is pending.
                                            listener.onSendMessageFailed(entry.snd, entry.fst, 3);
                                            XmppWrapper.this.triggerReconnectIfNeeded(serviceTicket);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (XMLException e) {
                    Logger.error(TAG, e);
                }
            }
        });
    }

    /**
     * Public entry point: derives the JID from the persona's JID contact method and connects with
     * the given ticket.
     */
    @Override
    public void connect(final Persona persona, final String serviceTicket) {
        this.connect(JidUtil.getJid(persona.getJidContactMethod()), serviceTicket);
    }

    // Any failure while connecting is caught and reported to analytics.
    private synchronized void connect(final String jid, final String serviceTicket) {
        // Synchronized so a timer-driven reconnect and a caller's login do not interleave. The JID
        // and ticket are stored first, so later reconnects reuse them even when this attempt stops
        // early.
        try {
            Logger.debug(TAG, "connect(" + jid + ")");
            this.serviceTicket = serviceTicket;
            this.jidToConnect = jid;
            // An empty JID ends the attempt with code 1002 and schedules nothing.
            if (TextUtils.isEmpty(jidToConnect)) {
                for (MessageWrapperListener listener : listeners) {
                    listener.onAuthenticationFailed(jid, 1002);
                }
                return;
            }
            Logger.debug(TAG, "refreshing the xmpp with the new values jid " + jid + "/" + jidResource + " st " + serviceTicket);
            // These user properties define the next login: the bare JID, the per-device resource
            // and the ticket as password.
            jaxmpp.getProperties().setUserProperty("userBareJid", BareJID.bareJIDInstance(jid));
            if (jidResource != null) {
                jaxmpp.getProperties().setUserProperty("resource", jidResource);
            }
            jaxmpp.getProperties().setUserProperty("password", serviceTicket);


            // When already logged in, the listeners are simply told again and no new login starts.
            if (isConnected()) {
                Logger.debug(TAG, "already connected");
                setConnected(true);
                return;
            }

            // compareAndSet(true, true) only reads the flag here: it returns true, leaving the
            // value unchanged, when a connection is already marked in progress.
            if (isConnecting.compareAndSet(true, true)) {
                Logger.debug(TAG, "connection is under going do no retry");
                return;
            }

            // One timestamp feeds both the connector time kept by the handler and the total login
            // time sent at login.
            connectionTimeStamp = System.currentTimeMillis();
            ((JaxmppConnectorConnectHandler) jaxmppConnectorConnectedHandler).setStartTime(connectionTimeStamp);


            if (xmppListener != null) {
                Logger.debug(TAG, "onConnecting()");
                xmppListener.onConnecting();
            }

            boolean connectingToServer = false;

            try {
                jaxmpp.login(true);

                connectingToServer = true;
            } catch (JaxmppException e) {
                if (GeneralUtil.shouldOverrideDebug) {
                    Logger.debug(TAG, "Login failed - exception: " + e.toString());
                }
                connectingToServer = false;
            }

            if (connectingToServer) {
                // sessionTime is saved only once, in whole seconds, for example 12345678 ms
                // becomes 12345; later logins keep the first value.
                if (Util.isEmpty(storageWrapper.getStringValue("sessionTime"))) {
                    storageWrapper.saveStringValue("sessionTime", Long.toString(System.currentTimeMillis() / 1000));
                }
                HashMap<String, String> map = new HashMap<String, String>();
                // isFreshStart reads as true when absent and is set to false after the first login
                // call that did not throw.
                if (storageWrapper.getBooleanValue("isFreshStart", true)) {
                    storageWrapper.saveBooleanValue("isFreshStart", false);
                }
                Logger.debug(TAG, "Connecting...");

            } else {
                // A failed login is torn down without waiting, reported to every listener with
                // code 1000 and handed to the reconnect scheduler.
                Logger.debug(TAG, "Connection failed - disconnecting and triggering reconnect (if needed)");

                try {
                    jaxmpp.disconnect(false, false);
                } catch (JaxmppException e) {
                    Logger.debug(TAG, "Disconnect failed - JaxmppException: " + e.toString());
                } catch (NullPointerException npe) {
                    Logger.debug(TAG, "Disconnect failed - NullPointerException: " + npe.toString());
                }

                for (MessageWrapperListener listener : listeners) {
                    listener.onAuthenticationFailed(jid, 1000);
                }

                triggerReconnectIfNeeded(serviceTicket);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
            // Unexpected exceptions are logged as an xmppConnectFailure event carrying the
            // exception message.
            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("error", e.getMessage());
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("xmppConnectFailure", params);
        }
    }

    /**
     * Returns the backoff to its base: attempt count 0 and 3000 ms.
     */
    private void resetTimingForReconnect() {
        reconnectAttempt = 0;
        reconnectTime = DEFAULT_RETRY_STEP * 1000;
    }

    /**
     * Pending entries removed through here wake disconnect's wait as soon as the map is empty.
     */
    private Pair<Message, Conversation> removeMessageFromReceiptMap(final String messageId) {
        final Pair<Message, Conversation> pair = messageReceiptMap.remove(messageId);
        if (messageReceiptMap.size() == 0) {
            synchronized (messageReceiptMapEmptyLock) {
                messageReceiptMapEmptyLock.notifyAll();
            }
        }
        return pair;
    }

    /**
     * Requested shutdown. It sets disconnectRequested so the logout handler does not reconnect,
     * announces unavailability, records last-seen for contacts currently available, waits up to
     * 5000 ms for pending acks, disables carbons if they are on, and then closes the stream.
     */
    @Override
    public void disconnect() {
        Logger.debug(TAG, "disconnect()");
        try {
            disconnectRequested = true;
            if (this.jaxmpp != null && this.jaxmpp.getSessionObject() != null) {
                Connector.State connectorState = (Connector.State) this.jaxmpp.getSessionObject().getProperty("CONNECTOR#STAGE_KEY");
                // Nothing is sent when the connector has no stage property or is already
                // disconnected.
                if (connectorState == null || connectorState == Connector.State.disconnected) {
                    Logger.debug(TAG, "Skipping disconnect");
                } else {
                    try {
                        final Presence xmpp = Presence.create();
                        xmpp.setType(StanzaType.unavailable);
                        jaxmpp.send(xmpp);
                    } catch (Exception ex) {
                        Logger.error(TAG, ex);
                    }
                    // Roster contacts whose best presence is not unavailable get their last-seen
                    // time updated; the presence store is then cleared so no presence survives the
                    // disconnect.
                    List<String> globalJidList = new ArrayList<String>();
                    PresenceStore presenceStore = null;
                    RosterStore rosterStore = null;
                    if (jaxmpp != null && this.jaxmpp.getSessionObject() != null) {
                        presenceStore = PresenceModule.getPresenceStore(this.jaxmpp.getSessionObject());
                        try {
                            rosterStore = RosterModule.getRosterStore(this.jaxmpp.getSessionObject());
                        } catch (Exception ex) {
                            Logger.error(TAG, ex);
                        }
                    }
                    if (rosterStore != null && presenceStore != null) {
                        for (RosterItem ri : rosterStore.getAll()) {
                            try {
                                Presence p = presenceStore.getBestPresence(ri.getJid());
                                if (p != null && p.getType() != StanzaType.unavailable) {
                                    globalJidList.add(ri.getJid().toString());
                                }
                            } catch (XMLException e) {
                                if (GeneralUtil.shouldOverrideDebug) {
                                    Logger.debug(TAG, e.toString());
                                }
                            }
                        }
                        presenceStore.clear();
                    }
                    if (globalJidList.size() > 0) {
                        this.gartaBexAPI.getContactsService().updateLastSeenForJids(globalJidList);
                    }

                    // The wait gives pending stream acks a chance to arrive.
                    // removeMessageFromReceiptMap notifies when the map empties; otherwise the
                    // wait ends after 5000 ms.
                    if (isAckEnabled) {
                        // wait for the receipt map to be emptied or the timeout to elapse
                        synchronized (messageReceiptMapEmptyLock) {
                            if (messageReceiptMap.size() > 0) {
                                Logger.debug(TAG, "Waiting for messageReceiptMap to be empty");
                                try {
                                    messageReceiptMapEmptyLock.wait((long) (DELAYED_DISCONNECT_TIMEOUT * 1000));
                                } catch (InterruptedException e) {
                                    Logger.error(TAG, e);
                                }
                            }
                        }
                    }
                    // The stream is closed only after the carbons disable request ends, whether it
                    // succeeds, fails or times out.
                    if (this.jaxmpp != null && carbonsEnabled.get()) {
                        jaxmpp.getModule(MessageCarbonsModule.class).disable(new AsyncCallback() {
                            @Override
                            public void onError(Stanza stanza, XMPPException.ErrorCondition errorCondition) throws JaxmppException {
                                carbonsEnabled.set(false);
                                disconnectXmpp();
                            }

                            @Override
                            public void onSuccess(Stanza stanza) throws JaxmppException {
                                carbonsEnabled.set(false);
                                disconnectXmpp();
                            }

                            @Override
                            public void onTimeout() throws JaxmppException {
                                carbonsEnabled.set(false);
                                disconnectXmpp();
                            }
                        });
                    } else {
                        disconnectXmpp();
                    }
                }
            }
        } catch (JaxmppException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized with the other synchronized methods; errors from the client's disconnect are
     * logged rather than thrown.
     */
    private synchronized void disconnectXmpp() {
        try {
            if (jaxmpp != null) {
                jaxmpp.disconnect(true, true);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    /**
     * Opens or reuses a one-to-one chat for the conversation's target JID. An empty target fails
     * with code 3, and a client error fails with code 1 and may start a reconnect.
     */
    @Override
    public void getConversation(Conversation conversation) {
        try {
            ConversationImpl conversationImpl = (ConversationImpl) conversation;
            String target = JidUtil.getJid(conversationImpl.getToContactMethod());
            if (!TextUtils.isEmpty(target)) {
                createChatIfNeeded(target, conversation.getId());
            } else {
                Logger.error(TAG, "getConversation(): Missing toContactMethod or toJID, failed to create conversation");
                for (MessageWrapperListener listener : listeners) {
                    listener.onConversationCreationFailed(conversation, 3);
                }
            }
        } catch (JaxmppException e) {
            Logger.error(TAG, e);
            for (MessageWrapperListener listener : listeners) {
                listener.onConversationCreationFailed(conversation, 1);
            }
            triggerReconnectIfNeeded(serviceTicket);
        }
    }

    /**
     * Group chats are addressed by a JID derived from the conversation id and need at least three
     * contact methods. The recipient list, which leaves out the sender's address compared without
     * case, is built here only for logging.
     */
    @Override
    public void getGroupConversation(Conversation conversation, ContactMethod contactMethod) {
        try {
            String target = JidUtil.getGroupMMSJid(conversation.getId());
            if (TextUtils.isEmpty(target)) {
                for (MessageWrapperListener listener : listeners) {
                    listener.onConversationCreationFailed(conversation, 1);
                }
                return;
            }
            if (conversation == null
                    || conversation.getContactMethods() == null
                    || conversation.getContactMethods().size() < 3) {
                for (MessageWrapperListener listener : listeners) {
                    listener.onConversationCreationFailed(conversation, 1);
                }
                return;
            }
            final List<String> groupMessageRecipientList = new ArrayList<String>();
            for (ContactMethod destinationContactMethod : conversation.getContactMethods()) {
                if (! destinationContactMethod.getAddress().equalsIgnoreCase(contactMethod.getAddress())) {
                    groupMessageRecipientList.add(JidUtil.getJid(destinationContactMethod));
                }
            }
            Logger.debug(TAG, "getGroupConversation groupMessageRecipientList: " + (groupMessageRecipientList) + " , groupMessageRecipientList.size(): " + (groupMessageRecipientList.size()));
            createGroupChatIfNeeded(target, conversation.getId());
        } catch (JaxmppException e) {
            Logger.error(TAG, "getGroupConversation:" + (e));
            for (MessageWrapperListener listener : listeners) {
                listener.onConversationCreationFailed(conversation, 1);
            }
            triggerReconnectIfNeeded(serviceTicket);
        }
    }

    /**
     * One-to-one send: it reuses or creates the chat, builds a media or escaped text stanza, lets
     * the receipts extension prepare it, sends it, and then records the pending pair under the
     * stanza id.
     */
    @Override
    public void sendMessage(Conversation conversation, Message message, HashMap<String, String> core) {
        String target = JidUtil.getJid(((ConversationImpl) conversation).getToContactMethod());
        if (TextUtils.isEmpty(target)) {
            for (XmppWrapper.MessageWrapperListener listener : listeners) {
                listener.onSendMessageFailed(conversation, message, 3);
            }
            return;
        }
        try {
            final Chat chat = createChatIfNeeded(target, conversation.getId());
            if (chat == null) {
                return;
            }
            // createChatIfNeeded matches chats by JID only, so the thread id is set again to this
            // conversation's id before the stanza is built.
            chat.setThreadId(conversation.getId());

            tigase.jaxmpp.core.client.xmpp.stanzas.Message messageStanza;

            if (message instanceof MultiMediaMessage) {
                MultiMediaMessage multiMediaMessage = (MultiMediaMessage) message;
                Logger.debug(TAG, "sendMessage MultiMediaMessage " + (multiMediaMessage.getSmsAsset()));
                messageStanza = chat.createMediaMessage(multiMediaMessage.getId(),
                        multiMediaMessage.getContent().getText(),
                        multiMediaMessage.getMediaUrl(),
                        multiMediaMessage.getSmsAsset(),
                        multiMediaMessage.getMimeType(),
                        multiMediaMessage.getAssetType(),
                        multiMediaMessage.getKey());
            } else {
                final String originalMessage = message.getContent().getText();
                // Text is XML-escaped before it goes into the body; the text of media messages is
                // passed unchanged.
                final String safeMessage = EscapeUtils.escape(originalMessage);
                messageStanza = chat.createMessage(message.getId(), safeMessage);
            }

            Logger.debug(TAG, "sending message stanza as " + (messageStanza.getAsString()));

            MessageModule messageModule = jaxmpp.getModulesManager().getModule(MessageModule.class);
            if (messageModule != null) {
                final MessageDeliveryReceiptsExtension extension = messageModule.getExtensionChain().getExtension(MessageDeliveryReceiptsExtension.class);
                if (extension != null) {
                    messageStanza = (tigase.jaxmpp.core.client.xmpp.stanzas.Message) extension.beforeSend(messageStanza);
                }


            }
            jaxmpp.getModule(MessageModule.class).sendMessage(messageStanza);
            failedToSendMessage = false;
            // Recorded under the stanza's id, which the stream report handler, the error-stanza
            // handler and disconnect's wait all use.
            messageReceiptMap.put(messageStanza.getId(), new Pair<Message, Conversation>(message, conversation));
            Logger.debug(TAG, "Sent message to conversation " + chat.getThreadId() + " with " + chat.getJid());
            // With acks, onMessageSent waits for the stream report that this request asks for;
            // without acks the listeners are told at once with the caller's map.
            if (isAckEnabled) {
                jaxmpp.getModulesManager().getModule(StreamManagementModule.class).request();
            } else {
                Logger.debug(TAG, "sendMessage");

                for (XmppWrapper.MessageWrapperListener listener : listeners) {
                    listener.onMessageSent(message, conversation, core);
                }
            }
        } catch (JaxmppException e) {
            Logger.error(TAG, e);
            messageReceiptMap.remove(message.getId());
            Logger.debug(TAG, "sendMessage JaxmppException je listener.onSendMessageFailed(conversation, message, Message.MESSAGE_STATUS_SENDING_FAILED);");
            for (XmppWrapper.MessageWrapperListener listener : listeners) {
                listener.onSendMessageFailed(conversation, message, 3);
            }
            // Only a client exception marks the send as failed, which makes the next reconnect
            // trigger close and rebuild the client.
            failedToSendMessage = true;
            triggerReconnectIfNeeded(serviceTicket);
        } catch (Exception ex) {
            Logger.error(TAG, ex.toString());
            messageReceiptMap.remove(message.getId());
            Logger.debug(TAG, "sendMessage Exception e listener.onSendMessageFailed(conversation, message, Message.MESSAGE_STATUS_SENDING_FAILED);");
            for (XmppWrapper.MessageWrapperListener listener : listeners) {
                listener.onSendMessageFailed(conversation, message, 3);
            }
            triggerReconnectIfNeeded(serviceTicket);
        }
    }

    /**
     * Same flow as sendMessage, but addressed to the conversation's group JID with the recipient
     * JIDs listed inside the stanza, and it needs at least three contact methods. It never changes
     * failedToSendMessage.
     */
    @Override
    public void sendGroupMessage(Conversation conversation, Message message, ContactMethod contactMethod, HashMap<String, String> core) {
        String target = JidUtil.getGroupMMSJid(conversation.getId());
        if (TextUtils.isEmpty(target)) {
            for (XmppWrapper.MessageWrapperListener listener : listeners) {
                listener.onSendMessageFailed(conversation, message, 3);
            }
            return;
        }

        if (conversation == null
                || conversation.getContactMethods() == null
                || conversation.getContactMethods().size() < 3) {
            for (XmppWrapper.MessageWrapperListener listener : listeners) {
                listener.onSendMessageFailed(conversation, message, 3);
            }
            return;
        }

        final List<String> groupMessageRecipientList = new ArrayList<String>();
        // The sending contact method is left out by comparing addresses without case; members A, B
        // and C sending as b give recipients A and C.
        for (ContactMethod destinationContactMethod : conversation.getContactMethods()) {
            if (! destinationContactMethod.getAddress().equalsIgnoreCase(contactMethod.getAddress())) {
                groupMessageRecipientList.add(JidUtil.getJid(destinationContactMethod));
            }
        }
        Logger.debug(TAG, "sendGroupMessage groupMessageRecipientList: " + (groupMessageRecipientList) + " , groupMessageRecipientList.size(): " + (groupMessageRecipientList.size()));

        try {
            final Chat chat = createGroupChatIfNeeded(target, conversation.getId());
            if (chat == null) {
                return;
            }
            chat.setThreadId(conversation.getId());

            tigase.jaxmpp.core.client.xmpp.stanzas.Message messageStanza;

            if (message instanceof MultiMediaMessage) {
                MultiMediaMessage multiMediaMessage = (MultiMediaMessage) message;
                Logger.debug(TAG, "sendGroupMessage MultiMediaMessage " + (multiMediaMessage.getSmsAsset()));
                messageStanza = chat.createGroupMediaMessage(multiMediaMessage.getId(),
                        multiMediaMessage.getContent().getText(), groupMessageRecipientList,
                        multiMediaMessage.getMediaUrl(),
                        multiMediaMessage.getSmsAsset(),
                        multiMediaMessage.getMimeType(),
                        multiMediaMessage.getAssetType(),
                        multiMediaMessage.getKey());
            } else {
                final String originalMessage = message.getContent().getText();
                final String safeMessage = EscapeUtils.escape(originalMessage);
                messageStanza = chat.createGroupMessage(message.getId(), safeMessage, groupMessageRecipientList);
            }
            Logger.debug(TAG, "sendGroupMessage sending message stanza as " + (messageStanza.getAsString()));
            MessageModule messageModule = jaxmpp.getModulesManager().getModule(MessageModule.class);
            if (messageModule != null) {
                final MessageDeliveryReceiptsExtension extension = messageModule.getExtensionChain().getExtension(MessageDeliveryReceiptsExtension.class);
                if (extension != null) {
                    messageStanza = (tigase.jaxmpp.core.client.xmpp.stanzas.Message) extension.beforeSend(messageStanza);
                }
            }
			jaxmpp.getModule(MessageModule.class).sendMessage(messageStanza);
			messageReceiptMap.put(messageStanza.getId(), new Pair<Message, Conversation>(message, conversation));
            Logger.debug(TAG, "sendGroupMessage Sent message to conversation " + chat.getThreadId() + " with " + chat.getJid());
            if (isAckEnabled) {
                jaxmpp.getModulesManager().getModule(StreamManagementModule.class).request();
            } else {
                for (XmppWrapper.MessageWrapperListener listener : listeners) {
                    listener.onMessageSent(message, conversation, core);
                }
            }
        } catch (JaxmppException e) {
            Logger.error(TAG, e);
            messageReceiptMap.remove(message.getId());
            for (XmppWrapper.MessageWrapperListener listener : listeners) {
                listener.onSendMessageFailed(conversation, message, 3);
            }
            triggerReconnectIfNeeded(serviceTicket);
        } catch (Exception ex) {
            Logger.error(TAG, ex.toString());
            messageReceiptMap.remove(message.getId());
            for (XmppWrapper.MessageWrapperListener listener : listeners) {
                listener.onSendMessageFailed(conversation, message, 3);
            }
            triggerReconnectIfNeeded(serviceTicket);
        }
    }

    /**
     * Maps starting and stopping typing to composing and paused on the conversation's chat; any
     * failure is logged and may start a reconnect.
     */
    @Override
    public void typingChanged(Conversation conversation, boolean isStartTyping) {
        Logger.debug(TAG, "typingChanged " + (conversation) + " isStartTyping " + isStartTyping);
        if (conversation == null) {
            return;
        }
        String target = JidUtil.getJid(((ConversationImpl) conversation).getToContactMethod());
        if (TextUtils.isEmpty(target)) {
            return;
        }
        try {
            final Chat chat = createChatIfNeeded(target, conversation.getId());
            if (chat != null && jaxmpp != null) {
                final MessageModule messageModule = jaxmpp.getModule(MessageModule.class);
                ChatStateExtension chatStateExtension = messageModule.getExtensionChain().getExtension(ChatStateExtension.class);
                if (chatStateExtension != null) {
                    chatStateExtension.setOwnChatState(chat, isStartTyping ? ChatState.composing : ChatState.paused);
                } else {
                    Logger.error(TAG, "chat extensions are null");
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex);
            // trigger a reconnect attempt with the parameters that were used when connection was originally established
            triggerReconnectIfNeeded(serviceTicket);
        }
    }

    /**
     * Searches the open chats in order for a bare JID that matches without case; if none matches,
     * it creates a chat whose thread id is the conversation id. Returns null when there is no
     * client or no message module.
     */
    private Chat createChatIfNeeded(final String jid, final String conversationId) throws JaxmppException {
        if (jaxmpp != null) {
            Logger.debug(TAG, "createChatIfNeeded jaxmpp.getModulesManager() " + (jaxmpp.getContext().getModuleProvider().getModule(MessageModule.class)));
            MessageModule module = jaxmpp.getModulesManager().getModule(MessageModule.class);
            if (module != null) {
                for (Chat chat : module.getChats()) {
                    if (chat != null) {
                        if (chat.getJid().getBareJid().toString().equalsIgnoreCase(jid)) {
                            return chat;
                        }
                    }
                }
                final Chat chat = module.createChat(JID.jidInstance(jid));
                chat.setThreadId(conversationId);
                return chat;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Synchronized version of the same find-or-create rule, used for group JIDs.
     */
    private synchronized Chat createGroupChatIfNeeded(final String jid, final String conversationId) throws JaxmppException {
        if (jaxmpp != null) {
            Logger.debug(TAG, "createGroupChatIfNeeded jaxmpp.getModulesManager() " + (jaxmpp.getContext().getModuleProvider().getModule(MessageModule.class)));
            MessageModule module = jaxmpp.getModulesManager().getModule(MessageModule.class);
            for (Chat chat : module.getChats()) {
                if (chat.getJid().getBareJid().toString().equalsIgnoreCase(jid)) {
                    return chat;
                }
            }
            final Chat chat = module.createChat(JID.jidInstance(jid));
            chat.setThreadId(conversationId);
            return chat;
        }
        return null;
    }

    /**
     * Each call counts one attempt, and every third attempt doubles the delay, capped at the
     * configured maximum backoff in seconds times 1000. With the 3000 ms base, attempts 1 and 2
     * give 3000, attempts 3 to 5 give 6000 and attempts 6 to 8 give 12000. Any exception, such as
     * an unset API object, returns 3000.
     */
    private long getReconnectDelay() {
        try {
            reconnectAttempt++;
            if (GeneralUtil.shouldOverrideDebug) {
                Logger.debug(TAG, "reconnectAttempt = " + (reconnectAttempt));
            }
            if (reconnectAttempt > 1) {
                if (reconnectAttempt % 3 == 0) {
                    reconnectTime *= 2;
                    reconnectTime = Math.min(reconnectTime, (gartaBexAPI.getFirebaseConfigService().getXmppConnectionMaxBackoff() * 1000));
                }
            }
            if (GeneralUtil.shouldOverrideDebug) {
                Logger.debug(TAG, "getReconnectDelay = " + (reconnectTime) + " milliseconds");
            }
            return reconnectTime;

        } catch (Exception e) {
            Logger.error(TAG, e);
            return DEFAULT_RETRY_STEP * 1000;
        }
    }

    /**
     * Restarts recovery only in the foreground; resetReconnectPattern does the work.
     */
    @Override
    public void resetReconnectTimer(String serviceTicket) {
        Logger.debug(TAG, "resetReconnectTimer");
        if (isForeground.get()) {
            resetReconnectPattern(serviceTicket);
        }
    }

    /**
     * Replaces the client with a fresh one configured like the constructor's, clears its roster
     * store and attaches new handlers. In the background it does nothing and the old client stays
     * in place.
     */
    private synchronized void reInitializeXmpp() {
        if (isForeground.get()) {
            jaxmpp = null;
            System.gc();

            jaxmpp = new AndroidJaxmpp();
            jaxmpp.getConnectionConfiguration().setServer(urlHelper.getXmppServerDomain());
            jaxmpp.getConnectionConfiguration().setPort(urlHelper.getXmppPort());
            Logger.debug(TAG, "urlHelper.getXmppServerDomain() " + (urlHelper.getXmppServerDomain()));

            if (urlHelper.getXmppServerDomain().startsWith("ws")) {
                jaxmpp.getConnectionConfiguration().setBoshService(urlHelper.getXmppServerDomain() + ":" + urlHelper.getXmppPort());
                jaxmpp.getConnectionConfiguration().setConnectionType(ConnectionConfiguration.ConnectionType.websocket);
            } else {
                jaxmpp.getConnectionConfiguration().setServer(urlHelper.getXmppServerDomain());
                jaxmpp.getConnectionConfiguration().setPort(urlHelper.getXmppPort());
                jaxmpp.getConnectionConfiguration().setConnectionType(ConnectionConfiguration.ConnectionType.socket);
            }
            jaxmpp.getSessionObject().setProperty("BOSH#SEE_OTHER_HOST_KEY", false);
            Logger.debug(TAG, "context " + (jaxmpp.getContext()));


            final MessageModule messageModule = new MessageModule();
            jaxmpp.getModulesManager().register(messageModule);
            try {
                final MessageCarbonsModule messageCarbonsModule = new MessageCarbonsModule();
                jaxmpp.getModulesManager().register(messageCarbonsModule);
            } catch (JaxmppException ex) {
                Logger.error(TAG, ex);
            }

            final GameModule gameModule = new GameModule();
            jaxmpp.getModulesManager().register(gameModule);

            PresenceModule.setPresenceStore(jaxmpp.getSessionObject(),
                    new J2SEPresenceStore());
            final PresenceModule presenceModule = new PresenceModule();
            jaxmpp.getModulesManager().register(presenceModule);

            final RosterModule rosterModule = new RosterModule();
            RosterModule.setRosterStore(jaxmpp.getSessionObject(),
                    new DefaultRosterStore());
            jaxmpp.getModulesManager().register(rosterModule);
            RosterStore store = rosterModule.getRosterStore();
            store.clear();

            final ChatStateExtension chatStateExtension = new ChatStateExtension(messageModule.getChatManager());
            messageModule.addExtension(chatStateExtension);
            chatStateExtension.setDisabled(false);

            final MessageDeliveryReceiptsExtension messageDeliveryExtension = new MessageDeliveryReceiptsExtension(jaxmpp.getContext());
            messageModule.addExtension(messageDeliveryExtension);
            initializeListeners(jaxmpp);
        }
    }

    /**
     * If the client is not connected, it rebuilds the client, clears scheduled attempts and
     * schedules a new one with the next backoff delay; if it is connected, the listeners are told
     * again.
     */
    private void resetReconnectPattern(String serviceTicket) {
        Logger.debug(TAG, "resetReconnectPattern()");
        if (!isNetworkConnected.get()) {
            Logger.debug(TAG, "resetReconnectPattern skipping network not connected");
        }

        boolean connStatus = isConnected();
        if (!connStatus) {
            Logger.debug(TAG, "No connection is present, performing timer destroy");
            reInitializeXmpp();

            resetReconnectData();
            triggerReconnectIfNeeded(serviceTicket);

        } else {
            Logger.debug(TAG, "there are a connection now");
            setConnected(true);
        }
    }

    /**
     * Applies the same ws prefix rule as the constructor to the current client only; a later
     * reInitializeXmpp goes back to the URL helper's values.
     */
    @Override
    public void setAddressAndPort(final String address, final int port) {
        if (address.startsWith("ws")) {
            jaxmpp.getConnectionConfiguration().setBoshService(address + ":" + port);
            jaxmpp.getConnectionConfiguration().setConnectionType(ConnectionConfiguration.ConnectionType.websocket);
        } else {
            jaxmpp.getConnectionConfiguration().setServer(address);
            jaxmpp.getConnectionConfiguration().setPort(port);
            jaxmpp.getConnectionConfiguration().setConnectionType(ConnectionConfiguration.ConnectionType.socket);
        }
    }

    /**
     * Sends active or gone to a one-to-one conversation. Conversations of type 2 and target JIDs
     * of type 1 are skipped. The send runs on the executor and reads the current client there.
     */
    @Override
    public void setChatState(Conversation conversation, State state) {
        if (conversation != null) {
            String toJid = JidUtil.getJid(((ConversationImpl) conversation).getToContactMethod());
            if (conversation.getType() == 2) {
                return;
            }
            if (TextUtils.isEmpty(toJid) || JidUtil.getJidType(toJid) == 1) {
                return;
            }

            ChatState chatState = null;
            switch (state) {
                case Active: {
                    chatState = ChatState.active;
                    break;
                }
                case Gone: {
                    chatState = ChatState.gone;
                    break;
                }
            }

            // States other than Active and Gone leave chatState null; that case, like a missing
            // chat, stores a FailedChatState instead of sending.
            Chat chat = null;
            try {
                chat = createChatIfNeeded(toJid, conversation.getId());
            } catch (JaxmppException e) {
                e.printStackTrace();
            }
            if (chatState != null && chat != null) {
                final ChatState finalChatState = chatState;
                final Chat finalChat = chat;
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (jaxmpp != null && jaxmpp.getContext() != null && jaxmpp.getContext().getSessionObject() != null) {
                            try {
                                jaxmpp.getModule(MessageModule.class).getExtensionChain().getExtension(ChatStateExtension.class).setOwnChatState(finalChat, finalChatState);
                            } catch (JaxmppException e) {
                                Logger.error(TAG, e);
                                triggerReconnectIfNeeded(serviceTicket);
                                // A client error schedules a reconnect and records the state that
                                // was not sent.
                                failedChatState = new FailedChatState(toJid, finalChatState, conversation.getId());
                            } catch (Exception ex) {
                                Logger.error(TAG, ex);
                            }
                        }
                    }
                });
            } else {
                failedChatState = new FailedChatState(toJid, chatState, conversation.getId());
            }
        }
    }

    /**
     * Value holder for a chat state that was not sent, with its target JID and conversation id.
     */
    private class FailedChatState {
        private FailedChatState(String toJid, ChatState chatState, String conversationId) {
            this.toJid = toJid;
            this.chatState = chatState;
            this.conversationId = conversationId;
        }

        private String toJid;

        public String getToJid() {
            return toJid;
        }

        public ChatState getChatState() {
            return chatState;
        }

        public String getConversationId() {
            return conversationId;
        }

        private ChatState chatState;
        private String conversationId;
    }

    /**
     * Queues the disconnect behind any executor work already submitted and shuts the executor down
     * from inside that same task, so earlier tasks finish first.
     */
    @Override
    public void destroy() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                disconnect();
                executorService.shutdown();
            }
        });
        jidToConnect = null; // jaxmpp stays: the queued disconnect, its carbons answer and the logged-out handler read it
    }

    /**
     * The tickets are compared without case, and only a changed ticket schedules a reconnect, and
     * then only in the foreground.
     */
    @Override
    public void onServiceTicketChanged(String serviceTicket) {
        Logger.debug(TAG, "refreshing ticket " + (serviceTicket));
        if (this.serviceTicket == null || !this.serviceTicket.equalsIgnoreCase(serviceTicket)) {
            this.serviceTicket = serviceTicket;
            if (isForeground.get()) {
                triggerReconnectIfNeeded(this.serviceTicket);
            }
        }
    }

    /**
     * Returns false until the session reports a populated roster. After that the best presence
     * decides when there is one. With no presence, a roster item subscribed in the to direction
     * gives false, a missing roster store gives false, and anything else gives null. Null is also
     * returned when there is no client or session.
     */
    @Override
    public Boolean isOnline(String jidFromString) {
        if (this.jaxmpp != null) {
            if (this.jaxmpp.getContext() != null && this.jaxmpp.getContext().getSessionObject() != null) {

                Boolean roasterPopulated = (Boolean) this.jaxmpp.getContext().getSessionObject().getProperty("ROASTER#ROASTER_SUCCESFULLY_POPULATED");

                if (roasterPopulated == null || !roasterPopulated) {
                    //report offline until the roster is populated
                    Logger.debug(TAG, "isOnline, no, roster is not populated " + (roasterPopulated));
                    return false;
                }

                BareJID jid = BareJID.bareJIDInstance(jidFromString);
                Boolean online = null;
                try {
                    PresenceStore presenceStore = null;
                    if (this.jaxmpp != null) {
                        presenceStore = PresenceModule.getPresenceStore(this.jaxmpp.getSessionObject());
                    }
                    if (presenceStore != null) {
                        Presence p = presenceStore.getBestPresence(jid);
                        if (p != null) {
                            Logger.debug(TAG, "presence for jid " + (p.getAsString()));
                            Logger.debug(TAG, "presence for jid " + (p.getType()));
                            online = (p != null ? p.getType() != StanzaType.unavailable : false);
                        }
                    }
                } catch (XMLException e) {
                    if (GeneralUtil.shouldOverrideDebug) {
                        Logger.debug(TAG, e.toString());
                    }
                }
                if (online == null) {
                    RosterStore rosterStore = null;
                    if (this.jaxmpp != null) {
                        rosterStore = RosterModule.getRosterStore(this.jaxmpp.getSessionObject());
                    }
                    if (rosterStore != null) {
                        RosterItem i = rosterStore.get(jid);
                        if (i != null) {
                            if (i.getSubscription().isTo()) {
                                online = false;
                            }
                        }
                    } else {
                        online = false;
                    }

                }
                return online;
            }
        }
        return null;
    }

    /**
     * Sends a one-element list holding the bare JID to the contacts service.
     */
    private void updateOnlineStatus(JID jid, boolean online) {
        List<String> jids = new ArrayList<String>();
        jids.add(jid.getBareJid().toString());
        this.gartaBexAPI.getContactsService().updateLastSeenForJids(jids);
    }

    /**
     * Synchronized broadcast of connected or disconnected to all message listeners and then to the
     * monitor listener.
     */
    private synchronized void setConnected(boolean connected) {
        for (MessageWrapperListener listener : listeners) {
            if (connected) {
                listener.onConnected();
            } else {
                listener.onDisconnected();
            }
        }
        if (xmppListener != null && connected) {
            xmppListener.onConnected();
        } else if (xmppListener != null) {
            xmppListener.onDisconnected();
        }
    }

    /**
     * False when no client exists; otherwise whatever the client reports.
     */
    @Override
    public boolean isConnected() {
        if (this.jaxmpp != null) {
            return this.jaxmpp.isConnected();
        }
        return false;
    }

    /**
     * Going to the background resets the backoff, so the next recovery in the foreground starts
     * again at 3000 ms.
     */
    @Override
    public void isForeground(boolean isForeground) {
        this.isForeground.set(isForeground);
        if (!isForeground) {
            resetTimingForReconnect();
        }
    }

    /**
     * Schedules at most one pending reconnect. It skips when a task is already pending, in the
     * background, or when connected with no failed send. It also skips when no JID is known,
     * telling listeners onDisconnected, and after a requested disconnect, which it clears. After a
     * failed send it first closes and rebuilds the client.
     */
    private void triggerReconnectIfNeeded(final String serviceTicket) {
        synchronized (reconnectLock) {
            Logger.debug(TAG, "triggerReconnectIfNeeded");
            if (reconnectTask == null) {
                if (!isForeground.get()) {
                    return;
                }
                if (!isNetworkConnected.get()) {
                    Logger.debug(TAG, "resetReconnectPattern skipping network not connected");
                }
                if (jaxmpp != null && jaxmpp.isConnected() && !failedToSendMessage) {
                    Logger.debug(TAG, "It is connected don't do anything");
                    return;
                }

                if (failedToSendMessage) {
                    disconnectXmpp();
                    reInitializeXmpp();
                }
                if (jidToConnect == null) {
                    Logger.debug(TAG, "triggerReconnect(): not able to start reconnection cycle as the connected JID is null");
                    for (MessageWrapperListener listener : listeners) {
                        listener.onDisconnected();
                    }
                    return;
                }
                if (disconnectRequested) {
                    Logger.debug(TAG, "triggerReconnect(): not starting reconnect as disconnect was requested");
                    resetReconnectData();
                    return;
                }
                // The task clears reconnectTask under the lock before connecting, so a failure
                // inside connect can schedule the next attempt.
                reconnectTask = new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (reconnectLock) {
                            reconnectTask = null;
                        }
                        connect(jidToConnect, serviceTicket);
                    }
                };
                // Each attempt gets a new Timer; the old timer is cancelled so only this task
                // remains scheduled.
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                }
                reconnectTimer = new Timer();
                try {
                    long reconnectDelay = getReconnectDelay();
                    reconnectTimer.schedule(reconnectTask, reconnectDelay);
                } catch (IllegalStateException e) {
                    // timer or task already cancelled
                }
            }
        }
    }

    /**
     * Clears disconnectRequested and cancels any scheduled reconnect and its timer; the timer is
     * set to null and recreated by the next trigger.
     */
    private synchronized void resetReconnectData() {
        disconnectRequested = false;
        synchronized (reconnectLock) {
            if (reconnectTask != null) {
                reconnectTask.cancel();
                reconnectTask = null;
            }
        }
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        if (reconnectTimer != null) {
            reconnectTimer.purge();
        }
        reconnectTimer = null;
    }

    /**
     * Starts pings only when no ping timer exists: the first after 15000 ms, then every 60000 ms.
     * A client error stops the pings and may schedule a reconnect. The logout handler cancels the
     * timer, so each login starts a new one.
     */
    private void setPingTask() {
        if (pingTimer == null) {
            Logger.debug(TAG, "setPingTask");
            pingTimer = new Timer();
            pingTimer.scheduleAtFixedRate(pingTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (jaxmpp != null && jidToConnect != null) {
                            // Only the domain of the account's JID is pinged; user@server becomes
                            // server.
                            jaxmpp.getModule(PingModule.class).ping(JID.jidInstance(JID.jidInstance(jidToConnect).getDomain()),
                                    pingAsyncCallback);
                        }
                    } catch (JaxmppException e) {
                        e.printStackTrace();
                        cancelPingTask();
                        if (isForeground.get()) {
                            triggerReconnectIfNeeded(serviceTicket);
                        }
                    }

                }
            }, 15 * 1000, 60 * 1000);
        }
    }

    private void cancelPingTask() {
        if (pingTask != null) {
            pingTask.cancel();
            pingTask = null;
        }
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }

    /**
     * Event with no parameters, sent on every unrequested logout.
     */
    private void sendErrorConnectionAnalytic() {
        final HashMap<String, String> params = new HashMap<String, String>();
        npAnalyticsWrapper.buildLogEvent("xmppErrorConnection", params);
    }

    /**
     * viewtime is the whole login time measured from connect, and trueviewtime is the connector
     * time read once from the handler. A connect at 1000, connector up at 1400 and login at 1900
     * give viewtime 900 and trueviewtime 400.
     */
    private void sendConnectionAnalytic() {
        final HashMap<String, String> params = new HashMap<String, String>();
        long timeDifference = System.currentTimeMillis() - connectionTimeStamp;
        params.put("viewtime", "" + timeDifference);
        params.put("trueviewtime", "" + ((JaxmppConnectorConnectHandler) jaxmppConnectorConnectedHandler).getConnectTime());
        connectionTimeStamp = -1;
        Logger.debug(TAG, "sendConnectionAnalytic " + (params));
        npAnalyticsWrapper.buildLogEvent("xmppConnectionTime", params);
    }

    /**
     * Event with no parameters, sent on every failed authentication.
     */
    private void sendErrorAuthorizationAnalytic() {
        final HashMap<String, String> params = new HashMap<String, String>();
        npAnalyticsWrapper.buildLogEvent("xmppErrorAuthorization", params);
    }

    /**
     * Logs the raw text of the error stanza as errormsg.
     */
    private void sendErrorStanza(final String errorMessage) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("errormsg", errorMessage);
        npAnalyticsWrapper.buildLogEvent("xmppErrorStanza", params);
    }

    private tigase.jaxmpp.core.client.xmpp.stanzas.Message createAnswerForMessageReceipt(final tigase.jaxmpp.core.client.xmpp.stanzas.Message message) {
        try {
            final String messageId = message.getId();
            final tigase.jaxmpp.core.client.xmpp.stanzas.Message receiptMessage = tigase.jaxmpp.core.client.xmpp.stanzas.Message.create();
            receiptMessage.setId(UIDGenerator.next());
            receiptMessage.setTo(message.getFrom());
            final Element elem = ElementFactory.create("received", (String) null, "urn:xmpp:receipts");
            if (messageId != null) {
                elem.setAttribute("id", messageId);
            }
            final Element active = ElementFactory.create("active", null, ChatState.XMLNS);
            receiptMessage.addChild(elem);
            receiptMessage.addChild(active);

        } catch (XMLException xe) {
            Logger.error(TAG, xe);
        } catch (JaxmppException e) {
            Logger.error(TAG, e);
        }
        return null;
    }

    /**
     * Maps active, gone and inactive to the wrapper's State; any other value, including null,
     * gives null.
     */
    private State convertChatState(ChatState chatState) {
        if (chatState != null) {
            switch (chatState) {
                case active: {
                    return State.Active;
                }
                case gone: {
                    return State.Gone;
                }
                case inactive: {
                    return State.Inactive;
                }
            }
        }
        return null;
    }

    /**
     * Only stores the flag; the reconnect paths read it for logging.
     */
    @Override
    public void setNetworkConnected(boolean isConnected) {
        this.isNetworkConnected.set(isConnected);
    }

    /**
     * True when the stanza has a non-empty body or a media child; a parse error counts as false.
     */
    private boolean isInstantMessageStanza(tigase.jaxmpp.core.client.xmpp.stanzas.Message messageStanza) {
        try {
            return !(TextUtils.isEmpty(messageStanza.getBody()) && messageStanza.getMedia() == null);
        } catch (XMLException e) {
            Logger.error(TAG, e);
            return false;
        }
    }

    /**
     * Sends a game action in a one-to-one chat as a message whose body names the game and the
     * action. It carries a media child for the sender's image and a game child with the session,
     * image, key and type, plus receiver fields when a receiver URL is set. Pending tracking and
     * ack handling match sendMessage, and NUDGE sends are also logged to analytics.
     */
    @Override
    public void sendGameMessage(Conversation conversation, GameMessage message) {
        String target = JidUtil.getJid(((ConversationImpl) conversation).getToContactMethod());

        if (TextUtils.isEmpty(target)) {
            for (XmppWrapper.MessageWrapperListener listener : listeners) {
                listener.onSendMessageFailed(conversation, message, 3);
            }
            return;
        }

        tigase.jaxmpp.core.client.xmpp.stanzas.Message m;
        try {
            final Chat chat = createChatIfNeeded(target, conversation.getId());
            if (chat == null) {
                return;
            }
            chat.setThreadId(conversation.getId());
            m = chat.createMessage(message.getId(), message.getGameId());
            Element game = ElementFactory.create("game", "", "textplus:game");
            game.setAttribute("action", message.getAction().toString());
            game.setAttribute("gameID", message.getGameId());
            game.setAttribute("sessionID", message.getSessionId());
            game.setAttribute("imageURL", message.getImageUrl());
            game.setAttribute("encryptionKey", message.getMediaKey());
            game.setAttribute("mediaAssetType", message.getAssetType());
            game.setAttribute("mime-type", message.getMimeType());
            if (!TextUtils.isEmpty(message.getReceiverUrl())) {
                game.setAttribute("receiverImageURL", message.getReceiverUrl());
                game.setAttribute("receiverEncryptionKey", message.getReceiverKey());
                game.setAttribute("receiverMediaAssetType", message.getReceiverAssetType());
                game.setAttribute("receivermime-type", message.getReceiverMimeType());
            }

            // The body is the game id, a dash and the action's string form, formatted with
            // Locale.US; id g1 and an action whose string is X give g1-X.
            m.setBody(String.format(Locale.US, "%1$s-%2$s", message.getGameId(), message.getAction()));
            Element media = ElementFactory.create("media", "", "textplus:media");
            media.setAttribute("mediaAssetType", message.getAssetType());
            media.setAttribute("mime-type", message.getMimeType());
            media.setAttribute("href", message.getImageUrl());
            media.setAttribute("mediaAssetType", message.getAssetType());
            media.setAttribute("mediaKey", message.getMediaKey());
            m.addChild(media);
            m.addChild(game);
            Logger.debug(TAG, "sending message stanza as " + (m.getAsString()));
            MessageModule messageModule = jaxmpp.getModulesManager().getModule(MessageModule.class);
            if (messageModule != null) {
                final MessageDeliveryReceiptsExtension extension = messageModule.getExtensionChain().getExtension(MessageDeliveryReceiptsExtension.class);
                if (extension != null) {
                    m = (tigase.jaxmpp.core.client.xmpp.stanzas.Message) extension.beforeSend(m);
                }


            }
            jaxmpp.getModule(MessageModule.class).sendMessage(m);
            messageReceiptMap.put(m.getId(), new Pair<Message, Conversation>(message, conversation));
            Logger.debug(TAG, "Sent message to conversation " + chat.getThreadId() + " with " + chat.getJid());
            if (isAckEnabled) {
                jaxmpp.getModulesManager().getModule(StreamManagementModule.class).request();
            } else {
                for (XmppWrapper.MessageWrapperListener listener : listeners) {
                    listener.onMessageSent(message, conversation, null);
                }
            }
            // The nudge analytic is logged only after the send itself has succeeded.
            if (message.getAction() == GameMessage.Action.NUDGE) {
                final HashMap<String, String> params = new HashMap<String, String>();
                params.put("game_sessionid", message.getSessionId());
                params.put("gameid", message.getGameId());
                params.put("threadid", message.getConversationId());
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("gameNudge", params);
            }
        } catch (JaxmppException e) {
            Logger.error(TAG, e);
            messageReceiptMap.remove(message.getId());
            for (XmppWrapper.MessageWrapperListener listener : listeners) {
                listener.onSendMessageFailed(conversation, message, 3);
            }
            triggerReconnectIfNeeded(serviceTicket);
        }
    }

    /**
     * Debounce: the pending post is removed first, so only the latest request runs. A call at 0 s
     * asking for 5 s followed by a call at 2 s asking for 1 s runs one sync at 3 s.
     */
    private void syncRosterAfter(float seconds) {
        handler.removeCallbacks(syncRoster);
        handler.postDelayed(syncRoster, (long) (seconds * 1000));
    }

    /**
     * Marks the roster as synced and, when the session reports a populated roster, reconciles it
     * on the executor. Active JIDs from the contacts service that are missing from the roster are
     * added, and items with an empty local part or domain are removed.
     */
    private void syncRoster() {
        // While disconnected it returns before setting rosterPopulated, so roster events can still
        // move a later sync forward.
        if (jaxmpp != null && !jaxmpp.isConnected()) {
            return;
        }
		rosterPopulated = true;

        RosterStore store = null;
        Boolean roasterPopulated = false;
        if (jaxmpp != null) {
            store = RosterModule.getRosterStore(jaxmpp.getSessionObject());
            roasterPopulated = (Boolean) jaxmpp.getContext().getSessionObject().getProperty("ROASTER#ROASTER_SUCCESFULLY_POPULATED");

            Logger.debug(TAG, "isRoasterPopulated 1 " + roasterPopulated);
        }
        Logger.debug(TAG, "rosterStore is null " + (store == null));
        Logger.debug(TAG, "isRoasterPopulated 2" + roasterPopulated);
        if (store != null && roasterPopulated != null && roasterPopulated) {
            // The item list is read on this thread and handed to the background task.
            final List<RosterItem> rosterItems = store.getAll();
            executorService.submit(new Runnable() {

                @Override
                public void run() {
                    try {
                        List<BareJID> jidsToAdd = new ArrayList<BareJID>();
                        List<BareJID> jidsToRemove = new ArrayList<BareJID>();
                        List<BareJID> jidsToApprove = new ArrayList<BareJID>();
                        // Roster bare JIDs are collected so the contacts service list can be
                        // compared against them by BareJID equality.
                        List<BareJID> bareJidRosterItems = new ArrayList<BareJID>(rosterItems.size());
                        for (RosterItem rosterItem : rosterItems) {
                            bareJidRosterItems.add(rosterItem.getJid());
                            if (!rosterItem.getSubscription().isTo() && !rosterItem.isAsk()) {
                                jidsToApprove.add(rosterItem.getJid());
                            }
                        }

                        final List<String> gartaBexJids = gartaBexAPI.getContactsService().getActiveGartaBexJids();

                        for (String stringJid : gartaBexJids) {
                            BareJID jid = BareJID.bareJIDInstance(stringJid);
                            if (jid != null && !Util.isEmpty(jid.getLocalpart()) && !Util.isEmpty(jid.getDomain())) {
                                if (!bareJidRosterItems.contains(jid)) {
                                    jidsToAdd.add(jid);
                                }
                            }
                        }

                        for (BareJID jid : bareJidRosterItems) {
                            if (jid == null || Util.isEmpty(jid.getLocalpart()) || Util.isEmpty(jid.getDomain())) {
                                jidsToRemove.add(jid);
                            }
                        }
                        // The store is read again inside the task, so the changes go to whichever
                        // client is current when the task runs.
                        RosterStore store = RosterModule.getRosterStore(jaxmpp.getSessionObject());
                        for (final BareJID jid : jidsToAdd) {
                            Logger.debug(TAG, "Presence: Adding to roster: " + jid);
                            if (store != null) {
                                try {
                                    store.add(jid, null, null);
                                } catch (final JaxmppException e) {
                                    if (GeneralUtil.shouldOverrideDebug) {
                                        Logger.debug(TAG, e.toString());
                                    }
                                }
                            }
                        }

                        for (final BareJID jid : jidsToRemove) {
                            Logger.debug(TAG, "Presence: Removing from roster: " + jid);
                            if (store != null) {
                                try {
                                    store.remove(jid);
                                } catch (final JaxmppException e) {
                                    if (GeneralUtil.shouldOverrideDebug) {
                                        Logger.debug(TAG, e.toString());
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Logger.error(TAG, ex);
                    }
                }
            });
        } else if (roasterPopulated != null && !roasterPopulated) {
            Logger.debug(TAG, "we couldn't fetch a copy for the roster disabling presence/roster");
        } else {
            Logger.debug(TAG, "ROASTER_SUCCESFULLY_POPULATED returned null");
        }
    }
}
