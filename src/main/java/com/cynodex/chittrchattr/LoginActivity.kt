/*
 * Signs the user in with Facebook and then with Firebase. The button starts a Facebook login that
 * asks for email and public profile, and the result comes back through onActivityResult into the
 * callback manager. On success the Facebook access token goes to handleFacebookAccessToken, which
 * turns it into a Firebase credential. Only a successful Firebase sign-in opens ProfileActivity. A
 * cancelled or failed Facebook login, or a failed Firebase sign-in, shows a short toast and leaves
 * the user on this screen.
 */
package com.cynodex.chittrchattr

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.Toast
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth

class LoginActivity : AppCompatActivity() {

    // FirebaseAuth object
    private var firebaseAuth: FirebaseAuth? = null

    // receives the Facebook login result
    lateinit var callbackManager: CallbackManager
    lateinit var loginBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Until this runs, firebaseAuth is null, and the safe calls in handleFacebookAccessToken
        // would skip the sign-in without any message.
        firebaseAuth = FirebaseAuth.getInstance()
        callbackManager = CallbackManager.Factory.create()
        loginBtn = findViewById(R.id.facebookLoginBtn)

        // The callback is registered here, before any click, so it is in place when the login
        // screen reports back.
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                // sign in to firebase with the facebook token
                handleFacebookAccessToken(result.accessToken)
            }

            override fun onCancel() {
                Toast.makeText(this@LoginActivity, "Facebook login cancelled", Toast.LENGTH_SHORT).show()
            }

            override fun onError(error: FacebookException) {
                Toast.makeText(this@LoginActivity, "Facebook login failed", Toast.LENGTH_SHORT).show()
            }
        })

        // click listener for facebook login button
        loginBtn.setOnClickListener {
            LoginManager.getInstance().logInWithReadPermissions(this, listOf("email", "public_profile"))
        }
    }

    // the facebook login screen reports back through the callback manager
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // This forwarding is how the callback registered in onCreate learns the outcome; without
        // it neither onSuccess, onCancel nor onError would run.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun handleFacebookAccessToken(token: AccessToken) {
        val credential = FacebookAuthProvider.getCredential(token.token)
        firebaseAuth?.signInWithCredential(credential)?.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // send the signed in user to their profile
                val intent = Intent(this, ProfileActivity::class.java)
                // The login screen stays on the back stack, because nothing here calls finish.
                startActivity(intent)
            } else {
                Toast.makeText(this, "Authentication failed", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
