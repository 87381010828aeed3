package de.galdaren.ixdaren.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import app.contact.AvatarSource
import app.util2.getMimeTypeIcon
import document.Document

/**
 * Shows a contact's or document's avatar, or a document's mime type icon.
 */
class IxdarenImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ImageView(context, attrs) {

    /**
     * An icon resource of the source wins over its generated avatar.
     */
    fun loadThumbnail(source: AvatarSource) {
        val iconRes = source.iconRes
        if (iconRes != null) {
            setImageResource(iconRes)
        } else {
            setImageDrawable(source.createAvatar(context))
        }
    }

    fun setDocument(document: Document) {
        setImageResource(document.mimeType.getMimeTypeIcon())
    }
}
