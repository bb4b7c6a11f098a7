/*
 * Robolectric tests of the profile screens against the in-memory database. They check when the
 * terms screen opens, that a destroyed profile stops updating, what the profile writes and shows,
 * the description length limit, the friends icon and where the buttons lead. opened gives the
 * component class name from Host.opened for an activity, or null.
 */
package com.cynodex.chittrchattr

import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.view.inputmethod.EditorInfo
import com.cynodex.chittrchattr.Host.db
import com.cynodex.chittrchattr.Host.idle
import com.cynodex.chittrchattr.Host.read
import com.cynodex.chittrchattr.Host.signIn
import com.cynodex.chittrchattr.Host.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    private fun opened(activity: android.app.Activity) = Host.opened(activity)?.component?.className

    @Test
    fun termsAreAskedUntilAccepted() {
        val uid = signIn()
        val profile = start(ProfileActivity::class.java)
        // Nothing is stored under Private/AcceptedTermsPrivacy yet, so starting the profile sends
        // the user to the terms screen.
        assertEquals(TermsPrivacyActivity::class.java.name, opened(profile))

        val terms = start(TermsPrivacyActivity::class.java)
        terms.findViewById<Button>(R.id.acceptTermsBtn).performClick()
        idle()
        assertEquals(true, read("Users/$uid/Private/AcceptedTermsPrivacy"))
        assertTrue(terms.isFinishing)
        // Once the terms are accepted, a fresh profile opens nothing.
        assertNull(opened(start(ProfileActivity::class.java)))

        // The info button opens the terms again even after acceptance.
        profile.findViewById<ImageButton>(R.id.profileInfoBtn).performClick()
        assertEquals(TermsPrivacyActivity::class.java.name, opened(profile))
    }

    @Test
    fun destroyedProfileStopsFollowingTheUser() {
        val uid = signIn()
        val profile = start(ProfileActivity::class.java)
        // The write after destroy must not reach the view, and the description stays empty, so the
        // activity's listener was removed. In the database stub, callbacks already queued for a
        // removed listener are dropped as well.
        Host.lifecycle(profile).pause().resume().pause().stop().destroy()
        db.child("Users/$uid/PublicRead").updateChildren(mapOf("Description" to "later"))
        idle()
        assertEquals("", profile.findViewById<TextView>(R.id.descriptionProfileDisplay).text.toString())
    }

    @Test
    fun profileWritesUserAndShowsSavedDescription() {
        val uid = signIn("jo.smith")
        db.child("Users/$uid/PublicRead").updateChildren(mapOf("Description" to "I like chess"))
        val profile = start(ProfileActivity::class.java)
        // The dot of jo.smith is shown as a comma, while the stored Name keeps the dot.
        assertEquals("jo,smith", profile.findViewById<TextView>(R.id.userName).text.toString())
        assertEquals("I like chess", profile.findViewById<TextView>(R.id.descriptionProfileDisplay).text.toString())
        assertEquals("jo.smith", read("Users/$uid/PublicRead/Name"))
        assertEquals("jo@mail.example", read("Users/$uid/Private/Email"))
    }

    @Test
    fun descriptionSavesUnder145Characters() {
        val uid = signIn()
        db.child("Users/$uid/PublicRead").updateChildren(mapOf("Description" to "old text"))
        val edit = start(DescriptionActivity::class.java)
        val input = edit.findViewById<EditText>(R.id.descriptionInput)
        assertEquals("old text", input.text.toString())

        // 145 characters are refused and 144 accepted, so the length must be below 145. The
        // refused text leaves the stored value as it was and opens no screen.
        input.setText("x".repeat(145))
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        idle()
        assertEquals("Description must be less than 145 characters", ShadowToast.getTextOfLatestToast())
        assertEquals("old text", read("Users/$uid/PublicRead/Description"))
        assertNull(opened(edit))

        input.setText("y".repeat(144))
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        // No idle is needed here, because the database stub changes its tree inside the write call
        // itself.
        assertEquals("y".repeat(144), read("Users/$uid/PublicRead/Description"))
        assertEquals(ProfileActivity::class.java.name, opened(edit))
    }

    @Test
    fun friendsIconFollowsUnblockedNotifications() {
        val uid = signIn()
        val profile = start(ProfileActivity::class.java)
        val friends = profile.findViewById<ImageButton>(R.id.friendsBtn)
        fun icon(button: ImageButton) = shadowOf(button.drawable).createdFromResId
        val friendsRef = db.child("Users/$uid/PublicWrite/Friends")

        // Only a friend with Notification true and Blocked false brings the notify icon. Friend a
        // alone is blocked, so the icon stays plain; b is not blocked. Clearing b's Notification
        // merges into b and leaves Blocked false, which brings back the plain icon.
        friendsRef.updateChildren(mapOf("a" to mapOf("Notification" to true, "Blocked" to true)))
        idle()
        assertEquals(R.drawable.friends_icon, icon(friends))
        friendsRef.updateChildren(mapOf("b" to mapOf("Notification" to true, "Blocked" to false)))
        idle()
        assertEquals(R.drawable.friends_notify_icon, icon(friends))
        friendsRef.child("b").updateChildren(mapOf("Notification" to false))
        idle()
        assertEquals(R.drawable.friends_icon, icon(friends))
    }

    @Test
    fun buttonsOpenTheirScreens() {
        signIn()
        val profile = start(ProfileActivity::class.java)
        opened(profile)
        val screens = mapOf(
            R.id.chatroomsBtn to LocationListActivity::class.java,
            R.id.newsBtn to NewsFeedActivity::class.java,
            R.id.friendsBtn to FriendListActivity::class.java,
            R.id.editDescriptionBtn to DescriptionActivity::class.java)
        // Each click is checked on its own, in the map's order.
        for ((button, screen) in screens) {
            profile.findViewById<android.view.View>(button).performClick()
            assertEquals(screen.name, opened(profile))
        }
    }
}
