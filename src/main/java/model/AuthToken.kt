/*
 * Holds one token string, which is empty until it is set.
 */
package model

class AuthToken {
    var token: String = ""
}
