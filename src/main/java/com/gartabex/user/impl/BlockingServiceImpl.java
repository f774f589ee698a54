/*
 * Keeps a client-side map from contact-method JIDs to a blocked flag and changes it through
 * network calls, which run one at a time on a private single-thread executor. blockContactMethods
 * and refreshList queue jobs on that executor. When the server reply succeeds, a job updates the
 * map under the map's own lock, then posts listener callbacks to the UI thread through the UI
 * handler. The isContactMethodBlocked overloads and getBlockedContatMethodList read the same map
 * under the same lock from any thread. Listeners sit in a synchronized list that is copied before
 * each notification, so a callback can register or unregister without disturbing the loop.
 */
package com.gartabex.user.impl;

import com.gartabex.data.ContactMethod;
import com.gartabex.data.Persona;
import com.gartabex.exceptions.GartabexAuthorizationException;
import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.responses.BlockContactsMethodsResponse;
import com.gartabex.network.responses.ListContactMethodsBlockedResponse;
import com.gartabex.npi.UIHandler;
import com.gartabex.user.BlockingListener;
import com.gartabex.user.BlockingService;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BlockingServiceImpl implements BlockingService {

    private static final String TAG = "BlockingServiceImpl";

    /**
     * Keyed by the JID string from JidUtil.getJid; true means blocked, and false means a
     * successful unblock went through this client. Entries are only ever put, never removed, so a
     * key set to false stays in the map. The map also serves as the lock for every read and write
     * of itself.
     */
    private final HashMap<String, Boolean> blockedContactMethods;
    private final NetworkService networkService;
    private final ExecutorService executorService;
    private final List<BlockingListener> listeners;
    private final UrlHelper urlHelper;
    private final UIHandler uiHandler;

    public BlockingServiceImpl(final NetworkService pNetworkService, final UrlHelper pUrlHelper, final UIHandler uiHandler) {
        // One worker thread runs block, unblock and refresh jobs in the order they were submitted,
        // so these jobs never overlap.
        this.executorService = Executors.newSingleThreadExecutor();
        // Wrapped as a synchronized list because registration happens on caller threads while
        // notification copies it on the UI thread.
        this.listeners = Collections.synchronizedList(new ArrayList<BlockingListener>());
        this.networkService = pNetworkService;
        this.urlHelper = pUrlHelper;
        this.uiHandler = uiHandler;
        this.blockedContactMethods = new HashMap<>();
    }

    /**
     * This api is used to check if a contact method is blocked
     *
     * @param pContactMethod Contact method to check
     */
    @Override
    public boolean isContactMethodBlocked(final ContactMethod pContactMethod) {

        // An empty map answers false straight away, before any JID is computed.
        synchronized (this.blockedContactMethods) {
            if (this.blockedContactMethods.isEmpty()) {
                return false;
            }
            final String tJid = JidUtil.getJid(pContactMethod);

            // A key present returns its stored flag, which is false after an unblock; a missing
            // key falls through to false below.
            if (this.blockedContactMethods.containsKey(tJid)) {
                return this.blockedContactMethods.get(tJid);
            }
        }

        return false;
    }

    @Override
    public boolean isContactMethodBlocked(String pJid) {

        // A string that JidUtil.isJid rejects is reported as not blocked without touching the map.
        if (JidUtil.isJid(pJid)) {
            synchronized (this.blockedContactMethods) {
                if (this.blockedContactMethods.containsKey(pJid)) {
                    return this.blockedContactMethods.get(pJid);
                }
            }
        } else {
            return false;
        }

        return false;
    }

    @Override
    public void blockContactMethods(List<ContactMethod> pContactMethods, Persona pPersona, boolean pShouldBlock) {

        // These final copies let the anonymous Runnable capture the arguments. The list reference
        // itself is not copied, so the job iterates whatever the caller's list holds when it runs.
        final List<ContactMethod> contactMethods = pContactMethods;
        final Persona persona = pPersona;
        final boolean shouldBlock = pShouldBlock;

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Stays null when the authorization exception below is caught, and a null response
                // is reported as reason 1001.
                BlockContactsMethodsResponse tResponse = null;
                if (shouldBlock) {
                    try {
                        // The whole list goes out in one request, together with the address of the
                        // persona's JID contact method.
                        tResponse = BlockingServiceImpl.this.networkService.blockContactMethods(contactMethods, persona.getJidContactMethod().getAddress());
                    } catch (GartabexAuthorizationException e) {
                        Logger.error(BlockingServiceImpl.TAG, e);
                    }
                    if (tResponse != null) {
                        // The local map changes only after a successful reply; each method is
                        // stored under its JID with true.
                        if (BlockingServiceImpl.this.urlHelper.isSuccessful(tResponse.getResponseCode())) {
                            synchronized (BlockingServiceImpl.this.blockedContactMethods) {
                                for (ContactMethod tContactMethod : contactMethods) {
                                    BlockingServiceImpl.this.blockedContactMethods.put(JidUtil.getJid(tContactMethod), true);
                                }
                            }
                            reportBlockingSuccess();
                        } else {
                            // The server answered with a non-success code: reason 1002, with that
                            // code passed on as the HTTP error.
                            reportBlockingError(1002, tResponse.getResponseCode());
                        }
                    } else {
                        // No response, either from the caught authorization failure or a null
                        // return: reason 1001 and HTTP error 0.
                        reportBlockingError(1001, 0);
                    }
                } else {
                    try {
                        // Mirrors the block branch but stores false, so isContactMethodBlocked
                        // then answers false while the key remains.
                        tResponse = BlockingServiceImpl.this.networkService.unblockContactMethods(contactMethods, persona.getJidContactMethod().getAddress());
                    } catch (GartabexAuthorizationException e) {
                        Logger.error(BlockingServiceImpl.TAG, e);
                    }
                    if (tResponse != null) {
                        if (BlockingServiceImpl.this.urlHelper.isSuccessful(tResponse.getResponseCode())) {
                            synchronized (BlockingServiceImpl.this.blockedContactMethods) {
                                for (ContactMethod tContactMethod : contactMethods) {
                                    BlockingServiceImpl.this.blockedContactMethods.put(JidUtil.getJid(tContactMethod), false);
                                }
                            }
                            reportUnblockingSuccess();
                        } else {
                            reportBlockingError(1002, tResponse.getResponseCode());
                        }
                    } else {
                        reportBlockingError(1001, 0);
                    }
                }
            }
        };
        // Returns at once; the caller learns the outcome only through listener callbacks on the UI
        // thread.
        this.executorService.execute(runnable);
    }

    private void reportUnblockingSuccess() {
        this.uiHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Iterates a snapshot of the listeners, so a listener may unregister itself inside
                // its callback.
                for (BlockingListener blockingListener : new ArrayList<>(BlockingServiceImpl.this.listeners)) {
                    blockingListener.onUnblockingContactMethodSuccess();
                }
            }
        });
    }

    /**
     * Shared by block and unblock failures; reason is 1001 or 1002 as set in blockContactMethods,
     * and httpError is 0 when there was no response.
     */
    private void reportBlockingError(final int reason, final int httpError) {
        this.uiHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (BlockingListener blockingListener : new ArrayList<>(BlockingServiceImpl.this.listeners)) {
                    blockingListener.onBlockingContactMethodFailed(reason, httpError);
                }
            }
        });
    }

    private void reportBlockingSuccess() {
        this.uiHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final BlockingListener tBlockingListener : new ArrayList<>(BlockingServiceImpl.this.listeners)) {
                    tBlockingListener.onBlockingContactMethodSuccess();
                }
            }
        });
    }

    /**
     * Posted after every refresh attempt, whether it succeeded or not.
     */
    private void reportRefreshListFinished() {
        this.uiHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final BlockingListener tBlockingListener : new ArrayList<>(BlockingServiceImpl.this.listeners)) {
                    tBlockingListener.onBlockingListRefreshed();
                }
            }
        });
    }

    @Override
    public void refreshList() {
        final Runnable blockingListRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                ListContactMethodsBlockedResponse tResponse = null;
                try {
                    tResponse = networkService.getContactMethodBlocked();
                } catch (GartabexAuthorizationException e) {
                    Logger.error(BlockingServiceImpl.TAG, e);
                }
                // A failed or missing response leaves the map unchanged, but listeners are still
                // told that the refresh finished.
                if (tResponse != null && BlockingServiceImpl.this.urlHelper.isSuccessful(tResponse)) {
                    // Only the first element of the response body is read; its block list is taken
                    // as the server's blocked JIDs.
                    final String[] tContactMethodsBlockedString = tResponse.getResponseBody()[0].getBlockList();

                    final List<String> tContactMethodsBlocked = Arrays.asList(tContactMethodsBlockedString);
                    Logger.debug(BlockingServiceImpl.TAG, "contactMethodsBlocked " + tContactMethodsBlocked);

                    // Merges rather than replaces: JIDs the server lists become true, and keys it
                    // omits keep their current value.
                    BlockingServiceImpl.this.saveBlockedList(tContactMethodsBlocked);
                }

                reportRefreshListFinished();
            }
        };
        this.executorService.execute(blockingListRefreshRunnable);
    }

    @Override
    public List<String> getBlockedContatMethodList() {
        // Returns a copy of the blocked keys (value true), so callers cannot change the map.
        synchronized (this.blockedContactMethods) {
            final List<String> tBlocked = new ArrayList<>();
            for (Map.Entry<String, Boolean> tEntry : this.blockedContactMethods.entrySet()) {
                if (tEntry.getValue()) {
                    tBlocked.add(tEntry.getKey());
                }
            }
            return tBlocked;
        }
    }

    @Override
    public void registerBlockingListener(BlockingListener pBlockingListener) {
        // A listener that is already registered is not added again, so it receives each callback
        // once.
        if (!this.listeners.contains(pBlockingListener)) {
            this.listeners.add(pBlockingListener);
        }
    }

    @Override
    public void unRegisterBlockingListener(BlockingListener pBlockingListener) {
        if (this.listeners.contains(pBlockingListener)) {
            this.listeners.remove(pBlockingListener);
        }
    }

    /**
     * Each entry of blocklist ends up mapped to true whatever it held before; finding a stored
     * false only adds a debug log line. Keys that are absent from blocklist are left alone, so an
     * empty list changes nothing.
     */
    protected void saveBlockedList(final List<String> blocklist) {

        synchronized (this.blockedContactMethods) {
        for (String contactMethodBlocked : blocklist) {
            if (this.blockedContactMethods.containsKey(contactMethodBlocked)) {
                if (!this.blockedContactMethods.get(contactMethodBlocked)) {
                    Logger.debug(BlockingServiceImpl.TAG, "There are a discrepancy between server and client regarding a blocked user. " + contactMethodBlocked);
                    // the server's list wins
                    this.blockedContactMethods.put(contactMethodBlocked, true);
                } else {
                    this.blockedContactMethods.put(contactMethodBlocked, true);
                }
            } else {
                this.blockedContactMethods.put(contactMethodBlocked, true);
            }
        }
        }
    }
}
