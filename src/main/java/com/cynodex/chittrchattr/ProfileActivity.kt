package com.cynodex.chittrchattr

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.annotation.RequiresApi
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.facebook.login.LoginManager
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.squareup.picasso.Picasso
import java.io.ByteArrayOutputStream

class ProfileActivity : AppCompatActivity() {

    val TAG = "ProfileActivity"

    // FirebaseAuth object
    private var firebaseAuth : FirebaseAuth? = null

    // firebase database
    private var database = FirebaseDatabase.getInstance()
    private var ref = database.getReferenceFromUrl("https://YOUR_FIREBASE_PROJECT.firebaseio.com/")

    // user information
    var currentUserID : String? = ""
    var userName : String? = ""

    // permission constant
    val READIMAGE : Int = 123
    /**
     * This must differ from READIMAGE, because the two codes separate the permission callback from
     * the picker result.
     */
    val PICK_IMAGE_CODE : Int = 456

    // UI variables
    lateinit var userNameDisplay : TextView
    lateinit var logoutBtn : Button
    lateinit var chatroomsBtn : ImageButton
    lateinit var newsBtn : ImageButton
    lateinit var friendsBtn : ImageButton
    lateinit var editDescriptionBtn : Button
    lateinit var descriptionDisplay : TextView
    lateinit var profileImageDisplay : ImageView
    lateinit var profileInfoBtn : ImageButton

    // the database listeners of this screen, by the user's node that each listens to
    val listeners = HashMap<String, ValueEventListener>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        // initialize FirebaseAuth instance
        firebaseAuth = FirebaseAuth.getInstance()

        // get the views
        userNameDisplay = findViewById(R.id.userName)
        logoutBtn = findViewById(R.id.logoutBtn)
        chatroomsBtn = findViewById(R.id.chatroomsBtn)
        newsBtn = findViewById(R.id.newsBtn)
        friendsBtn = findViewById(R.id.friendsBtn)
        editDescriptionBtn = findViewById(R.id.editDescriptionBtn)
        descriptionDisplay = findViewById(R.id.descriptionProfileDisplay)
        profileImageDisplay = findViewById(R.id.profileImageDisplay)
        profileInfoBtn = findViewById(R.id.profileInfoBtn)

        // get the current user and update the views
        val user: FirebaseUser? = firebaseAuth?.currentUser
        currentUserID = user?.uid
        // Every '.' in the display name is shown as ','. For example, "jo.smith" displays as
        // "jo,smith". A null name leaves the text empty.
        userName = user?.displayName?.replace(".", ",")
        userNameDisplay.text = userName

        // write current user info to public and private locations on firebase
        val postMapPublic = mapOf("Name" to user?.displayName)
        val postMapPrivate = mapOf("Email" to user?.email)
        // updateChildren merges only the listed keys, so other keys under Private and PublicRead
        // stay as they are, such as AcceptedTermsPrivacy, ProfileImage and Description. A null
        // value here removes that key.
        ref.child("Users").child(currentUserID).child("Private").updateChildren(postMapPrivate)
        ref.child("Users").child(currentUserID).child("PublicRead").updateChildren(postMapPublic)

        // click listener for logout button
        logoutBtn.setOnClickListener {
            // sign current user out of firebase and facebook
            FirebaseAuth.getInstance().signOut()
            LoginManager.getInstance().logOut()

            // send the user back to login activity, closing the signed-out profile
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }

        // click listener for chatrooms button
        chatroomsBtn.setOnClickListener {
            val intent = Intent(this, LocationListActivity::class.java)
            startActivity(intent)
        }

        // click listener for news button
        newsBtn.setOnClickListener {
            val intent = Intent(this, NewsFeedActivity::class.java)
            startActivity(intent)
        }

        // click listener for friends button
        friendsBtn.setOnClickListener {
            val intent = Intent(this, FriendListActivity::class.java)
            startActivity(intent)
        }

        // click listener for edit description button
        editDescriptionBtn.setOnClickListener {
            val intent = Intent(this, DescriptionActivity::class.java)
            startActivity(intent)
        }

        // click listener for profile image
        profileImageDisplay.setOnClickListener {
            checkPermission()
        }

