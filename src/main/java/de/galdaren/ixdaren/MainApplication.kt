/*
 * Creates the Dagger component once in onCreate and exposes it and the application through a
 * static getter; calling getInstance before onCreate throws, because the lateinit is unset.
 */
package de.galdaren.ixdaren

import android.app.Application

class MainApplication : Application() {

    private lateinit var appComponent: AppComponent

    override fun onCreate() {
        super.onCreate()
        instance = this
        appComponent = DaggerAppComponent.builder()
                .appModule(AppModule(this))
                .build()
    }

    fun getAppComponent(): AppComponent = appComponent

    companion object {
        private lateinit var instance: MainApplication

        @JvmStatic
        fun getInstance(): MainApplication = instance
    }
}
