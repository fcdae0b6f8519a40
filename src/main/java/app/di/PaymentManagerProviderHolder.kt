/*
 * Returns the PaymentManager passed to the constructor, the same instance on every call.
 */
package app.di

import app.payment.PaymentManager

class PaymentManagerProviderHolder(@JvmField val provider: PaymentManager) {
    fun providePaymentManager() : PaymentManager = provider
}
