package com.cynodex.chittrchattr

import android.widget.Button
import android.widget.TextView
import com.facebook.login.LoginManager
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric (see README): mvn -q test -Dtest=StartApp -Daccount="Jo Smith".
 * It plays the host's part only, then uses the app as a person would.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun run() {
        // what Android and the device would do: Picasso's provider and a Facebook account
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val name = System.getProperty("account", "Jo Smith")
        LoginManager.putAccount(LoginManager.Account(name, name, name.replace(" ", ".").lowercase() + "@mail.example"))

        val app = RuntimeEnvironment.getApplication()
        val login = Host.start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, LoginActivity::class.java)
        login.findViewById<Button>(R.id.facebookLoginBtn).performClick()
        Host.idle()
        val profile = Host.start(shadowOf(login).nextStartedActivity, ProfileActivity::class.java)
        println("${profile.javaClass.simpleName} shows: " + profile.findViewById<TextView>(R.id.userName).text)
        println("then opens: " + shadowOf(profile).nextStartedActivity?.component?.shortClassName)
    }
}
