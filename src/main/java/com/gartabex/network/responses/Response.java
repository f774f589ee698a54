/*
 * Base type for each response class in this package. A subclass passes its body class to the
 * protected constructor, and all other state arrives through setters. A new instance therefore
 * holds code 0, timestamp -1, and null message, body, headers, Location and ETag until they are
 * filled.
 */
package com.gartabex.network.responses;

import java.util.List;
import java.util.Map;

/** Result of one backend call; the body is parsed from JSON into the class given by the subclass. */
public abstract class Response<T> {

    /**
     * Final, and exposed by getResponseBodyClass so the body can be read into T.
     * ProductListResponse passes ProductImpl[].class through a raw cast for a Product[] T.
     */
    private final Class<T> responseBodyClass;
    private int responseCode;
    private String responseMessage;
    /**
     * -1 means no server time has been set. getResponseTimestamp returns this field under a
     * different name.
     */
    private long serverTimeStamp = -1;
    /**
     * The raw text is held next to the parsed responseBody. Neither setter derives one value from
     * the other, so the two are set separately.
     */
    private String rawResponseBody;
    private T responseBody;
    private Map<String, List<String>> responseHeaders;
    private String headerLocation;
    private String headerETag;

    protected Response(Class<T> responseBodyClass) {
        this.responseBodyClass = responseBodyClass;
    }

    public Class<T> getResponseBodyClass() {
        return responseBodyClass;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public long getResponseTimestamp() {
        return serverTimeStamp;
    }

    public void setServerTimeStamp(long serverTimeStamp) {
        this.serverTimeStamp = serverTimeStamp;
    }

    public String getRawResponseBody() {
        return rawResponseBody;
    }

    public void setRawResponseBody(String rawResponseBody) {
        this.rawResponseBody = rawResponseBody;
    }

    public T getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(T responseBody) {
        this.responseBody = responseBody;
    }

    public void setResponseHeaders(Map<String, List<String>> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public String getHeaderLocation() {
        return headerLocation;
    }

    public void setHeaderLocation(String headerLocation) {
        this.headerLocation = headerLocation;
    }

    public String getHeaderETag() {
        return headerETag;
    }

    public void setHeaderETag(String headerETag) {
        this.headerETag = headerETag;
    }
}
