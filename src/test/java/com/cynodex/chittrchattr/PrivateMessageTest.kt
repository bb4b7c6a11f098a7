/*
 * Tests private chats, mainly between Ann and Bob. They are signed in as properties, so Bob is the
 * user at the start of each test. chatWith passes an empty FriendDBName, so the screen is expected
 * to work out the shared chat key itself. friend() reads one user's entry for another under
 * PublicWrite/Friends, which holds the Blocked and Notification flags and the DirectMessages.
 * Tests switch users with signIn and read results back from the database.
 */
package com.cynodex.chittrchattr

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.cynodex.chittrchattr.Adapters.FriendListAdapter
import com.cynodex.chittrchattr.Host.chatWith
import com.cynodex.chittrchattr.Host.clickRow
import com.cynodex.chittrchattr.Host.db
import com.cynodex.chittrchattr.Host.idle
import com.cynodex.chittrchattr.Host.latestDialog
import com.cynodex.chittrchattr.Host.list
import com.cynodex.chittrchattr.Host.opened
import com.cynodex.chittrchattr.Host.read
import com.cynodex.chittrchattr.Host.send
import com.cynodex.chittrchattr.Host.signIn
import com.cynodex.chittrchattr.Host.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PrivateMessageTest {

    private val annId = UUID.randomUUID().toString()
    private val ann = signIn("Ann", annId)
    private val bobId = UUID.randomUUID().toString()
    private val bob = signIn("Bob", bobId)

    private fun friend(owner: String, friend: String) = read("Users/$owner/PublicWrite/Friends/$friend") as HashMap<*, *>

    private fun hint(chat: PrivateMessageActivity) = chat.findViewById<EditText>(R.id.newsFeedMessageInput).hint

    @Test
    fun messageReachesBothChatsAndNotifies() {
        // Ann blocks Bob before any message exists. Bob can still send: his message shows in his
        // chat and sets Notification on Ann's entry for him. Her Blocked flag survives, and his
        // entry for her is created with Blocked false.
        db.child("Users/$ann/PublicWrite/Friends/$bob").updateChildren(mapOf("Blocked" to true))
        val bobsChat = chatWith("Ann", ann)
        send(bobsChat, "hey Ann")
        assertEquals(listOf("hey Ann"), bobsChat.messageArray.map { it.messageBody })
        assertEquals(true, friend(ann, bob)["Notification"])
        assertEquals(true, friend(ann, bob)["Blocked"])
        assertEquals(false, friend(bob, ann)["Blocked"])
        send(bobsChat, " hey")
        assertEquals("No Spaces before or after text", hint(bobsChat))

        // Opening the chat as Ann lists Bob's message and clears her Notification flag.
        signIn("Ann", annId)
        val annsChat = chatWith("Bob", bob)
        assertEquals(listOf(bob), annsChat.messageArray.map { it.userID })
        assertEquals(false, friend(ann, bob)["Notification"])

        // Ann has blocked Bob, so her own send is refused with a hint. Her DirectMessages still
        // hold only Bob's message.
        send(annsChat, "go away")
        assertEquals("Unblock User to send message", hint(annsChat))
        assertEquals(1, (read("Users/$ann/PublicWrite/Friends/$bob/DirectMessages") as Map<*, *>).size)
    }

    @Test
    fun modalBlocksAndUnblocks() {
        val chat = chatWith("Ann", ann)
        send(chat, "hi")
        signIn("Ann", annId)
        val annsChat = chatWith("Bob", bob)
        // The only message is Bob's. The block button flips Blocked in the database and relabels
        // itself, and the dialog stays open.
        clickRow(annsChat, R.id.recyclerView_chatRoom, 0)
        val button = latestDialog().findViewById<Button>(R.id.sendMessageBtnModal)
        assertEquals("Block User", button.text.toString())
        button.performClick()
        idle()
        assertEquals(true, friend(ann, bob)["Blocked"])
        assertEquals("Unblock User", button.text.toString())
        button.performClick()
        idle()
        assertEquals(false, friend(ann, bob)["Blocked"])

        send(annsChat, "hello Bob")
        // Ann's new message is now row 0. On her own row the modal disables the button and shows
        // "This is You". Report still opens, with FriendName set to the user the row shows.
        clickRow(annsChat, R.id.recyclerView_chatRoom, 0)
        val own = latestDialog().findViewById<Button>(R.id.sendMessageBtnModal)
        assertEquals("This is You", own.text.toString())
        assertFalse(own.isEnabled)
        latestDialog().findViewById<Button>(R.id.reportModalBtn).performClick()
        assertEquals("Ann", opened(annsChat)!!.getStringExtra("FriendName"))
    }

    @Test
    fun chatListsWhatCameWhileItWasStopped() {
        val bobsChat = chatWith("Ann", ann)
        send(bobsChat, "hey Ann")
        // While stopped, the chat gets Ann's reply. After restart and resume, both messages must
        // be listed, newest first.
        Host.lifecycle(bobsChat).pause().stop()
        signIn("Ann", annId)
        send(chatWith("Bob", bob), "hi Bob")
        signIn("Bob", bobId)
        Host.lifecycle(bobsChat).restart().resume()
        idle()
        assertEquals(listOf("hi Bob", "hey Ann"), bobsChat.messageArray.map { it.messageBody })
    }

    private fun friendRows(): Pair<FriendListActivity, Map<String, View>> {
        val friends = start(FriendListActivity::class.java)
        val rows = list(friends, R.id.recyclerView_friendList)
        // Maps each row's displayed name to its view. list lays the list out first, so every row
        // exists.
        return friends to (0 until rows.adapter!!.itemCount).map { rows.findViewHolderForAdapterPosition(it)!!.itemView }
            .associateBy { it.findViewById<TextView>(R.id.friendRowNameDisplay).text.toString() }
    }

    @Test
    fun friendListShowsDotAndBlockedAndOpensChat() {
        send(chatWith("Ann", ann), "hi Ann")
        val carl = signIn("Carl")
        send(chatWith("Ann", ann), "hi from Carl")
        signIn("Ann", annId)
        // Ann blocks Carl, so only Carl's row should show the blocked label.
        db.child("Users/$ann/PublicWrite/Friends/$carl").updateChildren(mapOf("Blocked" to true))

        val (friends, rows) = friendRows()
        assertEquals(View.VISIBLE, rows["Bob"]!!.findViewById<View>(R.id.notificationDot).visibility)
        assertEquals(View.INVISIBLE, rows["Bob"]!!.findViewById<View>(R.id.blockedLabelDispaly).visibility)
        assertEquals(View.VISIBLE, rows["Carl"]!!.findViewById<View>(R.id.blockedLabelDispaly).visibility)
        // a recycled row: Carl's row is bound to Bob
        val row = list(friends, R.id.recyclerView_friendList).getChildViewHolder(rows["Carl"]!!) as FriendListAdapter.Holder
        // Carl's holder is rebound to Bob. A later change to Carl's profile must not turn the
        // blocked label back on, because Bob is not blocked.
        friends.adapter.bindViewHolder(row, friends.friendArray.indexOfFirst { it.friendID == bob })
        db.child("Users/$carl/PublicRead").updateChildren(mapOf("Description" to "new"))
        idle()
        assertEquals(View.INVISIBLE, row.blockedLabel!!.visibility)
        // Tapping Bob's row opens a private chat with FriendID set to Bob's uid.
        rows["Bob"]!!.performClick()
        val chat = opened(friends)!!
        assertEquals(PrivateMessageActivity::class.java.name, chat.component!!.className)
        assertEquals(bob, chat.getStringExtra("FriendID"))
    }

    @Test
    fun refusedFirstSendStillListsBothFriends() {
        // Even an empty first send, which is refused, lists each user in the other's friend list.
        send(chatWith("Ann", ann), "")
        assertEquals(setOf("Ann"), friendRows().second.keys)
        signIn("Ann", annId)
        assertEquals(setOf("Bob"), friendRows().second.keys)
    }
}
