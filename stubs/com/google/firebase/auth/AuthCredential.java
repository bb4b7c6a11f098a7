/* Stand-in for the Firebase Auth SDK (see FirebaseAuth): a provider's token to sign in with. */
package com.google.firebase.auth;

public class AuthCredential {

    final String token;

    AuthCredential(String token) {
        this.token = token;
    }
}
