/*
 * Immutable snapshot of one game session in a conversation: the game, its GameService state, the
 * user and JID involved, and when it was last updated. Every field is final and set only by the
 * constructor, so recording a change means building a new instance.
 */
package com.gartabex.data;

import com.gartabex.messaging.GameService;

/** The state of one game played in a conversation. */
public class GameSession {

    private final String sessionId;
    private final String userId;
    private final String conversationId;
    private final String jid;
    private final GameService.Game game;
    private final GameService.GameState gameState;
    /**
     * Kept exactly as passed in; nothing here reads or converts it.
     */
    private final long updated;

    public GameSession(String sessionId, String userId, String conversationId, String jid, GameService.Game game,
                       GameService.GameState gameState, long updated) {
        this.sessionId = sessionId;
        this.userId = userId;
        this.conversationId = conversationId;
        this.jid = jid;
        this.game = game;
        this.gameState = gameState;
        this.updated = updated;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getJid() {
        return jid;
    }

    public GameService.Game getGame() {
        return game;
    }

    public GameService.GameState getGameState() {
        return gameState;
    }

    public long getUpdated() {
        return updated;
    }
}