        // click listener for profile info button
        profileInfoBtn.setOnClickListener {
            val intent = Intent(this, TermsPrivacyActivity::class.java)
            startActivity(intent)
        }

        // These listeners stay attached until the activity is destroyed, so the terms redirect and
        // both notification icons follow later database changes.
        checkForAcceptedTerms()
        retrieveImageFromFirebase()
        checkForFriendNotifications()
        checkForNewsNotification()
    }

    /**
     * onResume also runs right after onCreate, so the profile image is requested again on first
     * start as well as on each return to this screen; each request replaces the listener of the
     * one before.
     */
    override fun onResume() {
        super.onResume()

        // refresh the profile image
        retrieveImageFromFirebase()
    }

    override fun onDestroy() {
        super.onDestroy()
        for ((node, listener) in listeners) ref.child("Users").child(currentUserID).child(node).removeEventListener(listener)
    }

    // method for permission
    fun checkPermission() {
        // Below API 23, permissions are granted at install, so the picker opens directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), READIMAGE)
                return
            }
        }
        loadImage()
    }

    // request permission
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == READIMAGE) {
            // if permission granted, load image
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadImage()
            } else {
                Toast.makeText(this, "Cannot access your images", Toast.LENGTH_SHORT).show()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // load local images to be accessed
    fun loadImage() {
        var intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, PICK_IMAGE_CODE)
    }

    // upon result from local files
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, a null intent or another request code is ignored.
        if (requestCode == PICK_IMAGE_CODE && resultCode == Activity.RESULT_OK && data != null) {
            val selectedImage = data.data
            // The DATA column gives a file path, which is what BitmapFactory.decodeFile reads.
            val filePath = arrayOf(MediaStore.Images.Media.DATA)

            val cursor = contentResolver.query(selectedImage, filePath, null, null, null)
            cursor.moveToFirst()
            val colIndx = cursor.getColumnIndex(filePath[0])
            val picture = cursor.getString(colIndx)
            cursor.close()

            //load in the profile image from phone gallery
            val bitmap = BitmapFactory.decodeFile(picture)
            // A picture with no readable file path, as from a cloud source, gives no bitmap: it is
            // neither shown nor uploaded.
            if (bitmap == null) {
                Toast.makeText(this, "Failed to load image", Toast.LENGTH_SHORT).show()
                return
            }
            profileImageDisplay.setImageBitmap(bitmap)

            // The upload reads the bitmap back from profileImageDisplay, so it must run after
            // setImageBitmap above.
            saveImageInFirebase()
        }

    }

    // save image in firebase
    fun saveImageInFirebase() {

        // load in the referenced storage for chittrchattr firebase
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.getReferenceFromUrl("gs://YOUR_FIREBASE_PROJECT.appspot.com")
        // child of current user id
        val imageRef = storageRef.child(currentUserID.toString())

        // take the stored image from the profile image and enable cache
        profileImageDisplay.isDrawingCacheEnabled = true
        profileImageDisplay.buildDrawingCache()
        val bitmap = (profileImageDisplay.getDrawable() as BitmapDrawable).bitmap
        val baos = ByteArrayOutputStream()
        // Gallery images of any format are re-encoded as JPEG at quality 100 before upload.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val data = baos.toByteArray()
        val uploadTask = imageRef.putBytes(data)
        uploadTask.addOnFailureListener {
            //some notification, error has occured
            Toast.makeText(this,"Failed to upload image", Toast.LENGTH_SHORT).show()
        }.addOnSuccessListener(object : OnSuccessListener<UploadTask.TaskSnapshot> {
            override fun onSuccess(it: UploadTask.TaskSnapshot) {
                //some notification, successfully uploaded
                //now create a key value pair
                //which will hold a String, but we will keep picture's download url, as string
                val downloadUrl = it.downloadUrl
                //now add this to user's firebase database
                val postMap = mapOf("ProfileImage" to downloadUrl.toString())
                ref.child("Users").child(currentUserID).child("PublicRead").updateChildren(postMap)
            }
        })
    }

    // retrieve the image from firebase
    fun retrieveImageFromFirebase() {
        // go to the user's public info and grab the profile image and user description
        val publicRead = ref.child("Users").child(currentUserID).child("PublicRead")
        listeners["PublicRead"]?.let { publicRead.removeEventListener(it) }
        listeners["PublicRead"] = publicRead.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                try {
                    // get this user's profile image
                    val userInfo = dataSnapshot?.value as HashMap<String, Any>
                    val profImage = userInfo["ProfileImage"]
                    val descrip = userInfo["Description"]

                    if (descrip != null) {
                        descriptionDisplay.text = descrip.toString()
                    }

                    // ProfileImage holds the download URL written by saveImageInFirebase. Because
                    // this listener stays attached, a finished upload reloads the image here.
                    if(profImage != null) {
                        // load in the image using Picasso
                        Picasso.get()
                                .load(profImage.toString())
                                .into(profileImageDisplay)
                    }

                } catch (e: Exception) {

                }
            }

            override fun onCancelled(p0: DatabaseError?) {

            }
        })
    }

    fun checkForAcceptedTerms() {
        listeners["Private"] = ref.child("Users").child(currentUserID).child("Private").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                try {
                    // get the info from the private data access
                    val userPrivateVals = dataSnapshot?.value as HashMap<String, Any?>

                    // get the value of the accepted terms
                    val acceptedTermsVal = userPrivateVals["AcceptedTermsPrivacy"]

                    // if the user hasnt accepted the terms
                    if(acceptedTermsVal == null) {
                        // send user to the terms page
                        val intent = Intent(this@ProfileActivity, TermsPrivacyActivity::class.java)
                        startActivity(intent)
                    }

                } catch (e: Exception) {

                }
            }

            override fun onCancelled(p0: DatabaseError?) {

            }
        })
    }

    fun checkForNewsNotification() {
        // grab the user's news post info and check for notification
        listeners["PublicWrite/NewsPost"] = ref.child("Users").child(currentUserID).child("PublicWrite").child("NewsPost").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                try {
                    // get this user's news notification value
                    val newsNotificationVal = dataSnapshot?.value as HashMap<String, Any>
                    val newsUnReadVal = newsNotificationVal["NewsNotification"]

                    // An absent key leaves the icon as it is. Only Boolean true shows the notify
                    // icon, and any other stored value shows the plain one.
                    if (newsUnReadVal != null) {
                        if(newsUnReadVal == true) {
                            // turn on the notification button
                            newsBtn.setImageResource(R.drawable.news_notify_icon)
                        }
                        else {
                            // turn off the notification button
                            newsBtn.setImageResource(R.drawable.news_icon)
                        }
                    }
                } catch (e: Exception) {

                }
            }

            override fun onCancelled(p0: DatabaseError?) {

            }
        })
    }

    fun checkForFriendNotifications() {
        // grab each friend and check for notification
        listeners["PublicWrite/Friends"] = ref.child("Users").child(currentUserID).child("PublicWrite").child("Friends").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                try {
                    if (dataSnapshot != null) {
                        // flag set when an entry has notification value true
                        // and is not blocked
                        var notificationFound = false

                        // This stops at the first friend whose Notification is true and who is not
                        // Blocked. Each blocked or non-notifying entry seen before that resets the
                        // plain icon. For example, with A (Notification true, Blocked true) and
                        // then B (Notification true), A sets the plain icon and B turns on the
                        // notify icon. With no friends, the icon is left unchanged.
                        for (friend in dataSnapshot.children) {
                            // get this friend's values
                            val friendMap = friend.value as HashMap<String, Any>
                            val blockedVal = friendMap["Blocked"]

                            val notificationVal = friendMap["Notification"]
                            if (notificationVal == true) {
                                // if this friend isnt blocked, there is a notification
                                if (blockedVal == true) {
                                    friendsBtn.setImageResource(R.drawable.friends_icon)
                                } else {
                                    notificationFound = true
                                    break
                                }
                            }
                            else {
                                friendsBtn.setImageResource(R.drawable.friends_icon)
                            }
                        }

                        if(notificationFound) {
                            // turn on the notification button
                            friendsBtn.setImageResource(R.drawable.friends_notify_icon)
                        }
                    }
                } catch (e: Exception) {

                }
            }

            override fun onCancelled(p0: DatabaseError?) {

            }
        })
    }
}
