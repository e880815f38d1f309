/*
 * Wraps the HTTP traffic of the film app: the film catalogue, the country lookup, file downloads,
 * and the account calls for login, registration, password reset, logout, public-key upload and
 * symmetric-key fetch. Each account call follows the same two-step pattern: a GET to a redirect
 * endpoint returns a `gsNonce`, then a form POST sends the fields plus `cNonce`, an MD5 hash of
 * selected fields followed by that nonce. Every request goes through `requestGet` or
 * `requestPost`, which add Basic authorization and pass the response through `checkHttpResponse`.
 * An RSA key pair and per-movie symmetric keys are kept in `DebeseApp` storage. `decryptMovie`
 * uses them to write a decrypted temporary file that `isDecryptedDone` reports on.
 */
package de.obvovex.http;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import de.obvovex.DebeseApp;
import de.obvovex.model.Film;
import de.obvovex.model.RegisterModel;
import de.obvovex.persist.DBHelper;
import de.obvovex.persist.FSHelper;
import de.obvovex.transport.FileLoadProgressListener;
import de.obvovex.utils.AES256Cipher;
import de.obvovex.utils.Base64Coder;
import de.obvovex.utils.LogoutService;
import de.obvovex.utils.StringCodec;
import de.obvovex.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClientHelper {
    private static final String TAG = HttpClientHelper.class.getSimpleName();

    /**
     * Character buffer size for the `BufferedReader` that reads encrypted files line by line in
     * `decryptAndSaveFile`.
     */
    private static final int BUFFER_SIZE = 32768;
    /**
     * Connect and read timeouts in milliseconds (30 seconds each), applied to every connection in
     * `getHttpUrlConnection`.
     */
    private static final int CONN_TIMEOUT = 30000;
    private static final int SO_TIMEOUT = 30000;
    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";
    private static final String COOKIES_HEADER = "Set-Cookie";
    /**
     * Base of the nonce endpoints; the `REDIRECT_URL_*` constants append a path to it, and each
     * account call GETs one of them before posting.
     */
    private static final String REDIRECT_URL = "https://filmservice.example/GSUsers/getRedirectUrl";
    /**
     * The `%s` in these catalogue templates is filled by `fromatUrlForAppType` with the app-type
     * segment before the request is sent.
     */
    private static final String FULL_FILMS_URL = "https://filmservice.example/json2/%s/fullList.json";
    private static final String UPCOMING_FILMS_URL = "https://filmservice.example/json2/%s/upcomingList.json";
    private static final String CURRENT_FILMS_URL = "https://filmservice.example/json2/%s/currentList.json";
    private static final String OTHER_FILMS_URL = "https://filmservice.example/json2/%s/otherList.json";

    /**
     * Shared by all instances; `deleteCookies` clears its store before login, register and
     * password reset, and does nothing while it is null.
     */
    public static CookieManager CookieManager;

    /**
     * Chooses the catalogue path segment in `fromatUrlForAppType`, the source file and extension
     * in `decryptMovie`, and the value sent as `app` on registration.
     */
    DebeseApp.Type appType;

    /**
     * Holds the `msg` text of the last register or password-reset call that completed without an
     * error being thrown; starts empty.
     */
    private String successfullMessage = "";


    /**
     * Because `replace` binds tighter than `+`, only the suffix literal is rewritten, giving the
     * base plus `/login.json?rq_lang=<language>`; the language is read once, when the class loads,
     * so a later locale change is not reflected.
     */
    private static final String REDIRECT_URL_LOGIN = REDIRECT_URL + "/login.json?rq_lang=%s".replace("%s", Locale.getDefault().getLanguage());
    private static final String REDIRECT_URL_LOGOUT = REDIRECT_URL + "/logout.json?rq_lang=%s".replace("%s", Locale.getDefault().getLanguage());
    private static final String REDIRECT_URL_FORGOT = REDIRECT_URL + "/forgotPassword.json?rq_lang=%s".replace("%s", Locale.getDefault().getLanguage());
    private static final String REDIRECT_URL_RECEIVE_ASYM_KEY = REDIRECT_URL + "/receiveAsymKey.json?rq_lang=%s".replace("%s", Locale.getDefault().getLanguage());
    private static final String REDIRECT_URL_GET_KEY_FROM_SERVER = REDIRECT_URL + "/getSymKey.json?rq_lang=%s".replace("%s", Locale.getDefault().getLanguage());


    Context context;

    /**
     * Stores the context used for preferences, files and the database, and the app type that
     * drives URL and file choices.
     */
    public HttpClientHelper(Context context, DebeseApp.Type appType) {
        this.context = context;
        this.appType = appType;
    }

    /**
     * Replaces every `%s` with the lowercase segment for GRETA or STARKS; for any other app type
     * it returns an empty string rather than the path.
     */
    private String fromatUrlForAppType(String path) {
        String url = "";
        switch (appType) {
            case GRETA:
                url = path.replace("%s", "greta");
                break;
            case STARKS:
                url = path.replace("%s", "starks");
                break;
            default:
                break;
        }
        return url;
    }


    /**
     * Starts from the stored country so that any network or parse failure returns the last known
     * value. On success it takes `countryCode`, falls back to "DE" when that key is absent, and
     * stores the result for later calls.
     */
    public String getCountry() {

        String country = DebeseApp.getCountry(context);
        try {
            InputStream is = requestGet(fromatUrlForAppType("http://ip-api.com/json"), null);
            String response = Utils.convertStreamToString(is);
            Log.d("HttpHelper", "Response:" + response);
            JSONObject jsonResponse = new JSONObject(response);

            country = jsonResponse.optString("countryCode", "DE");
            DebeseApp.setCountry(context, country);
            Log.i("COUNTRY", country);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return country;
    }

    /**
     * Expects a top-level `Movies` array whose elements each wrap a `Movie` object, and keeps only
     * films whose countries list is not null. An I/O or JSON error is only printed, so the caller
     * gets the films collected before the failure, possibly none.
     */
    private ArrayList<Film> getFilms(String url) {
        ArrayList<Film> films = new ArrayList<Film>();
        try {
            InputStream is = requestGet(fromatUrlForAppType(url), null);
            String response = Utils.convertStreamToString(is);
            Log.d("HttpHelper", "Response:" + response);
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray moviesArray = jsonResponse.getJSONArray("Movies");

            for (int i = 0; i < moviesArray.length(); i++) {
                Film film = new Film(moviesArray.getJSONObject(i).getJSONObject("Movie"));
                if (film != null && film.getCountriesList() != null) {
                    films.add(film);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return films;
    }


    /**
     * Each of these four getters only picks the catalogue template passed to `getFilms`.
     */
    public ArrayList<Film> getAllFilms() {
        return getFilms(FULL_FILMS_URL);
    }

    public ArrayList<Film> getUpcomingFilms() {
        return getFilms(UPCOMING_FILMS_URL);
    }

    public ArrayList<Film> getCurrentFilms() {
        return getFilms(CURRENT_FILMS_URL);
    }

    public ArrayList<Film> getOtherFilms() {
        return getFilms(OTHER_FILMS_URL);
    }

    /**
     * Calls `onStarted` before the request and `onComplete` only after the whole stream is
     * written. The file name is the film title with a leading dot and no extension, in the media
     * folder. Failures are rethrown unchanged.
     */
    public String loadMedia(Film f, FileLoadProgressListener listener) throws Exception {
        Log.d("HttpClientHelper", "loading media..");
        listener.onStarted();
        try {
            InputStream is = requestGet(f.getAudioUrl(), null);
            File file = Utils.writeToFile(is, FSHelper.getMediaFolderPath(context), "." + f.getTitle(), listener);
            listener.onComplete();
            return file.getAbsolutePath();
        } catch (Exception e) {
            throw e;

        }
    }


    /**
     * Base64-decodes the stored key, RSA-decrypts it with the private key from `getPrivateKey`,
     * and reads the bytes as UTF-8 text, which `decryptMovie` passes on as the password. It
     * returns an empty string if the UTF-8 conversion throws.
     */
    private String decryptKey(String symKey) {
        // RSA-decrypt the stored symmetric key with the own private key
        byte[] symDecodedBytes = StringCodec.rsaDecrypt(Base64Coder.decode(symKey), getPrivateKey());

        String s = "";
        try {
            s = new String(symDecodedBytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Joins the lines with `\n` after each, so non-empty output always ends in a newline and CRLF
     * endings become LF; uses the platform default charset and closes the reader.
     */
    public static String convertStreamToString(java.io.InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Reads the whole file as text through `convertStreamToString` and closes the file stream
     * after a successful read.
     */
    public static String getStringFromFile(File fl) throws Exception {
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }


    /**
     * Saves the fingerprint download as `<title>.fpr` in the media folder without progress
     * reporting and returns its absolute path.
     */
    public String loadFP(Film f) throws IOException {
        Log.d("HttpClientHelper", "loading FP..");
        try {
            InputStream is = requestGet(f.getFingerPrintUrl(), null);
            File file = Utils.writeToFile(is, FSHelper.getMediaFolderPath(context), f.getTitle() + ".fpr", null);
            return file.getAbsolutePath();
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Same flow as `loadMedia`, but the file is named `<title>.srt` and only `IOException` is
     * declared and rethrown.
     */
    public String loadSubtitles(Film f, FileLoadProgressListener listener) throws IOException {
        Log.d("HttpClientHelper", "loading Subtitles..");
        listener.onStarted();
        try {
            InputStream is = requestGet(f.getSubtitleUrl(), null);
            File file = Utils.writeToFile(is, FSHelper.getMediaFolderPath(context), f.getTitle() + ".srt", listener);
            listener.onComplete();
            return file.getAbsolutePath();
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Query parameters are merged into the path first. The connection is configured before
     * `connect`, because request headers can no longer be set once it is open. The returned stream
     * belongs to the caller.
     */
    private InputStream requestGet(String path, Map<String, String> queryParams) throws IOException {
        URL url = new URL(addQueryParams(path, queryParams));
        Log.i("HttpClientHelper", "Executing request GET method: " + url.toString());
        HttpURLConnection conn = getHttpUrlConnection(url, METHOD_GET);
        setCookies(conn);
        // Builds the Basic authorization value from a fixed credential string, Base64-encoded with
        // `NO_WRAP` so the header contains no line break.
        String authorizationString = "Basic " + android.util.Base64.encodeToString(("BASIC_AUTH_USER:BASIC_AUTH_PASSWORD").getBytes(), android.util.Base64.NO_WRAP);
        conn.setRequestProperty("Authorization", authorizationString);

        conn.connect();
        // On a non-200 status this may log out, show a toast, or throw; on 200 it stores cookies
        // before the body is handed back.
        checkHttpResponse(conn);
        return conn.getInputStream();
    }

    /**
     * All headers must be set before `getOutputStream`, because opening the output stream connects
     * the request; the later `connect` call is then a no-op. After the status check,
     * `saveLoginToken` scans every POST response, not only the login one, for a token cookie.
     */
    private InputStream requestPost(String path, Map<String, String> queryParams, List<NameValuePair> nameValuePairs) throws IOException {
        URL url = new URL(addQueryParams(path, queryParams));
        Log.i(TAG, "Executing request Post method: " + url.toString());

        HttpURLConnection conn = getHttpUrlConnection(url, METHOD_POST);
        String authorizationString = "Basic " + android.util.Base64.encodeToString(("BASIC_AUTH_USER:BASIC_AUTH_PASSWORD").getBytes(), android.util.Base64.NO_WRAP);
        conn.setRequestProperty("Authorization", authorizationString);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        setCookies(conn);

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        // Writes the pairs as a UTF-8 `application/x-www-form-urlencoded` body in list order.
        writer.write(getQuery(nameValuePairs));
        writer.flush();
        writer.close();
        os.close();
        conn.connect();

        checkHttpResponse(conn);
        saveLoginToken(conn);
        return conn.getInputStream();
    }

    /**
     * Appends each map entry through `Uri.Builder`, which percent-encodes it, in the map's
     * iteration order; a null map returns the path as rebuilt by `Uri`.
     */
    private String addQueryParams(String path, Map<String, String> queryParams) {
        Uri.Builder builder = Uri.parse(path).buildUpon();

        if (queryParams != null) {
            for (String key : queryParams.keySet()) {
                builder.appendQueryParameter(key, queryParams.get(key));
            }
        }
        return builder.build().toString();
    }

    /**
     * Redirects are not followed, so a 3xx reply reaches `checkHttpResponse` as a non-200 status.
     * `setDoOutput(true)` is set only for POST, since the body is written through the output
     * stream.
     */
    private HttpURLConnection getHttpUrlConnection(URL url, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(CONN_TIMEOUT);
        conn.setReadTimeout(SO_TIMEOUT);
        conn.setInstanceFollowRedirects(false);
        if (method.equals(METHOD_GET)) {
            conn.setRequestMethod(METHOD_GET);
        } else {
            conn.setDoOutput(true);
            conn.setRequestMethod(METHOD_POST);
        }

        // Asks the server to close the connection after each request on API levels above
        // `HONEYCOMB_MR2`.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            conn.setRequestProperty("Connection", "close");
        }
        return conn;
    }

    /**
     * Handles any status other than 200 by reading the error body. If the body contains the
     * configured `downloadError` text, and that text is non-empty, the user is logged out.
     * Otherwise the `name` field of a JSON body is shown as a toast and the method returns without
     * throwing. A body that is not JSON becomes an `IOException` carrying the body.
     */
    private void checkHttpResponse(HttpURLConnection conn) throws IOException {
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            String response = Utils.convertStreamToString(conn.getErrorStream());

            // The `isEmpty` check matters because every string contains the empty string, so an
            // empty `downloadError` would otherwise trigger a logout on every error.
            if (response.contains(DebeseApp.downloadError) && !DebeseApp.downloadError.isEmpty()) {
                LogoutService.logout(context, DebeseApp.LoginActivityClass, appType, DebeseApp.downloadError);
            } else {
                try {
                    JSONObject jsonPostResponse = new JSONObject(response);
                    String nameError = jsonPostResponse.optString("name");
                    Utils.showToast(nameError, context);
                } catch (Exception e) {
                    throw new IOException(response);
                }
            }
        } else storeCookies(conn);
    }

    public void storeCookies(HttpURLConnection connection) {
    }

    public void setCookies(HttpURLConnection connection) {
    }


    /**
     * Both null checks guard against a manager that was never assigned or has no store.
     */
    public void deleteCookies() {
        if (CookieManager != null && CookieManager.getCookieStore() != null) {
            CookieManager.getCookieStore().removeAll();
        }
    }

    /**
     * Clears cookies, fetches a fresh `gsNonce`, then posts email, password, `cNonce` and
     * language. For username "a", password "b" and nonce "n" the hash input is "abn". Malformed
     * JSON surfaces as an `IOException`; a server `err` surfaces as an unchecked
     * `RuntimeException`.
     */
    public void login(String username, String password) throws IOException {
        try {
            // Step - 1 Delete All Cookies
            deleteCookies();

            // Step - 2 redirect login
            InputStream is = requestGet(REDIRECT_URL_LOGIN, null);
            String response = Utils.convertStreamToString(is);
            Log.d(TAG, "Response:" + response);

            JSONObject jsonPostResponse = new JSONObject(response);
            // `getString` throws `JSONException` when `gsNonce` is missing, which ends the login
            // as an `IOException`.
            String gsNonce = jsonPostResponse.getString("gsNonce");
            String cNonce = md5(username + password + gsNonce);


            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("GSUser[email]", username));
            nameValuePairs.add(new BasicNameValuePair("GSUser[pw]", password));
            nameValuePairs.add(new BasicNameValuePair("GSUser[cNonce]", cNonce));
            nameValuePairs.add(new BasicNameValuePair("rq_lang", Locale.getDefault().getLanguage()));

            // Step - 3 Login
            InputStream isSecond = requestPost("https://filmservice.example/GSUsers/login.json", null, nameValuePairs);

            String responseSecond = Utils.convertStreamToString(isSecond);
            Log.d("HttpHelper", "Response:" + responseSecond);
            JSONObject jsonPostResponseSecond = new JSONObject(responseSecond);

            // The `response` field is read as text and parsed a second time, so it may arrive
            // either as a nested object or as a JSON string that holds an object.
            String responseString = jsonPostResponseSecond.get("response").toString();
            JSONObject responseJson = new JSONObject(responseString);

            String responsJsonError = responseJson.optString("err");
            // `optString` yields "" when `err` is absent, so only a non-empty error text fails the
            // login.
            if (!responsJsonError.isEmpty()) {
                throw new RuntimeException(responsJsonError);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    /**
     * Returns the lowercase 32-character hex MD5 of the string's default-charset bytes, or an
     * empty string if MD5 is unavailable.
     */
    public String md5(String s) {
        String digest = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(s.getBytes());
            byte[] digestBytes = md.digest();
            StringBuffer md5Buff = new StringBuffer();
            for (int i = 0; i < digestBytes.length; i++) {
                // Adding 0x100 forces three hex digits, and `substring(1)` drops the leading 1 to
                // leave a zero-padded pair; for byte 0x0A the value 266 gives "10a", and then
                // "0a".
                md5Buff.append(Integer.toString((digestBytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            digest = md5Buff.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }

    /**
     * URL-encodes each name and value in UTF-8 and joins the pairs with `&`, with none before the
     * first; for example, `GSUser[email]` becomes `GSUser%5Bemail%5D`.
     */
    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return result.toString();
    }


    /**
     * Posts every registration field plus `cNonce`, the app type and the language, after the same
     * nonce fetch as `login`. A JSON parse error here is only printed and does not reach the
     * caller.
     */
    public void register(RegisterModel rm) throws IOException {
        try {
            // Step - 1 Delete All Cookies
            deleteCookies();

            // Step - 2 redirect register
            InputStream is = requestGet("https://filmservice.example/GSUsers/getRedirectUrl/register.json", null);
            String response = Utils.convertStreamToString(is);
            Log.d(TAG, "Response:" + response);
            JSONObject jsonPostResponse = new JSONObject(response);
            String gsNonce = jsonPostResponse.getString("gsNonce");


            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("GSUser[email]", rm.getEmail()));
            nameValuePairs.add(new BasicNameValuePair("GSUser[pw]", rm.getPassword()));
            nameValuePairs.add(new BasicNameValuePair("GSUser[pw2]", rm.getConfirmPassword()));
            nameValuePairs.add(new BasicNameValuePair("GSUser[name]", rm.getForename()));
            nameValuePairs.add(new BasicNameValuePair("GSUser[surname]", rm.getSurname()));
            nameValuePairs.add(new BasicNameValuePair("GSUser[salutation]", rm.getSalutation()));
            nameValuePairs.add(new BasicNameValuePair("GSUser[street]", rm.getStreet()));
            nameValuePairs.add(new BasicNameValuePair("GSUser[street_number]", rm.getStreetNumber()));
            nameValuePairs.add(new BasicNameValuePair("GSUser[city]", rm.getPlace()));
            nameValuePairs.add(new BasicNameValuePair("GSUser[zip]", rm.getPostCode()));
            nameValuePairs.add(new BasicNameValuePair("GSUser[country]", rm.getLand()));
            nameValuePairs.add(new BasicNameValuePair("GSUser[dob]", rm.getBirthDate()));
            nameValuePairs.add(new BasicNameValuePair("GSUser[terms]", Boolean.toString(rm.isTerms())));

            // The hash input is the field values concatenated in this exact order, with terms as
            // "true" or "false" and the nonce last; changing the order or the set of fields
            // changes the digest.
            String cNonce = md5(rm.getEmail() + rm.getPassword() + rm.getConfirmPassword() + rm.getForename() + rm.getSurname() + rm.getSalutation() + rm.getStreet() + rm.getStreetNumber() + rm.getPlace() + rm.getPostCode() + rm.getLand() + rm.getBirthDate() + String.valueOf(rm.isTerms()) + gsNonce);
            nameValuePairs.add(new BasicNameValuePair("GSUser[cNonce]", cNonce));
            nameValuePairs.add(new BasicNameValuePair("app", appType.toString()));

            nameValuePairs.add(new BasicNameValuePair("rq_lang", Locale.getDefault().getLanguage()));

            // Step - 3 Register
            InputStream isSecond = requestPost("https://filmservice.example/GSUsers/register.json", null, nameValuePairs);

            String responseSecond = Utils.convertStreamToString(isSecond);
            Log.d("HttpHelper", "Response:" + responseSecond);

            JSONObject jsonPostResponseSecond = new JSONObject(responseSecond);

            String responseString = jsonPostResponseSecond.get("response").toString();
            JSONObject responseJson = new JSONObject(responseString);

            // `get` throws when `msg` is missing; the exception is caught below, so the call
            // returns quietly without checking `err` or setting a message.
            String responseJsonMessage = responseJson.get("msg").toString();

            String err = responseJson.optString("err");
            // An error is raised only when `err` is non-empty and `err_arr` is present; the
            // exception message is the whole response JSON so that callers can read the field
            // errors.
            if (err != null && !err.isEmpty()) {
                if (responseJson.has("err_arr")) {
                    throw new RuntimeException(responseJson.toString());
                }
            }
            setSuccessfullMessage(responseJsonMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the nonce flow for a password reset with `cNonce` = md5(email + nonce). It throws only
     * the `err` text when `err_arr` accompanies it, and otherwise stores `msg` as the success
     * message.
     */
    public void forget(String email) throws IOException {
        try {
            // Delete All Cookies
            deleteCookies();

            InputStream is = requestGet(REDIRECT_URL_FORGOT, null);
            String response = Utils.convertStreamToString(is);
            Log.d(TAG, "Response:" + response);

            JSONObject jsonPostResponse = new JSONObject(response);
            String gsNonce = jsonPostResponse.getString("gsNonce");
            String cNonce = md5(email + gsNonce);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("GSUser[email]", email));
            nameValuePairs.add(new BasicNameValuePair("GSUser[cNonce]", cNonce));

            nameValuePairs.add(new BasicNameValuePair("rq_lang", Locale.getDefault().getLanguage()));

            InputStream isSecond = requestPost("https://filmservice.example/GSUsers/forgotPassword.json", null, nameValuePairs);

            String responseSecond = Utils.convertStreamToString(isSecond);
            Log.d("HttpHelper", "Response:" + responseSecond);

            JSONObject jsonPostResponseSecond = new JSONObject(responseSecond);

            String responseString = jsonPostResponseSecond.get("response").toString();
            JSONObject responseJson = new JSONObject(responseString);
            String responseJsonMessage = responseJson.get("msg").toString();

            String err = responseJson.optString("err");
            if (err != null && !err.isEmpty()) {
                if (responseJson.has("err_arr")) {
                    throw new RuntimeException(err);
                }
            }
            setSuccessfullMessage(responseJsonMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the logout redirect endpoint and then the logout endpoint, both via GET. It clears the
     * stored access token only after both requests return, so an `IOException` from either one
     * leaves the token in place.
     */
    public void logout() throws IOException {

        // Step - 1 logout redirect url
        InputStream is = requestGet(REDIRECT_URL_LOGOUT, null);
        String response = Utils.convertStreamToString(is);
        Log.d(TAG, "Response:" + response);

        // Step - 2 logout
        InputStream isSecond = requestGet("https://filmservice.example/GSUsers/logout.json", null);
        String responseSecond = Utils.convertStreamToString(isSecond);
        Log.d(TAG, "ResponseSecond:" + responseSecond);
        DebeseApp.saveAccessToken(context,"");

        try {
            JSONObject jsonPostResponse = new JSONObject(responseSecond);
            String responseString = jsonPostResponse.optString("response");
            // Here `response` is expected to hold a JSON array. A missing field makes `optString`
            // return "", which fails to parse, and that error is only printed.
            JSONArray responseJson = new JSONArray(responseString);

            // Only an array of at least four elements is checked, and a non-empty element at index
            // 3 is treated as the error text.
            if (responseJson.length() >= 4) {
                String responseJsonError = responseJson.get(3).toString();

                if (!responseJsonError.isEmpty()) // Json Array responce
                    throw new RuntimeException(responseJsonError);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans every `Set-Cookie` value for `[token]=` and stores the text up to the next semicolon;
     * for `GSUser[token]=abc123; path=/` it stores `abc123`. A value with no trailing semicolon
     * does not match, and if several cookies match, the last one wins.
     */
    private void saveLoginToken(HttpURLConnection conn) {
        List<String> cookies = conn.getHeaderFields().get(COOKIES_HEADER);

        if (cookies != null) {

            for (int i = 0; i < cookies.size(); i++) {

                Pattern pattern = Pattern.compile("\\[token\\]=(.*?)\\;");
                Matcher matcher = pattern.matcher(cookies.get(i));

                if (matcher.find()) {
                    DebeseApp.saveAccessToken(context, matcher.group(1));
                }
            }
        }
    }

    /**
     * Posts the given public-key string with `cNonce` = md5(akey + nonce); the reply is only
     * parsed and logged, and JSON errors are printed rather than thrown.
     */
    public void sendPublicKeyToServer(String akey) throws IOException {
        try {

            InputStream is = requestGet(REDIRECT_URL_RECEIVE_ASYM_KEY, null);
            String response = Utils.convertStreamToString(is);
            Log.d(TAG, "Response:" + response);

            JSONObject jsonPostResponse = new JSONObject(response);
            String gsNonce = jsonPostResponse.getString("gsNonce");
            String cNonce = md5(akey + gsNonce);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("GSUser[akey]", akey));
            nameValuePairs.add(new BasicNameValuePair("GSUser[cNonce]", cNonce));

            nameValuePairs.add(new BasicNameValuePair("rq_lang", Locale.getDefault().getLanguage()));

            InputStream isSecond = requestPost("https://filmservice.example/GSUsers/receiveAsymKey.json", null, nameValuePairs);

            String responseSecond = Utils.convertStreamToString(isSecond);
            Log.d("HttpHelper", "Response:" + responseSecond);

            JSONObject jsonPostResponseSecond = new JSONObject(responseSecond);
            Log.d(TAG, jsonPostResponseSecond.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests the symmetric key for one movie, using `cNonce` = md5(movieId + nonce), and stores
     * it under that movie ID. Any failure, including network errors, is caught here and yields an
     * empty string, so callers must test for "" rather than expect an exception.
     */
    public String getKeyFromServer(String movieId) throws IOException {
        String key = "";
        try {
            InputStream is = requestGet(REDIRECT_URL_GET_KEY_FROM_SERVER, null);
            String response = Utils.convertStreamToString(is);
            Log.d(TAG, "Response:" + response);

            JSONObject jsonPostResponse = new JSONObject(response);
            String gsNonce = jsonPostResponse.getString("gsNonce");
            String cNonce = md5(movieId + gsNonce);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("GSUser[moId]", movieId));
            nameValuePairs.add(new BasicNameValuePair("GSUser[cNonce]", cNonce));

            nameValuePairs.add(new BasicNameValuePair("rq_lang", Locale.getDefault().getLanguage()));

            InputStream isSecond = requestPost("https://filmservice.example/GSUsers/getSymKey.json", null, nameValuePairs);

            String responseSecond = Utils.convertStreamToString(isSecond);
            Log.d("HttpHelper", "Response:" + responseSecond);

            JSONObject jsonPostResponseSecond = new JSONObject(responseSecond);
            String sym_key = "";

            // `response` must be a JSON object here; an `err` longer than three characters counts
            // as a server error, and shorter values are ignored.
            String error = ((JSONObject) jsonPostResponseSecond.get("response")).optString("err");
            if (error.length() > 3) {
                throw new IOException(error);
            }
            sym_key = ((JSONObject) jsonPostResponseSecond.get("response")).get("sym_key").toString();
            Log.d(TAG, sym_key);

            key = sym_key;
            // The key is stored still RSA-encrypted; `decryptMovie` later unwraps it with
            // `decryptKey`.
            DebeseApp.saveSymKey(context, key, movieId);
        } catch (Exception err) {
            err.printStackTrace();
            key = "";
        }
        return key;
    }

    /**
     * Checked once per line by `decryptAndSaveFile`. Only `setCancelDecrypt` changes it, so after
     * a cancel it stays true and ends every later decryption on its first line until it is set
     * back to false.
     */
    private boolean cancelDecrypt = false;

    public boolean isCancelDecrypt() {
        return cancelDecrypt;
    }

    public void setCancelDecrypt(boolean cancelDecrypt) {
        this.cancelDecrypt = cancelDecrypt;
    }

    /**
     * Reads a line-based file in which the first line is the IV and each later line is one encoded
     * AES chunk. The decoded bytes are appended to the temp output file for the extension. The
     * movie is marked decrypted only after the last line is written, and any exception is printed
     * and leaves the flag unset.
     */
    private void decryptAndSaveFile(File fl, String pass, String extension, String movieId) {
        try {
            FileInputStream fis = new FileInputStream(fl);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis), BUFFER_SIZE);
            boolean isFirstLine = true;
            String lineIn;
            // The output path comes from `getFilePath`, and `FileOutputStream` overwrites any
            // existing file at that path.
            File outFile = new File(getFilePath(extension));
            OutputStream out = new FileOutputStream(outFile);

            while ((lineIn = br.readLine()) != null) {

                // A cancel returns at once, before the movie is marked decrypted, so
                // `isDecryptedDone` stays false.
                if (cancelDecrypt) {
                    Log.d(TAG, "Canceled");
                    return;
                }
                // the first line of the file holds the IV
                if (isFirstLine) {
                    // The raw UTF-8 bytes of the first line are set as the IV before any chunk is
                    // decoded, because each later `AES_Decode` call runs against that state.
                    AES256Cipher.setIvBytes(lineIn.getBytes("UTF-8"));
                    AES256Cipher.getIvBytes();
                    isFirstLine = false;
                    continue;
                } else {
                    // `readLine` has already stripped the line terminator, so each chunk is
                    // decoded from the bare encoded text with the password from `decryptKey`.
                    byte[] decodeBytes = AES256Cipher.AES_Decode(lineIn, pass);
                    out.write(decodeBytes);
                }
            }
            out.close();
            DebeseApp.setDecryptedDone(context, true, movieId);
        } catch (Exception io) {
            io.printStackTrace();
        }
    }

    /**
     * Removes the previous temp output first, then chooses the encrypted source by app type,
     * unwraps the stored symmetric key and decrypts into the temp folder. Failures are logged and
     * swallowed.
     */
    public void decryptMovie(Film f) {
        // This also clears the decrypted flag of every saved film, so at most one film's decrypted
        // temp file exists at a time.
        deleteTemporaryFile();
        try {
            File file;
            String extension = "";
            // GRETA decrypts the local media file and names the output after the audio URL's
            // extension; STARKS uses the subtitles file and the subtitle URL's extension. Any
            // other type uses the media file and leaves the extension empty.
            switch (appType) {
                case GRETA:
                    file = new File(f.getLocalMediaPath());
                    extension = getExtension(f.getAudioUrl());
                    break;
                case STARKS:
                    file = new File(f.getLocalSubtitlesPath());
                    extension = getExtension(f.getSubtitleUrl());
                    break;
                default:
                    file = new File(f.getLocalMediaPath());
                    break;
            }

            String encryptedSymKey = DebeseApp.getSymKey(context, f.getId());
            String pass = decryptKey(encryptedSymKey);
            decryptAndSaveFile(file, pass, extension, f.getId());
            Log.d("STATUS:", "Ready to use!");
        } catch (Exception e) {
            Log.d("STATUS:", "Not Ready to use!");
            e.printStackTrace();
        }
    }



    /**
     * Creates the temp folder under the app's files directory if needed, ignoring failures, and
     * returns `<filesDir>/temp/tempFile.<extension>` for GRETA and STARKS. For extension "srt"
     * that is `.../temp/tempFile.srt`; any other app type gets an empty path.
     */
    public String getFilePath(String extension) {

        File dir = new File(context.getFilesDir() + "/temp");

        try{
            if(!dir.exists())
                dir.mkdirs();
        }catch(Exception e){
            e.printStackTrace();
        }
        String path = "";

        switch(appType) {
            case GRETA:
                path = context.getFilesDir() + "/temp/tempFile." +extension;
                break;
            case STARKS:
                path = context.getFilesDir() + "/temp/tempFile." +extension;
                break;
            default:
                break;
        }
        return path;
    }


    /**
     * Overwrites each saved film's stored key with "", which makes `movieHasSymKey` report false
     * for it.
     */
    public void deleteAllMoviesSymkeys() {
        try {
            ArrayList<Film> allMyFilms = DBHelper.getInstance(context).getSavedFilms();
            for (Film f : allMyFilms) {

                DebeseApp.saveSymKey(context, "", f.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets every saved film's decrypted flag before deleting the temp folder recursively, so the
     * flags and the files are cleared together.
     */
    public void deleteTemporaryFile() {
        resetDecryptedStatusForAllMovies();
        File dir = new File(context.getFilesDir() + "/temp");
        if (dir.exists()) {
            Log.d("Temp Folder deleted:", String.valueOf(deleteDir(dir)));
        }
    }

    /**
     * Returns the text after the last dot: "media/film.mp3" gives "mp3", and "film.mp3?x=1" gives
     * "mp3?x=1". A path with no dot is returned whole, and a null or empty path gives "".
     */
    public String getExtension(String path) {
        String extension = "";
        if (path != null && !path.isEmpty()) {
            String[] filenameArray = path.split("\\.");
            extension = filenameArray[filenameArray.length - 1];
        }
        return extension;
    }

    /**
     * Persists the key's encoded form as Base64 `DEFAULT`, which may contain line breaks;
     * `getPrivateKey` decodes it with the same flag.
     */
    public void setPrivateKey(PrivateKey ownPrivateKey) {
        String priKeyString = android.util.Base64.encodeToString(ownPrivateKey.getEncoded(), android.util.Base64.DEFAULT);
        DebeseApp.setPrivateKey(context, priKeyString);
    }

    public void setPublicKey(PublicKey ownPublicKey) {
        String pubKeyString = android.util.Base64.encodeToString(ownPublicKey.getEncoded(), android.util.Base64.DEFAULT);
        DebeseApp.setPublicKey(context, pubKeyString);
    }

    /**
     * Rebuilds the RSA private key from stored PKCS#8 bytes. It returns null when nothing is
     * stored or when decoding or key generation fails, and such a failure is swallowed without a
     * log.
     */
    public PrivateKey getPrivateKey() {
        PrivateKey ownPrivateKey=null;
        try {
            String privateString = DebeseApp.getPrivateKey(context);
            if (privateString != null) {
                byte[] binCpk = android.util.Base64.decode(privateString, android.util.Base64.DEFAULT);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(binCpk);
                ownPrivateKey = keyFactory.generatePrivate(privateKeySpec);
            }
        } catch (Exception e) {
        }
        return ownPrivateKey;
    }

    /**
     * Rebuilds the RSA public key from stored X.509 bytes; it returns null when nothing is stored
     * or on any failure, which is printed.
     */
    public PublicKey getPublicKey() {
        PublicKey ownPublicKey = null;
        try {
            String publicString = DebeseApp.getPublicKey(context);
            if (publicString != null) {
                byte[] binCpk = android.util.Base64.decode(publicString, android.util.Base64.DEFAULT);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(binCpk);
                ownPublicKey = keyFactory.generatePublic(publicKeySpec);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ownPublicKey;
    }


    /**
     * Deletes the contents depth-first and then the directory itself. It returns false at the
     * first entry that cannot be deleted, leaving the remaining entries in place.
     */
    public boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * For every saved film, removes its database row and then its local audio and subtitle files
     * if they exist. The results of the file deletions are ignored, and any exception stops the
     * loop and is printed.
     */
    public void deleteAllMovies() {
        try {
            ArrayList<Film> allMyFilms = DBHelper.getInstance(context).getSavedFilms();
            for (Film f : allMyFilms) {
                File localAudioFile = new File(f.getLocalMediaPath());
                File localSubtitleFile = new File(f.getLocalSubtitlesPath());

                DBHelper.getInstance(context).deleteFilm(f.getId());
                if (localAudioFile.exists()) {
                    localAudioFile.delete();
                }
                if (localSubtitleFile.exists()) {
                    localSubtitleFile.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the decrypted flag to false for every film in the saved-films database.
     */
    private void resetDecryptedStatusForAllMovies() {
        try {
            ArrayList<Film> allMyFilms = DBHelper.getInstance(context).getSavedFilms();
            for (Film f : allMyFilms) {
                DebeseApp.setDecryptedDone(context, false, f.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only after `decryptAndSaveFile` has finished for this movie and before the next reset
     * by `deleteTemporaryFile`.
     */
    public boolean isDecryptedDone(String movieId) {
        return DebeseApp.getDecryptedDone(context, movieId);
    }

    /**
     * An empty stored key, such as the one written by `deleteAllMoviesSymkeys`, counts as no key.
     */
    public boolean movieHasSymKey(String movieId) {
        return !DebeseApp.getSymKey(context, movieId).isEmpty();
    }


    public String getSuccessfullMessage() {
        return successfullMessage;
    }

    public void setSuccessfullMessage(String successfullMessage) {
        this.successfullMessage = successfullMessage;
    }


    /**
     * Generates a 2048-bit RSA pair with public exponent F4 (65537), keeps it in
     * `StringCodec.Keypair`, and persists both halves. It must run before `sendPublicKey`, which
     * reads the stored public key.
     */
    public void generateKeyPair() {
        int maxKeysize = 2048;
        int nEXP_VALUE = RSAKeyGenParameterSpec.F4.intValue();
        StringCodec.Keypair = StringCodec.generateRsaKeyPair(maxKeysize, nEXP_VALUE);
        try {
            this.setPublicKey(StringCodec.Keypair.getPublic());
            this.setPrivateKey(StringCodec.Keypair.getPrivate());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the stored public key's encoded bytes, Base64-encoded via `Base64Coder`; a key pair
     * must already be stored, since `getPublicKey` otherwise yields null. Only `IOException` is
     * caught and printed.
     */
    public void sendPublicKey() {
        try {
            this.sendPublicKeyToServer(new String(Base64Coder.encode(this.getPublicKey().getEncoded())));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
