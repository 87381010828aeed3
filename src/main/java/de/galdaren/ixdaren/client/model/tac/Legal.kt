/*
 * Holds one legal text, empty until set.
 */
package de.galdaren.ixdaren.client.model.tac

class Legal {
    var text: String = ""
}
