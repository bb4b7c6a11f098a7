/*
 * Mutable chat message record; every field, including the time, is text that starts empty but may
 * hold null.
 */
package com.cynodex.chittrchattr.Model

class Message {
    var messageBody:String? = ""
    var profileName:String? = ""
    var chatRoomName:String? = ""
    var userID:String? = ""
    var messageTime:String? = ""
    var messageKey:String? = ""
}
