/*
 * Collects subscriptions from anywhere in the app into one process-wide composite, which callers
 * reach through the addToDisposables extension.
 */
package helpers

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * App-wide holder of running subscriptions.
 */
object Disposables {

    private val disposables = CompositeDisposable()

    @JvmStatic
    fun add(disposable: Disposable) {
        disposables.add(disposable)
    }
}

fun Disposable.addToDisposables() {
    Disposables.add(this)
}
