/*
 * Serves the emojitone catalog from a raw JSON string held in storage, and refreshes that string
 * on the executor thread. Each refresh copies the listener list, then sends every copied handler a
 * start message, then success or failure, then finish. The static parser accepts a bare array or
 * an object holding it. destroy empties the list, so later refreshes notify no one.
 */
package com.gartabex.multimedia.impl;

import com.gartabex.data.Emojitone;
import com.gartabex.handler.BaseResponseHandler;
import com.gartabex.multimedia.EmojitoneService;
import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.responses.FetchEmojitonesResponse;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The emojitones catalog. fetchEmojitones answers at once from the copy kept in storage and
 * refreshes that copy from the backend (with its ETag) on the executor; registered handlers get
 * the fresh list.
 */
public class EmojitoneServiceImpl implements EmojitoneService {

    private static final String TAG = EmojitoneServiceImpl.class.getSimpleName();

    private final List<BaseResponseHandler> listeners = new ArrayList<BaseResponseHandler>();

    private final ExecutorService executorService;

    private final StorageWrapper storage;

    private final NetworkService networkService;

    private final UrlHelper urlHelper;

    public EmojitoneServiceImpl(final ExecutorService executorService, final StorageWrapper storage,
                                final NetworkService networkService, final UrlHelper urlHelper) {
        this.executorService = executorService;
        this.storage = storage;
        this.networkService = networkService;
        this.urlHelper = urlHelper;
    }

    @Override
    public void registerEmojitonesListener(final BaseResponseHandler listener) {
        synchronized (listeners) {
            // Null handlers and handlers already in the list are ignored, so a handler gets each
            // refresh message once.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void unregisterEmojitonesListener(final BaseResponseHandler listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public List<Emojitone> fetchEmojitones() {
        // The refresh is only queued here, so the list returned below is whatever copy storage
        // holds at that moment; the refreshed list reaches registered handlers only.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
        // parse returns an empty list for a null or blank stored string, and a partial list when
        // the JSON breaks partway through.
        return parse(storage.getRawEmojitones());
    }

    private void refresh() {
        // The snapshot is taken under the lock so handlers can register or unregister while
        // messages go out; a handler added after this point misses this refresh.
        final List<BaseResponseHandler> handlers;
        synchronized (listeners) {
            handlers = new ArrayList<BaseResponseHandler>(listeners);
        }
        for (BaseResponseHandler handler : handlers) {
            handler.sendStartMessage();
        }
        try {
            final FetchEmojitonesResponse response = networkService.fetchEmojitones(storage.getEmojitonesTag());
            String raw = null;
            // A body is kept only when the response exists, urlHelper counts its code as
            // successful and the body is non-empty; then the body, its ETag header and the current
            // time are stored together.
            if (response != null && urlHelper.isSuccessful(response.getResponseCode())
                    && response.getRawResponseBody() != null && !response.getRawResponseBody().isEmpty()) {
                raw = response.getRawResponseBody();
                storage.saveRawEmojitones(raw);
                storage.saveEmojitonesTag(response.getHeaderETag());
                storage.saveEmojitonesTimestamp(System.currentTimeMillis());
            }
            // 304 Not Modified keeps the stored copy
            final List<Emojitone> emojitones = parse(raw != null ? raw : storage.getRawEmojitones());
            for (BaseResponseHandler handler : handlers) {
                handler.sendSuccessMessage(emojitones);
            }
        } catch (Exception e) {
            // Exceptions from the network call, storage or a handler's success callback all end
            // here.
            Logger.error(TAG, "fetchEmojitones failed: " + e.getMessage());
            for (BaseResponseHandler handler : handlers) {
                handler.sendFailureMessage(e.getMessage());
            }
        }
        for (BaseResponseHandler handler : handlers) {
            handler.sendFinishMessage();
        }
    }

    /**
     * Reads the catalog JSON: an array of {"id","assetUrl","audioUrl"}, either bare or under the
     * key "emojitones".
     */
    static List<Emojitone> parse(final String raw) {
        final List<Emojitone> emojitones = new ArrayList<Emojitone>();
        if (raw == null || raw.trim().isEmpty()) {
            return emojitones;
        }
        try {
            final String trimmed = raw.trim();
            // The first non-blank character picks the shape: "[" means a bare array, anything else
            // is read as an object. An object without the "emojitones" key gives a null array, and
            // the loop adds nothing.
            final JSONArray array = trimmed.startsWith("[") ? new JSONArray(trimmed)
                    : new JSONObject(trimmed).optJSONArray("emojitones");
            for (int i = 0; array != null && i < array.length(); i++) {
                // getJSONObject throws on an element that is not an object, and the catch below
                // keeps the items read so far; e.g. [{...},{...},5] yields two emojitones.
                final JSONObject item = array.getJSONObject(i);
                // optString turns a missing key into an empty string, never null.
                emojitones.add(new CatalogEmojitone(item.optString("id"), item.optString("assetUrl"),
                        item.optString("audioUrl")));
            }
        } catch (JSONException e) {
            Logger.error(TAG, "bad emojitones catalog: " + e.getMessage());
        }
        return emojitones;
    }

    @Override
    public void destroy() {
        // Only the list is cleared; a refresh already running still notifies its own snapshot.
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /** One emojitone of the catalog. */
    static final class CatalogEmojitone implements Emojitone {

        private final String id;
        private final String assetUrl;
        private final String audioUrl;

        CatalogEmojitone(final String id, final String assetUrl, final String audioUrl) {
            this.id = id;
            this.assetUrl = assetUrl;
            this.audioUrl = audioUrl;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getAssetUrl() {
            return assetUrl;
        }

        @Override
        public String getAudioUrl() {
            return audioUrl;
        }
    }
}
