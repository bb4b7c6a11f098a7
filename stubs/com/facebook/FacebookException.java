/* Stand-in for the Facebook SDK (see com.facebook.login.LoginManager). */
package com.facebook;

public class FacebookException extends RuntimeException {
}
