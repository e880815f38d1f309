/*
 * Stand-in for the film service (https://filmservice.example), which can't be had: accounts with nonces
 * and sessions, the users' public keys and the films' symmetric keys, the film lists from the catalogue
 * stubs/data/films.json and each film's poster, fingerprint, encrypted subtitles and audio, all made from
 * what the catalogue and the requests hold. HttpClientHelper is its client.
 */
package de.obvovex.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FilmService implements StubServers.Handler {
    private static final String BASE = "https://filmservice.example/files/";
    private static final int SECONDS = 120;
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Pattern SESSION = Pattern.compile("(?:^|[;,]\\s*)SESSION=([^;,\\s]+)");
    /** The Basic credentials the app sends: HttpClientHelper's, and PictureLoader's for the posters. */
    private static final Set<String> AUTH = new HashSet<String>(Arrays.asList(basic("BASIC_AUTH_USER:BASIC_AUTH_PASSWORD"), basic("USERNAME:PASSWORD")));
    private static final Map<String, Film> FILMS = load();

    private final SecureRandom random = new SecureRandom();
    /** email -> {pw, name, surname, public key} */
    private final Map<String, String[]> accounts = new ConcurrentHashMap<String, String[]>();
    /** session -> email of the logged-in user, "" when nobody is */
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final Map<String, String> nonces = new ConcurrentHashMap<String, String>();
    private final String loginAgain = appString("please_login_again");

    static class Film {
        JSONObject movie;
        String list, symKey;
        long seed;
        byte[] poster, subtitles;
    }

    FilmService() throws JSONException {
        JSONArray seeded = StubServers.data("films.json").getJSONArray("accounts");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject a = seeded.getJSONObject(i);
            accounts.put(a.getString("email"), new String[]{a.getString("pw"), a.getString("name"), a.getString("surname"), null});
        }
    }

    /** The film's symmetric key text (what the player decrypts the subtitles with). */
    public static String symKey(String id) {
        return FILMS.get(id).symKey;
    }

    /** The film's audio: mono 16-bit PCM at SampleRecorder.SAMPLE_RATE, e.g. as microphone input. */
    public static short[] audio(String id) {
        return StubServers.audio(FILMS.get(id).seed, SECONDS);
    }

    private static String basic(String user) {
        return "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Film> load() {
        try {
            return load(StubServers.data("films.json").getJSONArray("films"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Film> load(JSONArray films) throws JSONException {
        Map<String, Film> map = new LinkedHashMap<String, Film>();
        for (int i = 0; i < films.length(); i++) {
            JSONObject o = films.getJSONObject(i);
            Film f = new Film();
            f.movie = o.getJSONObject("movie");
            f.list = o.getString("list");
            f.seed = o.getLong("seed");
            String id = f.movie.getString("id");
            Random r = new Random(f.seed);
            f.symKey = text(r, 32);
            f.poster = StubServers.png(o.getString("color"), 60, 90);
            String srt = o.getString("srt");
            f.subtitles = srt.isEmpty() ? null : encrypt(srt, f.symKey, text(r, 16));
            f.movie.put("air_date", LocalDate.now().plusDays(o.getInt("air_days")).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
            f.movie.put("picture_url", BASE + id + "/poster.png");
            f.movie.put("fingerprint_url", BASE + id + "/fingerprint.fpr");
            f.movie.put("audio_url", BASE + id + "/audio.wav");
            f.movie.put("audio_file_size", 44 + 2 * SECONDS * StubServers.RATE);
            f.movie.put("subtitle_url", srt.isEmpty() ? "" : BASE + id + "/subtitles.srt");
            f.movie.put("subtitle_file_size", srt.isEmpty() ? 0 : f.subtitles.length);
            map.put(id, f);
        }
        return map;
    }

    private static String text(Random r, int n) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) {
            sb.append(ALNUM.charAt(r.nextInt(ALNUM.length())));
        }
        return sb.toString();
    }

    /** The subtitle file format AES256Cipher reads: the IV line, then one Base64 line per encrypted piece of up to 1024 bytes. */
    private static byte[] encrypt(String srt, String symKey, String iv) {
        try {
            byte[] plain = srt.getBytes(StandardCharsets.UTF_8);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(symKey.getBytes(StandardCharsets.UTF_8)), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            StringBuilder sb = new StringBuilder(iv).append('\n');
            for (int i = 0; i < plain.length; i += 1024) {
                sb.append(Base64.getEncoder().encodeToString(c.doFinal(plain, i, Math.min(1024, plain.length - i)))).append('\n');
            }
            return sb.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A string of the app's res/values/strings.xml as getString gives it. */
    private static String appString(String name) {
        try {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(StubServers.ROOT, "src/main/res/values/strings.xml")).getElementsByTagName("string");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                if (name.equals(e.getAttribute("name"))) {
                    return e.getTextContent().replaceAll("^\"|\"$", "").replace("\\'", "'").replace("\\\"", "\"");
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("strings.xml", e);
        }
        throw new IllegalStateException("no string " + name);
    }

    public void handle(HttpExchange ex) throws Exception {
        if (!AUTH.contains(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"filmservice\"");
            StubServers.send(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path = ex.getRequestURI().getPath();
        String sid = null;
        Matcher m = SESSION.matcher(String.join("; ", ex.getRequestHeaders().getOrDefault("Cookie", Arrays.asList(""))));
        if (m.find() && sessions.containsKey(m.group(1))) {
            sid = m.group(1);
        }
        String user = sid == null ? "" : sessions.get(sid);
        if (path.startsWith("/GSUsers/getRedirectUrl/")) {
            if (sid == null) {
                sid = text(random, 24);
                sessions.put(sid, "");
                StubServers.setCookies(ex, "SESSION=" + sid + "; Path=/");
            }
            String nonce = text(random, 16);
            nonces.put(sid, nonce);
            StubServers.json(ex, 200, new JSONObject().put("gsNonce", nonce));
        } else if (path.equals("/GSUsers/register.json")) {
            register(ex, sid);
        } else if (path.equals("/GSUsers/login.json")) {
            login(ex, sid);
        } else if (path.equals("/GSUsers/logout.json")) {
            if (sid != null) {
                sessions.remove(sid);
                nonces.remove(sid);
            }
            String answer = new JSONArray(Arrays.asList("logout", user, "Sie wurden abgemeldet.", "")).toString();
            StubServers.json(ex, 200, new JSONObject().put("response", answer));
        } else if (path.equals("/GSUsers/forgotPassword.json")) {
            Map<String, String> f = StubServers.form(ex);
            String email = f.get("GSUser[email]");
            if (!nonceOk(sid, email, f)) {
                reply(ex, "Ungültige Anfrage.", "cNonce", "Das Passwort konnte nicht zurückgesetzt werden.");
            } else if (!accounts.containsKey(email)) {
                reply(ex, "Zu dieser E-Mail-Adresse gibt es kein Konto.", "email", "Das Passwort konnte nicht zurückgesetzt werden.");
            } else {
                reply(ex, null, null, "Wir haben Ihnen eine E-Mail zum Zurücksetzen Ihres Passworts an " + email + " gesendet.");
            }
        } else if (path.startsWith("/json2/")) {
            lists(ex, path);
        } else if (!path.startsWith("/GSUsers/") && !path.startsWith("/files/")) {
            StubServers.send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/files/") && path.endsWith("/poster.png") && FILMS.containsKey(path.split("/")[2])) {
            StubServers.send(ex, 200, "image/png", FILMS.get(path.split("/")[2]).poster);
        } else if (user.isEmpty()) {
            // what the app takes for an expired login: it logs the user out
            StubServers.send(ex, 403, "text/plain; charset=utf-8", loginAgain.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/GSUsers/receiveAsymKey.json")) {
            Map<String, String> f = StubServers.form(ex);
            String akey = f.get("GSUser[akey]");
            if (!nonceOk(sid, akey, f)) {
                reply(ex, "Ungültige Anfrage.", null, null);
            } else if (publicKey(akey) == null) {
                reply(ex, "Ungültiger Schlüssel.", null, null);
            } else {
                accounts.get(user)[3] = akey;
                reply(ex, null, null, "Schlüssel gespeichert.");
            }
        } else if (path.equals("/GSUsers/getSymKey.json")) {
            Map<String, String> f = StubServers.form(ex);
            String id = f.get("GSUser[moId]");
            String akey = accounts.get(user)[3];
            if (!nonceOk(sid, id, f)) {
                reply(ex, "Ungültige Anfrage.", null, null);
            } else if (!FILMS.containsKey(id)) {
                reply(ex, "Diesen Film gibt es nicht.", null, null);
            } else if (akey == null) {
                reply(ex, "Kein öffentlicher Schlüssel hinterlegt.", null, null);
            } else {
                try {
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.ENCRYPT_MODE, publicKey(akey));
                    String sym = Base64.getEncoder().encodeToString(rsa.doFinal(FILMS.get(id).symKey.getBytes(StandardCharsets.UTF_8)));
                    StubServers.json(ex, 200, new JSONObject().put("response", new JSONObject().put("sym_key", sym)));
                } catch (Exception e) {
                    reply(ex, "Schlüssel nicht verwendbar.", null, null);
                }
            }
        } else {
            files(ex, path);
        }
    }

    private void register(HttpExchange ex, String sid) throws Exception {
        Map<String, String> f = StubServers.form(ex);
        String[] names = {"email", "pw", "pw2", "name", "surname", "salutation", "street", "street_number", "city", "zip", "country", "dob", "terms"};
        StringBuilder fields = new StringBuilder();
        for (String n : names) {
            fields.append(f.get("GSUser[" + n + "]"));
        }
        String email = f.get("GSUser[email]"), pw = f.get("GSUser[pw]"), failed = "Die Registrierung ist fehlgeschlagen.";
        if (!nonceOk(sid, fields.toString(), f)) {
            reply(ex, "Ungültige Anfrage.", "cNonce", failed);
        } else if (email == null || email.isEmpty()) {
            reply(ex, "Bitte geben Sie Ihre E-Mail-Adresse ein.", "email", failed);
        } else if (accounts.containsKey(email)) {
            reply(ex, "Diese E-Mail-Adresse ist bereits registriert.", "email", failed);
        } else if (f.get("GSUser[name]") == null || f.get("GSUser[name]").isEmpty()) {
            reply(ex, "Bitte geben Sie Ihren Vornamen ein.", "name", failed);
        } else if (pw == null || pw.isEmpty()) {
            reply(ex, "Bitte geben Sie ein Passwort ein.", "pw", failed);
        } else if (!pw.equals(f.get("GSUser[pw2]"))) {
            reply(ex, "Die Passwörter stimmen nicht überein.", "pw", failed);
        } else {
            accounts.put(email, new String[]{pw, f.get("GSUser[name]"), f.get("GSUser[surname]"), null});
            reply(ex, null, null, "Vielen Dank für Ihre Registrierung! Sie können sich jetzt mit " + email + " anmelden.");
        }
    }

    private void login(HttpExchange ex, String sid) throws Exception {
        Map<String, String> f = StubServers.form(ex);
        String email = f.get("GSUser[email]"), pw = f.get("GSUser[pw]");
        String[] account = accounts.get(email);
        if (!nonceOk(sid, email + pw, f)) {
            reply(ex, "Ungültige Anfrage.", null, null);
        } else if (account == null || !account[0].equals(pw)) {
            reply(ex, "E-Mail-Adresse oder Passwort ist falsch.", null, null);
        } else {
            sessions.put(sid, email);
            StubServers.setCookies(ex, "SESSION=" + sid + "; Path=/", "GSUser[token]=" + text(random, 32) + "; Path=/");
            reply(ex, null, null, "Willkommen zurück, " + account[1] + "!");
        }
    }

    /** cNonce = md5(fields + the nonce handed to this session); each nonce serves one request. */
    private boolean nonceOk(String sid, String fields, Map<String, String> f) {
        String nonce = sid == null ? null : nonces.remove(sid);
        return nonce != null && StubServers.md5(fields + nonce).equals(f.get("GSUser[cNonce]"));
    }

    private static PublicKey publicKey(String akey) {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(akey)));
        } catch (Exception e) {
            return null;
        }
    }

    /** {"response": {"err": ..., "err_arr": {field: ...}, "msg": ...}} with the parts given. */
    private static void reply(HttpExchange ex, String err, String field, String msg) throws Exception {
        JSONObject r = new JSONObject();
        if (err != null) {
            r.put("err", err);
        }
        if (field != null) {
            r.put("err_arr", new JSONObject().put(field, err));
        }
        r.put("msg", msg == null ? "" : msg);
        StubServers.json(ex, 200, new JSONObject().put("response", r));
    }

    private void lists(HttpExchange ex, String path) throws Exception {
        Matcher m = Pattern.compile("/json2/(starks|greta)/(current|other|upcoming|full)List\\.json").matcher(path);
        if (!m.matches()) {
            StubServers.send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONArray movies = new JSONArray();
        for (Film f : FILMS.values()) {
            if (m.group(2).equals("full") || m.group(2).equals(f.list)) {
                movies.put(new JSONObject().put("Movie", f.movie));
            }
        }
        StubServers.json(ex, 200, new JSONObject().put("Movies", movies));
    }

    private void files(HttpExchange ex, String path) throws Exception {
        String[] p = path.split("/");
        Film f = p.length == 4 ? FILMS.get(p[2]) : null;
        if (f != null && p[3].equals("fingerprint.fpr")) {
            StubServers.send(ex, 200, "application/octet-stream", StubServers.fingerprint(p[2], f.seed, SECONDS));
        } else if (f != null && p[3].equals("subtitles.srt") && f.subtitles != null) {
            StubServers.send(ex, 200, "application/octet-stream", f.subtitles);
        } else if (f != null && p[3].equals("audio.wav")) {
            StubServers.send(ex, 200, "audio/wav", wav(StubServers.audio(f.seed, SECONDS)));
        } else {
            StubServers.send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] wav(short[] pcm) {
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * pcm.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(StubServers.RATE).putInt(2 * StubServers.RATE).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * pcm.length);
        b.asShortBuffer().put(pcm);
        return b.array();
    }
}
