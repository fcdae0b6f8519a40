/*
 * Declares a sealed lookup that returns a class's contextual serializer or null.
 */
package vp

import kotlin.reflect.KClass
import kotlinx.serialization.KSerializer

sealed class SerializersModule {

    abstract fun getContextual(
        kClass: KClass<*>,
        exclusions: List<KClass<*>> = emptyList()
    ): KSerializer<*>?
}
