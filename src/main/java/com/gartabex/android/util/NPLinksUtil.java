package com.gartabex.android.util;

import com.gartabex.data.Persona;
import com.gartabex.util.JidUtil;

/**
 * Builds np:// links.
 */
public final class NPLinksUtil {

    private static final String USER_LINK = "np://compose/";

    private NPLinksUtil() {
    }

    /** A link to start a conversation with the persona, or null without a JID. */
    public static String getUserLink(final Persona persona) {
        String jid = persona == null ? null : JidUtil.getJid(persona.getJidContactMethod());
        return jid == null ? null : USER_LINK + jid;
    }
}
