/*
 * Holds the inbox message list as LiveData; each change assigns the value again, so observers are
 * notified.
 */
package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import model.Message

/**
 * The inbox messages shown; changes are made on the main thread.
 */
class InboxViewModel : ViewModel() {

    private val messages = MutableLiveData<List<Message>>()

    fun getMessages(): LiveData<List<Message>>? {
        return messages
    }

    fun setMessages(messages: List<Message>) {
        this.messages.value = messages
    }

    fun removeMessage(id: String) {
        // Filtering builds a new list, so an unknown id still notifies observers.
        messages.value = messages.value?.filter { it.id != id }
    }

    fun markAsRead(id: String) {
        val list = messages.value ?: return
        list.filter { it.id == id }.forEach { it.isRead = true }
        // The messages were changed in place, so the same list is set again to notify observers.
        messages.value = list
    }
}
