/*
 * Stand-in for the Facebook login SDK: sign-in services are not rebuilt here. It logs in the
 * Facebook account that a test's or run's own call has put on it with putAccount, and reports a
 * cancel when there is none. The result reaches the registered callback on the main looper.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LoginManager {

    /** A Facebook account on this device. */
    public static class Account {
        public final String id;
        public final String name;
        public final String email;

        public Account(String id, String name, String email) {
            this.id = id;
            this.name = name;
            this.email = email;
        }
    }

    private static final LoginManager instance = new LoginManager();
    private static Account account;
    /** The tokens given out and not logged out, as Facebook's server knows them. */
    private static final Map<String, Account> tokens = new HashMap<>();

    private FacebookCallback<LoginResult> callback;
    private String currentToken;

    public static LoginManager getInstance() {
        return instance;
    }

    /** The test's or run's part: the account the user would log in with, or null for none. */
    public static synchronized void putAccount(Account deviceAccount) {
        account = deviceAccount;
    }

    /** The Facebook account a token was given for, or null. */
    public static synchronized Account accountOf(String token) {
        return tokens.get(token);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        final Account user;
        synchronized (LoginManager.class) {
            user = account;
            if (user != null) {
                currentToken = UUID.randomUUID().toString();
                tokens.put(currentToken, user);
            }
        }
        final String token = currentToken;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (user == null) {
                target.onCancel();
            } else {
                target.onSuccess(new LoginResult(new AccessToken(token)));
            }
        });
    }

    public void logOut() {
        synchronized (LoginManager.class) {
            tokens.remove(currentToken);
            currentToken = null;
        }
    }
}
