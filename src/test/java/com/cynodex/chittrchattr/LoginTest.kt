/*
 * Tests the path from launch to profile. The launcher intent must name LoginActivity. An account
 * on the device logs in to a ProfileActivity that shows the name. With no account, the user gets
 * the cancel toast and no Firebase user. Logging out signs out, reopens login and finishes the
 * profile.
 */
package com.cynodex.chittrchattr

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.cynodex.chittrchattr.Host.idle
import com.cynodex.chittrchattr.Host.signIn
import com.cynodex.chittrchattr.Host.start
import com.facebook.login.LoginManager
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Test
    fun launcherLogsInAndProfileShowsName() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)

        LoginManager.putAccount(LoginManager.Account("fb-1", "jo.smith", "jo@mail.example"))
        val login = start(launch, LoginActivity::class.java)
        login.findViewById<Button>(R.id.facebookLoginBtn).performClick()
        idle()
        val next = shadowOf(login).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, next.component!!.className)
        val profile = start(next, ProfileActivity::class.java)
        // The account name "jo.smith" is expected to appear as "jo,smith", with the dot replaced
        // by a comma.
        assertEquals("jo,smith", profile.findViewById<TextView>(R.id.userName).text.toString())
    }

    @Test
    fun noAccountShowsToastAndNoUser() {
        // Signing out first means a user left over from an earlier sign-in cannot make currentUser
        // non-null.
        FirebaseAuth.getInstance().signOut()
        // With no account on the device, the Facebook login reports a cancel, so LoginActivity's
        // onCancel toast is expected.
        LoginManager.putAccount(null)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<Button>(R.id.facebookLoginBtn).performClick()
        idle()
        assertEquals("Facebook login cancelled", ShadowToast.getTextOfLatestToast())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun logOutOpensLoginAndSignsOut() {
        signIn()
        val profile = start(ProfileActivity::class.java)
        profile.findViewById<Button>(R.id.logoutBtn).performClick()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(LoginActivity::class.java.name, shadowOf(profile).nextStartedActivity.component!!.className)
        // Besides opening the login screen, the profile screen must finish itself.
        assertTrue(profile.isFinishing)
    }
}
