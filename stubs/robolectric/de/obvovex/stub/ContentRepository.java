/*
 * Stand-in for the content repository (http://content-update.example), which can't be had: per content key
 * the item list from stubs/data/content.json and each item's fingerprint (made by the engine stand-in from
 * the item's seeded audio), cover and coupon images. An unknown key is answered 404.
 */
package de.obvovex.stub;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentRepository implements StubServers.Handler {
    private static final int SECONDS = 60;
    private static final JSONObject KEYS = StubServers.data("content.json");

    /**
     * Lists only the given items of the key from now on (a system property, so that every Robolectric
     * sandbox's copy of this class reaches the running server).
     */
    public static void setItems(String key, String... ids) {
        System.setProperty("stubs.content." + key, String.join(",", ids));
    }

    /** The item's audio: mono 16-bit PCM at SampleRecorder.SAMPLE_RATE. */
    public static short[] audio(String key, String id) {
        try {
            return StubServers.audio(item(key, id).getLong("seed"), SECONDS);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject item(String key, String id) throws JSONException {
        JSONArray items = KEYS.optJSONArray(key);
        for (int i = 0; items != null && i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(id)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    public void handle(HttpExchange ex) throws Exception {
        String[] p = ex.getRequestURI().getPath().split("/");
        String key = p.length > 1 ? p[1] : "";
        if (!KEYS.has(key)) {
            StubServers.json(ex, 404, new JSONObject().put("error", "unknown content key"));
        } else if (p.length == 3 && p[2].equals("items.json")) {
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + key + "/files/";
            String listed = System.getProperty("stubs.content." + key);
            List<String> only = listed == null ? null : Arrays.asList(listed.split(","));
            JSONArray items = new JSONArray();
            for (int i = 0; i < KEYS.getJSONArray(key).length(); i++) {
                JSONObject o = KEYS.getJSONArray(key).getJSONObject(i);
                String id = o.getString("id");
                if (only == null || only.contains(id)) {
                    items.put(new JSONObject().put("id", id).put("title", o.getString("title")).put("artist", o.getString("artist"))
                            .put("shoplink", o.getString("shoplink")).put("fingerprint", base + id + ".fpr")
                            .put("cover", base + id + "-cover.png").put("coupon", base + id + "-coupon.png"));
                }
            }
            StubServers.json(ex, 200, new JSONObject().put("items", items));
        } else {
            String file = p.length == 4 && p[2].equals("files") ? p[3] : "";
            JSONObject o = item(key, file.replaceFirst("(\\.fpr|-cover\\.png|-coupon\\.png)$", ""));
            if (o != null && file.endsWith(".fpr")) {
                StubServers.send(ex, 200, "application/octet-stream", StubServers.fingerprint(o.getString("id"), o.getLong("seed"), SECONDS));
            } else if (o != null && file.endsWith(".png")) {
                StubServers.send(ex, 200, "image/png", StubServers.png(o.getString(file.endsWith("-cover.png") ? "cover" : "coupon"), 80, 80));
            } else {
                StubServers.send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
