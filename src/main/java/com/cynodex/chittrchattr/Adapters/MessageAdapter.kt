/*
 * Binds chat messages into list rows, tinting each row by whether the signed-in user wrote it and
 * loading the author's avatar from their PublicRead node. Tapping a row opens a profile dialog
 * whose buttons depend on the hosting screen. In a chat room, the dialog offers a private chat
 * with the author or deletion of your own message. In a private conversation, it offers to block
 * or unblock the author. Each row's author listener is stopped when the row is recycled, and every
 * listener the dialog attaches is removed when the dialog is dismissed. The row click is installed
 * only after author data arrives, so the dialog never runs before the author's ID is known.
 */
package com.cynodex.chittrchattr.Adapters

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat.startActivity
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cynodex.chittrchattr.ChatRoomActivity
import com.cynodex.chittrchattr.Model.Message
import com.cynodex.chittrchattr.PrivateMessageActivity
import com.cynodex.chittrchattr.R
import com.cynodex.chittrchattr.ReportUserActivity
import com.squareup.picasso.Picasso

/**
 * The adapter reads messages directly by position, so the row count and contents follow that list
 * as it stands whenever the RecyclerView asks.
 */
class MessageAdapter(val context: Context,val messages: List<Message>): RecyclerView.Adapter<MessageAdapter.Holder>() {

    /**
     * Reassigned on every bind; it is only used to read the signed-in user's ID.
     */
    private var firebaseAuth: FirebaseAuth? = null
    private val database = FirebaseDatabase.getInstance()
    /**
     * Root reference under which all paths in this adapter are built: Users/<id>/PublicRead,
     * Users/<id>/PublicWrite/Friends/<id> and Chatrooms/<rooms>/<room>/<key>.
     */
    private var ref: DatabaseReference = database.getReferenceFromUrl("https://YOUR_PROJECT_ID.firebaseio.com/")

