/*
 * Adapts a NewAddressPresenter's onPermissionsGranted into a function over the RxPermissions
 * Permission type, so a Permission passed to invoke reaches the presenter.
 */
package com.zenrenix.obsavan.ui.new_addresses

import com.tbruyelle.rxpermissions2.Permission
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

class PermissionsGrantedRef(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NewAddressPresenter::class.java, "onPermissionsGranted", "onPermissionsGranted(Lcom/tbruyelle/rxpermissions2/Permission;)V", 0),
    Function1<Permission, Any?> {

    /**
     * The stored receiver is cast on every call, so it must be a NewAddressPresenter or
     * ClassCastException follows.
     */
    fun dispatchPermissionsGranted(permission: Permission) {
        (this.receiver as NewAddressPresenter).onPermissionsGranted(permission)
    }

    override fun invoke(p1: Permission) = dispatchPermissionsGranted(p1)
}
