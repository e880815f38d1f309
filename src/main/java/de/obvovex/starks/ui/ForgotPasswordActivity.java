/*
 * Collects an email address and sends it to the server's password-reset call through
 * HttpClientHelper on a background task. onCreate sets up the custom action bar, finds the email
 * field and button, and then attaches the click listener, so the button must be found before the
 * listener is set. A failed call becomes a toast on the UI thread. A success message left on the
 * helper is shown afterwards in GeneralMessageActivity and then cleared.
 */
package de.obvovex.starks.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import de.obvovex.BaseActivity;
import de.obvovex.async.PlatformDependentTask;
import de.obvovex.http.HttpClientHelper;
import de.obvovex.starks.R;
import de.obvovex.starks.StarksApp;
import de.obvovex.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity
{
    /**
     * Extra key under which the success text is passed to GeneralMessageActivity; the receiving
     * screen must read the same key.
     */
    private static final String MESSAGE_SUCCESS_EXTRAS = "MESSAGE_SUCCESS";

    private ActionBar actionBar;
    private EditText emailText;
    private ImageView forgotButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        setupActionBar();
        loadResources();
        setListeners();
    }

    /**
     * Replaces the default action bar content with a full-size inflated layout and turns off the
     * title, logo and home elements, so only the custom view shows.
     */
    private void setupActionBar()
    {
        // apply action bar customized content
        actionBar = getSupportActionBar();
        // Inflated with a null parent because the action bar attaches it; the layout params below
        // supply the sizing instead.
        final View v = LayoutInflater.from(getBaseContext()).inflate(R.layout.action_bar_layout_forgot, null);
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,
                Toolbar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(v, params);

        // remove the toolbar's content insets once the view is attached
        v.post(new Runnable()
        {
            public void run()
            {
                // The parent toolbar exists only after the view is attached, hence the post; the
                // null check covers a view that never got a toolbar parent.
                Toolbar parent = (Toolbar) v.getParent();
                if (parent != null)
                {
                    parent.setContentInsetsAbsolute(0, 0);
                }
            }
        });

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
    }

    private void loadResources()
    {
        emailText = (EditText) findViewById(R.id.forgot_email_id);
        forgotButton = (ImageView) findViewById(R.id.forgot_button);
    }

    private void setListeners()
    {
        forgotButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                didPressedForgotButton();
            }
        });
    }

    /**
     * Builds a new helper on each press and shares it between the background call and
     * onPostExecute, which reads the success message the helper holds after forget returns.
     */
    private void didPressedForgotButton()
    {
        final HttpClientHelper helper = new HttpClientHelper(this, StarksApp.getType());
        PlatformDependentTask.Launcher.startPlatformDependentTask(new PlatformDependentTask(
                new AsyncTask<Void, Void, Boolean>()
                {
                    @Override
                    protected Boolean doInBackground(Void... params)
                    {

                        try
                        {
                            // Reads the field from the worker thread and sends the text as is,
                            // because nothing on this screen validates the address first.
                            helper.forget(getEmail());

                        } catch (final Exception e)
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    String message = e.getMessage() != null ? e.getMessage()
                                            : getString(R.string.connection_error);
                                    try
                                    {
                                        // The exception message is expected to be a JSON object
                                        // whose "name" field is the text to show; if it is not
                                        // valid JSON, the raw message is shown instead, and the
                                        // connection error text when there is none.
                                        JSONObject obj = new JSONObject(message);
                                        String errorMessage = obj.getString("name");
                                        Utils.showToast(errorMessage, ForgotPasswordActivity.this);

                                    } catch (JSONException e1)
                                    {
                                        Utils.showToast(message, ForgotPasswordActivity.this);
                                        e1.printStackTrace();
                                    }
                                }

                            });

                        }

                        // The result is always null; onPostExecute does not use this value and
                        // relies on the helper's stored message instead.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean)
                    {
                        super.onPostExecute(aBoolean);

                        // Runs on the UI thread after doInBackground, including after a failure;
                        // an empty stored message means no popup is shown.
                        if (!helper.getSuccessfullMessage().isEmpty())
                        {
                            showPopupMessageSuccess(helper.getSuccessfullMessage());
                            // Cleared so the same text is not shown again if this helper's message
                            // is checked later.
                            helper.setSuccessfullMessage("");
                        }
                    }
                })
        {
        });
    }

    private void showPopupMessageSuccess(String successfullMessage)
    {
        Intent intent = new Intent(this, GeneralMessageActivity.class);
        intent.putExtra(MESSAGE_SUCCESS_EXTRAS, successfullMessage);
        startActivity(intent);
    }

    /**
     * Returns the raw field text without trimming.
     */
    private String getEmail()
    {
        return emailText.getText().toString();
    }
}
