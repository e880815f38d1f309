/*
 * Declares only constants for Facebook sharing: the requested permission, key names for
 * credentials, token and expiry, post parameter names with a default description, a duplicate-post
 * message text, and two app selectors, each with its own app id.
 */
package de.obvovex.social;

public class FacebookHandler {

    private static final String TAG = FacebookHandler.class.getSimpleName();

    public static final String[] PERMISSIONS = new String[]{"publish_stream"};

    public static final String FB_CRED_KEY = "facebook-credentials";
    public static final String FB_TOKEN = "access_token";
    public static final String FB_EXPIRES = "expires_in";

    private static final String RESPONSE_DUPLICATED_MESSAGE_KEY = "Duplicate status message";

    private static final String FACEBOOK_PARAM_DESCRIPTION= "description";
    private static final String FACEBOOK_PARAM_MESSAGE= "message";

    private static final String FACEBOOK_DEFAULT_DESCRIPTION_VALUE= "topic share";

    /**
     * Selector values matched by the two API key constants below.
     */
    public static final int APP_GRETA = 0;
    public static final int APP_STARKS = 1;

    private static final String FB_GRETA_API_KEY = "YOUR_FB_GRETA_APP_ID";
    private static final String FB_STARKS_API_KEY = "YOUR_FB_STARKS_APP_ID";
}
