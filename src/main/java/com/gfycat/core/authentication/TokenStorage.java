/*
 * Persists the single current Token under a fixed storage name, read back as AuthenticationToken,
 * with NO_TOKEN given as its default.
 */
package com.gfycat.core.authentication;

import android.content.Context;

import com.gfycat.core.SingleObjectRepository;
import com.gfycat.core.authentication.pojo.AuthenticationToken;

public class TokenStorage extends SingleObjectRepository<Token> {

    public TokenStorage(Context context) {
        super(context, "TOKEN_PREFERENCES_NAME", AuthenticationToken.class, Token.NO_TOKEN);
    }
}
