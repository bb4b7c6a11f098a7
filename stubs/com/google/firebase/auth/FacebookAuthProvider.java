/*
 * Stand-in for the Firebase Auth SDK (see FirebaseAuth): makes a credential from a Facebook token.
 */
package com.google.firebase.auth;

public class FacebookAuthProvider {

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(accessToken);
    }
}
