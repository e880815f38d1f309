// Stand-in for the Facebook SDK: the served 4.x aar needs the support libraries (not served here) and
// Facebook's servers; sign-in and sharing are not rebuilt.
package com.facebook.login;

public class LoginResult {
}
