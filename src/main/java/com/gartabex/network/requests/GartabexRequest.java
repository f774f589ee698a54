package com.gartabex.network.requests;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One backend call: url, HTTP method, body (a String is sent as is, anything else as JSON) and
 * headers. A plain-text request hands the raw reply to the response instead of parsing JSON.
 */
public abstract class GartabexRequest {

    private String url;
    private final String method;
    private final Object requestBody;
    private final boolean responsePlainText;
    private final ArrayList<Header> headers = new ArrayList<Header>();

    protected GartabexRequest(String url, String method) {
        this(url, method, null, false, null);
    }

    protected GartabexRequest(String url, String method, Object requestBody) {
        this(url, method, requestBody, false, null);
    }

    protected GartabexRequest(String url, String method, Object requestBody, boolean responsePlainText, Header[] headers) {
        this.url = url;
        this.method = method;
        this.requestBody = requestBody;
        this.responsePlainText = responsePlainText;
        addHeaders(headers);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public Object getRequestBody() {
        return requestBody;
    }

    public boolean isResponsePlainText() {
        return responsePlainText;
    }

    public ArrayList<Header> getHeaders() {
        return headers;
    }

    public void addHeaders(Header[] newHeaders) {
        if (newHeaders != null) {
            headers.addAll(Arrays.asList(newHeaders));
        }
    }

    /** Replaces earlier headers of the same names, so a retry carries only the fresh ticket. */
    public void setAuthHeaders(Header[] authHeaders) {
        for (Header authHeader : authHeaders) {
            for (int i = headers.size() - 1; i >= 0; i--) {
                if (headers.get(i).getKey().equalsIgnoreCase(authHeader.getKey())) {
                    headers.remove(i);
                }
            }
        }
        addHeaders(authHeaders);
    }

    public static class Header {
        private final String key;
        private final String value;

        public Header(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return key + ": " + value;
        }
    }
}
