/*
 * Shows a fullscreen subtitle player for one film and keeps it in step with the film's audio. The
 * film comes from the intent's JSON extra, or else from the last saved film. Its fingerprint path
 * goes to SyncService, whose local "sync_event" broadcasts report sync start, sync stop and match
 * times. Decryption runs in an AsyncTask that shares a cancel flag with the helper, and once the
 * film is decrypted an SRTPlaybackEmulator is built over the subtitle view. A match time seeks
 * that emulator only when decryption is done and the emulator exists. onStop stops syncing and
 * playback, cancels an unfinished decryption and saves the film for the next launch.
 */
package de.obvovex.starks.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;

import de.obvovex.DebeseApp;
import de.obvovex.ga.GoogleAnalyticsHandler;
import de.obvovex.http.HttpClientHelper;
import de.obvovex.model.Film;
import de.obvovex.starks.R;
import de.obvovex.starks.StarksApp;
import de.obvovex.starks.audio.PlayBackService;
import de.obvovex.starks.subtitleFile.SRTPlaybackEmulator;
import de.obvovex.starks.sync.SyncService;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerActivity extends Activity {

    /**
     * Static, so it is shared by every instance; onCreate sets it from the film title, and onPause
     * and initSubtitle read it.
     */
    static String filmName;
    /**
     * Subtitle size in the units TextView.setTextSize(float) takes; the plus and minus buttons
     * move it in steps of 10.
     */
    int currentTextSize = 24;
    SRTPlaybackEmulator mPlayer;
    /**
     * Set by pause(); while it is true, play() restarts syncing instead of seeking.
     */
    boolean bPaused;
    CountDownTimer countDownTimer;

    RelativeLayout layoutPause;
    RelativeLayout layoutPlay;
    RelativeLayout layoutSync;
    ProgressBar syncProgress;
    TextView headerTv;
    TextView filmNameTv;
    TextView filmBriefTv;
    TextView subtitlesTv;
    LinearLayout bottomBar;
    LinearLayout plusButton;
    LinearLayout minusButton;
    View playerLogo;
    View panel0, panel1;

    boolean timerRunning;
    /**
     * Whether the bottom bar and logo count as shown; hideBar and hideBarInFiveSeconds toggle it
     * and branch on it.
     */
    boolean playerIsVisible;
    boolean goToBackground;
    boolean goToFb;

    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    /**
     * Limits the denied-permission toast to once per activity instance; onCreate sets it and the
     * first denial clears it.
     */
    private boolean shouldShowMessage;
    /**
     * Set when the audio permission is denied, so the onResume that follows the dialog skips
     * sync(); onResume then clears it.
     */
    private boolean permissionDeclined;
    /**
     * Allows one automatic restart of an unfinished decryption per activity instance.
     */
    private boolean decryptRetried;
    /**
     * First match time still waiting for decryption and subtitles; 0 means nothing is pending.
     */
    private int detectedTime = 0;

    public AsyncTask<Void, Void, Void> decryptTask;
    /**
     * Set on the background thread when decryption starts and cleared on the UI thread; onStop and
     * initMovieDecrypt read it to decide whether to raise the helper's cancel flag.
     */
    public Boolean runningDecrypt = false;

    private final String TAG = getClass().getSimpleName();

    /**
     * Created when the activity instance is built, before onCreate; it answers per film id whether
     * decryption is done, and it holds the cancel flag and the temporary file paths.
     */
    HttpClientHelper helper = new HttpClientHelper(this, StarksApp.getType());
    Film film;

    /**
     * Must match the case in onRequestPermissionsResult.
     */
    private static final int RECORD_AUDIO_REQUEST_CODE = 5;

    /**
     * One intent may carry several extras, and each is handled on its own: start, then stop, then
     * a match time read as a long that defaults to 0.
     */
    private BroadcastReceiver syncBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("sync_event")) {
                final boolean startSync = intent.hasExtra("start_sync");
                final boolean stopSync = intent.hasExtra("stop_sync");
                if (startSync) {
                    showSyncProgress(true);
                }
                if (stopSync) {
                    showSyncProgress(false);
                }
                final boolean foundMatchSync = intent.hasExtra("found_match_sync");
                if (foundMatchSync) {
                    long value = intent.getLongExtra("found_match_sync", 0);
                    resultDetectedSync(value);
                }
            }
        }
    };

    private void resultDetectedSync(long value) {
        // Narrowed to int because playIfDecryptedDone and seekTo take an int.
        int time = (int) value;
        playIfDecryptedDone(time);
        hideBarInFiveSeconds();
    }

    /**
     * The flag flips at once and the timers' ticks do nothing. When the bar counts as visible, bar
     * and logo are hidden after 5000 ms. Otherwise the flag becomes true and hideBar runs after
     * 5000 ms, sees true and hides both. So in both branches the bar ends hidden unless something
     * else toggles the flag in between.
     */
    private void hideBarInFiveSeconds() {
        // Wait 5 secondes and invisible the bar
        if (playerIsVisible) {
            new CountDownTimer(5000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    bottomBar.setVisibility(View.INVISIBLE);
                    playerLogo.setVisibility(View.INVISIBLE);
                }
            }.start();
            playerIsVisible = false;
        } else {
            new CountDownTimer(5000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    hideBar();
                }
            }.start();
            playerIsVisible = true;
        }
    }

    private void playIfDecryptedDone(int time) {
        // Only the first match is kept. Example: a match at 12000 arrives before decryption is
        // done and is stored; a later 15000 leaves it; once decryption is done and the player
        // exists, play(12000) runs and the value is reset to 0.
        if (detectedTime == 0) {
            detectedTime = time;
        }
        Log.d(TAG, "Status:" + helper.isDecryptedDone(film.getId()));
        // Without loaded subtitles there is nothing to play; the match stays pending.
        if (helper.isDecryptedDone(film.getId()) && mPlayer != null) {
            stopSync();
            GoogleAnalyticsHandler.sendEventParams(PlayerActivity.this, "Playback", "Playback Started", film.getTitle(), DebeseApp.getEmail(getApplicationContext()));
            // If the user had paused, play() restarts syncing and this time is not used.
            play(detectedTime);
            detectedTime = 0;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the static visibility flag; being static, it is shared by every instance of this
        // activity.
        PlayerActivity.activityResumed();
        if (helper != null && film != null) {
            // Starts or restarts decryption, or loads the subtitles at once when the helper
            // already reports this film decrypted.
            initMovieDecrypt();
        }
        // Syncing is skipped while the audio service is already playing, and on the resume that
        // closes a declined permission dialog, so the user is not asked again at once.
        if (!PlayBackService.isPlaying() && !permissionDeclined) {
            sync();
        }
        permissionDeclined = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Uses the static title, since the film field may not be set if onCreate finished early.
        GoogleAnalyticsHandler.sendEventParams(PlayerActivity.this, "Playback", "Playback Pause", filmName, DebeseApp.getEmail(getApplicationContext()));
        PlayerActivity.activityPaused();
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    private static boolean activityVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display on while subtitles follow the audio.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.fragment_starks);
        FlurryAgent.init(this, StarksApp.FLURRY_APIKEY);

        //Buttons for back and shared
        initBottomNavButtons();

        playerIsVisible = true;
        timerRunning = false;
        goToFb = false;
        goToBackground = false;
        shouldShowMessage = true;

        try {
            // The film arrives as a JSON string; a parse failure is only logged, and the saved
            // film is used instead.
            String filmJson = getIntent().getStringExtra("film");

            if (!TextUtils.isEmpty(filmJson)) {
                film = new Film(new JSONObject(filmJson));
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
        if (film == null) {
            film = loadLastFilm();
            // With no film from the intent and none saved, the activity closes before the receiver
            // is registered or any view is looked up.
            if (film == null) {
                finish();
                return;
            }
        }
        // Unregistered in onDestroy; the filter matches the action the receiver checks again.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncBroadcastReceiver,
                new IntentFilter("sync_event"));

        panel0 = findViewById(R.id.lay0);
        panel1 = findViewById(R.id.lay1);

        playerLogo = findViewById(R.id.player_top_logo);
        playerLogo.setVisibility(View.VISIBLE);

        Log.d("PlayerActivity", "Film with fingerprint path: " + film.getLocalFingerPath());
        headerTv = (TextView) findViewById(R.id.greta_header_text);
        headerTv.setText(getString(R.string.app_name).toUpperCase() + " " + getString(R.string.now_playing));

        filmNameTv = (TextView) findViewById(R.id.greta_film_name);
        filmBriefTv = (TextView) findViewById(R.id.greta_film_brief);
        subtitlesTv = (TextView) findViewById(R.id.player_subtitles);

        // Updates the static title that onPause, analytics and the subtitle player use.
        filmName = film.getTitle();
        filmNameTv.setText(filmName);
        filmBriefTv.setText(film.getBrief());
        syncProgress = (ProgressBar) findViewById(R.id.greta_sync_progress);

        layoutPause = (RelativeLayout) findViewById(R.id.greta_layout_pause);
        layoutPlay = (RelativeLayout) findViewById(R.id.greta_layout_play);
        layoutSync = (RelativeLayout) findViewById(R.id.greta_layout_sync);
        bottomBar = (LinearLayout) findViewById(R.id.lay3);
        bottomBar.setVisibility(View.VISIBLE);

        plusButton = (LinearLayout) findViewById(R.id.plus_button);
        minusButton = (LinearLayout) findViewById(R.id.minus_button);

        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                increaseSubtitle();
            }
        });

        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decreaseSubtitle();
            }
        });

        subtitlesTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBar();
            }
        });
        layoutPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Time 0 only matters when not paused; after a pause this restarts syncing instead
                // of seeking.
                play(0);
            }
        });

        layoutPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
            }
        });

        layoutSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    mPlayer.stop();
                }
                // sync() also stops the player; the stop here is repeated before it.
                sync();
            }
        });

        // The play button stays hidden until pause() shows it.
        layoutPlay.setVisibility(View.GONE);
        // Gives SyncService the fingerprint path only; matching starts later through startSync.
        initSync(film.getLocalFingerPath());

        // The SDK is initialised before the ShareDialog is created.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
    }

    /**
     * Bottom 2 button
     */
    private void initBottomNavButtons() {
        //back button logic
        String backTitle = getIntent().getStringExtra("back_title");
        // Both views belong to the layout set in onCreate, so setContentView must run before this
        // method.
        TextView actionBarLeftButton = (TextView) findViewById(R.id.action_bar_left_button);
        TextView actionBarRightButton = (TextView) findViewById(R.id.action_bar_right_button);

        if (TextUtils.isEmpty(backTitle)) {
            actionBarLeftButton.setText(R.string.back);
        } else {
            actionBarLeftButton.setText(backTitle);
        }

        actionBarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops matching and removes the temporary decrypted file before closing.
                stopSync();
                helper.deleteTemporaryFile();
                finish();
            }
        });

        // Right button logic (FB share dialog)
        actionBarRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (film != null) {
                    GoogleAnalyticsHandler.sendEventParams(PlayerActivity.this, "Share", "Shared with Facebook ", film.getTitle(), DebeseApp.getEmail(getApplicationContext()));
                    postToFaceBook();
                }
            }
        });
    }

    /**
     * Both panels always get the same visibility: shown while paused, hidden while playing.
     */
    private void setPanelsVisibility(boolean visible) {
        panel0.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        panel1.setVisibility(!visible ? View.INVISIBLE : View.VISIBLE);
    }

    private void showSyncProgress(final boolean show) {
        // Posted to the UI thread so the receiver may call it from anywhere; the label switches
        // between the stop text and the sync text.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (syncProgress != null) {
                    if (show) {
                        syncProgress.setVisibility(View.VISIBLE);
                        ((TextView) layoutSync.findViewById(R.id.greta_sync_label)).setText(R.string.sync_stop);
                    } else {
                        syncProgress.setVisibility(View.GONE);
                        ((TextView) layoutSync.findViewById(R.id.greta_sync_label)).setText(R.string.sync);
                    }
                }
            }
        });
    }

    /**
     * Decrypt the movie in the background, cancelling a running decryption first
     */
    public void initMovieDecrypt() {
        Log.d("TAG", "decrypt startd");

        // When the film is already decrypted, no task runs and the subtitle player is built at
        // once.
        if (!helper.isDecryptedDone(film.getId())) {
            //need to cancel;
            if (runningDecrypt && decryptTask != null) {
                //cancel task
                helper.setCancelDecrypt(true);
                runningDecrypt = false;
            }

            // The new task waits in the background, checking every 100 ms, until the earlier
            // task's onPostExecute on the UI thread clears the cancel flag; only then does it mark
            // itself running and decrypt.
            decryptTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Log.d(TAG, "Start Process!");
                    //waiting for the cancelled run to clear the flag, off the UI thread
                    while (helper.isCancelDecrypt()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            Crashlytics.logException(e);
                        }
                    }
                    runningDecrypt = true;
                    helper.decryptMovie(film);

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    Log.d(TAG, "Completed execution " + helper.isCancelDecrypt());
                    // A cancelled run only clears the flag, which releases any task waiting in
                    // doInBackground.
                    if (!helper.isCancelDecrypt()) {
                        if (helper.isDecryptedDone(film.getId())) {
                            initSubtitle();
                        } else if (!decryptRetried) {
                            // Decryption is not done but not cancelled either, so it is started
                            // again, once; after that only the next resume tries it. This run is
                            // over, so the restart has nothing to cancel.
                            decryptRetried = true;
                            runningDecrypt = false;
                            initMovieDecrypt();
                        }

                        // Syncing restarts only when no match is pending; a pending match waits
                        // for the next match broadcast.
                        if (detectedTime == 0) {
                            sync();
                        }
                    } else {
                        helper.setCancelDecrypt(false);
                    }
                    runningDecrypt = false;
                }
            };
            if (decryptTask != null) {
                decryptTask.execute();
            }
        } else {
            initSubtitle();
        }
    }

    private void play(int time) {
        // Resuming after a pause means matching again, so time is ignored; sync() hides both
        // buttons until the next match plays.
        if (bPaused) {
            layoutPlay.setVisibility(View.GONE);
            sync();
        } else {
            layoutPlay.setVisibility(View.GONE);
            layoutPause.setVisibility(View.VISIBLE);
            // Needs a non-null mPlayer: playIfDecryptedDone checks it, and the play button is only
            // shown by pause(), which uses it as well.
            mPlayer.seekTo(time);
        }
        bPaused = false;
        setPanelsVisibility(false);
    }

    private void increaseSubtitle() {
        // From 24, taps show 34, 44, 44: a step to 54 passes 44 and is undone, so 44 is the top.
        if (currentTextSize < 50) {
            currentTextSize = currentTextSize + 10;
            if (currentTextSize > 44) {
                currentTextSize = currentTextSize - 10;
            }
        }
        // setTextSize(float) reads the value as scaled pixels; the reachable sizes are 14, 24, 34
        // and 44.
        subtitlesTv.setTextSize(currentTextSize);
    }

    private void decreaseSubtitle() {
        // From 24 the value drops to 14 and stays there, since 14 is not above 20.
        if (currentTextSize > 20) {
            currentTextSize =  currentTextSize - 10;
        }
        subtitlesTv.setTextSize(currentTextSize);
    }

    private void hideBar() {
        // if bar is visible it gets invisible, otherwise it gets visible and is hidden again after 5 seconds
        if (playerIsVisible) {
            bottomBar.setVisibility(View.INVISIBLE);
            playerLogo.setVisibility(View.INVISIBLE);
            playerIsVisible = false;
        } else {
            bottomBar.setVisibility(View.VISIBLE);
            playerLogo.setVisibility(View.VISIBLE);
            playerIsVisible = true;

            // Wait 5 secondes and invisible the bar
            countDownTimer = new CountDownTimer(5000, 1000) {
                public void onTick(long millisUntilFinished) {
                    timerRunning = true;
                }

                public void onFinish() {
                    timerRunning = false;
                    bottomBar.setVisibility(View.INVISIBLE);
                    playerLogo.setVisibility(View.INVISIBLE);
                    playerIsVisible = false;
                }
            }.start();

            if (timerRunning) {
                countDownTimer.cancel();
            }
        }
    }

    // Pause button is clicked
    private void pause() {
        // Swaps the buttons and sets bPaused, so the next play() resyncs.
        layoutPlay.setVisibility(View.VISIBLE);
        layoutPause.setVisibility(View.GONE);
        bPaused = true;
        // mPlayer is non-null here, because the pause button only appears through play()'s seek
        // branch.
        mPlayer.pause();
        setPanelsVisibility(true);
    }

    // Stop playback and restart syncing
    private void sync() {
        // Subtitles stop while matching runs again; a match then calls play(), which shows the
        // pause button.
        if (mPlayer != null) {
            mPlayer.stop();
        }

        //START SYNCING
        checkPermissionsAndStartSync();

        layoutPlay.setVisibility(View.GONE);
        layoutPause.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        //STOP SYNCING
        stopSync();
        if (mPlayer != null) {
            mPlayer.stop();
        }

        Log.d(TAG, "onStop()");
        // An unfinished run that is still going is cancelled and its temporary file removed; a
        // finished decryption is kept.
        if (film != null && !helper.isDecryptedDone(film.getId())) {
            //need to cancel;
            if (runningDecrypt && decryptTask != null) {
                //cancel task
                helper.setCancelDecrypt(true);
                helper.deleteTemporaryFile();
                runningDecrypt = false;
            }
        }

        // Saved so a later launch without a film extra can fall back to it.
        saveLastFilm();

        super.onStop();
    }

    private void saveLastFilm() {
        StarksApp.saveLastFilm(this, film);
    }

    private Film loadLastFilm() {
        return StarksApp.loadLastFilm(this);
    }

    //Facebook sharedialog
    private void postToFaceBook() {
        // The dialog is shown only when it can show link content; it carries the title, synopsis,
        // a fixed page link and the film picture.
        if (film != null && shareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(film.getTitle())
                    .setContentDescription(film.getSynopsis())
                    .setContentUrl(Uri.parse("http://www.facebook.com/StarksApp"))
                    .setImageUrl(Uri.parse(film.getPictureUrl()))
                    .build();
            shareDialog.show(linkContent);
        }
        goToFb = true;
    }

    private void initSubtitle() {
        try {
            String ext = helper.getExtension(film.getSubtitleUrl());
            // Reads the subtitle file saved under the extension of the subtitle URL. Any failure
            // is only logged, leaving mPlayer as it was, possibly null; no match plays then.
            mPlayer = new SRTPlaybackEmulator(this,
                    subtitlesTv, film.getTitle(), helper.getFilePath(ext));
            // Gives the player the static title set in onCreate.
            mPlayer.setFilmName(filmName);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void initSync(String fingerPath) {
        // Each command to SyncService is a separate startService intent that differs only in its
        // extra: the fingerprint path here, start_sync and stop_sync below.
        Intent serviceIntent = new Intent(this, SyncService.class);
        serviceIntent.putExtra("path_fingerprint", fingerPath);
        startService(serviceIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case RECORD_AUDIO_REQUEST_CODE: {
                // An empty result, as when the request is interrupted, neither syncs nor marks a
                // denial.
                if (grantResults.length > 0) {
                    boolean permissionsGranted = true;
                    for (int grantResult : grantResults) {
                        // Any denied entry marks the denial so the next resume skips sync(); the
                        // toast appears once per instance.
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            permissionsGranted = false;
                            permissionDeclined = true;
                            if (shouldShowMessage) {
                                showMessage(getResources().getString(R.string.no_record_audio_permissions));
                                shouldShowMessage = false;
                            }
                        }
                    }
                    // Matching starts only when every requested permission was granted.
                    if (permissionsGranted) {
                        startSync();
                    }
                }
                return;
            }
        }
    }

    public void startSync() {
        Intent serviceIntent = new Intent(this, SyncService.class);
        serviceIntent.putExtra("start_sync", true);
        startService(serviceIntent);
    }

    private void checkPermissionsAndStartSync() {
        // Below Android M the permission is granted at install time, so syncing starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && PermissionChecker.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    RECORD_AUDIO_REQUEST_CODE);
        } else {
            startSync();
        }
    }

    private void stopSync() {
        // Sent from the back button, from onStop and when a match starts playback.
        Intent serviceIntent = new Intent(this, SyncService.class);
        serviceIntent.putExtra("stop_sync", true);
        startService(serviceIntent);
    }

    /**
     * Shows a long toast with the given message
     */
    public void showMessage(String message) {
        // Uses the application context, so the toast does not hold this activity.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
