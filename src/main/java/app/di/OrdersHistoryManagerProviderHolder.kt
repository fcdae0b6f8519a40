/*
 * Returns the OrdersHistoryManager given at construction, the same instance on every call.
 */
package app.di

import history.provider.OrdersHistoryManager

class OrdersHistoryManagerProviderHolder(@JvmField val provider: OrdersHistoryManager) {
    fun provideOrdersHistoryManager() : OrdersHistoryManager = provider
}
