/*
 * Login screen that checks the entered email and password against local patterns, signs in through
 * HttpClientHelper on a background task and then opens MainActivity. onCreate first sends a rooted
 * device to a blocking popup, or goes straight to MainActivity when an access token is stored. It
 * then wires the buttons, registers a Facebook login callback, logs the app's signing key hashes
 * and shows any "message" extra as a toast. onActivityResult passes every result to the Facebook
 * callback manager and ends the process when the root popup returns OK. Sign-up and password reset
 * are handed to RegisterActivity and ForgotPasswordActivity.
 */
package de.obvovex.starks.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.flurry.android.FlurryAgent;

import de.obvovex.DebeseApp;
import de.obvovex.async.PlatformDependentTask;
import de.obvovex.http.HttpClientHelper;
import de.obvovex.starks.R;
import de.obvovex.starks.StarksApp;
import de.obvovex.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener
{

    private EditText emailEditText, passwordEditText;
    private TextView loginButt, registerButton, forgotButton;

    private InputStream is;
    private HttpURLConnection urlConnection = null;
    private BufferedReader reader = null;

    private String emailString, passwordString;
    private int responseCode;
    private StringBuffer buffer;
    private ProgressDialog progressDialog;

    private CallbackManager callbackManager;
    /**
     * Request code that links the root popup's result back to this activity in onActivityResult.
     */
    private final int ROOT_CODE = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Runs before the rooted and token checks, so it happens on every path through onCreate.
        FlurryAgent.init(this, StarksApp.FLURRY_APIKEY);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The rooted check takes priority over a saved token; the token branch finishes this
        // activity, but the rest of onCreate still runs and sets up the views.
        if (StarksApp.rooted)
        {
            showRootedPopup();
        }
        else if (!DebeseApp.getAccessToken(this).isEmpty())
        {
            startMainActivity();
        }

        emailEditText = (EditText) findViewById(R.id.login_email_text);
        passwordEditText = (EditText) findViewById(R.id.login_password_text);
        loginButt = (TextView) findViewById(R.id.login_register_butt);
        registerButton = (TextView) findViewById(R.id.register_button);
        forgotButton = (TextView) findViewById(R.id.forgot_button);

        loginButt.setOnClickListener(this);

        // Converts the icon dimension from pixels back to dp, and convertDpToPixel then scales it
        // up again; for example, 48px at density 1.5 gives 32dp, which at 240 dpi becomes 48px.
        float dp = getResources().getDimension(R.dimen.facebook_icon_size) / getResources().getDisplayMetrics().density;
        int i = (int) convertDpToPixel(dp, this);

        // The SDK is initialised before the callback manager is created and the login callback is
        // registered with it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {

            }

            @Override
            public void onCancel()
            {

            }

            @Override
            public void onError(FacebookException exception)
            {
            }
        });

        try
        {
            // For each signing certificate of this package, logs the Base64 SHA-1 digest under
            // "KeyHash:". Both exceptions are swallowed, so a failed lookup only skips the
            // logging.
            PackageInfo info = getPackageManager().getPackageInfo("de.obvovex.starks", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures)
            {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.i("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e)
        {
        } catch (NoSuchAlgorithmException e)
        {
        }

        registerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });

        forgotButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });

        // A caller can pass a "message" extra to have it shown as a toast when the screen opens.
        Intent intent = getIntent();
        if (intent.hasExtra("message"))
        {
            Utils.showToast(getIntent().getStringExtra("message"), this);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Only the login button uses this listener; the register and forgot buttons have their own
        // anonymous listeners.
        if (v == loginButt)
        {
            if (loginValid())
            {
                attemptLogin();
            }
        }
    }

    private boolean loginValid()
    {
        // && short-circuits, so a bad email shows only the email toast and the password is not
        // checked.
        return (isEmailValid() && isPasswordValid());
    }

    private boolean isEmailValid()
    {
        boolean valid;
        // Requires a top-level domain of 2 or more letters.
        String emailValidation = "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";
        if (!emailEditText.getText().toString().matches(emailValidation))
        {
            valid = false;
            Utils.showToast(getResources().getString(R.string.register_email_validation), this);
        } else
        {
            valid = true;
        }

        return valid;
    }

    private boolean isPasswordValid()
    {
        boolean valid;
        // Accepts only ASCII letters or digits, six or more of them; "abc123" passes and "abc12!"
        // fails because of the symbol. The trailing $ adds nothing, since matches already checks
        // the whole string.
        String passwordValidation = "[a-zA-Z0-9]{6,}$";
        if (!passwordEditText.getText().toString().matches(passwordValidation))
        {
            valid = false;
            Utils.showToast(getResources().getString(R.string.register_password_validation), this);
        } else
        {
            valid = true;
        }

        return valid;
    }

    private void loginFacebook()
    {
        // Requests the profile and friends read permissions; the result comes back through
        // onActivityResult to the callback manager.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends"));
    }

    private void attemptLogin()
    {
        // Copied into fields on the UI thread, so the background call uses the values as they were
        // at the moment of the press.
        emailString = emailEditText.getText().toString();
        passwordString = passwordEditText.getText().toString();

        PlatformDependentTask.Launcher.startPlatformDependentTask(new PlatformDependentTask(
                new AsyncTask<Void, Void, Boolean>()
                {
                    @Override
                    protected Boolean doInBackground(Void... voids)
                    {

                        try
                        {
                            // login runs first; if it succeeds, a key pair is generated,
                            // MainActivity is opened, this activity is finished and the email is
                            // stored. Any exception skips the remaining steps.
                            HttpClientHelper helper = new HttpClientHelper(LoginActivity.this, StarksApp.getType());
                            helper.login(emailString, passwordString);
                            helper.generateKeyPair();
                            startMainActivity();

                            DebeseApp.setEmail(getApplicationContext(), emailString);
                        } catch (final Exception e)
                        {
                            // Every failure is reported to Crashlytics before the user sees a
                            // toast.
                            Crashlytics.logException(e);
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        // A JSON message yields its "name" field; any parse
                                        // failure, including one caused by a null message, shows
                                        // the raw message instead.
                                        JSONObject obj = new JSONObject(e.getMessage());
                                        String errorMessage = obj.getString("name");
                                        Utils.showToast(errorMessage, LoginActivity.this);
                                    } catch (Exception e1)
                                    {
                                        Utils.showToast(e.getMessage(), LoginActivity.this);
                                        e1.printStackTrace();
                                    }
                                }

                            });
                        }

                        return null;
                    }
                })
        {
        });

    }

    /**
     * Waits for a result under ROOT_CODE; an OK result closes the app in onActivityResult.
     */
    private void showRootedPopup()
    {
        Intent intent = new Intent(this, RootedPopupActivity.class);
        startActivityForResult(intent, ROOT_CODE);
    }

    private void startMainActivity()
    {
        final Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook callback manager first, so its login flow completes
        // whatever the request code.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == ROOT_CODE)
        {
            finish();
            // Ends the whole process, not just this activity, so no other screen stays open after
            // the rooted popup is confirmed.
            System.exit(0);
        }
    }

    /**
     * Multiplies by densityDpi/160; for example, 10dp at 320 dpi gives 20px. The float cast avoids
     * integer division, which would turn 240/160 into 1.
     */
    public static float convertDpToPixel(float dp, Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }
}
