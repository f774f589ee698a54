// Stand-in for Firebase Remote Config. No config server is reachable here: it answers the
// in-app defaults the code sets (the <defaultsMap> XML), and a fetch completes with no new values.
// As the console does for the real app, it answers each web link the app opens with the page the
// server the app is pointed at (the system property "gartabex.server.url") serves for it.
// The host may set a key's server value as the system property "gartabex.remoteconfig.<key>".
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    /** The link keys the app's screens open, and the path of the server's page for each. */
    private static final Map<String, String> LINK_PAGES = new HashMap<>();

    static {
        String[] links = {
                "web_link_terms", "/terms", "web_link_forgot_password", "/forgot-password", "web_link_faq", "/faq",
                "web_link_about", "/about", "web_link_licenses", "/licenses", "web_link_support", "/support",
                "web_link_recaptcha", "/recaptcha", "web_link_recaptcha_validate", "/recaptcha/validate",
                "web_link_invite", "/invite",
                "mvno_settings_url_sa_install_guide", "/gartabexgo/install-guide",
                "mvno_settings_url_sa_get_sim", "/gartabexgo/get-sim",
                "mvno_settings_url_ma_add_line", "/gartabexgo/add-line",
                "mvno_settings_url_ma_add_data", "/gartabexgo/add-data",
                "mvno_settings_url_ma_manage_account", "/gartabexgo/manage-account",
                "mvno_settings_url_ma_get_help", "/gartabexgo/help",
                "mvno_settings_url_ma_learn_more", "/gartabexgo/learn-more",
                "mvno_settings_url_ma_restart", "/gartabexgo/restart"};
        for (int i = 0; i < links.length; i += 2) {
            LINK_PAGES.put(links[i], links[i + 1]);
        }
    }

    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Map<String, String> defaults = new HashMap<>();
    private final FirebaseRemoteConfigInfo info = new FirebaseRemoteConfigInfo();

    FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        info.configSettings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return info;
    }

    /** Reads a defaults XML resource: entry elements holding a key and a value. */
    public synchronized void setDefaults(int resourceId) {
        defaults.clear();
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null) {
                            defaults.put(key, value != null ? value : "");
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            Log.e("FirebaseRemoteConfig", "cannot read defaults", e);
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forResult(null);
    }

    public boolean activateFetched() {
        // Nothing was fetched, so nothing new becomes active.
        return false;
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        String remote = System.getProperty("gartabex.remoteconfig." + key);
        String server = System.getProperty("gartabex.server.url");
        if (remote == null && server != null && LINK_PAGES.containsKey(key)) {
            remote = server.replaceAll("/$", "") + LINK_PAGES.get(key);
        }
        if (remote != null) {
            return new FirebaseRemoteConfigValue(remote, VALUE_SOURCE_REMOTE);
        }
        String value = defaults.get(key);
        return value == null
                ? new FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC)
                : new FirebaseRemoteConfigValue(value, VALUE_SOURCE_DEFAULT);
    }

    public String getString(String key) {
        return getValue(key).asString();
    }

    public long getLong(String key) {
        return getValue(key).asLong();
    }

    public double getDouble(String key) {
        return getValue(key).asDouble();
    }

    public boolean getBoolean(String key) {
        return getValue(key).asBoolean();
    }
}
