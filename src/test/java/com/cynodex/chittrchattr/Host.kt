package com.cynodex.chittrchattr

import android.app.Activity
import android.content.Intent
import android.app.Dialog
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import com.facebook.login.LoginManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.FirebaseDatabase
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.UUID

/** The host's part that Android and the other clients play: accounts, Picasso's provider, the looper. */
object Host {
    val db: DatabaseReference get() = FirebaseDatabase.getInstance().reference

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Reads a value as another client would. */
    fun read(path: String): Any? {
        var value: Any? = null
        db.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return value
    }

    /** Puts a new Facebook account on the device and logs in through LoginActivity; gives the uid. */
    fun signIn(name: String = "Jo Smith", facebookId: String = UUID.randomUUID().toString()): String {
        LoginManager.putAccount(LoginManager.Account(facebookId, name, "jo@mail.example"))
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<Button>(R.id.facebookLoginBtn).performClick()
        idle()
        start(shadowOf(login).nextStartedActivity, ProfileActivity::class.java)
        while (opened(login) != null) continue
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    /** A user that another client made, with a profile: the uid. */
    fun otherUser(name: String): String {
        val uid = UUID.randomUUID().toString()
        db.child("Users/$uid/PublicRead").updateChildren(mapOf("Name" to name, "Description" to "Hi from $name"))
        return uid
    }

    fun <T : Activity> start(type: Class<T>, vararg extras: Pair<String, String?>): T =
        start(Intent().apply { extras.forEach { putExtra(it.first, it.second) } }, type)

    /** Starts a screen as Android would, with Picasso's provider made at the app's start. */
    fun <T : Activity> start(intent: Intent, type: Class<T>): T {
        picasso()
        val controller = Robolectric.buildActivity(type, intent.setClassName("com.cynodex.chittrchattr", type.name)).setup()
        controllers[controller.get()] = controller
        idle()
        return controller.get()
    }
    private val controllers = HashMap<Activity, ActivityController<*>>()

    /** Drives a started screen's lifecycle on, as leaving and returning to it does. */
    fun lifecycle(activity: Activity): ActivityController<*> = controllers[activity]!!

    fun chatWith(name: String, uid: String) =
        start(PrivateMessageActivity::class.java, "FriendName" to name, "FriendID" to uid, "FriendDBName" to "")

    fun send(activity: Activity, text: String) {
        activity.findViewById<EditText>(R.id.newsFeedMessageInput).apply { setText(text); onEditorAction(EditorInfo.IME_ACTION_SEND) }
        idle()
    }

    /** The list, laid out so that its rows exist. */
    fun list(activity: Activity, id: Int): RecyclerView = activity.findViewById<RecyclerView>(id).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
    }

    fun clickRow(activity: Activity, id: Int, position: Int) {
        list(activity, id).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    fun opened(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Presses a button of the latest AlertDialog; its handler runs on the looper. */
    fun press(button: Int) {
        (latestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    fun picasso() {
        if (!providerMade) Robolectric.setupContentProvider(PicassoProvider::class.java)
        providerMade = true
    }
    private var providerMade = false

    /** Picasso delivers through delayed messages from its own threads. */
    fun waitFor(done: () -> Boolean) {
        repeat(250) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
