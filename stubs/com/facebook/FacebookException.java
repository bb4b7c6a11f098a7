/* Stand-in for the Facebook SDK (see com.facebook.login.LoginManager): a failed login. */
package com.facebook;

public class FacebookException extends RuntimeException {
}
