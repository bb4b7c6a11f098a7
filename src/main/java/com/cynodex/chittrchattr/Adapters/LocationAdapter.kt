/*
 * Shows Place results as tappable rows of names, capped at the first ten; the click callback given
 * to the adapter is passed to each holder and called with that row's Place.
 */
package com.cynodex.chittrchattr.Adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.gms.location.places.Place
import com.cynodex.chittrchattr.R

class LocationAdapter(val context: Context, val locations: List<Place>, val itemClick: (Place) -> Unit) : RecyclerView.Adapter<LocationAdapter.CustomLocationViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomLocationViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.location_row, parent, false)
        return CustomLocationViewHolder(view, itemClick)
    }

    override fun onBindViewHolder(holder: CustomLocationViewHolder, position: Int) {
        holder.bindLocation(locations[position], context)
    }

    // At most 10 locations are shown
    override fun getItemCount(): Int {
        // With 3 places this gives 3 rows, with 25 it gives 10, so onBindViewHolder is only asked
        // for positions 0 to 9 and later places are never shown.
        var count = 0
        if (locations.size < 10) {
            count = locations.size
        }else {
            count = 10
        }

        return count
    }

    /**
     * The holder keeps the callback it was created with and calls it on each click.
     */
    inner class CustomLocationViewHolder(itemView: View, val itemClick: (Place) -> Unit) : RecyclerView.ViewHolder(itemView) {

        val locationName: TextView = itemView.findViewById(R.id.locationName)

        fun bindLocation(place: Place, context: Context) {
            locationName.text = place.name

            // Replaced on each bind so the callback receives the Place currently in this row.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    itemClick(place)
                }
            })

        }

    }
}
