/*
 * Adds each given Disposable to the shared CompositeDisposable and returns add's result, which is
 * false when the composite is already disposed.
 */
package com.zenrenix.obsavan.view.view.map.maps

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

internal class DisposableAddReference(
    private val disposables: CompositeDisposable,
) : Function1<Disposable, Boolean> {
    public override fun invoke(disposable: Disposable): Boolean {
        return disposables.add(disposable)
    }
}
