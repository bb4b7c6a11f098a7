/*
 * Shows a one-to-one chat with the friend named in the intent extras, stored in Firebase Realtime
 * Database. Sending pushes a body and a formatted time under AllDirectMessages, then writes the
 * new key into both users' Friends entries under DirectMessages: stamp 1 on the sender's side and
 * stamp 2 on the friend's side. Reading listens on the current user's DirectMessages map, loads
 * each added key from AllDirectMessages and puts it at the front of messageArray, which the
 * adapter draws in a reversed list. The listener is attached in onCreate and onRestart and removed
 * in onStop.
 */
package com.cynodex.chittrchattr

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cynodex.chittrchattr.Adapters.MessageAdapter
import com.cynodex.chittrchattr.Model.Message
import java.text.SimpleDateFormat
import java.util.Calendar

class PrivateMessageActivity : AppCompatActivity() {

    val TAG: String = "PrivateMessageActivity"
    var isBlocked: Boolean = false
    private var database = FirebaseDatabase.getInstance()
    /**
     * Every database path in this class is built from this root reference at a fixed URL.
     */
    private var ref = database.getReferenceFromUrl("https://chat-app.example/")
    private var firebaseAuth: FirebaseAuth? = null
    /**
     * This is the current user's display name with each "." changed to ",", so "a.b" becomes
     * "a,b". It is stored as the Name on the friend's entry and shown as the sender name on stamp
     * 1 messages.
     */
    var filteredName: String? = null
    var currentUserID: String? = null
    lateinit var friendName: String
    lateinit var friendDBName: String
    lateinit var friendID: String
    lateinit var messageTextfield: EditText
    lateinit var infoBtn: ImageButton
    lateinit var titleDisplay: TextView
    /**
     * Index 0 holds the most recently loaded message.
     */
    lateinit var messageArray: MutableList<Message>
    lateinit var adapter: MessageAdapter
    lateinit var childEvent: ChildEventListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_room)

        messageArray = mutableListOf()
        infoBtn = findViewById(R.id.chatRoomInfoBtn)
        infoBtn.visibility = View.GONE
        messageTextfield = findViewById(R.id.newsFeedMessageInput)
        titleDisplay = findViewById(R.id.chatRoomTitleDisplay)
        firebaseAuth = FirebaseAuth.getInstance()
        friendName = intent.getStringExtra("FriendName")
        friendID = intent.getStringExtra("FriendID")
        friendDBName = intent.getStringExtra("FriendDBName")
        titleDisplay.text = friendName

        val currentFirebaseUser = firebaseAuth?.currentUser
        currentUserID = currentFirebaseUser?.uid
        filteredName = currentFirebaseUser?.displayName?.replace(".", ",")

        // The keyboard's Send action triggers a send. Returning true consumes that action, and
        // returning false leaves every other action to the default handling.
        messageTextfield.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND){
                sendMessageContent()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        // This must run after currentUserID and friendID are set, because the listener path is
        // built from them.
        retrieveMessageContent()
    }

    @SuppressLint("SimpleDateFormat")
    fun sendMessageContent() {

        //Creates the Friend objects for both users in the database while no messages exist yet
        //(or none have loaded yet)
        if (messageArray.size <= 0){
                var friendObj: Map<String, Any?> = hashMapOf(
                        "Name" to friendName,
                        "UserID" to friendID
                )
                // The entries are mirrored. The current user's entry, keyed by friendID, holds the
                // friend's name and ID. The friend's entry, keyed by currentUserID, holds this
                // user's filtered name and ID.
                createFriend(ref.child("Users").child(currentUserID).child("PublicWrite").child("Friends").child(friendID), friendObj)

                friendObj = hashMapOf(
                        "Name" to filteredName,
                        "UserID" to currentUserID
                )
                createFriend(ref.child("Users").child(friendID).child("PublicWrite").child("Friends").child(currentUserID), friendObj)
            }


        // push() only creates a new unique key on the client. Nothing is stored under it unless
        // the checks below pass.
        val newMessageDB = ref.child("AllDirectMessages").push()
        // Reads the current user's entry for this friend once and checks Blocked before anything
        // is written.
        ref.child("Users").child(currentUserID).child("PublicWrite").child("Friends").child(friendID).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot?) {
                // The cast expects the entry to exist. When no messages have loaded, createFriend
                // above writes it first.
                val mFriend = p0?.value as HashMap<String, Any>
                // Blocked is compared with true, so a missing flag and false both count as not
                // blocked.
                if (mFriend["Blocked"] == true){
                    messageTextfield.isEnabled = true
                    messageTextfield.hint = "Unblock User to send message"
                    messageTextfield.text.clear()
                } else {
                    // Text is sent only if it is non-empty, does not start with a space and does
                    // not end with five spaces in a row. So "hi " is sent, while " hi" is
                    // rejected.
                    if (!messageTextfield.text.startsWith(" ", true) && !messageTextfield.text.endsWith("     ", true)
                            && messageTextfield.text.isNotEmpty()) {

                        //Get the current time and input it into a string
                        val calendar = Calendar.getInstance()
                        // The pattern gives month/day/two-digit year, then the hour on a 12-hour
                        // clock with minutes and an AM/PM marker.
                        val formatter = SimpleDateFormat("M/d/yy, h:mm a")
                        val currentTime = formatter.format(calendar.time)

                        //Send notification to the other user
                        val notificationObj = hashMapOf(
                                "Notification" to true
                        )
                        // Sets Notification to true on the friend's entry for this user. The
                        // receiving side sets it back to false when it loads messages (see
                        // retrieveMessageContent).
                        ref.child("Users").child(friendID).child("PublicWrite").child("Friends").child(currentUserID).updateChildren(notificationObj)

                        val message = hashMapOf(
                                "MessageBody" to messageTextfield.text.toString(),
                                "Time" to currentTime
                        )
                        newMessageDB.updateChildren(message)


                        val messageReferenceID = newMessageDB.key
                        val friendStampDB = ref.child("Users").child(currentUserID).child("PublicWrite").child("Friends").child(friendID).child("DirectMessages")
                        val friendStampDB2 = ref.child("Users").child(friendID).child("PublicWrite").child("Friends").child(currentUserID).child("DirectMessages")
                        // The same key gets 1 in the sender's map and 2 in the recipient's map.
                        // This lets each side tell who wrote the message: retrieveMessageContent
                        // maps 1 to the current user and 2 to the friend.
                        val myStamp = hashMapOf(messageReferenceID to 1)
                        val otherStamp = hashMapOf(messageReferenceID to 2)

                        friendStampDB.updateChildren(myStamp)
                        friendStampDB2.updateChildren(otherStamp)

                        hideKeyBoard()
                        // This is the same input as messageTextfield, found again by its ID.
                        findViewById<EditText>(R.id.newsFeedMessageInput).text.clear()
                        messageTextfield.hint = "Say something..."
                    } else {
                        print("Stop posting spaces")
                        messageTextfield.hint = "No Spaces before or after text"
                        messageTextfield.isEnabled = true
                        messageTextfield.text.clear()
                    }
                }
            }

            override fun onCancelled(p0: DatabaseError?) {

            }
        })
    }

    //writes a Friend object; Blocked false goes only to an entry without a Blocked flag, so a block stays
    fun createFriend(friendRef: DatabaseReference, friendObj: Map<String, Any?>) {
        // updateChildren merges only Name and UserID, so DirectMessages, Notification and Blocked
        // are left as they are.
        friendRef.updateChildren(friendObj)
        friendRef.child("Blocked").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot?) {
                // Only a missing value triggers the write, so an existing true or false is kept.
                if (p0?.value == null) friendRef.updateChildren(mapOf("Blocked" to false))
            }

            override fun onCancelled(p0: DatabaseError?) {

            }
        })
    }

    private fun retrieveMessageContent(){
        var messageReferenceID: String?
        val friendStampDB = ref.child("Users").child(currentUserID).child("PublicWrite").child("Friends").child(friendID).child("DirectMessages")
        // The returned listener is stored so onStop can remove it. When attached, it fires
        // onChildAdded once for every existing key and then for each new key.
        childEvent = friendStampDB.addChildEventListener(object : ChildEventListener {
            override fun onCancelled(p0: DatabaseError?) {

            }

            override fun onChildAdded(p0: DataSnapshot?, p1: String?) {
                messageReferenceID = p0?.key
                // Concatenating with "" turns the stamp into a string, so 1 becomes "1". A null
                // value becomes "null", which matches neither branch below and leaves the name and
                // ID unset.
                var whoSentMessage = "" + p0?.value
                Log.d("WTF", "" + messageReferenceID)
                database.getReferenceFromUrl("https://chat-app.example/").child("AllDirectMessages").child(messageReferenceID).addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(p0: DataSnapshot?) {
                        // The message node is expected to hold string values under MessageBody and
                        // Time.
                        var retrievedMessage = p0?.value as HashMap<String, String>
                        val newMessage = Message()

                        newMessage.messageBody = retrievedMessage["MessageBody"]
                        newMessage.messageTime = retrievedMessage["Time"]
                        if (whoSentMessage == "1") {
                            newMessage.profileName = filteredName
                            newMessage.userID = currentUserID
                        } else if (whoSentMessage == "2") {
                            newMessage.profileName = friendName
                            newMessage.userID = friendID
                        }
                        // Inserting at 0 keeps the newest item first. Together with the reversed
                        // layout, this puts it at the bottom of the screen.
                        messageArray.add(0, newMessage)

                        //Sets the notification value to false so that it no longer needs to be seen by the user
                        val notificationObj = hashMapOf(
                                "Notification" to false
                        )
                        // Clears the flag that the sender set to true on this user's entry for the
                        // friend. This runs on every loaded message, including old messages
                        // replayed when the listener is attached.
                        database.reference.child("Users").child(currentUserID).child("PublicWrite").child("Friends").child(friendID).updateChildren(notificationObj)

                        // The adapter is assigned at the end of retrieveMessageContent, before any
                        // Firebase callback runs, so it is initialised by this point.
                        adapter.notifyDataSetChanged()
                    }

                    override fun onCancelled(p0: DatabaseError?) {

                    }

                })
            }

            override fun onChildChanged(p0: DataSnapshot?, p1: String?) {
                TODO("not implemented")
            }

            override fun onChildMoved(p0: DataSnapshot?, p1: String?) {
                TODO("not implemented")
            }

            override fun onChildRemoved(p0: DataSnapshot?) {
                TODO("not implemented")
            }

        })


        // A new adapter is made on each call, in onCreate and in onRestart, and each one wraps the
        // same messageArray list.
        adapter = MessageAdapter(this, messageArray)
        findViewById<RecyclerView>(R.id.recyclerView_chatRoom).adapter = adapter
        val layoutManager = LinearLayoutManager(this)
        // A reversed layout draws index 0 at the bottom, so the newest message sits at the bottom
        // of the screen.
        layoutManager.reverseLayout = true
        findViewById<RecyclerView>(R.id.recyclerView_chatRoom).layoutManager = layoutManager

    }

    fun hideKeyBoard(){
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden through the focused view's window token, and only while it is
        // accepting text.
        if (inputMethodManager.isAcceptingText) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

    //onStop removed the messages listener, so the chat is listed anew with a new one
    override fun onRestart() {
        super.onRestart()
        // The new listener replays every existing key through onChildAdded, so the list is cleared
        // first to avoid duplicate entries.
        messageArray.clear()
        retrieveMessageContent()
    }

    override fun onStop() {
        super.onStop()
        var friendStampDB = ref.child("Users").child(currentUserID).child("PublicWrite").child("Friends").child(friendID).child("DirectMessages")
        // The path matches the one the listener was attached to, so removing childEvent stops
        // updates while the activity is stopped.
        friendStampDB.removeEventListener(childEvent)
    }

}
