/*
 * Stand-in for Firebase Remote Config, which no registry here serves. The defaults come from a
 * defaultsMap XML resource; fetchAndActivate() fetches a JSON object of string values from the
 * URL in the system property "remoteconfig.url" (http: or file:) and activates them, keeping them
 * in the application's SharedPreferences as the real library keeps them on disk.
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    // Takes the defaults from an XML resource of <entry><key>…</key><value>…</value></entry>
    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser = application().getResources().getXml(resourceId)) {
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    defaults.put(key, parser.nextText());
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Unreadable Remote Config defaults", e);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    // Fetches and activates the remote values off the main thread; the task fails when they can't be read
    public Task<Boolean> fetchAndActivate() {
        return Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, () -> {
            String url = System.getProperty("remoteconfig.url");
            if (url == null) {
                throw new IOException("remoteconfig.url is not set");
            }
            JSONObject values;
            try (InputStream in = new URL(url).openStream()) {
                values = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            SharedPreferences.Editor activated = activated().edit().clear();
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                activated.putString(key, values.getString(key));
            }
            return activated.commit();
        });
    }

    public String getString(String key) {
        String value = activated().getString(key, defaults.get(key));
        return value == null ? "" : value;
    }

    private static Application application() {
        return ActivityThread.currentApplication();
    }

    private static SharedPreferences activated() {
        return application().getSharedPreferences("remote_config", Context.MODE_PRIVATE);
    }
}
