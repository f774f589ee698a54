package com.gartabex.messaging;

/** Games played inside a conversation: which game a session is and where it stands. */
public interface GameService {

    /** Message types carry a game as "GAME_" + name, so no name holds "_". */
    enum Game {
        CHECKERS, CHESS, TICTACTOE;

        /** Null when the value names no game (including the stored "null"). */
        public static Game fromString(String value) {
            for (Game game : values()) {
                if (game.name().equalsIgnoreCase(value)) {
                    return game;
                }
            }
            return null;
        }
    }

    enum GameState {
        INVITED, ACCEPTED;

        public static GameState fromString(String value) {
            for (GameState state : values()) {
                if (state.name().equalsIgnoreCase(value)) {
                    return state;
                }
            }
            return null;
        }
    }
}
