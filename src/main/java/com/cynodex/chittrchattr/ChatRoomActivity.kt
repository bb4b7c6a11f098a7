/*
 * Shows one chat room, either a location room or a news room depending on which intent extras
 * arrive, and lets the signed-in user read and post messages in it. onCreate reads the extras,
 * turns the location values into legal database key text, then calls retrieveMessageContent, which
 * builds the room's path and attaches a child listener. That listener feeds a newest-first list
 * shown through MessageAdapter. sendMessageContent pushes new messages to the same path, and
 * onDestroy detaches the listener.
 */
package com.cynodex.chittrchattr

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.Window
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
import com.cynodex.chittrchattr.Adapters.MessageAdapter
import com.cynodex.chittrchattr.Model.Message
import kotlinx.android.synthetic.main.activity_chat_room.*
import java.text.SimpleDateFormat
import java.util.Calendar

class ChatRoomActivity : AppCompatActivity() {

    val TAG = "ChatRoomActivity"
    /**
     * Holds the newest message at index 0. The reversed layout manager draws index 0 at the
     * bottom, so the newest message appears last on screen.
     */
    lateinit var messageArray: MutableList<Message>
    lateinit var messageTextfield: EditText
    lateinit var titleDisplay : TextView
    lateinit var adapter : MessageAdapter
    lateinit var myModal : Dialog
    lateinit var infoBtn : ImageButton

