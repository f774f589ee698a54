/*
 * Models the device-list reply as DeviceList holding Data, which holds an array of Device. Unlike
 * the other reply classes here, Device can also be built directly through its two constructors.
 * Neither constructor sets selfRef; it is filled only through its setter. Callers walk
 * getData().getDevices() and read each device through getters.
 */
package com.gartabex.network.responses;

/** GET {persona}/devices: {"data": {"devices": [Device]}}. */
public class DeviceListResponse extends Response<DeviceListResponse.DeviceList> {

    public DeviceListResponse() {
        super(DeviceList.class);
    }

    public static class DeviceList {
        private Data data;

        public Data getData() {
            return data;
        }
    }

    public static class Data {
        private Device[] devices;

        public Device[] getDevices() {
            return devices;
        }
    }

    /**
     * Describes one device: its app, model, OS and push settings, and its own address.
     */
    public static class Device {
        private String appName;
        private String appVersion;
        private String model;
        private boolean pushEnabled;
        private String pushToken;
        private String deviceID;
        private String user;
        private String pushTokenType;
        private String platform;
        private int pushType;
        private String osVersion;
        /**
         * No constructor sets this field. It stays null until setSelfRef is called, unless
         * something else fills it.
         */
        private String selfRef;

        /**
         * This constructor leaves osVersion null, as well as selfRef.
         */
        public Device(String appName, String appVersion, String model, boolean pushEnabled, String pushToken, String deviceID,
                      String user, String pushTokenType, String platform, int pushType) {
            this.appName = appName;
            this.appVersion = appVersion;
            this.model = model;
            this.pushEnabled = pushEnabled;
            this.pushToken = pushToken;
            this.deviceID = deviceID;
            this.user = user;
            this.pushTokenType = pushTokenType;
            this.platform = platform;
            this.pushType = pushType;
        }

        /**
         * Chains to the ten-argument constructor and then adds osVersion, so both constructors set
         * the same ten fields the same way.
         */
        public Device(String appName, String appVersion, String model, boolean pushEnabled, String pushToken, String deviceID,
                      String user, String pushTokenType, String platform, int pushType, String osVersion) {
            this(appName, appVersion, model, pushEnabled, pushToken, deviceID, user, pushTokenType, platform, pushType);
            this.osVersion = osVersion;
        }

        public String getAppName() {
            return appName;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public String getModel() {
            return model;
        }

        public boolean isPushEnabled() {
            return pushEnabled;
        }

        public String getPushToken() {
            return pushToken;
        }

        public String getDeviceID() {
            return deviceID;
        }

        public String getUser() {
            return user;
        }

        public String getPushTokenType() {
            return pushTokenType;
        }

        public String getPlatform() {
            return platform;
        }

        public int getPushType() {
            return pushType;
        }

        public String getOsVersion() {
            return osVersion;
        }

        /** The device's own address on the server. */
        public String getSelfRef() {
            return selfRef;
        }

        /**
         * The only shown way to assign selfRef after construction.
         */
        public void setSelfRef(String selfRef) {
            this.selfRef = selfRef;
        }

        /**
         * Returns the same field as getSelfRef, so both always give the same value.
         */
        public String getSelfRefString() {
            return selfRef;
        }
    }
}
