/*
 * Reaches the user URL through three nested objects: UserUrl holds Data, Data holds Self, and Self
 * holds the selfRef string. Reading it takes getData().getSelf().getSelfRef(), and each step needs
 * a null check first.
 */
package com.gartabex.network.responses;

/** {"data": {"self": {"selfRef": "<user url>"}}} */
public class GetUserUrlResponse extends Response<GetUserUrlResponse.UserUrl> {

    public GetUserUrlResponse() {
        super(GetUserUrlResponse.UserUrl.class);
    }

    public static class UserUrl {
        private Data data;

        public Data getData() {
            return data;
        }
    }

    public static class Data {
        private Self self;

        public Self getSelf() {
            return self;
        }
    }

    public static class Self {
        private String selfRef;

        public String getSelfRef() {
            return selfRef;
        }
    }
}
