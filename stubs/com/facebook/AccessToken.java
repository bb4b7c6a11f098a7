/*
 * Stand-in for the Facebook SDK (see com.facebook.login.LoginManager): the token of a logged-in
 * account.
 */
package com.facebook;

public class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
