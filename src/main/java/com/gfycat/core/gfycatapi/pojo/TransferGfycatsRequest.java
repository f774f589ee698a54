/*
 * Holds a request body for Gson with a fixed action value and the source and target tokens,
 * serialized as from_token and to_token.
 */
package com.gfycat.core.gfycatapi.pojo;

import com.google.gson.annotations.SerializedName;

public class TransferGfycatsRequest {
    String action = "move_all_content";
    @SerializedName("from_token")
    String fromToken;
    @SerializedName("to_token")
    String toToken;

    public TransferGfycatsRequest(String fromToken, String toToken) {
        this.fromToken = fromToken;
        this.toToken = toToken;
    }
}
