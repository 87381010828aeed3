/*
 * Profile with a user id and alias, plus an optional name and email.
 */
package model

class Profile {
    var userId: String = ""
    var alias: String = ""
    var name: String? = null
    var email: String? = null
}
