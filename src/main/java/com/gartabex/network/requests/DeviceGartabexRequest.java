/*
 * Request carrying a device body built in one of three ways: push settings only, a full copy of a
 * listed device, or just the logged-out flag.
 */
package com.gartabex.network.requests;

import com.gartabex.network.responses.DeviceListResponse;

/** Registers (POST) or patches (PATCH) a push device; absent fields are left out of the JSON. */
public class DeviceGartabexRequest extends GartabexRequest {

    public DeviceGartabexRequest(String url, String method, DevicePostOrPatch body) {
        super(url, method, body);
    }

    public static class DevicePostOrPatch {
        private String appName;
        private String appVersion;
        private String model;
        /**
         * Boxed Boolean and Integer let an unset field stay null, where a primitive would always
         * hold false or 0.
         */
        private Boolean pushEnabled;
        private String pushToken;
        private String deviceID;
        private String user;
        private String pushTokenType;
        private String platform;
        private Integer pushType;
        private String osVersion;
        private Boolean loggedOut;

        public DevicePostOrPatch(String pushToken, boolean pushEnabled, String appVersion, String pushTokenType, int pushType) {
            this.pushToken = pushToken;
            this.pushEnabled = pushEnabled;
            this.appVersion = appVersion;
            this.pushTokenType = pushTokenType;
            this.pushType = pushType;
        }

        /**
         * Copies the push settings through the first constructor, then the descriptive fields;
         * loggedOut stays null.
         */
        public DevicePostOrPatch(DeviceListResponse.Device device) {
            this(device.getPushToken(), device.isPushEnabled(), device.getAppVersion(), device.getPushTokenType(), device.getPushType());
            this.appName = device.getAppName();
            this.model = device.getModel();
            this.deviceID = device.getDeviceID();
            this.user = device.getUser();
            this.platform = device.getPlatform();
            this.osVersion = device.getOsVersion();
        }

        /**
         * Sets only loggedOut; all other fields stay null.
         */
        public DevicePostOrPatch(boolean loggedOut) {
            this.loggedOut = loggedOut;
        }
    }
}
