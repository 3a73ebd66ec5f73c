/*
 * Holds the current session's token and user id, both null until set.
 */
package session

class SessionStore {
    var token: String? = null
    var userId: String? = null
}
