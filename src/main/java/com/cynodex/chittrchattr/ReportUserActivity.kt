/*
 * Lets the signed-in user write an abuse report about another user and send it by email. onCreate
 * reads the friend's name, ID and the location name from the launching intent and the user's uid
 * from FirebaseAuth. The button first checks the text, then asks for confirmation in a dialog, and
 * only on "Yes" builds an ACTION_SEND email from those values and opens a chooser of mail apps.
 */
package com.cynodex.chittrchattr

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.google.firebase.auth.FirebaseAuth

class ReportUserActivity : AppCompatActivity() {

    lateinit var reportBtn: Button
    lateinit var reportInput: EditText
    lateinit var friendName: String
    lateinit var friendID: String
    lateinit var locationName: String
    private var firebaseAuth: FirebaseAuth? = null
    lateinit var currentUser: String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_user)

        firebaseAuth = FirebaseAuth.getInstance()
        // A signed-in user is required here: with no current user the value is null and the cast
        // to String throws.
        currentUser = firebaseAuth?.currentUser?.uid as String

        reportBtn = findViewById(R.id.reportUserButton)
        reportInput = findViewById(R.id.reportInput)
        // Together with the unlimited line count, this makes long reports wrap onto new lines
        // instead of scrolling sideways.
        reportInput.setHorizontallyScrolling(false)
        reportInput.maxLines = Integer.MAX_VALUE

        // These three extras supplied by the launching screen are kept only to fill the email
        // subject and body later.
        friendName = intent.getStringExtra("FriendName")
        friendID = intent.getStringExtra("FriendID")
        locationName = intent.getStringExtra("LocationName")

        Log.d("REPORT", "\nChatRoom: $locationName\nFriendID: $friendID\nFriend Name: $friendName")

        reportBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Worked cases: an empty box, " hi" and "hi" followed by five spaces are rejected
                // with a toast, while "hi  " with two trailing spaces passes.
                if ( reportInput.getText().startsWith(" ", true) || reportInput.getText().endsWith("     ", true) || reportInput.getText().length == 0) {
                    Toast.makeText(this@ReportUserActivity, "Input field must not be blank, and there must not be uneccessary spaces at the end or beginning of your input.", Toast.LENGTH_LONG).show()
                }else {
                    val builder = AlertDialog.Builder(this@ReportUserActivity)
                    builder.setMessage("Are you sure you want to report this user?")
                    // Nothing runs for Cancel, so the dialog just closes and the typed report
                    // stays in the box.
                    builder.setNeutralButton("Cancel", object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                        }
                    })
                    builder.setPositiveButton("Yes", object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface?, which: Int) {

                            Log.d("REPORT", "OPENING MAIL CLIENT")
                            val i = Intent(Intent.ACTION_SEND)
                            i.setData(Uri.parse("mailto:"))
                            i.setType("text/plain")
                            i.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@reports.example"))
                            i.putExtra(Intent.EXTRA_SUBJECT, "ChittrChattr Abuse - $currentUser")
                            // Body lists the reporter's uid, the reported user's ID and name, the
                            // location, then the typed text as it stands when "Yes" is pressed.
                            i.putExtra(Intent.EXTRA_TEXT, "Abuse Claim from User - $currentUser\n\nAbusing User ID:\n$friendID\n\nAbusing User Name:\n$friendName\n\nAbuse Location:\n$locationName\n\nReported Abuse Description:\n${reportInput.text}")

                            try {
                                // The chooser makes the user pick a mail app each time rather than
                                // using a saved default.
                                startActivity(Intent.createChooser(i, "Choose your email client"))
                            } catch (ex: Error) {
                                // If launching throws an Error, a toast asks the user to send the
                                // report by hand instead.
                                Toast.makeText(this@ReportUserActivity, "Your device could not send email - Please send a detailed report of your abuse claim to\nsupport@reports.example", Toast.LENGTH_LONG).show()
                            }
                        }
                    })

                    // The dialog is built and shown only after the text has passed the check
                    // above.
                    val dialog: AlertDialog = builder.create()
                    dialog.show()
                }           }
        })
    }
}
