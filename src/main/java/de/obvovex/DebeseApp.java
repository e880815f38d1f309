/*
 * Application subclass that keeps the app context in a static field, looks up the country on a
 * background thread at startup, and offers static helpers over one SharedPreferences file for
 * flags, email, tokens, keys and per-item state. Film cleanup goes through DBHelper for the
 * database record and FSHelper for stored files. initDefaultLicense seeds license ids in a
 * separate preferences file. Each preference helper opens the preferences anew on every call, so
 * the helpers share no cached state and may run in any order.
 */
package de.obvovex;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import de.obvovex.http.HttpClientHelper;
import de.obvovex.model.Film;
import de.obvovex.persist.DBHelper;
import de.obvovex.persist.FSHelper;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class DebeseApp extends Application
{

    /**
     * Name of the preferences file behind the helpers here; the license ids live apart, in
     * "License_Config".
     */
    private static final String PREFS = "debesefilms.de";

    private static final String PREFS_FB_NOTE_SHOWN = "fb_note_seen";

    private static final String PREFS_FB_POST = "fb_post";

    private static final String PREFS_FB_LOGIN = "fb_login";

    public static Class          LoginActivityClass;

    private static Context context;

    private static final String PREFS_LAST_FILM = "last_film";

    private static final String PREFS_ACCOUNT_LOGIN_TOKEN = "account_login_token";

    private static final String PREFS_COMPLETELY_DECRYPTED = "decrypted_done";

    private static final String PREFS_SYM_KEY = "sym_key";

    private static final String PREFS_PRIVATE_KEY = "private_key";

    private static final String PREFS_PUBLIC_KEY = "public_key";

    public static String downloadError = new String("");
    /**
     * Starts as "DE" and is replaced by the startup lookup in onCreate; code that reads it before
     * that thread finishes, such as deleteMoviesOlder, sees the default. It is separate from the
     * "COUNTRY" preference.
     */
    public static String COUNTRY = "DE";
    
    @Override
    public void onCreate()
    {
        super.onCreate();

        context = this;

        // The country lookup runs on its own thread, so onCreate returns without waiting for it.
        final Thread thread = new Thread(new Runnable() {

            public void run()
            {
                try
                {
                    final HttpClientHelper httpClientHelper = new HttpClientHelper(DebeseApp.this, Type.STARKS);
                    
                    DebeseApp.COUNTRY = httpClientHelper.getCountry();
                }
                catch (final Exception e)
                {
                    // Any failure, including one from the HttpClientHelper constructor, leaves
                    // COUNTRY at its previous value and is only printed.
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public static void setFBPostEnabled(final Context ctx, final boolean enabled)
    {
        setSetting(ctx, PREFS_FB_POST, enabled);
    }

    public static boolean isFBPostEnabled(final Context ctx)
    {
        return getSetting(ctx, PREFS_FB_POST);
    }

    public static void setFBNoteSeen(final Context ctx, final boolean seen)
    {
        setSetting(ctx, PREFS_FB_NOTE_SHOWN, seen);
    }

    public static boolean isFBNoteSeen(final Context ctx)
    {
        return getSetting(ctx, PREFS_FB_NOTE_SHOWN);
    }

    public static void setFBLoginChosen(final Context ctx, final boolean chosen)
    {
        setSetting(ctx, PREFS_FB_LOGIN, chosen);
    }

    public static boolean isFBLoginChosen(final Context ctx)
    {
        return getSetting(ctx, PREFS_FB_LOGIN);
    }

    /**
     * commit() writes synchronously on the calling thread and returns only after the write;
     * setSettingBoolean below does the same.
     */
    private static void setSetting(final Context ctx, final String key, final boolean value)
    {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(key, value)
                .commit();
    }

    /**
     * A key that was never written reads as false, so each FB flag starts off until its setter is
     * called.
     */
    private static boolean getSetting(final Context ctx, final String key)
    {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }
    
    /**
     * Stored under the literal key "COUNTRY"; this does not touch the static COUNTRY field.
     */
    public static void setCountry(final Context ctx, final String country)
    {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit()
                .putString("COUNTRY", country)
                .commit();
    }
    
    public static String getCountry(final Context ctx)
    {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getString("COUNTRY", "DE");
    }

    public static void setEmail(final Context ctx, final String email)
    {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit()
                .putString("EMAIL", email)
                .commit();
    }

    public static String getEmail(final Context ctx)
    {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getString("EMAIL", "");
    }

    /**
     * After removal getEmail returns "" again, the same as for an email that was never set.
     */
    public static void deleteEmail(final Context ctx)
    {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit()
                .remove("EMAIL")
                .commit();
    }

    private static void setSettingString(final Context ctx, final String key, final String value)
    {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(key, value)
                .commit();
    }

    /**
     * Missing keys read as "", which loadLastFilm treats as no saved film and which the token and
     * key getters pass on unchanged.
     */
    private static String getSettingString(final Context ctx, final String key)
    {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    private static void setSettingBoolean(final Context ctx, final String key, final boolean value)
    {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(key, value)
                .commit();
    }

    private static boolean getSettingBoolean(final Context ctx, final String key)
    {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    /**
     * Removes the database row by id first, then the film's files; an exception from the first
     * call skips the second.
     */
    public static void deleteFilmData(final Context ctx, final Film f)
    {
        DBHelper.getInstance(ctx).deleteFilm(f.getId());
        FSHelper.deleteFilm(ctx, f);
    }

    /**
     * Only films in the MY_MOVIES section for the current static COUNTRY are checked.
     */
    public static void deleteMoviesOlder(final Context ctx)
    {
        final ArrayList<Film> allMyFilms = DBHelper.getInstance(ctx).getSavedFilms(DBHelper.FilmSection.MY_MOVIES, COUNTRY);
        for (final Film film : allMyFilms)
        {
            // getSavedTime is read as epoch milliseconds, which is what the Time constructor
            // takes.
            final Time time = new Time(film.getSavedTime());
            final Calendar calendar = Calendar.getInstance();
            // The cutoff is rebuilt from the current time on each pass of the loop: now minus
            // seven days.
            calendar.add(Calendar.DATE, -7);

            // A film is kept only if it was saved strictly after the cutoff: one saved eight days
            // ago is deleted, one saved six days ago stays, and one saved exactly at the cutoff is
            // deleted.
            if (!time.after(calendar.getTime())) {
                deleteFilmData(ctx, film);
            }
        }
    }

    /**
     * Returns false for a null context or no active network, and true both while a network is
     * still connecting and once it is connected.
     */
    public static boolean isOnline(final Context ctx)
    {
        boolean online = false;

        if (ctx != null) {
            final ConnectivityManager cm = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo netInfo = cm.getActiveNetworkInfo();

            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                online = true;
            }
        }
        return online;
    }

    /**
     * A null film is ignored, which leaves the previously saved id in place.
     */
    public static void saveLastFilm(final Context ctx, final Film f)
    {
        if (f != null) {
            setSettingString(ctx, PREFS_LAST_FILM, f.getId());
        }
    }

    public static Film loadLastFilm(final Context ctx)
    {
        final String id = getSettingString(ctx, PREFS_LAST_FILM);

        // An empty or missing id yields null without touching the database; otherwise the film is
        // looked up in MY_MOVIES by that id.
        return !TextUtils.isEmpty(id)
                ? DBHelper.getInstance(ctx).getFilm(id, DBHelper.FilmSection.MY_MOVIES)
                : null;
    }

    /**
     * Picks which set of license ids initDefaultLicense writes; onCreate passes STARKS to
     * HttpClientHelper.
     */
    public static enum Type
    {
        GRETA, STARKS
    }

    public void initDefaultLicense(final Context context, final Type applicationType)
    {
        final SharedPreferences sharePref = context.getSharedPreferences("License_Config", Context.MODE_PRIVATE);
        final SharedPreferences.Editor sharedEditor = sharePref.edit();
        // Only xtr_id is checked: if it exists, none of the three ids are written, even when
        // refdb_id or predator_id are absent, so existing values are never overwritten.
        if (sharePref.getString("xtr_id", null) == null) {
            switch (applicationType)
            {
                case STARKS:
                    sharedEditor.putString("xtr_id", "<STARKS_XTR_ID>");
                    sharedEditor.putString("refdb_id", "<STARKS_REFDB_ID>");
                    sharedEditor.putString("predator_id", "<STARKS_PREDATOR_ID>");
                    sharedEditor.commit();
                    break;
                case GRETA:
                    sharedEditor.putString("xtr_id", "<GRETA_XTR_ID>");
                    sharedEditor.putString("refdb_id", "<GRETA_REFDB_ID>");
                    sharedEditor.putString("predator_id", "<GRETA_PREDATOR_ID>");
                    sharedEditor.commit();
                    break;
                // A type without its own case writes and commits nothing.
                default:
                    break;
            }
        }
    }

    public static void saveAccessToken(final Context ctx, final String at)
    {
        setSettingString(ctx, PREFS_ACCOUNT_LOGIN_TOKEN, at);
    }

    public static String getAccessToken(final Context ctx)
    {
        return getSettingString(ctx, PREFS_ACCOUNT_LOGIN_TOKEN);
    }

    /**
     * Each item gets its own key by appending its id to the prefix, so item id "42" is stored
     * under "sym_key42"; setDecryptedDone builds its keys the same way.
     */
    public static void saveSymKey(final Context ctx, final String key, final String itemId)
    {
        setSettingString(ctx, PREFS_SYM_KEY + itemId, key);
    }

    public static String getSymKey(final Context ctx, final String itemId)
    {
        return getSettingString(ctx, PREFS_SYM_KEY + itemId);
    }

    public static void setDecryptedDone(final Context ctx, final boolean done, final String itemId)
    {
        setSettingBoolean(ctx, PREFS_COMPLETELY_DECRYPTED + itemId, done);
    }

    public static boolean getDecryptedDone(final Context ctx, final String itemId)
    {
        return getSettingBoolean(ctx, PREFS_COMPLETELY_DECRYPTED + itemId);
    }

    public static void setPrivateKey(final Context ctx, final String key)
    {
        setSettingString(ctx, PREFS_PRIVATE_KEY, key);
    }

    public static String getPrivateKey(final Context ctx)
    {
        return getSettingString(ctx, PREFS_PRIVATE_KEY);
    }
    
    public static void setPublicKey(final Context ctx, final String key)
    {
        setSettingString(ctx, PREFS_PUBLIC_KEY, key);
    }

    public static String getPublicKey(final Context ctx)
    {
        return getSettingString(ctx, PREFS_PUBLIC_KEY);
    }

    /**
     * Returns the Application instance stored in onCreate, or null before onCreate has run.
     */
    public static Context getContext()
    {
        return context;
    }
}