    /**
     * These three fields belong to the adapter, not to a row. Every dialog that opens overwrites
     * them, and the click handlers read them when they fire, so they always refer to the most
     * recently built dialog.
     */
    lateinit var myModal: Dialog
    lateinit var sendMessageButton: Button
    lateinit var reportBtn: Button

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.message_row, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val message = messages[position]
        holder.bindMessage(message, context)
    }

    /**
     * Pairs with authorListener.listen in bindMessage. It is called when the RecyclerView hands
     * this holder back for reuse, before the holder is bound to another message.
     */
    override fun onViewRecycled(holder: Holder) {
        holder.authorListener.stop()
    }

    /**
     * The view lookups are nullable because itemView is declared nullable. The lateinit fields
     * hold per-row state that is filled in by the database callbacks below.
     */
    inner class Holder(itemView: View?): RecyclerView.ViewHolder(itemView){

        val messageBodyDisplay = itemView?.findViewById<TextView>(R.id.messageBody)
        val messageTimeDisplay = itemView?.findViewById<TextView>(R.id.displayTime)
        val messageUserName = itemView?.findViewById<TextView>(R.id.displayUsername)
        val messageImage = itemView?.findViewById<ImageView>(R.id.displayUserImage)
        var rowBackgroundColor = itemView?.findViewById<ConstraintLayout>(R.id.messageLayout)

        /**
         * friendName is set by the dialog's data callbacks, friendUserID by the row's author
         * callback, and currentUserID on each bind.
         */
        lateinit var friendName: String
        lateinit var friendUserID: String
        lateinit var currentUserID: String


        /**
         * Both are rebuilt on every tap of the private-chat button; they only carry the shared
         * room name into the Intent.
         */
        lateinit var chattersArray: List<String>
        lateinit var alphaFriendDBName: String

        /**
         * One listener per holder, reused across binds, so stopping it on recycle ends whatever it
         * was attached to last.
         */
        val authorListener = RowListener()


        /**
         * Fills the text views at once, then attaches the author listener. The avatar and the row
         * click arrive asynchronously when that listener first delivers data.
         */
        fun bindMessage(message: Message, context: Context) {
            messageUserName?.text = message.profileName
            messageBodyDisplay?.text = message.messageBody
            messageTimeDisplay?.text = message.messageTime
            firebaseAuth = FirebaseAuth.getInstance()
            // Requires a signed-in user; with no current user, the !! throws while binding.
            currentUserID = firebaseAuth?.currentUser!!.uid
            // Rows written by the signed-in user get one background color, and every other row
            // gets the other, so a recycled row always has its color reset.
            if(message.userID == currentUserID){
                rowBackgroundColor?.setBackgroundColor(Color.parseColor("#98E55D"))
            } else {
                rowBackgroundColor?.setBackgroundColor(Color.parseColor("#F0F4EE"))
            }
            // Captures this bind's message and context and builds a fresh dialog on each tap. It
            // is only invoked from the row click listener set inside the author callback, by which
            // time friendUserID already holds message.userID.
            var clickOnUserCell = {
                //Custom Modal Displays when you click on a Chatroom Cell
                myModal = Dialog(context)
                myModal.requestWindowFeature(Window.FEATURE_NO_TITLE)
                myModal.setContentView(R.layout.description_modal)
                val modalUserName = myModal.findViewById<TextView>(R.id.modalUserName)
                val modalDescription = myModal.findViewById<TextView>(R.id.modalDescription)
                val modalImage = myModal.findViewById<ImageView>(R.id.modalImage)
                // The modal's listeners, each with its node, are removed when it is dismissed.
                val modalListeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()
                myModal.setOnDismissListener { for ((node, listener) in modalListeners) node.removeEventListener(listener) }
                fun listenWhileOpen(node: DatabaseReference, listener: ValueEventListener) {
                    // addValueEventListener returns the listener it was given, so each pair
                    // records exactly what the dismiss handler must remove.
                    modalListeners.add(node to node.addValueEventListener(listener))
                }

                val chatRoomContext = ChatRoomActivity::class.java.simpleName
                val privateMessageContext = PrivateMessageActivity::class.java.simpleName

                reportBtn = myModal.findViewById<Button>(R.id.reportModalBtn)
                reportBtn.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // The host screen is identified by its simple class name. In a host that
                        // matches neither name, the report button does nothing.
                        if (context.javaClass.simpleName == chatRoomContext) {
                            var passUserToRM = Intent(context, ReportUserActivity::class.java)
                            passUserToRM.putExtra("FriendName", friendName)
                            passUserToRM.putExtra("FriendID", friendUserID)
                            passUserToRM.putExtra("LocationName", message.chatRoomName)
                            startActivity(context, passUserToRM, null)
                        } else if (context.javaClass.simpleName == privateMessageContext) {
                            var passUserToRM = Intent(context, ReportUserActivity::class.java)
                            passUserToRM.putExtra("FriendName", friendName)
                            passUserToRM.putExtra("FriendID", friendUserID)
                            // A private conversation has no room, so LocationName is passed as an
                            // empty string.
                            passUserToRM.putExtra("LocationName", "")
                            startActivity(context, passUserToRM, null)
                        }
                    }
                })


                if(context.javaClass.simpleName == chatRoomContext) {
                    listenWhileOpen(ref.child("Users").child(message.userID).child("PublicRead"), object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot?) {
                            try {
                                // If the node is missing, its value is null and this cast throws.
                                // The catch below swallows it, so the dialog keeps its layout
                                // defaults.
                                val value = dataSnapshot?.value as HashMap<String, Any>
                                if (value["ProfileImage"] != null) {
                                    Picasso.get().load(value["ProfileImage"].toString()).into(modalImage)
                                }
                                friendName = value["Name"] as String
                                modalUserName.text = value["Name"] as String

                                if (value["Description"] != null) {
                                    modalDescription.text = value["Description"] as String
                                } else {
                                    modalDescription.text = ""
                                }

                                sendMessageButton = myModal.findViewById<Button>(R.id.sendMessageBtnModal)
                                sendMessageButton.isEnabled = true

                                // friendUserID equals message.userID here, so this asks whether
                                // the tapped message was written by someone else.
                                if (currentUserID != friendUserID) {
                                    sendMessageButton.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View) {
                                            //CREATES A STRING FROM THE TWO FRIENDS IN ALPHABETICAL ORDER, THIS WILL BE THE NAME OF THEIR CHAT ROOM
                                            chattersArray = arrayListOf<String>(friendUserID, currentUserID)
                                            // Sorting makes the name independent of who taps. For
                                            // IDs "b7" and "a3", both users get ["a3", "b7"] and
                                            // therefore "a3 - b7".
                                            var alphabetizedNameArray = chattersArray.sorted()
                                            alphaFriendDBName = alphabetizedNameArray[0] + " - " + alphabetizedNameArray[1]

                                            var passFriendDetailToMessenger = Intent(context, PrivateMessageActivity::class.java)
                                            passFriendDetailToMessenger.putExtra("FriendName", friendName)
                                            passFriendDetailToMessenger.putExtra("FriendID", friendUserID)
                                            passFriendDetailToMessenger.putExtra("FriendDBName", alphaFriendDBName)
                                            startActivity(context, passFriendDetailToMessenger, null)
                                        }
                                    })
                                } else if (currentUserID == friendUserID) {
                                    // On your own message, the same button switches from starting
                                    // a chat to deleting the message.
                                    sendMessageButton.text = "DELETE YOUR MESSAGE"
                                    sendMessageButton.isEnabled = true

                                    sendMessageButton.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View) {
                                            // Uses the adapter's context, which is the same object
                                            // the dialog was built with.
                                            val builder: AlertDialog.Builder = AlertDialog.Builder(this@MessageAdapter.context)
                                            builder.setMessage("Are you sure you want to Delete your message?")

                                            // Cancel only closes the confirmation; the profile
                                            // dialog stays open.
                                            builder.setNeutralButton("Cancel", object : DialogInterface.OnClickListener{
                                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                                    return
                                                }
                                            })
                                            builder.setPositiveButton("Yes", object : DialogInterface.OnClickListener{
                                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                                    // Only the entry for this room and message key is
                                                    // removed, under NewsFeedRooms in a news post's room.
                                                    // The open list is not refreshed here, hence the
                                                    // notice that follows.
                                                    val rooms = if ((context as ChatRoomActivity).locationName != null) "LocationRooms" else "NewsFeedRooms"
                                                    ref.child("Chatrooms").child(rooms).child(message.chatRoomName).child(message.messageKey).removeValue()

                                                    val builder2: AlertDialog.Builder = AlertDialog.Builder(this@MessageAdapter.context)
                                                    builder2.setMessage("Exit and Re-Enter the Chatroom to see changes")
                                                    builder2.setNeutralButton("Got it", object : DialogInterface.OnClickListener {
                                                        override fun onClick(dialog: DialogInterface?, which: Int) {
                                                            // Dismissing the profile dialog also runs its
                                                            // dismiss listener, which detaches every listener it
                                                            // registered.
                                                            myModal.dismiss()
                                                        }
                                                    })
                                                    val dialog = builder2.create()
                                                    dialog.show()

                                                }
                                            })
                                            val dialog = builder.create()
                                            dialog.show()

                                        }
                                    })
                                }
                            } catch (ex: Exception) {
                            }
                        }

                        override fun onCancelled(databaseError: DatabaseError?) {}
                    })
                } else if (context.javaClass.simpleName == privateMessageContext){
                    // The button is set up before any data arrives, so it shows red, enabled and
                    // with its layout text until a callback changes it.
                    sendMessageButton = myModal.findViewById<Button>(R.id.sendMessageBtnModal)
                    sendMessageButton.isEnabled = true
                    sendMessageButton.setBackgroundColor(Color.parseColor("#FF0000"))
                    listenWhileOpen(ref.child("Users").child(message.userID).child("PublicRead"), object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot?) {
                            try {
                                val value = dataSnapshot?.value as HashMap<String, Any>
                                if (value["ProfileImage"] != null) {
                                    Picasso.get().load(value["ProfileImage"].toString()).into(modalImage)
                                }
                                // Your own message has no Friends entry below; the report names
                                // its author from here.
                                friendName = value["Name"] as String
                                modalUserName.text = value["Name"] as String

                                if (value["Description"] != null) {
                                    modalDescription.text = value["Description"] as String
                                } else {
                                    modalDescription.text = ""
                                }

                            } catch (ex: Exception) {
                            }
                        }

                        override fun onCancelled(databaseError: DatabaseError?) {}
                    })
                    // For someone else's message, the button's label and action come from the
                    // current user's Friends entry for that author.
                    if (currentUserID != friendUserID) {
                        // If there is no Friends entry, the cast throws and is swallowed, leaving
                        // the button with its layout text and no click action.
                        listenWhileOpen(ref.child("Users").child(currentUserID).child("PublicWrite").child("Friends").child(friendUserID), object : ValueEventListener {
                            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                                try {
                                    val value = dataSnapshot?.value as HashMap<String, Any>
                                    if (value["ProfileImage"] != null) {
                                        Picasso.get().load(value["ProfileImage"].toString()).into(modalImage)
                                    }
                                    friendName = value["Name"] as String


                                    //IF FRIEND IS CURRENTLY BLOCKED SHOW BUTTON TO UNBLOCK THERE
                                    if (value["Blocked"] as Boolean? == true) {
                                        sendMessageButton.isEnabled = true
                                        sendMessageButton.text = "Unblock User"
                                        sendMessageButton.setOnClickListener(object : View.OnClickListener {
                                            override fun onClick(v: View) {
                                                //UPDATE BLOCK ON FIREBASE
                                                var childUpdates: HashMap<String, Any> = hashMapOf(
                                                    "Blocked" to false
                                                )
                                                // The listener is still attached while the dialog is
                                                // open, so this write also triggers onDataChange,
                                                // which rebuilds the button from the stored flag.
                                                // Setting the text here just shows the change
                                                // immediately.
                                                ref.child("Users").child(currentUserID).child("PublicWrite").child("Friends").child(friendUserID).updateChildren(childUpdates)
                                                sendMessageButton.text = "Block User"
                                            }
                                        })
                                    } else {
                                        sendMessageButton.isEnabled = true
                                        sendMessageButton.text = "Block User"
                                        sendMessageButton.setOnClickListener(object : View.OnClickListener {
                                            override fun onClick(v: View) {
                                                //UPDATE BLOCK ON FIREBASE
                                                var childUpdates: HashMap<String, Any> = hashMapOf(
                                                    "Blocked" to true
                                                )
                                                // Writes only the Blocked key, leaving the rest of
                                                // the Friends entry, such as Name and ProfileImage,
                                                // untouched.
                                                ref.child("Users").child(currentUserID).child("PublicWrite").child("Friends").child(friendUserID).updateChildren(childUpdates)
                                                sendMessageButton.text = "Unblock User"
                                            }
                                        })
                                    }

                                } catch (ex: Exception){}
                            }

                            override fun onCancelled(databaseError: DatabaseError?) {}
                        })

                    } else if (currentUserID == friendUserID) {
                        // A message you wrote yourself offers no block action, so the button is
                        // disabled.
                        sendMessageButton.isEnabled = false
                        sendMessageButton.text = "This is You"
                    }
                }
                myModal.show()
            }
            // This loads the author's avatar for the row from their PublicRead node, until the row
            // shows another message.
            authorListener.listen(ref.child("Users").child(message.userID).child("PublicRead"), object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot?) {
                    try{
                        val value = dataSnapshot?.value as HashMap<String, Any>

                        // Set before the click listener below, so any tap that opens the dialog
                        // already has the author's ID.
                        friendUserID = message.userID.toString()
                        if (value["ProfileImage"] != null){
                            // The avatar URL is taken from the same snapshot on every change, so a
                            // new profile image replaces the old one while the row stays bound.
                            Picasso.get().load(value["ProfileImage"].toString()).into(messageImage)
                        } else {
                            // Drops a load still pending for this row and shows the placeholder.
                            Picasso.get().load(null as String?).placeholder(R.drawable.profile_placeholder).into(messageImage)
                        }

                        // Replaced on every data change, and each replacement calls the same
                        // clickOnUserCell closure for this bind's message.
                        itemView.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                clickOnUserCell()
                            }
                        })

                    } catch(ex: Exception) {}
                }

                // A cancelled read leaves the row's current avatar and click behavior as they are.
                override fun onCancelled(databaseError: DatabaseError?) {

                }
            })
        }

    }
}
