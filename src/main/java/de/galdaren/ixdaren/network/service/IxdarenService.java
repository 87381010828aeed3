/*
 * Declares the Retrofit endpoints the app calls for login, user profile and settings, folders,
 * inbox messages, documents, contacts, document updates, legal terms and tenant details. Each
 * method returns an RxJava Single, so a request runs once per subscription and delivers one parsed
 * ApiResponse or an error. Calls with parameters send them as URL-encoded form fields under fixed
 * keys, while parameterless calls are plain POSTs with no body. Typed ApiResponse results carry a
 * payload model, and raw ApiResponse results declare no payload type.
 */
package de.galdaren.ixdaren.network.service;

import de.galdaren.ixdaren.client.model.tac.Legal;
import de.galdaren.ixdaren.client.model.tac.TenantDetails;

import io.reactivex.Single;

import app.contact.Contact;

import java.util.List;
import org.json.JSONObject;

import document.Document;

import app.options.OptionGroup;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import app.folder.DocumentSummary;
import model.FolderList;
import app.folder.RootFolder;

import model.AuthToken;

import model.Message;

import model.Profile;
import model.StorageInfo;

import model.DocumentDetails;
import document.DocumentType;

import model.ApiResponse;

/**
 * Retrofit builds the implementation at runtime from these annotations. Relative paths resolve
 * against the base URL of the Retrofit instance that creates it. Form keys go out exactly as
 * written, so spelling and case matter: some folder calls use FolderID and others use folderId.
 */
public interface IxdarenService {

    //AuthService
    @FormUrlEncoded
    @POST("auth/requesttoken")
    Single<ApiResponse<AuthToken>> login(@Field("Username") String username,
                  @Field("Password") String password);

    //UserService
    @FormUrlEncoded
    @POST("/user/resetpassword")
    Single<ApiResponse> resetPassword(@Field("emailaddress") String email);

    /**
     * Read endpoints like this one are POSTs without parameters, so they have no form annotation;
     * Retrofit rejects FormUrlEncoded on a method that has no Field parameter.
     */
    @POST("user/details")
    Single<ApiResponse<Profile>> getUserProfile();

    /**
     * The int and boolean arguments go into the form as their string forms, such as 1 and true,
     * through Retrofit's default string conversion.
     */
    @FormUrlEncoded
    @POST("user/updatePushSettings")
    Single<ApiResponse> updatePushSettings(@Field("deviceType") int deviceType,
                                           @Field("pushId") String pushId,
                                           @Field("enablePush") boolean enablePush);

    @POST("user/storageinfo")
    Single<ApiResponse<StorageInfo>> getStorageInfo();

    @POST("user/featureinfo")
    Single<ApiResponse<OptionGroup>> getFeatureInfo();

    // FOLDER SERVICE
    @FormUrlEncoded
    @POST("folder/create")
    Single<ApiResponse<app.folder.Document>> createFolder(@Field("parentFolderId") String parentFolderId,
                                             @Field("name") String name,
                                             @Field("defaultDocTypeId") String documentTypeId);

    @POST("folder/rootfolder")
    Single<ApiResponse<RootFolder>> getRootFolder();

    /**
     * The result is a single FolderList model rather than a List, so the model itself holds the
     * entries.
     */
    @FormUrlEncoded
    @POST("folder/listfolders")
    Single<ApiResponse<FolderList>> getFolderList(@Field("folderId") String folderId,
                                                  @Field("providerRootFolderName") String providerRootFolderName);

    /**
     * Document here is the type imported from the document package. The folder package's Document,
     * used by createFolder, is written fully qualified because the two share a simple name.
     */
    @FormUrlEncoded
    @POST("folder/listdocuments")
    Single<ApiResponse<Document>> getDocumentList(@Field("folderId") String folderId,
                                                  @Field("providerRootFolderName") String providerRootFolderName);

    /**
     * The form annotation may come before or after the POST annotation; Retrofit reads both
     * regardless of their order.
     */
    @POST("folder/listfavourite")
    @FormUrlEncoded
    Single<ApiResponse<FolderList>> getFavoriteFolders(@Field("providerRootFolderName") String providerRootFolderName);

    /**
     * isFav is sent as true or false, so this one endpoint both sets and clears the favourite
     * flag.
     */
    @FormUrlEncoded
    @POST("folder/setfavourite")
    Single<ApiResponse> setFavorite(@Field("folderId") String folderId,
                                    @Field("isFav") boolean favorite);

    @FormUrlEncoded
    @POST("folder/setdefaultdoctype")
    Single<ApiResponse> changeDefaultDocumentType(@Field("FolderID") String folderId,
                                                  @Field("docTypeId") String documentTypeId);

    @FormUrlEncoded
    @POST("folder/rename")
    Single<ApiResponse> renameFolder(@Field("FolderID") String folderId,
                                     @Field("name") String name);
    @FormUrlEncoded
    @POST("folder/delete")
    Single<ApiResponse> deleteFolder(@Field("FolderID") String folderId);

    @FormUrlEncoded
    @POST("folder/move")
    Single<ApiResponse> moveFolder(@Field("FolderID") String folderId,
                                   @Field("targetFolderId") String targetFolderId);

    //INBOX SERVICE
    @POST("message/listmessages")
    Single<ApiResponse<List<Message>>> getInboxMessages();

