/*
 * Mutable friend record; its text fields start empty but may hold null, and both flags start
 * false.
 */
package com.cynodex.chittrchattr.Model

class Friend {
    var friendName:String? = ""
    var friendID:String? = ""
    var friendDBName:String? = ""
    var friendIsBlocked:Boolean = false
    var friendNotification:Boolean = false
}
