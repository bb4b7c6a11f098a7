/*
 * Shows a news feed of posts by the signed-in user and their unblocked friends, and lets the user
 * publish new posts. onCreate reads the user's ID and name, clears the user's news notification
 * flag and starts fetchFriends, whose listener rebuilds friendArray and postsArray on each change
 * and then calls retrievePostContent. That method listens to the user's list of post IDs, fetches
 * each post once from AllNewsPosts and puts it at the front of postsArray, which NewsFeedAdapter
 * shows. sendPostContent stores a post, lists its ID for the user and each friend, and raises the
 * friends' notification flag. onStop removes the post ID listener and onDestroy removes the
 * friends listener.
 */
package com.cynodex.chittrchattr

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cynodex.chittrchattr.Adapters.NewsFeedAdapter
import com.cynodex.chittrchattr.Model.Friend
import com.cynodex.chittrchattr.Model.Message

import java.text.SimpleDateFormat
import java.util.Calendar

class NewsFeedActivity : AppCompatActivity() {

    //variables to be used in the newsfeed activity
    lateinit var postTextfield: EditText
    lateinit var infoBtn: ImageButton
    lateinit var myModal: Dialog
    /**
     * Comes from the signed-in user in onCreate and is null when no user is signed in; it is the
     * path segment for every per-user read and write below.
     */
    var currentUserID: String? = null
    /**
     * Holds the display name with every "." turned into ","; for example "ann.lee" becomes
     * "ann,lee". It is stored as ProfileName on each post.
     */
    var filteredName: String? = null
    /**
     * Filled by retrievePostContent; the adapter holds this same list object, so changes show
     * after notifyDataSetChanged without building a new adapter.
     */
    lateinit var postsArray: MutableList<Message>
    /**
     * Holds only unblocked friends, and it decides whose posts are shown and who is told about a
     * new post.
     */
    lateinit var friendArray: MutableList<Friend>
    lateinit var adapter: NewsFeedAdapter
    lateinit var mAdView: AdView
    val TAG = "NewsFeedActivity"
    /**
     * Assigned in retrievePostContent, so it stays uninitialized until the friends data first
     * arrives; removePostsListener checks for this.
     */
    lateinit var childEvent: ChildEventListener
    /**
     * Kept so onDestroy can remove the same listener that fetchFriends added.
     */
    lateinit var friendsListener: ValueEventListener

    private var firebaseAuth: FirebaseAuth? = null

