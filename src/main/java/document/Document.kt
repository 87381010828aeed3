/*
 * Holds document metadata as a Room entity that also fills contact-style list fields:
 * signatureDate appears as email, lastContacted as address, and an empty phone reads as "-". The
 * sid key, built from id and currentPage, names the cached files that deleteCachedFiles removes.
 * previewType, createdLabel and the avatar are derived on each read from the mime type, flags and
 * dates, and only the icon id is cached. Identity rests on id alone, and mergeFrom carries
 * local-only state into this instance.
 */
package document

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import app.contact.AvatarSource
import app.contact.ContactDetails
import app.docs.types.FileVariant
import app.docs.types.DocumentViewType
import app.docs.types.DocumentIcons
import app.util2.ByteFormat
import app.util2.MimeUtils
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Простейший класс, описывающий документ. В нем не хранится содержимое документа.
 *
 * @param  id - См. [id].
 */
@Entity
class Document(id: String = ""): ContactDetails, AvatarSource {
    /**
     * Icon resource cached by createAvatar; null means it has not been looked up yet. It is kept
     * out of the Room table.
     */
    @Ignore private var iconResId: Int? = null

    override val isExternal get() = isMuted || restricted

    override val isFavorite: Boolean
        get() = false

    val isPinned: Boolean
        get() = false

    val unreadCount: Int?
        get() = null

    override var isEnabled: Boolean = false


    override var isMuted: Boolean = false

    /**
     * Уникальный идентификатор документа.
     */
    @PrimaryKey override var id: String = id

    /**
     * Наименование документа.
     */
    override var name: String = ""

    override var isVerified: Boolean = false

    /**
     * Дата и время создания документа.
     */
    var created: Date? = null

    /**
     * Краткое описание документа.
     */
    var description: String = ""

    var summary: String = ""

    var folder: String = ""

    var currentPage: Int = 0

    override var isHidden: Boolean = false

    /**
     * Any image mime type, such as image/png, counts as a group.
     */
    override val isGroup get() = mimeType.startsWith("image/")

    override val iconRes: Int? get() = null

    override val isContact: Boolean get() = false


    /**
     * Признак зашифрованного документа.
     */
    var encrypted: Boolean = false

    /**
     * Размер документа в байтах.
     */
    var size: Long = 0L

    /**
     * Only reads are replaced: an empty stored value returns "-", while the backing field stays
     * empty.
     */
    override var phone: String = ""
        get() = if (field.isEmpty()) "-" else field

    /**
     * Формат содержимого документа.
     */
    var mimeType: String = ""

    var restricted: Boolean = false

    /**
     * Имеет ли документ защиту от изменения.
     */
    var readOnly: Boolean = false

    /**
     * Ссылка на миниатюру документа.
     */
    var thumbnailUrl: String = ""

    /**
     * Контрольная сумма для проверки целостности документа.
     */
    var checksum: String? = null

    /**
     * Количество страниц документа.
     */
    var pageCount: Int? = null

    var signatureDate: Date? = null

    /**
     * Идентификатор документа вместе с номером страницы.
     */
    override val sid: String
        get() = "${id}_${currentPage}"

    /**
     * Дата последнего изменения документа.
     */
    override var lastContacted: Date? = null

    var alias: String = ""

    override var isBlocked: Boolean = false

    @Ignore val fullDateFormat: SimpleDateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)

    @Ignore private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    /**
     * createdLabel and address compare dates using this pattern, so two dates with the same
     * dd.MM.yyyy text count as the same local day.
     */
    @Ignore private val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())

    /**
     * Признак доступности документа для взаимодействия.
     */
    @JvmField var enabled: Boolean = true

    var rating = 0.0

val previewType: DocumentViewType
    get() {
        // Muted takes precedence over mime type: a muted document is ENCRYPTED when encrypted and
        // NO_PREVIEW otherwise.
        if (isMuted) {
            if (encrypted)
                return DocumentViewType.ENCRYPTED
            else
                return DocumentViewType.NO_PREVIEW
        }
        // Mime type is checked before restricted, so a restricted, unmuted PDF still gets PDF;
        // only other types fall to NO_PREVIEW when restricted.
        return if (mimeType == "application/pdf") {
            DocumentViewType.PDF
        } else if (mimeType == "text/html") {
            DocumentViewType.HTML
        } else if (restricted) {
            DocumentViewType.NO_PREVIEW
        } else {
            DocumentViewType.PDF_ONLY_VIEW
        }
    }

/**
 * @see ByteFormat
 */
val formattedSize: String
get() = ByteFormat.formatSize(size, 2)

/**
 * Removes the default, preview and thumbnail files resolved for sid, so only the current page's
 * files are touched; the results of delete are not checked.
 */
fun deleteCachedFiles(context: Context) {
    val documentFile = FileVariant.DEFAULT.resolveFile(context, sid)
    val previewFile: File = FileVariant.PREVIEW.resolveFile(context, sid)
    val thumbFile: File = FileVariant.THUMB.resolveFile(context, sid)

    if (documentFile.exists()) {
        documentFile.delete()
    }
    if (previewFile.exists()) {
        previewFile.delete()
    }
    if (thumbFile.exists()) {
        thumbFile.delete()
    }

}

val createdLabel: String
    get() {
        val value = created
        return if (value != null) {
            var format: DateFormat = dateFormat
            // A date on the same calendar day as now shows only the time: created today at 09:15
            // gives "09:15", and any earlier day gives a dd.MM.yyyy date.
            if (format.format(value) == dateFormat.format(System.currentTimeMillis())) {
                format = timeFormat
            }
            format.format(value)
        } else {
            ""
        }

}

/**
 * The contact email slot carries the signature date as dd.MM.yyyy, or is empty when there is no
 * signature date.
 */
override val email: String
    get() {
        val value = signatureDate
        return if (value != null) {
            dateFormat.format(value)
        } else {
            ""
        }
    }

/**
 * Applies the same today-shows-time rule as createdLabel to lastContacted.
 */
override val address : String
    get() {
        val value = lastContacted
        return if (value != null) {
            var format: DateFormat = dateFormat
            if (format.format(value) == dateFormat.format(System.currentTimeMillis())) {
                format = timeFormat
            }
            format.format(value)
        } else {
            ""
        }

    }

override fun createAvatar(context: Context): Drawable {
// The icon is resolved once per instance, so later calls reuse it even if mimeType changes. The !!
// throws if the drawable cannot be loaded.
if (iconResId == null) {
    iconResId = MimeUtils.getMimeTypeIcon(mimeType)
}
return ContextCompat.getDrawable(context, iconResId ?: DocumentIcons.DEFAULT)!!
}

/**
 * Identity is the id only, so the same document at different currentPage values is equal even
 * though sid differs.
 */
override fun equals(other: Any?): Boolean {
if (other is Document) {
    return id == other.id
}
return false
}

override fun hashCode(): Int {
return id.hashCode()
}

override fun toString(): String = "Document(id=$id)"

/**
 * isHidden always comes from the local copy, while pageCount and thumbnailUrl are taken from it
 * only when missing here: a null pageCount becomes the local 12, but an existing 5 stays.
 */
fun mergeFrom(localDocument: Document) {
    this.isHidden = localDocument.isHidden
    if (pageCount == null) {
        pageCount = localDocument.pageCount
    }
    if (thumbnailUrl.isEmpty()) {
        thumbnailUrl = localDocument.thumbnailUrl
    }
}


companion object {
    private const val serialVersionUID = -7060210544600464482L
}
}
