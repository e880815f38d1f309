/*
 * Checks the forgotten-password screen against the film service's answers: a known address opens
 * the general message screen with the service's text, an unknown address shows the service's error
 * as a toast, and a request that fails with no message shows the app's connection error. send
 * builds a new screen, types the address and clicks the button; the answer arrives later, so each
 * test waits for its effect.
 */
package de.obvovex.starks.ui;

import android.widget.EditText;
import android.widget.TextView;

import de.obvovex.StarksTestCase;
import de.obvovex.starks.R;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ForgotPasswordActivityTest extends StarksTestCase {

    private ForgotPasswordActivity send(String email) {
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.forgot_email_id)).setText(email);
        activity.findViewById(R.id.forgot_button).performClick();
        return activity;
    }

    @Test
    public void resetRequestOpensServiceMessage() {
        send(EMAIL);
        // The intent is only peeked here, so startNext can still take it and build the message
        // screen from it.
        waitFor(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        GeneralMessageActivity message = startNext(GeneralMessageActivity.class);
        assertEquals("Wir haben Ihnen eine E-Mail zum Zurücksetzen Ihres Passworts an " + EMAIL + " gesendet.",
                ((TextView) message.findViewById(R.id.general_message_text)).getText().toString());
    }

    @Test
    public void unknownEmailShowsServiceError() {
        ForgotPasswordActivity activity = send("niemand@example.com");
        // The toast text is the service's own error message, not a check done in the app.
        waitFor(() -> "Zu dieser E-Mail-Adresse gibt es kein Konto.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused request must start no other screen.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    /** Requests fail as some network failures do: an exception with no message. The next app resets it. */
    static void failRequestsWithoutMessage() {
        // Replacing the JVM-wide default cookie handler makes any request that reads cookies
        // through it fail before anything is sent.
        CookieHandler.setDefault(new CookieManager() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
                throw new IOException();
            }
        });
    }

    @Test
    public void failureWithoutMessageShowsConnectionError() {
        failRequestsWithoutMessage();
        send(EMAIL);
        // An IOException with a null message must fall back to the app's connection_error string.
        waitFor(() -> app.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
