/*
 * Shows news feed posts in a RecyclerView, each row filled from a Message plus the author's
 * profile picture read live from the Firebase database. bindNews attaches the holder's author
 * listener to the poster's PublicRead node, sets the text fields and installs a click handler, and
 * onViewRecycled stops that listener when the row is recycled. Clicking a row opens
 * ChatRoomActivity for the post's chat room, but the post's own author is first asked whether to
 * enter or delete. Deleting removes the post's database entries, including each friend's copy, and
 * drops it from the shared posts list that getItemCount reads.
 */
package com.cynodex.chittrchattr.Adapters

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cynodex.chittrchattr.ChatRoomActivity
import com.cynodex.chittrchattr.Model.Friend
import com.cynodex.chittrchattr.Model.Message
import com.cynodex.chittrchattr.R
import com.squareup.picasso.Picasso

/**
 * posts is edited in place, so the list the caller passed in shrinks when a post is deleted here;
 * friends only supplies the IDs whose feed copies are removed on delete.
 */
class NewsFeedAdapter(val context: Context, val posts: MutableList<Message>, val friends: List<Friend>) : RecyclerView.Adapter<NewsFeedAdapter.Holder>(){

    private val database = FirebaseDatabase.getInstance()
    /**
     * Every read and delete below is built as a child path under this root reference.
     */
    private var ref = database.getReferenceFromUrl("https://app-database.example/")
    private val firebaseAuth = FirebaseAuth.getInstance()
    /**
     * Read once when the adapter is built; it decides which rows offer the delete option and names
     * the user's own nodes that deletion removes.
     */
    var currentUserID = FirebaseAuth.getInstance().currentUser?.uid
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsFeedAdapter.Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.newsfeed_row,parent,false)
        return Holder(view)
    }

    //count messages
    override fun getItemCount(): Int {
        // Counts the live posts list, so a removal made by the delete dialog shows once
        // notifyDataSetChanged runs.
        return posts.count()
    }
    //bind
    override fun onBindViewHolder(holder: NewsFeedAdapter.Holder, position: Int) {
        holder.bindNews(posts[position],context)
    }

    override fun onViewRecycled(holder: NewsFeedAdapter.Holder) {
        // RecyclerView calls this when it recycles the row, so the author listener is stopped
        // before the holder is bound to another post.
        holder.authorListener.stop()
    }

    inner class Holder(itemView: View?) : RecyclerView.ViewHolder(itemView){
        /**
         * These views are nullable because itemView is declared nullable, so each write below uses
         * a safe call.
         */
        val newsBodyDisplay = itemView?.findViewById<TextView>(R.id.newsMessageBody)
        val newsTimeDisplay = itemView?.findViewById<TextView>(R.id.newsDisplayTime)
        val newsUserName = itemView?.findViewById<TextView>(R.id.newsDisplayUsername)
        val newsImage = itemView?.findViewById<ImageView>(R.id.newsDisplayUserImage)
        /**
         * One listener object per holder, reused on every bind rather than created for each post.
         */
        val authorListener = RowListener()
        fun bindNews(message: Message, context: Context){
            // This listener runs once now and again on every later change to the author's
            // PublicRead node, so a new profile image replaces the old one in this row, until the
            // row shows another post.
            authorListener.listen(ref.child("Users").child(message.userID).child("PublicRead"), object: ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot?) {
                    try {
                        // A node that is missing or not a map counts as one without a picture.
                        val userMap = dataSnapshot?.value as? HashMap<String, Any> ?: hashMapOf<String, Any>()
                        val image = userMap.get("ProfileImage")
                        if(image != null){
                            Picasso.get().load(image.toString()).into(newsImage)
                        } else {
                            // Drops a load still pending for this row and shows the placeholder.
                            Picasso.get().load(null as String?).placeholder(R.drawable.profile_placeholder).into(newsImage)
                        }
                    } catch(ex: Exception){

                    }

                }

                override fun onCancelled(databaseError: DatabaseError?) {
                }

            })
            newsBodyDisplay?.text = message.messageBody
            newsTimeDisplay?.text = message.messageTime
            newsUserName?.text = message.profileName
            // Replaces the click listener from any earlier bind, so the captured message is the
            // one this row shows now.
            itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                 // Only the post's author gets the Enter, Cancel and Delete dialog; anyone else
                 // opens the chat room directly.
                 if(currentUserID == message.userID){
                     val builder = AlertDialog.Builder(this@NewsFeedAdapter.context)
                     builder.setMessage("Would you like to Enter your Chatroom, or Delete your Post?")
                             .setPositiveButton("Enter", object: DialogInterface.OnClickListener{
                                 override fun onClick(di: DialogInterface?, i: Int) {
                                     // Same two extras as the other path: the post body as the
                                     // room title and chatRoomName as the room ID.
                                     val intent = Intent(context, ChatRoomActivity::class.java)
                                     intent.putExtra("NewsTitle", message.messageBody)
                                     intent.putExtra("newsChatRoomID", message.chatRoomName)
                                     ContextCompat.startActivity(context, intent, null)
                                 }
                             })
                         .setNeutralButton("Cancel", object: DialogInterface.OnClickListener{
                             override fun onClick(di: DialogInterface?, i: Int) {

                             }
                         })
                         .setNegativeButton("Delete", object: DialogInterface.OnClickListener{
                             override fun onClick(di: DialogInterface?, i: Int) {
                                 // A second dialog confirms the delete, so the first Delete tap
                                 // removes nothing yet.
                                 val builder = AlertDialog.Builder(this@NewsFeedAdapter.context)
                                 builder.setMessage("Are you sure you want to Delete this post?")
                                 .setNeutralButton("Cancel", object: DialogInterface.OnClickListener{
                                     override fun onClick(di: DialogInterface?, i: Int) {
                                     }
                                 })
                                 .setPositiveButton("Delete", object: DialogInterface.OnClickListener{
                                     override fun onClick(di: DialogInterface?, i: Int) {
                                         // Removes each copy keyed by chatRoomName: for room r1
                                         // these are AllNewsPosts/r1/<uid>, the author's and every
                                         // friend's Posts/r1, and
                                         // Chatrooms/NewsFeedRooms/NewsRoomID - r1.
                                         ref.child("AllNewsPosts").child(message.chatRoomName).child(currentUserID).removeValue()
                                         ref.child("Users").child(currentUserID).child("PublicWrite").child("NewsPost").child("Posts").child(message.chatRoomName).removeValue() // remove the chatroom from posts
                                         ref.child("Chatrooms").child("NewsFeedRooms").child("NewsRoomID - "+message.chatRoomName).removeValue() //delete the chatroom
                                         for( friend in friends){
                                             ref.child("Users").child(friend.friendID).child("PublicWrite").child("NewsPost").child("Posts").child(message.chatRoomName).removeValue()
                                         }
                                         // Looks the post up by chatRoomName rather than by the
                                         // bound position; for posts [A, B, C], deleting B gives
                                         // index 1 and leaves [A, C], while no match gives -1 and
                                         // leaves the list alone.
                                         val index = posts.indexOfFirst { it->it.chatRoomName==message.chatRoomName }
                                         if(index >= 0){
                                             posts.removeAt(index)
                                             notifyDataSetChanged()
                                         }

                                     }
                                 })
                                .create().show()
                             }
                         })
                             .create().show()
                 } else {
                     val intent = Intent(context, ChatRoomActivity::class.java)
                     intent.putExtra("NewsTitle", message.messageBody)
                     intent.putExtra("newsChatRoomID", message.chatRoomName)
                     ContextCompat.startActivity(context, intent, null)
                 }
                }
            })
        }
    }

}
