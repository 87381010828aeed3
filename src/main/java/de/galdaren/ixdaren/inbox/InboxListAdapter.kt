/*
 * Keeps the inbox messages and a set of selected message ids, and builds each row in code as a
 * checkbox beside subject and text. Selection is kept by id, so it survives a new message list for
 * every message still present. selectAll, toggle and setSelectionEnabled all end in
 * selectionChanged, which redraws every row and reports the count. The checkbox shows only while
 * selection is enabled.
 */
package de.galdaren.ixdaren.inbox

import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import model.Message
import navigation.Navigator

/**
 * The inbox rows: subject (bold while unread) and text. In selection mode a tap toggles the row's
 * selection, and every change reports the selected count to the Navigator.
 */
class InboxListAdapter : RecyclerView.Adapter<InboxListAdapter.MessageViewHolder>() {

    private var messages: List<Message> = ArrayList()
    /**
     * Keeps ids in the order they were selected; selecting an id twice keeps one entry.
     */
    private val selected = LinkedHashSet<String>()
    private var selectionEnabled = false

    fun setMessages(messages: List<Message>) {
        this.messages = ArrayList(messages)
        // Messages that are gone are no longer selected.
        selected.retainAll(this.messages.map { it.id })
        notifyDataSetChanged()
    }

    fun selectedCount(): Int = selected.size

    /**
     * Returns a copy, so the caller can keep iterating while the selection changes.
     */
    fun selectedIds(): Iterable<String> = ArrayList(selected)

    /**
     * Adds to the current selection without enabling selection mode, so the checkboxes stay hidden
     * until setSelectionEnabled(true).
     */
    fun selectAll() {
        messages.forEach { selected.add(it.id) }
        selectionChanged()
    }

    /**
     * Turning selection off clears it.
     */
    fun setSelectionEnabled(enabled: Boolean) {
        selectionEnabled = enabled
        selected.clear()
        selectionChanged()
    }

    private fun toggle(message: Message) {
        // remove returns false when the id was not selected, and then the id is added, so each tap
        // flips the row.
        if (!selected.remove(message.id)) {
            selected.add(message.id)
        }
        selectionChanged()
    }

    private fun selectionChanged() {
        notifyDataSetChanged()
        Navigator.notifySelectionChanged(selected.size)
    }

    override fun getItemCount(): Int = messages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val context = parent.context
        // This is 16 dp in pixels. At density 2.0 it gives 32 px on the left and right and 16 px
        // at the top and bottom.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val row = LinearLayout(context)
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        row.setPadding(padding, padding / 2, padding, padding / 2)
        val checkBox = CheckBox(context)
        // The row handles the taps.
        checkBox.isClickable = false
        val texts = LinearLayout(context)
        texts.orientation = LinearLayout.VERTICAL
        val subject = TextView(context)
        val text = TextView(context)
        texts.addView(subject)
        texts.addView(text)
        row.addView(checkBox)
        row.addView(texts)
        return MessageViewHolder(row, checkBox, subject, text)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val message = messages[position]
        holder.subject.text = message.subject
        holder.subject.setTypeface(null, if (message.isRead) Typeface.NORMAL else Typeface.BOLD)
        holder.text.text = message.text
        holder.checkBox.visibility = if (selectionEnabled) CheckBox.VISIBLE else CheckBox.GONE
        holder.checkBox.isChecked = selected.contains(message.id)
        holder.itemView.setOnClickListener {
            if (selectionEnabled) {
                toggle(message)
            }
        }
    }

    class MessageViewHolder(row: LinearLayout, val checkBox: CheckBox, val subject: TextView, val text: TextView) :
            RecyclerView.ViewHolder(row)
}
