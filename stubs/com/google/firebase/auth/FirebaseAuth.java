/*
 * Stand-in for the Firebase Auth SDK: sign-in services are not rebuilt here. Signing in with a
 * Facebook credential asks the Facebook stand-in whose token it is and makes that account the
 * current user, with a uid that stays the same for the same Facebook id.
 */
package com.google.firebase.auth;

import com.facebook.login.LoginManager;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        LoginManager.Account account = LoginManager.accountOf(credential.token);
        if (account == null) {
            source.setException(new IllegalArgumentException("The Facebook token is not valid"));
        } else {
            String uid = UUID.nameUUIDFromBytes(("facebook.com:" + account.id).getBytes(StandardCharsets.UTF_8))
                    .toString().replace("-", "");
            currentUser = new FirebaseUser(uid, account.name, account.email);
            source.setResult(new AuthResult() { });
        }
        return source.getTask();
    }
}
