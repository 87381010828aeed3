/*
 * Dagger module that builds the app's object graph from the Application it is given. Preferences
 * feed the HTTP client's authorization interceptor. The client, the configured Gson and the API's
 * server URL build one Retrofit, from which both service interfaces are created. The encrypted
 * document manager reuses the same client, Gson, database and preferences, and the backend client
 * combines both services with that manager.
 */
package de.galdaren.ixdaren

import android.app.Application
import app.contact.Contact
import app.docs.json.DocumentDeserializer
import app.docs.json.KeyDeserializer
import app.docs.json.UserDeserializer
import client.BackendClient
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import dagger.Module
import dagger.Provides
import de.galdaren.ixdaren.network.API
import de.galdaren.ixdaren.network.AuthorizationInterceptor
import de.galdaren.ixdaren.network.ServerInterceptor
import de.galdaren.ixdaren.network.service.DocumentAppService
import de.galdaren.ixdaren.network.service.IxdarenService
import de.galdaren.ixdaren.room.AppDatabase
import de.ixdaren.document.EncryptedDocumentManager
import document.DocumentAttributeLookup
import document.DocumentKey
import document.DocumentType
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import settings.AppPreferences
import javax.inject.Singleton

@Module
class AppModule(private val application: Application) {

    @Provides
    @Singleton
    fun providePreferences(): AppPreferences = AppPreferences(application)

    /**
     * Unscoped, so it is called on each injection; both the Retrofit base URL and the document
     * manager read the server from this value.
     */
    @Provides
    fun provideApi(): API = API.LIVE

    /**
     * Document types are created through their constructor, so their field defaults stay for
     * values the answer leaves out.
     */
    @Provides
    @Singleton
    fun provideGson(): Gson = GsonBuilder()
            .registerTypeAdapter(DocumentType::class.java, InstanceCreator { DocumentType("") })
            .registerTypeAdapter(DocumentAttributeLookup::class.java, DocumentDeserializer())
            .registerTypeAdapter(DocumentKey::class.java, KeyDeserializer())
            .registerTypeAdapter(Contact::class.java, UserDeserializer())
            .create()

    /**
     * Redirects are not followed: a login answered with 302 continues in a web view. With the
     * system property "ixdaren.server" set, every request goes to that server.
     */
    @Provides
    @Singleton
    fun provideHttpClient(preferences: AppPreferences): OkHttpClient {
        // OkHttp runs application interceptors in the order they are added, so the authorization
        // interceptor sees each request before the server override does.
        val builder = OkHttpClient.Builder()
                .followRedirects(false)
                .addInterceptor(AuthorizationInterceptor(preferences))
        val server = System.getProperty("ixdaren.server")
        // isNullOrEmpty treats an unset property and an empty value alike; in both cases requests
        // keep the URLs they were built with.
        if (!server.isNullOrEmpty()) {
            builder.addInterceptor(ServerInterceptor(server))
        }
        return builder.build()
    }

    /**
     * createWithScheduler makes each call's observable subscribe on the IO scheduler by default.
     */
    @Provides
    @Singleton
    fun provideRetrofit(api: API, httpClient: OkHttpClient, gson: Gson): Retrofit = Retrofit.Builder()
            .baseUrl(api.serverUrl)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()

    @Provides
    @Singleton
    fun provideService(retrofit: Retrofit): IxdarenService = retrofit.create(IxdarenService::class.java)

    @Provides
    @Singleton
    fun provideAppService(retrofit: Retrofit): DocumentAppService = retrofit.create(DocumentAppService::class.java)

    /**
     * Unscoped, so each injection calls AppDatabase.getInstance with the application.
     */
    @Provides
    fun provideDatabase(): AppDatabase = AppDatabase.getInstance(application)

    @Provides
    @Singleton
    fun provideDocumentManager(api: API, httpClient: OkHttpClient, gson: Gson, database: AppDatabase,
                               preferences: AppPreferences): EncryptedDocumentManager =
            EncryptedDocumentManager(api, httpClient, gson, database, preferences)

    /**
     * The single BackendClient that AppComponent.backendClient() returns; it receives the
     * application, both Retrofit services and the document manager.
     */
    @Provides
    @Singleton
    fun provideBackendClient(service: IxdarenService, appService: DocumentAppService,
                             documentManager: EncryptedDocumentManager): BackendClient =
            BackendClient(application, service, appService, documentManager)
}
