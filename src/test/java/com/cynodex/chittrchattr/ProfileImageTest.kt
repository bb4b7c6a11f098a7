/*
 * Robolectric tests of choosing a profile picture in ProfileActivity. Each test signs in, starts
 * the activity, then uses answer to click the picture and reply to the storage-permission request.
 * After a grant, pick takes the gallery intent the activity started and returns a content URI. The
 * Gallery provider, registered under the authority gallery.test, answers that URI. The tests then
 * check the stored ProfileImage value, the latest toast and the picture's drawable.
 */
package com.cynodex.chittrchattr

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import com.cynodex.chittrchattr.Host.idle
import com.cynodex.chittrchattr.Host.read
import com.cynodex.chittrchattr.Host.signIn
import com.cynodex.chittrchattr.Host.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileImageTest {

    /** The gallery's part: the picked image's row, with its file path; a cloud image has none. */
    class Gallery : ContentProvider() {
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(if (uri.lastPathSegment == "cloud") null else picked.path)) }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    companion object {
        /**
         * Made once when the class loads and shared by every test; createTempFile leaves it empty.
         */
        val picked: File = File.createTempFile("picked", ".jpg")
    }

    private fun pick(profile: ProfileActivity, image: String) {
        // Robolectric hands out each started-for-result intent once, so this takes the one started
        // after the grant; if none was started it is null and the next line fails.
        val pick = shadowOf(profile).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // Replies as the gallery would, with that intent's own request code and a URI whose last
        // segment picks the provider's row.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://gallery.test/images/$image")))
        idle()
    }

    private fun answer(profile: ProfileActivity, result: Int) {
        profile.findViewById<ImageView>(R.id.profileImageDisplay).performClick()
        val request = shadowOf(profile).lastRequestedPermission
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0])
        profile.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun pickedImageIsUploadedAndShown() {
        val uid = signIn()
        Robolectric.setupContentProvider(Gallery::class.java, "gallery.test")
        val profile = start(ProfileActivity::class.java)
        answer(profile, PackageManager.PERMISSION_GRANTED)
        pick(profile, "1")
        val url = read("Users/$uid/PublicRead/ProfileImage") as String
        assertTrue(File(Uri.parse(url).path!!).length() > 0)
        val image = profile.findViewById<ImageView>(R.id.profileImageDisplay)
        Host.waitFor { image.drawable?.javaClass?.simpleName == "PicassoDrawable" }
    }

    @Test
    fun pictureWithoutReadablePathIsNotUploaded() {
        val uid = signIn()
        Robolectric.setupContentProvider(Gallery::class.java, "gallery.test")
        // With invalid data refused, Robolectric's BitmapFactory gives null for what it cannot
        // decode, so the picture without a readable path yields no bitmap and the failure toast.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val profile = start(ProfileActivity::class.java)
        answer(profile, PackageManager.PERMISSION_GRANTED)
        pick(profile, "cloud")
        assertEquals("Failed to load image", ShadowToast.getTextOfLatestToast())
        assertNull(read("Users/$uid/PublicRead/ProfileImage"))
    }

    @Test
    fun refusedPermissionShowsToast() {
        signIn()
        val profile = start(ProfileActivity::class.java)
        // The denial comes before any picking, so no gallery provider is registered here.
        answer(profile, PackageManager.PERMISSION_DENIED)
        assertEquals("Cannot access your images", ShadowToast.getTextOfLatestToast())
    }
}
