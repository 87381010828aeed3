/*
 * Dagger component over AppModule, scoped @Singleton, so each @Singleton provider there yields one
 * instance per component. The inject methods fill the @Inject fields of the listed activities and
 * fragments. backendClient() and preferences() hand the shared client and preferences to code that
 * reads them directly, as MainActivity does.
 */
package de.galdaren.ixdaren

import app.base.BaseFragment
import app.documenttype.DocumentTypeFragment
import client.BackendClient
import dagger.Component
import de.galdaren.ixdaren.document.detail.DocumentPreviewFragment
import de.galdaren.ixdaren.document.search.DocumentSearchFragment
import de.galdaren.ixdaren.inbox.InboxFragment
import de.galdaren.ixdaren.info.InfoFragment
import de.galdaren.ixdaren.login.LockScreenFragment
import de.galdaren.ixdaren.login.LoginFragment
import de.galdaren.ixdaren.tac.TACActivity
import de.galdaren.ixdaren.tac.TACFragment
import de.galdaren.ixdaren.webview.WebViewFragment
import settings.AppPreferences
import javax.inject.Singleton

/**
 * Fills the @Inject fields of the screens. inject(BaseFragment) serves any other BaseFragment.
 */
@Singleton
@Component(modules = [AppModule::class])
interface AppComponent {
    fun inject(activity: StartActivity)
    fun inject(activity: TACActivity)
    /**
     * Dagger injects by the declared parameter type, so a subclass passed here receives only the
     * fields that BaseFragment and its supertypes declare.
     */
    fun inject(fragment: BaseFragment)
    fun inject(fragment: DocumentTypeFragment)
    fun inject(fragment: DocumentSearchFragment)
    fun inject(fragment: WebViewFragment)
    fun inject(fragment: DocumentPreviewFragment)
    fun inject(fragment: InboxFragment)
    fun inject(fragment: LoginFragment)
    fun inject(fragment: TACFragment)
    fun inject(fragment: InfoFragment)
    fun inject(fragment: LockScreenFragment)

    fun backendClient(): BackendClient

    fun preferences(): AppPreferences
}
