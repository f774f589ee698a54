package com.gartabex.android.messaging;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.backend.StubBackend;

/**
 * The other party of a chat (or the user on another phone): a stub-server user registered over REST, on its own XMPP session to the relay
 * (the wire format of stubs/java/tigase/jaxmpp/j2se/Jaxmpp.java). Keeps every stanza line it receives.
 */
final class Peer implements AutoCloseable {
    final String jid;
    /** The e-mail's local part: the name the app shows for this user (an inbox row's title). */
    final String name;
    final List<String> received = new CopyOnWriteArrayList<String>();
    private final String base;
    private final String st;
    private final Socket socket;
    private final Writer out;

    Peer(StubBackend backend, String email) throws IOException {
        name = email.substring(0, email.indexOf('@'));
        base = backend.baseUrl();
        if (backend.account(email) == null) { // else the user's own account, on their other phone
            post(backend.baseUrl() + "/register", "email=" + enc(email) + "&password=secret123");
        }
        String tgt = post(backend.baseUrl() + "/cas/tickets", "username=" + enc(email) + "&password=secret123")
                .get("ticket").getAsString();
        st = post(backend.baseUrl() + "/cas/tickets/" + tgt, "").get("ticket").getAsString();
        HttpURLConnection me = (HttpURLConnection) new URL(backend.baseUrl() + "/users/me").openConnection();
        me.setRequestProperty("Authorization", "CASST " + st);
        jid = json(me).getAsJsonObject("primaryPersona").get("jid").getAsString();
        socket = new Socket(backend.xmppHost(), backend.xmppPort());
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        send("<auth jid=\"" + jid + "\" resource=\"peer\" password=\"" + st + "\"/>");
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        if (!in.readLine().startsWith("<success")) {
            throw new IOException("peer login refused");
        }
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    received.add(line);
                }
            } catch (IOException ignored) {
                // closed
            }
        }, "peer-" + email);
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends a chat message in the given thread (the app's conversation id), as the app's Chat stanzas are. */
    void say(String to, String thread, String body) throws IOException {
        send("<message to=\"" + to + "\" type=\"chat\" id=\"p" + System.nanoTime() + "\"><thread>" + thread
                + "</thread><body>" + body + "</body></message>");
    }

    /** Reads the conversation, as the app marks an opened one read on the server. */
    void read(String conversationId) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/conversations/read?jid=" + enc(jid) + "&conversationId="
                + enc(conversationId) + "&readStatus=true").openConnection();
        c.setRequestMethod("PUT");
        c.setRequestProperty("Authorization", "CASST " + st);
        json(c);
    }

    /** The first received message line with this body, or null. */
    String messageWith(String body) {
        for (String line : received) {
            if (line.startsWith("<message") && line.contains("<body>" + body + "</body>")) {
                return line;
            }
        }
        return null;
    }

    /** Answers the received message with this body as undeliverable (an error stanza with its id). */
    void refuse(String body) throws IOException {
        String line = messageWith(body);
        send("<message to=\"" + line.replaceAll(".* from=\"([^\"]*)\".*", "$1") + "\" type=\"error\" id=\""
                + line.replaceAll(".* id=\"([^\"]*)\".*", "$1") + "\"><error type=\"cancel\"/></message>");
    }

    synchronized void send(String line) throws IOException {
        out.write(line + "\n");
        out.flush();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private static JsonObject post(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) {
            o.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return json(c);
    }

    private static JsonObject json(HttpURLConnection c) throws IOException {
        try (InputStreamReader r = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }
}
