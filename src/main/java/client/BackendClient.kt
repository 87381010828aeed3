/*
 * Exposes the backend services to the app as RxJava Singles and Completables. Most calls go
 * through unwrap, which runs the response through checkCode and then yields its data. checkCode
 * also opens the terms screen when the code maps to TERMS_NOT_ACCEPTED. Downloads and uploads go
 * through the EncryptedDocumentManager, with downloads subscribed on the io scheduler. The three
 * online checks all come down to LogoutHelper.isOnline.
 */
package client

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import app.docs.types.ApiError
import app.folder.DocumentSummary
import de.galdaren.ixdaren.client.exceptions.IxdarenException
import de.galdaren.ixdaren.client.model.tac.Legal
import de.galdaren.ixdaren.network.service.DocumentAppService
import de.galdaren.ixdaren.network.service.IxdarenService
import de.galdaren.ixdaren.tac.TACActivity
import de.ixdaren.document.EncryptedDocumentManager
import document.Document
import document.DocumentType
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import listeners.ProgressListener
import listeners.UploadListener
import model.ApiResponse
import model.AuthToken
import model.DocumentDetails
import model.Message
import model.Profile
import okhttp3.MultipartBody
import session.LogoutHelper
import java.io.File
import java.util.UUID

/**
 * The app's calls against the backend. Answers with a code other than 0 end in an
 * IxdarenException.
 */
class BackendClient(
        private val context: Context,
        private val service: IxdarenService,
        private val appService: DocumentAppService,
        private val documentManager: EncryptedDocumentManager
) {

    fun getService(): IxdarenService = service

    fun getAppService(): DocumentAppService = appService

    /**
     * A null activity counts as offline without asking LogoutHelper.
     */
    fun isOnline(activity: Activity?): Boolean = activity != null && LogoutHelper.isOnline(activity)

    /**
     * isNetworkAvailable and isActionAllowed give exactly the same answer as isOnline.
     */
    fun isNetworkAvailable(activity: Activity?): Boolean = isOnline(activity)

    fun isActionAllowed(activity: Activity?): Boolean = isOnline(activity)

    fun login(username: String, password: String): Single<AuthToken> = unwrap(service.login(username, password))

    fun getProfile(): Single<Profile> = unwrap(service.getUserProfile())

    fun getDocumentTypes(): Single<List<DocumentType>> = unwrap(service.getDocumentTypes())

    fun fetchDocument(id: String): Single<DocumentDetails> = unwrap(service.getDocumentDetails(id, ""))

    fun searchDocuments(query: String): Single<List<Document>> = unwrap(service.searchDocument(query, true, false, ""))

    /**
     * The folder-list answer is unwrapped, and only its folders list is passed on.
     */
    fun listFolders(folderId: String): Single<List<app.folder.Document>> = unwrap(service.getFolderList(folderId, "")).map { it.folders }

    /**
     * The folders the contact shares at its top: those below the empty Guid.
     */
    fun listContactFolders(contactId: String): Single<List<DocumentSummary>> =
            unwrap(service.getFolderFromContact(contactId, UUID(0, 0).toString(), 1, true, ""))

    /**
     * subscribeOn(io) makes the download's subscription, and so its work, start on the io
     * scheduler rather than the subscribing thread.
     */
    fun download(activity: FragmentActivity, document: Document, target: File, listener: ProgressListener?): Completable =
            documentManager.downloadDocument(activity, document, target, listener).subscribeOn(Schedulers.io())

    /**
     * Uses the client's own context instead of an activity.
     */
    fun downloadFile(document: Document, target: File, listener: ProgressListener?): Completable =
            documentManager.downloadPdf(context, document, target, listener).subscribeOn(Schedulers.io())

    /**
     * Only the code is checked; the whole response, not its data, is passed on.
     */
    fun upload(body: MultipartBody, contentHash: String?, listener: UploadListener): Single<ApiResponse<*>> =
            checkCode(documentManager.upload(body, contentHash, listener))

    /**
     * data is cast to Number and converted, so a numeric value of 3 or 3.0 gives 3.
     */
    fun unreadMessageCount(): Single<Int?> = checkCode(service.getUnreadMessageCount()).map { (it.data as Number).toInt() }

    fun fetchMessages(): Single<List<Message>> = unwrap(service.getInboxMessages())

    /**
     * On success the Single yields the id it was given, not anything read from the response.
     */
    fun deleteMessage(id: String): Single<String> = checkCode(service.deleteMessage(id)).map { id }

    /**
     * Like deleteMessage, this yields the given id once the code checks out.
     */
    fun markMessageAsRead(id: String): Single<String> = checkCode(service.markAsRead(id)).map { id }

    fun isBusinessAccount(): Single<Boolean> = unwrap(service.getTenantDetails()).map { it.isBusinessAccount() }

    fun getTermsAndConditions(isBusiness: Boolean): Single<Legal> =
            unwrap(if (isBusiness) service.getBusinessTermsAndConditions() else service.getTermsAndConditions())

    /**
     * ignoreElement drops the response, so the Completable reports only completion or the error
     * raised by checkCode.
     */
    fun acceptTermsAndConditions(): Completable = checkCode(service.acceptTermsAndConditions()).ignoreElement()

    /**
     * data!! throws on a code-0 answer without data, and the Single delivers that throw as an
     * error.
     */
    private fun <T> unwrap(call: Single<ApiResponse<T>>): Single<T> = checkCode(call).map { it.data!! }

    /**
     * Passes on answers with code 0. When the terms are not accepted yet, the terms screen opens.
     */
    private fun <R : ApiResponse<*>> checkCode(call: Single<R>): Single<R> = call.map { response ->
        if (response.code != 0) {
            // fromCode matches code or httpStatus and returns the first match. For -1, NONE comes
            // first, so only code 1005 opens the terms screen.
            if (ApiError.fromCode(response.code) == ApiError.TERMS_NOT_ACCEPTED) {
                showTermsAndConditions()
            }
            // The terms screen opens and the error is still thrown, so subscribers see the failure
            // as well.
            throw IxdarenException(response)
        }
        response
    }

    private fun showTermsAndConditions() {
        val intent = Intent(context, TACActivity::class.java)
        // NEW_TASK is needed because the context may not be an activity, and starting an activity
        // from a non-activity context requires this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Posted to the main looper because checkCode's map runs on whatever thread emits the
        // response.
        Handler(Looper.getMainLooper()).post { context.startActivity(intent) }
    }
}
