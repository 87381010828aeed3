/*
 * A message with an id, optional subject, text and date, and a read flag.
 */
package model

class Message {
    var id: String = ""
    var subject: String? = null
    var text: String? = null
    var date: String? = null
    var isRead: Boolean = false
}
