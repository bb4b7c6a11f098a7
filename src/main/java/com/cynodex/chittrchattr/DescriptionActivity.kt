/*
 * Lets the signed-in user view and edit a short public description stored in Firebase Realtime
 * Database under Users, their uid, PublicRead, Description. onCreate reads the uid first, because
 * every database path is built from it. It then makes the keyboard send action save the text and
 * attaches a listener that fills the field from the database. onDestroy rebuilds the same path to
 * detach that listener.
 */
package com.cynodex.chittrchattr

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class DescriptionActivity : AppCompatActivity() {

    private var firebaseAuth: FirebaseAuth? = null

    private val database = FirebaseDatabase.getInstance()
    private val ref = database.getReferenceFromUrl("https://chat-db.example/")
    /**
     * Filled from the signed-in user in onCreate before retrieveDescription or any save builds a
     * path from it.
     */
    var currentUserID: String? = ""

    lateinit var descriptionInput: EditText
    /**
     * Kept so onDestroy can remove exactly the listener that retrieveDescription attached.
     */
    lateinit var descriptionListener: ValueEventListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_description)

        // Initialize Firebase Auth
        firebaseAuth = FirebaseAuth.getInstance()

        descriptionInput = findViewById(R.id.descriptionInput)

        val firebaseUser = firebaseAuth?.currentUser
        currentUserID = firebaseUser?.uid

        // With sideways scrolling off and no line limit, long text wraps onto as many lines as it
        // needs.
        descriptionInput.setHorizontallyScrolling(false)
        descriptionInput.setMaxLines(Integer.MAX_VALUE)

        descriptionInput.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Only the send action saves. Returning false for other actions leaves them to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    updateDescription()
                    return true
                }
                return false
            }
        })

        retrieveDescription()

    }

    /**
     * Accepts at most 144 characters. For example, 144 characters are written and the profile
     * screen opens, while 145 characters are not written and only show the toast.
     */
    fun updateDescription() {
        // Save the description in Firebase Real-Time Database
        if (descriptionInput.text.length < 145) {
            // Shadows the root ref with this user's PublicRead node.
            val ref = ref.child("Users").child(currentUserID).child("PublicRead")
            val descriptionRef = hashMapOf(
                "Description" to descriptionInput.text.toString()
            )
            // updateChildren writes only the Description key, so other children of PublicRead are
            // left as they are.
            ref.updateChildren(descriptionRef)

            // The profile screen starts straight away, without waiting for the write to complete.
            val profileIntent = Intent(this, ProfileActivity::class.java)
            startActivity(profileIntent)
        } else {
            val toast = Toast.makeText(this, "Description must be less than 145 characters", Toast.LENGTH_LONG)
            toast.show()
        }
    }

    fun retrieveDescription() {
        val ref = ref.child("Users").child(currentUserID).child("PublicRead")
        // The value listener fires now and again on every later change until the activity is
        // destroyed, so the field is overwritten whenever PublicRead changes.
        descriptionListener = ref.addValueEventListener(object : ValueEventListener{
            override fun onDataChange(p0: DataSnapshot?) {
                try {
                    val dataSnapshot = p0?.value
                    // If PublicRead holds no map, the cast throws and the empty catch leaves the
                    // field unchanged.
                    val descriptionSnapshot = dataSnapshot as HashMap<String, String>
                    val description = descriptionSnapshot["Description"]
                    descriptionInput.setText(description)
                }
                catch(e:Exception) {
                }
            }

            override fun onCancelled(p0: DatabaseError?) {

            }

        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The path is rebuilt here because the ref used in retrieveDescription was local to that
        // method.
        ref.child("Users").child(currentUserID).child("PublicRead").removeEventListener(descriptionListener)
    }
}
