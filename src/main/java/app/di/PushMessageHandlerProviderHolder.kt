/*
 * Returns the PushMessageHandler given to the constructor, the same instance on every call.
 */
package app.di

import app.push2.PushMessageHandler

class PushMessageHandlerProviderHolder(@JvmField val provider: PushMessageHandler) {
    fun providePushMessageHandler() : PushMessageHandler = provider
}
