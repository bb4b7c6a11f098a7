/*
 * Lists the places where the device most likely is, using the Places place-detection client, and
 * opens a chat room for the place the user taps. onCreate creates the client, then
 * getCurrentPlaceItems either loads place data straight away or asks for fine location permission.
 * A grant arrives in onRequestPermissionsResult, which loads the data then. Each completed lookup
 * copies the places out of the result buffer, releases the buffer and binds a new adapter whose
 * click starts ChatRoomActivity.
 */
package com.cynodex.chittrchattr

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.TextView

import com.google.android.gms.location.places.Place
import com.google.android.gms.location.places.PlaceDetectionClient
import com.google.android.gms.location.places.PlaceLikelihoodBufferResponse
import com.google.android.gms.location.places.Places
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.cynodex.chittrchattr.Adapters.LocationAdapter

class LocationListActivity : AppCompatActivity() {

    val TAG = "LocationListActivity"
    /**
     * Request code for the location permission, matched again in onRequestPermissionsResult.
     */
    private val LOC_REQ_CODE = 1

    /**
     * Assigned in onCreate before getCurrentPlaceItems runs, which the non-null assertion in
     * getCurrentPlaceData relies on.
     */
    protected var placeDetectionClient: PlaceDetectionClient? = null
    lateinit var infoBtn: ImageButton
    lateinit var myModal: Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_list)

        infoBtn = findViewById(R.id.locationInfoBtn)

        placeDetectionClient = Places.getPlaceDetectionClient(this, null)
        val mRecyclerView: RecyclerView = findViewById(R.id.recyclerView_location)
        mRecyclerView.layoutManager = LinearLayoutManager(this)

        this.getCurrentPlaceItems()

        infoBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                myModal = Dialog(this@LocationListActivity)
                myModal.requestWindowFeature(Window.FEATURE_NO_TITLE)
                myModal.setContentView(R.layout.information_modal)
                val textView = myModal.findViewById<TextView>(R.id.modalInformation)
                textView.text = "Click on your location to talk to other people there"
                myModal.show()
            }
        })
    }

    private fun getCurrentPlaceItems() {
        if (isLocationAccessPermitted()) {
            getCurrentPlaceData()
        } else {
            requestLocationAccessPermission()
        }
    }

    /**
     * The lint check is suppressed because each caller runs this only after the permission is
     * known to be granted.
     */
    @SuppressLint("MissingPermission")
    private fun getCurrentPlaceData() {
        // A null filter asks for every likely place, with no restriction on place type.
        val placeResponse = placeDetectionClient!!.getCurrentPlace(null)
        placeResponse.addOnCompleteListener(object : OnCompleteListener<PlaceLikelihoodBufferResponse> {
            override fun onComplete(task: Task<PlaceLikelihoodBufferResponse>) {
                val placeList = ArrayList<Place>()
                // task.result throws if the place lookup failed (no network, service unavailable),
                // so a failed lookup leaves the list as it is.
                if (!task.isSuccessful) return
                val likelyPlaces = task.result
                for (placeLikelihood in likelyPlaces) {
                    // freeze makes a copy that does not depend on the buffer, so the place stays
                    // usable after release below.
                    val currPlace = placeLikelihood?.place?.freeze()
                    placeList.add(currPlace!!)
                }
                // The likelihood buffer holds resources until it is released, so it is released
                // once all places have been copied.
                likelyPlaces.release()
                // The lambda is the item click handler. It passes the tapped place's name and
                // address as extras under "LocationName" and "LocationAddress".
                val adapter = LocationAdapter(this@LocationListActivity, placeList) { place : Place ->
                    val chatRoomIntent = Intent(this@LocationListActivity, ChatRoomActivity::class.java)
                    chatRoomIntent.putExtra("LocationName", place.name)
                    chatRoomIntent.putExtra("LocationAddress", place.address)
                    startActivity(chatRoomIntent)}
                // Each successful lookup replaces the adapter with one built from the new place
                // list.
                val mRecyclerView: RecyclerView = findViewById(R.id.recyclerView_location)
                mRecyclerView.adapter = adapter
            }
        })
    }

    private fun isLocationAccessPermitted(): Boolean {
        // Only fine location is checked, and that is the same permission requested below.
        val permissionState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
        return permissionState == PackageManager.PERMISSION_GRANTED
    }

    private fun requestLocationAccessPermission() {
        // The request is asynchronous, and its outcome is delivered to onRequestPermissionsResult
        // with this code.
        ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), LOC_REQ_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Place data is loaded only for this request code once the permission is granted. A
        // refusal leaves the list empty.
        if (requestCode == LOC_REQ_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            getCurrentPlaceData()
    }
}
