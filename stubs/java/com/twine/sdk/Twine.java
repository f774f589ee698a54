// Stand-in for the Twine data SDK: keeps its settings and builds its messages, but sends nothing
// (send() only logs the fields).
package com.twine.sdk;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Twine {
    static final Map<String, Object> settings = new LinkedHashMap<>();

    private Twine() {
    }

    public static void setWifiOnly(Context context, boolean wifiOnly) {
        settings.put("wifiOnly", wifiOnly);
    }

    public static void setTag(Context context, String tag) {
        settings.put("tag", tag);
    }

    public static void setToken(Context context, String token) {
        settings.put("token", token);
    }

    public static void setUsername(Context context, String username) {
        settings.put("username", username);
    }

    public static void setPassword(Context context, String password) {
        settings.put("password", password);
    }

    public static void setSignalScanSleepingPeriod(Context context, Integer period) {
        settings.put("signalScanSleepingPeriod", period);
    }

    public static void startSignalScan(Context context, Integer delayMillis) {
        settings.put("signalScan", true);
    }

    public static DeviceMessage deviceMessage(Context context, Integer delayMillis) {
        return new DeviceMessage();
    }

    public static LocationMessage locationMessage(Context context, Integer delayMillis) {
        return new LocationMessage();
    }

    public static IdentityMessage identityMessage(Context context, Integer delayMillis) {
        return new IdentityMessage();
    }

    public static DemographicsMessage demographicsMessage(Context context, Integer delayMillis) {
        return new DemographicsMessage();
    }

    /** Base of the message builders: collects fields, send() logs them. */
    public static class Message<T extends Message<T>> {
        final Map<String, Object> fields = new LinkedHashMap<>();

        @SuppressWarnings("unchecked")
        T put(String key, Object value) {
            fields.put(key, value);
            return (T) this;
        }

        public void send() {
            Log.d("Twine", getClass().getSimpleName() + " " + fields);
        }
    }

    public static class DeviceMessage extends Message<DeviceMessage> {
        public DeviceMessage setWirelessCarrier(String carrier) { return put("carrier", carrier); }
        public DeviceMessage setOSVersion(String version) { return put("osVersion", version); }
        public DeviceMessage setDefaultLanguage(String language) { return put("language", language); }
        public DeviceMessage setCountryCode(String country) { return put("country", country); }
        public DeviceMessage setHandsetModel(String model) { return put("model", model); }
        public DeviceMessage setPackageName(String packageName) { return put("package", packageName); }
    }

    public static class LocationMessage extends Message<LocationMessage> {
        public LocationMessage setLocation(Location location) { return put("location", location); }
    }

    public static class IdentityMessage extends Message<IdentityMessage> {
        public IdentityMessage setPhoneNumber(String phoneNumber) { return put("phone", phoneNumber); }
        public IdentityMessage setEmail(String email) { return put("email", email); }
    }

    public static class DemographicsMessage extends Message<DemographicsMessage> {
        public DemographicsMessage setAge(String age) { return put("age", age); }
        public DemographicsMessage setAgeRange(String range) { return put("ageRange", range); }
        public DemographicsMessage setBirthday(String birthday) { return put("birthday", birthday); }
        public DemographicsMessage setBirthYear(String year) { return put("birthYear", year); }
        public DemographicsMessage setGender(String gender) { return put("gender", gender); }
    }
}
