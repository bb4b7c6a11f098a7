/*
 * Fills a RecyclerView with one row per friend, showing the friend's name, a profile picture read
 * from the Firebase database, and notification and blocked markers. Each Holder owns one
 * RowListener: binding hands it a value listener on the friend's Users/<id>/PublicRead node, and
 * recycling the holder calls stop on it. The picture and the marker visibility are set inside that
 * database callback, while the name and click handler are set right away on bind. Tapping a row
 * opens PrivateMessageActivity with the friend's name, ID and database name as extras.
 */
package com.cynodex.chittrchattr.Adapters

import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cynodex.chittrchattr.Model.Friend
import com.cynodex.chittrchattr.PrivateMessageActivity
import com.cynodex.chittrchattr.R
import com.squareup.picasso.Picasso

class FriendListAdapter(val context: Context, val friends: List<Friend>) : RecyclerView.Adapter<FriendListAdapter.Holder>() {

    private var database: FirebaseDatabase = FirebaseDatabase.getInstance()
    /**
     * Root reference that bindFriend builds each friend's Users path from; Holder is an inner
     * class, so every row reads this same adapter field.
     */
    private var ref: DatabaseReference = database.getReferenceFromUrl("https://YOUR-FIREBASE-PROJECT-ID.firebaseio.com/")


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.friend_row, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        // The row count follows the friends list as given; the adapter only reads it through a
        // List and never changes it.
        return friends.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bindFriend(friends[position], context)
    }

    override fun onViewRecycled(holder: Holder) {
        // Runs when a row leaves the screen and is handed back for reuse, before it is bound to
        // another friend.
        holder.friendListener.stop()
    }

    inner class Holder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        val userNameRow = itemView?.findViewById<TextView>(R.id.friendRowNameDisplay)
        val userImage = itemView?.findViewById<ImageView>(R.id.friendRowImageDisplay)
        val notificationDot = itemView?.findViewById<ImageView>(R.id.notificationDot)
        val blockedLabel = itemView?.findViewById<TextView>(R.id.blockedLabelDispaly)
        /**
         * Created once per holder and reused for every friend the holder is bound to.
         */
        val friendListener = RowListener()

        fun bindFriend(friend: Friend, context: Context) {

            // This listener stays attached and runs again whenever the friend's PublicRead data
            // changes, until the row shows another friend.
            friendListener.listen(ref.child("Users").child(friend.friendID)
                .child("PublicRead"), object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot?) {

                        try {
                            // A node that is missing or not a map counts as one without a picture.
                            val userMap = dataSnapshot?.value as? HashMap<String, Any> ?: hashMapOf<String, Any>()
                            // The value is passed to Picasso as a URL string, so any non-null
                            // entry is attempted as an image address.
                            if (userMap["ProfileImage"] != null) {
                                Picasso.get().load(userMap["ProfileImage"].toString()).into(userImage)
                            } else {
                                // Drops a load still pending for this row and shows the placeholder.
                                Picasso.get().load(null as String?).placeholder(R.drawable.profile_placeholder).into(userImage)
                            }

                            // Only this branch changes the dot: it is shown for a notification
                            // from a friend who is not blocked, and hidden when there is no
                            // notification; the label is then settled by the blocked check below.
                            if (friend.friendNotification) {
                                if (friend.friendIsBlocked) {
                                    blockedLabel?.visibility = View.VISIBLE
                                } else {
                                    notificationDot?.visibility = View.VISIBLE
                                    blockedLabel?.visibility = View.INVISIBLE
                                }
                            } else {
                                notificationDot?.visibility = View.INVISIBLE
                            }

                            // This check runs last, so it decides the label in every case; for
                            // example, notification true and blocked false gives a visible dot and
                            // a hidden label.
                            if (friend.friendIsBlocked) {
                                blockedLabel?.visibility = View.VISIBLE
                            } else {
                                blockedLabel?.visibility = View.INVISIBLE
                            }
                        } catch (ex: Exception) {

                        }
                    }

                    override fun onCancelled(error: DatabaseError?) {

                    }
                })

            // The name comes straight from the Friend object, so it shows before the database
            // callback has run.
            userNameRow?.text = friend.friendName

            // Set again on every bind so the click sends the extras of the friend now shown, not
            // one the recycled row showed before.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent = Intent(context, PrivateMessageActivity::class.java)
                    intent.putExtra("FriendName", friend.friendName)
                    intent.putExtra("FriendID", friend.friendID)
                    intent.putExtra("FriendDBName", friend.friendDBName)
                    ContextCompat.startActivity(context, intent, null)
                }
            })

        }
    }
}