    private var firebaseAuth: FirebaseAuth? = null
    private val database = FirebaseDatabase.getInstance()
    /**
     * Root reference from which both the send path and the listen path are built.
     */
    private val ref = database.getReferenceFromUrl("https://YOUR_PROJECT_ID.firebaseio.com/")
    var locationName: String? = null
    var locationAddress: String? = null
    var newsTitle: String? = null
    var newsChatRoomID: String? = null
    /**
     * These are only set when both location extras are present; otherwise they stay null.
     */
    var filteredLocationName: String? = null
    var filteredLocationAddress: String? = null
    var currentUserID: String? = null
    var filteredName: String? = null
    var filteredEmail: String? = null
    // the room's messages listener and its node, removed when the screen is destroyed
    lateinit var chatRoomRef: DatabaseReference
    lateinit var childEvent: ChildEventListener


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_room)
        messageArray = ArrayList()
        messageTextfield = findViewById(R.id.newsFeedMessageInput)
        titleDisplay = findViewById(R.id.chatRoomTitleDisplay)
        infoBtn = findViewById(R.id.chatRoomInfoBtn)

        firebaseAuth = FirebaseAuth.getInstance()

        locationName = intent.getStringExtra("LocationName")
        locationAddress = intent.getStringExtra("LocationAddress")
        newsTitle = intent.getStringExtra("NewsTitle")
        newsChatRoomID = intent.getStringExtra("newsChatRoomID")

        // For example, "St. John's #5" becomes "St, John's num: 5": the '.' is swapped for ',' and
        // '#' is spelled out.
        if (locationName != null && locationAddress != null) {
            // Realtime Database keys cannot contain '.', '#', '$', '[' or ']', and both values become
            // part of the room's key.
            val toKey = { value: String? -> value?.replace(".", ",")?.replace("#", "num: ")?.replace(Regex("[$\\[\\]]"), "") }
            filteredLocationName = toKey(locationName)
            filteredLocationAddress = toKey(locationAddress)
        }

        // A location name wins over a news title when both extras are present; if neither is
        // present, the title is left as the layout's text.
        if (locationName != null) {
            titleDisplay.text = locationName
        } else if (newsTitle != null) {
            titleDisplay.text = newsTitle
        }

        currentUserID = firebaseAuth?.currentUser?.uid
        // Only '.' is replaced in the display name before it is stored with each message.
        filteredName = firebaseAuth?.currentUser?.displayName?.replace(".", ",")

        // Returning true consumes the keyboard's send action; other actions fall through to
        // default handling.
        messageTextfield.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessageContent()
                true
            } else {
                false
            }
        }
        // This must run after the filtered location values are set, because the room path is built
        // from them.
        retrieveMessageContent()
        infoBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                myModal = Dialog(this@ChatRoomActivity)
                myModal.requestWindowFeature(Window.FEATURE_NO_TITLE)
                myModal.setContentView(R.layout.information_modal)
                val modalTextView = myModal.findViewById<TextView>(R.id.modalInformation)
                modalTextView.text = "Say something in the chat\n\nOr click on a person to send them a private message"
                myModal.show()
            }
        })
    }

    @SuppressLint("SimpleDateFormat")
    fun sendMessageContent() {
        val key: DatabaseReference
        // The path must match the one built in retrieveMessageContent, or posts land in a node
        // nobody is listening to. push() adds a new child with a generated, time-ordered key.
        if (locationName != null) {
            key = ref.child("Chatrooms").child("LocationRooms").child("$filteredLocationName - $filteredLocationAddress").push()
        } else {
            key = ref.child("Chatrooms").child("NewsFeedRooms").child("NewsRoomID - $newsChatRoomID").push()
        }
        val message = messageTextfield.text

        // This rejects empty text, text starting with a space and text ending in five spaces. "
        // hi" is refused, but "hi " is accepted.
        if (message.startsWith(" ", true) == false && message.endsWith("     ", true) == false && message.length != 0) {
            val c= Calendar.getInstance()
            // Formats the time as month/day/two-digit year and a 12-hour clock with an AM/PM
            // marker. It is stored as display text, not as a sortable timestamp.
            val dateFormat = SimpleDateFormat("M/d/yy, h:mm a")

            val time = dateFormat.format(c.getTime())

            val message = hashMapOf(
                    "Sender" to currentUserID.toString(),
                    "MessageBody" to messageTextfield.text.toString(),
                    "ProfileName" to filteredName.toString(),
                    "Time" to time
            )

            // Writes the four fields under the freshly pushed key.
            key.updateChildren(message)

            messageTextfield.hint = "Say something..."

        } else {
            print("Stop posting spaces")
            messageTextfield.hint = "No Spaces before or after text"
            messageTextfield.isEnabled = true
            messageTextfield.text.clear()

        }
        // The keyboard is hidden and the field cleared on both branches.
        hideKeyBoard()

        messageTextfield.text.clear()
    }

    fun retrieveMessageContent() {

        if (locationName != null) {
            chatRoomRef = ref.child("Chatrooms").child("LocationRooms").child("$filteredLocationName - $filteredLocationAddress")
        } else {
            chatRoomRef = ref.child("Chatrooms").child("NewsFeedRooms").child("NewsRoomID - $newsChatRoomID")
        }

        // onChildAdded fires once for each message already in the room, in key order, and then
        // once for each new one.
        childEvent = chatRoomRef.addChildEventListener(object : ChildEventListener {
            override fun onCancelled(p0: DatabaseError?) {
            }

            override fun onChildAdded(p0: DataSnapshot?, p1: String?) {
                // Assumes every child of the room is a map of string fields, as written by
                // sendMessageContent.
                val snap = p0?.value as HashMap<String, String>

                val messageData: Message = Message()
                messageData.messageBody = snap["MessageBody"]
                messageData.messageTime = snap["Time"]
                messageData.userID = snap["Sender"]
                messageData.profileName = snap["ProfileName"]
                messageData.chatRoomName = chatRoomRef.key
                messageData.messageKey = p0.key

                // Each arrival is inserted at the front, so the last message delivered, which is
                // the newest, ends up at index 0.
                messageArray.add(0, messageData)
                adapter.notifyDataSetChanged()
            }

            override fun onChildMoved(p0: DataSnapshot?, p1: String?) {
                TODO("not implemented")
            }

            override fun onChildChanged(p0: DataSnapshot?, p1: String?) {
                TODO("not implemented")
            }

            override fun onChildRemoved(p0: DataSnapshot?) {

            }
        })

        // The adapter is assigned after the listener is registered. Firebase delivers callbacks on
        // the main thread after onCreate returns, so the adapter exists before the first
        // onChildAdded.
        adapter = MessageAdapter(this, messageArray)
        recyclerView_chatRoom.setAdapter(adapter)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.setReverseLayout(true)
        recyclerView_chatRoom.setLayoutManager(layoutManager)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches from the same reference and listener that retrieveMessageContent stored during
        // onCreate.
        chatRoomRef.removeEventListener(childEvent)
    }

    fun hideKeyBoard() {
        val inputManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // The keyboard is only hidden while it is accepting text, using the window token of the
        // currently focused view.
        if (inputManager.isAcceptingText) {
            val currentFocusedView = this.currentFocus
            inputManager.hideSoftInputFromWindow(currentFocusedView.windowToken, 0)
        }
    }

}
