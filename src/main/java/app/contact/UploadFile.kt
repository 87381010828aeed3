/*
 * Copies a content URI's data into a temporary cache file when constructed, then answers questions
 * about that copy: its size, MD5 hash and file name. The constructor reads the name, MIME type and
 * size from the provider's metadata row and splits the name at its first dot into a base name and
 * an extension. Later calls read only the temporary copy, so delete should come last.
 */
package app.contact

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import app.util2.ByteFormat
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

class UploadFile @Throws(FileNotFoundException::class) constructor(contentResolver: ContentResolver, uri: Uri, context: Context) {
	/**
	 * Created before the init block runs, since Kotlin runs initializers in declaration order.
	 */
	private val file = File.createTempFile("upload", null, context.cacheDir)
	var mimeType = ""
		private set
	private var declaredSize: Long = 0
	private var extension = ""
	var fileName = ""
	var isUploaded = false
	private var size = -1L

	@Throws(FileNotFoundException::class)
	fun openStream(): InputStream {
		return FileInputStream(file)
	}

	/**
	 * Measured once and cached; if reading fails the value stays -1 and the next call tries again.
	 */
	fun size(): Long {
		if (size == -1L) {
			try {
				val stream = openStream()
				size = stream.available().toLong()
				stream.close()
			} catch (e: IOException) {
				e.printStackTrace()
			}
		}
		return size
	}

	/**
	 * Formats the size the provider reported, not the measured size of the copy.
	 */
	fun sizeFormatted(): String {
		return ByteFormat.formatSize(declaredSize, 2)
	}

	fun md5(): String? {
		if (_md5 == null) {
			_md5 = computeMd5()
		}
		return _md5
	}

	private var _md5: String? = null
	/**
	 * Streams the copy in 1024-byte chunks and writes each digest byte as two hex digits, giving
	 * "md5:" plus 32 hex characters; returns null if MD5 is unavailable, which leaves md5
	 * uncached.
	 */
	private fun computeMd5(): String? {
		val stream = openStream()
		val buffer = ByteArray(1024)
		val messageDigest: MessageDigest = try {
			MessageDigest.getInstance("MD5")
		} catch (e: NoSuchAlgorithmException) {
			return null
		}
		while (true) {
			val bytesRead = stream.read(buffer)
			if (bytesRead > 0) {
				messageDigest.update(buffer, 0, bytesRead)
			}
			if (bytesRead == -1) {
				break
			}
		}
		stream.close()
		val digest = messageDigest.digest()
		val sb = StringBuilder()
		for (b in digest) sb.append(String.format("%02x", b))
		var hashStr = sb.toString()
		if (!hashStr.startsWith("md5:")) {
			hashStr = String.format("md5:%s", hashStr)
		}
		return hashStr
	}

	/**
	 * With fileName "report", no extension and MIME type image/png, this returns "report.png"; an
	 * extension already at the end is not added twice.
	 */
	fun getFileNameWithExtension(): String {
		var fileName = fileName
		if (resolveExtension().isNotEmpty() && !fileName.endsWith(".${resolveExtension()}")) {
			fileName = "$fileName.${resolveExtension()}"
		}
		return fileName
	}

	private fun resolveExtension(): String {
		if (extension.isEmpty() && mimeType.isNotEmpty()) {
			val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
			return ext ?: ""
		}
		return extension
	}

	fun delete() {
		file.delete()
	}

	init {
		// A missing or empty cursor, an unreadable stream or a SecurityException all end as
		// FileNotFoundException.
		val cursor = contentResolver.query(uri, null, null, null, null, null)
		if (cursor != null) {
			cursor.use {
				if (it.moveToFirst()) {
					try {
						FileOutputStream(file).use { out -> out.write(
							contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw FileNotFoundException()) }
					}
					catch(se: java.lang.SecurityException) {
						throw FileNotFoundException()
					}
					mimeType = contentResolver.getType(uri) ?: ""
					// Without a display name, uses the first two UUID groups plus an extension
					// from the MIME type.
					fileName =
						it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)) ?: UUID.randomUUID().toString().split("-").let { parts ->
							String.format(
								"%s%s.%s", parts[0], parts[1],
								MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType))
						}
					declaredSize = it.getLong(it.getColumnIndex(OpenableColumns.SIZE))
				} else {
					throw FileNotFoundException()
				}
			}
		} else {
			throw FileNotFoundException()
		}
		// Splits at the first dot, so "report.final.pdf" gives fileName "report" and extension
		// "final.pdf".
		if (fileName.contains(".")) {
			extension = fileName.substring(fileName.indexOf(".") + 1)
			fileName = fileName.substring(0, fileName.indexOf("."))
		}
	}
}
