/*
 * Shows the signed-in user's friends, read from Users, their uid, PublicWrite, Friends, as a
 * scrolling list. onCreate sets up the list, reads the user, then calls getFriends. That attaches
 * a listener which turns each snapshot into Friend objects and binds them with a new adapter. An
 * info button opens a dialog with a usage hint, and onDestroy detaches the friends listener along
 * the same path.
 */
package com.cynodex.chittrchattr

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.TextView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cynodex.chittrchattr.Adapters.FriendListAdapter
import com.cynodex.chittrchattr.Model.Friend

class FriendListActivity : AppCompatActivity() {

    val TAG = "FriendListActivity"

    private val database = FirebaseDatabase.getInstance()
    private val ref = database.getReferenceFromUrl("https://chat-db.example/")
    /**
     * Replaced with a new list on every snapshot, never appended to across updates.
     */
    lateinit var friendArray: MutableList<Friend>
    var currentUserID: String? = ""
    var userName: String? = ""

    lateinit var adapter: FriendListAdapter

    lateinit var infoBtn: ImageButton
    private var firebaseAuth: FirebaseAuth? = null
    lateinit var myModal: Dialog
    /**
     * Held so onDestroy can remove the same listener that getFriends attached.
     */
    lateinit var friendsListener: ValueEventListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friend_list)

        val mRecyclerView: RecyclerView = findViewById(R.id.recyclerView_friendList)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        friendArray = ArrayList()

        infoBtn = findViewById(R.id.friendListInfoBtn)

        // Initialize Firebase Auth
        firebaseAuth = FirebaseAuth.getInstance()
        val firebaseUser = firebaseAuth?.currentUser
        currentUserID = firebaseUser?.uid
        // Dots in the display name become commas, so a name such as "a.b" is stored as "a,b".
        userName = firebaseUser?.displayName?.replace(".", ",")
        getFriends()

        //Call Information Modal
        infoBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A new dialog is built on every click rather than reused.
                myModal = Dialog(this@FriendListActivity)
                myModal.requestWindowFeature(Window.FEATURE_NO_TITLE)
                myModal.setContentView(R.layout.information_modal)
                val textView = myModal.findViewById<TextView>(R.id.modalInformation)
                textView.text = "Click on a Friend to start chatting"
                myModal.show()
            }
        })
    }

    /**
     * The listener stays attached until the activity is destroyed, so every change under Friends
     * rebuilds the whole list from the latest snapshot.
     */
    fun getFriends() {
        friendArray = ArrayList()
        val ref = ref.child("Users").child(currentUserID).child("PublicWrite").child("Friends")
        friendsListener = ref.addValueEventListener(object: ValueEventListener {
            override fun onDataChange(p0: DataSnapshot?) {
                try {
                    if (p0 != null) {
                        // Starting from an empty list on each snapshot keeps friends from being
                        // duplicated when the data changes.
                        friendArray = ArrayList()
                        for (ds in p0.children) {
                            var friend = Friend()
                            // Each friend child must be a map holding Name, UserID and Blocked. A
                            // missing Notification, as in an entry made by a refused first send,
                            // counts as false. A missing Blocked is null, so the Boolean cast
                            // throws. That abandons this whole update and keeps the previous list
                            // on screen.
                            val map = ds.value as HashMap<*,*>
                            friend.friendName = map.get("Name").toString()
                            friend.friendID = map.get("UserID").toString()
                            friend.friendNotification = map.get("Notification") == true
                            friend.friendIsBlocked = map.get("Blocked") as Boolean
                            friendArray.add(friend)
                        }
                        // A fresh adapter is bound to each rebuilt list, so the RecyclerView
                        // always shows the latest snapshot.
                        adapter = FriendListAdapter(this@FriendListActivity, friendArray)
                        val mRecyclerView : RecyclerView = findViewById(R.id.recyclerView_friendList)
                        mRecyclerView.adapter = adapter
                    }
                    // If the snapshot is null before any adapter has been assigned, this lateinit
                    // access throws and the catch swallows it.
                    adapter.notifyDataSetChanged()
                } catch(e: Exception) {

                }
            }

            override fun onCancelled(p0: DatabaseError?) {

            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The same path as in getFriends, so the listener is removed from the node it was
        // registered on.
        ref.child("Users").child(currentUserID).child("PublicWrite").child("Friends").removeEventListener(friendsListener)
    }
}
