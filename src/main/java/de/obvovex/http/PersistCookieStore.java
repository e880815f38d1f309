/*
 * Every add and remove goes both to the in-memory store and to the preferences, while every read
 * goes to the in-memory store only. The constructor rebuilds the in-memory store from the saved
 * entries and drops any that are unreadable or expired. For that reason expiry is saved as an
 * absolute time and turned back into a remaining max age on load.
 */
package de.obvovex.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A CookieStore kept in SharedPreferences, so cookies (the film service's session) survive an app
 * restart. Matching is left to the JDK's in-memory store, which is filled from the preferences at
 * construction; each cookie is saved under its name, domain and path with the host it came from.
 */
public class PersistCookieStore implements CookieStore {
    private static final String TAG = PersistCookieStore.class.getSimpleName();
    private static final String PREFS = "cookie_store";

    /**
     * The in-memory store of a fresh CookieManager, not shared with the default handler.
     */
    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences prefs;

    public PersistCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try {
                // A value that is not a JSON string throws and is dropped by the catch below.
                JSONObject json = new JSONObject((String) entry.getValue());
                HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                cookie.setSecure(json.optBoolean("secure"));
                cookie.setVersion(json.optInt("version"));
                long expiry = json.optLong("expiry", -1);
                if (expiry != -1) {
                    // Remaining life in seconds, e.g. an expiry 90000 ms ahead gives 90; at zero
                    // or below, the saved cookie is removed and skipped.
                    long maxAge = (expiry - System.currentTimeMillis()) / 1000;
                    if (maxAge <= 0) {
                        prefs.edit().remove(entry.getKey()).commit();
                        continue;
                    }
                    cookie.setMaxAge(maxAge);
                }
                // The cookie is filed under an http URI built from the saved host.
                store.add(new URI("http", json.getString("host"), null, null), cookie);
            } catch (Exception e) {
                Log.e(TAG, "Dropping unreadable cookie " + entry.getKey(), e);
                prefs.edit().remove(entry.getKey()).commit();
            }
        }
    }

    private static String key(HttpCookie cookie) {
        // Cookies of the same name on different domains or paths are saved separately; a null
        // domain or path becomes the text null.
        return cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        // A max age of 0 removes the saved copy, after the cookie has been passed to the in-memory
        // store.
        if (cookie.getMaxAge() == 0) {
            prefs.edit().remove(key(cookie)).commit();
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("host", uri.getHost());
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            json.put("secure", cookie.getSecure());
            json.put("version", cookie.getVersion());
            // Session cookies, with a negative max age, are saved with -1 and load back without a
            // max age.
            json.put("expiry", cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
            prefs.edit().putString(key(cookie), json.toString()).commit();
        } catch (Exception e) {
            // Only the saved copy is lost; the in-memory store already holds the cookie.
            Log.e(TAG, "Cookie not saved: " + cookie.getName(), e);
        }
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        prefs.edit().remove(key(cookie)).commit();
        return store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        // Clears every key in the cookie preferences file.
        prefs.edit().clear().commit();
        return store.removeAll();
    }
}
