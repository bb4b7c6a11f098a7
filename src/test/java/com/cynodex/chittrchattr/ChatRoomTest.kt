/*
 * Robolectric tests of the place list, the location and news chat rooms, and the report screen.
 * Each test signs in a new Facebook account through the Host helpers. Host also starts screens,
 * lays lists out so that their rows exist, and presses dialog buttons. otherMessage writes
 * straight to the database, as another client would, so tests can tap rows that belong to someone
 * else. Database state is checked with Host.read after the main looper is idled.
 */
package com.cynodex.chittrchattr

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.cynodex.chittrchattr.Host.clickRow
import com.cynodex.chittrchattr.Host.db
import com.cynodex.chittrchattr.Host.idle
import com.cynodex.chittrchattr.Host.latestDialog
import com.cynodex.chittrchattr.Host.list
import com.cynodex.chittrchattr.Host.opened
import com.cynodex.chittrchattr.Host.otherUser
import com.cynodex.chittrchattr.Host.press
import com.cynodex.chittrchattr.Host.read
import com.cynodex.chittrchattr.Host.send
import com.cynodex.chittrchattr.Host.signIn
import com.cynodex.chittrchattr.Host.start
import com.cynodex.chittrchattr.Adapters.MessageAdapter
import com.google.android.gms.location.places.Place
import com.google.android.gms.location.places.Places
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ChatRoomTest {

    private val id = UUID.randomUUID()
    /**
     * This is the path expected for enterRoom's extras. Name and address are joined by " - ", with
     * '.' turned into ',', brackets dropped and '#' written as "num: ". For example, "#5 Main St."
     * becomes "num: 5 Main St,". The UUID gives each test instance a room of its own.
     */
    private val room = "Chatrooms/LocationRooms/Cafe east $id, - num: 5 Main St,"

    private fun enterRoom() = start(ChatRoomActivity::class.java, "LocationName" to "Cafe [east] $id.", "LocationAddress" to "#5 Main St.")

    /**
     * Returns null once the room node has no children; ownMessageIsDeletedFromItsRoom relies on
     * this.
     */
    private fun messages(path: String) = read(path) as HashMap<*, *>?

    /** Another user's message in the room, as their client writes it. */
    private fun otherMessage(name: String = "Ann"): String {
        val other = otherUser(name)
        // push gives a fresh key. Sender holds the other user's uid, which is what later rows and
        // modals resolve the profile from.
        db.child(room).push().updateChildren(mapOf("Sender" to other, "MessageBody" to "hi all", "ProfileName" to name, "Time" to "1/1/26, 9:00 AM"))
        return other
    }

    @Test
    fun grantedLocationListsTenPlacesAndTapOpensRoom() {
        signIn()
        // Twelve places are around, but the list is expected to show only the first ten.
        Places.putPlacesAround((1..12).map { Place("Place $it", "$it Main St") })
        val places = start(LocationListActivity::class.java)
        val request = shadowOf(places).lastRequestedPermission
        // There is no adapter until the permission result arrives, so the list is only filled
        // after a grant.
        assertNull(list(places, R.id.recyclerView_location).adapter)

        places.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(10, list(places, R.id.recyclerView_location).adapter!!.itemCount)
        // Position 2 is the third place, so the room opened should carry "Place 3" and "3 Main
        // St".
        clickRow(places, R.id.recyclerView_location, 2)
        val room = opened(places)!!
        assertEquals(ChatRoomActivity::class.java.name, room.component!!.className)
        assertEquals("Place 3", room.getStringExtra("LocationName"))
        assertEquals("3 Main St", room.getStringExtra("LocationAddress"))

        // With no places around, a second grant must leave the earlier ten rows in place rather
        // than clear the list.
        Places.putPlacesAround(null)
        places.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(10, list(places, R.id.recyclerView_location).adapter!!.itemCount)
    }

    @Test
    fun sendStoresAndListsNewestAtBottomAndRefusesSpaces() {
        val uid = signIn()
        val chat = enterRoom()
        send(chat, "hello")
        send(chat, "second")
        assertEquals(2, messages(room)!!.size)
        // messageArray is expected newest first, so index 0 is the latest message, "second", and
        // row 0 is the user's own.
        assertEquals(listOf("second", "hello"), chat.messageArray.map { it.messageBody })
        val own = list(chat, R.id.recyclerView_chatRoom).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(0xFF98E55D.toInt(), (own.findViewById<android.view.View>(R.id.messageLayout).background as ColorDrawable).color)
        assertEquals(uid, chat.messageArray[0].userID)

        // An empty input, a leading space and trailing spaces are each refused with the hint. The
        // stored count stays at 2.
        for (refused in listOf("", " hi", "hi     ")) {
            send(chat, refused)
            assertEquals("No Spaces before or after text", chat.findViewById<EditText>(R.id.newsFeedMessageInput).hint)
        }
        assertEquals(2, messages(room)!!.size)

        chat.findViewById<android.view.View>(R.id.chatRoomInfoBtn).performClick()
        assertTrue(latestDialog().findViewById<TextView>(R.id.modalInformation).text.startsWith("Say something in the chat"))

        // Once the screen is destroyed, its room listener must be gone: a message that arrives
        // afterwards does not reach messageArray.
        Host.lifecycle(chat).pause().stop().destroy()
        otherMessage()
        idle()
        assertEquals(2, chat.messageArray.size)
    }

    @Test
    fun otherUsersModalOpensPrivateChat() {
        val uid = signIn()
        val other = otherMessage()
        val chat = enterRoom()
        // The only message in the room is Ann's, so row 0 opens her profile modal.
        clickRow(chat, R.id.recyclerView_chatRoom, 0)
        val modal = latestDialog()
        assertEquals("Ann", modal.findViewById<TextView>(R.id.modalUserName).text.toString())
        assertEquals("Hi from Ann", modal.findViewById<TextView>(R.id.modalDescription).text.toString())
        modal.findViewById<Button>(R.id.sendMessageBtnModal).performClick()
        val private = opened(chat)!!
        assertEquals(PrivateMessageActivity::class.java.name, private.component!!.className)
        assertEquals(other, private.getStringExtra("FriendID"))
        // The private chat key is expected to be both uids sorted and joined by " - ". Either user
        // then derives the same key, whichever of them opens the chat.
        assertEquals(listOf(uid, other).sorted().joinToString(" - "), private.getStringExtra("FriendDBName"))
    }

    @Test
    fun rowsAndModalsActForTheUserTheyShow() {
        signIn()
        val ann = otherMessage()
        val cid = otherMessage("Cid")
        val chat = enterRoom()
        fun changeProfile(uid: String) {
            db.child("Users/$uid/PublicRead").updateChildren(mapOf("Description" to "new"))
            idle()
        }
        // Ann wrote first and Cid second, and the newest is first, so row 1 is Ann's message and
        // row 0 is Cid's.
        clickRow(chat, R.id.recyclerView_chatRoom, 1)
        latestDialog().dismiss()
        clickRow(chat, R.id.recyclerView_chatRoom, 0)
        // A change to Ann's profile while Cid's modal is open must not retarget it: Send still
        // opens a chat with Cid.
        changeProfile(ann)
        latestDialog().findViewById<Button>(R.id.sendMessageBtnModal).performClick()
        assertEquals(cid, opened(chat)!!.getStringExtra("FriendID"))

        // a recycled row: Cid's row is bound to Ann's message
        val row = list(chat, R.id.recyclerView_chatRoom).findViewHolderForAdapterPosition(0) as MessageAdapter.Holder
        // The holder that showed Cid is rebound to Ann's message. Its listener on Cid must be
        // dropped, so a later change to Cid's profile does not make the row open Cid.
        chat.adapter.bindViewHolder(row, 1)
        changeProfile(cid)
        row.itemView.performClick()
        idle()
        assertEquals("Ann", latestDialog().findViewById<TextView>(R.id.modalUserName).text.toString())
    }

    @Test
    fun ownMessageIsDeletedFromItsRoom() {
        signIn()
        // A news room is opened by the NewsTitle and newsChatRoomID extras. Its messages are
        // stored under NewsFeedRooms at "NewsRoomID - post1".
        val newsRoom = Intent().putExtra("NewsTitle", "Big news").putExtra("newsChatRoomID", "post1")
        val rooms = listOf(
            enterRoom() to room,
            start(newsRoom, ChatRoomActivity::class.java) to "Chatrooms/NewsFeedRooms/NewsRoomID - post1")
        for ((chat, path) in rooms) {
            send(chat, "oops")
            // The user's own message is row 0. Its modal offers deletion instead of a private
            // chat, and confirming removes it. The room then held only that message, so the room
            // node reads as null.
            clickRow(chat, R.id.recyclerView_chatRoom, 0)
            val button = latestDialog().findViewById<Button>(R.id.sendMessageBtnModal)
            assertEquals("DELETE YOUR MESSAGE", button.text.toString())
            button.performClick()
            press(DialogInterface.BUTTON_POSITIVE)
            assertNull(messages(path))
        }
    }

    @Test
    fun reportSendsEmailAfterYes() {
        val uid = signIn()
        val other = otherMessage()
        val chat = enterRoom()
        clickRow(chat, R.id.recyclerView_chatRoom, 0)
        latestDialog().findViewById<Button>(R.id.reportModalBtn).performClick()
        // The report screen is started from the intent that the report button opened.
        val report = start(opened(chat)!!, ReportUserActivity::class.java)

        val input = report.findViewById<EditText>(R.id.reportInput)
        val button = report.findViewById<Button>(R.id.reportUserButton)
        // The same blank and space rules as the chat input apply here, but they are reported by a
        // toast.
        for (bad in listOf("", " rude", "rude     ")) {
            input.setText(bad)
            button.performClick()
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Input field must not be blank"))
        }
        input.setText("rude words")
        button.performClick()
        // The report is sent only after Yes in the confirmation dialog, which then opens an email
        // chooser.
        press(DialogInterface.BUTTON_POSITIVE)
        val chooser = opened(report)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The email text must name the reporter's uid, the reported uid and name, the room key and
        // the reason.
        for (part in listOf(uid, other, "Ann", room.substringAfterLast("/"), "rude words")) {
            assertTrue(part, text.contains(part))
        }
    }
}
