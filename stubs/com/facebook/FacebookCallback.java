/*
 * Stand-in for the Facebook SDK (see com.facebook.login.LoginManager): what a login tells the app.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
