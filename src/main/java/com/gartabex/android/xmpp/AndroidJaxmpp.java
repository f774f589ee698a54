package com.gartabex.android.xmpp;

import tigase.jaxmpp.j2se.Jaxmpp;

/**
 * The XMPP client the app runs on Android: the jaxmpp socket client as it is.
 */
public class AndroidJaxmpp extends Jaxmpp {
}
