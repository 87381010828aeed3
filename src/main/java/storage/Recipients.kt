package storage

import app.contact.Recipient

/**
 * Copies a list of folders or contacts into a list of their Recipient view.
 */
fun List<Recipient>.toContactRecipients(): List<Recipient> {
  return ArrayList(this)
}
