/*
 * Stand-in for the network the app reaches: the film service, the licence server, the geo-IP service and
 * the content repository can't be had here, so this starts small working stand-ins for them on loopback
 * (HTTPS 127.0.0.1:443 for filmservice.example and www.license-host.example, HTTP 127.0.0.1:80 for
 * ip-api.com and content-update.example), routed by the Host header. stubs/hosts maps the names to
 * 127.0.0.1 (-Djdk.net.hosts.file); the certificate comes from -Dstubs.keystore.
 */
package de.obvovex.stub;

import com.nortaren.android.common.SampleRecorder;
import com.nortaren.ears.stub.EarsEngine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class StubServers {
    /** Project root: the hosts file lies in its stubs/ folder. */
    static final File ROOT = new File(System.getProperty("jdk.net.hosts.file", "stubs/hosts")).getAbsoluteFile().getParentFile().getParentFile();
    static final int RATE = SampleRecorder.SAMPLE_RATE;

    /** What each stand-in implements: answers one request (org.json's JSONException is checked here). */
    interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    private static boolean started;
    private static final Map<String, byte[]> fingerprints = new HashMap<String, byte[]>();

    /**
     * Starts the listeners once per JVM. Robolectric loads this class once per sandbox, so a system property
     * tells the other copies that the ports are already served.
     */
    public static synchronized void start() {
        if (started || System.getProperty("stubs.started") != null) {
            started = true;
            return;
        }
        final Exception[] failure = new Exception[1];
        // The listeners' dispatcher threads inherit daemon status from the thread that starts them.
        Thread t = daemon(new Runnable() {
            public void run() {
                try {
                    char[] pw = System.getProperty("stubs.keystore.password", "changeit").toCharArray();
                    KeyStore ks = KeyStore.getInstance("PKCS12");
                    try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
                        ks.load(in, pw);
                    }
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    kmf.init(ks, pw);
                    SSLContext ssl = SSLContext.getInstance("TLS");
                    ssl.init(kmf.getKeyManagers(), null, null);
                    // Robolectric puts Conscrypt first among the providers; the JDK's TLS, shared by
                    // all sandboxes, sets its curves up once, and only its own providers handle them.
                    Provider conscrypt = Security.getProvider("Conscrypt");
                    Security.removeProvider("Conscrypt");
                    try {
                        ssl.createSSLEngine();
                    } finally {
                        if (conscrypt != null) {
                            Security.insertProviderAt(conscrypt, 1);
                        }
                    }
                    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                    Map<String, Handler> secure = new HashMap<String, Handler>();
                    secure.put("filmservice.example", new FilmService());
                    secure.put("www.license-host.example", new LicenseServer());
                    listen(https, secure);
                    Map<String, Handler> plain = new HashMap<String, Handler>();
                    plain.put("ip-api.com", new GeoIpService());
                    plain.put("content-update.example", new ContentRepository());
                    listen(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), plain);
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (failure[0] != null) {
            throw new IllegalStateException("stand-in servers did not start", failure[0]);
        }
        started = true;
        System.setProperty("stubs.started", "true");
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    }

    private static void listen(HttpServer server, final Map<String, Handler> hosts) {
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String host = ex.getRequestHeaders().getFirst("Host");
                Handler h = hosts.get(host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase());
                try {
                    if (h == null) {
                        send(ex, 404, "text/plain", "unknown host".getBytes(StandardCharsets.UTF_8));
                    } else {
                        h.handle(ex);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    ex.close();
                }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                return daemon(r);
            }
        }));
        server.start();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    /**
     * Set-Cookie headers spelled as servers send them. Headers.add/set would write "Set-cookie", which
     * HttpURLConnection.getHeaderFields().get("Set-Cookie") (HttpClientHelper.saveLoginToken) does not find;
     * JDK 17's Headers.putAll keeps the spelling.
     */
    static void setCookies(HttpExchange ex, String... cookies) {
        ex.getResponseHeaders().putAll(Collections.singletonMap("Set-Cookie", Arrays.asList(cookies)));
    }

    static void json(HttpExchange ex, int code, JSONObject body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The url-encoded form of a POST body. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    static JSONObject data(String name) {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(ROOT, "stubs/data/" + name).toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in data " + name, e);
        }
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small PNG of one colour ("#rrggbb"). */
    static byte[] png(String color, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(color.substring(1), 16);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static short[] audio(long seed, int seconds) {
        return EarsEngine.synthAudio(seed, RATE, seconds);
    }

    /** The .fpr file of seeded audio, made by the engine stand-in on first use. */
    static synchronized byte[] fingerprint(String id, long seed, int seconds) {
        if (!fingerprints.containsKey(id)) {
            fingerprints.put(id, EarsEngine.fingerprintFile(audio(seed, seconds), RATE, id));
        }
        return fingerprints.get(id);
    }
}