    /**
     * The count comes back in an untyped ApiResponse, so no payload class is declared for it.
     */
    @POST("message/unreadmessagecount")
    Single<ApiResponse> getUnreadMessageCount();

    @FormUrlEncoded
    @POST("message/getmessage")
    Single<ApiResponse<Message>> getInboxDetails(@Field("messageId") String messageId);

    @FormUrlEncoded
    @POST("message/markasread")
    Single<ApiResponse> markAsRead(@Field("messageId") String messageId);

    @FormUrlEncoded
    @POST("message/delete")
    Single<ApiResponse> deleteMessage(@Field("messageId") String messageId);

    // DOCUMENT SERVICE
    @FormUrlEncoded
    @POST("document/details")
    Single<ApiResponse<DocumentDetails>> getDocumentDetails(@Field("DocumentId") String documentId,
                                                            @Field("providerRootFolderName") String providerRootFolderName);

    @FormUrlEncoded
    @POST("document/markasdeleted")
    Single<ApiResponse> markAsDeleted(@Field("DocumentId") String documentId);

    /**
     * This call sends documentId in lower camel case, while markAsDeleted and getDocumentDetails
     * send DocumentId.
     */
    @FormUrlEncoded
    @POST("document/offlineavailable")
    Single<ApiResponse> setOffline(@Field("documentId") String documentId,
                                       @Field("isOffline") boolean isOffline);

    @POST("document/listdeleteddocs")
    Single<ApiResponse<Document>> getDeletedDocuments();

    @FormUrlEncoded
    @POST("document/restorefromdeleted")
    Single<ApiResponse> restoreDocument(@Field("documentId") String documentId);

    @FormUrlEncoded
    @POST("document/delete")
    Single<ApiResponse> deleteDocument(@Field("documentId") String documentId);

    @POST("doctype/listdocumenttypes")
    Single<ApiResponse<List<DocumentType>>> getDocumentTypes();

    /**
     * The keywords string is sent as one form field and is URL-encoded by Retrofit. The result is
     * a list of full Document models.
     */
    @FormUrlEncoded
    @POST("document/findasdetailedlist")
    Single<ApiResponse<List<Document>>> searchDocument(@Field("keywords") String keywords,
                                                 @Field("includeShared") boolean includeShared,
                                                 @Field("includeDeleted") boolean includeDeleted,
                                                 @Field("providerRootFolderName") String providerRootFolderName);

    @FormUrlEncoded
    @POST("document/listauditproofdocs")
    Single<ApiResponse<Document>> getAuditProofDocuments(@Field("providerRootFolderName") String providerRootFolderName);


    @FormUrlEncoded
    @POST("document/move")
    Single<ApiResponse> moveDocument(@Field("DocumentId") String documentId, @Field("targetFolderId") String targetFolderId);


    //CONTACT SERVICE
    @POST("contact/listcontacts")
    Single<ApiResponse<List<Contact>>> getContacts();

    /**
     * The first argument goes out under the key SID and rootOnly under rootDocumentsOnly, so the
     * Java parameter names differ from the names sent to the server.
     */
    @FormUrlEncoded
    @POST("contact/listdocumentssid")
    Single<ApiResponse<Document>> getDocumentsFromContact(@Field("SID") String accessFor,
                                                         @Field("folderId") String folderId,
                                                         @Field("rootDocumentsOnly") boolean rootOnly,
                                                         @Field("providerRootFolderName") String providerRootFolderName);

    /**
     * depth is sent as a decimal string and flat as true or false. The response is a list of
     * DocumentSummary rows rather than a FolderList.
     */
    @FormUrlEncoded
    @POST("contact/listfolderssid")
    Single<ApiResponse<List<DocumentSummary>>> getFolderFromContact(@Field("SID") String accessFor,
                                                                    @Field("baseFolderGuid") String baseFolderGuid,
                                                                    @Field("depth") int depth,
                                                                    @Field("flat") boolean flat,
                                                                    @Field("providerRootFolderName") String providerRootFolderName);

    //DOCUMENT UPDATE
    @FormUrlEncoded
    @POST("/document/updatebulk")
    Single<ApiResponse> updateAttributes(@Field("DocumentId") String documentId,
                                         @Field("name") String name,
                                         @Field("description") String note,
                                         @Field("attributes") JSONObject attributes);

    /**
     * This path and the bulk update path begin with a slash, as resetPassword does. Retrofit
     * resolves such paths against the host root instead of the base URL path. The JSONObject field
     * is sent as its string form.
     */
    @FormUrlEncoded
    @POST("/document/changedoctype")
    Single<ApiResponse> updateDocumentType(@Field("DocumentId") String documentId,
                                           @Field("documentTypeId") String documentTypeId,
                                           @Field("attributes") JSONObject attributes);

    @POST("legal/accepttac")
    Single<ApiResponse> acceptTermsAndConditions();

    /**
     * This call and the business terms call both parse into the same Legal model; only the path
     * chooses which terms are returned.
     */
    @POST("legal/showtac")
    Single<ApiResponse<Legal>> getTermsAndConditions();

    @POST("legal/showbusinesstac")
    Single<ApiResponse<Legal>> getBusinessTermsAndConditions();

    @POST("tenant/details")
    Single<ApiResponse<TenantDetails>> getTenantDetails();

}
