/*
 * Records that the signed-in user accepted the terms. The accept button merges
 * AcceptedTermsPrivacy = true into Users/<uid>/Private and leaves that node's other children
 * unchanged. It then closes the screen at once, without waiting for the write to finish.
 */
package com.cynodex.chittrchattr

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

class TermsPrivacyActivity : AppCompatActivity() {

    private val database = FirebaseDatabase.getInstance()
    private val ref = database.getReferenceFromUrl("https://YOUR_FIREBASE_PROJECT.firebaseio.com/")

    lateinit var acceptBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_privacy)

        acceptBtn = findViewById(R.id.acceptTermsBtn)

        // record the acceptance under the user's private node and close the screen
        acceptBtn.setOnClickListener {
            val currentUserID = FirebaseAuth.getInstance().currentUser?.uid
            val postMap = mapOf("AcceptedTermsPrivacy" to true)
            ref.child("Users").child(currentUserID).child("Private").updateChildren(postMap)
            finish()
        }
    }
}
