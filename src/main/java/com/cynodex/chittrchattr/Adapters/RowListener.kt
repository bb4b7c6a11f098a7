package com.cynodex.chittrchattr.Adapters

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

/**
 * The one database listener of a list row, with its node: listening again, for the item the row
 * is bound to now, removes the listener of the item it showed before, and so does stop.
 */
class RowListener {

    private var current: Pair<DatabaseReference, ValueEventListener>? = null

    fun listen(node: DatabaseReference, listener: ValueEventListener) {
        stop()
        current = node to node.addValueEventListener(listener)
    }

    fun stop() {
        current?.let { it.first.removeEventListener(it.second) }
        current = null
    }
}
