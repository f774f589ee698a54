// Stand-in for Firebase App Indexing's user action (type, object name and url).
package com.google.firebase.appindexing;

public class Action {
    private final String type;
    private final String name;
    private final String url;

    Action(String type, String name, String url) {
        this.type = type;
        this.name = name;
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public static class Builder {
        public static final String VIEW_ACTION = "ViewAction";
        public static final String SEND_ACTION = "SendAction";

        private final String type;
        private String name;
        private String url;

        public Builder(String type) {
            this.type = type;
        }

        public Builder setObject(String name, String url) {
            this.name = name;
            this.url = url;
            return this;
        }

        /**
         * Without setObject, the name and url stay null here, whereas App Indexing's build()
         * throws.
         */
        public Action build() {
            return new Action(type, name, url);
        }
    }
}
