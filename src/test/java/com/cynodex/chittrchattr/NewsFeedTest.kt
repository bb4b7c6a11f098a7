/*
 * Tests news posts among friends. The properties sign in Ann and then Bob while the test instance
 * is built, so Bob is the signed-in user when each test starts. A private message through chatWith
 * makes two users friends. Writing Blocked under a user's Friends entry blocks that friend. Each
 * user's copy of the posts is read from Users/<uid>/PublicWrite/NewsPost/Posts, so a post that
 * reaches a friend shows up as the same key in both copies.
 */
package com.cynodex.chittrchattr

import android.content.DialogInterface
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.cynodex.chittrchattr.Adapters.NewsFeedAdapter
import com.cynodex.chittrchattr.Host.chatWith
import com.cynodex.chittrchattr.Host.clickRow
import com.cynodex.chittrchattr.Host.db
import com.cynodex.chittrchattr.Host.idle
import com.cynodex.chittrchattr.Host.latestDialog
import com.cynodex.chittrchattr.Host.list
import com.cynodex.chittrchattr.Host.opened
import com.cynodex.chittrchattr.Host.press
import com.cynodex.chittrchattr.Host.read
import com.cynodex.chittrchattr.Host.send
import com.cynodex.chittrchattr.Host.signIn
import com.cynodex.chittrchattr.Host.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class NewsFeedTest {

    private val annId = UUID.randomUUID().toString()
    private val bobId = UUID.randomUUID().toString()
    private val ann = signIn("Ann", annId)
    /**
     * Bob signs in last, so every test begins as Bob.
     */
    private val bob = signIn("Bob", bobId)

    private fun feed() = start(NewsFeedActivity::class.java)

    private fun bodies(feed: NewsFeedActivity) = feed.postsArray.map { it.messageBody }

    private fun posts(uid: String) = read("Users/$uid/PublicWrite/NewsPost/Posts") as Map<*, *>?

    private val carlId = UUID.randomUUID().toString()

    /** Bob is friends with Ann, and with Carl, whom he has blocked; Bob is signed in. */
    private fun bobWithAnnAndBlockedCarl(): String {
        val carl = signIn("Carl", carlId)
        // Carl's message to Bob makes Carl and Bob friends. Bob's message to Ann then does the
        // same for Bob and Ann.
        send(chatWith("Bob", bob), "hi Bob")
        signIn("Bob", bobId)
        send(chatWith("Ann", ann), "hi Ann")
        // Bob's entry for Carl is set to blocked, so Bob's posts are expected not to reach Carl.
        db.child("Users/$bob/PublicWrite/Friends/$carl").updateChildren(mapOf("Blocked" to true))
        return carl
    }

    @Test
    fun postReachesOwnFeedAndUnblockedFriendsOnly() {
        val carl = bobWithAnnAndBlockedCarl()
        val bobsFeed = feed()
        send(bobsFeed, "big news")
        assertEquals(listOf("big news"), bodies(bobsFeed))
        // Ann's copy must hold the same post keys as Bob's own, and Carl gets no copy at all.
        assertEquals(posts(bob)!!.keys, posts(ann)!!.keys)
        assertNull(posts(carl))
        send(bobsFeed, " x")
        assertEquals("No Spaces before or after text", bobsFeed.findViewById<EditText>(R.id.newsFeedMessageInput).hint)
        bobsFeed.findViewById<android.view.View>(R.id.newsFeedInfoBtn).performClick()
        assertTrue(latestDialog().findViewById<TextView>(R.id.modalInformation).text.contains("Post something"))

        signIn("Carl", carlId)
        // Carl's post must reach neither Ann, who is not his friend, nor Bob, who blocked him.
        // Both feeds still show only "big news".
        send(feed(), "carl news")
        signIn("Ann", annId)
        assertEquals(listOf("big news"), bodies(feed()))
        signIn("Bob", bobId)
        assertEquals(listOf("big news"), bodies(feed()))
    }

    @Test
    fun ownPostEntersOrDeletesAndFriendsPostOpensRoom() {
        send(chatWith("Ann", ann), "hi Ann")
        send(feed(), "big news")
        // The single post key is also the suffix of the post's chat room path.
        val id = posts(bob)!!.keys.single() as String
        val room = "Chatrooms/NewsFeedRooms/NewsRoomID - $id"

        signIn("Ann", annId)
        val annsFeed = feed()
        // On a friend's post, Ann's tap goes straight to the room, with the post key as
        // newsChatRoomID.
        clickRow(annsFeed, R.id.recyclerView_newsFeed, 0)
        assertEquals(id, opened(annsFeed)!!.getStringExtra("newsChatRoomID"))

        signIn("Bob", bobId)
        val bobsFeed = feed()
        clickRow(bobsFeed, R.id.recyclerView_newsFeed, 0)
        // A tap on Bob's own post opens a dialog, and the positive button enters the post's room.
        press(DialogInterface.BUTTON_POSITIVE)
        val chat = start(opened(bobsFeed)!!, ChatRoomActivity::class.java)
        assertEquals("big news", chat.findViewById<TextView>(R.id.chatRoomTitleDisplay).text.toString())
        send(chat, "first!")
        assertEquals(listOf("first!"), chat.messageArray.map { it.messageBody })
        assertEquals(1, (read(room) as Map<*, *>).size)

        clickRow(bobsFeed, R.id.recyclerView_newsFeed, 0)
        // Negative on the first dialog, then positive on the next, deletes the post. That removes
        // AllNewsPosts/<id>, the room, and both Bob's and Ann's copies.
        press(DialogInterface.BUTTON_NEGATIVE)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf<String>(), bodies(bobsFeed))
        for (path in listOf("AllNewsPosts/$id", room)) assertNull(read(path))
        assertNull(posts(bob))
        assertNull(posts(ann))
    }

    @Test
    fun friendsPostLightsNewsUntilTheFeedIsOpened() {
        bobWithAnnAndBlockedCarl()
        send(feed(), "big news")
        // Restarts ProfileActivity each time and reads the resource id of the news button's
        // drawable.
        fun newsIcon() = shadowOf(start(ProfileActivity::class.java).findViewById<ImageButton>(R.id.newsBtn).drawable).createdFromResId

        signIn("Carl", carlId)
        // Carl is blocked by Bob, so his icon stays plain. Ann's icon is lit until she opens her
        // feed.
        assertEquals(R.drawable.news_icon, newsIcon())
        signIn("Ann", annId)
        assertEquals(R.drawable.news_notify_icon, newsIcon())
        feed()
        assertEquals(R.drawable.news_icon, newsIcon())
    }

    @Test
    fun friendsChangesListEachPostOnce() {
        send(chatWith("Ann", ann), "hi Ann")
        send(feed(), "bob news")
        signIn("Ann", annId)
        val annsFeed = feed()
        send(annsFeed, "ann news")

        signIn("Bob", bobId)
        // Bob's new message changes Ann's Friends data. The feed must not add the posts a second
        // time, and Bob stays her only friend.
        send(chatWith("Ann", ann), "again")
        assertEquals(listOf("ann news", "bob news"), bodies(annsFeed))
        assertEquals(1, annsFeed.friendArray.size)
        // a recycled row: the row of Ann's post is bound to Bob's, then Ann sets a picture
        val row = list(annsFeed, R.id.recyclerView_newsFeed).findViewHolderForAdapterPosition(0) as NewsFeedAdapter.Holder
        // The row that showed Ann's post is rebound to Bob's. A change to Ann's picture must then
        // leave it on the placeholder.
        annsFeed.adapter.bindViewHolder(row, 1)
        db.child("Users/$ann/PublicRead").updateChildren(mapOf("ProfileImage" to "file:///ann.png"))
        idle()
        assertEquals(R.drawable.profile_placeholder, shadowOf(row.newsImage!!.drawable).createdFromResId)
        // After Ann blocks Bob, his post drops out of her open feed.
        db.child("Users/$ann/PublicWrite/Friends/$bob").updateChildren(mapOf("Blocked" to true))
        idle()
        assertEquals(listOf("ann news"), bodies(annsFeed))
    }
}
