/* Stand-in for the Firebase Auth SDK (see FirebaseAuth): what a finished sign-in gives. */
package com.google.firebase.auth;

public interface AuthResult {
}