    private val database = FirebaseDatabase.getInstance()
    var ref = database.getReferenceFromUrl("https://YOUR_FIREBASE_PROJECT.firebaseio.com/")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_feed)

        // The lists must exist before fetchFriends runs, because its callback clears them.
        postsArray = arrayListOf<Message>()
        friendArray = arrayListOf<Friend>()

        //connects the ui variables to the xml file
        postTextfield = findViewById(R.id.newsFeedMessageInput)
        infoBtn = findViewById(R.id.newsFeedInfoBtn)

        firebaseAuth = FirebaseAuth.getInstance()
        val firebaseUser = firebaseAuth?.currentUser
        currentUserID = firebaseUser?.uid
        filteredName = firebaseUser?.displayName?.replace(".", ",")

        //allows the activity window to read if the send key was pressed
        postTextfield.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Returning true consumes the send action; any other action returns false so the
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    //sends the post to the server
                    sendPostContent()
                    return true
                }
                return false
            }
        })

        //the user has now seen the news feed, so the news notification is turned off
        ref.child("Users").child(currentUserID).child("PublicWrite").child("NewsPost").updateChildren(mapOf("NewsNotification" to false))

        //Gets all the users friends
        fetchFriends()

        //displays instruction manual for the user
        infoBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // A fresh dialog is built on each click, and myModal is replaced each time.
                myModal = Dialog(this@NewsFeedActivity)
                myModal.requestWindowFeature(Window.FEATURE_NO_TITLE)
                myModal.setContentView(R.layout.information_modal)

                val descText: TextView = myModal.findViewById(R.id.modalInformation)
                descText.setText("\nPost something for people to talk about\n\nOr Click on a Post to talk to people about it\n")
                myModal.show()
            }
        })
    }

    //Get a list of the users friends
    fun fetchFriends() {
        // This fires once with the current friends and again on every change. Each run lists the
        // friends and their posts anew.
        friendsListener = ref.child("Users").child(currentUserID).child("PublicWrite").child("Friends").addValueEventListener(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError?) {
            }

            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                if (dataSnapshot != null) {
                    // Both lists are emptied because the new posts listener will add every listed
                    // post again through onChildAdded, and old entries would otherwise repeat.
                    friendArray.clear()
                    postsArray.clear()
                    try {
                        for (friendSnapshot in dataSnapshot.children) {
                            val person = Friend()
                            // Each friend entry is read as a map with the keys Name, UserID and
                            // Blocked; Blocked is cast to Boolean.
                            val map = friendSnapshot.value as HashMap<String, Any>
                            person.friendName = map.get("Name").toString()
                            person.friendID = map.get("UserID").toString()
                            person.friendIsBlocked = map.get("Blocked") as Boolean
                            // Leaving blocked friends out here also hides their posts, since
                            // retrievePostContent only keeps posts whose author is in this list.
                            if (!person.friendIsBlocked) {
                                friendArray.add(person)
                            }
                        }

                        // Called only after friendArray is filled, because the author filter in
                        // retrievePostContent reads it.
                        retrievePostContent()
                    } catch (ex: Exception) {
                    }
                }
            }

        })
    }

    //puts a post in the database
    @SuppressLint("SimpleDateFormat")
    fun sendPostContent() {
        //generates a post id
        val postIDRef = ref.child("AllNewsPosts").push()

        //rejects the post if it is empty or has leading/trailing spaces
        if (postTextfield.text.startsWith(" ", true) || postTextfield.text.endsWith("     ", true) || postTextfield.text.isNullOrEmpty()) {
            print("Stop posting spaces")
            postTextfield.setHint("No Spaces before or after text")
            postTextfield.setEnabled(true)
            postTextfield.text.clear()
            return
        }

        //generates time
        val c = Calendar.getInstance()
        // Formats month/day/two-digit year and 12-hour time with AM or PM, using the device's
        // default time zone.
        val df = SimpleDateFormat("M/d/yy, h:mm a")
        val formattedDate = df.format(c.getTime())

        //hashmap for all news posts
        val newsPost = hashMapOf(
            "UserID" to currentUserID.toString(),
            "NewsBody" to postTextfield.text.toString(),
            "ProfileName" to filteredName.toString(),
            "Time" to formattedDate,
            "NewsPostID" to "" + postIDRef.key
        )

        // The post is stored at AllNewsPosts/<postID>/<authorID>, so each post node has one child
        // per author, which is what retrievePostContent iterates.
        postIDRef.child(currentUserID).updateChildren(newsPost)

        //hashmap for User newsfeed mapping
        val isMyPost: HashMap<String, Int> = hashMapOf(postIDRef.key as String to 1)
        val userPostsRef = ref.child("Users").child(currentUserID).child("PublicWrite").child("NewsPost").child("Posts")
        userPostsRef.updateChildren(isMyPost)

        //hashmap for User's Friends newsfeed mapping
        val isNotMyPost: HashMap<String, Int> = hashMapOf(postIDRef.key as String to 2)
        for (friend in friendArray) {
            if (!friend.friendIsBlocked) {
                // Each friend gets the post ID and a raised notification flag, which their own
                // news feed clears in onCreate.
                ref.child("Users").child(friend.friendID).child("PublicWrite").child("NewsPost").child("Posts").updateChildren(isNotMyPost)
                ref.child("Users").child(friend.friendID).child("PublicWrite").child("NewsPost").updateChildren(mapOf("NewsNotification" to true))
            }
        }
        hideKeyBoard()
        findViewById<EditText>(R.id.newsFeedMessageInput).text.clear()
        postTextfield.setHint("Post something...")
    }

    //mapps the post to the corresponding friend
    fun retrievePostContent() {
        // onChildAdded fires once for every post ID already listed, then for each new one. Each ID
        // triggers its own single fetch of the post. The listener of an earlier run is removed
        // first.
        removePostsListener()
        // The listener is stored in childEvent so that removePostsListener can detach it later.
        childEvent = ref.child("Users").child(currentUserID).child("PublicWrite").child("NewsPost").child("Posts").addChildEventListener(object : ChildEventListener {
            override fun onCancelled(p0: DatabaseError?) {
                TODO("not implemented")
            }

            override fun onChildMoved(p0: DataSnapshot?, p1: String?) {
                TODO("not implemented")
            }

            override fun onChildChanged(p0: DataSnapshot?, p1: String?) {
                TODO("not implemented")
            }

            override fun onChildAdded(p0: DataSnapshot?, p1: String?) {

                val postID = p0?.key
                // One read per post ID; later edits to the post are not picked up.
                ref.child("AllNewsPosts").child(postID).addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onCancelled(p0: DatabaseError?) {
                        TODO("not implemented")
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot?) {
                        if (dataSnapshot != null) {
                            for (authorSnapshot in dataSnapshot.children) {
                                val map = authorSnapshot.value as HashMap<String, String>
                                Log.d("FINDME", "\n\n" + map + "\n\n")
                                val body = map.get("NewsBody")
                                val time = map.get("Time")
                                val userID = map.get("UserID")
                                val profileName = map.get("ProfileName")
                                val chatroomID = map.get("NewsPostID")

                                // Own posts are always kept; any other post is kept only when its
                                // author is an unblocked friend, so a listed ID from a blocked
                                // author is dropped.
                                if (userID.equals(currentUserID)) {
                                    val message = Message()
                                    message.messageBody = body
                                    message.messageTime = time
                                    message.userID = userID
                                    message.profileName = profileName
                                    message.chatRoomName = chatroomID
                                    // Insertion at index 0 follows the order in which the single
                                    // fetches finish, not the order of the IDs.
                                    postsArray.add(0, message)
                                } else {
                                    // The loop does not stop at the first match, so two friend
                                    // entries with the same ID would add the post twice.
                                    for (friend in friendArray) {
                                        if (friend.friendID == userID) {
                                            val message = Message()
                                            message.messageBody = body
                                            message.messageTime = time
                                            message.userID = userID
                                            message.profileName = profileName
                                            message.chatRoomName = chatroomID
                                            postsArray.add(0, message)
                                        }
                                    }
                                }
                            }
                            // The adapter is assigned at the end of retrievePostContent, before
                            // any of these callbacks run on the main thread.
                            adapter.notifyDataSetChanged()
                        }
                    }

                })
            }

            override fun onChildRemoved(p0: DataSnapshot?) {

            }

        })

        // A new adapter and layout manager are set on each friends change, all sharing the same
        // two lists.
        adapter = NewsFeedAdapter(this, postsArray, friendArray)
        findViewById<RecyclerView>(R.id.recyclerView_newsFeed).adapter = adapter
        val lm = LinearLayoutManager(this)
        // With reverseLayout, index 0 is drawn at the bottom; if posts A then B finish loading,
        // the list is [B, A] and B sits at the bottom.
        lm.reverseLayout = true
        findViewById<RecyclerView>(R.id.recyclerView_newsFeed).layoutManager = lm
    }

    //hides the keyboard after a post has been processed
    fun hideKeyBoard() {
        var inputManager : InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // The keyboard is hidden only while an input connection is active, using the window token
        // of the focused view.
        if(inputManager.isAcceptingText) {
            var view = currentFocus
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    override fun onStop() {
        super.onStop()
        // The post ID listener comes back only when the friends listener fires again and calls
        // retrievePostContent.
        removePostsListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener is removed from the same Friends path it was added to in fetchFriends.
        ref.child("Users").child(currentUserID).child("PublicWrite").child("Friends").removeEventListener(friendsListener)
    }

    //stops listening for the user's post ids
    fun removePostsListener() {
        //the listener only exists once the friends list has loaded
        if (::childEvent.isInitialized) {
            // Removal needs the same path and listener object used in retrievePostContent.
            ref.child("Users").child(currentUserID).child("PublicWrite").child("NewsPost").child("Posts")
                .removeEventListener(childEvent)
        }
    }

}
