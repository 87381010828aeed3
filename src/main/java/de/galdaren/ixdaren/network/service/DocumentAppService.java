/*
 * Retrofit interface for three endpoints: a keyword-to-id lookup, a localized status message and
 * the list of document keys, each returned as an RxJava Single.
 */
package de.galdaren.ixdaren.network.service;

import de.galdaren.ixdaren.model.StatusMessage;

import io.reactivex.Single;

import java.util.List;

import document.DocumentAttributeLookup;
import document.DocumentKey;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface DocumentAppService {

    /**
     * The list of keyword SIDs is sent as the whole request body through the Retrofit instance's
     * converter; this is the only call here that carries a body.
     */
    @POST("document/idlists")
    Single<DocumentAttributeLookup> getIdList(@Body List<String> keywordSids);

    @GET("status/message")
    Single<StatusMessage> getStatusMessage(@Query("lang") String language);

    @GET("keyrings/keys")
    Single<List<DocumentKey>> getDocumentKeys();
}
